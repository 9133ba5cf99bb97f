import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * A sequence of timed steps, each a sprite frame with an offset. The play state is an int the
 * caller keeps: low 2 bits 0 stopped, 1 playing, 2 held on one step; the upper 16 bits hold the
 * elapsed ms (0, 1; the game reads them as state >>> 16) or the step (2).
 */
public class Animation {

    private final int[] frame, ms, dx, dy;
    private final int mode;
    private int total;

    /** mode 0 plays once, 1 loops (2 is played as 0). */
    public Animation(int frames, int steps, int mode) {
        int n = Math.max(frames, steps);
        frame = new int[n];
        ms = new int[n];
        dx = new int[n];
        dy = new int[n];
        this.mode = mode;
    }

    /** Reads archive entry id: u8 n, n x {u8 spriteFrame, u16 ms, s16 dx, s16 dy}. */
    public static Animation load(int id, int mode) throws IOException {
        DataInputStream in = GameCanvas.openEntry(id);
        int n = in.readUnsignedByte();
        Animation a = new Animation(n, n, mode);
        for (int i = 0; i < n; i++)
            a.addFrame(i, i, in.readUnsignedByte(), in.readUnsignedShort(), in.readShort(), in.readShort());
        return a;
    }

    /** Sets step to show spriteFrame for durationMs with its top-left at (dx, dy) from the draw point. */
    public void addFrame(int step, int f, int spriteFrame, int durationMs, int x, int y) {
        total += durationMs - ms[step];
        frame[step] = spriteFrame;
        ms[step] = durationMs;
        dx[step] = x;
        dy[step] = y;
    }

    /** The state ms later. */
    public int update(int state, int ms) {
        if ((state & 3) != 1)
            return state;
        long t = (long) (state >>> 16) + Math.max(ms, 0);
        if (mode == 1)
            return (int) (total > 0 ? t % total : 0) << 16 | 1;
        return t >= total ? total << 16 : (int) t << 16 | 1;
    }

    /** A still state showing step. */
    public int getFrame(int step) {
        return step << 16 | 2;
    }

    /** The state playing from step 0. */
    public int getFirstFrame() {
        return 1;
    }

    private int step(int state) {
        int n = frame.length;
        if (n == 0)
            return -1;
        if ((state & 3) == 2)
            return Math.min(state >>> 16, n - 1);
        if (state == 0)
            return 0;
        int t = state >>> 16;
        for (int i = 0; i < n; i++)
            if ((t -= ms[i]) < 0)
                return i;
        return n - 1;
    }

    /** Draws the current step at (x, y); flags 4 draws the mirror copy mirrored about x. */
    public void draw(int state, Sprite s, int x, int y, int flags) {
        int i = step(state);
        if (i < 0)
            return;
        int f = frame[i];
        if ((flags & 4) != 0) {
            f += s.frameCount >> 1;
            s.paint(f, x - dx[i] - s.getWidth(f), y + dy[i]);
        } else
            s.paint(f, x + dx[i], y + dy[i]);
    }

    /** Draws the current step's sprite frame aligned to (x, y) by a Graphics anchor, without offset. */
    public void drawFrame(int state, Sprite s, int x, int y, int anchor) {
        int i = step(state);
        if (i < 0)
            return;
        int f = frame[i];
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0)
            x -= (anchor & Graphics.RIGHT) != 0 ? s.getWidth(f) : s.getWidth(f) >> 1;
        if ((anchor & (Graphics.VCENTER | Graphics.BOTTOM)) != 0)
            y -= (anchor & Graphics.BOTTOM) != 0 ? s.getHeight(f) : s.getHeight(f) >> 1;
        s.paint(f, x, y);
    }
}
