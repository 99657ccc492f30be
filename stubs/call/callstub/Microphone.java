// Stand-in for the microphone (not rebuilt): it is opened and closed and keeps its mute state; it gives no sound.
package callstub;

public class Microphone {
    public boolean open = true;
    public boolean muted = false;

    public static Microphone open() {
        return new Microphone();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void close() {
        open = false;
    }
}
