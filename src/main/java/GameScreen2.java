import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements Updatable
{
	// =========================================================================
	// == Context
	// =========================================================================

	/** Main game canvas, used for fonts, static helpers and screen state. */
	public GameCanvas2 game;

	/** Player character animation. */
	public Animation hero;

	/** Falling-item templates, one per tier. */
	public GlyphSheet[] itemTemplates;

	/** Template for the bonus items created on a pickup. */
	public GlyphSheet bonusTemplate;

	/** "Open now" sign, drawn at the bottom while the bar is inside the target band. */
	public GlyphSheet openSign;

	/** Image of the bonus item template. */
	public Image bonusImage;

	/** Ground tile, repeated along the ground line. */
	public Image ground;

	/** Hill drawn on the ground line, behind the hero and the items. */
	public Image hill;

	/** Sprites of the background drops. */
	public Image[] sprites;

	/** Images of the three item tiers. */
	public Image[] itemImages;

	/** Font used for the score. */
	public TextRenderer scoreFont;

	/** Active falling items and bonus items. */
	public Vector fallingItems;

	/** Decorative background drops. */
	public Vector drops;

	/** Random source for lanes and drop columns. */
	public Random random;

	// =========================================================================
	// == State
	// =========================================================================

	/** Start position of the ground tiles. */
	public Scroller groundOffset;

	/** Position of the hill image. */
	public Scroller hillOffset;

	/** Fixed-point x of the first item of the current spawn run. */
	public int laneX;

	/** Full value of the time bar. */
	public int maxTime;

	/** Remaining value of the time bar; drains faster at higher speed. */
	public int timeLeft;

	/** Position in the four-step spawn cycle. */
	public int spawnCounter;

	/** Consecutive pickups; every five raise the spawn tier. */
	public int combo;

	/** Current speed of the items and drops. */
	public int speed;

	/** Running score. */
	public int score;

	/** State-machine id. */
	public int state;

	/** Spawn lane in eighths of the screen width. */
	public int lane;

	/** Bonus to the minimum speed, raised every four seconds. */
	public int boost;

	/** Hud sprites of the time bar. */
	public Image hudTop;
	public Image hudMarker;
	public Image hudTrack;
	public Image hudBottom;

	/** Direction in which the spawn lane moves. */
	public boolean movingRight;

	/** Local timestamp for the active state-machine deadline. */
	public long stateDeadline;

	/** Bar value at which the next item spawns. */
	public long nextSpawnAt;

	/** Accumulated game time. */
	public long elapsed;

	/** Time accumulated while the bar drains. */
	public long drainElapsed;

	/** Previous frame timestamp, -1 before the first frame. */
	public long lastTick;

	/** Timestamp of the last boost increase. */
	public long lastBoost;

	// =========================================================================
	// Constructor
	// =========================================================================

	public GameScreen2(GameCanvas2 gameCanvas)
	{
		this.game = gameCanvas;
	}

	/** Converts a pixel value to 8.8 fixed point. */
	private static int toFixed(int value)
	{
		// 8.8 fixed point keeps 8 fraction bits, so 176 px becomes 45056 and 1 px is 256 units.
		return value << 8;
	}

	/** Converts an 8.8 fixed-point value to pixels. */
	private static int fromFixed(int value)
	{
		// This is an arithmetic shift, so it rounds toward negative infinity: -1 becomes -1 px,
		// not 0.
		return value >> 8;
	}

	// =========================================================================
	// == Drawing
	// =========================================================================

	/**
	 * Foreground draw pass.
	 */
	public final void paint(Graphics g)
	{
		int groundTileHeight = ground.getHeight();

		// Background base layer and sky gradient
		g.setColor(0x1192FA);
		g.fillRect(0, 0, 176, 208);
		GameCanvas2.fillGradient(g, 0, 52, 176, 156, 0x1192FA, 0xFFFFFF);

		for (int i = 0; i < drops.size(); i++)
		{
			Scroller drop = (Scroller)drops.elementAt(i);
			g.drawImage(sprites[drop.tag], fromFixed(drop.posX),
				fromFixed(drop.posY), Graphics.LEFT | Graphics.VCENTER);
		}

		if (state >= 7)
		{
			// The ground line is pushed down by the hero's distance from the
			// bottom edge of the screen.
			int crashOffset = Math.max(208 - (fromFixed(hero.position.posY) + (hero.height >> 1)), 0);
			int groundY = 208 - groundTileHeight + crashOffset;
			// This reduces to groundY minus the tile height: with a 16 px tile and no offset,
			// groundY is 192 and the gradient starts at 176.
			int gradientY = groundY - 104 + (104 - groundTileHeight);

			GameCanvas2.fillGradient(g, 0, gradientY, 176, 208 - gradientY, 0x9E6B29, 0xE6A24B);

			// Hill
			g.drawImage(hill, fromFixed(hillOffset.posX), groundY,
				Graphics.BOTTOM | Graphics.LEFT);

			// Ground tiles, spaced three tile widths apart
			for (int xPos = fromFixed(groundOffset.posX); xPos < 176; xPos += ground.getWidth() * 3)
				g.drawImage(ground, xPos, groundY, Graphics.LEFT | Graphics.VCENTER);
		}

		// Active falling items, including the bonus items
		for (int i = 0; i < fallingItems.size(); i++)
		{
			GlyphSheet item = (GlyphSheet)fallingItems.elementAt(i);
			item.draw(g, fromFixed(item.path.posX), fromFixed(item.path.posY),
				item.frame, 0, Graphics.VCENTER | Graphics.HCENTER);
		}

		// Player character
		hero.paint(g, fromFixed(hero.position.posX), fromFixed(hero.position.posY),
			hero.frame, hero.sequence, Graphics.VCENTER | Graphics.HCENTER);

		// Time bar
		g.drawImage(hudTop, 0, 0, Graphics.TOP | Graphics.LEFT);

		int fullBar = 104 - hudTop.getHeight();
		// Multiply before dividing so short bars keep precision. With fullBar 94 and half the time
		// left this gives 47. maxTime is 30000 after setup, so the product stays small.
		int progressY = fullBar * timeLeft / maxTime;

		// Green target band near the bottom of the bar
		int meterTop = hudTop.getHeight() + (hudMarker.getHeight() >> 1) + (fullBar * 95 / 100);
		int meterHeight = (fullBar * 5 / 100);
		int meterMid = meterTop + (meterHeight >> 1);
		g.setColor(0x00FF00);
		g.fillRect(0, meterTop, hudTrack.getWidth(), meterHeight);

		g.setColor(0x000000);
		g.drawRect(0 - 1, meterTop, hudTrack.getWidth(), meterHeight);
		g.drawLine(0, meterMid, hudTrack.getWidth() - 1, meterMid);

		// The track tiles are drawn in whole steps and can overrun the bar, so the clip cuts them
		// off. The next clip restores the full screen.
		g.setClip(0, hudTop.getHeight(), hudTrack.getWidth(), fullBar);

		for (int barY = 0; barY <= fullBar; barY += hudTrack.getHeight())
			g.drawImage(hudTrack, 0, barY + hudTop.getHeight(), Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, 176, 208);
		g.drawImage(hudBottom, 0, fullBar + hudTop.getHeight(), Graphics.TOP | Graphics.LEFT);
		// With a full bar progressY equals fullBar, so the marker sits at the top. As time drains
		// it sinks toward the green band.
		g.drawImage(hudMarker, 0, hudTop.getHeight() + fullBar - progressY, Graphics.LEFT | Graphics.VCENTER);

		scoreFont.drawText(g, game.formatNumber(score), 176, 2,
			Graphics.TOP | Graphics.RIGHT);

		// Shown while the bar is inside the target band
		if (state == 4 && timeLeft <= maxTime * 5 / 100 && timeLeft >= maxTime * 5 / 100 - maxTime * 5 / 100)
		{
			for (int row = openSign.rows - 1; row >= 0; row--)
				openSign.draw(g, 88, 208 - game.footerPanel.glyphHeight,
					openSign.frame, row, Graphics.VCENTER | Graphics.HCENTER);
		}

		// Overlays are drawn last so they sit above the HUD and the items.
		if (state == 0)
			paintIntro(g);
		else if (state <= 3)
			GameCanvas2.drawTrafficLight(g, state);
		else if (state == 9)
			game.drawRewardPanel(g, 3, score);
	}

	/**
	 * Draws the intro panel with the controls text.
	 */
	private void paintIntro(Graphics g)
	{
		char[] controlsText = game.smallFont.wrap(game.texts[98], 158);
		int panelWidth = 8 + game.smallFont.measureWidth(controlsText, 0) + 10;
		int panelHeight = 10 + game.font.fontHeight + 10 + 8 + game.smallFont.measureHeight(controlsText);
		int panelX = 88 - (panelWidth >> 1);
		int panelY = 104 - (panelHeight >> 1);

		MenuScreen.drawFrame(g, panelX, panelY, panelWidth, panelHeight);
		MenuScreen.drawFrame(g, panelX, panelY, panelWidth, panelHeight);

		game.font.drawText(g, game.texts[35], panelX + (panelWidth >> 1), panelY + 2 + 5, Graphics.TOP | Graphics.HCENTER);

		int messageY = panelY + 7 + game.font.fontHeight;
		int messageHeight = (panelY + panelHeight) - messageY;
		game.smallFont.drawChars(g, controlsText, panelX + (panelWidth >> 1), messageY + (messageHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
	}

	// =========================================================================
	// == Update
	// =========================================================================

	/**
	 * Per-frame update of the state machine, the items and the drops.
	 */
	public final void update(int keyCode, int heldKeys, long currentTime)
	{
		// setup sets lastTick to -1, so the first frame adds no time instead of a delta from zero.
		if (lastTick > 0)
		{
			int tickDiff = (int)(currentTime - lastTick);
			elapsed += tickDiff;
			if (state >= 4 && state < 9)
			{
				// The bar drains at speed/1000 of real time. At speed 500 it loses 20 per 40 ms
				// frame, so the full 30000 lasts 60 s.
				timeLeft -= (tickDiff * speed) / 1000;
				timeLeft = Math.max(timeLeft, 0);
				drainElapsed += tickDiff;
			}
		}
		lastTick = currentTime;

		switch (state)
		{
			// --- State 0: waiting for the intro ack ------------------------
			case 0:
				if (keyCode == Canvas.FIRE)
				{
					state = 1;
					// Deadlines are measured on elapsed, not on currentTime. The countdown runs
					// 1000, 1000 and 500 ms through states 1 to 3.
					stateDeadline = elapsed + 1000;
				}
				break;

			case 1:
				if (elapsed > stateDeadline)
				{
					stateDeadline = elapsed + 1000;
					state = 2;
				}
				break;

			case 2:

				if (elapsed > stateDeadline)
				{
					stateDeadline = elapsed + 500;
					state = 3;
				}
				break;

			case 3:
				if (elapsed > stateDeadline)
					state = 4;
				break;

			case 4:
				boolean playerMoved = false;
				if (heldKeys != 0)
				{
					if ((heldKeys & 0x1000) != 0 || (heldKeys & 0x20) != 0)
					{
						// Pressing inside the target band ends the run
						if (timeLeft <= maxTime * 5 / 100 && timeLeft >= maxTime * 5 / 100 - maxTime * 5 / 100)
						{
							speed = 500;
							hero.position.moveWithSpeed(fromFixed(hero.position.posX), 208 + (hero.height >> 1), 0, 2000);
							state = 5;
							stateDeadline = -1;
							return;
						}
						else if (hero.position.targetX == 0 || hero.sequence == 8 || hero.sequence == 7)
						{
						}
						else
						{
							hero.repeatCount = 1;
							hero.mode = 1;
							if (hero.position.targetX > 0)
							{
								speed = 333;
								hero.setSequence(8);
								// targetX is added to posX every frame, so it acts as a velocity.
								// 1400 is about 5.5 px per frame, kept until the friction below
								// wears it down.
								hero.position.targetX = 1400;
							}
							else
							{
								speed = 333;
								hero.setSequence(7);
								hero.position.targetX = -1400;
							}
						}
					}
					else if ((heldKeys & 0x800) != 0 || (heldKeys & 8) != 0)
					{
						playerMoved = true;
						// Each held frame changes the velocity by 280, limited to ±700 (about 2.7
						// px per frame). Speed rises 20 per frame up to 2000.
						hero.position.targetX = Math.max(hero.position.targetX - 140 * 2, -350 * 2);
						speed = Math.min(speed + 10 * 2, 2000);
					}
					else if ((heldKeys & 0x2000) != 0 || (heldKeys & 0x10) != 0)
					{
						playerMoved = true;
						hero.position.targetX = Math.min(hero.position.targetX + 140 * 2, 350 * 2);
						speed = Math.min(speed + 10 * 2, 2000);
					}
				}

				// This is timed on currentTime, not elapsed. Each boost raises the speed floor by
				// 100.
				if (currentTime - lastBoost >= 4000) // 4s
				{
					lastBoost = currentTime;
					boost += 100;
				}

				if (!playerMoved)
				{
					// Without steering, speed falls 20 per frame but never below 500 + boost.
					speed = Math.max(speed - 10 * 2, 500 + boost);
				}

				openSign.update(currentTime);

				int xMag = Math.abs(hero.position.targetX);

				if (xMag > 0)
				{
					// Friction takes 10 per frame off the velocity toward zero and keeps its sign.
					// A 1400 dash stops after 140 frames.
					xMag = Math.max(xMag - 5 * 2, 0);
					if (hero.position.targetX > 0)
						hero.position.targetX = xMag;
					else if (hero.position.targetX < 0)
						hero.position.targetX = -xMag;
				}

				hero.position.posX += hero.position.targetX;
				hero.position.posX = Math.max(0, hero.position.posX);
				hero.position.posX = Math.min(toFixed(176), hero.position.posX);

				// Mode 1 is set by the dash. Otherwise the sequence follows the direction: 6
				// still, 5 right, 4 left.
				if (hero.mode != 1)
				{
					hero.mode = 2;
					if (hero.position.targetX == 0 && hero.sequence != 6)
					{
						hero.setSequence(6);
					}
					else if (hero.position.targetX > 0 && hero.sequence != 5)
					{
						hero.setSequence(5);
					}
					else if (hero.position.targetX < 0 && hero.sequence != 4)
					{
						hero.setSequence(4);
					}
				}

				// An item spawns every 750 bar units while more than 25% remains, which is 1.5 s
				// at speed 500. The tier is combo/5 capped at 2: combos 0–4 give tier 0, 5–9 tier
				// 1, 10+ tier 2.
				if (timeLeft <= nextSpawnAt && (timeLeft * 100 / maxTime) > 25)
				{
					spawnItem(Math.min(combo / 5, 2));
					nextSpawnAt = timeLeft - 750;
				}

				updateItems();

				// The run ends once the bar is empty and every item has left the screen. A run
				// that ends this way reaches the result with score 0.
				if (timeLeft <= 0 && fallingItems.size() == 0)
				{
					speed = 500;
					hero.position.moveWithSpeed(88, 208, 0, 2000);
					state = 7;
					score = 0;
					stateDeadline = -1;
				}
				break;
			// --- State 5: hero moves below the screen, then returns ---------
			case 5:
				hero.position.step();
				hero.update(elapsed);
				updateItems();

				if (!hero.position.moving)
				{
					// A stateDeadline of -1 means not armed. The first frame after arrival arms a
					// 1000 ms wait.
					if (!(stateDeadline > 0 && elapsed > stateDeadline))
					{
						if (stateDeadline < 0)
							stateDeadline = elapsed + 1000;
						break;
					}

					hero.setSequence(2);
					hero.frame = 1;
					hero.mode = 0;
					state = 6;
					stateDeadline = -1;
					hero.position.moveWithSpeed(88, 104, 0, 400);
				}
				break;

			// --- State 6: pause, then move down -----------------------------
			case 6:
				hero.position.step();

				updateItems();

				if (!hero.position.moving)
				{
					if (!(stateDeadline > 0 && elapsed > stateDeadline))
					{
						if (stateDeadline < 0)
							stateDeadline = elapsed + 2000; // 2s
						break;
					}
					hero.position.moveWithSpeed(88, 208, 0, 400);
					state = 7;
				}
				break;

			// --- State 7: hero reaches the ground line ----------------------
			case 7:
				hero.position.step();
				updateItems();

				// The result opens once the hero touches the line half its height below the bottom
				// edge.
				if (hero.collidesWith(0, toFixed(208 + (hero.height >> 1)), toFixed(176), 1, -1))
				{
					state = 9;
					game.showResult(3, score);
				}

				break;
			// --- State 9: result panel --------------------------------------
			case 9:
				if ((heldKeys & 0x20) != 0 || (heldKeys & 0x1000) != 0)
				{
					if (game.fromMinigameMenu)
						game.screenState = 4;
					else
						game.screenState = 2;
				}
				break;
		}

		if (state != 9)
		{
			// Same offset as the ground line in paint. Once the hero has come down to the ground
			// in state 7 or later, the drops stop moving.
			int groundScroll = Math.max(208 - (fromFixed(hero.position.posY) + (hero.height >> 1)), 0);
			if (groundScroll > 0 || state < 7)
			{
				// Decorative drops - move, restart in a new column when done
				for (int i = drops.size() - 1; i >= 0; i--)
				{
					int base = speed / 6;
					Scroller drop = (Scroller)drops.elementAt(i);
					// Tag 0 moves at twice base and tag 1 at base. At speed 500 base is 83, so tag
					// 0 moves at 166.
					drop.speed = base + ((1 - drop.tag) * base);
					drop.step();
					// After state 6, finished drops are not restarted.
					if (!drop.moving && state <= 6)
					{
						// >>>1 clears the sign bit before %. This picks one of five columns: 0,
						// 35, 70, 105 or 140.
						int dropX = 176 * ((random.nextInt() >>> 1) % 5) / 5;
						drop.posX = toFixed(dropX);
						drop.posY = toFixed(208 + sprites[drop.tag].getHeight());
						drop.moveWithSpeed(dropX, -sprites[drop.tag].getHeight(), 0, base + ((1 - drop.tag) * base));
					}
				}
			}

			// Advance the hero animation
			hero.update(elapsed);
		}
	}

	private void updateItems()
	{
		// Walking backwards lets removeElementAt leave the unvisited lower indexes alone. A bonus
		// appended at the end lies past the cursor and is first stepped next frame.
		for (int i = fallingItems.size() - 1; i >= 0; i--)
		{
			GlyphSheet item = (GlyphSheet)fallingItems.elementAt(i);
			item.update(elapsed);
			item.path.speed = speed;
			item.path.step();
			boolean pickup = false;

			// Only items of tiers 0..2 can be picked up
			if (item.entityKind <= 2)
			{
				pickup = hero.collidesWith(
					item.path.posX + toFixed(hero.width >> 1),
					item.path.posY + toFixed(hero.height >> 1),
					1, 1, -1);
			}

			// This runs before a pickup clears moving, so only an item that reached the top
			// without a pickup resets the combo.
			if (item.entityKind <= 2 && !item.path.moving)
				combo=0;

			if (pickup)
			{
				combo++;
				// Tiers 0, 1 and 2 score 200, 400 and 600.
				score+= 200 * (item.entityKind + 1);

				item.path.moving = false;
				GlyphSheet bonus = bonusTemplate.copy();
				// Kind 3 marks a bonus. It is never picked up and is removed once its mode drops
				// to 0.
				bonus.entityKind = 3;
				bonus.path = new Scroller(item.path.posX,   item.path.posY);
				bonus.path.moveWithSpeed(fromFixed(bonus.path.posX), -item.glyphHeight, 0, speed);
				bonus.delayMs = 200;
				bonus.lastTick = elapsed + bonus.delayMs; // 200 ms

				bonus.mode = 1;
				bonus.loopCount = 1;
				fallingItems.addElement(bonus);
			}

			// Remove items that stopped and bonus items that finished
			if ((item.entityKind <= 2 && !item.path.moving) || (item.entityKind == 3 && item.mode == 0))
			{
				fallingItems.removeElementAt(i);
				continue;
			}
		}
	}

	// =========================================================================
	// == Spawning
	// =========================================================================

	/**
	 * Spawns one falling item and moves the spawn lane.
	 */
	private void spawnItem(int itemTier)
	{
		// Counts 0–2 spawn an item and count 3 leaves a gap, so items come in runs of three.
		if (spawnCounter < 3)
		{
			GlyphSheet item = itemTemplates[itemTier].copy();
			item.delayMs = 200;
			item.entityKind = itemTier;
			int startY = 208 + item.glyphWidth, targetX;

			if (spawnCounter == 0)
			{
				// First item of a run - pick a random lane
				lane = Math.abs(random.nextInt() % 8);
				targetX = toFixed(176 * lane / 8);
				movingRight = false;
				if (lane < 3)
					movingRight = true;
			}
			else
			{
				// Following items move one lane on in the chosen direction
				if (movingRight)
				{
					lane++;
					// Lanes wrap around: 7 moves on to 0, and 0 moves back to 7.
					lane = lane % 8;
				}
				else
				{
					lane--;
					if (lane < 0)
						lane = 7;
				}

				targetX = toFixed(176 * lane / 8);
			}

			// A lane's x is 22 px per lane. The clamp maps lanes 0 and 1 to 29 px and lane 7 to
			// 147 px.
			targetX = Math.min(targetX, toFixed(147));
			targetX = Math.max(targetX, toFixed(29));

			item.path = new Scroller(targetX, toFixed(startY));
			item.path.moveWithSpeed(fromFixed(item.path.posX), -item.glyphHeight, 0, speed);

			fallingItems.addElement(item);

			// Remember the x of the first item of the run
			if (spawnCounter == 0)
				laneX = targetX;
		}

		spawnCounter++;
		// The counter cycles 0..3; the fourth call spawns nothing.
		if (spawnCounter > 3)
			spawnCounter = 0;
	}

	// =========================================================================
	// == Loading
	// =========================================================================

	/**
	 * Loads the screen's assets.
	 */
	public final void loadImages()
	{
		game.drawSplash();
		hero = new Animation(123, 77);
		hero.interval = 250;

		// Bitmap font
		if (game.font == null)
		{
			game.font = new TextRenderer(49, 0,
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?ÀÁÇÉÍÓÖÚÜàáãçéêíóõöúüý" +
			"0123456789%/'ĄąćČčďĘęĚěĞğİıŁłńňŘřŚśŞşŠšťŮůźżŽž" +
			"АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ" +
			"абвгдежзийклмнопрстуфхцчшщъыьэюя" +
			".", 0xFFFFFFFF);
		}
		game.drawSplash();

		// item images of the three tiers (same asset, different palettes)
		scoreFont = game.smallFont;
		itemImages = new Image[3];
		// All three tiers use image 124. Tiers 1 and 2 recolour it with palettes 85 and 86.
		itemImages[0] = GameCanvas2.loadImage(124);

		for (int i = 0; i < 2; i++)
			itemImages[i + 1] = GameCanvas2.loadPaletteImage(124, game.getPalette(85 + i));

		itemTemplates = new GlyphSheet[3];
		game.drawSplash();
		for (int i = 0; i < 3; i++)
			itemTemplates[i] = new GlyphSheet(itemImages[i], 0x21);
		// One drop sprite
		sprites = new Image[1];
		game.drawSplash();
		for (int i = 0; i < 1; i++)
			sprites[i] = GameCanvas2.loadImage(125 + i);

		openSign = new GlyphSheet(152, 41);
		openSign.delayMs = 100;
		bonusImage = GameCanvas2.loadImage(129);
		game.drawSplash();

		// Template for the bonus items
		bonusTemplate = new GlyphSheet(bonusImage, 35);
		game.drawSplash();

		ground = GameCanvas2.loadImage(126);
		hill = GameCanvas2.loadImage(127);
		hudTop = GameCanvas2.loadImage(135);
		hudMarker = GameCanvas2.loadImage(136);
		hudTrack = GameCanvas2.loadImage(138);
		hudBottom = GameCanvas2.loadImage(137);
		game.drawSplash();
	}

	/**
	 * Resets the drops, the hero, the timers and the background positions.
	 */
	public final void setup()
	{
		fallingItems = new Vector();
		drops = new Vector();
		random = new Random(System.currentTimeMillis());

		// This loop runs once, with layer 0. That gives two drops of sprite 0 at y 0 and 104, each
		// at x 35, 64, 93 or 122, moving at 150.
		for (int layer = 0; layer >= 0; layer--)
		{
			int columns = Math.max(layer, 2);
			for (int col = 0; col < columns; col++)
			{
				int sprite = layer % 1;
				int y = 208 * col / columns;
				int x = 35 + (176 * ((random.nextInt() >>> 1) % 4) / 6);

				Scroller drop = new Scroller(toFixed(x), toFixed(y));
				drop.tag = sprite;
				drop.moveWithSpeed(x, -sprites[sprite].getHeight(), 0, 50 + (1 - sprite) * 100);
				drops.addElement(drop);
			}
		}

		// Reset the hero
		hero.lastTime = -1;
		hero.position = new Scroller(toFixed(88), toFixed(52));
		hero.mode = 2;
		hero.setSequence(6);

		state = 0;

		elapsed = 0;
		lastTick = -1;
		speed = 500;
		boost = 0;
		lastBoost = 0;
		// speed must be set first: 60000 * 500 / 1000 gives maxTime 30000.
		maxTime = 60000 * speed / 1000;
		timeLeft = maxTime;
		spawnCounter = 0;
		combo = 0;
		score = 0;

		// Equal to timeLeft, so the first state-4 frame spawns an item at once.
		nextSpawnAt = timeLeft;
		// Ground and hill positions
		groundOffset = new Scroller(0, toFixed(ground.getHeight()));
		hillOffset = new Scroller(toFixed(88), 0);
		laneX = toFixed(88);
	}
}
