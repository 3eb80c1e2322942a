// Stand-in for the img.ly photo editor's EditorLoadSettings: the path of the image the editor opens.
package ly.img.android.sdk.models.state;

import ly.img.android.sdk.models.state.manager.Settings;

public class EditorLoadSettings extends Settings {

    private String imageSourcePath;
    private boolean deleteProtection;

    public EditorLoadSettings setImageSourcePath(String path, boolean deleteProtection) {
        this.imageSourcePath = path;
        this.deleteProtection = deleteProtection;
        return this;
    }

    public String getImageSourcePath() {
        return imageSourcePath;
    }
}
