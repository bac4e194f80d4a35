import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The quest interpreter's rules, through Talks in a saved town: a quest whose needs are not met leaves the place
 * saying its waiting line; journal notes and a flag group; a minigame task's yes/no (no: the first choice's lines,
 * the task stays; yes: the closing lines, then the minigame, whose success shows the next step's closing lines);
 * a finished place offers its minigame; the next quest of a place; a quest moving on to another place; a place's
 * last quest again at every talk.
 */
public class StoryRulesTest {

    @Test
    public void needsNotesYesNoTaskLockNextQuestAndMove() throws Exception {
        GameCanvas2 game = Town.continueInTown();
        // place 3: a quest that needs item 14 (counter 26); the place's waiting line is 158
        FontData needy = Story.quest(game, game.chapters[2].scriptIds[0], 3, Story.step(9, 0, false, 159));
        // Counter 26 is item 14, because the items start at counter 12.
        needy.requirements = new byte[] {26};
        game.chapters[2].placeLine = 158;
        Story.enterHouse(game, 3);
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, 158);
        assertEquals(0, needy.stepIndex);
        // A quest whose needs are not met is not started.
        assertTrue(game.activeScripts.isEmpty());
        Story.press(game, Phone.FIRE);
        game.counters[26] = 1;
        Story.enterHouse(game, 3);
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, 159);
        assertTrue(needy.completed);
        Story.press(game, Phone.FIRE);

        // place 2: a note on and flag group 1, a line; next talk: the note off, the place finished, then its next
        // quest, which moves on to place 5
        int second = game.chapters[1].scriptIds[1];
        FontData quest = Story.quest(game, game.chapters[1].scriptIds[0], 2,
                Story.step(33, 0, true, 184),
                Story.step(36, 0, true),
                Story.step(9, 0, false, 147),
                Story.step(34, 0, true, 185),
                Story.step(23, 0, true),
                Story.step(38, 0, false));
        FontData next = new FontData();
        next.steps = new Glyph[] {Story.step(8, 4, false, 156), Story.step(9, 0, false, 157)};
        game.scripts[second] = next;
        // Keeps only the quest and `second`, so `second` is the place's next quest.
        game.chapters[1].scriptIds = new byte[] {game.chapters[1].scriptIds[0], (byte) second};
        Story.enterHouse(game, 2);
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, 147);
        assertTrue(quest.visible);
        assertEquals(184, quest.noteText);
        // Every flag in group 1 must be set, not just the first.
        for (int i = 0; i < game.flagsToSet[1].length; i++) {
            assertTrue(game.flags[game.flagsToSet[1][i]]);
        }
        Story.press(game, Phone.FIRE);
        Story.enterHouse(game, 2);
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, 156);
        assertTrue(quest.completed);
        assertFalse(quest.visible);
        assertEquals(185, quest.noteText);
        assertTrue(game.chapters[1].locked);
        // contains compares by equals, so a fresh Integer finds the stored id.
        assertTrue(game.activeScripts.contains(new Integer(second)));
        // Step 8's argument 4 moves the quest to place 5; the argument counts places from 0.
        assertEquals(5, next.placeId);
        Story.press(game, Phone.FIRE);

        // the finished place offers its minigame
        Story.enterHouse(game, 2);
        assertArrayEquals(new short[] {101, 107, 102}, game.choiceTexts);
        Story.press(game, Phone.UP);
        Story.press(game, Phone.FIRE);
        assertEquals(0, game.mode);

        // the quest goes on at place 5
        game.chapters[4].isHidden = false;
        Story.enterHouse(game, 5);
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, 157);
        assertTrue(next.completed);
        Story.press(game, Phone.FIRE);

        // a place's last quest of 76.bin (not a task) runs again at every talk: its line and a friendship step
        Settings dancer = game.chapters[6];
        int visit = dancer.scriptIds[dancer.scriptIds.length - 1];
        // Points the place at its last quest, which runs again without nextScript moving on.
        dancer.nextScript = (short) (dancer.scriptIds.length - 1);
        dancer.isHidden = false;
        for (int i = 1; i <= 2; i++) {
            Story.enterHouse(game, 7);
            Story.press(game, Phone.FIRE);
            Story.waitLine(game, game.scripts[visit].steps[0].sayLines[0]);
            assertEquals(i, dancer.friendshipLevel);
            assertEquals(dancer.scriptIds.length - 1, dancer.nextScript);
            Story.press(game, Phone.FIRE);
        }

        // a fishing task of 76.bin and the step after it: no, then yes, then the fish caught
        int q = -1;
        int k = -1;
        // The outer loop stops at the first script with a match; within it, a later match replaces
        // an earlier one.
        for (int i = 0; i < game.scripts.length && q < 0; i++) {
            Glyph[] steps = game.scripts[i].steps;
            for (int j = 0; steps != null && j + 1 < steps.length; j++) {
                if (steps[j].opcode == 30 && steps[j].choiceCount > 0 && steps[j + 1].choiceCount > 0) {
                    q = i;
                    k = j;
                }
            }
        }
        int room = 0;
        // Finds the room holding that script; room stays 0 if none does, and chapters[room - 1]
        // then fails.
        for (int r = 0; r < game.chapters.length; r++) {
            for (int j = 0; j < game.chapters[r].scriptIds.length; j++) {
                if (game.chapters[r].scriptIds[j] == q) {
                    room = r + 1;
                }
            }
        }
        FontData fishing = game.scripts[q];
        Glyph task = fishing.steps[k];
        // Starts the quest on the task step directly, as an earlier talk would have left it.
        fishing.stepIndex = k;
        fishing.placeId = room;
        game.activeScripts.addElement(new Integer(q));
        game.chapters[room - 1].isHidden = false;
        Story.enterHouse(game, room);
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, task.sayLines[0]);
        // FIRE through the task's remaining lines up to the yes/no menu (mode 6).
        while (game.mode == 2) {
            Story.press(game, Phone.FIRE);
        }
        assertEquals(6, game.mode);
        assertArrayEquals(new short[] {103, 104}, game.choiceTexts);
        // no: the first choice's lines, the task waits
        Story.press(game, Phone.DOWN);
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, task.choiceReplies[0][0]);
        Story.press(game, Phone.FIRE);
        assertEquals(0, game.mode);
        assertEquals(k, fishing.stepIndex);
        // yes: the closing lines, then the fishing for special fish
        Story.enterHouse(game, room);
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, task.sayLines[0]);
        while (game.mode == 2) {
            Story.press(game, Phone.FIRE);
        }
        // FIRE with entry 0 (103) selected accepts the task.
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, task.closeReplies[0]);
        Story.press(game, Phone.FIRE);
        Phone.waitFor(() -> game.previousState == 11 && game.fishingGame != null, 10000);
        assertEquals(2, game.specialFishCount);
        // caught: back in town (the story reloaded), the success lines of the step after the task
        game.fishingGame.finished = true;
        // Screen state 2 leaves the fishing scene; previousState 2 shows the town has been
        // reloaded.
        game.screenState = 2;
        Phone.waitFor(() -> game.previousState == 2, 10000);
        Story.waitLine(game, game.scripts[q].steps[k + 1].closeReplies[0]);
        // k + 2: both the task and the step after it are done.
        assertEquals(k + 2, game.scripts[q].stepIndex);
    }
}
