import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up and the main menu with its screens, played with keys. */
public class MenuTest {

    @Test
    public void menusWorkFromStartUpToExit() throws Exception {
        GameCanvas2 game = Phone.toMainMenu(true);
        // the chosen language is loaded and saved; the menu music plays with sound on
        assertEquals("ru", game.settings.languageCode);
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
        // The first option turns sound off, and -1 means no track is playing.
        Phone.press(Phone.FIRE);
        assertEquals(0, game.settings.soundMode);
        assertEquals(-1, game.currentTrack);
        // On the arrows option, two FIREs step it 0 -> 1 -> 2.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        for (int i = 0; i < 2; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(2, game.settings.arrowMode);
        // The fields are overwritten in memory, so only what load reads back counts.
        game.settings.soundMode = 1;
        game.settings.arrowMode = 0;
        game.settings.languageCode = "";
        assertTrue(game.settings.load());
        assertEquals(0, game.settings.soundMode);
        assertEquals(2, game.settings.arrowMode);
        assertEquals("ru", game.settings.languageCode);
        // language cycles ru -> pt and reloads the strings
        String ruPlay = game.texts[7];
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("pt", game.settings.languageCode);
        assertNotEquals(ruPlay, game.texts[7]);
        // reset data, after its confirmation, clears the saved preferences
        game.settings.highScores[1] = 1234;
        game.settings.townName = "Town";
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Screen 12 asks for confirmation; LEFT_SOFT confirms and returns to Options.
        assertEquals(12, game.menu.screenId);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, game.menu.screenId);
        game.settings.highScores[1] = 99;
        game.settings.load();
        assertEquals(0, game.settings.highScores[1]);
        assertEquals("", game.settings.townName);
        Phone.press(Phone.RIGHT_SOFT);

        // Help: the game help pages forward and back
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(5, game.menu.screenId);
        // Text 130 is replaced by 60 copies of a word, so the help needs more than one page.
        StringBuffer longText = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            longText.append(game.texts[7]).append(' ');
        }
        game.texts[130] = longText.toString();
        Phone.press(Phone.FIRE);
        assertEquals(6, game.menu.screenId);
        assertEquals(1, game.menu.state);
        assertTrue(game.menu.pageCount > 1);
        // LEFT_SOFT turns to the next page and RIGHT_SOFT back.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, game.menu.messagePage);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.menu.messagePage);
        // Two backs: the help list, then the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.menu.screenId);

        // About shows the MIDlet version in place of %
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, game.menu.screenId);
        // % in text 47 is replaced by the MIDlet version.
        assertTrue(game.texts[47].indexOf("1.0.0") >= 0);
        Phone.press(Phone.RIGHT_SOFT);

        // Records: the best score of each minigame
        game.settings.highScores[2] = 4321;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(27, game.menu.screenId);
        assertArrayEquals(new int[] {32, 33, 34, 35, 36}, game.menu.itemIds);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.menu.screenId);

        // Exit asks, then ends the loop and the MIDlet
        Phone.press(Phone.RIGHT_SOFT);
        // Screen 11 asks; LEFT_SOFT confirms the exit.
        assertEquals(11, game.menu.screenId);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !game.ready, 2000);
    }
}
