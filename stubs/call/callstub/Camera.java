// Stand-in for the camera device (not rebuilt): an open camera gives solid-colour frames of a fixed size, one colour per facing, its shade stepping with each frame.
package callstub;

public class Camera {
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    public final int facing;
    public final int width = 320;
    public final int height = 240;
    public boolean open = true;
    public int frameCount = 0;

    private Camera(int facing) {
        this.facing = facing;
    }

    public static Camera open(int facing) {
        return new Camera(facing);
    }

    /**
     * ARGB pixels of the next frame, or null once closed.
     */
    public int[] nextFrame() {
        if (!open) {
            return null;
        }
        int shade = 64 + (frameCount++ % 32) * 4;
        int color = facing == FACING_FRONT ? 0xFF000000 | (shade << 8) | 0x30 : 0xFF000000 | 0x3000 | shade;
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, color);
        return pixels;
    }

    public void close() {
        open = false;
    }
}
