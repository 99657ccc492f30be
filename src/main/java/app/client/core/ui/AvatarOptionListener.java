/*
 * Handles the avatar picker's choices for a group screen: it either launches the upload activity
 * for a result or shows the current image in a dialog.
 */
package app.client.core.ui;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import tv.ip.conectaai.R;
import tv.ip.my.activities.MyAvatarUploadActivity;
import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.my.util.AppImageView;

/**
 * The avatar picker's items: 0 picks an image from the gallery, 1 takes one with the camera (both
 * upload it and come back on request 100 with EXTRA_FILE_ID), 2 shows the current image at path.
 */
public class AvatarOptionListener implements DialogInterface.OnClickListener {
    public final MyGroupProfileActivity activity;
    public final String path;

    public AvatarOptionListener(MyGroupProfileActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other item, or item 2 with a null path, falls through and does nothing.
        if (which == 0 || which == 1) {
            Intent intent = new Intent(activity, MyAvatarUploadActivity.class);
            // Item 1 maps to the camera source and item 0 to the gallery; the group id goes along
            // as EXTRA_TARGET_GROUP.
            intent.putExtra(MyAvatarUploadActivity.EXTRA_SOURCE, which == 1 ? MyAvatarUploadActivity.SOURCE_CAMERA : MyAvatarUploadActivity.SOURCE_GALLERY);
            intent.putExtra("EXTRA_TARGET_GROUP", activity.groupId);
            activity.startActivityForResult(intent, 100);
        } else if (which == 2 && path != null) {
            AppImageView image = new AppImageView(activity);
            image.setAdjustViewBounds(true);
            // path is used as given, parsed straight into a URI.
            image.setImageURI(Uri.parse(path));
            // The dialog is kept in activity.dialog, replacing any reference already held there.
            activity.dialog = new AlertDialog.Builder(activity).setView(image).setPositiveButton(R.string.close, null).show();
        }
    }
}
