import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Runs the real DOSMidlet in MicroEmulator's headless host and plays it through key events.
 * The system class loader lets the test read the game's static fields.
 */
final class Phone {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start() {
        try {
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        launch("--rms", "memory");
    }

    /**
     * Starts with the app properties of a .jad; home keeps the record store on disk, so a later
     * start with the same home is a restart of the phone.
     */
    static void start(String home, String jad) {
        System.setProperty("user.home", home);
        launch("--rms", "file", "--propertiesjad", jad);
    }

    private static void launch(String... options) {
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = "DOSMidlet";
        Headless.main(args);
        waitFor("menuState", 17);
        sleep(300);
    }

    /** Plays the Runnable class named last on a phone in another JVM, which ends with the app. */
    static void runElsewhere(String home, String jad, Class<? extends Runnable> play) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), "Phone", home, jad, play.getName()).inheritIO().start();
        if (p.waitFor() != 0) throw new AssertionError("the other phone failed");
    }

    public static void main(String[] args) {
        int status = 1;
        try {
            start(args[0], args[1]);
            ((Runnable) Class.forName(args[2]).getDeclaredConstructor().newInstance()).run();
            GameMidlet.quit = true;
            sleep(500);
            status = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(status);
    }

    /** Answers ENABLE SOUNDS, waits out both splash screens and opens the main menu. */
    static void toMainMenu(boolean sound) {
        if (sound) press(UP);
        press(FIRE);
        waitFor("currentState", 1);
        press(FIRE);
        waitFor("menuState", 1);
    }

    /** Taps a key once the menu cursor has stopped sliding (lists ignore keys while it slides). */
    static void press(int key) {
        waitFor("cursorMoving", 0);
        GameScreen.instance.keyPressed(key);
        sleep(60);
        GameScreen.instance.keyReleased(key);
        sleep(120);
    }

    static void hold(int key, int ms) {
        GameScreen.instance.keyPressed(key);
        sleep(ms);
        GameScreen.instance.keyReleased(key);
        sleep(80);
    }

    /** Moves the main-menu or list cursor to the entry with this label and chooses it. */
    static void choose(String label) {
        for (int i = 0; i < 12 && !label.equals(cursorLabel()); i++) press(DOWN);
        if (!label.equals(cursorLabel())) throw new AssertionError("no entry " + label);
        press(FIRE);
        sleep(300);
    }

    /**
     * Chooses the entry, answers its confirm NO (where the cursor starts) back to the menu, then
     * chooses it again and answers YES.
     */
    static void confirmNoThenYes(String entry, int confirm, int menu) {
        choose(entry);
        waitFor("menuState", confirm);
        if (!"NO".equals(cursorLabel())) throw new AssertionError("the confirm starts on " + cursorLabel());
        press(FIRE);
        waitFor("menuState", menu);
        choose(entry);
        press(UP);
        press(FIRE);
    }

    static String cursorLabel() {
        String[] labels = (String[]) get("menuLabels");
        int i = (Integer) get("cursorIndex") + ((Integer) get("menuState") == 1 ? 0 : (Integer) get("listScroll"));
        return labels[i];
    }

    static Object get(String name) {
        return get(DOSMidlet.class, name);
    }

    static Object get(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, int value) {
        try {
            Field f = DOSMidlet.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        Object v = get(name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void waitFor(String name, int value) {
        long end = System.currentTimeMillis() + 15000;
        while (num(name) != value) {
            if (System.currentTimeMillis() > end) throw new AssertionError(name + " is " + num(name) + ", not " + value);
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
