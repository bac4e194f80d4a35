import static org.junit.Assert.*;

import org.junit.Test;

/** The minigame frame: each game of Play > Minigames starts with its music, intro and countdown; the result card rules. */
public class MinigameFrameTest {

    /**
     * Indexed by the minigame's place in the list: its state and its music track.
     */
    private static final int[] STATES = {9, 6, 8, 10, 11};
    private static final int[] MUSIC = {143, 148, 147, 141, 180};

    @Test
    public void eachMinigameStartsAndTheResultGivesMedals() throws Exception {
        GameCanvas2 game = Phone.toMinigames(true);
        assertEquals(14, game.menu.screenId);
        assertArrayEquals(new int[] {32, 33, 34, 35, 36}, game.menu.itemIds);

        for (int i = 0; i < 5; i++) {
            int n = i;
            key(game, Phone.FIRE, () -> game.screenState == STATES[n]);
            Phone.waitFor(() -> game.previousState == STATES[n], 10000);
            assertEquals(MUSIC[i], game.currentTrack);
            // the intro panel waits for FIRE, which starts the traffic light (the dance shows its level first)
            assertEquals(0, phase(game, STATES[i]));
            if (i == 0) {
                // The dance shows its level box (state 4) before the traffic light.
                key(game, Phone.FIRE, () -> game.danceGame.state == 4);
            }
            key(game, Phone.FIRE, () -> phase(game, STATES[n]) == 1);
            // quit from the pause menu: back to the list, the scene released, the menu music again
            key(game, Phone.RIGHT_SOFT, () -> game.menu.screenId == 9);
            key(game, Phone.DOWN, () -> game.menu.cursor == 1);
            key(game, Phone.FIRE, () -> game.menu.screenId == 25);
            key(game, Phone.LEFT_SOFT, () -> game.menu.screenId == 14);
            assertEquals(-1, phase(game, STATES[i]));
            assertEquals(146, game.currentTrack);
            // The cursor moves to the next game, wrapping after the fifth.
            key(game, Phone.DOWN, () -> game.menu.cursor == (n + 1) % 5);
        }

        // result card: the best score and a medal per tier reached (tennis tiers 1500 / 3000 / 5000)
        game.showResult(1, 1499);
        // 1499 is below the first tennis tier: no medal, and subtitle text 72.
        assertEquals(-1, game.bestTier);
        assertEquals(1499, game.settings.highScores[1]);
        assertTrue(game.subtitleText.startsWith("1 ") && game.subtitleText.endsWith(game.texts[72]));
        game.showResult(1, 1500);
        assertEquals(0, game.bestTier);
        assertTrue(game.subtitleText.endsWith(game.texts[73]));
        // 5000 reaches the top tier; the subtitle is text 75 alone.
        game.showResult(1, 5000);
        assertEquals(2, game.bestTier);
        assertEquals(game.texts[75], game.subtitleText);
        // A lower score leaves the best at 5000.
        game.showResult(1, 200);
        assertEquals(5000, game.settings.highScores[1]);
        // best score and medal counts are in the "prefs" record store
        game.settings.highScores[1] = 0;
        // Cleared in memory, so load must bring both back from storage.
        game.settings.medalCounts[1] = new int[3];
        game.settings.load();
        assertEquals(5000, game.settings.highScores[1]);
        // One medal at tier 0 from 1500 and one at tier 2 from 5000: a score counts only its top
        // tier.
        assertArrayEquals(new int[] {1, 0, 1}, game.settings.medalCounts[1]);
    }

    /** The intro/countdown phase of the scene that state s runs, -1 once it is released. */
    private static int phase(GameCanvas2 game, int s) {
        switch (s) {
            case 9: return game.danceGame == null ? -1 : game.danceGame.state;
            case 6: return game.tennisGame == null ? -1 : game.tennisGame.phase;
            case 8: return game.flightGame == null ? -1 : game.flightGame.state;
            case 10: return game.skyDiveGame == null ? -1 : game.skyDiveGame.state;
            default: return game.fishingGame == null ? -1 : game.fishingGame.phase;
        }
    }

    /** Presses a key until it takes effect (the game loop drops a key pressed while it is busy). */
    private static void key(GameCanvas2 game, int k, Phone.Condition done) throws InterruptedException {
        // Up to three presses, each given a second to take effect.
        for (int tries = 0; tries < 3 && !done.holds(); tries++) {
            game.keyPressed(k);
            Thread.sleep(30);
            game.keyReleased(k);
            long end = System.currentTimeMillis() + 1000;
            while (!done.holds() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
        assertTrue(done.holds());
        // A pause after each key, so the next press is not dropped while the loop is busy.
        Thread.sleep(250);
    }
}
