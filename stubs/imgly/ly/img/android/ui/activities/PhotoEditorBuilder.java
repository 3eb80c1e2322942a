// Stand-in for the img.ly photo editor's PhotoEditorBuilder: starts PhotoEditorActivity with the settings list's paths.
package ly.img.android.ui.activities;

import android.app.Activity;
import android.content.Intent;

import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.manager.SettingsList;

public class PhotoEditorBuilder {

    static final String EXPORT_DIR = "EXPORT_DIR";
    static final String EXPORT_PREFIX = "EXPORT_PREFIX";

    private final Activity activity;
    private SettingsList settingsList = new SettingsList();

    public PhotoEditorBuilder(Activity activity) {
        this.activity = activity;
    }

    public PhotoEditorBuilder setSettingsList(SettingsList settingsList) {
        this.settingsList = settingsList;
        return this;
    }

    public void startActivityForResult(Activity activity, int requestCode) {
        EditorSaveSettings save = settingsList.getSettingsModel(EditorSaveSettings.class);
        Intent intent = new Intent(this.activity, PhotoEditorActivity.class)
                .putExtra(ImgLyIntent.SOURCE_IMAGE_PATH, settingsList.getSettingsModel(EditorLoadSettings.class).getImageSourcePath())
                .putExtra(EXPORT_DIR, save.getExportDir())
                .putExtra(EXPORT_PREFIX, save.getExportPrefix());
        activity.startActivityForResult(intent, requestCode);
    }
}
