import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's full-screen canvas and device layer, all static: back buffer, key and soft-key
 * input, the packed resource archive, plain resources, images, record stores, sound and vibration.
 */
public class GameCanvas extends Canvas {

    static GameCanvas canvas;
    public static Graphics graphics;
    public static int width, height;
    private static Image buffer;

    /** keys pressed since the previous frame, keys held, soft-key command of this frame (-1 none) */
    public static int keyState, keyHeld, lastAction = -1;
    private static int pressed, held, pending = -1;
    private static byte[] sides = {0, 1, 2, 0, 1};
    private static final int[] soft = {-1, -1};
    private static int anySide = -1;

    private static String archiveName;
    private static byte[] archive;

    private static boolean soundOn, vibrationOn;
    private static final Vector<Player> players = new Vector<Player>();
    private static final Vector<String> playerNames = new Vector<String>();

    private GameCanvas() {
        setFullScreenMode(true);
    }

    /** Creates the canvas and its back buffer on the first call. */
    static void init() {
        if (canvas == null) {
            canvas = new GameCanvas();
            rebuild(canvas.getWidth(), canvas.getHeight());
        }
    }

    /** Back to the state before the first initDisplay (a new MIDlet in the same JVM). */
    static void reset() {
        canvas = null;
        graphics = null;
        buffer = null;
        width = height = 0;
        resetKeys();
        resetBuffer();
        sides = new byte[] {0, 1, 2, 0, 1};
        archive = null;
        archiveName = null;
        setSoundEnabled(false);
        for (int i = 0; i < players.size(); i++)
            try {
                players.elementAt(i).close();
            } catch (Throwable e) {
            }
        players.removeAllElements();
        playerNames.removeAllElements();
        vibrationOn = false;
    }

    private static void rebuild(int w, int h) {
        width = w;
        height = h;
        buffer = Image.createImage(w > 0 ? w : 1, h > 0 ? h : 1);
        graphics = buffer.getGraphics();
    }

    protected void sizeChanged(int w, int h) {
        if (buffer != null && (w != width || h != height))
            rebuild(w, h);
    }

    protected void paint(Graphics g) {
        if (buffer != null)
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
        if (GameBase.midlet != null)
            GameBase.post(5);
    }

    protected void showNotify() {
        if (GameBase.midlet != null)
            GameBase.post(4);
    }

    /** Shows the back buffer on the screen. */
    static void show() {
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    // ---- drawing

    /** Moves the origin to (x,y) and clips to (0,0,w,h) from there. */
    public static void setClip(int x, int y, int w, int h) {
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
        graphics.setClip(0, 0, w, h);
    }

    /** Called after loading: the next frame does not count the loading time. */
    public static void refresh() {
        GameBase.resync();
    }

    /** End of a screen switch: clears soft keys and key state, collects garbage. */
    public static void flushScreen() {
        resetBuffer();
        resetKeys();
        System.gc();
    }

    // ---- keys

    private static int bit(int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM9)
            return 2 << (code - KEY_NUM0);
        if (code == KEY_POUND)
            return 0x800;
        if (code == KEY_STAR)
            return 0x1000;
        int a;
        try {
            a = canvas.getGameAction(code);
        } catch (Exception e) {
            return 0;
        }
        return a == LEFT ? 0x2000 : a == RIGHT ? 0x4000 : a == UP ? 0x8000 : a == DOWN ? 0x10000
                : a == FIRE ? 0x20000 : 0;
    }

    protected void keyPressed(int code) {
        synchronized (soft) {
            if (code == -6 || code == -7) {
                int side = code == -6 ? 0 : 1;
                int c = soft[side] >= 0 ? soft[side] : anySide;
                if (c >= 0)
                    pending = c;
                return;
            }
            int b = bit(code);
            held |= b;
            pressed |= b;
        }
    }

    protected void keyReleased(int code) {
        synchronized (soft) {
            held &= ~bit(code);
        }
    }

    /** Start of a frame: takes over the input gathered since the previous frame. */
    static void latch() {
        synchronized (soft) {
            keyState = pressed;
            pressed = 0;
            keyHeld = held;
            lastAction = pending;
            pending = -1;
        }
    }

    public static void resetKeys() {
        synchronized (soft) {
            keyState = keyHeld = pressed = held = 0;
            lastAction = pending = -1;
        }
    }

    /** Removes the commands from both soft keys. */
    public static void resetBuffer() {
        soft[0] = soft[1] = anySide = -1;
    }

    /** Puts command cmd on its soft key; a command of side 2 goes on whichever key is free. */
    public static void setSoftKey(int cmd) {
        if (cmd < 0 || cmd >= sides.length)
            return;
        int side = sides[cmd];
        if (side == 2)
            anySide = cmd;
        else if (side == 0 || side == 1)
            soft[side] = cmd;
    }

    public static void setCommands(byte[] commandSides) {
        sides = commandSides;
    }

    /** Command shown on soft key side (0 left, 1 right), -1 if none. */
    public static int getSoftKeyIcon(int side) {
        return soft[side] >= 0 ? soft[side] : anySide;
    }

    // ---- resources

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        try {
            for (int n; (n = in.read(b)) > 0;)
                out.write(b, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private static InputStream stream(String name) throws IOException {
        InputStream in = GameCanvas.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null)
            throw new IOException("missing " + name);
        return in;
    }

    /** Loads the packed archive name into memory (no-op if it is loaded). */
    public static void loadResource(String name) throws IOException {
        if (archive == null || !name.equals(archiveName)) {
            archive = null;
            archiveName = name;
            archive = readAll(stream(name));
        }
    }

    public static void unloadResource() {
        archive = null;
    }

    /** Stream over entry id of the archive: u16 N, N x s32 offset (-1 none), then the bodies. */
    public static DataInputStream openEntry(int id) throws IOException {
        if (archive == null && archiveName != null)
            loadResource(archiveName);
        byte[] a = archive;
        if (a == null)
            throw new IOException("no archive");
        int n = (a[0] & 255) << 8 | a[1] & 255;
        int off = id >= 0 && id < n ? offset(a, id) : -1;
        if (off < 0 || off > a.length)
            throw new IOException("no entry " + id);
        int end = a.length;
        for (int i = id + 1; i < n; i++)
            if (offset(a, i) >= 0) {
                end = offset(a, i);
                break;
            }
        return new DataInputStream(new ByteArrayInputStream(a, off, end - off));
    }

    private static int offset(byte[] a, int id) {
        int p = 2 + 4 * id;
        return a[p] << 24 | (a[p + 1] & 255) << 16 | (a[p + 2] & 255) << 8 | a[p + 3] & 255;
    }

    public static DataInputStream openResource(String name) throws IOException {
        return new DataInputStream(stream(name));
    }

    public static Image loadImage(String name) throws IOException {
        return Image.createImage("/" + name);
    }

    /** Record 1 of the store, null if there is none. */
    public static byte[] loadRecord(String store) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Writes data as the store's only record; null deletes the store. */
    public static void saveRecord(String store, byte[] data) {
        RecordStore rs = null;
        try {
            if (data == null) {
                RecordStore.deleteRecordStore(store);
                return;
            }
            rs = RecordStore.openRecordStore(store, true);
            if (rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
            GameBase.handleIoError();
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- sound and vibration

    public static boolean isSoundSupported() {
        try {
            Class.forName("javax.microedition.media.Manager");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void setSoundEnabled(boolean on) {
        soundOn = on;
        if (!on)
            for (int i = 0; i < players.size(); i++)
                stopSound(i);
    }

    /** Gives sound name a handle and starts it if sound is on; the player is made when first played. */
    public static int playSound(String name, boolean loop) {
        int h = playerNames.indexOf(name);
        if (h < 0) {
            h = players.size();
            players.addElement(null);
            playerNames.addElement(name);
        }
        playSound(h, loop ? -1 : 1);
        return h;
    }

    /** (Re)starts sound handle h, loops times (-1 endless), if sound is on; name.mid, else name.wav. */
    public static void playSound(int h, int loops) {
        if (!soundOn || h < 0 || h >= players.size())
            return;
        Player p = players.elementAt(h);
        for (int i = 0; p == null && i < 2; i++)
            try {
                p = Manager.createPlayer(stream("/" + playerNames.elementAt(h) + (i == 0 ? ".mid" : ".wav")),
                        i == 0 ? "audio/midi" : "audio/x-wav");
                p.realize();
                players.setElementAt(p, h);
            } catch (Throwable e) {
                p = null;
            }
        try {
            if (p.getState() == Player.STARTED)
                p.stop();
            p.setMediaTime(0);
            p.setLoopCount(loops);
            p.start();
        } catch (Throwable e) {
        }
    }

    public static void stopSound(int h) {
        if (h < 0 || h >= players.size())
            return;
        try {
            players.elementAt(h).stop();
        } catch (Throwable e) {
        }
    }

    public static boolean isVibrationSupported() {
        try {
            return Display.getDisplay(GameBase.midlet).vibrate(0);
        } catch (Throwable e) {
            return false;
        }
    }

    public static void setVibrationEnabled(boolean on) {
        vibrationOn = on;
    }

    public static boolean isVibrationOn() {
        return vibrationOn;
    }

    public static void vibrate(int ms) {
        if (vibrationOn)
            try {
                Display.getDisplay(GameBase.midlet).vibrate(ms);
            } catch (Throwable e) {
            }
    }
}
