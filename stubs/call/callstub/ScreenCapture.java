// Stand-in for the screen capture (not rebuilt): a started capture gives plain solid frames of the screen's size, all of one light grey that neither camera gives.
package callstub;

public class ScreenCapture {
    public static final int COLOR = 0xFFE0E0E0;

    public final int width = 360;
    public final int height = 640;
    public boolean open = true;

    public static ScreenCapture start() {
        return new ScreenCapture();
    }

    /**
     * ARGB pixels of the next frame, or null once stopped.
     */
    public int[] nextFrame() {
        if (!open) {
            return null;
        }
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, COLOR);
        return pixels;
    }

    public void stop() {
        open = false;
    }
}
