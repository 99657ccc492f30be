/*
 * A JUnit rule that clears Picasso's private static singleton by reflection after each test, so
 * the next test's Application can set it again.
 */
package app.testing;

import com.squareup.picasso.Picasso;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

/**
 * Test rule: the Application sets Picasso's singleton, which throws when one exists, and
 * Robolectric keeps static fields between the tests of one class; clear it after each test.
 */
public final class PicassoReset extends ExternalResource {

    @Override
    protected void after() {
        // A missing or renamed field ends the test through the IllegalStateException instead of
        // being ignored.
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
