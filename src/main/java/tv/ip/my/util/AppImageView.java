/*
 * Extends ImageView with several ways to set the image. setImageURI sends http(s) URIs to the
 * shared Picasso instance and everything else to the stock ImageView, while the id, data and
 * initials setters draw directly. setImageId, setNameInitials and the non-web branch of
 * setImageURI cancel any Picasso request pending on this view, so a late network result cannot
 * overwrite them. invalidate forgets a URL in both Picasso's memory and the OkHttp disk cache.
 */
package tv.ip.my.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Iterator;
import java.util.Locale;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * An ImageView that also shows http(s) images, loaded through the app's Picasso (set up with the
 * shared memoryCache, diskCache and httpClient at start), with a placeholder, an initials avatar
 * and an optional round clip.
 */
public class AppImageView extends AppCompatImageView {
    public static LruCache memoryCache;
    /**
     * Stays null until set; while it is null, invalidate clears only Picasso's copy.
     */
    public static Cache diskCache;
    public static OkHttpClient httpClient;

    /**
     * A value of 0 means no placeholder is set.
     */
    private int placeholderId;

    public AppImageView(Context context) {
        super(context);
    }

    public AppImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shown while an image loads and when it fails. */
    public void setPlaceholderId(int resId) {
        placeholderId = resId;
    }

    public void setImageId(int resId) {
        Picasso.get().cancelRequest(this);
        setImageResource(resId);
    }

    /** http(s) images load through Picasso; other URIs go to ImageView. */
    @Override
    public void setImageURI(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
            RequestCreator request = Picasso.get().load(uri);
            if (placeholderId != 0) {
                // The same resource serves both as the loading image and as the error image.
                request.placeholder(placeholderId).error(placeholderId);
            }
            request.into(this);
        } else {
            // Cancels any pending web load so it cannot replace this image later. A null uri also
            // lands here.
            Picasso.get().cancelRequest(this);
            super.setImageURI(uri);
        }
    }

    public void setImageStringUri(String uri) {
        setImageURI(uri == null ? null : Uri.parse(uri));
    }

    /** Shows a "data:image/...;base64," URI or bare base64 image data. */
    public void setImageData(String data) {
        if (data == null) {
            setImageDrawable(null);
            return;
        }
        // For example, "data:image/png;base64,XYZ" decodes only "XYZ", the part after the first
        // comma. A string without the data: prefix is decoded whole.
        int comma = data.indexOf(',');
        byte[] bytes = Base64.decode(data.startsWith("data:") && comma > 0 ? data.substring(comma + 1) : data, Base64.DEFAULT);
        // Bad base64 makes Base64.decode throw. Bytes that are not an image give a null bitmap and
        // an empty view.
        setImageBitmap(android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }

    /** Shows the initials avatar of name. */
    public void setNameInitials(String name) {
        Picasso.get().cancelRequest(this);
        // Before layout the width and height are 0, so the bitmap is never smaller than 120 px. A
        // 300x200 view gets a 300 px bitmap.
        int size = Math.max(Math.max(getWidth(), getHeight()), 120);
        setImageBitmap(createAvatarBitmap(name, size));
    }

    /** Clips the view to a circle. */
    public void setCircle(boolean circle) {
        if (circle) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
        } else {
            // Restores the default outline; clipping is switched off below in either case.
            setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        }
        setClipToOutline(circle);
    }

    /** Forgets the cached copies of url, so the next load fetches it again. */
    public static void invalidate(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        Picasso.get().invalidate(url);
        if (diskCache != null) {
            try {
                // Walks every cached URL and matches the exact string only. The iterator's remove
                // drops that entry from the disk cache.
                Iterator<String> urls = diskCache.urls();
                while (urls.hasNext()) {
                    if (urls.next().equals(url)) {
                        urls.remove();
                    }
                }
            } catch (java.io.IOException ignored) {
                // nothing cached to forget
            }
        }
    }

    /** A size x size round avatar with the name's initials (up to two) on a colour taken from the name. */
    public static Bitmap createAvatarBitmap(String name, int size) {
        String text = initials(name);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The hue comes from the name's hash. Taking abs after % keeps it in 0..359 even for
        // negative hashes (-370 % 360 = -10, giving 10), and the same name always gets the same
        // colour.
        float[] hsv = {Math.abs((name == null ? 0 : name.hashCode()) % 360), 0.45f, 0.70f};
        paint.setColor(Color.HSVToColor(hsv));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The baseline is moved down by half the text height so the letters sit centred
        // vertically.
        canvas.drawText(text, size / 2f, size / 2f + bounds.height() / 2f, paint);
        return bitmap;
    }

    static String initials(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "?";
        }
        // For example, "  alpha beta gamma " gives the words [alpha, beta, gamma] and the initials
        // "AG"; a single word gives one letter.
        String[] words = name.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        // Works by code point, so a character outside the BMP stays whole.
        sb.appendCodePoint(words[0].codePointAt(0));
        if (words.length > 1) {
            sb.appendCodePoint(words[words.length - 1].codePointAt(0));
        }
        return sb.toString().toUpperCase(Locale.ROOT);
    }
}
