// Stand-in for the img.ly photo editor's EditorSaveSettings: where and under which prefix the editor writes its result.
package ly.img.android.sdk.models.state;

import java.io.File;

import ly.img.android.sdk.models.constant.Directory;
import ly.img.android.sdk.models.state.manager.Settings;

public class EditorSaveSettings extends Settings {

    public enum SavePolicy { KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT }

    private String exportDir;
    private String exportPrefix = "";
    private SavePolicy savePolicy = SavePolicy.KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT;

    public EditorSaveSettings setExportDir(Directory directory, String folderName) {
        exportDir = new File(directory.getPath(), folderName).getPath();
        return this;
    }

    public String getExportDir() {
        return exportDir;
    }

    public EditorSaveSettings setExportPrefix(String prefix) {
        exportPrefix = prefix;
        return this;
    }

    public String getExportPrefix() {
        return exportPrefix;
    }

    public EditorSaveSettings setSavePolicy(SavePolicy savePolicy) {
        this.savePolicy = savePolicy;
        return this;
    }
}
