import static org.junit.Assert.*;

import org.junit.Test;

/** Timed fishing (LevelScene mode 0, state 11) played from Play > Minigames: a catch, a snapped line, time over. */
public class FishingTest {

    @Test
    public void fishingIsPlayedToItsResult() throws Exception {
        GameCanvas2 game = Phone.toMinigames(false);
        // Four steps down reach the fifth minigame, fishing.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> game.previousState == 11 && game.fishingGame != null && game.fishingGame.lastTime > 0, 5000);
        LevelScene lake = game.fishingGame;
        assertEquals(0, lake.mode);
        // The minigame round always fishes at difficulty 4.
        assertEquals(4, lake.difficulty);
        Phone.waitFor(() -> lake.elapsedTime > 500, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> lake.phase == 5, 5000);

        // LEFT held moves the rod on every tick
        int aim = lake.rodPosition.posX;
        // Sampled 150 ms apart: each sample must be further left, so the rod keeps moving while
        // the key is held, not just on the press.
        game.keyPressed(Phone.LEFT);
        Thread.sleep(150);
        int aim1 = lake.rodPosition.posX;
        Thread.sleep(150);
        game.keyReleased(Phone.LEFT);
        assertTrue(aim > aim1 && aim1 > lake.rodPosition.posX);

        // a fish bites and is reeled to the shore: its size times its kind's factor is scored
        GlyphSheet fish = cast(game, lake);
        int kind = fish.entityKind;
        // No switch of the fish's behaviour during the reel.
        lake.nextSwitchTime = Long.MAX_VALUE;
        // The float is put 8 pixels above the jetty (in 8.8 fixed point), so reeling lands it
        // within the wait.
        lake.bobber.path.posY = (lake.lakeHeight - lake.jetty.getHeight() - 8) << 8;
        Phone.waitFor(() -> lake.phase == 12, 3000);
        game.keyReleased(Phone.DOWN);
        int[] k = Updatable.kindTable[kind];
        // The size lies in [k[3], k[4]) and the score is size x k[2]. A size of 30 with factor 5
        // scores 150.
        assertTrue(lake.lastSize >= k[3] && lake.lastSize < k[4]);
        assertEquals(lake.lastSize * k[2], lake.score);
        assertEquals(1, lake.catches[kind]);
        assertTrue(lake.message.indexOf(game.texts[79 + kind]) >= 0);
        // the timed round keeps no fish records
        assertEquals(0, game.settings.fishRecords[kind][1]);
        int score = lake.score;
        Phone.press(Phone.FIRE);
        assertEquals(5, lake.phase);

        // the tension limit: the line holds while the fish pulls and DOWN is let go; reeling against the pull
        // raises the tension until it snaps past 800
        fish = cast(game, lake);
        // With DOWN released and the fish pulling, the fish stays hooked (phase 9) and the tension
        // stays at 0.
        game.keyReleased(Phone.DOWN);
        lake.fishPulling = true;
        lake.nextSwitchTime = Long.MAX_VALUE;
        Thread.sleep(300);
        assertEquals(9, lake.phase);
        assertEquals(0, lake.lineTension);
        game.keyPressed(Phone.DOWN);
        Phone.waitFor(() -> lake.lineTension > 0, 1000);
        Phone.waitFor(() -> lake.phase == 10, 5000);
        game.keyReleased(Phone.DOWN);
        assertEquals(0, lake.lineTension);
        // After the snap the fish is in state 5 and the score is unchanged.
        assertEquals(5, fish.unitState);
        assertEquals(score, lake.score);
        Phone.waitFor(() -> lake.phase == 5, 3000);

        // time over (the five-minute clock moved on): the result card with the score
        lake.survivalTime = LevelScene.MILLES_PER_ROUND - 100;
        Phone.waitFor(() -> lake.phase == 13 && game.subtitleText != null, 2000);
        assertEquals(score, game.settings.highScores[4]);
        assertEquals(game.texts[36], game.titleText);
        Phone.press(Phone.FIRE);
        assertEquals(4, game.screenState);
        assertEquals(14, game.menu.screenId);
        assertNull(game.fishingGame);

        // the spawn choice: only the kinds weighted for the difficulty; the rarest (9) only once every other kind is
        // in the records and it is not yet, else the small one (4) in its place
        LevelScene rules = new LevelScene(game, 1, 3);
        rules.load();
        // Kinds 0 to 8 have sizes on record, while kind 9 has not been caught ([9][1] is 0).
        for (int i = 0; i < 9; i++) {
            game.settings.fishRecords[i][0] = 1;
        }
        boolean[] seen = spawned(rules);
        assertTrue(seen[9] && !seen[4] && !seen[0] && !seen[1] && seen[5]);
        // Kind 9 counted as caught: kind 4 takes its place.
        game.settings.fishRecords[9][1] = 1;
        seen = spawned(rules);
        assertTrue(!seen[9] && seen[4]);
        game.settings.fishRecords[9][1] = 0;
        // Kind 0 without a record also withholds kind 9.
        game.settings.fishRecords[0][0] = 0;
        seen = spawned(rules);
        assertTrue(!seen[9] && seen[4]);
        // a quest lake holds as many special fish (10, 11) as are still to be caught
        LevelScene quest = new LevelScene(game, 2, 2, 3);
        // Three special fish still to catch; with them the lake holds six sprites.
        quest.load();
        quest.reset();
        int special = 0;
        for (int i = 0; i < quest.sprites.size(); i++) {
            if (((GlyphSheet) quest.sprites.elementAt(i)).entityKind >= 10) {
                special++;
            }
        }
        assertEquals(3, special);
        assertEquals(6, quest.sprites.size());
    }

    /** The kinds of the fish of 100 freshly stocked lakes (reset seeds its random with the clock). */
    private static boolean[] spawned(LevelScene lake) throws InterruptedException {
        boolean[] seen = new boolean[12];
        for (int i = 0; i < 100; i++) {
            // Each reset seeds from the clock, so the pause gives every lake a new seed.
            Thread.sleep(2);
            lake.reset();
            for (int j = 0; j < lake.sprites.size(); j++) {
                seen[((GlyphSheet) lake.sprites.elementAt(j)).entityKind] = true;
            }
        }
        return seen;
    }

    /** Casts a short line with UP held and released, brings a fish to the float and hooks it with DOWN held. */
    static GlyphSheet cast(GameCanvas2 game, LevelScene lake) throws Exception {
        Phone.waitFor(() -> lake.elapsedTime > lake.phaseDeadline, 1000);
        game.keyPressed(Phone.UP);
        // A meter of at least 300 before release gives the short cast.
        Phone.waitFor(() -> lake.phase == 6 && lake.meterValue >= 300, 1000);
        game.keyReleased(Phone.UP);
        // posZ 0 means the float is down on the water.
        Phone.waitFor(() -> lake.phase == 7 && lake.bobber.path.posZ == 0, 6000);
        GlyphSheet fish = null;
        // The last ordinary fish is taken; special ones (10, 11) are left alone.
        for (int i = 0; i < lake.sprites.size(); i++) {
            GlyphSheet s = (GlyphSheet) lake.sprites.elementAt(i);
            if (s.entityKind < 10) {
                fish = s;
            }
        }
        // Moved onto the float and set to state 2, so it bites without swimming there.
        fish.path.posX = lake.bobber.path.posX;
        fish.path.posY = lake.bobber.path.posY;
        fish.unitState = 2;
        Phone.waitFor(() -> lake.biteDeadline > 0, 1000);
        game.keyPressed(Phone.DOWN);
        Phone.waitFor(() -> lake.phase == 9, 1000);
        assertSame(fish, lake.target);
        return fish;
    }
}
