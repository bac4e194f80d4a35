import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends MidiCanvas implements Runnable, Updatable {
    public MIDlet midlet;
    public Display display;
    public Graphics graphics;
    public int previousState;
    public int mode;
    public int frameCounter;
    public PrefsStore settings;
    public MenuScreen menu;
    public TextRenderer font;
    public TextRenderer bigFont;
    public TextRenderer cursor;
    public Image background;
    public Image offscreen;
    public short[] mapCells;
    public int cursor2;
    public int selectedIndex;
    public int camY;
    public int maxScrollX;
    public int maxScrollY;
    public int count;
    public int level;
    public Scroller position;
    public Scroller bufferB;
    public long startTime;
    public boolean gameOver;
    public int drawState;
    public int cameraX;
    public int actionType;
    public short[][][] levelLayers;
    public short[][] currentPath;
    public Vector entities;
    public boolean dirty;
    public ItemGroup audioPlayer;
    public int animTick;
    public int missCount;
    public boolean animating;
    public int[] activeSlots = new int[4];
    public int[][] animStates = new int[2][4];
    public int retries;
    public int chosenDirection;
    public long lastTick;
    public boolean gameOver2;
    public int heroLevel;
    public boolean fadeIn;
    public Image[] images;
    public AnimState[] actors;
    public int[] counters;
    public Settings[] chapters;
    public int[] collectedCounts = new int[9];
    public int[] availableCounts = new int[9];
    public int coinCount;
    public int coinLimit;
    public boolean[] flags = new boolean[40];
    public CharacterView player2;
    public int attemptCount;
    public boolean debugMode;
    public int cellX;
    public int cellY;
    public boolean fadingOut;
    public int alpha;
    public boolean firstRun;
    public Animation splash;
    public boolean keyReleased;
    public Stack screenStack;
    public Image badgeImage;
    public boolean[] collectedFlags;
    public int currentLevel;
    public boolean autoLoadObjects;
    public boolean cutsceneActive;
    public byte[] data;
    public int dataPos;

    // Read an object descriptor file for this level from the JAR.
    private void loadObjects(int imageId) {
        int el = -1;
        try {
            this.drawSplash();
            InputStream resource = this.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(imageId).append(".bin").toString());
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
            if (this.drawState == 48) {
                int res = LevelTables.animFrames[this.currentLevel];
                this.images[res] = this.loadImage(res);
            }
            for (int i = 0; i < count; i++) {
                this.drawSplash();
                AnimState obj = new AnimState();
                obj.originX = this.readShort();
                obj.originY = this.readShort();
                obj.offsetX = this.readShort();
                obj.offsetY  = this.readShort();
                this.readShort();
                this.readByte2();
                byte   kind     = this.readByte2();
                boolean flipped = this.readByte2() != 0;
                obj.frameIndex = this.readByte2();
                this.readByte2();
                obj.visible = this.readBoolean();
                short animSpeed = this.readShort();
                if (obj.frameIndex == 11 && (el < 0 || obj.originY < this.actors[el].originY)) {
                    el = i;
                }
                if ((obj.frameIndex < 81 || obj.frameIndex > 86 || this.flags[obj.frameIndex - 75])
                        && (obj.offsetY < 21 || obj.offsetY > 24)
                        && (!this.firstRun || obj.offsetY != 43)
                        && obj.offsetY != 34 && obj.offsetY != 46 && this.images[obj.offsetY] == null
                        && (obj.offsetY != 44 || this.firstRun)) {
                    this.images[obj.offsetY] = this.loadImage(obj.offsetY);
                }
                if (obj.frameIndex == 70 || (obj.frameIndex >= 61 && obj.frameIndex <= 69) || (!this.firstRun && obj.frameIndex == 1)) {
                    obj.enabled = false;
                }
                if (kind == 1 && (obj.offsetY == 46 || this.images[obj.offsetY] != null)) {
                    if (obj.offsetY == 37) {
                        // Objects of image 37 come in pairs: the second copies the first one's animation.
                        if (sharedAnimation == null) {
                            sharedAnimation = new Animation(this.images[obj.offsetY], obj.offsetY);
                            obj.sprite = sharedAnimation;
                        } else {
                            obj.sprite = sharedAnimation.copy(sharedAnimation.image);
                            sharedAnimation = null;
                        }
                    } else {
                        obj.sprite = (obj.offsetY == 46) ? this.splash.copy(this.splash.image) : new Animation(this.images[obj.offsetY], obj.offsetY);
                    }
                    if (obj.frameIndex == 11) {
                        obj.sprite.setSequence(1);
                    }
                    obj.height = (short)(obj.originY + obj.sprite.height);
                    obj.width = (short)(obj.originX + obj.sprite.width);
                    if (flipped) {
                        obj.sprite.mode = 3;
                    } else {
                        obj.sprite.mode = 2;
                    }
                    obj.sprite.interval = animSpeed;
                } else if (this.images[obj.offsetY] != null) {
                    obj.height = (short)(obj.originY + this.images[obj.offsetY].getHeight());
                    obj.width = (short)(obj.originX + this.images[obj.offsetY].getWidth());
                    if (obj.frameIndex == 11) {
                        obj.sprite.setSequence(1);
                    }
                }
                this.actors[i] = obj;
            }
            // Disable the top-most object of type 11.
            if (!this.autoLoadObjects && el >= 0) {
                this.actors[el].enabled = false;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("loadObjects: ").append(e).toString());
        }
        this.data = null;
        System.gc();
    }

    // Build the scene, load resources and place the player.
    private void enterLevel(int state, int levelIndex, int imageId, int objectId, int[] pathList, int mode, int targetId) {
        if (mode == 0) {
            this.screenStack.push(this.audioPlayer);
        }
        this.alpha     = 255;
        this.fadingOut = true;
        this.drawState = state;
        this.cameraX   = levelIndex;
        this.gameOver  = false;
        this.background = null;
        this.mapCells   = null;
        this.actors     = null;
        this.images     = null;
        this.levelLayers   = null;
        this.badgeImage = null;
        this.offscreen  = null;
        System.gc();
        this.loadLevelPalette(state, levelIndex, pathList);
        this.entities = new Vector();
        this.loadEntities(objectId);
        this.prepareLevel();
        this.loadObjects(imageId);
        if (this.offscreen == null) {
            this.offscreen = Image.createImage(176, 208);
        }
        this.drawSplash();
        if (mode == 1 && !this.screenStack.empty()) {
            this.audioPlayer = (ItemGroup)this.screenStack.pop();
        } else if (targetId != 0) {
            this.audioPlayer = this.findLocationById(targetId);
            if (this.audioPlayer == null) {
                this.audioPlayer = (ItemGroup)this.entities.elementAt(0);
            }
        } else {
            this.audioPlayer = (ItemGroup)this.entities.elementAt(0);
        }
        this.computePaths();
        this.player2.timer = new Scroller(this.audioPlayer.x << 8, this.audioPlayer.y << 8);
        this.drawSplash();
        this.camY = 0;
        this.selectedIndex    = 0;
        this.bufferB = new Scroller(0, 0);
        this.position = new Scroller(Math.min(Math.max((this.player2.timer.posX >> 8) - 88, 0), this.maxScrollX) << 8, Math.min(Math.max((this.player2.timer.posY >> 8) - 138, 0), this.maxScrollY) << 8);
        this.selectedIndex    = this.position.posX >> 8;
        this.camY = this.position.posY >> 8;
        this.drawSplash();
        Graphics g = this.offscreen.getGraphics();
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        this.centerCamera();
        this.drawLevel(this.offscreen.getGraphics());
        this.prepareLevel();
    }

    // Assign each exit link of the current location to one of four direction slots.
    public final void computePaths() {
        int[] offsets = new int[4];
        int i;
        for (i = 0; i < this.activeSlots.length; i++) {
            this.activeSlots[i] = -1;
            this.animStates[0][i] = -1;
            this.animStates[1][i] = -1;
            offsets[i] = 0;
        }
        for (i = 0; i < this.audioPlayer.children.size(); i++) {
            short[] exitEntry = (short[])this.audioPlayer.children.elementAt(i);
            ItemGroup exitItem = (ItemGroup)this.entities.elementAt(Math.abs(exitEntry[2]) - 1);
            int paddingX = exitItem.x - this.audioPlayer.x;
            int paddingY = exitItem.y - this.audioPlayer.y;
            this.retries  = 0;
            this.lastTick = System.currentTimeMillis() + 100L;
            if (Math.abs(paddingX) > Math.abs(paddingY)) {
                if (paddingX < offsets[0]) {
                    offsets[0] = paddingX;
                    this.activeSlots[0] = i;
                    int result;
                    if ((result = this.scoreDirection(0, exitItem)) >= 0) {
                        offsets[0] = 0;
                    }
                } else if (paddingX > offsets[2]) {
                    offsets[2] = paddingX;
                    this.activeSlots[2] = i;
                    int result;
                    if ((result = this.scoreDirection(2, exitItem)) >= 0) {
                        offsets[2] = 0;
                    }
                }
            } else if (paddingY < offsets[1]) {
                offsets[1] = paddingY;
                this.activeSlots[1] = i;
                int result;
                if ((result = this.scoreDirection(1, exitItem)) >= 0) {
                    offsets[1] = 0;
                }
            } else if (paddingY > offsets[3]) {
                offsets[3] = paddingY;
                this.activeSlots[3] = i;
                int result;
                if ((result = this.scoreDirection(3, exitItem)) >= 0) {
                    offsets[3] = 0;
                }
            }
        }
    }

    // Map the hero direction to a sprite sequence.
    private int directionToFrame() {
        int direction = 0;
        switch (this.player2.timer.mode) {
            case 0: direction = 3; break;
            case 1: direction = 4; break;
            case 2: direction = 5; break;
            case 3: direction = 6; break;
            case 5:
            case 4: direction = 5; break;
            case 6:
            case 7: direction = 3; break;
        }
        return direction;
    }

    // Classify one exit link; returns 0 when the link is blocked and its slot cleared, -1 otherwise.
    private int scoreDirection(int dir, ItemGroup exitItem) {
        int pathDirection = -1;
        if (exitItem.locationType >= 56 && exitItem.locationType <= 60 && !this.collectedFlags[exitItem.locationType - 56]) {
            if (this.chapters[10].visible) {
                this.activeSlots[dir] = -1;
                pathDirection = 0;
            } else if ((exitItem.locationType == 56 || exitItem.locationType == 57) && this.counters[12] > 0) {
                this.animStates[0][dir] = 9;
            } else {
                this.activeSlots[dir] = -1;
                pathDirection = 0;
            }
        } else if ((exitItem.locationType == 51 || exitItem.locationType == 52 || exitItem.locationType == 53) && this.counters[29] > 0) {
            this.animStates[0][dir] = 5;
        } else if (exitItem.locationType == 36) {
            this.animStates[0][dir] = 8;
        } else if (exitItem.locationType >= 1 && exitItem.locationType < 14) {
            if (exitItem.locationType - 1 < this.chapters.length && !this.chapters[exitItem.locationType - 1].visible || exitItem.locationType == 10) {
                if (exitItem.locationType - 1 < this.chapters.length && this.chapters[exitItem.locationType - 1].flipped && !this.gameOver) {
                    this.animStates[0][dir] = 8;
                } else if (exitItem.locationType == 10 && exitItem.value < 0) {
                    this.activeSlots[dir] = -1;
                    pathDirection = 0;
                } else {
                    this.animStates[0][dir] = 4;
                }
            }
        } else if (exitItem.locationType >= 61 && exitItem.locationType <= 69) {
            int index;
            if ((index = this.findNearestActor(new Scroller(exitItem.x, exitItem.y), exitItem.locationType)) >= 0) {
                AnimState actor = this.actors[index];
                int num = exitItem.locationType - 61;
                if (!actor.enabled || this.availableCounts[num] <= 0 || this.availableCounts[num] <= this.collectedCounts[num]) {
                    this.activeSlots[dir] = -1;
                    pathDirection = 0;
                } else {
                    this.animStates[0][dir] = 7;
                }
            } else {
                this.activeSlots[dir] = -1;
                pathDirection = 0;
            }
        } else if (exitItem.locationType == 70) {
            AnimState actor;
            if (!(actor = this.actors[this.findNearestActor(new Scroller(exitItem.x << 8, exitItem.y << 8), exitItem.locationType)]).enabled && this.coinCount > 0 && this.coinCount > this.coinLimit) {
                this.animStates[0][dir] = 6;
            } else {
                this.activeSlots[dir] = -1;
                pathDirection = 0;
            }
        }
        if (this.animStates[0][dir] >= 4 && this.animStates[0][dir] != 8) {
            this.animStates[1][dir] = this.findNearestActor(new Scroller(exitItem.x << 8, exitItem.y << 8), exitItem.locationType);
        }
        return pathDirection;
    }

    // Pick the next direction from the pressed keys or the first usable exit.
    private void chooseMove(int direction, boolean allowAutoStart) {
        if (this.mode != 0) {
            return;
        }
        int pathDirection = 0;
        boolean showScene  = false;
        if (!this.keyReleased) {
            if ((this.cellY & 2) != 0) {
                this.chosenDirection = 1;
                pathDirection = 1;
            } else if ((this.cellY & 4) != 0) {
                this.chosenDirection = 3;
                pathDirection = 6;
            } else if ((this.cellY & 8) != 0) {
                this.chosenDirection = 0;
                pathDirection = 2;
            } else if ((this.cellY & 16) != 0) {
                this.chosenDirection = 2;
                pathDirection = 5;
            } else if (this.cellX == 8) {
                int i;
                for (i = 0; i < this.activeSlots.length; i++) {
                    if (this.animStates[0][i] >= 4) {
                        this.chosenDirection = i;
                        break;
                    }
                }
            }
            if (this.chosenDirection > 0 && this.chosenDirection < this.animStates[0].length) {
                int actionState = this.animStates[0][this.chosenDirection];
                if (actionState == 4) {
                    showScene = true;
                }
            }
        }
        if (this.cutsceneActive || this.debugMode) {
            this.chosenDirection = -1;
        }
        if (!this.keyReleased && this.chosenDirection != -1 && this.activeSlots[this.chosenDirection] != -1 && direction > 0 && this.attemptCount < 100) {
            this.heroLevel = pathDirection;
            if (allowAutoStart || (this.settings.mode != 1 && !this.gameOver2)) {
                this.startMove(this.chosenDirection);
            } else {
                if (this.settings.mode != 0) {
                    System.currentTimeMillis();
                }
                this.fadeIn = false;
            }
        } else if (!this.keyReleased) {
            this.chosenDirection = -1;
            this.player2.headSprite.interval = 500;
            this.player2.headSprite.setSequence(1);
            if (!allowAutoStart) {
                switch (this.cellX) {
                    case 0:
                        break;
                    case 1:
                        this.gameOver2 = true;
                        break;
                    case 2:
                        this.gameOver2 = true;
                        break;
                    case 3:
                        break;
                    case 4:
                        break;
                    case 5:
                        this.gameOver2 = true;
                        break;
                    case 6:
                        this.gameOver2 = true;
                        break;
                    case 7:
                        break;
                    case 8:
                        break;
                }
                if (this.gameOver2) {
                    this.retries  = 0;
                    this.lastTick = System.currentTimeMillis() + 100L;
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
        if ((exitIndex = this.activeSlots[dir]) != -1) {
            short[] exitEntry = (short[])this.audioPlayer.children.elementAt(exitIndex);
            this.missCount = exitIndex;
            this.animTick = 0;
            this.currentPath = this.levelLayers[exitEntry[1]];
            if (exitEntry[2] > 0) {
                this.dirty = false;
                this.animTick = 1;
            } else {
                this.dirty = true;
                this.animTick = this.currentPath.length - 2;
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
            this.gameOver2 = false;
            this.chosenDirection = -1;
            this.animating = false;
            this.stepPath();
        }
    }

    // Move through one waypoint of the active path.
    private void stepPath() {
        if (this.animating) {
            return;
        }
        if (!this.dirty) {
            if (!this.player2.timer.moving && this.animTick < this.currentPath.length) {
                this.player2.timer.moveWithSpeed(this.currentPath[this.animTick][0], this.currentPath[this.animTick][1], 0, 2100);
                if (this.player2.headSprite.sequence < 3 || this.player2.headSprite.sequence > 6) {
                    this.player2.headSprite.setSequence(this.directionToFrame());
                    this.player2.headSprite.frame = 0;
                }
                this.animTick++;
            }
        } else if (!this.player2.timer.moving && this.animTick >= 0) {
            this.player2.timer.moveWithSpeed(this.currentPath[this.animTick][0], this.currentPath[this.animTick][1], 0, 2100);
            if (this.player2.headSprite.sequence < 3 || this.player2.headSprite.sequence > 6) {
                this.player2.headSprite.setSequence(this.directionToFrame());
                this.player2.headSprite.frame = 0;
            }
            this.animTick--;
        }
        if (!this.animating && !this.player2.timer.moving) {
            this.cutsceneActive = false;
            this.animating = true;
            this.gameOver2 = false;
            if (!this.fadeIn) {
                short[] exitEntry = (short[])this.audioPlayer.children.elementAt(this.missCount);
                this.audioPlayer = (ItemGroup)this.entities.elementAt(Math.abs(exitEntry[2]) - 1);
                this.computePaths();
                this.handleKeyPress(this.audioPlayer.locationType);
            } else {
                this.handleKeyPress(this.audioPlayer.locationType);
                this.retries  = 0;
                this.lastTick = System.currentTimeMillis() + 100L;
            }
            this.fadeIn = false;
        }
    }

}
