import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menus of a minigame and of the town, Resume, Quit (back to the minigame list or to the town), and an
 *  interruption (hideNotify, then a key). */
public class PauseTest {

    static void keys(int... keys) throws InterruptedException {
        SimEditorTest.keys(keys);
    }

    /** A call: the phone pauses the MIDlet (pauseApp: hideNotify), then the player presses a key. MicroEmulator answers
     *  the setCurrent(this) of showNotify, a second later, with one more hideNotify (the paused screen again), which
     *  the next key (here '1', of no use in the menu or the town) clears. */
    static void interrupt(GameCanvas2 game) throws InterruptedException {
        ((MySims) game.midlet).pauseApp();
        // The key after the pause. In a minigame it opens the pause menu; while walking, the test
        // expects the town to go on.
        game.keyPressed(Phone.FIRE);
        game.keyReleased(Phone.FIRE);
        // Longer than the second MicroEmulator takes to send the extra hideNotify, so '1' arrives
        // after it.
        Thread.sleep(1300);
        keys('1');
    }

    @Test
    public void pauseResumeInterruptAndQuit() throws Exception {
        GameCanvas2 game = Phone.toMinigames(false);
        // Tennis
        keys(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> game.previousState == 6 && game.tennisGame != null, 5000);
        GameScene tennis = game.tennisGame;

        // its pause menu: Resume, Quit game, Help, sound, vibration; Resume goes on with the same game
        keys(Phone.RIGHT_SOFT);
        assertEquals(4, game.screenState);
        assertEquals(9, game.menu.screenId);
        assertEquals(6, game.menu.returnScreen);
        // Only the first five ids are compared, so itemIds may be longer.
        assertArrayEquals(new int[] {19, 100, 9, 14, 15}, java.util.Arrays.copyOf(game.menu.itemIds, 5));
        keys(Phone.FIRE);
        assertEquals(6, game.screenState);
        assertSame(tennis, game.tennisGame);

        // an interruption: the key after it opens the same pause menu
        interrupt(game);
        assertEquals(4, game.screenState);
        assertEquals(9, game.menu.screenId);
        assertSame(tennis, game.tennisGame);

        // Quit game asks, then goes back to the minigame list
        keys(Phone.DOWN, Phone.FIRE);
        assertEquals(25, game.menu.screenId);
        keys(Phone.LEFT_SOFT);
        assertEquals(14, game.menu.screenId);
        assertEquals(4, game.screenState);
        assertNull(game.tennisGame);
        assertFalse(game.fromMinigameMenu);

        // the town: its pause menu has Main menu and the arrows toggle; Resume goes back to walking
        keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        SaveGameTest.toTown(game);
        keys(Phone.RIGHT_SOFT);
        assertEquals(8, game.menu.screenId);
        assertArrayEquals(new int[] {19, 6, 9, 14, 15, 16}, java.util.Arrays.copyOf(game.menu.itemIds, 6));
        keys(Phone.FIRE);
        Phone.waitFor(() -> game.screenState == 2 && game.mode == 0 && game.leftSoftKey == 5, 5000);

        // an interruption while walking saves the town; the key after it goes on walking
        game.xp = 7;
        interrupt(game);
        assertEquals(2, game.screenState);
        assertEquals(0, game.mode);
        java.io.DataInputStream in = SaveGameTest.record();
        // xp is the third int of the "game" record.
        in.readInt();
        in.readInt();
        assertEquals(7, in.readInt());

        // a minigame started in the town (the Sim at the tennis coach's place 5, shown and done with its quest, so its
        // menu offers Play): Quit goes back to the town as it was saved when the game began
        game.counters[0] = 5;
        game.chapters[4].isHidden = false;
        game.chapters[4].locked = true;
        // handleKeyPress is private, so it is reached by reflection. With the fields set above it
        // opens the place's menu (mode 6).
        java.lang.reflect.Method arrive = GameCanvas2.class.getDeclaredMethod("handleKeyPress", int.class);
        arrive.setAccessible(true);
        arrive.invoke(game, 5);
        assertEquals(6, game.mode);
        keys(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> game.previousState == 6 && game.tennisGame != null, 5000);
        assertFalse(game.fromMinigameMenu);
        // The town is not kept in memory while the minigame runs. Quit has to bring counters back
        // from the save.
        assertNull(game.counters);
        // Pause, Quit game, then Yes on the confirmation.
        keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.screenState == 2 && game.previousState == 2 && game.counters != null, 5000);
        assertEquals(5, game.counters[0]);
        assertNull(game.tennisGame);

        // an interruption lets go of a player that can no longer be stopped (one already closed)
        MidiCanvas.player = (javax.microedition.media.Player) java.lang.reflect.Proxy.newProxyInstance(
                PauseTest.class.getClassLoader(), new Class[] {javax.microedition.media.Player.class},
                (proxy, method, args) -> {
                    throw new IllegalStateException("closed");
                });
        game.releasePlayer();
        assertNull(MidiCanvas.player);
    }
}
