/*
 * Runs the game's menu layer as a state machine. The `state` field picks the screen: scrolling
 * menu lists, paged messages, product offers, the score list, statistics, the character editor,
 * the character roster, the intro animation and a tabbed map-and-lists screen. `handleKey` and
 * `paint` each branch on that field. Screens are opened by `openMenu`, `openMessage`,
 * `openProductOffers`, `openRoster` and `openScoreList`, which first push the screen being left as
 * an int frame onto `history`; `popHistory` rebuilds a screen from its frame, so back keys unwind
 * in order. The class reads the texts, fonts, settings and soft-key fields of `GameCanvas2`, and
 * hands control back to the game by writing its `screenState` and `resetReason`. Several fields
 * change meaning by state; for example `cursor` is a list row in menus but the page index in the
 * roster.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements `Updatable`. The menu code reads that interface's static tables directly:
 * `zoomPhases`, `colors`, `slotItems`, the four editor grids and the icon colour arrays.
 */
public final class MenuScreen implements Updatable {
    /**
     * Size of the `itemIds` array `openMenu` builds for the main menu (screen 0); the static
     * initializer sets it to 7.
     */
    public static int itemCount;
    public GameCanvas2 game;
    /**
     * Current screen mode: 0 menu list, 1 paged message, 2 sound prompt after the intro, 3 product
     * offers, 4 score list, 5 statistics, 6 character editor, 7 roster, 8 intro animation, 10
     * tabbed screen. Both `handleKey` and `paint` branch on this value, so a new mode needs a case
     * in each.
     */
    public int state;
    /**
     * For message screens (state 1) this is the open mode: 0 runs a per-screen action after the
     * last page, 1 just returns. Most other openers set it to -1.
     */
    public int subState;
    /**
     * Picks which menu or message is shown within a state. `handleKey` switches on it to decide
     * what confirm and back presses do, and `buildLabel` uses it to add setting values.
     */
    public int screenId;
    /**
     * Widest measured label of the current list; `drawAnimatedPanel` sizes the panel from it, with
     * a minimum of 88.
     */
    public int maxTextWidth;
    /**
     * Selected row in menus and offers, but the top visible row in the score list and the page
     * index in the roster. In the roster a slot index is `cursor * 6` plus the position on the
     * page.
     */
    public int cursor;
    /**
     * Roster page the slide animation is heading for. `cursor` takes this value only once the old
     * page has finished walking off.
     */
    public int targetPage;
    /**
     * Height of the message text window, kept a whole number of `smallFont` lines so no line is
     * cut at a page break.
     */
    public int textAreaHeight;
    public int textTotalHeight;
    public int titleIndex;
    public int firstScreenId;
    /**
     * Number of `textAreaHeight` pages the wrapped message needs, rounded up.
     */
    public int pageCount;
    public int messagePage;
    public int reserved;
    /**
     * Index into `Updatable.zoomPhases` for the panel's open animation. Values 0 to 3 animate; 4
     * means the panel is drawn at full size.
     */
    public int zoomPhase;
    /**
     * Panel width reached at the end of the previous zoom phase, used as the start for
     * interpolating the current phase.
     */
    public int zoomStartWidth;
    /**
     * Panel height reached at the end of the previous zoom phase, the height counterpart of
     * `zoomStartWidth`.
     */
    public int zoomStartHeight;
    public TextRenderer font;
    public TextRenderer selectedFont;
    public String messageText;
    /**
     * Stack of `int[9]` frames written by `pushHistory` and consumed by `popHistory`. Popping an
     * empty stack throws, so every back path assumes a matching push happened earlier.
     */
    public Stack history;
    /**
     * Text ids shown by the current screen. For messages both entries hold the message's text id:
     * `pushHistory` saves index 0 and `layoutMessage` reads index 1.
     */
    public int[] itemIds;
    /**
     * Set by `popHistory` just before it reopens a saved screen, so that the open call does not
     * push a frame again. Each open method clears it afterwards.
     */
    public boolean suppressHistory;
    /**
     * True while the editor was entered from the roster. It makes confirm and back return to the
     * roster instead of leaving to the game, and is cleared on either exit.
     */
    public boolean pendingCommit;
    /**
     * Not read or written by any method of this class.
     */
    public boolean confirmPending;
    public Image background;
    /**
     * Fixed-point offset, with 8 fractional bits, of the tiled background. It moves one full tile
     * up and left, and `paint` restarts it from 0,0 when the move ends.
     */
    public Scroller backdropScroll;
    public Image logo;
    public GlyphSheet toggleIcon;
    public GlyphSheet selectedIcon;
    /**
     * The `game.screenState` recorded when in-game menus 8 or 9 open. Resume and back on those
     * menus return to it, and the quit confirmation uses it to choose its exit path.
     */
    public int returnScreen;
    /**
     * Soft-key values in force when a menu or the editor was set up; the menu code itself only
     * writes them.
     */
    public int savedLeftKey;
    public int savedRightKey;
    /**
     * Editor tab 0 to 3, derived from `editorArea`: areas 0-1 are tab 0, 2-3 tab 1, 4-5 tab 2 and
     * 6-9 tab 3. It picks the item grid and which sprite set is drawn in full colour choice.
     */
    public int tabIndex;
    /**
     * Editor or roster grid row. In the editor -1 means focus is on the tab strip; in the roster a
     * negative row means no slot is highlighted.
     */
    public int selectRow;
    public int selectCol;
    /**
     * Item grid of the current editor tab, a 5 by 4 array of item codes with -1 for empty cells;
     * `handleEditorKey` reads the focused cell from it.
     */
    public int[][] gridMap;
    /**
     * Which arrow to draw pressed until `highlightDeadline`. Menus and lists store 2 for up and 4
     * for down; offers and the editor store the key itself, and `paint` matches `Canvas.LEFT` as 2
     * and `Canvas.RIGHT` as 5.
     */
    public int pressedArrow;
    /**
     * Time in ms until which the arrow named by `pressedArrow` is drawn pressed; set 300 ms ahead
     * on each arrow press.
     */
    public long highlightDeadline;
    /**
     * Time in ms at which the current timed step ends, whether a zoom phase, the intro text pause
     * or the logo slide; -1 means none is running.
     */
    public long transitionDeadline;
    public GlyphSheet[] headSprites;
    public GlyphSheet[] bodySprites;
    public GlyphSheet[] hairSprites;
    public GlyphSheet[] partSprites;
    public GlyphSheet[] legSprites;
    public GlyphSheet splash;
    public GlyphSheet tabSprite;
    public GlyphSheet checkSprite;
    public GlyphSheet arrowSprite;
    public GlyphSheet legStyleSprite;
    public GlyphSheet bodyStyleSprite;
    /**
     * Editor focus area: 0 to 9 are regions of the tab grids, 10 is the final confirm panel and 11
     * is name entry.
     */
    public int editorArea;
    /**
     * First and last grid rows of the current editor area; UP and DOWN leave the area when they
     * cross these limits.
     */
    public int minRow;
    public int maxRow;
    /**
     * Editor cell size in pixels, set to 23 high and 24 wide by `loadCharacterSprites`.
     */
    public int cellHeight;
    public int cellWidth;
    /**
     * Step of the intro animation in state 8: 0 waits for the splash, 1 and 2 move the marker, 3
     * shows text for three seconds.
     */
    public int introPhase;
    /**
     * Roster mode: 3 shows the action menu, 0 picks a slot, 2 walks the current page off screen
     * and 1 walks the next page in.
     */
    public int panelMode;
    /**
     * Roster slide direction: 1 walks the old page out to the left and the new one in from the
     * right; 0 does the reverse.
     */
    public int slideDirection;
    /**
     * Staged editor choices. `selectEditorArea` copies them into `editedCharacter` when advancing
     * with `keepValues`, and reloads them from it otherwise, which discards unconfirmed picks.
     */
    public int headIndex;
    public int bodyIndex;
    public int hairIndex;
    public int partIndex;
    public int legIndex;
    public int bodyStyle;
    public int legStyle;
    /**
     * Multi-tap deadline: once it passes with no key, `updateNameEntry` commits the shown letter.
     */
    public long typeDeadline;
    /**
     * Name typed so far. A trailing underscore is the placeholder slot the next letter will
     * overwrite.
     */
    public String enteredName;
    /**
     * Position of the shown letter within the current key's letter group; -1 after a letter has
     * been committed.
     */
    public int letterIndex;
    /**
     * Positions of the roster actions within `menuEntries`, set by `buildRosterMenu`; -1 when an
     * action is not offered.
     */
    public int newEntryIndex;
    public int editEntryIndex;
    public int playEntryIndex;
    public int deleteEntryIndex;
    /**
     * `Integer` text ids of the roster action menu, in display order.
     */
    public Vector menuEntries;
    public int rosterChoice;
    /**
     * Screen 1 row that led to the roster. It is compared with `newGameOption` and `rosterOption`
     * to choose menu entries and the game's `resetReason`.
     */
    public int lastSelection;
    public Image bubbleImage;
    public Image mapImage;
    public GlyphSheet rosterHeader;
    public GlyphSheet markerSprite;
    public GlyphSheet mapMarkers;
    public GlyphSheet mapBase;
    /**
     * Map marker column selected on tab 0, or -1 when no task is available.
     */
    public int taskCursor;
    /**
     * True when the map is shown on its own. Then tabs cannot be switched, and FIRE or back leave
     * the map and defer the intro script.
     */
    public boolean mapOnly;
    /**
     * Row indexes of the new-game, roster and minigame entries in screen 1, which move down one
     * when a continue row is present.
     */
    public int newGameOption;
    public int rosterOption;
    public int minigamesOption;
    /**
     * Character being shown on the stats screen or edited, usually one of `game.settings.slots`.
     */
    public CharacterView editedCharacter;
    /**
     * Tab of the tabbed screen: 0 is the map and 1 to 4 are scrolling lists. Tab 4 is reachable
     * only when `game.bonusEnabled` is set.
     */
    public int tab;
    public int tab3ItemCount;
    public int tab1ItemCount;
    /**
     * Number of rows in the current list; menus and offers wrap the cursor at this count.
     */
    public int visibleCount;
    /**
     * Rows that fit on screen; a value below `visibleCount` turns on scrolling and the scroll
     * arrows.
     */
    public int visibleRows;
    public int scrollPos;
    /**
     * Text id of the popup drawn over the tabbed screen, or -1 for none.
     */
    public int popupIndex;
    /**
     * Y where the tabbed screen's list area ends, just above the footer panel.
     */
    public int listBottom;
    public GlyphSheet tabBar;
    public GlyphSheet scrollArrow;
    /**
     * Earliest time held keys may scroll the tabbed list again, keeping steps at least 500 ms
     * apart.
     */
    public long scrollDeadline;
    /**
     * Copy of `editedCharacter`'s look and name taken by `saveLookState`, so cancelling the editor
     * can undo every change.
     */
    public int savedHead;
    public int savedBody;
    public int savedLegs;
    public int savedHair;
    public int savedPart;
    public int savedHairStyle;
    public int savedGrip;
    public int savedBodyStyle;
    public int savedLegStyle;
    public boolean savedCompact;
    public String savedName;
    public String[] productNames;
    public int optionCursor;
    /**
     * For each product, two option slots: 0 empty, 1 opens the first link, 3 opens the second
     * link, 2 shows the info message. `openProductOffers` fills them.
     */
    public int[][] productOptions;
    /**
     * Link chosen on the offers screen; message screen 23 passes it to `platformRequest` when
     * confirmed.
     */
    public String pendingUrl;

    /**
     * Only wires up the game and defaults. Images come later from `initIntro` or `loadMapAssets`,
     * and no screen is open until one of the open methods runs.
     */
    public MenuScreen(GameCanvas2 game) {
        this.game = game;
        // Default highlight font; `openRoster` replaces it with the plain font.
        this.selectedFont = game.bigFont;
        this.history = new Stack();
        // -1 marks that no message has been opened yet and that no popup is shown.
        this.firstScreenId = -1;
        this.popupIndex = -1;
    }

    // -------------------------------------------------------------------------
    // intro
    // -------------------------------------------------------------------------
    public void initIntro() {
        // Loads the intro assets used by state 8. The marker's start point 22528,26624 is 88,104
        // in 8-bit fixed point, the same centre the splash is drawn at.
        this.setBackground(82);
        this.markerSprite = new GlyphSheet(121, 31);
        this.markerSprite.path = new Scroller(22528, 26624);
        this.markerSprite.delayMs = 100;
        this.logo = GameCanvas2.loadImage(83);
        // No transition is pending until the intro reaches its text phase.
        this.transitionDeadline = -1L;
        this.splash = new GlyphSheet(139, 38);
        // One play only; state 8 moves to phase 1 when `loopCount` reaches 0.
        this.splash.loopCount = 1;
        this.splash.delayMs = 100;
        this.scrollArrow = new GlyphSheet(183, 59);
    }

    // -------------------------------------------------------------------------
    // assets
    // -------------------------------------------------------------------------
    public void loadMapAssets() {
        // Loads the tabbed screen's map image, its marker and tab-bar sheets, and a label font;
        // `drawMapScreen` and `drawTabBar` need these before the first paint.
        this.mapImage = GameCanvas2.loadImage(99);
        this.mapBase = new GlyphSheet(this.mapImage, 60);
        this.mapMarkers = new GlyphSheet(171, 54);
        this.tabBar = new GlyphSheet(173, 55);
        // label font with an extended glyph set, sharing the text font's glyph sheet
        this.game.labelFont = new TextRenderer(this.game.smallFont.font,
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.!\"?(),-=@\u00a9_';:\u21220123456789/#\u00e2\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u00f4",
                1);
        // The label font keeps the small font's glyph layout but gets its own sheet image, loaded
        // with palette 99.
        this.game.labelFont.font.image = GameCanvas2.loadPaletteImage(95, this.game.getPalette(99));
        this.markerSprite = new GlyphSheet(121, 31);
        this.markerSprite.delayMs = 100;
        this.scrollArrow = new GlyphSheet(183, 59);
    }

    /**
     * Drops the map screen's image references so they can be collected. `loadMapAssets` must run
     * again before the map is drawn.
     */
    public void releaseSprites() {
        this.mapImage = null;
        this.mapMarkers = null;
        this.tabBar = null;
        this.mapBase = null;
        this.markerSprite = null;
    }

    /**
     * Uses the image without a palette override.
     */
    public void setBackground(int imageId) {
        this.loadBackground(imageId, null);
    }

    private void loadBackground(int imageId, int[] palette) {
        // Loads the image, then starts the scroll one tile up and left from 0,0; `paint` restarts
        // it each time it stops, so the tiling loops without a jump.
        this.background = GameCanvas2.loadPaletteImage(imageId, palette);
        this.backdropScroll = new Scroller(0, 0);
        this.backdropScroll.moveWithSpeed(-this.background.getWidth(), -this.background.getHeight(), 0, 600);
    }

    // -------------------------------------------------------------------------
    // navigation helpers
    // -------------------------------------------------------------------------

    /** Opens a paged text screen; mode 0 offers a confirm key on the last page. */
    private void openMessage(int screen, int textId, int mode) {
        // A message screen shows the back label on the right soft key.
        this.game.rightSoftKey = 2;
        // Only menus (state 0) and offers (state 3) are saved. From any other state nothing is
        // pushed, so back from the message returns to whatever is already on the stack.
        if ((this.state == 0 || this.state == 3) && !this.suppressHistory) {
            this.pushHistory();
        }
        this.cursor = 0;
        this.screenId = screen;
        if (this.firstScreenId == -1) {
            this.firstScreenId = screen;
        }
        this.state = 1;
        this.subState = mode;
        // Two entries: index 0 is what `pushHistory` stores as `frame[5]`, and index 1 is what
        // `layoutMessage` wraps.
        this.itemIds = new int[2];
        this.itemIds[0] = textId;
        this.itemIds[1] = textId;
        this.messagePage = 0;
        // whole text lines that fit above the footer
        this.textAreaHeight = (208 - this.game.footerPanel.glyphHeight - 10) / this.game.smallFont.lineHeight * this.game.smallFont.lineHeight;
        // No suffix is appended here; the wrapped text, its height and the page count are worked
        // out once per open.
        this.layoutMessage("");
        // While more pages follow, the left key shows the page-forward label 3. On a single page,
        // mode 0 shows label 0 and mode 1 hides the key with -1.
        if (this.pageCount > 1) {
            this.game.leftSoftKey = 3;
        } else {
            this.game.leftSoftKey = mode == 0 ? 0 : -1;
        }
        this.suppressHistory = false;
    }

    /** Opens the product offer screen. */
    private void openProductOffers() {
        // Not saved when coming from a message, which is how `popHistory` reopens this screen
        // after an offer message without stacking a duplicate.
        if (this.state != 1) {
            this.pushHistory();
        }
        this.suppressHistory = false;
        // Arrow sheet for the left and right product arrows; `clearProductOffers` drops it on
        // exit.
        this.arrowSprite = new GlyphSheet(94, 32);
        this.state = 3;
        this.subState = -1;
        this.itemIds = new int[this.game.productCount];
        this.productNames = new String[this.game.productCount];
        this.productOptions = new int[this.game.productCount][];
        // Maps each product's code string in `productInfo[i][2]` to one of three name indexes.
        // That index picks the name at `texts[114 + n]` here and the description and option texts
        // in `paint`. An unknown code leaves -1, giving `texts[113]`.
        for (int i = 0; i < this.game.productCount; ++i) {
            int nameIndex = -1;
            if (this.game.productInfo[i][2].equals("TETRIS")) {
                nameIndex = 0;
            } else if (this.game.productInfo[i][2].equals("MONYHN")) {
                nameIndex = 1;
            } else if (this.game.productInfo[i][2].equals("SBBLOX")) {
                nameIndex = 2;
            }
            this.productNames[i] = this.game.texts[114 + nameIndex];
            this.itemIds[i] = nameIndex;
            this.productOptions[i] = new int[2];
            this.productOptions[i][0] = 0;
            this.productOptions[i][1] = 0;
            // Builds up to two options from which links exist. With `wapMode` only, links fill the
            // slots and the second link comes second. With `staticMode` as well, the info option 2
            // fills a slot a link does not. Without `wapMode` only the info option is offered.
            // Example: `wapMode` and `staticMode` with only a first link give {1, 2}.
            if (this.game.wapMode && !this.game.staticMode) {
                if (this.game.productInfo[i][0] != null) {
                    this.productOptions[i][0] = 1;
                    if (this.game.productInfo[i][1] != null) {
                        this.productOptions[i][1] = 3;
                    }
                } else if (this.game.productInfo[i][1] != null) {
                    this.productOptions[i][0] = 3;
                }
            } else if (this.game.wapMode && this.game.staticMode) {
                if (this.game.productInfo[i][0] != null) {
                    this.productOptions[i][0] = 1;
                    this.productOptions[i][1] = 2;
                    if (this.game.productInfo[i][1] != null) {
                        this.productOptions[i][1] = 3;
                    }
                } else if (this.game.productInfo[i][1] != null) {
                    this.productOptions[i][0] = 3;
                } else {
                    this.productOptions[i][0] = 2;
                }
            } else {
                this.productOptions[i][0] = 2;
            }
        }
        // Starts on the first product's first slot. `updateOfferSoftKeys` hides the confirm key
        // when both slots are 0.
        this.optionCursor = 0;
        this.cursor = 0;
        this.updateOfferSoftKeys();
    }

    /**
     * Drops the offer screen's name list and arrow sheet when leaving by back.
     */
    private void clearProductOffers() {
        this.productNames = null;
        this.arrowSprite = null;
    }

    /**
     * The confirm key shows only when the current product has at least one option; back is always
     * shown.
     */
    private void updateOfferSoftKeys() {
        if (this.productOptions[this.cursor][0] == 0 && this.productOptions[this.cursor][1] == 0) {
            this.game.leftSoftKey = -1;
        } else {
            this.game.leftSoftKey = 0;
        }
        this.game.rightSoftKey = 2;
    }

    /** Pushes the current screen onto the history stack. */
    private void pushHistory() {
        // Frame layout: [0] `screenId`, [1] `cursor`, [2] `state`, [3] `subState`, [4] number of
        // items, [5] first item id, [6] title text id, [7] and [8] `selectRow` and `selectCol`.
        // `popHistory` reads the fields by these positions, so they must change together.
        int[] frame = new int[9];
        frame[0] = this.screenId;
        frame[3] = this.subState;
        frame[1] = this.cursor;
        frame[2] = this.state;
        frame[4] = this.itemIds.length;
        frame[5] = this.itemIds[0];
        frame[6] = this.titleIndex;
        frame[7] = this.selectRow;
        frame[8] = this.selectCol;
        this.history.push(frame);
    }

    /**
     * Appends `s` to the message text, wraps it to 158 px (the clip width `paint` uses), then
     * stores the height, widest line and page count.
     */
    private void layoutMessage(String s) {
        String fullText = this.game.texts[this.itemIds[1]] + s;
        char[] wrapped = this.game.smallFont.wrap(fullText, 158);
        this.messageText = new String(wrapped);
        this.textTotalHeight = this.game.smallFont.measureHeight(wrapped);
        this.maxTextWidth = this.game.smallFont.measureWidth(wrapped, 0);
        // Ceiling division: a total of 200 px in a 168 px window gives 1, and the 32 px remainder
        // adds a second page.
        this.pageCount = this.textTotalHeight / this.textAreaHeight;
        if (this.textTotalHeight % this.textAreaHeight != 0) {
            ++this.pageCount;
        }
    }

    public void openMenu(int screen, int count, int firstId, int titleIdx) {
        // Menus show the select label on the left key and back on the right; screen 0 overrides
        // these below.
        this.game.leftSoftKey = 0;
        this.game.rightSoftKey = 2;
        // No frame is saved when leaving a message (messages return by popping), before any screen
        // exists, while `popHistory` is restoring, or from in-game menus 8 and 9, whose back path
        // goes straight to the game.
        if (this.state != 1 && this.itemIds != null && !this.suppressHistory && this.screenId != 8 && this.screenId != 9) {
            this.pushHistory();
        }
        this.titleIndex = titleIdx;
        this.screenId = screen;
        this.state = 0;
        this.subState = -1;
        this.itemIds = new int[count];
        this.suppressHistory = false;
        this.cursor = 0;
        // Main menu: five fixed rows, then the purchase row only when `game.isPurchasable()`, then
        // a final row. `handleKey` maps cursor 5 according to the same check.
        if (screen == 0) {
            int k = 0;
            this.itemIds[k++] = 7;
            this.itemIds[k++] = 8;
            this.itemIds[k++] = 9;
            this.itemIds[k++] = 10;
            this.itemIds[k++] = 11;
            if (this.game.isPurchasable()) {
                this.itemIds[k++] = 12;
            }
            this.itemIds[k] = 13;
        } else if (screen == 8) {
            // Screens 8 and 9 remember the game screen they were opened over, except screenState
            // 4, so a reopen from state 4 keeps the earlier value.
            if (this.game.screenState != 4) {
                this.returnScreen = this.game.screenState;
            }
            this.itemIds[0] = 19;
            this.itemIds[1] = 6;
            this.itemIds[2] = 9;
            this.itemIds[3] = 14;
            this.itemIds[4] = 15;
            this.itemIds[5] = 16;
        } else if (screen == 9) {
            if (this.game.screenState != 4) {
                this.returnScreen = this.game.screenState;
            }
            this.itemIds[0] = 19;
            this.itemIds[1] = 100;
            this.itemIds[2] = 9;
            this.itemIds[3] = 14;
            this.itemIds[4] = 15;
        } else if (screen == 5) {
            this.itemIds[0] = 7;
            this.itemIds[1] = 40;
        } else if (screen == 1) {
            // Screen 1 ignores `count` and builds its own list. A continue row 38 is added first
            // only when a town name is saved, and the positions of the other rows are recorded in
            // the option fields for `handleKey`.
            int k = 0;
            this.itemIds = new int[this.game.settings.townName.compareTo("") != 0 ? 4 : 3];
            if (this.game.settings.townName.compareTo("") != 0) {
                this.itemIds[0] = 38;
                ++k;
            }
            this.itemIds[k] = 37;
            this.newGameOption = k;
            ++k;
            this.itemIds[k] = 39;
            this.rosterOption = k;
            ++k;
            this.itemIds[k] = 40;
            this.minigamesOption = k;
        } else if (screen != 14 && screen != 7) {
            for (int k = 0; k < count; ++k) {
                this.itemIds[k] = firstId + k;
            }
        } else {
            // Screens 14 and 7 list one item per unlocked slot: each true `settings.flags[slot]`
            // adds `Updatable.slotItems[slot]`, keeping slot order, so the array length equals the
            // unlocked count.
            int k = 0;
            int[] picked = new int[5];
            for (int slot = 0; slot < 5; ++slot) {
                if (this.game.settings.flags[slot]) {
                    picked[k] = Updatable.slotItems[slot];
                    ++k;
                }
            }
            this.itemIds = new int[k];
            System.arraycopy(picked, 0, this.itemIds, 0, k);
        }
        // The widest label sets the panel width in `drawAnimatedPanel`.
        this.maxTextWidth = 0;
        for (int k = 0; k < this.itemIds.length; ++k) {
            this.maxTextWidth = Math.max(this.font.measureLineWidth(this.game.texts[this.itemIds[k]].toCharArray(), 0), this.maxTextWidth);
        }
        this.visibleCount = this.itemIds.length;
        this.visibleRows = this.visibleCount;
        // Space below the logo, minus margins.
        int availableHeight = 208 - this.logo.getHeight() - 8 - 10;
        // A title and divider take one and a half font heights on every screen except the main
        // menu.
        int headerHeight = this.screenId != 0 ? this.font.fontHeight * 3 >> 1 : 0;
        int totalHeight = this.visibleCount * this.font.fontHeight + headerHeight + 10;
        // When the list overflows, room is taken for two scroll arrows plus 8 px. Example: 150 px
        // available, 8 px arrows, 18 px header and 12 px font give (150 - 24 - 18) / 12 = 9 rows.
        if (totalHeight > availableHeight) {
            this.visibleRows = (availableHeight - ((this.scrollArrow.glyphHeight << 1) + 8) - headerHeight) / this.font.fontHeight;
        }
        this.zoomPhase = 0;
        this.zoomStartWidth = 0;
        this.zoomStartHeight = 0;
        // Starts the panel zoom at phase 0; `drawAnimatedPanel` advances it during paint.
        this.transitionDeadline = System.currentTimeMillis() + Updatable.zoomPhases[this.zoomPhase][1];
        // The main menu uses soft key 4 on the right, and restarts track 146 only when a different
        // track is playing.
        if (screen == 0) {
            this.game.leftSoftKey = 0;
            this.game.rightSoftKey = 4;
            if (this.game.currentTrack != 146) {
                this.game.playMusic(146, true);
            }
        }
        // Soft keys are recorded after all overrides, so they match what the screen shows.
        this.savedLeftKey = this.game.leftSoftKey;
        this.savedRightKey = this.game.rightSoftKey;
    }

    private void openRoster(boolean keepState) {
        // The entry list must exist before any layout, because its widest label sets the panel
        // width.
        this.buildRosterMenu();
        // No frame is saved when coming back from the editor (state 6) or when only returning to
        // the action menu (`keepState`).
        if (this.state != 6 && !keepState) {
            this.pushHistory();
        }
        this.state = 7;
        this.subState = -1;
        this.screenId = 20;
        this.cursor = 0;
        this.selectRow = 0;
        this.selectCol = 0;
        this.selectedFont = this.font;
        // A full open lays out and loads the first page. With `keepState` the characters stay
        // where they are and only the action menu (`panelMode` 3) returns.
        if (!keepState) {
            this.layoutRosterPage();
        } else {
            this.panelMode = 3;
            this.rosterChoice = 0;
        }
        this.zoomPhase = 0;
        this.zoomStartWidth = 0;
        this.zoomStartHeight = 0;
        this.transitionDeadline = System.currentTimeMillis() + Updatable.zoomPhases[this.zoomPhase][1];
    }

    private void openScoreList(int screen, int titleIdx) {
        // The score list has nothing to confirm, so the left key is hidden.
        this.game.leftSoftKey = -1;
        this.game.rightSoftKey = 2;
        this.pushHistory();
        this.titleIndex = titleIdx;
        this.screenId = screen;
        this.state = 4;
        this.subState = -1;
        this.suppressHistory = false;
        this.cursor = 0;
        // Lists one row per unlocked slot, in the same way as screens 14 and 7 in `openMenu`.
        int k = 0;
        int[] picked = new int[5];
        for (int slot = 0; slot < 5; ++slot) {
            if (this.game.settings.flags[slot]) {
                picked[k] = Updatable.slotItems[slot];
                ++k;
            }
        }
        this.itemIds = new int[k];
        System.arraycopy(picked, 0, this.itemIds, 0, k);
        this.visibleCount = this.itemIds.length;
        this.visibleRows = this.visibleCount;
        int headerHeight = this.screenId != 0 ? this.font.fontHeight * 3 >> 1 : 0;
        int totalHeight = this.visibleCount * this.font.fontHeight + headerHeight + 10;
        // A fixed 190 px area is used because the score list has no logo above it. Overflow
        // reserves space for two arrows plus 8 px, as in `openMenu`.
        if (totalHeight > 190) {
            this.visibleRows = (190 - ((this.scrollArrow.glyphHeight << 1) + 8) - headerHeight) / this.font.fontHeight;
        }
        this.zoomPhase = 0;
        this.zoomStartWidth = 0;
        this.zoomStartHeight = 0;
        this.transitionDeadline = System.currentTimeMillis() + Updatable.zoomPhases[this.zoomPhase][1];
    }

    public void openStatsScreen(int screen) {
        // Background image 157, loaded with palette 105.
        this.loadBackground(157, this.game.getPalette(105));
        this.screenId = screen;
        this.state = 5;
        this.subState = -1;
        this.suppressHistory = false;
        this.cursor = 0;
        // Both soft keys are recorded as hidden; only FIRE leaves this screen.
        this.savedLeftKey = -1;
        this.savedRightKey = -1;
        // Loads the character's sprites and starts sequence 9, which `drawStats` paints next to
        // the medal line.
        this.editedCharacter.loadSprites(this.game);
        this.editedCharacter.playSequence(9, -1);
        this.zoomPhase = 0;
        this.zoomStartWidth = 0;
        this.zoomStartHeight = 0;
        this.transitionDeadline = System.currentTimeMillis() + Updatable.zoomPhases[this.zoomPhase][1];
    }

    // -------------------------------------------------------------------------
    // input
    // -------------------------------------------------------------------------
    public boolean handleKey(int key, long now) {
        // Returns false only when a back or resume press hands control to the game or opens the
        // quit message from the main menu. Some states also advance their animation here, so those
        // animations move only when `handleKey` is called.
        if (this.state == 0) {
            switch (key) {
                // -7 acts as back only while the right soft key is shown.
                case -7: {
                    if (this.game.rightSoftKey != -1) {
                        if (this.screenId != 8 && this.screenId != 9) {
                            // Screen 21 exits straight to game screen 2.
                            if (this.screenId == 21) {
                                this.game.screenState = 2;
                                this.game.resetReason = 2;
                                break;
                            }
                            // Other menus go back one level. The main menu instead opens message
                            // 11, whose last page clears `game.ready`.
                            if (this.screenId != 0) {
                                this.popHistory();
                                return false;
                            }
                            this.openMessage(11, 22, 0);
                            return false;
                        }
                        // Screens 8 and 9 resume the game. When a minigame was started from screen
                        // 14, the menu beneath is restored first so that it reappears after the
                        // minigame.
                        if (this.screenId == 9 && this.game.fromMinigameMenu) {
                            this.popHistory();
                        }
                        this.game.screenState = this.returnScreen;
                        this.game.resetReason = 3;
                        // screenStates 6 to 11, which include all the states screen 14 starts,
                        // keep the level loaded; 11 also reloads track 180. Any other target
                        // leaves the level, clearing the high texts unless `mode` is 1.
                        if (this.game.screenState >= 6 && this.game.screenState <= 11) {
                            if (this.game.screenState == 11) {
                                this.game.loadTrack(180);
                            }
                        } else {
                            if (this.game.mode != 1) {
                                this.game.clearHighTexts();
                            }
                            this.game.leaveLevel(true);
                        }
                        // In `mode` 1 the stage strings are reloaded and soft key 6 goes on the
                        // right.
                        if (this.game.mode == 1) {
                            this.game.loadLevelStrings(this.game.currentStage);
                            this.game.leftSoftKey = -1;
                            this.game.rightSoftKey = 6;
                        }
                        return false;
                    }
                    break;
                }
                case -6:
                case Canvas.FIRE: {
                    switch (this.screenId) {
                        case 0: {
                            switch (this.cursor) {
                                case 0: {
                                    // Entry count for screen 1: 4 with a saved town, else 3, and
                                    // one fewer when a town exists but no slot is unlocked.
                                    int entries = this.game.settings.townName.compareTo("") != 0 ? 4 : 3;
                                    int unlocked = 0;
                                    for (int slot = 0; slot < 5; ++slot) {
                                        if (this.game.settings.flags[slot]) {
                                            ++unlocked;
                                        }
                                    }
                                    if (unlocked == 0 && this.game.settings.townName.compareTo("") != 0) {
                                        --entries;
                                    }
                                    this.openMenu(1, entries, 37, 7);
                                    break;
                                }
                                case 1: {
                                    this.openMenu(3, 5, 14, 8);
                                    break;
                                }
                                case 2: {
                                    this.openMenu(5, 2, 7, 9);
                                    break;
                                }
                                case 3: {
                                    this.openMessage(4, 47, 1);
                                    break;
                                }
                                case 4: {
                                    this.openScoreList(27, 11);
                                    break;
                                }
                                // Row 5 is the purchase row only when purchasable. Otherwise row 5
                                // holds the final item, so it opens the same message as row 6.
                                case 5: {
                                    if (this.game.isPurchasable()) {
                                        this.openProductOffers();
                                        break;
                                    }
                                    this.openMessage(11, 22, 0);
                                    break;
                                }
                                case 6: {
                                    this.openMessage(11, 22, 0);
                                    break;
                                }
                            }
                            break;
                        }
                        case 1: {
                            // Starting a new game over an existing town first asks for
                            // confirmation with message 2; confirming it resets the save and opens
                            // the roster.
                            if (this.cursor == this.newGameOption && this.game.settings.townName.compareTo("") != 0) {
                                this.openMessage(2, 41, 0);
                                break;
                            }
                            if (this.cursor == this.minigamesOption) {
                                this.openMenu(14, 5, -1, 40);
                                break;
                            }
                            // Other rows reach the roster. `lastSelection` tells `buildRosterMenu`
                            // which actions to offer.
                            this.lastSelection = this.cursor;
                            this.openRoster(false);
                            break;
                        }
                        case 3: {
                            switch (this.cursor) {
                                case 0: {
                                    // Sound alternates between 0 and 1. Music restarts so the
                                    // change is heard at once, and settings are saved after every
                                    // change.
                                    this.game.settings.soundMode++;
                                    this.game.settings.soundMode %= 2;
                                    this.game.stopMusic();
                                    this.game.playMusic(146, true);
                                    this.game.settings.save();
                                    break;
                                }
                                case 1: {
                                    // Vibrates once as feedback when vibration is turned on.
                                    this.game.settings.vibrationOn = !this.game.settings.vibrationOn;
                                    if (this.game.settings.vibrationOn) {
                                        this.game.vibrate(200);
                                    }
                                    this.game.settings.save();
                                    break;
                                }
                                case 2: {
                                    // Arrow mode cycles 0, 1, 2 and back to 0.
                                    this.game.settings.arrowMode++;
                                    this.game.settings.arrowMode %= 3;
                                    this.game.settings.save();
                                    break;
                                }
                                case 3: {
                                    // Steps the language code around a fixed ring of five codes,
                                    // the last wrapping to the first; any other code stays as it
                                    // is. Strings are then reloaded for the new code.
                                    if (this.game.settings.languageCode.compareTo("pt") == 0) {
                                        this.game.settings.languageCode = "cz";
                                    } else if (this.game.settings.languageCode.compareTo("cz") == 0) {
                                        this.game.settings.languageCode = "pl";
                                    } else if (this.game.settings.languageCode.compareTo("pl") == 0) {
                                        this.game.settings.languageCode = "tr";
                                    } else if (this.game.settings.languageCode.compareTo("tr") == 0) {
                                        this.game.settings.languageCode = "ru";
                                    } else if (this.game.settings.languageCode.compareTo("ru") == 0) {
                                        this.game.settings.languageCode = "pt";
                                    }
                                    this.game.loadStrings(this.game.settings.languageCode);
                                    this.game.settings.save();
                                    break;
                                }
                                case 4: {
                                    this.openMessage(12, 21, 0);
                                    break;
                                }
                            }
                            break;
                        }
                        case 5: {
                            switch (this.cursor) {
                                case 0: {
                                    this.openMessage(6, 130, 1);
                                    break;
                                }
                                case 1: {
                                    this.openMenu(7, 5, -1, 9);
                                    break;
                                }
                            }
                            break;
                        }
                        case 7: {
                            // Screen 7 items 32 to 36 each open their own help text, ids 95 to 99.
                            switch (this.itemIds[this.cursor]) {
                                case 32: {
                                    this.openMessage(10, 95, 1);
                                    break;
                                }
                                case 33: {
                                    this.openMessage(10, 96, 1);
                                    break;
                                }
                                case 34: {
                                    this.openMessage(10, 97, 1);
                                    break;
                                }
                                case 35: {
                                    this.openMessage(10, 98, 1);
                                    break;
                                }
                                case 36: {
                                    this.openMessage(10, 99, 1);
                                    break;
                                }
                            }
                            break;
                        }
                        case 8: {
                            switch (this.cursor) {
                                // Resume: returning to screen 13 keeps the level loaded, and any
                                // other screen leaves it as the back key does.
                                case 0: {
                                    this.game.screenState = this.returnScreen;
                                    if (this.returnScreen != 13) {
                                        this.game.resetReason = 3;
                                        if (this.game.mode != 1) {
                                            this.game.clearHighTexts();
                                        }
                                        this.game.leaveLevel(true);
                                        if (this.game.mode == 1) {
                                            this.game.loadLevelStrings(this.game.currentStage);
                                            this.game.leftSoftKey = -1;
                                            this.game.rightSoftKey = 6;
                                        }
                                    }
                                    return false;
                                }
                                case 1: {
                                    // Message 25 asks for confirmation to quit. Its last page
                                    // decides, from `returnScreen`, whether to leave a minigame or
                                    // return to the main menu.
                                    this.openMessage(25, 22, 0);
                                    break;
                                }
                                case 2: {
                                    this.openMessage(5, 130, 1);
                                    break;
                                }
                                case 3: {
                                    // Same toggle as the settings menu, but in game the music
                                    // restarts as track 144 without looping.
                                    this.game.settings.soundMode++;
                                    this.game.settings.soundMode %= 2;
                                    this.game.stopMusic();
                                    this.game.playMusic(144, false);
                                    this.game.settings.save();
                                    break;
                                }
                                case 4: {
                                    this.game.settings.vibrationOn = !this.game.settings.vibrationOn;
                                    if (this.game.settings.vibrationOn) {
                                        this.game.vibrate(200);
                                    }
                                    this.game.settings.save();
                                    break;
                                }
                                case 5: {
                                    this.game.settings.arrowMode++;
                                    this.game.settings.arrowMode %= 3;
                                    this.game.settings.save();
                                    break;
                                }
                            }
                            break;
                        }
                        case 9: {
                            switch (this.cursor) {
                                case 0: {
                                    // Resume from a minigame: if it was started from screen 14,
                                    // that menu is restored first. Track 180 reloads for state 11,
                                    // and targets outside 6 to 11 leave the level.
                                    if (this.game.fromMinigameMenu) {
                                        this.popHistory();
                                    }
                                    if (this.returnScreen == 11) {
                                        this.game.stopMusic();
                                        this.game.loadTrack(180);
                                    }
                                    this.game.screenState = this.returnScreen;
                                    if (this.game.screenState < 6 || this.game.screenState > 11) {
                                        this.game.leaveLevel(true);
                                    }
                                    return true;
                                }
                                case 1: {
                                    this.openMessage(25, 22, 0);
                                    return true;
                                }
                                case 2: {
                                    // Shows the help text of the minigame being paused; the
                                    // `returnScreen` values 6, 8, 9, 10 and 11 match the states
                                    // screen 14 starts.
                                    switch (this.returnScreen) {
                                        case 6: {
                                            this.openMessage(10, 96, 1);
                                            break;
                                        }
                                        case 8: {
                                            this.openMessage(10, 97, 1);
                                            break;
                                        }
                                        case 9: {
                                            this.openMessage(10, 95, 1);
                                            break;
                                        }
                                        case 10: {
                                            this.openMessage(10, 98, 1);
                                            break;
                                        }
                                        case 11: {
                                            this.openMessage(10, 99, 1);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    this.game.settings.soundMode++;
                                    this.game.settings.soundMode %= 2;
                                    this.game.stopMusic();
                                    // Restarts the music that belongs to the paused game screen
                                    // rather than the menu track.
                                    this.game.playStateMusic(this.returnScreen);
                                    this.game.settings.save();
                                    break;
                                }
                                case 4: {
                                    this.game.settings.vibrationOn = !this.game.settings.vibrationOn;
                                    if (this.game.settings.vibrationOn) {
                                        this.game.vibrate(200);
                                    }
                                    this.game.settings.save();
                                    break;
                                }
                            }
                            break;
                        }
                        case 14: {
                            // Each unlocked minigame item sets its game screen. `fromMinigameMenu`
                            // makes the minigame's exit come back to this menu.
                            switch (this.itemIds[this.cursor]) {
                                case 32: {
                                    this.game.fromMinigameMenu = true;
                                    this.game.screenState = 9;
                                    break;
                                }
                                case 33: {
                                    this.game.fromMinigameMenu = true;
                                    this.game.screenState = 6;
                                    break;
                                }
                                case 34: {
                                    this.game.fromMinigameMenu = true;
                                    this.game.screenState = 8;
                                    // Item 34 also resets `game.counter` before its screen starts.
                                    this.game.counter = 0;
                                    break;
                                }
                                case 35: {
                                    this.game.fromMinigameMenu = true;
                                    this.game.screenState = 10;
                                    break;
                                }
                                case 36: {
                                    this.game.fromMinigameMenu = true;
                                    this.game.screenState = 11;
                                    break;
                                }
                            }
                            break;
                        }
                        case 26: {
                            // Screen 26 picks the language by row, saves it, hides both soft keys
                            // and starts the intro (state 8) from phase 0.
                            this.game.setLanguage((short) this.cursor);
                            this.game.settings.save();
                            this.game.leftSoftKey = -1;
                            this.game.rightSoftKey = -1;
                            this.state = 8;
                            this.subState = -1;
                            this.introPhase = 0;
                            this.splash.loopCount = 1;
                            break;
                        }
                    }
                    break;
                }
                case Canvas.UP: {
                    // Menu rows wrap around: UP from row 0 goes to the last row and DOWN from the
                    // last row goes to 0.
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.visibleCount - 1;
                    }
                    this.pressedArrow = 2;
                    this.highlightDeadline = System.currentTimeMillis() + 300L;
                    break;
                }
                case Canvas.DOWN: {
                    ++this.cursor;
                    this.cursor %= this.visibleCount;
                    this.pressedArrow = 4;
                    this.highlightDeadline = System.currentTimeMillis() + 300L;
                    break;
                }
            }
        } else if (this.state == 1) {
            switch (this.subState) {
                case 0: {
                    switch (key) {
                        case -7: {
                            // Back steps one page. The page-forward label returns while a page
                            // remains, and stepping before page 0 returns to the previous screen.
                            --this.messagePage;
                            if (this.messagePage <= this.pageCount - 1 && this.messagePage >= 0) {
                                this.game.leftSoftKey = 3;
                            }
                            if (this.messagePage < 0) {
                                this.popHistory();
                                this.messagePage = 0;
                            }
                            break;
                        }
                        case -6:
                        case Canvas.FIRE: {
                            // Forward steps one page; on the last page the confirm label appears.
                            // Stepping past the last page runs the action of this `screenId`.
                            ++this.messagePage;
                            if (this.messagePage >= this.pageCount - 1) {
                                this.game.leftSoftKey = 0;
                            }
                            if (this.messagePage >= this.pageCount) {
                                switch (this.screenId) {
                                    case 2: {
                                        // Confirmed new game: clears the town and game progress,
                                        // saves both, then opens the roster as if the new-game row
                                        // had been chosen. The pop removes this message first.
                                        this.game.resetState();
                                        this.game.settings.townName = "";
                                        this.game.settings.resetGame();
                                        this.game.resetState();
                                        this.game.saveGame();
                                        this.game.tutorialStep = 0;
                                        this.game.settings.save();
                                        this.popHistory();
                                        this.lastSelection = this.newGameOption;
                                        this.openRoster(false);
                                        break;
                                    }
                                    case 11: {
                                        this.game.ready = false;
                                        break;
                                    }
                                    case 12: {
                                        // Confirmed reset of settings and progress, then back to
                                        // the previous screen.
                                        this.game.settings.reset();
                                        this.game.resetState();
                                        this.game.saveGame();
                                        this.game.settings.save();
                                        this.popHistory();
                                        break;
                                    }
                                    case 23: {
                                        // Asks the platform to open the chosen link, then quits
                                        // regardless of the result.
                                        try {
                                            this.game.midlet.platformRequest(this.pendingUrl);
                                        } catch (Exception exception) {
                                            // the game quits either way
                                        }
                                        this.game.ready = false;
                                        this.game.quitGame();
                                        break;
                                    }
                                    case 25: {
                                        // Quitting a minigame (`returnScreen` 6 to 11): from
                                        // screen 14 the history unwinds back to that menu,
                                        // otherwise the game goes to screen 2. The minigame's
                                        // state is then left.
                                        if (this.returnScreen >= 6 && this.returnScreen <= 11) {
                                            if (this.game.fromMinigameMenu) {
                                                while (this.screenId != 14) {
                                                    this.popHistory();
                                                }
                                            } else {
                                                this.game.stopMusic();
                                                this.game.screenState = 2;
                                            }
                                            this.game.minigameQuit = true;
                                            this.game.leaveState(this.returnScreen);
                                            this.game.fromMinigameMenu = false;
                                            break;
                                        }
                                        // Quitting the main game: releases resources if in game,
                                        // leaves state 13 when it was the source, clears `inGame`
                                        // and `mode`, and rebuilds the main menu on the default
                                        // background.
                                        if (this.game.inGame) {
                                            this.game.releaseResources();
                                        }
                                        if (this.returnScreen == 13) {
                                            this.game.leaveState(13);
                                        }
                                        this.game.inGame = false;
                                        this.game.mode = -1;
                                        this.openMenu(0, MenuScreen.itemCount, 7, 6);
                                        this.setBackground(82);
                                        break;
                                    }
                                    default: {
                                        this.popHistory();
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    switch (key) {
                        case -7: {
                            --this.messagePage;
                            if (this.messagePage <= this.pageCount - 1 && this.messagePage >= 0) {
                                this.game.leftSoftKey = 3;
                            }
                            if (this.messagePage < 0) {
                                this.popHistory();
                                this.messagePage = 0;
                            }
                            break;
                        }
                        case -6:
                        case Canvas.FIRE: {
                            // Read-only text pages forward only when there is more than one page,
                            // and returns after the last page; a single page can only be left with
                            // back.
                            if (this.pageCount > 1) {
                                ++this.messagePage;
                                if (this.messagePage >= this.pageCount - 1) {
                                    this.game.leftSoftKey = 0;
                                }
                                if (this.messagePage >= this.pageCount) {
                                    this.popHistory();
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        } else if (this.state == 4) {
            switch (key) {
                case -7: {
                    this.popHistory();
                    break;
                }
                case Canvas.UP: {
                    // Here `cursor` is the top visible row, ranging 0 to `visibleCount -
                    // visibleRows`. Example: 5 entries and 3 rows give 0 to 2, so UP from 0 jumps
                    // to 2 and DOWN from 2 wraps to 0.
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.visibleCount - this.visibleRows;
                    }
                    this.pressedArrow = 2;
                    this.highlightDeadline = System.currentTimeMillis() + 300L;
                    break;
                }
                case Canvas.DOWN: {
                    ++this.cursor;
                    this.cursor %= this.visibleCount - this.visibleRows + 1;
                    this.pressedArrow = 4;
                    this.highlightDeadline = System.currentTimeMillis() + 300L;
                    break;
                }
            }
        } else if (this.state == 3) {
            switch (key) {
                case -7: {
                    // Leaving the offers drops their name list and arrow sheet before returning.
                    this.clearProductOffers();
                    this.popHistory();
                    break;
                }
                case -6:
                case Canvas.FIRE: {
                    // Options 1 and 3 store the first or second link and open the link
                    // confirmation (screen 23). Option 2 shows the read-only info message 124.
                    if (this.productOptions[this.cursor][this.optionCursor] == 1) {
                        this.pendingUrl = this.game.productInfo[this.cursor][0];
                        this.openMessage(23, 129, 0);
                        break;
                    }
                    if (this.productOptions[this.cursor][this.optionCursor] == 3) {
                        this.pendingUrl = this.game.productInfo[this.cursor][1];
                        this.openMessage(23, 129, 0);
                        break;
                    }
                    if (this.productOptions[this.cursor][this.optionCursor] == 2) {
                        this.openMessage(22, 124, 1);
                    }
                    break;
                }
                case Canvas.UP: {
                    // Moves to the previous non-empty option slot, trying at most as many steps as
                    // there are slots.
                    for (int count = 0; count < this.productOptions[this.cursor].length; ++count) {
                        --this.optionCursor;
                        if (this.optionCursor < 0) {
                            this.optionCursor = this.productOptions[this.cursor].length - 1;
                        }
                        if (this.productOptions[this.cursor][this.optionCursor] != 0) {
                            break;
                        }
                    }
                    break;
                }
                case Canvas.LEFT: {
                    // Changes product with wrap-around and lights the left arrow. If the current
                    // option slot is empty for the new product, `optionCursor` advances to a
                    // filled one.
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.game.productCount - 1;
                    }
                    this.pressedArrow = key;
                    this.highlightDeadline = System.currentTimeMillis() + 300L;
                    for (int count = 0; count < this.productOptions[this.cursor].length && this.productOptions[this.cursor][this.optionCursor] == 0; ++count) {
                        ++this.optionCursor;
                        this.optionCursor %= this.productOptions[this.cursor].length;
                    }
                    // Keeps the confirm key consistent with the new product's options.
                    this.updateOfferSoftKeys();
                    break;
                }
                case Canvas.RIGHT: {
                    ++this.cursor;
                    this.cursor %= this.game.productCount;
                    this.pressedArrow = key;
                    this.highlightDeadline = System.currentTimeMillis() + 300L;
                    for (int count = 0; count < this.productOptions[this.cursor].length && this.productOptions[this.cursor][this.optionCursor] == 0; ++count) {
                        ++this.optionCursor;
                        this.optionCursor %= this.productOptions[this.cursor].length;
                    }
                    this.updateOfferSoftKeys();
                    break;
                }
                case Canvas.DOWN: {
                    for (int count = 0; count < this.productOptions[this.cursor].length; ++count) {
                        ++this.optionCursor;
                        this.optionCursor %= this.productOptions[this.cursor].length;
                        if (this.productOptions[this.cursor][this.optionCursor] != 0) {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        } else if (this.state == 2) {
            // The sound prompt's splash animates only while `handleKey` runs. Keys are ignored
            // until both soft keys appear.
            this.game.splash.update(System.currentTimeMillis());
            if (this.game.leftSoftKey != -1 && this.game.rightSoftKey != -1) {
                switch (key) {
                    case -7:
                    case -6:
                    case Canvas.FIRE: {
                        // Back means sound off (0); the other keys mean sound on (1). The logo
                        // then slides up for 500 ms while splash sequence 1 plays once.
                        if (key == -7) {
                            this.game.settings.soundMode = 0;
                        } else {
                            this.game.settings.soundMode = 1;
                        }
                        this.transitionDeadline = System.currentTimeMillis() + 500L;
                        this.game.leftSoftKey = -1;
                        this.game.rightSoftKey = -1;
                        this.game.splash.repeatCount = 1;
                        this.game.splash.setSequence(1);
                        break;
                    }
                }
            }
            // Once sequence 1 has finished playing (`mode` 0), the main menu opens.
            if (this.game.splash.sequence == 1 && this.game.splash.mode == 0) {
                this.openMenu(0, MenuScreen.itemCount, 7, 6);
            }
        } else if (this.state == 8) {
            // Intro driver: advances the splash and marker animations and the marker's path on
            // each call.
            long time = System.currentTimeMillis();
            this.splash.update(time);
            this.markerSprite.update(time);
            this.markerSprite.path.step();
            switch (this.introPhase) {
                case 0: {
                    // After one splash loop, the marker restarts at the centre and moves up to y
                    // equal to its own height.
                    if (this.splash.loopCount == 0) {
                        this.introPhase = 1;
                        this.markerSprite.path = new Scroller(22528, 26624);
                        this.markerSprite.path.moveWithSpeed(88, this.markerSprite.glyphHeight, 2, 24);
                    }
                    break;
                }
                case 1: {
                    if (!this.markerSprite.path.moving) {
                        // Then moves down until it stops just above the splash's vertical middle.
                        this.markerSprite.path.moveWithSpeed(88, 104 - (this.splash.glyphHeight >> 1), 2, 24);
                        this.introPhase = 2;
                    }
                    break;
                }
                case 2: {
                    if (!this.markerSprite.path.moving) {
                        this.introPhase = 3;
                        this.transitionDeadline = time + 3000L;
                        // Pre-wraps text 55 to 176 px in place, so painting it in phase 3 needs no
                        // wrap.
                        this.game.texts[55] = new String(this.game.smallFont.wrap(this.game.texts[55], 176));
                    }
                    break;
                }
                case 3: {
                    // After three seconds, drops the intro splash and switches to the sound prompt
                    // (state 2) with a new 200 ms game splash on sequence 0.
                    if (System.currentTimeMillis() > this.transitionDeadline) {
                        this.splash = null;
                        this.state = 2;
                        this.subState = -1;
                        this.game.leftSoftKey = 0;
                        this.game.rightSoftKey = 1;
                        this.transitionDeadline = -1L;
                        this.game.splash = new Animation(46, 46);
                        this.game.splash.interval = 200;
                        this.game.splash.setSequence(0);
                    }
                    break;
                }
            }
        } else if (this.state == 5) {
            // The stats screen animates its character; FIRE reloads game resources and unwinds
            // history to the main menu.
            this.editedCharacter.headSprite.update(now);
            switch (key) {
                case Canvas.FIRE: {
                    this.game.loadResources();
                    while (this.screenId != 0) {
                        this.popHistory();
                    }
                    this.setBackground(82);
                    break;
                }
            }
        } else if (this.state == 6) {
            this.handleEditorKey(key);
        } else if (this.state == 7) {
            this.handleRosterKey(key);
        } else if (this.state == 10) {
            this.handleTabScreen(key);
        }
        return true;
    }

    public void paint(Graphics g) {
        if (this.state <= 7) {
            // The tiled backdrop is drawn for states 0 to 7. Each tile is drawn from the scrolled
            // offset until the screen plus one extra tile is covered, so no gap shows while the
            // offset is negative.
            this.backdropScroll.step();
            if (!this.backdropScroll.moving) {
                this.backdropScroll.posX = 0;
                this.backdropScroll.posY = 0;
                this.backdropScroll.moveWithSpeed(-this.background.getWidth(), -this.background.getHeight(), 0, 600);
            }
            for (int y = this.backdropScroll.posY >> 8; y < 208 + this.background.getHeight(); y += this.background.getHeight()) {
                for (int x = this.backdropScroll.posX >> 8; x < 176 + this.background.getWidth(); x += this.background.getWidth()) {
                    g.drawImage(this.background, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (this.state == 0) {
            g.drawImage(this.logo, 88, 0, Graphics.TOP | Graphics.HCENTER);
            // Main menu list: header space for title and divider (not on screen 0), plus arrow
            // space when the list scrolls.
            int headerHeight = this.screenId != 0 ? (this.font.fontHeight >> 1) * 3 : 0;
            if (this.visibleRows < this.visibleCount) {
                headerHeight += (this.scrollArrow.glyphHeight << 1) + 8;
            }
            int panelHeight = this.visibleRows * this.font.fontHeight + headerHeight + 10 + 4;
            // Centres the panel between the logo's bottom and the screen's bottom. Example: a 40
            // px logo gives (248 >> 1) + 2 = 126.
            int centerY = (208 + this.logo.getHeight() >> 1) + 2;
            int ry = centerY - (panelHeight >> 1);
            this.drawAnimatedPanel(g, ry, panelHeight);
            if (this.screenId != 0) {
                this.font.drawText(g, this.game.texts[this.titleIndex], 88, ry, Graphics.TOP | Graphics.HCENTER);
                ry += this.font.fontHeight;
                MenuScreen.drawDivider(g, 88, ry);
                ry += this.font.fontHeight >> 1;
            }
            // Scrolling window centred on the cursor, clamped at both ends. Example: 7 rows, 4
            // visible and cursor 6 give 6 - 2 = 4, clamped to 3, so rows 3 to 6 are shown.
            int firstRow = 0;
            int lastRow = this.visibleRows;
            if (this.visibleRows < this.visibleCount) {
                firstRow = Math.max(this.cursor - (this.visibleRows >> 1), 0);
                if (firstRow > this.visibleCount - this.visibleRows) {
                    firstRow = this.visibleCount - this.visibleRows;
                }
                lastRow = Math.min(firstRow + this.visibleRows, this.visibleCount);
            }
            if (this.visibleRows < this.visibleCount) {
                if (firstRow > 0) {
                    // The up arrow appears only when rows are hidden above, and is drawn pressed
                    // for 300 ms after UP.
                    if (this.highlightDeadline > System.currentTimeMillis() && this.pressedArrow == 2) {
                        this.scrollArrow.draw(g, 88, ry, 0, 1, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        this.scrollArrow.draw(g, 88, ry, 0, 0, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                ry += 2 + this.scrollArrow.glyphHeight;
            }
            for (int i = firstRow; i < lastRow; ++i) {
                String itemLabel = this.game.texts[this.itemIds[i]];
                // Setting rows get their current value appended by `buildLabel`.
                itemLabel = itemLabel + this.buildLabel(this.screenId, i);
                if (i == this.cursor) {
                    g.setColor(Updatable.colors[1]);
                    g.fillRect(0, ry, 176, this.font.fontHeight + this.font.fontHeight >> 1);
                }
                this.font.drawText(g, itemLabel, 88, ry, Graphics.TOP | Graphics.HCENTER);
                ry += this.font.fontHeight;
            }
            if (firstRow + this.visibleRows < this.visibleCount) {
                if (this.highlightDeadline > System.currentTimeMillis() && this.pressedArrow == 4) {
                    this.scrollArrow.draw(g, 88, ry + 2, 1, 1, Graphics.TOP | Graphics.HCENTER);
                } else {
                    this.scrollArrow.draw(g, 88, ry + 2, 1, 0, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else if (this.state == 4) {
            int headerHeight = (this.font.fontHeight >> 1) * 3;
            if (this.visibleRows < this.visibleCount) {
                headerHeight += (this.scrollArrow.glyphHeight << 1) + 8;
            }
            int panelHeight = this.visibleRows * this.font.fontHeight + headerHeight + 10 + 4;
            int ry = 104 - (panelHeight >> 1);
            this.drawAnimatedPanel(g, ry, panelHeight);
            this.font.drawText(g, this.game.texts[this.titleIndex], 88, ry, Graphics.TOP | Graphics.HCENTER);
            ry += this.font.fontHeight;
            MenuScreen.drawDivider(g, 88, ry);
            ry += this.font.fontHeight >> 1;
            // Score list: `cursor` is already the top row, so the window starts there, clamped so
            // it never runs past the end.
            int firstRow = Math.min(this.cursor, this.visibleCount - this.visibleRows);
            int lastRow = Math.min(firstRow + this.visibleRows, this.visibleCount);
            if (this.visibleRows < this.visibleCount) {
                if (firstRow > 0) {
                    if (this.highlightDeadline > System.currentTimeMillis() && this.pressedArrow == 2) {
                        this.scrollArrow.draw(g, 88, ry, 0, 1, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        this.scrollArrow.draw(g, 88, ry, 0, 0, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                ry += 2 + this.scrollArrow.glyphHeight;
            }
            for (int i = firstRow; i < lastRow; ++i) {
                this.game.smallFont.drawText(g, this.game.texts[this.itemIds[i]], 17, ry, Graphics.TOP | Graphics.LEFT);
                // Each row shows the unlocked item's name on the left and `highScores` at the same
                // row index on the right.
                this.game.smallFont.drawText(g, this.game.formatNumber(this.game.settings.highScores[i]), 159, ry, Graphics.TOP | Graphics.RIGHT);
                ry += this.font.fontHeight;
            }
            if (firstRow + this.visibleRows < this.visibleCount) {
                if (this.highlightDeadline > System.currentTimeMillis() && this.pressedArrow == 4) {
                    this.scrollArrow.draw(g, 88, ry + 2, 1, 1, Graphics.TOP | Graphics.HCENTER);
                } else {
                    this.scrollArrow.draw(g, 88, ry + 2, 1, 0, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else if (this.state == 1) {
            if (this.pageCount > 1) {
                // Multi-page text draws in a clipped window and shifts up one window height per
                // page. Example: page 2 with 168 px windows draws the text from y 6 - 336.
                MenuScreen.drawFrame(g, 3, 1, 168, this.textAreaHeight + 10);
                g.setClip(8, 6, 158, this.textAreaHeight);
                this.game.smallFont.drawText(g, this.messageText, 88, 6 - this.messagePage * this.textAreaHeight, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, 176, 208);
            } else {
                // A single page is centred vertically in the area above the footer, inside a frame
                // 10 px taller than the text.
                int textHeight = this.game.smallFont.measureHeight(this.messageText.toCharArray());
                MenuScreen.drawFrame(g, 0, (208 - this.game.footerPanel.glyphHeight >> 1) - (textHeight >> 1) - 5, 176, textHeight + 10);
                this.game.smallFont.drawText(g, this.messageText, 88, 208 - this.game.footerPanel.glyphHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else if (this.state == 3) {
            // Description text is `texts[117 + n]`. The product name is wrapped narrower so the
            // arrows fit beside it.
            char[] description = this.game.labelFont.wrap(this.game.texts[117 + this.itemIds[this.cursor]], 172);
            int descriptionHeight = this.game.labelFont.measureHeight(description);
            char[] productName = this.font.wrap(this.productNames[this.cursor], 168 - (this.arrowSprite.glyphWidth << 1));
            char[][] optionLines = new char[this.productOptions[this.cursor].length][];
            int optionsHeight = 0;
            // Option 1 uses the shared text 123; options 2 and 3 use the product's own text
            // `texts[120 + n]`. Empty slots get no line and no height.
            for (int i = 0; i < this.productOptions[this.cursor].length; ++i) {
                if (this.productOptions[this.cursor][i] == 1) {
                    optionLines[i] = this.font.wrap(this.game.texts[123], 172);
                    optionsHeight += this.font.measureHeight(optionLines[i]);
                } else if (this.productOptions[this.cursor][i] == 2 || this.productOptions[this.cursor][i] == 3) {
                    optionLines[i] = this.font.wrap(this.game.texts[120 + this.itemIds[this.cursor]], 172);
                    optionsHeight += this.font.measureHeight(optionLines[i]);
                }
            }
            int productNameHeight = this.font.measureHeight(productName);
            int productNameWidth = this.font.measureWidth(productName, 0);
            int total = productNameHeight + descriptionHeight + optionsHeight + 4;
            this.font.drawText(g, this.game.texts[113], 88, 2, Graphics.TOP | Graphics.HCENTER);
            // The name, description and options block is centred on the screen's middle.
            int y = 104 - (total >> 1);
            this.font.drawChars(g, productName, 88, y, Graphics.TOP | Graphics.HCENTER);
            // Arrows beside the name appear only when more than one product exists. Each uses its
            // pressed frame for 300 ms after LEFT or RIGHT.
            if (this.game.productCount > 1) {
                int arrowLeftX = 88 - (productNameWidth >> 1) - 2;
                int arrowRightX = 88 + (productNameWidth >> 1) + 2;
                int midY = y + (productNameHeight >> 1);
                if (this.highlightDeadline > System.currentTimeMillis() && this.pressedArrow == 2) {
                    this.arrowSprite.draw(g, arrowLeftX, midY, 1, 0, Graphics.VCENTER | Graphics.RIGHT);
                } else {
                    this.arrowSprite.draw(g, arrowLeftX, midY, 0, 0, Graphics.VCENTER | Graphics.RIGHT);
                }
                if (this.highlightDeadline > System.currentTimeMillis() && this.pressedArrow == 5) {
                    this.arrowSprite.draw(g, arrowRightX, midY, 3, 0, Graphics.VCENTER | Graphics.LEFT);
                } else {
                    this.arrowSprite.draw(g, arrowRightX, midY, 2, 0, Graphics.VCENTER | Graphics.LEFT);
                }
            }
            y += productNameHeight + 2;
            this.game.labelFont.drawChars(g, description, 88, y, Graphics.TOP | Graphics.HCENTER);
            y += descriptionHeight + 2;
            for (int i = 0; i < this.productOptions[this.cursor].length; ++i) {
                // Highlights the selected filled option behind its text before drawing it.
                if (this.optionCursor == i && optionLines[i] != null) {
                    g.setColor(4499677);
                    g.fillRoundRect(2, y, 172, this.font.measureHeight(this.font.wrap(new String(optionLines[i]), 172)), 25, 25);
                }
                if (optionLines[i] != null) {
                    this.font.drawChars(g, optionLines[i], 88, y, Graphics.TOP | Graphics.HCENTER);
                    y += this.font.measureHeight(optionLines[i]);
                }
            }
        } else if (this.state == 2) {
            // Logo, splash and prompt text are stacked and centred above the footer.
            int height = this.logo.getHeight() + this.game.splash.height + this.font.fontHeight;
            int y0 = (208 - this.game.footerPanel.glyphHeight >> 1) - (height >> 1);
            int y = y0;
            if (this.transitionDeadline > 0L) {
                // During the 500 ms slide the logo's y shrinks in step with the time left.
                // Example: y0 60 with 250 ms left gives 60 * 250 / 500 = 30; at the end it is 0.
                y = Math.max(y0 * (int) (this.transitionDeadline - System.currentTimeMillis()) / 500, 0);
            }
            g.drawImage(this.logo, 88, y, Graphics.TOP | Graphics.HCENTER);
            y0 += this.logo.getHeight();
            this.game.splash.paint(g, 88, y0, this.game.splash.frame, this.game.splash.sequence, Graphics.TOP | Graphics.HCENTER);
            y0 += this.game.splash.height;
            // The prompt text is hidden once the closing sequence 1 has started.
            if (this.game.splash.sequence != 1) {
                MenuScreen.drawFrame(g, 0, y0 - 5, 176, this.font.measureHeight(this.game.texts[54].toCharArray()) + 10);
                this.font.drawText(g, this.game.texts[54], 88, y0, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (this.state == 8) {
            // The intro draws on black. The marker is shown from phase 1, and text 55 appears in
            // phase 3 above the footer.
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            if (this.introPhase >= 1) {
                this.markerSprite.draw(g, this.markerSprite.path.posX >> 8, this.markerSprite.path.posY >> 8, this.markerSprite.frame, 0, Graphics.BOTTOM | Graphics.HCENTER);
            }
            this.splash.draw(g, 88, 104, this.splash.frame, 0, Graphics.VCENTER | Graphics.HCENTER);
            if (this.introPhase == 3) {
                this.game.smallFont.drawText(g, this.game.texts[55], 88, 208 - this.game.footerPanel.glyphHeight, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else if (this.state == 6) {
            this.drawCharacterEditor(g);
        } else if (this.state == 5) {
            this.drawStats(g);
        } else if (this.state != 9) {
            if (this.state == 7) {
                this.drawRoster(g);
            } else if (this.state == 10) {
                this.drawTabScreen(g);
            }
        }
        // Resets the clip, since panels and lists above narrow it to their inside.
        g.setClip(0, 0, 176, 208);
    }

    private String buildLabel(int screen, int row) {
        // Returns the value suffix of a settings row, or an empty string for rows without one.
        String result = new String();
        switch (screen) {
            case 3: {
                switch (row) {
                    case 0: {
                        // Sound text is `texts[23 + soundMode]`. Vibration uses 24 when on and 23
                        // when off. Arrow mode uses 23, 24 or 42 for modes 0, 1 and 2.
                        result = result + this.game.texts[23 + this.game.settings.soundMode];
                        break;
                    }
                    case 1: {
                        int idx = this.game.settings.vibrationOn ? 24 : 23;
                        result = result + this.game.texts[idx];
                        break;
                    }
                    case 2: {
                        int idx = 23;
                        if (this.game.settings.arrowMode == 1) {
                            idx = 24;
                        } else if (this.game.settings.arrowMode == 2) {
                            idx = 42;
                        }
                        result = result + this.game.texts[idx];
                        break;
                    }
                    case 3: {
                        // Language rows show `texts[1]` to `texts[5]` for the five codes, in the
                        // same order as the ring in `handleKey`.
                        if (this.game.settings.languageCode.equals("pt")) {
                            result = result + this.game.texts[1];
                            break;
                        }
                        if (this.game.settings.languageCode.equals("cz")) {
                            result = result + this.game.texts[2];
                            break;
                        }
                        if (this.game.settings.languageCode.equals("pl")) {
                            result = result + this.game.texts[3];
                            break;
                        }
                        if (this.game.settings.languageCode.equals("tr")) {
                            result = result + this.game.texts[4];
                            break;
                        }
                        if (this.game.settings.languageCode.equals("ru")) {
                            result = result + this.game.texts[5];
                        }
                        break;
                    }
                }
                break;
            }
            case 8:
            // In-game menus have the three setting rows at positions 3 to 5. Screen 9 has no row
            // 5, so its arrow text never shows.
            case 9: {
                switch (row) {
                    case 3: {
                        result = result + this.game.texts[23 + this.game.settings.soundMode];
                        break;
                    }
                    case 4: {
                        int idx = this.game.settings.vibrationOn ? 24 : 23;
                        result = result + this.game.texts[idx];
                        break;
                    }
                    case 5: {
                        int idx = 23;
                        if (this.game.settings.arrowMode == 1) {
                            idx = 24;
                        } else if (this.game.settings.arrowMode == 2) {
                            idx = 42;
                        }
                        result = result + this.game.texts[idx];
                        break;
                    }
                }
                break;
            }
        }
        return result;
    }

    /** Rounded panel; a non-negative width also draws the rotating rays inside. */
    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        // Saves the caller's clip so it can be put back after drawing the rays.
        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipW = g.getClipWidth();
        int origClipH = g.getClipHeight();
        boolean spinning = width >= 0;
        int w = width < 0 ? -width : width;
        // Five rounded rectangles, each 1 px further in, one per `Updatable.colors` entry, form
        // the border rings.
        for (int b = 0; b < 5; ++b) {
            g.setColor(Updatable.colors[b]);
            g.fillRoundRect(x + b, y + b, w - (b << 1), height - (b << 1), 12, 12);
        }
        // Further clips to the inside of the border, intersected with the caller's clip, so the
        // rays cannot cover the rings.
        g.clipRect(x + 5, y + 5, w - 10, height - 10);
        g.setColor(4499677);
        if (spinning) {
            // Ten 18-degree wedges 36 degrees apart, shifting by up to one 36-degree step each
            // second. Example: at 500 ms into the second, the start angle is 36 - 18 = 18.
            int startAngle = 36 - (int) (System.currentTimeMillis() % 1000L) * 36 / 1000;
            for (int b = 0; b < 10; ++b) {
                // The arc's box is twice the panel's size and centred on its top-left corner.
                g.fillArc(x - (w >> 1), y - (height >> 1), w << 1, height << 1, startAngle % 360, 18);
                startAngle += 36;
            }
        }
        g.setClip(origClipX, origClipY, origClipW, origClipH);
    }

    /** Draws the menu panel, growing it through the zoom phases, and clips to its inside. */
    private void drawAnimatedPanel(Graphics g, int top, int height) {
        // The panel is placed half a font height above the first row and 5 px down, to cover the
        // border.
        int panelY = top + 5 - (this.font.fontHeight >> 1);
        int span = height - 2;
        // Width is the widest label, at least 88, plus 20. Settings, in-game menus and the score
        // list (screens 3, 8, 9 and 27) use a fixed 158 so their appended values fit.
        int w = Math.max(this.maxTextWidth, 88) + 20;
        if (this.screenId == 3 || this.screenId == 8 || this.screenId == 9 || this.screenId == 27) {
            w = 158;
        }
        int h = height;
        // Each `zoomPhases` entry is {percent of final size, duration in ms}. Within a phase the
        // size interpolates from the previous phase's end. Example: start 0, target 100, 200 ms
        // with 50 ms left gives elapsed 150 and width 75.
        if (this.zoomPhase <= 3) {
            w = Updatable.zoomPhases[this.zoomPhase][0] * w / 100;
            h = Updatable.zoomPhases[this.zoomPhase][0] * h / 100;
            if (this.transitionDeadline > System.currentTimeMillis()) {
                int elapsed = Updatable.zoomPhases[this.zoomPhase][1] - (int) (this.transitionDeadline - System.currentTimeMillis());
                w = Math.max(0, this.zoomStartWidth + elapsed * (w - this.zoomStartWidth) / Updatable.zoomPhases[this.zoomPhase][1]);
                h = Math.max(0, this.zoomStartHeight + elapsed * (h - this.zoomStartHeight) / Updatable.zoomPhases[this.zoomPhase][1]);
            } else {
                // When a phase's time is up, its target becomes the next start and the next
                // phase's timer begins. After phase 3, `zoomPhase` is 4 and the panel stays at
                // full size.
                this.zoomStartWidth = w;
                this.zoomStartHeight = h;
                ++this.zoomPhase;
                if (this.zoomPhase <= 3) {
                    this.transitionDeadline = System.currentTimeMillis() + Updatable.zoomPhases[this.zoomPhase][1];
                }
            }
        }
        // Clips to the animated panel, draws the frame, then leaves the clip on its inside so the
        // rows drawn next are cut off while the panel is still growing.
        g.setClip(88 - (w >> 1), panelY + (span >> 1) - (h >> 1), w, h);
        MenuScreen.drawFrame(g, 88 - (w >> 1), panelY + (span >> 1) - (h >> 1), w, h);
        g.setClip(88 - (w >> 1) + 5, panelY + (span >> 1) - (h >> 1) + 5, w - 10, h - 10);
    }

    private static void drawDivider(Graphics g, int cx, int y) {
        // An 89 px wide bar centred on `cx`, made of two outline rectangles and a middle line.
        g.setColor(7052519);
        g.drawRect(cx - 44, y, 89, 4);
        g.setColor(16777215);
        g.drawLine(cx - 44, y + 2, cx + 44, y + 2);
        g.setColor(4883662);
        g.drawRect(cx - 44, y + 1, 89, 2);
    }

    private void popHistory() {
        // Marks the restore so the open call below does not push this frame again.
        this.suppressHistory = true;
        int[] frame = (int[]) this.history.pop();
        // Menus reopen through `openMenu` with the saved count, first id and title. The roster is
        // rebuilt in place with its page, and offers reopen fully. Anything else is treated as a
        // message, reopened with its text id and mode.
        if (frame[2] == 0) {
            this.openMenu(frame[0], frame[4], frame[5], frame[6]);
        } else if (frame[2] == 7) {
            this.state = 7;
            this.subState = -1;
            this.screenId = 20;
            this.cursor = frame[1];
            this.layoutRosterPage();
            this.selectRow = frame[7];
            this.selectCol = frame[8];
        } else if (frame[2] == 3) {
            this.openProductOffers();
        } else {
            this.openMessage(frame[0], frame[5], frame[3]);
        }
        // Restores the saved row or page after the open call reset it to 0.
        this.cursor = frame[1];
    }

    private void loadHairSprites() {
        // One sheet per colour, eight in all. The image and the palette block depend on
        // `hairStyle`, and each style has its own eight consecutive palettes.
        this.hairSprites = new GlyphSheet[8];
        if (this.editedCharacter.hairStyle == 0) {
            for (int i = 0; i < 8; ++i) {
                this.hairSprites[i] = new GlyphSheet(89, 13, this.game.getPalette(0 + i));
                this.game.drawSplash();
            }
        } else if (this.editedCharacter.hairStyle == 1) {
            for (int i = 0; i < 8; ++i) {
                this.hairSprites[i] = new GlyphSheet(89, 13, this.game.getPalette(87 + i));
                this.game.drawSplash();
            }
        } else if (this.editedCharacter.hairStyle == 2) {
            for (int i = 0; i < 8; ++i) {
                this.hairSprites[i] = new GlyphSheet(88, 12, this.game.getPalette(8 + i));
                this.game.drawSplash();
            }
        } else if (this.editedCharacter.hairStyle == 3) {
            for (int i = 0; i < 8; ++i) {
                this.hairSprites[i] = new GlyphSheet(90, 14, this.game.getPalette(16 + i));
                this.game.drawSplash();
            }
        } else if (this.editedCharacter.hairStyle == 4) {
            for (int i = 0; i < 8; ++i) {
                this.hairSprites[i] = new GlyphSheet(88, 12, this.game.getPalette(24 + i));
                this.game.drawSplash();
            }
        } else if (this.editedCharacter.hairStyle == 5) {
            for (int i = 0; i < 8; ++i) {
                this.hairSprites[i] = new GlyphSheet(88, 12, this.game.getPalette(32 + i));
                this.game.drawSplash();
            }
        }
    }

    private void loadBodySprites(int n, boolean all) {
        // With `all` false only the current colour is loaded, into index 0. Drawing uses index 0
        // unless the body tab is active, when the full set is loaded.
        if (!all) {
            this.bodySprites = new GlyphSheet[1];
            this.bodySprites[0] = new GlyphSheet(85, 9, this.game.getPalette(40 + n));
            return;
        }
        this.bodySprites = new GlyphSheet[8];
        for (int i = 0; i < 8; ++i) {
            this.bodySprites[i] = new GlyphSheet(85, 9, this.game.getPalette(40 + i));
            this.game.drawSplash();
        }
    }

    private void loadLegSprites(int n, boolean all) {
        // Same scheme as `loadBodySprites`, with palettes 48 to 55 for the eight leg colours.
        if (!all) {
            this.legSprites = new GlyphSheet[1];
            this.legSprites[0] = new GlyphSheet(86, 10, this.game.getPalette(48 + n));
            return;
        }
        this.legSprites = new GlyphSheet[8];
        for (int i = 0; i < 8; ++i) {
            this.legSprites[i] = new GlyphSheet(86, 10, this.game.getPalette(48 + i));
            this.game.drawSplash();
        }
    }

    private void loadPartSprites() {
        this.game.drawSplash();
        // Each accessory style has four colour sheets, stored style by style: `partSprites[style *
        // 4 + colour]`. The compact build has four styles and the other two, so a too-large
        // `accessoryStyle` is clamped. Example: switching from compact style 3 to the other build
        // clamps it to 1.
        int variantCount = this.editedCharacter.compact ? 4 : 2;
        int total = 4 * variantCount;
        this.editedCharacter.accessoryStyle = Math.min(variantCount - 1, this.editedCharacter.accessoryStyle);
        this.partSprites = new GlyphSheet[total];
        int slot = 0;
        for (int i = 0; i < 4; ++i) {
            this.partSprites[slot] = new GlyphSheet(87, 11, this.game.getPalette(56 + i));
            ++slot;
            this.game.drawSplash();
        }
        if (!this.editedCharacter.compact) {
            for (int j = 0; j < 4; ++j) {
                this.partSprites[slot] = new GlyphSheet(91, 15, this.game.getPalette(60 + j));
                ++slot;
                this.game.drawSplash();
            }
        } else {
            for (int j = 0; j < 4; ++j) {
                this.partSprites[slot] = new GlyphSheet(92, 16, this.game.getPalette(64 + j));
                ++slot;
                this.game.drawSplash();
            }
            for (int j = 0; j < 4; ++j) {
                this.partSprites[slot] = new GlyphSheet(92, 16, this.game.getPalette(95 + j));
                ++slot;
                this.game.drawSplash();
            }
            for (int j = 0; j < 4; ++j) {
                this.partSprites[slot] = new GlyphSheet(92, 16, this.game.getPalette(81 + j));
                ++slot;
                this.game.drawSplash();
            }
        }
    }

    /**
     * Prepares the editor. All eight head colours are loaded, but body and legs only in their
     * current colour; `selectEditorArea` loads full sets when their tabs are entered.
     */
    public void loadCharacterSprites() {
        this.game.drawSplash();
        this.setBackground(82);
        this.game.drawSplash();
        this.headSprites = new GlyphSheet[8];
        for (int i = 0; i < 8; ++i) {
            this.headSprites[i] = new GlyphSheet(84, 8, this.game.getPalette(68 + i));
            this.game.drawSplash();
        }
        this.loadHairSprites();
        this.loadBodySprites(this.editedCharacter.torsoColor, false);
        this.loadPartSprites();
        this.loadLegSprites(this.editedCharacter.legColor, false);
        this.game.drawSplash();
        this.tabSprite = new GlyphSheet(93, 17);
        this.arrowSprite = new GlyphSheet(94, 32);
        this.game.drawSplash();
        this.legStyleSprite = new GlyphSheet(120, 30);
        this.bodyStyleSprite = new GlyphSheet(119, 29);
        this.checkSprite = new GlyphSheet(118, 28);
        this.game.drawSplash();
        this.toggleIcon = new GlyphSheet(116, 26);
        this.selectedIcon = new GlyphSheet(117, 27);
        this.game.drawSplash();
        this.cellHeight = 23;
        this.cellWidth = 24;
        // Creates a fresh backdrop scroll; it is not started here.
        this.backdropScroll = new Scroller(0, 0);
        this.game.leftSoftKey = 0;
        this.game.rightSoftKey = 2;
        this.savedLeftKey = this.game.leftSoftKey;
        this.savedRightKey = this.game.rightSoftKey;
    }

    private void handleEditorKey(int key) {
        // When focus is on the tab strip (-1), the item is read from row 0 so `item` always comes
        // from the grid.
        int row = this.selectRow;
        if (this.selectRow < 0) {
            row = 0;
        }
        int item = this.gridMap[row][this.selectCol];
        // the highlighted grid cell becomes the current choice
        if (this.selectRow >= 0) {
            // Grid item codes: 0-7 head, 8-15 body colour, 16-23 leg colour, 24-31 hair colour,
            // 32-35 accessory colour, 37-40 body style, 41-44 leg style. Setting the staged index
            // here makes the preview follow the cursor.
            if (item >= 0 && item <= 7) {
                this.headIndex = item - 0;
            } else if (item >= 8 && item <= 15) {
                this.bodyIndex = item - 8;
            } else if (item >= 16 && item <= 23) {
                this.legIndex = item - 16;
            } else if (item >= 24 && item <= 31) {
                this.hairIndex = item - 24;
            } else if (item >= 32 && item <= 35) {
                this.partIndex = item - 32;
            } else if (item >= 37 && item <= 40) {
                // Style buttons are two columns wide, two per row, so style = `selectCol / 2 + row
                // * 2`. Example: row 1, column 2 gives style 3.
                this.bodyStyle = (this.selectCol >> 1) + this.selectRow * 2;
            } else if (item >= 41 && item <= 44) {
                this.legStyle = (this.selectCol >> 1) + this.selectRow * 2;
            }
        }
        // Name entry takes the digit keys and key -8 itself and stops there. Other keys still fall
        // through to the switch.
        if (this.editorArea == 11) {
            this.updateNameEntry(key, 10);
            if (this.game.lastKey >= Canvas.KEY_NUM0 && this.game.lastKey <= Canvas.KEY_NUM9 || key == -8) {
                return;
            }
        }
        switch (key) {
            case -7: {
                // Back while in game, except on the confirm panel, undoes all changes, saves,
                // frees the editor's sprites and returns to game screen 2.
                if (this.game.inGame && this.editorArea != 10) {
                    this.restoreLookState();
                    this.game.settings.save();
                    this.releaseEditorSprites();
                    this.game.leaveLevel(false);
                    System.gc();
                    this.game.screenState = 2;
                    this.game.resetReason = 2;
                    return;
                }
                // Otherwise back goes to the previous area without committing staged picks.
                if (this.editorArea - 1 >= 0) {
                    this.selectEditorArea(this.editorArea - 1, false);
                    return;
                }
                // Back from area 0 when opened from the roster: a character that was never
                // activated is reset, an existing one gets its saved look back, and the roster
                // reopens.
                if (this.pendingCommit) {
                    if (!this.editedCharacter.active) {
                        this.editedCharacter.reset();
                        this.game.settings.save();
                    } else {
                        this.restoreLookState();
                    }
                    this.popHistory();
                    this.releaseEditorSprites();
                    this.openRoster(false);
                    this.pendingCommit = false;
                    return;
                }
                break;
            }
            case -6:
            case Canvas.FIRE: {
                // Confirm on name entry, or on the in-game confirm panel, finishes editing. A
                // trailing underscore placeholder is dropped, and an empty name falls back to the
                // default label `texts[45]`.
                if (this.editorArea == 11 && this.game.lastKey != Canvas.KEY_NUM5 || this.editorArea == 10 && this.game.inGame) {
                    if (this.editorArea == 11) {
                        if (this.enteredName.indexOf(95, 0) >= 0) {
                            this.enteredName = this.enteredName.substring(0, Math.max(this.enteredName.length() - 1, 0));
                        }
                        if (this.enteredName.compareTo("") == 0) {
                            this.editedCharacter.label = this.game.texts[45];
                        } else {
                            this.editedCharacter.label = this.enteredName;
                        }
                    }
                    // From the roster, the character is marked active, loaded for display, saved,
                    // and the roster reopens.
                    if (this.pendingCommit) {
                        this.editedCharacter.active = true;
                        this.releaseEditorSprites();
                        this.editedCharacter.loadSprites(this.game);
                        this.editedCharacter.playSequence(9, -1);
                        this.game.settings.save();
                        this.openRoster(false);
                        this.pendingCommit = false;
                        return;
                    }
                    // Otherwise the edited character becomes the player and the game resumes at
                    // screen 2.
                    this.game.settings.save();
                    this.releaseEditorSprites();
                    this.game.playerSim = this.editedCharacter;
                    this.game.screenState = 2;
                    this.game.resetReason = 2;
                    this.game.clearHighTexts();
                    this.game.leaveLevel(false);
                    return;
                }
                // Any other confirm advances to the next area and commits the staged picks to the
                // character.
                this.selectEditorArea(this.editorArea + 1, true);
                break;
            }
            case Canvas.UP: {
                // UP stops at the first row of an area. The first area of a tab (0, 2, 4 or 6)
                // then moves focus to the tab strip, which in game stays at row 0 because no strip
                // is drawn. Other areas move to the previous area.
                if (this.editorArea < 10) {
                    --this.selectRow;
                    if (this.selectRow < this.minRow) {
                        if (this.editorArea != 0 && this.editorArea != 2 && this.editorArea != 4 && this.editorArea != 6) {
                            this.selectEditorArea(this.editorArea - 1, false);
                            return;
                        }
                        if (this.game.inGame) {
                            this.selectRow = 0;
                            return;
                        }
                        this.selectRow = -1;
                        return;
                    }
                }
                break;
            }
            case Canvas.LEFT: {
                // With a grid row focused, LEFT moves within the row or changes a style. On the
                // tab strip it switches tabs; from the confirm panel (area 10) it returns to tab
                // 3.
                if (this.editorArea <= 10) {
                    if (this.selectRow >= 0) {
                        this.pressedArrow = key;
                        this.highlightDeadline = System.currentTimeMillis() + 300L;
                        // Colour cells (codes below 36) wrap across the four columns.
                        if (item < 36) {
                            --this.selectCol;
                            if (this.selectCol < 0) {
                                this.selectCol = 3;
                                return;
                            }
                            break;
                        }
                        // The build toggle sits at columns 0 and 2, and column 0 means not
                        // compact. Switching reloads the accessory sheets, and moves hair styles
                        // below 2, which the non-compact build lacks, up to 2.
                        if (item >= 45 && item <= 46) {
                            this.selectCol -= 2;
                            if (this.selectCol < 0) {
                                this.selectCol = 2;
                            }
                            this.editedCharacter.compact = this.selectCol != 0;
                            this.loadPartSprites();
                            if (!this.editedCharacter.compact && this.editedCharacter.hairStyle < 2) {
                                this.editedCharacter.hairStyle = 2;
                            }
                            this.loadHairSprites();
                            return;
                        }
                        // Two-column style buttons move by 2, wrapping from column 0 to column 2.
                        if (item >= 37 && item <= 40) {
                            this.selectCol -= 2;
                            if (this.selectCol < 0) {
                                this.selectCol = 2;
                                return;
                            }
                            break;
                        }
                        if (item >= 41 && item <= 44) {
                            this.selectCol -= 2;
                            if (this.selectCol < 0) {
                                this.selectCol = 2;
                                return;
                            }
                            break;
                        }
                        // Hair style steps down, skipping 3. Compact allows 0, 1, 2, 4 and 5; the
                        // other build allows 2, 4 and 5, and either wraps to 5. Example: compact 4
                        // goes down to 2.
                        if (item == 47) {
                            this.editedCharacter.hairStyle--;
                            if (this.editedCharacter.hairStyle == 3) {
                                this.editedCharacter.hairStyle--;
                            }
                            if (this.editedCharacter.compact && this.editedCharacter.hairStyle < 0 || !this.editedCharacter.compact && this.editedCharacter.hairStyle < 2) {
                                this.editedCharacter.hairStyle = 5;
                            }
                            this.loadHairSprites();
                            return;
                        }
                        // Accessory style steps down and wraps to the top style: 3 for compact, 1
                        // otherwise.
                        if (item == 48) {
                            this.editedCharacter.accessoryStyle--;
                            if (this.editedCharacter.accessoryStyle < 0) {
                                if (this.editedCharacter.compact) {
                                    this.editedCharacter.accessoryStyle = 3;
                                    return;
                                }
                                this.editedCharacter.accessoryStyle = 1;
                                return;
                            }
                        }
                        break;
                    }
                    // Tab strip: LEFT stops at tab 0 and enters each tab at its first area with
                    // the tab strip focused.
                    --this.tabIndex;
                    if (this.editorArea == 10) {
                        this.tabIndex = 3;
                    }
                    if (this.tabIndex < 0) {
                        this.tabIndex = 0;
                    }
                    switch (this.tabIndex) {
                        case 0: {
                            this.selectEditorArea(0, false);
                            break;
                        }
                        case 1: {
                            this.selectEditorArea(2, false);
                            break;
                        }
                        case 2: {
                            this.selectEditorArea(4, false);
                            break;
                        }
                        case 3: {
                            this.selectEditorArea(6, false);
                            break;
                        }
                    }
                    this.selectRow = -1;
                    return;
                }
                break;
            }
            case Canvas.RIGHT: {
                if (this.editorArea <= 10) {
                    if (this.selectRow >= 0) {
                        this.pressedArrow = key;
                        this.highlightDeadline = System.currentTimeMillis() + 300L;
                        if (item < 36) {
                            ++this.selectCol;
                            this.selectCol %= 4;
                            return;
                        }
                        // RIGHT on the build toggle moves by 2 columns, wrapping 2 to 0, with the
                        // same sprite reloads as LEFT.
                        if (item >= 45 && item <= 46) {
                            this.selectCol += 2;
                            this.selectCol %= 4;
                            this.editedCharacter.compact = this.selectCol != 0;
                            this.loadPartSprites();
                            if (!this.editedCharacter.compact && this.editedCharacter.hairStyle < 2) {
                                this.editedCharacter.hairStyle = 2;
                            }
                            this.loadHairSprites();
                            return;
                        }
                        if (item >= 37 && item <= 40) {
                            this.selectCol += 2;
                            this.selectCol %= 4;
                            return;
                        }
                        if (item >= 41 && item <= 44) {
                            this.selectCol += 2;
                            this.selectCol %= 4;
                            return;
                        }
                        // Hair style steps up, skipping 3. Compact wraps 5 to 0, and the other
                        // build wraps 5 to 2. Example: a non-compact build at 5 goes to 2.
                        if (item == 47) {
                            this.editedCharacter.hairStyle++;
                            if (this.editedCharacter.hairStyle == 3) {
                                this.editedCharacter.hairStyle++;
                            }
                            if (this.editedCharacter.compact) {
                                this.editedCharacter.hairStyle %= 6;
                            } else if (this.editedCharacter.hairStyle >= 6) {
                                this.editedCharacter.hairStyle = 2;
                            }
                            this.loadHairSprites();
                            return;
                        }
                        if (item == 48) {
                            if (this.editedCharacter.compact) {
                                this.editedCharacter.accessoryStyle++;
                                this.editedCharacter.accessoryStyle %= 4;
                                return;
                            }
                            this.editedCharacter.accessoryStyle++;
                            this.editedCharacter.accessoryStyle %= 2;
                            return;
                        }
                        break;
                    }
                    // On the tab strip, RIGHT past tab 3 opens the confirm panel (area 10) and
                    // keeps tab 3 highlighted.
                    ++this.tabIndex;
                    switch (this.tabIndex) {
                        case 0: {
                            this.selectEditorArea(0, false);
                            break;
                        }
                        case 1: {
                            this.selectEditorArea(2, false);
                            break;
                        }
                        case 2: {
                            this.selectEditorArea(4, false);
                            break;
                        }
                        case 3: {
                            this.selectEditorArea(6, false);
                            break;
                        }
                        default: {
                            this.tabIndex = 3;
                            this.selectEditorArea(10, false);
                            break;
                        }
                    }
                    this.selectRow = -1;
                    return;
                }
                break;
            }
            case Canvas.DOWN: {
                // DOWN from the tab strip lands on the area's first row. Past the last row it
                // moves on to the next area, unless this is the last area of its tab (1, 3, 5 or
                // 9).
                if (this.editorArea < 10) {
                    ++this.selectRow;
                    while (this.selectRow < this.minRow) {
                        ++this.selectRow;
                    }
                    if (this.selectRow > this.maxRow) {
                        if (this.editorArea != 1 && this.editorArea != 3 && this.editorArea != 5 && this.editorArea != 9) {
                            this.selectEditorArea(this.editorArea + 1, false);
                            return;
                        }
                        --this.selectRow;
                        return;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /** Multi-tap text entry on the number keys. */
    public void updateNameEntry(int keyCode, int maxLength) {
        // Called with `keyCode` 0 on idle frames too, which is how the timeout below commits a
        // letter.
        long time = System.currentTimeMillis();
        // After a second without a tap, the shown letter is kept and a new underscore placeholder
        // is appended, if the name has room.
        if (time >= this.typeDeadline && keyCode == 0 && this.letterIndex != -1 && this.enteredName.length() < maxLength) {
            this.letterIndex = -1;
            this.enteredName = this.enteredName + "_";
            this.game.lastTapKey = 0;
        }
        // The digit picks a letter group from `game.keypadLetters`. Repeating the same key cycles
        // through the group; a new key starts at its first letter and adds a placeholder if
        // needed.
        if (this.game.lastKey >= Canvas.KEY_NUM0 && this.game.lastKey <= Canvas.KEY_NUM9) {
            int digit = this.game.lastKey - Canvas.KEY_NUM0;
            if (this.letterIndex == -1) {
                this.letterIndex = 0;
            }
            if (this.game.lastTapKey == this.game.lastKey) {
                ++this.letterIndex;
                this.letterIndex %= this.game.keypadLetters[digit].length;
            } else {
                this.letterIndex = 0;
                if (this.enteredName.length() < maxLength && this.enteredName.indexOf(95, 0) < 0) {
                    this.enteredName = this.enteredName + "_";
                }
            }
            // The last character, placeholder or previous letter, is replaced by the chosen
            // letter. Example: tapping the same key twice quickly shows the group's second letter
            // in one position.
            if (this.enteredName.length() > 0) {
                this.enteredName = this.enteredName.substring(0, this.enteredName.length() - 1);
            }
            this.enteredName = this.enteredName + this.game.keypadLetters[digit][this.letterIndex];
            this.typeDeadline = time + 1000L;
            this.game.lastTapKey = this.game.lastKey;
            return;
        }
        // Delete via LEFT or key -8 removes the last letter. With a placeholder present it removes
        // the placeholder and the letter before it, 2 characters.
        if ((keyCode == Canvas.LEFT || this.game.lastKey == -8) && this.enteredName.compareTo("") != 0) {
            if (this.enteredName.length() > 1) {
                this.letterIndex = 0;
                int trim = 1;
                if (this.enteredName.indexOf(95, 0) >= 0) {
                    trim = 2;
                }
                this.enteredName = this.enteredName.substring(0, this.enteredName.length() - trim);
            } else if (this.enteredName.indexOf(95, 0) < 0) {
                this.enteredName = "";
            }
            this.game.lastTapKey = 0;
            this.typeDeadline = time + 1000L;
        }
    }

    private void drawCharacterEditor(Graphics g) {
        // The preview is layered at 32,113 on a stand: head, accessory, hair, body, then legs.
        MenuScreen.drawCylinder(g, 32, 99 + (this.headSprites[this.headIndex].glyphHeight >> 1), this.headSprites[this.headIndex].glyphWidth, 14, 4, 4233488, 557585);
        this.headSprites[this.headIndex].draw(g, 32, 113, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
        this.partSprites[this.editedCharacter.accessoryStyle * 4 + this.partIndex].draw(g, 32, 113, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
        this.hairSprites[this.hairIndex].draw(g, 32, 113, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
        // Body and legs use the colour being browsed while their own tab is active, when the full
        // set is loaded. Otherwise they use index 0, the single current-colour sheet. Compact
        // builds use the second half of the sheet's columns.
        if (this.tabIndex == 1) {
            this.bodySprites[this.bodyIndex].draw(g, 32, 113, this.editedCharacter.compact ? this.bodyStyle + (this.bodySprites[0].columns >> 1) : this.bodyStyle, 0, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            this.bodySprites[0].draw(g, 32, 113, this.editedCharacter.compact ? this.bodyStyle + (this.bodySprites[0].columns >> 1) : this.bodyStyle, 0, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (this.tabIndex == 2) {
            this.legSprites[this.legIndex].draw(g, 32, 113, this.editedCharacter.compact ? this.legStyle + (this.legSprites[0].columns >> 1) : this.legStyle, 0, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            this.legSprites[0].draw(g, 32, 113, this.editedCharacter.compact ? this.legStyle + (this.legSprites[0].columns >> 1) : this.legStyle, 0, Graphics.VCENTER | Graphics.HCENTER);
        }
        MenuScreen.drawFrame(g, 64, 49, 108, 129);
        if (this.editorArea < 10) {
            int tabX = 22;
            // Tab strip, only outside the game: one ring per tab sheet column, 44 px apart. The
            // focused tab is drawn in one colour set when the grid has focus and another when the
            // strip has it.
            if (!this.game.inGame) {
                for (int ti = 0; ti < this.tabSprite.columns; ++ti) {
                    int outerRing;
                    int midRing;
                    int innerRing;
                    if (this.tabIndex == ti && this.selectRow >= 0) {
                        outerRing = 1285120;
                        midRing = 3784202;
                        innerRing = 4194118;
                    } else if (this.tabIndex == ti && this.selectRow < 0) {
                        outerRing = 16776960;
                        midRing = 13418496;
                        innerRing = 5821918;
                    } else {
                        outerRing = 52736;
                        midRing = 4980561;
                        innerRing = 99840;
                    }
                    int shadowColor = 2781215;
                    int left = tabX - 19;
                    g.setColor(73728);
                    g.fillArc(left - 1, 3, 40, 30, 0, 360);
                    g.setColor(shadowColor);
                    g.fillArc(left + 3, 7, 38, 28, 0, 360);
                    g.setColor(midRing);
                    g.fillArc(left, 4, 38, 28, 0, 360);
                    g.setColor(outerRing);
                    g.fillArc(left + 1, 5, 36, 26, 0, 360);
                    g.setColor(innerRing);
                    g.fillArc(left + 2, 6, 34, 24, 0, 360);
                    this.tabSprite.draw(g, tabX, 0, 0 + ti, 0, Graphics.TOP | Graphics.HCENTER);
                    tabX += 44;
                }
            }
            // Draws every filled cell of the active tab's 5 by 4 grid, centred in 24 by 23 px
            // cells starting at 69,54.
            for (int row = 0; row < 5; ++row) {
                for (int col = 0; col < 4; ++col) {
                    int item = -1;
                    switch (this.tabIndex) {
                        case 0: {
                            item = Updatable.grid0[row][col];
                            break;
                        }
                        case 1: {
                            item = Updatable.grid1[row][col];
                            break;
                        }
                        case 2: {
                            item = Updatable.grid2[row][col];
                            break;
                        }
                        case 3: {
                            item = Updatable.grid3[row][col];
                            break;
                        }
                    }
                    if (item == -1) continue;
                    int px = 69 + col * this.cellWidth + (this.cellWidth >> 1);
                    int py = 54 + row * this.cellHeight + (this.cellHeight >> 1);
                    boolean selected = row == this.selectRow && col == this.selectCol;
                    if (item == 49) {
                        this.drawSelectorBar(g, px, py);
                    }
                    // Colour swatches take their colour from an `Updatable` icon table. The cursor
                    // gives the focus ring, and the character's current value gives the chosen
                    // ring.
                    if (item >= 0 && item <= 7) {
                        MenuScreen.drawSlotBox(g, px, py, Updatable.headIcons[item - 0], selected, this.editedCharacter.variant == item - 0);
                    } else if (item >= 16 && item <= 23) {
                        MenuScreen.drawSlotBox(g, px, py, Updatable.legIcons[item - 16], selected, this.editedCharacter.legColor == item - 16);
                    } else if (item >= 8 && item <= 15) {
                        MenuScreen.drawSlotBox(g, px, py, Updatable.bodyIcons[item - 8], selected, this.editedCharacter.torsoColor == item - 8);
                    } else if (item >= 24 && item <= 31) {
                        // Hair styles 0, 1 and 4 use the `altIcons` swatch colours; the others use
                        // `hairIcons`.
                        switch (this.editedCharacter.hairStyle) {
                            case 0:
                            case 1:
                            case 4: {
                                MenuScreen.drawSlotBox(g, px, py, Updatable.altIcons[item - 24], selected, this.editedCharacter.hairColor == item - 24);
                                break;
                            }
                            default: {
                                MenuScreen.drawSlotBox(g, px, py, Updatable.hairIcons[item - 24], selected, this.editedCharacter.hairColor == item - 24);
                                break;
                            }
                        }
                    } else if (item >= 32 && item <= 35) {
                        // Accessory swatches depend on the accessory style and, for styles 1 to 3,
                        // on the build.
                        switch (this.editedCharacter.accessoryStyle) {
                            case 0: {
                                MenuScreen.drawSlotBox(g, px, py, Updatable.accessoryIcons[item - 32], selected, this.editedCharacter.accessoryColor == item - 32);
                                break;
                            }
                            case 1:
                            case 2:
                            case 3: {
                                if (this.editedCharacter.compact) {
                                    MenuScreen.drawSlotBox(g, px, py, Updatable.compactAccessoryIcons[item - 32], selected, this.editedCharacter.accessoryColor == item - 32);
                                    break;
                                }
                                MenuScreen.drawSlotBox(g, px, py, Updatable.regularAccessoryIcons[item - 32], selected, this.editedCharacter.accessoryColor == item - 32);
                                break;
                            }
                            default: {
                                MenuScreen.drawSlotBox(g, px, py, Updatable.altIcons[item - 32], selected, this.editedCharacter.accessoryColor == item - 32);
                                break;
                            }
                        }
                    } else {
                        switch (item) {
                            // Item 36 draws a left and right arrow pair, pressed for 300 ms after
                            // LEFT or RIGHT on its row.
                            case 36: {
                                if (this.selectRow == row && this.highlightDeadline > System.currentTimeMillis() && this.pressedArrow == 2) {
                                    this.arrowSprite.draw(g, px, py, 1, 0, Graphics.VCENTER | Graphics.HCENTER);
                                } else {
                                    this.arrowSprite.draw(g, px, py, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
                                }
                                if (this.selectRow == row && this.highlightDeadline > System.currentTimeMillis() && this.pressedArrow == 5) {
                                    this.arrowSprite.draw(g, px + this.arrowSprite.glyphWidth, py, 3, 0, Graphics.VCENTER | Graphics.HCENTER);
                                    break;
                                }
                                this.arrowSprite.draw(g, px + this.arrowSprite.glyphWidth, py, 2, 0, Graphics.VCENTER | Graphics.HCENTER);
                                break;
                            }
                            case 37:
                            case 38:
                            case 39:
                            case 40: {
                                // Style buttons are drawn one half-cell right, as they span two
                                // cells. A focused button uses the focus look; otherwise the
                                // character's current style shows as checked.
                                if (!selected) {
                                    if (this.editedCharacter.torsoStyle == item - 37) {
                                        MenuScreen.drawRoundButton(g, px + (this.cellWidth >> 1), py, true, false);
                                    } else {
                                        MenuScreen.drawRoundButton(g, px + (this.cellWidth >> 1), py, false, false);
                                    }
                                } else {
                                    MenuScreen.drawRoundButton(g, px + (this.cellWidth >> 1), py, true, true);
                                }
                                this.bodyStyleSprite.draw(g, px + (this.cellWidth >> 1), py, item - 37, 0, Graphics.VCENTER | Graphics.HCENTER);
                                break;
                            }
                            case 41:
                            case 42:
                            case 43:
                            case 44: {
                                // Compact builds use the second half of the leg style icons.
                                int offset = this.editedCharacter.compact ? this.legStyleSprite.columns >> 1 : 0;
                                if (!selected) {
                                    if (this.editedCharacter.legStyle == item - 41) {
                                        MenuScreen.drawRoundButton(g, px + (this.cellWidth >> 1), py, true, false);
                                    } else {
                                        MenuScreen.drawRoundButton(g, px + (this.cellWidth >> 1), py, false, false);
                                    }
                                } else {
                                    MenuScreen.drawRoundButton(g, px + (this.cellWidth >> 1), py, true, true);
                                }
                                this.legStyleSprite.draw(g, px + (this.cellWidth >> 1), py, item - 41 + offset, 0, Graphics.VCENTER | Graphics.HCENTER);
                                break;
                            }
                            // The build toggle uses a different sheet when focused, drawn half a
                            // cell right and down.
                            case 45:
                            case 46: {
                                if (selected) {
                                    this.selectedIcon.draw(g, px + (this.cellWidth >> 1), py + (this.cellHeight >> 1), item - 45, 0, Graphics.VCENTER | Graphics.HCENTER);
                                    break;
                                }
                                this.toggleIcon.draw(g, px + (this.cellWidth >> 1), py + (this.cellHeight >> 1), item - 45, 0, Graphics.VCENTER | Graphics.HCENTER);
                                break;
                            }
                            case 47:
                            case 48: {
                                if (this.selectRow != row) {
                                    MenuScreen.drawRoundButton(g, px + (this.cellWidth >> 1), py, false, false);
                                } else {
                                    MenuScreen.drawRoundButton(g, px + (this.cellWidth >> 1), py, true, true);
                                }
                                this.checkSprite.draw(g, px + (this.cellWidth >> 1), py, item - 47, 0, Graphics.VCENTER | Graphics.HCENTER);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // Area 11 shows the name prompt and the name typed so far. Area 10 shows the confirm
            // text.
            if (this.editorArea == 11) {
                this.font.drawChars(g, this.font.wrap(this.game.texts[44], 98), 118, 81, Graphics.VCENTER | Graphics.HCENTER);
                this.game.smallFont.drawChars(g, this.game.smallFont.wrap(this.enteredName, 94), 118, 135, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            this.font.drawChars(g, this.font.wrap(this.game.texts[50], 94), 118, 113, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private void drawSelectorBar(Graphics g, int cx, int cy) {
        // Draws yellow strips along the top and bottom of a four-cell-wide row, marking item 49's
        // row.
        int left = cx - (this.cellWidth >> 1);
        int top = cy - (this.cellHeight >> 1);
        g.setColor(2789059);
        g.fillRect(left + 1, top + 1, this.cellWidth * 4 - 2, 5);
        g.setColor(16769280);
        g.fillRect(left + 2, top + 2, this.cellWidth * 4 - 4, 3);
        g.setColor(2789059);
        g.fillRect(left + 1, top + this.cellHeight - 5 - 2, this.cellWidth * 4 - 2, 5);
        g.setColor(16769280);
        g.fillRect(left + 2, top + this.cellHeight - 5 - 1, this.cellWidth * 4 - 4, 3);
    }

    private static void drawSlotBox(Graphics g, int cx, int cy, int color, boolean focused, boolean active) {
        // Outer box, then the swatch colour inset by 1 px. Focus takes priority over the chosen
        // state, and when neither applies no ring is drawn.
        g.setColor(16764490);
        g.fillRoundRect(cx - 8, cy - 9, 16, 18, 5, 5);
        g.setColor(color);
        g.fillRoundRect(cx - 8 + 1, cy - 9 + 1, 14, 16, 5, 5);
        int outerColor = -1;
        int midColor = -1;
        int innerColor = -1;
        if (focused) {
            outerColor = 13418496;
            midColor = 16773120;
            innerColor = 2055550;
        } else if (active) {
            outerColor = 2781215;
            midColor = 316064;
            innerColor = 4390728;
        }
        if (outerColor != -1) {
            g.setColor(outerColor);
            g.drawRect(cx - 8 - 1 + 1, cy - 9 - 1, 15, 19);
            g.drawRect(cx - 8 - 1, cy - 9 - 1 + 1, 17, 17);
            g.setColor(midColor);
            g.drawRect(cx - 8, cy - 9, 15, 17);
            g.setColor(innerColor);
            g.drawRect(cx - 8 + 1, cy - 9 + 1, 13, 15);
        }
    }

    public void selectEditorArea(int area, boolean keepValues) {
        // Sets the row range and starting cell for each area, with colour areas starting on the
        // character's current colour. Example: leg colour 5 in area 5 starts at column 1, row 4.
        switch (area) {
            case 0: {
                this.minRow = 0;
                this.maxRow = 0;
                // The build toggle starts at column 2 for compact and column 0 otherwise, so it
                // matches the stored build.
                if (this.editedCharacter.compact) {
                    this.selectCol = 2;
                } else {
                    this.selectCol = 0;
                }
                this.selectRow = this.minRow;
                this.tabIndex = 0;
                break;
            }
            case 1: {
                this.minRow = 3;
                this.maxRow = 4;
                this.selectCol = 0 + this.editedCharacter.variant % 4;
                this.selectRow = this.minRow + this.editedCharacter.variant / 4;
                this.tabIndex = 0;
                break;
            }
            case 2: {
                this.minRow = 0;
                this.maxRow = 1;
                // Inverse of the style formula in `handleEditorKey`. Example: style 3 gives column
                // 2, row 1.
                this.selectCol = 0 + (this.bodyStyle % 2 << 1);
                this.selectRow = 0 + this.bodyStyle / 2;
                this.tabIndex = 1;
                // Entering the body tab loads all eight body colour sheets, so the preview can
                // follow the cursor.
                this.loadBodySprites(this.bodyIndex, true);
                break;
            }
            case 3: {
                this.minRow = 3;
                this.maxRow = 4;
                this.selectCol = 0 + this.editedCharacter.torsoColor % 4;
                this.selectRow = this.minRow + this.editedCharacter.torsoColor / 4;
                this.tabIndex = 1;
                if (this.bodySprites.length == 1) {
                    this.loadBodySprites(this.bodyIndex, true);
                }
                break;
            }
            case 4: {
                this.minRow = 0;
                this.maxRow = 1;
                this.selectCol = 0 + (this.legStyle % 2 << 1);
                this.selectRow = 0 + this.legStyle / 2;
                this.tabIndex = 2;
                this.loadLegSprites(this.legIndex, true);
                break;
            }
            case 5: {
                this.minRow = 3;
                this.maxRow = 4;
                this.selectCol = 0 + this.editedCharacter.legColor % 4;
                this.selectRow = this.minRow + this.editedCharacter.legColor / 4;
                this.tabIndex = 2;
                if (this.legSprites.length == 1) {
                    this.loadLegSprites(this.legIndex, true);
                }
                break;
            }
            case 6: {
                this.minRow = 0;
                this.maxRow = 0;
                this.selectCol = 0;
                this.selectRow = this.minRow;
                this.tabIndex = 3;
                break;
            }
            case 7: {
                this.minRow = 1;
                this.maxRow = 2;
                this.selectCol = 0 + this.editedCharacter.hairColor % 4;
                this.selectRow = this.minRow + this.editedCharacter.hairColor / 4;
                this.tabIndex = 3;
                break;
            }
            case 8: {
                this.minRow = 3;
                this.maxRow = 3;
                this.selectCol = 0;
                this.selectRow = this.minRow;
                this.tabIndex = 3;
                break;
            }
            case 9: {
                this.minRow = 4;
                this.maxRow = 4;
                this.selectCol = 0 + this.editedCharacter.accessoryColor % 4;
                this.selectRow = this.minRow + this.editedCharacter.accessoryColor / 4;
                this.tabIndex = 3;
                break;
            }
            // Name entry starts empty, with the timer expired and letter index 0.
            case 11: {
                this.enteredName = "";
                this.typeDeadline = 0L;
                this.letterIndex = 0;
            }
            // fall through
            case 10: {
                this.selectRow = -1;
                break;
            }
            default: {
                break;
            }
        }
        // The area is stored before committing, so the sprite reloads below see the new area.
        this.editorArea = area;
        // When advancing, the staged picks become the character's values. Leaving the body or leg
        // tab (areas 4 and 6) shrinks that set back to one sheet.
        if (keepValues) {
            if (area == 4) {
                this.loadBodySprites(this.bodyIndex, false);
            }
            if (area == 6) {
                this.loadLegSprites(this.legIndex, false);
            }
            this.editedCharacter.variant = this.headIndex;
            this.editedCharacter.torsoColor = this.bodyIndex;
            this.editedCharacter.legColor = this.legIndex;
            this.editedCharacter.hairColor = this.hairIndex;
            this.editedCharacter.accessoryColor = this.partIndex;
            this.editedCharacter.torsoStyle = this.bodyStyle;
            this.editedCharacter.legStyle = this.legStyle;
        } else {
            // Otherwise the staged picks are reset from the character, and the body or leg set is
            // cut to one sheet for areas outside its tab.
            this.headIndex = this.editedCharacter.variant;
            this.bodyIndex = this.editedCharacter.torsoColor;
            this.legIndex = this.editedCharacter.legColor;
            this.hairIndex = this.editedCharacter.hairColor;
            this.partIndex = this.editedCharacter.accessoryColor;
            this.bodyStyle = this.editedCharacter.torsoStyle;
            this.legStyle = this.editedCharacter.legStyle;
            if (area == 0 || area == 4 || area == 1) {
                this.loadBodySprites(this.bodyIndex, false);
            }
            if (area == 2 || area == 6 || area == 3) {
                this.loadLegSprites(this.legIndex, false);
            }
        }
        // The grid follows `tabIndex`, which areas 10 and 11 leave unchanged.
        switch (this.tabIndex) {
            case 0: {
                this.gridMap = Updatable.grid0;
                return;
            }
            case 1: {
                this.gridMap = Updatable.grid1;
                return;
            }
            case 2: {
                this.gridMap = Updatable.grid2;
                return;
            }
            case 3: {
                this.gridMap = Updatable.grid3;
                break;
            }
            default: {
                break;
            }
        }
    }

    private void releaseEditorSprites() {
        // Saves settings first, then drops every editor sprite reference so the memory can be
        // reclaimed.
        this.game.settings.save();
        for (int i = 0; i < this.headSprites.length; ++i) {
            this.headSprites[i] = null;
        }
        for (int i = 0; i < this.bodySprites.length; ++i) {
            this.bodySprites[i] = null;
        }
        for (int i = 0; i < this.hairSprites.length; ++i) {
            this.hairSprites[i] = null;
        }
        for (int i = 0; i < this.partSprites.length; ++i) {
            this.partSprites[i] = null;
        }
        for (int i = 0; i < this.legSprites.length; ++i) {
            this.legSprites[i] = null;
        }
        this.tabSprite = null;
        this.arrowSprite = null;
        this.toggleIcon = null;
        this.selectedIcon = null;
        this.legStyleSprite = null;
        this.bodyStyleSprite = null;
        this.checkSprite = null;
    }

    private void handleMapKey(int key) {
        this.markerSprite.update(System.currentTimeMillis());
        // Map-only view: FIRE or back first close an open popup. Without a popup they leave the
        // map, hide the soft keys and queue the intro script.
        if (this.mapOnly) {
            if (key == Canvas.FIRE || key == -7) {
                if (this.popupIndex == -1) {
                    this.game.screenState = 2;
                    this.game.resetReason = 3;
                    this.game.leaveLevel(true);
                    this.game.leftSoftKey = -1;
                    this.game.rightSoftKey = -1;
                    this.game.deferScript(this.game.introScript);
                    return;
                }
                this.popupIndex = -1;
                return;
            }
        } else {
            this.game.leftSoftKey = -1;
            // In the normal tabbed view, back leaves to game screen 2 and shows soft keys 5 and 6.
            if (key == -7) {
                this.game.leftSoftKey = 5;
                this.game.rightSoftKey = 6;
                this.game.screenState = 2;
                this.game.resetReason = 3;
                this.game.clearHighTexts();
                this.game.leaveLevel(true);
            }
        }
        switch (key) {
            case Canvas.UP: {
                // Task cursor moves with wrap-around, one position per marker column.
                --this.taskCursor;
                if (this.taskCursor < 0) {
                    this.taskCursor = this.mapMarkers.columns - 1;
                }
                // skip finished and unavailable tasks
                int tries;
                for (tries = 0; (this.game.chapters[LevelTables.taskLocations[this.taskCursor] - 1].isHidden || !this.game.chapters[LevelTables.taskLocations[this.taskCursor] - 1].talkedTo) && tries < this.mapMarkers.columns; ++tries) {
                    --this.taskCursor;
                    if (this.taskCursor < 0) {
                        this.taskCursor = this.mapMarkers.columns - 1;
                    }
                }
                // If every task was skipped, the cursor becomes -1 and FIRE does nothing.
                if (tries == this.mapMarkers.columns) {
                    this.taskCursor = -1;
                    return;
                }
                break;
            }
            case Canvas.DOWN: {
                ++this.taskCursor;
                this.taskCursor %= this.mapMarkers.columns;
                int tries;
                for (tries = 0; (this.game.chapters[LevelTables.taskLocations[this.taskCursor] - 1].isHidden || !this.game.chapters[LevelTables.taskLocations[this.taskCursor] - 1].talkedTo) && tries < this.mapMarkers.columns; ++tries) {
                    ++this.taskCursor;
                    this.taskCursor %= this.mapMarkers.columns;
                }
                if (tries == this.mapMarkers.columns) {
                    this.taskCursor = -1;
                    return;
                }
                break;
            }
            case Canvas.FIRE: {
                if (this.taskCursor >= 0) {
                    this.game.screenState = 2;
                    this.game.resetReason = 3;
                    int location = LevelTables.taskLocations[this.taskCursor];
                    // Travel to the chosen task. Locations 8, 9 and 13 belong to tileset 186 with
                    // map 81, and all others to tileset 48. A different tileset triggers a full
                    // reload; the same one only leaves the current level.
                    if (LevelTables.taskLocations[this.taskCursor] != 8 && LevelTables.taskLocations[this.taskCursor] != 9 && LevelTables.taskLocations[this.taskCursor] != 13) {
                        if (this.game.tilesetId != 48) {
                            this.game.nodeStack.removeAllElements();
                            this.game.leaveLevel(false);
                            this.game.tilesetId = 48;
                            this.game.tileMapId = 48;
                            this.game.currentNode = null;
                            this.game.releaseResources();
                            this.game.clearHighTexts();
                            this.game.loadChapters();
                            this.game.entryMode = 2;
                            this.game.entryTargetId = 0;
                            this.game.startGame();
                            this.game.loadSprites();
                            this.game.loadGame();
                        } else {
                            this.game.clearHighTexts();
                            this.game.leaveLevel(true);
                        }
                    } else if (this.game.tilesetId != 186) {
                        this.game.nodeStack.removeAllElements();
                        this.game.leaveLevel(false);
                        this.game.tilesetId = 186;
                        this.game.tileMapId = 81;
                        this.game.currentNode = null;
                        this.game.releaseResources();
                        this.game.clearHighTexts();
                        this.game.loadChapters();
                        this.game.entryMode = 2;
                        this.game.entryTargetId = 0;
                        this.game.startGame();
                        this.game.loadSprites();
                        this.game.loadGame();
                    } else {
                        this.game.clearHighTexts();
                        this.game.leaveLevel(true);
                    }
                    // If the location has path links, the player is placed at the entity named by
                    // the first link's third field, whose absolute value minus one is the entity
                    // index.
                    ItemGroup place = this.game.findLocationById(location);
                    this.game.turnedBack = false;
                    if (place.pathLinks.size() > 0) {
                        short[] link = (short[]) place.pathLinks.elementAt(0);
                        place = (ItemGroup) this.game.entities.elementAt(Math.abs(link[2]) - 1);
                    }
                    this.game.playerSim.walker.moveWithSpeed(place.x, place.y, 2, 0);
                    this.game.standingStill = true;
                    this.game.currentNode = place;
                    this.game.computePaths();
                    // The camera centres on the player, clamped to the map. Example: player x 300
                    // and `maxScrollX` 400 give `mapScrollX` 212; player x 40 gives 0.
                    this.game.mapScrollX = Math.min(Math.max((this.game.playerSim.walker.posX >> 8) - 88, 0), this.game.maxScrollX);
                    this.game.mapScrollY = Math.min(Math.max((this.game.playerSim.walker.posY >> 8) - 138, 0), this.game.maxScrollY);
                    this.game.cameraPos.posX = this.game.mapScrollX << 8;
                    this.game.cameraPos.posY = this.game.mapScrollY << 8;
                    // Clears the pending action key, then redraws the map into the offscreen
                    // buffer so the first frame is already current.
                    this.game.actionKey = 0;
                    this.game.paintMap(this.game.offscreen.getGraphics());
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /** Places the six characters of the current page on screen. */
    private void layoutRosterPage() {
        // Opens in action-menu mode with the first entry chosen. The name bubble image is loaded
        // here.
        this.panelMode = 3;
        this.rosterChoice = 0;
        this.setBackground(82);
        this.bubbleImage = GameCanvas2.loadImage(155);
        for (int i = 0; i < 6; ++i) {
            // Clears the loaded flag on slots 0 to 5 before the page's characters are placed.
            this.game.settings.slots[i].loaded = false;
        }
        for (int i = 0; i < 6; ++i) {
            // Positions on the page: columns at x = 176 * (column + 1) / 4, which is 44, 88 and
            // 132, and two rows spaced evenly below the bubble's height.
            int index = this.cursor * 6 + i;
            CharacterView character = this.game.settings.slots[index];
            int areaHeight = 208 - this.game.footerPanel.glyphHeight - this.bubbleImage.getHeight() - 14;
            int rowIndex = i / 3;
            int x = 176 * (i % 3 + 1) / 4;
            int y = this.bubbleImage.getHeight() + areaHeight * (rowIndex + 1) / 2;
            this.game.drawSplash();
            character.walker.posX = x << 8;
            character.walker.posY = y << 8;
            // The start point is kept equal to the position, so the first slide begins from here.
            character.walker.startX = character.walker.posX;
            character.walker.startY = character.walker.posY;
            // Only active slots get sprites, and they start idle sequence 1.
            if (character.active && !character.loaded) {
                character.loadSprites(this.game);
                character.playSequence(1, -1);
            }
        }
    }

    private void handleRosterKey(int key) {
        long now = System.currentTimeMillis();
        // Action menu: back frees the roster and returns; UP and DOWN cycle the entries with
        // wrap-around.
        if (this.panelMode == 3) {
            switch (key) {
                case -7: {
                    this.releaseRoster();
                    this.setBackground(82);
                    this.popHistory();
                    break;
                }
                case -6:
                case Canvas.FIRE:
                case Canvas.KEY_NUM5: {
                    // New entry: a random character is made, rerolling while its hair style is 3,
                    // and the game starts at screen 2 with `resetReason` 0. When `game.simHeight`
                    // is 0, sprites are loaded and released once first.
                    if (this.rosterChoice == this.newEntryIndex) {
                        this.releaseRoster();
                        this.game.settings.townName = "";
                        this.game.playerSim = this.game.randomSim();
                        while (this.game.playerSim.hairStyle == 3) {
                            this.game.playerSim = this.game.randomSim();
                        }
                        if (this.game.simHeight == 0) {
                            this.game.playerSim.loadSprites(this.game);
                            this.game.playerSim.release();
                        }
                        // store the new character in the first free slot
                        int slot = 0;
                        while (slot < this.game.settings.slots.length) {
                            if (this.game.settings.slots[slot].active) {
                                ++slot;
                                continue;
                            }
                            this.game.settings.slots[slot] = this.game.playerSim;
                            this.game.settings.slots[slot].active = true;
                            this.game.playerSim.label = this.game.texts[45];
                            this.game.settings.save();
                            break;
                        }
                        this.game.screenState = 2;
                        this.game.resetReason = 0;
                        return;
                    }
                    // Any other action switches to slot picking. `key` is cleared so the same
                    // press is not also handled by the slot picker below.
                    this.panelMode = 0;
                    key = 0;
                    break;
                }
                case Canvas.UP: {
                    --this.rosterChoice;
                    if (this.rosterChoice < 0) {
                        this.rosterChoice = this.menuEntries.size() - 1;
                    }
                    break;
                }
                case Canvas.DOWN: {
                    ++this.rosterChoice;
                    this.rosterChoice %= this.menuEntries.size();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (this.panelMode != 1 && this.panelMode != 2) {
            if (this.panelMode == 0) {
                // Animates the page. The selected character plays sequence 9, and others go back
                // to idle once their sequence 9 has wrapped.
                for (int i = 0; i < 6; ++i) {
                    CharacterView character = this.game.settings.slots[i];
                    character.update(now);
                    if (character.loaded) {
                        int selected = this.cursor * 6 + this.selectRow * 3 + this.selectCol;
                        if (i == selected && character.headSprite.sequence != 9) {
                            character.playSequence(9, -1);
                        }
                        if (i != selected && character.headSprite.sequence == 9 && character.headSprite.wrapped) {
                            character.playSequence(1, -1);
                        }
                    }
                }
                boolean slide = false;
                switch (key) {
                    case -7: {
                        // Back goes to the previous page, or on the first page returns to the
                        // action menu.
                        if (this.cursor > 0) {
                            this.targetPage = this.cursor - 1;
                            slide = true;
                            this.slideDirection = 0;
                            break;
                        }
                        this.openRoster(true);
                        break;
                    }
                    case -6:
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5: {
                        // FIRE on a slot runs the chosen action. Play an active slot:
                        // `resetReason` is 0 when the new-game row led here, else 1. Delete an
                        // active slot: it is reset but keeps its walker object, so it stays where
                        // it is drawn.
                        if (this.selectRow >= 0) {
                            int index = this.cursor * 6 + this.selectCol + this.selectRow * 3;
                            this.editedCharacter = this.game.settings.slots[index];
                            if (this.rosterChoice == this.playEntryIndex && this.editedCharacter.active) {
                                this.releaseRoster();
                                this.game.playerSim = this.editedCharacter;
                                this.game.screenState = 2;
                                if (this.lastSelection == this.newGameOption) {
                                    this.game.resetReason = 0;
                                    break;
                                }
                                this.game.resetReason = 1;
                                break;
                            }
                            if (this.rosterChoice == this.deleteEntryIndex && this.editedCharacter.active) {
                                Scroller position = this.game.settings.slots[index].walker;
                                this.game.settings.slots[index].reset();
                                this.game.settings.slots[index].walker = position;
                                this.game.settings.save();
                                break;
                            }
                            // Edit: the look is saved for cancelling, and the editor opens at area
                            // 0 with `pendingCommit` set so it returns here.
                            if (this.rosterChoice == this.editEntryIndex) {
                                this.state = 6;
                                this.subState = -1;
                                this.screenId = 16;
                                this.saveLookState();
                                this.pendingCommit = true;
                                this.releaseRoster();
                                this.loadCharacterSprites();
                                this.selectEditorArea(0, false);
                            }
                            break;
                        }
                        // Without a slot focused, FIRE slides toward `targetPage`.
                        if (this.targetPage > this.cursor) {
                            slide = true;
                            this.slideDirection = 1;
                            break;
                        }
                        if (this.targetPage < this.cursor) {
                            slide = true;
                            this.slideDirection = 0;
                        }
                        break;
                    }
                    case Canvas.UP:
                    case Canvas.KEY_NUM2: {
                        if (this.selectRow > 0 && this.selectRow > -1) {
                            this.targetPage = this.cursor;
                            --this.selectRow;
                        }
                        break;
                    }
                    case Canvas.LEFT:
                    case Canvas.KEY_NUM4: {
                        // LEFT past the first column slides to the previous page when there is
                        // one.
                        if (this.selectRow >= 0 && --this.selectCol < 0) {
                            this.selectCol = 0;
                            if (this.cursor > 0) {
                                this.targetPage = this.cursor - 1;
                                slide = true;
                                this.slideDirection = 0;
                            }
                            break;
                        }
                        if (this.selectRow < 0 && this.targetPage > 0) {
                            --this.targetPage;
                        }
                        break;
                    }
                    case Canvas.RIGHT:
                    case Canvas.KEY_NUM6: {
                        if (this.selectRow >= 0 && ++this.selectCol >= 3) {
                            this.selectCol = 2;
                            if (this.cursor < 0) {
                                this.targetPage = this.cursor + 1;
                                slide = true;
                                this.slideDirection = 1;
                            }
                            break;
                        }
                        if (this.selectRow < 0 && this.targetPage < 0) {
                            ++this.targetPage;
                        }
                        break;
                    }
                    case Canvas.DOWN:
                    case Canvas.KEY_NUM8: {
                        if (this.selectRow < 1) {
                            ++this.selectRow;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Starting a slide: each loaded active character on this page walks off screen,
                // out to the left for direction 1 and to the right otherwise, with a matching walk
                // sequence.
                if (slide) {
                    this.panelMode = 2;
                    for (int i = 0; i < 6; ++i) {
                        int index = this.cursor * 6 + i;
                        CharacterView character = this.game.settings.slots[index];
                        if (character.active && character.loaded) {
                            if (this.slideDirection == 1) {
                                character.walker.moveWithSpeed(-character.headSprite.width, character.walker.posY >> 8, 0, 1000);
                                character.playSequence(6, -1);
                            } else {
                                character.walker.moveWithSpeed(176 + character.headSprite.width, character.walker.posY >> 8, 0, 1000);
                                character.playSequence(4, -1);
                            }
                        }
                    }
                }
            }
        } else {
            // Sliding modes wait until no loaded character is still moving. Characters that have
            // stopped return to idle sequence 1.
            boolean moving = false;
            for (int i = 0; i < 6; ++i) {
                CharacterView character = this.game.settings.slots[i];
                character.update(now);
                if (character.loaded) {
                    if (character.walker.moving) {
                        moving = true;
                    } else if (character.headSprite.sequence != 1) {
                        character.playSequence(1, -1);
                    }
                }
            }
            if (!moving) {
                if (this.panelMode == 1) {
                    this.panelMode = 0;
                } else if (this.panelMode == 2) {
                    // the old page has left the screen; bring in the new one
                    this.cursor = this.targetPage;
                    // The old page's sprites are released and collected before the new page loads,
                    // so both pages are never held at once.
                    for (int i = 0; i < 6; ++i) {
                        this.game.settings.slots[i].release();
                    }
                    System.gc();
                    for (int i = 0; i < 6; ++i) {
                        int index = this.cursor * 6 + i;
                        CharacterView character = this.game.settings.slots[index];
                        int areaHeight = 208 - this.rosterHeader.glyphHeight - this.game.footerPanel.glyphHeight - this.bubbleImage.getHeight();
                        int rowIndex = i / 3;
                        int x = 176 * (i % 3 + 1) / 4;
                        int y = this.rosterHeader.glyphHeight + this.bubbleImage.getHeight() + areaHeight * (rowIndex + 1) / 2;
                        character.walker.posX = x << 8;
                        character.walker.posY = y << 8;
                        if (character.active && !character.loaded) {
                            this.game.drawSplash();
                            character.loadSprites(this.game);
                            if (this.slideDirection == 1) {
                                // New characters start one screen width beyond their place, on the
                                // side opposite the old page's exit, and walk in.
                                character.walker.posX = 176 + x << 8;
                                character.playSequence(6, -1);
                            } else {
                                character.walker.posX = -(176 - x << 8);
                                character.playSequence(4, -1);
                            }
                            character.walker.moveWithSpeed(x, y, 0, 1000);
                        }
                    }
                    // Mode 1 waits for the walk-in and then hands back to slot picking.
                    this.panelMode = 1;
                }
            }
        }
        this.updateRosterSoftKeys();
    }

    private void updateRosterSoftKeys() {
        // Both soft keys start hidden, as they stay during slides (modes 1 and 2).
        this.game.leftSoftKey = -1;
        this.game.rightSoftKey = -1;
        switch (this.panelMode) {
            case 0: {
                // While picking, confirm shows only when it would act: a page change is pending,
                // Edit is chosen, or the focused slot is in use. Back always shows.
                if (this.selectRow < 0) {
                    if (this.cursor != this.targetPage) {
                        this.game.leftSoftKey = 0;
                    }
                } else if (this.rosterChoice == this.editEntryIndex) {
                    this.game.leftSoftKey = 0;
                } else {
                    int index = this.cursor * 6 + this.selectCol + this.selectRow * 3;
                    if (this.game.settings.slots[index].active) {
                        this.game.leftSoftKey = 0;
                    }
                }
                this.game.rightSoftKey = 2;
                break;
            }
            case 3: {
                this.game.leftSoftKey = 0;
                this.game.rightSoftKey = 2;
                return;
            }
            default: {
                break;
            }
        }
    }

    private void buildRosterMenu() {
        // Counts slots in use to decide which actions make sense.
        int created = 0;
        for (int i = 0; i < this.game.settings.slots.length; ++i) {
            if (this.game.settings.slots[i].active) {
                ++created;
            }
        }
        this.deleteEntryIndex = -1;
        this.newEntryIndex = -1;
        this.editEntryIndex = -1;
        this.playEntryIndex = -1;
        this.menuEntries = new Vector();
        int index = 0;
        // Play (text 110) is offered when any slot is in use, unless the roster row led here. New
        // (109) is offered only from the new-game row, which also clears the town. Edit (111) is
        // always offered, and Delete (112) when any slot is in use. Example: new game with two
        // slots in use gives Play, New, Edit, Delete at 0 to 3.
        if (created > 0 && this.lastSelection != this.rosterOption) {
            this.menuEntries.addElement(new Integer(110));
            this.playEntryIndex = 0;
            ++index;
        }
        if (this.lastSelection == this.newGameOption) {
            this.game.settings.townName = "";
            this.menuEntries.addElement(new Integer(109));
            this.newEntryIndex = index;
            ++index;
        }
        this.editEntryIndex = index;
        this.menuEntries.addElement(new Integer(111));
        ++index;
        if (created > 0) {
            this.deleteEntryIndex = index;
            this.menuEntries.addElement(new Integer(112));
        }
        this.maxTextWidth = 0;
        for (int i = 0; i < this.menuEntries.size(); ++i) {
            this.maxTextWidth = Math.max(this.font.measureLineWidth(this.game.texts[((Integer) this.menuEntries.elementAt(i)).intValue()].toCharArray(), 0), this.maxTextWidth);
        }
    }

    private void drawRoster(Graphics g) {
        // Focused slot position on the page, row * 3 + column.
        int selected = this.selectRow * 3 + this.selectCol;
        for (int i = 0; i < 6; ++i) {
            CharacterView character = this.game.settings.slots[this.cursor * 6 + i];
            // Each slot gets a stand, highlighted only for the focused slot while picking.
            boolean highlighted = i == selected && this.selectRow >= 0 && this.panelMode == 0;
            int topColor = highlighted ? 15785472 : 1008919;
            int sideColor = highlighted ? 9013375 : 83207;
            MenuScreen.drawCylinder(g, character.walker.posX >> 8, (character.walker.posY >> 8) - 7, 40, 8, 6, topColor, sideColor);
            character.paint(g, character.walker.posX >> 8, character.walker.posY >> 8, Graphics.BOTTOM | Graphics.HCENTER);
            if (character.loaded && i == selected) {
                // name bubble assembled from quarter-width slices of the bubble image
                int tile = this.bubbleImage.getWidth() >> 2;
                int nameWidth = this.game.smallFont.measureWidth(character.label.toCharArray(), 0);
                int left = (character.walker.posX >> 8) - (nameWidth >> 1) - tile;
                int top = (character.walker.posY >> 8) - character.headSprite.height;
                g.setClip(left, 0, tile, 208);
                g.drawImage(this.bubbleImage, left, top, Graphics.VCENTER | Graphics.LEFT);
                for (int x = left + tile; x <= (character.walker.posX >> 8) + (nameWidth >> 1); x += tile) {
                    g.setClip(x, 0, tile, 208);
                    g.drawImage(this.bubbleImage, x - tile, top, Graphics.VCENTER | Graphics.LEFT);
                }
                int right = (character.walker.posX >> 8) + (nameWidth >> 1);
                g.setClip(right, 0, tile, 208);
                g.drawImage(this.bubbleImage, right - tile * 3, top, Graphics.VCENTER | Graphics.LEFT);
                int tail = (character.walker.posX >> 8) - (tile >> 1);
                g.setClip(tail, 0, tile, 208);
                g.drawImage(this.bubbleImage, tail - (tile << 1), top, Graphics.VCENTER | Graphics.LEFT);
                g.setClip(0, 0, 176, 208);
                int offset = 0;
                // Small fonts get 2 px extra downward offset inside the bubble.
                if (this.game.smallFont.fontHeight < 20) {
                    offset = 2;
                }
                this.game.smallFont.drawText(g, character.label, character.walker.posX >> 8, top - (this.bubbleImage.getHeight() >> 1) + offset, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (this.panelMode == 3) {
            // Action menu panel centred on screen, with the chosen entry drawn in `selectedFont`
            // on a highlight bar.
            int height = this.menuEntries.size() * this.font.fontHeight;
            int y = 104 - (height >> 1);
            this.drawAnimatedPanel(g, y, height + 10 + 4);
            for (int i = 0; i < this.menuEntries.size(); ++i) {
                TextRenderer f = this.font;
                if (i == this.rosterChoice) {
                    f = this.selectedFont;
                    g.setColor(Updatable.colors[1]);
                    g.fillRect(0, y, 176, this.font.fontHeight + this.font.fontHeight >> 1);
                }
                f.drawText(g, this.game.texts[((Integer) this.menuEntries.elementAt(i)).intValue()], 88, y, Graphics.TOP | Graphics.HCENTER);
                y += this.font.fontHeight;
            }
        }
    }

    private void releaseRoster() {
        // Releases slots 0 to 5 and requests collection, so the next screen has the memory.
        this.rosterHeader = null;
        this.bubbleImage = null;
        for (int i = 0; i < 6; ++i) {
            this.game.settings.slots[i].release();
        }
        System.gc();
    }

    private void drawStats(Graphics g) {
        g.setClip(0, 0, 176, 208);
        // Town name box on top; the name scrolls if it is wider than 162 px.
        int boxHeight = this.font.lineHeight + 10;
        int statsHeight = this.font.lineHeight * 6 + 12 + 4 + 10;
        int line = this.font.lineHeight;
        int top = 0;
        MenuScreen.drawFrame(g, 0, top, 176, boxHeight);
        this.font.prepareScroll(this.game.settings.townName, 162);
        g.setClip(7, top + 5, 162, boxHeight - 10);
        this.font.drawScrolling(g, this.game.settings.townName, 88, top + 5, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, 176, 208);
        int y = top + (boxHeight + 2);
        // Progress box with six lines: a heading, four counts and a total percentage.
        MenuScreen.drawFrame(g, 0, y, 176, statsHeight);
        y += 7;
        this.font.drawText(g, this.game.texts[139], 88, y, Graphics.TOP | Graphics.HCENTER);
        y += line + 4;
        this.font.drawText(g, this.game.texts[138], 9, y, Graphics.TOP | Graphics.LEFT);
        this.font.drawText(g, this.game.tasksDone + "/" + this.game.taskTotal, 167, y, Graphics.TOP | Graphics.RIGHT);
        y += line;
        this.font.drawText(g, this.game.texts[141], 9, y, Graphics.TOP | Graphics.LEFT);
        this.font.drawText(g, this.game.friendCount + "/" + 11, 167, y, Graphics.TOP | Graphics.RIGHT);
        y += line;
        this.font.drawText(g, this.game.texts[136], 9, y, Graphics.TOP | Graphics.LEFT);
        this.font.drawText(g, this.game.fishKinds + "/" + 10, 167, y, Graphics.TOP | Graphics.RIGHT);
        y += line;
        this.editedCharacter.paint(g, 88, y + 8, Graphics.BOTTOM | Graphics.HCENTER);
        this.font.drawText(g, this.game.texts[137], 9, y, Graphics.TOP | Graphics.LEFT);
        this.font.drawText(g, this.game.earnedMedals + "/" + 5, 167, y, Graphics.TOP | Graphics.RIGHT);
        y += line + 4;
        // The total is the share of all four counts against their maxima: `taskTotal`, 11, 10 and
        // 5. Example: `taskTotal` 20 with counts 10, 5, 4 and 2 gives 21 * 100 / 46 = 45,
        // truncated.
        int percent = (this.game.tasksDone + this.game.friendCount + this.game.fishKinds + this.game.earnedMedals) * 100 / (this.game.taskTotal + 11 + 10 + 5);
        this.font.drawText(g, this.game.texts[140] + percent + "/100%", 88, y, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawTabScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        this.drawTabBar(g);
        this.drawTabFrame(g);
        switch (this.tab) {
            case 0: {
                this.drawMapScreen(g);
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                // List tabs first count their rows: tab 1 uses `tab1ItemCount`, tab 3 uses
                // `tab3ItemCount`, tab 4 counts visible scripts with a note, and tab 2 counts met,
                // unhidden chapters with a friend slot.
                int count = 0;
                if (this.tab == 1) {
                    count = this.tab1ItemCount;
                } else if (this.tab == 3) {
                    count = this.tab3ItemCount;
                } else if (this.tab == 4) {
                    for (int i = 0; i < this.game.activeScripts.size(); ++i) {
                        int id = ((Integer) this.game.activeScripts.elementAt(i)).intValue();
                        if (this.game.scripts[id].noteText > -1 && this.game.scripts[id].visible) {
                            ++count;
                        }
                    }
                } else if (this.tab == 2) {
                    for (int i = 0; i < this.game.chapters.length; ++i) {
                        if (!this.game.chapters[i].isHidden && this.game.chapters[i].talkedTo && LevelTables.friendSlots[i] >= 0) {
                            ++count;
                        }
                    }
                }
                this.visibleCount = count;
                // Rows are 42 px and scrolled by whole rows. The text centre sits 22 px below the
                // row top, and the separator 20 px below that.
                int listHeight = count * 42;
                int top = 31 - 42 * this.scrollPos;
                int y = top + 20 + 2;
                int viewHeight = this.listBottom - 31;
                this.drawScrollbar(g, 154, 31, viewHeight);
                g.setClip(2, 31, 152, viewHeight);
                int drawn = 0;
                int index = 0;
                // Walks the source index until `count` rows are drawn, skipping entries that do
                // not qualify on tabs 1, 2 and 4.
                while (drawn < count) {
                    g.setColor(16754085);
                    g.drawLine(15, top, 15, top + listHeight);
                    g.setColor(9756415);
                    g.drawLine(12, y + 20, 164, y + 20);
                    if (this.tab == 1) {
                        // Tab 1 lists counters from index 12 up with a positive amount and a
                        // mapped item slot. Slot 11 is shown as slot 50, with its amount taken
                        // from `itemRecipes`.
                        if (index < this.game.counters.length && this.game.counters[index] > 0 && index >= 12) {
                            int slot = index - 12;
                            int amount = this.game.counters[index];
                            if (LevelTables.itemSlots[slot] != -1) {
                                if (slot == 11) {
                                    slot = 50;
                                    amount = this.game.itemRecipes[11][0][1];
                                }
                                int textSlot = LevelTables.itemSlots[slot];
                                this.game.labelFont.drawChars(g, this.game.labelFont.wrap(this.game.texts[this.game.itemTextIds[textSlot]], 116), 18, y, Graphics.VCENTER | Graphics.LEFT);
                                this.game.labelFont.drawText(g, " x" + Integer.toString(amount), 154, y, Graphics.VCENTER | Graphics.RIGHT);
                                y += 42;
                                ++drawn;
                            }
                        }
                    } else if (this.tab == 2) {
                        // Tab 2 shows each friend's name and bond bar. The clip is set again after
                        // the bar is drawn.
                        if (!this.game.chapters[index].isHidden && this.game.chapters[index].talkedTo && LevelTables.friendSlots[index] >= 0) {
                            this.game.labelFont.drawText(g, this.game.texts[this.game.chapters[index].nameText], 18, y, Graphics.VCENTER | Graphics.LEFT);
                            this.drawProgress(g, index, y);
                            g.setClip(2, 31, 152, this.listBottom - 31);
                            y += 42;
                            ++drawn;
                        }
                    } else if (this.tab == 4) {
                        int id = ((Integer) this.game.activeScripts.elementAt(index)).intValue();
                        if (this.game.scripts[id].noteText > -1 && this.game.scripts[id].visible) {
                            this.game.labelFont.drawChars(g, this.game.smallFont.wrap(this.game.texts[this.game.scripts[id].noteText], 136), 18, y, Graphics.VCENTER | Graphics.LEFT);
                            ++drawn;
                            y += 42;
                        }
                    } else {
                        // Tab 3 lists each `texts[79 + index]` entry. Record values appear only
                        // when `fishRecords[index][0]` is positive, stacked to the right.
                        this.game.labelFont.drawChars(g, this.game.labelFont.wrap(this.game.texts[79 + index], 44), 18, y, Graphics.VCENTER | Graphics.LEFT);
                        if (this.game.settings.fishRecords[index][0] > 0) {
                            this.game.labelFont.drawText(g, "x" + Integer.toString(this.game.settings.fishRecords[index][1]), 154, y, Graphics.BOTTOM | Graphics.RIGHT);
                            this.game.labelFont.drawText(g, Integer.toString(this.game.settings.fishRecords[index][0]) + this.game.texts[93], 154, y, Graphics.TOP | Graphics.RIGHT);
                        }
                        ++drawn;
                        y += 42;
                    }
                    ++index;
                }
                break;
            }
            default: {
                break;
            }
        }
        // A popup box sits just above the footer, over everything else.
        if (this.popupIndex >= 0) {
            g.setClip(0, 0, 176, 208);
            char[] lines = this.game.smallFont.wrap(this.game.texts[this.popupIndex], 143);
            int height = this.game.smallFont.measureHeight(lines) + 10 + 4;
            MenuScreen.drawFrame(g, 11, 208 - this.game.footerPanel.glyphHeight - height, 154, height);
            this.game.smallFont.drawChars(g, lines, 88, 208 - this.game.footerPanel.glyphHeight - (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private void drawTabFrame(Graphics g) {
        // Panel behind the tabs, with a white list area above the footer.
        g.setColor(14006670);
        g.fillRoundRect(0, 20, 176, 188, 10, 10);
        g.setColor(16777215);
        g.fillRect(12, 31, 152, 177 - this.game.footerPanel.glyphHeight);
    }

    private void drawTabBar(Graphics g) {
        // Tabs are the sheet glyph width plus 4, spaced 4 px apart. Tab 4 is skipped unless
        // `bonusEnabled`, and the active tab gets a base strip and dark edges so it joins the
        // panel.
        int tabWidth = this.tabBar.glyphWidth + 4;
        int x = 88 - (5 * tabWidth + 16 >> 1);
        for (int t = 0; t < 5; ++t) {
            if (t != 4 || this.game.bonusEnabled) {
                g.setClip(x, 0, tabWidth + 4, 20);
                g.setColor(t == this.tab ? 14006670 : 8743230);
                g.fillRoundRect(x + 2, 2, tabWidth, 20, 6, 6);
                if (t == this.tab) {
                    g.fillRect(x, 14, tabWidth + 4, 6);
                    g.setColor(0);
                    g.fillRoundRect(x, 0, 2, 20, 10, 10);
                    g.fillRoundRect(x + 2 + tabWidth, 0, 2, 20, 10, 10);
                    g.setClip(0, 0, 176, 208);
                }
                this.tabBar.draw(g, x + 2 + (tabWidth >> 1), 4, t, 0, Graphics.TOP | Graphics.HCENTER);
                x += tabWidth + 4;
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    private void drawProgress(Graphics g, int task, int y) {
        // Four nested rounded rectangles frame the bar.
        g.setColor(13484544);
        g.fillRoundRect(90, y - 9 + 0, 64, 18, 10, 10);
        g.setColor(15594758);
        g.fillRoundRect(91, y - 9 + 1, 62, 16, 10, 10);
        g.setColor(13484544);
        g.fillRoundRect(92, y - 9 + 2, 60, 14, 10, 10);
        g.setColor(5378064);
        g.fillRoundRect(93, y - 9 + 3, 58, 12, 10, 10);
        if (this.game.chapters[task].friendshipLevel > 0) {
            g.setColor(16720690);
            // Fill width is 19 px per level plus 1, capped at level 3. Example: levels 1, 2 and 3
            // give 20, 39 and 58 px, and 58 fills the inner track.
            int barWidth = Math.min(3, this.game.chapters[task].friendshipLevel) * 19 + 1;
            g.fillRoundRect(93, y - 9 + 3, barWidth, 12, 10, 10);
            g.setColor(16676736);
            g.fillRoundRect(95, y - 9 + 3 + 2, barWidth - 4, 3, 10, 10);
        }
    }

    private void drawScrollbar(Graphics g, int x, int y, int height) {
        // Drawn only when rows are hidden. The track between the arrows has one step per scroll
        // position, and the remaining slack is split above and below. Example: 150 px, 8 px arrows
        // and 4 hidden rows give 130 / 5 = 26 px steps with no slack.
        int hidden = this.visibleCount - this.visibleRows;
        if (hidden > 0) {
            int trackSpace = height - 4 - (this.scrollArrow.glyphHeight << 1);
            int step = trackSpace / (hidden + 1);
            int slack = trackSpace - step * (hidden + 1);
            int trackHeight = trackSpace - slack;
            int trackY = y + 2 + this.scrollArrow.glyphHeight + (slack >> 1);
            int left = x + 2;
            g.setColor(11184810);
            g.fillRect(left + (this.scrollArrow.glyphWidth >> 1) - 1, trackY, 2, trackHeight);
            g.setColor(15594758);
            // The thumb is one step tall and sits at `scrollPos` steps down the track.
            g.fillRect(left + (this.scrollArrow.glyphWidth >> 1) - 4, trackY + step * this.scrollPos, 8, step);
            g.setColor(0);
            g.drawRect(left + (this.scrollArrow.glyphWidth >> 1) - 4, trackY + step * this.scrollPos, 7, step - 1);
            if (this.highlightDeadline > System.currentTimeMillis() && this.pressedArrow == 2) {
                this.scrollArrow.draw(g, left, trackY, 0, 1, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                this.scrollArrow.draw(g, left, trackY, 0, 0, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (this.highlightDeadline > System.currentTimeMillis() && this.pressedArrow == 4) {
                this.scrollArrow.draw(g, left, trackY + trackHeight, 1, 1, Graphics.TOP | Graphics.LEFT);
                return;
            }
            this.scrollArrow.draw(g, left, trackY + trackHeight, 1, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void saveLookState() {
        // Snapshot for cancelling the editor; `restoreLookState` writes the same fields back.
        this.savedHead = this.editedCharacter.variant;
        this.savedBody = this.editedCharacter.torsoColor;
        this.savedLegs = this.editedCharacter.legColor;
        this.savedHair = this.editedCharacter.hairColor;
        this.savedPart = this.editedCharacter.accessoryColor;
        this.savedHairStyle = this.editedCharacter.hairStyle;
        this.savedGrip = this.editedCharacter.accessoryStyle;
        this.savedBodyStyle = this.editedCharacter.torsoStyle;
        this.savedLegStyle = this.editedCharacter.legStyle;
        this.savedCompact = this.editedCharacter.compact;
        this.savedName = this.editedCharacter.label;
    }

    private void restoreLookState() {
        this.editedCharacter.variant = this.savedHead;
        this.editedCharacter.torsoColor = this.savedBody;
        this.editedCharacter.legColor = this.savedLegs;
        this.editedCharacter.hairColor = this.savedHair;
        this.editedCharacter.accessoryColor = this.savedPart;
        this.editedCharacter.hairStyle = this.savedHairStyle;
        this.editedCharacter.accessoryStyle = this.savedGrip;
        this.editedCharacter.torsoStyle = this.savedBodyStyle;
        this.editedCharacter.legStyle = this.savedLegStyle;
        this.editedCharacter.compact = this.savedCompact;
        this.editedCharacter.label = this.savedName;
    }

    private void handleTabScreen(int key) {
        long now = System.currentTimeMillis();
        // Each call resets the soft keys to back only and recomputes the list bottom from the
        // footer.
        this.game.leftSoftKey = -1;
        this.game.rightSoftKey = 2;
        this.listBottom = 208 - this.game.footerPanel.glyphHeight;
        // LEFT and RIGHT switch tabs unless the map is shown alone or a popup is open. Each switch
        // resets scrolling, and RIGHT from tab 3 stops unless `bonusEnabled`.
        if ((this.tab != 0 || !this.mapOnly) && this.popupIndex == -1) {
            switch (key) {
                case Canvas.LEFT: {
                    this.tab = Math.max(0, this.tab - 1);
                    this.visibleCount = 0;
                    this.scrollPos = 0;
                    break;
                }
                case Canvas.RIGHT: {
                    if (!this.game.bonusEnabled && this.tab == 3) {
                        return;
                    }
                    this.tab = Math.min(4, this.tab + 1);
                    this.visibleCount = 0;
                    this.scrollPos = 0;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // The map tab takes all its keys in `handleMapKey`.
        if (this.tab == 0) {
            this.handleMapKey(key);
            return;
        }
        // held up/down keys scroll the list
        if ((this.game.heldKeys & 2) != 0 && this.scrollPos > 0 && now > this.scrollDeadline) {
            --this.scrollPos;
            this.scrollDeadline = now + 500L;
            this.pressedArrow = 2;
            this.highlightDeadline = now + 300L;
        }
        // Rows that fit, one less than whole 42 px rows above the footer; scrolling down stops
        // when the last row is visible.
        this.visibleRows = this.listBottom / 42 - 1;
        if ((this.game.heldKeys & 4) != 0 && this.scrollPos < this.visibleCount - this.visibleRows && now > this.scrollDeadline) {
            ++this.scrollPos;
            this.scrollDeadline = now + 500L;
            this.pressedArrow = 4;
            this.highlightDeadline = now + 300L;
        }
        // Back, or FIRE while a popup is open, closes the popup and returns to game screen 2.
        if (key == -7 || this.popupIndex >= 0 && this.game.actionKey == Canvas.FIRE) {
            this.popupIndex = -1;
            this.game.leftSoftKey = 5;
            this.game.rightSoftKey = 6;
            this.game.screenState = 2;
            this.game.resetReason = 3;
            this.game.leaveLevel(true);
        }
    }

    private void drawMapScreen(Graphics g) {
        // Picks the `glyphData` column for the player marker: 0 for tileset 48, 1 for 186. The
        // marker is drawn only on those tilesets.
        int mapIndex = -1;
        if (this.game.tilesetId == 48) {
            mapIndex = 0;
        } else if (this.game.tilesetId == 186) {
            mapIndex = 1;
        }
        // Every column of the map sheet is drawn stacked at the centre.
        for (int i = 0; i < this.mapBase.columns; ++i) {
            this.mapBase.draw(g, 88, 104, i, 0, Graphics.VCENTER | Graphics.HCENTER);
        }
        int textWidth = this.game.smallFont.measureText(this.game.settings.townName);
        int x = 88 - (textWidth >> 1);
        int anchor = Graphics.VCENTER | Graphics.LEFT;
        // The town name is centred under the map. If it would run into the footer glyph, it is
        // right-aligned at the footer's left edge instead.
        if (x + textWidth > 176 - this.game.footerPanel.glyphWidth) {
            x = 176 - this.game.footerPanel.glyphWidth;
            anchor = Graphics.VCENTER | Graphics.RIGHT;
        }
        this.game.smallFont.drawText(g, this.game.settings.townName, x, 208 - (this.game.footerPanel.glyphHeight >> 1), anchor);
        // Task markers are drawn for unhidden chapters, with sequence 1 marking the selected one.
        for (int i = 0; i < this.mapMarkers.columns; ++i) {
            if (!this.game.chapters[LevelTables.taskLocations[i] - 1].isHidden) {
                int sequence = 0;
                if (i == this.taskCursor) {
                    sequence = 1;
                }
                this.mapMarkers.draw(g, 88, 104, i, sequence, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        if (this.game.digUnlocked) {
            for (int i = 0; i < this.game.areaDigSpots.size(); ++i) {
                ItemGroup item = (ItemGroup) this.game.areaDigSpots.elementAt(i);
                // A spot counts as visited when `dugSpots` has an entry for 186 at the item's
                // coordinates. Spots of node type 68 are never crossed.
                boolean seen = false;
                for (int j = 0; j < this.game.dugSpots.size(); ++j) {
                    int[] entry = (int[]) this.game.dugSpots.elementAt(j);
                    if (186 == entry[0] && item.x == entry[1] && item.y == entry[2]) {
                        seen = true;
                    }
                }
                if (item.nodeType != 68 && !seen) {
                    // red cross over items not yet visited
                    g.setColor(16711680);
                    // Crosses use the fixed column 1 of `glyphData`, scaling area coordinates by
                    // the drawn span over `areaCols * 8`.
                    int size = this.mapMarkers.glyphData[2][0] >> 1;
                    int mx = this.mapBase.glyphData[5][1] + 88 - (this.mapBase.glyphWidth >> 1) - (size >> 1) + item.x * this.mapBase.glyphData[2][1] / (this.game.areaCols * 8);
                    int my = this.mapBase.glyphData[4][1] + 104 - (this.mapBase.glyphHeight >> 1) - (size >> 1) + item.y * this.mapBase.glyphData[3][1] / (this.game.areaRows * 8);
                    g.drawLine(mx - (size >> 1), my - (size >> 1), mx + (size >> 1), my + (size >> 1));
                    g.drawLine(mx - (size >> 1) - 1, my - (size >> 1), mx + (size >> 1) - 1, my + (size >> 1));
                    g.drawLine(mx - (size >> 1) - 2, my - (size >> 1), mx + (size >> 1) - 2, my + (size >> 1));
                    g.drawLine(mx + (size >> 1), my - (size >> 1), mx - (size >> 1), my + (size >> 1));
                    g.drawLine(mx + (size >> 1) - 1, my - (size >> 1), mx - (size >> 1) - 1, my + (size >> 1));
                    g.drawLine(mx + (size >> 1) - 2, my - (size >> 1), mx - (size >> 1) - 2, my + (size >> 1));
                }
            }
        }
        int markerX = 0;
        int markerY = 0;
        boolean onMap = false;
        if (this.game.tilesetId == 48 || this.game.tilesetId == 186) {
            onMap = true;
            // Marker position = the map's offset from `glyphData` row 5 or 4, plus the player's
            // pixel position times the span in row 2 or 3 over `mapCols * 8` or `mapRows * 8`.
            // Example: offset 10, span 100, 50 columns, player x 200 gives 10 + 200 * 100 / 400 =
            // 60.
            markerX = this.mapBase.glyphData[5][mapIndex] + (this.game.playerSim.walker.posX >> 8) * this.mapBase.glyphData[2][mapIndex] / (this.game.mapCols * 8);
            markerY = this.mapBase.glyphData[4][mapIndex] + (this.game.playerSim.walker.posY >> 8) * this.mapBase.glyphData[3][mapIndex] / (this.game.mapRows * 8);
        }
        if (onMap) {
            this.markerSprite.draw(g, 88 - (this.mapBase.glyphWidth >> 1) + markerX, 104 - (this.mapBase.glyphHeight >> 1) + markerY, this.markerSprite.frame, 0, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** Flat disc with a side band, used as a stand for characters. */
    private static void drawCylinder(Graphics g, int x, int y, int width, int height, int depth, int topColor, int sideColor) {
        // The side band is a rectangle `depth` px tall under the top ellipse, capped by a second
        // ellipse below it.
        int offset = depth - (height >> 1);
        g.setColor(sideColor);
        g.fillArc(x - (width >> 1), y + offset, width, height, 0, 360);
        g.fillRect(x - (width >> 1), y, width, depth);
        g.setColor(topColor);
        g.fillArc(x - (width >> 1), y - (height >> 1), width, height, 0, 360);
    }

    private static void drawRoundButton(Graphics g, int cx, int cy, boolean checked, boolean focused) {
        int outerColor;
        int midColor;
        int innerColor;
        // Focus takes priority over checked, which takes priority over plain. The button is 34 by
        // 20 px centred on `cx`,`cy` with a 1 px shadow.
        if (focused) {
            outerColor = 16776960;
            midColor = 13418496;
            innerColor = 5821918;
        } else if (checked) {
            outerColor = 1285120;
            midColor = 3784202;
            innerColor = 4194118;
        } else {
            outerColor = 52736;
            midColor = 4980561;
            innerColor = 99840;
        }
        int shadowColor = 2781215;
        int left = cx - 17;
        int top = cy - 10;
        g.setColor(shadowColor);
        g.fillRoundRect(left + 1, top + 1, 34, 20, 15, 15);
        g.setColor(midColor);
        g.fillRoundRect(left, top, 34, 20, 15, 15);
        g.setColor(outerColor);
        g.fillRoundRect(left + 1, top + 1, 32, 18, 15, 15);
        g.setColor(innerColor);
        g.fillRoundRect(left + 2, top + 2, 30, 16, 15, 15);
    }

    static {
        MenuScreen.itemCount = 7;
    }
}
