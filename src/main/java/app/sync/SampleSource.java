/*
 * Declares only an empty nested Sample type with no fields or methods.
 */
package app.sync;

/** A source of samples, as SampleListener hears them. */
public final class SampleSource {
    public static final class Sample {
    }
}
