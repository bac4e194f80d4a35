import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The town's fishing (LevelScene, state 11) with the fields the town sets (fishingDifficulty, specialFishCount = special
 * fish of a quest): a fishing spot, then a fishing quest. With no town to walk to, enterState(11) is reached by leaving
 * the pause menu of a running fishing game with no scene and the town's fields set.
 */
public class FishingTownTest {

    @Test
    public void townFishingKeepsRecordsAndEndsTheQuest() throws Exception {
        GameCanvas2 game = Phone.toMinigames(false);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> game.previousState == 11 && game.fishingGame != null, 5000);

        // a fishing spot (its fishingDifficulty, no quest): free fishing, no clock
        LevelScene spot = enter(game, -1, 1, 1);
        for (int i = 0; i < spot.sprites.size(); i++) {
            int kind = ((GlyphSheet) spot.sprites.elementAt(i)).entityKind;
            // At difficulty 1 only kinds 0-3, 5 and 6 are stocked.
            assertTrue(kind <= 3 || kind == 5 || kind == 6);
        }

        // FIRE gives up a hooked fish: it swims off, nothing is scored
        GlyphSheet fish = FishingTest.cast(game, spot);
        Thread.sleep(250);
        game.keyPressed(Phone.FIRE);
        Phone.waitFor(() -> spot.phase == 8, 1000);
        game.keyReleased(Phone.FIRE);
        game.keyReleased(Phone.DOWN);
        // A released fish is in state 1 or 4.
        assertTrue(fish.unitState == 1 || fish.unitState == 4);
        Phone.waitFor(() -> spot.phase == 5, 3000);
        assertEquals(0, spot.score);

        // a landed fish is written to the fish records, which are saved
        fish = FishingTest.cast(game, spot);
        int kind = fish.entityKind;
        spot.nextSwitchTime = Long.MAX_VALUE;
        spot.bobber.path.posY = (spot.lakeHeight - spot.jetty.getHeight() - 8) << 8;
        Phone.waitFor(() -> spot.phase == 12, 3000);
        game.keyReleased(Phone.DOWN);
        // [0] holds the biggest size of the kind and [1] how many were landed.
        assertEquals(spot.lastSize, game.settings.fishRecords[kind][0]);
        assertEquals(1, game.settings.fishRecords[kind][1]);
        // The count is cleared in memory, so load must bring it back from storage.
        game.settings.fishRecords[kind][1] = 0;
        game.settings.load();
        assertEquals(1, game.settings.fishRecords[kind][1]);
        assertEquals(spot.lastSize, game.settings.fishRecords[kind][0]);
        // the records are saved as bytes: the biggest fish of every kind must come back as it was
        for (int k = 0; k < 12; k++) {
            game.settings.fishRecords[k][0] = Updatable.kindTable[k][4] - 1;
        }
        game.settings.save();
        game.settings.load();
        for (int k = 0; k < 12; k++) {
            assertEquals(Updatable.kindTable[k][4] - 1, game.settings.fishRecords[k][0]);
        }
        Phone.press(Phone.FIRE);
        // FIRE closes the catch card and returns to waiting for a cast.
        assertEquals(5, spot.phase);

        // a fishing quest: specialFishCount special fish to catch
        LevelScene quest = enter(game, 2, 2, 2);
        assertEquals(2, quest.catchesLeft);
        for (int caught = 1; caught <= 2; caught++) {
            GlyphSheet special = null;
            for (int i = 0; i < quest.sprites.size(); i++) {
                GlyphSheet s = (GlyphSheet) quest.sprites.elementAt(i);
                if (s.entityKind >= 10) {
                    special = s;
                }
            }
            Phone.waitFor(() -> quest.elapsedTime > quest.phaseDeadline, 1000);
            game.keyPressed(Phone.UP);
            Phone.waitFor(() -> quest.phase == 6 && quest.meterValue >= 300, 1000);
            game.keyReleased(Phone.UP);
            Phone.waitFor(() -> quest.phase == 7 && quest.bobber.path.posZ == 0, 6000);
            special.path.posX = quest.bobber.path.posX;
            special.path.posY = quest.bobber.path.posY;
            special.unitState = 2;
            Phone.waitFor(() -> quest.biteDeadline > 0, 1000);
            game.keyPressed(Phone.DOWN);
            Phone.waitFor(() -> quest.phase == 9, 1000);
            // Set only after the hook, as in the timed round.
            quest.nextSwitchTime = Long.MAX_VALUE;
            quest.bobber.path.posY = (quest.lakeHeight - quest.jetty.getHeight() - 8) << 8;
            Phone.waitFor(() -> quest.phase == 12, 3000);
            game.keyReleased(Phone.DOWN);
            assertEquals(2 - caught, quest.catchesLeft);
            // The quest stays open until the catch card of the last fish is closed.
            assertFalse(quest.finished);
            Phone.press(Phone.FIRE);
        }
        // the last one ends the quest fishing and returns to the town
        assertTrue(quest.finished);
    }

    /** Enters state 11 with the town's fields and starts the scene it chose: no countdown outside the timed round. */
    private static LevelScene enter(GameCanvas2 game, int specialFishCount, int fishingDifficulty, int mode) throws Exception {
        // Lets the loop settle, so the pause key is not dropped.
        Thread.sleep(300);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> game.menu.screenId == 9 && game.menu.state == 0, 3000);
        // With no scene and fromMinigameMenu false, leaving the pause menu enters state 11 as the
        // town would, with the two fields below.
        game.fishingGame = null;
        game.fromMinigameMenu = false;
        game.specialFishCount = specialFishCount;
        game.fishingDifficulty = fishingDifficulty;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> game.previousState == 11 && game.fishingGame != null && game.fishingGame.lastTime > 0, 5000);
        LevelScene lake = game.fishingGame;
        assertEquals(mode, lake.mode);
        assertEquals(fishingDifficulty, lake.difficulty);
        Phone.waitFor(() -> lake.elapsedTime > 500, 2000);
        Phone.press(Phone.FIRE);
        // FIRE can first land in phase 4, which moves on to 5 by itself.
        assertTrue(lake.phase == 4 || lake.phase == 5);
        Phone.waitFor(() -> lake.phase == 5, 2000);
        return lake;
    }
}
