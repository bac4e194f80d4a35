/*
 * Drives the game with real key presses to fill a town, leave it for the main menu, wipe memory
 * with resetState and continue it again, then checks each field that came back. It also reads the
 * raw "game" record to check what destroyApp and a confirmed New game write. The helpers toTown,
 * continueTown and quitToMenu each start on the main menu and end where the next one begins, and
 * PauseTest uses them too.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The "game" record: a town left for the main menu comes back field by field with Play > Continue, its level built
 *  from the record even when nothing of it is in memory; destroyApp saves; a new game clears the record. */
public class SaveGameTest {

    /** Play > New game, confirmed (writes a fresh "game" record), then Play > Continue with a Sim into that town. */
    static void toTown(GameCanvas2 game) throws Exception {
        // Continue plays with the second pedestal, so slot 1 must hold an active Sim before any
        // menu is entered.
        game.settings.slots[1] = game.randomSim();
        game.settings.slots[1].active = true;
        game.settings.townName = "Town";
        // Play, then New game; screen 2 is its confirmation, and LEFT_SOFT answers yes, which
        // empties the town name set just before.
        keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(2, game.menu.screenId);
        keys(Phone.LEFT_SOFT);
        assertEquals("", game.settings.townName);
        // Two RIGHT_SOFT presses back out of the roster that the confirmed New game opens, up to
        // the main menu where continueTown begins.
        keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        // the town is named in the new game's intro, which is not played here
        game.settings.townName = "Town";
        continueTown(game);
    }

    /** From the main menu: Play > Continue > Play with the Sim on the second pedestal. */
    static void continueTown(GameCanvas2 game) throws Exception {
        keys(Phone.FIRE);
        // The presses that follow assume the cursor already rests on item 38 once Play opens; with
        // another menu order they would land elsewhere.
        assertEquals(38, game.menu.itemIds[game.menu.cursor]);
        // Continue, Play on the roster's menu, RIGHT to the second pedestal, FIRE to enter.
        keys(Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        // Building the level can take seconds, hence the long wait; left soft key 5 is the one
        // shown while walking in town.
        Phone.waitFor(() -> game.screenState == 2 && game.mode == 0 && game.leftSoftKey == 5, 10000);
        // A continued town sets resetReason 1, while a new game started from the roster leaves 0.
        assertEquals(1, game.resetReason);
    }

    /** Pause > Main menu > Yes. */
    static void quitToMenu(GameCanvas2 game) throws Exception {
        keys(Phone.RIGHT_SOFT);
        // Screen 8 is the town's pause menu; DOWN moves from Resume to Main menu, and screen 25
        // asks before leaving.
        assertEquals(8, game.menu.screenId);
        keys(Phone.DOWN, Phone.FIRE);
        assertEquals(25, game.menu.screenId);
        // LEFT_SOFT answers yes, which leaves the town and saves it on the way.
        keys(Phone.LEFT_SOFT);
        assertEquals(0, game.menu.screenId);
        assertEquals(4, game.screenState);
    }

    /**
     * Delegates to SimEditorTest.keys, which waits for each key's frame to take it, so a sequence
     * keeps its order.
     */
    static void keys(int... keys) throws InterruptedException {
        SimEditorTest.keys(keys);
    }

    static DataInputStream record() throws Exception {
        // With false the store is not created here, so a missing record makes this throw instead
        // of reading an empty one.
        RecordStore store = RecordStore.openRecordStore("game", false);
        byte[] data = store.getRecord(1);
        // getRecord returns a copy of the bytes, so the store can be closed before the stream is
        // read.
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void townSavedOnQuitComesBackWithContinue() throws Exception {
        GameCanvas2 game = Phone.toMainMenu(false);
        toTown(game);

        // every saved field gets a value of its own; the two flags of a place in different patterns
        game.menu.reserved = 9;
        // Each saved value differs from its start and from its neighbours, so a field that is
        // skipped or read into the wrong slot fails below.
        game.simLevel = 3;
        game.xp = 42;
        game.characterId = 104;
        // 2i+1 is odd and never 0 (counter 3 holds 7), so a counter left at 0 cannot pass.
        for (int i = 0; i < game.counters.length; i++) {
            game.counters[i] = 2 * i + 1;
        }
        for (int i = 0; i < game.chapters.length; i++) {
            Settings c = game.chapters[i];
            c.nextScript = Math.min(1, c.scriptIds.length);
            c.isHidden = i % 2 == 0;
            c.friendshipLevel = (short) (i % 4);
            c.placeLine = (short) (150 + i);
            c.lineScript = (short) (i % 5 - 1);
            c.locked = i % 3 == 0;
            c.flipped = i % 4 == 1;
            c.talkedTo = i % 2 == 1;
        }
        for (int i = 0; i < game.flags.length; i++) {
            // Index 28 breaks the every-third pattern (28 % 3 is 1), so one flag outside it must
            // survive too.
            game.flags[i] = i % 3 == 0 || i == 28;
        }
        game.coinTotal = 4;
        game.coinsFound = 2;
        game.luckyCoinSpot = 3;
        game.doneHotspots = new Vector();
        game.doneHotspots.addElement(new int[] {10, 20});
        game.doneHotspots.addElement(new int[] {30, 40});
        // Even places get three available, one collected and two hotspots {i, 100 + j}, and odd
        // places stay empty, so place 8 ends with {8, 100} and {8, 101}.
        for (int i = 0; i < 9; i++) {
            game.availableCounts[i] = i % 2 == 0 ? 3 : 0;
            game.collectedCounts[i] = i % 2 == 0 ? 1 : 0;
            game.hotspotLists[i] = new Vector();
            for (int j = 0; i % 2 == 0 && j < 2; j++) {
                game.hotspotLists[i].addElement(new int[] {i, 100 + j});
            }
        }
        // The step's goOn is toggled and its new value kept in step, because the test does not fix
        // its starting value.
        FontData quest = game.scripts[2];
        quest.placeId = 4;
        quest.stepIndex = 1;
        quest.steps[1].goOn = !quest.steps[1].goOn;
        boolean step = quest.steps[1].goOn;
        quest.visible = true;
        quest.noteText = 201;
        game.activeScripts.addElement(new Integer(2));
        for (int i = 0; i < game.scripts.length; i++) {
            game.scripts[i].completed = i % 2 == 0;
        }
        game.dugSpots.addElement(new int[] {48, 10, 20});
        game.dugSpots.addElement(new int[] {186, 30, 40});
        // A new five-element array replaces gatesOpen, so its length is checked as well.
        game.gatesOpen = new boolean[] {true, false, true, false, false};
        for (int i = 0; i < game.achievements.length; i++) {
            game.achievements[i] = i % 4 == 1;
        }
        game.digUnlocked = true;
        game.currentLevel = 3;
        game.gateFigurePresent = false;
        game.doubleScore = true;
        game.areaDigSpots.addElement(new ItemGroup(11, 22, 33));

        quitToMenu(game);
        // nothing of the town left in memory, as after a new start of the phone
        game.resetState();
        game.menu.reserved = 0;
        continueTown(game);

        assertEquals(9, game.menu.reserved);
        assertEquals(3, game.simLevel);
        assertEquals(42, game.xp);
        assertEquals(104, game.characterId);
        for (int i = 0; i < game.counters.length; i++) {
            assertEquals(2 * i + 1, game.counters[i]);
        }
        for (int i = 0; i < game.chapters.length; i++) {
            Settings c = game.chapters[i];
            assertEquals(Math.min(1, c.scriptIds.length), c.nextScript);
            assertEquals(i % 2 == 0, c.isHidden);
            assertEquals(i % 4, c.friendshipLevel);
            assertEquals(150 + i, c.placeLine);
            assertEquals(i % 5 - 1, c.lineScript);
            assertEquals(i % 3 == 0, c.locked);
            assertEquals(i % 4 == 1, c.flipped);
            assertEquals(i % 2 == 1, c.talkedTo);
        }
        for (int i = 0; i < game.flags.length; i++) {
            assertEquals(i % 3 == 0 || i == 28, game.flags[i]);
        }
        assertEquals(4, game.coinTotal);
        assertEquals(2, game.coinsFound);
        assertEquals(3, game.luckyCoinSpot);
        assertEquals(2, game.doneHotspots.size());
        assertArrayEquals(new int[] {30, 40}, (int[]) game.doneHotspots.elementAt(1));
        for (int i = 0; i < 9; i++) {
            assertEquals(i % 2 == 0 ? 3 : 0, game.availableCounts[i]);
            assertEquals(i % 2 == 0 ? 1 : 0, game.collectedCounts[i]);
            assertEquals(i % 2 == 0 ? 2 : 0, game.hotspotLists[i].size());
        }
        assertArrayEquals(new int[] {8, 101}, (int[]) game.hotspotLists[8].elementAt(1));
        assertEquals("[2]", game.activeScripts.toString());
        quest = game.scripts[2];
        assertEquals(4, quest.placeId);
        assertEquals(1, quest.stepIndex);
        assertEquals(step, quest.steps[1].goOn);
        assertTrue(quest.visible);
        assertEquals(201, quest.noteText);
        for (int i = 0; i < game.scripts.length; i++) {
            assertEquals(i % 2 == 0, game.scripts[i].completed);
        }
        assertEquals(2, game.dugSpots.size());
        assertArrayEquals(new int[] {186, 30, 40}, (int[]) game.dugSpots.elementAt(1));
        assertArrayEquals(new boolean[] {true, false, true, false, false}, game.gatesOpen);
        for (int i = 0; i < game.achievements.length; i++) {
            assertEquals(i % 4 == 1, game.achievements[i]);
        }
        assertTrue(game.digUnlocked);
        assertEquals(3, game.currentLevel);
        assertFalse(game.gateFigurePresent);
        assertTrue(game.doubleScore);
        assertEquals(1, game.areaDigSpots.size());
        ItemGroup item = (ItemGroup) game.areaDigSpots.elementAt(0);
        assertEquals(11, item.x);
        assertEquals(22, item.y);
        assertEquals(33, item.nodeType);
        // the town was built with the saved level: the third town hall (22.png) is loaded
        assertNotNull(game.images[LevelTables.townHallImages[3]]);

        // quitting the application saves too
        game.xp = 43;
        MySims midlet = (MySims) game.midlet;
        // destroyApp(false) is called directly; the third int of the record holds xp, as the 43
        // read back shows.
        midlet.destroyApp(false);
        DataInputStream in = record();
        in.readInt();
        in.readInt();
        assertEquals(43, in.readInt());

        // New game, once confirmed, leaves a fresh record
        quitToMenu(game);
        // Play, New game, then LEFT_SOFT to confirm: the record is rewritten with its starting
        // values.
        keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        in = record();
        // A fresh record starts with three zeros and 103 (not the 104 set earlier), then every
        // counter is 0.
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(103, in.readInt());
        for (int i = 0; i < game.counters.length; i++) {
            assertEquals(0, in.readInt());
        }
    }
}
