/*
 * Runs one timed mini-game round as a state machine driven by update and drawn by render. State 0
 * waits for FIRE over an instruction box, and states 1 to 3 are a countdown of 1000, 1000 and 500
 * ms. State 4 is play, state 5 plays the crash animation, and state 6 shows the reward until FIRE
 * or 5 is pressed. In play, held keys steer a player pulled down by gravity and change the scroll
 * speed, while distance and collected flyers build the score and timed waves send hazards across.
 * World positions are 8.8 fixed-point Scroller values; update computes cameraOffset, which render
 * adds to every world y. loadAssets must run before reset, because reset reads player,
 * markerSprite, groundTile and hillImage.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game scene: countdown intro, scrolling backdrop, pickups and hazards.
public final class GameScene2 implements Updatable
{
   /**
    * Per-tick amount by which speed drifts back toward BASE_SPEED; from the 7000 maximum this
    * takes 100 ticks, or 2.5 s at TICK_MS.
    */
   private static final int SPEED_STEP = 20;
   private static final int FRAME_DELAY_MS = 200;
   /**
    * Pixel floor for the player, spawnPoint and spawned sprites; the matching lower limit is
    * worldHeight - 34, which is 278 with the 312 set in reset.
    */
   private static final int LANE_TOP = 34;
   /**
    * Every scroller's speed is set to speed * pace / 5000, so at this value each one runs at its
    * own pace, and at 7000 a pace of 300 becomes 420.
    */
   private static final int BASE_SPEED = 5000;
   /**
    * Minimum spacing of game steps and backdrop steps, measured on elapsedMs and enforced through
    * nextTickAt.
    */
   private static final int TICK_MS = 25;

   public GameCanvas2 game;
   /**
    * 0 instructions, 1 to 3 countdown, 4 play, 5 crash animation, 6 result; render also branches
    * on these values.
    */
   public int state;
   public Animation player;
   public Vector sprites;
   public Vector decor;
   public Image scoreIcon;
   public Image distancePlate;
   public Image groundTile;
   public Image hillImage;
   public Image[] decorImages;
   public Image[] flyerImages;
   public GlyphSheet popupTemplate;
   public GlyphSheet hazardTemplate;
   public GlyphSheet crashTemplate;
   public GlyphSheet markerSprite;
   public Image popupImage;
   public Image stormImage;
   public Image crashImage;
   public GlyphSheet[] flyers;
   public Random random;
   public TextRenderer font;
   public long stateDeadline;
   /**
    * elapsedMs counts every update after the first, while totalMs counts only from state 4 on and
    * drives obstacle waves and their difficulty.
    */
   public long elapsedMs;
   public long totalMs;
   /**
    * -1 marks the first update after reset, whose time gap is skipped so no stale interval is
    * added.
    */
   public long lastTime;
   /**
    * Next flyer spawn point, in the pixel units of toPixels(distance), not in milliseconds.
    */
   public long nextSpawnAt;
   /**
    * -1 when the player can be hit; otherwise the elapsedMs at which the hit state ends, during
    * which steering is ignored and gravity applies.
    */
   public long invulnUntil;
   public long nextTickAt;
   public long nextWaveAt;
   /**
    * A vertical point that wanders up and down on its own; flyers enter at its y, so it sets the
    * height pattern of pickups.
    */
   public Scroller spawnPoint;
   public Scroller groundTrack;
   public Scroller hillTrack;
   /**
    * 8.8 fixed point; toPixels(distance) holds tenths of the shown distance.
    */
   public int distance;
   public int distanceWhole;
   public int distanceTenth;
   public int streak;
   public int bonus;
   public int distanceBonus;
   public int hitCount;
   public int lives;
   public int speed;
   /**
    * Grows while the climb or dive key is held, so speed changes faster the longer the key is
    * held; it drops back to 1 on release.
    */
   public int climbStep;
   public int diveStep;
   public int worldHeight;
   public boolean spawnRising;
   public long turnAt;
   /**
    * Zero or negative pixel shift added to every world y when drawing.
    */
   public int cameraOffset;
   public Image hudPlate;

   public GameScene2(GameCanvas2 game, int distanceTotal)
   {
      this.game = game;
   }

   /**
    * Only the sprite lists, random and the HUD Image fields need not exist beforehand; everything
    * this reads must come from loadAssets.
    */
   public void reset()
   {
      sprites = new Vector();
      decor = new Vector();
      random = new Random(System.currentTimeMillis());
      worldHeight = 312;
      int parallax;
      // Starts at 0 and counts down, so the body runs exactly once with parallax 0, giving max(0,
      // 2) = 2 props, all of tag 0.
      for (parallax = 0; parallax >= 0; --parallax)
      {
         int requestedProps = java.lang.Math.max(parallax, 2);
         for (int index = 0; index < requestedProps; ++index)
         {
            int propType = parallax % 1;
            // The two props start at x 0 and 88; the y comes from four levels, worldHeight / 5 +
            // worldHeight * level / 6, which with 312 gives 62, 114, 166 or 218.
            int spawnX = 176 * index / requestedProps;
            int scatterLevel = (random.nextInt() >>> 1) % 4;
            int spawnY = worldHeight / 5
                  + (worldHeight * scatterLevel / 6);
            Scroller prop = new Scroller(toFixed(spawnX), toFixed(spawnY));
            prop.tag = propType;
            prop.moveWithSpeed(176, spawnY, 0, 120 + ((1 - propType) * 225));
            decor.addElement(prop);
         }
      }

      // The player's own timer is cleared too, like lastTime below, so its animation restarts
      // cleanly.
      player.lastTime = -1L;
      player.position = new Scroller(toFixed(132), toFixed(104));
      player.mode = 2;
      player.setSequence(0);
      state = 0;
      elapsedMs = 0L;
      totalMs = 0L;
      lastTime = -1L;
      // distance starts at 0 and 0 > -1 holds, so the first flyer spawns on the first play update.
      nextSpawnAt = -1L;
      nextTickAt = 0L;
      invulnUntil = -1L;
      // The first obstacle wave comes after 3 s of totalMs, which counts only from state 4.
      nextWaveAt = 3000L;
      speed = BASE_SPEED;
      climbStep = 1;
      diveStep = 1;
      distance = 0;
      bonus = 0;
      distanceBonus = 0;
      streak = 0;
      hitCount = 0;
      lives = 3;
      markerSprite.mode = 0;
      // The ground strip starts one period of four tile widths to the left and moves to x 0;
      // update then snaps it back, so the drawn tiles appear to scroll without a seam.
      groundTrack = new Scroller(toFixed(-(groundTile.getWidth() * 4)), 0);
      groundTrack.moveWithSpeed(0, 0, 0, 300);
      hillTrack = new Scroller(toFixed(-(hillImage.getWidth())), 0);
      hillTrack.moveWithSpeed(176, 0, 0, 75);
      // spawnPoint starts at y 104, the player's starting height.
      spawnPoint = new Scroller(0, toFixed(104));
   }

   // positions are kept in 8.8 fixed point
   private static int toFixed(int pixels)
   {
      // Example: 104 pixels becomes 26624.
      return pixels << 8;
   }

   private static int toPixels(int fixed)
   {
      // The shift is arithmetic and rounds toward negative infinity, so -1 in fixed point gives -1
      // pixel, not 0.
      return fixed >> 8;
   }

   public void loadAssets()
   {
      game.drawSplash();
      // The big font is created only once, on the canvas, and is shared across scenes; this scene
      // draws its own HUD with smallFont.
      if (game.font == null)
      {
         game.font = new TextRenderer(0x00031, 0x0000,
               "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?ÀÁÇÉÍÓÖÚÜàáãçéêíóõöúüý"
                     + "0123456789%/\'"
                     + "\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e"
                     + "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ"
                     + "абвгдежзийклмнопрстуфхцчшщъыьэюя." , -1);
      }

      player = new Animation(123, 77);
      game.drawSplash();
      player.interval = 250;
      font = game.smallFont;
      flyerImages = new Image[3];
      // Index 0 is the plain flyer image and indexes 1 and 2 are palette variants of the same
      // image, so flyer tiers differ only in colour.
      flyerImages[0] = game.loadImage(124);
      for (int index = 0; index < 2; ++index)
      {
         flyerImages[index + 1] = game.loadPaletteImage(124, game.getPalette(85 + index));
      }

      game.drawSplash();
      flyers = new GlyphSheet[3];
      for (int index = 0; index < 3; ++index)
      {
         // The array index is the flyer tier, which spawnFlyer stores as entityKind and update
         // turns into a bonus of 200 * (tier + 1).
         flyers[index] = new GlyphSheet(flyerImages[index], 33);
      }

      game.drawSplash();
      decorImages = new Image[1];
      for (int index = 0; index < 1; ++index)
      {
         decorImages[index] = game.loadImage(125 + index);
      }

      game.drawSplash();
      markerSprite = new GlyphSheet(152, 41);
      markerSprite.delayMs = 100;
      popupImage = game.loadImage(129);
      popupTemplate = new GlyphSheet(popupImage, 35);
      stormImage = game.loadImage(128);
      game.drawSplash();
      crashImage = game.loadImage(170);
      hazardTemplate = new GlyphSheet(stormImage, 34);
      game.drawSplash();
      crashTemplate = new GlyphSheet(crashImage, 53);
      game.loadPaletteImage(128, game.getPalette(107));
      game.loadPaletteImage(170, game.getPalette(107));
      game.drawSplash();
      scoreIcon = game.loadImage(134);
      distancePlate = game.loadImage(140);
      hudPlate = game.loadImage(133);
      game.drawSplash();
      groundTile = game.loadImage(126);
      hillImage = game.loadImage(127);
   }

   private void spawnFlyer(int flyerTier)
   {
      // Each flyer is a copy of the tier template, so its own path and frame state do not disturb
      // the template.
      GlyphSheet flyer = flyers[flyerTier].copy();
      flyer.delayMs = FRAME_DELAY_MS;
      flyer.entityKind = flyerTier;
      int entryX = -(flyer.glyphWidth);
      // 12 of the 16 values, namely 4 to 15, move spawnPoint toward the lower lane limit.
      int trackerChance = (random.nextInt() >>> 1) % 16;
      int oldTarget = spawnPoint.posY;
      if (trackerChance > 3)
      {
         int percent = java.lang.Math.abs(random.nextInt() % 100);
         // The shift binds looser than the minus, so the step is half the gap to the lower limit,
         // times 0 to 99 percent. Example: the limit is 71168, the player is at 26624, half the
         // gap is 22272, and at 50 percent the step is 11136, about 43 pixels.
         spawnPoint.posY += (toFixed(worldHeight - 34) - player.position.posY >> 1)
               * percent / 100;
      }

      // The flyer uses the y read before the nudge, so the nudge only moves the next flyer; the y
      // is clamped to the lane limits.
      int entryY = java.lang.Math.max(
            java.lang.Math.min(oldTarget, toFixed(worldHeight - 34)),
            toFixed(LANE_TOP));
      flyer.path = new Scroller(toFixed(entryX), entryY);
      flyer.path.moveWithSpeed(176 + flyer.glyphWidth, toPixels(entryY), 0, 300);
      sprites.addElement(flyer);
   }

   private void spawnObstacle(int bandTop, int bandHeight)
   {
      int typeIndex = 3;
      int hazardSpeed = 750;
      // The chance of the faster, player-tracking kind 4 grows with play time as totalMs / 2000
      // out of 100 values. Example: 1 in 100 at the start, 31 in 100 after 60 s, and every time
      // from about 198 s on.
      if (java.lang.Math.abs(random.nextInt() % 100) <= totalMs * 5L / 10000L)
      {
         typeIndex = 4;
         hazardSpeed = 1080;
      }

      GlyphSheet hazard = hazardTemplate.copy();
      hazard.delayMs = 300;
      hazard.entityKind = typeIndex;
      int entryX = -(hazard.glyphWidth);
      int bands = 6;
      int laneBand = (random.nextInt() >>> 1) % bands;
      int laneY = bandTop + (bandHeight / bands * laneBand);
      // 26 of the 100 values (0 to 25) aim the hazard straight at the player's current height.
      if (java.lang.Math.abs(random.nextInt() % 100) <= 25)
      {
         laneY = toPixels(player.position.posY);
      }

      laneY = java.lang.Math.max(java.lang.Math.min(laneY, worldHeight - 34), LANE_TOP);
      int targetBand = (random.nextInt() >>> 1) % 5;
      // The exit height is the glyph height plus one of five steps of worldHeight / 5, clamped
      // like the entry height, so hazards cross the screen on a slant.
      int exitY = hazard.glyphHeight + worldHeight / 5 * targetBand;
      exitY = java.lang.Math.max(java.lang.Math.min(exitY, worldHeight - 34), LANE_TOP);
      hazard.path = new Scroller(toFixed(entryX), toFixed(laneY));
      hazard.path.moveWithSpeed(176 + hazard.glyphWidth, exitY, 0, hazardSpeed);
      sprites.addElement(hazard);
   }

   public void update(int keyCode, int keyMask, long nowMs)
   {
      // The time gap is added only when a previous update exists, so the first call after reset
      // adds nothing.
      if (lastTime > 0L)
      {
         elapsedMs += nowMs - lastTime;
         if (state >= 4)
         {
            totalMs += nowMs - lastTime;
         }
      }

      switch (state)
      {
         case 0:
            if (keyCode == Canvas.FIRE)
            {
               state = 1;
               stateDeadline = elapsedMs + 1000L;
            }
            break;
         case 1:
            if (elapsedMs > stateDeadline)
            {
               stateDeadline = elapsedMs + 1000L;
               state = 2;
            }
            break;
         // There is no break here, so this case runs on into case 3 in the same call; the deadline
         // just set lies 500 ms ahead, so state 3 is not skipped.
         case 2:
            if (elapsedMs > stateDeadline)
            {
               stateDeadline = elapsedMs + 500L;
               state = 3;
            }
         case 3:
            if (elapsedMs > stateDeadline)
            {
               state = 4;
            }
            break;
         case 4:
            // Play steps run only once per tick; nextTickAt is moved forward after the switch, so
            // one game step and one backdrop step share each tick.
            if (elapsedMs > nextTickAt)
            {
               if (invulnUntil < 0L)
               {
                  if ((keyMask & 2) != 0)
                  {
                     // Example of the growth: 1, 2, 3, ... 8, 10, 12, 15, capped at 200. Climbing
                     // lowers speed toward 3000 and gives an upward velocity of up to -400.
                     climbStep = java.lang.Math.min(
                           climbStep + java.lang.Math.max(climbStep / 4, 1), 200);
                     speed = java.lang.Math.max(speed - climbStep, 3000);
                     player.position.targetY = java.lang.Math.max(player.position.targetY - 64, -400);
                  }
                  else
                  {
                     climbStep = 1;
                  }

                  // Diving does the reverse: speed rises toward 7000, and the downward velocity
                  // grows by 184 per tick up to 800.
                  if ((keyMask & 4) != 0)
                  {
                     diveStep = java.lang.Math.min(
                           diveStep + java.lang.Math.max(diveStep / 4, 1), 200);
                     speed = java.lang.Math.min(speed + diveStep, 7000);
                     player.position.targetY = java.lang.Math.min(
                           player.position.targetY + 184, 800);
                  }
                  else
                  {
                     diveStep = 1;
                  }
               }

               if (lastTime > 0L)
               {
                  // Uses the real gap since the last update. Example: a 25 ms gap at speed 5000
                  // gives 6400 * 2560 / 768000 = 21, then 21 * 5000 / 5000 = 21, about 0.08 pixel
                  // units.
                  distance += toFixed((int) (nowMs - lastTime)) * toFixed(10)
                        / toFixed(3000) * speed / 5000;
               }

               // One pixel unit of distance is one tenth of the shown value, so 3 pixels show as
               // 0.3; distanceBonus adds 10 points per whole unit.
               distanceWhole = toPixels(distance) / 10;
               distanceTenth = toPixels(distance) % 10;
               distanceBonus = distanceWhole * 10;
               // targetY acts as the player's vertical velocity; only the top edge is clamped
               // here, and the ground is handled by the collision check below.
               player.position.posY += player.position.targetY;
               player.position.posY = java.lang.Math.max(toFixed(LANE_TOP), player.position.posY);
               // Gravity of 24 per tick, capped at 400, applies unless the dive key is held, and
               // always applies while the player is in the hit state.
               if (invulnUntil > 0L || (keyMask & 4) == 0)
               {
                  player.position.targetY += 24;
                  player.position.targetY = java.lang.Math.min(player.position.targetY, 400);
               }

               player.position.posX += player.position.targetX;
               player.position.posX = java.lang.Math.max(
                     java.lang.Math.min(player.position.posX, toFixed(142)), toFixed(34));
               // Speed eases back to BASE_SPEED in both directions without overshooting.
               if (speed > BASE_SPEED)
               {
                  speed = java.lang.Math.max(speed - SPEED_STEP, BASE_SPEED);
               }
               else if (speed < BASE_SPEED)
               {
                  speed = java.lang.Math.min(speed + SPEED_STEP, BASE_SPEED);
               }

               if (player.position.targetX > 0)
               {
                  player.position.targetX = java.lang.Math.max(player.position.targetX - 24, 0);
               }
               else if (player.position.targetX < 0)
               {
                  player.position.targetX = java.lang.Math.min(player.position.targetX + 24, 0);
               }

               // While rising, the -64 pull and the +24 gravity below give a net -40 per tick.
               // Without a rise the point falls until it reaches the lower limit.
               if (spawnRising)
               {
                  spawnPoint.targetY = java.lang.Math.max(spawnPoint.targetY - 64, -400);
               }

               spawnPoint.posY += spawnPoint.targetY;
               spawnPoint.posY = java.lang.Math.max(toFixed(LANE_TOP), spawnPoint.posY);
               spawnPoint.targetY += 24;
               spawnPoint.targetY = java.lang.Math.min(spawnPoint.targetY, 400);
               // Touching either lane limit turns the point around and sets its next random turn 2
               // to 5 s ahead; otherwise it flips direction after 1 to 4 s.
               if (spawnPoint.posY <= toFixed(LANE_TOP))
               {
                  turnAt = elapsedMs + 2000L + java.lang.Math.abs(random.nextInt() % 4) * 1000;
                  spawnRising = false;
               }

               if (spawnPoint.posY >= toFixed(worldHeight - 34))
               {
                  turnAt = elapsedMs + 2000L + java.lang.Math.abs(random.nextInt() % 4) * 1000;
                  spawnRising = true;
               }

               if (elapsedMs > turnAt)
               {
                  turnAt = elapsedMs + 1000L + java.lang.Math.abs(random.nextInt() % 4) * 1000;
                  spawnRising = !spawnRising;
               }

               // A life is lost once when the player's centre plus half its height reaches
               // worldHeight - 30. markerSprite.mode at 0 re-arms this, and it returns to 0 only
               // after the player rises above that line.
               if (player.position.posY + toFixed(player.height >> 1) < toFixed(worldHeight - 30))
               {
                  markerSprite.mode = 0;
               }
               else if (player.position.posY + toFixed(player.height >> 1) >= toFixed(worldHeight - 30)
                     && lives > 0 && markerSprite.mode == 0)
               {
                  --lives;
                  markerSprite.mode = 2;
                  markerSprite.loopCount = 3;
               }

               // A ground hit ends play: the crash sequence plays once, the phone vibrates if
               // enabled, and state 5 waits for the animation to finish.
               if (player.collidesWith(
                     0,
                     toFixed(worldHeight + (groundTile.getHeight() << 1)),
                     toFixed(176),
                     worldHeight, -1))
               {
                  player.mode = 1;
                  player.repeatCount = 1;
                  player.setSequence(3);
                  game.vibrateIfEnabled(200);
                  state = 5;
               }
               else if (invulnUntil < 0L)
               {
                  // Outside the hit state, sequence 0 shows while falling or level and sequence 1
                  // while moving up.
                  if (player.position.targetY >= 0 && player.sequence != 0)
                  {
                     player.setSequence(0);
                  }
                  else if (player.position.targetY < 0 && player.sequence != 1)
                  {
                     player.setSequence(1);
                  }
               }

               // Walking the list backwards lets removeElementAt run without skipping elements;
               // popups added at the end are not visited until the next tick.
               for (int index = sprites.size() - 1; index >= 0; --index)
               {
                  GlyphSheet sprite = (GlyphSheet) sprites.elementAt(index);
                  sprite.update(elapsedMs);
                  // Kind 4 hazards shift their path's targetY toward the player's y by at most
                  // 1240 per tick, without passing it.
                  if (sprite.entityKind == 4)
                  {
                     if (sprite.path.posY < player.position.posY)
                     {
                        sprite.path.targetY = java.lang.Math.min(
                              sprite.path.targetY + 1240, player.position.posY);
                     }
                     else if (sprite.path.posY > player.position.posY)
                     {
                        sprite.path.targetY = java.lang.Math.max(
                              sprite.path.targetY - 1240, player.position.posY);
                     }
                  }

                  sprite.path.speed = speed * sprite.path.pace / 5000;
                  sprite.path.step();
                  boolean hitPlayer = player.collidesWith(
                        sprite.path.posX + toFixed(player.width >> 1),
                        sprite.path.posY + toFixed(player.height >> 1),
                        1, 1, -1);
                  // This check runs before hit handling, so a flyer caught this tick is removed
                  // below without clearing the streak; only a flyer that ends its path uncaught
                  // resets it.
                  if (sprite.entityKind <= 2 && !sprite.path.moving)
                  {
                     streak = 0;
                  }

                  if (hitPlayer)
                  {
                     GlyphSheet popup;
                     if (sprite.entityKind <= 2)
                     {
                        ++streak;
                        // Tiers 0, 1 and 2 pay 200, 400 and 600; each catch counts toward the
                        // streak, which picks the tier of later flyers.
                        bonus += 200 * (sprite.entityKind + 1);
                        sprite.path.moving = false;
                        popup = popupTemplate.copy();
                        popup.entityKind = 5;
                        popup.path = new Scroller(sprite.path.posX, sprite.path.posY);
                        popup.path.moveWithSpeed(176,
                              toPixels(popup.path.posY), 0, sprite.delayMs);
                        popup.delayMs = FRAME_DELAY_MS;
                        popup.mode = 1;
                        popup.loopCount = 1;
                        sprites.addElement(popup);
                     }
                     else if ((sprite.entityKind == 3 || sprite.entityKind == 4) && invulnUntil < 0L)
                     {
                        ++hitCount;
                        // Each hit lengthens the hit state: 500 ms after the first hit, 1000 after
                        // the second, 1500 after the third.
                        invulnUntil = elapsedMs + 500 * hitCount;
                        player.setSequence(2);
                        sprite.path.moving = false;
                        popup = crashTemplate.copy();
                        popup.entityKind = 5;
                        popup.path = new Scroller(sprite.path.posX, sprite.path.posY);
                        popup.path.moveWithSpeed(176,
                              toPixels(popup.path.posY), 0, sprite.delayMs);
                        popup.delayMs = 150;
                        popup.mode = 1;
                        popup.loopCount = 1;
                        sprites.addElement(popup);
                     }
                  }

                  // Popups (kind 5) leave when their animation mode returns to 0, and every other
                  // sprite leaves when its path stops moving.
                  if (sprite.entityKind == 5)
                  {
                     if (sprite.mode == 0)
                     {
                        sprites.removeElementAt(index);
                     }
                  }
                  else if (!sprite.path.moving)
                  {
                     sprites.removeElementAt(index);
                  }
               }
            }

            // This runs on every play update, not only on ticks; the next flyer comes 6 to 9 pixel
            // units on, so streak / 5 picks tier 0 for streaks 0 to 4, 1 for 5 to 9 and 2 from 10.
            if (toPixels(distance) > nextSpawnAt)
            {
               spawnFlyer(java.lang.Math.min(streak / 5, 2));
               nextSpawnAt = toPixels(distance) + 6
                     + java.lang.Math.abs(random.nextInt() % 4);
            }

            // Before 180 s each wave is one hazard anywhere in the full height; after that it is
            // two, one in each half.
            if (totalMs > nextWaveAt)
            {
               if (totalMs < 180000L)
               {
                  spawnObstacle(0, worldHeight);
               }
               else
               {
                  spawnObstacle(0, worldHeight >> 1);
                  spawnObstacle(worldHeight >> 1, worldHeight >> 1);
               }

               // The gap shrinks by 500 ms for every whole 20 s of play, with a floor of 1000.
               // Example: 5000 ms up to 19999, 3500 at 60 s, and 1000 from 160 s.
               long waitMs = java.lang.Math.max(
                     5000L - totalMs / 20000L * 500L, 1000L);
               nextWaveAt = totalMs + waitMs;
            }

            // The hit state ends on time and the normal sequence returns.
            if (invulnUntil > 0L && elapsedMs > invulnUntil)
            {
               invulnUntil = -1L;
               player.setSequence(0);
            }
            break;
         case 5:
            // Only the player animates here; the backdrop is frozen because its step below needs
            // state < 5.
            player.update(elapsedMs);
            if (player.mode == 0)
            {
               state = 6;
               game.showResult(2, bonus + distanceBonus);
            }
            break;
         case 6:
            if (keyCode != 0)
            {
               switch (keyCode)
               {
                  case Canvas.FIRE:
                  case Canvas.KEY_NUM5:
                     // Leaves to screen state 4 when the round was started from the minigame menu,
                     // otherwise to 2.
                     if (game.fromMinigameMenu)
                     {
                        game.screenState = 4;
                     }
                     else
                     {
                        game.screenState = 2;
                     }
                     break;
               }
            }
            break;
      }

      lastTime = nowMs;
      // The view starts following once the player passes y 104, half of the 208-pixel screen, up
      // to worldHeight - 208. Example: with 312, y 180 gives -76 and y 260 or more gives -104.
      cameraOffset = -java.lang.Math.min(
            java.lang.Math.max(toPixels(player.position.posY) - 104, 0),
            worldHeight - 208);
      // The backdrop also scrolls during the intro and countdown, and stops at the crash.
      if (state < 5 && elapsedMs > nextTickAt)
      {
         nextTickAt = elapsedMs + TICK_MS;
         groundTrack.speed = speed * groundTrack.pace / 5000;
         groundTrack.step();
         if (!groundTrack.moving)
         {
            // Snapping back by exactly the four-tile spacing used in render keeps the ground
            // pattern seamless.
            groundTrack.posX = toFixed(-(groundTile.getWidth() * 4));
            groundTrack.moveWithSpeed(0, 0, 0, 300);
         }

         hillTrack.speed = speed * hillTrack.pace / 5000;
         hillTrack.step();
         if (!hillTrack.moving)
         {
            hillTrack.posX = toFixed(-(hillImage.getWidth()));
            hillTrack.moveWithSpeed(176, 0, 0, 75);
         }

         for (int index = decor.size() - 1; index >= 0; --index)
         {
            Scroller prop = (Scroller) decor.elementAt(index);
            prop.speed = speed * prop.pace / 5000;
            prop.step();
            if (!prop.moving)
            {
               // A prop that leaves the screen comes back at the left edge, off-screen by its own
               // width, at one of the same four heights used in reset.
               int scatterIndex = (random.nextInt() >>> 1) % 4;
               int newY = worldHeight / 5
                     + (worldHeight * scatterIndex / 6);
               prop.posY = toFixed(newY);
               prop.posX = toFixed(-(decorImages[prop.tag].getWidth()));
               prop.moveWithSpeed(176, newY, 0, 120 + ((1 - prop.tag) * 225));
            }
         }

         player.update(elapsedMs);
      }
   }

   public void render(Graphics g)
   {
      // baseY is the top of the hill band in screen coordinates; both gradients are placed from
      // it, so they scroll with the camera.
      int groundHeight = hillImage.getHeight();
      int baseY = worldHeight - groundHeight + cameraOffset;
      g.setClip(0, 0, 176, 208);
      g.setColor(1151738);
      g.fillRect(0, 0, 176, 208);
      GameCanvas2.fillGradient(g, 0, baseY - 104, 176, 104 - groundHeight,
            1151738, 16777215);
      // This comes to baseY - groundHeight, so the sky gradient ends where the ground gradient
      // begins.
      int groundTop = baseY - 104 + (104 - groundHeight);
      GameCanvas2.fillGradient(g, 0, groundTop, 176, 208 - groundTop,
            10382121, 15114827);
      for (int index = 0; index < decor.size(); ++index)
      {
         Scroller prop = (Scroller) decor.elementAt(index);
         g.drawImage(decorImages[prop.tag], toPixels(prop.posX),
               toPixels(prop.posY) + cameraOffset, Graphics.VCENTER | Graphics.LEFT);
      }

      // The hill is centred vertically on worldHeight - 2 * hill height, one hill height above the
      // ground tiles.
      g.drawImage(hillImage, toPixels(hillTrack.posX),
            worldHeight - (groundHeight << 1) + cameraOffset, Graphics.VCENTER | Graphics.LEFT);
      int tilePixels = toPixels(groundTrack.posX);
      // The tiles start at the scrolling x and repeat every four tile widths until they pass the
      // 176-pixel width, covering gaps of up to one period to the left.
      while (tilePixels < 176)
      {
         g.drawImage(groundTile, tilePixels,
               worldHeight - (groundHeight + groundTile.getHeight()) + cameraOffset,
               Graphics.VCENTER | Graphics.LEFT);
         tilePixels += groundTile.getWidth() * 4;
      }

      int index;
      GlyphSheet sprite;
      // Pickups and hazards are drawn before the player and popups after it, so pickup and crash
      // effects appear on top.
      for (index = 0; index < sprites.size(); ++index)
      {
         if ((sprite = (GlyphSheet) sprites.elementAt(index)).entityKind != 5)
         {
            sprite.draw(g, toPixels(sprite.path.posX),
                  toPixels(sprite.path.posY) + cameraOffset, sprite.frame, 0, Graphics.VCENTER | Graphics.HCENTER);
         }
      }

      if (state == 4)
      {
         // shadow on the ground, shrinking as the player rises
         g.setColor(6766865);
         int groundLine = worldHeight + (groundTile.getHeight() << 1);
         // The radius grows with the player's y, so the shadow shrinks as the player rises.
         // Example: y 200, height 40, width 48 and groundLine 340 give lift 320 and radius 320 * 6
         // / 340 = 5.
         int lift = (toPixels(player.position.posY) - player.height) * 2;
         int shadowRadius = lift * (player.width >> 3) / groundLine;
         g.fillArc(toPixels(player.position.posX) - shadowRadius,
               worldHeight - groundTile.getHeight() + cameraOffset - shadowRadius,
               shadowRadius << 1, shadowRadius << 1, 0, 360);
      }

      player.paint(g, toPixels(player.position.posX),
            toPixels(player.position.posY) + cameraOffset, player.frame,
            player.sequence, Graphics.VCENTER | Graphics.HCENTER);
      for (index = 0; index < sprites.size(); ++index)
      {
         if ((sprite = (GlyphSheet) sprites.elementAt(index)).entityKind == 5)
         {
            sprite.draw(g, toPixels(sprite.path.posX),
                  toPixels(sprite.path.posY) + cameraOffset, sprite.frame, 0, Graphics.VCENTER | Graphics.HCENTER);
         }
      }

      g.drawImage(hudPlate, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(distancePlate, 0, 0, Graphics.TOP | Graphics.LEFT);
      // German uses a comma as the decimal mark in the distance, and every other language code
      // uses a dot.
      String decimalMark = game.settings.languageCode.equals("de") ? "," : ".";
      font.drawText(g,
            distanceWhole + decimalMark + distanceTenth,
            28, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(scoreIcon, 176, 0, Graphics.TOP | Graphics.RIGHT);
      // The score shown is collected bonus plus 10 per whole distance unit, the same sum passed to
      // showResult and drawRewardPanel.
      font.drawText(g, game.formatNumber(bonus + distanceBonus), 172, 0, Graphics.TOP | Graphics.RIGHT);
      if (state == 0)
      {
         drawInstructions(g);
      }
      else if (state <= 3)
      {
         GameCanvas2.drawTrafficLight(g, state);
      }
      else if (state == 6)
      {
         game.drawRewardPanel(g, 2, bonus + distanceBonus);
      }
   }

   private void drawInstructions(Graphics g)
   {
      // The box is sized from the wrapped body text plus the big-font title, with fixed padding.
      char[] lines = game.smallFont.wrap(game.texts[97], 158);
      int innerWidth = game.smallFont.measureWidth(lines, 0) + 8;
      int boxWidth = innerWidth + 10;
      int boxHeight = game.smallFont.measureHeight(lines) + game.font.fontHeight + 10
            + 8;
      // 88 and 104 are the centre of the 176 by 208 screen, so the box is centred there.
      int boxLeft = 88 - (boxWidth >> 1);
      int boxTop = 104 - (boxHeight >> 1);
      MenuScreen.drawFrame(g, boxLeft, boxTop, boxWidth, boxHeight);
      game.font.drawText(g, game.texts[34], boxLeft + (boxWidth >> 1),
            boxTop + 2 + 5, Graphics.TOP | Graphics.HCENTER);
      int headerHeight = 7 + game.font.fontHeight;
      // The body is centred vertically in the space below the title band; the shift binds looser
      // than the minus, so half of the remaining height is used.
      game.smallFont.drawChars(g, lines, boxLeft + (boxWidth >> 1),
            boxTop + headerHeight + (boxHeight - headerHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
   }
}
