import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up and the main menu with its screens, played with keys. */
public class MenuTest {

    @Test
    public void menusWorkFromStartUpToExit() throws Exception {
        GameCanvas2 game = Phone.toMainMenu(true);
        // the chosen language is loaded and saved; the menu music plays with sound on
        assertEquals("ru", game.settings.label);
        assertEquals(146, game.currentTrack);
        // no More games without the MG_* properties: Play, Options, Help, About, Records, Exit
        assertArrayEquals(new int[] {7, 8, 9, 10, 11, 13}, game.menu.itemIds);

        // Play: New game, Sims, Minigames (no Continue before a town is named)
        Phone.press(Phone.FIRE);
        assertEquals(1, game.menu.screenId);
        assertEquals(3, game.menu.itemIds.length);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.menu.screenId);

        // Options: sound off stops the music, arrows cycle through three states; each is saved at once
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(3, game.menu.screenId);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.settings.stage);
        assertEquals(-1, game.currentTrack);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        for (int i = 0; i < 2; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(2, game.settings.mode);
        game.settings.stage = 1;
        game.settings.mode = 0;
        game.settings.label = "";
        game.settings.load();
        assertEquals(0, game.settings.stage);
        assertEquals(2, game.settings.mode);
        assertEquals("ru", game.settings.label);
        // language cycles ru -> pt and reloads the strings
        String ruPlay = game.texts[7];
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("pt", game.settings.label);
        assertNotEquals(ruPlay, game.texts[7]);
        Phone.press(Phone.RIGHT_SOFT);

        // About shows the MIDlet version in place of %
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, game.menu.screenId);
        assertTrue(game.texts[47].indexOf("1.0.0") >= 0);
        Phone.press(Phone.RIGHT_SOFT);

        // Exit asks, then ends the loop and the MIDlet
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, game.menu.screenId);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !game.ready, 2000);
    }
}
