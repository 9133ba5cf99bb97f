import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet of the game: life cycle, the frame loop thread and frame timing. The game
 * implements the eight callbacks; all of them but onStart run on the loop thread once it runs.
 */
public abstract class GameBase extends MIDlet implements Runnable {

    public static GameBase midlet;
    /** ms since the previous frame, and the same capped at 100 ms */
    public static int frameDelta, tickMillis;
    /** true once the MIDlet has ended (exitApp, fatalError or destroyApp) */
    public static volatile boolean destroyed;

    static final int PERIOD = 40;
    private static volatile Thread loop;
    private static volatile boolean paused;
    private static int queued; // 1 pause, 2 resume, 4 reset input
    private static long last;
    private boolean started;

    /** Also clears what a previous run in the same JVM left in the engine's statics. */
    public GameBase() {
        stopLoop();
        midlet = this;
        destroyed = paused = false;
        queued = frameDelta = tickMillis = 0;
        GameCanvas.reset();
    }

    public abstract void onStart();

    public abstract void onPause();

    public abstract void onResetInput();

    public abstract void onStop();

    public abstract void onResume();

    public abstract void onUpdate();

    public abstract void onPaint();

    public abstract void onFlush();

    protected void startApp() {
        paused = false;
        if (!started) {
            started = true;
            onStart();
        } else
            post(6);
    }

    protected void pauseApp() {
        paused = true;
        post(1);
    }

    protected void destroyApp(boolean unconditional) {
        stopLoop();
        if (!destroyed) {
            destroyed = true;
            onStop();
        }
    }

    /** Runs the callbacks of mask on the loop thread between frames, or at once if no loop runs. */
    static void post(int mask) {
        synchronized (GameBase.class) {
            if (destroyed)
                return;
            if (loop != null && Thread.currentThread() != loop) {
                queued |= mask;
                return;
            }
        }
        run(mask);
    }

    private static void run(int mask) {
        if ((mask & 1) != 0)
            midlet.onPause();
        if ((mask & 2) != 0) {
            midlet.onResume();
            last = System.currentTimeMillis();
        }
        if ((mask & 4) != 0)
            midlet.onResetInput();
    }

    public static void initDisplay() {
        GameCanvas.init();
        Display d = Display.getDisplay(midlet);
        if (d.getCurrent() != GameCanvas.canvas)
            d.setCurrent(GameCanvas.canvas);
    }

    public static void startLoop() {
        synchronized (GameBase.class) {
            if (loop != null)
                return;
            last = System.currentTimeMillis();
            loop = new Thread(midlet);
            loop.start();
        }
    }

    private static void stopLoop() {
        Thread t;
        synchronized (GameBase.class) {
            t = loop;
            loop = null;
        }
        if (t != null && t != Thread.currentThread())
            try {
                t.join(2000);
            } catch (InterruptedException e) {
            }
    }

    public void run() {
        Thread me = Thread.currentThread();
        while (loop == me) {
            long start = System.currentTimeMillis();
            int mask;
            synchronized (GameBase.class) {
                mask = queued;
                queued = 0;
            }
            try {
                if (mask != 0)
                    run(mask);
                if (!paused) {
                    long now = System.currentTimeMillis();
                    frameDelta = (int) Math.max(0, now - last);
                    tickMillis = Math.min(frameDelta, 100);
                    last = now;
                    GameCanvas.latch();
                    onUpdate();
                    Graphics g = GameCanvas.graphics;
                    if (g != null) {
                        g.translate(-g.getTranslateX(), -g.getTranslateY());
                        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                    }
                    if (loop == me)
                        onPaint();
                    GameCanvas.show();
                    if (loop == me)
                        onFlush();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                fatalError();
                return;
            }
            long wait = PERIOD - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Restarts the frame clock, so the next frameDelta leaves out the time spent so far. */
    static void resync() {
        last = System.currentTimeMillis();
    }

    /** Ends the MIDlet: stops the loop, calls onStop and tells the host. */
    public static void exitApp() {
        GameBase m = midlet;
        if (m == null || destroyed)
            return;
        m.destroyApp(true);
        m.notifyDestroyed();
    }

    /** An I/O failure the game goes on after: log it only. */
    public static void handleIoError() {
        System.err.println("I/O error");
    }

    /** A resource the game cannot do without failed to load. */
    public static void handleError() {
        fatalError();
    }

    /** Logs the failure and ends the MIDlet. */
    public static void fatalError() {
        System.err.println("Fatal error, exiting");
        exitApp();
    }
}
