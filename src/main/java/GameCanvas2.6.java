import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends MidiCanvas implements Runnable, Updatable
{
    public static int[]   crcTable;
    public MIDlet midlet;
    public Display display;

    // State machine
    public int screenState;
    public int previousState;
    public int mode;
    public int frameCounter;

    // Resources
    public String[]     texts;
    public PrefsStore    settings;
    public MenuScreen   menu;
    public Image        tileImage;
    public Image        offscreen;

    public int aniTimer;
    public int cursor2;
    public int mapCols;
    public int cursorX;
    public int cameraY;
    public int maxScrollX;
    public int camY;
    public int cursorIndex2;
    public int level;
    public Scroller position;
    public boolean       muted;
    public int renderState;
    public int cameraX;
    public int actionType;
    public int actionCategory;
    public ItemGroup audioPlayer;
    public int scrollDelayCounter;
    public int blinkTimer;

    public Image[] images;
    public AnimState[] actors;
    public FontData[] models;
    public int[] counters;

    public short[] commandQueue;
    public int dialogState;
    public int exitItem;
    public int pendingIndex;
    public int buyItem;
    public int currentRoom;
    public int cursorIndex;

    public byte[][] byteRows;
    public byte[][] byteTable;
    public Vector actionQueue;
    public Settings[] chapters;
    public short[] actionQueue2;

    public int[] collectedCounts = new int[9];
    public int[] availableCounts = new int[9];
    public int activeHotspot;
    public int keyCode;
    public long deadlineMillis;
    public boolean exitRequested;
    public int coinLimit;
    public int coinCount;
    public Vector doneHotspots;
    public Vector[] hotspotLists = new Vector[9];
    public boolean[] flags = new boolean[40];

    public int pendingAction;
    public boolean locked;
    public CharacterView player2;
    public int coordX;
    public int coordY;
    public long messageDeadline;
    public int highScore;
    public int attemptCount;
    public int hitPoints;
    public Image logoImage2;
    public GlyphSheet ballSprite;
    public GlyphSheet fireSprite;
    public Scroller cameraShake = new Scroller();
    public boolean bonusActive;
    public int hintIndex;
    public int hintMenuIndex;
    public boolean debugMode;
    public boolean menuOpen;
    public Animation activeItem;
    public int combo;
    public int hoverY;
    public boolean cameraLocked;
    public CharacterView[] itemInfos;
    public Animation hintScreen;
    public int chapter;
    public int hintIndex2;

    public Vector dialogQueue;
    public Vector pickups;

    public boolean[] collectedFlags;
    public boolean[] achievements;
    public boolean cheatsEnabled;
    public int currentLevel;
    public int characterId;
    public boolean awaitingInput;
    public int activeDoorId;
    public boolean autoLoadObjects;
    public boolean doubleScore;
    public boolean cutsceneActive;

    private void handleKeyPress(int keyCode2)
    {
        int i;
        if (keyCode2 > 0 && !this.cameraLocked)
        {
            if (keyCode2 == 36)
            {
                this.frameCounter = this.mode;
                this.screenState = 4;
                this.menu.state     = 6;
                this.menu.subState = -1;
                this.menu.editedCharacter = this.player2;
                this.menu.saveLookState();
                this.menuOpen = true;
                this.offscreen = null;
                releaseResources();
                if (this.texts[50] == null)
                {
                    loadStrings(this.settings.label);
                }
                this.menu.font = new TextRenderer(49, 0,
                        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd0123456789%/'\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f.",
                        -1);
                this.menu.loadCharacterAssets();
                this.menu.selectEditorArea(6, false);
                return;
            }
            else if ((keyCode2 == 56 || keyCode2 == 57) && !this.collectedFlags[keyCode2 - 56])
            {
                this.cutsceneActive = true;
                this.activeDoorId = keyCode2;
                this.debugMode = true;
                int index            = findNearestActor(this.player2.timer, 11);
                AnimState    ammoCounter   = this.actors[index];
                ammoCounter.sprite = this.hintScreen;
                this.combo     = -1;
                ammoCounter.sprite.combo     = 2;
                this.hintScreen.curSequence = 2;
                ammoCounter.sprite.x = new Scroller(ammoCounter.originX << 8, ammoCounter.originY << 8);
                ammoCounter.sprite.x.moveWithSpeed(this.audioPlayer.ml, this.audioPlayer.moveList, 0, 1500);
                return;
            }
            else if (keyCode2 == 118)
            {
                if (this.doubleScore && this.counters[39] > 0 && this.counters[57] <= 0 && this.counters[55] <= 0)
                {
                    this.counters[57] = 1;
                    startMessageTimer();
                    this.pendingAction = LevelTables.rowMap[45];
                    applyRequirements();
                    return;
                }
                else if (this.counters[16] > 0 || this.currentLevel == 7)
                {
                    if (this.currentLevel < 7)
                    {
                        this.player2.headSprite.setSequence(9);
                        this.counters[16]--;
                        this.flags[101 + this.currentLevel - 75] = true;
                        if (this.currentLevel > 1 && this.currentLevel <= 6)
                        {
                            this.flags[108 + this.currentLevel - 2 - 75] = true;
                        }
                        int addVal            = this.currentLevel;
                        this.currentLevel = 1 + addVal;
                        if (LevelTables.animFrames[this.currentLevel] != LevelTables.animFrames[this.currentLevel - 1])
                        {
                            leaveLevel(false);
                            this.renderState       = 48;
                            this.cameraX  = 48;
                            releaseResources();
                            resetCursor();
                            this.actionCategory  = 1;
                            this.actionType      = 0;
                            startGame();
                            rebuildLayout();
                        }
                        if (this.currentLevel == 7)
                        {
                            this.achievements[6] = true;
                            this.cutsceneActive  = true;
                            this.awaitingInput   = true;
                            this.deadlineMillis = System.currentTimeMillis() + 5000L;
                            this.keyCode = 0x84;
                            this.combo = -1;
                            this.hoverY = -1;
                            return;
                        }
                    }
                    else if (this.currentLevel >= 7)
                    {
                        this.combo = -1;
                        this.hoverY = -1;
                        this.dialogState = 5;
                        this.cursorIndex = 0;
                        this.commandQueue = new short[]{103, 104};
                        this.mode = 6;
                        return;
                    }
                    return;
                }
            }
            else
            {
                if (keyCode2 == 119 || keyCode2 == 120 || keyCode2 == 121)
                {
                    int target = 0;
                    switch (keyCode2)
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
                    this.renderState      = 186;
                    this.cameraX = 81;
                    this.audioPlayer     = null;
                    releaseResources();
                    resetCursor();
                    this.actionCategory = 2;
                    this.actionType     = target;
                    startGame();
                    rebuildLayout();
                    return;
                }
                else if (keyCode2 == 124 || keyCode2 == 122 || keyCode2 == 123)
                {
                    int target = 0;
                    switch (keyCode2)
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
                    this.renderState       = 48;
                    this.cameraX  = 48;
                    this.audioPlayer      = null;
                    releaseResources();
                    resetCursor();
                    this.actionCategory  = 2;
                    this.actionType      = target;
                    startGame();
                    rebuildLayout();
                    return;
                }
                else if (keyCode2 == 52 && this.counters[29] > 0)
                {
                    this.screenState = 11;
                    this.hintIndex2    = -1;
                    this.chapter      = 1;
                    return;
                }
                else if (keyCode2 == 51 && this.counters[29] > 0)
                {
                    this.screenState = 11;
                    this.hintIndex2    = -1;
                    this.chapter      = 0;
                    return;
                }
                else if (keyCode2 == 53 && this.counters[29] > 0)
                {
                    this.screenState = 11;
                    this.hintIndex2    = -1;
                    if (this.characterId == 103)
                    {
                        this.chapter = 2;
                        return;
                    }
                    else
                    {
                        this.chapter = 3;
                        return;
                    }
                }
                else if (keyCode2 >= 21 && keyCode2 < 36)
                {
                    return;
                }
                else
                {
                    int nearestIndex = -1;
                    int mdistance = Integer.MAX_VALUE;
                    int index;
                    if ((index = findNearestActor(this.player2.timer, keyCode2)) >= 0)
                    {
                        AnimState animClear           = this.actors[index];
                        if (animClear.frameIndex != keyCode2)
                        {
                            return;
                        }
                        if (keyCode2 >= 14)
                        {
                            if (keyCode2 == 70 || keyCode2 >= 61 && keyCode2 <= 69)
                            {
                                int dist = Math.abs(this.player2.timer.distanceMetric(animClear.originX + (this.images[animClear.visible].getWidth() >> 1) << 8, animClear.originY + (this.images[animClear.visible].getHeight() >> 1) << 8));
                                if (dist < mdistance)
                                {
                                    nearestIndex = index;
                                }
                            }
                        }
                        else
                        {
                            if (keyCode2 != 10 && keyCode2 <= this.chapters.length && this.chapters[keyCode2 - 1].locked)
                            {
                                return;
                            }
                            this.activeItem = animClear.sprite;
                            if (this.activeItem == null)
                            {
                                this.coordX = animClear.originX + this.images[animClear.visible].getWidth();
                                this.coordY = animClear.originY;
                            }
                            else
                            {
                                this.coordX = animClear.originX + (this.activeItem.width >> 1);
                                this.coordY = animClear.originY;
                            }
                            this.combo     = -1;
                            this.hoverY = -1;
                            this.dialogState = 0;
                            this.cursorIndex = 0;
                            Vector gItems          = new Vector();
                            int elmt  = 0;
                            this.buyItem = -1;
                            this.pendingIndex   = -1;
                            this.exitItem = 0;
                            gItems.addElement(new Integer(101));
                            elmt++;
                            if (this.chapters[keyCode2 - 1].visible)
                            {
                                if (keyCode2 == 8)
                                {
                                    if (this.counters[25] <= 0)
                                    {
                                        this.pendingIndex = 1;
                                        gItems.addElement(new Integer(107));
                                        elmt++;
                                    }
                                }
                                else
                                {
                                    this.pendingIndex = 1;
                                    gItems.addElement(new Integer(107));
                                    elmt++;
                                }
                            }
                            this.buyItem = elmt;
                            gItems.addElement(new Integer(102));
                            this.commandQueue    = new short[gItems.size()];
                            for (i = 0; i < this.commandQueue.length; i++)
                            {
                                this.commandQueue[i] = (short) ((Integer) gItems.elementAt(i)).intValue();
                            }
                            this.currentRoom = keyCode2;
                            this.player2.headSprite.setSequence(0);
                            this.mode  = 6;
                            return;
                        }
                    }
                    if (keyCode2 >= 61 && keyCode2 <= 69 && nearestIndex >= 0)
                    {
                        AnimState actor = this.actors[nearestIndex];
                        if (actor.enabled)
                        {
                            actor.enabled = false;
                            for (i = 0; i < this.hotspotLists[keyCode2 - 61].size(); i++)
                            {
                                int[] relative = (int[]) this.hotspotLists[keyCode2 - 61].elementAt(i);
                                if (relative[0] == actor.originX && relative[1] == actor.originY)
                                {
                                    this.hotspotLists[keyCode2 - 61].removeElementAt(i);
                                    break;
                                }
                            }
                            this.collectedCounts[keyCode2 - 61]++;
                            startMessageTimer();
                            this.pendingAction = LevelTables.rowMap[4 + keyCode2 - 61];
                            this.counters[16 + keyCode2 - 61]++;
                            applyRequirements();
                            if (this.collectedCounts[keyCode2 - 61] >= this.availableCounts[keyCode2 - 61])
                            {
                                for (i = 0; i < this.actionQueue.size(); i++)
                                {
                                    int intValue = ((Integer) this.actionQueue.elementAt(i)).intValue();
                                    FontData gdata         = this.models[intValue];
                                    if (gdata.glyphs[gdata.count].code == 3)
                                    {
                                        gdata.count++;
                                        if (gdata.glyphs[gdata.count].code == 12)
                                        {
                                            while (runScript(intValue))
                                            {
                                            }
                                        }
                                    }
                                }
                            }
                            processPending();
                        }
                    }
                    if (keyCode2 == 70 && nearestIndex >= 0)
                    {
                        AnimState actor = this.actors[nearestIndex];
                        if (!actor.enabled)
                        {
                            startMessageTimer();
                            this.pendingAction = 0;
                            if (this.activeHotspot == nearestIndex)
                            {
                                sendKey(181);
                                this.counters[16]++;
                                this.activeItem    = this.actors[findNearestActor(this.player2.timer, 3)].sprite;
                                this.pendingAction   = LevelTables.rowMap[4];
                                this.keyCode = 0x87;
                                this.exitRequested = true;
                                byte modelId = this.chapters[2].data[this.chapters[2].index];
                                this.models[modelId].offset    = 3;
                                runScript(modelId);
                                Settings dModel              = this.chapters[2];
                                int addVal                = dModel.index;
                                dModel.index   = 1 + addVal;
                                this.actionQueue.addElement(new Integer(modelId));
                            }
                            this.coinCount++;
                            actor.enabled = true;
                            int[] relative = new int[]{actor.originX, actor.originY};
                            this.doneHotspots.addElement(relative);
                            if (this.coinLimit > 0 && this.coinLimit == this.coinCount)
                            {
                                for (i = 0; i < this.actionQueue.size(); i++)
                                {
                                    int intValue = ((Integer) this.actionQueue.elementAt(i)).intValue();
                                    FontData gdata         = this.models[intValue];
                                    if (gdata.glyphs[gdata.count].code == 2)
                                    {
                                        gdata.count++;
                                        if (gdata.glyphs[gdata.count].code == 12)
                                        {
                                            while (runScript(intValue))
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

    private void startActionQueue(short[] commands, int itemIndex)
    {
        int level3 = this.mode;
        this.mode  = 2;
        this.combo = -1;
        hoverY = -1;
        if (itemIndex > 0 && itemIndex < 14 && itemIndex != 10)
        {
            this.hintIndex = this.chapters[itemIndex - 1].count;
        }
        else
        {
            this.hintIndex = -1;
        }
        this.actionQueue2   = commands;
        this.hintMenuIndex = 0;
        if (commands == null || commands.length == 0)
        {
            this.actionQueue2 = new short[]{106};
        }
        if (level3 == 7)
        {
            this.frameCounter  = this.mode;
            this.mode = 7;
        }
    }

    private void paintOverlay(Graphics canvas)
    {
        if (this.logoImage2 == null)
        {
            return;
        }
        canvas.drawImage(this.logoImage2, 88, this.cameraShake.posY >> 8, 17);
        if (this.bonusActive && this.messageDeadline - System.currentTimeMillis() < 2750L && this.messageDeadline - System.currentTimeMillis() > 2500L)
        {
            return;
        }
        for (int sprite = 0; sprite < this.hitPoints; sprite++)
        {
            this.ballSprite.draw(canvas, 88, this.cameraShake.posY >> 8, 0, sprite, 17);
        }
        if (this.messageDeadline - System.currentTimeMillis() < 2750L && this.messageDeadline - System.currentTimeMillis() > 2500L)
        {
            return;
        }
        int sprite2 = Math.min((this.attemptCount - this.highScore) / this.fireSprite.rows, this.fireSprite.rows);
        for (int sprite = 0; sprite < sprite2; sprite++)
        {
            this.fireSprite.draw(canvas, 88, this.cameraShake.posY >> 8, 0, sprite, 17);
        }
    }

    private void setFlagGroup(int index)
    {
        for (int i = 0; i < this.byteRows[index].length; i++)
        {
            this.flags[this.byteRows[index][i]] = true;
        }
        for (int i = 0; i < this.byteTable[index].length; i++)
        {
            this.flags[this.byteTable[index][i]] = false;
        }
    }

    public final void resetState()
    {
        this.cheatsEnabled  = false;
        this.characterId      = 103;
        this.flags            = new boolean[40];
        this.achievements     = new boolean[13];
        this.collectedFlags             = new boolean[5];
        this.hitPoints             = 0;
        this.currentLevel = 0;
        resetCursor();
        for (int i = 0; i < this.counters.length; i++)
        {
            this.counters[i] = 0;
        }
        this.activeHotspot        = 0;
        this.coinCount = 0;
        this.coinLimit    = 0;
        this.attemptCount     = 0;
        this.menu.counter    = 0;
        this.hotspotLists = new Vector[9];
        for (int i = 0; i < 9; i++)
        {
            this.collectedCounts[i] = 0;
            this.availableCounts[i] = 0;
        }
        this.autoLoadObjects = true;
        this.doubleScore          = false;
        this.pickups             = new Vector();
        this.itemInfos             = null;
        this.dialogQueue          = new Vector();
        this.locked           = false;
        this.actionQueue = new Vector();
    }

    // Writes the game state to the "game" record store.
    public final boolean saveGame()
    {
        if (this.muted)
        {
            return false;
        }
        this.muted = true;
        this.settings.save();
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream      out              = new DataOutputStream(bos);
            out.writeInt(this.menu.counter);
            out.writeInt(this.hitPoints);
            out.writeInt(this.attemptCount);
            out.writeInt(this.characterId);
            for (int i = 0; i < this.counters.length; i++)
            {
                out.writeInt(this.counters[i]);
            }
            for (int i = 0; i < this.chapters.length; i++)
            {
                out.writeInt(this.chapters[i].index);
                out.writeBoolean(this.chapters[i].locked);
                out.writeInt(this.chapters[i].anim);
                out.writeInt(this.chapters[i].targetId);
                out.writeInt(this.chapters[i].parentId);
                out.writeBoolean(this.chapters[i].visible);
                out.writeBoolean(this.chapters[i].flipped);
                out.writeBoolean(this.chapters[i].dirty);
            }
            for (int i = 0; i < this.flags.length; i++)
            {
                out.writeBoolean(this.flags[i]);
            }
            out.writeInt(this.coinLimit);
            out.writeInt(this.coinCount);
            out.writeInt(this.activeHotspot);
            if (this.coinCount > 0)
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
            out.writeInt(this.actionQueue.size());
            for (int i = 0; i < this.actionQueue.size(); i++)
            {
                int intValue = ((Integer) this.actionQueue.elementAt(i)).intValue();
                out.writeInt(intValue);
                FontData gdata         = this.models[intValue];
                out.writeInt(gdata.offset);
                out.writeInt(gdata.count);
                out.writeBoolean(gdata.glyphs[gdata.count].flag);
                out.writeBoolean(gdata.visible);
                out.writeShort(gdata.mark);
            }
            for (int i = 0; i < this.models.length; i++)
            {
                out.writeBoolean(this.models[i].ready);
            }
            out.writeInt(this.pickups.size());
            for (int i = 0; i < this.pickups.size(); i++)
            {
                int[] pos = (int[]) this.pickups.elementAt(i);
                out.writeInt(pos[0]);
                out.writeInt(pos[1]);
                out.writeInt(pos[2]);
            }
            for (int i = 0; i < this.collectedFlags.length; i++)
            {
                out.writeBoolean(this.collectedFlags[i]);
            }
            for (int i = 0; i < this.achievements.length; i++)
            {
                out.writeBoolean(this.achievements[i]);
            }
            out.writeBoolean(this.cheatsEnabled);
            out.writeInt(this.currentLevel);
            out.writeBoolean(this.autoLoadObjects);
            out.writeBoolean(this.doubleScore);
            if (this.dialogQueue == null)
            {
                this.dialogQueue = new Vector();
            }
            out.writeInt(this.dialogQueue.size());
            for (int i = 0; i < this.dialogQueue.size(); i++)
            {
                ItemGroup groundItem = (ItemGroup) this.dialogQueue.elementAt(i);
                out.writeInt(groundItem.ml);
                out.writeInt(groundItem.moveList);
                out.writeInt(groundItem.length);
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
            this.muted = false;
            return true;
        }
        catch (Exception e)
        {
            this.muted = false;
            return false;
        }
    }

}
