/*
 * Runs one round of a ball-kicking minigame on a fixed 176x208 screen: loadResources must run
 * before reset, and then the host calls update with the current key action and time, followed by
 * render, each frame. update moves through a start hint, a three-step countdown, running, tossing
 * and flying phases, and finally a result screen, with physics stepped on a roughly 30-unit tick.
 * Ball and hero positions are 24.8 fixed point (256 per pixel) held in Scrollers, while pegs keep
 * plain pixel coordinates. Mode 1 is a timed round with obstacle bars that add or cost points when
 * the ball reaches the wall over them; mode 0 ends on the first missed return.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScene implements Updatable
{
	public GameCanvas2 game;
	
	private static final int SCREEN_WIDTH = 176;
	private static final int SCREEN_HEIGHT = 208;
	
	private static final int BOARD_LEFT = 5;
	private static final int BOARD_TOP = 10;
	private static final int BOARD_WIDTH = 166;
	
	/**
	 * 32 pixels in fixed point; combined with the 7-pixel adjustment used below it gives a reach
	 * of 25 pixels on each side of the hero.
	 */
	private static final int HIT_OFFSET_X = 8192;
	/**
	 * Wall line at 61 pixels in fixed point; the ball counts as reaching the wall once its Y is at
	 * or above this, and bars are drawn relative to it.
	 */
	private static final int WALL_BOTTOM = 0x3d00;
    /**
     * Upward Z speed given by the first press; GRAVITY takes 34 off it each tick, so the ball
     * rises for about 12 ticks.
     */
    private static final int BALL_TOSS_VZ = 400;
	
	/**
	 * Phases are compared with < and >=, so their numeric order matters: 4 to 6 count as play time
	 * and 1 to 3 draw the countdown.
	 */
	private static final int PHASE_MENU_HINT = 0, //Waiting for the first key press
	PHASE_COUNT1 = 1,
	PHASE_COUNT2 = 2,
	PHASE_COUNT3 = 3,
	PHASE_RUNNING = 4,
	PHASE_TOSSED = 5, //Ball lifted after the first press
	PHASE_BALL_FLYING = 6, //Ball kicked after the second press
	PHASE_AFTER_MATCH = 7; //Result is shown
	
	public Animation hero, heroTorso, heroLegs, heroRacket;
	
	public Vector bars;
	public Vector pegs;
	public Scroller ball;
	
	public TextRenderer font;
    public GlyphSheet blockSprite;
	public Image background, pedestal, tileImage, sidePanel, timerIcon;
	
	public Random random; //Used for obstacle and peg placement
	/**
	 * tilt and tiltTimer smooth the aim marker in render; targetX is recomputed on every update as
	 * a predicted ball X or an obstacle aim X, and render also reads it.
	 */
	public int score, level, tilt, tiltTimer, targetX, pegSpacing, barWidth, barHeight;
	public int phase, mode, streak;
	/**
	 * elapsedTime sums frame deltas since reset; playTime sums them only during phases 4 to 6;
	 * deadline holds an elapsedTime value, and -1 means none.
	 */
	public long elapsedTime, playTime, deadline;
	/**
	 * lastTime of -1 marks the first update after reset, which only records the time; nextTickTime
	 * lets physics step once per 30 time units.
	 */
	public long lastTime, nextTickTime;
	
	/**
	 * Converts pixels to 24.8 fixed point, e.g. 20 becomes 5120; toUnits shifts back and drops the
	 * fraction.
	 */
	private static int toFixedPoint(int i) { return i << 8; }
    private static int toUnits(int i) { return i >> 8; }

    public GameScene(GameCanvas2 g, int mode)
    {
        game = g;
        this.mode = mode;
    }

    /**
     * Requires loadResources to have created the four hero animations, and must run before update
     * and render; it also rebuilds the pegs from the reseeded Random.
     */
    public final void reset()
    {
    	random = new Random(System.currentTimeMillis()); //Reinitialize randomizer
        hero.lastTime = heroTorso.lastTime = heroLegs.lastTime = heroRacket.lastTime = -1l;
        // Hero feet at (88, 188) pixels, centred horizontally near the bottom.
        hero.position = new Scroller(toFixedPoint(88), toFixedPoint(188));
        hero.mode = 2;
        setSpriteState(1, -1);
        
        //Create ball object
        ball = new Scroller(-1, -1);
        // Ball rest spot is 20 pixels right of and 24 pixels (6144) above the hero's feet; update
        // uses the same 6144 offset to measure the reach zone.
        ball.posX = hero.position.posX + toFixedPoint(20);
        ball.posY = (hero.position.posY - 6144);
        // Negative Z hides the ball during running and toss, where render needs Z above 0.
        ball.posZ = -1;
        
        //Initialize game state
        phase = PHASE_MENU_HINT;
        elapsedTime = nextTickTime = playTime = 0l;
        lastTime = -1l;
        
        tilt = 0;
        tiltTimer = -1;
        score = streak = 0;
        level = 1;
        barWidth = 23;
        barHeight = 32;

        // In mode 0, bars keeps whatever it held before; the wall-hit code tests bars for null
        // rather than testing the mode.
        if (mode == 1) //Obstacle mode, create the obstacles
        	{
        	bars = new Vector();
        	spawnObstacles();
        	}

        // Needs random seeded above; the pegs are only read when drawBackground builds its cached
        // image.
        createPegs();
    }

    /**
     * Must run before reset. The large font is created once and stored on the game object, so
     * later scenes reuse it.
     */
    public final void loadResources()  //Load graphics
    {
    	game.drawSplash();
    	hero = new Animation(187, 85, game.getPalette(68 + game.playerSim.variant));
    	
    	if (game.font == null)
    	{
    		game.font = new TextRenderer(49, 0, 
    				"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?"
    				+ "\u00c0\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc"
    				+ "\u00e0\u00e1\u00e3\u00e7\u00e9\u00ea\u00ed\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd"
    				+ "0123456789%/'"
    				+ "\u0104\u0105\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b"
    				+ "\u011e\u011f\u0130\u0131\u0141\u0142\u0144\u0148\u0158\u0159"
    				+ "\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016e\u016f\u017a\u017c\u017d\u017e"
    				+ "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419"
    				+ "\u041a\u041b\u041c\u041d\u041e\u041f"
    				+ "\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f"
    				+ "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d"
    				+ "\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f.",
    				-1);
    	}

    	game.drawSplash();
    	
    	game.drawSplash();
    	
    	// Torso and leg animation ids shift by 4 when compact is false, e.g. torsoStyle 1 gives
    	// ids 193 and 91, or 189 and 87 when compact.
    	heroTorso = new Animation(
    			188 + (!game.playerSim.compact ? game.playerSim.torsoStyle + 4 : game.playerSim.torsoStyle),
				86 + (!game.playerSim.compact ? game.playerSim.torsoStyle + 4 : game.playerSim.torsoStyle),
    			game.getPalette(40 + game.playerSim.torsoColor));
    	heroLegs = new Animation(
    			196 + (!game.playerSim.compact ? game.playerSim.legStyle + 4 : game.playerSim.legStyle),
				94 + (!game.playerSim.compact ? game.playerSim.legStyle + 4 : game.playerSim.legStyle),
    			game.getPalette(48 + game.playerSim.legColor));

    	game.drawSplash();

    	heroRacket = new Animation(131, 78);

    	// Only mode 1 draws bars, so the barrier sheet is loaded only in that mode.
    	if (mode == 1)
    		blockSprite = new GlyphSheet(132, 36); //Barriers

    	hero.interval = 200; //Set animation speeds
    	heroTorso.interval = 200;
    	heroLegs.interval = 200;
    	heroRacket.interval = 200;

    	game.drawSplash();

    	// The scene's own font is the small one; game.font stays the large title font used by
    	// drawMessageBox.
    	font = game.smallFont;

    	game.drawSplash();

    	pedestal = GameCanvas2.loadImage(184); //Misc gfx
    	tileImage = GameCanvas2.loadImage(185);
    	sidePanel = GameCanvas2.loadImage(134);
    	timerIcon = GameCanvas2.loadImage(133);

    	game.drawSplash();
    }

    /**
     * Keeps the four hero layers in step by giving them the same mode and repeat count. Callers
     * pass -1 for the looping run cycle and 1 for one-shot moves; update treats hero.mode 0 as a
     * finished one-shot and switches back to running.
     */
    private void setSpriteState(int act, int repeat) //Set loops and modes for all sprites
    {
    	hero.mode = 2;
    	heroTorso.mode = 2;
    	heroLegs.mode = 2;
    	heroRacket.mode = 2;

        hero.setSequence(act);
        heroTorso.setSequence(act);
        heroLegs.setSequence(act);
        // The racket's sequence numbering sits one below the body layers.
        heroRacket.setSequence(act - 1);

        hero.repeatCount = repeat;
        heroTorso.repeatCount = repeat;
        heroLegs.repeatCount = repeat;
        heroRacket.repeatCount = repeat;
    }
	
	/**
	 * Sends every existing bar off-screen and adds a new wave sized by level. Old bars stay in the
	 * vector until update drops them once they have stopped at or below Y 0.
	 */
	private void spawnObstacles()
	{
		Scroller b;
		int nextX, //Temp. X position while placing obstacles
		barOffsetY, //Y offset of bars where they are created
		barCount,
		bonusCount,
		spacing,
		barX;
		
		for (int i = 0; i < bars.size(); i++)
		{
			b = (Scroller)bars.elementAt(i);
			// Bars are addressed in whole pixels here, hence toUnits on the fixed-point X.
			b.moveWithSpeed(toUnits(b.posX), -1, 0, 0x320); //Move them off the screen
		}
	
		// One bar up to level 3, then level/2 capped at 4: level 5 gives 2 bars, and level 8 and
		// above give 4.
		barCount = Math.max(Math.min(level / 2, 4), 1);
		// At least one normal bar always remains; level 8 with 4 bars allows min(3, 2) = 2 bonus
		// bars.
		bonusCount = Math.min(barCount - 1, level / 4);
		
		//Determine the distance between the obstacles
		spacing = (BOARD_WIDTH - (barWidth * barCount)) / (barCount + 1);
		barOffsetY = 0;
		
		// The gaps would be equal if every bar sat at its slot's left edge: 2 bars give (166 - 46)
		// / 3 = 40, so the first slot starts at X 45. With at most 4 bars the spacing is at least
		// 14, so the modulo below never divides by zero.
		nextX = BOARD_LEFT + spacing;
		for (int i = 0; i < barCount; i++)
		{
			// Random shift of 0 to spacing - 1 within the gap.
			barX = nextX + Math.abs(random.nextInt() % spacing); //Determine X pos. of new bar
			// X is in fixed point, but Y starts at 0, where render hides the bar under the wall
			// clip.
			b = new Scroller(toFixedPoint(barX), barOffsetY);
			
			b.tag = 0; //Normal barrier
			
			// The threshold uses the current bonusCount, which shrinks as bonuses are placed; with
			// 2 bonuses and 4 bars it is 50, so 51 of the 100 values qualify.
			if ((bonusCount > 0) && //Any to place?
				Math.abs(random.nextInt() % 100) <= ((bonusCount * 100) / barCount)) //Chance X % to become bonus
			{
				b.tag = 1; //Bonus barrier
				bonusCount -= 1;
			}
			
			// Starts the bar's slide toward barHeight at speed 0x190, with X given in pixels as in
			// the removal loop.
			b.moveWithSpeed(barX, barHeight, 0, 0x190);
			bars.addElement(b);
			
			nextX = barX + barWidth;
			
			// Stops early when the next bar would pass the right board edge at X 171.
			if (nextX + barWidth > BOARD_LEFT + BOARD_WIDTH)
				break; //Can't add more obstacles, no space
		}
	}

	/**
	 * Called once per frame with the pressed key (0 for none) and the current time. Phase logic
	 * runs first; physics inside it steps only when elapsedTime has passed nextTickTime, and the
	 * tick is rearmed at the end.
	 */
	public final void update(int action, long gameTime)
	{
		// Sequence numbers shared by all hero layers; LEFT plays while the hero moves toward
		// larger X and RIGHT while it moves toward smaller X.
		final int ACT_RUN = 1,
		ACT_SHOOT = 2,
		ACT_STOP = 3,
		ACT_LEFT = 4,
		ACT_RIGHT = 5,
		ACT_HIT_RIGHT = 6,
		ACT_HIT_LEFT = 7;
		
		final int GRAVITY = 34;
		
		int ballOffsetY, //Vertical distance between ball and its start position
		deflection, i, tsrc, tdst,
		reachRight,
		reachLeft,
		aimX,
		remaining;
		
		Scroller b; //Current obstacle object
		
		boolean collided;
		
		// Skips the first call after reset, so the time before the scene started is not counted.
		if (lastTime > 0)
		{
			elapsedTime += gameTime - lastTime;
			
			if (phase >= PHASE_RUNNING && phase < PHASE_AFTER_MATCH)
				playTime += gameTime - lastTime;
		}
		lastTime = gameTime;

		// Positive when the ball is below its rest row and negative when above; within 4400 (about
		// 17 pixels) either way, the ball is in reach.
		ballOffsetY = ball.posY - (hero.position.posY - 6144);
        // Offsets under 100 give no deflection; otherwise, e.g., 2200 / 733 = 3, which a hit turns
        // into a sideways speed of 3 * 80 = 240.
        deflection = (Math.abs(ballOffsetY) < 100 ? 0 : ballOffsetY / 733);
        
		// Predicts the ball's X when it next reaches the hero's row, from its per-tick X and Y
		// speeds.
		targetX = ball.posX;
		if (ball.targetY != 0)
		{
			int t;
			
			// Moving down, t is the remaining drop; moving up, t adds the climb to the wall and
			// the fall back. For example, hero Y 48128 and ball Y 40000 give 32512 + 24384 =
			// 56896, so X speed 480 with Y speed -1600 adds 17068.
			if (ball.targetY > 0)
				t = hero.position.posY - ball.posY;
			else
				t = (hero.position.posY - WALL_BOTTOM) + (ball.posY - WALL_BOTTOM);
			
			targetX += ball.targetX * t / Math.abs(ball.targetY);
		}

        switch (phase)
        {
            case PHASE_MENU_HINT:
                if (action == Canvas.FIRE)
                {
                	phase = PHASE_COUNT1;
                    deadline = elapsedTime + 0x3e8;
                }
                break;

            case PHASE_COUNT1: //Countdown
            case PHASE_COUNT2:
            case PHASE_COUNT3:
            
                // Lights last 1000, 1000, then 500 time units; each new deadline lies ahead of
                // elapsedTime, so at most one step happens per update.
                if (phase == PHASE_COUNT1)
                	if (elapsedTime > deadline)
                	{
                		deadline = elapsedTime + 0x3e8;
                		phase = PHASE_COUNT2;
                	}
                if (phase == PHASE_COUNT2)
                	if (elapsedTime > deadline)
                	{
                        deadline = elapsedTime + 0x1f4;
                        phase = PHASE_COUNT3;
                    }

                if (phase == PHASE_COUNT3)
                	if (elapsedTime > deadline)
                	{
                        phase = PHASE_RUNNING;
                        deadline = -1l;
                    }

                // The hero animates during the countdown but does not move.
                hero.update(elapsedTime);
                heroTorso.update(elapsedTime);
                heroLegs.update(elapsedTime);
                heroRacket.update(elapsedTime);
                break;

            case PHASE_RUNNING:
            case PHASE_TOSSED:
            	switch (action)
            	{
            		case 0:
            			break;
            		
            		case Canvas.FIRE:
                        case Canvas.KEY_NUM5: //Set up shooting
                            if (phase == PHASE_RUNNING)
                            {
                            	// A toss needs the ball on the ground and the hero in the run
                            	// cycle; a press during a move or toss animation does nothing
                            	// here.
                            	if ((ball.posZ <= 0) && (hero.sequence == ACT_RUN))
                            	{
                            		ball.posX = hero.position.posX + toFixedPoint(20);
	                                ball.posY = hero.position.posY - 6144;
	                                // Ball rises from half the hero's height, in fixed point.
	                                ball.posZ = toFixedPoint(hero.height >> 1);
	                                ball.speedZ = BALL_TOSS_VZ;
	                                setSpriteState(ACT_SHOOT, 1);
	                                phase = PHASE_TOSSED;
	                                // Leaving the inner switch here stops the kick check below
	                                // from firing on the same press.
	                                break;
                            	}
                            }
                            // The kick needs a second press once the tossed ball is at least 600
                            // high; earlier presses do nothing.
                            if ((phase == PHASE_TOSSED) && (ball.posZ >= 600))
                            {
                                ball.posZ = toFixedPoint(hero.height >> 1);
                                ball.targetX = 0;
                                // Launches straight up the screen at 1600 per tick, with no
                                // vertical lift.
                                ball.targetY = -1600;
                                ball.speedZ = 0;
                                setSpriteState(ACT_STOP, 1);
                                phase = PHASE_BALL_FLYING;
                            }
                            break;
            	}

                // During running and toss, targetX becomes the hero's destination instead of the
                // ball prediction; -1 means none, so without bars the hero stays put.
                targetX = -1;

                if (mode == 1) //Obstacle mode
	            {
                	for (i = bars.size() - 1; i >= 0; i--)
	            	{
                		b = (Scroller)bars.elementAt(i);
                		// Aim point is 25 pixels left of the bar's centre.
                		aimX = b.posX + toFixedPoint(barWidth >> 1) - HIT_OFFSET_X + toFixedPoint(7); //Hero X position belonging to this bar
                		tdst = Math.abs(aimX - hero.position.posX); //Difference X between hero and current bar
                		tsrc = Math.abs(hero.position.posX - targetX); //Difference X distance between hero and previous target

	                    // Because targetX starts at -1, the first bar examined is taken if it is
	                    // normal.
	                    if ((tdst < tsrc) || (targetX < 0)) //Normal bar and closest to hero?
	                    	if (b.tag == 0)
	                    		targetX = aimX; //Set target X pos. for hero

	                    // Bars advance their own movement once per update, not once per tick.
	                    b.step(); //Animate obstacles
	            	}
	            }
                
                // The hero steps at most 500 (about 2 pixels) per tick toward targetX and stops
                // exactly on it.
                if (elapsedTime > nextTickTime)
                	if (targetX > 0)
                	{
                		// Restarts the run loop after a one-shot move has ended, but not over the
                		// kick animation.
                		if ((hero.mode == 0) && (hero.sequence != ACT_SHOOT))
                			setSpriteState(ACT_RUN, -1);

	                	if (hero.position.posX < targetX)
	                	{
	                		hero.position.posX += Math.min(500, targetX - hero.position.posX);
	                		
	                		if (hero.sequence != ACT_LEFT)
	                			setSpriteState(ACT_LEFT, 1);
	                	}
	                	else
		                	if (hero.position.posX > targetX)
		                	{
		                		hero.position.posX -= Math.min(500, hero.position.posX - targetX);
		                		
		                		if (hero.sequence != ACT_RIGHT)
		                			setSpriteState(ACT_RIGHT, 1);
	                		}
                	}

                if (mode == 1)
                	if (playTime >= 0xea60) //Time is up
                	{
                		phase = PHASE_AFTER_MATCH;
                        game.showResult(1, score);
                	}

                if (elapsedTime > nextTickTime)
                {
                	// Each tick, Z speed drops by GRAVITY; a toss starting at 400 peaks after
                	// about 12 ticks and lands, returning to running if no kick came.
                	ball.speedZ -= GRAVITY;
                	ball.posZ += ball.speedZ;

                	if (ball.posZ <= 0)
                	{
                		ball.posZ = 0;
                		
                		if (phase == PHASE_TOSSED)
                		{
                            phase = PHASE_RUNNING;
                            setSpriteState(ACT_RUN, -1);
                		}
                	}
                }

                hero.update(elapsedTime);
                heroTorso.update(elapsedTime);
                heroLegs.update(elapsedTime);
                heroRacket.update(elapsedTime);
                break;

            case PHASE_BALL_FLYING:
	            switch (action)
	            {
	            	case 0:
	            		break;
	            	
	            	case Canvas.FIRE:
	            	case Canvas.KEY_NUM5:
                        // A press arms a 250-unit hit window unless a hit animation is already
                        // playing; the hit fires on any update within that window once the ball is
                        // in reach.
                        if ((hero.sequence != ACT_HIT_LEFT) && (hero.sequence != ACT_HIT_RIGHT))
                            deadline = elapsedTime + 0xfa;
                        break;
	            }
	            
                if (deadline > 0)
                {
	                // Expiry is checked before the reach test inside the same block, so the last
	                // update of the window can still hit.
	                if (elapsedTime >= deadline)
	                	deadline = -1l;

                	if (Math.abs(ballOffsetY) <= 4400) //Ball within reach
                	{
                		deadline = -1l; //Shoot now!
                		ball.targetY = -1600;
                        // The hit sends the ball back up the screen at 1600 with a lift of 300;
                        // which side of the hero the ball is on sets the sign of the sideways
                        // speed.
                        ball.speedZ = 300;
                
                        if (ball.posX < hero.position.posX)
                        {
                            setSpriteState(ACT_HIT_LEFT, 1);
                            // deflection keeps its sign, so a ball struck on the left below its
                            // rest row flies left, and one struck above it flies right.
                            ball.targetX = -deflection * 0x50;
                        }
                        else
                        {
                        	setSpriteState(ACT_HIT_RIGHT, 1);
                            ball.targetX = deflection * 0x50;
                        }
                    }
                }

                if (elapsedTime > nextTickTime)
                {
                	ball.speedZ -= GRAVITY;
                	ball.posX += ball.targetX;
                	ball.posZ += ball.speedZ;
                	
                	// A falling ball inside the reach zone moves at half its Y speed, so it spends
                	// twice as many ticks there.
                	if ((ball.targetY > 0) && (Math.abs(ballOffsetY) <= 4400))
                		ball.posY += (ball.targetY >> 1);
                	else
                		ball.posY += ball.targetY;

                	if (ball.posZ <= 0)
                	{
                		ball.posZ = 0;
                		// Bounce: Z speed is reflected minus 68 but never below 600, so every
                		// bounce keeps at least that lift.
                		ball.speedZ = Math.abs(ball.speedZ) - 68;
                		ball.speedZ = Math.max(ball.speedZ, 600);
                		
                		// Both travel speeds lose 68 toward zero on each bounce; a speed smaller
                		// than 68 changes sign, e.g. 40 becomes -28.
                		if (ball.targetY != 0)
                		{
                			if (ball.targetY > 0)
                				ball.targetY -= 68;
                			else
                				ball.targetY += 68;
                		}
                		
                		if (ball.targetX != 0)
	                	{
                			if (ball.targetX > 0)
	                			ball.targetX -= 68;
	                		else
                				ball.targetX += 68;
	                	}
                	}

                	// Reaching the wall line within the board counts as a returned shot.
                	if ((ball.posY <= WALL_BOTTOM) && (ball.posX >= toFixedPoint(BOARD_LEFT)) && (ball.posX <= toFixedPoint(BOARD_LEFT + BOARD_WIDTH)))
                	{
                		streak++; //Successful shot
                		score += 10;
                		ball.posY = WALL_BOTTOM;
                		// Reflects the Y speed downward, capped at 800: -1600 becomes 800, and
                		// -500 becomes 500.
                		ball.targetY = -Math.max(ball.targetY, -0x320);
                		
                		// Here sideways speed decays only when its size is at least 240.
                		if (Math.abs(ball.targetX) >= 0xf0)
                		{
                			if (ball.targetX > 0)
                				ball.targetX -= 68;
                			else if (ball.targetX < 0)
	                			ball.targetX += 68;
                		}

	                	if (ball.speedZ > 0)
	                		ball.speedZ -= 68;

	                	if (bars != null) //Only obstacle mode has bars
	                	{
		                	//Test for when ball has hit an obstacle
		                	i = 0;
		                    while (i < bars.size())
		                    {
		                    	b = (Scroller)bars.elementAt(i);
		                    	
		                        // Only X is compared, not the bar's Y, so a bar counts as hit
		                        // whenever the ball meets the wall over it.
		                        collided = (ball.posX >= b.posX) && (ball.posX <= b.posX + toFixedPoint(barWidth)); //Ball has hit current obstacle?
		                        
		                        if (collided)
		                        	switch (b.tag)
		                        	{
		                        		case 0: //Normal
		                        			// streak already includes this shot: the third
		                        			// straight return over a normal bar adds 150 on top of
		                        			// the 10 above, with the bonus capped at 500.
		                        			score += Math.min(50 * streak, 0x1f4);
		                        			break;
		                        		
		                        		case 1: //Bonus
		                        			score -= 0xc8;
		                        			break;
		                        	}
	
		                        if (collided)
		                        	b.moveWithSpeed(toUnits(b.posX), -1, 0, 800);
		                        
		                        i++;
		                    }
	                	}
                	}

                	//Did ball leave the field?
                	if ((ball.posX <= 0) || (ball.posX > toFixedPoint(SCREEN_WIDTH)) //Too far left or right?
                			|| ((ball.posY > toFixedPoint(SCREEN_HEIGHT)) && (Math.abs(ballOffsetY) > 4400)) //Below view and out of reach?
                					|| (ball.posY <= 0)) //Above view?
                	{
                		streak = 0; //Failed shot
                        // The ball goes back to its rest row, hidden with negative Z.
                        ball.posZ = -1;
                        ball.speedZ = -1;
                        ball.posY = hero.position.posY - 6144;

                        if (mode != 0)
                        {
                            // Other modes resume running; the return skips the rest of update for
                            // this frame, including sprite updates, bar movement and the tick
                            // rearm.
                            deadline = -1L; //Hero runs again
                            phase = PHASE_RUNNING;
                            setSpriteState(ACT_RUN, -1);
                            
                            return;
                        }
                        else
                        {
                            // Mode 0 ends the match on the first miss.
                            phase = PHASE_AFTER_MATCH;
                            game.showResult(1, score);
                        }
                	}

                	if (mode == 1)
                		if (playTime >= 0xea60) //Time is up, show results
                		{
                			phase = PHASE_AFTER_MATCH;
                			game.showResult(1, score);
                		}

                	//Hero follows the ball
                	if ((hero.sequence == ACT_RUN) || (hero.sequence == ACT_RIGHT) || (hero.sequence == ACT_LEFT))
                	{
                		// Reach points lie 25 pixels each side of the hero; if targetX is more
                		// than 48 pixels (HIT_OFFSET_X plus 16) from either one, the hero walks.
                		reachRight = hero.position.posX + HIT_OFFSET_X - toFixedPoint(7);
                		reachLeft = hero.position.posX - HIT_OFFSET_X + toFixedPoint(7);

                		tdst = Math.abs(targetX - reachRight);
                		tsrc = Math.abs(targetX - reachLeft);

	                    if ((tdst > (HIT_OFFSET_X + 0x1000)) || (tsrc > (HIT_OFFSET_X + 0x1000))) //Hero out of reach?
	                    {
	                    	hero.position.targetX = 0;
	                    	
	                    	// Walks so that the predicted X lands on the nearer reach point: the
	                    	// destination is 25 pixels left or right of targetX.
	                    	if (tdst <= tsrc)
	                    		hero.position.targetX = targetX - HIT_OFFSET_X + toFixedPoint(7);
	                    	else
	                    		hero.position.targetX = targetX + HIT_OFFSET_X - toFixedPoint(7);

	                    	if (hero.position.targetX != 0)
	                    	{
	                    		// Step is clamped to ±500 per tick, the same speed as in the
	                    		// running phase.
	                    		i = Math.max(Math.min(hero.position.targetX - hero.position.posX, 500), -500);
		                        hero.position.posX += i;

		                        if ((i > 0) && (hero.sequence != ACT_LEFT))
		                        	setSpriteState(ACT_LEFT, 1);
	                        	else
		                            if ((i < 0) && (hero.sequence != ACT_RIGHT))
		                            	setSpriteState(ACT_RIGHT, 1);
	                    	}
	                    	else
	                    		if (hero.sequence != ACT_RUN) //Hero doesn't move
		                    		setSpriteState(ACT_RUN, -1);
	                    }
	                    else
	                    	if (hero.sequence != ACT_RUN) //Hero in reach, stop moving
	                    		setSpriteState(ACT_RUN, -1);
                	}
                }

                hero.update(elapsedTime);
                heroTorso.update(elapsedTime);
                heroLegs.update(elapsedTime);
                heroRacket.update(elapsedTime);

                if (mode == 1) //Obstacle animation
                {
                	remaining = 0;
                	
                    // Iterates backwards so that removeElementAt does not skip the next bar.
                    for (i = bars.size() - 1; i >= 0; i--)
                    {
                    	b = (Scroller)bars.elementAt(i);
                        
                    	b.step();

                        // Bars sliding away still count until they are removed, so a new wave
                        // waits for them to finish.
                        if (b.tag != 1) //Still remaining normal obstacles?
                        	remaining++;

                        if (!b.moving && (b.posY <= 0)) //Barrier has moved, remove
                        	bars.removeElementAt(i);
                    }
                    
                    // level is raised before the wave is built, so the next wave uses the higher
                    // count.
                    if (remaining == 0) //All normal obstacles are gone, spawn new ones
                    {
                        level++;
                        spawnObstacles(); //Create a new wave of obstacles
                    }
                }
                
                if (hero.mode == 0) //All animations ended up (looping stopped)
                		setSpriteState(ACT_RUN, -1);
                break;

            case PHASE_AFTER_MATCH: //Score is shown
            	switch (action)
            	{
            		case Canvas.FIRE:
            		case Canvas.KEY_NUM5:
	                	if (game.fromMinigameMenu)
	                		game.screenState = 4;
	                	else
	                		game.screenState = 2;
	                	break;
            	}
                break;
        }

        // Rearms the tick: physics ran at most once above and runs again after 30 more units, so a
        // long frame still gives only one tick.
        if (elapsedTime > nextTickTime)
        {
        	nextTickTime = elapsedTime + 30;
        }
    }

    /**
     * Draws the field, bars, ball, hero, foreground tiles, aim marker, score and timer, then
     * overlays the hint box, countdown light or result panel for the current phase.
     */
    public final void render(Graphics g)
    {
		int atMask, i, rw, rh, w, x, h, ballDistance, range,
		tcX, //Center X of aim marker
		tcY; //Center Y of aim marker
		
		Scroller b; //Current obstacle
		
        drawBackground(g);

        // The clip ends 2 pixels below the wall line, so bars are cut off at the wall.
        g.setClip(0, 0, SCREEN_WIDTH, toUnits(WALL_BOTTOM) + 2);
        
        if (mode == 1)
        	for (i = 0; i < bars.size(); i++)
        	{
        		b = (Scroller)bars.elementAt(i);
        		
	            rw = barWidth >> 1;
	            rh = barHeight >> 1;
	
	            g.setColor(0xFFFFFF);
	            // With Y 0, the bar's top lands on the clip edge at 63 and is hidden; larger Y
	            // lifts the bar into view.
	            g.fillRect(toUnits(b.posX), toUnits(WALL_BOTTOM - b.posY) + 2, barWidth, barHeight);
	            g.setColor(0);
	            g.drawRect(toUnits(b.posX), toUnits(WALL_BOTTOM - b.posY) + 2, barWidth - 1, barHeight - 1);
	             
	            blockSprite.draw(g, toUnits(b.posX) + rw, toUnits(WALL_BOTTOM - b.posY) + 2 + rh, b.tag, 0, Graphics.HCENTER | Graphics.VCENTER);
		    }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
  
        // The ball shows while flying, or during running and toss once it is off the ground.
        if (phase >= PHASE_BALL_FLYING || (phase >= PHASE_RUNNING && ball.posZ > 0)) //Draw ball
        {
            g.setColor(0);
            // Shadow at the ground position first, then the ball raised by its Z.
            g.fillArc(toUnits(ball.posX) - 3, toUnits(ball.posY) - 3, 7, 7, 0, 360);
            g.setColor(0x11C0BE);
            g.fillArc(toUnits(ball.posX) - 3, toUnits(ball.posY) - 3 - toUnits(ball.posZ), 7, 7, 0, 360);
         }

        atMask = (Graphics.BOTTOM | Graphics.HCENTER); //Draw hero
        // All four layers share the hero's position, are anchored at the feet, and are drawn body
        // first and racket last.
        hero.paint(g, toUnits(hero.position.posX), toUnits(hero.position.posY), hero.frame, hero.sequence, atMask);
        heroTorso.paint(g, toUnits(hero.position.posX), toUnits(hero.position.posY), heroTorso.frame, heroTorso.sequence, atMask);
        heroLegs.paint(g, toUnits(hero.position.posX), toUnits(hero.position.posY), heroLegs.frame, heroLegs.sequence, atMask);
        heroRacket.paint(g, toUnits(hero.position.posX), toUnits(hero.position.posY), heroRacket.frame, heroRacket.sequence, atMask);

        //Lower tiles
        ballDistance = (hero.position.posY - 6144) - (ball.posY);

        // rh is half the tile width. The bottom strip shows the tile's left half at the left edge,
        // its right half in each middle slice, and the left half mirrored at the right edge; with
        // a 32-pixel tile, the slices start at 0, 16 to 128, 144 and 160.
        rh = tileImage.getWidth() >> 1;
        
        g.setClip(0, 0, rh, SCREEN_HEIGHT);
        g.drawImage(tileImage, 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
        i = rh;

        while (i < SCREEN_WIDTH - (rh << 1))
        {
        	g.setClip(i, 0, rh, SCREEN_HEIGHT);
        	g.drawImage(tileImage, i - rh, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
            i += rh;
        }

       g.setClip(SCREEN_WIDTH - (rh << 1), 0, rh, SCREEN_HEIGHT);
       g.drawImage(tileImage, SCREEN_WIDTH - (rh << 1) - rh, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
       
       g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
       
       GameCanvas2.drawImageRegion(g, tileImage, 0, 0, rh, tileImage.getHeight(),
    		   	Sprite.TRANS_MIRROR, 
    		   	SCREEN_WIDTH, SCREEN_HEIGHT,
    		   	Graphics.BOTTOM | Graphics.RIGHT);
       // The pedestal is drawn left of centre and mirrored right of centre.
       g.drawImage(pedestal, SCREEN_WIDTH >> 1, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
       GameCanvas2.drawImageRegion(g, pedestal, 0, 0, pedestal.getWidth(), pedestal.getHeight(),
        	Sprite.TRANS_MIRROR,
        	SCREEN_WIDTH >> 1, SCREEN_HEIGHT,
        	Graphics.BOTTOM | Graphics.LEFT);
       
       //Draw marker for taking aim
       range = (hero.position.posY - 6144) - WALL_BOTTOM;
       // Out of reach, the distance from the rest row maps linearly onto 32..87 over the span from
       // the reach edge to the wall. With hero Y 48128 that span is 26368 - 4400, so a distance of
       // 15584 gives 32 + 11184 * 55 / 21968 = 60; in reach, the value is distance * 32 / 4400,
       // from -32 to 32.
       tcX = 32 + (Math.abs(ballDistance) - 4400) * 55 / (range - 4400);
       
       if (ballDistance < 0)
    	   tcX = -tcX;
       
       if (Math.abs(ballDistance) < 4400)
    	   tcX = ballDistance * 32 / 4400;
       
       // The sign also flips when targetX lies right of the hero.
       if (targetX > hero.position.posX)
    	   tcX = -tcX;
       
       // When no ease is running, a jump of over 32 starts a 10-frame ease without moving this
       // frame; each later frame closes 1/tiltTimer of the gap and the last frame snaps to the
       // target, while small changes apply at once.
       if (Math.abs(tilt - tcX) > 32 && tiltTimer <= 0)
    	   tiltTimer = 10;
       else
    	   if (tiltTimer > 0)
    	   {
    		   tilt += (tcX - tilt) / tiltTimer;
    		   tiltTimer--;
    		   
    		   if (tiltTimer <= 0)
    		   {
    			   tiltTimer = -1;
    			   tilt = tcX;
    		   }
    	   }
    	   else
    		   tilt = tcX;
       
       // Marker centre is 87 plus tilt, kept within 8..168, placed half the tile height above the
       // bottom.
       tcX = Math.max(Math.min(87 + tilt, 168), 8);
       tcY = SCREEN_HEIGHT - (tileImage.getHeight() >> 1);
       
       g.setColor(0);
       g.fillArc(tcX - 4, tcY - 4, 9, 9, 0, 360);
       g.setColor(0x11C0BE);
       g.fillArc(tcX - 3, tcY - 3, 7, 7, 0, 360);
       
       g.drawImage(sidePanel, SCREEN_WIDTH, 0, Graphics.TOP | Graphics.RIGHT);
        
       //Display score 
       font.drawText(g, game.formatNumber(score), 172, 6, Graphics.RIGHT | Graphics.VCENTER);

       if (mode == 1) //Display remaining time
       {
    	   // Remaining time of the 60000 round is shown as whole thousands and hundredths, e.g.
    	   // 12345 left shows 12.34, or 12,34 when the language code is de.
    	   w = (int)(0xea60 - playTime);
    	   
           w = Math.max(w, 0);
           x = w / 1000;
           h = ((w % 1000) / 10);
           
           g.drawImage(timerIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
           
           font.drawText(
          g,
          (Integer.toString(x) + (game.settings.languageCode.equals("de") ? "," : ".") + (h < 10 ? "0" : "") + Integer.toString(h)),
		 43, 6,
		 Graphics.HCENTER | Graphics.VCENTER);
       }

       if (phase == PHASE_MENU_HINT) //Show hint message box before the start
       {
    	   drawMessageBox(g);
    	   return;
       }

       //Draw countdown if needed
       if (phase <= PHASE_COUNT3)
       {
    	   // Reached only for phases 1 to 3, since phase 0 has already returned above.
    	   GameCanvas2.drawTrafficLight(g, phase);
    	   return;
       }

       if (phase == PHASE_AFTER_MATCH) //Match is over, show score
    	   game.drawRewardPanel(g, 1, score);
    }
    
    /**
     * The box is centred on (88, 104), the screen centre, with the title from texts[33] and the
     * wrapped hint from texts[96] below it.
     */
    private void drawMessageBox(Graphics g) //Draw hint message box
    {
        int titleHeight, boxX, boxY, boxWidth, boxHeight;
        char[] wrappedText;

        // 158 plus the 18 pixels of padding added below equals the screen width.
        wrappedText = game.smallFont.wrap(game.texts[96], 166 - 8);
        boxWidth = game.smallFont.measureWidth(wrappedText, 0) + 8 + 10; //Get preferred width and height from TextRenderer
        boxHeight = game.smallFont.measureHeight(wrappedText) + game.font.fontHeight + 10 + 8;
        boxX = 88 - (boxWidth >> 1);
        boxY = 104 - (boxHeight >> 1);

        MenuScreen.drawFrame(g, boxX, boxY, boxWidth, boxHeight);
        game.font.drawText(g, game.texts[33], boxX + (boxWidth >> 1), boxY + 2 + (5), Graphics.TOP | Graphics.HCENTER);

        titleHeight = 7 + game.font.fontHeight;
        // >> binds more loosely than -, so the body is centred in the space below the title.
        game.smallFont.drawChars(g, wrappedText, boxX + (boxWidth >> 1), boxY + titleHeight + (boxHeight - titleHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Builds the static field, pegs included, once into an image and reuses it every frame after
     * that; it needs pegs filled by createPegs first.
     */
    private void drawBackground(Graphics g)
    {
        if (background == null)
        {
        	int y, pegX, pegIndex;
        	
        	Image backbuf;
            Graphics backg;

            backbuf = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
            backg = backbuf.getGraphics();

            backg.setColor(0x88C15A);
            backg.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

            backg.setColor(0xE43E16);
            backg.fillRect(BOARD_LEFT, 60, BOARD_WIDTH, 134);

            backg.setColor(0xEEEEEE);

            backg.drawRect(16, 60, 144, 112);
            backg.drawRect(17, 60, 144, 111);

            backg.drawRect(39, 60, 98, 112);
            backg.drawRect(40, 60, 98, 111);
            backg.drawRect(39, 60, 98, 56);
            backg.drawRect(40, 60, 98, 55);

            backg.drawLine(87, 60, 87, 116);
            backg.drawLine(88, 60, 88, 116);

            backg.setColor(0xA34E53);
            backg.fillRect(BOARD_LEFT, BOARD_TOP, BOARD_WIDTH, 51);

            //Pegs
            for (pegIndex = 0; pegIndex < pegs.size(); pegIndex++)
            {
              // Pegs hold plain pixel coordinates, unlike the fixed-point ball and hero.
              pegX = ((Scroller)pegs.elementAt(pegIndex)).posX; //X pos. of peg
              y = ((Scroller)pegs.elementAt(pegIndex)).posY; //Y pos. of peg

              backg.setColor(0xA65553);
              // Two offset rectangles, 13 pixels wide and pegSpacing - 1 tall, form each peg.
              backg.fillRect(pegX + 1, y, 12, pegSpacing - 1);
              backg.setColor(0x924148);
              backg.fillRect(pegX, y + 1, 13, pegSpacing - 2);
           }

        	// Image.createImage(Image) gives an immutable copy of the buffer.
        	background = Image.createImage(backbuf);
        }
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    ///Creates the pegs drawn on the background
    private void createPegs()
    {
    	// Lays out 6 rows, 8 pixels apart starting at Y 10, of 1 to 3 pegs each. Each row splits
    	// the 166-pixel board into equal cells and puts one 13-pixel peg at a random offset of 0
    	// to w - 15 inside its cell; with 3 pegs w is 55, so offsets run from 0 to 40.
    	pegs = new Vector();
    	pegSpacing = 8;
    	int row, y, pegInRow, w, rowCount;

    	for (row = 0; row < 6; row++)
    	{
	          y = BOARD_TOP + pegSpacing * row; //Y pos. of the pegs
	          rowCount = (Math.abs(random.nextInt()) % 3) + 1; //Amount to create on this row
	          
	          for (pegInRow = 0; pegInRow < rowCount; pegInRow++)
	          {
	        	  //Width per peg
	              w = (BOARD_WIDTH) / rowCount;
	              
	              pegs.addElement(new Scroller(BOARD_LEFT + (pegInRow * w) + (Math.abs(random.nextInt()) % (w - 14)), y));
	          }
	    	}
    	}
}
