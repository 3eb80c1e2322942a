// Stand-in for the img.ly photo editor's Directory: a public storage directory the export folder lies in.
package ly.img.android.sdk.models.constant;

import android.os.Environment;

public enum Directory {
    DCIM(Environment.DIRECTORY_DCIM);

    private final String type;

    Directory(String type) {
        this.type = type;
    }

    /** The public storage directory on this device. */
    public String getPath() {
        return Environment.getExternalStoragePublicDirectory(type).getPath();
    }
}
