/*
 * Starts the game with three products in MG_PRODUCTS, of which only TETRIS and SBBLOX have a URI
 * property, and checks that two products and seven menu items appear. It then opens the carousel
 * and checks the two product names. FIRE puts the buy link on screen 23, and the left soft key
 * ends the game within three seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** More games: shown only when the MG_* properties name products; a confirmed link goes to platformRequest and quits. */
public class MoreGamesTest {

    @Test
    public void carouselHandsTheBuyLinkOnAndQuits() throws Exception {
        GameCanvas2 game = Phone.toMainMenu(false, "MG_Impl: wap", "MG_PRODUCTS: TETRIS, NOSUCH, SBBLOX",
                "MG_BUYURI_TETRIS: http://localhost/buy", "MG_CATURI_SBBLOX: http://localhost/more");
        assertEquals(2, game.productCount);
        assertArrayEquals(new int[] {7, 8, 9, 10, 11, 12, 13}, game.menu.itemIds);
        // The loop is capped at eight presses, so a cursor that never reaches item 5 stops the
        // loop rather than hanging it; the FIRE that follows then fails its wait.
        for (int i = 0; i < 8 && game.menu.cursor != 5; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.pressUntil(Phone.FIRE, () -> game.menu.state == 3);
        assertEquals(game.texts[114], game.menu.productNames[0]);
        assertEquals(game.texts[116], game.menu.productNames[1]);
        Phone.press(Phone.FIRE);
        assertEquals(23, game.menu.screenId);
        assertEquals("http://localhost/buy", game.menu.pendingUrl);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !game.ready, 3000);
    }
}
