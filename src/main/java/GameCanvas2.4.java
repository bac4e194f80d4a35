import java.io.DataInputStream;
import java.io.IOException;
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
    public Graphics screenGraphics;
    public Image screenImage;
    public int gameState;
    public int mode;
    public int savedMode;
    public String[] texts;
    public Config config;
    public Hud hud;
    public Layer frontLayer;
    public Layer backLayer;
    public Image paletteImage;
    public Image tileset;
    public Image mapBuffer;
    public short[] tileMap;
    public int mapWidth;
    public int mapHeight;
    public int treasureX;
    public int treasureY;
    public int cameraX;
    public int cameraY;
    public int maxCameraX;
    public int maxCameraY;
    public int lastCameraX;
    public int lastCameraY;
    public int tileOffsetX;
    public int tileOffsetY;
    public int endTileX;
    public int endTileY;
    public Rectangle cameraPos;
    public Rectangle moveTarget;
    public long frameTime;
    public int scrollStep;
    public int selectedIndex;
    public int sceneId;
    public int stepCount;
    public int subPhase;
    public int phase;
    public short[][][] paths;
    public Vector nodes;
    public ItemGroup currentNode;
    public int cursorIndex;
    public boolean inGame;
    public Cursor[] iconSprites;
    public int selectedItem;
    public boolean busy;
    public Quest[] quests;
    public int[] counters;
    public int eventIndex;
    public int flagIndex;
    public byte[][][] pairTables;
    public short[] textIds;
    public byte[][] requirements;
    public byte[][] rewards;
    public Chapter[] chapters;
    public short[] resumeData;
    public int focusIndex;
    public int hoverIndex;
    public boolean dragging;
    public long hintTime;
    public boolean finished;
    public Vector messages;
    public boolean[] flags = new boolean[40];
    public long levelTime;
    public Role player;
    public long hintDeadline;
    public Cursor arrowSprite;
    public Cursor frameSprite;
    public Cursor glowSprite;
    public Image dialogImage;
    public Image buttonImage;
    public long effectTime;
    public long idleDeadline;
    public int comboCount;
    public int bonus;
    public Image hudImage;
    public Cursor leftSprite;
    public Cursor rightSprite;
    public Rectangle fadeRect = new Rectangle();
    public boolean fadeDone;
    public boolean bonusLevel;
    public boolean locked;
    public boolean firstRun;
    public int tickCount;
    public int leftCommand;
    public int rightCommand;
    public boolean showHud;
    public boolean showMap;
    public Image introImage;
    public Cursor promptSprite;
    public Cursor nextSprite;
    public int alpha;
    public long introDeadline;
    public long pauseTime;
    public boolean tutorial;
    public Cursor markerSprite;
    public Cursor pointerSprite;
    public int pendingHints;
    public int lastAction;
    public Image overlayImage;
    public boolean newGame;
    public Vector startPoints;
    public Vector points;
    public int currentQuest;
    public Stack history;
    public boolean chapterUnlocked;
    public int tutorialStep;
    public int bonusLevelId;
    public int pendingEvent;
    public boolean eventRunning;

    private void resetLevel(int reason) {
        hud.visible = false;
        tutorial = false;
        hud.selection = -1;
        eventRunning = false;
        hud.load(82);
        busy = false;
        hoverIndex = -1;
        comboCount = 0;
        moveTarget = new Rectangle(0, 0);
        selectedIndex = -1;
        locked = false;
        dragging = false;
        if (reason == 0 || reason == 1) {
            clearImageCache();
            loadStrings(config.theme);
            if (bonusLevel) {
                flags[38 + bonusLevelId - 56] = true;
            }
            bonusLevelId = 0;
            bonusLevel = false;
            finished = false;
            lastAction = -1;
            firstRun = true;
            history = new Stack();
            sceneId = 48;
            loadTreasure();
        }
        if (reason == 0) {
            hud.visible = true;
            tutorial = true;
            pendingEvent = -1;
        } else {
            replaceInAllTexts(player.nick, config.name);
        }
        if (reason != 3) {
            mode = 0;
            loadChapters();
            updateLoading();
            focusIndex = -1;
            if (reason != 0) {
                showScene(false);
            } else {
                clearVars();
                setKeyFlag(0);
                saveGame();
            }
            if (resumeData != null) {
                mode = savedMode;
            }
            updateLoading();
            if (reason == 2) {
                phase = 1;
                subPhase = 0;
                updateCamera();
            } else if (reason == 1) {
                phase = 1;
                subPhase = 0;
                updateCamera();
                ItemGroup node = findLocationById(36);
                player.position = new Rectangle(node.x << 8, node.y << 8);
                // Center the camera on the player, clamped to the map bounds
                this.cameraPos = new Rectangle(Math.min(Math.max((player.position.x >> 8) - 88, 0), maxCameraX) << 8,
                        Math.min(Math.max((player.position.y >> 8) - 138, 0), maxCameraY) << 8);
                cameraX = this.cameraPos.x >> 8;
                cameraY = this.cameraPos.y >> 8;
                scrollMap();
                drawMap(mapBuffer.getGraphics());
                currentNode = node;
                refreshScreen();
            }
            if (reason != 0) {
                loadSprites();
                updateLoading();
                inGame = true;
                selectedItem = -1;
                updateQuestLog();
                chapters[0].open = true;
            } else {
                newGame = true;
                counters = new int[pairTables.length + 12];
                replaceInAllTexts(player.nick, "");
                this.paletteImage = loadPaletteImage(157, getPalette(105));
                introImage = loadImage(122);
                promptSprite = new Cursor(153, 42);
                nextSprite = new Cursor(154, 43);
                promptSprite.linked = 250;
                nextSprite.linked = 250;
                rightCommand = -1;
                leftCommand = -1;
                player.setImages(this);
                player.headimg.loadImage(0);
                config.name = texts[46];
                messages = new Vector();
                alpha = 255;
                showMap = true;
                showHud = true;
                currentQuest = chapters[0].questIds[chapters[0].nextQuest];
                chapters[0].nextQuest++;
                quests[currentQuest].state = 1;
                setState(1);
                advanceQuest(currentQuest);
                this.cameraPos = new Rectangle(0, maxCameraY << 8);
                cameraX = this.cameraPos.x >> 8;
                cameraY = this.cameraPos.y >> 8;
                introDeadline = System.currentTimeMillis() + 3000L;
            }
            if (reason == 1 || reason == 0) {
                playSound(144, false);
            }
        } else {
            mode = savedMode;
            if (hud.state == 10 && pendingEvent >= 0) {
                while (advanceQuest(pendingEvent)) {}
                pendingEvent = -1;
            }
        }
        if (gameState == 13 && tutorialStep == 0) {
            startTutorial();
        }
        if (pendingHints > 0) {
            leftCommand = -1;
            rightCommand = 6;
        } else if (mode != 1 && mode != 2) {
            leftCommand = 5;
            rightCommand = 6;
        }
        if (bonusLevel) {
            leftCommand = -1;
        }
        hintDeadline = System.currentTimeMillis() + 7000L;
        idleDeadline = System.currentTimeMillis() + 3000L;
        fadeDone = false;
        fadeRect.set(0, 0, 0, 700);
        // Shift running timers by the time spent paused
        if (pauseTime != 0L) {
            long pausedFor = System.currentTimeMillis() - pauseTime;
            levelTime += pausedFor;
            hintTime += pausedFor;
            effectTime += pausedFor;
            pauseTime = 0L;
        }
        tickCount = 0;
    }

    public final void loadSprites() {
        System.gc();
        frameSprite = new Cursor(81, 7);
        hudImage = loadImage(113);
        iconSprites = new Cursor[6];
        for (int index = 0; index < 6; index++) {
            if (index != 9 || sceneId == 186) {
                iconSprites[index] = new Cursor(50 + index, 1 + index);
            }
        }
        updateLoading();
        arrowSprite = new Cursor(98, 20);
        glowSprite = new Cursor(97, 37);
        glowSprite.linked = 150;
        glowSprite.loopMode = 1;
        glowSprite.frame = glowSprite.endFrame;
        updateLoading();
        dialogImage = loadImage(79);
        buttonImage = loadImage(80);
        updateLoading();
        leftSprite = new Cursor(111, 23);
        rightSprite = new Cursor(112, 24);
        updateLoading();
        markerSprite = new Cursor(150, 39);
        pointerSprite = new Cursor(129, 35);
        markerSprite.linked = 250;
        pointerSprite.linked = 250;
        updateLoading();
        updateLoading();
        overlayImage = loadImage(172);
    }

    private void loadMap(int imageId, int mapId, int[] palette) {
        tileMap = null;
        tileset = null;
        System.gc();
        updateLoading();
        tileset = loadPaletteImage(imageId, palette);
        updateLoading();
        try {
            InputStream resourceAsStream = ((Object) midlet).getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(mapId).append(".bin").toString());
            DataInputStream stream;
            (stream = new DataInputStream(resourceAsStream)).readByte();
            stream.readByte();
            stream.readByte();
            mapWidth = stream.readShort();
            mapHeight = stream.readShort();
            tileset.getWidth();
            byte[] data = new byte[mapWidth * mapHeight * 2];
            resourceAsStream.read(data);
            resourceAsStream.close();
            int offset = 0;
            tileMap = new short[mapWidth * mapHeight];
            for (int index = 0; index < tileMap.length; index++) {
                tileMap[index] = (short) ((data[offset] >= 0 ? (int) data[offset] : 256 + data[offset]) << 8
                        | (data[offset + 1] >= 0 ? (int) data[offset + 1] : 256 + data[offset + 1]) << 0);
                offset += 2;
            }
            updateLoading();
            maxCameraX = Math.max(mapWidth * 8 - 176, 0);
            maxCameraY = Math.max(mapHeight * 8 - 208, 0);
            return;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadMap ").append(ex).toString());
            return;
        }
    }

    private void loadTreasure() {
        try {
            InputStream resourceAsStream = ((Object) midlet).getClass().getResourceAsStream("/81.bin");
            DataInputStream stream;
            (stream = new DataInputStream(resourceAsStream)).readByte();
            stream.readByte();
            stream.readByte();
            treasureX = stream.readShort();
            treasureY = stream.readShort();
            resourceAsStream.close();
            return;
        } catch (IOException ex) {
            System.out.println(new StringBuffer().append("setTreasure exception: ").append(ex.toString()).toString());
            return;
        }
    }

    private void scrollMap() {
        int offsetX = 176 > mapWidth * 8 ? 176 - mapWidth * 8 >> 1 : 0;
        int offsetY = 208 > mapHeight * 8 ? 208 - mapHeight * 8 >> 1 : 0;
        this.tileOffsetX = -cameraX % 8 + offsetX;
        tileOffsetY = -cameraY % 8 + offsetY;
        endTileX = (cameraX >> 3) + 22;
        endTileY = (cameraY >> 3) + 26;
        if (this.tileOffsetX != 0) {
            endTileX++;
        }
        if (tileOffsetY != 0) {
            endTileY++;
        }
        if (endTileX > mapWidth) {
            endTileX = mapWidth;
        }
        if (endTileY > mapHeight) {
            endTileY = mapHeight;
        }
        if (cameraX != lastCameraX || cameraY != lastCameraY) {
            int dx = lastCameraX - cameraX;
            int dy = lastCameraY - cameraY;
            Graphics graphics;
            (graphics = mapBuffer.getGraphics()).setClip(0, 0, 176, 208);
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
                graphics.copyArea(srcX, srcY, copyWidth, copyHeight, dstX, dstY, 20);
            }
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
            int row = cameraY >> 3;
            while (row < endTileY) {
                int col = cameraX >> 3;
                while (col < endTileX) {
                    if (drawX < keepLeft || drawX > keepRight || drawY < keepTop || drawY > keepBottom) {
                        short cell;
                        int tile = (cell = tileMap[row * mapWidth + col]) & 0x1fff;
                        drawRegion(graphics, tileset, 0, tile * 8, 8, 8, (cell & 0xe000) >> 13, drawX, drawY, 20);
                    }
                    col++;
                    drawX += 8;
                }
                row++;
                drawX = this.tileOffsetX;
                drawY += 8;
            }
            lastCameraX = cameraX;
            lastCameraY = cameraY;
        }
    }

    public final void drawMap(Graphics graphics) {
        int drawX = this.tileOffsetX;
        int drawY = tileOffsetY;
        for (int row = cameraY >> 3; row < endTileY; row++) {
            for (int col = cameraX >> 3; col < endTileX; col++) {
                short cell;
                int tile = (cell = tileMap[row * mapWidth + col]) & 0x1fff;
                int transform = (cell & 0xe000) >> 13;
                graphics.setClip(drawX, drawY, 8, 8);
                drawRegion(graphics, tileset, 0, tile * 8, 8, 8, transform, drawX, drawY, 20);
                drawX += 8;
            }
            drawX = this.tileOffsetX;
            drawY += 8;
        }
        graphics.setClip(0, 0, 176, 208);
    }

    private void loadNodes(int id) {
        try {
            InputStream resourceAsStream = ((Object) midlet).getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(id).append(".bin").toString());
            DataInputStream stream = new DataInputStream(resourceAsStream);
            nodes = new Vector();
            points = new Vector();
            short sectionCount = (short) stream.readByte();
            for (int section = 0; section < sectionCount; section++) {
                if (section == 0) {
                    // Paths: each path links the nodes at its first and last point
                    updateLoading();
                    short pathCount;
                    if ((pathCount = (short) stream.readByte()) < 0) {
                        pathCount = (short) (256 + pathCount);
                    }
                    paths = new short[pathCount][][];
                    for (int path = 0; path < pathCount; path++) {
                        updateLoading();
                        byte pointCount = stream.readByte();
                        paths[path] = new short[pointCount][];
                        for (int point = 0; point < pointCount; point++) {
                            paths[path][point] = new short[3];
                            paths[path][point][0] = stream.readShort();
                            paths[path][point][1] = stream.readShort();
                            byte value = stream.readByte();
                            paths[path][point][2] = value < 0 ? (short) (256 + value) : (short) value;
                        }
                        short[] first = paths[path][0];
                        short[] last = paths[path][paths[path].length - 1];
                        int startIndex = -1;
                        int endIndex = -1;
                        ItemGroup endNode = null;
                        ItemGroup startNode = null;
                        for (int index = 0; index < nodes.size(); index++) {
                            ItemGroup node;
                            if ((node = (ItemGroup) nodes.elementAt(index)).x == first[0] && node.y == first[1]) {
                                startIndex = index;
                                startNode = node;
                                if (first[2] != 0) {
                                    startNode.width = first[2];
                                }
                            }
                            if (node.x == last[0] && node.y == last[1]) {
                                endIndex = index;
                                endNode = node;
                                if (last[2] != 0) {
                                    endNode.width = last[2];
                                }
                            }
                        }
                        if (startIndex == -1) {
                            startNode = new ItemGroup(first[0], first[1], first[2]);
                            nodes.addElement(startNode);
                            startIndex = nodes.size() - 1;
                        }
                        if (endIndex == -1) {
                            endNode = new ItemGroup(last[0], last[1], last[2]);
                            nodes.addElement(endNode);
                            endIndex = nodes.size() - 1;
                        }
                        startNode.links.addElement(new short[]{(short) section, (short) path, (short) (endIndex + 1)});
                        endNode.links.addElement(new short[]{(short) section, (short) path, (short) -(startIndex + 1)});
                    }
                } else {
                    short groupCount;
                    if ((groupCount = (short) stream.readByte()) < 0) {
                        groupCount = (short) (256 + groupCount);
                    }
                    boolean collectStart = id == 82 && startPoints.size() == 0;
                    for (int group = 0; group < groupCount; group++) {
                        byte pointCount = stream.readByte();
                        for (int point = 0; point < pointCount; point++) {
                            ItemGroup node;
                            (node = new ItemGroup()).x = stream.readShort();
                            node.y = stream.readShort();
                            node.width = stream.readByte();
                            node.width = node.width < 0 ? (int) (short) (256 + node.width) : (int) (short) node.width;
                            if (collectStart) {
                                startPoints.addElement(node);
                            }
                            points.addElement(node);
                        }
                    }
                }
            }
            return;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadNodes: ").append(ex).toString());
            return;
        }
    }

    public final void loadChapters() {
        updateLoading();
        try {
            InputStream resourceAsStream = ((Object) midlet).getClass().getResourceAsStream("/76.bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            chapters = new Chapter[stream.readByte()];
            for (int index = 0; index < chapters.length; index++) {
                updateLoading();
                Chapter chapter;
                (chapter = new Chapter()).titleText = (short) (147 + stream.readShort());
                chapter.questIds = new byte[stream.readByte()];
                for (int q = 0; q < chapter.questIds.length; q++) {
                    chapter.questIds[q] = (byte) stream.readShort();
                }
                chapters[index] = chapter;
            }
            chapters[1].open = false;
            chapters[0].open = false;
            chapterUnlocked = false;
            byte questCount = stream.readByte();
            quests = new Quest[questCount];
            for (int qi = 0; qi < questCount; qi++) {
                updateLoading();
                quests[qi] = new Quest();
                quests[qi].giver = (byte) (stream.readByte() - 1);
                quests[qi].titleText = (short) (147 + stream.readShort());
                byte taskCount;
                if ((taskCount = stream.readByte()) > 0) {
                    quests[qi].tasks = new Task[taskCount];
                    for (int ti = 0; ti < taskCount; ti++) {
                        updateLoading();
                        quests[qi].tasks[ti] = new Task();
                        quests[qi].tasks[ti].kind = stream.readByte();
                        quests[qi].tasks[ti].startText = (short) (147 + stream.readShort());
                        quests[qi].tasks[ti].endText = (short) (147 + stream.readShort());
                        quests[qi].tasks[ti].target = stream.readByte();
                        quests[qi].tasks[ti].optional = stream.readByte() == 1;
                        byte hintCount;
                        if ((hintCount = stream.readByte()) > 0) {
                            quests[qi].tasks[ti].hints = new short[hintCount];
                            for (int hi = 0; hi < hintCount; hi++) {
                                quests[qi].tasks[ti].hints[hi] = (short) (147 + stream.readShort());
                            }
                        }
                        quests[qi].tasks[ti].choiceCount = stream.readByte();
                        if (quests[qi].tasks[ti].choiceCount > 0) {
                            quests[qi].tasks[ti].choiceTexts = new short[quests[qi].tasks[ti].choiceCount];
                            quests[qi].tasks[ti].choiceReplies = new short[quests[qi].tasks[ti].choiceCount][];
                            for (int ci = 0; ci < quests[qi].tasks[ti].choiceCount; ci++) {
                                quests[qi].tasks[ti].choiceTexts[ci] = (short) (147 + stream.readShort());
                                quests[qi].tasks[ti].choiceReplies[ci] = new short[stream.readByte()];
                                for (int ri = 0; ri < quests[qi].tasks[ti].choiceReplies[ci].length; ri++) {
                                    quests[qi].tasks[ti].choiceReplies[ci][ri] = (short) (147 + stream.readShort());
                                }
                            }
                            quests[qi].tasks[ti].closingText = (short) (147 + stream.readShort());
                            quests[qi].tasks[ti].closingReplies = new short[stream.readByte()];
                            for (int ri = 0; ri < quests[qi].tasks[ti].closingReplies.length; ri++) {
                                quests[qi].tasks[ti].closingReplies[ri] = (short) (147 + stream.readShort());
                            }
                        }
                    }
                }
                byte rewardCount;
                if ((rewardCount = stream.readByte()) > 0) {
                    quests[qi].rewards = new byte[rewardCount];
                    for (int ri = 0; ri < quests[qi].rewards.length; ri++) {
                        quests[qi].rewards[ri] = stream.readByte();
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
            pairTables = new byte[stream.readByte()][][];
            textIds = new short[pairTables.length];
            for (int index = 0; index < pairTables.length; index++) {
                updateLoading();
                textIds[index] = (short) (147 + stream.readShort());
                byte pairCount;
                if ((pairCount = stream.readByte()) > 0) {
                    pairTables[index] = new byte[pairCount][];
                    for (int pair = 0; pair < pairTables[index].length; pair++) {
                        pairTables[index][pair] = new byte[2];
                        pairTables[index][pair][0] = stream.readByte();
                        pairTables[index][pair][1] = stream.readByte();
                    }
                }
            }
            byte listCount = stream.readByte();
            requirements = new byte[listCount][];
            rewards = new byte[listCount][];
            for (int index = 0; index < listCount; index++) {
                updateLoading();
                byte requirementCount = stream.readByte();
                requirements[index] = new byte[requirementCount];
                for (int entry = 0; entry < requirementCount; entry++) {
                    requirements[index][entry] = stream.readByte();
                }
                byte rewardCount = stream.readByte();
                rewards[index] = new byte[rewardCount];
                for (int entry = 0; entry < rewardCount; entry++) {
                    rewards[index][entry] = stream.readByte();
                }
            }
            if (counters == null) {
                counters = new int[pairTables.length + 12];
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }
}
