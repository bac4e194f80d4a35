import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends MidiCanvas implements Runnable, Updatable {

    public static int[] sharedTable;
    public MIDlet midlet;
    public Display display;
    public Graphics graphics;
    public Image logoImage;
    public int screenState;
    public int previousState;
    public int mode;
    public int frameCounter;
    public String[] texts;
    public PrefsStore settings;
    public MenuScreen menu;
    public TextRenderer bigFont;
    public Image tileImage;
    public Image background;
    public Image offscreen;
    public short[] mapCells;
    public int mapCols;
    public int cameraY;
    public int cursor2;
    public int cursorX;
    public int selectedIndex;
    public int camY;
    public int maxScrollX;
    public int maxScrollY;
    public int count;
    public int level;
    public int animStep2;
    public Scroller position;
    public Scroller bufferB;
    public long startTime;
    public int delay;
    public int time;
    public int drawState;
    public int actionType;
    public int actionCategory;
    public short[][] currentPath;
    public boolean dirty;
    public int animTick;
    public boolean animating;
    public int retries;
    public int chosenDirection;
    public boolean gameOver2;
    public int heroLevel;
    public boolean fadeIn;
    public AnimState[] actors;
    public FontData[] models;
    public int[] counters;
    public short[] commandQueue;
    public int dialogState;
    public int cursorIndex;
    public boolean helpShown;
    public byte[][][] byteLayers;
    public byte[][] byteTable;
    public Vector actionQueue;
    public Settings[] chapters;
    public short[] actionQueue2;
    public int[] collectedCounts = new int[9];
    public int[] availableCounts = new int[9];
    public int activeHotspot;
    public int keyCode;
    public int activeNode;
    public int fightPhase;
    public boolean needsRedraw;
    public long deadlineMillis;
    public boolean exitRequested;
    public int coinCount;
    public int coinLimit;
    public Vector doneHotspots;
    public Vector[] hotspotLists = new Vector[9];
    public boolean[] flags = new boolean[40];
    public int pendingAction;
    public CharacterView player2;
    public long startTime2;
    public long messageDeadline;
    public long nextHintTime;
    public long nextAnimTime;
    public int highScore;
    public int attemptCount;
    public int hitPoints;
    public GlyphSheet ballSprite;
    public Scroller cameraShake = new Scroller();
    public int pageIndex = 0;
    public boolean bonusActive;
    public int hintMenuIndex;
    public boolean inMenu;
    public boolean autoFire;
    public int lastKey;
    public int cellY;
    public Random random;
    public int combo;
    public int hoverY;
    public boolean cameraLocked;
    public GlyphSheet cursorSprite;
    public GlyphSheet backBuffer;
    public String statusText;
    public Scroller bufferC;
    public Scroller bobOffset;
    public GlyphSheet bulletSprite;
    public GlyphSheet coinSprite;
    public long nextSpawn;
    public int playerMode;
    public int bankIndex;
    public int brightness;
    public int contrast;
    public boolean levelOpened;
    public boolean guideRequested;
    public boolean keyReleased;
    public Vector dialogQueue;
    public Vector bullets;
    public Vector pickups;
    public int roomIndex;
    public boolean[] collectedFlags;
    public boolean[] achievements;
    public boolean adsEnabled;
    public int currentLevel;
    public int characterId;
    public long inputDelayUntil;
    public boolean bonusEnabled;
    public Image gemImage;
    public int coinCount2;
    public Scroller bufferE;
    public long lightStartTime;
    public long endedAt;
    public int attempts;
    public boolean awaitingInput;
    public int activeDoorId;
    public boolean autoLoadObjects;
    public boolean doubleScore;
    public int levelCount;
    public boolean cutsceneActive;

    private boolean loadGame() {
        drawSplash();
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("game", false)).getNumRecords() == 0) {
                return false;
            }
            byte[] record  = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream input  = new DataInputStream(stream);
            menu.counter   = input.readInt();
            hitPoints = input.readInt();
            attemptCount = input.readInt();
            characterId  = input.readInt();
            counters  = new int[this.byteLayers.length + 12];
            for (int i = 0; i < this.counters.length; ++i) {
                drawSplash();
                this.counters[i] = input.readInt();
            }
            for (int i = 0; i < this.chapters.length; ++i) {
                drawSplash();
                this.chapters[i].index = (short)input.readInt();
                this.chapters[i].visible = input.readBoolean();
                this.chapters[i].anim = (short)input.readInt();
                this.chapters[i].targetId = (short)input.readInt();
                this.chapters[i].parentId = (short)input.readInt();
                this.chapters[i].locked = input.readBoolean();

                this.chapters[i].flipped = input.readBoolean();
                this.chapters[i].dirty = input.readBoolean();

            }
            if (this.chapters[1].dirty) {
                bonusEnabled = true;
            }
            for (int i = 0; i < this.flags.length; ++i) {
                drawSplash();
                this.flags[i] = input.readBoolean();
            }
            coinCount = input.readInt();
            coinLimit = input.readInt();
            activeHotspot = input.readInt();
            this.doneHotspots = new Vector();
            if (this.coinLimit > 0) {
                int[][] pairs = new int[this.coinLimit][];
                int i = 0;
                while (i < this.coinLimit) {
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
                        while (pairIndex < this.coinLimit) {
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
            int list = 0;
            while (list < 9) {
                drawSplash();
                this.collectedCounts[list] = input.readInt();
                this.availableCounts[list] = input.readInt();
                this.hotspotLists[list] = new Vector();
                if (this.availableCounts[list] - this.collectedCounts[list] > 0) {
                    int[][] pairs = new int[this.availableCounts[list] - this.collectedCounts[list]][];
                    int i = 0;
                    while (i < this.availableCounts[list] - this.collectedCounts[list]) {
                        drawSplash();
                        (pairs[i] = new int[2])[0] = input.readInt();
                        pairs[i][1] = input.readInt();
                        this.hotspotLists[list].addElement(pairs[i]);
                        ++i;
                    }
                    if (this.actors != null) {
                        int actorIndex = 0;
                        while (actorIndex < this.actors.length) {
                            drawSplash();
                            AnimState actor = this.actors[actorIndex];
                            int pairIndex = 0;
                            while (pairIndex < this.availableCounts[list] - this.collectedCounts[list]) {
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
                ++list;
            }
            this.actionQueue = new Vector();
            int itemCount = input.readInt();
            int j = 0;
            while (j < itemCount) {
                drawSplash();
                int slot = input.readInt();
                this.models[slot].offset = input.readInt();
                this.models[slot].count = input.readInt();
                this.models[slot].glyphs[this.models[slot].count].flip = input.readBoolean();
                this.models[slot].visible = input.readBoolean();
                this.models[slot].mark = input.readShort();
                this.actionQueue.addElement(new Integer(slot));
                ++j;
            }
            for (j = 0; j < this.models.length; ++j) {
                this.models[j].ready = input.readBoolean();
            }
            this.pickups = new Vector();
            int pickupCount = input.readInt();
            j = 0;
            while (j < pickupCount) {
                drawSplash();
                int[] entry;
                (entry = new int[3])[0] = input.readInt();
                entry[1] = input.readInt();
                entry[2] = input.readInt();
                this.pickups.addElement(entry);
                ++j;
            }
            this.collectedFlags = new boolean[5];
            for (j = 0; j < this.collectedFlags.length; ++j) {
                drawSplash();
                this.collectedFlags[j] = input.readBoolean();
            }
            this.achievements = new boolean[13];
            for (j = 0; j < this.achievements.length; ++j) {
                drawSplash();
                this.achievements[j] = input.readBoolean();
            }
            this.adsEnabled = input.readBoolean();
            this.currentLevel = input.readInt();
            this.autoLoadObjects = input.readBoolean();
            this.doubleScore = input.readBoolean();
            if ((itemCount = input.readInt()) > 0) {
                this.dialogQueue = new Vector();
                j = 0;
                while (j < itemCount) {
                    ItemGroup item = new ItemGroup();
                    item.x = input.readInt();
                    item.y = input.readInt();
                    item.width = input.readInt();
                    this.dialogQueue.addElement(item);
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


    private void handleInput(int key, long now) {
        if (this.highScore <= 0 && this.attemptCount >= 100
                && !this.needsRedraw && this.hitPoints < 6 &&
                !this.player2.timer.moving) {
            messageDeadline = now + 3000L;
            this.bonusActive = true;
            this.cameraShake.moveWithSpeed(0, 0, 0, 700);
            this.needsRedraw = true;
            playerMode   = 1;
            this.bulletSprite.state = 2;
            this.bulletSprite.animation = 2;
            this.coinSprite.animation = 1;
            this.coinSprite.frame = 0;
            this.bufferC = new Scroller(0, 0);
            this.cutsceneActive = true;
            key = 0;
            this.combo = -1;
            this.hoverY = 6;
        }
        if (this.awaitingInput && now > this.deadlineMillis) {
            this.awaitingInput = false;
            this.gemImage = loadImage(178);
            this.mode = 9;
            this.attempts = 0;
            this.player2.sprite.setAnimation(9);
            this.endedAt = System.currentTimeMillis() + 10000L;
        }
        this.selectedIndex = this.position.x >> 8;
        this.camY = this.position.y >> 8;
        boolean wasMoving = this.player2.timer.moving;
        if (!this.cameraLocked) {
            if (!this.keyReleased) {
                // snap a diagonal move onto its dominant axis
                if (this.player2.timer.targetX != this.player2.timer.x
                        && this.player2.timer.targetY != this.player2.timer.y && this.player2.timer.moving) {
                    if (Math.abs(this.player2.timer.targetX - this.player2.timer.x)
                            > Math.abs(this.player2.timer.targetY - this.player2.timer.y)) {
                        this.player2.timer.y = this.player2.timer.targetY;
                    } else {
                        this.player2.timer.x = this.player2.timer.targetX;
                    }
                }
                this.player2.timer.step();
            }
            updateWorld();
        }
        if (this.screenState != this.previousState) {
            return;
        }
        if (this.keyReleased && this.player2.sprite.frame == this.player2.sprite.lastFrame) {
            this.keyReleased = !this.keyReleased;
            for (int i = 0; i < this.bullets.size(); i++) {
                ItemGroup item = (ItemGroup) this.bullets.elementAt(i);
                if (this.player2.timer.distanceTo(item.x << 8, item.y << 8) >> 16 <= this.player2.sprite.size >> 1) {
                    int found = 0;
                    for (int p = 0; p < this.pickups.size(); p++) {
                        int[] entry = (int[]) this.pickups.elementAt(p);
                        if (this.drawState == entry[0] && item.x == entry[1] && item.y == entry[2]) {
                            found = 1;
                        }
                    }
                    if (found == 0) {
                        this.counters[16 + item.width - 61] = Math.max(1, this.counters[16 + item.width - 61] + 1);
                        refreshInventory();
                        this.pendingAction = LevelTables.rowMap[4 + item.width - 61];
                        if (4 + item.width - 61 == 4) {
                            showNotice(181);
                            this.keyCode = 134;
                            this.exitRequested = true;
                        }
                        this.pickups.addElement(new int[]{this.drawState, item.x, item.y});
                    }
                }
            }
            if (this.player2.timer.moving) {
                this.player2.sprite.setAnimation(3);
            } else {
                this.player2.sprite.setAnimation(1);
            }
        }
        if (this.mode == 0 && this.lastKey == 35 && this.counters[17] > 0 && !this.keyReleased && this.adsEnabled) {
            this.keyReleased = !this.keyReleased;
            if (this.player2.sprite.currentAnim != 8) {
                this.player2.sprite.setAnimation(8);
                this.player2.sprite.frameDelay = 125;
            }
        }
        if (this.player2.timer.moving && !this.keyReleased) {
            this.player2.sprite.frameDelay = 125;
            this.startTime2 = now + 7000L;
            this.player2.sprite.currentAnim = walkAnimation();
        } else if (wasMoving && !this.keyReleased) {
            if (this.cellY != 0 && this.mode != 2 && this.mode != 6) {
                haltMovement();
                walk(this.cellY, true);
            } else {
                this.player2.sprite.frameDelay = 500;
                if (this.mode != 2 && this.mode != 6 && this.mode != 9) {
                    this.player2.sprite.setAnimation(1);
                } else {
                    this.player2.sprite.setAnimation(0);
                }
            }
        } else if (this.player2.sprite.currentAnim == 1 && (this.mode == 2 || this.mode == 6)) {
            this.player2.sprite.setAnimation(0);
        }
        this.player2.sprite.update(now);
        if (this.player2.sprite.frame == this.player2.sprite.lastFrame && this.player2.sprite.currentAnim >= 1
                && this.player2.sprite.currentAnim <= 2 && System.currentTimeMillis() > this.startTime2) {
            if (this.player2.sprite.currentAnim == 1) {
                this.player2.sprite.setAnimation(2);
            } else {
                this.startTime2 = System.currentTimeMillis() + 7000L;
                this.player2.sprite.setAnimation(1);
            }
        }
        if (!this.gameOver2 && !this.player2.timer.moving || this.gameOver2 && !this.bufferB.moving) {
            this.bufferB.moveWithSpeed(0, 0, 4, 16);
        }
        this.bufferB.step();
        if (this.position.moving && !super.paused) {
            this.position.step();
        }
        if (this.cameraLocked) {
            this.cursorSprite.update(now);
            this.backBuffer.update(now);
            this.pageIndex = (int) (this.tileImage.getWidth() - now % -1500 * this.tileImage.getWidth() / -1500);
        } else if (this.mode != 7 && this.mode != 1 && !this.position.moving) {
            this.selectedIndex = Math.min(Math.max((this.player2.timer.x >> 8) - 88, 0), this.maxScrollX);
            this.camY = Math.min(Math.max((this.player2.timer.y >> 8) - 138, 0), this.maxScrollY);
            this.position.x = this.selectedIndex << 8;
            this.position.y = this.camY << 8;
        }
        switch (this.mode) {
            case 0:
                if (this.cameraLocked) {
                    return;
                }
                if (this.playerMode > 0) {
                    this.nextHintTime = now;
                    this.bulletSprite.update(now);
                    switch (this.playerMode) {
                        case 1:
                            if (this.bulletSprite.state == 2 && this.bulletSprite.animation <= 0) {
                                this.bulletSprite.animation = 2;
                            }
                            if (this.bulletSprite.state == 0) {
                                this.bulletSprite.animation = 1;
                                this.bulletSprite.nextAnimation = -1;
                                this.bobOffset = new Scroller(0, 0);
                                this.bobOffset.moveTo(128, 0, 1000L);
                                int offsetX = 176 > this.mapCols * 8 ? 176 - this.mapCols * 8 >> 1 : 0;
                                int offsetY = 208 > this.cameraY * 8 ? 208 - this.cameraY * 8 >> 1 : 0;
                                int targetX = 0 + (this.ballSprite.width >> 1) + offsetX
                                        - this.ballSprite.frameTable[5][this.hitPoints * this.ballSprite.frameStride]
                                        - (this.ballSprite.frameTable[2][this.hitPoints * this.ballSprite.frameStride] >> 1);
                                int targetY = (this.player2.timer.y - this.position.y - (this.player2.sprite.height << 8) >> 8) + offsetY
                                        - (this.ballSprite.frameTable[4][this.hitPoints * this.ballSprite.frameStride]
                                        + (this.ballSprite.frameTable[3][this.hitPoints * this.ballSprite.frameStride] >> 1));
                                this.bufferC.moveTo(targetX, targetY, 1000L);
                                this.bulletSprite.state = 2;
                                this.playerMode++;
                            }
                            break;
                        case 2:
                            this.bufferC.update(now);
                            this.bobOffset.update(now);
                            if (!this.bufferC.moving && this.bulletSprite.state == 0) {
                                this.playerMode++;
                                this.player2.sprite.setAnimation(9);
                            }
                            break;
                        case 3:
                            this.coinSprite.update(now);
                            if (this.coinSprite.state == 0) {
                                this.hitPoints++;
                                this.attemptCount -= 100;
                                this.playerMode++;
                                this.nextSpawn = now + 2000L;
                            }
                            break;
                        case 4:
                            if (now > this.nextSpawn) {
                                finishLevelUp();
                                this.playerMode = 0;
                                this.cutsceneActive = false;
                                this.combo = 5;
                                this.hoverY = 6;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (this.highScore > 0 && now > this.nextAnimTime) {
                    this.highScore -= 10;
                    this.nextAnimTime = now + 500L;
                }
                if (this.animating && this.chosenDirection != -1 && this.attemptCount < 100) {
                    int step = 0;
                    followDirection(this.chosenDirection);
                }
                if (!this.needsRedraw && this.animating && key != 0 && this.chosenDirection == -1
                        && this.activeDoorId == 0 && now > this.inputDelayUntil) {
                    walk(key, false);
                }
                if (this.player2.timer.moving && this.activeDoorId == 0 && !this.cutsceneActive) {
                    this.nextHintTime = now + 3000L;
                    if (key == 6 && this.heroLevel == 1 || key == 1 && this.heroLevel == 6
                            || key == 5 && this.heroLevel == 2 || key == 2 && this.heroLevel == 5) {
                        this.fadeIn = !this.fadeIn;
                        this.heroLevel = key;
                        if (this.dirty) {
                            this.animTick += 2;
                            this.animTick = Math.min(this.animTick, this.currentPath.length - 1);
                        } else {
                            this.animTick -= 2;
                            this.animTick = Math.max(this.animTick, 0);
                        }
                        this.dirty = !this.dirty;
                        if (this.animTick >= 0) {
                            this.player2.timer.moveWithSpeed(this.currentPath[this.animTick][0],
                                    this.currentPath[this.animTick][1], 0, 2100);
                        }
                        switch (this.heroLevel) {
                            case 1:
                                this.bufferB.moveWithSpeed(0, -34, 0, 500);
                                break;
                            case 2:
                                this.bufferB.moveWithSpeed(-29, 0, 0, 500);
                                break;
                            case 5:
                                this.bufferB.moveWithSpeed(29, 0, 0, 500);
                                break;
                            case 6:
                                this.bufferB.moveWithSpeed(0, 52, 0, 500);
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (key == -7 && !this.awaitingInput) {
                    openPauseMenu();
                }
                if (key == -6 && !this.cutsceneActive && this.combo == 5 && this.playerMode == 0) {
                    openMapScreen();
                    return;
                }
                break;
            case 1:
                updateBattle(now, key);
                return;
            case 2:
                if (this.autoFire) {
                    this.menu.handleTextKey(key, 15);
                }
                if (key != 8 && (key != -6 || this.combo != 0)) {
                    if (key == -7 && this.hoverY == 1) {
                        this.combo = 5;
                        this.hoverY = 6;
                        if (this.fightPhase >= 0) {
                            this.fightPhase = -1;
                            this.mode = 0;
                            return;
                        }
                        this.texts[this.actionQueue2[this.hintMenuIndex]] = this.statusText;
                        this.hintMenuIndex--;
                    }
                    break;
                }
                if (!this.autoFire) {
                    if (this.hoverY == 1) {
                        this.combo = -1;
                        this.hoverY = -1;
                        this.settings.save();
                    }
                    if (this.hintMenuIndex < this.actionQueue2.length - 1) {
                        this.hintMenuIndex++;
                        return;
                    }
                    if (this.highScore > 0) {
                        this.nextAnimTime = now + 500L;
                    }
                    if (this.activeNode >= 0) {
                        this.inMenu = false;
                        this.mode = 1;
                        startBattle(System.currentTimeMillis());
                        return;
                    }
                    if (this.contrast >= 0) {
                        this.hintMenuIndex = 0;
                        this.mode = 0;
                        if (!this.cameraLocked) {
                            this.combo = 5;
                            this.hoverY = 6;
                        }
                        int pending = this.contrast;
                        this.contrast = -1;
                        while (runEvent(pending)) {}
                        break;
                    }
                    if (this.time >= 0) {
                        triggerEvent(this.time);
                        this.time = -1;
                        return;
                    }
                    if (this.fightPhase > 0) {
                        this.screenState = this.fightPhase;
                        this.fightPhase = -1;
                        return;
                    }
                    if (this.helpShown) {
                        this.mode = 6;
                        return;
                    }
                    this.hintMenuIndex = 0;
                    this.fightPhase = -1;
                    this.mode = 0;
                    this.combo = 5;
                    this.hoverY = 6;
                    if (!this.levelOpened && this.guideRequested) {
                        openGuide();
                        return;
                    }
                    this.levelOpened = false;
                    this.settings.save();
                    return;
                }
                if (this.lastKey != 53) {
                    // drop the trailing input cursor
                    if (this.menu.inputText.indexOf(95, 0) >= 0) {
                        this.menu.inputText = this.menu.inputText.substring(0, Math.max(this.menu.inputText.length() - 1, 0));
                    }
                    if (this.menu.inputText.compareTo("") == 0) {
                        this.menu.inputText = this.texts[46];
                    }
                    this.settings.playerName = this.menu.inputText;
                    saveString(this.player2.nameKey, this.settings.playerName);
                    saveGame(1);
                    this.autoFire = false;
                    this.models[this.roomIndex].count++;
                    runEvent(this.roomIndex);
                    return;
                }
                break;
            case 6:
                this.cutsceneActive = false;
                handleHelpInput(key);
                return;
            case 7:
                this.position.step();
                switch (this.delay) {
                    case 0:
                        if (!this.position.moving) {
                            this.startTime = now + 2000L;
                            this.delay = 1;
                        }
                        break;
                    case 1:
                        if (now > this.startTime) {
                            this.delay = 2;
                            this.position.moveWithSpeed(Math.min(Math.max((this.player2.timer.x >> 8) - 88, 0), this.maxScrollX),
                                    Math.min(Math.max((this.player2.timer.y >> 8) - 138, 0), this.maxScrollY), 4, 26);
                        }
                        break;
                    case 2:
                        if (!this.position.moving) {
                            this.mode = this.frameCounter;
                            if (this.mode == 0) {
                                this.contrast = -1;
                                this.combo = 5;
                                this.hoverY = 6;
                            }
                            if (!this.levelOpened && this.guideRequested && this.mode != 2) {
                                openGuide();
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                this.brightness = Math.min(this.brightness + 50, 255);
                if (key == 8) {
                    this.hintMenuIndex++;
                    if (this.hintMenuIndex >= this.actionQueue2.length) {
                        this.bankIndex++;
                        this.brightness = 0;
                        if (this.bankIndex >= 3) {
                            runEvent(this.roomIndex);
                            return;
                        }
                        FontData model = this.models[this.roomIndex];
                        this.actionQueue2 = model.glyphs[model.count].commands;
                        this.hintMenuIndex = 0;
                        model.count++;
                        return;
                    }
                }
                break;
            case 9:
                if (now > this.lightStartTime) {
                    this.coinCount2 = Math.abs(this.random.nextInt() % 3);
                    this.bufferE = new Scroller(22 + Math.abs(this.random.nextInt() % 154), 22 + Math.abs(this.random.nextInt() % 52));
                    this.lightStartTime = now + 1300L;
                }
                if (now > this.endedAt) {
                    this.gemImage = null;
                    this.dialogState = 5;
                    this.cursorIndex = 0;
                    this.commandQueue = new short[]{103, 104};
                    this.mode = 6;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void openMapScreen() {
        drawSplash();
        mapCells = null;
        background = null;
        offscreen = null;
        player2.release();
        if (menu == null) {
            menu = new MenuScreen(this);
        }
        drawSplash();
        menu.loadMapAssets();
        drawSplash();
        loadStrings(settings.label);
        drawSplash();
        mode = 0;
        menu.state = 10;
        menu.subState = -1;
        menu.tab = 0;
        menu.tab1ItemCount = 0;
        menu.tab3ItemCount = 10;
        menu.taskCursor = -1;
        menu.savedAq = -1;
        menu.savedAr = 2;
        for (int idx2 = 0; idx2 < menu.mapMarkers.markerCount; ++idx2) {
            if (!this.chapters[LevelTables.tileIds[idx2] - 1].visible && this.chapters[LevelTables.tileIds[idx2] - 1].dirty) {
                menu.taskCursor = idx2;
                break;
            }
        }
        drawSplash();
        for (int idx2 = 12; idx2 < this.counters.length; ++idx2) {
            if (this.counters[idx2] > 0 && LevelTables.rowMap[idx2 - 12] != -1) {
                menu.tab1ItemCount++;
            }
        }
        drawSplash();
        levelCount = -1;
        this.screenState = 4;
    }
}
