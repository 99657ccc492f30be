// Stand-in for the microphone (not rebuilt): an open microphone gives silent 20 ms buffers of 16 kHz PCM and keeps its mute state.
package callstub;

public class Microphone {
    public static final int SAMPLE_RATE = 16000;

    public boolean open = true;
    public boolean muted = false;

    public static Microphone open() {
        return new Microphone();
    }

    /**
     * One 20 ms buffer, or null once closed.
     */
    public short[] read() {
        return open ? new short[SAMPLE_RATE / 50] : null;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void close() {
        open = false;
    }
}
