// Stand-in for the img.ly photo editor's PhotoEditorActivity: shows the image; Done writes it unchanged to the export folder.
package ly.img.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** Back leaves with RESULT_CANCELED (the Activity default); Done leaves with RESULT_OK and RESULT_IMAGE_PATH. */
public class PhotoEditorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        try (InputStream in = new FileInputStream(getIntent().getStringExtra(ImgLyIntent.SOURCE_IMAGE_PATH))) {
            image.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            Log.e("PhotoEditorActivity", "could not read the source image", e);
        }
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        root.addView(done);
        setContentView(root);
    }

    /** Copies the source into the export folder as prefix + time + the source's extension, and returns its path. */
    private void save() {
        File source = new File(getIntent().getStringExtra(ImgLyIntent.SOURCE_IMAGE_PATH));
        File dir = new File(getIntent().getStringExtra(PhotoEditorBuilder.EXPORT_DIR));
        String name = source.getName();
        String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.'));
        File result = new File(dir, getIntent().getStringExtra(PhotoEditorBuilder.EXPORT_PREFIX) + System.currentTimeMillis() + ext);
        try {
            dir.mkdirs();
            Files.copy(source.toPath(), result.toPath());
        } catch (IOException e) {
            Log.e("PhotoEditorActivity", "could not write " + result, e);
            return;
        }
        setResult(RESULT_OK, new Intent()
                .putExtra(ImgLyIntent.RESULT_IMAGE_PATH, result.getPath())
                .putExtra(ImgLyIntent.SOURCE_IMAGE_PATH, source.getPath()));
        finish();
    }
}
