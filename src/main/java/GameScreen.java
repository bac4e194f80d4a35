/*
 * Runs a note-matching minigame that is drawn with pieces of the player's character. init loads
 * fonts, images and sprites, then setupLevel fills a row of notes and a shuffled lane mapping for
 * the current level. update drives a state machine: 0 shows instructions, 4 a level banner, 1 to 3
 * a countdown light, 5 play and 6 the result. Notes slide right by a base x per note plus one
 * shared scroll offset, and a key press is judged against each note inside a window between two
 * markers. Every timer reads elapsedTime, which is built from the times passed to update, and
 * paint draws whatever state update has left behind.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen implements Updatable {
    public GameCanvas2 game;

    // Gameplay tracking
    public long lastTime;
    /**
     * Sum of time deltas since the first update; used as the clock for all deadlines and
     * animations.
     */
    public long elapsedTime;
    /**
     * elapsedTime at which countdown states 1 to 3 move on.
     */
    public long stateDeadline;
    /**
     * The bonus flash is painted while this is later than elapsedTime.
     */
    public long flashDeadline;

    // Note management; each note holds lane, hit state and x offset
    public int[][] notes;
    /**
     * Permutation of 0..3 giving the glyph row shown for each lane; hits compare these mapped
     * values.
     */
    public int[] laneOrder;
    public int noteCount;
    public int noteSpacing;
    /**
     * Count of leading notes whose right edge has passed x 0; drives the progress bar.
     */
    public int notesShown;

    // Scoring
    public int score;
    public int hitCount;
    public int missCount;
    public int targetHits;

    /**
     * True while hitCount is a nonzero multiple of 5; such hits score double and show the flash.
     */
    public boolean bonusPending;

    // Level progression
    public int level;
    /**
     * For levels 0 to 4 it is half the table value; after that it grows by 25% per level.
     */
    public int speed;
    /**
     * 0 instructions, 1 to 3 countdown, 4 level banner, 5 play, 6 result.
     */
    public int state;

    // Images
    public Image background;
    public Image footerImage;
    public Image tileImage;
    public Image barBackground;
    public Image stepImage;
    public Image legendImage;
    public Image laneImage;
    public Image scoreIcon;
    public Image barFill;

    // Sprites
    public Animation mainSprite;
    public Animation heroTorso;
    public Animation heroLegs;
    public Animation bubbleSprite;
    public GlyphSheet bonusFlash;
    public GlyphSheet noteSheet;
    public GlyphSheet indicator;

    public Scroller startMarker;
    public Scroller endMarker;
    public Scroller noteScroll;
    public Scroller tileTrack;
    public Scroller flashTrack;

    public TextRenderer textRenderer;

    public GameScreen(GameCanvas2 game) {
        this.game = game;
    }

    public final void init() {
        this.game.drawSplash();
        // The large font is created once and kept on the game object for later uses.
        if (this.game.font == null) {
            this.game.font = new TextRenderer(49, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?ÀÁÇÉÍÓÖÚÜàáãçéêíóõöúüý0123456789%/'ĄąćČčďĘęĚěĞğİıŁłńňŘřŚśŞşŠšťŮůźżŽž" +
                    "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя.", -1);
        }

        this.game.drawSplash();
        // Head, torso and legs follow the player's character settings, using the same index rules
        // as CharacterView.
        this.mainSprite = new Animation(187, 85, this.game.getPalette(68 + this.game.playerSim.variant));

        this.heroTorso = new Animation(188 + (!this.game.playerSim.compact ? this.game.playerSim.torsoStyle + 4 : this.game.playerSim.torsoStyle),
                86 + (!this.game.playerSim.compact ? this.game.playerSim.torsoStyle + 4 : this.game.playerSim.torsoStyle),
                this.game.getPalette(40 + this.game.playerSim.torsoColor));

        this.heroLegs = new Animation(196 + (!this.game.playerSim.compact ? this.game.playerSim.legStyle + 4 : this.game.playerSim.legStyle),
                94 + (!this.game.playerSim.compact ? this.game.playerSim.legStyle + 4 : this.game.playerSim.legStyle),
                this.game.getPalette(48 + this.game.playerSim.legColor));

        this.game.drawSplash();
        this.mainSprite.setSequence(0);
        this.mainSprite.frame = this.mainSprite.resetFrame;
        this.mainSprite.interval = 100;
        this.mainSprite.mode = 1;
        this.bubbleSprite = new Animation(109, 75);

        this.game.drawSplash();
        this.background = GameCanvas2.loadImage(102);
        this.footerImage = GameCanvas2.loadImage(101);
        this.tileImage = GameCanvas2.loadImage(100);
        this.barBackground = GameCanvas2.loadImage(103);

        this.game.drawSplash();
        this.stepImage = GameCanvas2.loadImage(104);
        this.legendImage = GameCanvas2.loadImage(105);
        this.laneImage = GameCanvas2.loadImage(149);
        this.scoreIcon = GameCanvas2.loadImage(106);
        this.barFill = GameCanvas2.loadImage(110);

        this.game.drawSplash();
        this.noteSheet = new GlyphSheet(114, 25);
        this.noteSheet.minFrame = 0;
        this.noteSheet.delayMs = 250;

        this.game.drawSplash();
        this.indicator = new GlyphSheet(108, 22);
        this.indicator.delayMs = 150;
        this.indicator.mode = 4;
        this.indicator.finished = true;
        this.indicator.maxLoops = 1;

        this.bonusFlash = new GlyphSheet(107, 21);
        this.bonusFlash.delayMs = 150;
        this.bonusFlash.mode = 2;

        // Starts at the y where the character sprites are drawn (background height minus 70% of
        // sprite height), shifted left by 8 as the scroller's posY is read with >> 8.
        this.flashTrack = new Scroller(0, (this.background.getHeight() - 7 * this.mainSprite.height / 10) << 8);
        this.game.drawSplash();

        this.textRenderer = this.game.smallFont;
        // Gap between notes: one glyph plus two step images.
        this.noteSpacing = this.noteSheet.glyphWidth + (this.stepImage.getWidth() << 1);

        // Its posX is used as a pixel x without a shift in update and paint, while
        // startMarker.posX is shifted right by 8.
        this.endMarker = new Scroller(117 + (this.noteSheet.glyphWidth >> 1), 0);
        this.level = 0;
        this.setupLevel();
        // Overrides the 4 set by setupLevel, so the first level opens on the instructions.
        this.state = 0;
        this.game.drawSplash();
    }

    private void setupLevel() {
        // Starts as the identity, then each index is swapped with a random one. Swapping keeps it
        // a permutation, and abs(nextInt() % 4) is always 0..3.
        this.laneOrder = new int[4];
        for (int idx = 0; idx < 4; idx++) {
            this.laneOrder[idx] = idx;
        }

        for (int idx = 0; idx < 4; idx++) {
            int tmp = this.laneOrder[idx];
            int swapIndex = Math.abs(this.game.random.nextInt() % 4);
            this.laneOrder[idx] = this.laneOrder[swapIndex];
            this.laneOrder[swapIndex] = tmp;
        }

        this.notesShown = 0;
        // Levels above 4 reuse row 4, so counts and lane number stop growing there.
        this.noteCount = LevelTables.difficultyTable[Math.min(this.level, 4)][0];
        this.targetHits = LevelTables.difficultyTable[Math.min(this.level, 4)][1];

        if (this.level >= 5) {
            // Example: a table value of 200 gives 100 at levels 0 to 4, then 125 at level 5 and
            // 156 at level 6, with integer division.
            this.speed = this.speed * 125 / 100;
        } else {
            this.speed = LevelTables.difficultyTable[this.level][2] * 50 / 100;
        }

        this.notes = new int[this.noteCount][];
        for (int idx = 0; idx < this.notes.length; idx++) {
            this.notes[idx] = new int[3];
            // Lane is 0..laneCount-1, where laneCount comes from column 3.
            this.notes[idx][0] = Math.abs(this.game.random.nextInt() % LevelTables.difficultyTable[Math.min(this.level, 4)][3]);
            this.notes[idx][1] = 0;
            // Note 0 starts just off the left edge, and each later note sits a further noteSpacing
            // to the left, so notes enter in index order.
            this.notes[idx][2] = -this.noteSheet.glyphWidth - idx * this.noteSpacing;
        }

        // 29952 is 117 << 8, so the window's left bound starts at pixel 117.
        this.startMarker = new Scroller(29952, 0);
        this.noteScroll = new Scroller(0, 0);
        // Each scroller runs over one spacing or one tile width and is restarted in update when it
        // stops.
        this.noteScroll.moveWithSpeed(this.noteSpacing, 0, 0, this.speed);
        this.tileTrack = new Scroller(0, 0);
        this.tileTrack.moveWithSpeed(this.tileImage.getWidth(), 0, 0, this.speed);

        this.hitCount = 0;
        this.bonusPending = false;
        // Each new level waits on the banner for FIRE.
        this.state = 4;
    }

    public final void update(int key, long now) {
        // Skips the first call so elapsedTime does not jump by the absolute time.
        if (this.lastTime > 0L) {
            this.elapsedTime += now - this.lastTime;
        }

        this.lastTime = now;

        switch (this.state) {
            // FIRE moves 0 to 4 and 4 to 1. States 1 and 2 each last 1000 ms and state 3 lasts 500
            // ms, then play starts in 5.
            case 0:
                if (key == Canvas.FIRE) {
                    this.state = 4;
                }
                break;

            case 1:
                if (this.elapsedTime > this.stateDeadline) {
                    this.state = 2;
                    this.stateDeadline = this.elapsedTime + 1000L;
                }
                break;

            case 2:
                if (this.elapsedTime > this.stateDeadline) {
                    this.state = 3;
                    this.stateDeadline = this.elapsedTime + 500L;
                }
                break;

            case 3:
                if (this.elapsedTime > this.stateDeadline) {
                    this.state = 5;
                    this.stateDeadline = this.elapsedTime;
                }
                break;

            case 4:
                if (key == Canvas.FIRE) {
                    this.stateDeadline = this.elapsedTime + 1000L;
                    this.state = 1;
                }
                break;

            case 5:
                this.startMarker.step();
                this.indicator.update(this.elapsedTime);
                this.bonusFlash.update(this.elapsedTime);

                // On reaching a multiple of 5 hits, the window's left bound slides right by a
                // quarter glyph. It returns to 117 at the first hit that breaks the multiple.
                if (!this.bonusPending && this.hitCount > 0 && this.hitCount % 5 == 0) {
                    this.bonusPending = true;
                    this.startMarker.moveWithSpeed((this.startMarker.posX >> 8) + (this.noteSheet.glyphWidth >> 2), 0, 0, 500);
                } else if (this.bonusPending && this.hitCount % 5 != 0) {
                    this.bonusPending = false;
                    this.startMarker.moveWithSpeed(117, 0, 0, 500);
                }

                this.tileTrack.step();
                this.noteScroll.step();
                this.noteSheet.update(this.elapsedTime);
                this.mainSprite.update(this.elapsedTime);
                this.flashTrack.step();

                // The tile row repeats every tile width, so restarting from 0 looks continuous.
                if (!this.tileTrack.moving) {
                    this.tileTrack = new Scroller(0, 0);
                    this.tileTrack.moveWithSpeed(this.tileImage.getWidth(), 0, 0, this.speed);
                }

                // Keeps on-screen x unchanged. Example: spacing 24 with base -30 ends at -6; after
                // restart the base is -6 and the offset 0, still -6.
                if (!this.noteScroll.moving) {
                    this.noteScroll = new Scroller(0, 0);
                    this.noteScroll.moveWithSpeed(this.noteSpacing, 0, 0, this.speed);

                    for (int idx = 0; idx < this.notes.length; idx++) {
                        this.notes[idx][2] += this.noteSpacing;
                    }
                }

                for (int idx = 0; idx < this.notes.length; idx++) {
                    int laneIndex = -1;

                    // UP maps to lane 2, LEFT to 1, RIGHT to 0, DOWN to 3; any other key gives no
                    // lane.
                    switch (key) {
                        case Canvas.UP:
                            laneIndex = 2;
                            break;
                        case Canvas.LEFT:
                            laneIndex = 1;
                            break;
                        case Canvas.RIGHT:
                            laneIndex = 0;
                            break;
                        case Canvas.DOWN:
                            laneIndex = 3;
                    }

                    // Keys for lanes the current level lacks are ignored.
                    if (laneIndex >= LevelTables.difficultyTable[Math.min(this.level, 4)][3]) {
                        laneIndex = -1;
                    }

                    // Window test: the note's offset edge must reach the left marker and not pass
                    // endMarker. Only pending notes count and only until the target is met. Every
                    // note inside the window reacts to the same press.
                    if (laneIndex != -1 && this.notes[idx][2] + (this.noteScroll.posX >> 8)
                            + this.noteSheet.glyphData[5][0] + this.noteSheet.glyphData[2][0] >= this.startMarker.posX >> 8
                            && this.notes[idx][2] + (this.noteScroll.posX >> 8) + this.noteSheet.glyphData[5][0] <= this.endMarker.posX
                            && this.notes[idx][1] == 0 && this.hitCount < this.targetHits) {

                        this.mainSprite.setSequence(0);
                        this.indicator.frame = 0;
                        this.indicator.finished = false;

                        // laneOrder is a permutation, so equal mapped values mean the note's lane
                        // matches the key's lane.
                        if (this.laneOrder[this.notes[idx][0]] == this.laneOrder[laneIndex]) {
                            this.notes[idx][1] = 1;
                            this.noteSheet.mode = 1;
                            this.noteSheet.setRange(1, 3);
                            this.noteSheet.frame = 1;
                            this.hitCount++;
                            this.score += 100;

                            // A bonus hit scores 200 in all and starts the flash rising one glyph
                            // height from the character's y over 700 ms.
                            if (this.bonusPending) {
                                this.score += 100;
                                this.flashDeadline = this.elapsedTime + 1500L;
                                this.flashTrack = new Scroller(0, (this.background.getHeight() - 7 * this.mainSprite.height / 10) << 8);
                                this.flashTrack.moveWithSpeed(0, -this.bonusFlash.glyphHeight, 0, 700);
                            }
                        } else {
                            this.noteSheet.mode = 1;
                            this.noteSheet.setRange(1, 3);
                            this.noteSheet.frame = 1;
                            // Wrong lane: the note is spent, counted as a miss, and 10 points are
                            // lost with the score floored at 0.
                            this.notes[idx][1] = 2;
                            this.missCount++;
                            this.score = Math.max(0, this.score - 10);
                        }
                    }

                    // Counts notes strictly in order; note idx is added only once all earlier
                    // notes have been counted.
                    if (this.notesShown == idx && this.notes[idx][2] + (this.noteScroll.posX >> 8) + this.noteSheet.glyphWidth > 0) {
                        this.notesShown++;
                    }

                    // The last note passing x 176 before the target is met ends the game as a
                    // loss.
                    if (idx == this.noteCount - 1 && this.notes[idx][2] + (this.noteScroll.posX >> 8) > 176 && this.hitCount < this.targetHits) {
                        this.state = 6;
                        this.game.showResult(0, this.score);
                    }

                    // noteSheet is shared, so every animating note completes when its frame
                    // reaches 3.
                    if (this.notes[idx][1] == 1 && this.noteSheet.frame == 3) {
                        this.notes[idx][1] = 3;
                    } else if (this.notes[idx][1] == 2 && this.noteSheet.frame == 3) {
                        this.notes[idx][1] = 4;
                    }

                    // A pending note that slides past endMarker is a miss with the same 10-point
                    // loss.
                    if (this.notes[idx][2] + (this.noteScroll.posX >> 8) > this.endMarker.posX && this.notes[idx][1] == 0) {
                        this.notes[idx][1] = 4;
                        this.missCount++;
                        this.score = Math.max(0, this.score - 10);
                    }
                }

                // The level ends once the target is met and the main sprite reaches its last
                // frame. setupLevel sets state 4 and the return skips the rest of this update.
                if (this.hitCount >= this.targetHits && this.mainSprite.frame == this.mainSprite.lastFrame) {
                    this.level++;
                    this.setupLevel();
                    return;
                }
                break;

            case 6:
                switch (key) {
                    case Canvas.FIRE:
                        // FIRE on the result picks the next screenState based on fromMinigameMenu.
                        if (this.game.fromMinigameMenu) {
                            this.game.screenState = 4;
                            return;
                        } else {
                            this.game.screenState = 2;
                            return;
                        }
                }
                break;
        }
    }

    public final void paint(Graphics graphics) {
        // The code treats the screen as 176 by 208; the background is tiled across that width.
        for (int x = 0; x < 176; x += this.background.getWidth()) {
            graphics.drawImage(this.background, x, 0, Graphics.TOP | Graphics.LEFT);
        }

        // The character is anchored a quarter glyph left of endMarker. Torso and legs use frame 0
        // of the main sprite's sequence, and the bubble uses the main frame in row 0.
        this.mainSprite.paint(graphics, this.endMarker.posX - (this.noteSheet.glyphWidth >> 2), this.background.getHeight() - 7 * this.mainSprite.height / 10, this.mainSprite.frame, this.mainSprite.sequence, Graphics.TOP | Graphics.HCENTER);
        this.heroTorso.paint(graphics, this.endMarker.posX - (this.noteSheet.glyphWidth >> 2), this.background.getHeight() - 7 * this.mainSprite.height / 10, 0, this.mainSprite.sequence, Graphics.TOP | Graphics.HCENTER);
        this.heroLegs.paint(graphics, this.endMarker.posX - (this.noteSheet.glyphWidth >> 2), this.background.getHeight() - 7 * this.mainSprite.height / 10, 0, this.mainSprite.sequence, Graphics.TOP | Graphics.HCENTER);
        this.bubbleSprite.paint(graphics, this.endMarker.posX - (this.noteSheet.glyphWidth >> 2), this.background.getHeight() - 7 * this.mainSprite.height / 10, this.mainSprite.frame, 0, Graphics.TOP | Graphics.HCENTER);
        GameCanvas2.drawMirroredPair(graphics, this.footerImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);

        if (this.flashDeadline > this.elapsedTime) {
            this.bonusFlash.draw(graphics, this.endMarker.posX - (this.noteSheet.glyphWidth >> 2), this.flashTrack.posY >> 8, this.bonusFlash.frame, 0, Graphics.VCENTER | Graphics.HCENTER);
        }

        graphics.drawImage(this.scoreIcon, 0, 3, Graphics.TOP | Graphics.LEFT);
        // Level label centred on the left icon; the score label is centred on the right one.
        this.textRenderer.drawText(graphics, this.game.texts[48] + Integer.toString(this.level + 1), this.scoreIcon.getWidth() >> 1, 3 + (this.scoreIcon.getHeight() >> 1), Graphics.VCENTER | Graphics.HCENTER);

        graphics.drawImage(this.scoreIcon, 176, 3, Graphics.TOP | Graphics.RIGHT);
        this.textRenderer.drawText(graphics, this.game.texts[49] + this.game.formatNumber(this.score), 176 - (this.scoreIcon.getWidth() >> 1), 3 + (this.scoreIcon.getHeight() >> 1), Graphics.VCENTER | Graphics.HCENTER);

        graphics.drawImage(this.barBackground, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        // Clip width is notesShown/noteCount of the fill width, e.g. 5 of 20 notes over 80 px
        // shows 20 px. The clip is then reset to the full screen.
        graphics.setClip(0, 208 - this.barBackground.getHeight(), this.notesShown * this.barFill.getWidth() / this.noteCount, this.barBackground.getHeight());
        graphics.drawImage(this.barFill, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);

        this.textRenderer.drawText(graphics, Integer.toString(this.hitCount) + "/" + Integer.toString(this.targetHits), this.barFill.getWidth() + 2, 208 - (this.barBackground.getHeight() >> 1), Graphics.VCENTER | Graphics.LEFT);

        int legendY = (this.background.getHeight() >> 1) - (this.legendImage.getHeight() >> 1);
        GameCanvas2.drawMirroredPair(graphics, this.legendImage, 0, legendY, Graphics.TOP | Graphics.LEFT);

        int laneCount = LevelTables.difficultyTable[Math.min(this.level, 4)][3];

        // Lane art is shown only for 3 or more lanes: full width for 4, half width for 3.
        if (LevelTables.difficultyTable[Math.min(this.level, 4)][3] >= 3) {
            int regionWidth = laneCount > 3 ? this.laneImage.getWidth() : this.laneImage.getWidth() >> 1;
            GameCanvas2.drawImageRegion(graphics, this.laneImage, 0, 0, regionWidth, this.laneImage.getHeight(), Sprite.TRANS_NONE, 0, legendY + this.legendImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }

        for (int lane = 0; lane < laneCount; lane++) {
            // lanePositions holds x,y pairs per lane. Column 1 of the lane's mapped row is the
            // legend glyph.
            this.noteSheet.draw(graphics, 0 + LevelTables.lanePositions[lane << 1], legendY + LevelTables.lanePositions[(lane << 1) + 1], 1, this.laneOrder[lane], Graphics.BOTTOM | Graphics.HCENTER);
        }

        // Starts one tile left of 0 so the positive tileTrack offset leaves no gap at the left
        // edge.
        for (int tileX = -this.tileImage.getWidth(); tileX < 208; tileX += this.tileImage.getWidth()) {
            graphics.drawImage(this.tileImage, tileX + (this.tileTrack.posX >> 8), this.background.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        for (int noteIndex = 0; noteIndex < this.notes.length; noteIndex++) {
            // Pending notes use column 0. Hit and wrong notes use the shared animation frame, with
            // wrong ones in row 4. Done hits stack three columns, and misses use column 3 of row
            // 4.
            if (this.notes[noteIndex][1] == 0) {
                this.noteSheet.draw(graphics, this.notes[noteIndex][2] + (this.noteScroll.posX >> 8), this.background.getHeight() + this.tileImage.getHeight(), 0, this.laneOrder[this.notes[noteIndex][0]], Graphics.BOTTOM | Graphics.LEFT);
            } else if (this.notes[noteIndex][1] == 1) {
                this.noteSheet.draw(graphics, this.notes[noteIndex][2] + (this.noteScroll.posX >> 8), this.background.getHeight() + this.tileImage.getHeight(), this.noteSheet.frame, this.laneOrder[this.notes[noteIndex][0]], Graphics.BOTTOM | Graphics.LEFT);
            } else if (this.notes[noteIndex][1] == 2) {
                this.noteSheet.draw(graphics, this.notes[noteIndex][2] + (this.noteScroll.posX >> 8), this.background.getHeight() + this.tileImage.getHeight(), this.noteSheet.frame, 4, Graphics.BOTTOM | Graphics.LEFT);
            } else if (this.notes[noteIndex][1] == 3) {
                this.noteSheet.draw(graphics, this.notes[noteIndex][2] + (this.noteScroll.posX >> 8), this.background.getHeight() + this.tileImage.getHeight(), this.noteSheet.columns - 1, this.laneOrder[this.notes[noteIndex][0]], Graphics.BOTTOM | Graphics.LEFT);
                this.noteSheet.draw(graphics, this.notes[noteIndex][2] + (this.noteScroll.posX >> 8), this.background.getHeight() + this.tileImage.getHeight(), 0, this.laneOrder[this.notes[noteIndex][0]], Graphics.BOTTOM | Graphics.LEFT);
                this.noteSheet.draw(graphics, this.notes[noteIndex][2] + (this.noteScroll.posX >> 8), this.background.getHeight() + this.tileImage.getHeight(), 3, this.laneOrder[this.notes[noteIndex][0]], Graphics.BOTTOM | Graphics.LEFT);
            } else if (this.notes[noteIndex][1] == 4) {
                this.noteSheet.draw(graphics, this.notes[noteIndex][2] + (this.noteScroll.posX >> 8), this.background.getHeight() + this.tileImage.getHeight(), 3, 4, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        this.indicator.draw(graphics, this.endMarker.posX - (this.noteSheet.glyphWidth >> 1), this.background.getHeight(), this.indicator.frame, 0, Graphics.VCENTER | Graphics.HCENTER);
        graphics.drawImage(this.stepImage, this.startMarker.posX >> 8, this.background.getHeight(), Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(this.stepImage, this.endMarker.posX, this.background.getHeight(), Graphics.TOP | Graphics.HCENTER);

        // The traffic light reflects states 0 to 3.
        if (this.state <= 3) {
            GameCanvas2.drawTrafficLight(graphics, this.state);
        }

        switch (this.state) {
            case 0:
                this.paintInstructions(graphics);
                return;

            case 4:
                graphics.setColor(0);
                // A black box two font heights tall centred on (88, 104), filled one pixel inside
                // with the banner colour.
                graphics.fillRect(44, 104 - this.textRenderer.fontHeight, 88, this.textRenderer.fontHeight << 1);
                graphics.setColor(9069416);
                graphics.fillRect(45, 104 - this.textRenderer.fontHeight + 1, 86, (this.textRenderer.fontHeight << 1) - 2);
                this.textRenderer.drawText(graphics, this.game.texts[48] + Integer.toString(this.level + 1), 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                return;

            case 6:
                this.game.drawRewardPanel(graphics, 0, this.score);
        }
    }

    private void paintInstructions(Graphics graphics) {
        // The text is wrapped to 158 px. The box is the text width plus 18, tall enough for the
        // title, text and margins, and centred on (88, 104). The text is centred in the space
        // below the title.
        char[] lines = this.game.smallFont.wrap(this.game.texts[95], 158);
        int boxWidth = this.game.smallFont.measureWidth(lines, 0) + 8 + 10;
        int boxHeight = 35 + this.game.smallFont.measureHeight(lines) + this.game.font.fontHeight + 10 + 8;
        int boxX = 88 - (boxWidth >> 1);
        int boxY = 104 - (boxHeight >> 1);

        MenuScreen.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
        MenuScreen.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
        this.game.font.drawText(graphics, this.game.texts[32], boxX + (boxWidth >> 1), boxY + 2 + 5, Graphics.TOP | Graphics.HCENTER);

        int textOffset = 7 + this.game.font.fontHeight;
        this.game.smallFont.drawChars(graphics, lines, boxX + (boxWidth >> 1), boxY + textOffset + (boxHeight - textOffset >> 1), Graphics.VCENTER | Graphics.HCENTER);
    }
}
