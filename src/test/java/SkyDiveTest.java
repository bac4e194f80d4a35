import static org.junit.Assert.*;

import org.junit.Test;

/** Sky-dive (GameScreen2, state 10) played from Play > Minigames: a landing with the parachute, then one without. */
public class SkyDiveTest {

    @Test
    public void skyDiveIsPlayedToItsResult() throws Exception {
        GameCanvas2 game = Phone.toMinigames(false);
        // Three DOWN presses from the top of the Minigames list reach the sky-dive; TennisTest
        // reaches tennis with one.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        GameScreen2 dive = start(game);

        // RIGHT held steers on every frame and drains the bar faster; 4 held steers back
        int x0 = dive.hero.position.posX;
        game.keyPressed(Phone.RIGHT);
        Thread.sleep(150);
        // Two samples 150 ms apart show posX still rising while RIGHT stays held, not a single
        // step per press.
        int x1 = dive.hero.position.posX;
        Thread.sleep(150);
        assertTrue(x0 < x1 && x1 < dive.hero.position.posX);
        assertTrue(dive.speed > 500);
        game.keyReleased(Phone.RIGHT);
        // 52 is the MIDP key code of the '4' key.
        game.keyPressed(52);
        // A negative targetX means the Sim is now steered back to the left.
        Phone.waitFor(() -> dive.hero.position.targetX < 0, 1000);
        // FIRE before the last 5 % only spins the Sim (a key pressed within 250 ms of another is dropped)
        Thread.sleep(250);
        game.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> dive.hero.sequence == 7, 1000);
        game.keyReleased(Phone.FIRE);
        game.keyReleased(52);
        // State 4 is still the free fall, so this FIRE did not open the parachute.
        assertEquals(4, dive.state);

        // a rising item met: 200 times its tier, the combo grows
        dive.fallingItems.removeAllElements();
        dive.combo = 5;
        dive.nextSpawnAt = dive.timeLeft;
        Phone.waitFor(() -> dive.fallingItems.size() == 1, 1000);
        GlyphSheet item = (GlyphSheet) dive.fallingItems.elementAt(0);
        assertEquals(1, item.entityKind);
        // Moves the item onto the Sim so the next tick counts it as met.
        item.path.posX = dive.hero.position.posX;
        item.path.posY = dive.hero.position.posY;
        Phone.waitFor(() -> dive.score > 0, 1000);
        // 400 is 200 × 2 for an item of entityKind 1.
        assertEquals(400, dive.score);
        assertEquals(6, dive.combo);

        // FIRE inside the last 5 % of the bar opens the parachute; the landing gives the score
        dive.timeLeft = dive.maxTime * 5 / 100 - 100;
        Thread.sleep(250);
        game.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> dive.state == 5, 1000);
        game.keyReleased(Phone.FIRE);
        Phone.waitFor(() -> dive.state == 6, 4000);
        assertEquals(2, dive.hero.sequence);
        Phone.waitFor(() -> dive.state == 9 && game.subtitleText != null, 6000);
        // Sky-dive keeps its best score in slot 3; tennis uses slot 1.
        assertEquals(400, game.settings.highScores[3]);
        assertEquals(game.texts[35], game.titleText);
        Phone.press(Phone.FIRE);
        assertEquals(4, game.screenState);
        assertEquals(14, game.menu.screenId);

        // again, without the parachute: the empty bar ends the dive with 0
        game.subtitleText = null;
        GameScreen2 fall = start(game);
        fall.combo = 0;
        // A nonzero score shows that the crash resets it to 0.
        fall.score = 600;
        fall.timeLeft = 0;
        fall.fallingItems.removeAllElements();
        Phone.waitFor(() -> fall.state == 9 && game.subtitleText != null, 6000);
        assertEquals(0, fall.score);
        // The 0 does not beat the stored 400.
        assertEquals(400, game.settings.highScores[3]);
        // set up for another dive, the scene drops the speed floor the last dive raised
        assertTrue(fall.boost > 0);
        fall.setup();
        assertEquals(0, fall.boost);

        // a part drawn 130 pixels right of the sprite's corner is hit where it is drawn
        Animation wide = new Animation();
        wide.format = 2;
        wide.width = 200;
        wide.height = 20;
        wide.sequences = new short[][] {{(short) (1 << 12)}};
        // 130 does not fit a signed byte; the hit at 135 shows the offset is read unsigned, since
        // -126 would miss.
        wide.cellData = new byte[] {(byte) 130, 0, 0, 0};
        wide.smallRects = new byte[] {0, 0, 10, 10};
        wide.position = new Scroller();
        // Coordinates are 8.8 fixed point: 135 << 8 is pixel 135, inside the part's 130-140 span.
        assertTrue(wide.collidesWith(135 << 8, 5 << 8, 256, 256, -1));
        // Pixel 5 lies inside the 200 x 20 frame but not on the part, so the frame alone does not
        // count as a hit.
        assertFalse(wide.collidesWith(5 << 8, 5 << 8, 256, 256, -1));
    }

    /** Picks the sky-dive in the Minigames list and plays its intro and countdown. */
    private static GameScreen2 start(GameCanvas2 game) throws Exception {
        Phone.press(Phone.FIRE);
        // lastTick > 0 shows the scene's loop has run at least once, so its fields are set up.
        Phone.waitFor(() -> game.previousState == 10 && game.skyDiveGame != null && game.skyDiveGame.lastTick > 0, 5000);
        GameScreen2 dive = game.skyDiveGame;
        // State 0 is the intro; the next FIRE leads through the countdown into play (state 4).
        assertEquals(0, dive.state);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> dive.state == 4, 5000);
        return dive;
    }
}
