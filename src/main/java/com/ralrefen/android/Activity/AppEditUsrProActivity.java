/*
 * Lets the signed-in user change their nickname, manage a three-column grid of profile photos and,
 * when the stored gender is 1, record and upload a verification video. onCreate reads the starting
 * values from UtilSh preferences. Each server action (rename, photo removal, video upload) adds
 * fields to AppReqEncrypt, sends them through the Retrofit interface and decrypts the reply. When
 * the reply has status 1, it stores the returned token with GlobalAppFunc.setValTok and writes the
 * new state back to UtilSh. A photo change runs pick, then crop, then upload through
 * onActivityResult, using the slot and type saved in fields before the picker opens. Verification
 * runs takeVideo, camera capture, onVideosChosen compression and then submitVerificationRequest.
 */
package com.ralrefen.android.Activity;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.ralrefen.android.Adapter.AppProPicAdapter;
import com.ralrefen.android.Helper.AppReqEncrypt;
import com.ralrefen.android.Helper.AppRetClnt;
import com.ralrefen.android.Helper.AppRetInt;
import com.ralrefen.android.Helper.GlobalAppFunc;
import com.ralrefen.android.Helper.UtilSh;
import com.ralrefen.android.R;
import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own click listener and as the callback for the image and camera-video pickers, so
 * picker results come back into this instance.
 */
public class AppEditUsrProActivity extends AppCompatActivity implements View.OnClickListener, ImagePickerCallback, VideoPickerCallback {

    EditText profile_name;
    ProgressDialog pd;
    private ClipData myClip;
    TextView user_id_txt, select_dob, upload_video_title, upload_video,upload_video_status;
    ProgressBar upload_video_progress;
    String name, username, birthday;
    /**
     * gender is parsed from a string preference, while verification_status is stored as an int.
     */
    int gender = 0, verification_status = 0, verification_video_uploaded = 0;
    ImageButton btn_back_edit_profile;

    Button btn_save_info;
    RecyclerView profileImageRv;
    ArrayList<String> files = new ArrayList<>();
    AppProPicAdapter adapter;
    /**
     * Photo records as JSON objects that carry at least an "id". The same array object is handed
     * to the adapter and to the upload helper, and removeProPic edits it by index before saving it
     * back under image_urls.
     */
    JSONArray image_items = new JSONArray();
    /**
     * Set before the image picker opens and read only after cropping in onActivityResult, so they
     * carry the target slot and upload kind across the picker and crop screens.
     */
    int upload_position = 0, uploadType = 0;
    ContentLoadingProgressBar selected_Progress;
    ImagePicker imagePicker;
    ImageView profileImageView;
    private ClipboardManager myClipboard;
    private int mYear, mMonth, mDay;
    private CameraVideoPicker cameraPicker;
    /**
     * Path returned by pickVideo. It lets onActivityResult build a new CameraVideoPicker when the
     * cameraPicker field is null.
     */
    private String pickerPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_edit_usr_pro);
        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        pd = new ProgressDialog(this);
        pd.setMessage("Please wait ..");
        pd.setCancelable(false);
        name = UtilSh.getString("name", "");
        username = UtilSh.getString("username", "");
        birthday = UtilSh.getString("birthday", "");

        // Integer.parseInt throws on a stored gender that is not numeric, which would stop
        // onCreate.
        gender = Integer.parseInt(UtilSh.getString("gender", "0"));
        verification_status = UtilSh.getInt("verification_status", 0);

        profile_name = findViewById(R.id.profile_name);
        select_dob = findViewById(R.id.select_dob);
        btn_back_edit_profile = findViewById(R.id.btn_back_edit_profile);
        btn_save_info = findViewById(R.id.btn_save_info);
        upload_video = findViewById(R.id.upload_video);
        upload_video_title = findViewById(R.id.upload_video_title);
        upload_video_progress = findViewById(R.id.upload_video_progress);
        upload_video_progress.setVisibility(View.GONE);
        upload_video_status = findViewById(R.id.upload_video_status);
        upload_video_status.setVisibility(View.GONE);

         // Only gender 1 sees the verification section. IsVeri 0 offers the upload button, 2 shows
         // a pending label and 1 hides the whole section. Any other IsVeri value leaves the title
         // and button as the layout defines them, with progress and status already hidden above.
         if(gender == 1){
                 if(GlobalAppFunc.IsVeri == 0){
                     upload_video_title.setVisibility(View.VISIBLE);
                     upload_video.setVisibility(View.VISIBLE);
                     upload_video.setOnClickListener(this);
                 } else if(GlobalAppFunc.IsVeri == 2) {
                     upload_video_title.setVisibility(View.VISIBLE);
                     upload_video_status.setVisibility(View.VISIBLE);
                     upload_video_status.setText("Verification Pending");
                     upload_video.setVisibility(View.GONE);
                 }else if(GlobalAppFunc.IsVeri == 1) {
                     upload_video_title.setVisibility(View.GONE);
                     upload_video_status.setVisibility(View.GONE);
                     upload_video.setVisibility(View.GONE);
                 }
         } else {
             upload_video_title.setVisibility(View.GONE);
             upload_video.setVisibility(View.GONE);
         }

        profileImageRv = findViewById(R.id.grid_add_image);
        user_id_txt = findViewById(R.id.user_id_txt);
        btn_back_edit_profile.setOnClickListener(this);
        btn_save_info.setOnClickListener(this);


        user_id_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the username, which is what user_id_txt displays.
                myClip = ClipData.newPlainText("user_id", username);
                myClipboard.setPrimaryClip(myClip);
                Toast.makeText(AppEditUsrProActivity.this, "User ID Copied", Toast.LENGTH_SHORT).show();

            }
        });

        user_id_txt.setText(username);

        // A missing preference, or one that is not valid JSON, leaves image_items as the empty
        // array, so the grid starts empty instead of failing.
        String img_data = UtilSh.getString("image_urls", "");
        if (!img_data.equals("")) {
            try {
                image_items = new JSONArray(img_data);
            } catch (JSONException e) {
            }

        }
        GridLayoutManager linearLayoutManager = new GridLayoutManager(this, 3);
        profileImageRv.setLayoutManager(linearLayoutManager);

        adapter = new AppProPicAdapter(this, image_items);
        profileImageRv.setAdapter(adapter);

        profile_name.setText(name);
        select_dob.setText(birthday);
    }

    /**
     * Sends the name that onClick has already validated. The name is saved locally only after the
     * server answers with status 1, and the returned token replaces the one kept under
     * "updateName". A non-2xx reply, or a reply with any other status, just closes the dialog with
     * no message.
     */
    private void saveName() {

        pd.show();
        AppRetInt retrofitInterface = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id", username);
        AppReqEncrypt.AddToList("name", name);

        // The token is created under the same "updateName" key that setValTok refreshes below, so
        // each rename uses the token from the previous reply.
        Call<ResponseBody> call = retrofitInterface.AppupdateName(GlobalAppFunc.createToken("updateName"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                pd.dismiss();
                if (response.isSuccessful()) {
                    try {
                        String responseString = response.body().string();

                        String decrypted = GlobalAppFunc.decryptReply(responseString);
                        // A decrypt failure, bad JSON or a missing status or token field all land
                        // in the catch and show the generic toast.
                        JSONObject jObject = new JSONObject(decrypted);
                        int status = jObject.getInt("status");
                        if (status == 1) {
                            //token
                            GlobalAppFunc.setValTok("updateName", jObject.getString("token"));
                            UtilSh.putValue("name", name);
                            UtilSh.save();
                            Toast.makeText(AppEditUsrProActivity.this, "Updated successfully", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(AppEditUsrProActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
            }
        });
    }


    /**
     * The caller passes the option labels, the grid position, and that cell's progress bar and
     * image view. The image view is kept in a field so removeProPic can reset it to the
     * placeholder later. Options are matched by their exact label text, so the labels must read
     * "Change Photo", "Remove Photo" or "Cancel".
     */
    public void selectOption(final CharSequence options[], int position, ContentLoadingProgressBar progressBar, ImageView profileImageView) {
        this.profileImageView = profileImageView;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setCancelable(false);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Change Photo")) {
                    uploadType = 1;
                    pickImageSingle(position, progressBar);

                } else if (options[item].equals("Remove Photo")) {

                    // Position 0 is never removed. For other positions the id comes from
                    // image_items, and an index or JSON failure is ignored.
                    if (position > 0) {
                        try {
                            String image_id = image_items.getJSONObject(position).getString("id");
                            removeProPic(image_id, position);
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                } else if (options[item].equals("Cancel")) {
                    // Clears the pending upload kind so a later crop result is not treated as this
                    // slot's change.
                    uploadType = 0;
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View view) {

        int i = view.getId();
        if (i == R.id.btn_back_edit_profile) {
            finish();
        } else if (i == R.id.btn_save_info) {
            // Length is measured after trimming, so 3 to 15 characters pass. For example, "  ab "
            // counts as 2 and is rejected, while "abc" is accepted.
            String name = profile_name.getText().toString().trim();
            if (name.length() < 3) {
                Toast.makeText(AppEditUsrProActivity.this, "Nickname must have at-lease 3 characters", Toast.LENGTH_LONG).show();
            } else if (name.length() > 15) {
                Toast.makeText(AppEditUsrProActivity.this, "Nickname max 15 characters", Toast.LENGTH_LONG).show();
            } else {
                // The field must be set first, because saveName sends this.name and not the local
                // variable.
                this.name = name;
                saveName();
            }
        } else if (i == R.id.upload_video) {
            takeVideo();
        }
    }


    /**
     * Uploads the compressed video as a multipart "file" part, plus a "send_data" part holding the
     * AppReqEncrypt payload. Unlike the other requests it does not call createToken; it builds the
     * "apiv" field itself. On status 1 it stores the new token and is_verified, switches the UI to
     * pending and deletes the local file. Any other outcome goes to showVideoUploadRetry.
     */
    private void submitVerificationRequest(String videoPath){
        String name = videoPath.substring(videoPath.lastIndexOf("/") + 1);
        File videoFile = new File(videoPath);
        String decodeToken = "";
        // Each character of APP_LAST_REQ_CODE must be a digit from 1 to the length of device_id,
        // used as a 1-based index into it. For example, code "31" with device_id "abcd" gives
        // "ca". A non-digit throws NumberFormatException, and 0 or a digit that is too large
        // throws StringIndexOutOfBoundsException, before any request is sent.
        for (int i = 0; i < GlobalAppFunc.APP_LAST_REQ_CODE.length(); i++) {
            decodeToken += UtilSh.getString("device_id","").charAt(Integer.parseInt(String.valueOf(GlobalAppFunc.APP_LAST_REQ_CODE.charAt(i))) - 1);
        }
        MultipartBody.Part multiPartBodyFileImg =
                GlobalAppFunc.prepareFilePart("file", videoFile.getAbsolutePath(), this, UtilSh.getString("username", ""));
        AppRetInt retrofitInterface = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("user_id", username);
        // The hash input is decodeToken + code + "requestToVerify", reversed. With "ca" and "31"
        // the hashed string is "yfireVoTtseuqer13ac", and bin2hex turns the hash into hex text.
        AppReqEncrypt.AddToList("apiv", GlobalAppFunc.bin2hex(GlobalAppFunc.getHash(new StringBuilder(decodeToken + GlobalAppFunc.APP_LAST_REQ_CODE + "requestToVerify").reverse().toString())));
        AppReqEncrypt.AddToList("token", GlobalAppFunc.APP_LAST_REQ_CODE);
        RequestBody send_data = GlobalAppFunc.createPartFromString(AppReqEncrypt.GetData());

        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("send_data", send_data);

        Call<ResponseBody> call = retrofitInterface.ApprequestToVerify(map, multiPartBodyFileImg);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String ENCRYPTED_DATA = response.body().string();
                        String DECRYPTED_DATA = GlobalAppFunc.decryptReply(ENCRYPTED_DATA);

                        JSONObject jObject = new JSONObject(DECRYPTED_DATA);
                        int status = jObject.getInt("status");
                        if (status == 1) {
                            GlobalAppFunc.setValTok("requestToVerify", jObject.getString("token"));
                            UtilSh.putValue("is_verified", jObject.getInt("is_verified"));
                            UtilSh.save();

                            // The shared IsVeri is updated as well, so onCreate shows the pending
                            // state the next time this screen opens in the same process.
                            GlobalAppFunc.IsVeri=jObject.getInt("is_verified");
                             upload_video_title.setVisibility(View.VISIBLE);
                             upload_video.setVisibility(View.GONE);
                             upload_video_progress.setVisibility(View.GONE);
                             upload_video_status.setVisibility(View.VISIBLE);
                             upload_video_status.setText("Verification Pending");
                            Toast.makeText(AppEditUsrProActivity.this, "Video upload successfully ", Toast.LENGTH_SHORT).show();
                            // The compressed file is deleted only after a successful upload. On
                            // failure it stays in place, and the next recording targets the same
                            // VID-username.mp4 name.
                            videoFile.delete();
                        }else{
                            showVideoUploadRetry();
                        }
                    } catch (Exception e) {
                        showVideoUploadRetry();
                    }
                } else {
                    showVideoUploadRetry();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // pd is never shown on this path; on a network failure the upload button is shown
                // again so the user can retry.
                pd.dismiss();
                showVideoUploadRetry();
            }
        });

    }

    /**
     * Puts the section back into the state that lets the user record again: title and button
     * shown, progress and status hidden.
     */
    private void showVideoUploadRetry() {
        upload_video_title.setVisibility(View.VISIBLE);
        upload_video.setVisibility(View.VISIBLE);
        upload_video_status.setVisibility(View.GONE);
        upload_video_progress.setVisibility(View.GONE);
        Toast.makeText(AppEditUsrProActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a dp_<millis>.jpg path in the app's Files folder on external storage, to be used as
     * the crop output. It returns null if the folder cannot be created. The file itself is not
     * created here.
     */
    private File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
                + getApplicationContext().getPackageName()
                + "/Files");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }


        String timeStamp = "dp_" + String.valueOf(System.currentTimeMillis());
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + timeStamp + ".jpg");

        return mediaFile;
    }

    /**
     * Only records the upload kind, which the crop result later passes to multipartImageUpload.
     */
    public void getFileUrl(int type) {
        uploadType = type;
    }

    /**
     * On status 1 it removes the entry at position from image_items, saves the array under
     * image_urls, resets the image view kept by selectOption to the placeholder and refreshes the
     * adapter. The removal is by index, so position must still point at the same entry when the
     * reply arrives.
     */
    public void removeProPic(String image_id, int position) {
        pd.show();
        AppRetInt retrofitInterface = AppRetClnt.getClient().create(AppRetInt.class);
        AppReqEncrypt.AddToList("img_id", image_id);
        AppReqEncrypt.AddToList("user_id", username);
        Call<ResponseBody> call = retrofitInterface.removeUsrImg(GlobalAppFunc.createToken("removeUsrImg"), AppReqEncrypt.GetData());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String ENCRYPTED_DATA = response.body().string();
                        String DECRYPTED_DATA = GlobalAppFunc.decryptReply(ENCRYPTED_DATA);

                        JSONObject jObject = new JSONObject(DECRYPTED_DATA);
                        int status = jObject.getInt("status");
                        if (status == 1) {
                            GlobalAppFunc.setValTok("removeUsrImg", jObject.getString("token"));

                            // Clears the pending upload kind now that this slot is empty.
                            uploadType = 0;
                            image_items.remove(position);
                            UtilSh.putValue("image_urls", image_items.toString());
                            UtilSh.save();
                            profileImageView.setImageResource(R.drawable.ic_baseline_image_24);
                            adapter.updateItems(image_items);
                        } else {
                            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                    }
                    pd.dismiss();
                } else {
                    pd.dismiss();
                    // Non-2xx status codes are passed to the shared retrofitErrorHandel.
                    GlobalAppFunc.retrofitErrorHandel(AppEditUsrProActivity.this, response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pd.dismiss();
                Toast.makeText(getApplicationContext(), "Network Failure", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Saves the target slot and its progress bar in fields, then opens the device image picker.
     * onActivityResult handles the PICK_IMAGE_DEVICE result by cropping data.getData() directly,
     * so onImagesChosen is left empty.
     */
    public void pickImageSingle(int position, ContentLoadingProgressBar progressBar) {
        selected_Progress = progressBar;
        upload_position = position;
        imagePicker = new ImagePicker(this);
        imagePicker.setDebugglable(true);
        imagePicker.setFolderName("Random");
        imagePicker.setRequestId(1234);
        imagePicker.shouldGenerateMetadata(true);
        imagePicker.shouldGenerateThumbnails(false);
        int img_quality = 100;

        imagePicker.setQuality(img_quality);
        imagePicker.setImagePickerCallback(this);
        Bundle bundle = new Bundle();
        bundle.putInt("android.intent.extras.CAMERA_FACING", 1);
        imagePicker.setCacheLocation(100);
        imagePicker.pickImage();
    }

    /**
     * Shows the recording rules first, and only the Record button creates the camera picker. The
     * extras ask for low quality (EXTRA_VIDEO_QUALITY 0) and a 10-second limit, and the returned
     * path is kept in pickerPath for the result.
     */
    private void takeVideo() {

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Verify Video");
            dialog.setMessage("1. Video Must show your complete face.\n\n2.Video duration is 10sec.\n\n3.Decent background & light should present.\n\n4.Clean & clear video, no vulgarism/nudity allowed.");
            dialog.setCancelable(false);
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton("Record", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    cameraPicker = new CameraVideoPicker(AppEditUsrProActivity.this);
                    cameraPicker.shouldGenerateMetadata(true);
                    cameraPicker.setCacheLocation(400);
                    cameraPicker.shouldGeneratePreviewImages(false);
                    Bundle bundle = new Bundle();
                    bundle.putInt(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    bundle.putInt(android.provider.MediaStore.EXTRA_DURATION_LIMIT, 10);
                    cameraPicker.setExtras(bundle);
                    cameraPicker.setVideoPickerCallback(AppEditUsrProActivity.this);
                    pickerPath = cameraPicker.pickVideo();

                }
            });
            dialog.show();

    }

    @Override
    public void onImagesChosen(List<ChosenImage> chosenFiles) {

    }

    @Override
    public void onError(String error) {

    }


    /**
     * Compresses only the first chosen video, at MEDIUM quality, into the app-name/Videos folder
     * on external storage as VID-<username>.mp4. While it runs, the upload button is hidden and
     * the progress bar shown. Success passes the file to submitVerificationRequest, and failure
     * brings the button back. An empty list throws at get(0).
     */
    @Override
    public void onVideosChosen(List<ChosenVideo> list) {

        File file = new File(Environment.getExternalStorageDirectory().getPath(), getResources().getString(R.string.app_name) + "/Videos");
        if (!file.exists()) {
            file.mkdirs();
        }
        String path = list.get(0).getOriginalPath();
        String name = "VID-" + username + ".mp4";
        String destinationPath = file.getAbsolutePath() + "/" + name;

        VideoCompressor.start(path, destinationPath, new CompressionListener() {
            @Override
            public void onStart() {
                upload_video.setVisibility(View.GONE);
                upload_video_progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess() {
                submitVerificationRequest(destinationPath);
            }

            @Override
            public void onFailure(String failureMessage) {
                Toast.makeText(AppEditUsrProActivity.this,"Unable to process the file",Toast.LENGTH_LONG).show();
                upload_video.setVisibility(View.VISIBLE);
                upload_video_progress.setVisibility(View.GONE);
            }

            @Override
            public void onProgress(float v) {

            }

            @Override
            public void onCancelled() {

            }
        }, VideoQuality.MEDIUM, false, false);
    }

    /**
     * Routes three request codes. A picked image goes to UCrop, the crop output goes to the
     * multipart upload with the slot and kind saved earlier, and a camera video is handed to the
     * picker, which then calls onVideosChosen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                // Gender 1 crops at JPEG quality 100 and everyone else at 70. The crop is locked
                // to 3:4 and at most 360x480 pixels, for example a 720x960 selection comes out as
                // 360x480.
                int sel_compression = gender == 1 ? 100 : 70;
                Uri oldUri = data.getData();
                UCrop.Options options = new UCrop.Options();
                options.setCompressionQuality(sel_compression);
                options.setHideBottomControls(true);
                options.setFreeStyleCropEnabled(false);
                UCrop.of(oldUri, Uri.fromFile(getOutputMediaFile()))
                        .withOptions(options)
                        .withAspectRatio(3, 4)
                        .withMaxResultSize(360, 480)
                        .start(this);
            } else if (requestCode == UCrop.REQUEST_CROP) {
                Uri resultUri = UCrop.getOutput(data);
                GlobalAppFunc.multipartImageUpload(resultUri.getPath(), this, username, upload_position, image_items, uploadType, adapter);
            } else if (requestCode == Picker.PICK_VIDEO_CAMERA) {
                if (cameraPicker == null) {
                    cameraPicker = new CameraVideoPicker(this, pickerPath);
                }
                // submit needs a picker instance, so one is rebuilt from pickerPath when the field
                // is null.
                cameraPicker.submit(data);
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // Reached only when resultCode is not RESULT_OK. The crop error is fetched but not
            // used; only a toast is shown.
            UCrop.getError(data);
            Toast.makeText(this, "Crop Failed", Toast.LENGTH_SHORT).show();
        }
    }
}
