import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends MidiCanvas implements Runnable, Updatable {

	public static int[] crcTable;
	public MIDlet midlet;
	public Display display;
	public Image logoImage;
	public int screenState;
	public int previousState;
	public int mode;
	public int frameCounter;
	public String[] texts;
	public PrefsStore settings;
	public MenuScreen menu;
	public TextRenderer cursor;
	public Image background;
	public Image offscreen;
	public int lightningFrameIndex;
	public int selectedIndex;
	public int camY;
	public int maxScrollX;
	public int maxScrollY;
	public int animStep;
	public int count;
	public int menuAnimPeriod;
	public Scroller position;
	public long currentTimeMillis;
	public int delay;
	public int drawState;
	public int drawSubState;
	public short[][][] levelLayers;
	public Vector entities;
	public int chosenDirection;
	public int heroLevel;
	public FontData[] models;
	public int[] counters;
	public short[] commandQueue;
	public int dialogState;
	public int exitItem;
	public int pendingIndex;
	public int buyItem;
	public int currentRoom;
	public int cursorIndex;
	public int action1Item;
	public int defaultState;
	public boolean helpShown;
	public byte[][][] byteLayers;
	public Vector actionQueue;
	public int keyCode;
	public int activeNode;
	public int fightPhase;
	public long deadlineMillis;
	public boolean exitRequested;
	public Player player2;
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
	public boolean menuOpen;
	public int bestTier;
	public Animation activeItem;
	public int currentStage;
	public Random random;
	public int combo;
	public int hoverY;
	public GlyphSheet footerPanel;
	public GlyphSheet gemSprite;
	public String titleText;
	public String subtitleText;
	public int contrast;
	public Image cursorArrow;
	public int chapter;
	public int hintIndex2;
	public boolean levelOpened;
	public boolean guideRequested;
	public int layerAnimCount;
	public int characterId;
	public int attackMode;

	private void handleCommand(int command) {
		switch (command) {
			case 1:
				cursorIndex--;
				if (cursorIndex < 0) {
					cursorIndex = commandQueue.length - 1;
					return;
				} else {
					return;
				}
			case 6:
				cursorIndex++;
				cursorIndex %= commandQueue.length;
				return;
			case 8:
				switch (dialogState) {
					case 0:
						if (cursorIndex == exitItem) {
							mode = 0;
							if (exitRequested && keyCode == 135 && currentRoom == 3) {
								exitRequested = false;
							}
							deadlineMillis = 0L;
							if (currentRoom != 10) {
								advanceScript();
								return;
							}
							return;
						} else if (cursorIndex == buyItem) {
							mode = 0;
							combo = 5;
							hoverY = 6;
							processPending();
							return;
						} else {
							if (cursorIndex == pendingIndex) {
								mode = 0;
								combo = 5;
								hoverY = 6;
								// Switch to the screen that belongs to the current room
								if (currentRoom == 5) {
									screenState = 6;
								} else if (currentRoom == 6) {
									screenState = 7;
								} else if (currentRoom == 7) {
									screenState = 9;
								} else if (currentRoom == 8) {
									screenState = 8;
									layerAnimCount = 0;
								} else if (currentRoom == 12) {
									screenState = 10;
								} else if (currentRoom == 4) {
									hintIndex2 = -1;
									screenState = 11;
									if (characterId == 103) {
										chapter = 2;
										return;
									}
									chapter = 3;
									return;
								} else {
									return;
								}
							}
							return;
						}
					case 2:
						if (cursorIndex == action1Item) {
							int levelCombat;
							if ((levelCombat = findStageIndex(currentRoom)) >= 0) {
								while (runScript(levelCombat));
								contrast = levelCombat;
							}
						} else {
							int levelCombat2 = findStageIndex(currentRoom);
							if (levelCombat2 >= 0) {
								for (int d = 0; d < models[levelCombat2].levels[models[levelCombat2].count].transitions.length; d++) {
									if (models[levelCombat2].levels[models[levelCombat2].count].transitions[d] == commandQueue[cursorIndex]) {
										startActionQueue(models[levelCombat2].levels[models[levelCombat2].count].frameData[d], currentRoom);
									}
								}
							}
						}
						helpShown = false;
						return;
					case 3:
						helpShown = false;
						int finishLevelIndex2 = -1;
						FontData finishFontData = null;
						if ((finishLevelIndex2 = findStageIndex(currentRoom)) >= 0) {
							finishFontData = models[finishLevelIndex2];
						}
						if (cursorIndex != 0) {
							mode = 0;
							combo = 5;
							hoverY = 6;
							screenState = 2;
							if (finishFontData != null && finishFontData.levels[finishFontData.count].branchCount > 0
									&& finishFontData.levels[finishFontData.count].frameData[0] != null
									&& finishFontData.levels[finishFontData.count].frameData[0].length > 0) {
								startActionQueue(finishFontData.levels[finishFontData.count].frameData[0], finishFontData.offset);
								return;
							}
							processPending();
							return;
						} else {
							mode = 0;
							combo = 5;
							hoverY = 6;
							if (finishFontData == null || finishFontData.levels[finishFontData.count].durations == null || finishFontData.levels[finishFontData.count].durations.length <= 0) {
								screenState = defaultState;
								return;
							} else {
								startActionQueue(finishFontData.levels[finishFontData.count].durations, finishFontData.offset);
								fightPhase = defaultState;
								return;
							}
						}
					case 5:
						if (cursorIndex == 0) {
							menu.editedCharacter = player2;
							updateCounters();
							releaseResources();
							loadStrings(settings.label);
							if (menu.font == null) {
								menu.font = new TextRenderer(49, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd0123456789%/'\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f.", -1);
							}
							this.menuOpen = false;
							screenState = 14;
							return;
						}
						mode = 0;
						processPending();
						combo = 5;
						hoverY = 6;
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	// Every fully met requirement set increments its counter and consumes the required amounts
	private void applyRequirements() {
		for (int i = 0; i < byteLayers.length; i++) {
			int allReqMet = 1;
			if (byteLayers[i] != null) {
				int j = 0;
				while (j < byteLayers[i].length) {
					if (counters[byteLayers[i][j][0]] < byteLayers[i][j][1]) {
						allReqMet = 0;
						break;
					} else {
						j++;
					}
				}
			}
			if (allReqMet != 0 && byteLayers[i] != null && byteLayers[i].length > 0) {
				counters[i + 12]++;
				for (int j2 = 0; j2 < byteLayers[i].length; j2++) {
					counters[byteLayers[i][j2][0]] -= byteLayers[i][j2][1];
				}
			}
		}
	}

	private void computeTotals() {
		int trivia4Sum = 0;
		int othersSum = 0;
		int trivia3Sum = 0;
		for (int i = 0; i < settings.scores.length; i++) {
			if (i < 10) {
				trivia4Sum += settings.scores[i][1];
				if (i == 4 || i == 5 || i == 6 || i == 7) {
					othersSum += settings.scores[i][1];
				} else if (i == 8) {
					trivia3Sum += settings.scores[i][1];
				}
			}
		}
		if (counters[12] < trivia4Sum) {
			counters[12] = trivia4Sum;
		}
		if (counters[32] + (counters[33] * 3) < othersSum) {
			counters[33] = othersSum / 3;
			counters[32] = othersSum % 3;
		}
		if (counters[31] < trivia3Sum) {
			counters[31] = trivia3Sum;
		}
	}

	private void drawMenu(Graphics g) {
		int text_h = 0;
		if (dialogState == 5) {
			drawDialog(g, null, texts[126], 0, 16);
		}
		for (int i = 0; i < commandQueue.length; i++) {
			text_h += this.cursor.measureHeight(this.cursor.wrap(texts[commandQueue[i]], 168)) + (this.cursor.maxLineWidth >> 1);
		}
		int h = text_h + 4 + this.cursor.maxLineWidth;
		int y = 208 - h;
		g.setColor(13418496);
		g.fillRoundRect(0, y, 176, h, 10, 10);
		g.setColor(16769280);
		g.fillRoundRect(1, y + 1, 174, h - 2, 10, 10);
		g.setColor(292792);
		g.fillRoundRect(2, y + 2, 172, h - 4, 10, 10);
		// Center the text block vertically inside the box
		int y2 = y + (2 + (h >> 1) - (text_h >> 1));
		for (int i2 = 0; i2 < commandQueue.length; i2++) {
			boolean needArrow = i2 == cursorIndex;
			char[] chars = this.cursor.wrap(texts[commandQueue[i2]], 168 - cursorArrow.getWidth());
			TextRenderer tr = this.cursor;
			if (needArrow) {
				g.drawImage(cursorArrow, 88 - (this.cursor.measureWidth(chars, 0) >> 1) - this.cursor.spaceWidth, y2 + (this.cursor.maxLineWidth >> 1), 10);
			}
			tr.drawChars(g, chars, 88, y2, 17);
			y2 += this.cursor.measureHeight(chars) + (this.cursor.maxLineWidth >> 1);
		}
	}

	private void moveCameraToStage(int containerId) {
		combo = -1;
		hoverY = -1;
		frameCounter = mode;
		mode = 7;
		delay = 0;
		ItemGroup container;
		if ((container = this.findLocationById(containerId)) != null) {
			position.moveWithSpeed(Math.min(Math.max(container.x - 88, 0), maxScrollX), Math.min(Math.max(container.y - 104, 0), maxScrollY), 4, 26);
		} else {
			mode = frameCounter;
			if (mode == 0) {
				contrast = -1;
				combo = 5;
				hoverY = 6;
			}
			if (!levelOpened && guideRequested) {
				processPending();
			}
		}
	}

	// Prefers a matching stage whose current level state is not 28
	private int findStageIndex(int location) {
		if (actionQueue.size() > 0) {
			int levelCombat = -1;
			for (int i2 = 0; i2 < actionQueue.size(); i2++) {
				int index;
				FontData levelCombat2;
				if ((levelCombat2 = models[index = (Integer) actionQueue.elementAt(i2)]).offset == location) {
					if (levelCombat2.levels[levelCombat2.count].scoreState != 28) {
						return index;
					}
					levelCombat = index;
				}
			}
			return levelCombat;
		}
		return -1;
	}

	public final ItemGroup findLocationById(int containerId) {
		ItemGroup container = null;
		for (int i = 0; i < entities.size(); i++) {
			ItemGroup temp;
			if ((temp = (ItemGroup) entities.elementAt(i)).width == containerId) {
				container = temp;
				break;
			}
		}
		return container;
	}

	private void startRound(long currentTime) {
		pathGrid = new int[3][];
		deadline2 = currentTime + 15000L;
		int charCenterX = (player2.timer.x >> 8) - (bubbleX - (activeItem.width >> 1));
		int charCenterY = (player2.timer.y >> 8) - bubbleY;
		int charCenterX2 = charCenterX / 2;
		int charCenterY2 = charCenterY / 2;
		position.moveWithSpeed(Math.min(Math.max((player2.timer.x >> 8) - charCenterX2 - 88, 0), maxScrollX), Math.min(Math.max((player2.timer.y >> 8) - charCenterY2 - 104, 0), maxScrollY), 0, 1000);
		position.posX = position.targetX;
		position.posY = position.targetY;
		selectedIndex = position.posX >> 8;
		animStep = selectedIndex;
		camY = position.posY >> 8;
		count = camY;
		updateCamera();
		drawScene(offscreen.getGraphics());
		player2.headSprite.load(7);
		shuffleRolls();
		lastX = 0;
		combo = -1;
		hoverY = 6;
	}

	// Gives every slot a distinct random symbol and picks the one to match
	private void shuffleRolls() {
		int numberOfItems = heroSprite.columns;
		bossSprite.frame = 0;
		bossSprite.stopFrame = 0;
		bossSprite.endFrame = bossSprite.stopFrame;
		int upperBound = 1;
		if (attackMode > -1) {
			if (attackMode >= 1) {
				upperBound = Math.min(3, dieBoard.rows);
			}
		} else if (attackMode == -1) {
			upperBound = Math.min(settings.step, dieBoard.rows);
		}
		for (int i = 0; i < numberOfItems; i++) {
			pathGrid[i] = new int[2];
			pathGrid[i][0] = -1;
			int r = 0;
			boolean duplicate = true;
			while (duplicate) {
				int r2 = Math.abs(random.nextInt() % dieBoard.columns);
				int k = 0;
				while (k < numberOfItems && (pathGrid[k] == null || r2 != pathGrid[k][0])) {
					k++;
				}
				r = r2;
				duplicate = k != numberOfItems;
			}
			pathGrid[i][0] = r;
			pathGrid[i][1] = Math.min(Math.abs(random.nextInt() % upperBound), dieBoard.rows - 1);
		}
		if (attackMode == 2) {
			chosenSlot = Math.abs(random.nextInt() % numberOfItems);
			targetRoll = pathGrid[chosenSlot][0];
			int levelCombat = dieBoard.columns / 4;
			int group = 0;
			for (int i2 = 0; i2 < numberOfItems; i2++) {
				if (pathGrid[i2][0] / levelCombat == targetRoll / levelCombat) {
					group++;
				}
			}
			if (group == 1) {
				targetRoll = (targetRoll / levelCombat * levelCombat) + Math.abs(random.nextInt() % levelCombat);
			}
		} else {
			chosenSlot = Math.abs(random.nextInt() % numberOfItems);
			targetRoll = pathGrid[chosenSlot][0];
		}
		chosenRoll = Math.abs(random.nextInt() % upperBound);
	}

	private void updateRound(long currentTime, int action) {
		int previousFrame = bossSprite.frame;
		if (!position.moving) {
			bossSprite.update(currentTime);
		}
		if (previousFrame != bossSprite.frame && bossSprite.frame == bossSprite.stopFrame) {
			int delta = 0;
			for (int i = 0; i < heroSprite.columns; i++) {
				deadlines[i] = delta + currentTime;
				delta += 200;
			}
		}
		if (action > 0) {
			boolean isHit = false;
			boolean handled = false;
			switch (action) {
				case 2:
					if (chosenSlot == 0) {
						isHit = true;
					}
					handled = true;
					break;
				case 5:
					if (chosenSlot == 2) {
						isHit = true;
					}
					handled = true;
					break;
				case 6:
					if (chosenSlot == 1) {
						isHit = true;
					}
					handled = true;
					break;
				default:
					break;
			}
			if (handled) {
				if (isHit) {
					lastX = Math.min(lastX + 15, 100);
					shuffleRolls();
				} else {
					lastX = Math.max(lastX - 15, 0);
					shuffleRolls();
				}
			}
		}
		if (lastX == 100) {
			position.moveWithSpeed(Math.min(Math.max((player2.timer.x >> 8) - 88, 0), maxScrollX), Math.min(Math.max((player2.timer.y >> 8) - 138, 0), maxScrollY), 0, 1000);
			position.posX = position.targetX;
			position.posY = position.targetY;
			selectedIndex = position.posX >> 8;
			animStep = selectedIndex;
			camY = position.posY >> 8;
			count = camY;
			updateCamera();
			drawScene(offscreen.getGraphics());
			mode = 0;
			settings.counter++;
			if (settings.counter % 2 == 0) {
				settings.step = Math.min(settings.step + 1, 3);
			}
			settings.save();
			mode = 2;
			int levelCombat;
			if ((levelCombat = findStageIndex(currentStage)) >= 0) {
				startActionQueue(models[levelCombat].levels[models[levelCombat].count].durations, currentStage);
				models[levelCombat].count++;
				contrast = levelCombat;
			}
			if (activeItem != null) {
				if (currentStage != 11) {
					activeItem.setSequence(0);
				} else {
					activeItem.setSequence(1);
				}
			}
			activeNode = -1;
			player2.headSprite.load(0);
			combo = -1;
			hoverY = -1;
			return;
		}
		if (currentTime > deadline2) {
			mode = 0;
			position.moveWithSpeed(Math.min(Math.max((player2.timer.x >> 8) - 88, 0), maxScrollX), Math.min(Math.max((player2.timer.y >> 8) - 138, 0), maxScrollY), 0, 1000);
			position.posX = position.targetX;
			position.posY = position.targetY;
			selectedIndex = position.posX >> 8;
			animStep = selectedIndex;
			camY = position.posY >> 8;
			count = camY;
			updateCamera();
			drawScene(offscreen.getGraphics());
			mode = 2;
			int levelCombat2;
			if ((levelCombat2 = findStageIndex(currentStage)) >= 0) {
				startActionQueue(models[levelCombat2].levels[models[levelCombat2].count].frameData[0], currentStage);
			}
			contrast = -1;
			activeNode = -1;
			combo = -1;
			hoverY = -1;
		}
	}

	private void drawRound(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(16319127);
		g.fillRoundRect(32, 0, 112, 24, 5, 5);
		g.setColor(12927165);
		g.fillRect(54, 4, 86, 16);
		g.setColor(11264726);
		g.fillRect(54, 4, 86 * lastX / 100, 16);
		g.drawImage(bannerImage, 34, 4, 20);
		int x = bubbleX;
		int y = bubbleY;
		int x2 = x - selectedIndex;
		int y2 = y - camY;
		g.setColor(3249399);
		int probX = x2 + (bossSprite.glyphWidth >> 1) - 22;
		int probY = (y2 + (bossSprite.glyphHeight >> 1)) - 27;
		g.fillArc(probX, (probY + 2) - bossSprite.glyphData[3][0], 44, 27, 0, 360);
		g.setColor(16777215);
		g.fillArc(probX + 1, (probY + 2) - bossSprite.glyphData[3][0] + 1, 42, 25, 0, 360);
		bossSprite.draw(g, x2, y2, bossSprite.frame, 0, 6);
		if (bossSprite.frame == bossSprite.stopFrame) {
			dieBoard.draw(g, x2 + (bossSprite.glyphWidth >> 1), y2 - 8, targetRoll, chosenRoll, 17);
		}
		for (int i = 0; i < pathGrid.length; i++) {
			int x1 = 0;
			int y1 = (152 - (footerPanel.glyphHeight >> 1)) - 4;
			if (i == 1) {
				x1 = 88;
			}
			if (i == 0) {
				x1 = (88 - (player2.headSprite.glyphHeight >> 1)) - 15;
				y1 -= 20;
			}
			if (i == 2) {
				x1 = 88 + (player2.headSprite.glyphHeight >> 1) + 15;
				y1 -= 20;
			}
			g.setColor(16758082);
			g.fillRoundRect(x1 - 15, y1, 30, 30, 5, 5);
			g.fillRoundRect(x1 - 6, (y1 + 30) - 2, 13, 13, 5, 5);
			g.setColor(16777215);
			g.fillRect(x1 - 11, y1 + 4, 22, 22);
			dieBoard.draw(g, x1, y1 + 8, pathGrid[i][0], pathGrid[i][1], 17);
			heroSprite.draw(g, x1, y1 + 30, i, 0, 17);
		}
		g.setColor(16677888);
		g.fillRoundRect(0, (((208 - (footerPanel.glyphHeight >> 1)) - 4) - 11) - 4 + 1, 176, 15, 5, 5);
		g.setColor(10117384);
		int probX2 = (208 - (footerPanel.glyphHeight >> 1)) - 4 - cursorImage.getHeight();
		g.fillRect(15, probX2 + 2, 156, 11);
		g.setColor(10666980);
		// Remaining time bar
		g.fillRect(15, probX2 + 2, scaleFixed(15000L, deadline2 - System.currentTimeMillis(), 156), 11);
		g.drawImage(cursorImage, 0, 208 - (footerPanel.glyphHeight >> 1) - 4, 36);
	}

	public final void showResult(int levelNumber, int value) {
		int l = -1;
		this.bestTier = -1;
		if (value > this.settings.timers[levelNumber]) {
			this.settings.timers[levelNumber] = value;
			this.settings.save();
		}
		for (int i = 0; i < 3; i++) {
			l = ScoreTables.thresholds[levelNumber][i];
			if (value < l) {
				break;
			}
			this.bestTier = i;
		}
		if (this.bestTier >= 0) {
			this.gemSprite = new GlyphSheet(151, 40, getPalette(100 + this.bestTier));
			this.settings.bests[levelNumber][this.bestTier]++;
			this.settings.save();
		} else {
			this.gemSprite = new GlyphSheet(151, 40);
			this.gemSprite.finished = true;
		}
		this.gemSprite.frame = levelNumber;
		switch (levelNumber) {
			case 0:
				this.titleText = this.texts[32];
				break;
			case 1:
				this.titleText = this.texts[33];
				break;
			case 2:
				this.titleText = this.texts[34];
				break;
			case 3:
				this.titleText = this.texts[35];
				break;
			case 4:
				this.titleText = this.texts[36];
				break;
			default:
				break;
		}
		if (this.bestTier < 2) {
			this.subtitleText = formatPlaceholder(this.texts[76], formatNumber(l - value));
			this.subtitleText = formatPlaceholder(this.subtitleText, this.texts[72 + this.bestTier + 1]);
		} else {
			this.subtitleText = this.texts[75];
		}
		this.subtitleText = new String(this.cursor.wrap(this.subtitleText, 148));
	}
}
