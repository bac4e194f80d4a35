/*
 * Runs one match of a cast-and-reel game. A float is cast from a rod that slides along the bottom
 * of an area 200 pixels taller than the screen, and sprites swim about, bite, get hooked and are
 * reeled in against a line-tension limit. load() must run before reset(), because reset() and
 * spawnTarget() read the images and sheets that load() creates; after that the host calls update()
 * every frame and paint() to draw. The phase number drives both update() and paint(). Positions
 * are fixed-point with 8 fractional bits, and most movement advances only when elapsedTime passes
 * nextTickTime, which update() moves 25 ms ahead at its end.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Manages execution of all steps in a level, from countdown to final score reward message.
 */
public final class LevelScene implements Updatable {
    /**
     * Reference to the engine instance.
     */
    public GameCanvas2 engine;
    /**
     * mode of the current match, identifies available features for gameplay.
     */
    public int mode;
    /**
     * Difficulty level of the match, selects spawn weights and drift direction.
     */
    public int difficulty;
    /**
     * Bonus targets still to be caught in mode 2; the match ends when it reaches zero.
     */
    public int catchesLeft;
    /**
     * Bonus targets to catch in mode 2, as the match began.
     */
    public int catchGoal;
    /**
     * Number of catches per fish kind.
     */
    public int catches[];
    /**
     * Amount of points accumulated during the match.
     */
    public int score;
    /**
     * Milliseconds passed since level commencement.
     */
    public long elapsedTime;
    /**
     * Time of the next fixed-interval game step.
     */
    public long nextTickTime;
    /**
     * Milliseconds passed since countdown ended.
     */
    public long survivalTime;
    /**
     * Timestamp passed to the previous update call.
     */
    public long lastTime;
    /**
     * Charge at which a held target breaks free.
     */
    public int tensionLimit;
    /**
     * Timestamp when current state ends and proceeds to next one.
     */
    public long phaseDeadline;
    /**
     * Set when the match has ended.
     */
    public boolean finished;
    /**
     * Strain accumulated while a target is held.
     */
    public long lineTension;
    /**
     * End of the bite: until then a fish at the float can be hooked, -1 when none.
     */
    public long biteDeadline;
    /**
     * Earliest time for the next enemy spawn.
     */
    public long nextSpawnTime;
    /**
     * Time at which the firing flag toggles while a target is held.
     */
    public long nextSwitchTime;
    /**
     * Position and velocity of the rod along the bottom of the level.
     */
    public Scroller rodPosition;
    /**
     * Reward message for the last caught target.
     */
    public String message;
    /**
     * Height of the wrapped reward message.
     */
    public int messageTextHeight;
    /**
     * Size rolled for the last catch.
     */
    public int lastSize;
    /**
     * Score awarded for the last catch.
     */
    public int lastReward;
    /**
     * Height of the scrolling level.
     */
    public int lakeHeight;
    /**
     * Horizontal drift period in milliseconds, 0 for none.
     */
    public int windX;
    /**
     * Vertical drift period in milliseconds, 0 for none.
     */
    public int windY;
    /**
     * Vertical scroll offset of the level on screen.
     */
    public int scrollY;
    /**
     * Level scene state manager.
     * 0-3: Intro and countdown
     * 4, 11: Scroll of the level to the start position
     * 5: Aiming
     * 6: Oscillating power meter
     * 7: Flight and landing
     * 8: Return to the start position
     * 9: Holding a target
     * 10: Target lost
     * 12: Reward message
     * 13: Time over
     */
    public int phase;
    /**
     * Oscillation value from min (0) to max (1500), sets the launch strength.
     */
    public int meterValue;
    /**
     * Fish kind that spawns only once all other kinds were caught.
     */
    static final int GOLDFISH = 9;
    /**
     * Fish kind used instead of GOLDFISH when it may not spawn.
     */
    static final int FRY = 4;
    /**
     * Fish class that spawns only in the upper half outside mode 2.
     */
    static final int BIG_FISH = 2;
    /**
     * Type ID of the second bonus target.
     */
    static final int BOOT = 11;
    /**
     * Type ID of the first bonus target.
     */
    static final int CHEST = 10;
    /**
     * Entity pool for simple enemies.
     */
    public Vector sprites;
    /**
     * Tiled level background.
     */
    public Image background;
    /**
     * Score panel shown in mode 0.
     */
    public Image hudBadge;
    /**
     * Timer panel shown in mode 0.
     */
    public Image hudCorner;
    /**
     * Jetty drawn at the rod position.
     */
    public Image jetty;
    /**
     * Gauge shown while a target is held.
     */
    public Image depthGauge;
    /**
     * Blinking warning icon next to the player.
     */
    public Image warningIcon;
    /**
     * Marker on the gauge.
     */
    public Image depthPointer;
    /**
     * Font for score and time remaining in HUD.
     */
    public TextRenderer hudFont;
    /**
     * Landing animation.
     */
    public GlyphSheet landingSplash;
    /**
     * Animation shown when a target is lost.
     */
    public GlyphSheet bubble;
    /**
     * Target icons for the reward message.
     */
    public GlyphSheet badgeSprite;
    /**
     * The float, cast and reeled in.
     */
    public GlyphSheet bobber;
    /**
     * Target currently held.
     */
    public GlyphSheet target;
    /**
     * Charge bar shown while a target is held.
     */
    public GlyphSheet progressBar;
    /**
     * Animation drawn next to the jetty.
     */
    public GlyphSheet crosshair;
    /**
     * Sprite for bonus targets.
     */
    public GlyphSheet chestSprite;
    /**
     * Sprite templates for the fish classes.
     */
    public GlyphSheet fishSprites[];
    /**
     * Pseudo random number generator for entity characteristics
     */
    public Random random;
    /**
     * Set while the held target pulls away, toggled at nextSwitchTime.
     */
    public boolean fishPulling;
    /**
     * Direction of meter change. False: backward, true: forward
     */
    public boolean meterRising;

    /**
     * Creates a level with bonus targets.
     *
     * @param engine     Reference to the engine instance.
     * @param mode       Game type identifier.
     * @param difficulty Level of difficulty.
     * @param catchTarget Number of bonus targets to catch.
     */
    public LevelScene(GameCanvas2 engine, int mode, int difficulty, int catchTarget) {
        // catchTarget sets both how many sprites reset() places at the start (3 plus this value)
        // and, in mode 2, how many bonus catches end the match.
        this.engine = engine;
        this.mode = mode;
        this.difficulty = difficulty;
        this.catchesLeft = catchTarget;
        catchGoal = catchTarget;
    }

    /**
     * Creates a level without bonus targets.
     *
     * @param engine     Reference to the engine instance.
     * @param mode       Game type identifier.
     * @param difficulty Level of difficulty.
     */
    public LevelScene(GameCanvas2 engine, int mode, int difficulty) {
        // catchesLeft stays 0 here, so reset() places only 3 sprites and the mode 2 bonus override
        // in spawnTarget never fires, since count < 0 is never true.
        this.engine = engine;
        this.mode = mode;
        this.difficulty = difficulty;
    }

    /**
     * Restore level to default disposable state.
     */
    public final void reset() {
        // Reads bobber and, through spawnTarget, fishSprites, chestSprite, jetty and in mode 0
        // hudBadge, so load() must already have run.
        sprites = new Vector();
        random = new Random(System.currentTimeMillis());
        finished = false;
        elapsedTime = 0;
        survivalTime = 0;
        // -1 makes the first update() skip time accounting, because it only adds elapsed time when
        // lastTime is positive.
        lastTime = -1;
        biteDeadline = -1;
        lineTension = 0;
        // -1 lets the first sprite step spawn at an edge right away whenever fewer than 6 sprites
        // exist.
        nextSpawnTime = -1;
        nextTickTime = -1;
        score = 0;
        phase = 0;
        // The title screen ignores FIRE until elapsedTime reaches 500 ms.
        phaseDeadline = 500;
        // Twelve slots cover every kind id from 0 up to BOOT (11), so bonus targets are counted
        // too.
        catches = new int[12];
        for (int i = 0; i < 12; i++) {
            catches[i] = 0;
        }
        // With CAMERA_HEIGHT 208 this is 408, so scrollY can range over 200 pixels.
        lakeHeight = CAMERA_HEIGHT + 200;
        scrollY = 0;
        windX = 0;
        windY = 0;
        // The periods are positive, so drift runs toward +y on difficulty 0 and toward +x on 1 to
        // 3; any other difficulty leaves both at 0 and nothing drifts.
        switch (difficulty) {
            case 0: {
                windY = 20000;
            }
            break;
            case 1: {
                windX = 20000;
            }
            break;
            case 2:
            case 3: {
                windX = 20000;
            }
            break;
        }
        tensionLimit = 800;
        // The rod starts at the horizontal centre of the bottom edge; both coordinates are shifted
        // into fixed-point.
        rodPosition = new Scroller(toFixed(CAMERA_CENTER_X), toFixed(lakeHeight));
        bobber.sheetRow = 0;
        // Placing the float at the top makes the intro pan in phase 4 start from the top of the
        // area (its fromY clamps to 0).
        bobber.path.posY = toFixed(0);
        bobber.path.posZ = 1;
        // These sprites are placed inside the area rather than at an edge; mode 2 adds one for
        // each bonus catch still needed.
        for (int i = 0; i < 3 + catchesLeft; i++) {
            spawnTarget(true);
        }
    }

    /**
     * Creates sprite according to level difficulty and adds it to enemy pool.
     *
     * @param immediate Place the enemy inside the level instead of at an edge.
     */
    private void spawnTarget(boolean immediate) {
        // Gives a roll from 0 to 999 that is matched against the cumulative weights below and
        // reused for the chest-or-boot choice.
        int weightRoll = Math.abs(random.nextInt()) % 1000;
        int weightSum = 0;
        int typeId = 0;
        int i = 0;
        // Each spawnWeights row holds pairs of kind id and weight. The first pair whose running
        // sum reaches the roll wins: for pairs (3,500),(5,500), a roll of 620 passes 500 and stops
        // at 1000, giving kind 5. A roll above the row's total leaves typeId at 0.
        while (i < Updatable.spawnWeights[difficulty].length >> 1) {
            weightSum += Updatable.spawnWeights[difficulty][(i << 1) + 1];
            if (weightRoll <= weightSum) {
                typeId = Updatable.spawnWeights[difficulty][i << 1];
                // GOLDFISH may appear only once every other kind 0 to 8 has a recorded size above
                // 0 and none has been caught yet (count column 1 still 0); otherwise it becomes
                // FRY.
                if (typeId == GOLDFISH) {
                    boolean othersCaught = true;
                    for (int j = 0; j < 10; j++) {
                        if (j != GOLDFISH && engine.settings.fishRecords[j][0] <= 0) {
                            othersCaught = false;
                            break;
                        }
                    }
                    if (!othersCaught || engine.settings.fishRecords[GOLDFISH][1] > 0) {
                        typeId = FRY;
                    }
                }
                break;
            }
            i++;
        }
        // In mode 2, while fewer bonus sprites are on the field than catches still needed, the
        // rolled kind is overridden. A roll of 30 or less (31 of 1000) makes it BOOT, otherwise
        // CHEST.
        if (mode == 2) {
            int count = 0;
            for (i = 0; i < sprites.size(); i++) {
                GlyphSheet currentUnit = (GlyphSheet) sprites.elementAt(i);
                if (isBonus(currentUnit.entityKind)) {
                    count++;
                }
            }
            if (count < catchesLeft) {
                typeId = CHEST;
                if (weightRoll <= 30) {
                    typeId = BOOT;
                }
            }
        }
        // Column 0 of kindTable picks one of the three sprite classes; its sheet size bounds the
        // spawn area even for bonus targets.
        int objectClass = Updatable.kindTable[typeId][0];
        int fishWidth = fishSprites[objectClass].glyphWidth;
        int fishHeight = fishSprites[objectClass].glyphHeight;
        // Leaves room below for two sprite heights and the float. Outside mode 2 the big class is
        // limited to the upper half, and the span also excludes the top offset (raised under the
        // mode 0 HUD) and the jetty.
        int spawnAreaHeight = lakeHeight - (fishHeight << 1) - bobber.glyphHeight;
        int spawnAreaOffsetY = EDGE_MARGIN;
        if (mode == 0) {
            spawnAreaOffsetY = EDGE_MARGIN + hudBadge.getHeight();
        }
        if (objectClass == BIG_FISH && mode != 2) {
            spawnAreaHeight >>= 1;
        }
        int spawnSpan = spawnAreaHeight - spawnAreaOffsetY - jetty.getHeight();
        int posX = 0, posY = 0;
        GlyphSheet currentUnit = null;
        if (isBonus(typeId)) {
            currentUnit = chestSprite.copy();
        } else {
            currentUnit = fishSprites[objectClass].copy();
        }
        currentUnit.delayMs = 200;
        if (isBonus(typeId)) {
            currentUnit.delayMs = 1000;
        }
        currentUnit.entityKind = typeId;
        // For sprites placed at once, the row 0 to 3 also serves as the swim direction (0 +x, 1
        // +y, 2 -x, 3 -y) used by update().
        currentUnit.sheetRow = Math.abs(random.nextInt()) % 4;
        if (isBonus(typeId)) {
            currentUnit.sheetRow = 0;
        }
        // Keeps a margin of one width at each side: with a 20-pixel-wide sprite this gives 20 plus
        // 0 to 135, so x runs from 20 to 155.
        int startX = fishWidth + Math.abs(random.nextInt()) % (CAMERA_WIDTH - (fishWidth << 1));
        int startY = Math.abs(random.nextInt()) % (spawnAreaOffsetY + spawnSpan);
        // Edge entry: direction 0 enters at the left, 1 at the top and 2 at the right, and 3 is
        // always refused. An edge is refused when the drift would push the sprite straight back
        // out.
        if (!immediate) {
            int direction = Math.abs(random.nextInt()) % 4;
            boolean rejected = true;
            // Directions 0 and 2 can't both be refused, because windX can't be both positive and
            // negative, so this loop ends within four tries.
            while (rejected) {
                switch (direction) {
                    case 0: {
                        rejected = windX > 0;
                        posX = -fishWidth;
                        posY = startY;
                    }
                    break;
                    case 1: {
                        rejected = windY > 0;
                        posX = startX;
                        posY = -fishHeight;
                    }
                    break;
                    case 2: {
                        rejected = windX < 0;
                        posX = CAMERA_WIDTH + fishWidth;
                        posY = startY;
                    }
                    break;
                    case 3: {
                        rejected = true;
                    }
                    break;
                }
                if (!rejected) {
                    // The accepted direction becomes the swim row, so a sprite entering from the
                    // left swims toward +x.
                    currentUnit.sheetRow = direction;
                    break;
                }
                direction++;
                if (direction >= 4) {
                    direction = 0;
                }
            }
            currentUnit.unitState = ARRIVE;
        } else {
            posX = startX;
            posY = startY;
            currentUnit.unitState = ARRIVE;
        }
        currentUnit.path = new Scroller(toFixed(posX), toFixed(posY));
        // The first decision comes 2.5 to 6.5 seconds from now: DECISION_DELAY plus 0 to 4 whole
        // seconds.
        currentUnit.nextMoveTime = elapsedTime + DECISION_DELAY + 1000 * Math.abs(random.nextInt() % 5);
        if (isBonus(typeId)) {
            // Only bonus targets are spread apart; the new unit isn't in sprites yet, so it is
            // never compared with itself.
            currentUnit.path = resolveOverlap(immediate, currentUnit, spawnSpan);
        }
        sprites.addElement(currentUnit);
    }

    /**
     * Moves a bonus target away from enemies at nearly the same position.
     */
    private Scroller resolveOverlap(boolean immediate, GlyphSheet entity, int spawnSpan) {
        // A sprite swimming vertically (row 1 or 3) only needs to differ in x, and one swimming
        // horizontally only in y; a sprite placed at once is checked on both axes.
        boolean checkX = immediate || entity.sheetRow == 1 || entity.sheetRow == 3;
        boolean checkY = immediate || entity.sheetRow == 2 || entity.sheetRow == 0;
        int posX = fromFixed(entity.path.posX);
        int posY = fromFixed(entity.path.posY);
        int maxAttempts = 10;
        int j = 0;
        // Each nudge restarts the scan from the first sprite, because the new spot may collide
        // with one already passed. At most 10 nudges happen, and after that the position is kept
        // as it stands.
        while (j < sprites.size() && maxAttempts > 0) {
            GlyphSheet existing = (GlyphSheet) sprites.elementAt(j);
            int existingX = fromFixed(existing.path.posX);
            int existingY = fromFixed(existing.path.posY);
            if (checkX && posX >= existingX - 5 &&
                    posX <= existingX + 5) {
                // Moves 5 to 14 pixels away from the other sprite. For x 100 against 102 with a
                // spread of 7, it moves to 93 if that stays clear of the left margin; otherwise it
                // jumps 17 the other way.
                int spread = Math.abs(random.nextInt() % 10) + 5;
                if (posX <= existingX) {
                    if (posX - spread > EDGE_MARGIN + entity.glyphWidth) {
                        posX -= spread;
                    } else {
                        posX += spread + 10;
                    }
                } else {
                    if (posX + spread < CAMERA_WIDTH - EDGE_MARGIN - entity.glyphWidth) {
                        posX += spread;
                    } else {
                        posX -= spread + 10;
                    }
                }
                j = 0;
                maxAttempts--;
                continue;
            }
            if (checkY && posY >= existingY - 5 &&
                    posY <= existingY + 5) {
                int spread = Math.abs(random.nextInt() % 10) + 5;
                if (posY <= existingY) {
                    if (posY - spread > EDGE_MARGIN + entity.glyphHeight) {
                        posY -= spread;
                    } else {
                        posY += spread + 10;
                    }
                } else {
                    if (posY + spread < EDGE_MARGIN + spawnSpan + entity.glyphHeight) {
                        posY += spread;
                    } else {
                        posY -= spread + 10;
                    }
                }
                j = 0;
                maxAttempts--;
                continue;
            }
            j++;
        }
        // The result is converted back to fixed-point and replaces the unit's path, so the
        // velocity fields start at their defaults.
        return new Scroller(toFixed(posX), toFixed(posY));
    }

    /**
     * Loads spritesheet and some level images.
     */
    public final void load() {
        // drawSplash is called between groups of loads while the resources below are read.
        engine.drawSplash();
        // The large font is created only once and kept on the engine for later scenes.
        if (engine.font == null) {
            engine.font = new TextRenderer(49, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?ÀÁÇÉÍÓÖÚÜàáãçéêíóõöúüý0123456789%/'ĄąćČčďĘęĚěĞğİıŁłńňŘřŚśŞşŠšťŮůźżŽžАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя.", -1);
        }
        engine.stopMusic();
        engine.loadTrack(180);
        // One palette is fetched once and passed to every palette-based load below.
        int[] palette = engine.getPalette(105);
        engine.drawSplash();
        background = GameCanvas2.loadPaletteImage(157, palette);
        hudFont = engine.smallFont;
        bobber = new GlyphSheet(156, 44, palette);
        bobber.delayMs = 400;
        bobber.path = new Scroller(toFixed(CAMERA_CENTER_X), toFixed(lakeHeight));
        engine.drawSplash();
        bubble = new GlyphSheet(169, 52, palette);
        bubble.delayMs = 200;
        engine.drawSplash();
        progressBar = new GlyphSheet(167, 50);
        depthGauge = GameCanvas2.loadImage(165);
        depthPointer = GameCanvas2.loadImage(163);
        engine.drawSplash();
        warningIcon = GameCanvas2.loadImage(168);
        jetty = GameCanvas2.loadImage(164);
        crosshair = new GlyphSheet(166, 51);
        crosshair.delayMs = 200;
        landingSplash = new GlyphSheet(162, 49, palette);
        landingSplash.delayMs = 200;
        // paint() draws the splash in place of the float only while its mode is nonzero; landing
        // in phase 7 sets it to 1 and restarts its frames.
        landingSplash.mode = 0;
        engine.drawSplash();
        badgeSprite = new GlyphSheet(161, 48);
        fishSprites = new GlyphSheet[3];
        engine.drawSplash();
        // The three sprite classes come from consecutive resource ids and are indexed by column 0
        // of kindTable.
        for (int i = 0; i < 3; i++) {
            fishSprites[i] = new GlyphSheet(158 + i, 45 + i, palette);
        }
        engine.drawSplash();
        chestSprite = new GlyphSheet(177, 57, palette);
        // These two images exist only in mode 0, and every reader of them checks mode 0 first.
        if (mode == 0) {
            hudBadge = GameCanvas2.loadImage(134);
            hudCorner = GameCanvas2.loadImage(133);
        }
        engine.drawSplash();
        engine.drawSplash();
    }

    /**
     * Regular cycle update, called constantly. Implements update step with fixed interval and
     * dynamic game character behaviour on screen.
     *
     * @param action     Game action of the key pressed this frame (its key code without one).
     * @param heldKeys   Bit mask of the held keys.
     * @param timeMillis Current time in milliseconds.
     */
    public final void update(int action, int heldKeys, long timeMillis) {
        // Set by phases 7 and 9 while the reel bit is held; it decides whether the crosshair
        // animates at the end of this call.
        boolean reelHeld = false;
        // Measured before lastTime is overwritten; the drift code below uses it to scale movement
        // by real frame time.
        int timeDifference = (int) (timeMillis - lastTime);
        // The clock stops in phases 12 and 13, so the reward message and result screen don't use
        // up round time.
        if (lastTime > 0 && phase <= 11) {
            elapsedTime += timeMillis - lastTime;
            // Round time counts only from aiming onward (phases 5 to 11), so the intro and
            // countdown are free.
            if (phase >= 5 & phase < 13) {
                survivalTime += timeMillis - lastTime;
            }
            // A timed round ends once 300000 ms of survival time have passed; the result is
            // reported and phase 13 waits for a key.
            if (mode == 0 &&
                    survivalTime > MILLES_PER_ROUND) {
                phase = 13;
                engine.showResult(4, score);
            }
        }
        lastTime = timeMillis;
        // targetX works as the float's displacement for this step: it is cleared each frame, then
        // the phases add steering and pulls to it before it is applied near the end.
        bobber.path.targetX = 0;
        switch (phase) {
            case 0: {
                // Mode 0 goes through the three-step countdown; the other modes skip straight to
                // the pan in phase 4.
                if (elapsedTime >= phaseDeadline && action == Canvas.FIRE) {
                    if (mode == 0) {
                        phase = 1;
                        phaseDeadline = elapsedTime + 1000;
                    } else {
                        phase = 4;
                        phaseDeadline = elapsedTime + 1000;
                    }
                }
            }
            break;
            // Phases 1 and 2 fall through to the shared chain below, which handles 1, 2 and 3 in
            // turn. Phase 1 lasts 1000 ms, phase 2 1000 ms and phase 3 500 ms, and then a 1000 ms
            // pan follows.
            case 1: {
            }
            case 2: {
            }
            case 3: {
                if (phase == 1 && elapsedTime > phaseDeadline) {
                    phaseDeadline = elapsedTime + 1000;
                    phase = 2;
                }
                if (phase == 2 && elapsedTime > phaseDeadline) {
                    phaseDeadline = elapsedTime + 500;
                    phase = 3;
                }
                if (phase == 3 && elapsedTime > phaseDeadline) {
                    phase = 4;
                    phaseDeadline = elapsedTime + 1000;
                }
            }
            break;
            case 4: {
            }
            case 11: {
                // 104 is half of CAMERA_HEIGHT, so the view is centred on the float, clamped to
                // the 0 to 200 range of the area.
                int fromY = Math.min(Math.max(fromFixed(bobber.path.posY) - 104, 0), lakeHeight - CAMERA_HEIGHT);
                int totalPan = lakeHeight - CAMERA_HEIGHT - fromY;
                // The pan runs linearly over the last 1000 ms. With the float at the top, fromY is
                // 0 and totalPan is 200, so scrollY goes from 0 through -100 at 500 ms left to
                // -200 at the deadline.
                scrollY = -fromY - totalPan + (int) (totalPan * Math.max(phaseDeadline - elapsedTime, 0) / 1000L);
                // When the pan ends, the float is parked at the jetty with no motion and aiming
                // begins.
                if (elapsedTime >= phaseDeadline) {
                    bobber.path.targetX = 0;
                    bobber.path.targetY = 0;
                    bobber.path.posY = toFixed(lakeHeight - jetty.getHeight());
                    scrollY = lakeHeight - CAMERA_HEIGHT;
                    phase = 5;
                }
            }
            break;
            case 5: {
                // Every frame of aiming holds the float on the jetty line, slightly airborne (posZ
                // 1), with the meter cleared and no bite pending.
                bobber.sheetRow = 0;
                bobber.path.posY = toFixed(lakeHeight - jetty.getHeight());
                bobber.path.posZ = 1;
                meterValue = 0;
                biteDeadline = -1;
                // After a catch or a return, phaseDeadline makes the player wait 500 ms before
                // holding bit 2 can start the meter.
                if (elapsedTime >= phaseDeadline &&
                        (heldKeys & 2) != 0) {
                    phase = 6;
                }
                rodPosition.targetX = 0;
                // Bit 8 slides the rod toward -x and bit 0x10 toward +x, 360 fixed units (about
                // 1.4 pixels) per step; if both are held, 0x10 wins.
                if ((heldKeys & 8) != 0) {
                    rodPosition.targetX = -360;
                }
                if ((heldKeys & 0x10) != 0) {
                    rodPosition.targetX = 360;
                }
                // The rod moves only on fixed steps and stays within 0 and the screen width; the
                // float follows it.
                if (elapsedTime > nextTickTime) {
                    rodPosition.posX = Math.min(Math.max(rodPosition.posX + rodPosition.targetX, 0), toFixed(CAMERA_WIDTH));
                    bobber.path.posX = rodPosition.posX;
                }
            }
            break;
            case 6: {
                bobber.path.posZ = 1;
                // The meter moves 75 per frame, not per step, so it takes 20 frames to go from 0
                // to 1500 and bounces at both ends.
                if (meterRising) {
                    meterValue += 75;
                    if (meterValue >= LevelScene.METER_MAX) {
                        meterRising = false;
                        meterValue = LevelScene.METER_MAX;
                    }
                } else {
                    meterValue -= 75;
                    if (meterValue <= 0) {
                        meterRising = true;
                        meterValue = 0;
                    }
                }
                rodPosition.targetX = 0;
                if ((heldKeys & 8) != 0) {
                    rodPosition.targetX = -360;
                }
                if ((heldKeys & 0x10) != 0) {
                    rodPosition.targetX = 360;
                }
                if (elapsedTime > nextTickTime) {
                    rodPosition.posX = Math.min(Math.max(rodPosition.posX + rodPosition.targetX, 0), toFixed(CAMERA_WIDTH));
                    bobber.path.posX = rodPosition.posX;
                }
                // Letting go of bit 2 casts. The vertical pull scales with the meter up to -1100
                // per step; for example, a meter of 750 gives -550. The cast also starts the
                // upward speed that keeps the float airborne.
                if ((heldKeys & 2) == 0) {
                    bobber.path.posY = toFixed(lakeHeight - jetty.getHeight());
                    meterValue = Math.min(meterValue, LevelScene.METER_MAX);
                    bobber.delayMs = 400;
                    bobber.path.targetY = -(meterValue * 1100 / LevelScene.METER_MAX);
                    bobber.path.speedZ = LevelScene.CAST_LIFT;
                    phase = 7;
                }
            }
            break;
            case 7: {
                // Bit 0x20 cancels the cast and reels the float home in phase 8.
                if ((heldKeys & 0x20) != 0) {
                    phase = 8;
                    biteDeadline = -1;
                }
                bobber.sheetRow = 0;
                // Steering is stronger while airborne (LEAP 360) than once the float is on the
                // water (SNAP 100). On the water, targetY is cleared, which ends the pull the cast
                // started.
                int mobility = LevelScene.SNAP;
                if (bobber.path.posZ > 0) {
                    mobility = LevelScene.LEAP;
                } else {
                    bobber.path.targetY = 0;
                }
                // While a fish is biting, the float can't be steered.
                if (biteDeadline < 0) {
                    if ((heldKeys & 8) != 0) {
                        bobber.path.targetX += -mobility;
                    }
                    if ((heldKeys & 0x10) != 0) {
                        bobber.path.targetX += mobility;
                    }
                }
                // Airborne physics: each step takes 32 off speedZ and adds it to posZ. Starting
                // from posZ 1 and speedZ 1200, the float peaks after about 38 steps and lands on
                // step 75, about 1.9 s at 25 ms steps.
                if (elapsedTime > nextTickTime && bobber.path.posZ > 0) {
                    bobber.path.speedZ -= 32;
                    bobber.path.posZ += bobber.path.speedZ;
                    if (bobber.path.posZ < 0) {
                        bobber.path.speedZ = 0;
                        bobber.path.posZ = 0;
                        landingSplash.frame = 0;
                        landingSplash.mode = 1;
                        landingSplash.loopCount = 1;
                        engine.resumeMusic();
                        // The landing splash scares off nearby non-bonus sprites that aren't yet
                        // biting.
                        alertNearby(bobber.path.posX, bobber.path.posY);
                    }
                }
                // Holding bit 4 on the water drags the float toward the rod at LEAP speed along
                // the direction between them.
                if (bobber.path.posZ == 0 && (heldKeys & 4) != 0) {
                    reelHeld = true;
                    int tiltAngle = angleBetween(bobber.path, rodPosition);
                    bobber.path.targetX += mulFixed(LevelScene.LEAP, cos(tiltAngle));
                    bobber.path.targetY += mulFixed(LevelScene.LEAP, sin(tiltAngle));
                }
                // Once the float moves downward and reaches the jetty line, aiming resumes after a
                // 500 ms wait.
                if (bobber.path.targetY > 0 && bobber.path.posY >= toFixed(lakeHeight - jetty.getHeight())) {
                    phase = 5;
                    phaseDeadline = elapsedTime + 500;
                }
            }
            break;
            case 8: {
                // The recall pull is added to targetY, which isn't cleared each frame, so the
                // vertical return speed grows every frame until the float reaches the jetty line.
                int tiltAngle = angleBetween(bobber.path, rodPosition);
                bobber.path.targetX += mulFixed(LevelScene.RECALL_SPEED, cos(tiltAngle));
                bobber.path.targetY += mulFixed(LevelScene.RECALL_SPEED, sin(tiltAngle));
                if (bobber.path.targetY > 0 && bobber.path.posY >= toFixed(lakeHeight - jetty.getHeight())) {
                    phase = 5;
                    phaseDeadline = elapsedTime + 500;
                }
            }
            break;
            case 9: {
                bobber.sheetRow = 1;
                // The hooked fish alternates between pulling and resting; each spell lasts 1000 to
                // 2000 ms (250 ms times 0 to 4).
                if (elapsedTime > nextSwitchTime) {
                    fishPulling = !fishPulling;
                    nextSwitchTime = elapsedTime + 1000 + 250 * Math.abs(random.nextInt() % 5);
                }
                bobber.path.targetY = 0;
                // While pulling, the fish drags the float away from the rod by AIM_JUMP and the
                // device vibrates.
                if (fishPulling) {
                    bobber.sheetRow = 2;
                    bobber.delayMs = 100;
                    engine.vibrateIfEnabled(200);
                    int tiltAngle = angleBetween(bobber.path, rodPosition);
                    bobber.path.targetX += mulFixed(-LevelScene.AIM_JUMP, cos(tiltAngle));
                    bobber.path.targetY += mulFixed(-LevelScene.AIM_JUMP, sin(tiltAngle));
                } else {
                    bobber.sheetRow = 1;
                    bobber.delayMs = 400;
                }
                if ((heldKeys & 8) != 0) {
                    bobber.path.targetX -= LevelScene.STRAFE;
                }
                if ((heldKeys & 0x10) != 0) {
                    bobber.path.targetX += LevelScene.STRAFE;
                }
                // Reel speed falls with the sprite class: class 0 gives 300*4/3 = 400, class 1
                // gives 300 and class 2 gives 200. Reeling while the fish pulls halves it and adds
                // that kind's strain from kindTable column 1 on each step.
                if ((heldKeys & 4) != 0) {
                    reelHeld = true;
                    int reelSpeed = 300 * (3 - kindTable[target.entityKind][0] + 1) / 3;
                    if (fishPulling) {
                        if (elapsedTime > nextTickTime) {
                            lineTension += kindTable[target.entityKind][1];
                        }
                        reelSpeed >>= 1;
                    }
                    int tiltAngle = angleBetween(bobber.path, rodPosition);
                    bobber.path.targetX += mulFixed(reelSpeed, cos(tiltAngle));
                    bobber.path.targetY += mulFixed(reelSpeed, sin(tiltAngle));
                } else if (elapsedTime > nextTickTime) {
                    lineTension -= 8;
                }
                lineTension = Math.max(lineTension, 0);
                // Only the hooked sprite (state 6) is handled. It is pinned half a float height
                // above the float, and the break after handling it stops the scan.
                for (int i = 0; i < sprites.size(); i++) {
                    GlyphSheet currentUnit = (GlyphSheet) sprites.elementAt(i);
                    if (currentUnit.unitState != 6) {
                        continue;
                    }
                    currentUnit.path.posX = bobber.path.posX;
                    currentUnit.path.posY = bobber.path.posY - toFixed(bobber.glyphHeight >> 1);
                    currentUnit.sheetRow = 1;
                    if (fishPulling) {
                        currentUnit.delayMs = 50;
                    } else {
                        currentUnit.delayMs = 200;
                    }
                    // Bit 0x20 lets go: the fish swims free and the float is reeled home.
                    if ((heldKeys & 0x20) != 0) {
                        phase = 8;
                        biteDeadline = -1;
                        lineTension = 0;
                        currentUnit.delayMs = 200;
                        currentUnit.unitState = ROAM;
                    } else if (bobber.path.posY > 0 && lineTension < tensionLimit) {
                        // The catch lands once the float passes the jetty line.
                        if (bobber.path.posY > toFixed(lakeHeight - jetty.getHeight())) {
                            sprites.removeElementAt(i);
                            // Size is drawn from kindTable columns 3 (inclusive) to 4 (exclusive):
                            // with 10 and 30 it is 10 to 29. The reward is size times column 2.
                            lastSize = Updatable.kindTable[target.entityKind][3] +
                                    Math.abs(random.nextInt()) % (Updatable.kindTable[target.entityKind][4] - Updatable.kindTable[target.entityKind][3]);
                            lastReward = lastSize * Updatable.kindTable[target.entityKind][2];
                            score += lastReward;
                            catches[target.entityKind]++;
                            // In modes 1 and 2, the saved records keep the largest size in column
                            // 0 and the count in column 1, and they are saved after every catch.
                            if (mode == 1 ||
                                    mode == 2) {
                                if (lastSize > engine.settings.fishRecords[target.entityKind][0]) {
                                    engine.settings.fishRecords[target.entityKind][0] = lastSize;
                                }
                                engine.settings.fishRecords[target.entityKind][1]++;
                                engine.settings.save();
                                if (mode == 2) {
                                    switch (target.entityKind) {
                                        case CHEST:
                                        case BOOT: {
                                            catchesLeft--;
                                        }
                                        break;
                                    }
                                }
                            }
                            // The kind's name is looked up from a text table starting at 79 and
                            // put into a template, then wrapped to CAMERA_CENTER_X (88) pixels.
                            String objectName = engine.texts[79 + target.entityKind];
                            message = new String(engine.smallFont.wrap(GameCanvas2.formatPlaceholder(engine.texts[91], objectName), CAMERA_CENTER_X));
                            messageTextHeight = engine.smallFont.measureHeight(message.toCharArray());
                            lineTension = 0;
                            bobber.delayMs = 400;
                            phase = 12;
                            phaseDeadline = elapsedTime + 3000;
                        }
                        break;
                    } else {
                        // Tension at the limit, or the float dragged to the top, loses the fish.
                        // The bubble plays once, and the sprite swims off upward in ESCAPE state.
                        lineTension = 0;
                        bobber.delayMs = 400;
                        phase = 10;
                        phaseDeadline = elapsedTime + 1000;
                        bubble.frame = 0;
                        bubble.mode = 1;
                        bubble.loopCount = 1;
                        bubble.lastTick = elapsedTime + bubble.delayMs;
                        currentUnit.delayMs = 200;
                        currentUnit.unitState = ESCAPE;
                        break;
                    }
                }
            }
            break;
            // After a loss, the float sits still for 1000 ms and then phase 11 pans back to the
            // jetty.
            case 10: {
                bobber.sheetRow = 0;
                bobber.path.targetX = 0;
                bobber.path.targetY = 0;
                if (elapsedTime > phaseDeadline) {
                    phase = 11;
                    phaseDeadline = elapsedTime + 1000;
                }
            }
            break;
            case 12: {
                bobber.sheetRow = 0;
                if ((heldKeys & 0x20) != 0) {
                    // Mode 2 ends the level once no bonus catches remain; otherwise a key press
                    // returns to aiming after a 500 ms wait.
                    if (mode == 2 &&
                            catchesLeft <= 0) {
                        engine.screenState = 2;
                        finished = true;
                        return;
                    }
                    phaseDeadline = elapsedTime + 500;
                    phase = 5;
                }
            }
            break;
            case 13: {
                if ((heldKeys & 0x20) != 0) {
                    // The screen to return to depends on how the match was started.
                    if (engine.fromMinigameMenu) {
                        engine.screenState = 4;
                    } else {
                        engine.screenState = 2;
                    }
                }
            }
            break;
        }
        // Sprite AI and movement run once per fixed step from the countdown through phase 11, not
        // during the reward message or the result screen.
        if (elapsedTime > nextTickTime && phase >= 1 && phase < 12) {
            updateSprites(heldKeys);
            // The loop runs backwards, so removing an element doesn't skip the next one.
            for (int i = sprites.size() - 1; i >= 0; i--) {
                GlyphSheet currentUnit = (GlyphSheet) sprites.elementAt(i);
                if (isBonus(currentUnit.entityKind)) {
                    currentUnit.sheetRow = 0;
                }
                currentUnit.update(elapsedTime);
                // The hooked sprite skips drift, swimming and bounds removal, because phase 9 pins
                // it to the float.
                if (currentUnit.unitState == 6) {
                    continue;
                }
                if (!isBonus(currentUnit.entityKind)) {
                    if (windX != 0) {
                        // Drift crosses half a background tile per period. With a 32-pixel tile
                        // and 40 ms since the last frame, the move is 4096*40/20000 = 8 units, or
                        // 1/32 pixel.
                        currentUnit.path.posX += toFixed(background.getWidth() >> 1) * timeDifference / windX;
                    }
                    if (windY != 0) {
                        currentUnit.path.posY += toFixed(background.getHeight() >> 1) * timeDifference / windY;
                    }
                    // Non-bonus sprites also swim MOVE_SPEED along their row: 0 means +x, 1 +y, 2
                    // -x and 3 -y.
                    switch (currentUnit.sheetRow) {
                        case 0: {
                            currentUnit.path.posX += LevelScene.MOVE_SPEED;
                        }
                        break;
                        case 1: {
                            currentUnit.path.posY += LevelScene.MOVE_SPEED;
                        }
                        break;
                        case 2: {
                            currentUnit.path.posX -= LevelScene.MOVE_SPEED;
                        }
                        break;
                        case 3: {
                            currentUnit.path.posY -= LevelScene.MOVE_SPEED;
                        }
                        break;
                    }
                }
                // A sprite that has finished arriving is dropped once its centre passes half its
                // size beyond any edge of the area.
                if (currentUnit.unitState != ARRIVE && (currentUnit.path.posX <= -toFixed(currentUnit.glyphWidth >> 1) ||
                        currentUnit.path.posX >= toFixed(CAMERA_WIDTH + (currentUnit.glyphWidth >> 1)) ||
                        currentUnit.path.posY >= toFixed(lakeHeight + (currentUnit.glyphHeight >> 1)) ||
                        currentUnit.path.posY <= -toFixed(currentUnit.glyphHeight >> 1))) {
                    sprites.removeElementAt(i);
                }
            }
        }
        if (elapsedTime > nextTickTime) {
            if (bobber.path.posZ == 0) {
                // A floating float drifts only along the rod direction, scaled by cos and sin of
                // the angle, so drift can't move it sideways relative to the line.
                int rodAngle = angleBetween(bobber.path, rodPosition);
                if (windX != 0) {
                    int blow = toFixed(background.getWidth() >> 1) * timeDifference / windX;
                    bobber.path.targetX += mulFixed(blow, cos(rodAngle));
                }
                if (windY != 0) {
                    int blow = toFixed(background.getHeight() >> 1) * timeDifference / windY;
                    bobber.path.targetY += mulFixed(blow, sin(rodAngle));
                }
            }
            // The accumulated displacement is applied and clamped to the screen width and to 10
            // pixels above the bottom of the area.
            bobber.path.posX = Math.min(Math.max(bobber.path.posX + bobber.path.targetX, 0), toFixed(CAMERA_WIDTH));
            bobber.path.posY = Math.min(Math.max(bobber.path.posY + bobber.path.targetY, 0), toFixed(lakeHeight - 10));
            // The float's frames cycle only on the water; in the air it shows frame 0.
            if (bobber.path.posZ == 0) {
                bobber.update(elapsedTime);
            } else {
                bobber.frame = 0;
            }
        }
        // From aiming to a loss, the view follows the float using the same centring and clamping
        // as the pan.
        if (phase <= 10 && phase >= 5) {
            scrollY = -Math.min(Math.max(fromFixed(bobber.path.posY) - 104, 0), lakeHeight - CAMERA_HEIGHT);
        }
        if (phase == 10) {
            bubble.update(elapsedTime);
        }
        landingSplash.update(elapsedTime);
        if (reelHeld) {
            crosshair.update(elapsedTime);
        }
        // Moving the step time only here means every check in this call sees the same
        // nextTickTime, so all fixed-step work happens together.
        if (elapsedTime > nextTickTime) {
            nextTickTime = elapsedTime + LevelScene.SUBSTEP;
        }
    }

    /**
     * Runs one AI step for every sprite from its unitState, then may spawn one sprite. States 0 to
     * 2 are the named ARRIVE, ROAM and APPROACH; 3 keeps a biting sprite on the float; 4 flees
     * from the float; 5 is ESCAPE; 6 is hooked and handled by update().
     */
    private void updateSprites(int key) {
        for (int i = 0; i < sprites.size(); i++) {
            GlyphSheet currentUnit = (GlyphSheet) sprites.elementAt(i);
            // The distance is Manhattan and in fixed units: 2560 is 10 pixels, SCARE_RANGE 40
            // pixels and NOTICE_RANGE 80 pixels.
            int dx = Math.abs(currentUnit.path.posX - bobber.path.posX);
            int dy = Math.abs(currentUnit.path.posY - bobber.path.posY);
            int distance = dx + dy;
            // targetX and targetY are this step's displacement and are applied at the end of the
            // loop.
            currentUnit.path.targetX = 0;
            currentUnit.path.targetY = 0;
            switch (currentUnit.unitState) {
                // Arriving sprites are pushed inward at AIM_JUMP when within one sprite size of an
                // edge, and they face the way they are pushed.
                case LevelScene.ARRIVE: {
                    if (currentUnit.path.posX < toFixed(currentUnit.glyphWidth)) {
                        currentUnit.path.targetX = LevelScene.AIM_JUMP;
                        currentUnit.sheetRow = 0;
                    } else if (currentUnit.path.posX > toFixed(CAMERA_WIDTH - currentUnit.glyphWidth)) {
                        currentUnit.path.targetX = -LevelScene.AIM_JUMP;
                        currentUnit.sheetRow = 2;
                    }
                    if (currentUnit.path.posY < toFixed(currentUnit.glyphHeight)) {
                        currentUnit.path.targetY = LevelScene.AIM_JUMP;
                        currentUnit.sheetRow = 1;
                    } else if (currentUnit.path.posY > toFixed(lakeHeight - currentUnit.glyphHeight)) {
                        currentUnit.path.targetY = -LevelScene.AIM_JUMP;
                        currentUnit.sheetRow = 3;
                    }
                    // Only when no edge condition holds is the sprite fully inside, and it starts
                    // roaming.
                    if (currentUnit.path.posX < toFixed(currentUnit.glyphWidth)
                            || currentUnit.path.posX > toFixed(CAMERA_WIDTH - currentUnit.glyphWidth)
                            || currentUnit.path.posY < toFixed(currentUnit.glyphHeight)
                            || currentUnit.path.posY > toFixed(lakeHeight - currentUnit.glyphHeight)) {
                    } else {
                        currentUnit.unitState = ROAM;
                    }
                }
                break;
                case LevelScene.ROAM: {
                    // Roaming sprites ignore the float while it is airborne, while a fish is
                    // hooked, or after a loss.
                    if (bobber.path.posZ > 0 || phase == 9 || phase == 10) {
                        break;
                    }
                    // Reeling within 40 pixels scares a non-bonus sprite into fleeing; bonus
                    // targets never flee this way.
                    if (distance < LevelScene.SCARE_RANGE && (key & 4) != 0
                            && !isBonus(currentUnit.entityKind)) {
                        currentUnit.unitState = 4;
                        break;
                    }
                    // Each decision reschedules the next for 2.5 to 6.5 s later; a sprite within
                    // 80 pixels of the float starts approaching.
                    if (elapsedTime > currentUnit.nextMoveTime) {
                        currentUnit.nextMoveTime = elapsedTime + DECISION_DELAY + 1000 *
                                Math.abs(random.nextInt() % 5);
                        if (distance < LevelScene.NOTICE_RANGE) {
                            currentUnit.unitState = APPROACH;
                            break;
                        }
                        if (!isBonus(currentUnit.entityKind)) {
                            // Otherwise, 26 of 100 rolls (0 to 25) give a non-bonus sprite a new
                            // random direction; bonus targets reset their row to 0.
                            if (Math.abs(random.nextInt() % 100) <= 25) {
                                currentUnit.sheetRow = Math.abs(random.nextInt() % 4);
                            }
                            break;
                        }
                        currentUnit.sheetRow = 0;
                    }
                }
                break;
                case LevelScene.APPROACH: {
                    // Approach stops when the float flies, a fish is hooked or lost, or another
                    // sprite is already biting.
                    if (bobber.path.posZ > 0 || phase == 9 || phase == 10 || biteDeadline > 0) {
                        currentUnit.unitState = LevelScene.ROAM;
                        break;
                    }
                    // Within 10 pixels, a bite starts if none is pending and the float isn't being
                    // recalled; the player then has 1000 ms to hook.
                    if (distance < 2560 && biteDeadline < 0 && phase != 8) {
                        engine.vibrateIfEnabled(100);
                        biteDeadline = elapsedTime + 1000;
                        bobber.delayMs = 100;
                        currentUnit.unitState = 3;
                        currentUnit.sheetRow = 1;
                        break;
                    }
                    if (distance < LevelScene.SCARE_RANGE && (key & 4) != 0
                            && !isBonus(currentUnit.entityKind)) {
                        currentUnit.unitState = 4;
                        break;
                    }
                    // Non-bonus sprites steer toward the float at up to 60 units per step in x.
                    // They add vertical steering only when dy is at least twice dx, so mostly
                    // diagonal gaps are closed sideways first.
                    if (!isBonus(currentUnit.entityKind)) {
                        if (currentUnit.path.posX > bobber.path.posX) {
                            currentUnit.sheetRow = 2;
                            currentUnit.path.targetX = -Math.min(60, dx);
                        } else if (currentUnit.path.posX < bobber.path.posX) {
                            currentUnit.sheetRow = 0;
                            currentUnit.path.targetX = Math.min(60, dx);
                        }
                        if (dy >= (dx << 1)) {
                            if (currentUnit.path.posY > bobber.path.posY) {
                                currentUnit.sheetRow = 3;
                                currentUnit.path.targetY = -Math.min(60, dy);
                            } else if (currentUnit.path.posY < bobber.path.posY) {
                                currentUnit.sheetRow = 1;
                                currentUnit.path.targetY = Math.min(60, dy);
                            }
                        }
                    }
                }
                break;
                case 3: {
                    // With the float back at the jetty or being recalled, the biting sprite stays
                    // put until the bite expires and then flees.
                    if (phase == 5 || phase == 8) {
                        if (elapsedTime > biteDeadline) {
                            bobber.delayMs = 400;
                            biteDeadline = -1;
                            currentUnit.unitState = 4;
                        }
                        break;
                    }
                    currentUnit.path.posX = bobber.path.posX;
                    currentUnit.path.posY = bobber.path.posY - toFixed(bobber.glyphHeight >> 1);
                    currentUnit.sheetRow = 1;
                    // Holding bit 4 during the bite hooks the sprite. This switches to phase 9
                    // with zero tension and a first pull change in 1000 to 2500 ms, and scares
                    // nearby sprites.
                    if ((key & 4) != 0) {
                        target = currentUnit;
                        biteDeadline = -1;
                        nextSwitchTime = elapsedTime + 1000 + 500 * Math.abs(random.nextInt() % 4);
                        fishPulling = false;
                        lineTension = 0;
                        currentUnit.unitState = 6;
                        phase = 9;
                        alertNearby(bobber.path.posX, bobber.path.posY);
                        break;
                    } else if (elapsedTime > biteDeadline) {
                        bobber.delayMs = 400;
                        biteDeadline = -1;
                        currentUnit.unitState = 4;
                    }
                }
                break;
                // Fleeing moves 120 units per step directly away on one axis, preferring x. Past
                // 80 pixels, the sprite goes back to roaming.
                case 4: {
                    if (distance < LevelScene.NOTICE_RANGE) {
                        if (currentUnit.path.posX > bobber.path.posX) {
                            currentUnit.path.targetX = 120;
                            currentUnit.sheetRow = 0;
                        } else if (currentUnit.path.posX < bobber.path.posX) {
                            currentUnit.sheetRow = 2;
                            currentUnit.path.targetX = -120;
                        } else if (currentUnit.path.posY > bobber.path.posY) {
                            currentUnit.sheetRow = 1;
                            currentUnit.path.targetY = 120;
                        } else if (currentUnit.path.posY < bobber.path.posY) {
                            currentUnit.sheetRow = 3;
                            currentUnit.path.targetY = -120;
                        }
                        break;
                    }
                    currentUnit.unitState = LevelScene.ROAM;
                }
                break;
                // Escaping sprites swim up until the bounds check in update() removes them above
                // the top.
                case LevelScene.ESCAPE: {
                    currentUnit.sheetRow = 3;
                    currentUnit.path.targetY = -120;
                }
                break;
            }
            currentUnit.path.posX += currentUnit.path.targetX;
            currentUnit.path.posY += currentUnit.path.targetY;
        }
        // At most one spawn per step, and only while fewer than 6 sprites exist; later spawns are
        // at least 10 s apart.
        if (sprites.size() < 6 &&
                elapsedTime > nextSpawnTime) {
            nextSpawnTime = elapsedTime + SPAWN_DELTA;
            spawnTarget(false);
        }
    }

    /**
     * Makes every non-bonus sprite still arriving, roaming or approaching within 40 pixels of the
     * point flee; biting, hooked and escaping sprites are left alone.
     */
    private void alertNearby(int posX, int posY) {
        for (int i = 0; i < sprites.size(); i++) {
            GlyphSheet currentUnit = (GlyphSheet) sprites.elementAt(i);
            if (currentUnit.unitState > LevelScene.APPROACH) {
                continue;
            }
            if (isBonus(currentUnit.entityKind)) {
                continue;
            }
            int distance = Math.abs(currentUnit.path.posX - posX) + Math.abs(currentUnit.path.posY - posY);
            if (distance < SCARE_RANGE) {
                currentUnit.unitState = 4;
            }
        }
    }

    /**
     * Draws complete level scene with all interactive elements.
     *
     * @param g Target graphics.
     */
    public final void paint(Graphics g) {
        // Draws the tiled, drifting background, the sprites, the float and line, the jetty, and
        // then overlays chosen by phase and mode. Clipping is reset to the full screen after each
        // clipped section.
        g.setClip(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
        int windOffsetX = 0;
        int windOffsetY = 0;
        // The tile offset cycles with the drift period: at 5000 ms into a 20000 ms period with
        // 32-pixel tiles it is 8, flipped to 24 for a positive period so the tiles scroll toward
        // +y.
        int driftPeriod = Math.abs(windY);
        if (driftPeriod > 0) {
            windOffsetY = (int) (elapsedTime % driftPeriod * background.getHeight() / driftPeriod);
            if (windY > 0) {
                windOffsetY = background.getHeight() - windOffsetY;
            }
        }
        driftPeriod = Math.abs(windX);
        if (driftPeriod > 0) {
            windOffsetX = (int) (elapsedTime % driftPeriod * background.getHeight() / driftPeriod);
            if (windX > 0) {
                windOffsetX = background.getHeight() - windOffsetX;
            }
        }
        // Tile rows start above the scroll position and continue to the screen bottom; rows
        // entirely above the screen are skipped.
        for (int y = scrollY - windOffsetY; y < CAMERA_HEIGHT; y += background.getHeight()) {
            if (y >= -background.getHeight()) {
                for (int x = -windOffsetX; x < CAMERA_WIDTH; x += background.getHeight()) {
                    g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        for (int i = 0; i < sprites.size(); i++) {
            GlyphSheet sprite = (GlyphSheet) sprites.elementAt(i);
            int anchor = Graphics.VCENTER;
            if (isBonus(sprite.entityKind)) {
                sprite.sheetRow = 0;
                // A bonus target that is biting or hooked is drawn hanging below its pinned point
                // instead of centred on it.
                if (sprite.unitState == 6 || sprite.unitState == 3) {
                    anchor = Graphics.TOP;
                }
            }
            sprite.draw(g, fromFixed(sprite.path.posX), fromFixed(sprite.path.posY) + scrollY, sprite.frame, sprite.sheetRow, Graphics.HCENTER | anchor);
            // An escaping sprite carries the bubble animation and the float's third row drawn
            // above it.
            if (sprite.unitState == LevelScene.ESCAPE) {
                bubble.draw(g, fromFixed(sprite.path.posX), fromFixed(sprite.path.posY) - (sprite.glyphHeight >> 1) + scrollY, bubble.frame, bubble.sheetRow, Graphics.TOP | Graphics.HCENTER);
                bobber.draw(g, fromFixed(sprite.path.posX), fromFixed(sprite.path.posY) - (sprite.glyphHeight >> 1) + scrollY, bobber.frame, 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // While the landing splash plays, it replaces the float. Otherwise the float is drawn from
        // flight to hooking, raised by its height posZ, with a shadow disc and a line while
        // airborne.
        if (landingSplash.mode != 0) {
            landingSplash.draw(g, fromFixed(bobber.path.posX), fromFixed(bobber.path.posY) - fromFixed(bobber.path.posZ) + scrollY, landingSplash.frame, 0, Graphics.VCENTER | Graphics.HCENTER);
        } else if (phase > 6 && phase <= 9) {
            if (bobber.path.posZ > 1) {
                g.setColor(0x000000);
                int w = bobber.glyphWidth >> 1;
                g.fillArc(fromFixed(bobber.path.posX) - (w >> 1), fromFixed(bobber.path.posY) - (w >> 1) + scrollY, w, w, 0, 360);
                g.drawLine(fromFixed(bobber.path.posX), fromFixed(bobber.path.posY) + scrollY, fromFixed(rodPosition.posX), lakeHeight - bobber.glyphHeight + scrollY);
            }
            bobber.draw(g, fromFixed(bobber.path.posX), fromFixed(bobber.path.posY) - fromFixed(bobber.path.posZ) + scrollY, bobber.frame, bobber.sheetRow, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (phase <= 9 && phase >= 5) {
            // The line fades from white to red as tension grows: 0 gives 0xffffff, 400 of 800
            // gives 255 - 127 = 128, or 0xff8080, and the limit gives 0xff0000.
            int amount = (int) (255 - 255 * lineTension / tensionLimit);
            g.setColor(0xff0000 | amount << 8 | amount);
            g.drawLine(fromFixed(bobber.path.posX), fromFixed(bobber.path.posY) - fromFixed(bobber.path.posZ) + scrollY, fromFixed(rodPosition.posX), lakeHeight - jetty.getHeight() + scrollY);
            g.drawLine(fromFixed(rodPosition.posX), lakeHeight - jetty.getHeight() + scrollY, fromFixed(rodPosition.posX), lakeHeight + scrollY);
        }
        g.drawImage(jetty, fromFixed(rodPosition.posX), lakeHeight + scrollY, Graphics.BOTTOM |
                Graphics.HCENTER);
        crosshair.draw(g, fromFixed(rodPosition.posX) - 5, lakeHeight + scrollY, crosshair.frame, 0, Graphics.BOTTOM |
                Graphics.HCENTER);
        // The warning icon blinks in 250 ms halves while a bite is pending or the hooked fish
        // pulls.
        if ((biteDeadline > 0 || phase == 9 && fishPulling) &&
                elapsedTime / 250 % 2 == 0) {
            int posX = fromFixed(bobber.path.posX) - (bobber.glyphWidth >> 1) - 2 - warningIcon.getWidth();
            // The icon sits left of the float, switching to the right side when it would come
            // within 4 pixels of the left edge.
            if (posX <= 4) {
                posX = fromFixed(bobber.path.posX) + (bobber.glyphWidth >> 1) + 2;
            }
            g.drawImage(warningIcon, posX, fromFixed(bobber.path.posY) + scrollY, Graphics.VCENTER |
                    Graphics.HCENTER);
        }
        if (phase == 9) {
            progressBar.draw(g, 0, CAMERA_HEIGHT, 1, 0, Graphics.BOTTOM | Graphics.LEFT);
            // The filled frame is clipped to a width proportional to tension and anchored at the
            // right end of the bar: 400 of 800 on a 60-pixel bar shows x 30 to 60.
            int progressWidth = (int) (lineTension * progressBar.glyphWidth / tensionLimit);
            g.setClip(progressBar.glyphWidth - progressWidth, CAMERA_HEIGHT - progressBar.glyphHeight, progressWidth, progressBar.glyphHeight);
            progressBar.draw(g, 0, CAMERA_HEIGHT, 0, 0, Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
            int hudOffset = EDGE_MARGIN;
            if (mode == 0) {
                hudOffset = EDGE_MARGIN + hudBadge.getHeight();
            }
            // The pointer's height on the gauge is the hooked sprite's y as a share of the
            // distance from the top down to the jetty line.
            int meterTop = depthGauge.getHeight() * fromFixed(target.path.posY) / (lakeHeight - jetty.getHeight());
            g.drawImage(depthGauge, 174, hudOffset + 2, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(depthPointer, 174 - (depthGauge.getWidth() >> 1), hudOffset + 2 + meterTop, Graphics.VCENTER | Graphics.HCENTER);
        }
        // The power meter shows while charging and during flight. Five nested rounded rectangles
        // form the frame; the yellow fill is clipped from the bottom.
        if (phase == 6 || phase == 7 && bobber.path.posZ > 0) {
            for (int i = 0; i < 5; i++) {
                g.setColor(Updatable.colors[i]);
                g.fillRoundRect(2 + i, 102 + i, 18 - (i << 1), 104 - (i << 1), 12, 12);
            }
            // A meter of 750 gives 47 pixels, so the clip spans y 154 to 201, the bottom of the
            // 94-pixel fill.
            int barHeight = meterValue * 94 / LevelScene.METER_MAX;
            g.setClip(2, 201 - barHeight, 18, barHeight);
            g.setColor(0xffff00);
            g.fillRoundRect(7, 107, 8, 94, 4, 4);
            g.setClip(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
        }
        if (phase == 12) {
            // The box holds the badge plus room for two text heights and margins, and is centred
            // at y 104, half the screen height.
            int boxH = badgeSprite.glyphHeight + (messageTextHeight << 1) + 4 + 10;
            int top = 104 - (boxH >> 1);
            MenuScreen.drawFrame(g, 39, top, 98, boxH);
            int align = 0;
            // Outside mode 2, a bonus catch has no line under its badge, so the text and badge
            // shift down by half a text height.
            if (mode != 2 &&
                    isBonus(target.entityKind)) {
                align = messageTextHeight >> 1;
            }
            engine.smallFont.drawText(g, message, CAMERA_CENTER_X, top + 5 + 2 + align, Graphics.TOP | Graphics.HCENTER);
            badgeSprite.draw(g, CAMERA_CENTER_X, top + (boxH >> 1) + align, target.entityKind, 0, Graphics.VCENTER |
                    Graphics.HCENTER);
            // Mode 2 bonus catches show progress toward the goal; fish show their size, plus the
            // reward in mode 0.
            if (mode == 2 &&
                    isBonus(target.entityKind)) {
                engine.smallFont.drawText(g, Integer.toString(catchGoal - catchesLeft) + " / " + Integer.toString(catchGoal), CAMERA_CENTER_X, top + (boxH >> 1) + (badgeSprite.glyphHeight >> 1) + 2, Graphics.TOP | Graphics.HCENTER);
            } else if (!isBonus(target.entityKind)) {
                String pointsScored = Integer.toString(lastSize) + engine.texts[93];
                if (mode == 0) {
                    pointsScored += "  " + Integer.toString(lastReward) + engine.texts[92];
                }
                engine.smallFont.drawText(g, pointsScored, CAMERA_CENTER_X, top + (boxH >> 1) + (badgeSprite.glyphHeight >> 1) + 2, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (phase == 13) {
            engine.drawRewardPanel(g, 4, score);
        }
        // The score is right-aligned at x 172, and the remaining time is shown as seconds and
        // tenths, for example 123456 ms as "123.4".
        if (mode == 0) {
            g.drawImage(hudBadge, CAMERA_WIDTH, 0, Graphics.TOP | Graphics.RIGHT);
            hudFont.drawText(g, engine.formatNumber(score), 172, 0, Graphics.TOP | Graphics.RIGHT);
            int remainingMs = (int) (MILLES_PER_ROUND - survivalTime);
            int secondsLeft = remainingMs / 1000;
            int tenthsLeft = remainingMs % 1000 / 100;
            g.drawImage(hudCorner, 0, 0, Graphics.TOP | Graphics.LEFT);
            // German settings use a comma as the decimal mark.
            String delimiter = engine.settings.languageCode.equals("de") ? "," : ".";
            hudFont.drawText(g, Integer.toString(secondsLeft) + delimiter + Integer.toString(tenthsLeft), 26, 0, Graphics.TOP | Graphics.LEFT);
        }
        // The traffic light shows through the title and countdown phases 0 to 3.
        if (phase <= 3) {
            GameCanvas2.drawTrafficLight(g, phase);
        }
        if (phase == 0) {
            paintTitle(g);
        }
    }

    /**
     * Sizes a framed panel to fit the wrapped prompt (wrapped at 158 pixels) under a title line,
     * centres it on screen, and draws the title and prompt inside it.
     */
    private void paintTitle(Graphics g) {
        char chars[] = engine.smallFont.wrap(engine.texts[99], 158);
        int panelWidth = engine.smallFont.measureWidth(chars, 0) + 8 + 10;
        int panelHeight = engine.smallFont.measureHeight(chars) + engine.font.fontHeight + 10 + 8;
        int left = CAMERA_CENTER_X - (panelWidth >> 1);
        int top = 104 - (panelHeight >> 1);
        MenuScreen.drawFrame(g, left, top, panelWidth, panelHeight);
        MenuScreen.drawFrame(g, left, top, panelWidth, panelHeight);
        engine.font.drawText(g, engine.texts[36], left + (panelWidth >> 1), top + 2 + 5, Graphics.TOP | Graphics.HCENTER);
        int promptSpace = panelHeight - (engine.font.fontHeight + 7);
        // The prompt is centred in the space below the title line, shifted up by 8 pixels.
        engine.smallFont.drawChars(g, chars, left + (panelWidth >> 1), top + engine.font.fontHeight + 7 + (promptSpace >> 1) - 8, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Checks if the type is a bonus target.
     *
     * @param fishKind Identifier of entity type.
     */
    private static boolean isBonus(int fishKind) {
        // The two bonus kinds don't drift or swim on their own, never flee when scared, and have
        // their own spawn rules and reward display.
        return (fishKind == CHEST ||
                fishKind == BOOT);
    }

    /**
     * Drops the 8 fractional bits, so 1280 gives 5; the arithmetic shift rounds negative values
     * toward minus infinity.
     */
    private static int fromFixed(int fractional) {
        return fractional >> 8;
    }

    /**
     * Adds 8 fractional bits: 5 becomes 1280.
     */
    private static int toFixed(int whole) {
        return whole << 8;
    }

    /**
     * Returns the direction from origin toward destination in 256 steps per turn, with y growing
     * downward: 64 points down, 128 toward -x and 192 up.
     */
    private static int angleBetween(Scroller origin, Scroller destination) {
        int posX1 = origin.posX;
        int posY1 = origin.posY;
        int posX2 = destination.posX;
        int posY2 = destination.posY;
        int absX = Math.abs(posX1 - posX2);
        // A vertical line gives 64 or 192 directly, avoiding a divide by zero; identical points
        // give 0.
        if (absX == 0) {
            if (posY2 > posY1) {
                return 64;
            } else if (posY2 < posY1) {
                return 192;
            }
            return 0;
        }
        int absY = Math.abs(posY1 - posY2);
        // The ratio of the two gaps is in fixed-point and matched against tanTable to get a
        // first-quadrant angle from 0 to 63.
        int slope = divFixed(absY, absX);
        int angle = nearestAngle(slope);
        // The quadrant is restored from the signs: up and to the right reflects to 256 - angle, up
        // and to the left to 128 + angle, and down and to the left to 128 - angle.
        if (posX2 >= posX1 && posY2 <= posY1) {
            angle = 256 - angle;
        } else if (posX2 < posX1 && posY2 <= posY1) {
            angle = 128 + angle;
        } else if (posX2 < posX1 && posY2 > posY1) {
            angle = 128 - angle;
        }
        // Masking maps 256 (from a first-quadrant angle of 0) back to 0.
        return angle & 255;
    }

    /**
     * Scans tanTable from index 0 and stops at the first entry that is no closer to the slope.
     * This finds the nearest entry when the table rises steadily.
     */
    private static int nearestAngle(int slope) {
        int nearest = 0;
        int minDiff = Integer.MAX_VALUE;
        int target = Math.abs(slope);
        for (int i = 0; i < 64; i++) {
            int diff = Math.abs(target - Updatable.tanTable[i]);
            if (diff < minDiff) {
                minDiff = diff;
                nearest = i;
            } else {
                break;
            }
        }
        return nearest;
    }

    /**
     * The angle is masked to one turn of 256 steps before indexing the table.
     */
    private static int sin(int angle) {
        return Updatable.sinTable[angle & 255];
    }

    /**
     * Cosine reuses the sine table shifted by a quarter turn (64 steps).
     */
    private static int cos(int angle) {
        return Updatable.sinTable[(64 - angle) & 255];
    }

    /**
     * Multiplies and removes 8 fractional bits, so a table value of 256 keeps the input unchanged
     * and 128 halves it.
     */
    private static int mulFixed(int value, int factor) {
        return value * factor >> 8;
    }

    /**
     * The dividend gains 8 fractional bits first, so dividing equal values gives 256, which is 1.0
     * in fixed-point.
     */
    private static int divFixed(int dividend, int divisor) {
        return (dividend << 8) / divisor;
    }

    /**
     * Maximum widget length for active oscillating meter.
     */
    static final int METER_MAX = 1500;
    /**
     * Screen height.
     */
    static final int CAMERA_HEIGHT = 208;
    /**
     * Screen width.
     */
    static final int CAMERA_WIDTH = 176;
    /**
     * Screen center.
     */
    static final int CAMERA_CENTER_X = CAMERA_WIDTH >> 1;
    /**
     * Preferred top spacing.
     */
    static final int EDGE_MARGIN = 2;
    /**
     * Initial upward velocity after launch.
     */
    static final int CAST_LIFT = 1200;
    /**
     * Distance triggering detection and evasion reactions.
     */
    static final int NOTICE_RANGE = 20480;
    /**
     * Distance triggering evasive action
     */
    static final int SCARE_RANGE = 10240;
    /**
     * Minimum interval between spawns of new enemies.
     */
    static final int SPAWN_DELTA = 10000;
    /**
     * Walking speed of enemies.
     */
    static final int MOVE_SPEED = 30;
    /**
     * Sideways steering while a target is held.
     */
    static final int STRAFE = 100;
    /**
     * Steering in flight and pull force after landing.
     */
    static final int LEAP = 360;
    /**
     * Steering when not in flight.
     */
    static final int SNAP = 100;
    /**
     * Pull force while returning to the start position.
     */
    static final int RECALL_SPEED = 500;
    /**
     * Pull of the held target and entry speed of arriving enemies.
     */
    static final int AIM_JUMP = 60;
    /**
     * Length of a timed round in milliseconds.
     */
    static final int MILLES_PER_ROUND = 300000;
    /**
     * Pause before a fish decides its next move.
     */
    static final int DECISION_DELAY = 2500;
    /**
     * Interval between fixed game steps.
     */
    static final int SUBSTEP = 25;
    /**
     * Enemy roams inside the level.
     */
    static final int ROAM = 1;
    /**
     * Lost target leaves the level upwards.
     */
    static final int ESCAPE = 5;
    /**
     * Enemy has spawned and enters area.
     */
    static final int ARRIVE = 0;
    /**
     * Fish swims towards the float.
     */
    static final int APPROACH = 2;
}
