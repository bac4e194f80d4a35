/** The town tests' way in (Continue on a saved town) and their walking key. */
final class Town {

    /**
     * A saved town, as Play > New game's confirmation leaves it (resetState, saveGame) once the town has a name, with
     * one Sim on the first pedestal; then Play > Continue > Play with that Sim: the town at the wardrobe, walking.
     */
    static GameCanvas2 continueInTown() throws Exception {
        GameCanvas2 game = Phone.toMainMenu(false);
        game.settings.slots[0] = game.randomSim();
        game.settings.slots[0].active = true;
        game.settings.slots[0].label = "SIM";
        game.settings.townName = "Town";
        game.resetState();
        game.saveGame();
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(() -> game.screenState == 2 && game.previousState == 2 && game.mode == 0, 10000);
        return game;
    }

    /** Presses an arrow (or FIRE), lets the loop take it (past the 250 ms key throttle), waits for the next node. */
    static ItemGroup walk(GameCanvas2 game, int key) throws Exception {
        game.keyPressed(key);
        Thread.sleep(60);
        game.keyReleased(key);
        Thread.sleep(200);
        Phone.waitFor(() -> game.standingStill && !game.playerSim.walker.moving, 5000);
        return game.currentNode;
    }

    /** The node of the current map at x, y. */
    static ItemGroup node(GameCanvas2 game, int x, int y) {
        for (int i = 0; i < game.entities.size(); i++) {
            ItemGroup node = (ItemGroup) game.entities.elementAt(i);
            if (node.x == x && node.y == y) {
                return node;
            }
        }
        throw new AssertionError("no node at " + x + "," + y);
    }
}
