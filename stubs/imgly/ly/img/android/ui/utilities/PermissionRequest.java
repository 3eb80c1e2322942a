// Stand-in for the img.ly photo editor's PermissionRequest: the stand-in editor asks for no permission, so no request is pending.
package ly.img.android.ui.utilities;

public class PermissionRequest {

    public interface Response {
        void permissionGranted();

        void permissionDenied();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
