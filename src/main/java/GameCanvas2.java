import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game thread (run, as a Runnable) and the platform's event callbacks (keyPressed,
 * keyReleased, hideNotify, showNotify, paint) read and write the same fields. super.suspended,
 * inherited from MidiCanvas, is the flag run checks every frame to end its thread.
 */
public final class GameCanvas2 extends MidiCanvas implements Runnable, Updatable {

    /**
     * CRC-32 lookup table, built lazily by initCrcTable the first time computeCrc32 needs it, then
     * shared by every palette swap.
     */
    public static int[] crcTable;
    public MIDlet midlet;
    public Display display;
    public Graphics graphics;
    /**
     * Off-screen frame of 176x208. run paints into it through graphics and paint copies it to the
     * display; hideNotify drops it and showNotify creates a new one.
     */
    public Image screenImage;
    /**
     * Loop condition of run. While it stays true the thread keeps running; once it is false, run
     * stops the music and destroys the MIDlet.
     */
    public boolean ready;
    /**
     * Current screen: 2 town, 4 menu, 6, 8, 9, 10 and 11 the minigames built in enterState, 12 the
     * intro text, 14 the hand-over to the statistics. Writing a new value here is how code asks
     * for a screen change on the next frame.
     */
    public int screenState;
    /**
     * Screen seen on the previous frame. run calls leaveState and enterState only when this
     * differs from screenState, so setting both to the same value switches screen without those
     * hooks.
     */
    public int previousState;
    /**
     * Town sub-mode read by handleStep and paintScene: 0 walking, 1 social round, 2 dialog, 6
     * choice menu, 7 camera pan, 8 paged text, 9 fireworks.
     */
    public int mode;
    /**
     * Mode to go back to after a camera pan (mode 7) or a visit to the menu; resetLevel(3) and the
     * last phase of the pan copy it back into mode.
     */
    public int savedMode;
    /**
     * Localized strings in 448 slots. loadStrings fills 0 to 227; loadLevelStrings fills the part
     * of 228 to 447 that lies in the current level's range; clearHighTexts and releaseResources
     * null the upper part again.
     */
    public String[] texts;
    public PrefsStore settings;
    public MenuScreen menu;
    public TextRenderer font;
    public TextRenderer bigFont;
    public TextRenderer smallFont;
    public TextRenderer labelFont;
    public Image tileImage;
    public Image background;
    public Image offscreen;
    /**
     * Tile map with one short per 8x8 cell in row-major order: the low 13 bits select a tile row
     * in the background strip, the top 3 bits a drawing transform.
     */
    public short[] mapCells;
    public int mapCols;
    public int mapRows;
    public int areaCols;
    public int areaRows;
    /**
     * Top-left corner of the visible map in pixels. paintScene shifts it by the centring offset
     * while actors are drawn and shifts it back afterwards.
     */
    public int mapScrollX;
    public int mapScrollY;
    /**
     * Largest scroll values: map size in pixels minus the screen size, floored at 0 (set by
     * loadMap).
     */
    public int maxScrollX;
    public int maxScrollY;
    /**
     * Scroll position the off-screen map buffer currently shows; scrollMapBuffer compares it with
     * mapScrollX/Y to know how far to shift the buffer.
     */
    public int drawnScrollX;
    public int drawnScrollY;
    /**
     * Screen position of the first visible tile, between -7 and 0 plus any centring offset for a
     * map smaller than the screen.
     */
    public int tileOffsetX;
    public int tileOffsetY;
    /**
     * One past the last tile column and row to draw, clamped to the map size.
     */
    public int endTileX;
    public int endTileY;
    /**
     * Camera in 8.8 fixed point (posX >> 8 gives pixels); handleStep copies it into mapScrollX/Y
     * each frame.
     */
    public Scroller cameraPos;
    /**
     * Small offset pushed toward the walking direction by startMove and eased back to zero in
     * handleStep.
     */
    public Scroller bufferB;
    /**
     * Deadline of the hold in the second phase of a camera pan (mode 7, panPhase 1).
     */
    public long panHoldUntil;
    public int panPhase;
    /**
     * Node type for moveCameraToStage to pan to once the current dialog closes; -1 for none.
     */
    public int panTarget;
    public boolean gameOver;
    public boolean saveInProgress;
    public int tilesetId;
    public int tileMapId;
    public int entryTargetId;
    public int entryMode;
    /**
     * Walk paths from loadNodes: paths[path][point] holds x, y and a node type for that point.
     */
    public short[][][] paths;
    /**
     * Path the hero is following, one of paths.
     */
    public short[][] currentPath;
    /**
     * Map nodes (ItemGroup) built from path end points; a path link stores index + 1 into this
     * vector.
     */
    public Vector entities;
    /**
     * True while the hero walks currentPath from its last point toward its first; pathPoint then
     * counts down instead of up.
     */
    public boolean pathReversed;
    /**
     * Node the hero stands on, or the start node of the walk in progress.
     */
    public ItemGroup currentNode;
    /**
     * Next waypoint of currentPath to move to.
     */
    public int pathPoint;
    /**
     * Index into currentNode.pathLinks of the link being walked; stepPath follows it to the far
     * node on arrival.
     */
    public int walkLink;
    /**
     * True when no walk is in progress; stepPath does nothing while it is set.
     */
    public boolean standingStill;
    /**
     * Per direction slot (0 left, 1 up, 2 right, 3 down), the index into currentNode.pathLinks to
     * walk, or -1 when that way is closed.
     */
    public int[] exitLinks = new int[4];
    /**
     * exitActions[0][slot] is the marker action of the exit (4 place, 5 fishing node, 6 coin spot,
     * 7 collectible, 8 node 36 or flipped place, 9 closed gate, -1 plain way);
     * exitActions[1][slot] is the actor the marker is drawn over.
     */
    public int[][] exitActions = new int[2][4];
    /**
     * Marker sheets for exit actions 4 to 9, indexed by action minus 4 in paintWalkOverlay.
     */
    public GlyphSheet[] sprites;
    /**
     * Pop-in frame of the direction arrows, counted up to 2 in 100 ms steps by paintWalkOverlay.
     */
    public int iconPopFrame;
    /**
     * Direction slot chosen for the next walk, or -1 when none is waiting.
     */
    public int chosenDirection;
    public long iconPopTime;
    /**
     * Direction arrows are on screen; set when a direction key is pressed with no usable exit that
     * way.
     */
    public boolean arrowsShown;
    /**
     * Game action of the key that started the current walk; the opposite key reverses the walk in
     * handleStep.
     */
    public int walkKey;
    /**
     * Toggled by each reversal of the current walk. When it is set on arrival the hero is back at
     * the start node, so stepPath keeps currentNode.
     */
    public boolean turnedBack;
    public Image[] images;
    /**
     * Map objects from loadObjects in file order; paintActors draws them in that order.
     */
    public AnimState[] actors;
    /**
     * Quest scripts from loadChapters, indexed by script id.
     */
    public FontData[] scripts;
    /**
     * Item counters: the first 12 are plain counts, and counters[12 + i] holds how many of recipe
     * item i exist (see applyRequirements). Sized itemRecipes.length + 12.
     */
    public int[] counters;
    /**
     * Text ids of the entries in the current choice menu (mode 6).
     */
    public short[] choiceTexts;
    /**
     * Kind of choice menu handled by handleCommand: 0 place menu, 2 script choice, 3 yes/no
     * minigame offer, 5 end-of-game question.
     */
    public int choiceKind;
    /**
     * Positions in the place menu of the talk, minigame and leave entries; -1 when an entry is
     * absent.
     */
    public int talkChoice;
    public int minigameChoice;
    public int leaveChoice;
    /**
     * Node type of the place last visited; scripts and minigame offers use it as the place id.
     */
    public int currentRoom;
    /**
     * Highlighted entry of the choice menu.
     */
    public int cursorIndex;
    /**
     * Entry of a script choice menu that closes the choice and moves the script on; runScript puts
     * it at position 0.
     */
    public int closingChoice;
    /**
     * Screen that an accepted yes/no minigame offer opens.
     */
    public int offeredScreen;
    /**
     * A script choice or minigame offer is waiting for the player; runScript then answers with the
     * step's closing replies instead of its say lines.
     */
    public boolean choicePending;
    /**
     * Per recipe item, pairs of (counter index, amount) that applyRequirements consumes to make
     * one of it.
     */
    public byte[][][] itemRecipes;
    public short[] itemTextIds;
    /**
     * Flag groups applied by setFlagGroup: group 0 at a new game, group 1 by script opcode 36.
     */
    public byte[][] flagsToSet;
    public byte[][] flagsToClear;
    /**
     * Ids of running scripts as Integer, in start order; findStageIndex searches it by place, and
     * saveGame stores it.
     */
    public Vector activeScripts;
    /**
     * Per place (chapter index = place id - 1) its script list, progress, visibility, lock and
     * friendship, all saved by saveGame.
     */
    public Settings[] chapters;
    /**
     * Text ids of the dialog shown in mode 2; messageLine indexes it.
     */
    public short[] messageLines;
    /**
     * Per collectible kind (node types 61 to 69): how many were picked up, and how many exist on
     * the map.
     */
    public int[] collectedCounts = new int[9];
    public int[] availableCounts = new int[9];
    /**
     * Actor index of the coin spot that also gives the lucky item; chosen by script opcode 2.
     */
    public int luckyCoinSpot;
    /**
     * Text id of the timed notice box shown until noticeDeadline.
     */
    public int noticeText;
    /**
     * Place id of an armed social round; runScript sets it for opcodes 4 to 6 and closing the
     * dialog starts the round; -1 for none.
     */
    public int roundPlace;
    /**
     * Screen to switch to once the current dialog closes; -1 for none.
     */
    public int pendingScreen;
    public boolean levelingUp;
    public long noticeDeadline;
    /**
     * A notice is queued behind the pickup box; paintHud starts its 5 s when it draws the box.
     */
    public boolean noticePending;
    /**
     * Coin spots on the map and how many were found; the coin hunt is complete when both are equal
     * and above 0.
     */
    public int coinTotal;
    public int coinsFound;
    /**
     * Statistics filled by computeStats for the end screen.
     */
    public int taskTotal;
    public int tasksDone;
    public int friendCount;
    public int fishKinds;
    public int earnedMedals;
    /**
     * Positions {x, y} of coins already found; loadGame and prepareLevel switch the matching
     * actors back on.
     */
    public Vector doneHotspots;
    /**
     * Per collectible kind, the positions {x, y} still to be picked up.
     */
    public Vector[] hotspotLists = new Vector[9];
    /**
     * Story flags. Actors of types 75 to 114 are drawn only while flags[type - 75] is set.
     */
    public boolean[] flags = new boolean[40];
    /**
     * Item index shown in the pickup box; 0 means the coin count instead.
     */
    public int pickupItem;
    public boolean pickupShown;
    /**
     * End of the 3 s pickup box.
     */
    public long pickupDeadline;
    public CharacterView playerSim;
    public Animation spadeAnimation;
    /**
     * Time after which the idle animation may switch to its other variant.
     */
    public long nextIdleTime;
    public GlyphSheet answerKeySprite;
    public GlyphSheet symbolSprite;
    public GlyphSheet thoughtSprite;
    /**
     * Start times of the three answer reveals in a round, 200 ms apart.
     */
    public long[] deadlines = new long[3];
    /**
     * Round answer slots, each {symbol column, symbol row}.
     */
    public int[][] roundAnswers;
    public Image bannerImage;
    public Image clockImage;
    /**
     * Slot holding the wanted answer, the row the wanted symbol is shown in, and the symbol column
     * to match.
     */
    public int chosenSlot;
    public int chosenRoll;
    public int targetRoll;
    /**
     * Round score from 0 to 100, 15 up per hit and 15 down per miss.
     */
    public int roundProgress;
    public long roundDeadline;
    /**
     * Map position of the speaker's thought bubble during a round.
     */
    public int bubbleX;
    public int bubbleY;
    /**
     * Blink reference: the HUD blinks during the window 250 to 500 ms after this was set to now +
     * 3000.
     */
    public long hudFlashTime;
    public long hudReturnTime;
    public long xpCountTime;
    /**
     * XP not yet shown by the bar; counted down by 10 every 500 ms.
     */
    public int xpPending;
    /**
     * Experience points; reaching 100 starts a level-up animation in handleStep, which then takes
     * 100 away.
     */
    public int xp;
    /**
     * Sim level 0 to 6, drawn as star rows in the HUD.
     */
    public int simLevel;
    public Image hudStrip;
    public GlyphSheet starSprite;
    public GlyphSheet xpBarSprite;
    /**
     * Vertical slide of the HUD strip; posY >> 8 is its top edge on screen.
     */
    public Scroller hudSlide = new Scroller();
    /**
     * Horizontal water offset of the intro scene, recomputed from the clock in handleStep.
     */
    public int waterScroll = 0;
    public boolean starFlash;
    public int messageTitle;
    public int messageLine;
    public int lastTapKey;
    /**
     * The next dialog box goes to the bottom of the screen (script opcode 15).
     */
    public boolean messageAtBottom;
    /**
     * The dialog is collecting the town name (script opcode 18).
     */
    public boolean townNameEntry;
    /**
     * A gate animation is playing; walking input and the left soft key are held back until it
     * ends.
     */
    public boolean gateOpening;
    /**
     * Letters cycled by repeated presses of keys 0 to 9 during name entry.
     */
    public char[][] keypadLetters;
    public GameScreen danceGame;
    public GameScene2 flightGame;
    public GameScreen2 skyDiveGame;
    public GameScene tennisGame;
    public LevelScene fishingGame;
    public int simHeight;
    /**
     * A minigame was started from the menu, so leaving it returns to the menu without rebuilding
     * the town.
     */
    public boolean fromMinigameMenu;
    public boolean inGame;
    /**
     * Highest medal tier reached by showResult, -1 for none.
     */
    public int bestTier;
    /**
     * Raw code of the last key pressed, cleared every frame.
     */
    public int lastKey;
    /**
     * Key or game action to handle this frame; run clears it after dispatching.
     */
    public int actionKey;
    /**
     * Bit set of keys held down, kept by keyPressed and keyReleased.
     */
    public int heldKeys;
    /**
     * Earliest time the next key press is accepted (250 ms debounce).
     */
    public long nextKeyTime;
    /**
     * Animation of the place actor the hero talks to.
     */
    public Animation activeItem;
    public int currentStage;
    /**
     * Frame of footerPanel drawn as the left soft key label; -1 hides it. In the town 5 labels the
     * map and 6 the menu.
     */
    public int leftSoftKey;
    public Random random;
    public int rightSoftKey;
    public GlyphSheet footerPanel;
    public boolean inIntro;
    public boolean fadingOut;
    public boolean fadingIn;
    public Image ferryImage;
    public GlyphSheet islandSprite;
    public GlyphSheet lighthouseSprite;
    public String statusText;
    /**
     * Fade level stepped by 50 per frame in paintState.
     */
    public int alpha;
    /**
     * End of the intro text screen.
     */
    public long fadeDeadline;
    /**
     * Time the game was paused; resetLevel shifts running deadlines by the pause length and clears
     * it.
     */
    public long pausedAt;
    /**
     * A new game is being set up; it changes which objects loadObjects loads and enables.
     */
    public boolean firstRun;
    /**
     * Set after a resume so the next frame clears the key state.
     */
    public boolean justResumed;
    /**
     * Makes run toggle full-screen mode once.
     */
    public boolean urlOpened;
    public Scroller levelUpFlight;
    public Scroller levelUpSwing;
    public GlyphSheet levelUpStarSprite;
    public GlyphSheet starBurstSprite;
    public GlyphSheet medalSprite;
    public long levelUpEnd;
    /**
     * Stage of the level-up animation: 0 when idle, 1 to 4 while it runs.
     */
    public int levelUpPhase;
    public String titleText;
    public String subtitleText;
    public Animation splash;
    /**
     * The other active Sims from settings.slots, one per type-10 node.
     */
    public CharacterView[] visitorSims;
    public Animation gateAnimation;
    /**
     * Page of the mode-8 text, up to 3.
     */
    public int bankIndex;
    public int dialogState2;
    /**
     * Brightness raised by 50 per frame up to 255.
     */
    public int brightness;
    /**
     * Script to continue when the current dialog closes, -1 for none.
     */
    public int pendingScript;
    public Image cursorArrow;
    public int fishingDifficulty;
    /**
     * Fish asked for by a script's fishing offer; -1 means free fishing.
     */
    public int specialFishCount;
    /**
     * Set while a new game opens; stops runScript and the dialog close from walking the hero on.
     */
    public boolean levelOpened;
    /**
     * Asks for an automatic walk (processPending) after a script step; runScript and advanceScript
     * set and clear it.
     */
    public boolean guideRequested;
    /**
     * The digging animation is playing.
     */
    public boolean isDigging;
    /**
     * Dig spots of the second map, kept for saving.
     */
    public Vector areaDigSpots;
    public Vector digSpots;
    /**
     * Spots dug so far as {tilesetId, x, y}.
     */
    public Vector dugSpots;
    /**
     * Script played by the intro.
     */
    public int introScript;
    /**
     * Nodes to come back to: releaseResources and enterLevel push, enterLevel with entry mode 1
     * pops.
     */
    public Stack nodeStack;
    public int productCount;
    public boolean staticMode;
    public boolean wapMode;
    public String[][] productInfo;
    /**
     * Argument that enterState(2) passes to resetLevel: 0 new game, 1 resume on node 36, 2 reload
     * and re-enter, 3 return without reload.
     */
    public int resetReason;
    public Image badgeImage;
    /**
     * Open state of the gates of node types 56 to 60.
     */
    public boolean[] gatesOpen;
    public boolean[] achievements;
    public boolean digUnlocked;
    public int currentLevel;
    /**
     * Start parameter for the flight game.
     */
    public int counter;
    public int characterId;
    /**
     * Round kind 0 to 2, from script opcodes 4 to 6.
     */
    public int roundKind;
    public long inputDelayUntil;
    public boolean bonusEnabled;
    public Image sparkImage;
    public int burstColor;
    public Scroller burstCenter;
    public long nextBurstTime;
    public long fireworksEnd;
    /**
     * Height of the fireworks spark column, grown by one each frame.
     */
    public int sparkCount;
    /**
     * Time of the last splash frame; drawSplash draws at most once every 350 ms.
     */
    public long lastSplashTick;
    public boolean fireworksPending;
    public int tutorialStep;
    /**
     * Gate node type (56 or 57) whose animation is running, 0 for none.
     */
    public int activeDoorId;
    /**
     * The gate figure still stands; once it is gone, loadObjects disables the topmost type-11
     * object.
     */
    public boolean gateFigurePresent;
    public boolean doubleScore;
    /**
     * The player quit the minigame; leaveState then skips the success hand-over and clears the
     * flag.
     */
    public boolean minigameQuit;
    /**
     * Script to resume when the map screen closes, -1 for none.
     */
    public int scriptAfterMap;
    /**
     * Blocks input-driven walking during scripted moves and animations.
     */
    public boolean cutsceneActive;
    /**
     * Streaming buffer for loadTableData, consumed through readSampleByte.
     */
    public static int sampleRemaining;
    public static int sampleIndex;
    public static short[] sampleData;
    public static boolean sampleLoaded;
    public String languageSetting;
    public String forcedLocale;
    /**
     * Set while drawSplash draws, so that paint does not clear the image cache under it.
     */
    public static boolean drawingSplash = false;
    public long pauseTime;
    /**
     * Record bytes of loadObjects, read by readShort, readDataByte and readBoolean from dataPos.
     */
    public byte[] data;
    public int dataPos;
    /**
     * Cache of transformed images: slots in use, source image, transformed copy, transform key and
     * lock per slot, 50 slots at most.
     */
    private static int cacheCount = 0;
    private static final Image[] cachedImages = new Image[50];
    private static final Image[] cachedSprites = new Image[50];
    private static final int[] cacheKeys = new int[50];
    private static final boolean[] cacheLocked = new boolean[50];
    /**
     * The canvas is hidden; keyPressed then only resumes, and paint shows the loading screen.
     */
    private static boolean hidden = false;

    /**
     * Sine from Updatable.sinTable on a 256-step circle; masking with 0xff wraps any angle, so 256
     * and -256 read the same entry as 0.
     */
    private static int lookupSine(int angleStep) {
        return Updatable.sinTable[0xff & angleStep];
    }

    /**
     * Cosine as the sine of a quarter turn (64 steps) minus the angle; angle 0 reads sinTable[64].
     */
    private static int lookupCosine(int angleStep) {
        return lookupSine(0xff & 64 - angleStep);
    }

    /**
     * Fills the rectangle with horizontal lines whose colour moves linearly per channel from
     * fromColor at the top row toward toColor; the last row gets (height - 1)/height of the way.
     * From 0x000000 to 0xFF0000 over 4 rows the red values are 0, 63, 127 and 191. A height of 0
     * or less draws nothing, so the division by span is not reached.
     */
    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor)
    {
        int startY = y;
        int endY = y + height;
        int fromR = (fromColor >> 16) & 0xff;
        int fromG = (fromColor >> 8) & 0xff;
        int fromB = fromColor & 0xff;
        int toR = (toColor >> 16) & 0xff;
        int toG = (toColor >> 8) & 0xff;
        int toB = toColor & 0xff;
        int span = endY - startY;
        for (int row = startY; row < endY; row++)
        {
            // Each channel is interpolated on its own and put back together as 0xRRGGBB.
            graphics.setColor((fromR + ((row - startY) * (toR - fromR)) / span) << 16 | (fromG + ((row - startY) * (toG - fromG)) / span) << 8 | (fromB + ((row - startY) * (toB - fromB)) / span));
            graphics.drawLine(x, row, x + width, row);
        }
    }

    /**
     * Replaces only the first '%' in text by value; text without '%' comes back unchanged.
     * "Version %" with "1.2" gives "Version 1.2".
     */
    public static String formatPlaceholder(String text, String value)
    {
        int index;
        if ((index = text.indexOf('%')) >= 0)
            return text.substring(0, index) + value + text.substring(index + 1);
        else
            return text;
    }

    /**
     * Accepts the five string table codes and "menu"; null and anything else give false. The
     * constructor turns a Force-Locale of "menu" into null, which makes enterState(4) open the
     * language menu.
     */
    private static boolean isSupportedLocale(String code)
    {
        if (code == null)
            return false;
        if (!code.equals("pl") && !code.equals("cz") && !code.equals("pt") && !code.equals("tr") && !code.equals("ru")
                && !code.equals("menu"))
            return false;
        return true;
    }

    /**
     * Loads /<id>.png, retrying up to 10 times with a garbage collection after each IOException;
     * returns null if every attempt fails.
     */
    public static Image loadImage(int id)
    {
        Image image = null;
        for (int attempt = 0; attempt < 10 && image == null; attempt++)
            try
            {
                image = Image.createImage("/" + id + ".png");
            }
        catch (IOException ex)
        {
            System.gc();
            System.out.println("createImage " + id + ": " + ex);
        }
        return image;
    }

    /**
     * Reads /<name>.png into an exact-size array: a first pass counts the bytes, then the stream
     * is reopened and read fully. Any exception or OutOfMemoryError gives null.
     */
    private static byte[] readResourceBytes(String name)
    {
        try
        {
            InputStream resourceAsStream = MySims.game.midlet.getClass().getResourceAsStream("/" + name + ".png");
            int size = 0;
            while (resourceAsStream.read() != -1)
                size++;
            resourceAsStream.close();
            resourceAsStream = MySims.game.midlet.getClass().getResourceAsStream("/" + name + ".png");
            byte[] bytes = new byte[size];
            new DataInputStream(resourceAsStream).readFully(bytes, 0, size);
            resourceAsStream.close();
            return bytes;
        }
        catch (Exception ex)
        {
            System.out.println(ex);
            return null;
        }
        catch (OutOfMemoryError ex)
        {
            return null;
        }
    }

    // Replaces the PNG's PLTE chunk colours with the given palette and recomputes the chunk CRC.
    public static Image loadPaletteImage(int id, int[] palette)
    {
        // Each attempt rereads the file, since the previous attempt's bytes were already patched;
        // a null palette uses the plain loadImage path.
        Image image = null;
        for (int attempt = 0; attempt < 10 && image == null; attempt++)
            if (palette != null)
            {
                byte[] bs = readResourceBytes(Integer.toString(id));
                int headerOffset = 0;
                // Finds the first occurrence of the four chunk-type bytes; the chunk's 4-byte
                // length field sits right before them.
                for (int j = 0; j < bs.length - 4; j++)
                    if (bs[j + 0] == 80 && bs[j + 1] == 76 && bs[j + 2] == 84 && bs[j + 3] == 69)
                    {
                        headerOffset = j - 4;
                        break;
                    }

                // Big-endian chunk length in bytes.
                int chunkLength = ((bs[headerOffset + 0] & 255) << 24) + ((bs[headerOffset + 1] & 255) << 16) +
                            ((bs[headerOffset + 2] & 255) << 8) + (bs[headerOffset + 3] & 255);
                int dataStart;
                // Chunk data starts after the length and type (8 bytes); the CRC follows the data
                // at dataEnd.
                int dataEnd = (dataStart = headerOffset + 8) + chunkLength;
                // Overwrites the first palette.length RGB triples; later entries keep their
                // colours from the file.
                for (int colorIndex = 0; colorIndex < palette.length; colorIndex++)
                {
                    int pos = dataStart + 3 * colorIndex;
                    int color = palette[colorIndex];
                    bs[pos++] = (byte) (color >> 16);
                    bs[pos++] = (byte) (color >> 8);
                    bs[pos] = (byte) color;
                }
                // A PNG chunk CRC covers type and data, so the range starts at the type bytes;
                // computeCrc32 returns the running value, which is inverted here to finish it.
                int crc = ~computeCrc32(bs, dataStart - 4, chunkLength + 4);
                // Stored big-endian right after the chunk data.
                bs[dataEnd + 0] = (byte) (crc >> 24);
                bs[dataEnd + 1] = (byte) (crc >> 16);
                bs[dataEnd + 2] = (byte) (crc >> 8);
                bs[dataEnd + 3] = (byte) (crc >> 0);
                if ((image = createImageFromBytes(bs)) == null)
                {
                    System.gc();
                    System.out.println("error: imageID: " + id);
                }
            }
            else if ((image = loadImage(id)) == null)
            {
                System.gc();
                System.out.println("error: imageID: " + id);
            }
        return image;
    }

    /**
     * Decodes PNG bytes; any exception gives null so the caller can retry.
     */
    private static Image createImageFromBytes(byte[] bs)
    {
        try
        {
            return Image.createImage(bs, 0, bs.length);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Builds the reflected CRC-32 table (polynomial 0xedb88320): each entry is its byte after
     * eight shift-and-xor steps.
     */
    private static void initCrcTable()
    {
        crcTable = new int[256];
        for (int i1 = 0; i1 < 256; i1++)
        {
            int value = i1;
            for (int bit = 8; bit > 0; bit--)
                if ((value & 1) == 1) value = value >>> 1 ^ 0xedb88320;
                else value >>>= 1;

            crcTable[i1] = value;
        }
    }

    /**
     * Runs the table-driven CRC over length bytes from offset, starting from all ones; the result
     * is not inverted, so callers apply ~ themselves. A length of 0 returns -1.
     */
    private static int computeCrc32(byte[] data, int offset, int length)
    {
        int pos = offset;
        int crc = -1;
        if (crcTable == null) initCrcTable();
        while (length-- != 0)
        {
            crc = crcTable[(crc ^ data[pos++]) & 0xff] ^ crc >>> 8;
        }
        return crc;
    }

    /**
     * Order matters: readConfig adjusts MenuScreen.itemCount before any menu exists, settings are
     * loaded or reset and written back, and a string table is chosen before the first screen needs
     * text.
     */
    public GameCanvas2(MIDlet midlet)
    {
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
        readConfig();
        settings = new PrefsStore(this);
        settings.load();
        if (!settings.loaded) settings.reset();
        settings.save();
        // A saved code that is not a supported table is dropped so the fallbacks below apply.
        if (!isSupportedLocale(settings.languageCode)) settings.languageCode = null;
        languageSetting = midlet.getAppProperty("language");
        // Force-Locale is read only when neither the JAD language nor a saved choice exists;
        // "menu" becomes null so enterState(4) shows the language menu.
        if (languageSetting == null && settings.languageCode == null)
        {
            forcedLocale = midlet.getAppProperty("Force-Locale");
            if (!isSupportedLocale(forcedLocale)) forcedLocale = null;
            if (forcedLocale != null && forcedLocale.equals("menu")) forcedLocale = null;
            if (!isSupportedLocale(forcedLocale)) forcedLocale = null;
            // Only the two-letter code is kept.
            if (forcedLocale != null) forcedLocale = forcedLocale.substring(0, 2);
        }
        // Priority: saved choice, forced locale, JAD language, then the empty code, which
        // loadStrings maps to ru.
        if (isSupportedLocale(settings.languageCode)) loadStrings(settings.languageCode);
        else if (isSupportedLocale(forcedLocale)) loadStrings(forcedLocale);
        else if (isSupportedLocale(languageSetting)) loadStrings(languageSetting);
        else loadStrings("");
        random = new Random();
        // Multi-tap layout for name entry: each digit key cycles through its letters, keys 7 and 9
        // through four of them.
        keypadLetters = new char[10][];
        keypadLetters[0] = new char[] {
            ' '
        };
        keypadLetters[1] = new char[] {
            '.', '-'
        };
        keypadLetters[2] = new char[] {
            'A', 'B', 'C'
        };
        keypadLetters[3] = new char[] {
            'D', 'E', 'F'
        };
        keypadLetters[4] = new char[] {
            'G', 'H', 'I'
        };
        keypadLetters[5] = new char[] {
            'J', 'K', 'L'
        };
        keypadLetters[6] = new char[] {
            'M', 'N', 'O'
        };
        keypadLetters[7] = new char[] {
            'P', 'Q', 'R', 'S'
        };
        keypadLetters[8] = new char[] {
            'T', 'U', 'V'
        };
        keypadLetters[9] = new char[] {
            'W', 'X', 'Y', 'Z'
        };
        // No pause is pending; ready lets run loop.
        pausedAt = 0L;
        ready = true;
        justResumed = false;
        saveInProgress = false;
    }

    /**
     * Maps a menu index to a table code: 0 pt, 1 cz, 2 pl, 3 tr, 4 ru; any other index also gives
     * ru.
     */
    public final void setLanguage(short code)
    {
        String language;
        switch (code)
        {
            case 0:
                language = "pt";
                break;

            case 1:
                language = "cz";
                break;

            case 2:
                language = "pl";
                break;

            case 3:
                language = "tr";
                break;

            case 4:
                language = "ru";
                break;

            default:
                language = "ru";
                break;
        }
        loadStrings(language);
    }

    /**
     * A non-empty code is stored in settings before loading; the empty code is not stored and
     * loads ru. An unsupported code returns without touching texts.
     */
    public final void loadStrings(String language)
    {
        if (settings != null && language != "")
            settings.languageCode = language;
        if (language == "")
            language = "ru";
        if (!isSupportedLocale(language)) return;
        try
        {
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream("/" + language + ".bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // A fresh 448-slot array drops any level text loaded before; only slots 0 to 227 are
            // read, the upper slots stay null until loadLevelStrings.
            texts = new String[448];
            for (int i1 = 0; i1 < 448; i1++)
                if (i1 <= 227)
                    texts[i1] = stream.readUTF();
            stream.close();

            // Slot 47 gets the MIDlet-Version property in place of its '%'.
            texts[47] = formatPlaceholder(texts[47], midlet.getAppProperty("MIDlet-Version"));
        }
        catch (Exception ex) { }
        System.gc();
    }

    /**
     * Rereads the whole table but keeps only upper slots (above 227) inside
     * LevelTables.textRanges[level - 1], with %p and %t filled in; upper slots outside the range
     * become null. Level 1 uses textRanges[0]. playerSim must exist, since its label replaces %p.
     */
    public final void loadLevelStrings(int level)
    {
        String language = settings.languageCode;
        if (settings != null && language != "")
            settings.languageCode = language;
        if (language == "")
            language = "ru";
        if (!isSupportedLocale(language)) return;
        System.gc();
        try
        {
            // The old level text goes first, before the table is read again.
            clearHighTexts();
            System.gc();
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream("/" + language + ".bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            for (int index = 0; index < 448; index++)
            {
                String text = stream.readUTF();
                if (index > 227)
                {
                    texts[index] = null;
                    if (index >= LevelTables.textRanges[level - 1][0] && index <= LevelTables.textRanges[level - 1][1])
                    {
                        texts[index] = replacePlaceholders(text, playerSim.label, settings.townName);
                    }
                }
            }
            stream.close();
        }
        catch (Exception ex) { }
        System.gc();
    }

    // Fixed-point computation of value * numerator / denominator.
    private static int scaleFixed(long denominator, long numerator, int value)
    {
        // Forms numerator/denominator with 12 fractional bits, multiplies it by value in the same
        // format and shifts back by 24. With denominator 15000, numerator 7500 and value 156 the
        // ratio is 2048 (0.5) and the result 78, which is how drawRound sizes the timer bar at
        // half time.
        return (int) (((numerator << 12 << 12) / (denominator << 12)) *
                    (value << 12) >> 12 >> 12);
    }

    /**
     * Resource /<id>.bin is a list of palettes, each a count byte followed by that many RGB
     * triples; skip palettes are passed over before one is read into 0xRRGGBB ints. Returns null
     * on a read error.
     */
    private int[] readPalette(int id, int skip)
    {
        try
        {
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream("/" + id + ".bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            for (int index = 0; index < skip; index++)
                stream.skipBytes(stream.readUnsignedByte() * 3);

            int[] palette = new int[stream.readUnsignedByte()];
            for (int index = 0; index < palette.length; index++)
                palette[index] = stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 8 | stream.readUnsignedByte();

            stream.close();
            return palette;
        }
        catch (Exception ex)
        {
            System.out.println("palette error: " + skip + " " + ex);
        }
        return null;
    }

    /**
     * Palette number id from resource 74.
     */
    public final int[] getPalette(int id)
    {
        return readPalette(74, id);
    }

    /**
     * Streams one entry of a table resource into sampleData. After a 2-byte header come 3-byte
     * big-endian offsets; entry row spans from offset[row] to offset[row + 1], and the skip of
     * headerSize - (8 + row * 3) accounts for the bytes already read. For row 2 that is 2 + 6 + 3
     * + 3 = 14 bytes before skipping to the start of the data.
     */
    public static void loadTableData(int id, int row)
    {
        try
        {
            InputStream resourceAsStream = MySims.game.getClass().getResourceAsStream("/" + id + ".bin");
            DataInputStream stream;
            (stream = new DataInputStream(resourceAsStream)).readUnsignedShort();
            stream.skipBytes(row * 3);
            int headerSize = stream.readUnsignedShort() << 8 | stream.readUnsignedByte();
            sampleRemaining = (stream.readUnsignedShort() << 8 | stream.readUnsignedByte()) - headerSize;
            stream.skipBytes(headerSize - (8 + row * 3));
            sampleData = new short[sampleRemaining];
            // Bytes are stored unsigned, 0 to 255, one per short.
            for (int index = 0; index < sampleRemaining; index++)
                sampleData[index] = (short) stream.readUnsignedByte();

            sampleIndex = 0;
            // Cleared so the next resetSamples frees this data unless something marks it as
            // loaded.
            sampleLoaded = false;
            System.gc();
            return;
        }
        catch (IOException ex) { }
        return;
    }

    /**
     * No bounds check here; readSampleByte guards it with sampleRemaining.
     */
    private static int nextSample()
    {
        return sampleData[sampleIndex++];
    }

    /**
     * Returns -1 once the entry is used up.
     */
    public static int readSampleByte()
    {
        if (sampleRemaining <= 0) return -1;
        int value = nextSample();
        sampleRemaining--;
        return value;
    }

    /**
     * Big-endian 16-bit value from two bytes: 0x12 then 0x34 give 0x1234.
     */
    public static int readSampleShort()
    {
        return readSampleByte() << 8 | readSampleByte();
    }

    /**
     * Ends the current stream; the data itself is freed only when sampleLoaded is false.
     */
    public static void resetSamples()
    {
        sampleIndex = 0;
        sampleRemaining = -1;
        if (!sampleLoaded) clearSamples();
    }

    private static void clearSamples()
    {
        sampleIndex = 0;
        sampleRemaining = -1;
        sampleData = null;
        sampleLoaded = false;
        System.gc();
    }

    /**
     * MG_Impl selects static, wap or wapstatic purchase links; MG_PRODUCTS is a comma-separated
     * list of product names, of which only the three known ones are kept with their MG_BUYURI_ and
     * MG_CATURI_ properties.
     */
    private void readConfig()
    {
        staticMode = false;
        wapMode = false;
        String property;
        // A missing or unknown MG_Impl leaves both modes off.
        if ((property = midlet.getAppProperty("MG_Impl")) != null)
            if (property.equals("static"))
            {
                wapMode = false;
                staticMode = true;
            }
        else if (property.equals("wap"))
        {
            wapMode = true;
            staticMode = false;
        }
        else if (property.equals("wapstatic"))
        {
            wapMode = true;
            staticMode = true;
        }
        String products = midlet.getAppProperty("MG_PRODUCTS");
        productCount = 0;
        Vector vector = new Vector();
        if (products != null)
        {
            char[] chars = products.toCharArray();
            int start = 0;
            // Splits at commas; at the last character the index is stepped past it so the final
            // name includes that character. "TETRIS, SBBLOX" yields TETRIS and, after trimming,
            // SBBLOX.
            for (int index = 0; index < chars.length; index++)
                if (chars[index] == ',' || index + 1 == chars.length)
                {
                    if (index + 1 == chars.length) index++;
                    String product = new String(chars, start, index - start).trim();
                    start = index + 1;
                    if (isKnownProduct(product))
                    {
                        vector.addElement(product);
                        productCount++;
                    }
                }

        }
        if (productCount > 0)
        {
            productInfo = new String[productCount][];
            for (int i = 0; i < vector.size(); i++)
            {
                String product = (String) vector.elementAt(i);
                productInfo[i] = new String[3];
                productInfo[i][0] = midlet.getAppProperty("MG_BUYURI_".concat(product));
                productInfo[i][1] = midlet.getAppProperty("MG_CATURI_".concat(product));
                productInfo[i][2] = product;
                // Blank URIs count as missing.
                if (productInfo[i][0] != null && productInfo[i][0].trim().length() == 0) productInfo[i][0] = null;
                if (productInfo[i][1] != null && productInfo[i][1].trim().length() == 0) productInfo[i][1] = null;
            }

        }
        // Without purchase support one entry is taken off the shared MenuScreen.itemCount; this
        // happens once per canvas construction.
        if (!isPurchasable()) MenuScreen.itemCount--;
    }

    private static boolean isKnownProduct(String name)
    {
        if (!name.equals("TETRIS") && !name.equals("MONYHN") && !name.equals("SBBLOX"))
            return false;
        return true;
    }

    /**
     * Purchases need at least one known product and a link mode.
     */
    public final boolean isPurchasable()
    {
        if (productCount > 0 && (wapMode || staticMode)) return true;
        return false;
    }


    // Sets up the screen that is being entered.
    private void enterState(int newState) {
        // Called from run, once at start-up and after leaveState on each screen change. Held keys
        // are cleared so a key held on the previous screen does not carry over.
        heldKeys = 0;

        switch (newState) {
            case 2: {
                // Coming back from menu state 9 with a pending confirmation only clears the flag
                // and keeps the town as it is; otherwise resetLevel builds or resumes the town
                // according to resetReason.
                if (menu.confirmPending && menu.state == 9) {
                    menu.confirmPending = false;
                    break;
                }
                resetLevel(resetReason);
            }
            break;

            case 4: {
                // The menu is created once, with progress bar steps between the slow loads; later
                // visits only restore its saved soft keys.
                if (menu == null) {
                    menu = new MenuScreen(this);

                    drawProgressBar(60);
                    menu.font = new TextRenderer(49, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd0123456789%/'\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f.", 0xffffffff);

                    drawProgressBar(70);

                    menu.initIntro();

                    drawProgressBar(80);

                    // With no language from the JAD, a forced locale or the settings, the language
                    // menu opens first; otherwise the menu goes straight to state 8 with the
                    // splash played once.
                    if (languageSetting == null && forcedLocale == null && (settings.languageCode == null || settings.languageCode.length() == 0)) {
                        menu.openMenu(26, 5, 1, 0);
                        drawProgressBar(100);
                        rightSoftKey = -1;
                    } else {

                        leftSoftKey = -1;
                        rightSoftKey = -1;
                        menu.state = 8;
                        menu.introPhase = 0;
                        menu.splash.loopCount = 1;
                        drawProgressBar(100);
                    }
                } else {

                    leftSoftKey = menu.savedLeftKey;
                    rightSoftKey = menu.savedRightKey;
                }
            }

            break;
            case 6: {
                // Each minigame frees the town's images and buffer first. The game object is built
                // once and kept until leaveState drops it, so a pause through the menu resumes the
                // same game.
                offscreen = null;
                releaseResources();
                images = null;
                System.gc();

                leftSoftKey = -1;
                rightSoftKey = 6;

                if (tennisGame == null) {

                    // clearUnusedTexts (through leaveLevel) nulls slot 0, so the strings are
                    // reloaded when it is empty.
                    if (texts[0] == null) {
                        loadStrings(settings.languageCode);
                    }

                    playStateMusic(6);
                    tennisGame = new GameScene(this, 1);

                    tennisGame.loadResources();
                    tennisGame.reset();
                }

                // lastTime -1 makes run see a gap over one second and restart the game's clock at
                // the current time on the next frame.
                tennisGame.lastTime = -1L;
            }
            break;

            case 9: {
                releaseResources();
                images = null;

                leftSoftKey = -1;
                rightSoftKey = 6;

                if (danceGame == null) {

                    if (texts[0] == null) {
                        loadStrings(settings.languageCode);
                    }

                    playStateMusic(9);
                    danceGame = new GameScreen(this);

                    danceGame.init();
                }

                danceGame.lastTime = -1L;
            }
            break;

            case 10: {

                leftSoftKey = -1;
                rightSoftKey = 6;

                // Sky dive frees the town only when it builds a new game.
                if (skyDiveGame == null) {
                    releaseResources();
                    images = null;

                    if (texts[0] == null) {
                        loadStrings(settings.languageCode);
                    }

                    playStateMusic(10);
                    skyDiveGame = new GameScreen2(this);

                    skyDiveGame.loadImages();
                    skyDiveGame.setup();
                }

                skyDiveGame.lastTick = -1L;
            }
            break;

            case 8: {
                releaseResources();
                images = null;

                leftSoftKey = -1;
                rightSoftKey = 6;

                if (flightGame == null) {

                    if (texts[0] == null) {
                        loadStrings(settings.languageCode);
                    }

                    playStateMusic(8);
                    flightGame = new GameScene2(this, counter);

                    flightGame.loadAssets();
                    flightGame.reset();
                }

                flightGame.lastTime = -1L;
            }
            break;

            case 11: {
                offscreen = null;
                releaseResources();
                images = null;
                System.gc();

                leftSoftKey = -1;
                rightSoftKey = 6;

                // From the menu, fishing starts with arguments 0 and 4; a special-fish request
                // from a script uses 2 with its difficulty and fish count; otherwise 1 with the
                // difficulty set by the fishing node.
                if (fishingGame == null) {

                    if (texts[0] == null) {
                        loadStrings(settings.languageCode);
                    }

                    if (fromMinigameMenu) {
                        fishingGame = new LevelScene(this, 0, 4);
                    } else if (specialFishCount > 0) {
                        fishingGame = new LevelScene(this, 2, fishingDifficulty, specialFishCount);
                    } else {
                        fishingGame = new LevelScene(this, 1, fishingDifficulty);
                    }

                    fishingGame.load();
                    fishingGame.reset();
                }

                fishingGame.lastTime = -1L;
            }
            break;

            // Screen 14 frees the town and waits for handleInput, which raises brightness and
            // opens stats screen 28.
            case 14: {
                releaseResources();

                leftSoftKey = -1;
                rightSoftKey = -1;
                dialogState2 = 2;
            }
            break;

            default:
                break;
        }
    }

    // Tears down the screen that is being left and applies its results.
    public final void leaveState(int prevState) {
        // Runs before enterState for the new screen. Each minigame branch stops the music and
        // drops the game object; unless the game came from the menu, it rebuilds the town with
        // resetLevel(2), sets resetReason 3 so the following enterState(2) keeps that town, and
        // moves on the script that was waiting for this minigame.
        switch (prevState) {
            case 2: {
                // The pickup box survives only a switch to the menu.
                if (screenState != 4) {
                    pickupShown = false;
                }
            }
            break;

            case 4: {
                // Remember the town mode to restore later.
                savedMode = mode;

                // Music goes on when a minigame is started from the menu, from the map screen
                // (state 10), or from menu screens 8 and 9.
                if (!fromMinigameMenu && menu.state != 10 && menu.screenId != 9 && menu.screenId != 8) {
                    stopMusic();
                }
            }
            break;

            case 6: {
                stopMusic();
                tennisGame = null;

                System.gc();

                if (!fromMinigameMenu) {
                    leaveLevel(false);
                    clearHighTexts();

                    savedMode = mode;

                    resetLevel(2);

                    resetReason = 3;

                    // Finds a script stopped on opcode 31 (the tennis offer); if several match,
                    // the last one found wins. A quit game does not count.
                    int waitingScriptId = -1;

                    for (int ei = 0; ei < activeScripts.size(); ei++) {

                        int scriptId = ((Integer) activeScripts.elementAt(ei)).intValue();

                        FontData script = scripts[scriptId];

                        if (script.steps[script.stepIndex].opcode == 31 && !minigameQuit) {
                            waitingScriptId = scriptId;
                        }
                    }

                    if (waitingScriptId >= 0) {
                        // The script runs in mode 0 from the step after the offer, chaining while
                        // runScript asks to continue.
                        savedMode = 0;
                        mode = 0;

                        scripts[waitingScriptId].stepIndex++;

                        while (runScript(waitingScriptId)) ;
                    }

                    // Unless the script opened a dialog, processPending walks the hero on along
                    // the first open exit.
                    if (mode != 2) {
                        processPending();
                    }

                    // Level text range 5 belongs to this return.
                    loadLevelStrings(5);
                } else {
                    playMusic(146, true);
                }

                fromMinigameMenu = false;
            }
            break;

            case 8: {
                stopMusic();
                flightGame = null;
                System.gc();

                if (!fromMinigameMenu) {
                    leaveLevel(false);
                    clearHighTexts();

                    resetLevel(2);

                    savedMode = mode;
                    resetReason = 3;

                    for (int ei = 0; ei < activeScripts.size(); ei++) {

                        int scriptId = ((Integer) activeScripts.elementAt(ei)).intValue();

                        FontData script = scripts[scriptId];

                        // Every script waiting on opcode 32 (the flight offer) moves on, with no
                        // success check.
                        if (script.steps[script.stepIndex].opcode == 32) {
                            script.stepIndex++;

                            while (runScript(scriptId)) ;
                        }
                    }

                    processPending();

                    loadLevelStrings(8);

                    mode = 0;
                    savedMode = 0;
                } else {
                    playMusic(146, true);
                }

                fromMinigameMenu = false;
            }
            break;

            case 9: {
                stopMusic();
                int reachedLevel = danceGame.level;
                danceGame = null;

                System.gc();

                if (!fromMinigameMenu) {

                    leaveLevel(false);

                    clearHighTexts();

                    savedMode = mode;

                    resetLevel(2);

                    int waitingScriptId = -1;

                    for (int ei = 0; ei < activeScripts.size(); ei++) {
                        int scriptId = ((Integer) activeScripts.elementAt(ei)).intValue();

                        FontData script = scripts[scriptId];
                        // The dance script goes on only when the game reached level 1 or more and
                        // was not quit.
                        if (script.steps[script.stepIndex].opcode == 26 && reachedLevel >= 1 && !minigameQuit) {

                            waitingScriptId = scriptId;
                        }
                    }

                    if (waitingScriptId >= 0) {

                        scripts[waitingScriptId].stepIndex++;

                        mode = 0;

                        while (runScript(waitingScriptId)) ;

                        savedMode = mode;
                    }

                    if (mode != 2) {
                        processPending();
                    }

                    resetReason = 3;

                    loadLevelStrings(7);
                } else {

                    playMusic(146, true);
                }

                fromMinigameMenu = false;
            }
            break;

            case 10: {
                stopMusic();
                // Success means at least the tier-0 score of LevelTables.scoreTiers[3] without
                // quitting; read before the game object is dropped.
                boolean passed = skyDiveGame.score >= LevelTables.scoreTiers[3][0] && !minigameQuit;
                skyDiveGame = null;

                System.gc();

                if (!fromMinigameMenu) {

                    leaveLevel(false);
                    clearHighTexts();

                    // The sky dive always returns to the town map, tileset 48.
                    tilesetId = 48;

                    resetLevel(2);

                    mode = 0;
                    savedMode = mode;

                    resetReason = 3;

                    int waitingScriptId = -1;

                    for (int ei = 0; ei < activeScripts.size(); ei++) {
                        int scriptId = ((Integer) activeScripts.elementAt(ei)).intValue();

                        FontData script = scripts[scriptId];

                        if (script.steps[script.stepIndex].opcode == 37 && passed) {
                            waitingScriptId = scriptId;
                        }
                    }

                    if (waitingScriptId >= 0) {
                        savedMode = 0;
                        mode = 0;
                        scripts[waitingScriptId].stepIndex++;
                        while (runScript(waitingScriptId)) ;
                    }

                    processPending();

                    loadLevelStrings(12);

                } else {
                    playMusic(146, true);
                }

                fromMinigameMenu = false;
            }
            break;

            case 11: {

                stopMusic();

                // Read before fishingGame is dropped.
                boolean doSuccess = fishingGame.finished && !minigameQuit;

                settings.save();
                fishingGame = null;

                System.gc();

                if (!fromMinigameMenu) {

                    leaveLevel(false);
                    clearHighTexts();

                    resetLevel(2);

                    savedMode = mode;

                    resetReason = 3;

                    // Fish from the settings' records are brought into the counters and recipes
                    // applied before the scripts check them.
                    computeTotals();
                    applyRequirements();

                    // A special-fish request resolves a script waiting on opcode 10 or 30. On
                    // success the flags change (opcode 10 also grants achievement 11 and
                    // characterId 104) and the step after the offer opens its closing replies with
                    // pendingScript set; on failure the first choice reply shows and the step
                    // index returns to the offer so it can be offered again.
                    if (specialFishCount > 0) {
                        for (int ei = 0; ei < activeScripts.size(); ei++) {
                            FontData script = scripts[((Integer) activeScripts.elementAt(ei)).intValue()];

                            if (script.steps[script.stepIndex].opcode == 10 || script.steps[script.stepIndex].opcode == 30) {

                                mode = 0;

                                if (doSuccess && script.steps[script.stepIndex].opcode == 10) {
                                    flags[14] = false;
                                    flags[15] = true;
                                    achievements[11] = true;
                                    characterId = 104;
                                } else if (doSuccess && script.steps[script.stepIndex].opcode == 30) {
                                    flags[13] = false;
                                }

                                script.stepIndex++;

                                if (doSuccess) {
                                    openDialog(script.steps[script.stepIndex].closeReplies, script.placeId);
                                    script.stepIndex++;
                                    pendingScript = ((Integer) activeScripts.elementAt(ei)).intValue();
                                } else {
                                    openDialog(script.steps[script.stepIndex].choiceReplies[0], script.placeId);
                                    script.stepIndex--;
                                }
                            }
                        }
                    }

                    savedMode = mode;

                    // The buffer is redrawn at the restored camera before anything continues.
                    scrollMapBuffer();
                    paintMap(offscreen.getGraphics());

                    if (mode != 2) {
                        processPending();
                    }

                    loadLevelStrings(4);
                } else {
                    playMusic(146, true);
                }

                fromMinigameMenu = false;
            }
            break;

            default:
                break;
        }

        // The quit flag only applies to the minigame just left.
        minigameQuit = false;
    }

    /**
     * Opens the pause menu (menu screen 8) over the town and records when the pause began, keeping
     * an earlier time if one is already set.
     */
    private void openPauseMenu() {

        if (pausedAt == 0L) {
            pausedAt = System.currentTimeMillis();
        }

        loadResources();
        menu.openMenu(8, 6, 19, 20);
        screenState = 4;
    }


    /**
     * Dispatches this frame's key to the current screen; the right soft key is checked first to
     * leave a minigame or a round.
     */
    private void handleInput(int key, long time) {
        // -7 is the right soft key: it leaves the current screen for the menu
        if (key == -7) {
            // previousState is set right after screenState so run sees no screen change:
            // leaveState is not called and the minigame object stays alive behind menu screen 9.
            if (screenState >= 6 && screenState <= 11) {

                loadResources();
                menu.openMenu(9, 5, 19, 20);
                screenState = 4;
                previousState = screenState;

                return;
            }

            // During a social round the right soft key pauses through the pause menu, again
            // without a screen transition.
            if (mode == 1 && screenState != 4) {
                loadResources();
                openPauseMenu();
                previousState = screenState;

                return;
            }
        }

        switch (screenState) {
            case 2:
                handleStep(key, time);
                break;

            case 4:
                menu.handleKey(key, time);
                break;

            case 6:
                tennisGame.update(key, time);
                break;

            case 8:
                flightGame.update(key, heldKeys, time);
                break;

            case 9:
                danceGame.update(key, time);
                break;

            case 10:
                skyDiveGame.update(key, heldKeys, time);
                break;

            case 11:
                fishingGame.update(key, heldKeys, time);
                break;

            case 12:
                // Once the intro text has been shown for its time, the town is built for the first
                // real session.
                if (time > fadeDeadline) {

                    alpha = 255;

                    fadingOut = true;
                    // Camera centred across on the player (88 is half the 176-pixel width) and
                    // with the player 138 pixels down, clamped to the map: a player at x 50 gives
                    // scroll 0, one at x 300 with maxScrollX 200 gives 200.
                    cameraPos = new Scroller(Math.min(Math.max((playerSim.walker.posX >> 8) - 88, 0), maxScrollX) << 8, Math.min(Math.max((playerSim.walker.posY >> 8) - 138, 0), maxScrollY) << 8);
                    mapScrollX = cameraPos.posX >> 8;
                    mapScrollY = cameraPos.posY >> 8;

                    inIntro = false;
                    ferryImage = null;
                    islandSprite = null;
                    lighthouseSprite = null;
                    System.gc();

                    // loadChapters rebuilds the scripts, so the intro script's step is kept here
                    // and written back after startGame.
                    int step = scripts[introScript].stepIndex;

                    playerSim.release();
                    leaveLevel(false);
                    tileImage = null;

                    releaseResources();

                    clearHighTexts();

                    loadChapters();

                    // Chapter 0 moves past the intro script.
                    chapters[0].nextScript++;
                    entryMode = 1;
                    entryTargetId = 0;

                    startGame();

                    // The player starts on the node of type 1.
                    ItemGroup firstPlace = findLocationById(1);

                    playerSim.walker = new Scroller(firstPlace.x << 8, firstPlace.y << 8);
                    currentNode = firstPlace;
                    computePaths();

                    scripts[introScript].stepIndex = step;
                    scripts[introScript].placeId = 1;

                    loadSprites();
                    // back the state that releaseResources saved and dropped (quest queue, achievements, ...), as the warps do
                    loadGame();
                    drawSplash();

                    standingStill = true;
                    chosenDirection = -1;

                    loadLevelStrings(1);

                    // Both are set to 2 so run does not call enterState(2), whose resetLevel would
                    // redo this setup.
                    screenState = 2;
                    previousState = 2;
                    resetReason = 3;
                    runScript(introScript);
                    return;
                }
                break;
            case 14:
                // Each frame of screen 14 brightens by 50 and opens stats screen 28 in the menu.
                brightness = Math.min(brightness + 50, 255);
                screenState = 4;
                menu.openStatsScreen(28);
                break;

            default:
                break;
        }
    }


    /**
     * Paints the current screen into the off-screen buffer, then the soft-key labels and one fade
     * step.
     */
    private void paintState(Graphics g) {
        switch (screenState) {
            case 2:
                paintScene(g);
                break;

            case 4:
                menu.paint(g);
                break;

            case 6:
                tennisGame.render(g);
                break;

            case 8:
                flightGame.render(g);
                break;

            case 9:
                danceGame.paint(g);
                break;

            case 10:
                skyDiveGame.paint(g);
                break;

            case 11:
                fishingGame.paint(g);
                break;

            case 12:
                g.setColor(0);

                g.fillRect(0, 0, 176, 208);

                font.drawText(g, texts[51], 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                break;

            default:
                break;
        }

        if (screenState != 12) {
            drawIndicators(g);
        }

        // Fades move 50 per frame: a fade-out from 255 reaches 0 after six frames (205, 155, 105,
        // 55, 5, 0), and a fade-in reaches 255 after six as well.
        if (fadingOut && alpha > 0) {

            alpha = Math.max(alpha - 50, 0);

            if (alpha == 0) {
                fadingOut = false;
            }
        } else if (fadingIn && alpha < 255) {

            alpha = Math.min(alpha + 50, 255);

            if (alpha == 255) {

                fadingIn = false;

                // The font may have been dropped while the town loaded; it is needed by the intro
                // text screen.
                if (font == null) {
                    font = new TextRenderer(49, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd0123456789%/'\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f.", 0xffffffff);
                }

                // the splash text stays for three seconds
                screenState = 12;
                fadeDeadline = System.currentTimeMillis() + 3000L;
            }
        }
    }

    // Game loop / paint
    public final void run() {
        // Thread body. The first start builds the screen buffer, fonts and footer with progress
        // steps and enters the menu; each frame then handles input, applies a screen change,
        // paints, and sleeps so the frame lasts at least 20 ms. A restart after showNotify skips
        // the setup because font is already set.
        try {
            Thread.yield();
            Thread.sleep(20L);
        } catch (Exception _ex) { }
        // font is still null only when the one-time setup has not run.
        if(font == null) {
            screenImage = Image.createImage(176, 208);
            graphics = screenImage.getGraphics();
            drawProgressBar(0);
            font = new TextRenderer(49, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd0123456789%/'\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f.", -1);
            drawProgressBar(10);
            bigFont = font;
            smallFont = new TextRenderer(95, 18, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.!\"?(),-=@\u00a9_';:\u21220123456789/#\u00e2\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u00f4", 1);
            drawProgressBar(20);
            labelFont = new TextRenderer(smallFont.font, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.!\"?(),-=@\u00a9_';:\u21220123456789/#\u00e2\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u00f4", 1);
            drawProgressBar(30);
            // The label font shares smallFont's glyph data but gets a recoloured image with
            // palette 99.
            labelFont.font.image = loadPaletteImage(95, getPalette(99));
            drawProgressBar(40);
            footerPanel = new GlyphSheet(96, 19);
            drawProgressBar(50);
            screenState = 4;
            previousState = screenState;
            enterState(screenState);
        }
        // Cleared so the loop runs; showNotify starts a new thread after a suspend.
        super.suspended = false;
        while(ready)  {
            // A suspend ends this thread and clears the MIDlet's reference so showNotify knows to
            // start a new one.
            if(super.suspended) {
                ((MySims)midlet).thread = null;
                return;
            }
            // Toggling full-screen mode once restores the canvas after a URL was opened.
            if(urlOpened) {
                urlOpened = false;
                setFullScreenMode(false);
                serviceRepaints();
                setFullScreenMode(true);
                serviceRepaints();
            }
            if(justResumed) {
                heldKeys = 0;
                actionKey = 0;
                justResumed = false;
            }
            long frameStart = System.currentTimeMillis();
            // For fishing, tennis, sky dive and flight, a gap over one second (first frame, a
            // pause, the -1 start value) restarts the game's clock at now instead of being passed
            // on as one long step.
            if(screenState == 11) {
                if(frameStart - fishingGame.lastTime > 1000L)
                    fishingGame.lastTime = frameStart;
            } else
            if(screenState == 6) {
                if(frameStart - tennisGame.lastTime > 1000L)
                    tennisGame.lastTime = frameStart;
            } else
            if(screenState == 10) {
                if(frameStart - skyDiveGame.lastTick > 1000L)
                    skyDiveGame.lastTick = frameStart;
            } else
            if(screenState == 8)
                if(frameStart - flightGame.lastTime > 1000L)
                    flightGame.lastTime = frameStart;
            // actionKey was filled by keyPressed on the event thread since the last frame.
            handleInput(actionKey, frameStart);
            // The leave hook of the old screen runs before the enter hook of the new one, both
            // before painting.
            if(screenState != previousState) {
                leaveState(previousState);
                enterState(screenState);
            }
            previousState = screenState;
            // Keys are consumed once per frame.
            actionKey = 0;
            lastKey = 0;
            if(!super.suspended)  {
                paintState(graphics);
                repaint();
                serviceRepaints();
            }
            // keep each frame at least 20 ms long
            if(System.currentTimeMillis() - frameStart < 20) {
                try {
                    Thread.sleep(20 - (System.currentTimeMillis() - frameStart));
                }
                catch(Exception _ex) { }
            }
        }
        // Reached only when ready becomes false.
        stopTrack();
        midlet.notifyDestroyed();
    }

    /**
     * Copies the off-screen buffer to the display. The transform cache is emptied here once it
     * holds more than 30 entries, except while drawSplash is drawing. Without a buffer the
     * display's Graphics is kept in graphics for the painters.
     */
    public final void paint(Graphics screenGraphics) {
        try {
            Thread.sleep(10L);
            Thread.yield();
        }
        catch(Exception _ex) { }
        if(cacheCount > 30 && !drawingSplash)
            clearImageCache();
        if(screenImage != null)
            screenGraphics.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        else
            graphics = screenGraphics;
        if(hidden) {
            drawLoadingScreen(screenGraphics);
            return;
        }
    }

    /**
     * Soft-key labels from footerPanel; label numbers below 5 get three stacked discs behind them
     * as a round button.
     */
    private void drawIndicators(Graphics screenGraphics) {
        if(leftSoftKey > -1) {
            if(leftSoftKey < 5) {
                screenGraphics.setColor(3621447);
                screenGraphics.fillArc(10, 183, 23, 23, 0, 360);
                screenGraphics.setColor(1591824);
                screenGraphics.fillArc(8, 181, 23, 23, 0, 360);
                screenGraphics.setColor(3261985);
                screenGraphics.fillArc(9, 182, 21, 21, 0, 360);
            }
            footerPanel.draw(screenGraphics, 0, 208, leftSoftKey, 0, Graphics.BOTTOM | Graphics.LEFT);
        }
        if(rightSoftKey > -1) {
            if(rightSoftKey < 5) {
                screenGraphics.setColor(3621447);
                screenGraphics.fillArc(144, 183, 23, 23, 0, 360);
                screenGraphics.setColor(1591824);
                screenGraphics.fillArc(142, 181, 23, 23, 0, 360);
                screenGraphics.setColor(3261985);
                screenGraphics.fillArc(143, 182, 21, 21, 0, 360);
            }
            footerPanel.draw(screenGraphics, 176, 208, rightSoftKey, 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws one frame of the loading animation, with text 70 above it, during long loads. It
     * returns at once without a buffer, while suspended, without a splash animation, or when less
     * than 350 ms passed since the last frame, so the many calls spread through the loaders cost
     * little.
     */
    public final void drawSplash() {
        drawingSplash = true;
        if(screenImage == null) {
            drawingSplash = false;
            return;
        }
        if(lastSplashTick > System.currentTimeMillis() - 350L || super.suspended) {
            drawingSplash = false;
            return;
        }
        if(splash == null) {
            drawingSplash = false;
            return;
        }
        try {
            Thread.yield();
            Thread.sleep(20L);
        }
        catch(Exception _ex) { }
        lastSplashTick = System.currentTimeMillis();
        // Forces sequence 1 at 200 ms per frame.
        splash.update(System.currentTimeMillis());
        if(splash.sequence != 1) {
            splash.setSequence(1);
        }
        splash.interval = 200;
        splash.mode = 2;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        splash.paint(graphics, 88, 104, splash.frame, splash.sequence, Graphics.VCENTER | Graphics.HCENTER);
        smallFont.drawText(graphics, texts[70], 88, 104 - (splash.height >> 1), Graphics.BOTTOM | Graphics.HCENTER);
        repaint();
        try {
            Thread.sleep(20L);
        }
        catch(Exception _ex) { }
        drawingSplash = false;
    }

    /**
     * Replaces %p by the player name and %t by the town name, each time from the first '%'. It
     * stops at a '%' followed by anything else, at %t while the town name is empty, and at a '%'
     * in last position. "Hi %p of %t" with Ann and Elm gives "Hi Ann of Elm"; with an empty town
     * it gives "Hi Ann of %t".
     */
    private static String replacePlaceholders(String textLine, String playerName, String townName) {
        for(int i = textLine.indexOf('%'); i >= 0 && i < textLine.length() - 1; i = textLine.indexOf('%')) {
            char ac[] = textLine.toCharArray();
            if(ac[i + 1] == 'p') {
                textLine = textLine.substring(0, i) + playerName + textLine.substring(i + 2);
            } else
            if(ac[i + 1] == 't' && townName.compareTo("") != 0)
                textLine = textLine.substring(0, i) + townName + textLine.substring(i + 2);
            else
                break;
        }
        return textLine;
    }

    /**
     * The same replacement applied in place to every loaded text.
     */
    private void replaceInAllTexts(String playerName, String townName) {
        for(int i = 0; i < 448; i++)
            if(texts[i] != null) {
                for(int j = texts[i].indexOf('%');
                    j >= 0 && j < texts[i].length() - 1;
                    j = texts[i].indexOf('%')) {
                    char ac[] = texts[i].toCharArray();
                    if(ac[j + 1] == 'p') {
                        texts[i] = texts[i].substring(0, j) + playerName
                                + texts[i].substring(j + 2);
                        continue;
                    }
                    if(ac[j + 1] != 't' || townName.compareTo("") == 0)
                        break;
                    texts[i] = texts[i].substring(0, j) + townName
                            + texts[i].substring(j + 2);
                }
            }
    }

    // Input handling
    public final void keyPressed(int rawKey) {
        // Records a key for the next frame: actionKey gets the game action, or the raw code when
        // there is none, and heldKeys gains the key's bit. A press while hidden only resumes, and
        // presses closer than 250 ms apart are dropped.
        if(hidden) {
            hidden = false;
            showNotify();
            return;
        }
        if(nextKeyTime > System.currentTimeMillis())
            return;
        nextKeyTime = System.currentTimeMillis() + 250L;
        // Soft keys (-6, -7) and -10 keep their raw code instead of a game action, which may
        // differ per device.
        if (rawKey != -6 && rawKey != -7 && 
              rawKey != -10)
                 actionKey = getGameAction(rawKey);
        // Raw code as fallback, such as digit keys without a game action; right after a resume it
        // is not used.
        if (actionKey == 0 && !justResumed) 
            actionKey = rawKey;
       // Bits: UP 2, DOWN 4, LEFT 8, RIGHT 16, FIRE 32, digits 0 to 9 from 0x80 to 0x10000, left
       // soft 0x20000, right soft 0x40000, star 0x80000, pound 0x100000. Digits the device maps to
       // a game action set the action's bit instead.
       switch (actionKey)
        {
        case -7:
            heldKeys |= 0x40000;
            break;

        case -6:
            heldKeys |= 0x20000;
            break;

        case UP:
            heldKeys |= 2;
            break;

        case LEFT:
            heldKeys |= 8;
            break;

        case RIGHT:
            heldKeys |= 0x10;
            break;

        case DOWN:
            heldKeys |= 4;
            break;

        case FIRE:
            heldKeys |= 0x20;
            break;

        case KEY_POUND:
            heldKeys |= 0x100000;
            break;

        case KEY_STAR:
            heldKeys |= 0x80000;
            break;

        case KEY_NUM0:
            heldKeys |= 0x80;
            break;

        case KEY_NUM1:
            heldKeys |= 0x100;
            break;

        case KEY_NUM2:
            heldKeys |= 0x200;
            break;

        case KEY_NUM3:
            heldKeys |= 0x400;
            break;

        case KEY_NUM4:
            heldKeys |= 0x800;
            break;

        case KEY_NUM5:
            heldKeys |= 0x1000;
            break;

        case KEY_NUM6:
            heldKeys |= 0x2000;
            break;

        case KEY_NUM7:
            heldKeys |= 0x4000;
            break;

        case KEY_NUM8:
            heldKeys |= 0x8000;
            break;

        case KEY_NUM9:
            heldKeys |= 0x10000;
            break;

        default:
            break;
        }
        lastKey = rawKey;
    }

    /**
     * Clears the bit keyPressed set, mapping the code through getGameAction with the raw code as
     * fallback, without the debounce.
     */
    public final void keyReleased(int rawKey) {
        int action;
        if((action = getGameAction(rawKey)) == 0)
            action = rawKey;
        switch(action)  {
        case -7:
            clearKeyBit(262144);
            break;

        case -6:
            clearKeyBit(131072);
            break;

        case UP:
            clearKeyBit(2);
            break;

        case LEFT:
            clearKeyBit(8);
            break;

        case RIGHT:
            clearKeyBit(16);
            break;

        case DOWN:
            clearKeyBit(4);
            break;

        case FIRE:
            clearKeyBit(32);
            break;

        case KEY_POUND:
            clearKeyBit(0x100000);
            break;

        case KEY_STAR:
            clearKeyBit(0x80000);
            break;

        case KEY_NUM0:
            clearKeyBit(128);
            break;

        case KEY_NUM1:
            clearKeyBit(256);
            break;

        case KEY_NUM2:
            clearKeyBit(512);
            break;

        case KEY_NUM3:
            clearKeyBit(1024);
            break;

        case KEY_NUM4:
            clearKeyBit(2048);
            break;

        case KEY_NUM5:
            clearKeyBit(4096);
            break;

        case KEY_NUM6:
            clearKeyBit(8192);
            break;

        case KEY_NUM7:
            clearKeyBit(16384);
            break;

        case KEY_NUM8:
            clearKeyBit(32768);
            break;

        case KEY_NUM9:
            clearKeyBit(65536);
            break;
        default:
            break;
        }
    }

    private void clearKeyBit(int keyBit) {
        if((heldKeys & keyBit) != 0)
            heldKeys &= ~keyBit;
    }

    /**
     * Called when the canvas loses the display: sound is switched off in the settings, progress is
     * saved in the town, in menu states 9 and 10 or on menu screen 8, and the canvas is marked
     * suspended so run ends its thread. A pause during a round records its start in pauseTime.
     * Nothing beyond the sound step happens when already suspended or just resumed.
     */
    public final void hideNotify() {
        hidden = true;
        releasePlayer();
        settings.soundMode = 0;
        if(super.suspended || justResumed)
            return;
        if(chapters != null
                && (screenState == 2 || screenState == 4
                        && (menu.state == 10 || menu.state == 9)
                        || menu.screenId == 8))
            saveGame();
        super.suspended = true;
        // The buffer is dropped to save memory; showNotify creates a new one.
        screenImage = null;
        if(screenState < 6 || screenState > 11)
            if(mode == 1) {
                pauseTime = System.currentTimeMillis();
                return;
            }
    }

    /**
     * Returns while hidden; keyPressed clears hidden and calls it again. After a 1 s wait it
     * restores the buffer and display, starts the game thread again if it ended, sends minigames
     * to menu screen 9, and opens the pause menu for a round paused while hidden.
     */
    public final void showNotify() {
        if(hidden)  {
            return;
        }
        else  {
            heldKeys = 0;
            try {
                Thread.yield();
                Thread.sleep(1000L);
            } catch(Exception _ex) { }
            heldKeys = 0;
            if(super.suspended) {
                MySims.display = Display.getDisplay(midlet);
                if(screenImage == null)
                    screenImage = Image.createImage(176, 208);
                graphics = screenImage.getGraphics();
                display.setCurrent(this);
                super.suspended = false;
                justResumed = true;
                if(((MySims)midlet).thread == null) {
                    ((MySims)midlet).thread = new Thread(this);
                    ((MySims)midlet).thread.start();
                }
                if(screenState >= 6 && screenState <= 11) {
                    if(menu.logo == null)
                        loadResources();
                    menu.openMenu(9, 5, 19, 20);
                    screenState = 4;
                    previousState = screenState;
                } else
                if(mode == 1 && screenState != 4)
                    if(pausedAt != 0L) {
                        return;
                    } else {
                        pausedAt = pauseTime;
                        openPauseMenu();
                        previousState = screenState;
                    }
            }
           super.suspended = false;
            justResumed = true;
        }
    }

    // Play / sound
    public final void playMusic(int musicTrack, boolean loopForever) {
        // Music plays only with a sound mode above 0, which hideNotify resets.
        if(settings.soundMode > 0) {
            playTrack(musicTrack, loopForever);
        }
    }

    public final void resumeMusic() {
        if(settings.soundMode > 0) {
            resumeTrack();
        }
    }

    private void playMusicIfIdle(int musicTrack) {
        if(settings.soundMode > 0) {
            playIfIdle(musicTrack);
        }
    }

    public final void stopMusic() {
        stopTrack();
    }

    public final void vibrateIfEnabled(int durationMs) {
        if(settings.vibrationOn)
        MidiCanvas.vibrate(durationMs);
    }

    /**
     * Each minigame has its own track; fishing stops the current one first.
     */
    public final void playStateMusic(int minigameState) {
        switch(minigameState)  {
        case 6: 
            playMusic(148, true);
            break;

        case 8: 
            playMusic(147, true);
            break;

        case 9: 
            playMusic(143, true);
            break;

        case 10: 
            playMusic(141, true);
            break;

        case 11: 
            stopMusic();
            playMusicIfIdle(179);
            break;
        }
    }

    /**
     * Reads from data at dataPos, which loadObjects fills; any non-zero byte is true.
     */
    private boolean readBoolean() {
        return readDataByte() != 0;
    }

    private byte readDataByte() {
        return data[dataPos++];
    }

    // reads a big-endian 16-bit value and advances the read position
    private short readShort() {
        // Bytes are made unsigned before combining: 0x01 and 0xFF give 0x01FF (511); a first byte
        // of 0x80 or more gives a negative short after the cast.
        short value = (short)((data[dataPos] < 0 ? data[dataPos] + 256 : data[dataPos]) << 8 | (data[dataPos + 1] < 0 ? data[dataPos + 1] + 256 : data[dataPos + 1]) << 0);
        dataPos += 2;
        return value;
    }

    /**
     * Builds or resumes the town for screen 2 by reason: 0 starts a new game with the intro, 1
     * reloads the save and places the player on node 36, 2 reloads the save and re-enters at the
     * default node, 3 keeps everything loaded and only restores mode, resuming a script deferred
     * by the map screen. Afterwards every reason sets the soft keys and the idle and HUD timers
     * and shifts deadlines by any pause.
     */
    private void resetLevel(int reason) {
        menu.mapOnly = false;
        firstRun = false;
        menu.popupIndex = -1;
        cutsceneActive = false;
        menu.setBackground(82);
        arrowsShown = false;
        pendingScreen = -1;
        xpPending = 0;
        bufferB = new Scroller(0, 0);
        panTarget = -1;
        fromMinigameMenu = false;
        levelingUp = false;
        // Reasons 0 and 1 start a session: caches and strings are rebuilt, a gate left half-open
        // is marked in its flag (38 for gate 56, 39 for 57), and the node stack and town tileset
        // are reset.
        if (reason == 0 || reason == 1) {
            clearImageCache();
            loadStrings(settings.languageCode);
            if (gateOpening) {
                flags[38 + activeDoorId - 56] = true;
            }
            activeDoorId = 0;
            gateOpening = false;
            noticePending = false;
            pendingScript = -1;
            inGame = true;
            nodeStack = new Stack();
            tilesetId = 48;
            loadAreaSize();
        }
        if (reason == 0) {
            menu.mapOnly = true;
            firstRun = true;
            scriptAfterMap = -1;
        } else {
            // The other reasons fill %p and %t into the loaded texts.
            replaceInAllTexts(playerSim.label, settings.townName);
        }
        if (reason != 3) {
            mode = 0;
            loadChapters();
            drawSplash();
            roundPlace = -1;
            // Reload from the save, or for a new game reset the state, apply flag group 0 and
            // write the first save.
            if (reason != 0) {
                leaveLevel(false);
                loadGame();
            } else {
                resetState();
                setFlagGroup(0);
                saveGame();
            }
            // A dialog still queued brings back the mode saved before leaving.
            if (messageLines != null) {
                mode = savedMode;
            }
            drawSplash();
            if (reason == 2) {
                entryMode = 1;
                entryTargetId = 0;
                startGame();
            } else if (reason == 1) {
                entryMode = 1;
                entryTargetId = 0;
                startGame();
                // The player is placed on node 36, the camera centred there, the buffer redrawn
                // and the exits computed from that node.
                ItemGroup node = findLocationById(36);
                playerSim.walker = new Scroller(node.x << 8, node.y << 8);
                // Center the camera on the player, clamped to the map bounds
                this.cameraPos = new Scroller(Math.min(Math.max((playerSim.walker.posX >> 8) - 88, 0), maxScrollX) << 8,
                        Math.min(Math.max((playerSim.walker.posY >> 8) - 138, 0), maxScrollY) << 8);
                mapScrollX = this.cameraPos.posX >> 8;
                mapScrollY = this.cameraPos.posY >> 8;
                scrollMapBuffer();
                paintMap(offscreen.getGraphics());
                currentNode = node;
                computePaths();
            }
            if (reason != 0) {
                loadSprites();
                drawSplash();
                standingStill = true;
                chosenDirection = -1;
                // Chapter 0 is hidden once the town is entered outside the intro.
                chapters[0].isHidden = true;
            } else {
                // New game: the intro scene is loaded (water tile, ferry, island and lighthouse),
                // the town name gets its default text 46, the first script of chapter 0 starts at
                // place 1, and the intro text stays for 3 s.
                levelOpened = true;
                counters = new int[itemRecipes.length + 12];
                replaceInAllTexts(playerSim.label, "");
                this.tileImage = loadPaletteImage(157, getPalette(105));
                ferryImage = loadImage(122);
                islandSprite = new GlyphSheet(153, 42);
                lighthouseSprite = new GlyphSheet(154, 43);
                islandSprite.delayMs = 250;
                lighthouseSprite.delayMs = 250;
                rightSoftKey = -1;
                leftSoftKey = -1;
                playerSim.loadSprites(this);
                playerSim.headSprite.setSequence(0);
                settings.townName = texts[46];
                doneHotspots = new Vector();
                alpha = 255;
                fadingOut = true;
                inIntro = true;
                introScript = chapters[0].scriptIds[chapters[0].nextScript];
                chapters[0].nextScript++;
                scripts[introScript].placeId = 1;
                loadLevelStrings(1);
                runScript(introScript);
                // maxScrollY << 8 puts the camera on the bottom edge of the map in 8.8 fixed
                // point.
                this.cameraPos = new Scroller(0, maxScrollY << 8);
                mapScrollX = this.cameraPos.posX >> 8;
                mapScrollY = this.cameraPos.posY >> 8;
                fadeDeadline = System.currentTimeMillis() + 3000L;
            }
            if (reason == 1 || reason == 0) {
                playMusic(144, false);
            }
        } else {
            mode = savedMode;
            // Returning from the map screen resumes the script that opened it (see deferScript and
            // opcode 35).
            if (menu.state == 10 && scriptAfterMap >= 0) {
                while (runScript(scriptAfterMap)) {}
                scriptAfterMap = -1;
            }
        }
        if (screenState == 13 && tutorialStep == 0) {
            startTutorial();
        }
        // Soft keys: only the right one during a level-up, map (5) and menu (6) outside rounds and
        // dialogs, no left key while a gate opens.
        if (levelUpPhase > 0) {
            leftSoftKey = -1;
            rightSoftKey = 6;
        } else if (mode != 1 && mode != 2) {
            leftSoftKey = 5;
            rightSoftKey = 6;
        }
        if (gateOpening) {
            leftSoftKey = -1;
        }
        // Idle animation after 7 s, a HUD blink reference 3 s ahead, and the HUD slid back in.
        nextIdleTime = System.currentTimeMillis() + 7000L;
        hudFlashTime = System.currentTimeMillis() + 3000L;
        starFlash = false;
        hudSlide.moveWithSpeed(0, 0, 0, 700);
        // Shift running timers by the time spent paused
        if (pausedAt != 0L) {
            // A 4000 ms pause moves each deadline 4000 ms later, so the pickup box, notice and
            // round keep the time they had left.
            long pausedFor = System.currentTimeMillis() - pausedAt;
            pickupDeadline += pausedFor;
            noticeDeadline += pausedFor;
            roundDeadline += pausedFor;
            pausedAt = 0L;
        }
        heldKeys = 0;
    }

    // Tutorial step 0 on screen 13 (MenuScreen's New game puts the step back to 0): the game help
    // (t130) goes into the message box ahead of any lines already queued, and the step moves on
    // so it is shown once. Mode 2 keeps the soft keys hidden (see the end of resetLevel).
    private void startTutorial() {
        int title = messageTitle;
        short[] queued = messageLines;
        short[] lines = new short[queued == null ? 1 : queued.length + 1];
        lines[0] = 130;
        for (int i = 1; i < lines.length; i++) {
            lines[i] = queued[i - 1];
        }
        openDialog(lines, 0);
        if (queued != null) {
            messageTitle = title;
        }
        tutorialStep++;
    }

    /**
     * Loads the town HUD, marker and round sheets, calling drawSplash between loads to keep the
     * loading animation moving.
     */
    public final void loadSprites() {
        System.gc();
        symbolSprite = new GlyphSheet(81, 7);
        hudStrip = loadImage(113);
        sprites = new GlyphSheet[6];
        // Slot index uses resource 50 + index with sheet 1 + index; the six slots match exit
        // actions 4 to 9.
        for (int index = 0; index < 6; index++) {
            if (index != 9 || tilesetId == 186) {
                sprites[index] = new GlyphSheet(50 + index, 1 + index);
            }
        }
        drawSplash();
        answerKeySprite = new GlyphSheet(98, 20);
        thoughtSprite = new GlyphSheet(97, 37);
        // The thought bubble starts on its last frame and plays in mode 1.
        thoughtSprite.delayMs = 150;
        thoughtSprite.mode = 1;
        thoughtSprite.frame = thoughtSprite.endFrame;
        drawSplash();
        bannerImage = loadImage(79);
        clockImage = loadImage(80);
        drawSplash();
        starSprite = new GlyphSheet(111, 23);
        xpBarSprite = new GlyphSheet(112, 24);
        drawSplash();
        levelUpStarSprite = new GlyphSheet(150, 39);
        starBurstSprite = new GlyphSheet(129, 35);
        levelUpStarSprite.delayMs = 250;
        starBurstSprite.delayMs = 250;
        drawSplash();
        drawSplash();
        cursorArrow = loadImage(172);
    }

    /**
     * Loads the tile strip image with the palette, then the map file: three header bytes, column
     * and row counts, and two big-endian bytes per cell. Failures are printed and leave mapCells
     * null.
     */
    private void loadMap(int imageId, int mapId, int[] palette) {
        mapCells = null;
        background = null;
        System.gc();
        drawSplash();
        background = loadPaletteImage(imageId, palette);
        drawSplash();
        try {
            InputStream resourceAsStream = midlet.getClass()
                    .getResourceAsStream("/" + mapId + ".bin");
            // The three header bytes are skipped.
            DataInputStream stream;
            (stream = new DataInputStream(resourceAsStream)).readByte();
            stream.readByte();
            stream.readByte();
            mapCols = stream.readShort();
            mapRows = stream.readShort();
            background.getWidth();
            byte[] mapBytes = new byte[mapCols * mapRows * 2];
            stream.readFully(mapBytes);
            resourceAsStream.close();
            int offset = 0;
            mapCells = new short[mapCols * mapRows];
            for (int index = 0; index < mapCells.length; index++) {
                mapCells[index] = (short) ((mapBytes[offset] >= 0 ? mapBytes[offset] : 256 + mapBytes[offset]) << 8
                        | (mapBytes[offset + 1] >= 0 ? mapBytes[offset + 1] : 256 + mapBytes[offset + 1]) << 0);
                offset += 2;
            }
            drawSplash();
            // A 40x30 map gives 320 - 176 = 144 and 240 - 208 = 32; a map smaller than the screen
            // gives 0.
            maxScrollX = Math.max(mapCols * 8 - 176, 0);
            maxScrollY = Math.max(mapRows * 8 - 208, 0);
            return;
        } catch (Exception ex) {
            System.out.println("loadMap " + ex);
            return;
        }
    }

    /**
     * Reads only the column and row counts from resource 81, the map of tileset 186.
     */
    private void loadAreaSize() {
        try {
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream("/81.bin");
            DataInputStream stream;
            (stream = new DataInputStream(resourceAsStream)).readByte();
            stream.readByte();
            stream.readByte();
            areaCols = stream.readShort();
            areaRows = stream.readShort();
            resourceAsStream.close();
            return;
        } catch (IOException ex) {
            System.out.println("loadAreaSize: " + ex);
            return;
        }
    }

    /**
     * Keeps the off-screen map buffer in step with the scroll: it computes the visible tile window
     * and, when the scroll changed, shifts the buffer's pixels with copyArea and redraws only the
     * tiles the shift uncovered.
     */
    private void scrollMapBuffer() {
        // A map narrower or shorter than the screen is centred.
        int offsetX = 176 > mapCols * 8 ? 176 - mapCols * 8 >> 1 : 0;
        int offsetY = 208 > mapRows * 8 ? 208 - mapRows * 8 >> 1 : 0;
        // A scroll of 13 puts the first tile at -5.
        this.tileOffsetX = -mapScrollX % 8 + offsetX;
        tileOffsetY = -mapScrollY % 8 + offsetY;
        // 22 columns and 26 rows fill 176x208; a partly shown first tile needs one more.
        endTileX = (mapScrollX >> 3) + 22;
        endTileY = (mapScrollY >> 3) + 26;
        if (this.tileOffsetX != 0) {
            endTileX++;
        }
        if (tileOffsetY != 0) {
            endTileY++;
        }
        if (endTileX > mapCols) {
            endTileX = mapCols;
        }
        if (endTileY > mapRows) {
            endTileY = mapRows;
        }
        if (mapScrollX != drawnScrollX || mapScrollY != drawnScrollY) {
            // Pixels move by the scroll difference: scrolling 8 right gives dx -8, copying x 8 to
            // 175 onto x 0.
            int dx = drawnScrollX - mapScrollX;
            int dy = drawnScrollY - mapScrollY;
            Graphics mapGraphics;
            (mapGraphics = offscreen.getGraphics()).setClip(0, 0, 176, 208);
            // Shift the already drawn part of the buffer, then redraw only the uncovered tiles
            int srcX = 0;
            int srcY = 0;
            int dstX = dx;
            int dstY = dy;
            if (dx < 0) {
                srcX = -dx;
                dstX = 0;
            }
            if (dy < 0) {
                srcY = -dy;
                dstY = 0;
            }
            int copyWidth = Math.max(176 - srcX - dstX, 0);
            int copyHeight = Math.min(Math.max(208 - srcY - dstY, 0), 208 - dstY - 1);
            if (srcX < 176 && srcY < 208 && copyWidth >= 0 && copyHeight >= 0) {
                mapGraphics.copyArea(srcX, srcY, copyWidth, copyHeight, dstX, dstY, Graphics.TOP | Graphics.LEFT);
            }
            // Tiles outside the kept rectangle are repainted; with dx -8 keepRight is 160, so only
            // the column at x 168 is redrawn.
            int keepLeft = 0;
            int keepRight = 168;
            int keepTop = 0;
            int keepBottom = 200;
            if (dx > 0) {
                keepLeft = dx;
            } else {
                keepRight = 168 + dx;
            }
            if (dy > 0) {
                keepTop = dy;
            } else {
                keepBottom = 200 + dy;
            }
            int drawX = this.tileOffsetX;
            int drawY = tileOffsetY;
            int row = mapScrollY >> 3;
            while (row < endTileY) {
                int col = mapScrollX >> 3;
                while (col < endTileX) {
                    if (drawX < keepLeft || drawX > keepRight || drawY < keepTop || drawY > keepBottom) {
                        short cell;
                        // The tile's row in the strip is tile * 8; the top three bits select the
                        // transform for drawImageRegion.
                        int tile = (cell = mapCells[row * mapCols + col]) & 0x1fff;
                        drawImageRegion(mapGraphics, background, 0, tile * 8, 8, 8, (cell & 0xe000) >> 13, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                    col++;
                    drawX += 8;
                }
                row++;
                drawX = this.tileOffsetX;
                drawY += 8;
            }
            // The buffer now shows this scroll position.
            drawnScrollX = mapScrollX;
            drawnScrollY = mapScrollY;
        }
    }

    /**
     * Full redraw of the visible tile window, clipping each tile to its 8x8 cell; used after jumps
     * where a shift would not help. The clip is reset to the whole screen at the end.
     */
    public final void paintMap(Graphics graphics) {
        int drawX = this.tileOffsetX;
        int drawY = tileOffsetY;
        for (int row = mapScrollY >> 3; row < endTileY; row++) {
            for (int col = mapScrollX >> 3; col < endTileX; col++) {
                short cell;
                int tile = (cell = mapCells[row * mapCols + col]) & 0x1fff;
                int transform = (cell & 0xe000) >> 13;
                graphics.setClip(drawX, drawY, 8, 8);
                drawImageRegion(graphics, background, 0, tile * 8, 8, 8, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                drawX += 8;
            }
            drawX = this.tileOffsetX;
            drawY += 8;
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Reads a node file: a section count, section 0 with walk paths, and further sections of dig
     * spots. Path end points become the nodes in entities, matched by equal coordinates or
     * created; failures are printed.
     */
    private void loadNodes(int id) {
        try {
            InputStream resourceAsStream = midlet.getClass()
                    .getResourceAsStream("/" + id + ".bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            entities = new Vector();
            digSpots = new Vector();
            short sectionCount = stream.readByte();
            for (int section = 0; section < sectionCount; section++) {
                if (section == 0) {
                    // Paths: each path links the nodes at its first and last point
                    drawSplash();
                    short pathCount;
                    // Counts are stored as unsigned bytes, up to 255.
                    if ((pathCount = stream.readByte()) < 0) {
                        pathCount = (short) (256 + pathCount);
                    }
                    paths = new short[pathCount][][];
                    for (int path = 0; path < pathCount; path++) {
                        drawSplash();
                        byte pointCount = stream.readByte();
                        paths[path] = new short[pointCount][];
                        for (int point = 0; point < pointCount; point++) {
                            paths[path][point] = new short[3];
                            paths[path][point][0] = stream.readShort();
                            paths[path][point][1] = stream.readShort();
                            byte value = stream.readByte();
                            paths[path][point][2] = value < 0 ? (short) (256 + value) : value;
                        }
                        // A non-zero type on an end point sets that node's type; the last path
                        // touching the node wins.
                        short[] first = paths[path][0];
                        short[] last = paths[path][paths[path].length - 1];
                        int startIndex = -1;
                        int endIndex = -1;
                        ItemGroup endNode = null;
                        ItemGroup startNode = null;
                        for (int index = 0; index < entities.size(); index++) {
                            ItemGroup node;
                            if ((node = (ItemGroup) entities.elementAt(index)).x == first[0] && node.y == first[1]) {
                                startIndex = index;
                                startNode = node;
                                if (first[2] != 0) {
                                    startNode.nodeType = first[2];
                                }
                            }
                            if (node.x == last[0] && node.y == last[1]) {
                                endIndex = index;
                                endNode = node;
                                if (last[2] != 0) {
                                    endNode.nodeType = last[2];
                                }
                            }
                        }
                        if (startIndex == -1) {
                            startNode = new ItemGroup(first[0], first[1], first[2]);
                            entities.addElement(startNode);
                            startIndex = entities.size() - 1;
                        }
                        if (endIndex == -1) {
                            endNode = new ItemGroup(last[0], last[1], last[2]);
                            entities.addElement(endNode);
                            endIndex = entities.size() - 1;
                        }
                        // Links store the other node as index + 1, positive at the start node
                        // (walk forward) and negative at the end node (walk backward); the +1
                        // keeps index 0 signed. A path 3 from node 0 to node 5 gives node 0 {0, 3,
                        // 6} and node 5 {0, 3, -1}.
                        startNode.pathLinks.addElement(new short[]{(short) section, (short) path, (short) (endIndex + 1)});
                        endNode.pathLinks.addElement(new short[]{(short) section, (short) path, (short) -(startIndex + 1)});
                    }
                } else {
                    short groupCount;
                    if ((groupCount = stream.readByte()) < 0) {
                        groupCount = (short) (256 + groupCount);
                    }
                    // On the second map (file 82) the dig spots are also copied into areaDigSpots
                    // the first time, for saving.
                    boolean collectStart = id == 82 && areaDigSpots.size() == 0;
                    for (int group = 0; group < groupCount; group++) {
                        byte pointCount = stream.readByte();
                        for (int point = 0; point < pointCount; point++) {
                            ItemGroup node;
                            (node = new ItemGroup()).x = stream.readShort();
                            node.y = stream.readShort();
                            node.nodeType = stream.readByte();
                            // Unsigned type, 0 to 255.
                            node.nodeType = node.nodeType < 0 ? 256 + node.nodeType : node.nodeType;
                            if (collectStart) {
                                areaDigSpots.addElement(node);
                            }
                            digSpots.addElement(node);
                        }
                    }
                }
            }
            return;
        } catch (Exception ex) {
            System.out.println("loadNodes: " + ex);
            return;
        }
    }

    /**
     * Reads resource 76: chapters with their script lists, scripts with steps, choices and
     * requirements, skipped tables, item recipes and flag groups. Stored text numbers are offset
     * by 147, the first script text slot. An exception leaves the arrays as far as they were read.
     */
    public final void loadChapters() {
        drawSplash();
        try {
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream("/76.bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // First byte: number of chapters.
            chapters = new Settings[stream.readByte()];
            for (int index = 0; index < chapters.length; index++) {
                drawSplash();
                Settings chapter;
                (chapter = new Settings()).nameText = (short) (147 + stream.readShort());
                chapter.scriptIds = new byte[stream.readByte()];
                for (int q = 0; q < chapter.scriptIds.length; q++) {
                    chapter.scriptIds[q] = (byte) stream.readShort();
                }
                chapters[index] = chapter;
            }
            // Chapters 0 and 1 start visible; saves and scripts reveal the others.
            chapters[1].isHidden = false;
            chapters[0].isHidden = false;
            bonusEnabled = false;
            byte questCount = stream.readByte();
            scripts = new FontData[questCount];
            for (int qi = 0; qi < questCount; qi++) {
                drawSplash();
                scripts[qi] = new FontData();
                // The reward item is stored plus one, so 0 in the file means no reward (-1).
                scripts[qi].rewardItem = (byte) (stream.readByte() - 1);
                scripts[qi].noteText = (short) (147 + stream.readShort());
                byte taskCount;
                if ((taskCount = stream.readByte()) > 0) {
                    scripts[qi].steps = new Glyph[taskCount];
                    for (int ti = 0; ti < taskCount; ti++) {
                        drawSplash();
                        scripts[qi].steps[ti] = new Glyph();
                        scripts[qi].steps[ti].opcode = stream.readByte();
                        // start text: the line the place says while this step is pending (runScript: chapters[].placeLine)
                        scripts[qi].steps[ti].startText = (short) (147 + stream.readShort());
                        // end text: kept, no reader
                        scripts[qi].steps[ti].endText = (short) (147 + stream.readShort());
                        scripts[qi].steps[ti].argument = stream.readByte();
                        // 1 = run the next step right away (runScript's `flag`)
                        scripts[qi].steps[ti].goOn = stream.readByte() == 1;
                        byte hintCount;
                        if ((hintCount = stream.readByte()) > 0) {
                            scripts[qi].steps[ti].sayLines = new short[hintCount];
                            for (int hi = 0; hi < hintCount; hi++) {
                                scripts[qi].steps[ti].sayLines[hi] = (short) (147 + stream.readShort());
                            }
                        }
                        scripts[qi].steps[ti].choiceCount = stream.readByte();
                        if (scripts[qi].steps[ti].choiceCount > 0) {
                            scripts[qi].steps[ti].choiceTexts = new short[scripts[qi].steps[ti].choiceCount];
                            scripts[qi].steps[ti].choiceReplies = new short[scripts[qi].steps[ti].choiceCount][];
                            for (int ci = 0; ci < scripts[qi].steps[ti].choiceCount; ci++) {
                                scripts[qi].steps[ti].choiceTexts[ci] = (short) (147 + stream.readShort());
                                scripts[qi].steps[ti].choiceReplies[ci] = new short[stream.readByte()];
                                for (int ri = 0; ri < scripts[qi].steps[ti].choiceReplies[ci].length; ri++) {
                                    scripts[qi].steps[ti].choiceReplies[ci][ri] = (short) (147 + stream.readShort());
                                }
                            }
                            // closing choice: entry 0 of the choice menu, it moves the script on (runScript opcode 1)
                            scripts[qi].steps[ti].closeText = (short) (147 + stream.readShort());
                            scripts[qi].steps[ti].closeReplies = new short[stream.readByte()];
                            for (int ri = 0; ri < scripts[qi].steps[ti].closeReplies.length; ri++) {
                                scripts[qi].steps[ti].closeReplies[ri] = (short) (147 + stream.readShort());
                            }
                        }
                    }
                }
                byte rewardCount;
                if ((rewardCount = stream.readByte()) > 0) {
                    scripts[qi].requirements = new byte[rewardCount];
                    for (int ri = 0; ri < scripts[qi].requirements.length; ri++) {
                        scripts[qi].requirements[ri] = stream.readByte();
                    }
                }
            }
            // Skip tables that are not used
            for (int table = 0; table < 3; table++) {
                byte entryCount = stream.readByte();
                for (int entry = 0; entry < entryCount; entry++) {
                    stream.readShort();
                }
            }
            byte skipCount = stream.readByte();
            for (int entry = 0; entry < skipCount; entry++) {
                stream.readShort();
            }
            byte skipCount2 = stream.readByte();
            for (int entry = 0; entry < skipCount2; entry++) {
                stream.readShort();
            }
            // itemRecipes[i] lists (counter index, amount) pairs; a pair count of 0 leaves it
            // null.
            itemRecipes = new byte[stream.readByte()][][];
            itemTextIds = new short[itemRecipes.length];
            for (int index = 0; index < itemRecipes.length; index++) {
                drawSplash();
                itemTextIds[index] = (short) (147 + stream.readShort());
                byte pairCount;
                if ((pairCount = stream.readByte()) > 0) {
                    itemRecipes[index] = new byte[pairCount][];
                    for (int pair = 0; pair < itemRecipes[index].length; pair++) {
                        itemRecipes[index][pair] = new byte[2];
                        itemRecipes[index][pair][0] = stream.readByte();
                        itemRecipes[index][pair][1] = stream.readByte();
                    }
                }
            }
            byte listCount = stream.readByte();
            flagsToSet = new byte[listCount][];
            flagsToClear = new byte[listCount][];
            for (int index = 0; index < listCount; index++) {
                drawSplash();
                byte requirementCount = stream.readByte();
                flagsToSet[index] = new byte[requirementCount];
                for (int entry = 0; entry < requirementCount; entry++) {
                    flagsToSet[index][entry] = stream.readByte();
                }
                byte rewardCount = stream.readByte();
                flagsToClear[index] = new byte[rewardCount];
                for (int entry = 0; entry < rewardCount; entry++) {
                    flagsToClear[index][entry] = stream.readByte();
                }
            }
            // Sized once here; loadGame recreates the array.
            if (counters == null) {
                counters = new int[itemRecipes.length + 12];
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // Read an object descriptor file for this level from the JAR.
    private void loadObjects(int objectFileId) {
        // Each record is 18 bytes: x, y, depth y and image index as shorts, a skipped short and
        // byte, kind, flipped, object type, a skipped byte, flat flag and animation speed. Images
        // are loaded once per index into images, sized 204 plus the file's first byte.
        int topDoorIndex = -1;
        try {
            this.drawSplash();
            InputStream resource = this.midlet.getClass().getResourceAsStream("/" + objectFileId + ".bin");
            DataInputStream input  = new DataInputStream(resource);
            byte  variantIndex = input.readByte();
            short count        = input.readShort();
            this.data = new byte[count * 18];
            this.dataPos = 0;
            input.readFully(this.data);
            resource.close();
            System.gc();
            if (this.images == null) {
                this.images = new Image[204 + variantIndex];
            }
            this.actors = new AnimState[count];
            Animation sharedAnimation = null;
            // The current level's town hall image is loaded up front on the town map.
            if (this.tilesetId == 48) {
                int res = LevelTables.townHallImages[this.currentLevel];
                this.images[res] = this.loadImage(res);
            }
            for (int i = 0; i < count; i++) {
                this.drawSplash();
                AnimState obj = new AnimState();
                obj.originX = this.readShort();
                obj.originY = this.readShort();
                obj.depthY = this.readShort();
                obj.imageIndex  = this.readShort();
                this.readShort();
                this.readDataByte();
                byte   kind     = this.readDataByte();
                boolean flipped = this.readDataByte() != 0;
                obj.objectType = this.readDataByte();
                this.readDataByte();
                obj.isFlat = this.readBoolean();
                short animSpeed = this.readShort();
                // Tracks the type-11 object with the smallest y.
                if (obj.objectType == 11 && (topDoorIndex < 0 || obj.originY < this.actors[topDoorIndex].originY)) {
                    topDoorIndex = i;
                }
                // Loading is skipped for types 81 to 86 whose flag (type - 75) is off, images 21
                // to 24, image 43 in a new game, image 44 outside one, image 46 (the splash) and
                // images already loaded.
                if ((obj.objectType < 81 || obj.objectType > 86 || this.flags[obj.objectType - 75])
                        && (obj.imageIndex < 21 || obj.imageIndex > 24)
                        && (!this.firstRun || obj.imageIndex != 43)
                        && obj.imageIndex != 46 && this.images[obj.imageIndex] == null
                        && (obj.imageIndex != 44 || this.firstRun)) {
                    this.images[obj.imageIndex] = this.loadImage(obj.imageIndex);
                }
                // Collectibles (61 to 69), coin spots (70) and, after the first run, type 1 start
                // disabled; prepareLevel and loadGame switch the saved ones back on.
                if (obj.objectType == 70 || (obj.objectType >= 61 && obj.objectType <= 69) || (!this.firstRun && obj.objectType == 1)) {
                    obj.enabled = false;
                }
                // Kind 1 is animated and gets an Animation; image 46 copies the splash animation
                // instead.
                if (kind == 1 && (obj.imageIndex == 46 || this.images[obj.imageIndex] != null)) {
                    if (obj.imageIndex == 37) {
                        // Objects of image 37 come in pairs: the second copies the first one's animation.
                        if (sharedAnimation == null) {
                            sharedAnimation = new Animation(this.images[obj.imageIndex], obj.imageIndex);
                            obj.sprite = sharedAnimation;
                        } else {
                            obj.sprite = sharedAnimation.copy(sharedAnimation.image);
                            sharedAnimation = null;
                        }
                    } else {
                        obj.sprite = (obj.imageIndex == 46) ? this.splash.copy(this.splash.image) : new Animation(this.images[obj.imageIndex], obj.imageIndex);
                    }
                    // Type 11 starts on sequence 1.
                    if (obj.objectType == 11) {
                        obj.sprite.setSequence(1);
                    }
                    // Bounding box from the sprite size, used for culling in paintActors.
                    obj.bottomY = (short)(obj.originY + obj.sprite.height);
                    obj.rightX = (short)(obj.originX + obj.sprite.width);
                    // Flipped objects are drawn in mode 3, others in mode 2.
                    if (flipped) {
                        obj.sprite.mode = 3;
                    } else {
                        obj.sprite.mode = 2;
                    }
                    obj.sprite.interval = animSpeed;
                } else if (this.images[obj.imageIndex] != null) {
                    // Static objects take their box from the image.
                    obj.bottomY = (short)(obj.originY + this.images[obj.imageIndex].getHeight());
                    obj.rightX = (short)(obj.originX + this.images[obj.imageIndex].getWidth());
                    if (obj.objectType == 11) {
                        obj.sprite.setSequence(1);
                    }
                }
                this.actors[i] = obj;
            }
            // Disable the top-most object of type 11.
            if (!this.gateFigurePresent && topDoorIndex >= 0) {
                this.actors[topDoorIndex].enabled = false;
            }
        } catch (Exception e) {
            System.out.println("loadObjects: " + e);
        }
        // The record buffer is only needed while loading.
        this.data = null;
        System.gc();
    }

    // Build the scene, load resources and place the player.
    private void enterLevel(int tilesetId, int mapFileId, int objectFileId, int nodeFileId, int[] tilePalette, int entryMode, int targetId) {
        // Entry mode 0 remembers the current node to return to; mode 1 returns to the node on top
        // of nodeStack; otherwise targetId picks the first node of that type, falling back to the
        // first node.
        if (entryMode == 0) {
            this.nodeStack.push(this.currentNode);
        }
        this.alpha     = 255;
        this.fadingOut = true;
        this.tilesetId = tilesetId;
        this.tileMapId   = mapFileId;
        this.gameOver  = false;
        this.background = null;
        this.mapCells   = null;
        this.actors     = null;
        this.images     = null;
        this.paths   = null;
        this.badgeImage = null;
        this.offscreen  = null;
        System.gc();
        // Load order: map, nodes, a first prepareLevel for the visitor slots, objects, then a
        // second prepareLevel once actors exist.
        this.loadMap(tilesetId, mapFileId, tilePalette);
        this.entities = new Vector();
        this.loadNodes(nodeFileId);
        this.prepareLevel();
        this.loadObjects(objectFileId);
        if (this.offscreen == null) {
            this.offscreen = Image.createImage(176, 208);
        }
        this.drawSplash();
        if (entryMode == 1 && !this.nodeStack.empty()) {
            this.currentNode = (ItemGroup)this.nodeStack.pop();
        } else if (targetId != 0) {
            this.currentNode = this.findLocationById(targetId);
            if (this.currentNode == null) {
                this.currentNode = (ItemGroup)this.entities.elementAt(0);
            }
        } else {
            this.currentNode = (ItemGroup)this.entities.elementAt(0);
        }
        this.computePaths();
        this.playerSim.walker = new Scroller(this.currentNode.x << 8, this.currentNode.y << 8);
        this.drawSplash();
        this.mapScrollY = 0;
        this.mapScrollX    = 0;
        this.bufferB = new Scroller(0, 0);
        // Camera centred on the player as elsewhere (88 across, 138 down) and clamped to the map.
        this.cameraPos = new Scroller(Math.min(Math.max((this.playerSim.walker.posX >> 8) - 88, 0), this.maxScrollX) << 8, Math.min(Math.max((this.playerSim.walker.posY >> 8) - 138, 0), this.maxScrollY) << 8);
        this.mapScrollX    = this.cameraPos.posX >> 8;
        this.mapScrollY = this.cameraPos.posY >> 8;
        this.drawSplash();
        // The buffer is cleared to black so the area around a small map stays black.
        Graphics g = this.offscreen.getGraphics();
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // paintMap then redraws every visible tile of the new map.
        this.scrollMapBuffer();
        this.paintMap(this.offscreen.getGraphics());
        this.prepareLevel();
    }

    // Per-level setup that the loaders leave undone. Runs after loadNodes (no actors yet) and again
    // once loadObjects has built the actors.
    // 1. The other Sims of the roster are the visitors of the type-10 places: a type-10 node gets the
    //    index of its visitor in visitorSims (-1 = nobody there, classifyExit then blocks the way), and
    //    paintMessage titles the dialog there with that Sim's name.
    // 2. loadObjects creates every collectible (61-69) and coin spot (70) switched off; switch on again
    //    the collectibles still to pick up (hotspotLists) and the coins already found (doneHotspots),
    //    as loadGame does for the level it loads into.
    public void prepareLevel() {
        // visitorSims is built once and kept until resetState or releaseResources clears it; two
        // passes size the array first. With five active slots including the player, four visitors
        // fill the first four type-10 nodes and a fifth type-10 node gets -1.
        if (this.visitorSims == null) {
            int visitors = 0;
            for (int i = 0; i < this.settings.slots.length; i++) {
                if (this.settings.slots[i].active && this.settings.slots[i] != this.playerSim) {
                    visitors++;
                }
            }
            this.visitorSims = new CharacterView[visitors];
            visitors = 0;
            for (int i = 0; i < this.settings.slots.length; i++) {
                if (this.settings.slots[i].active && this.settings.slots[i] != this.playerSim) {
                    this.visitorSims[visitors++] = this.settings.slots[i];
                }
            }
        }
        int visitor = 0;
        for (int i = 0; i < this.entities.size(); i++) {
            ItemGroup node = (ItemGroup)this.entities.elementAt(i);
            if (node.nodeType == 10) {
                node.visitorIndex = visitor < this.visitorSims.length ? visitor : -1;
                visitor++;
            }
        }
        if (this.actors == null) {
            return;
        }
        for (int i = 0; i < this.actors.length; i++) {
            AnimState actor = this.actors[i];
            Vector spots = null;
            if (actor.objectType == 70) {
                spots = this.doneHotspots;
            } else if (actor.objectType >= 61 && actor.objectType <= 69) {
                spots = this.hotspotLists[actor.objectType - 61];
            }
            if (spots == null) {
                continue;
            }
            for (int j = 0; j < spots.size(); j++) {
                int[] pos = (int[])spots.elementAt(j);
                if (pos[0] == actor.originX && pos[1] == actor.originY) {
                    actor.enabled = true;
                    break;
                }
            }
        }
    }

    // Assign each exit link of the current location to one of four direction slots.
    public final void computePaths() {
        // Slots are 0 left, 1 up, 2 right, 3 down by the dominant axis of the offset to the link's
        // other end; ties go vertical. In each slot the farthest link wins, and a link that
        // classifyExit blocks clears the slot and resets its distance to 0, so any later link that
        // way can take it. Open links at -20 and -40 to the left leave the -40 link in slot 0.
        int[] offsets = new int[4];
        int i;
        for (i = 0; i < this.exitLinks.length; i++) {
            this.exitLinks[i] = -1;
            this.exitActions[0][i] = -1;
            this.exitActions[1][i] = -1;
            offsets[i] = 0;
        }
        for (i = 0; i < this.currentNode.pathLinks.size(); i++) {
            short[] exitEntry = (short[])this.currentNode.pathLinks.elementAt(i);
            ItemGroup exitItem = (ItemGroup)this.entities.elementAt(Math.abs(exitEntry[2]) - 1);
            int exitDx = exitItem.x - this.currentNode.x;
            int exitDy = exitItem.y - this.currentNode.y;
            this.iconPopFrame  = 0;
            this.iconPopTime = System.currentTimeMillis() + 100L;
            if (Math.abs(exitDx) > Math.abs(exitDy)) {
                if (exitDx < offsets[0]) {
                    offsets[0] = exitDx;
                    this.exitLinks[0] = i;
                    if (this.classifyExit(0, exitItem) >= 0) {
                        offsets[0] = 0;
                    }
                } else if (exitDx > offsets[2]) {
                    offsets[2] = exitDx;
                    this.exitLinks[2] = i;
                    if (this.classifyExit(2, exitItem) >= 0) {
                        offsets[2] = 0;
                    }
                }
            } else if (exitDy < offsets[1]) {
                offsets[1] = exitDy;
                this.exitLinks[1] = i;
                if (this.classifyExit(1, exitItem) >= 0) {
                    offsets[1] = 0;
                }
            } else if (exitDy > offsets[3]) {
                offsets[3] = exitDy;
                this.exitLinks[3] = i;
                if (this.classifyExit(3, exitItem) >= 0) {
                    offsets[3] = 0;
                }
            }
        }
    }

    // Map the hero direction to a sprite sequence.
    private int directionToFrame() {
        int frameSequence = 0;
        switch (this.playerSim.walker.direction) {
            case 0: frameSequence = 3; break;
            case 1: frameSequence = 4; break;
            case 2: frameSequence = 5; break;
            case 3: frameSequence = 6; break;
            case 5:
            case 4: frameSequence = 5; break;
            case 6:
            case 7: frameSequence = 3; break;
        }
        return frameSequence;
    }

    // Classify one exit link; returns 0 when the link is blocked and its slot cleared, -1 otherwise.
    private int classifyExit(int dir, ItemGroup exitItem) {
        int outcome = -1;
        if (exitItem.nodeType >= 56 && exitItem.nodeType <= 60 && !this.gatesOpen[exitItem.nodeType - 56]) {
            if (this.chapters[10].isHidden) {
                this.exitLinks[dir] = -1;
                outcome = 0;
            } else if ((exitItem.nodeType == 56 || exitItem.nodeType == 57) && this.counters[12] > 0) {
                this.exitActions[0][dir] = 9;
            } else {
                this.exitLinks[dir] = -1;
                outcome = 0;
            }
        } else if ((exitItem.nodeType == 51 || exitItem.nodeType == 52 || exitItem.nodeType == 53) && this.counters[29] > 0) {
            this.exitActions[0][dir] = 5;
        } else if (exitItem.nodeType == 36) {
            this.exitActions[0][dir] = 8;
        } else if (exitItem.nodeType >= 1 && exitItem.nodeType < 14) {
            if (exitItem.nodeType - 1 < this.chapters.length && !this.chapters[exitItem.nodeType - 1].isHidden || exitItem.nodeType == 10) {
                if (exitItem.nodeType - 1 < this.chapters.length && this.chapters[exitItem.nodeType - 1].flipped && !this.gameOver) {
                    this.exitActions[0][dir] = 8;
                } else if (exitItem.nodeType == 10 && exitItem.visitorIndex < 0) {
                    this.exitLinks[dir] = -1;
                    outcome = 0;
                } else {
                    this.exitActions[0][dir] = 4;
                }
            }
        } else if (exitItem.nodeType >= 61 && exitItem.nodeType <= 69) {
            int index;
            if ((index = this.findNearestActor(new Scroller(exitItem.x << 8, exitItem.y << 8), exitItem.nodeType)) >= 0) {
                AnimState actor = this.actors[index];
                int num = exitItem.nodeType - 61;
                if (!actor.enabled || this.availableCounts[num] <= 0 || this.availableCounts[num] <= this.collectedCounts[num]) {
                    this.exitLinks[dir] = -1;
                    outcome = 0;
                } else {
                    this.exitActions[0][dir] = 7;
                }
            } else {
                this.exitLinks[dir] = -1;
                outcome = 0;
            }
        } else if (exitItem.nodeType == 70) {
            if (!this.actors[this.findNearestActor(new Scroller(exitItem.x << 8, exitItem.y << 8), exitItem.nodeType)].enabled && this.coinTotal > 0 && this.coinTotal > this.coinsFound) {
                this.exitActions[0][dir] = 6;
            } else {
                this.exitLinks[dir] = -1;
                outcome = 0;
            }
        }
        if (this.exitActions[0][dir] >= 4 && this.exitActions[0][dir] != 8) {
            this.exitActions[1][dir] = this.findNearestActor(new Scroller(exitItem.x << 8, exitItem.y << 8), exitItem.nodeType);
        }
        return outcome;
    }

    // Pick the next direction from the pressed keys or the first usable exit.
    private void chooseMove(int keyInput, boolean allowAutoStart) {
        if (this.mode != 0) {
            return;
        }
        int walkAction = 0;
        boolean showScene  = false;
        if (!this.isDigging) {
            if ((this.heldKeys & 2) != 0) {
                this.chosenDirection = 1;
                walkAction = UP;
            } else if ((this.heldKeys & 4) != 0) {
                this.chosenDirection = 3;
                walkAction = DOWN;
            } else if ((this.heldKeys & 8) != 0) {
                this.chosenDirection = 0;
                walkAction = LEFT;
            } else if ((this.heldKeys & 16) != 0) {
                this.chosenDirection = 2;
                walkAction = RIGHT;
            } else if (this.actionKey == FIRE) {
                int i;
                for (i = 0; i < this.exitLinks.length; i++) {
                    if (this.exitActions[0][i] >= 4) {
                        this.chosenDirection = i;
                        break;
                    }
                }
            }
            if (this.chosenDirection >= 0 && this.chosenDirection < this.exitActions[0].length) {
                if (this.exitActions[0][this.chosenDirection] == 4) {
                    showScene = true;
                }
            }
        }
        if (this.cutsceneActive || this.gateOpening) {
            this.chosenDirection = -1;
        }
        if (!this.isDigging && this.chosenDirection != -1 && this.exitLinks[this.chosenDirection] != -1 && keyInput > 0 && this.xp < 100) {
            this.walkKey = walkAction;
            if (allowAutoStart || (this.settings.arrowMode != 1 && !this.arrowsShown)) {
                this.startMove(this.chosenDirection);
            } else {
                this.turnedBack = false;
            }
        } else if (!this.isDigging) {
            this.chosenDirection = -1;
            this.playerSim.headSprite.interval = 500;
            this.playerSim.headSprite.setSequence(1);
            if (!allowAutoStart) {
                switch (this.actionKey) {
                    case 0:
                        break;
                    case UP:
                        this.arrowsShown = true;
                        break;
                    case LEFT:
                        this.arrowsShown = true;
                        break;
                    case 3:
                        break;
                    case 4:
                        break;
                    case RIGHT:
                        this.arrowsShown = true;
                        break;
                    case DOWN:
                        this.arrowsShown = true;
                        break;
                    case 7:
                        break;
                    case FIRE:
                        break;
                }
                if (this.arrowsShown) {
                    this.iconPopFrame  = 0;
                    this.iconPopTime = System.currentTimeMillis() + 100L;
                }
            }
        }
        if (showScene) {
            this.cutsceneActive = true;
        }
    }

    // Kick off the hero movement for one slot.
    private void startMove(int dir) {
        int exitIndex;
        if ((exitIndex = this.exitLinks[dir]) != -1) {
            short[] exitEntry = (short[])this.currentNode.pathLinks.elementAt(exitIndex);
            this.walkLink = exitIndex;
            this.pathPoint = 0;
            this.currentPath = this.paths[exitEntry[1]];
            if (exitEntry[2] > 0) {
                this.pathReversed = false;
                this.pathPoint = 1;
            } else {
                this.pathReversed = true;
                this.pathPoint = this.currentPath.length - 2;
            }
            switch (this.chosenDirection) {
                case 0:
                    this.bufferB.moveWithSpeed(-29, 0, 0, 500);
                    break;
                case 1:
                    this.bufferB.moveWithSpeed(0, -34, 0, 500);
                    break;
                case 2:
                    this.bufferB.moveWithSpeed(29, 0, 0, 500);
                    break;
                case 3:
                    this.bufferB.moveWithSpeed(0, 52, 0, 500);
                    break;
            }
            this.arrowsShown = false;
            this.chosenDirection = -1;
            this.standingStill = false;
            this.stepPath();
        }
    }

    // Move through one waypoint of the active path.
    private void stepPath() {
        if (this.standingStill) {
            return;
        }
        if (!this.pathReversed) {
            if (!this.playerSim.walker.moving && this.pathPoint < this.currentPath.length) {
                this.playerSim.walker.moveWithSpeed(this.currentPath[this.pathPoint][0], this.currentPath[this.pathPoint][1], 0, 2100);
                if (this.playerSim.headSprite.sequence < 3 || this.playerSim.headSprite.sequence > 6) {
                    this.playerSim.headSprite.setSequence(this.directionToFrame());
                    this.playerSim.headSprite.frame = 0;
                }
                this.pathPoint++;
            }
        } else if (!this.playerSim.walker.moving && this.pathPoint >= 0) {
            this.playerSim.walker.moveWithSpeed(this.currentPath[this.pathPoint][0], this.currentPath[this.pathPoint][1], 0, 2100);
            if (this.playerSim.headSprite.sequence < 3 || this.playerSim.headSprite.sequence > 6) {
                this.playerSim.headSprite.setSequence(this.directionToFrame());
                this.playerSim.headSprite.frame = 0;
            }
            this.pathPoint--;
        }
        if (!this.standingStill && !this.playerSim.walker.moving) {
            this.cutsceneActive = false;
            this.standingStill = true;
            this.arrowsShown = false;
            if (!this.turnedBack) {
                short[] exitEntry = (short[])this.currentNode.pathLinks.elementAt(this.walkLink);
                this.currentNode = (ItemGroup)this.entities.elementAt(Math.abs(exitEntry[2]) - 1);
                this.computePaths();
                this.handleKeyPress(this.currentNode.nodeType);
            } else {
                this.handleKeyPress(this.currentNode.nodeType);
                this.iconPopFrame  = 0;
                this.iconPopTime = System.currentTimeMillis() + 100L;
            }
            this.turnedBack = false;
        }
    }

    private void handleKeyPress(int locationType)
    {
        int i;
        if (locationType > 0 && !this.inIntro)
        {
            if (locationType == 36)
            {
                this.savedMode = this.mode;
                this.screenState = 4;
                this.menu.state     = 6;
                this.menu.subState = -1;
                this.menu.editedCharacter = this.playerSim;
                this.menu.saveLookState();
                this.inGame = true;
                this.offscreen = null;
                releaseResources();
                if (this.texts[50] == null)
                {
                    loadStrings(this.settings.languageCode);
                }
                this.menu.font = new TextRenderer(49, 0,
                        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd0123456789%/'\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f.",
                        -1);
                this.menu.loadCharacterSprites();
                this.menu.selectEditorArea(6, false);
                return;
            }
            else if ((locationType == 56 || locationType == 57) && !this.gatesOpen[locationType - 56])
            {
                this.cutsceneActive = true;
                this.activeDoorId = locationType;
                this.gateOpening = true;
                int index            = findNearestActor(this.playerSim.walker, 11);
                AnimState    doorActor   = this.actors[index];
                doorActor.sprite = this.gateAnimation;
                this.leftSoftKey     = -1;
                doorActor.sprite.mode     = 2;
                this.gateAnimation.repeatCount = 2;
                doorActor.sprite.position = new Scroller(doorActor.originX << 8, doorActor.originY << 8);
                doorActor.sprite.position.moveWithSpeed(this.currentNode.x, this.currentNode.y, 0, 1500);
                return;
            }
            else if (locationType == 118)
            {
                if (this.doubleScore && this.counters[39] > 0 && this.counters[57] <= 0 && this.counters[55] <= 0)
                {
                    this.counters[57] = 1;
                    startMessageTimer();
                    this.pickupItem = LevelTables.itemSlots[45];
                    applyRequirements();
                    return;
                }
                else if (this.counters[16] > 0 || this.currentLevel == 7)
                {
                    if (this.currentLevel < 7)
                    {
                        this.playerSim.headSprite.setSequence(9);
                        this.counters[16]--;
                        this.flags[101 + this.currentLevel - 75] = true;
                        if (this.currentLevel > 1 && this.currentLevel <= 6)
                        {
                            this.flags[108 + this.currentLevel - 2 - 75] = true;
                        }
                        this.currentLevel++;
                        if (LevelTables.townHallImages[this.currentLevel] != LevelTables.townHallImages[this.currentLevel - 1])
                        {
                            leaveLevel(false);
                            this.tilesetId       = 48;
                            this.tileMapId  = 48;
                            releaseResources();
                            loadChapters();
                            this.entryMode  = 1;
                            this.entryTargetId      = 0;
                            startGame();
                            loadSprites();
                            loadGame();
                        }
                        if (this.currentLevel == 7)
                        {
                            this.achievements[6] = true;
                            this.cutsceneActive  = true;
                            this.fireworksPending   = true;
                            this.noticeDeadline = System.currentTimeMillis() + 5000L;
                            this.noticeText = 0x84;
                            this.leftSoftKey = -1;
                            this.rightSoftKey = -1;
                            return;
                        }
                    }
                    else if (this.currentLevel >= 7)
                    {
                        this.leftSoftKey = -1;
                        this.rightSoftKey = -1;
                        this.choiceKind = 5;
                        this.cursorIndex = 0;
                        this.choiceTexts = new short[]{103, 104};
                        this.mode = 6;
                        return;
                    }
                    return;
                }
            }
            else
            {
                if (locationType == 119 || locationType == 120 || locationType == 121)
                {
                    int target = 0;
                    switch (locationType)
                    {
                        case 119:
                            target = 122;
                            break;
                        case 120:
                            target = 123;
                            break;
                        case 121:
                            target = 124;
                            break;
                        default:
                            break;
                    }
                    this.tilesetId      = 186;
                    this.tileMapId = 81;
                    this.currentNode     = null;
                    releaseResources();
                    loadChapters();
                    this.entryMode = 2;
                    this.entryTargetId     = target;
                    startGame();
                    loadSprites();
                    loadGame();
                    return;
                }
                else if (locationType == 124 || locationType == 122 || locationType == 123)
                {
                    int target = 0;
                    switch (locationType)
                    {
                        case 122:
                            target = 119;
                            break;
                        case 123:
                            target = 120;
                            break;
                        case 124:
                            target = 121;
                            break;
                        default:
                            break;
                    }
                    this.tilesetId       = 48;
                    this.tileMapId  = 48;
                    this.currentNode      = null;
                    releaseResources();
                    loadChapters();
                    this.entryMode  = 2;
                    this.entryTargetId      = target;
                    startGame();
                    loadSprites();
                    loadGame();
                    return;
                }
                else if (locationType == 52 && this.counters[29] > 0)
                {
                    this.screenState = 11;
                    this.specialFishCount    = -1;
                    this.fishingDifficulty      = 1;
                    return;
                }
                else if (locationType == 51 && this.counters[29] > 0)
                {
                    this.screenState = 11;
                    this.specialFishCount    = -1;
                    this.fishingDifficulty      = 0;
                    return;
                }
                else if (locationType == 53 && this.counters[29] > 0)
                {
                    this.screenState = 11;
                    this.specialFishCount    = -1;
                    if (this.characterId == 103)
                    {
                        this.fishingDifficulty = 2;
                        return;
                    }
                    else
                    {
                        this.fishingDifficulty = 3;
                        return;
                    }
                }
                else if (locationType >= 21 && locationType < 36)
                {
                    return;
                }
                else
                {
                    int nearestIndex = -1;
                    int mdistance = Integer.MAX_VALUE;
                    int index;
                    if ((index = findNearestActor(this.playerSim.walker, locationType)) >= 0)
                    {
                        AnimState nearActor           = this.actors[index];
                        if (nearActor.objectType != locationType)
                        {
                            return;
                        }
                        if (locationType >= 14)
                        {
                            if (locationType == 70 || locationType >= 61 && locationType <= 69)
                            {
                                int dist = Math.abs(this.playerSim.walker.distanceMetric(nearActor.originX + (this.images[nearActor.imageIndex].getWidth() >> 1) << 8, nearActor.originY + (this.images[nearActor.imageIndex].getHeight() >> 1) << 8));
                                if (dist < mdistance)
                                {
                                    nearestIndex = index;
                                }
                            }
                        }
                        else
                        {
                            if (locationType != 10 && locationType <= this.chapters.length && this.chapters[locationType - 1].isHidden)
                            {
                                return;
                            }
                            this.activeItem = nearActor.sprite;
                            if (this.activeItem == null)
                            {
                                this.bubbleX = nearActor.originX + this.images[nearActor.imageIndex].getWidth();
                                this.bubbleY = nearActor.originY;
                            }
                            else
                            {
                                this.bubbleX = nearActor.originX + (this.activeItem.width >> 1);
                                this.bubbleY = nearActor.originY;
                            }
                            this.leftSoftKey     = -1;
                            this.rightSoftKey = -1;
                            this.choiceKind = 0;
                            this.cursorIndex = 0;
                            Vector choiceIds          = new Vector();
                            int choiceCount  = 0;
                            this.leaveChoice = -1;
                            this.minigameChoice   = -1;
                            this.talkChoice = 0;
                            choiceIds.addElement(new Integer(101));
                            choiceCount++;
                            if (this.chapters[locationType - 1].locked)
                            {
                                if (locationType == 8)
                                {
                                    if (this.counters[25] <= 0)
                                    {
                                        this.minigameChoice = 1;
                                        choiceIds.addElement(new Integer(107));
                                        choiceCount++;
                                    }
                                }
                                else
                                {
                                    this.minigameChoice = 1;
                                    choiceIds.addElement(new Integer(107));
                                    choiceCount++;
                                }
                            }
                            this.leaveChoice = choiceCount;
                            choiceIds.addElement(new Integer(102));
                            this.choiceTexts    = new short[choiceIds.size()];
                            for (i = 0; i < this.choiceTexts.length; i++)
                            {
                                this.choiceTexts[i] = (short) ((Integer) choiceIds.elementAt(i)).intValue();
                            }
                            this.currentRoom = locationType;
                            this.playerSim.headSprite.setSequence(0);
                            this.mode  = 6;
                            return;
                        }
                    }
                    if (locationType >= 61 && locationType <= 69 && nearestIndex >= 0)
                    {
                        AnimState actor = this.actors[nearestIndex];
                        if (actor.enabled)
                        {
                            actor.enabled = false;
                            for (i = 0; i < this.hotspotLists[locationType - 61].size(); i++)
                            {
                                int[] spotPos = (int[]) this.hotspotLists[locationType - 61].elementAt(i);
                                if (spotPos[0] == actor.originX && spotPos[1] == actor.originY)
                                {
                                    this.hotspotLists[locationType - 61].removeElementAt(i);
                                    break;
                                }
                            }
                            this.collectedCounts[locationType - 61]++;
                            startMessageTimer();
                            this.pickupItem = LevelTables.itemSlots[4 + locationType - 61];
                            this.counters[16 + locationType - 61]++;
                            applyRequirements();
                            if (this.collectedCounts[locationType - 61] >= this.availableCounts[locationType - 61])
                            {
                                for (i = 0; i < this.activeScripts.size(); i++)
                                {
                                    int scriptId = ((Integer) this.activeScripts.elementAt(i)).intValue();
                                    FontData script         = this.scripts[scriptId];
                                    if (script.steps[script.stepIndex].opcode == 3)
                                    {
                                        script.stepIndex++;
                                        if (script.steps[script.stepIndex].opcode == 12)
                                        {
                                            while (runScript(scriptId))
                                            {
                                            }
                                        }
                                    }
                                }
                            }
                            processPending();
                        }
                    }
                    if (locationType == 70 && nearestIndex >= 0)
                    {
                        AnimState actor = this.actors[nearestIndex];
                        if (!actor.enabled)
                        {
                            startMessageTimer();
                            this.pickupItem = 0;
                            if (this.luckyCoinSpot == nearestIndex)
                            {
                                playMusicIfIdle(181);
                                this.counters[16]++;
                                this.activeItem    = this.actors[findNearestActor(this.playerSim.walker, 3)].sprite;
                                this.pickupItem   = LevelTables.itemSlots[4];
                                this.noticeText = 0x87;
                                this.noticePending = true;
                                byte modelId = this.chapters[2].scriptIds[this.chapters[2].nextScript];
                                this.scripts[modelId].placeId    = 3;
                                runScript(modelId);
                                this.chapters[2].nextScript++;
                                this.activeScripts.addElement(new Integer(modelId));
                            }
                            this.coinsFound++;
                            actor.enabled = true;
                            int[] spotPos = new int[]{actor.originX, actor.originY};
                            this.doneHotspots.addElement(spotPos);
                            if (this.coinTotal > 0 && this.coinTotal == this.coinsFound)
                            {
                                for (i = 0; i < this.activeScripts.size(); i++)
                                {
                                    int scriptId = ((Integer) this.activeScripts.elementAt(i)).intValue();
                                    FontData script         = this.scripts[scriptId];
                                    if (script.steps[script.stepIndex].opcode == 2)
                                    {
                                        script.stepIndex++;
                                        if (script.steps[script.stepIndex].opcode == 12)
                                        {
                                            while (runScript(scriptId))
                                            {
                                            }
                                        }
                                    }
                                }
                            }
                            processPending();
                        }
                    }
                }
            }
        }
    }

    private void openDialog(short[] textIds, int roomId)
    {
        int previousMode = this.mode;
        this.mode  = 2;
        this.leftSoftKey = -1;
        rightSoftKey = -1;
        if (roomId > 0 && roomId < 14 && roomId != 10)
        {
            this.messageTitle = this.chapters[roomId - 1].nameText;
        }
        else
        {
            this.messageTitle = -1;
        }
        this.messageLines   = textIds;
        this.messageLine = 0;
        if (textIds == null || textIds.length == 0)
        {
            this.messageLines = new short[]{106};
        }
        if (previousMode == 7)
        {
            this.savedMode  = this.mode;
            this.mode = 7;
        }
    }

    private void paintOverlay(Graphics canvas)
    {
        if (this.hudStrip == null)
        {
            return;
        }
        canvas.drawImage(this.hudStrip, 88, this.hudSlide.posY >> 8, Graphics.TOP | Graphics.HCENTER);
        if (this.starFlash && this.hudFlashTime - System.currentTimeMillis() < 2750L && this.hudFlashTime - System.currentTimeMillis() > 2500L)
        {
            return;
        }
        for (int sheetRow = 0; sheetRow < this.simLevel; sheetRow++)
        {
            this.starSprite.draw(canvas, 88, this.hudSlide.posY >> 8, 0, sheetRow, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.hudFlashTime - System.currentTimeMillis() < 2750L && this.hudFlashTime - System.currentTimeMillis() > 2500L)
        {
            return;
        }
        int xpSegments = Math.min((this.xp - this.xpPending) / this.xpBarSprite.rows, this.xpBarSprite.rows);
        for (int sheetRow = 0; sheetRow < xpSegments; sheetRow++)
        {
            this.xpBarSprite.draw(canvas, 88, this.hudSlide.posY >> 8, 0, sheetRow, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void setFlagGroup(int index)
    {
        for (int i = 0; i < this.flagsToSet[index].length; i++)
        {
            this.flags[this.flagsToSet[index][i]] = true;
        }
        for (int i = 0; i < this.flagsToClear[index].length; i++)
        {
            this.flags[this.flagsToClear[index][i]] = false;
        }
    }

    public final void resetState()
    {
        this.digUnlocked  = false;
        this.characterId      = 103;
        this.flags            = new boolean[40];
        this.achievements     = new boolean[13];
        this.gatesOpen             = new boolean[5];
        this.simLevel             = 0;
        this.currentLevel = 0;
        loadChapters();
        for (int i = 0; i < this.counters.length; i++)
        {
            this.counters[i] = 0;
        }
        this.luckyCoinSpot        = 0;
        this.coinsFound = 0;
        this.coinTotal    = 0;
        this.xp     = 0;
        this.menu.reserved    = 0;
        this.hotspotLists = new Vector[9];
        for (int i = 0; i < 9; i++)
        {
            this.collectedCounts[i] = 0;
            this.availableCounts[i] = 0;
        }
        this.gateFigurePresent = true;
        this.doubleScore          = false;
        this.dugSpots             = new Vector();
        this.visitorSims             = null;
        this.areaDigSpots          = new Vector();
        this.pickupShown           = false;
        this.activeScripts = new Vector();
    }

    // Writes the game state to the "game" record store.
    public final boolean saveGame()
    {
        if (this.saveInProgress)
        {
            return false;
        }
        this.saveInProgress = true;
        this.settings.save();
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream      out              = new DataOutputStream(bos);
            out.writeInt(this.menu.reserved);
            out.writeInt(this.simLevel);
            out.writeInt(this.xp);
            out.writeInt(this.characterId);
            for (int i = 0; i < this.counters.length; i++)
            {
                out.writeInt(this.counters[i]);
            }
            for (int i = 0; i < this.chapters.length; i++)
            {
                out.writeInt(this.chapters[i].nextScript);
                out.writeBoolean(this.chapters[i].isHidden);
                out.writeInt(this.chapters[i].friendshipLevel);
                out.writeInt(this.chapters[i].placeLine);
                out.writeInt(this.chapters[i].lineScript);
                out.writeBoolean(this.chapters[i].locked);
                out.writeBoolean(this.chapters[i].flipped);
                out.writeBoolean(this.chapters[i].talkedTo);
            }
            for (int i = 0; i < this.flags.length; i++)
            {
                out.writeBoolean(this.flags[i]);
            }
            out.writeInt(this.coinTotal);
            out.writeInt(this.coinsFound);
            out.writeInt(this.luckyCoinSpot);
            if (this.coinsFound > 0)
            {
                for (int i = 0; i < this.doneHotspots.size(); i++)
                {
                    int[] pos = (int[]) this.doneHotspots.elementAt(i);
                    out.writeInt(pos[0]);
                    out.writeInt(pos[1]);
                }
            }
            for (int i = 0; i < 9; i++)
            {
                out.writeInt(this.collectedCounts[i]);
                out.writeInt(this.availableCounts[i]);
                if (this.availableCounts[i] - this.collectedCounts[i] > 0)
                {
                    for (int j = 0; j < this.hotspotLists[i].size(); j++)
                    {
                        int[] pos = (int[]) this.hotspotLists[i].elementAt(j);
                        out.writeInt(pos[0]);
                        out.writeInt(pos[1]);
                    }
                }
            }
            out.writeInt(this.activeScripts.size());
            for (int i = 0; i < this.activeScripts.size(); i++)
            {
                int scriptId = ((Integer) this.activeScripts.elementAt(i)).intValue();
                out.writeInt(scriptId);
                FontData script         = this.scripts[scriptId];
                out.writeInt(script.placeId);
                out.writeInt(script.stepIndex);
                out.writeBoolean(script.steps[script.stepIndex].goOn);
                out.writeBoolean(script.visible);
                out.writeShort(script.noteText);
            }
            for (int i = 0; i < this.scripts.length; i++)
            {
                out.writeBoolean(this.scripts[i].completed);
            }
            out.writeInt(this.dugSpots.size());
            for (int i = 0; i < this.dugSpots.size(); i++)
            {
                int[] pos = (int[]) this.dugSpots.elementAt(i);
                out.writeInt(pos[0]);
                out.writeInt(pos[1]);
                out.writeInt(pos[2]);
            }
            for (int i = 0; i < this.gatesOpen.length; i++)
            {
                out.writeBoolean(this.gatesOpen[i]);
            }
            for (int i = 0; i < this.achievements.length; i++)
            {
                out.writeBoolean(this.achievements[i]);
            }
            out.writeBoolean(this.digUnlocked);
            out.writeInt(this.currentLevel);
            out.writeBoolean(this.gateFigurePresent);
            out.writeBoolean(this.doubleScore);
            if (this.areaDigSpots == null)
            {
                this.areaDigSpots = new Vector();
            }
            out.writeInt(this.areaDigSpots.size());
            for (int i = 0; i < this.areaDigSpots.size(); i++)
            {
                ItemGroup groundItem = (ItemGroup) this.areaDigSpots.elementAt(i);
                out.writeInt(groundItem.x);
                out.writeInt(groundItem.y);
                out.writeInt(groundItem.nodeType);
            }
            byte[] data = bos.toByteArray();
            RecordStore db;
            if ((db = RecordStore.openRecordStore("game", true)).getNumRecords() == 0)
            {
                db.addRecord(data, 0, data.length);
            }
            else
            {
                db.setRecord(1, data, 0, data.length);
            }
            db.closeRecordStore();
            this.saveInProgress = false;
            return true;
        }
        catch (Exception e)
        {
            this.saveInProgress = false;
            return false;
        }
    }

    public final boolean loadGame() {
        drawSplash();
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("game", false)).getNumRecords() == 0) {
                return false;
            }
            byte[] record  = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream input  = new DataInputStream(stream);
            menu.reserved   = input.readInt();
            simLevel = input.readInt();
            xp = input.readInt();
            characterId  = input.readInt();
            counters  = new int[this.itemRecipes.length + 12];
            for (int i = 0; i < this.counters.length; ++i) {
                drawSplash();
                this.counters[i] = input.readInt();
            }
            for (int i = 0; i < this.chapters.length; ++i) {
                drawSplash();
                this.chapters[i].nextScript = (short)input.readInt();
                this.chapters[i].isHidden = input.readBoolean();
                this.chapters[i].friendshipLevel = (short)input.readInt();
                this.chapters[i].placeLine = (short)input.readInt();
                this.chapters[i].lineScript = (short)input.readInt();
                this.chapters[i].locked = input.readBoolean();

                this.chapters[i].flipped = input.readBoolean();
                this.chapters[i].talkedTo = input.readBoolean();

            }
            if (this.chapters[1].talkedTo) {
                bonusEnabled = true;
            }
            for (int i = 0; i < this.flags.length; ++i) {
                drawSplash();
                this.flags[i] = input.readBoolean();
            }
            coinTotal = input.readInt();
            coinsFound = input.readInt();
            luckyCoinSpot = input.readInt();
            this.doneHotspots = new Vector();
            if (this.coinsFound > 0) {
                int[][] pairs = new int[this.coinsFound][];
                int i = 0;
                while (i < this.coinsFound) {
                    pairs[i] = new int[2];
                    pairs[i][0] = input.readInt();
                    pairs[i][1] = input.readInt();
                    this.doneHotspots.addElement(pairs[i]);
                    ++i;
                }
                if (this.actors != null) {
                    int actorIndex = 0;
                    while (actorIndex < this.actors.length) {
                        AnimState actor  = this.actors[actorIndex];
                        int pairIndex = 0;
                        while (pairIndex < this.coinsFound) {
                            drawSplash();
                            if (pairs[pairIndex][0] == actor.originX && pairs[pairIndex][1] == actor.originY) {
                                actor.enabled = true;
                                break;
                            }
                            ++pairIndex;
                        }
                        ++actorIndex;
                    }
                }
            }
            int hotspotKind = 0;
            while (hotspotKind < 9) {
                drawSplash();
                this.collectedCounts[hotspotKind] = input.readInt();
                this.availableCounts[hotspotKind] = input.readInt();
                this.hotspotLists[hotspotKind] = new Vector();
                if (this.availableCounts[hotspotKind] - this.collectedCounts[hotspotKind] > 0) {
                    int[][] pairs = new int[this.availableCounts[hotspotKind] - this.collectedCounts[hotspotKind]][];
                    int i = 0;
                    while (i < this.availableCounts[hotspotKind] - this.collectedCounts[hotspotKind]) {
                        drawSplash();
                        (pairs[i] = new int[2])[0] = input.readInt();
                        pairs[i][1] = input.readInt();
                        this.hotspotLists[hotspotKind].addElement(pairs[i]);
                        ++i;
                    }
                    if (this.actors != null) {
                        int actorIndex = 0;
                        while (actorIndex < this.actors.length) {
                            drawSplash();
                            AnimState actor = this.actors[actorIndex];
                            int pairIndex = 0;
                            while (pairIndex < this.availableCounts[hotspotKind] - this.collectedCounts[hotspotKind]) {
                                drawSplash();
                                if (pairs[pairIndex][0] == actor.originX && pairs[pairIndex][1] == actor.originY) {
                                    actor.enabled = true;
                                    break;
                                }
                                ++pairIndex;
                            }
                            ++actorIndex;
                        }
                    }
                }
                ++hotspotKind;
            }
            this.activeScripts = new Vector();
            int itemCount = input.readInt();
            int j = 0;
            while (j < itemCount) {
                drawSplash();
                int scriptId = input.readInt();
                this.scripts[scriptId].placeId = input.readInt();
                this.scripts[scriptId].stepIndex = input.readInt();
                this.scripts[scriptId].steps[this.scripts[scriptId].stepIndex].goOn = input.readBoolean();
                this.scripts[scriptId].visible = input.readBoolean();
                this.scripts[scriptId].noteText = input.readShort();
                this.activeScripts.addElement(new Integer(scriptId));
                ++j;
            }
            for (j = 0; j < this.scripts.length; ++j) {
                this.scripts[j].completed = input.readBoolean();
            }
            this.dugSpots = new Vector();
            int pickupCount = input.readInt();
            j = 0;
            while (j < pickupCount) {
                drawSplash();
                int[] entry;
                (entry = new int[3])[0] = input.readInt();
                entry[1] = input.readInt();
                entry[2] = input.readInt();
                this.dugSpots.addElement(entry);
                ++j;
            }
            this.gatesOpen = new boolean[5];
            for (j = 0; j < this.gatesOpen.length; ++j) {
                drawSplash();
                this.gatesOpen[j] = input.readBoolean();
            }
            this.achievements = new boolean[13];
            for (j = 0; j < this.achievements.length; ++j) {
                drawSplash();
                this.achievements[j] = input.readBoolean();
            }
            this.digUnlocked = input.readBoolean();
            this.currentLevel = input.readInt();
            this.gateFigurePresent = input.readBoolean();
            this.doubleScore = input.readBoolean();
            if ((itemCount = input.readInt()) > 0) {
                this.areaDigSpots = new Vector();
                j = 0;
                while (j < itemCount) {
                    ItemGroup item = new ItemGroup();
                    item.x = input.readInt();
                    item.y = input.readInt();
                    item.nodeType = input.readInt();
                    this.areaDigSpots.addElement(item);
                    ++j;
                }
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            System.out.println("error in loadInGame");
            System.out.println(e);
            return false;
        }
    }


    private void handleStep(int key, long now) {
        if (this.xpPending <= 0 && this.xp >= 100
                && !this.levelingUp && this.simLevel < 6 &&
                !this.playerSim.walker.moving) {
            hudFlashTime = now + 3000L;
            this.starFlash = true;
            this.hudSlide.moveWithSpeed(0, 0, 0, 700);
            this.levelingUp = true;
            levelUpPhase   = 1;
            this.levelUpStarSprite.mode = 2;
            this.levelUpStarSprite.loopCount = 2;
            this.starBurstSprite.loopCount = 1;
            this.starBurstSprite.frame = 0;
            this.levelUpFlight = new Scroller(0, 0);
            this.cutsceneActive = true;
            key = 0;
            this.leftSoftKey = -1;
            this.rightSoftKey = 6;
        }
        if (this.fireworksPending && now > this.noticeDeadline) {
            this.fireworksPending = false;
            this.sparkImage = loadImage(178);
            this.mode = 9;
            this.sparkCount = 0;
            this.playerSim.headSprite.setSequence(9);
            this.fireworksEnd = System.currentTimeMillis() + 10000L;
        }
        this.mapScrollX = this.cameraPos.posX >> 8;
        this.mapScrollY = this.cameraPos.posY >> 8;
        boolean wasMoving = this.playerSim.walker.moving;
        if (!this.inIntro) {
            if (!this.isDigging) {
                // snap a diagonal move onto its dominant axis
                if (this.playerSim.walker.targetX != this.playerSim.walker.posX
                        && this.playerSim.walker.targetY != this.playerSim.walker.posY && this.playerSim.walker.moving) {
                    if (Math.abs(this.playerSim.walker.targetX - this.playerSim.walker.posX)
                            > Math.abs(this.playerSim.walker.targetY - this.playerSim.walker.posY)) {
                        this.playerSim.walker.posY = this.playerSim.walker.targetY;
                    } else {
                        this.playerSim.walker.posX = this.playerSim.walker.targetX;
                    }
                }
                this.playerSim.walker.step();
            }
            stepPath();
        }
        if (this.screenState != this.previousState) {
            return;
        }
        if (this.isDigging && this.playerSim.headSprite.frame == this.playerSim.headSprite.lastFrame) {
            this.isDigging = !this.isDigging;
            for (int i = 0; i < this.digSpots.size(); i++) {
                ItemGroup item = (ItemGroup) this.digSpots.elementAt(i);
                if (this.playerSim.walker.distanceMetric(item.x << 8, item.y << 8) >> 16 <= this.playerSim.headSprite.width >> 1) {
                    int found = 0;
                    for (int p = 0; p < this.dugSpots.size(); p++) {
                        int[] entry = (int[]) this.dugSpots.elementAt(p);
                        if (this.tilesetId == entry[0] && item.x == entry[1] && item.y == entry[2]) {
                            found = 1;
                        }
                    }
                    if (found == 0) {
                        this.counters[16 + item.nodeType - 61] = Math.max(1, this.counters[16 + item.nodeType - 61] + 1);
                        startMessageTimer();
                        applyRequirements();
                        this.pickupItem = LevelTables.itemSlots[4 + item.nodeType - 61];
                        if (4 + item.nodeType - 61 == 4) {
                            playMusicIfIdle(181);
                            this.noticeText = 134;
                            this.noticePending = true;
                        }
                        this.dugSpots.addElement(new int[]{this.tilesetId, item.x, item.y});
                    }
                }
            }
            if (this.playerSim.walker.moving) {
                this.playerSim.headSprite.setSequence(3);
            } else {
                this.playerSim.headSprite.setSequence(1);
            }
        }
        if (this.mode == 0 && this.lastKey == KEY_POUND && this.counters[17] > 0 && !this.isDigging && this.digUnlocked) {
            this.isDigging = !this.isDigging;
            if (this.playerSim.headSprite.sequence != 8) {
                this.playerSim.headSprite.setSequence(8);
                this.playerSim.headSprite.interval = 125;
            }
        }
        if (this.playerSim.walker.moving && !this.isDigging) {
            this.playerSim.headSprite.interval = 125;
            this.nextIdleTime = now + 7000L;
            int walkSequence = directionToFrame();
            if (this.playerSim.headSprite.sequence != walkSequence) {
                this.playerSim.headSprite.setSequence(walkSequence);
            }
        } else if (wasMoving && !this.isDigging) {
            if (this.heldKeys != 0 && this.mode != 2 && this.mode != 6) {
                haltMovement();
                chooseMove(this.heldKeys, true);
            } else {
                this.playerSim.headSprite.interval = 500;
                if (this.mode != 2 && this.mode != 6 && this.mode != 9) {
                    this.playerSim.headSprite.setSequence(1);
                } else {
                    this.playerSim.headSprite.setSequence(0);
                }
            }
        } else if (this.playerSim.headSprite.sequence == 1 && (this.mode == 2 || this.mode == 6)) {
            this.playerSim.headSprite.setSequence(0);
        }
        this.playerSim.headSprite.update(now);
        if (this.playerSim.headSprite.frame == this.playerSim.headSprite.lastFrame && this.playerSim.headSprite.sequence >= 1
                && this.playerSim.headSprite.sequence <= 2 && System.currentTimeMillis() > this.nextIdleTime) {
            if (this.playerSim.headSprite.sequence == 1) {
                this.playerSim.headSprite.setSequence(2);
            } else {
                this.nextIdleTime = System.currentTimeMillis() + 7000L;
                this.playerSim.headSprite.setSequence(1);
            }
        }
        if (!this.arrowsShown && !this.playerSim.walker.moving || this.arrowsShown && !this.bufferB.moving) {
            this.bufferB.moveWithSpeed(0, 0, 4, 16);
        }
        this.bufferB.step();
        if (this.cameraPos.moving && !super.suspended) {
            this.cameraPos.step();
        }
        if (this.inIntro) {
            this.islandSprite.update(now);
            this.lighthouseSprite.update(now);
            this.waterScroll = (int) (this.tileImage.getWidth() - now % -1500 * this.tileImage.getWidth() / -1500);
        } else if (this.mode != 7 && this.mode != 1 && !this.cameraPos.moving) {
            this.mapScrollX = Math.min(Math.max((this.playerSim.walker.posX >> 8) - 88, 0), this.maxScrollX);
            this.mapScrollY = Math.min(Math.max((this.playerSim.walker.posY >> 8) - 138, 0), this.maxScrollY);
            this.cameraPos.posX = this.mapScrollX << 8;
            this.cameraPos.posY = this.mapScrollY << 8;
        }
        switch (this.mode) {
            case 0:
                if (this.inIntro) {
                    return;
                }
                if (this.levelUpPhase > 0) {
                    this.hudReturnTime = now;
                    this.levelUpStarSprite.update(now);
                    switch (this.levelUpPhase) {
                        case 1:
                            if (this.levelUpStarSprite.mode == 2 && this.levelUpStarSprite.loopCount <= 0) {
                                this.levelUpStarSprite.loopCount = 2;
                            }
                            if (this.levelUpStarSprite.mode == 0) {
                                this.levelUpStarSprite.loopCount = 1;
                                this.levelUpStarSprite.sheetRow = -1;
                                this.levelUpSwing = new Scroller(0, 0);
                                this.levelUpSwing.moveOverTime(128, 0, 1000L);
                                int offsetX = 176 > this.mapCols * 8 ? 176 - this.mapCols * 8 >> 1 : 0;
                                int offsetY = 208 > this.mapRows * 8 ? 208 - this.mapRows * 8 >> 1 : 0;
                                int targetX = 0 + (this.starSprite.glyphWidth >> 1) + offsetX
                                        - this.starSprite.glyphData[5][this.simLevel * this.starSprite.columns]
                                        - (this.starSprite.glyphData[2][this.simLevel * this.starSprite.columns] >> 1);
                                int targetY = (this.playerSim.walker.posY - this.cameraPos.posY - (this.playerSim.headSprite.height << 8) >> 8) + offsetY
                                        - (this.starSprite.glyphData[4][this.simLevel * this.starSprite.columns]
                                        + (this.starSprite.glyphData[3][this.simLevel * this.starSprite.columns] >> 1));
                                this.levelUpFlight.moveOverTime(targetX, targetY, 1000L);
                                this.levelUpStarSprite.mode = 2;
                                this.levelUpPhase++;
                            }
                            break;
                        case 2:
                            this.levelUpFlight.updateTimed(now);
                            this.levelUpSwing.updateTimed(now);
                            if (!this.levelUpFlight.moving && this.levelUpStarSprite.mode == 0) {
                                this.levelUpPhase++;
                                this.playerSim.headSprite.setSequence(9);
                            }
                            break;
                        case 3:
                            this.starBurstSprite.update(now);
                            if (this.starBurstSprite.mode == 0) {
                                this.simLevel++;
                                this.xp -= 100;
                                this.levelUpPhase++;
                                this.levelUpEnd = now + 2000L;
                            }
                            break;
                        case 4:
                            if (now > this.levelUpEnd) {
                                finishLevelUp();
                                this.levelUpPhase = 0;
                                this.cutsceneActive = false;
                                this.leftSoftKey = 5;
                                this.rightSoftKey = 6;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (this.xpPending > 0 && now > this.xpCountTime) {
                    this.xpPending -= 10;
                    this.xpCountTime = now + 500L;
                }
                if (this.standingStill && this.chosenDirection != -1 && this.xp < 100) {
                    startMove(this.chosenDirection);
                }
                if (!this.levelingUp && this.standingStill && key != 0 && this.chosenDirection == -1
                        && this.activeDoorId == 0 && now > this.inputDelayUntil) {
                    chooseMove(key, false);
                }
                if (this.playerSim.walker.moving && this.activeDoorId == 0 && !this.cutsceneActive) {
                    this.hudReturnTime = now + 3000L;
                    if (key == DOWN && this.walkKey == UP || key == UP && this.walkKey == DOWN
                            || key == RIGHT && this.walkKey == LEFT || key == LEFT && this.walkKey == RIGHT) {
                        this.turnedBack = !this.turnedBack;
                        this.walkKey = key;
                        if (this.pathReversed) {
                            this.pathPoint += 2;
                            this.pathPoint = Math.min(this.pathPoint, this.currentPath.length - 1);
                        } else {
                            this.pathPoint -= 2;
                            this.pathPoint = Math.max(this.pathPoint, 0);
                        }
                        this.pathReversed = !this.pathReversed;
                        if (this.pathPoint >= 0) {
                            this.playerSim.walker.moveWithSpeed(this.currentPath[this.pathPoint][0],
                                    this.currentPath[this.pathPoint][1], 0, 2100);
                        }
                        switch (this.walkKey) {
                            case UP:
                                this.bufferB.moveWithSpeed(0, -34, 0, 500);
                                break;
                            case LEFT:
                                this.bufferB.moveWithSpeed(-29, 0, 0, 500);
                                break;
                            case RIGHT:
                                this.bufferB.moveWithSpeed(29, 0, 0, 500);
                                break;
                            case DOWN:
                                this.bufferB.moveWithSpeed(0, 52, 0, 500);
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (key == -7 && !this.fireworksPending) {
                    openPauseMenu();
                }
                if (key == -6 && !this.cutsceneActive && this.leftSoftKey == 5 && this.levelUpPhase == 0) {
                    openMapScreen();
                    return;
                }
                break;
            case 1:
                updateRound(now, key);
                return;
            case 2:
                if (this.townNameEntry) {
                    this.menu.updateNameEntry(key, 15);
                }
                if (key != FIRE && (key != -6 || this.leftSoftKey != 0)) {
                    if (key == -7 && this.rightSoftKey == 1) {
                        this.leftSoftKey = 5;
                        this.rightSoftKey = 6;
                        if (this.pendingScreen >= 0) {
                            this.pendingScreen = -1;
                            this.mode = 0;
                            return;
                        }
                        this.texts[this.messageLines[this.messageLine]] = this.statusText;
                        this.messageLine--;
                    }
                    break;
                }
                if (!this.townNameEntry) {
                    if (this.rightSoftKey == 1) {
                        this.leftSoftKey = -1;
                        this.rightSoftKey = -1;
                        this.settings.save();
                    }
                    if (this.messageLine < this.messageLines.length - 1) {
                        this.messageLine++;
                        return;
                    }
                    if (this.xpPending > 0) {
                        this.xpCountTime = now + 500L;
                    }
                    if (this.roundPlace >= 0) {
                        this.messageAtBottom = false;
                        this.mode = 1;
                        startRound(System.currentTimeMillis());
                        return;
                    }
                    if (this.pendingScript >= 0) {
                        this.messageLine = 0;
                        this.mode = 0;
                        if (!this.inIntro) {
                            this.leftSoftKey = 5;
                            this.rightSoftKey = 6;
                        }
                        int pending = this.pendingScript;
                        this.pendingScript = -1;
                        while (runScript(pending)) {}
                        break;
                    }
                    if (this.panTarget >= 0) {
                        moveCameraToStage(this.panTarget);
                        this.panTarget = -1;
                        return;
                    }
                    if (this.pendingScreen > 0) {
                        this.screenState = this.pendingScreen;
                        this.pendingScreen = -1;
                        return;
                    }
                    if (this.choicePending) {
                        this.mode = 6;
                        return;
                    }
                    this.messageLine = 0;
                    this.pendingScreen = -1;
                    this.mode = 0;
                    this.leftSoftKey = 5;
                    this.rightSoftKey = 6;
                    if (!this.levelOpened && this.guideRequested) {
                        processPending();
                        return;
                    }
                    this.levelOpened = false;
                    this.settings.save();
                    return;
                }
                if (this.lastKey != KEY_NUM5) {
                    // drop the trailing input cursor
                    if (this.menu.enteredName.indexOf(95, 0) >= 0) {
                        this.menu.enteredName = this.menu.enteredName.substring(0, Math.max(this.menu.enteredName.length() - 1, 0));
                    }
                    if (this.menu.enteredName.compareTo("") == 0) {
                        this.menu.enteredName = this.texts[46];
                    }
                    this.settings.townName = this.menu.enteredName;
                    replaceInAllTexts(this.playerSim.label, this.settings.townName);
                    saveGame();
                    this.townNameEntry = false;
                    this.scripts[this.introScript].stepIndex++;
                    runScript(this.introScript);
                    return;
                }
                break;
            case 6:
                this.cutsceneActive = false;
                handleCommand(key);
                return;
            case 7:
                this.cameraPos.step();
                switch (this.panPhase) {
                    case 0:
                        if (!this.cameraPos.moving) {
                            this.panHoldUntil = now + 2000L;
                            this.panPhase = 1;
                        }
                        break;
                    case 1:
                        if (now > this.panHoldUntil) {
                            this.panPhase = 2;
                            this.cameraPos.moveWithSpeed(Math.min(Math.max((this.playerSim.walker.posX >> 8) - 88, 0), this.maxScrollX),
                                    Math.min(Math.max((this.playerSim.walker.posY >> 8) - 138, 0), this.maxScrollY), 4, 26);
                        }
                        break;
                    case 2:
                        if (!this.cameraPos.moving) {
                            this.mode = this.savedMode;
                            if (this.mode == 0) {
                                this.pendingScript = -1;
                                this.leftSoftKey = 5;
                                this.rightSoftKey = 6;
                            }
                            if (!this.levelOpened && this.guideRequested && this.mode != 2) {
                                processPending();
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                this.brightness = Math.min(this.brightness + 50, 255);
                if (key == FIRE) {
                    this.messageLine++;
                    if (this.messageLine >= this.messageLines.length) {
                        this.bankIndex++;
                        this.brightness = 0;
                        if (this.bankIndex >= 3) {
                            runScript(this.introScript);
                            return;
                        }
                        FontData model = this.scripts[this.introScript];
                        this.messageLines = model.steps[model.stepIndex].closeReplies;
                        this.messageLine = 0;
                        model.stepIndex++;
                        return;
                    }
                }
                break;
            case 9:
                if (now > this.nextBurstTime) {
                    this.burstColor = Math.abs(this.random.nextInt() % 3);
                    this.burstCenter = new Scroller(22 + Math.abs(this.random.nextInt() % 154), 22 + Math.abs(this.random.nextInt() % 52));
                    this.nextBurstTime = now + 1300L;
                }
                if (now > this.fireworksEnd) {
                    this.sparkImage = null;
                    this.choiceKind = 5;
                    this.cursorIndex = 0;
                    this.choiceTexts = new short[]{103, 104};
                    this.mode = 6;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Stop the current walk where the hero stands, so that chooseMove() can start a fresh one from here:
    // the mover stops on its current position, stepPath() idles (standingStill), and the
    // pending direction, the reversal flag and the wait for an auto-walk start are dropped.
    private void haltMovement() {
        Scroller mover = this.playerSim.walker;
        mover.targetX = mover.posX;
        mover.targetY = mover.posY;
        mover.moving = false;
        this.standingStill = true;
        this.chosenDirection = -1;
        this.turnedBack = false;
        this.arrowsShown = false;
    }

    private void openMapScreen() {
        drawSplash();
        mapCells = null;
        background = null;
        offscreen = null;
        playerSim.release();
        if (menu == null) {
            menu = new MenuScreen(this);
        }
        drawSplash();
        menu.loadMapAssets();
        drawSplash();
        loadStrings(settings.languageCode);
        drawSplash();
        mode = 0;
        menu.state = 10;
        menu.subState = -1;
        menu.tab = 0;
        menu.tab1ItemCount = 0;
        menu.tab3ItemCount = 10;
        menu.taskCursor = -1;
        menu.savedLeftKey = -1;
        menu.savedRightKey = 2;
        for (int idx2 = 0; idx2 < menu.mapMarkers.columns; ++idx2) {
            if (!this.chapters[LevelTables.taskLocations[idx2] - 1].isHidden && this.chapters[LevelTables.taskLocations[idx2] - 1].talkedTo) {
                menu.taskCursor = idx2;
                break;
            }
        }
        drawSplash();
        for (int idx2 = 12; idx2 < this.counters.length; ++idx2) {
            if (this.counters[idx2] > 0 && LevelTables.itemSlots[idx2 - 12] != -1) {
                menu.tab1ItemCount++;
            }
        }
        drawSplash();
        scriptAfterMap = -1;
        this.screenState = 4;
    }

  private void paintScene(Graphics g)
  {
    // centre the map when it is smaller than the screen
    int centerX = 0;
    if (176 > mapCols * 8) {
      centerX = (176 - mapCols * 8) / 2;
    }
    int centerY = 0;
    if (208 > mapRows * 8) {
      centerY = (208 - mapRows * 8) / 2;
    }
    if (!inIntro) {
      scrollMapBuffer();
    }
    if (!inIntro) {
      g.setClip(0, 0, 176, 208);
      g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
    } else {
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      if (!inIntro) {
        paintBackdrop(g);
      }
    }
    g.setClip(0, 0, 176, 208);
    
    mapScrollX -= centerX;
    mapScrollY -= centerY;
    if (!inIntro) {
      paintActors(g);
    } else {
      for (int i = 0; (i < 208) && (!super.suspended); i += tileImage.getHeight()) {
        if (i >= -tileImage.getHeight()) {
          for (int j = -waterScroll; j < 176; j += tileImage.getWidth()) {
            g.drawImage(tileImage, j, i, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      islandSprite.draw(g, 0, 138 + (ferryImage.getHeight() >> 1), islandSprite.frame, 0, Graphics.BOTTOM | Graphics.LEFT);
      
      lighthouseSprite.draw(g, 176, 138 + (ferryImage.getHeight() >> 1), lighthouseSprite.frame, 0, Graphics.BOTTOM | Graphics.RIGHT);
      
      g.drawImage(ferryImage, 176, 138, Graphics.VCENTER | Graphics.RIGHT);
      int vx = 176 - ((ferryImage.getWidth() << 1) / 3);
      playerSim.paint(g, vx, 145, Graphics.BOTTOM | Graphics.LEFT);
    }
    g.setClip(0, 0, 176, 208);
    if (badgeImage != null) {
      // black out everything around the badge window centred on the player
      int badgeX = (playerSim.walker.posX >> 8) - (cameraPos.posX >> 8) - (badgeImage.getWidth() >> 1);
      int badgeY = (playerSim.walker.posY >> 8) - (cameraPos.posY >> 8) - (playerSim.headSprite.height >> 1) + 7 - (badgeImage.getHeight() >> 1);
      g.setColor(0);
      g.fillRect(0, 0, badgeX, 208);
      g.fillRect(badgeX, 0, badgeImage.getWidth(), badgeY);
      g.fillRect(badgeX + badgeImage.getWidth(), 0, 176 - (badgeX + badgeImage.getWidth()), 208);
      g.fillRect(badgeX, badgeY + badgeImage.getHeight(), badgeImage.getWidth(), 208 - (badgeY + badgeImage.getHeight()));
      g.drawImage(badgeImage, badgeX, badgeY, Graphics.TOP | Graphics.LEFT);
    }
    switch (mode)
    {
    case 9: 
      paintLightRays(g);
      break;
    case 0: 
      paintWalkOverlay(g);
      break;
    case 2: 
      paintMessage(g);
      break;
    case 8: 
      paintHint(g);
      break;
    case 6: 
      drawMenu(g);
      break;
    case 1: 
      drawRound(g);
    }
    mapScrollX += centerX;mapScrollY += centerY;
  }
  
  // Backdrop behind the scene on the cleared (black) screen: the ferry picture centred on the 176x208
  // screen. Its only caller (paintScene) sits inside the inIntro branch under a !inIntro guard,
  // so it is never reached there; outside the intro the ferry image is released, hence the null test.
  private void paintBackdrop(Graphics g)
  {
    if (ferryImage != null) {
      g.drawImage(ferryImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
    }
  }
  
  private void paintLightRays(Graphics g)
  {
    long burstElapsed = 1300L - (nextBurstTime - System.currentTimeMillis());
    if (burstElapsed > 0L)
    {
      int maxDist = Math.max(2, (int)burstElapsed * 22 / 1300);
      
      int dotCount = (int)burstElapsed * 100 / 1300;
      for (int i = 0; i++ < dotCount;)
      {
        int dist = Math.abs(random.nextInt()) % maxDist;
        int angle = Math.abs(random.nextInt()) % 256;
        int r = 0;
        int gg = 0;
        int b = 0;
        switch (burstColor)
        {
        case 0: 
          r = 160 + (79 + dist) / 101;
          gg = (96 + dist) / 118;
          b = (96 + dist) / 118;
          break;
        case 1: 
          r = (96 + dist) / 118;
          gg = 160 + (79 + dist) / 101;
          b = (96 + dist) / 118;
          break;
        default: 
          r = (96 + dist) / 118;
          gg = (96 + dist) / 118;
          b = 160 + (79 + dist) / 101;
        }
        int sc = r << 16 | gg << 8 | b;
        g.setColor(sc);
        int numerator = sinTable[angle] * dist;
        int denominator = tanTable[angle];
        if (denominator == 0) {
          denominator = 1;
        }
        int x = (numerator << 8) / denominator;
        
        int y = numerator >> 8;
        g.drawLine(burstCenter.posX + (x >> 8), burstCenter.posY + y, burstCenter.posX + (x >> 8), burstCenter.posY + y);
      }
    }
  }
  
  private void paintWalkOverlay(Graphics g)
  {
    if ((standingStill) && (!inIntro) && (System.currentTimeMillis() > inputDelayUntil))
    {
      if (System.currentTimeMillis() > iconPopTime)
      {
        iconPopTime = (System.currentTimeMillis() + 100L);
        if (iconPopFrame < 2) {
          iconPopFrame += 1;
        }
      }
      for (int i = 0; i < exitLinks.length; i++)
      {
        if (exitLinks[i] != -1)
        {
          int arrowShiftX = 0;
          int arrowShiftY = 0;
          switch (i)
          {
          case 0: 
            arrowShiftX = -((playerSim.headSprite.width >> 1) + 2);
            break;
          case 1: 
            arrowShiftY = -(playerSim.headSprite.height + 2);
            break;
          case 2: 
            arrowShiftX = (playerSim.headSprite.width >> 1) + 2;
            break;
          case 3: 
            arrowShiftY = 2;
          }
          int n = i;
          int markerFrame = iconPopFrame;
          if (exitActions[0][i] >= 4)
          {
            markerFrame = 0;
            
            n = exitActions[0][i];
          }
          if ((exitActions[0][i] >= 4) && (exitActions[1][i] >= 0))
          {
            AnimState actor = actors[exitActions[1][i]];int actorMidX = actor.originX + (actor.rightX - actor.originX >> 1);int actorTopY = actor.originY;
            

            int hAnchor = Graphics.HCENTER;
            int vAnchor = Graphics.BOTTOM;
            int mirror = 0;
            int xBase = 0;
            if (exitActions[0][i] == 4)
            {
              vAnchor = Graphics.TOP;
              if (((playerSim.walker.posX >> 8) > actorMidX) && (actor.rightX - 7 - mapScrollX + sprites[(n - 4)].glyphWidth < 176)) {
                xBase = actor.rightX - 7 - mapScrollX;
                hAnchor = Graphics.LEFT;
              } else if (((playerSim.walker.posX >> 8) < actorMidX) && (actor.originX + 7 - mapScrollX - sprites[(n - 4)].glyphWidth < 0)) {
                xBase = actor.rightX - 7 - mapScrollX;
                hAnchor = Graphics.LEFT;
              } else {
                xBase = actor.originX + 7 - mapScrollX;
                hAnchor = Graphics.RIGHT;
                mirror = 1;
              }
            }
            else
            {
              xBase = actorMidX - mapScrollX;
            }
            if (chosenDirection == -1)
            {
              sprites[(n - 4)].draw(g, xBase, actorTopY - mapScrollY, mirror, markerFrame, hAnchor | vAnchor);
            }
            else if (chosenDirection == i)
            {
              sprites[(n - 4)].draw(g, xBase, actorTopY - mapScrollY, mirror, sprites[(n - 4)].frame, hAnchor | vAnchor);
            }
          }
          else if ((n >= 4) || (settings.arrowMode == 1) || (arrowsShown))
          {
            if (chosenDirection == -1)
            {
              if (n < 4)
              {
                if (settings.arrowMode != 0)
                {
                  int rayEndX = (playerSim.walker.posX >> 8) - mapScrollX;
                  int rayEndY = (playerSim.walker.posY >> 8) - mapScrollY;
                  g.setColor(16777215);
                  switch (n)
                  {
                  case 1: 
                    rayEndY += arrowShiftY;
                    g.fillTriangle(rayEndX - 8, rayEndY, rayEndX + 8, rayEndY, rayEndX, rayEndY - 16);
                    break;
                  case 3: 
                    rayEndY += arrowShiftY + 16;
                    g.fillTriangle(rayEndX - 8, rayEndY, rayEndX + 8, rayEndY, rayEndX, rayEndY + 16);
                    break;
                  case 2: 
                    rayEndX += arrowShiftX;
                    g.fillTriangle(rayEndX, rayEndY - 8, rayEndX, rayEndY + 8, rayEndX + 16, rayEndY);
                    break;
                  case 0: 
                    rayEndX -= arrowShiftX + playerSim.headSprite.width;
                    g.fillTriangle(rayEndX, rayEndY - 8, rayEndX, rayEndY + 8, rayEndX - 16, rayEndY);
                  }
                }
              }
              else {
                sprites[(n - 4)].draw(g, (playerSim.walker.posX >> 8) - mapScrollX + arrowShiftX, (playerSim.walker.posY >> 8) - mapScrollY + arrowShiftY, 0, markerFrame, Graphics.VCENTER | Graphics.HCENTER);
              }
            }
            else if (chosenDirection == i)
            {
              if (n < 4)
              {
                if (settings.arrowMode != 0) {}
              }
              else {
                sprites[(n - 4)].draw(g, (playerSim.walker.posX >> 8) - mapScrollX + arrowShiftX, (playerSim.walker.posY >> 8) - mapScrollY + arrowShiftY, 0, sprites[(n - 4)].frame, Graphics.VCENTER | Graphics.HCENTER);
              }
            }
          }
        }
      }
    }
    if (!inIntro)
    {
      hudSlide.step();
      if ((!levelingUp) && (hudSlide.posY >> 8 <= -hudStrip.getHeight()))
      {
        if (System.currentTimeMillis() > hudReturnTime) {
          hudSlide.moveWithSpeed(0, 0, 0, 700);
        }
      }
      else
      {
        if ((playerSim.walker.moving) && (!hudSlide.moving)) {
          hudSlide.moveWithSpeed(0, -hudStrip.getHeight(), 0, 700);
        }
        paintOverlay(g);
      }
      if (System.currentTimeMillis() < noticeDeadline)
      {
        int yOffset = 0;
        int noticeHeight = smallFont.measureHeight(smallFont.wrap(texts[143] + " " + texts[itemTextIds[pickupItem]], 172));
        if (noticeHeight > smallFont.fontHeight) {
          yOffset += smallFont.fontHeight;
        }
        drawDialog(g, null, texts[noticeText], yOffset, Graphics.TOP);
      }
      if (pickupShown) {
        paintHud(g);
      }
      switch (levelUpPhase)
      {
      case 1: 
        levelUpStarSprite.draw(g, (playerSim.walker.posX - (mapScrollX << 8) - levelUpFlight.posX >> 8), (playerSim.walker.posY - (mapScrollY << 8) - levelUpFlight.posY - (playerSim.headSprite.height << 8) >> 8), levelUpStarSprite.frame, 1, Graphics.VCENTER | Graphics.HCENTER);
        
        break;
      case 2: 
        // horizontal swing driven by levelUpSwing
        levelUpStarSprite.draw(g, (playerSim.walker.posX - (mapScrollX << 8) - levelUpFlight.posX + (11264 * lookupSine(0xFF & 0xC0 + (levelUpSwing.posX >> 8)) >> 8) >> 8), (playerSim.walker.posY - (mapScrollY << 8) - levelUpFlight.posY - (playerSim.headSprite.height << 8) >> 8), levelUpStarSprite.frame, 0, Graphics.VCENTER | Graphics.HCENTER);
        
        break;
      case 3: 
        starBurstSprite.draw(g, (playerSim.walker.posX - (mapScrollX << 8) - levelUpFlight.posX >> 8), (playerSim.walker.posY - (mapScrollY << 8) - levelUpFlight.posY - (playerSim.headSprite.height << 8) >> 8), starBurstSprite.frame, 0, Graphics.VCENTER | Graphics.HCENTER);
      }
    }
  }
  
  private void paintHint(Graphics g)
  {
    if (dialogState2 == 1) {
      drawDialog(g, null, texts[messageLines[messageLine]], 208, Graphics.BOTTOM);
    }
  }
  
  private void paintMessage(Graphics g)
  {
    if (townNameEntry)
    {
      drawDialog(g, texts[52], texts[133] + "\u00b6" + menu.enteredName, 0, Graphics.TOP);
      
      return;
    }
    String inspectDesc = null;
    if (messageTitle >= 0) {
      inspectDesc = texts[messageTitle];
    }
    if ((!inIntro) && (currentNode.visitorIndex >= 0) && (visitorSims[currentNode.visitorIndex].label != null) && (visitorSims[currentNode.visitorIndex].label.compareTo("") != 0)) {
      inspectDesc = visitorSims[currentNode.visitorIndex].label;
    }
    if ((messageAtBottom) && (roundPlace < 0))
    {
      drawDialog(g, null, texts[messageLines[messageLine]], 208, Graphics.BOTTOM);
    }
    else if ((gameOver) || ((messageAtBottom) && (roundPlace > 0)))
    {
      drawDialog(g, inspectDesc, texts[messageLines[messageLine]], 208, Graphics.BOTTOM);
    }
    else
    {
      drawDialog(g, inspectDesc, texts[messageLines[messageLine]], 0, Graphics.TOP);
    }
  }
  
  private void startMessageTimer()
  {
    pickupDeadline = (System.currentTimeMillis() + 3000L);
    pickupShown = true;
  }
  
  private void paintHud(Graphics g)
  {
    if (System.currentTimeMillis() > pickupDeadline) {
      pickupShown = false;
    }
    String s;
    if (pickupItem == 0) {
      s = coinsFound + "/" + coinTotal + " " + texts[itemTextIds[3]];
    } else {
      s = texts[143] + " " + texts[itemTextIds[pickupItem]];
    }
    drawDialog(g, new String(smallFont.wrap(s, 174)), null, 0, 18);
    if (noticePending)
    {
      noticeDeadline = (System.currentTimeMillis() + 5000L);
      noticePending = false;
    }
  }
  
  private void paintActors(Graphics g)
  {
    boolean bDrawn = false;
    for (int i = 0; i < actors.length; i++)
    {
      AnimState mapActor = actors[i];
      if ((mapActor.originY <= mapScrollY + 208) && (mapActor.bottomY >= mapScrollY) && (mapActor.rightX >= mapScrollX) && (mapActor.originX <= mapScrollX + 176))
      {
        // the player is drawn once, before the first actor standing below it
        if ((!mapActor.isFlat) && (!bDrawn) && (playerSim.walker.posY >> 8 < mapActor.depthY))
        {
          playerSim.paint(g, (playerSim.walker.posX >> 8) - mapScrollX, (playerSim.walker.posY >> 8) - mapScrollY + 7, Graphics.BOTTOM | Graphics.HCENTER);
          if (playerSim.headSprite.sequence == 8) {
            spadeAnimation.paint(g, (playerSim.walker.posX >> 8) - mapScrollX, (playerSim.walker.posY >> 8) - mapScrollY + 7, playerSim.headSprite.frame, 0, Graphics.BOTTOM | Graphics.HCENTER);
          }
          bDrawn = true;
        }
        if (((mapActor.objectType < 75) || (mapActor.objectType > 114) || (flags[(mapActor.objectType - 75)])) && (mapActor.enabled)
            && ((mapActor.objectType <= 0) || (mapActor.objectType >= 14) || (mapActor.objectType == 10) || (!chapters[(mapActor.objectType - 1)].isHidden)))
        {
          if ((mapActor.imageIndex == 34) && (mode == 9))
          {
            int x = mapActor.originX + (images[mapActor.imageIndex].getWidth() >> 1) - mapScrollX;
            int y = mapActor.originY + (images[mapActor.imageIndex].getHeight() >> 1) - mapScrollY;
            for (int j = 0; (y > 0) && (j < sparkCount); j++)
            {
              g.drawImage(sparkImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
              y -= sparkImage.getHeight();
            }
            sparkCount += 1;
          }
          if (mapActor.sprite != null)
          {
            int dx = mapActor.originX;
            int dy = mapActor.originY;
            
            if ((mapActor.objectType == 11) && (activeDoorId == 57))
            {
              mapActor.sprite.position.step();
              dx = (mapActor.sprite.position.posX >> 8) - (mapActor.sprite.width >> 1);
              dy = (mapActor.sprite.position.posY >> 8) - (mapActor.sprite.height >> 1);
            }
            mapActor.sprite.paint(g, dx - mapScrollX, dy - mapScrollY, mapActor.sprite.frame, mapActor.sprite.sequence, Graphics.TOP | Graphics.LEFT);
            mapActor.sprite.update(System.currentTimeMillis());
            if ((mapActor.sprite.wrapped) && (mapActor.sprite.repeatCount <= 0)) {
              if (mapActor.objectType == 11)
              {
                if ((mapActor.sprite.sequenceCount > 1) && (mapActor.sprite.sequence != 1))
                {
                  if (mapActor.sprite.sequence == 0)
                  {
                    cutsceneActive = false;
                    gateOpening = false;
                    if (!gatesOpen[(activeDoorId - 56)])
                    {
                      spendCaughtFish();
                      gatesOpen[(activeDoorId - 56)] = true;
                    }
                    if (!achievements[4])
                    {
                      gatesOpen[4] = true;
                      achievements[4] = true;
                      chapters[11].isHidden = false;
                    }
                    mapActor.enabled = false;
                    gateFigurePresent = false;
                    leftSoftKey = 5;
                    activeDoorId = 0;
                  }
                  mapActor.sprite.setSequence(1);
                }
                else if (mapActor.sprite.sequenceCount == 1)
                {
                  flags[(38 + activeDoorId - 56)] = false;
                  if (activeDoorId == 57)
                  {
                    if (mapActor.sprite.position.posY != mapActor.originY << 8)
                    {
                      mapActor.sprite.setSequence(0);
                      mapActor.sprite.mode = 2;
                      mapActor.sprite.repeatCount = 2;
                      mapActor.sprite.position.moveWithSpeed(mapActor.originX, mapActor.originY, 0, 1500);
                    }
                    else
                    {
                      cutsceneActive = false;
                      mapActor.sprite = new Animation(images[mapActor.imageIndex], mapActor.imageIndex);
                      mapActor.sprite.setSequence(1);
                      mapActor.sprite.interval = 200;
                      if (!gatesOpen[(activeDoorId - 56)])
                      {
                        spendCaughtFish();
                        gatesOpen[(activeDoorId - 56)] = true;
                      }
                      if (!achievements[4])
                      {
                        gatesOpen[4] = true;
                        achievements[4] = true;
                        chapters[11].isHidden = false;
                      }
                      gateOpening = false;
                      leftSoftKey = 5;
                      activeDoorId = 0;
                    }
                  }
                  else
                  {
                    mapActor.sprite = new Animation(images[mapActor.imageIndex], mapActor.imageIndex);
                    mapActor.sprite.interval = 200;
                    mapActor.sprite.setSequence(0);
                  }
                }
              }
              else if (mapActor.objectType == 117)
              {
                int idleRoll = Math.abs(random.nextInt()) % 100;
                if (idleRoll < 40) {
                  mapActor.sprite.setSequence(1 + Math.abs(random.nextInt()) % 3);
                } else {
                  mapActor.sprite.setSequence(0);
                }
              }
              else if (mapActor.sprite.sequence != 0)
              {
                mapActor.sprite.setSequence(0);
              }
            }
          }
          else
          {
            g.drawImage(images[mapActor.imageIndex], mapActor.originX - mapScrollX, mapActor.originY - mapScrollY, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      else if ((mapActor.objectType == 1) && (playerSim.walker.moving) && (mapActor.enabled)) {
        chapters[0].isHidden = true;activeItem = null;mapActor.sprite = null;images[44] = null;mapActor.enabled = false;
      }
    }
    if (!bDrawn)
    {
      playerSim.paint(g, (playerSim.walker.posX >> 8) - mapScrollX, (playerSim.walker.posY >> 8) - mapScrollY + 7, Graphics.BOTTOM | Graphics.HCENTER);
      if (playerSim.headSprite.sequence == 8) {
        spadeAnimation.paint(g, (playerSim.walker.posX >> 8) - mapScrollX, (playerSim.walker.posY >> 8) - mapScrollY + 7, playerSim.headSprite.frame, 0, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
  }
  
  private void drawDialog(Graphics g, String title, String message, int offsetY, int anchor)
  {
    int minTitleWidth = message == null ? 176 : 88;
    int GAP = 4;
    int TEXT_PADDING = 4;
    int titleBoxHeight = smallFont.lineHeight + TEXT_PADDING + 1;
    int messageBoxHeight = 0;
    if (title != null)
    {
      titleBoxHeight = smallFont.measureHeight(title.toCharArray()) + TEXT_PADDING + 1;
    }
    char[] descriptionText = null;
    if (message != null)
    {
      descriptionText = smallFont.wrap(message, 168);
      messageBoxHeight = Math.max((smallFont.lineHeight << 2) + TEXT_PADDING, smallFont.measureHeight(descriptionText) + TEXT_PADDING);

    }
    // bottom anchor: move both boxes up so they end at offsetY
    if ((anchor & Graphics.BOTTOM) != 0) {
      offsetY -= titleBoxHeight + messageBoxHeight - 1;
    }
    if (title != null)
    {
      int titleBoxWidth = Math.max(minTitleWidth, smallFont.measureWidth(title.toCharArray(), 0) + GAP + TEXT_PADDING);
      g.setColor(13418496);
      g.fillRoundRect(0, offsetY, titleBoxWidth, titleBoxHeight, 5, 5);
      g.setColor(16769280);
      g.fillRoundRect(0 + 1, offsetY + 1, titleBoxWidth - 2, titleBoxHeight - 2, 5, 5);
      g.setColor(292792);
      g.fillRoundRect(0 + 2, offsetY + 2, titleBoxWidth - 4, titleBoxHeight - 4, 5, 5);
      smallFont.drawText(g, title, titleBoxWidth >> 1, offsetY + 2 + 1, Graphics.TOP | Graphics.HCENTER);
    }
    if (message != null)
    {
      offsetY += titleBoxHeight - 1;
      g.setColor(13418496);
      g.fillRoundRect(0, offsetY, 176, messageBoxHeight, 10, 10);
      g.setColor(16769280);
      g.fillRoundRect(0 + 1, offsetY + 1, 176 - 2, messageBoxHeight - 2, 10, 10);
      g.setColor(292792);
      g.fillRoundRect(0 + 2, offsetY + 2, 176 - 4, messageBoxHeight - 4, 10, 10);
      smallFont.drawChars(g, descriptionText, 176 >> 1, offsetY + (messageBoxHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
    }
  }
  
  private void awardPoints()
  {
    if (simLevel < 6)
    {
      if ((!pickupShown) || (pickupItem != LevelTables.itemSlots[4])) {
        playMusicIfIdle(179);
      }
      xp += 20;
      xpPending += 20;
      long currentTimeMillis = System.currentTimeMillis();
      xpCountTime = (currentTimeMillis + 500L);
      hudFlashTime = (currentTimeMillis + 3000L);
      starFlash = false;
      hudSlide.moveWithSpeed(0, 0, 0, 700);
    }
  }

  // Builds a CharacterView with each attribute picked at random.
  public final CharacterView randomSim() {
    CharacterView newSim = new CharacterView();
    newSim.compact = Math.abs(random.nextInt() % 2) == 0;
    newSim.variant = Math.abs(random.nextInt() % 8);
    newSim.torsoColor = Math.abs(random.nextInt() % 8);
    newSim.hairColor = Math.abs(random.nextInt() % 8);
    newSim.accessoryColor = Math.abs(random.nextInt() % 4);
    newSim.legColor = Math.abs(random.nextInt() % 8);
    newSim.legStyle = Math.abs(random.nextInt() % 4);
    newSim.torsoStyle = Math.abs(random.nextInt() % 4);
    // Compact and regular characters use different hair style and accessory ranges.
    if (newSim.compact) {
      newSim.hairStyle = Math.abs(random.nextInt() % 6);
      newSim.accessoryStyle = Math.abs(random.nextInt() % 4);
    } else {
      newSim.hairStyle = 2 + Math.abs(random.nextInt() % 4);
      newSim.accessoryStyle = Math.abs(random.nextInt() % 2);
    }
    return newSim;
  }

  private void finishLevelUp() {
    // Sets the achievement that belongs to the current hit-point tier, then saves and reloads the stage.
    levelingUp = false;
    if (simLevel == 4) {
      achievements[8] = true;
    } else if (simLevel == 5) {
      achievements[7] = true;
    } else if (simLevel == 6) {
      achievements[0] = true;
      chapters[8].isHidden = false;
      xp = 0;
      xpPending = 0;
    }
    settings.save();
    saveGame();
    rebuildLevelUpSprites();
    awardPoints();
    playerSim.headSprite.setSequence(1);
  }

  // Reloads the stage after the level-up animation (called by finishLevelUp()). That animation leaves its two
  // sheets spent: levelUpStarSprite ends in mode 0 with sheetRow -1 and starBurstSprite stops in mode 0, so the next level-up
  // would skip the burst step (handleStep waits for starBurstSprite.mode == 0). Both are rebuilt as
  // loadSprites() builds them, and the map buffer is redrawn at the current camera position.
  public final void rebuildLevelUpSprites() {
    levelUpStarSprite = new GlyphSheet(150, 39);
    starBurstSprite = new GlyphSheet(129, 35);
    levelUpStarSprite.delayMs = 250;
    starBurstSprite.delayMs = 250;
    drawnScrollX = mapScrollX;
    drawnScrollY = mapScrollY;
    scrollMapBuffer();
    paintMap(offscreen.getGraphics());
  }

  // Prepares the scene for an NPC animation (script opcode 20; opcode 27 animates without it) and for the end
  // of the social round (updateRound): the camera, which a pan (mode 7) or the round may have left elsewhere,
  // snaps back onto the Sim and the map buffer is redrawn there.
  public final void prepareScene() {
    cameraPos.moveWithSpeed(Math.min(Math.max((playerSim.walker.posX >> 8) - 88, 0), maxScrollX), Math.min(Math.max((playerSim.walker.posY >> 8) - 138, 0), maxScrollY), 0, 1000);
    cameraPos.posX = cameraPos.targetX;
    cameraPos.posY = cameraPos.targetY;
    mapScrollX = cameraPos.posX >> 8;
    drawnScrollX = mapScrollX;
    mapScrollY = cameraPos.posY >> 8;
    drawnScrollY = mapScrollY;
    scrollMapBuffer();
    paintMap(offscreen.getGraphics());
  }

  // Runs the current step of script `index`; returns true when the caller should run the next step right away.
  public final boolean runScript(int index) {
    FontData model = scripts[index];
    int startCount = model.stepIndex;
    boolean result = false;
    int handled = 0;
    int pendingMessage = 0;
    guideRequested = true;
    messageAtBottom = false;
    byte op = -1;
    if (model.stepIndex < model.steps.length) {
      op = model.steps[model.stepIndex].opcode;
      boolean flag = model.steps[model.stepIndex].goOn;
      if (choicePending) {
        openDialog(model.steps[model.stepIndex].closeReplies, model.placeId);
        handled = 1;
      } else if (op < 33 && model.steps[model.stepIndex].sayLines != null && model.steps[model.stepIndex].sayLines.length > 0) {
        openDialog(model.steps[model.stepIndex].sayLines, model.placeId);
        handled = 1;
      }
      if (model.steps[model.stepIndex].startText >= 147) {
        pendingMessage = 1;
        chapters[model.placeId - 1].placeLine = model.steps[model.stepIndex].startText;
        chapters[model.placeId - 1].lineScript = (short) index;
      }
      if (op == 1 && !choicePending && model.steps[model.stepIndex].choiceCount > 0) {
        choiceKind = 2;
        choiceTexts = new short[model.steps[model.stepIndex].choiceCount + 1];
        closingChoice = 0;
        choiceTexts[closingChoice] = model.steps[model.stepIndex].closeText;
        for (int i = closingChoice + 1; i < choiceTexts.length; i++) {
          choiceTexts[i] = model.steps[model.stepIndex].choiceTexts[i - 1];
        }
        cursorIndex = 0;
        choicePending = true;
        return false;
      }
      if (op == 8) {
        if (currentRoom != model.placeId) {
          return false;
        }
        model.placeId = 1 + model.steps[model.stepIndex].argument;
        chapters[model.placeId - 1].lineScript = -1;
        ++model.stepIndex;
      } else if (op == 12) {
        noticeText = model.steps[model.stepIndex].argument;
        if (pickupShown) {
          noticePending = true;
        } else {
          noticeDeadline = System.currentTimeMillis() + 5000L;
        }
        ++model.stepIndex;
      } else if (op == 9) {
        ++model.stepIndex;
      } else if (op >= 4 && op <= 6) {
        currentStage = roundPlace = model.placeId;
        roundKind = op - 4;
      } else if (op == 2) {
        if (coinTotal == 0) {
          for (int i = 0; i < entities.size(); i++) {
            if (((ItemGroup) entities.elementAt(i)).nodeType == 70) {
              coinTotal++;
            }
          }
          AnimState actor = actors[findNearestActor(playerSim.walker, 3)];
          luckyCoinSpot = findNearestActor(new Scroller(actor.originX + (actor.sprite.width >> 1) << 8, actor.originY + actor.sprite.height << 8), 70);
        } else {
          guideRequested = false;
        }
      } else if (op == 3) {
        int i = 0;
        if (model.steps[model.stepIndex].argument >= 13) {
          i = model.steps[model.stepIndex].argument - 13 - 4;
        }
        if (availableCounts[i] == 0) {
          if (61 + i == 69) {
            nodeStack.push(currentNode);
            enterLevel(186, 81, 83, 82, null, 2, 0);
          }
          hotspotLists[i] = new Vector();
          collectedCounts[i] = 0;
          for (int j = 0; j < actors.length; j++) {
            AnimState actor;
            if ((actor = actors[j]).objectType == 61 + i) {
              actor.enabled = true;
              int[] pos = {actor.originX, actor.originY};
              hotspotLists[i].addElement(pos);
              availableCounts[i]++;
            }
          }
          if (61 + i == 69) {
            enterLevel(48, 48, 50, 49, null, 1, 0);
          }
        }
        ++model.stepIndex;
        model.steps[model.stepIndex].visible = true;
      } else if (op == 7) {
        chapters[model.steps[model.stepIndex].argument].isHidden = false;
        if (model.steps[model.stepIndex].argument + 1 == 6) {
          flags[23] = false;
        } else if (model.steps[model.stepIndex].argument + 1 == 3) {
          flags[22] = false;
        } else if (model.steps[model.stepIndex].argument + 1 == 4) {
          flags[24] = false;
        } else if (model.steps[model.stepIndex].argument + 1 == 7) {
          flags[25] = false;
        }
        ++model.stepIndex;
      } else if (op == 19) {
        counters[16]++;
        startMessageTimer();
        pickupItem = LevelTables.itemSlots[4];
        noticeText = 134;
        noticePending = true;
        ++model.stepIndex;
        playMusicIfIdle(181);
      } else if (op == 14) {
        int i = model.steps[model.stepIndex].argument - 13;
        startMessageTimer();
        pickupItem = LevelTables.itemSlots[i];
        playMusicIfIdle(179);
        counters[i + 12]++;
        if (i >= 12 && i <= 26) {
          flags[1 + i - 12] = false;
        }
        applyRequirements();
        ++model.stepIndex;
      } else if (op == 13) {
        int i;
        if ((i = model.steps[model.stepIndex].argument - 13) == 0) {
          int j = 0;
          for (int k = 0; k < settings.fishRecords.length; k++) {
            if (k < 10) {
              j += settings.fishRecords[k][1];
            }
          }
          counters[i + 12] = j;
        }
        if (counters[i + 12] > 0) {
          if (i != 28) {
            counters[i + 12]--;
          }
          if (i == 19) {
            settings.fishRecords[8][1]--;
            settings.save();
          } else if (i == 21) {
            int j = 3;
            for (int k = 0; k < settings.fishRecords.length; k++) {
              if (j > 0 && settings.fishRecords[k][1] > 0 && (k == 4 || k == 5 || k == 6 || k == 7)) {
                int amount = Math.min(settings.fishRecords[k][1], j);
                settings.fishRecords[k][1] -= amount;
                j -= amount;
              }
            }
            settings.save();
          }
          if (i == 0) {
            spendCaughtFish();
          }
          ++model.stepIndex;
        } else {
          openDialog(new short[]{chapters[model.placeId - 1].placeLine}, currentRoom);
          flag = false;
        }
      } else if (op == 28) {
        int i = model.steps[model.stepIndex].argument - 13;
        if (counters[i + 12] <= 0) {
          ++model.stepIndex;
          messageLines = null;
        }
      } else if (op >= 21 && op <= 25) {
        chapters[currentRoom - 1].locked = true;
        ++model.stepIndex;
      } else if (op == 30) {
        choiceTexts = new short[]{103, 104};
        choiceKind = 3;
        choicePending = true;
        fishingDifficulty = 2;
        specialFishCount = 2;
        offeredScreen = 11;
      } else if (op == 10) {
        chapters[model.placeId - 1].locked = true;
        choiceTexts = new short[]{103, 104};
        choiceKind = 3;
        specialFishCount = 5;
        fishingDifficulty = 2;
        choicePending = true;
        offeredScreen = 11;
      } else if (op == 31) {
        pendingScreen = 6;
      } else if (op == 37) {
        guideRequested = false;
        choiceTexts = new short[]{103, 104};
        choiceKind = 3;
        choicePending = true;
        offeredScreen = 10;
      } else if (op == 26) {
        choiceTexts = new short[]{103, 104};
        choiceKind = 3;
        choicePending = true;
        offeredScreen = 9;
      } else if (op == 32) {
        choiceTexts = new short[]{103, 104};
        choiceKind = 3;
        choicePending = true;
        offeredScreen = 8;
        counter = 0;
      } else if (op == 11) {
        chapters[model.placeId - 1].friendshipLevel++;
        ++model.stepIndex;
      } else if (op == 18) {
        mode = 2;
        leftSoftKey = -1;
        rightSoftKey = -1;
        menu.typeDeadline = 0L;
        menu.letterIndex = 0;
        townNameEntry = true;
        menu.enteredName = "";
      } else if (op == 16) {
        alpha = 0;
        fadingIn = true;
        ++model.stepIndex;
      } else if (op == 15) {
        messageAtBottom = true;
        ++model.stepIndex;
      } else if (op == 17) {
        ++model.stepIndex;
        openMapScreen();
        menu.tab = 0;
        menu.popupIndex = 105;
        menu.state = 10;
        menu.subState = -1;
        menu.taskCursor = 0;
        menu.savedLeftKey = -1;
        menu.savedRightKey = 2;
        previousState = 4;
      } else if (op == 20) {
        prepareScene();
        ++model.stepIndex;
        if (activeItem == null) {
          activeItem = actors[findNearestActor(playerSim.walker, model.placeId)].sprite;
        }
        if (model.placeId != 1 && model.placeId != 11) {
          activeItem.setSequence(0);
        }
      } else if (op == 27) {
        if (activeItem == null) {
          activeItem = actors[findNearestActor(playerSim.walker, model.placeId)].sprite;
        }
        activeItem.setSequence(0);
        ++model.stepIndex;
      } else if (op == 29) {
        digUnlocked = true;
        ++model.stepIndex;
      } else if (op == 38) {
        if (chapters[model.placeId - 1].nextScript < chapters[model.placeId - 1].scriptIds.length) {
          byte nextScriptId = chapters[model.placeId - 1].scriptIds[chapters[model.placeId - 1].nextScript];
          this.activeScripts.addElement(new Integer(nextScriptId));
          scripts[nextScriptId].placeId = currentRoom;
          while (runScript(nextScriptId)) { }
          chapters[model.placeId - 1].nextScript++;
        }
        ++model.stepIndex;
      } else if (op == 33) {
        model.visible = true;
        if (model.steps[model.stepIndex].sayLines != null && model.steps[model.stepIndex].sayLines.length > 0) {
          model.noteText = model.steps[model.stepIndex].sayLines[0];
        }
        ++model.stepIndex;
        handled = 0;
      } else if (op == 34) {
        model.visible = false;
        if (model.steps[model.stepIndex].sayLines != null && model.steps[model.stepIndex].sayLines.length > 0) {
          model.noteText = model.steps[model.stepIndex].sayLines[0];
        }
        ++model.stepIndex;
        handled = 0;
      } else if (op == 36) {
        setFlagGroup(1);
        ++model.stepIndex;
      } else if (op == 35) {
        openMapScreen();
        loadLevelStrings(2);
        menu.tab = 4;
        flag = false;
        this.scriptAfterMap = index;
        guideRequested = false;
        menu.popupIndex = model.steps[model.stepIndex].sayLines[0];
        ++model.stepIndex;
        handled = 0;
      } else if (op == 39) {
        startMove(2);
        ++model.stepIndex;
        levelOpened = false;
      } else {
        ++model.stepIndex;
      }
      if (flag) {
        guideRequested = false;
        if (handled == 0) {
          result = true;
        }
        else {
          pendingScript = index;
        }
      }
      if (op != 39 && !levelOpened) {
        if (guideRequested) {
          if (mode >= 0 && mode != 2 && mode != 7) {
            processPending();
          }
        }
      }
    }
    if (model.stepIndex >= model.steps.length) {
      model.completed = true;
      for (int i = 0; i < chapters.length; i++) {
        if (chapters[i].lineScript == index) {
          chapters[i].lineScript = -1;
        }
      }
      pendingScript = -1;
      result = false;
      if (model.rewardItem >= 0) {
        pickupItem = model.rewardItem;
        startMessageTimer();
      }
      for (int i = 0; i < this.activeScripts.size(); i++) {
        if (((Integer) this.activeScripts.elementAt(i)).intValue() == index) {
          this.activeScripts.removeElementAt(i);
          i--;
        }
      }
      if (op == 28) {
        advanceScript();
      }
    } else {
      if (startCount != model.stepIndex && pendingMessage == 0 && chapters[model.placeId - 1].lineScript == index) {
        chapters[model.placeId - 1].lineScript = -1;
      }
    }
    return result;
  }

  private void processPending() {
    for (int i = 0; i < exitLinks.length; i++) {
      if (exitLinks[i] != -1) {
        cutsceneActive = true;
        startMove(i);
        return;
      }
    }
  }

  private int findNearestActor(Scroller from, int type) {
    int bestIndex = -1;
    int bestDistance = Integer.MAX_VALUE;
    for (int index = 0; index < actors.length; index++) {
      AnimState actor = actors[index];
      if (type == -10 || actor.objectType == type) {

        if (type >= 14 || actor.sprite != null || type == 10) {
          int width;
          int height;
          if (actor.sprite != null) {
            width = actor.sprite.width;
            height = actor.sprite.height;
          } else {
            Image image;
            if ((image = images[actor.imageIndex]) != null) {
              width = image.getWidth();
              height = image.getHeight();
            } else {
              width = 1;
              height = 1;
            }
          }
          int distance;
          if ((distance = Math.abs(from.distanceMetric(actor.originX + (width >> 1) << 8, actor.originY + (height >> 1) << 8))) < bestDistance) {
            bestDistance = distance;
            bestIndex = index;
          }
        }
      }
    }
    return bestIndex;
  }

  public final void releaseResources() {
    // Releases every cached resource the canvas owns.
    if (!fromMinigameMenu) {
      if (chapters != null) {
        saveGame();
      }
      if (currentNode != null) {
        nodeStack.push(currentNode);
        currentNode = null;
      }
      background = null;
      offscreen = null;
      mapCells = null;
      paths = null;
      currentPath = null;
      actors = null;
      images = null;
      spadeAnimation = null;
      for (int i = 0; i < texts.length; i++) {
        if (i > 227) {
          texts[i] = null;
        }
      }
      bannerImage = null;
      clockImage = null;
      playerSim.release();
      visitorSims = null;
      sprites = null;
      symbolSprite = null;
      answerKeySprite = null;
      thoughtSprite = null;
      hudStrip = null;
      starSprite = null;
      xpBarSprite = null;
      levelUpStarSprite = null;
      starBurstSprite = null;
      cursorArrow = null;
      menu.releaseSprites();
      gateAnimation = null;
      badgeImage = null;
      messageLines = null;
      itemRecipes = null;
      itemTextIds = null;
      flagsToSet = null;
      flagsToClear = null;
      chapters = null;
      activeScripts = null;
      scripts = null;
      counters = null;
      achievements = null;
      entities = null;
      digSpots = null;
      choiceTexts = null;
      activeItem = null;
    }
  }

  public final void startGame() {
    drawSplash();
    playerSim.loadSprites(this);
    drawSplash();
    if (tilesetId == 186) {
      gateAnimation = new Animation(175, 79);
      gateAnimation.setSequence(0);
      gateAnimation.interval = 200;
    }
    if (!fromMinigameMenu) {
      if (tilesetId == 48) {
        enterLevel(48, 48, 50, 49, null, entryMode, entryTargetId);
      } else if (tilesetId == 186) {
        enterLevel(186, 81, 83, 82, null, entryMode, entryTargetId);
      }
      playerSim.headSprite.interval = 500;
      playerSim.headSprite.setSequence(1);
      spadeAnimation = new Animation(176, 80);
    }
  }

  private void advanceScript() {
    loadLevelStrings(currentRoom);
    messageLines = null;
    if (currentRoom == 2) {
      bonusEnabled = true;
    }
    int stageRan = 0;
    int prepend = 0;
    if (currentRoom != 12 && currentRoom != 7 || chapters[currentRoom - 1].talkedTo) {
      if (chapters[7].locked && currentRoom == 8 && counters[25] == 0 && counters[21] > 0 && !achievements[9]) {
        openDialog(new short[]{chapters[currentRoom - 1].placeLine}, currentRoom);
        choiceTexts = new short[]{103, 104};
        choiceKind = 3;
        choicePending = true;
        offeredScreen = 8;
        counter = 0;
        return;
      }
      int stageIndex;
      if ((stageIndex = findStageIndex(currentRoom)) >= 0) {
        while (runScript(stageIndex)) { }
        stageRan = 1;
      }
      if ((messageLines == null || messageLines.length == 0) && chapters[currentRoom - 1].lineScript >= 0) {
        if (chapters[currentRoom - 1].placeLine >= 147) {
          guideRequested = true;
          openDialog(new short[]{chapters[currentRoom - 1].placeLine}, currentRoom);
        }
        return;
      }
    } else {
      prepend = 1;
    }

    chapters[currentRoom - 1].talkedTo = true;
    if (stageRan == 0 && chapters[currentRoom - 1].nextScript < chapters[currentRoom - 1].scriptIds.length) {
      byte scriptId = chapters[currentRoom - 1].scriptIds[chapters[currentRoom - 1].nextScript];
      int allowed = 1;
      // Every requirement of the script must be met before it runs.
      if (scripts[scriptId].requirements != null) {
        for (int j = 0; j < scripts[scriptId].requirements.length; j++) {
          int index = scripts[scriptId].requirements[j] - counters.length;
          byte needed;
          if ((needed = scripts[scriptId].requirements[j]) < counters.length) {
            if (counters[needed] <= 0) {
              allowed = 0;
              break;
            }
          } else if (needed >= counters.length) {
            if (index == 10) {
              if (chapters[5].friendshipLevel < 1) {
                allowed = 0;
                break;
              }
            } else if (index == 13) {
              if (chapters[3].friendshipLevel < 1) {
                allowed = 0;
                break;
              }
            } else if (!achievements[index]) {
              allowed = 0;
              break;
            }
          }
        }
      }
      if (allowed != 0) {
        scripts[scriptId].stepIndex = 0;
        messageLine = 0;
        if (prepend == 0) {
          activeScripts.addElement(new Integer(scriptId));
        } else {
          activeScripts.insertElementAt(new Integer(scriptId), 0);
        }
        chapters[currentRoom - 1].nextScript++;
        scripts[scriptId].placeId = currentRoom;
        while (runScript(scriptId)) { }
        if (chapters[currentRoom - 1].nextScript >= chapters[currentRoom - 1].scriptIds.length) {
          chapters[currentRoom - 1].nextScript--;
        }
      } else {
        openDialog(new short[]{chapters[currentRoom - 1].placeLine}, currentRoom);
        guideRequested = true;
      }
    }
    if (messageLines == null || messageLines.length == 0) {
      guideRequested = true;
      if (chapters[currentRoom - 1].placeLine >= 147) {
        openDialog(new short[]{chapters[currentRoom - 1].placeLine}, currentRoom);
        return;
      }
      openDialog(new short[]{106}, currentRoom);
    }
  }

	private void handleCommand(int command) {
		switch (command) {
			case UP:
				cursorIndex--;
				if (cursorIndex < 0) {
					cursorIndex = choiceTexts.length - 1;
					return;
				} else {
					return;
				}
			case DOWN:
				cursorIndex++;
				cursorIndex %= choiceTexts.length;
				return;
			case FIRE:
				switch (choiceKind) {
					case 0:
						if (cursorIndex == talkChoice) {
							mode = 0;
							if (noticePending && noticeText == 135 && currentRoom == 3) {
								noticePending = false;
							}
							noticeDeadline = 0L;
							if (currentRoom != 10) {
								advanceScript();
								return;
							}
							return;
						} else if (cursorIndex == leaveChoice) {
							mode = 0;
							leftSoftKey = 5;
							rightSoftKey = 6;
							processPending();
							return;
						} else {
							if (cursorIndex == minigameChoice) {
								mode = 0;
								leftSoftKey = 5;
								rightSoftKey = 6;
								// Switch to the screen that belongs to the current room
								if (currentRoom == 5) {
									screenState = 6;
								} else if (currentRoom == 6) {
									screenState = 7;
								} else if (currentRoom == 7) {
									screenState = 9;
								} else if (currentRoom == 8) {
									screenState = 8;
									counter = 0;
								} else if (currentRoom == 12) {
									screenState = 10;
								} else if (currentRoom == 4) {
									specialFishCount = -1;
									screenState = 11;
									if (characterId == 103) {
										fishingDifficulty = 2;
										return;
									}
									fishingDifficulty = 3;
									return;
								} else {
									return;
								}
							}
							return;
						}
					case 2:
						if (cursorIndex == closingChoice) {
							int stageScriptId;
							if ((stageScriptId = findStageIndex(currentRoom)) >= 0) {
								while (runScript(stageScriptId));
								pendingScript = stageScriptId;
							}
						} else {
							int choiceScriptId = findStageIndex(currentRoom);
							if (choiceScriptId >= 0) {
								for (int d = 0; d < scripts[choiceScriptId].steps[scripts[choiceScriptId].stepIndex].choiceTexts.length; d++) {
									if (scripts[choiceScriptId].steps[scripts[choiceScriptId].stepIndex].choiceTexts[d] == choiceTexts[cursorIndex]) {
										openDialog(scripts[choiceScriptId].steps[scripts[choiceScriptId].stepIndex].choiceReplies[d], currentRoom);
									}
								}
							}
						}
						choicePending = false;
						return;
					case 3:
						choicePending = false;
						int endScriptId = -1;
						FontData endScript = null;
						if ((endScriptId = findStageIndex(currentRoom)) >= 0) {
							endScript = scripts[endScriptId];
						}
						if (cursorIndex != 0) {
							mode = 0;
							leftSoftKey = 5;
							rightSoftKey = 6;
							screenState = 2;
							if (endScript != null && endScript.steps[endScript.stepIndex].choiceCount > 0
									&& endScript.steps[endScript.stepIndex].choiceReplies[0] != null
									&& endScript.steps[endScript.stepIndex].choiceReplies[0].length > 0) {
								openDialog(endScript.steps[endScript.stepIndex].choiceReplies[0], endScript.placeId);
								return;
							}
							processPending();
							return;
						} else {
							mode = 0;
							leftSoftKey = 5;
							rightSoftKey = 6;
							if (endScript == null || endScript.steps[endScript.stepIndex].closeReplies == null || endScript.steps[endScript.stepIndex].closeReplies.length <= 0) {
								screenState = offeredScreen;
								return;
							} else {
								openDialog(endScript.steps[endScript.stepIndex].closeReplies, endScript.placeId);
								pendingScreen = offeredScreen;
								return;
							}
						}
					case 5:
						if (cursorIndex == 0) {
							menu.editedCharacter = playerSim;
							computeStats();
							releaseResources();
							loadStrings(settings.languageCode);
							if (menu.font == null) {
								menu.font = new TextRenderer(49, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd0123456789%/'\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f.", -1);
							}
							this.inGame = false;
							screenState = 14;
							return;
						}
						mode = 0;
						processPending();
						leftSoftKey = 5;
						rightSoftKey = 6;
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	// Every fully met requirement set increments its counter and consumes the required amounts
	private void applyRequirements() {
		for (int i = 0; i < itemRecipes.length; i++) {
			int allReqMet = 1;
			if (itemRecipes[i] != null) {
				int j = 0;
				while (j < itemRecipes[i].length) {
					if (counters[itemRecipes[i][j][0]] < itemRecipes[i][j][1]) {
						allReqMet = 0;
						break;
					} else {
						j++;
					}
				}
			}
			if (allReqMet != 0 && itemRecipes[i] != null && itemRecipes[i].length > 0) {
				counters[i + 12]++;
				for (int j2 = 0; j2 < itemRecipes[i].length; j2++) {
					counters[itemRecipes[i][j2][0]] -= itemRecipes[i][j2][1];
				}
			}
		}
	}

	private void computeTotals() {
		int caughtTotal = 0;
		int caughtKinds4To7 = 0;
		int caughtKind8 = 0;
		for (int i = 0; i < settings.fishRecords.length; i++) {
			if (i < 10) {
				caughtTotal += settings.fishRecords[i][1];
				if (i == 4 || i == 5 || i == 6 || i == 7) {
					caughtKinds4To7 += settings.fishRecords[i][1];
				} else if (i == 8) {
					caughtKind8 += settings.fishRecords[i][1];
				}
			}
		}
		if (counters[12] < caughtTotal) {
			counters[12] = caughtTotal;
		}
		if (counters[32] + (counters[33] * 3) < caughtKinds4To7) {
			counters[33] = caughtKinds4To7 / 3;
			counters[32] = caughtKinds4To7 % 3;
		}
		if (counters[31] < caughtKind8) {
			counters[31] = caughtKind8;
		}
	}

	private void drawMenu(Graphics g) {
		int textBlockHeight = 0;
		if (choiceKind == 5) {
			drawDialog(g, null, texts[126], 0, Graphics.TOP);
		}
		for (int i = 0; i < choiceTexts.length; i++) {
			textBlockHeight += this.smallFont.measureHeight(this.smallFont.wrap(texts[choiceTexts[i]], 168)) + (this.smallFont.fontHeight >> 1);
		}
		int h = textBlockHeight + 4 + this.smallFont.fontHeight;
		int y = 208 - h;
		g.setColor(13418496);
		g.fillRoundRect(0, y, 176, h, 10, 10);
		g.setColor(16769280);
		g.fillRoundRect(1, y + 1, 174, h - 2, 10, 10);
		g.setColor(292792);
		g.fillRoundRect(2, y + 2, 172, h - 4, 10, 10);
		// Center the text block vertically inside the box
		int lineY = y + (2 + (h >> 1) - (textBlockHeight >> 1));
		for (int i2 = 0; i2 < choiceTexts.length; i2++) {
			boolean needArrow = i2 == cursorIndex;
			char[] chars = this.smallFont.wrap(texts[choiceTexts[i2]], 168 - cursorArrow.getWidth());
			if (needArrow) {
				g.drawImage(cursorArrow, 88 - (this.smallFont.measureWidth(chars, 0) >> 1) - this.smallFont.spaceWidth, lineY + (this.smallFont.fontHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
			}
			this.smallFont.drawChars(g, chars, 88, lineY, Graphics.TOP | Graphics.HCENTER);
			lineY += this.smallFont.measureHeight(chars) + (this.smallFont.fontHeight >> 1);
		}
	}

	private void moveCameraToStage(int containerId) {
		leftSoftKey = -1;
		rightSoftKey = -1;
		savedMode = mode;
		mode = 7;
		panPhase = 0;
		ItemGroup container;
		if ((container = this.findLocationById(containerId)) != null) {
			cameraPos.moveWithSpeed(Math.min(Math.max(container.x - 88, 0), maxScrollX), Math.min(Math.max(container.y - 104, 0), maxScrollY), 4, 26);
		} else {
			mode = savedMode;
			if (mode == 0) {
				pendingScript = -1;
				leftSoftKey = 5;
				rightSoftKey = 6;
			}
			if (!levelOpened && guideRequested) {
				processPending();
			}
		}
	}

	// Prefers a matching stage whose current level state is not 28
	private int findStageIndex(int location) {
		if (activeScripts.size() > 0) {
			int fallbackId = -1;
			for (int i2 = 0; i2 < activeScripts.size(); i2++) {
				int index;
				FontData script;
				if ((script = scripts[index = (Integer) activeScripts.elementAt(i2)]).placeId == location) {
					if (script.steps[script.stepIndex].opcode != 28) {
						return index;
					}
					fallbackId = index;
				}
			}
			return fallbackId;
		}
		return -1;
	}

	public final ItemGroup findLocationById(int containerId) {
		ItemGroup container = null;
		for (int i = 0; i < entities.size(); i++) {
			ItemGroup temp;
			if ((temp = (ItemGroup) entities.elementAt(i)).nodeType == containerId) {
				container = temp;
				break;
			}
		}
		return container;
	}

	private void startRound(long currentTime) {
		roundAnswers = new int[3][];
		roundDeadline = currentTime + 15000L;
		int gapX = (playerSim.walker.posX >> 8) - (bubbleX - (activeItem.width >> 1));
		int gapY = (playerSim.walker.posY >> 8) - bubbleY;
		int halfGapX = gapX / 2;
		int halfGapY = gapY / 2;
		cameraPos.moveWithSpeed(Math.min(Math.max((playerSim.walker.posX >> 8) - halfGapX - 88, 0), maxScrollX), Math.min(Math.max((playerSim.walker.posY >> 8) - halfGapY - 104, 0), maxScrollY), 0, 1000);
		cameraPos.posX = cameraPos.targetX;
		cameraPos.posY = cameraPos.targetY;
		mapScrollX = cameraPos.posX >> 8;
		drawnScrollX = mapScrollX;
		mapScrollY = cameraPos.posY >> 8;
		drawnScrollY = mapScrollY;
		scrollMapBuffer();
		paintMap(offscreen.getGraphics());
		playerSim.headSprite.setSequence(7);
		shuffleRolls();
		roundProgress = 0;
		leftSoftKey = -1;
		rightSoftKey = 6;
	}

	// Gives every slot a distinct random symbol and picks the one to match
	private void shuffleRolls() {
		int numberOfItems = answerKeySprite.columns;
		thoughtSprite.frame = 0;
		thoughtSprite.minFrame = 0;
		thoughtSprite.endFrame = thoughtSprite.minFrame;
		int upperBound = 1;
		if (roundKind > -1) {
			if (roundKind >= 1) {
				upperBound = Math.min(3, symbolSprite.rows);
			}
		} else if (roundKind == -1) {
			upperBound = Math.min(settings.step, symbolSprite.rows);
		}
		for (int i = 0; i < numberOfItems; i++) {
			roundAnswers[i] = new int[2];
			roundAnswers[i][0] = -1;
			int r = 0;
			boolean duplicate = true;
			while (duplicate) {
				int candidate = Math.abs(random.nextInt() % symbolSprite.columns);
				int k = 0;
				while (k < numberOfItems && (roundAnswers[k] == null || candidate != roundAnswers[k][0])) {
					k++;
				}
				r = candidate;
				duplicate = k != numberOfItems;
			}
			roundAnswers[i][0] = r;
			roundAnswers[i][1] = Math.min(Math.abs(random.nextInt() % upperBound), symbolSprite.rows - 1);
		}
		if (roundKind == 2) {
			chosenSlot = Math.abs(random.nextInt() % numberOfItems);
			targetRoll = roundAnswers[chosenSlot][0];
			int groupSize = symbolSprite.columns / 4;
			int sameGroupCount = 0;
			for (int i2 = 0; i2 < numberOfItems; i2++) {
				if (roundAnswers[i2][0] / groupSize == targetRoll / groupSize) {
					sameGroupCount++;
				}
			}
			if (sameGroupCount == 1) {
				targetRoll = (targetRoll / groupSize * groupSize) + Math.abs(random.nextInt() % groupSize);
			}
		} else {
			chosenSlot = Math.abs(random.nextInt() % numberOfItems);
			targetRoll = roundAnswers[chosenSlot][0];
		}
		chosenRoll = Math.abs(random.nextInt() % upperBound);
	}

	private void updateRound(long currentTime, int action) {
		int previousFrame = thoughtSprite.frame;
		if (!cameraPos.moving) {
			thoughtSprite.update(currentTime);
		}
		if (previousFrame != thoughtSprite.frame && thoughtSprite.frame == thoughtSprite.minFrame) {
			int delta = 0;
			for (int i = 0; i < answerKeySprite.columns; i++) {
				deadlines[i] = delta + currentTime;
				delta += 200;
			}
		}
		if (action > 0) {
			boolean isHit = false;
			boolean handled = false;
			switch (action) {
				case LEFT:
					if (chosenSlot == 0) {
						isHit = true;
					}
					handled = true;
					break;
				case RIGHT:
					if (chosenSlot == 2) {
						isHit = true;
					}
					handled = true;
					break;
				case DOWN:
					if (chosenSlot == 1) {
						isHit = true;
					}
					handled = true;
					break;
				default:
					break;
			}
			if (handled) {
				if (isHit) {
					roundProgress = Math.min(roundProgress + 15, 100);
					shuffleRolls();
				} else {
					roundProgress = Math.max(roundProgress - 15, 0);
					shuffleRolls();
				}
			}
		}
		if (roundProgress == 100) {
			prepareScene();
			mode = 0;
			settings.counter++;
			if (settings.counter % 2 == 0) {
				settings.step = Math.min(settings.step + 1, 3);
			}
			settings.save();
			mode = 2;
			int wonScriptId;
			if ((wonScriptId = findStageIndex(currentStage)) >= 0) {
				openDialog(scripts[wonScriptId].steps[scripts[wonScriptId].stepIndex].closeReplies, currentStage);
				scripts[wonScriptId].stepIndex++;
				pendingScript = wonScriptId;
			}
			if (activeItem != null) {
				if (currentStage != 11) {
					activeItem.setSequence(0);
				} else {
					activeItem.setSequence(1);
				}
			}
			roundPlace = -1;
			playerSim.headSprite.setSequence(0);
			leftSoftKey = -1;
			rightSoftKey = -1;
			return;
		}
		if (currentTime > roundDeadline) {
			mode = 0;
			prepareScene();
			mode = 2;
			int lostScriptId;
			if ((lostScriptId = findStageIndex(currentStage)) >= 0) {
				openDialog(scripts[lostScriptId].steps[scripts[lostScriptId].stepIndex].choiceReplies[0], currentStage);
			}
			pendingScript = -1;
			roundPlace = -1;
			leftSoftKey = -1;
			rightSoftKey = -1;
		}
	}

	private void drawRound(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(16319127);
		g.fillRoundRect(32, 0, 112, 24, 5, 5);
		g.setColor(12927165);
		g.fillRect(54, 4, 86, 16);
		g.setColor(11264726);
		g.fillRect(54, 4, 86 * roundProgress / 100, 16);
		g.drawImage(bannerImage, 34, 4, Graphics.TOP | Graphics.LEFT);
		int bubbleScreenX = bubbleX - mapScrollX;
		int bubbleScreenY = bubbleY - mapScrollY;
		g.setColor(3249399);
		int ovalX = bubbleScreenX + (thoughtSprite.glyphWidth >> 1) - 22;
		int ovalY = (bubbleScreenY + (thoughtSprite.glyphHeight >> 1)) - 27;
		g.fillArc(ovalX, (ovalY + 2) - thoughtSprite.glyphData[3][0], 44, 27, 0, 360);
		g.setColor(16777215);
		g.fillArc(ovalX + 1, (ovalY + 2) - thoughtSprite.glyphData[3][0] + 1, 42, 25, 0, 360);
		thoughtSprite.draw(g, bubbleScreenX, bubbleScreenY, thoughtSprite.frame, 0, Graphics.VCENTER | Graphics.LEFT);
		if (thoughtSprite.frame == thoughtSprite.minFrame) {
			symbolSprite.draw(g, bubbleScreenX + (thoughtSprite.glyphWidth >> 1), bubbleScreenY - 8, targetRoll, chosenRoll, Graphics.TOP | Graphics.HCENTER);
		}
		for (int i = 0; i < roundAnswers.length; i++) {
			int x1 = 0;
			int y1 = (152 - (footerPanel.glyphHeight >> 1)) - 4;
			if (i == 1) {
				x1 = 88;
			}
			if (i == 0) {
				x1 = (88 - (playerSim.headSprite.width >> 1)) - 15;
				y1 -= 20;
			}
			if (i == 2) {
				x1 = 88 + (playerSim.headSprite.width >> 1) + 15;
				y1 -= 20;
			}
			g.setColor(16758082);
			g.fillRoundRect(x1 - 15, y1, 30, 30, 5, 5);
			g.fillRoundRect(x1 - 6, (y1 + 30) - 2, 13, 13, 5, 5);
			g.setColor(16777215);
			g.fillRect(x1 - 11, y1 + 4, 22, 22);
			symbolSprite.draw(g, x1, y1 + 8, roundAnswers[i][0], roundAnswers[i][1], Graphics.TOP | Graphics.HCENTER);
			answerKeySprite.draw(g, x1, y1 + 30, i, 0, Graphics.TOP | Graphics.HCENTER);
		}
		g.setColor(16677888);
		g.fillRoundRect(0, (((208 - (footerPanel.glyphHeight >> 1)) - 4) - 11) - 4 + 1, 176, 15, 5, 5);
		g.setColor(10117384);
		int timerBarTop = (208 - (footerPanel.glyphHeight >> 1)) - 4 - clockImage.getHeight();
		g.fillRect(15, timerBarTop + 2, 156, 11);
		g.setColor(10666980);
		// Remaining time bar
		g.fillRect(15, timerBarTop + 2, scaleFixed(15000L, roundDeadline - System.currentTimeMillis(), 156), 11);
		g.drawImage(clockImage, 0, 208 - (footerPanel.glyphHeight >> 1) - 4, Graphics.BOTTOM | Graphics.LEFT);
	}

	public final void showResult(int minigameIndex, int value) {
		int nextThreshold = -1;
		this.bestTier = -1;
		if (value > this.settings.highScores[minigameIndex]) {
			this.settings.highScores[minigameIndex] = value;
			this.settings.save();
		}
		for (int i = 0; i < 3; i++) {
			nextThreshold = LevelTables.scoreTiers[minigameIndex][i];
			if (value < nextThreshold) {
				break;
			}
			this.bestTier = i;
		}
		if (this.bestTier >= 0) {
			this.medalSprite = new GlyphSheet(151, 40, getPalette(100 + this.bestTier));
			this.settings.medalCounts[minigameIndex][this.bestTier]++;
			this.settings.save();
		} else {
			this.medalSprite = new GlyphSheet(151, 40);
			this.medalSprite.finished = true;
		}
		this.medalSprite.frame = minigameIndex;
		switch (minigameIndex) {
			case 0:
				this.titleText = this.texts[32];
				break;
			case 1:
				this.titleText = this.texts[33];
				break;
			case 2:
				this.titleText = this.texts[34];
				break;
			case 3:
				this.titleText = this.texts[35];
				break;
			case 4:
				this.titleText = this.texts[36];
				break;
			default:
				break;
		}
		if (this.bestTier < 2) {
			this.subtitleText = formatPlaceholder(this.texts[76], formatNumber(nextThreshold - value));
			this.subtitleText = formatPlaceholder(this.subtitleText, this.texts[72 + this.bestTier + 1]);
		} else {
			this.subtitleText = this.texts[75];
		}
		this.subtitleText = new String(this.smallFont.wrap(this.subtitleText, 148));
	}

   public final void drawRewardPanel(Graphics g, int minigameIndex, int amount) {
      int iconHeight = this.medalSprite.glyphHeight;
      iconHeight += 12;
      int height = Math.min(this.font.measureHeight(this.titleText.toCharArray()) + iconHeight + this.smallFont.measureHeight(this.subtitleText.toCharArray()) + 10 + 8, 208);
      int top = 104 - (height >> 1);
      MenuScreen.drawFrame(g, 4, top, 168, height);
      int titleY = top + 5 + 2;
      this.font.drawText(g, this.titleText, 88, titleY, Graphics.TOP | Graphics.HCENTER);
      int rowY = titleY + (this.font.lineHeight + 2);
      if (!this.medalSprite.finished) {
         this.drawRingButton(g, 160, rowY);
      }

      int firstLabelWidth = this.smallFont.measureWidth(this.texts[49].toCharArray(), 0) + 4;
      int secondLabelWidth = this.smallFont.measureWidth(this.texts[71].toCharArray(), 0) + 4;
      int labelWidth;
      if (firstLabelWidth > secondLabelWidth) {
         labelWidth = firstLabelWidth;
      } else {
         labelWidth = secondLabelWidth;
      }

      int offset = (iconHeight >> 1) - this.smallFont.lineHeight;
      this.smallFont.drawText(g, this.texts[49], 16, rowY + offset, Graphics.TOP | Graphics.LEFT);
      this.smallFont.drawText(g, this.formatNumber(amount), 16 + labelWidth, rowY + offset, Graphics.TOP | Graphics.LEFT);
      this.smallFont.drawText(g, this.texts[71], 16, rowY + this.smallFont.lineHeight + offset, Graphics.TOP | Graphics.LEFT);
      this.smallFont.drawText(g, this.formatNumber(this.settings.highScores[minigameIndex]), 16 + labelWidth, rowY + this.smallFont.lineHeight + offset, Graphics.TOP | Graphics.LEFT);
      this.smallFont.drawText(g, this.subtitleText, 88, rowY + (iconHeight + 2), Graphics.TOP | Graphics.HCENTER);
   }

   private void drawRingButton(Graphics g, int x, int y) {
      int outline;
      int ring;
      int center;
      switch (this.bestTier) {
         case 0:
            outline = 4403738;
            ring = 9793081;
            center = 8018970;
            break;
         case 1:
            outline = 2236962;
            ring = 10066329;
            center = 7829367;
            break;
         default:
            outline = 7691541;
            ring = 14925906;
            center = 14463015;
            break;
      }

      int shadow = 2057610;
      int centerY = y + 6;
      int centerX = x - 6;
      g.setColor(shadow);
      g.fillArc(centerX - this.medalSprite.glyphWidth - 6 + 2, centerY - 6 + 2, this.medalSprite.glyphWidth + 12, this.medalSprite.glyphWidth + 12, 0, 360);
      g.setColor(outline);
      g.fillArc(centerX - this.medalSprite.glyphWidth - 6, centerY - 6, this.medalSprite.glyphWidth + 12, this.medalSprite.glyphWidth + 12, 0, 360);
      g.setColor(ring);
      g.fillArc(centerX - this.medalSprite.glyphWidth - 5, centerY - 5, this.medalSprite.glyphWidth + 10, this.medalSprite.glyphWidth + 10, 0, 360);
      g.setColor(outline);
      g.fillArc(centerX - this.medalSprite.glyphWidth - 1, centerY - 1, this.medalSprite.glyphWidth + 2, this.medalSprite.glyphWidth + 2, 0, 360);
      g.setColor(center);
      g.fillArc(centerX - this.medalSprite.glyphWidth - 0, centerY - 0, this.medalSprite.glyphWidth + 0, this.medalSprite.glyphWidth + 0, 0, 360);
      this.medalSprite.draw(g, centerX, centerY, 0, this.medalSprite.columns - 1, Graphics.TOP | Graphics.RIGHT);
   }

   private void computeStats() {
      this.taskTotal = 0;
      this.tasksDone = 0;

      for(int roomNumber = 1; roomNumber < 14; ++roomNumber) {
         for(int tile = 0; tile < this.chapters[roomNumber - 1].scriptIds.length - 1; ++tile) {
            ++this.taskTotal;
            if (this.chapters[roomNumber - 1].nextScript > tile) {
               ++this.tasksDone;
            }
         }
      }

      this.friendCount = 0;

      for(int level = 1; level < 14; ++level) {
         if (LevelTables.friendSlots[level - 1] >= 0 && this.chapters[level - 1].friendshipLevel >= 3) {
            ++this.friendCount;
         }
      }

      this.fishKinds = 0;

      for(int fishKind = 0; fishKind < 10; ++fishKind) {
         if (this.settings.fishRecords[fishKind][0] > 0) {
            ++this.fishKinds;
         }
      }

      this.earnedMedals = 0;

      for(int best = 0; best < 5; ++best) {
         if (this.settings.medalCounts[best][2] > 0) {
            ++this.earnedMedals;
         }
      }
   }

   public static void drawTrafficLight(Graphics g, int lit) {
      g.setColor(3630784);
      g.fillRoundRect(70, 35, 35, 105, 10, 10);
      g.setColor(16777215);
      g.fillRoundRect(71, 36, 33, 103, 10, 10);
      g.setColor(3630784);
      g.fillRoundRect(72, 37, 31, 101, 10, 10);
      g.setColor(4753407);
      g.fillRoundRect(73, 38, 29, 99, 10, 10);
      g.setColor(3630784);

      for(int line = 1; line < 3; ++line) {
         g.drawLine(73, 35 + 35 * line, 102, 35 + 35 * line);
      }

      int topColor = 6823189;
      int middleColor = 6841109;
      int bottomColor = 23296;
      if (lit == 1) {
         topColor = 15089711;
      } else if (lit == 2) {
         middleColor = 15129647;
      } else if (lit == 3) {
         bottomColor = 3139119;
      }

      g.setColor(3630784);
      g.fillArc(75, 40, 25, 25, 0, 360);
      g.setColor(topColor);
      g.fillArc(76, 41, 23, 23, 0, 360);
      g.setColor(3630784);
      g.fillArc(75, 75, 25, 25, 0, 360);
      g.setColor(middleColor);
      g.fillArc(76, 76, 23, 23, 0, 360);
      g.setColor(3630784);
      g.fillArc(75, 110, 25, 25, 0, 360);
      g.setColor(bottomColor);
      g.fillArc(76, 111, 23, 23, 0, 360);
   }

   private void spendCaughtFish() {
      --this.counters[12];

      for(int index = 0; index < this.settings.fishRecords.length; ++index) {
         if (this.settings.fishRecords[index][1] > 0) {
            --this.settings.fishRecords[index][1];
            if (this.counters[31] > 0 && index == 8) {
               --this.counters[31];
            } else if (index == 4 || index == 5 || index == 6 || index == 7) {
               if (this.counters[32] > 0) {
                  --this.counters[32];
               } else if (this.counters[33] > 0) {
                  --this.counters[33];
                  this.counters[32] = 2;
               }
            }
            break;
         }
      }

      this.settings.save();
   }

   public static void drawMirroredPair(Graphics g, Image image, int x, int y, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= image.getWidth();
         anchor ^= Graphics.HCENTER;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= image.getWidth() << 1;
         anchor ^= Graphics.RIGHT;
      }

      int leftAnchor = anchor | Graphics.LEFT;
      // Draws the image and its mirrored copy side by side.
      drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_NONE, x, y, leftAnchor);
      drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x + image.getWidth(), y, leftAnchor);
   }

   public final void leaveLevel(boolean reload) {
      this.menu.releaseSprites();
      if (this.chapters != null && !this.chapters[0].isHidden && this.levelOpened) {
         this.loadLevelStrings(1);
      }

      this.drawSplash();
      this.menu.logo = null;
      this.bigFont = null;
      this.menu.font = null;
      this.menu.selectedFont = null;
      this.menu.background = null;
      this.menu.scrollArrow = null;
      this.labelFont = null;
      this.hudStrip = null;
      this.symbolSprite = null;
      this.levelUpStarSprite = null;
      this.starBurstSprite = null;
      this.clearUnusedTexts();
      if (reload) {
         this.footerPanel = null;
         this.images[LevelTables.townHallImages[this.currentLevel]] = null;
         System.gc();
         this.loadMap(this.tilesetId, this.tileMapId, null);
         this.playerSim.loadSprites(this);
         if (this.mode == 1) {
            this.playerSim.playSequence(7, 0);
         } else {
            this.playerSim.playSequence(1, 0);
         }

         if (this.tilesetId == 48) {
            this.images[LevelTables.townHallImages[this.currentLevel]] = loadImage(LevelTables.townHallImages[this.currentLevel]);
         }

         this.offscreen = Image.createImage(176, 208);
         this.drawSplash();
         this.symbolSprite = new GlyphSheet(81, 7);
         this.drawSplash();
         this.hudStrip = loadImage(113);
         this.drawSplash();
         this.footerPanel = new GlyphSheet(96, 19);
         this.drawSplash();
         this.starBurstSprite = new GlyphSheet(129, 35);
         this.drawSplash();
         this.levelUpStarSprite = new GlyphSheet(150, 39);
         this.mapScrollX = Math.min(Math.max((this.playerSim.walker.posX >> 8) - 88, 0), this.maxScrollX);
         this.mapScrollY = Math.min(Math.max((this.playerSim.walker.posY >> 8) - 138, 0), this.maxScrollY);
         this.cameraPos.posX = this.cameraPos.targetX = this.mapScrollX << 8;
         this.cameraPos.posY = this.cameraPos.targetY = this.mapScrollY << 8;
         this.drawnScrollX = this.mapScrollX;
         this.drawnScrollY = this.mapScrollY;
         this.scrollMapBuffer();
         this.paintMap(this.offscreen.getGraphics());
      }

      this.drawSplash();
   }

   public final void loadResources() {
      this.mapCells = null;
      this.background = null;
      this.drawSplash();
      this.clearHighTexts();
      this.offscreen = null;
      this.playerSim.release();
      this.drawSplash();
      this.loadStrings(this.settings.languageCode);
      this.drawSplash();
      this.menu.logo = loadImage(83);
      this.menu.scrollArrow = new GlyphSheet(183, 59);
      this.drawSplash();
      this.menu.setBackground(82);
      this.menu.font = new TextRenderer(49, 0,
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd0123456789%/'\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f.",
            -1);
      this.drawSplash();
      this.labelFont = new TextRenderer(this.smallFont.font,
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.!\"?(),-=@\u00a9_';:\u21220123456789/#\u00e2\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u00f4",
            1);
      this.labelFont.font.image = loadPaletteImage(95, this.getPalette(99));
   }

   private void clearUnusedTexts() {
      for(int index = 0; index < 448; ++index) {
         if (index < 147 && index != 46 && index != 51 && index != 52 && index != 70 && (index < 101 || index > 104) && index != 134 && index != 135 && index != 143 && index != 132 && index != 133 && index != 105 && index != 107 && index != 126) {
            this.texts[index] = null;
         }
      }

   }

   public final void clearHighTexts() {
      for(int index = 0; index < this.texts.length; ++index) {
         if (index > 227) {
            this.texts[index] = null;
         }
      }

   }

   public final void quitGame() {
      this.stopTrack();
      MySims.releaseGame();
      this.midlet.notifyDestroyed();
   }

   public final String formatNumber(int value) {
      String text = Integer.toString(value);
      String separator = ",";
      if (this.settings.languageCode.equals("de") || this.settings.languageCode.equals("es")) {
         separator = ".";
      } else if (this.settings.languageCode.equals("cz")) {
         separator = " ";
      }

      if (value >= 1000000) {
         text = text.substring(0, text.length() - 6) + separator + text.substring(text.length() - 6);
      }

      if (value >= 1000) {
         text = text.substring(0, text.length() - 3) + separator + text.substring(text.length() - 3);
      }

      return text;
   }

   private void drawProgressBar(int percent) {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 176, 208);
      this.graphics.setColor(267386880);
      if (percent > 0) {
         System.out.println("Width: " + percent * 176 / 100);
         this.graphics.fillRect(0, 192, percent * 176 / 100, 16);
      }

      this.serviceRepaints();
      this.repaint();
   }

   public static final void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      drawCachedRegion(g, image, srcX, srcY, width, height, transform, x, y, anchor);
   }

   // Cache of transformed copies of images, keyed by source image and transform.
   private static void clearImageCache() {
      int slot = cacheCount;

      while(slot-- > 0) {
         if (cachedImages[slot] != null && !cacheLocked[slot]) {
            cachedImages[slot] = null;
            cachedSprites[slot] = null;
            --cacheCount;
         }
      }

   }

   private static int cacheImage(Image image, int transform, boolean locked) {
      if (image == null) {
         return -1;
      } else {
         int freeSlot = cacheCount;
         int slot = cacheCount;

         while(slot-- > 0) {
            if (cachedImages[slot] == image && cacheKeys[slot] == transform) {
               return slot;
            }

            if (cachedImages[slot] == null) {
               freeSlot = slot;
            }
         }

         if (freeSlot == cacheCount) {
            if (cacheCount >= 50) {
               return -1;
            }

            ++cacheCount;
         }

         cachedImages[freeSlot] = image;
         cachedSprites[freeSlot] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
         cacheKeys[freeSlot] = transform;
         cacheLocked[freeSlot] = locked;
         return freeSlot;
      }
   }

   // Draws a transformed region from a cached pre-transformed copy, mapping the source rectangle accordingly.
   private static void drawCachedRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      int transformBits = transform & 7;
      if (transformBits > 0) {
         int slot = cacheImage(image, transformBits, false);
         if (slot != -1) {
            if (transformBits == Sprite.TRANS_ROT90) {
               g.drawRegion(cachedSprites[slot], image.getHeight() - srcY - height, srcX, height, width, Sprite.TRANS_NONE, x, y, anchor);
               return;
            }

            if (transformBits == Sprite.TRANS_ROT180) {
               g.drawRegion(cachedSprites[slot], image.getWidth() - srcX - width, image.getHeight() - srcY - height, width, height, Sprite.TRANS_NONE, x, y, anchor);
               return;
            }

            if (transformBits == Sprite.TRANS_ROT270) {
               g.drawRegion(cachedSprites[slot], srcY, image.getWidth() - srcX - width, height, width, Sprite.TRANS_NONE, x, y, anchor);
               return;
            }

            if (transformBits == Sprite.TRANS_MIRROR) {
               g.drawRegion(cachedSprites[slot], image.getWidth() - srcX - width, srcY, width, height, Sprite.TRANS_NONE, x, y, anchor);
               return;
            }

            if (transformBits == Sprite.TRANS_MIRROR_ROT90) {
               g.drawRegion(cachedSprites[slot], image.getHeight() - srcY - height, image.getWidth() - srcX - width, height, width, Sprite.TRANS_NONE, x, y, anchor);
               return;
            }

            if (transformBits == Sprite.TRANS_MIRROR_ROT180) {
               g.drawRegion(cachedSprites[slot], srcX, image.getHeight() - srcY - height, width, height, Sprite.TRANS_NONE, x, y, anchor);
               return;
            }

            if (transformBits == Sprite.TRANS_MIRROR_ROT270) {
               g.drawRegion(cachedSprites[slot], srcY, srcX, height, width, Sprite.TRANS_NONE, x, y, anchor);
               return;
            }
         }
      }

      g.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, anchor);
   }

   private void drawLoadingScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      if (this.texts[145] == null) {
         this.loadStrings(this.settings.languageCode);
      }

      this.font.drawText(g, this.texts[145], 88, 74, Graphics.TOP | Graphics.HCENTER);
      this.font.drawText(g, this.texts[146], 88, 114, Graphics.TOP | Graphics.HCENTER);
   }

    // MenuScreen.handleMapKey calls deferScript(introScript) when the player closes the map-only organiser
    // (menu.mapOnly: set by resetLevel(0) for a new game; the intro script opens the map with opcode 17 and
    // the popup text 105). The script stopped on that step (opcode 17 has already done ++model.count), so it
    // must go on from its next step once the town is back. MenuScreen has just set screenState = 2 and
    // resetReason = 3, so the next frame runs resetLevel(3), which restores `mode = savedMode` and then,
    // because menu.state is still 10, runs `while (runScript(scriptAfterMap)) {}` and clears scriptAfterMap: the same
    // hand-over opcode 35 uses for the journal tab (scriptAfterMap = index). Running the script here instead would
    // let resetLevel(3) overwrite the mode the script sets (dialog, name entry, ...), so the script is handed
    // to resetLevel(3) through scriptAfterMap.
    public final void deferScript(int index) {
        scriptAfterMap = index;
    }
}
