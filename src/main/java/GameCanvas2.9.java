import java.util.Random;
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
  public int screenState;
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
  public int startX;
  public int startY;
  public int cursorPos;
  public int selectedIndex;
  public int velocityX;
  public int velocityY;
  public int cameraY;
  public Scroller position;
  public int state_;
  public int cameraX;
  public int entryY;
  public int entryX;
  public short[][][] levelLayers;
  public short[][] currentPath;
  public Vector entities;
  public ItemGroup audioPlayer;
  public int animTick;
  public int[] queuedMoves = new int[4];
  public GlyphSheet[] sprites;
  public int retries;
  public int chosenDirection;
  public int heroLevel;
  public boolean fadeIn;
  public Image[] images;
  public AnimState[] actors;
  public FontData[] models;
  public int[] counters;
  public short[] commandQueue;
  public int dialogState;
  public int currentRoom;
  public int commandIndex;
  public int bonusTotal;
  public int defaultState;
  public boolean helpShown;
  public byte[][][] byteLayers;
  public short[] tileFlags;
  public byte[][] autoMessages;
  public byte[][] byteTable;
  public Vector actionQueue;
  public Settings[] chapters;
  public short[] actionQueue2;
  public int[] collectedCounts = new int[9];
  public int[] availableCounts = new int[9];
  public int activeHotspot;
  public int level;
  public int triggerRoom;
  public int fightPhase;
  public boolean needsRedraw;
  public long deadlineMillis;
  public boolean exitRequested;
  public int coinCount;
  public Vector[] hotspotLists = new Vector[9];
  public boolean[] flags = new boolean[40];
  public int pendingAction;
  public boolean locked;
  public CharacterView player2;
  public Animation loadingScreen;
  public GlyphSheet heroSprite;
  public GlyphSheet dieBoard;
  public GlyphSheet bossSprite;
  public Image bannerImage;
  public Image cursorImage;
  public int highScore;
  public int attemptCount;
  public int hitPoints;
  public Image logoImage2;
  public GlyphSheet ballSprite;
  public GlyphSheet fireSprite;
  public int cursorIndex;
  public boolean inMenu;
  public boolean nameEntryActive;
  public boolean isClosed;
  public Animation activeItem;
  public int currentStage;
  public Random random;
  public int cursorColumn;
  public int cursorRow;
  public boolean fadingIn;
  public int alpha;
  public boolean firstRun;
  public GlyphSheet bulletSprite;
  public GlyphSheet coinSprite;
  public CharacterView[] itemInfos;
  public Animation hintScreen;
  public int contrast;
  public Image cursorArrow;
  public int chapter;
  public int hintIndex2;
  public boolean levelOpened;
  public boolean guideRequested;
  public Vector bullets;
  public Stack screenStack;
  public Image badgeImage;
  public boolean[] achievements;
  public boolean adsEnabled;
  public int counter;
  public int attackMode;
  public boolean bonusEnabled;
  public int levelCount;
  public boolean cutsceneActive;

  // Builds a CharacterView with each attribute picked at random.
  public final CharacterView randomizeItem() {
    CharacterView item = new CharacterView();
    item.compact = Math.abs(random.nextInt() % 2) == 0;
    item.variant = Math.abs(random.nextInt() % 8);
    item.hairIndex = Math.abs(random.nextInt() % 8);
    item.hatIndex = Math.abs(random.nextInt() % 8);
    item.shoeIndex = Math.abs(random.nextInt() % 4);
    item.faceIndex = Math.abs(random.nextInt() % 8);
    item.legHeight = Math.abs(random.nextInt() % 4);
    item.torsoHeight = Math.abs(random.nextInt() % 4);
    // Compact and regular characters use different pose and weapon ranges.
    if (item.compact) {
      item.pose = Math.abs(random.nextInt() % 6);
      item.weaponIndex = Math.abs(random.nextInt() % 4);
    } else {
      item.pose = 2 + Math.abs(random.nextInt() % 4);
      item.weaponIndex = Math.abs(random.nextInt() % 2);
    }
    return item;
  }

  private void refresh() {
    // Sets the achievement that belongs to the current hit-point tier, then saves and reloads the stage.
    needsRedraw = false;
    if (hitPoints == 4) {
      achievements[8] = true;
    } else if (hitPoints == 5) {
      achievements[7] = true;
    } else if (hitPoints == 6) {
      achievements[0] = true;
      chapters[8].visible = false;
      attemptCount = 0;
      highScore = 0;
    }
    settings.save();
    saveGame();
    clearScreen();
    updateStage();
    player2.headSprite.setSequence(1);
  }

  // Runs the current step of script `index`; returns true when the caller should run the next step right away.
  public final boolean runScript(int index) {
    FontData model = models[index];
    int startCount = model.count;
    boolean result = false;
    int handled = 0;
    int pendingMessage = 0;
    guideRequested = true;
    inMenu = false;
    byte s = -1;
    if (model.count < model.glyphs.length) {
      s = model.glyphs[model.count].opcode;
      boolean flag = model.glyphs[model.count].flag;
      if (helpShown) {
        startActionQueue(model.glyphs[model.count].altArgs, model.offset);
        handled = 1;
      } else if (s < 33 && model.glyphs[model.count].args != null && model.glyphs[model.count].args.length > 0) {
        startActionQueue(model.glyphs[model.count].args, model.offset);
        handled = 1;
      }
      if (model.glyphs[model.count].value >= 147) {
        pendingMessage = 1;
        chapters[model.offset - 1].targetId = model.glyphs[model.count].value;
        chapters[model.offset - 1].parentId = (short) index;
      }
      if (s == 1 && !helpShown && model.glyphs[model.count].count > 0) {
        dialogState = 2;
        commandQueue = new short[model.glyphs[model.count].count + 1];
        bonusTotal = 0;
        commandQueue[bonusTotal] = model.glyphs[model.count].first;
        for (int i = bonusTotal + 1; i < commandQueue.length; i++) {
          commandQueue[i] = model.glyphs[model.count].extra[i - 1];
        }
        commandIndex = 0;
        helpShown = true;
        return false;
      }
      if (s == 8) {
        if (currentRoom != model.offset) {
          return false;
        }
        model.offset = 1 + model.glyphs[model.count].index;
        chapters[model.offset - 1].parentId = (short) -1;
        ++model.count;
      } else if (s == 12) {
        level = model.glyphs[model.count].target;
        if (locked) {
          exitRequested = true;
        } else {
          deadlineMillis = System.currentTimeMillis() + 5000L;
        }
        ++model.count;
      } else if (s == 9) {
        ++model.count;
      } else if (s >= 4 && s <= 6) {
        currentStage = triggerRoom = model.offset;
        attackMode = s - 4;
      } else if (s == 2) {
        if (coinCount == 0) {
          for (int i = 0; i < entities.size(); i++) {
            ItemGroup entity;
            if ((entity = (ItemGroup) entities.elementAt(i)).index == 70) {
              coinCount++;
            }
          }
          AnimState actor = actors[findNearestActor(player2.timer, 3)];
          activeHotspot = findNearestActor(new Scroller(actor.originX + (actor.sprite.width >> 1) << 8, actor.originY + actor.sprite.height << 8), 70);
        } else {
          guideRequested = false;
        }
      } else if (s == 3) {
        int i = 0;
        if (model.glyphs[model.count].index >= 13) {
          i = model.glyphs[model.count].index - 13 - 4;
        }
        if (availableCounts[i] == 0) {
          if (61 + i == 69) {
            screenStack.push(audioPlayer);
            enterLevel(186, 81, 83, 82, null, 2, 0);
          }
          hotspotLists[i] = new Vector();
          collectedCounts[i] = 0;
          for (int j = 0; j < actors.length; j++) {
            AnimState actor;
            if ((actor = actors[j]).frameIndex == 61 + i) {
              actor.enabled = true;
              int[] pos = {actor.originX, actor.originY};
              hotspotLists[i].addElement(pos);
              availableCounts[i]++;
            }
          }
          if (61 + i == 69) {
            enterLevel(48, 48, 50, 49, null, 1, 0);
          }
        }
        ++model.count;
        model.glyphs[model.count].visible = true;
      } else if (s == 7) {
        chapters[model.glyphs[model.count].index].visible = false;
        if (model.glyphs[model.count].index + 1 == 6) {
          flags[23] = false;
        } else if (model.glyphs[model.count].index + 1 == 3) {
          flags[22] = false;
        } else if (model.glyphs[model.count].index + 1 == 4) {
          flags[24] = false;
        } else if (model.glyphs[model.count].index + 1 == 7) {
          flags[25] = false;
        }
        ++model.count;
      } else if (s == 19) {
        counters[16]++;
        startMessageTimer();
        pendingAction = GameData.actionIds[4];
        level = 134;
        exitRequested = true;
        ++model.count;
        sendKey(181);
      } else if (s == 14) {
        int i = model.glyphs[model.count].index - 13;
        startMessageTimer();
        pendingAction = GameData.actionIds[i];
        sendKey(179);
        counters[i + 12]++;
        if (i >= 12 && i <= 26) {
          flags[1 + i - 12] = false;
        }
        applyRequirements();
        ++model.count;
      } else if (s == 13) {
        int i;
        if ((i = model.glyphs[model.count].index - 13) == 0) {
          int j = 0;
          for (int k = 0; k < settings.scores.length; k++) {
            if (k < 10) {
              j += settings.scores[k][1];
            }
          }
          counters[i + 12] = j;
        }
        if (counters[i + 12] > 0) {
          if (i != 28) {
            counters[i + 12]--;
          }
          if (i == 19) {
            settings.scores[8][1]--;
            settings.save();
          } else if (i == 21) {
            int j = 3;
            for (int k = 0; k < settings.scores.length; k++) {
              if (j > 0 && settings.scores[k][1] > 0 && (k == 4 || k == 5 || k == 6 || k == 7)) {
                int amount = Math.min(settings.scores[k][1], j);
                settings.scores[k][1] -= amount;
                j -= amount;
              }
            }
            settings.save();
          }
          if (i == 0) {
            updateTimers();
          }
          ++model.count;
        } else {
          startActionQueue(new short[]{chapters[model.offset - 1].targetId}, currentRoom);
          flag = false;
        }
      } else if (s == 28) {
        int i = model.glyphs[model.count].index - 13;
        if (counters[i + 12] <= 0) {
          ++model.count;
          actionQueue2 = null;
        }
      } else if (s >= 21 && s <= 25) {
        chapters[currentRoom - 1].locked = true;
        ++model.count;
      } else if (s == 30) {
        commandQueue = new short[]{103, 104};
        dialogState = 3;
        helpShown = true;
        chapter = 2;
        hintIndex2 = 2;
        defaultState = 11;
      } else if (s == 10) {
        chapters[model.offset - 1].locked = true;
        commandQueue = new short[]{103, 104};
        dialogState = 3;
        hintIndex2 = 5;
        chapter = 2;
        helpShown = true;
        defaultState = 11;
      } else if (s == 31) {
        fightPhase = 6;
      } else if (s == 37) {
        guideRequested = false;
        commandQueue = new short[]{103, 104};
        dialogState = 3;
        helpShown = true;
        defaultState = 10;
      } else if (s == 26) {
        commandQueue = new short[]{103, 104};
        dialogState = 3;
        helpShown = true;
        defaultState = 9;
      } else if (s == 32) {
        commandQueue = new short[]{103, 104};
        dialogState = 3;
        helpShown = true;
        defaultState = 8;
        counter = 0;
      } else if (s == 11) {
        chapters[model.offset - 1].anim++;
        ++model.count;
      } else if (s == 18) {
        mode = 2;
        cursorColumn = -1;
        cursorRow = -1;
        menu.deadlineMillis = 0L;
        menu.letterIndex = 0;
        nameEntryActive = true;
        menu.enteredName = "";
      } else if (s == 16) {
        alpha = 0;
        fadingIn = true;
        ++model.count;
      } else if (s == 15) {
        inMenu = true;
        ++model.count;
      } else if (s == 17) {
        ++model.count;
        resetLevelState();
        menu.tab = 0;
        menu.popupIndex = 105;
        menu.state = 10;
        menu.subState = -1;
        menu.taskCursor = 0;
        menu.savedAq = -1;
        menu.savedAr = 2;
        previousState = 4;
      } else if (s == 20) {
        prepareScene();
        ++model.count;
        if (activeItem == null) {
          activeItem = actors[findNearestActor(player2.timer, model.offset)].sprite;
        }
        if (model.offset != 1 && model.offset != 11) {
          activeItem.setSequence(0);
        }
      } else if (s == 27) {
        if (activeItem == null) {
          activeItem = actors[findNearestActor(player2.timer, model.offset)].sprite;
        }
        activeItem.setSequence(0);
        ++model.count;
      } else if (s == 29) {
        adsEnabled = true;
        ++model.count;
      } else if (s == 38) {
        if (chapters[model.offset - 1].index < chapters[model.offset - 1].data.length) {
          byte needed = chapters[model.offset - 1].data[chapters[model.offset - 1].index];
          this.actionQueue.addElement(new Integer(needed));
          models[needed].offset = currentRoom;
          while (runScript(needed)) { }
          chapters[model.offset - 1].index++;
        }
        ++model.count;
      } else if (s == 33) {
        model.visible = true;
        if (model.glyphs[model.count].args != null && model.glyphs[model.count].args.length > 0) {
          model.mark = model.glyphs[model.count].args[0];
        }
        ++model.count;
        handled = 0;
      } else if (s == 34) {
        model.visible = false;
        if (model.glyphs[model.count].args != null && model.glyphs[model.count].args.length > 0) {
          model.mark = model.glyphs[model.count].args[0];
        }
        ++model.count;
        handled = 0;
      } else if (s == 36) {
        setFlagGroup(1);
        ++model.count;
      } else if (s == 35) {
        resetLevelState();
        loadLevelStrings(2);
        menu.tab = 4;
        flag = false;
        this.levelCount = index;
        guideRequested = false;
        menu.popupIndex = model.glyphs[model.count].args[0];
        ++model.count;
        handled = 0;
      } else if (s == 39) {
        startMove(2);
        ++model.count;
        levelOpened = false;
      } else {
        ++model.count;
      }
      if (flag) {
        guideRequested = false;
        if (handled == 0) {
          result = true;
        }
        else {
          contrast = index;
        }
      }
      if (s != 39 && !levelOpened) {
        if (guideRequested) {
          if (mode >= 0 && mode != 2 && mode != 7) {
            processPending();
          }
        }
      }
    }
    if (model.count >= model.glyphs.length) {
      model.ready = true;
      for (int i = 0; i < chapters.length; i++) {
        if (chapters[i].parentId == index) {
          chapters[i].parentId = -1;
        }
      }
      contrast = -1;
      result = false;
      if (model.kind >= 0) {
        pendingAction = model.kind;
        startMessageTimer();
      }
      for (int i = 0; i < this.actionQueue.size(); i++) {
        int value;
        if ((value = ((Integer) this.actionQueue.elementAt(i)).intValue()) == index) {
          Vector queue = this.actionQueue;
          int k = i;
          i=k - 1;
          queue.removeElementAt(k);
        }
      }
      if (s == 28) {
        advanceScript();
      }
    } else {
      if (startCount != model.count && pendingMessage == 0 && chapters[model.offset - 1].parentId == index) {
        chapters[model.offset - 1].parentId = -1;
      }
    }
    return result;
  }

  private void processPending() {
    for (int i = 0; i < queuedMoves.length; i++) {
      if (queuedMoves[i] != -1) {
        cutsceneActive = true;
        startMove(i);
        return;
      }
    }
  }

  private int findNearestActor(Scroller from, int type) {
    int bestIndex = -1;
    int bestDistance = Integer.MAX_VALUE;
    for (int index = 0; index < actors.length; index++) {
      AnimState actor = actors[index];
      if (type == -10 || actor.frameIndex == type) {

        if (type >= 14 || actor.sprite != null || type == 10) {
          int width;
          int height;
          if (actor.sprite != null) {
            width = actor.sprite.width;
            height = actor.sprite.height;
          } else {
            Image image;
            if ((image = images[actor.offsetY]) != null) {
              width = image.getWidth();
              height = image.getHeight();
            } else {
              width = 1;
              height = 1;
            }
          }
          int distance;
          if ((distance = Math.abs(from.distanceMetric(actor.originX + (width >> 1) << 8, actor.originY + (height >> 1) << 8))) < bestDistance) {
            bestDistance = distance;
            bestIndex = index;
          }
        }
      }
    }
    return bestIndex;
  }

  public final void releaseResources() {
    // Releases every cached resource the canvas owns.
    if (!isClosed) {
      if (chapters != null) {
        saveGame();
      }
      if (audioPlayer != null) {
        screenStack.push(audioPlayer);
        audioPlayer = null;
      }
      background = null;
      offscreen = null;
      mapCells = null;
      levelLayers = (short[][][])null;
      currentPath = (short[][])null;
      actors = null;
      images = null;
      loadingScreen = null;
      for (int i = 0; i < texts.length; i++) {
        if (i > 227) {
          texts[i] = null;
        }
      }
      bannerImage = null;
      cursorImage = null;
      player2.release();
      itemInfos = null;
      sprites = null;
      dieBoard = null;
      heroSprite = null;
      bossSprite = null;
      bannerImage = null;
      cursorImage = null;
      logoImage2 = null;
      ballSprite = null;
      fireSprite = null;
      bulletSprite = null;
      coinSprite = null;
      cursorArrow = null;
      menu.releaseSprites();
      hintScreen = null;
      badgeImage = null;
      actionQueue2 = null;
      byteLayers = (byte[][][])null;
      tileFlags = null;
      autoMessages = (byte[][])null;
      byteTable = (byte[][])null;
      chapters = null;
      actionQueue = null;
      models = null;
      counters = null;
      achievements = null;
      entities = null;
      bullets = null;
      commandQueue = null;
      activeItem = null;
    }
  }

  public final void startGame() {
    drawSplash();
    player2.loadSprites(this);
    drawSplash();
    if (state_ == 186) {
      hintScreen = new Animation(175, 79);
      hintScreen.setSequence(0);
      hintScreen.interval = 200;
    }
    if (!isClosed) {
      if (state_ == 48) {
        enterLevel(48, 48, 50, 49, null, entryX, entryY);
      } else if (state_ == 186) {
        enterLevel(186, 81, 83, 82, null, entryX, entryY);
      }
      player2.headSprite.interval = 500;
      player2.headSprite.setSequence(1);
      if (!firstRun) {
        loadingScreen = new Animation(176, 80);
      }
    }
  }

  private void advanceScript() {
    loadLevelStrings(currentRoom);
    actionQueue2 = null;
    if (currentRoom == 2) {
      bonusEnabled = true;
    }
    int stageRan = 0;
    int prepend = 0;
    if (currentRoom != 12 && currentRoom != 7 || chapters[currentRoom - 1].dirty) {
      if (chapters[7].locked && currentRoom == 8 && counters[25] == 0 && counters[21] > 0 && !achievements[9]) {
        startActionQueue(new short[]{chapters[currentRoom - 1].targetId}, currentRoom);
        commandQueue = new short[]{103, 104};
        dialogState = 3;
        helpShown = true;
        defaultState = 8;
        counter = 0;
        return;
      }
      findStageIndex(currentRoom);
      int stageIndex;
      if ((stageIndex = findStageIndex(currentRoom)) >= 0) {
        while (runScript(stageIndex)) { }
        stageRan = 1;
      }
      if ((actionQueue2 == null || actionQueue2.length == 0) && chapters[currentRoom - 1].parentId >= 0) {
        if (chapters[currentRoom - 1].targetId >= 147) {
          guideRequested = true;
          startActionQueue(new short[]{chapters[currentRoom - 1].targetId}, currentRoom);
        }
        return;
      }
    } else {
      prepend = 1;
    }

    chapters[currentRoom - 1].dirty = true;
    if (stageRan == 0 && chapters[currentRoom - 1].index < chapters[currentRoom - 1].data.length) {
      byte scriptId = chapters[currentRoom - 1].data[chapters[currentRoom - 1].index];
      int allowed = 1;
      // Every requirement of the script must be met before it runs.
      if (models[scriptId].data != null) {
        for (int j = 0; j < models[scriptId].data.length; j++) {
          int index = models[scriptId].data[j] - counters.length;
          byte needed;
          if ((needed = models[scriptId].data[j]) < counters.length) {
            if (counters[needed] <= 0) {
              allowed = 0;
              break;
            }
          } else if (needed >= counters.length) {
            if (index == 10) {
              if (chapters[5].anim < 1) {
                allowed = 0;
                break;
              }
            } else if (index == 13) {
              if (chapters[3].anim < 1) {
                allowed = 0;
                break;
              }
            } else if (!achievements[index]) {
              allowed = 0;
              break;
            }
          }
        }
      }
      if (allowed != 0) {
        models[scriptId].count = 0;
        cursorIndex = 0;
        if (prepend == 0) {
          actionQueue.addElement(new Integer(scriptId));
        } else {
          actionQueue.insertElementAt(new Integer(scriptId), 0);
        }
        chapters[currentRoom - 1].index++;
        models[scriptId].offset = currentRoom;
        while (runScript(scriptId)) { }
        if (chapters[currentRoom - 1].index >= chapters[currentRoom - 1].data.length) {
          chapters[currentRoom - 1].index--;
        }
      } else {
        startActionQueue(new short[]{chapters[currentRoom - 1].targetId}, currentRoom);
        guideRequested = true;
      }
    }
    if (actionQueue2 == null || actionQueue2.length == 0) {
      guideRequested = true;
      if (chapters[currentRoom - 1].targetId >= 147) {
        startActionQueue(new short[]{chapters[currentRoom - 1].targetId}, currentRoom);
        return;
      }
      startActionQueue(new short[]{106}, currentRoom);
    }
  }
}
