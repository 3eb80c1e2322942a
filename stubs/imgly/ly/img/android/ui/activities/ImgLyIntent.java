// Stand-in for the img.ly photo editor's ImgLyIntent: the extras of the editor's result.
package ly.img.android.ui.activities;

public class ImgLyIntent {

    public static final String RESULT_IMAGE_PATH = "RESULT_IMAGE_PATH";
    public static final String SOURCE_IMAGE_PATH = "SOURCE_IMAGE_PATH";
}
