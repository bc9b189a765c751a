/*
 * Runs a side-scrolling 100 m hurdle sprint as a state machine. update() moves a `state` value
 * inherited from SportEvent through walk-in, on-your-marks, set, race, cheer, result and retry or
 * next-round screens, and render() draws the matching frame. Six runners live in the runnerState
 * table as fixed-point slots with 10 fraction bits. Runner 5 is the player, also reached through
 * playerState, who gains speed by pressing an action key near each hurdle; the other five get
 * random speed boosts at each hurdle. Race time is the clock minus time spent paused, and pausing
 * by key or by onHide saves the state that the pause menu later restores.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final public class Sprint100mScreen extends SportEvent 
{
	// Fixed point precision
	private static final int FP_BITS = 10;

	// Slots of a runner's data
	private static final int RUNNER_ANIM = 0;
	/**
	 * RUNNER_FRAME, RUNNER_SPEED and RUNNER_DISTANCE hold values shifted by FP_BITS, so 1024 is
	 * one frame or one pixel; RUNNER_TIME holds the scaled race time from toRaceTime and is 0
	 * until the runner finishes.
	 */
	private static final int RUNNER_FRAME = 1;
	private static final int RUNNER_SPEED = 2;
	private static final int RUNNER_DISTANCE = 3;
	private static final int RUNNER_TIME = 4;
	private static final int RUNNER_COUNTRY = 5;

	// Runner animations (row of the runners table)
	public static final int RUNNER_STATE_IDLE = 0;
	private static final int RUNNER_STATE_CHEER = 1;
	private static final int RUNNER_STATE_WALK = 2;
	private static final int RUNNER_STATE_SET = 3;
	private static final int RUNNER_STATE_SLOWDOWN = 4;
	private static final int RUNNER_STATE_SPRINT = 5;
	
	// Hurdle states
	private static final int HURDLE_MISSED = 0;
	/**
	 * The hurdle values double as hurdleMarker frame numbers in drawTrack: MISSED, CLEARED and
	 * PENDING are used as frames directly, while OK has the language index added.
	 */
	private static final int HURDLE_CLEARED = 1;
	private static final int HURDLE_PENDING = 2;
	public static final int HURDLE_HIT = 4;
	public static final int HURDLE_FALL = 5;
	public static final int HURDLE_OK = 11;
	  	
	// Positions
	private static final int POSITION_LEFT = 40;
	private static final int POSITION_TOP = 128;
	public static final int RUNNER_OFFSET_Y = 18;
	public static final int RUNNER_OFFSET_X = -8;
	/**
	 * Each hurdle owns a span of seven track tiles, so the finish line sits on tile 70 and
	 * hurdleState is sized by this count.
	 */
	public static final int HURDLE_COUNT = 10;
	
	// Start line, distance
	private static final int START_POS = -23552;
	/**
	 * Pixel offset of the jump point inside a hurdle's span: the player's timing gap, the AI
	 * crossing test and the on-screen marker position are all measured from hurdle * hurdleWidth +
	 * 33.
	 */
	private static final int BASE_DISTANCE = 33;

	// Keys
	public static final int KEY_PAUSE = 0x400000; // Pause

	// Cooldown timer used by the states
	private static final int TIMER_SLOT = 0;

	// States
	public static final int STATE_STARTUP = 0;
	public static final int STATE_INIT = 1;
	public static final int STATE_EXIT = 2;
	public static final int STATE_INTRO = 3;
	public static final int STATE_READY = 4; // "All runners to starting position"
	public static final int STATE_ALIGNED = 5; // Waiting on the action key
	public static final int STATE_ON_YOUR_MARKS = 6;
	public static final int STATE_SET = 7;
	public static final int STATE_BEFORE_START = 8; 
	public static final int STATE_RACE = 9; // Race
	public static final int STATE_CHEER = 10; // Top three cheer
	public static final int STATE_FALSE_START = 11; // Key pressed before the start
	public static final int STATE_CHOICE_RETRY = 80; // Retry: yes, no
	public static final int STATE_NEXT_ROUND = 90; // Next round
	public static final int STATE_WIN_GAME = 100;
	
	public static final int STATE_RESULT = 70;
	public static final int STATE_PAUSE = 200;

    /**
     * While paused, every key goes through the pause menu's filter; otherwise code 512 is reported
     * as 65536 and all other codes pass unchanged.
     */
    public final int filterKey(int button) 
    {
 	   if (state == STATE_PAUSE) 
 	   {
 		   return GameMenu.getInstance().filterKey(button);
 	   }
 	   
 	   if (button == 512) 
 		   button = 65536;

 	   return button;
    }

    /**
     * Only a press of KEY_PAUSE acts here; gameplay input is read by polling key states in
     * update().
     */
    public final void onKey(int key, boolean pressed) 
    {
    	if (pressed && key == KEY_PAUSE)
    	{
    		// Pausing is refused until the intro is over and while a pause is active or queued as
    		// nextState, so savedState can never itself be STATE_PAUSE. onHide repeats this save
    		// sequence, and both must store the four saved values the pause branch of update()
    		// restores.
    		if (state != STATE_PAUSE 
    			&& state > STATE_INTRO 
    			&& nextState != STATE_PAUSE)
    		{
    			// Notify sounds
    			SoundManager.pauseTimers();
    			
    			// Save current state
				savedState = state;
				savedNextState = nextState;
				savedFirstFrame = firstFrame;
				pauseEnter = Platform.currentTime();
				
				// Switch to pause state
				setState(STATE_PAUSE);

    			SoundManager.setPaused(true);
    		}
    	}
    }
    
    /**
     * Sprites must exist before resetRace, because placeRunners reads the walk sprite's width and
     * frame count to spread the runners.
     */
    private void initGame() 
    {
    	createSprites();
		initTexts(); 
    	resetRace();
	}

	/**
	 * Puts the camera a fixed, screen-scaled 33 pixels left of the track origin, sends every
	 * runner walking in from behind it, marks all hurdles pending and picks the AI boost odds from
	 * the championship round. It also zeroes falseStarts, so a caller that must keep the count
	 * saves and restores it around the call, as the false-start branch of update() does.
	 */
	private void resetRace() 
    {
		// Start the camera a random distance behind the start
    	cameraX = -(Platform.scaleX(33) << FP_BITS);
    	
    	// Random guys
    	placeRunners();
    	
    	// Reset hurdles
    	for (int h = 0; h < HURDLE_COUNT; h++)
    	{
    		hurdleState[h] = HURDLE_PENDING;
    	}
    	
		// Get player from corresponding guy
		playerState = runnerState[5];
		
		// A championship with no round yet (-1) starts at round 0 here, so the odds below begin
		// from the first round.
		if (isChampionship() && getRound() == -1)
		{
			setRound(0);
		}
		
		// Update the chances for being boosted
		if (getRound() == 0 || !isChampionship())
		{
			// Outside a championship this first branch is always taken, so single races use 20/50;
			// championship rounds 1 and 2 raise the odds to 30/75 and 45/99. The odds are compared
			// with a roll of 1..100 using a strict less-than, so 20 means a 19 percent chance.
			aiBigBoostChance = 20;
			aiSmallBoostChance = 50;
		}
		else if (getRound() == 1 || !isChampionship())
		{
			aiBigBoostChance = 30;
			aiSmallBoostChance = 75;
		}
		else if (getRound() == 2 || !isChampionship())
		{
			aiBigBoostChance = 45;
			aiSmallBoostChance = 99;
		}

		// The start panel stays up until the race timer set on race entry runs out, when drawTrack
		// hides it.
		showStartPanel = true;
		
		spinningCounter = -1;
		spinnerFrame = -1;
		// A zero start time makes drawTimer show 0 until the race begins.
		raceStartTime = 0L;
    	pauseElapsed = 0L;
    	pauseEnter = 0L;
    	falseStarts = 0;
    }
    
	/**
	 * Fixed-point frame counter for the outtroImg2 loop shown during the race; drawTrack wraps it
	 * to 0 once it passes 2048, so frames 0 to 2 are shown.
	 */
	private int spinningCounter = -1;
	/**
	 * Fixed-point frame for spinnerImg; drawTrack advances it during the race and stops drawing
	 * once it reaches frame 4, so it plays through once per race.
	 */
	private int spinnerFrame = -1;
	  
	/**
	 * Clock reading at race entry; elapsed race time is currentTime - pauseElapsed -
	 * raceStartTime. Example: a start at 1000 and a pause from 5000 to 8000 make pauseElapsed
	 * 3000, so at 9000 the elapsed time is 5000.
	 */
	private long raceStartTime;
	private long pauseElapsed;
	/**
	 * Clock reading when the pause began; drawTimer freezes the shown time at this moment while
	 * paused mid-sprint.
	 */
	private long pauseEnter;
	/**
	 * Fixed-point track x of the left screen edge; a runner's screen x is (distance - cameraX) >>
	 * FP_BITS plus half its lane offset.
	 */
	private int cameraX;
	/**
	 * Running y cursor for render(): each draw step paints at drawY and adds its own height, so
	 * the call order sky, timer, track, progress bar fixes the layout.
	 */
	private int drawY;

	/**
	 * One row per runner, indexed by the RUNNER_* slot constants; row 0 runs in the top lane and
	 * row 5, the player, in the bottom lane.
	 */
	private int[][] runnerState = new int[6][6];
	/**
	 * This is the same array object as runnerState[5], so writes through either name change the
	 * player.
	 */
	private int[] playerState;
	/**
	 * Runner indices in finishing order, appended at numFinished when a runner's time is first
	 * recorded; the first three entries choose who cheers and who stops further right.
	 */
	private int[] finishOrder = new int[6];
	private int numFinished;
	/**
	 * Result of the player's jump at each hurdle, one of the HURDLE_* values; AI runners have no
	 * entries here.
	 */
	private int[] hurdleState = new int[HURDLE_COUNT];

	/**
	 * Indexed by animation row (the RUNNER_ANIM value) and look; createSprites fills only column
	 * 0.
	 */
	private AnimatedSprite[][] runners = new AnimatedSprite[6][1];

	private AnimatedSprite tracksImg;

	private AnimatedSprite medalImg;

	private AnimatedSprite hurdleMarker;

	private AnimatedSprite shadowImg;

	private AnimatedSprite timeImg;

	private AnimatedSprite startBlockImg;

	private AnimatedSprite startMarkerImg;

	private AnimatedSprite progressBar;

	private AnimatedSprite resultsHeader;

	private AnimatedSprite runningBgAnim;

	private AnimatedSprite backgroundAnim;

	private AnimatedSprite distanceLaneAnim;

	private AnimatedSprite promptPlate;

	private AnimatedSprite frameImg;

	private AnimatedSprite spinnerImg;

	private AnimatedSprite outtroImg2;

	private AnimatedSprite timerFrame;

	private AnimatedSprite failedHeader;

	private AnimatedSprite gameWonHeader;

	private AnimatedSprite passedHeader;
	
/**
 * Scratch arrays that drawResults rebuilds and sorts on every call before passing them to
 * drawRankingTable.
 */
public int[] finishTimes = new int[6];
public int[] runnerCountries = new int[6];
public  int[] lanes = new int[6];
/**
 * Snapshot taken when pausing and written back into state, nextState and firstFrame when the pause
 * menu resumes.
 */
private int savedState;
private int savedNextState;
private boolean savedFirstFrame;
/**
 * Round captured when the intro ends and on each entry to STATE_READY, so the results table keeps
 * the round just raced even after STATE_RESULT advances the stored round.
 */
private int round;


	/**
	 * Every runner starts off-screen left: its distance is cameraX minus one walk-sprite width,
	 * minus 20 pixels, minus a random part of another width. Example with a 40-pixel sprite:
	 * spread is 40960, so distances fall between cameraX - 102399 and cameraX - 61440, 60 to 100
	 * pixels behind the camera.
	 */
	private void placeRunners() 
    {
		int spread = runners[RUNNER_STATE_WALK][0].getWidth() << FP_BITS;
		int frameCount = runners[RUNNER_STATE_WALK][0].frameCount;
    	for (int r = 0; r < 6; r++)
    	{
    		runnerState[r][RUNNER_TIME] = 0;
    		runnerState[r][RUNNER_ANIM] = RUNNER_STATE_WALK;
    		// A random starting phase in [0, frameCount) frames keeps the walkers from stepping in
    		// unison.
    		runnerState[r][RUNNER_FRAME] = Math.abs(Platform.random.nextInt() % (frameCount << FP_BITS));
    		runnerState[r][RUNNER_SPEED] = 51200;
    		runnerState[r][RUNNER_DISTANCE] = cameraX - spread - 20480 - Math.abs(Platform.random.nextInt() % spread);
    		
    		// The player keeps the chosen country, the others get a random one
    		if (r == 5)
    		{
    			runnerState[r][RUNNER_COUNTRY] = getPlayerCountry();
    		}
    		else
    		{
    			// Random country index 0..31 for the AI runners.
    			runnerState[r][RUNNER_COUNTRY] = Math.abs(Platform.random.nextInt() % 32);
    		}
    	}
	}

	/**
	 * Loads each sprite and sets its anchor; the timer frame, its inner frame, the spinner, the
	 * prompt plate and the race banner are placed relative to one another, so they must be created
	 * in this order.
	 */
	private void createSprites() 
    {
    	for (int i = 0; i < 1; i++)
    	{
    		runners[RUNNER_STATE_IDLE][i] = new AnimatedSprite(-2146697101);
    		runners[RUNNER_STATE_IDLE][i].setOffset(18, 41);
    		runners[RUNNER_STATE_CHEER][i] = new AnimatedSprite(-2146697117);
    		runners[RUNNER_STATE_CHEER][i].setOffset(20, 70);
    		runners[RUNNER_STATE_WALK][i] = new AnimatedSprite(-2146697097);
    		runners[RUNNER_STATE_WALK][i].setOffset(19, 58);
    		runners[RUNNER_STATE_SET][i] = new AnimatedSprite(-2146697105);
    		runners[RUNNER_STATE_SET][i].setOffset(9, 57);
    		runners[RUNNER_STATE_SPRINT][i] = new AnimatedSprite(-2146697113);
    		runners[RUNNER_STATE_SPRINT][i].setOffset(24, 56);
    		runners[RUNNER_STATE_SLOWDOWN][i] = new AnimatedSprite(-2146697109);
    		runners[RUNNER_STATE_SLOWDOWN][i].setOffset(21, 45);
    	}
    	
		shadowImg = new AnimatedSprite(-2146697120);
		shadowImg.setOffset(shadowImg.getWidth() / 2,  shadowImg.getHeight() / 2);

		startBlockImg = new AnimatedSprite(-2146697124);
    	startBlockImg.setOffset(43, startBlockImg.getHeight() * 65 / 100);

    	startMarkerImg = new AnimatedSprite(-2146697118);
    	startMarkerImg.setOffset(SportEvent.anchorX, 2);
    	startMarkerImg.setOffset(-startMarkerImg.getWidth() * 2, startMarkerImg.getHeight() / 2);

    	tracksImg = new AnimatedSprite(-2146697131);

		distanceLaneAnim = new AnimatedSprite(-2146697127);
    	distanceLaneAnim.setOffset(distanceLaneAnim.getWidth()/2, distanceLaneAnim.getHeight());
		
    	runningBgAnim = new AnimatedSprite(-2146697136);

    	hurdleMarker = new AnimatedSprite(-2146697138);
    	hurdleMarker.setOffset(hurdleMarker.getWidth() / 2, hurdleMarker.getHeight() / 2);
    	
		timerFrame = new AnimatedSprite(-2146697122);
		// drawTrack restores these two positions when the start panel closes, undoing the slide
		// applied in STATE_BEFORE_START, so a change here must also be made there.
		timerFrame.setPosition(Platform.getWidth() - timerFrame.getWidth() - Platform.scaleX(5), Platform.scaleY(20));

		frameImg = new AnimatedSprite(-2146697121);
		frameImg.setPosition(timerFrame.getAbsoluteX() + timerFrame.getWidth() - frameImg.getWidth(), timerFrame.getAbsoluteY() + timerFrame.getHeight() - frameImg.getHeight());

		spinnerImg = new AnimatedSprite(-2146697119);
		spinnerImg.setPosition(frameImg.getAbsoluteX() - spinnerImg.getWidth()/2, frameImg.getAbsoluteY() + Platform.scaleY(5));

		promptPlate = new AnimatedSprite(-2146697126);
		promptPlate.setPosition(timerFrame.getAbsoluteX() - promptPlate.getWidth(), timerFrame.getAbsoluteY() + timerFrame.getHeight()/2);

		outtroImg2 = new AnimatedSprite(-2146697125);
		outtroImg2.setPosition(timerFrame.getAbsoluteX() - outtroImg2.getWidth(), promptPlate.getAbsoluteY());

		failedHeader = new AnimatedSprite(-2146697129);
		gameWonHeader = new AnimatedSprite(-2146697130);
		passedHeader = new AnimatedSprite(-2146697128);

		timeImg = new AnimatedSprite(-2146697135);

		progressBar = new AnimatedSprite(-2146697123);

		resultsHeader = new AnimatedSprite(-2146697134);

		backgroundAnim = new AnimatedSprite(-2146697132);
    	medalImg = new AnimatedSprite(-2146697137);
	}

	/**
	 * Current retry selection, true meaning retry; it is set to true on entering
	 * STATE_CHOICE_RETRY.
	 */
	private boolean retryChoice;
	/**
	 * Whether the player finished in the top three of the last race; it picks the header on the
	 * retry screen and decides round advancement.
	 */
	private boolean playerPlaced = false;
	private boolean showNewRecord;
	/**
	 * Percent thresholds for AI boosts at each hurdle crossing, set per round in resetRace.
	 */
	private int aiBigBoostChance;
	private int aiSmallBoostChance;
	private boolean showStartPanel = false;
	/**
	 * Fixed-point x of the scrolling false-start text; it starts at the right screen edge and
	 * moves left 200 pixels per 1024 frame-delta units.
	 */
	private int falseStartTextX;
	/**
	 * False starts in the current attempt; resetRace clears it, so the false-start branch of
	 * update() keeps it across its own reset.
	 */
	private int falseStarts = 0;
	
	// Logic loop
	private boolean skipUpdate;
	/**
	 * Key bits polled once at the start of each update, so every state and updateRaceProgress see
	 * the same actionPressed in a tick.
	 */
	private int keyPressed;
	private boolean actionPressed;
	/**
	 * Runs one logic tick: polls keys, calls syncRoundResult and applyNextState, dispatches
	 * pointer events, then runs the case of the current state. Cases that need setup do it while
	 * firstFrame is set, then poll a timer, a key or a movement routine before choosing the next
	 * state with setState. After the switch, runners on the cheer, result and retry screens keep
	 * animating in place.
	 */
	public final void update()
	{        
		// Skip the frame right after leaving the pause
		if (skipUpdate)
		{
			// Set only when the pause menu resumes, so the restored state first runs on the
			// following tick with fresh key states.
			skipUpdate = false;
			return;
		}

		keyPressed = Platform.getKeyStates();
		
		// Any of the action keys
		actionPressed = (keyPressed & 0x210200) != 0;
		
		// Not called in STATE_STARTUP or STATE_INIT, when initGame has not yet created medalImg.
		if (state > STATE_INIT)
		{
			syncRoundResult(playerPlaced, medalImg.frame);
		}
		
		// Handle input devices
        applyNextState(); 
                
        // Handle touch and mouse
        EventDispatcher.dispatchPointer();
        
		// Main game control flow
		switch (state)
		{
		case STATE_STARTUP:
		{
			if (isReady())
			{
				setState(STATE_INIT);
			}
			
			break;
		}

		case STATE_INIT:
		{
			initGame();
			setState(STATE_INTRO);
			break;
		}
		
		case STATE_EXIT:
		{
			exitGame();
			break;
		}
		
		case STATE_INTRO:
		{
            if (firstFrame)
			{
				setupIntro();
				
				SoundManager.setSoftKeys(1, 0);
				EventDispatcher.register("100M_INIT_SHOW_ANIMATION" , new HitZone[]{
						 SoundManager.leftSoftKey,
						 SoundManager.rightSoftKey
				});

				EventDispatcher.focus("100M_INIT_SHOW_ANIMATION");
				break;
			}
			
			if (isIntroDone())
			{
				// The intro leads to the results screen first; with no recorded player time that
				// screen only waits for the action key and then starts the walk-in.
				setState(STATE_RESULT);
				round = getRound();
			}
			break;
		}

		case STATE_READY:
		{
			if (firstFrame)
			{
				round = getRound();
				SoundManager.setSoftKeys(1, 0);
				setupIntro();
				
				HitZone h = HitZone.create(80, 265, 20, 25, 200);
				h.setAction(10, -1);

				EventDispatcher.register("100M_ATHLETES_COMING", new HitZone[]{
						 SoundManager.leftSoftKey,
						 SoundManager.rightSoftKey,
						 h
				});
				EventDispatcher.focus("100M_ATHLETES_COMING");
			}
			
			// Runners walk to the start line, a key press puts them there at once
			if (advanceRunners(actionPressed))
			{
				// advanceRunners returns true only when all six stand at START_POS; holding an
				// action key snaps them there in one tick.
				setState(STATE_ALIGNED);
			}
			
			break;
		}

		case STATE_ALIGNED:
		{
			// Just wait on an action button to be pressed
			if (actionPressed == true)
			{
				setState(STATE_ON_YOUR_MARKS);
			}
			break;
		}

		case STATE_ON_YOUR_MARKS:
		{
			if (firstFrame)
			{
				// runners.length is the 6 animation rows, which matches the 6 runner rows, so
				// every runner is set.
				for (int r = 0; r < runners.length; r++)
				{
					runnerState[r][RUNNER_ANIM] = RUNNER_STATE_SET;
					runnerState[r][RUNNER_FRAME] = 0;
				}

				// TIMER_SLOT paces the start with 2000 for on-your-marks and 1000 for set; the
				// race, cheer and record banner reuse the same slot later, so only one of these
				// timings runs at a time.
				SoundManager.startTimer(TIMER_SLOT, 2000L);
			}
			
			if (SoundManager.isTimerDone(TIMER_SLOT))
			{
				setState(STATE_SET);
			}

			break;
		}
		
		case STATE_SET:
		{
			if (firstFrame)
			{
				for (int r = 0; r < runners.length; r++)
				{
					// Frame 1 of the set animation follows the frame 0 held during on-your-marks.
					runnerState[r][RUNNER_FRAME] = 1 << FP_BITS;
					runnerState[r][RUNNER_ANIM] = RUNNER_STATE_SET;
				}

				SoundManager.startTimer(TIMER_SLOT, 1000L);
			}
			
			if (SoundManager.isTimerDone(TIMER_SLOT))
			{
				setState(STATE_BEFORE_START);
			}

			// Started too early
			if (actionPressed == true)
			{
				// An action press here or during STATE_BEFORE_START leads to STATE_FALSE_START,
				// which runs the race code over only the first hurdle span.
				setState(STATE_FALSE_START);
			}

			break;
		}

		case STATE_BEFORE_START:
		{
			// Slide the timer frame down
			if (timerFrame.getAbsoluteY() >= Platform.scaleY(20) + timerFrame.getHeight()/2)
			{
				setState(STATE_RACE);
			}
			else
			{
				// The frame moves down 1 pixel per tick until it has dropped half its height;
				// drawTrack clips to that lower half, so the frame slides into view.
				timerFrame.setPosition(timerFrame.getAbsoluteX(), timerFrame.getAbsoluteY() + 1);
				frameImg.setPosition(frameImg.getAbsoluteX(), frameImg.getAbsoluteY() + 1);
			}
			
			// Started too early
			if (actionPressed == true)
			{
				setState(STATE_FALSE_START);
			}

			break;
		}

		case STATE_RACE:
		case STATE_FALSE_START:
		{
			// Both zones are rebuilt and registered on every race tick; drawTrack moves zone 201
			// onto the next hurdle marker and zone 202 onto the one after it.
			HitZone run = HitZone.create(-1, -1, 1, 1, 201);
			HitZone next = HitZone.create(-1, -1, 1, 1, 202);
			run.setAction(10, -1);
			EventDispatcher.register("100M_RUN", new HitZone[]{
					SoundManager.leftSoftKey,
					SoundManager.rightSoftKey,
					next,
					run
			});
			EventDispatcher.focus("100M_RUN");
			
			if (firstFrame)
			{
				for (int r = 0; r < 6; r++)
				{
					runnerState[r][RUNNER_ANIM] = RUNNER_STATE_SPRINT;
					runnerState[r][RUNNER_TIME] = 0;
					runnerState[r][RUNNER_FRAME] = 0;
					// 159744 is 156 << FP_BITS, the same floor updateRaceProgress clamps to, so
					// runners start at minimum race speed; AI runners add a random 0 to 23 whole
					// units.
					runnerState[r][RUNNER_SPEED] = 159744;

					// Randomize the start speed
					if (r != 5)
						runnerState[r][RUNNER_SPEED] += Math.abs(Platform.random.nextInt()) % 24 << FP_BITS;
				}

				// numFinished is reset here at race start, not in resetRace.
				numFinished = 0;
				raceStartTime = Platform.currentTime();
				pauseElapsed = 0L;
				falseStartTextX = Platform.getWidth() << FP_BITS;
				
				SoundManager.startTimer(TIMER_SLOT, 2000L);
			}
			
			if (state == STATE_FALSE_START)
			{
				falseStartTextX -= 204800 * Platform.getFrameDelta() >> FP_BITS;
				
				if (updateRaceProgress())
				{
					// Once every runner has stopped after the short false-start run, the count
					// rises: the first false start restarts the walk-in, and the second
					// (falseStarts 2) ends the attempt as unplaced and offers a retry.
					falseStarts++;
					if (falseStarts > 1)
					{
						playerPlaced = false;
						setRound(-1);
						setState(STATE_CHOICE_RETRY);
						break;
					}
					
					int savedCounter = falseStarts;
					resetRace();
					falseStarts = savedCounter; 
					setState(STATE_READY);
				}
				break;
			}
			
			if (updateRaceProgress())
				setState(STATE_CHEER);
			break;
		}

		case STATE_CHEER:
		{
			if (firstFrame)
			{
				// finishOrder[0..2] hold the first three finishers, recorded by updateRaceProgress
				// before it reported that all runners had stopped.
				for (int i = 0; i < 3; i++)
				{
					// Top three cheer
					runnerState[finishOrder[i]][RUNNER_ANIM] = RUNNER_STATE_CHEER;
					runnerState[finishOrder[i]][RUNNER_FRAME] = 0;
				}
				
				SoundManager.startTimer(TIMER_SLOT, 1500L);
			}
			
			// Continue showing results
			if (SoundManager.isTimerDone(TIMER_SLOT))
			{
				setState(STATE_RESULT);
			}
			break;
		}
		case STATE_RESULT:
		{
			// Setup runs only after a real race; coming from the intro the player's time is 0 and
			// the whole block is skipped.
			if (firstFrame && playerState[RUNNER_TIME] > 0)
			{
				int playerPos = -1;
				// The scan does not stop at a match; if the player is not found, playerPos stays
				// -1, which is below 3 and counts as placed.
				for (int checks = 0; checks < finishOrder.length; checks++)
					if (finishOrder[checks] == 5) // Player
					{
						playerPos = checks;
					}
				
				playerPlaced = playerPos < 3;
				
				// Placing in round 2, the third, ends the championship: the round goes back to -1
				// and the medal frame becomes the finishing place 0..2; otherwise the round
				// advances. An unplaced or non-championship result also sets -1.
				if (playerPlaced && isChampionship())
				{
					if (getRound() + 1 > 2)
					{
						setRound(-1);
						medalImg.setFrame(playerPos);
					}
					else
					{
						setRound(getRound() + 1);
					}
				}
				else setRound(-1);
				
				// Saving comes after the round update, so the stored round is the one for the next
				// race.
				saveProgress();
				
				// A new record shows the banner for a 2500 timer span; the else-if below clears
				// the flag once the timer ends.
				if (isNewRecord(runnerState[5][RUNNER_TIME]))
				{
					showNewRecord = true;
					SoundManager.startTimer(TIMER_SLOT, 2500L);
				}
				else
				{
					showNewRecord = false;
				}
			}
			else
			if (showNewRecord && SoundManager.isTimerDone(TIMER_SLOT))
			{
				showNewRecord = false;
			}
			
			if (actionPressed == true)
			{
				// No race time means this screen came from the intro, so the action key starts the
				// walk-in.
				if (playerState[RUNNER_TIME] <= 0) 
				{
					setState(STATE_READY);
					break;
				}
				
				// A placed championship run goes to the win screen when the round was reset to -1
				// above and to the next round otherwise; all other results go to the retry choice.
				if (playerPlaced && isChampionship())
				{
					if (getRound() == -1) // Won the game
					{
						setState(STATE_WIN_GAME);
						break;
					}
					setState(STATE_NEXT_ROUND);
					break;
				}
				
				setState(STATE_CHOICE_RETRY);
			}
			break;
		}
		case STATE_CHOICE_RETRY:
		{
			if (firstFrame)
			{
				retryChoice = true;
			}
			
			GameMenu.getInstance().leftZone.setBounds(60, 210, 50, 25);
			GameMenu.getInstance().rightZone.setBounds(130, 210, 50, 25);
			
			HitZone tryAgain[] = new HitZone[4];			

			tryAgain[0] = SoundManager.leftSoftKey;
			tryAgain[1] = SoundManager.rightSoftKey;
			tryAgain[2] = GameMenu.getInstance().rightZone;
			tryAgain[3] = GameMenu.getInstance().leftZone;
			
			EventDispatcher.register("100M_TRY_AGAIN", tryAgain);
			
			EventDispatcher.focus("100M_TRY_AGAIN");
			
			if (actionPressed == true)
			{
				if (retryChoice == true)
				{
					// Retrying resets the whole race, including the false-start count.
					resetRace();
					setState(STATE_READY);
					break;
				}
				setState(STATE_EXIT);
				break;
			}
			
			// Left or right toggles the choice
			if ((keyPressed & 0x104) != 0 || (keyPressed & 0x408) != 0) 
			{
				retryChoice = !retryChoice;				
			}
			break;
		}
		case STATE_NEXT_ROUND:
		{
			if (actionPressed == true)
			{
				resetRace();
				setState(STATE_READY);
			}
			break;
		}
		
		case STATE_WIN_GAME:
		{
			if (actionPressed == true)
			{
				setState(STATE_EXIT);
			}
			break;
		}
		case STATE_PAUSE:
		{
			if (firstFrame)
			{
				showPauseMenu();
			}
			
			// A positive result resumes and a negative one quits; zero keeps the menu open.
			int pauseChoice = pollPauseMenu();
			if (pauseChoice > 0)
			{
				SoundManager.resumeTimers();
				skipUpdate = true;
				
				// Return to last state
				state = savedState;
				// State, nextState and firstFrame are written directly rather than through
				// setState, so the restored state continues exactly where it stopped.
				nextState = savedNextState;
				firstFrame = savedFirstFrame;
				
				// Adding the paused span keeps the race clock from counting the pause; see
				// raceStartTime.
				pauseElapsed += Platform.currentTime() - pauseEnter;

				SoundManager.setPaused(false);
				break;
			}
			
			if (pauseChoice < 0)
			{
				SoundManager.resumeTimers();
				setState(STATE_EXIT);
			}
			break;
		}
		default:
			break;
		}
		
		if (state == STATE_CHEER 
		|| state == STATE_RESULT 
		|| state == STATE_CHOICE_RETRY)
		{
			for (int i = 0; i < 6; i++)
			{
				// Runners that no longer move animate by time instead of distance, advancing one
				// frame per 400 frame-delta units.
				advanceRunnerFrame(i, Platform.getFrameDelta() << FP_BITS, 400);
			}
		}

		SoundManager.tickResume();
	}

	/**
	 * Walk-in step for STATE_READY: each runner moves by speed times frame delta and animates at a
	 * quarter of the distance moved; it is snapped to START_POS with frame 5 once it reaches the
	 * line or when atOnce is set. Returns true when no runner is short of the line. Example: speed
	 * 51200 and delta 20 move a runner 1000, from -40960 to -39960, still walking.
	 */
	private boolean advanceRunners(boolean atOnce) 
    {
		boolean resting = true;
		for (int r = 0; r < 6; r++)
		{
			int forward = runnerState[r][RUNNER_SPEED] * Platform.getFrameDelta() >> FP_BITS;
			runnerState[r][RUNNER_DISTANCE] += forward;
			if (runnerState[r][RUNNER_DISTANCE] < START_POS && !atOnce)
			{
				advanceRunnerFrame(r, forward, 4);
				resting = false;
			}
			else
			{
				// Overshoot is dropped so all six stand exactly on START_POS, which drawTrack
				// tests to show the player's start marker.
				runnerState[r][RUNNER_DISTANCE] = START_POS;
				runnerState[r][RUNNER_FRAME] = 5 << FP_BITS;
			}
		}
		
		return resting;
	}

	/**
	 * Adds forward / divider to the fixed-point frame and wraps it by the current animation's
	 * frame count with a modulo, so even a step longer than a whole cycle lands in range. Example:
	 * 8 frames and a value of 8500 wrap to 8500 % 8192 = 308, frame 0.
	 */
	private void advanceRunnerFrame(int runner, int forward,  int divider) {
		runnerState[runner][RUNNER_FRAME] += forward / divider;
		int frameCount = runners[runnerState[runner][RUNNER_ANIM]][0].frameCount;
		if ((runnerState[runner][RUNNER_FRAME] >> FP_BITS) >= frameCount)
		{
			runnerState[runner][RUNNER_FRAME] = runnerState[runner][RUNNER_FRAME] % (frameCount << FP_BITS);
		}
	}

	/**
	 * Moves all six runners one tick and returns true once none of them moved. Inside the hurdle
	 * spans each runner slows toward a floor, the player can gain speed from a well-timed press
	 * and AI runners roll for boosts as they cross each jump point. Past the last active span a
	 * runner gets its finish time and brakes to a stop near the right screen edge; the camera
	 * follows the player in both phases.
	 */
	private boolean updateRaceProgress() 
    {
		boolean moving = false;
		// Each hurdle owns seven track tiles, matching the tile pattern drawTrack paints.
		int hurdleWidth = tracksImg.getWidth() * 7;
		
		for (int r = 0; r < 6; r++)
		{
			// Integer division truncates toward zero, so a runner at START_POS (-23 pixels) also
			// gets index 0 and is already on the track.
			int hurdle = (runnerState[r][RUNNER_DISTANCE] >> FP_BITS) / hurdleWidth;
			
			// && binds tighter than ||, so in a false start only hurdle 0 counts as track;
			// otherwise hurdles 0 to 9 do.
			if (state == STATE_FALSE_START && hurdle >= 0 && hurdle < 1 
				|| state != STATE_FALSE_START && hurdle >= 0 && hurdle < HURDLE_COUNT)
			{
				// Lose speed, down to a minimum
				runnerState[r][RUNNER_SPEED] -= 67584 * Platform.getFrameDelta() >> FP_BITS;
				// Speed drops by 66 << FP_BITS scaled by frame delta but not below 159744, the
				// race start speed.
				if (runnerState[r][RUNNER_SPEED] < 159744) runnerState[r][RUNNER_SPEED] = 159744;
				int forward = runnerState[r][RUNNER_SPEED] * Platform.getFrameDelta() >> FP_BITS;
				
				// Player hurdle logic
				if (r == 5)
				{
					if (hurdleState[hurdle] == HURDLE_PENDING)
					{
						// Pixel distance between the player and this hurdle's jump point, negative
						// before it.
						int gap = (playerState[RUNNER_DISTANCE] >> FP_BITS) - (hurdle * hurdleWidth + BASE_DISTANCE);

						if (actionPressed)
						{
							// The timing error is clamped to at least 3, so any press within 3
							// pixels earns the full bonus. Example: a gap of -5 gives error 5 and
							// bonus 15, and since 5 <= 8 the hurdle is OK and speed rises by 51200
							// + 15360 + 7168 = 73728. A press more than 20 pixels off changes
							// nothing and the hurdle stays pending.
							int hurdleError = Math.abs(gap);
							if (hurdleError < 3) hurdleError = 3;
							if (hurdleError <= 20)
							{
								int bonus = 20 - hurdleError;
								playerState[RUNNER_SPEED] += 51200 + bonus * 1024;
								int sound;
								if (hurdleError <= 8)
								{
									playerState[RUNNER_SPEED] += 7168;
									hurdleState[hurdle] = HURDLE_OK;
									sound = 10;
								}
								else
								{
									hurdleState[hurdle] = HURDLE_CLEARED;
									sound = 11;
								}
								SoundManager.playSound(sound, false);
							}
						}
						// Passed the hurdle without a key press
						else if (gap <= 20 && gap + (forward >> FP_BITS) >= 20)
						{
							// Without a press, the hurdle is marked missed in the tick whose step
							// carries the gap from 20 or less to 20 or more, once the player is
							// too far past to press within range.
							hurdleState[hurdle] = HURDLE_MISSED;
							SoundManager.playSound(12, false);
						}
					}
				}
				// AI
				else
				{
					// Crossing the hurdle in this frame?
					int before = runnerState[r][RUNNER_DISTANCE] - (hurdle * hurdleWidth + BASE_DISTANCE << FP_BITS);
					// before is the fixed-point distance to the jump point; the test fires in the
					// tick whose step takes it from at or below zero to at or above zero.
					int after = before + forward;
					if (before <= 0 && after >= 0)
					{
						// A 1..100 roll below aiBigBoostChance gives 51200 + (20 + 0..3) * 1024 +
						// 7168, near the player's best result; failing that, a second roll below
						// aiSmallBoostChance gives 51200 + (0..11) * 1024.
						if (Math.abs(Platform.random.nextInt() % 100) + 1 < aiBigBoostChance) 
						{
							int extra = Math.abs(Platform.random.nextInt() % 8 / 2);
							runnerState[r][RUNNER_SPEED] += 51200 + (extra + 20) * 1024;
							runnerState[r][RUNNER_SPEED] += 7168;
						}
						else
						if (Math.abs(Platform.random.nextInt() % 100) + 1 < aiSmallBoostChance) 
						{
							int extra = Math.abs(Platform.random.nextInt() % 12);
							runnerState[r][RUNNER_SPEED] += 51200 + extra * 1024;
						}
						// AI speed is capped at 252000 only on crossing ticks; the player's speed
						// has no cap.
						if (runnerState[r][RUNNER_SPEED] > 252000) 
							runnerState[r][RUNNER_SPEED] = 252000;
					}
				}
				
				runnerState[r][RUNNER_DISTANCE] += forward;
				advanceRunnerFrame(r, forward, 11);
				moving = true;
				if (r == 5)
				{
					updateCamera(true);
				}
			}
			else
			// Reached the finish
			if (hurdle >= HURDLE_COUNT || state == STATE_FALSE_START)
			{
				// The time is stored only on the first tick past the end, so each runner is
				// appended to finishOrder once.
				if (runnerState[r][RUNNER_TIME] == 0)
				{
					// Paused time is removed before scaling with toRaceTime, so a mid-race pause
					// does not lengthen the result.
					runnerState[r][RUNNER_TIME] = toRaceTime((int) (Platform.currentTime() - pauseElapsed - raceStartTime));
					finishOrder[numFinished++] = r;
				}
				
				// The top three stop further to the right
				int stopX = Platform.getWidth();
				// Runners outside the first three stop one idle-sprite width short of the screen
				// width, leaving room on the right for the top three.
				if (finishOrder[0] != r
					&& finishOrder[1] != r
					&& finishOrder[2] != r)
					stopX -= runners[RUNNER_STATE_IDLE][0].getWidth();
				
				// Fixed-point distance left to the stop point: the end of the last active span
				// plus stopX.
				int remaining = ((state == STATE_FALSE_START ? 1 : HURDLE_COUNT) * hurdleWidth + stopX << FP_BITS) - runnerState[r][RUNNER_DISTANCE];
				
				if (remaining > 0)
				{
					if (runnerState[r][RUNNER_ANIM] == RUNNER_STATE_SPRINT)
					{
						runnerState[r][RUNNER_ANIM] = RUNNER_STATE_SLOWDOWN;
						runnerState[r][RUNNER_FRAME] = 0;
					}
					
					// Brake so the runner stops at the target
					int speed = runnerState[r][RUNNER_SPEED] >> 4;
					// Braking uses v squared over 2d. Speed is shifted down 4 bits and the
					// distance scaled to match, which keeps the square inside int range, so decel
					// equals -speed^2 / (2 * remaining). Example: speed 163840 and remaining
					// 102400 give 10240^2 / 800 = 131072 per 1024 delta units.
					int brakeDistance = 2 * remaining >> 8;
					if (brakeDistance > 0)
					{
						int decel = -speed * speed / brakeDistance;
						runnerState[r][RUNNER_SPEED] += decel * Platform.getFrameDelta() >> FP_BITS;
						// A step that would turn the speed negative snaps the runner onto the stop
						// point; the else below does the same when remaining is under 128, where
						// brakeDistance rounds to 0.
						if (runnerState[r][RUNNER_SPEED] < 0)
						{
							runnerState[r][RUNNER_DISTANCE] = (state == STATE_FALSE_START ? 1 : HURDLE_COUNT) * hurdleWidth + stopX << FP_BITS;
						}
						else
						{
							int step = runnerState[r][RUNNER_SPEED] * Platform.getFrameDelta() >> FP_BITS;
							runnerState[r][RUNNER_DISTANCE] += step;
							advanceRunnerFrame(r, step, 11);
						}
					}
					else
					{
						runnerState[r][RUNNER_DISTANCE] = (state == STATE_FALSE_START ? 1 : HURDLE_COUNT) * hurdleWidth + stopX << FP_BITS;
					}
					moving = true;
				}
				else
				{
					// Only the slowdown animation turns into idle; a runner already idle or
					// cheering keeps its animation.
					if (runnerState[r][RUNNER_ANIM] == RUNNER_STATE_SLOWDOWN)
					{
						runnerState[r][RUNNER_SPEED] = 0;
						runnerState[r][RUNNER_FRAME] = 0;
						runnerState[r][RUNNER_ANIM] = RUNNER_STATE_IDLE;
					}
					
					advanceRunnerFrame(r, Platform.getFrameDelta() << FP_BITS, 400);
				}
				
				if (r == 5)
				{
					// After the player finishes, the camera is only clamped, no longer pushed
					// forward.
					updateCamera(false);
				}
			}
		}
		
		// Nobody moves any more
		return !moving;
	}

	/**
	 * While racing, the camera scrolls right about 195 pixels per 1024 frame-delta units and is
	 * then clamped so the player stays between 33% and 70% of the screen width. Example on a
	 * 240-pixel screen: the limits are 81100 and 172032 fixed point, about 79 and 168 pixels. In a
	 * false start the right limit is skipped, so the player can run ahead of it.
	 */
	private void updateCamera(boolean racing) {

		if (racing) 
			cameraX += 199987 * Platform.getFrameDelta() >> FP_BITS;
		
		int camLock = 33*1024 * Platform.getWidth() / 100;
		if (playerState[RUNNER_DISTANCE] < cameraX + camLock)
		{
			cameraX = playerState[RUNNER_DISTANCE] - camLock;
		}

		camLock = 70*1024 * Platform.getWidth() / 100;
		if (playerState[RUNNER_DISTANCE] > cameraX + camLock && state != STATE_FALSE_START)
		{
			cameraX = playerState[RUNNER_DISTANCE] - camLock;
		}
	}

	/**
	 * Pauses the same way as the pause key, so hiding the game mid-race stops the timers and
	 * resumes later through the pause menu.
	 */
	public final void onHide()
    {
    	if (state != STATE_PAUSE 
			&& state > STATE_INTRO 
			&& nextState != STATE_PAUSE)
		{
			// Notify sounds
			SoundManager.pauseTimers();
			
			savedState = state;
			savedNextState = nextState;
			savedFirstFrame = firstFrame;
			pauseEnter = Platform.currentTime();
			
			setState(STATE_PAUSE);
			
			SoundManager.setPaused(true);
		}
    }	

	 /**
	  * Outside STATE_STARTUP this does nothing; a pause started by onHide is ended from the pause
	  * menu in update().
	  */
	 public final void onShow()
	 {
		 if (state == STATE_STARTUP)
		 {
		 	titlePending = true;
		 }
	 }
	   
    /**
     * In STATE_STARTUP only the title is drawn. Otherwise the screen is cleared to black, the
     * stacked play area is drawn from the intro on, and the screen for the current state is laid
     * over it, with the pause overlay and soft keys on top.
     */
    public final void render(Graphics g)
    {
    	if (state == STATE_STARTUP)
    	{
    		drawTitle(g);
        	return ;
    	}

    	g.setColor(0);
    	g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
    	
    	drawY = 0;
    	if (state >= STATE_INTRO)
    	{
        	drawSky(g);
        	drawTimer(g);
    		drawTrack(g);
        	drawProgressBar(g);
    	}
    	
    	if (state == STATE_INTRO)
    	{
    		drawIntro(g);
    	}
    	
    	if (state == STATE_RESULT)
		{
			drawResults(g);
		}
    	else
    	if (state == STATE_CHOICE_RETRY)
		{
    		if (playerPlaced)
    			drawTryAgain(g, passedHeader, tryAgainPrompt, retryChoice);  
    		else
    			drawTryAgain(g, failedHeader, tryAgainPrompt, retryChoice);
		}
    	else if (state == STATE_NEXT_ROUND)
		{
			drawNextRound(g, passedHeader, nextRoundPrompt);  
		}
    	else if (state == STATE_WIN_GAME)
		{
    		drawGameWon(g, gameWonHeader, medalImg, gameWonPrompt);  
		}
    	if (state == STATE_PAUSE)
    	{
    		drawPauseOverlay(g);
    	}
    	
    	if (state >= STATE_INTRO)
    	{
    		SoundManager.softKeyLayer.paint(g);
    	}
    	
    	// Highlight hit zones
    	EventDispatcher.render(g);
    }
	
    // Draw the background strip
	private void drawSky(Graphics g) 
    {
		backgroundAnim.setPosition(0, 0);
        		
    	backgroundAnim.paint(g);
    	drawY += backgroundAnim.getHeight();
	}
    
    // Draw time
    private void drawTimer(Graphics g)
    {
    	// Shows 0 before a race, the live time while racing in the sprint animation, the time
    	// frozen at pauseEnter when paused mid-sprint, and otherwise the player's recorded finish
    	// time.
    	int time = 0;
    	
    	if (raceStartTime == 0L) 
    		time = 0; 
    	else 
    	if (state == STATE_RACE && playerState[RUNNER_ANIM] == RUNNER_STATE_SPRINT)
    	{
    		time = toRaceTime((int) (Platform.currentTime() - pauseElapsed - raceStartTime));
    	}
    	else if (state >= STATE_RACE)
    	{
    		time = (state == STATE_PAUSE && playerState[RUNNER_ANIM] == RUNNER_STATE_SPRINT)
    		? toRaceTime((int) (pauseEnter - pauseElapsed - raceStartTime)) : playerState[RUNNER_TIME];
    	}
    	
		// The time text is written as bytes at this platform offset, which is then passed to
		// drawTimerText.
		int offset = Platform.getOffset(-2080047087);
		
		writeTimeText(offset, time);

		// A positive player speed is raised by 91356 before being passed on, and only in
		// STATE_RACE; in other states the value is 0.
		int speedGauge = 0;
		if (state == STATE_RACE && (speedGauge = playerState[RUNNER_SPEED]) > 0)
		{
			speedGauge += 91356;
		}
		
    	drawY += drawTimerText(g, drawY, speedGauge, 380438, offset, timeImg);	
	}

    /**
     * Scales clock time by 1300/1024. Example: 10000 gives 12695, which writeTimeText shows as
     * 12.69.
     */
    private static int toRaceTime(int time) {
		return time * 1300 >> FP_BITS;
	}

/**
 * Writes the ten-thousands and thousands digits, a dot, the hundreds and tens digits and a 0
 * terminator; the units digit is dropped and only the last digit of time / 10000 is kept. Example:
 * 12695 becomes 12.69.
 */
public static void writeTimeText(int offset, int time) {
		// Time
		Platform.writeByte(offset, '0' + ((time / 10000) % 10));
    	Platform.writeByte(offset + 1, '0' + ((time / 1000) % 10));
    	Platform.writeByte(offset + 2, '.');
    	Platform.writeByte(offset + 3, '0' + ((time /   100) % 10));
    	Platform.writeByte(offset + 4, '0' + ((time /    10) % 10));
    	Platform.writeByte(offset + 5, 0);
	}

/**
 * Paints the scrolling lane strip, then track tiles from one tile left of the screen to past its
 * right edge, then shadows, start blocks, the markers of the next two hurdles during the race, the
 * runner bodies, and last the start panel and false-start text. Shadows go before the markers and
 * bodies after them, so bodies stay on top.
 */
private void drawTrack(Graphics g)
	{
		int startLineX = 0;
		boolean startLineVisible = false;
		boolean playerOnBlocks = false;

		// Scrolling lane strip
		int trackCount = runningBgAnim.frameCount;
		// W is the width of one full cycle of the strip's frames; for camera positions of -W or
		// more this start x lies in (-W, 0], so the first piece covers the left edge and the
		// frames repeat in order across the screen.
		int cx = -((cameraX >> FP_BITS) + runningBgAnim.getWidth() * trackCount) % (runningBgAnim.getWidth() * trackCount);
		int frame = 0;
		for ( ; cx < Platform.getWidth(); cx += runningBgAnim.getWidth())
		{
			runningBgAnim.setFrame(frame);
			runningBgAnim.setPosition(cx, drawY);
			runningBgAnim.paint(g);
			frame = (frame + 1) % trackCount;
		}

		drawY += runningBgAnim.getHeight();
		
		// Start one tile left of the screen edge
		int tileWidth = tracksImg.getWidth();
		// dx is the screen x of the tile under the left edge moved back one more tile, and tile is
		// decremented to match, so the left edge is covered by a tile.
		int tile = (cameraX >> FP_BITS) / tileWidth;
		int dx = -((cameraX >> FP_BITS) % tileWidth) - tileWidth;
		tile--;
		
		// Markers of the next two hurdles
		int hurdleWidth = tileWidth * 7;
		// markerX plus the camera position equals nextHurdle * hurdleWidth + BASE_DISTANCE, the
		// jump point, with markerX in (-markerWidth, hurdleWidth - markerWidth], so nextHurdle is
		// the first hurdle whose jump point is right of -markerWidth on screen.
		int markerOffset = (cameraX >> FP_BITS) + hurdleWidth - BASE_DISTANCE - hurdleMarker.getWidth();
		int nextHurdle = markerOffset / hurdleWidth;
		int markerX = -(markerOffset % hurdleWidth) + hurdleWidth - hurdleMarker.getWidth();
		
		int endX = Platform.getWidth() + (tileWidth - 10 + distanceLaneAnim.getWidth() / 2);
		while (dx < endX)
		{
			// Tiles 0, 7, ... 63 show a hurdle (frame 1), tile 70 the finish line and later
			// multiples of 7 plain track; tiles that are not multiples of 7 are plain.
			if (tile % 7 == 0)
			{ 
				if (tile / 7 > HURDLE_COUNT)
					tracksImg.setFrame(0);
				else
				if (tile / 7 == HURDLE_COUNT)
					tracksImg.setFrame(2); // Finish line
				else
					tracksImg.setFrame(1);
			}
			else
			{
				tracksImg.setFrame(0);
			}
				
			tracksImg.setPosition(dx, drawY);
			tracksImg.paint(g);
			// The distance board for span tile / 7 is drawn on the tile after each hurdle tile, up
			// to the finish.
			if (tile % 7 == 1 && tile / 7 <= HURDLE_COUNT)
			{
				distanceLaneAnim.setFrame(tile / 7);
				distanceLaneAnim.setPosition(dx - 10, drawY + 101);
				distanceLaneAnim.paint(g);
			}
			
			if (tile == 0)
			{
				startLineX = dx;
				startLineVisible = true;
			}
				
			// This depends only on the player, so the start marker shows while the player stands
			// exactly on START_POS during walk-in or alignment.
			if ((state == STATE_READY || state == STATE_ALIGNED) && playerState[RUNNER_DISTANCE] == START_POS)
			{
				playerOnBlocks = true;
			}
			
			dx += tileWidth;
			tile++;
		}
		
		drawRunners(false, g);
		
		if (startLineVisible)
    	{
			int y = POSITION_TOP;
			int off = POSITION_LEFT;
	    	for (int j = 0; j < 6; j++) 
	    	{
	    		// The same lane stagger as drawRunners puts each block where a runner at START_POS
	    		// is drawn: startLineX - 23 plus half the lane offset.
	    		startBlockImg.setPosition(startLineX - 23 + (off >> 1), drawY + y);
	    		startBlockImg.paint(g);
	    		
	    		if (playerOnBlocks && j == 5)
	    		{
	    			// Shifted by half of -RUNNER_OFFSET_X, 4 pixels right of the player's block.
	    			startMarkerImg.setPosition(startLineX - 23 + (off - RUNNER_OFFSET_X >> 1), drawY + y);
	    			startMarkerImg.paint(g);
	    		}
	    		
	    		y += RUNNER_OFFSET_Y;
	    		off += RUNNER_OFFSET_X;
	    	}
    	}
		
		if (state == STATE_RACE)
		{
			if (nextHurdle >= 0 && nextHurdle < HURDLE_COUNT)
			{
				hurdleMarker.setPosition(markerX, drawY + POSITION_TOP + 90);
				// OK frames are offset by the language index; HIT and FALL use frames from 16 and
				// 20 up for non-zero language indexes; any other state is used as the frame
				// number.
				if (hurdleState[nextHurdle] == HURDLE_OK)
					hurdleMarker.setFrame(hurdleState[nextHurdle] + SoundManager.languageIndex);
				else
				if (hurdleState[nextHurdle] == HURDLE_HIT)
				{ 
					if (SoundManager.languageIndex > 0)
						hurdleMarker.setFrame(15 + SoundManager.languageIndex);
					else
						hurdleMarker.setFrame(4);
				}
				else
				if (hurdleState[nextHurdle] == HURDLE_FALL)
				{
					if (SoundManager.languageIndex > 0)
						hurdleMarker.setFrame(19 + SoundManager.languageIndex);
					else
						hurdleMarker.setFrame(5);
				}
				else
				{
					hurdleMarker.setFrame(hurdleState[nextHurdle]);				
				}
				hurdleMarker.paint(g);
				// Zone 201, registered in update(), is moved onto the marker's box, computed from
				// its centre anchor.
				HitZone r = EventDispatcher.findById(201);
				if (r != null)
					r.forceBounds(hurdleMarker.getAbsoluteX() - hurdleMarker.getWidth()/2, 
							  hurdleMarker.getAbsoluteY() - hurdleMarker.getHeight()/2, hurdleMarker.getWidth(), hurdleMarker.getHeight());
			}
			// The marker of the following hurdle, one span further right, carries zone 202;
			// nextHurdle < 9 keeps nextHurdle + 1 inside hurdleState.
			if (nextHurdle < 9)
			{
				hurdleMarker.setPosition(markerX + hurdleWidth, drawY + POSITION_TOP + 90);
				if (hurdleState[nextHurdle+1] == HURDLE_OK)
					hurdleMarker.setFrame(hurdleState[nextHurdle+1] + SoundManager.languageIndex);
				else
				if (hurdleState[nextHurdle+1] == HURDLE_HIT)
				{ 
					if (SoundManager.languageIndex > 0)
						hurdleMarker.setFrame(15 + SoundManager.languageIndex);
					else
						hurdleMarker.setFrame(4);
				}
				else
				if (hurdleState[nextHurdle+1] == HURDLE_FALL)
				{
					if (SoundManager.languageIndex > 0)
						hurdleMarker.setFrame(19 + SoundManager.languageIndex);
					else
						hurdleMarker.setFrame(5);
				}
				else
				{
					hurdleMarker.setFrame(hurdleState[nextHurdle+1]);				
				}
				hurdleMarker.paint(g);
				HitZone r = EventDispatcher.findById(202);
				if (r != null)
					r.forceBounds(hurdleMarker.getAbsoluteX() - hurdleMarker.getWidth()/2, 
							  hurdleMarker.getAbsoluteY() - hurdleMarker.getHeight()/2, hurdleMarker.getWidth(), hurdleMarker.getHeight());
			}
		}
		
		drawRunners(true, g);
		
		drawY += tracksImg.getHeight();
		
		// The panel is hidden on the first race frame after the race timer ends; positions are
		// restored and the method returns early, skipping only the false-start text, which is not
		// drawn in STATE_RACE anyway.
		if (showStartPanel)
        {
        	// Hide the panel once the race has run for a while
        	if (state == STATE_RACE && SoundManager.isTimerDone(TIMER_SLOT))
        	{
        		showStartPanel = false;
        		Platform.resetClip(g, Platform.getClipArray());
        		timerFrame.setPosition(Platform.getWidth() - timerFrame.getWidth() - Platform.scaleX(5), Platform.scaleY(20));
        		frameImg.setPosition(timerFrame.getAbsoluteX() + timerFrame.getWidth() - frameImg.getWidth(), timerFrame.getAbsoluteY() + timerFrame.getHeight() - frameImg.getHeight());
        		return;
        	}
        	
        	int promptText = -1;

			switch (state)
			{
				case STATE_ON_YOUR_MARKS: 
					promptPlate.paint(g); promptText = Platform.getOffset(-2013265769); break;
				case STATE_SET: 
					promptPlate.paint(g); promptText = Platform.getOffset(-2013265768); break;
				case STATE_RACE:
				{
					// One outtroImg2 frame per 100 frame-delta units, wrapping to 0 once past
					// 2048.
					spinningCounter += 1024 * Platform.getFrameDelta() / (100);
					if (spinningCounter > 2048)
					{
						spinningCounter = 0; 
					}
					outtroImg2.setFrame((spinningCounter) >> FP_BITS);
					outtroImg2.paint(g);
					break;
				}
				default:
					break;
			}
        	
			if (promptText != -1)
			{
				int x = Platform.getTextWidth(promptText, true);
				int y = Platform.getFontHeight();
				Platform.drawText(g, promptText, promptPlate.getAbsoluteX() + (promptPlate.getWidth() - x) / 2 - 6, promptPlate.getAbsoluteY() + (promptPlate.getHeight() - y) / 2, 0);
			}
        	
        	// Only the part of the timer frame and inner frame lying in the lower half of the
        	// timer's rest area is drawn; STATE_BEFORE_START slides them down into this area.
        	Platform.setClip(g, Platform.getClipArray(), timerFrame.getAbsoluteX(), Platform.scaleY(20) + (timerFrame.getHeight()/2), timerFrame.getWidth(), timerFrame.getHeight()/2);		

			timerFrame.paint(g);

			frameImg.paint(g);

        	if (state == STATE_RACE && (spinnerFrame >> FP_BITS) < 4)
			{
				spinnerFrame += 1024 * Platform.getFrameDelta() / (100);
				
				spinnerImg.setFrame((spinnerFrame) >> FP_BITS);
				spinnerImg.paint(g);
			}
			
        	Platform.resetClip(g, Platform.getClipArray());
        }
		
		if (state == STATE_FALSE_START)
		{
			Platform.setFont(4);
			int y = (Platform.getHeight() - Platform.getFontHeight()) / 2;
	       
			Platform.drawText(g, Platform.getOffset(SoundManager.resolveText(-2013265788)), falseStartTextX >> FP_BITS, y, 0);
		}
	}
    
    /**
     * Draws the six lanes top to bottom at y from POSITION_TOP in steps of 18, with x offsets 20,
     * 16, 12, 8, 4, 0 from off >> 1; the shadow pass draws shadowImg, the body pass draws the
     * current animation frame.
     */
    private void drawRunners(boolean bodies, Graphics g) 
    {
    	// Bodies when set, shadows otherwise
    	int pos = POSITION_TOP;
    	int off = POSITION_LEFT;
    	for (int j = 0 ; j < 6 ; j++, pos += RUNNER_OFFSET_Y, off += RUNNER_OFFSET_X) 
    	{
    		int distance = (runnerState[j][RUNNER_DISTANCE]);
    		AnimatedSprite runner;
    		
    		if (bodies)
    		{
    			runner = runners[runnerState[j][RUNNER_ANIM]][getLookIndex(runnerState[j][RUNNER_COUNTRY])];
	    		int currentFrame = (runnerState[j][RUNNER_FRAME] >> FP_BITS);
	    		runner.setPosition(((distance - cameraX) >> FP_BITS) + (off >> 1), drawY + pos);
				runner.setFrame(currentFrame);
    		}
    		else
    		{
				shadowImg.setPosition(((distance - cameraX) >> FP_BITS) + (off >> 1), drawY + pos);
				runner = shadowImg;
    		}
    		
    		runner.paint(g);
    	}
	}

	/**
	 * The red fill is 140 pixels times camera progress over the ten-span track. Example: with
	 * 32-pixel tiles the track is 2240 pixels, so a camera at 1120 pixels fills 70.
	 */
	private void drawProgressBar(Graphics g)
    {
    	progressBar.setPosition(16, drawY);
				
		progressBar.paint(g);
		
		final int maxX = tracksImg.getWidth() * 7 * HURDLE_COUNT; 
		
		int fill = cameraX >> FP_BITS;
		
		if (fill < 0)
		{
			fill = 0;
		}
		else
		if (fill > maxX)
		{
			fill = maxX;
		}
		
		g.setColor(0xff0000);
		g.fillRect(37 + progressBar.getAbsoluteX(), drawY + 6, 140 * fill / maxX, 5);
		
		drawY += progressBar.getHeight();
    }

	/**
	 * Rebuilds the ranking on every frame: it copies times and countries, gives runner i lane 5 -
	 * i, then sorts all three arrays together by ascending time with pairwise swaps while tracking
	 * where the player's row, starting at index 5, ends up.
	 */
	private void drawResults(Graphics g) 
	{		
		// Get ranking
		int player = 5;
		for(int i = 0;i < finishTimes.length;i++)
		{
			finishTimes[i] = runnerState[i][RUNNER_TIME];
			runnerCountries[i] = runnerState[i][RUNNER_COUNTRY];
			lanes[i] = finishTimes.length - i - 1;
		}

		for(int i = 0;i < finishTimes.length;i++)
		for(int k = i+1;k < finishTimes.length;k++)
		{
			if (finishTimes[k] < finishTimes[i])
			{
				int temp = finishTimes[k];
				finishTimes[k] = finishTimes[i];
				finishTimes[i] = temp;

				temp = runnerCountries[k];
				runnerCountries[k] = runnerCountries[i];
				runnerCountries[i] = temp;

				temp = lanes[k];
				lanes[k] = lanes[i];
				lanes[i] = temp;

				// The player index follows every swap that moves its row, so the index passed to
				// drawRankingTable still points at the player.
				if (player == i)
					player = k;
				else
				if (player == k)
					player = i;
			}
		}

		drawRankingTable(g, finishTimes, lanes, runnerCountries, player, resultsHeader, showNewRecord, round);
	}
}
