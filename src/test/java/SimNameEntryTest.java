import static org.junit.Assert.*;

import org.junit.Test;

/** Multi-tap name entry (MenuScreen.updateNameEntry): letters of the keypad, repeats, pauses, deleting, 10 at most. */
public class SimNameEntryTest {

    GameCanvas2 game;
    MenuScreen menu;

    /** One frame of the editor's name page: the raw key in lastKey, its game action passed in (0 = no key). */
    void frame(int raw, int action) {
        // The raw key is set for one frame only and cleared afterwards, as the game loop would.
        game.lastKey = raw;
        menu.updateNameEntry(action, 10);
        game.lastKey = 0;
    }

    void tap(char digit) {
        frame(digit, game.getGameAction(digit));
    }

    @Test
    public void multiTapRules() throws Exception {
        // a canvas of its own, whose loop never runs: no frame clears lastKey between the key and the call
        game = new GameCanvas2(Phone.start().midlet);
        menu = new MenuScreen(game);
        menu.editedCharacter = new CharacterView();
        menu.selectEditorArea(11, false);
        // A frame with no key shows the cursor on an empty name.
        frame(0, 0);
        assertEquals("_", menu.enteredName);

        // the same key within a second steps through its letters and wraps; another key moves on at once
        tap('2');
        assertEquals("A", menu.enteredName);
        tap('2');
        assertEquals("B", menu.enteredName);
        tap('2');
        // Four taps of 2 wrap: A, B, C, A.
        tap('2');
        assertEquals("A", menu.enteredName);
        // A new key commits A at once. Four taps of 7 then end on S.
        tap('7');
        tap('7');
        tap('7');
        tap('7');
        assertEquals("AS", menu.enteredName);
        frame(0, 0);
        assertEquals("AS", menu.enteredName);

        // a pause shows the cursor and moves on: the same key starts a new letter
        Thread.sleep(1050);
        frame(0, 0);
        assertEquals("AS_", menu.enteredName);
        tap('7');
        assertEquals("ASP", menu.enteredName);

        // the clear key (-8) and LEFT delete the last letter, down to empty
        frame(-8, -8);
        assertEquals("AS", menu.enteredName);
        // LEFT arrives as raw -3 with game action 2.
        frame(-3, 2);
        assertEquals("A", menu.enteredName);
        frame(-8, -8);
        assertEquals("", menu.enteredName);
        // Deleting from an empty name leaves it empty.
        frame(-8, -8);
        assertEquals("", menu.enteredName);

        // ten letters at most: past them a new key replaces the last one
        for (int i = 0; i < 12; i++) {
            tap(i % 2 == 0 ? '3' : '4');
        }
        assertEquals("DGDGDGDGDG", menu.enteredName);
        tap('5');
        assertEquals("DGDGDGDGDJ", menu.enteredName);
    }
}
