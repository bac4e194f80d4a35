import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Starts MySims in this JVM under MicroEmulator's headless device (memory record stores) and drives it with keys. */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas2 game;

    /** Starts the MIDlet once per JVM; the lines are extra application properties ("Name: value"). */
    static GameCanvas2 start(String... properties) throws Exception {
        // Set before MicroEmulator starts, so no AWT window is opened.
        System.setProperty("java.awt.headless", "true");
        File jad = File.createTempFile("mysims", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            // The minimal JAD attributes; the test's properties follow, one per line.
            w.write("MIDlet-1: MySims,,MySims\nMIDlet-Name: MySims\nMIDlet-Vendor: MySims\nMIDlet-Version: 1.0.0\n");
            for (String p : properties) {
                w.write(p + "\n");
            }
        }
        // The system class loader makes MySims the same class the tests see, so MySims.game is
        // reachable here.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getAbsolutePath(), "MySims"});
        // menu is checked too, because the tests use it at once.
        waitFor(() -> MySims.game != null && MySims.game.menu != null, 10000);
        game = MySims.game;
        return game;
    }

    /** First run: picks Russian from the language list, waits through the intro, answers the sound prompt. */
    static GameCanvas2 toMainMenu(boolean sound, String... properties) throws Exception {
        start(properties);
        // Screen 26 is the language list; four DOWN presses reach Russian.
        waitFor(() -> game.menu.screenId == 26, 10000);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(() -> game.menu.state == 2 && game.leftSoftKey != -1 && game.rightSoftKey != -1, 20000);
        // LEFT_SOFT answers yes to sound and RIGHT_SOFT answers no. Both retry while the prompt is
        // still shown.
        pressUntil(sound ? LEFT_SOFT : RIGHT_SOFT, () -> game.menu.state != 2 || game.leftSoftKey == -1);
        waitFor(() -> game.menu.state == 0 && game.menu.screenId == 0, 10000);
        if (sound) {
            // the loop is busy starting the menu music: a key pressed meanwhile would be dropped
            waitFor(() -> game.currentTrack == 146, 10000);
        }
        // Lets the menu's first frame pass before the caller's first key.
        Thread.sleep(300);
        return game;
    }

    /** From the main menu to Play > Minigames (the list of the five games). */
    static GameCanvas2 toMinigames(boolean sound) throws Exception {
        toMainMenu(sound);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        return game;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError makes JUnit report the timeout as a test failure.
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Presses a key again while the loop, busy loading, dropped it (as a player would). */
    static void pressUntil(int key, Condition c) throws InterruptedException {
        // Three presses at most, then up to two seconds for the condition.
        for (int i = 0; i < 3 && !c.holds(); i++) {
            press(key);
        }
        waitFor(c, 2000);
    }

    /** Presses and releases a key, then lets the game loop run past the key throttle. */
    static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        // Held 60 ms so the game loop sees the key down.
        Thread.sleep(60);
        game.keyReleased(key);
        // 600 ms, enough for the loop to pass its key throttle before the next press.
        Thread.sleep(600);
    }
}
