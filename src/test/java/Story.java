/** The story tests' way to a house door, and their own small quests (FontData of Glyph steps); Town.continueInTown is the way in. */
final class Story {

    /** Puts the Sim on the crossing in front of the house of place `type` (as the organiser's fast travel does). */
    static void standBy(GameCanvas2 game, int type) throws Exception {
        // Waits until the Sim stands still so the walker replaced below is not overwritten by a
        // walk in progress.
        Phone.waitFor(() -> game.standingStill && !game.playerSim.walker.moving, 5000);
        ItemGroup house = game.findLocationById(type);
        short[] link = (short[]) house.pathLinks.elementAt(0);
        // link[2] is a signed 1-based entity index, hence Math.abs and - 1.
        ItemGroup door = (ItemGroup) game.entities.elementAt(Math.abs(link[2]) - 1);
        // Entity coordinates are whole pixels; the walker takes 8.8 fixed point.
        game.playerSim.walker = new Scroller(door.x << 8, door.y << 8);
        game.currentNode = door;
        // Recomputes exitLinks for the new node; walkInto reads them.
        game.computePaths();
    }

    /**
     * Indexed by exit slot: 0 left, 1 up, 2 right, 3 down.
     */
    static final int[] ARROWS = {Phone.LEFT, Phone.UP, Phone.RIGHT, Phone.DOWN};

    /** From the crossing, presses the arrow towards place `type`; returns that arrow's direction slot (0-3). */
    static int walkInto(GameCanvas2 game, int type) throws Exception {
        standBy(game, type);
        for (int dir = 0; dir < 4; dir++) {
            // A negative exitLinks entry means no way out in that direction.
            if (game.exitLinks[dir] >= 0) {
                short[] link = (short[]) game.currentNode.pathLinks.elementAt(game.exitLinks[dir]);
                if (((ItemGroup) game.entities.elementAt(Math.abs(link[2]) - 1)).nodeType == type) {
                    Phone.press(ARROWS[dir]);
                    return dir;
                }
            }
        }
        throw new AssertionError("no way to place " + type);
    }

    /** Walks into the open house: its menu (mode 6) once the Sim is there. */
    static void enterHouse(GameCanvas2 game, int type) throws Exception {
        walkInto(game, type);
        Phone.waitFor(() -> game.mode == 6 && game.currentRoom == type, 5000);
    }

    /**
     * Makes quest `id` the next quest of place `room` (the place open, visited or not, not finished): its steps are
     * runScript's steps.
     */
    static FontData quest(GameCanvas2 game, int id, int room, Glyph... steps) {
        FontData q = new FontData();
        q.rewardItem = -1;
        // Room 2 gets note text 148, room 3 gets 149.
        q.noteText = (short) (146 + room);
        q.steps = steps;
        game.scripts[id] = q;
        // chapters is 0-based while rooms count from 1; a single script with nextScript 0 makes
        // this quest the room's next.
        game.chapters[room - 1].scriptIds = new byte[] {(byte) id};
        game.chapters[room - 1].nextScript = 0;
        // The place must be neither hidden nor locked, or the talk does not reach the quest.
        game.chapters[room - 1].isHidden = false;
        game.chapters[room - 1].locked = false;
        return q;
    }

    /** A step as loadChapters reads it: opcode, arg, go flag, the lines said first. */
    static Glyph step(int opcode, int arg, boolean go, int... say) {
        Glyph g = new Glyph();
        g.opcode = (byte) opcode;
        g.argument = (byte) arg;
        g.goOn = go;
        // -1 marks no start or end text.
        g.startText = -1;
        g.endText = -1;
        // sayLines stays unset when a step says nothing.
        if (say.length > 0) {
            g.sayLines = new short[say.length];
            for (int i = 0; i < say.length; i++) {
                g.sayLines[i] = (short) say[i];
            }
        }
        return g;
    }

    /** Adds choices to a step: the closing choice (menu entry 0) with its replies, then choice 1 with its replies. */
    static Glyph choices(Glyph g, int closing, int closingReply, int choice, int reply) {
        // Counts only the choices besides the closing one at menu entry 0.
        g.choiceCount = 1;
        g.closeText = (short) closing;
        g.closeReplies = new short[] {(short) closingReply};
        g.choiceTexts = new short[] {(short) choice};
        g.choiceReplies = new short[][] {{(short) reply}};
        return g;
    }

    /** Presses and releases a key, then waits past the game's 250 ms key throttle. */
    static void press(GameCanvas2 game, int key) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(40);
        game.keyReleased(key);
        // 40 ms + 260 ms keeps presses 300 ms apart, past the 250 ms throttle.
        Thread.sleep(260);
    }

    /** The line on screen (mode 2). */
    static int line(GameCanvas2 game) {
        // -1 outside mode 2 never equals a text id, so waitLine keeps waiting.
        return game.mode == 2 ? game.messageLines[game.messageLine] : -1;
    }

    /** Waits for the line `text` on screen. */
    static void waitLine(GameCanvas2 game, int text) throws Exception {
        try {
            Phone.waitFor(() -> line(game) == text, 2000);
        } catch (AssertionError e) {
            // Reports the mode and the line shown, since the plain timeout says neither.
            throw new AssertionError("line " + text + " not shown: mode " + game.mode + ", line " + line(game));
        }
    }
}
