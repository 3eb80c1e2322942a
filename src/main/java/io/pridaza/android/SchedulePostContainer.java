/*
 * Runs the post-creation flow as a chain of child screens: the gallery picker, then the photo
 * editor, then the caption and time screen, and finally the schedule list. Each screen is started
 * for a result, and onActivityResult routes each result by its request code to the next or
 * previous step. originalImagePath holds the picked file and resultImagePath holds the editor's
 * output. Both survive recreation through the saved state bundle, so a step that returns after a
 * restart still knows its files. Cancelling the picker ends the flow, cancelling the editor
 * reopens the picker, and cancelling the caption screen reopens the editor.
 */
package io.pridaza.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;

import ly.img.android.sdk.models.constant.Directory;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.manager.SettingsList;
import ly.img.android.ui.activities.ImgLyIntent;
import ly.img.android.ui.activities.PhotoEditorBuilder;
import ly.img.android.ui.utilities.PermissionRequest;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class SchedulePostContainer extends AppCompatActivity implements PermissionRequest.Response {

    public String resultImagePath;
    public String originalImagePath;

    /**
     * The three request codes must differ from one another, because onActivityResult tells the
     * steps apart only by them. Any result code other than RESULT_OK or RESULT_CANCELED is ignored
     * in every step.
     */
    public static int easyImageRequestCode = 7458;
    public static int editorRequestCode = 2;
    public static int captionRequestCode = 3;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    // Lifecycle methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Recreated while the picker or a later screen is open: the flow goes on where it was
        if (savedInstanceState != null) {
            resultImagePath = savedInstanceState.getString("resultImagePath");
            originalImagePath = savedInstanceState.getString("originalImagePath");
            // Returning here skips both the flag reset and the picker, so a recreated activity
            // waits for the pending result instead of opening a second picker.
            return;
        }

        // Saving state for caption and time for user return
        preferencesEditor = preferences.edit();         // reference of the Stored value
        // Both flags are cleared on every new flow, before the picker opens.
        preferencesEditor.putBoolean("getSaveCaptionFlag", false); // set false for new set of caption and date
        preferencesEditor.putBoolean("getSaveTimeFlag", false);
        preferencesEditor.apply();                                  // put back the new values

        // Open the EasyImage picker
        EasyImage.openGallery(this, easyImageRequestCode);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("resultImagePath", resultImagePath);
        outState.putString("originalImagePath", originalImagePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Scheduling Process", "requestCode: " + requestCode);
        Log.d("Scheduling Process", "resultCode: " + resultCode);
        // Result from the imgly editor
        if (requestCode == editorRequestCode){
            // Editor -> Caption
            if (resultCode == RESULT_OK){
                // data is read without a null check, so the editor is expected to return an intent
                // carrying the result path whenever it reports RESULT_OK.
                resultImagePath = data.getStringExtra(ImgLyIntent.RESULT_IMAGE_PATH);
                Log.d("Scheduling Process","Returned result path from imgly editor picture: "+resultImagePath);
                Log.i("Image Location", "Image Save on: " + resultImagePath);

                Intent captionAndTime = new Intent(this,CaptionAndTime.class);
                captionAndTime.putExtra("ImagePath",resultImagePath);
                startActivityForResult(captionAndTime,captionRequestCode);
            }

            // Editor -> EasyImagePick
            if (resultCode == RESULT_CANCELED){
                EasyImage.openGallery(this, easyImageRequestCode);
            }
        }

        // Result from caption and time
        if (requestCode == captionRequestCode) {
            // Caption -> Success (no more user action)
            if (resultCode == RESULT_OK){
                // Finishing after starting ScheduleActivity takes this container out of the back
                // stack, so pressing back on the schedule list does not return into the flow.
                Intent i = new Intent(this,ScheduleActivity.class);
                startActivity(i);
                finish();
            }

            // Caption -> Editor
            if (resultCode == RESULT_CANCELED) {
                // The editor output from the last round is deleted before editing again. With the
                // save policy below, every editor run writes a new result_ file, so without this
                // each caption cancel would leave another copy in the export folder.
                File file = new File(resultImagePath);
                if(file.exists()){
                    boolean isDeleted = file.delete();
                    if(isDeleted) {
                        Log.i("Scheduling Process", "file Deleted :" + resultImagePath);
                    } else {
                        Log.i("Scheduling Process", "file not Deleted :" + resultImagePath);
                    }
                }
                Log.i("Image Location", "Orginal/ Image Save on: " + originalImagePath);
                // The editor is reopened on the original picked image rather than on the deleted
                // result, so the earlier edits are not carried over.
                SettingsList settingsList = new SettingsList();
                ((EditorSaveSettings)settingsList
                        .getSettingsModel(EditorLoadSettings.class)
                        .setImageSourcePath(originalImagePath,true) // Load the image from SdCard.
                        .getSettingsModel(EditorSaveSettings.class))
                        .setExportDir(Directory.DCIM,"Scheduler")                                                   // Save Image folder
                        .setExportPrefix("result_")                                                 // The result file's prefix.
                        .setSavePolicy(EditorSaveSettings.SavePolicy.KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT); // Keep the source and always write a new output file.
                new PhotoEditorBuilder(this)
                        .setSettingsList(settingsList)
                        .startActivityForResult(this, editorRequestCode);
            }
        }

        // Easy Photo Picker -> Editor or Cancel
        if (requestCode == easyImageRequestCode) {
            if (resultCode == RESULT_OK){
                // EasyImage is asked to handle the result only on RESULT_OK, and its callback then
                // supplies the picked file.
                EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                    @Override
                    public void onImagePickerError(Exception e, EasyImage.ImageSource imageSource, int i) {
                        // A picker error is only logged, and no next screen is started.
                        Log.e("Scheduling Process","onImagePickerError");
                    }

                    @Override
                    public void onImagePicked(File imageFile, EasyImage.ImageSource source, int i) {
                        originalImagePath = imageFile.getPath();
                        Log.d("Scheduling Process","imagefile: "+originalImagePath);
                        Log.d("Scheduling Process","Source: " + source.name());
                        SettingsList settingsList = new SettingsList();
                        ((EditorSaveSettings)settingsList
                                .getSettingsModel(EditorLoadSettings.class)
                                .setImageSourcePath(originalImagePath,true) // Load the image from SdCard.
                                .getSettingsModel(EditorSaveSettings.class))
                                .setExportDir(Directory.DCIM,"Scheduler")                                                   // Save Image folder
                                .setExportPrefix("result_")                                                 // The result file's prefix.
                                .setSavePolicy(EditorSaveSettings.SavePolicy.KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT); // Keep the source and always write a new output file.
                        final PhotoEditorBuilder builder = new PhotoEditorBuilder(SchedulePostContainer.this);
                        // The editor is started from inside the callback, so the editor step
                        // begins only after originalImagePath has been set. The caption-cancel
                        // branch depends on that path to reopen the editor.
                        builder.setSettingsList(settingsList).startActivityForResult(SchedulePostContainer.this, editorRequestCode);

                    }
                });
            }

            // if user press back on EasyPhotoPicker, finish process
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    /**
     * The PermissionRequest.Response callbacks are empty, so a grant or denial changes nothing in
     * this flow. onRequestPermissionsResult below passes each result to PermissionRequest's static
     * handler before the default handling.
     */
    @Override
    public void permissionGranted() {
    }

    @Override
    public void permissionDenied() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
}
