import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up: the MIDlet runs GameCanvas2's thread and reaches its first screen with the strings loaded. */
public class StartupTest {

    @Test
    public void firstRunShowsTheLanguageListWithItsTexts() throws Exception {
        GameCanvas2 game = Phone.start();
        // Screen 26 is the language list shown on a first run.
        Phone.waitFor(() -> game.screenState == 4 && game.menu.screenId == 26, 10000);
        assertTrue(game.ready);
        assertEquals(448, game.texts.length);
        assertEquals(5, game.menu.itemIds.length);
        assertEquals("Русский", game.texts[game.menu.itemIds[4]]);
    }
}
