import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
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
    public Image logoImage;
    public boolean ready;
    public int screenState;
    public int previousState;
    public int mode;
    public int frameCounter;
    public String[] texts;
    public PrefsStore settings;
    public MenuScreen menu;
    public TextRenderer font;
    public TextRenderer bigFont;
    public TextRenderer cursor;
    public TextRenderer labelFont;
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
    public int animStep;
    public int count;
    public int tileOffsetX;
    public int tileOffsetY;
    public int endTileX;
    public int endTileY;
    public Scroller position;
    public Scroller bufferB;
    public long startTime;
    public int delay;
    public int time;
    public boolean gameOver;
    public boolean muted;
    public int drawState;
    public int cameraX;
    public int actionType;
    public int actionCategory;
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
    public GlyphSheet[] sprites;
    public int retries;
    public int chosenDirection;
    public long lastTick;
    public boolean gameOver2;
    public int heroLevel;
    public boolean fadeIn;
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
    public int bonusTotal;
    public int defaultState;
    public boolean helpShown;
    public byte[][][] byteLayers;
    public short[] itemData;
    public byte[][] byteRows;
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
    public int totalTiles;
    public int coveredTiles;
    public int completedLevels;
    public int uiMode;
    public int earnedMedals;
    public Vector doneHotspots;
    public Vector[] hotspotLists = new Vector[9];
    public boolean[] flags = new boolean[40];
    public int pendingAction;
    public boolean locked;
    public long deadline;
    public CharacterView player2;
    public Animation loadingScreen;
    public long startTime2;
    public GlyphSheet heroSprite;
    public GlyphSheet dieBoard;
    public GlyphSheet bossSprite;
    public long[] deadlines = new long[3];
    public int[][] pathGrid;
    public Image bannerImage;
    public Image cursorImage;
    public int chosenSlot;
    public int chosenRoll;
    public int targetRoll;
    public int lastX;
    public long deadline2;
    public int bubbleX;
    public int bubbleY;
    public long messageDeadline;
    public long nextHintTime;
    public long nextAnimTime;
    public int highScore;
    public int attemptCount;
    public int hitPoints;
    public Image logoImage2;
    public GlyphSheet ballSprite;
    public GlyphSheet fireSprite;
    public Scroller cameraShake = new Scroller();
    public int pageIndex = 0;
    public boolean bonusActive;
    public int hintIndex;
    public int hintMenuIndex;
    public int clickCount;
    public boolean inMenu;
    public boolean autoFire;
    public boolean debugMode;
    public char[][] keypadLetters;
    public GameScreen winScreen;
    public GameScene2 dialogBox;
    public GameScreen2 timedScene;
    public GameScene dialogTimer;
    public LevelScene battleScene;
    public int selectionIndex;
    public boolean isClosed;
    public boolean menuOpen;
    public int bestTier;
    public int lastKey;
    public int cellX;
    public int cellY;
    public long lastSaveTime;
    public Animation activeItem;
    public int currentStage;
    public int combo;
    public Random random;
    public int hoverY;
    public GlyphSheet footerPanel;
    public boolean cameraLocked;
    public boolean fadingOut;
    public boolean fadingIn;
    public Image backdrop;
    public GlyphSheet cursorSprite;
    public GlyphSheet backBuffer;
    public String statusText;
    public int alpha;
    public long fadeDeadline;
    public long elapsedMs;
    public boolean firstRun;
    public boolean exiting;
    public boolean urlOpened;
    public Scroller bufferC;
    public Scroller bobOffset;
    public GlyphSheet bulletSprite;
    public GlyphSheet coinSprite;
    public GlyphSheet gemSprite;
    public long nextSpawn;
    public int playerMode;
    public String titleText;
    public String subtitleText;
    public Animation splash;
    public CharacterView[] itemInfos;
    public Animation hintScreen;
    public int bankIndex;
    public int dialogState2;
    public int brightness;
    public int contrast;
    public Image cursorArrow;
    public int chapter;
    public int hintIndex2;
    public boolean levelOpened;
    public boolean guideRequested;
    public boolean keyReleased;
    public Vector dialogQueue;
    public Vector bullets;
    public Vector pickups;
    public int roomIndex;
    public Stack screenStack;
    public int productCount;
    public boolean staticMode;
    public boolean wapMode;
    public String[][] productInfo;
    public int productIndex;
    public Image badgeImage;
    public boolean[] collectedFlags;
    public boolean[] achievements;
    public boolean adsEnabled;
    public int currentLevel;
    public int counter;
    public int characterId;
    public int attackMode;
    public long inputDelayUntil;
    public boolean bonusEnabled;
    public Image gemImage;
    public int coinCount2;
    public Scroller bufferE;
    public long lightStartTime;
    public long endedAt;
    public int attempts;
    public long idleTime;
    public boolean awaitingInput;
    public int hitStreak;
    public int activeDoorId;
    public boolean autoLoadObjects;
    public boolean doubleScore;
    public boolean cheatMode;
    public int levelCount;
    public boolean cutsceneActive;
    public static int sampleRemaining;
    public static int sampleIndex;
    public static short[] sampleData;
    public static boolean sampleLoaded;
    public String languageSetting;
    public String forcedLocale;
    public static boolean hasStarted = false;
    public long pauseTime;
    public byte[] data;
    public int dataPos;
    private static int cacheCount = 0;
    private static final Image[] cachedImages = new Image[50];
    private static final Image[] cachedSprites = new Image[50];
    private static final int[] cacheKeys = new int[50];
    private static final boolean[] cacheLocked = new boolean[50];
    private static boolean hidden = false;

    private static int lookupByte(int i1) {
        return Updatable.lookupTable[0xff & i1];
    }

    private static int lookupReversed(int i1) {
        return lookupByte(0xff & 64 - i1);
    }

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
            graphics.setColor((fromR + ((row - startY) * (toR - fromR)) / span) << 16 | (fromG + ((row - startY) * (toG - fromG)) / span) << 8 | (fromB + ((row - startY) * (toB - fromB)) / span));
            graphics.drawLine(x, row, x + width, row);
        }
    }

    public static String formatPlaceholder(String text, String value)
    {
        int index;
        if ((index = text.indexOf('%')) >= 0)
            return text.substring(0, index) + value + text.substring(index + 1);
        else
            return text;
    }

    private static boolean isSupportedLocale(String code)
    {
        if (code == null)
            return false;
        if (!code.equals("pl") && !code.equals("cz") && !code.equals("pt") && !code.equals("tr") && !code.equals("ru")
                && !code.equals("menu"))
            return false;
        return true;
    }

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

    private static byte[] readResourceBytes(String name)
    {
        try
        {
            InputStream resourceAsStream = MySims.game.midlet.getClass().getResourceAsStream("/" + name + ".png");
            int size = 0;
            while (resourceAsStream.read() != -1)
                size++;
            resourceAsStream = MySims.game.midlet.getClass().getResourceAsStream("/" + name + ".png");
            byte[] bytes = new byte[size];
            resourceAsStream.read(bytes, 0, size);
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
        Image image = null;
        for (int attempt = 0; attempt < 10 && image == null; attempt++)
            if (palette != null)
            {
                byte[] bs = readResourceBytes(Integer.toString(id));
                int headerOffset = 0;
                for (int j = 0; j < bs.length - 4; j++)
                    if (bs[j + 0] == 80 && bs[j + 1] == 76 && bs[j + 2] == 84 && bs[j + 3] == 69)
                    {
                        headerOffset = j - 4;
                        break;
                    }

                int chunkLength = (bs[headerOffset + 0] << 24) + (bs[headerOffset + 1] << 16) +
                            (bs[headerOffset + 2] << 8) + bs[headerOffset + 3];
                int dataStart;
                int dataEnd = (dataStart = headerOffset + 8) + chunkLength;
                for (int colorIndex = 0; colorIndex < palette.length; colorIndex++)
                {
                    int pos = dataStart + 3 * colorIndex;
                    int color = palette[colorIndex];
                    bs[pos++] = (byte) (color >> 16);
                    bs[pos++] = (byte) (color >> 8);
                    bs[pos] = (byte) color;
                }
                int crc = ~computeCrc32(bs, dataStart - 4, chunkLength + 4);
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

    private static int computeCrc32(byte[] data, int offset, int length)
    {
        int pos = offset;
        int crc = -1;
        if (crcTable == null) initCrcTable();
        while (true)
        {
            int remaining = length;
            length = remaining - 1;
            if (remaining == 0) break;
            crc = crcTable[(crc ^ data[pos++]) & 0xff] ^ crc >>> 8;
        }
        return crc;
    }

    public GameCanvas2(MIDlet midlet)
    {
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
        readConfig();
        settings = new PrefsStore(this);
        settings.load();
        if (!settings.loaded) settings.reset();
        settings.save();
        if (!isSupportedLocale(settings.label)) settings.label = null;
        languageSetting = midlet.getAppProperty("language");
        if (languageSetting == null && settings.label == null)
        {
            forcedLocale = midlet.getAppProperty("Force-Locale");
            if (!isSupportedLocale(forcedLocale)) forcedLocale = null;
            if (forcedLocale != null && forcedLocale.equals("menu")) forcedLocale = null;
            if (!isSupportedLocale(forcedLocale)) forcedLocale = null;
            if (forcedLocale != null) forcedLocale = forcedLocale.substring(0, 2);
        }
        if (isSupportedLocale(settings.label)) loadStrings(settings.label);
        else if (isSupportedLocale(forcedLocale)) loadStrings(forcedLocale);
        else if (isSupportedLocale(languageSetting)) loadStrings(languageSetting);
        else loadStrings("");
        random = new Random();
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
        elapsedMs = 0L;
        ready = true;
        exiting = false;
        muted = false;
    }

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

    public final void loadStrings(String language)
    {
        if (settings != null && language != "")
            settings.label = language;
        if (language == "")
            language = "ru";
        if (!isSupportedLocale(language)) return;
        try
        {
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream("/" + language + ".bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            texts = new String[448];
            for (int i1 = 0; i1 < 448; i1++)
                if (i1 <= 227)
                    texts[i1] = stream.readUTF();

            texts[47] = formatPlaceholder(texts[47], midlet.getAppProperty("MIDlet-Version"));
        }
        catch (Exception ex) { }
        System.gc();
    }

    public final void loadLevelStrings(int level)
    {
        String language = settings.label;
        if (settings != null && language != "")
            settings.label = language;
        if (language == "")
            language = "ru";
        if (!isSupportedLocale(language)) return;
        System.gc();
        try
        {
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
                    if (index >= LevelTables.glyphRanges[level - 1][0] && index <= LevelTables.glyphRanges[level - 1][1])
                    {
                        texts[index] = text;
                        texts[index] = replacePlaceholders(texts[index], player2.label, settings.name);
                    }
                }
            }
        }
        catch (Exception ex) { }
        System.gc();
    }

    // Fixed-point computation of value * numerator / denominator.
    private static int scaleFixed(long denominator, long numerator, int value)
    {
        long ratio;
        return (int) ((ratio = (numerator << 12 << 12) / (denominator << 12)) *
                    (value << 12) >> 12 >> 12);
    }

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

            return palette;
        }
        catch (Exception ex)
        {
            System.out.println("palette error: " + skip + " " + ex);
        }
        return null;
    }

    public final int[] getPalette(int id)
    {
        return readPalette(74, id);
    }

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
            for (int index = 0; index < sampleRemaining; index++)
                sampleData[index] = (short) stream.readUnsignedByte();

            sampleIndex = 0;
            sampleLoaded = false;
            System.gc();
            return;
        }
        catch (IOException ex) { }
        return;
    }

    private static int nextSample()
    {
        return sampleData[sampleIndex++];
    }

    public static int readSampleByte()
    {
        if (sampleRemaining <= 0) return -1;
        int value = nextSample();
        sampleRemaining--;
        return value;
    }

    public static int readSampleShort()
    {
        return readSampleByte() << 8 | readSampleByte();
    }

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

    private void readConfig()
    {
        staticMode = false;
        wapMode = false;
        String property;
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
        Object unused = null;
        Vector vector = new Vector();
        if (products != null)
        {
            char[] chars = products.toCharArray();
            int start = 0;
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
                if (productInfo[i][0] != null && productInfo[i][0].trim().length() == 0) productInfo[i][0] = null;
                if (productInfo[i][1] != null && productInfo[i][1].trim().length() == 0) productInfo[i][1] = null;
            }

        }
        if (!isPurchasable()) MenuScreen.itemCount--;
    }

    private static boolean isKnownProduct(String name)
    {
        if (!name.equals("TETRIS") && !name.equals("MONYHN") && !name.equals("SBBLOX"))
            return false;
        return true;
    }

    public final boolean isPurchasable()
    {
        if (productCount > 0 && (wapMode || staticMode)) return true;
        return false;
    }

}
