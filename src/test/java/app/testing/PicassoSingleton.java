package app.testing;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * Every Robolectric test starts the Application, which sets the Picasso singleton and throws when
 * one exists; a test class with several tests clears it after each (@After).
 */
public final class PicassoSingleton {
    public static void clear() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }
}
