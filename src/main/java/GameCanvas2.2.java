import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends MidiCanvas implements Runnable, Updatable {

    public static int[] crcTable;

    public MIDlet midlet;
    public Display display;
    public Graphics graphics;
    public int screenState;
    public int previousState;
    public int mode;
    public int frameCounter;
    public String[] texts;
    public PrefsStore savedSettings;
    public MenuScreen menu;
    public TextRenderer font;
    public TextRenderer bigFont;
    public Image levelImage;
    public Image buffer;
    public int mapWidth;
    public int mapHeight;
    public int tileCols;
    public int tileRows;
    public int viewLeft;
    public int viewHorizon;
    public int maxPlayerX;
    public int maxPlayerY;
    public int tileWidth;
    public int tileHeight;
    public Scroller originScroller;
    public long lastUpdateTime;
    public int scrollOffsetX;
    public int scrollOffsetY;
    public int statusBarHeight;
    public int stageIndex;
    public int levelStep;
    public int levelStage;
    public ItemGroup audioPlayer;
    public boolean inBattle;
    public int alignPending;
    public Image[] mapPagesB;
    public FontData[] locationData;
    public int bonusPoints;
    public int bonusCount;
    public Vector actionQueue;
    public Progress[] rankings;
    public boolean[] ACTIVE_ITEMS = new boolean[40];
    public boolean forceMovement;
    public BasicTank playerCharacter;
    public long lastFrameTime;
    public GameScreen winScreen;
    public GameScene2 menuDialog;
    public ResourcePanel hudStats;
    public ShopUI storeUI;
    public LevelScene shopScreen;
    public boolean isFirstLaunch;
    public int animationID;
    public int achievementAnimationIdx;
    public int pendingPopupEffect;
    public boolean bonusActive;
    public boolean shouldFadeOut;
    public boolean shouldFadeIn;
    public Image loadingScreenImage;
    public GlyphSheet tileCache;
    public GlyphSheet staticData;
    public int brightness;
    public long splashEndTime;
    public long pauseStartTime;
    public int splashStep;
    public int splashAlpha;
    public int depth;
    public int shopRow;
    public int shopColumn;
    public int lastCharIdx;
    public int audioTrackType;
    public boolean[] achievementTriggered;
    public int glyphPage;
    public int activeWeapon;
    public boolean cheatMode;
    public String selectedLanguage;
    public String customFontUrl;

    // Sets up the screen that is being entered.
    private void enterState(int newState) {
        animationID = 0;

        switch (newState) {
            case 2: {
                if (menu.confirmPending && menu.state == 9) {
                    menu.confirmPending = false;
                    break;
                }
                setPhase(audioTrackType);
            }
            break;

            case 4: {
                if (menu == null) {
                    menu = new MenuScreen(this);

                    drawProgressBar(60);
                    menu.font = new TextRenderer(49, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd0123456789%/'\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f.", 0xffffffff);

                    drawProgressBar(70);

                    menu.initIntro();

                    drawProgressBar(80);

                    if (selectedLanguage == null && customFontUrl == null && (savedSettings.label == null || savedSettings.label.length() == 0)) {
                        menu.openMenu(26, 5, 1, 0);
                        drawProgressBar(100);
                        pendingPopupEffect = -1;
                    } else {

                        achievementAnimationIdx = -1;
                        pendingPopupEffect = -1;
                        menu.state = 8;
                        menu.introPhase = 0;
                        menu.splash.step = 1;
                        drawProgressBar(100);
                    }
                } else {

                    achievementAnimationIdx = menu.savedAnimationIdx;
                    pendingPopupEffect = menu.savedPopupEffect;
                }
            }

            break;
            case 6: {
                buffer = null;
                releaseResources();
                mapPagesB = null;
                System.gc();

                achievementAnimationIdx = -1;
                pendingPopupEffect = 6;

                if (storeUI == null) {

                    if (texts[0] == null) {
                        loadStrings(savedSettings.label);
                    }

                    loadScreenResources(6);
                    storeUI = new ShopUI(this, 1);

                    storeUI.load();
                    storeUI.init();
                }

                storeUI.lastTickTime = -1L;
            }
            break;

            case 9: {
                releaseResources();
                mapPagesB = null;

                achievementAnimationIdx = -1;
                pendingPopupEffect = 6;

                if (winScreen == null) {

                    if (texts[0] == null) {
                        loadStrings(savedSettings.label);
                    }

                    loadScreenResources(9);
                    winScreen = new GameScreen(this);

                    winScreen.init();
                }

                winScreen.lastTickTime = -1L;
            }
            break;

            case 10: {

                achievementAnimationIdx = -1;
                pendingPopupEffect = 6;

                if (hudStats == null) {
                    releaseResources();
                    mapPagesB = null;

                    if (texts[0] == null) {
                        loadStrings(savedSettings.label);
                    }

                    loadScreenResources(10);
                    hudStats = new ResourcePanel(this);

                    hudStats.load();
                    hudStats.init();
                }

                hudStats.lastTickTime = -1L;
            }
            break;

            case 8: {
                releaseResources();
                mapPagesB = null;

                achievementAnimationIdx = -1;
                pendingPopupEffect = 6;

                if (menuDialog == null) {

                    if (texts[0] == null) {
                        loadStrings(savedSettings.label);
                    }

                    loadScreenResources(8);
                    menuDialog = new GameScene2(this, glyphPage);

                    menuDialog.load();
                    menuDialog.init();
                }

                menuDialog.lastTickTime = -1L;
            }
            break;

            case 11: {
                buffer = null;
                releaseResources();
                mapPagesB = null;
                System.gc();

                achievementAnimationIdx = -1;
                pendingPopupEffect = 6;

                if (shopScreen == null) {

                    if (texts[0] == null) {
                        loadStrings(savedSettings.label);
                    }

                    if (isFirstLaunch) {
                        shopScreen = new LevelScene(this, 0, 4);
                    } else if (shopColumn > 0) {
                        shopScreen = new LevelScene(this, 2, shopRow, shopColumn);
                    } else {
                        shopScreen = new LevelScene(this, 1, shopRow);
                    }

                    shopScreen.load();
                    shopScreen.init();
                }

                shopScreen.lastTickTime = -1L;
            }
            break;

            case 14: {
                releaseResources();

                achievementAnimationIdx = -1;
                pendingPopupEffect = -1;
                splashStep = 2;
            }
            break;

            default:
                break;
        }
    }

    // Tears down the screen that is being left and applies its results.
    public final void leaveState(int prevState) {
        switch (prevState) {
            case 2: {
                if (screenState != 4) {
                    forceMovement = false;
                }
            }
            break;

            case 4: {
                frameCounter = mode;

                if (!isFirstLaunch && menu.state != 10 && menu.screenId != 9 && menu.screenId != 8) {
                    stopGame();
                }
            }
            break;

            case 6: {
                stopGame();
                storeUI = null;

                System.gc();

                if (!isFirstLaunch) {
                    leaveLevel(false);
                    clearHighTexts();

                    frameCounter = mode;

                    setPhase(2);

                    audioTrackType = 3;

                    int entityId = -1;

                    for (int ei = 0; ei < actionQueue.size(); ei++) {

                        int eventId = ((Integer) actionQueue.elementAt(ei)).intValue();

                        FontData le = locationData[eventId];

                        if (le.glyphs[le.count].offset == 31 && !cheatMode) {
                            entityId = eventId;
                        }
                    }

                    if (entityId >= 0) {
                        frameCounter = 0;
                        mode = 0;

                        locationData[entityId].count++;

                        while (runScript(entityId)) ;
                    }

                    if (mode != 2) {
                        processPending();
                    }

                    loadLevelStrings(5);
                } else {
                    pressKey(146, true);
                }

                isFirstLaunch = false;
            }
            break;

            case 8: {
                stopGame();
                menuDialog = null;
                System.gc();

                if (!isFirstLaunch) {
                    leaveLevel(false);
                    clearHighTexts();

                    setPhase(2);

                    frameCounter = mode;
                    audioTrackType = 3;

                    for (int ei = 0; ei < actionQueue.size(); ei++) {

                        int eventId = ((Integer) actionQueue.elementAt(ei)).intValue();

                        FontData le = locationData[eventId];

                        if (le.glyphs[le.count].offset == 32) {
                            le.count++;

                            while (runScript(eventId)) ;
                        }
                    }

                    processPending();

                    loadLevelStrings(8);

                    mode = 0;
                    frameCounter = 0;
                } else {
                    pressKey(146, true);
                }

                isFirstLaunch = false;
            }
            break;

            case 9: {
                stopGame();
                int reachedLevel = winScreen.level;
                winScreen = null;

                System.gc();

                if (!isFirstLaunch) {

                    leaveLevel(false);

                    clearHighTexts();

                    frameCounter = mode;

                    setPhase(2);

                    int entityId = -1;

                    for (int ei = 0; ei < actionQueue.size(); ei++) {
                        int eventId = ((Integer) actionQueue.elementAt(ei)).intValue();

                        FontData le = locationData[eventId];
                        if (le.glyphs[le.count].offset == 26 && reachedLevel >= 1 && !cheatMode) {

                            entityId = eventId;
                        }
                    }

                    if (entityId >= 0) {

                        locationData[entityId].count++;

                        mode = 0;

                        while (runScript(entityId)) ;

                        frameCounter = mode;
                    }

                    if (mode != 2) {
                        processPending();
                    }

                    audioTrackType = 3;

                    loadLevelStrings(7);
                } else {

                    pressKey(146, true);
                }

                isFirstLaunch = false;
            }
            break;

            case 10: {
                stopGame();
                boolean passed = hudStats.score >= GameData.requirements[3][0] && !cheatMode;
                hudStats = null;

                System.gc();

                if (!isFirstLaunch) {

                    leaveLevel(false);
                    clearHighTexts();

                    statusBarHeight = 48;

                    setPhase(2);

                    mode = 0;
                    frameCounter = mode;

                    audioTrackType = 3;

                    int entityId = -1;

                    for (int ei = 0; ei < actionQueue.size(); ei++) {
                        int eventId = ((Integer) actionQueue.elementAt(ei)).intValue();

                        FontData le = locationData[eventId];

                        if (le.glyphs[le.count].offset == 37 && passed) {
                            entityId = eventId;
                        }
                    }

                    if (entityId >= 0) {
                        frameCounter = 0;
                        mode = 0;
                        locationData[entityId].count++;
                        while (runScript(entityId)) ;
                    }

                    processPending();

                    loadLevelStrings(12);

                } else {
                    pressKey(146, true);
                }

                isFirstLaunch = false;
            }
            break;

            case 11: {

                stopGame();

                int[] totals = new int[shopScreen.results.length];

                if (!isFirstLaunch) {
                    for (int i = 0; i < shopScreen.results.length; i++)
                        totals[i] += shopScreen.results[i];
                }

                boolean doSuccess = shopScreen.finished && !cheatMode;

                savedSettings.save();
                shopScreen = null;

                System.gc();

                if (!isFirstLaunch) {

                    leaveLevel(false);
                    clearHighTexts();

                    setPhase(2);

                    frameCounter = mode;

                    audioTrackType = 3;

                    computeTotals();
                    applyRequirements();

                    if (shopColumn > 0) {
                        for (int ei = 0; ei < actionQueue.size(); ei++) {
                            FontData le = locationData[((Integer) actionQueue.elementAt(ei)).intValue()];

                            if (le.glyphs[le.count].offset == 10 || le.glyphs[le.count].offset == 30) {

                                mode = 0;

                                if (doSuccess && le.glyphs[le.count].offset == 10) {
                                    ACTIVE_ITEMS[14] = false;
                                    ACTIVE_ITEMS[15] = true;
                                    achievementTriggered[11] = true;
                                    activeWeapon = 104;
                                } else if (doSuccess && le.glyphs[le.count].offset == 30) {
                                    ACTIVE_ITEMS[13] = false;
                                }

                                le.count++;

                                if (doSuccess) {
                                    readPalette(le.glyphs[le.count].durations, le.offset);
                                    le.count++;
                                    depth = ((Integer) actionQueue.elementAt(ei)).intValue();
                                } else {
                                    readPalette(le.glyphs[le.count].frameData[0], le.offset);
                                    le.count--;
                                }
                            }
                        }
                    }

                    frameCounter = mode;

                    updateCamera();
                    paintScreen(buffer.getGraphics());

                    if (mode != 2) {
                        processPending();
                    }

                    loadLevelStrings(4);
                } else {
                    pressKey(146, true);
                }

                isFirstLaunch = false;
            }
            break;

            default:
                break;
        }

        cheatMode = false;
    }

    private void openPauseMenu() {

        if (pauseStartTime == 0L) {
            pauseStartTime = System.currentTimeMillis();
        }

        loadResources();
        menu.openMenu(8, 6, 19, 20);
        screenState = 4;
    }


    private void handleInput(int key, long time) {
        // -7 is the right soft key: it leaves the current screen for the menu
        if (key == -7) {
            if (screenState >= 6 && screenState <= 11) {

                loadResources();
                menu.openMenu(9, 5, 19, 20);
                screenState = 4;
                previousState = screenState;

                return;
            }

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
                storeUI.update(key, time);
                break;

            case 8:
                menuDialog.update(key, animationID, time);
                break;

            case 9:
                winScreen.update(key, time);
                break;

            case 10:
                hudStats.update(key, animationID, time);
                break;

            case 11:
                shopScreen.update(key, animationID, time);
                break;

            case 12:
                if (time > splashEndTime) {

                    brightness = 255;

                    shouldFadeOut = true;
                    originScroller = new Scroller(Math.min(Math.max((playerCharacter.timer.posX >> 8) - 88, 0), maxPlayerX) << 8, Math.min(Math.max((playerCharacter.timer.posY >> 8) - 138, 0), maxPlayerY) << 8);
                    viewLeft = originScroller.posX >> 8;
                    viewHorizon = originScroller.posY >> 8;

                    bonusActive = false;
                    loadingScreenImage = null;
                    tileCache = null;
                    staticData = null;
                    System.gc();

                    int step = locationData[lastCharIdx].count;

                    playerCharacter.release();
                    leaveLevel(false);
                    levelImage = null;

                    releaseResources();

                    clearHighTexts();

                    resetCamera();

                    rankings[0].index++;
                    levelStage = 1;
                    levelStep = 0;

                    startGame();

                    ItemGroup nearest = findLocationById(1);

                    playerCharacter.timer = new Scroller(nearest.x << 8, nearest.y << 8);
                    audioPlayer = nearest;
                    computePaths();

                    locationData[lastCharIdx].count = step;
                    locationData[lastCharIdx].offset = 1;

                    setupPlayer();
                    drawSplash();

                    inBattle = true;
                    alignPending = -1;

                    loadLevelStrings(1);

                    screenState = 2;
                    previousState = 2;
                    audioTrackType = 3;
                    runScript(lastCharIdx);
                    return;
                }
                break;
            case 14:
                splashAlpha = Math.min(splashAlpha + 50, 255);
                screenState = 4;
                menu.openStatsScreen(28);
                break;

            default:
                break;
        }
    }


    private void paintState(Graphics g) {
        switch (screenState) {
            case 2:
                paintScene(g);
                break;

            case 4:
                menu.paint(g);
                break;

            case 6:
                storeUI.render(g);
                break;

            case 8:
                menuDialog.render(g);
                break;

            case 9:
                winScreen.paint(g);
                break;

            case 10:
                hudStats.paint(g);
                break;

            case 11:
                shopScreen.paint(g);
                break;

            case 12:
                g.setColor(0);

                g.fillRect(0, 0, 176, 208);

                font.drawText(g, texts[51], 88, 104, 3);
                break;

            default:
                break;
        }

        if (screenState != 12) {
            drawIndicators(g);
        }

        if (shouldFadeOut && brightness > 0) {

            brightness = Math.max(brightness - 50, 0);

            if (brightness == 0) {
                shouldFadeOut = false;
            }
        } else if (shouldFadeIn && brightness < 255) {

            brightness = Math.min(brightness + 50, 255);

            if (brightness == 255) {

                shouldFadeIn = false;

                if (font == null) {
                    font = new TextRenderer(49, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd0123456789%/'\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f.", 0xffffffff);
                }

                // the splash text stays for three seconds
                screenState = 12;
                splashEndTime = System.currentTimeMillis() + 3000L;
            }
        }
    }

}
