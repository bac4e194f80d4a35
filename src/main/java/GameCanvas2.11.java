import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends MidiCanvas implements Runnable, Updatable {
   public short[] mapCells;
   public static int[] crcTable;
   public MIDlet midlet;
   public Display display;
   public Graphics graphics;
   public Image logoImage;
   public int previousState;
   public int mode;
   public String[] texts;
   public PrefsStore settings;
   public MenuScreen menu;
   public TextRenderer font;
   public TextRenderer bigFont;
   public TextRenderer cursor;
   public TextRenderer labelFont;
   public Image background;
   public Image offscreen;
   public int cursor2;
   public int selectedIndex;
   public int camY;
   public int maxScrollX;
   public int maxScrollY;
   public int animStep;
   public int count;
   public Scroller position;
   public int delay;
   public int drawState;
   public int cameraX;
   public short[][][] levelLayers;
   public Image[] images;
   public int[] counters;
   public int buyItem;
   public int currentRoom;
   public int cursorIndex;
   public int bonusTotal;
   public Settings[] chapters;
   public int totalTiles;
   public int coveredTiles;
   public int completedLevels;
   public int uiMode;
   public int earnedMedals;
   public CharacterView player2;
   public GlyphSheet dieBoard;
   public Image logoImage2;
   public int bestTier;
   public GlyphSheet footerPanel;
   public GlyphSheet bulletSprite;
   public GlyphSheet coinSprite;
   public GlyphSheet gemSprite;
   public String titleText;
   public String subtitleText;
   public boolean levelOpened;
   public int currentLevel;
   // Cache of transformed copies of images, keyed by source image and transform.
   private static int cacheCount = 0;
   private static final Image[] cachedImages = new Image[50];
   private static final Image[] cachedSprites = new Image[50];
   private static final int[] cacheKeys = new int[50];
   private static final boolean[] cacheLocked = new boolean[50];

   public final void drawRewardPanel(Graphics g, int slot, int amount) {
      int iconHeight = this.gemSprite.glyphHeight;
      iconHeight += 12;
      int height = Math.min(this.font.measureHeight(this.titleText.toCharArray()) + iconHeight + this.cursor.measureHeight(this.subtitleText.toCharArray()) + 10 + 8, 208);
      int top = 104 - (height >> 1);
      MenuScreen.drawFrame(g, 4, top, 168, height);
      int titleY = top + 5 + 2;
      this.font.drawText(g, this.titleText, 88, titleY, 17);
      int rowY = titleY + (this.font.lineHeight + 2);
      if (!this.gemSprite.finished) {
         this.drawRingButton(g, 160, rowY);
      }

      int firstLabelWidth = this.cursor.measureWidth(this.texts[49].toCharArray(), 0) + 4;
      int secondLabelWidth = this.cursor.measureWidth(this.texts[71].toCharArray(), 0) + 4;
      int labelWidth;
      if (firstLabelWidth > secondLabelWidth) {
         labelWidth = firstLabelWidth;
      } else {
         labelWidth = secondLabelWidth;
      }

      int offset = (iconHeight >> 1) - this.cursor.lineHeight;
      this.cursor.drawText(g, this.texts[49], 16, rowY + offset, 20);
      this.cursor.drawText(g, this.formatNumber(amount), 16 + labelWidth, rowY + offset, 20);
      this.cursor.drawText(g, this.texts[71], 16, rowY + this.cursor.lineHeight + offset, 20);
      this.cursor.drawText(g, this.formatNumber(this.settings.timers[slot]), 16 + labelWidth, rowY + this.cursor.lineHeight + offset, 20);
      this.cursor.drawText(g, this.subtitleText, 88, rowY + (iconHeight + 2), 17);
   }

   private void drawRingButton(Graphics g, int x, int y) {
      int outline;
      int ring;
      int center;
      switch (this.bestTier) {
         case 0:
            outline = 4403738;
            ring = 9793081;
            center = 8018970;
            break;
         case 1:
            outline = 2236962;
            ring = 10066329;
            center = 7829367;
            break;
         default:
            outline = 7691541;
            ring = 14925906;
            center = 14463015;
            break;
      }

      int shadow = 2057610;
      int centerY = y + 6;
      int centerX = x - 6;
      g.setColor(shadow);
      g.fillArc(centerX - this.gemSprite.frameWidth - 6 + 2, centerY - 6 + 2, this.gemSprite.frameWidth + 12, this.gemSprite.frameWidth + 12, 0, 360);
      g.setColor(outline);
      g.fillArc(centerX - this.gemSprite.frameWidth - 6, centerY - 6, this.gemSprite.frameWidth + 12, this.gemSprite.frameWidth + 12, 0, 360);
      g.setColor(ring);
      g.fillArc(centerX - this.gemSprite.frameWidth - 5, centerY - 5, this.gemSprite.frameWidth + 10, this.gemSprite.frameWidth + 10, 0, 360);
      g.setColor(outline);
      g.fillArc(centerX - this.gemSprite.frameWidth - 1, centerY - 1, this.gemSprite.frameWidth + 2, this.gemSprite.frameWidth + 2, 0, 360);
      g.setColor(center);
      g.fillArc(centerX - this.gemSprite.frameWidth - 0, centerY - 0, this.gemSprite.frameWidth + 0, this.gemSprite.frameWidth + 0, 0, 360);
      this.gemSprite.drawFrame(g, centerX, centerY, 0, this.gemSprite.frameCount - 1, 24);
   }

   private void updateCounters() {
      this.totalTiles = 0;
      this.coveredTiles = 0;

      for(int chapter = 1; chapter < 14; ++chapter) {
         for(int tile = 0; tile < this.chapters[chapter - 1].data.length - 1; ++tile) {
            ++this.totalTiles;
            if (this.chapters[chapter - 1].index > tile) {
               ++this.coveredTiles;
            }
         }
      }

      this.completedLevels = 0;

      for(int level = 1; level < 14; ++level) {
         if (LevelData.levelMap[level - 1] >= 0 && this.chapters[level - 1].anim >= 3) {
            ++this.completedLevels;
         }
      }

      this.uiMode = 0;

      for(int score = 0; score < 10; ++score) {
         if (this.settings.scores[score][0] > 0) {
            ++this.uiMode;
         }
      }

      this.earnedMedals = 0;

      for(int best = 0; best < 5; ++best) {
         if (this.settings.bests[best][2] > 0) {
            ++this.earnedMedals;
         }
      }
   }

   public static void drawTrafficLight(Graphics g, int lit) {
      g.setColor(3630784);
      g.fillRoundRect(70, 35, 35, 105, 10, 10);
      g.setColor(16777215);
      g.fillRoundRect(71, 36, 33, 103, 10, 10);
      g.setColor(3630784);
      g.fillRoundRect(72, 37, 31, 101, 10, 10);
      g.setColor(4753407);
      g.fillRoundRect(73, 38, 29, 99, 10, 10);
      g.setColor(3630784);

      for(int line = 1; line < 3; ++line) {
         g.drawLine(73, 35 + 35 * line, 102, 35 + 35 * line);
      }

      int topColor = 6823189;
      int middleColor = 6841109;
      int bottomColor = 23296;
      if (lit == 1) {
         topColor = 15089711;
      } else if (lit == 2) {
         middleColor = 15129647;
      } else if (lit == 3) {
         bottomColor = 3139119;
      }

      g.setColor(3630784);
      g.fillArc(75, 40, 25, 25, 0, 360);
      g.setColor(topColor);
      g.fillArc(76, 41, 23, 23, 0, 360);
      g.setColor(3630784);
      g.fillArc(75, 75, 25, 25, 0, 360);
      g.setColor(middleColor);
      g.fillArc(76, 76, 23, 23, 0, 360);
      g.setColor(3630784);
      g.fillArc(75, 110, 25, 25, 0, 360);
      g.setColor(bottomColor);
      g.fillArc(76, 111, 23, 23, 0, 360);
   }

   private void updateTimers() {
      --this.counters[12];

      for(int index = 0; index < this.settings.scores.length; ++index) {
         if (this.settings.scores[index][1] > 0) {
            --this.settings.scores[index][1];
            if (this.counters[31] > 0 && index == 8) {
               --this.counters[31];
            } else if (index == 4 || index == 5 || index == 6 || index == 7) {
               if (this.counters[32] > 0) {
                  --this.counters[32];
               } else if (this.counters[33] > 0) {
                  --this.counters[33];
                  this.counters[32] = 2;
               }
            }
            break;
         }
      }

      this.settings.save();
   }

   public static void drawImageAligned(Graphics g, Image image, int x, int y, int anchor) {
      if ((anchor & 2) != 0) {
         x -= image.getWidth();
         anchor ^= 2;
      } else if ((anchor & 8) != 0) {
         x -= image.getWidth() << 1;
         anchor ^= 2;
      }

      int leftAnchor = anchor | 4;
      // Draws the image and its mirrored copy side by side.
      drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, leftAnchor);
      drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 2, x + image.getWidth(), y, leftAnchor);
   }

   public final void leaveLevel(boolean reload) {
      this.menu.releaseSprites();
      if (this.chapters != null && !this.chapters[0].visible && this.levelOpened) {
         this.loadLevelStrings(1);
      }

      this.drawSplash();
      this.menu.logo = null;
      this.bigFont = null;
      this.menu.font = null;
      this.menu.highlightFont = null;
      this.menu.background = null;
      this.menu.scrollArrow = null;
      this.labelFont = null;
      this.logoImage2 = null;
      this.dieBoard = null;
      this.bulletSprite = null;
      this.coinSprite = null;
      this.clearUnusedTexts();
      if (reload) {
         this.footerPanel = null;
         this.images[LevelData.animFrames[this.currentLevel]] = null;
         System.gc();
         this.setView(this.drawState, this.cameraX, null);
         this.player2.loadSprites(this);
         if (this.mode == 1) {
            this.player2.setFrame(7, 0);
         } else {
            this.player2.setFrame(1, 0);
         }

         if (this.drawState == 48) {
            this.images[LevelData.animFrames[this.currentLevel]] = loadImage(LevelData.animFrames[this.currentLevel]);
         }

         this.offscreen = Image.createImage(176, 208);
         this.drawSplash();
         this.dieBoard = new GlyphSheet(81, 7);
         this.drawSplash();
         this.logoImage2 = loadImage(113);
         this.drawSplash();
         this.footerPanel = new GlyphSheet(96, 19);
         this.drawSplash();
         this.coinSprite = new GlyphSheet(129, 35);
         this.drawSplash();
         this.bulletSprite = new GlyphSheet(150, 39);
         this.selectedIndex = Math.min(Math.max((this.player2.timer.x >> 8) - 88, 0), this.maxScrollX);
         this.camY = Math.min(Math.max((this.player2.timer.y >> 8) - 138, 0), this.maxScrollY);
         this.position.posX = this.position.targetX = this.selectedIndex << 8;
         this.position.posY = this.position.targetY = this.camY << 8;
         this.animStep = this.selectedIndex;
         this.count = this.camY;
         this.centerCamera();
         this.paintAll(this.offscreen.getGraphics());
      }

      this.drawSplash();
   }

   public final void loadResources() {
      this.mapCells = null;
      this.background = null;
      this.drawSplash();
      this.clearHighTexts();
      this.offscreen = null;
      this.player2.release();
      this.drawSplash();
      this.loadStrings(this.settings.label);
      this.drawSplash();
      this.menu.logo = loadImage(83);
      this.menu.scrollArrow = new GlyphSheet(183, 59);
      this.drawSplash();
      this.menu.setBackground(82);
      this.menu.font = new TextRenderer(49, 0,
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd0123456789%/'\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f.",
            -1);
      this.drawSplash();
      this.labelFont = new TextRenderer(this.cursor.font,
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.!\"?(),-=@\u00a9_';:\u21220123456789/#\u00e2\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u00f4",
            1);
      this.labelFont.font.image = loadPaletteImage(95, this.getPalette(99));
   }

   private void clearUnusedTexts() {
      for(int index = 0; index < 448; ++index) {
         if (index < 147 && index != 70 && (index < 101 || index > 104) && index != 134 && index != 135 && index != 143 && index != 132 && index != 105 && index != 107 && index != 126) {
            this.texts[index] = null;
         }
      }

   }

   public final void clearHighTexts() {
      for(int index = 0; index < this.texts.length; ++index) {
         if (index > 227) {
            this.texts[index] = null;
         }
      }

   }

   public final void quitGame() {
      this.stopTrack();
      MySims.releaseGame();
      this.midlet.notifyDestroyed();
   }

   public final String formatNumber(int value) {
      String text = Integer.toString(value);
      String separator = ",";
      if (this.settings.label.equals("de") || this.settings.label.equals("es")) {
         separator = ".";
      } else if (this.settings.label.equals("cz")) {
         separator = " ";
      }

      if (value >= 1000000) {
         text = text.substring(0, text.length() - 6) + separator + text.substring(text.length() - 6);
      }

      if (value >= 1000) {
         text = text.substring(0, text.length() - 3) + separator + text.substring(text.length() - 3);
      }

      return text;
   }

   private void drawProgressBar(int percent) {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 176, 208);
      this.graphics.setColor(267386880);
      if (percent > 0) {
         System.out.println("Width: " + percent * 176 / 100);
         this.graphics.fillRect(0, 192, percent * 176 / 100, 16);
      }

      this.serviceRepaints();
      this.repaint();
   }

   public static final void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      drawCachedRegion(g, image, srcX, srcY, width, height, transform, x, y, anchor);
   }

   private static void clearImageCache() {
      int slot = cacheCount;

      while(slot-- > 0) {
         if (cachedImages[slot] != null && !cacheLocked[slot]) {
            cachedImages[slot] = null;
            cachedSprites[slot] = null;
            --cacheCount;
         }
      }

   }

   private static int cacheImage(Image image, int transform, boolean locked) {
      if (image == null) {
         return -1;
      } else {
         int freeSlot = cacheCount;
         int slot = cacheCount;

         while(slot-- > 0) {
            if (cachedImages[slot] == image && cacheKeys[slot] == transform) {
               return slot;
            }

            if (cachedImages[slot] == null) {
               freeSlot = slot;
            }
         }

         if (freeSlot == cacheCount) {
            if (cacheCount >= 50) {
               return -1;
            }

            ++cacheCount;
         }

         cachedImages[freeSlot] = image;
         cachedSprites[freeSlot] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
         cacheKeys[freeSlot] = transform;
         cacheLocked[freeSlot] = locked;
         return freeSlot;
      }
   }

   // Draws a transformed region from a cached pre-transformed copy, mapping the source rectangle accordingly.
   private static void drawCachedRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      int transformBits = transform & 7;
      if (transformBits > 0) {
         int slot = cacheImage(image, transformBits, false);
         if (slot != -1) {
            if (transformBits == 5) {
               g.drawRegion(cachedSprites[slot], image.getHeight() - srcY - height, srcX, height, width, 0, x, y, anchor);
               return;
            }

            if (transformBits == 3) {
               g.drawRegion(cachedSprites[slot], image.getWidth() - srcX - width, image.getHeight() - srcY - height, width, height, 0, x, y, anchor);
               return;
            }

            if (transformBits == 6) {
               g.drawRegion(cachedSprites[slot], srcY, image.getWidth() - srcX - width, height, width, 0, x, y, anchor);
               return;
            }

            if (transformBits == 2) {
               g.drawRegion(cachedSprites[slot], image.getWidth() - srcX - width, srcY, width, height, 0, x, y, anchor);
               return;
            }

            if (transformBits == 7) {
               g.drawRegion(cachedSprites[slot], image.getHeight() - srcY - height, image.getWidth() - srcX - width, height, width, 0, x, y, anchor);
               return;
            }

            if (transformBits == 1) {
               g.drawRegion(cachedSprites[slot], srcX, image.getHeight() - srcY - height, width, height, 0, x, y, anchor);
               return;
            }

            if (transformBits == 4) {
               g.drawRegion(cachedSprites[slot], srcY, srcX, height, width, 0, x, y, anchor);
               return;
            }
         }
      }

      g.drawRegion(image, srcX, srcY, width, height, 0, x, y, anchor);
   }

   private void drawLoadingScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      if (this.texts[145] == null) {
         this.loadStrings(this.settings.label);
      }

      this.font.drawText(g, this.texts[145], 88, 74, 17);
      this.font.drawText(g, this.texts[146], 88, 114, 17);
   }
}
