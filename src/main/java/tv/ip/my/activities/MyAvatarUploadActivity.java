package tv.ip.my.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.core.common.AppConstants;
import app.controller.ApiResponse;
import app.controller.DeviceClient;
import app.controller.JsonResponseCallback;
import app.controller.RequestSigner;
import app.shared.core.ui.BaseActivity;
import app.util.ServerEvent;
import tv.ip.conectaai.R;

/**
 * Takes an image from the gallery or the camera, uploads it (JSON {"data": base64}) and returns the
 * uploaded file's id as EXTRA_FILE_ID. With EXTRA_TARGET_GROUP the image becomes that group's avatar on upload.
 */
public class MyAvatarUploadActivity extends BaseActivity {
    public static final String EXTRA_SOURCE = "EXTRA_SOURCE";
    public static final String SOURCE_GALLERY = "gallery";
    public static final String SOURCE_CAMERA = "camera";
    private static final int REQUEST_IMAGE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent pick;
        if (SOURCE_CAMERA.equals(getIntent().getStringExtra(EXTRA_SOURCE))) {
            pick = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
        try {
            startActivityForResult(pick, REQUEST_IMAGE);
        } catch (RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        byte[] image = null;
        try {
            if (data.getData() != null) {
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    image = out.toByteArray();
                }
            } else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                image = out.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (image == null || image.length == 0) {
            fail();
            return;
        }
        upload(image);
    }

    private void upload(byte[] image) {
        String content;
        try {
            content = new JSONObject().put("data", Base64.encodeToString(image, Base64.NO_WRAP)).toString();
        } catch (JSONException e) {
            fail();
            return;
        }
        DeviceClient client = appController.client;
        if (!client.hasSession()) {
            client.sessionHandler.onSessionMissing();
            fail();
            return;
        }
        String groupId = getIntent().getStringExtra("EXTRA_TARGET_GROUP");
        String path = groupId != null ? String.format("/device/%s/group/%s/avatar", client.deviceId, groupId)
                : String.format("/device/%s/avatar", client.deviceId);
        showProgress(AppConstants.DialogType.DIALOG_TYPE_MAS_REQUEST, 60000);
        client.post(path, RequestBody.create(RequestSigner.jsonType(), content), ServerEvent.NotificationType.NOTIFICATION_UPDATE_GROUP, new JsonResponseCallback() {
            @Override
            public void onSuccess(Object response, ServerEvent.NotificationType type) {
                JSONObject body = ((JSONObject) response).optJSONObject("body");
                final String fileId = body != null ? body.optString("id", null) : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        if (fileId == null) {
                            fail();
                            return;
                        }
                        setResult(Activity.RESULT_OK, new Intent().putExtra("EXTRA_FILE_ID", fileId));
                        finish();
                    }
                });
            }

            @Override
            public void onError(ApiResponse response, Object errors, ServerEvent.NotificationType type) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        fail();
                    }
                });
            }
        });
    }

    private void fail() {
        Toast.makeText(this, R.string.upload_failed, Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
