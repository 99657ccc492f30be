/*
 * Callback that receives a SampleSource.Sample with a time and an int value.
 */
package app.sync;

public interface SampleListener {
    void onSample(SampleSource.Sample sample, long time, int value);
}
