package app.util;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps the pictures and files it creates (camera captures, downloads to share).
 */
public class StorageUtil {

    /** The app's own picture folder, created when missing; its path ends without a slash. */
    public static String getDirectory(Context context) {
        File dir = context.getExternalFilesDir("Pictures");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "Pictures");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
