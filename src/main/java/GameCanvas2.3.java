import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends MidiCanvas implements Runnable, Updatable {

    public static int[]    crcTable;

    // Phone screen & state
    public MIDlet          midlet;      // app entry point
    public Display         display;
    public Graphics        graphics;    // off-screen render buffer
    public Image           logoImage;   // off-screen render target

    public boolean         ready;       // main loop runs while set
    public int             screenState; // current screen ID
    public int             previousState;
    public int             mode;

    // Rendering resources
    public String[]        texts;       // localized text table (448 strings)
    public PrefsStore      settings;
    public MenuScreen      menu;        // menu rendering helper
    public TextRenderer    font;
    public TextRenderer    bigFont;
    public TextRenderer    cursor;
    public TextRenderer    labelFont;
    public Image           tileImage;

    public int             drawState;
    public int             time;
    public int             delay;
    public int             bossPhase;
    public int             bossHP;
    public int             bossState;
    public int             bossTimer;
    public int             bossMaxHP;
    public int             selectedDifficulty;
    public int             counter;

    public Settings[]      chapters;
    public GameScene2      dialogBox;
    public TimedScene      timedScene;
    public GameScene       dialogTimer;
    public LevelScene      battleScene;

    // Input state
    public int             lastKey;     // last raw key code
    public int             cellX;       // key or game action handled this frame
    public int             cellY;       // bitmask of keys currently held
    public long            lastSaveTime;// earliest time the next key press is accepted

    public int             combo;       // frame of the left soft-key icon, -1 hides it
    public int             hoverY;      // frame of the right soft-key icon, -1 hides it
    public GameScreen2     hudPanel;    // soft-key icon sprites
    public long            elapsedMs;
    public boolean         exiting;     // clears the input state on the next loop pass
    public boolean         urlOpened;   // re-applies full-screen mode on the next loop pass
    public Animation       splash;
    public long            idleTime;    // time the splash was last drawn
    public static boolean  hasStarted = false; // set while drawSplash is drawing
    public long            pauseTime;   // timestamp when paused
    public byte[]          data;
    public int             dataPos;
    private static int     cacheCount = 0;
    private static boolean hidden = false; // hideNotify sets true



    // Game loop / paint
    public final void run() {
        try {
            Thread.yield();
            Thread.sleep(20L);
        } catch (Exception _ex) { }
        if(font == null) {
            logoImage = Image.createImage(176, 208);
            graphics = logoImage.getGraphics();
            delay(0);
            font = new TextRenderer(49, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd0123456789%/'\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f.", -1);
            delay(10);
            bigFont = font;
            cursor = new TextRenderer(95, 18, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.!\"?(),-=@\u00a9_';:\u21220123456789/#\u00e2\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u00f4", 1);
            delay(20);
            labelFont = new TextRenderer(cursor.font, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.!\"?(),-=@\u00a9_';:\u21220123456789/#\u00e2\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u00f4", 1);
            delay(30);
            labelFont.font.image = loadPaletteImage(95, getPalette(99));
            delay(40);
            hudPanel = new GameScreen2(96, 19);
            delay(50);
            screenState = 4;
            previousState = screenState;
            enterState(screenState);
        }
        super.started = false;
        while(ready)  {
            if(super.started) {
                ((MySims)midlet).thread = null;
                return;
            }
            if(urlOpened) {
                urlOpened = false;
                setFullScreenMode(false);
                serviceRepaints();
                setFullScreenMode(true);
                serviceRepaints();
            }
            if(exiting) {
                cellY = 0;
                cellX = 0;
                exiting = false;
            }
            long l = System.currentTimeMillis();
            if(screenState == 11) {
                if(l - battleScene.lastTime > 1000L)
                    battleScene.lastTime = l;
            } else
            if(screenState == 6) {
                if(l - dialogTimer.lastTime > 1000L)
                    dialogTimer.lastTime = l;
            } else
            if(screenState == 10) {
                if(l - timedScene.lastTick > 1000L)
                    timedScene.lastTick = l;
            } else
            if(screenState == 8)
                if(l - dialogBox.lastTime > 1000L)
                    dialogBox.lastTime = l;
            System.currentTimeMillis();
            handleInput(cellX, l);
            if(screenState != previousState) {
                leaveState(previousState);
                enterState(screenState);
            }
            previousState = screenState;
            cellX = 0;
            lastKey = 0;
            if(!super.started)  {
                paintState(graphics);
                repaint();
                serviceRepaints();
            }
            // keep each frame at least 20 ms long
            if(System.currentTimeMillis() - l < 20) {
                try {
                    Thread.sleep(20 - (System.currentTimeMillis() - l));
                }
                catch(Exception _ex) { }
            }
        }
        stopTrack();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics graphics1) {
        try {
            Thread.sleep(10L);
            Thread.yield();
        }
        catch(Exception _ex) { }
        if(cacheCount > 30 && !hasStarted)
            clearImageCache();
        if(logoImage != null)
            graphics1.drawImage(logoImage, 0, 0, 20);
        else
            graphics = graphics1;
        if(hidden) {
            drawLoadingScreen(graphics1);
            return;
        }
    }

    private void drawIndicators(Graphics graphics1) {
        if(combo > -1) {
            if(combo < 5) {
                graphics1.setColor(3621447);
                graphics1.fillArc(10, 183, 23, 23, 0, 360);
                graphics1.setColor(1591824);
                graphics1.fillArc(8, 181, 23, 23, 0, 360);
                graphics1.setColor(3261985);
                graphics1.fillArc(9, 182, 21, 21, 0, 360);
            }
            hudPanel.draw(graphics1, 0, 208, combo, 0, 36);
        }
        if(hoverY > -1) {
            if(hoverY < 5) {
                graphics1.setColor(3621447);
                graphics1.fillArc(144, 183, 23, 23, 0, 360);
                graphics1.setColor(1591824);
                graphics1.fillArc(142, 181, 23, 23, 0, 360);
                graphics1.setColor(3261985);
                graphics1.fillArc(143, 182, 21, 21, 0, 360);
            }
            hudPanel.draw(graphics1, 176, 208, hoverY, 0, 40);
        }
    }

    public final void drawSplash() {
        hasStarted = true;
        if(logoImage == null) {
            hasStarted = false;
            return;
        }
        if(idleTime > System.currentTimeMillis() - 350L || super.started) {
            hasStarted = false;
            return;
        }
        if(splash == null) {
            hasStarted = false;
            return;
        }
        try {
            Thread.yield();
            Thread.sleep(20L);
        }
        catch(Exception _ex) { }
        idleTime = System.currentTimeMillis();
        splash.update(System.currentTimeMillis());
        if(splash.sequence != 1) {
            splash.setSequence(1);
            splash.interval = 200;
            splash.mode = 2;
        }
        splash.interval = 200;
        splash.mode = 2;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        splash.paint(graphics, 88, 104, splash.frame, splash.sequence, 3);
        cursor.drawText(graphics, texts[70], 88, 104 - (splash.height >> 1), 33);
        repaint();
        try {
            Thread.sleep(20L);
        }
        catch(Exception _ex) { }
        hasStarted = false;
    }

    private static String replacePlaceholders(String s, String s1, String s2) {
        for(int i = s.indexOf('%'); i >= 0 && i < s.length() - 1; i = s.indexOf('%')) {
            char ac[] = s.toCharArray();
            if(ac[i + 1] == 'p') {
                s = s.substring(0, i) + s1 + s.substring(i + 2);
            } else
            if(ac[i + 1] == 't' && s2.compareTo("") != 0)
                s = s.substring(0, i) + s2 + s.substring(i + 2);
            else
                break;
        }
        return s;
    }

    private void replaceInAllTexts(String s, String s1) {
        for(int i = 0; i < 448; i++)
            if(texts[i] != null) {
                for(int j = texts[i].indexOf('%');
                    j >= 0 && j < texts[i].length() - 1;
                    j = texts[i].indexOf('%')) {
                    char ac[] = texts[i].toCharArray();
                    if(ac[j + 1] == 'p') {
                        texts[i] = texts[i].substring(0, j) + s
                                + texts[i].substring(j + 2);
                        continue;
                    }
                    if(ac[j + 1] != 't' || s1.compareTo("") == 0)
                        break;
                    texts[i] = texts[i].substring(0, j) + s1
                            + texts[i].substring(j + 2);
                }
            }
    }

    // Input handling
    public final void keyPressed(int i) {
        if(hidden) {
            hidden = false;
            showNotify();
            return;
        }
        if(lastSaveTime > System.currentTimeMillis())
            return;
        lastSaveTime = System.currentTimeMillis() + 250L;
        if (i != -6 && i != -7 && 
              i != -10)
                 cellX = getGameAction(i);
        if (cellX == 0 && !exiting) 
            cellX = i;
       switch (cellX)
        {
        case -7:
            cellY |= 0x40000;
            break;

        case -6:
            cellY |= 0x20000;
            break;

        case 1: // UP
            cellY |= 2;
            break;

        case 2: // LEFT
            cellY |= 8;
            break;

        case 5: // RIGHT
            cellY |= 0x10;
            break;

        case 6: // DOWN
            cellY |= 4;
            break;

        case 8: // FIRE
            cellY |= 0x20;
            break;

        case 35: // '#'
            cellY |= 0x100000;
            break;

        case 42: // '*'
            cellY |= 0x80000;
            break;

        case 48: // '0'
            cellY |= 0x80;
            break;

        case 49: // '1'
            cellY |= 0x100;
            break;

        case 50: // '2'
            cellY |= 0x200;
            break;

        case 51: // '3'
            cellY |= 0x400;
            break;

        case 52: // '4'
            cellY |= 0x800;
            break;

        case 53: // '5'
            cellY |= 0x1000;
            break;

        case 54: // '6'
            cellY |= 0x2000;
            break;

        case 55: // '7'
            cellY |= 0x4000;
            break;

        case 56: // '8'
            cellY |= 0x8000;
            break;

        case 57: // '9'
            cellY |= 0x10000;
            break;

        default:
            break;
        }
        lastKey = i;
    }

    public final void keyReleased(int i) {
        int action;
        if((action = getGameAction(i)) == 0)
            action = i;
        switch(action)  {
        case -7:
            clearKeyBit(262144);
            break;

        case -6:
            clearKeyBit(131072);
            break;

        case 1: // UP
            clearKeyBit(2);
            break;

        case 2: // LEFT
            clearKeyBit(8);
            break;

        case 5: // RIGHT
            clearKeyBit(16);
            break;

        case 6: // DOWN
            clearKeyBit(4);
            break;

        case 8: // FIRE
            clearKeyBit(32);
            break;

        case 35: // '#'
            clearKeyBit(0x100000);
            break;

        case 42: // '*'
            clearKeyBit(0x80000);
            break;

        case 48: // '0'
            clearKeyBit(128);
            break;

        case 49: // '1'
            clearKeyBit(256);
            break;

        case 50: // '2'
            clearKeyBit(512);
            break;

        case 51: // '3'
            clearKeyBit(1024);
            break;

        case 52: // '4'
            clearKeyBit(2048);
            break;

        case 53: // '5'
            clearKeyBit(4096);
            break;

        case 54: // '6'
            clearKeyBit(8192);
            break;

        case 55: // '7'
            clearKeyBit(16384);
            break;

        case 56: // '8'
            clearKeyBit(32768);
            break;

        case 57: // '9'
            clearKeyBit(65536);
            break;
        default:
            break;
        }
    }

    private void clearKeyBit(int i) {
        if((cellY & i) != 0)
            cellY &= ~i;
    }

    public final void hideNotify() {
        hidden = true;
        releasePlayer();
        settings.stage = 0;
        if(super.started || exiting)
            return;
        if(chapters != null
                && (screenState == 2 || screenState == 4
                        && (menu.state == 10 || menu.state == 9)
                        || menu.screenId == 8))
            saveGame();
        super.started = true;
        logoImage = null;
        if(screenState < 6 || screenState > 11)
            if(mode == 1) {
                pauseTime = System.currentTimeMillis();
                return;
            }
    }

    public final void showNotify() {
        if(hidden)  {
            return;
        }
        else  {
            cellY = 0;
            try {
                Thread.yield();
                Thread.sleep(1000L);
            } catch(Exception _ex) { }
            cellY = 0;
            if(super.started) {
                MySims.display = Display.getDisplay(midlet);
                if(logoImage == null)
                    logoImage = Image.createImage(176, 208);
                graphics = logoImage.getGraphics();
                display.setCurrent(this);
                super.started = false;
                exiting = true;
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
                    if(elapsedMs != 0L) {
                        return;
                    } else {
                        elapsedMs = pauseTime;
                        openMainMenu();
                        previousState = screenState;
                    }
            }
           super.started = false;
            exiting = true;
        }
    }

    // Play / sound
    public final void pressKey(int i, boolean flag) {
        if(settings.stage > 0) {
            playTrack(i, flag);
        }
    }

    public final void flushInput() {
        if(settings.stage > 0) {
            resumeTrack();
        }
    }

    private void sendKey(int i) {
        if(settings.stage > 0) {
            playIfIdle(i);
        }
    }

    public final void stopGame() {
        stopTrack();
    }

    public final void playSound(int i) {
        if(settings.musicOn)
        MidiCanvas.vibrate(i);
    }

    public final void handleMenuKey(int i) {
        switch(i)  {
        case 6: 
            pressKey(148, true);
            break;

        case 8: 
            pressKey(147, true);
            break;

        case 9: 
            pressKey(143, true);
            break;

        case 10: 
            pressKey(141, true);
            break;

        case 11: 
            stopGame();
            sendKey(179);
            break;
        }
    }

    private boolean readBoolean() {
        return readByte2() != 0;
    }

    private byte readByte2() {
        return data[dataPos++];
    }

    // reads a big-endian 16-bit value and advances the read position
    private short readShort() {
        short value = (short)((data[dataPos] < 0 ? data[dataPos] + 256 : data[dataPos]) << 8 | (data[dataPos + 1] < 0 ? data[dataPos + 1] + 256 : data[dataPos + 1]) << 0);
        dataPos += 2;
        return value;
    }
}
