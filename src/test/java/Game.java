import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: runs SNBMidlet in MicroEmulator's headless host, in-process. Each start gets a class loader of its
 * own, so the game's statics are fresh as on a phone; record stores are files under a home folder that outlives a
 * restart. Keys go to the game's canvas; state is read from SNBMidlet's statics.
 */
final class Game {

    static final int OK = -6, BACK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private final File home;
    private final String[] options;
    private ClassLoader loader;

    private Game(File home, String[] options) {
        this.home = home;
        this.options = options;
    }

    /** A first start on a phone with no stored records; options go to the host before the MIDlet's name. */
    static Game start(String... options) throws Exception {
        Game game = new Game(Files.createTempDirectory("snb").toFile(), options);
        game.launch();
        return game;
    }

    /** Ends this run and starts the MIDlet again with the records it left. */
    Game restart() throws Exception {
        stop();
        launch();
        return this;
    }

    private void launch() throws Exception {
        System.setProperty("user.home", home.getPath());
        List<URL> urls = new ArrayList<URL>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(path).toURI().toURL());
        }
        loader = new URLClassLoader(urls.toArray(new URL[0]), null);
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "file", "--appclassloader", "system"));
        args.addAll(Arrays.asList(options));
        args.add("SNBMidlet");
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                (Object) args.toArray(new String[0]));
    }

    void stop() throws Exception {
        if (!destroyed()) {
            loader.loadClass("GameBase").getMethod("exitApp").invoke(null);
        }
        awaitEnd();
    }

    /** Waits until the MIDlet has ended by itself. */
    void awaitEnd() throws Exception {
        waitFor("the MIDlet to end", new Check() {
            public boolean ok() throws Exception {
                return destroyed();
            }
        }, 5000);
    }

    boolean destroyed() throws Exception {
        return loader.loadClass("GameBase").getField("destroyed").getBoolean(null);
    }

    /** A static field of SNBMidlet (or of "Class.field"). */
    Object get(String name) throws Exception {
        String cls = "SNBMidlet";
        int dot = name.indexOf('.');
        if (dot > 0) {
            cls = name.substring(0, dot);
            name = name.substring(dot + 1);
        }
        Field field = loader.loadClass(cls).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    void set(String name, Object value) throws Exception {
        Field field = loader.loadClass("SNBMidlet").getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Calls a static method of SNBMidlet with int arguments. */
    Object call(String name, int... args) throws Exception {
        for (Method m : loader.loadClass("SNBMidlet").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = Integer.valueOf(args[i]);
                }
                return m.invoke(null, values);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void canvas(String method, int code) throws Exception {
        Class<?> cls = loader.loadClass("GameCanvas");
        Field field = cls.getDeclaredField("canvas");
        field.setAccessible(true);
        Method m = cls.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(field.get(null), Integer.valueOf(code));
    }

    /** Presses and releases a key; each half lasts a few frames. */
    Game press(int code) throws Exception {
        canvas("keyPressed", code);
        Thread.sleep(120);
        canvas("keyReleased", code);
        Thread.sleep(120);
        return this;
    }

    Game press(char key) throws Exception {
        return press((int) key);
    }

    /** Holds a key down for the given milliseconds. */
    Game hold(int code, int millis) throws Exception {
        canvas("keyPressed", code);
        Thread.sleep(millis);
        canvas("keyReleased", code);
        Thread.sleep(120);
        return this;
    }

    void pause() throws Exception {
        Method m = loader.loadClass("GameBase").getDeclaredMethod("pauseApp");
        m.setAccessible(true);
        m.invoke(get("GameBase.midlet"));
    }

    void resume() throws Exception {
        Method m = loader.loadClass("GameBase").getDeclaredMethod("startApp");
        m.setAccessible(true);
        m.invoke(get("GameBase.midlet"));
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + num("gameState") + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the given screen is shown and its first frame has run. */
    Game screen(final int screen) throws Exception {
        waitFor("screen " + screen, new Check() {
            public boolean ok() throws Exception {
                return num("gameState") == screen && num("nextScreen") < 0;
            }
        }, 20000);
        Thread.sleep(120);
        return this;
    }

    /** From the level-start card (7) into play; level 0 starts inside its first hint, which pre-empts the card. */
    Game intoPlay() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!(num("gameState") == 0 && num("nextScreen") < 0) && System.currentTimeMillis() < end) {
            int s = num("gameState");
            if ((s == 7 || s == 8) && num("nextScreen") < 0) {
                press(s == 7 ? FIRE : OK);    // the card takes any key but a soft key
            } else {
                Thread.sleep(20);
            }
        }
        return screen(0);
    }

    /** Start-up as a first-time player: splash, language (first entry), sound prompt, title, main menu. */
    Game toMainMenu() throws Exception {
        screen(23).press(OK);
        screen(13).press(OK);
        return screen(18).press(FIRE);
    }
}
