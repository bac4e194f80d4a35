import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The finale: the last star brings the town hall to its last stage; the notice, the fireworks (mode 9), then the
 * question; "no" goes back to the town and the hall asks again; "yes" shows the town's completion stats (screen 14,
 * MenuScreen state 5: tasks, friendships, fish, gold medals, percentage), and FIRE there goes to the main menu.
 */
public class FinaleTest {

    @Test
    public void theLastStageFireworksQuestionAndStats() throws Exception {
        GameCanvas2 game = Town.continueInTown();
        // Level 6 with one star held (counters[16]), so entering the hall raises it to 7 and uses
        // the star.
        game.currentLevel = 6;
        game.counters[16] = 1;
        // every task done, one friendship at its third heart, one fish kind caught, one gold medal
        int tasks = 0;
        for (int i = 0; i < game.chapters.length; i++) {
            // Each chapter is set to its last script. Math.max keeps a chapter with no scripts at
            // 0 rather than -1.
            game.chapters[i].nextScript = Math.max(0, game.chapters[i].scriptIds.length - 1);
            // This sum is what taskTotal and tasksDone must both show on the stats screen.
            tasks += game.chapters[i].nextScript;
        }
        game.chapters[1].friendshipLevel = 3;
        game.settings.fishRecords[0][0] = 12;
        game.settings.medalCounts[1][2] = 1;

        // the hall above the street: the Sim's star raises it to the last stage, then the notice
        Story.standBy(game, 118);
        // Kept only for its x and y: the nodes are rebuilt, so the same object is not found again.
        ItemGroup street = game.currentNode;
        // The direction into the hall; (up + 2) % 4 is used below as the way back.
        int up = Story.walkInto(game, 118);
        Phone.waitFor(() -> game.fireworksPending, 10000);
        assertEquals(7, game.currentLevel);
        assertEquals(0, game.counters[16]);
        assertTrue(game.achievements[6]);
        assertEquals(132, game.noticeText);
        // the fireworks after the notice, then the question
        game.noticeDeadline = System.currentTimeMillis();
        Phone.waitFor(() -> game.mode == 9, 2000);
        assertNotNull(game.sparkImage);
        int launchers = 0;
        for (int i = 0; i < game.actors.length; i++) {
            if (game.actors[i].imageIndex == 34) {
                assertNotNull(game.images[34]);
                launchers++;
            }
        }
        assertEquals(1, launchers);
        // Ends the fireworks early, as with the notice.
        game.fireworksEnd = System.currentTimeMillis();
        Phone.waitFor(() -> game.mode == 6, 2000);
        assertEquals(5, game.choiceKind);
        assertArrayEquals(new short[] {103, 104}, game.choiceTexts);

        // no: the town again; back at the hall, the same question
        Story.press(game, Phone.DOWN);
        // DOWN moved to the second choice (text 104), so FIRE answers no.
        Story.press(game, Phone.FIRE);
        assertEquals(0, game.mode);
        assertEquals(2, game.screenState);
        Story.press(game, Story.ARROWS[(up + 2) % 4]);
        // (the last stage rebuilt the town's nodes)
        Phone.waitFor(() -> game.currentNode.x == street.x && game.currentNode.y == street.y && !game.playerSim.walker.moving, 5000);
        Story.press(game, Story.ARROWS[up]);
        Phone.waitFor(() -> game.mode == 6 && game.choiceKind == 5, 5000);

        // yes: the stats of the town
        Story.press(game, Phone.FIRE);
        Phone.waitFor(() -> game.screenState == 4 && game.menu.state == 5, 10000);
        assertEquals(28, game.menu.screenId);
        assertEquals("Town", game.settings.townName);
        assertEquals(tasks, game.taskTotal);
        assertEquals(tasks, game.tasksDone);
        assertEquals(1, game.friendCount);
        assertEquals(1, game.fishKinds);
        assertEquals(1, game.earnedMedals);

        // FIRE: the main menu
        Thread.sleep(500);
        Story.press(game, Phone.FIRE);
        Phone.waitFor(() -> game.menu.state == 0 && game.menu.screenId == 0, 5000);
    }
}
