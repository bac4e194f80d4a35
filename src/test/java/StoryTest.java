import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The story from Play > New game: 76.bin is loaded, the first quest runs over the intro, the town gets the name
 * typed on the keypad, the night passes (screen 12) and the quest ends in town; then a Talk at a house runs that
 * place's quest through runScript: its lines, a choice and its reply, the closing choice, a gift into the bag.
 */
public class StoryTest {

    @Test
    public void aNewGameNamesTheTownAndATalkRunsAQuestToItsEnd() throws Exception {
        GameCanvas2 game = Phone.toMainMenu(false);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Town loaded: both the screen and the previous state are 2.
        Phone.waitFor(() -> game.screenState == 2 && game.previousState == 2, 10000);
        // the quest database: 13 places, their quests, the items (counters 12.. are the items) and flag groups
        assertEquals(13, game.chapters.length);
        assertEquals(game.texts[147], game.texts[game.chapters[0].nameText]);
        assertEquals(game.itemRecipes.length, game.itemTextIds.length);
        // The 12 counters before the items come first.
        assertEquals(game.itemRecipes.length + 12, game.counters.length);
        assertTrue(game.flagsToSet.length >= 2);
        int intro = game.chapters[0].scriptIds[0];
        assertTrue(game.inIntro);
        assertEquals(game.scripts[intro].steps[0].sayLines[0], Story.line(game));

        // the intro quest: FIRE through its lines, the town's name typed on the keypad (2 = A, then 3 = D), the
        // night, the organiser it opens (closed with the right soft key), until the Sim walks the town
        boolean named = false;
        boolean night = false;
        // Bounds the walk through the intro so a stuck screen fails instead of hanging.
        for (int i = 0; i < 60; i++) {
            // Night may show between any two presses, so it is noted as it passes.
            night |= game.screenState == 12;
            if (game.screenState == 2 && game.mode == 2 && game.townNameEntry) {
                // the name box's title and prompt
                assertNotNull(game.texts[52]);
                assertNotNull(game.texts[133]);
                // The name is typed once; later passes only FIRE through the box.
                if (!named) {
                    type(game, '2', "A");
                    type(game, '3', "AD");
                    named = true;
                }
                Story.press(game, Phone.FIRE);
            } else if (game.screenState == 4 && game.menu.state == 10) {
                Story.press(game, Phone.RIGHT_SOFT);
            } else if (game.screenState == 2 && game.mode == 0 && !game.inIntro && game.scripts[intro].completed) {
                break;
            } else {
                Story.press(game, Phone.FIRE);
            }
        }
        Phone.waitFor(() -> game.mode == 0 && !game.playerSim.walker.moving, 5000);
        assertTrue(named);
        assertTrue(night);
        assertTrue(game.scripts[intro].completed);
        assertEquals("AD", game.settings.townName);
        // Clearing the name and reloading shows that it was saved, not just held in memory.
        game.settings.townName = "";
        game.settings.load();
        assertEquals("AD", game.settings.townName);

        // place 2's next quest: a line, a choice (entry 0 is the closing one), a gift of item 4, a last line
        int id = game.chapters[1].scriptIds[0];
        FontData quest = Story.quest(game, id, 2,
                Story.step(15, 0, true, 147),
                Story.choices(Story.step(1, 0, false, 148), 149, 150, 151, 152),
                Story.step(14, 13 + 4, true),
                Story.step(9, 0, false, 153));
        int stars = game.counters[16];
        Story.enterHouse(game, 2);
        // Entry 0 (101) is the talk, picked by the FIRE below.
        assertArrayEquals(new short[] {101, 102}, game.choiceTexts);
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, 147);
        assertTrue(game.activeScripts.contains(new Integer(id)));
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, 148);
        Story.press(game, Phone.FIRE);
        assertEquals(6, game.mode);
        // The closing choice 149 comes first, then choice 151.
        assertArrayEquals(new short[] {149, 151}, game.choiceTexts);

        // the other choice: its reply, and the talk ends on the same step
        Story.press(game, Phone.DOWN);
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, 152);
        Story.press(game, Phone.FIRE);
        assertEquals(0, game.mode);
        // Choosing 151 leaves the quest on step 1, the choice step.
        assertEquals(1, quest.stepIndex);

        // talked to again: the question again, the closing choice, its reply, the gift and the last line
        Story.enterHouse(game, 2);
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, 148);
        // The first FIRE leaves the line for the menu; the second picks closing entry 0.
        Story.press(game, Phone.FIRE);
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, 150);
        Story.press(game, Phone.FIRE);
        Story.waitLine(game, 153);
        assertEquals(stars + 1, game.counters[16]);
        assertEquals(LevelTables.itemSlots[4], game.pickupItem);
        assertTrue(quest.completed);
        assertFalse(game.activeScripts.contains(new Integer(id)));
        Story.press(game, Phone.FIRE);
        assertEquals(0, game.mode);

        // the gift is in the organiser's bag
        Story.press(game, Phone.LEFT_SOFT);
        Phone.waitFor(() -> game.screenState == 4 && game.menu.state == 10, 5000);
        int items = 0;
        for (int i = 12; i < game.counters.length; i++) {
            // Items with slot -1 never show in the bag, so they are left out of the count.
            if (game.counters[i] > 0 && LevelTables.itemSlots[i - 12] != -1) {
                items++;
            }
        }
        assertTrue(LevelTables.itemSlots[4] != -1);
        assertEquals(items, game.menu.tab1ItemCount);
    }

    /** Types one letter of the name (again if the loop dropped the key): the name is then `name`. */
    private static void type(GameCanvas2 game, int key, String name) throws Exception {
        // enteredName carries "_" as the cursor; a press is repeated only if the last one was
        // dropped.
        for (int i = 0; i < 3 && !game.menu.enteredName.replace("_", "").equals(name); i++) {
            Story.press(game, key);
        }
        assertEquals(name, game.menu.enteredName.replace("_", ""));
    }
}
