import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends MidiCanvas
  implements Runnable, Updatable
{
  public MIDlet midlet;
  
  public Display display;
  
  public Graphics graphics;
  
  public int previousState;
  
  public int mode;
  
  public String[] texts;
  
  public PrefsStore settings;
  
  public MenuScreen menu;
  
  public TextRenderer cursor;
  
  public Image tileImage;
  
  public Image offscreen;
  
  public int mapCols;
  
  public int cameraY;
  
  public int cursor2;
  
  public int cursorX;
  
  public int selectedIndex;
  
  public int camY;
  
  public int maxScrollX;
  
  public Scroller position;
  
  public boolean gameOver;
  
  public int cameraX;
  
  public ItemGroup audioPlayer;
  
  public int animTick;
  
  public int frameCounter;
  
  public boolean animating;
  
  public int[] activeSlots = new int[4];
  
  public int[][] animStates = new int[2][4];
  
  public GlyphSheet[] sprites;
  
  public int retries;
  
  public int chosenDirection;
  
  public long lastTick;
  
  public boolean gameOver2;
  
  public boolean fadeIn;
  
  public Image[] images;
  
  public AnimState[] actors;
  
  public int currentRoom;
  
  public short[] itemData;
  
  public Settings[] chapters;
  
  public short[] actionQueue2;
  
  public int activeHotspot;
  
  public int keyCode;
  
  public int activeNode;
  
  public boolean needsRedraw;
  
  public long deadlineMillis;
  
  public boolean exitRequested;
  
  public int coinCount;
  
  public int coinLimit;
  
  public boolean[] flags = new boolean[40];
  
  public int pendingAction;
  
  public boolean locked;
  
  public long deadline;
  
  public CharacterView player2;
  
  public Animation loadingScreen;
  
  public long messageDeadline;
  
  public long nextHintTime;
  
  public long nextAnimTime;
  
  public int highScore;
  
  public int attemptCount;
  
  public int hitPoints;
  
  public Image logoImage2;
  
  public Scroller cameraShake = new Scroller();
  
  public int pageIndex = 0;
  
  public boolean bonusActive;
  
  public int hintIndex;
  
  public int hintMenuIndex;
  
  public boolean inMenu;
  
  public boolean autoFire;
  
  public boolean debugMode;
  
  public Animation activeItem;
  
  public Random random;
  
  public int combo;
  
  public boolean cameraLocked;
  
  public Image backdrop;
  
  public GlyphSheet cursorSprite;
  
  public GlyphSheet backBuffer;
  
  public Scroller bufferC;
  
  public Scroller bobOffset;
  
  public GlyphSheet bulletSprite;
  
  public GlyphSheet coinSprite;
  
  public int playerMode;
  
  public CharacterView[] itemInfos;
  
  public int dialogState2;
  
  public Image badgeImage;
  
  public boolean[] collectedFlags;
  
  public boolean[] achievements;
  
  public long inputDelayUntil;
  
  public Image gemImage;
  
  public int coinCount2;
  
  public Scroller bufferE;
  
  public long lightStartTime;
  
  public int attempts;
  
  public int activeDoorId;
  
  public boolean autoLoadObjects;
  
  public boolean cutsceneActive;
  
  private void paintScene(Graphics g)
  {
    // centre the map when it is smaller than the screen
    int centerX = 0;
    if (176 > mapCols * 8) {
      centerX = (176 - mapCols * 8) / 2;
    }
    int centerY = 0;
    if (208 > cameraY * 8) {
      centerY = (208 - cameraY * 8) / 2;
    }
    if (!cameraLocked) {
      updateCamera();
    }
    if (!cameraLocked) {
      g.setClip(0, 0, 176, 208);
      g.drawImage(offscreen, 0, 0, 20);
    } else {
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      if (!cameraLocked) {
        paintBackdrop(g);
      }
    }
    g.setClip(0, 0, 176, 208);
    
    selectedIndex -= centerX;
    camY -= centerY;
    if (!cameraLocked) {
      paintTiles(g);
    } else {
      int v = 0;
      for (int i = 0; (i < 208) && (!super.started); i += tileImage.getHeight()) {
        if (i >= -tileImage.getHeight()) {
          for (int j = -pageIndex; j < 176; j += tileImage.getWidth()) {
            g.drawImage(tileImage, j, i, 20);
          }
        }
      }
      cursorSprite.draw(g, 0, 138 + (backdrop.getHeight() >> 1), cursorSprite.frame, 0, 36);
      
      backBuffer.draw(g, 176, 138 + (backdrop.getHeight() >> 1), backBuffer.frame, 0, 40);
      
      g.drawImage(backdrop, 176, 138, 10);
      int vx = 176 - ((backdrop.getWidth() << 1) / 3);
      player2.paint(g, vx, 145, 36);
    }
    g.setClip(0, 0, 176, 208);
    if (badgeImage != null) {
      // black out everything around the badge window centred on the player
      int badgeX = (player2.timer.posX >> 8) - (position.posX >> 8) - (badgeImage.getWidth() >> 1);
      int badgeY = (player2.timer.posY >> 8) - (position.posY >> 8) - (player2.headSprite.height >> 1) + 7 - (badgeImage.getHeight() >> 1);
      g.setColor(0);
      g.fillRect(0, 0, badgeX, 208);
      g.fillRect(badgeX, 0, badgeImage.getWidth(), badgeY);
      g.fillRect(badgeX + badgeImage.getWidth(), 0, 176 - (badgeX + badgeImage.getWidth()), 208);
      g.fillRect(badgeX, badgeY + badgeImage.getHeight(), badgeImage.getWidth(), 208 - (badgeY + badgeImage.getHeight()));
      g.drawImage(badgeImage, badgeX, badgeY, 20);
    }
    switch (mode)
    {
    case 9: 
      paintLightRays(g);
      break;
    case 0: 
      paintSmoke(g);
      break;
    case 2: 
      paintMessage(g);
      break;
    case 8: 
      paintHint(g);
      break;
    case 6: 
      drawMenu(g);
      break;
    case 1: 
      drawRound(g);
    }
    selectedIndex += centerX;camY += centerY;
  }
  
  private void paintLightRays(Graphics g)
  {
    long leftDuration = 1300L - (lightStartTime - System.currentTimeMillis());
    if (leftDuration > 0L)
    {
      int maxDist = Math.max(2, (int)leftDuration * 22 / 1300);
      
      int smokeCount = (int)leftDuration * 100 / 1300;
      for (int i = 0; i++ < smokeCount;)
      {
        int dist = Math.abs(random.nextInt()) % maxDist;
        int angle = Math.abs(random.nextInt()) % 256;
        int r = 0;
        int gg = 0;
        int b = 0;
        switch (coinCount2)
        {
        case 0: 
          r = 160 + (79 + dist) / 101;
          gg = (96 + dist) / 118;
          b = (96 + dist) / 118;
          break;
        case 1: 
          r = (96 + dist) / 118;
          gg = 160 + (79 + dist) / 101;
          b = (96 + dist) / 118;
          break;
        default: 
          r = (96 + dist) / 118;
          gg = (96 + dist) / 118;
          b = 160 + (79 + dist) / 101;
        }
        int sc = r << 32 | gg << 16 | b;
        g.setColor(sc);
        int numerator = scaleTable[angle] * dist;
        int denominator = divisorTable[angle];
        if (denominator == 0) {
          denominator = 1;
        }
        int x = (numerator << 8) / denominator;
        
        int y = numerator >> 8;
        g.drawLine(bufferE.posX + (x >> 8), bufferE.posY + y, bufferE.posX + (x >> 8), bufferE.posY + y);
      }
    }
  }
  
  private void paintSmoke(Graphics g)
  {
    if ((animating) && (!cameraLocked) && (System.currentTimeMillis() > inputDelayUntil))
    {
      if (System.currentTimeMillis() > lastTick)
      {
        lastTick = (System.currentTimeMillis() + 100L);
        if (retries < 2) {
          retries += 1;
        }
      }
      for (int i = 0; i < activeSlots.length; i++)
      {
        if (activeSlots[i] != -1)
        {
          int rotRayShiftX = 0;
          int rotRayShiftY = 0;
          switch (i)
          {
          case 0: 
            rotRayShiftX = -((player2.headSprite.width >> 1) + 2);
            break;
          case 1: 
            rotRayShiftY = -(player2.headSprite.height + 2);
            break;
          case 2: 
            rotRayShiftX = (player2.headSprite.width >> 1) + 2;
            break;
          case 3: 
            rotRayShiftY = 2;
          }
          int n = i;
          int retry = retries;
          if (animStates[0][i] >= 4)
          {
            retry = 0;
            
            n = animStates[0][i];
          }
          if ((animStates[0][i] >= 4) && (animStates[1][i] > 0))
          {
            AnimState actor = actors[animStates[1][i]];int xx = actor.originX + (actor.width - actor.originX >> 1);int yy = actor.originY;
            

            int manipulators = 1;
            int trans = 32;
            int mirror = 0;
            int xBase = 0;
            if (animStates[0][i] == 4)
            {
              trans = 16;
              if (((player2.timer.posX >> 8) > xx) && (actor.width - 7 - selectedIndex + sprites[n].glyphWidth < 176)) {
                xBase = actor.width - 7 - selectedIndex;
                manipulators = 4;
              } else if (((player2.timer.posX >> 8) < xx) && (actor.originX + 7 - selectedIndex - sprites[n].glyphWidth < 0)) {
                xBase = actor.width - 7 - selectedIndex;
                manipulators = 4;
              } else {
                xBase = actor.originX + 7 - selectedIndex;
                manipulators = 8;
                mirror = 1;
              }
            }
            else
            {
              xBase = xx - selectedIndex;
            }
            if (chosenDirection == -1)
            {
              sprites[(n - 4)].draw(g, xBase, yy - camY, mirror, retry, manipulators | trans);
            }
            else if (chosenDirection == i)
            {
              sprites[(n - 4)].draw(g, xBase, yy - camY, mirror, sprites[(n - 4)].frame, manipulators | trans);
            }
          }
          else if ((n >= 4) || (settings.mode == 1) || (gameOver2))
          {
            if (chosenDirection == -1)
            {
              if (n < 4)
              {
                if (settings.mode != 0)
                {
                  int rayEndX = (player2.timer.posX >> 8) - selectedIndex;
                  int rayEndY = (player2.timer.posY >> 8) - camY;
                  g.setColor(16777215);
                  switch (n)
                  {
                  case 1: 
                    rayEndY += rotRayShiftY;
                    g.fillTriangle(rayEndX - 8, rayEndY, rayEndX + 8, rayEndY, rayEndX, rayEndY - 16);
                    break;
                  case 3: 
                    rayEndY += rotRayShiftY + 16;
                    g.fillTriangle(rayEndX - 8, rayEndY, rayEndX + 8, rayEndY, rayEndX, rayEndY + 16);
                    break;
                  case 2: 
                    rayEndX += rotRayShiftX;
                    g.fillTriangle(rayEndX, rayEndY - 8, rayEndX, rayEndY + 8, rayEndX + 16, rayEndY);
                    break;
                  case 0: 
                    rayEndX -= rotRayShiftX + player2.headSprite.width;
                    g.fillTriangle(rayEndX, rayEndY - 8, rayEndX, rayEndY + 8, rayEndX - 16, rayEndY);
                  }
                }
              }
              else {
                sprites[(n - 4)].draw(g, (player2.timer.posX >> 8) - selectedIndex + rotRayShiftX, (player2.timer.posY >> 8) - camY + rotRayShiftY, 0, retry, 3);
              }
            }
            else if (chosenDirection == i)
            {
              if (n < 4)
              {
                if (settings.mode != 0) {}
              }
              else {
                sprites[(n - 4)].draw(g, (player2.timer.posX >> 8) - selectedIndex + rotRayShiftX, (player2.timer.posY >> 8) - camY + rotRayShiftY, 0, sprites[(n - 4)].frame, 3);
              }
            }
          }
        }
      }
    }
    if (!cameraLocked)
    {
      cameraShake.step();
      if ((!needsRedraw) && (cameraShake.posY >> 8 <= -logoImage2.getHeight()))
      {
        if (System.currentTimeMillis() > nextHintTime) {
          cameraShake.moveWithSpeed(0, 0, 0, 700);
        }
      }
      else
      {
        if ((player2.timer.moving) && (!cameraShake.moving)) {
          cameraShake.moveWithSpeed(0, -logoImage2.getHeight(), 0, 700);
        }
        paintOverlay(g);
      }
      if (System.currentTimeMillis() < deadlineMillis)
      {
        int yOffset = 0;
        int hs = cursor.measureHeight(cursor.wrap(new StringBuffer().append(texts[143]).append(" ").append(texts[itemData[pendingAction]]).toString(), 172));
        if (hs > cursor.maxLineWidth) {
          yOffset += cursor.maxLineWidth;
        }
        drawDialog(g, null, texts[keyCode], yOffset, 16);
      }
      if (locked) {
        paintHud(g);
      }
      switch (playerMode)
      {
      case 1: 
        bulletSprite.draw(g, (player2.timer.posX - (selectedIndex << 8) - bufferC.posX >> 8), (player2.timer.posY - (camY << 8) - bufferC.posY - (player2.headSprite.height << 8) >> 8), bulletSprite.frame, 1, 3);
        
        break;
      case 2: 
        // horizontal swing driven by bobOffset
        bulletSprite.draw(g, (player2.timer.posX - (selectedIndex << 8) - bufferC.posX + (11264 * sine(0xFF & 0xC0 + (bobOffset.posX >> 8)) >> 8) >> 8), (player2.timer.posY - (camY << 8) - bufferC.posY - (player2.headSprite.height << 8) >> 8), bulletSprite.frame, 0, 3);
        
        break;
      case 3: 
        coinSprite.draw(g, (player2.timer.posX - (selectedIndex << 8) - bufferC.posX >> 8), (player2.timer.posY - (camY << 8) - bufferC.posY - (player2.headSprite.height << 8) >> 8), coinSprite.frame, 0, 3);
      }
    }
  }
  
  private void paintHint(Graphics g)
  {
    if (dialogState2 == 1) {
      drawDialog(g, null, texts[actionQueue2[hintMenuIndex]], 208, 32);
    }
  }
  
  private void paintMessage(Graphics g)
  {
    if (autoFire)
    {
      drawDialog(g, texts[52], new StringBuffer().append(texts[133]).append("\u00b6").append(menu.enteredName).toString(), 0, 16);
      
      return;
    }
    String inspectDesc = null;
    if (hintIndex >= 0) {
      inspectDesc = texts[hintIndex];
    }
    if ((!cameraLocked) && (audioPlayer.index >= 0) && (itemInfos[audioPlayer.index].label != null) && (itemInfos[audioPlayer.index].label.compareTo("") != 0)) {
      inspectDesc = itemInfos[audioPlayer.index].label;
    }
    if ((inMenu) && (activeNode < 0))
    {
      drawDialog(g, null, texts[actionQueue2[hintMenuIndex]], 208, 32);
    }
    else if ((gameOver) || ((inMenu) && (activeNode > 0)))
    {
      drawDialog(g, inspectDesc, texts[actionQueue2[hintMenuIndex]], 208, 32);
    }
    else
    {
      drawDialog(g, inspectDesc, texts[actionQueue2[hintMenuIndex]], 0, 16);
    }
  }
  
  private void startMessageTimer()
  {
    deadline = (System.currentTimeMillis() + 3000L);
    locked = true;
  }
  
  private void paintHud(Graphics g)
  {
    if (System.currentTimeMillis() > deadline) {
      locked = false;
    }
    String s;
    if (pendingAction == 0) {
      s = new StringBuffer().append(Integer.toString(coinLimit)).append("/").append(Integer.toString(coinCount)).append(" ").append(texts[itemData[3]]).toString();
    } else {
      s = new StringBuffer().append(texts[143]).append(" ").append(texts[itemData[pendingAction]]).toString();
    }
    drawDialog(g, new String(cursor.wrap(s, 174)), null, 0, 18);
    if (exitRequested)
    {
      deadlineMillis = (System.currentTimeMillis() + 5000L);
      exitRequested = false;
    }
  }
  
  private void paintTiles(Graphics g)
  {
    boolean bDrawn = false;
    for (int i = 0; i < actors.length; i++)
    {
      AnimState a = actors[i];
      if ((a.originY <= camY + 208) && (a.height >= camY) && (a.width >= selectedIndex) && (a.originX <= selectedIndex + 176))
      {
        // the player is drawn once, before the first actor standing below it
        if ((!a.visible) && (!bDrawn) && (player2.timer.posY >> 8 < a.offsetX))
        {
          player2.paint(g, (player2.timer.posX >> 8) - selectedIndex, (player2.timer.posY >> 8) - camY + 7, 33);
          if (player2.headSprite.sequence == 8) {
            loadingScreen.paint(g, (player2.timer.posX >> 8) - selectedIndex, (player2.timer.posY >> 8) - camY + 7, player2.headSprite.frame, 0, 33);
          }
          bDrawn = true;
        }
        if (((a.frameIndex < 75) || (a.frameIndex > 114) || (flags[(a.frameIndex - 75)])) && (a.enabled)
            && ((a.frameIndex <= 0) || (a.frameIndex >= 14) || (a.frameIndex == 10) || (!chapters[(a.frameIndex - 1)].visible)))
        {
          if ((a.offsetY == 34) && (mode == 9))
          {
            int x = a.originX + (images[a.offsetY].getWidth() >> 1) - selectedIndex;
            int y = a.originY + (images[a.offsetY].getHeight() >> 1) - camY;
            for (int j = 0; (y > 0) && (j < attempts); j++)
            {
              g.drawImage(gemImage, x, y, 33);
              y -= gemImage.getHeight();
            }
            attempts += 1;
          }
          if (a.sprite != null)
          {
            int dx = a.originX;
            int dy = a.originY;
            
            if ((a.frameIndex == 11) && (activeDoorId == 57))
            {
              a.sprite.position.step();
              dx = (a.sprite.position.posX >> 8) - (a.sprite.width >> 1);
              dy = (a.sprite.position.posY >> 8) - (a.sprite.height >> 1);
            }
            a.sprite.paint(g, dx - selectedIndex, dy - camY, a.sprite.frame, a.sprite.sequence, 20);
            a.sprite.update(System.currentTimeMillis());
            if ((a.sprite.wrapped) && (a.sprite.repeatCount <= 0)) {
              if (a.frameIndex == 11)
              {
                if ((a.sprite.sequenceCount > 1) && (a.sprite.sequence != 1))
                {
                  if (a.sprite.sequence == 0)
                  {
                    cutsceneActive = false;
                    debugMode = false;
                    if (!collectedFlags[(activeDoorId - 56)])
                    {
                      updateTimers();
                      collectedFlags[(activeDoorId - 56)] = true;
                    }
                    if (!achievements[4])
                    {
                      collectedFlags[4] = true;
                      achievements[4] = true;
                      chapters[11].visible = false;
                    }
                    a.enabled = false;
                    autoLoadObjects = false;
                    combo = 5;
                    activeDoorId = 0;
                  }
                  a.sprite.setSequence(1);
                }
                else if (a.sprite.sequenceCount == 1)
                {
                  flags[(38 + activeDoorId - 56)] = false;
                  if (activeDoorId == 57)
                  {
                    if (a.sprite.position.posY != a.originY << 8)
                    {
                      a.sprite.setSequence(0);
                      a.sprite.mode = 2;
                      a.sprite.repeatCount = 2;
                      a.sprite.position.moveWithSpeed(a.originX, a.originY, 0, 1500);
                    }
                    else
                    {
                      cutsceneActive = false;
                      a.sprite = new Animation(images[a.offsetY], a.offsetY);
                      a.sprite.setSequence(1);
                      a.sprite.interval = 200;
                      if (!collectedFlags[(activeDoorId - 56)])
                      {
                        updateTimers();
                        collectedFlags[(activeDoorId - 56)] = true;
                      }
                      if (!achievements[4])
                      {
                        collectedFlags[4] = true;
                        achievements[4] = true;
                        chapters[11].visible = false;
                      }
                      debugMode = false;
                      combo = 5;
                      activeDoorId = 0;
                    }
                  }
                  else
                  {
                    a.sprite = new Animation(images[a.offsetY], a.offsetY);
                    a.sprite.interval = 200;
                    a.sprite.setSequence(0);
                  }
                }
              }
              else if (a.frameIndex == 117)
              {
                int mm = Math.abs(random.nextInt()) % 100;
                if (mm < 40) {
                  a.sprite.setSequence(1 + Math.abs(random.nextInt()) % 3);
                } else {
                  a.sprite.setSequence(0);
                }
              }
              else if (a.sprite.sequence != 0)
              {
                a.sprite.setSequence(0);
              }
            }
          }
          else
          {
            g.drawImage(images[a.offsetY], a.originX - selectedIndex, a.originY - camY, 20);
          }
        }
      }
      else if ((a.frameIndex == 1) && (player2.timer.moving) && (a.enabled)) {
        chapters[0].visible = true;activeItem = null;a.sprite = null;images[44] = null;a.enabled = false;
      }
    }
    if (!bDrawn)
    {
      player2.paint(g, (player2.timer.posX >> 8) - selectedIndex, (player2.timer.posY >> 8) - camY + 7, 33);
      if (player2.headSprite.sequence == 8) {
        loadingScreen.paint(g, (player2.timer.posX >> 8) - selectedIndex, (player2.timer.posY >> 8) - camY + 7, player2.headSprite.frame, 0, 33);
      }
    }
  }
  
  private void drawDialog(Graphics g, String title, String message, int offsetY, int anchor)
  {
    int POPUP_WIDTH = message == null ? 176 : 88;
    int GAP = 4;
    int TEXT_PADDING = 4;
    int s1Height = cursor.lineHeight + TEXT_PADDING + 1;
    int s2Height = 0;
    if (title != null)
    {
      s1Height = cursor.measureHeight(title.toCharArray()) + TEXT_PADDING + 1;
    }
    char[] descriptionText = null;
    if (message != null)
    {
      descriptionText = cursor.wrap(message, 168);
      s2Height = Math.max((cursor.lineHeight << 2) + TEXT_PADDING, cursor.measureHeight(descriptionText) + TEXT_PADDING);

    }
    // bottom anchor: move both boxes up so they end at offsetY
    if ((anchor & 0x20) != 0) {
      offsetY -= s1Height + s2Height - 1;
    }
    if (title != null)
    {
      int POPUP_WIDTH2 = Math.max(POPUP_WIDTH, cursor.measureWidth(title.toCharArray(), 0) + GAP + TEXT_PADDING);
      g.setColor(13418496);
      g.fillRoundRect(0, offsetY, POPUP_WIDTH2, s1Height, 5, 5);
      g.setColor(16769280);
      g.fillRoundRect(0 + 1, offsetY + 1, POPUP_WIDTH2 - 2, s1Height - 2, 5, 5);
      g.setColor(292792);
      g.fillRoundRect(0 + 2, offsetY + 2, POPUP_WIDTH2 - 4, s1Height - 4, 5, 5);
      cursor.drawText(g, title, POPUP_WIDTH2 >> 1, offsetY + 2 + 1, 17);
    }
    if (message != null)
    {
      offsetY += s1Height - 1;
      g.setColor(13418496);
      g.fillRoundRect(0, offsetY, 176, s2Height, 10, 10);
      g.setColor(16769280);
      g.fillRoundRect(0 + 1, offsetY + 1, 176 - 2, s2Height - 2, 10, 10);
      g.setColor(292792);
      g.fillRoundRect(0 + 2, offsetY + 2, 176 - 4, s2Height - 4, 10, 10);
      cursor.drawChars(g, descriptionText, 176 >> 1, offsetY + (s2Height >> 1), 3);
    }
  }
  
  private void updateStage()
  {
    if (hitPoints < 6)
    {
      if ((!locked) || (pendingAction != LevelTables.rowMap[4])) {
        sendKey(179);
      }
      attemptCount += 20;
      highScore += 20;
      long currentTimeMillis = System.currentTimeMillis();
      nextAnimTime = (currentTimeMillis + 500L);
      messageDeadline = (currentTimeMillis + 3000L);
      bonusActive = false;
      cameraShake.moveWithSpeed(0, 0, 0, 700);
    }
  }
}
