package unnamed;

import javax.microedition.lcdui.Graphics;

final public class Sprint100mScreen extends SportEvent 
{
	// Fixed point precision
	private static final int FP_BITS = 10;

	// Slots of a runner's data
	private static final int RUNNER_ANIM = 0;
	private static final int RUNNER_FRAME = 1;
	private static final int RUNNER_SPEED = 2;
	private static final int RUNNER_DISTANCE = 3;
	private static final int RUNNER_TIME = 4;
	private static final int RUNNER_LOOK = 5;

	// Runner animations (row of the runners table)
	public static final int RUNNER_STATE_IDLE = 0;
	private static final int RUNNER_STATE_CHEER = 1;
	private static final int RUNNER_STATE_WALK = 2;
	private static final int RUNNER_STATE_SET = 3;
	private static final int RUNNER_STATE_SLOWDOWN = 4;
	private static final int RUNNER_STATE_SPRINT = 5;
	
	// Hurdle states
	private static final int HURDLE_MISSED = 0;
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
	public static final int HURDLE_COUNT = 10;
	
	// Start line, distance
	private static final int START_POS = -23552;
	private static final int BASE_DISTANCE = 33;

	// Keys
	public static final int KEY_PAUSE = 0x400000; // Pause

	// Cooldown timer used by the states
	private static final int SKEY_CURRENT_TIME = 0;

	// States
	public static final int STATE_STARTUP = 0;
	public static final int STATE_MENU = 1;
	public static final int STATE_INTRO = 2;
	public static final int STATE_TITLE = 3;
	public static final int STATE_READY = 4; // "All runners to starting position"
	public static final int STATE_ALIGNED = 5; // Waiting on the action key
	public static final int STATE_COUNTDOWN1 = 6;
	public static final int STATE_COUNTDOWN2 = 7;
	public static final int STATE_COUNTDOWN3 = 8; 
	public static final int STATE_COUNTDOWN4 = 9; // Race
	public static final int STATE_COUNTDOWN5 = 10; // Top three cheer
	public static final int STATE_RACING = 11; // Key pressed before the start
	public static final int STATE_CHOICE_RETRY = 80; // Retry: yes, no
	public static final int STATE_RETRY = 90; // Retry!
	public static final int STATE_QUIT = 100;
	
	public static final int STATE_OUTRO = 70;
	public static final int STATE_PAUSE = 200;

    public final int filterKey(int i) 
    {
 	   if (state == STATE_PAUSE) 
 	   {
 		   return GameMenu.getInstance().filterKey(i);
 	   }
 	   
 	   if (i == 512) 
 		   i = 65536;

 	   return i;
    }

    public final void onKey(int key, boolean pressed) 
    {
    	if (pressed && key == KEY_PAUSE)
    	{
    		if (state != STATE_PAUSE 
    			&& state > STATE_TITLE 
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
    
    private void initGame() 
    {
    	createSprites();
		initTexts(); 
    	resetRace();
	}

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
		
		if (isChampionship() && getRound() == -1)
		{
			setRound(0);
		}
		
		// Update the chances for being boosted
		if (getRound() == 0 || !isChampionship())
		{
			aiChanceBoostLow = 20;
			aiChanceBoostHigh = 50;
		}
		else if (getRound() == 1 || !isChampionship())
		{
			aiChanceBoostLow = 30;
			aiChanceBoostHigh = 75;
		}
		else if (getRound() == 2 || !isChampionship())
		{
			aiChanceBoostLow = 45;
			aiChanceBoostHigh = 99;
		}

		showStartPanel = true;
		
		spinningCounter = -1;
		spinningBonus = -1;
		raceStartTime = 0L;
    	pauseElapsed = 0L;
    	pauseEnter = 0L;
    	retryCounter = 0;
    }
    
	private int spinningCounter = -1;
	private int spinningBonus = -1;
	  
	private long raceStartTime;
	private long pauseElapsed;
	private long pauseEnter;
	private int cameraX;
	private int scrollY;

	private int[][] runnerState = new int[6][6];
	private int[] playerState;
	private int[] finishOrder = new int[6];
	private int numFinished;
	private int[] hurdleState = new int[10];

	private AnimatedSprite[][] runners = new AnimatedSprite[6][1];

	private AnimatedSprite tracksImg;

	private AnimatedSprite finishImg;

	private AnimatedSprite placeAnim;

	private AnimatedSprite racerAnim;

	private AnimatedSprite timeImg;

	private AnimatedSprite hurdleImg;

	private AnimatedSprite hurdleFallImg;

	private AnimatedSprite progressBar;

	private AnimatedSprite outtroAnim;

	private AnimatedSprite runningBgAnim;

	private AnimatedSprite backgroundAnim;

	private AnimatedSprite distanceLaneAnim;

	private AnimatedSprite playBtnImg;

	private AnimatedSprite frameImg;

	private AnimatedSprite spinnerImg;

	private AnimatedSprite outtroImg2;

	private AnimatedSprite timerFrame;

	private AnimatedSprite retryScreen;

	private AnimatedSprite gameoverAnim;

	private AnimatedSprite failScreen;
	
public int[] finishTimes = new int[6];
public int[] runnerIds = new int[6];
public  int[] placings = new int[6];
private int savedState;
private int savedNextState;
private boolean savedFirstFrame;
private int selectedRunner;


	private void placeRunners() 
    {
		int spread = runners[2][0].getWidth() << FP_BITS;
		int frameCount = runners[2][0].frameCount;
    	for (int r = 0; r < 6; r++)
    	{
    		runnerState[r][RUNNER_TIME] = 0;
    		runnerState[r][RUNNER_ANIM] = RUNNER_STATE_WALK;
    		runnerState[r][RUNNER_FRAME] = Math.abs(Platform.random.nextInt() % (frameCount << FP_BITS));
    		runnerState[r][RUNNER_SPEED] = 51200;
    		runnerState[r][RUNNER_DISTANCE] = cameraX - spread - 20480 - Math.abs(Platform.random.nextInt() % spread);
    		
    		// The player keeps the chosen look, the others get a random one
    		if (r == 5)
    		{
    			runnerState[r][RUNNER_LOOK] = getPlayerCountry();
    		}
    		else
    		{
    			runnerState[r][RUNNER_LOOK] = Math.abs(Platform.random.nextInt() % 32);
    		}
    	}
	}

	private void createSprites() 
    {
    	for (int i = 0; i < 1; i++)
    	{
    		runners[0][i] = new AnimatedSprite(-2146697101);
    		runners[0][i].setOffset(18, 41);
    		runners[1][i] = new AnimatedSprite(-2146697117);
    		runners[1][i].setOffset(20, 70);
    		runners[2][i] = new AnimatedSprite(-2146697097);
    		runners[2][i].setOffset(19, 58);
    		runners[3][i] = new AnimatedSprite(-2146697105);
    		runners[3][i].setOffset(9, 57);
    		runners[5][i] = new AnimatedSprite(-2146697113);
    		runners[5][i].setOffset(24, 56);
    		runners[4][i] = new AnimatedSprite(-2146697109);
    		runners[4][i].setOffset(21, 45);
    	}
    	
		racerAnim = new AnimatedSprite(-2146697120);
		racerAnim.setOffset(racerAnim.getWidth() / 2,  racerAnim.getHeight() / 2);

		hurdleImg = new AnimatedSprite(-2146697124);
    	hurdleImg.setOffset(43, hurdleImg.getHeight() * 65 / 100);

    	hurdleFallImg = new AnimatedSprite(-2146697118);
    	hurdleFallImg.setOffset(SportEvent.anchorX, 2);
    	hurdleFallImg.setOffset(-hurdleFallImg.getWidth() * 2, hurdleFallImg.getHeight() / 2);

    	tracksImg = new AnimatedSprite(-2146697131);

		distanceLaneAnim = new AnimatedSprite(-2146697127);
    	distanceLaneAnim.setOffset(distanceLaneAnim.getWidth()/2, distanceLaneAnim.getHeight());
		
    	runningBgAnim = new AnimatedSprite(-2146697136);

    	placeAnim = new AnimatedSprite(-2146697138);
    	placeAnim.setOffset(placeAnim.getWidth() / 2, placeAnim.getHeight() / 2);
    	
		timerFrame = new AnimatedSprite(-2146697122);
		timerFrame.setPosition(Platform.getWidth() - timerFrame.getWidth() - Platform.scaleX(5), Platform.scaleY(20));

		frameImg = new AnimatedSprite(-2146697121);
		frameImg.setPosition(timerFrame.getAbsoluteX() + timerFrame.getWidth() - frameImg.getWidth(), timerFrame.getAbsoluteY() + timerFrame.getHeight() - frameImg.getHeight());

		spinnerImg = new AnimatedSprite(-2146697119);
		spinnerImg.setPosition(frameImg.getAbsoluteX() - spinnerImg.getWidth()/2, frameImg.getAbsoluteY() + Platform.scaleY(5));

		playBtnImg = new AnimatedSprite(-2146697126);
		playBtnImg.setPosition(timerFrame.getAbsoluteX() - playBtnImg.getWidth(), timerFrame.getAbsoluteY() + timerFrame.getHeight()/2);

		outtroImg2 = new AnimatedSprite(-2146697125);
		outtroImg2.setPosition(timerFrame.getAbsoluteX() - outtroImg2.getWidth(), playBtnImg.getAbsoluteY());

		retryScreen = new AnimatedSprite(-2146697129);
		gameoverAnim = new AnimatedSprite(-2146697130);
		failScreen = new AnimatedSprite(-2146697128);

		timeImg = new AnimatedSprite(-2146697135);

		progressBar = new AnimatedSprite(-2146697123);

		outtroAnim = new AnimatedSprite(-2146697134);

		backgroundAnim = new AnimatedSprite(-2146697132);
    	finishImg = new AnimatedSprite(-2146697137);
	}

	private boolean retryChoice;
	private boolean plLead = false;
	private boolean showStatus;
	private int aiChanceBoostLow;
	private int aiChanceBoostHigh;
	private boolean showStartPanel = false;
	private int goX;
	private int retryCounter = 0;
	
	// Logic loop
	private boolean skipUpdate;
	private int keyPressed;
	private boolean keyPr;
	public final void update()
	{        
		// Skip the frame right after leaving the pause
		if (skipUpdate)
		{
			skipUpdate = false;
			return;
		}

		keyPressed = Platform.getKeyStates();
		
		// Any of the action keys
		keyPr = (keyPressed & 0x210200) != 0;
		
		if (state > STATE_MENU)
		{
			syncRoundResult(plLead, finishImg.frame);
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
				setState(STATE_MENU);
			}
			
			break;
		}

		case STATE_MENU:
		{
			initGame();
			setState(STATE_TITLE);
			break;
		}
		
		case STATE_INTRO:
		{
			exitGame();
			break;
		}
		
		case STATE_TITLE:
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
				setState(STATE_OUTRO);
				selectedRunner = getRound();
			}
			break;
		}

		case STATE_READY:
		{
			if (firstFrame)
			{
				selectedRunner = getRound();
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
			if (advanceRunners(keyPr))
			{
				setState(STATE_ALIGNED);
			}
			
			break;
		}

		case STATE_ALIGNED:
		{
			// Just wait on an action button to be pressed
			if (keyPr == true)
			{
				setState(STATE_COUNTDOWN1);
			}
			break;
		}

		case STATE_COUNTDOWN1:
		{
			if (firstFrame)
			{
				for (int r = 0; r < runners.length; r++)
				{
					runnerState[r][RUNNER_ANIM] = RUNNER_STATE_SET;
					runnerState[r][RUNNER_FRAME] = 0;
				}

				SoundManager.startTimer(SKEY_CURRENT_TIME, 2000L);
			}
			
			if (SoundManager.isTimerDone(SKEY_CURRENT_TIME))
			{
				setState(STATE_COUNTDOWN2);
			}

			break;
		}
		
		case STATE_COUNTDOWN2:
		{
			if (firstFrame)
			{
				for (int r = 0; r < runners.length; r++)
				{
					runnerState[r][RUNNER_FRAME] = 1 << FP_BITS;
					runnerState[r][RUNNER_ANIM] = RUNNER_STATE_SET;
				}

				SoundManager.startTimer(SKEY_CURRENT_TIME, 1000L);
			}
			
			if (SoundManager.isTimerDone(SKEY_CURRENT_TIME))
			{
				setState(STATE_COUNTDOWN3);
			}

			// Started too early
			if (keyPr == true)
			{
				setState(STATE_RACING);
			}

			break;
		}

		case STATE_COUNTDOWN3:
		{
			// Slide the timer frame down
			if (timerFrame.getAbsoluteY() >= Platform.scaleY(20) + timerFrame.getHeight()/2)
			{
				setState(STATE_COUNTDOWN4);
			}
			else
			{
				timerFrame.setPosition(timerFrame.getAbsoluteX(), timerFrame.getAbsoluteY() + 1);
				frameImg.setPosition(frameImg.getAbsoluteX(), frameImg.getAbsoluteY() + 1);
			}
			
			// Started too early
			if (keyPr == true)
			{
				setState(STATE_RACING);
			}

			break;
		}

		case STATE_COUNTDOWN4:
		case STATE_RACING:
		{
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
					runnerState[r][RUNNER_SPEED] = 159744;

					// Randomize the start speed
					if (r != 5)
						runnerState[r][RUNNER_SPEED] += Math.abs(Platform.random.nextInt()) % 24 << FP_BITS;
				}

				numFinished = 0;
				raceStartTime = Platform.currentTime();
				pauseElapsed = 0L;
				goX = Platform.getWidth() << FP_BITS;
				
				SoundManager.startTimer(SKEY_CURRENT_TIME, 2000L);
			}
			
			if (state == STATE_RACING)
			{
				goX -= 204800 * Platform.getFrameDelta() >> FP_BITS;
				
				if (updateRaceProgress())
				{
					retryCounter++;
					if (retryCounter > 1)
					{
						plLead = false;
						setRound(-1);
						setState(STATE_CHOICE_RETRY);
						break;
					}
					
					int savedCounter = retryCounter;
					resetRace();
					retryCounter = savedCounter; 
					setState(STATE_READY);
				}
				break;
			}
			
			if (updateRaceProgress())
				setState(STATE_COUNTDOWN5);
			break;
		}

		case STATE_COUNTDOWN5:
		{
			if (firstFrame)
			{
				for (int i = 0; i < 3; i++)
				{
					// Top three cheer
					runnerState[finishOrder[i]][RUNNER_ANIM] = RUNNER_STATE_CHEER;
					runnerState[finishOrder[i]][RUNNER_FRAME] = 0;
				}
				
				SoundManager.startTimer(SKEY_CURRENT_TIME, 1500L);
			}
			
			// Continue showing results
			if (SoundManager.isTimerDone(SKEY_CURRENT_TIME))
			{
				setState(STATE_OUTRO);
			}
			break;
		}
		case STATE_OUTRO:
		{
			if (firstFrame && playerState[RUNNER_TIME] > 0)
			{
				int playerPos = -1;
				for (int checks = 0; checks < finishOrder.length; checks++)
					if (finishOrder[checks] == 5) // Player
					{
						playerPos = checks;
					}
				
				plLead = playerPos < 3;
				
				if (plLead && isChampionship())
				{
					if (getRound() + 1 > 2)
					{
						setRound(-1);
						finishImg.setFrame(playerPos);
					}
					else
					{
						setRound(getRound() + 1);
					}
				}
				else setRound(-1);
				
				saveProgress();
				
				if (isNewRecord(runnerState[5][RUNNER_TIME]))
				{
					showStatus = true;
					SoundManager.startTimer(SKEY_CURRENT_TIME, 2500L);
				}
				else
				{
					showStatus = false;
				}
			}
			else
			if (showStatus && SoundManager.isTimerDone(SKEY_CURRENT_TIME))
			{
				showStatus = false;
			}
			
			if (keyPr == true)
			{
				if (playerState[RUNNER_TIME] <= 0) 
				{
					setState(STATE_READY);
					break;
				}
				
				if (plLead && isChampionship())
				{
					if (getRound() == -1) // Won the game
					{
						setState(STATE_QUIT);
						break;
					}
					setState(STATE_RETRY);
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
			
			if (keyPr == true)
			{
				if (retryChoice == true)
				{
					resetRace();
					setState(STATE_READY);
					break;
				}
				setState(STATE_INTRO);
				break;
			}
			
			// Left or right toggles the choice
			if ((keyPressed & 0x104) != 0 || (keyPressed & 0x408) != 0) 
			{
				retryChoice = !retryChoice;				
			}
			break;
		}
		case STATE_RETRY:
		{
			if (keyPr == true)
			{
				resetRace();
				setState(STATE_READY);
			}
			break;
		}
		
		case STATE_QUIT:
		{
			if (keyPr == true)
			{
				setState(STATE_INTRO);
			}
			break;
		}
		case STATE_PAUSE:
		{
			if (firstFrame)
			{
				showPauseMenu();
			}
			
			int savedPauseState = pollPauseMenu();
			if (savedPauseState > 0)
			{
				SoundManager.resumeTimers();
				skipUpdate = true;
				
				// Return to last state
				state = savedState;
				nextState = savedNextState;
				firstFrame = savedFirstFrame;
				
				pauseElapsed += Platform.currentTime() - pauseEnter;

				SoundManager.setPaused(false);
				break;
			}
			
			if (savedPauseState < 0)
			{
				SoundManager.resumeTimers();
				setState(STATE_INTRO);
			}
			break;
		}
		default:
			break;
		}
		
		if (state == STATE_COUNTDOWN5 
		|| state == STATE_OUTRO 
		|| state == STATE_CHOICE_RETRY)
		{
			for (int i = 0; i < 6; i++)
			{
				addRunnerProgress(i, Platform.getFrameDelta() << FP_BITS, 400);
			}
		}

		SoundManager.tickResume();
	}

	private boolean advanceRunners(boolean onlyPositions) 
    {
		boolean resting = true;
		for (int r = 0; r < 6; r++)
		{
			int forward = runnerState[r][RUNNER_SPEED] * Platform.getFrameDelta() >> FP_BITS;
			runnerState[r][RUNNER_DISTANCE] += forward;
			if (runnerState[r][RUNNER_DISTANCE] < START_POS && !onlyPositions)
			{
				addRunnerProgress(r, forward, 4);
				resting = false;
			}
			else
			{
				runnerState[r][RUNNER_DISTANCE] = START_POS;
				runnerState[r][RUNNER_FRAME] = 5 << FP_BITS;
			}
		}
		
		return resting;
	}

	private void addRunnerProgress(int runner, int forward,  int divider) {
		runnerState[runner][RUNNER_FRAME] += forward / divider;
		int frameCount = runners[runnerState[runner][RUNNER_ANIM]][0].frameCount;
		if ((runnerState[runner][RUNNER_FRAME] >> FP_BITS) >= frameCount)
		{
			runnerState[runner][RUNNER_FRAME] = runnerState[runner][RUNNER_FRAME] % (frameCount << FP_BITS);
		}
	}

	private boolean updateRaceProgress() 
    {
		boolean moving = false;
		int hurdleWidth = tracksImg.getWidth() * 7;
		
		for (int r = 0; r < 6; r++)
		{
			int hurdle = (runnerState[r][RUNNER_DISTANCE] >> FP_BITS) / hurdleWidth;
			
			if (state == STATE_RACING && hurdle >= 0 && hurdle < 1 
				|| state != STATE_RACING && hurdle >= 0 && hurdle < 10)
			{
				// Lose speed, down to a minimum
				runnerState[r][RUNNER_SPEED] -= 67584 * Platform.getFrameDelta() >> FP_BITS;
				if (runnerState[r][RUNNER_SPEED] < 159744) runnerState[r][RUNNER_SPEED] = 159744;
				int forward = runnerState[r][RUNNER_SPEED] * Platform.getFrameDelta() >> FP_BITS;
				
				// Player hurdle logic
				if (r == 5)
				{
					if (hurdleState[hurdle] == HURDLE_PENDING)
					{
						int gap = (playerState[RUNNER_DISTANCE] >> FP_BITS) - (hurdle * hurdleWidth + BASE_DISTANCE);

						if (keyPr)
						{
							int hurdleError = Math.abs(gap);
							if (hurdleError < 3) hurdleError = 3;
							if (hurdleError <= 20)
							{
								int bonus = 20 - hurdleError;
								playerState[RUNNER_SPEED] += 51200 + bonus * 1024;
								int sound;
								if (hurdleError <= 8)
								{
									playerState[RUNNER_SPEED] += 7168 + bonus * 0;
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
					int after = before + forward;
					if (before <= 0 && after >= 0)
					{
						if (Math.abs(Platform.random.nextInt() % 100) + 1 < aiChanceBoostLow) 
						{
							int extra = Math.abs(Platform.random.nextInt() % 8 / 2);
							runnerState[r][RUNNER_SPEED] += 51200 + (extra + 20) * 1024;
							runnerState[r][RUNNER_SPEED] += 7168;
						}
						else
						if (Math.abs(Platform.random.nextInt() % 100) + 1 < aiChanceBoostHigh) 
						{
							int extra = Math.abs(Platform.random.nextInt() % 12);
							runnerState[r][RUNNER_SPEED] += 51200 + extra * 1024;
						}
						if (runnerState[r][RUNNER_SPEED] > 252000) 
							runnerState[r][RUNNER_SPEED] = 252000;
					}
				}
				
				runnerState[r][RUNNER_DISTANCE] += forward;
				addRunnerProgress(r, forward, 11);
				moving = true;
				if (r == 5)
				{
					updateCamera(true);
				}
			}
			else
			// Reached the finish
			if (hurdle >= 10 || state == STATE_RACING)
			{
				if (runnerState[r][RUNNER_TIME] == 0)
				{
					runnerState[r][RUNNER_TIME] = timeCounterToLag((int) (Platform.currentTime() - pauseElapsed - raceStartTime));
					finishOrder[numFinished++] = r;
				}
				
				// The top three stop further to the right
				int stopX = Platform.getWidth();
				if (finishOrder[0] != r
					&& finishOrder[1] != r
					&& finishOrder[2] != r)
					stopX -= runners[0][0].getWidth();
				
				int remaining = ((state == STATE_RACING ? 1 : 10) * hurdleWidth + stopX << FP_BITS) - runnerState[r][RUNNER_DISTANCE];
				
				if (remaining > 0)
				{
					if (runnerState[r][RUNNER_ANIM] == RUNNER_STATE_SPRINT)
					{
						runnerState[r][RUNNER_ANIM] = RUNNER_STATE_SLOWDOWN;
						runnerState[r][RUNNER_FRAME] = 0;
					}
					
					// Brake so the runner stops at the target
					int speed = runnerState[r][RUNNER_SPEED] >> 4;
					int brakeDistance = 2 * remaining >> 8;
					if (brakeDistance > 0)
					{
						int decel = -speed * speed / brakeDistance;
						runnerState[r][RUNNER_SPEED] += decel * Platform.getFrameDelta() >> FP_BITS;
						if (runnerState[r][RUNNER_SPEED] < 0)
						{
							runnerState[r][RUNNER_DISTANCE] = (state == STATE_RACING ? 1 : 10) * hurdleWidth + stopX << FP_BITS;
						}
						else
						{
							int step = runnerState[r][RUNNER_SPEED] * Platform.getFrameDelta() >> FP_BITS;
							runnerState[r][RUNNER_DISTANCE] += step;
							addRunnerProgress(r, step, 11);
						}
					}
					else
					{
						runnerState[r][RUNNER_DISTANCE] = (state == STATE_RACING ? 1 : 10) * hurdleWidth + stopX << FP_BITS;
					}
					moving = true;
				}
				else
				{
					if (runnerState[r][RUNNER_ANIM] == RUNNER_STATE_SLOWDOWN)
					{
						runnerState[r][RUNNER_SPEED] = 0;
						runnerState[r][RUNNER_FRAME] = 0;
						runnerState[r][RUNNER_ANIM] = RUNNER_STATE_IDLE;
					}
					
					addRunnerProgress(r, Platform.getFrameDelta() << FP_BITS, 400);
				}
				
				if (r == 5)
				{
					updateCamera(false);
				}
			}
		}
		
		// Nobody moves any more
		return !moving;
	}

	private void updateCamera(boolean racing) {

		if (racing) 
			cameraX += 199987 * Platform.getFrameDelta() >> FP_BITS;
		
		int camLock = 33*1024 * Platform.getWidth() / 100;
		if (playerState[RUNNER_DISTANCE] < cameraX + camLock)
		{
			cameraX = playerState[RUNNER_DISTANCE] - camLock;
		}

		camLock = 70*1024 * Platform.getWidth() / 100;
		if (playerState[RUNNER_DISTANCE] > cameraX + camLock && state != STATE_RACING)
		{
			cameraX = playerState[RUNNER_DISTANCE] - camLock;
		}
	}

	public final void onHide()
    {
    	if (state != STATE_PAUSE 
			&& state > STATE_TITLE 
			&& nextState != STATE_PAUSE
			&& state != STATE_PAUSE)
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

	 public final void onShow()
	 {
		 if (state == STATE_STARTUP)
		 {
		 	titlePending = true;
		 }
	 }
	   
    public final void render(Graphics g)
    {
    	if (state == STATE_STARTUP)
    	{
    		drawTitle(g);
        	return ;
    	}

    	g.setColor(0);
    	g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
    	
    	scrollY = 0;
    	if (state >= STATE_TITLE)
    	{
        	drawSky(g);
        	drawTimer(g);
    		drawTrack(g);
        	drawProgressBar(g);
    	}
    	
    	if (state == STATE_TITLE)
    	{
    		drawIntro(g);
    	}
    	
    	if (state == STATE_OUTRO)
		{
			drawResults(g);
		}
    	else
    	if (state == STATE_CHOICE_RETRY)
		{
    		if (plLead)
    			drawTryAgain(g, failScreen, tryAgainPrompt, retryChoice);  
    		else
    			drawTryAgain(g, retryScreen, tryAgainPrompt, retryChoice);
		}
    	else if (state == STATE_RETRY)
		{
			drawNextRound(g, failScreen, nextRoundPrompt);  
		}
    	else if (state == STATE_QUIT)
		{
    		drawGameWon(g, gameoverAnim, finishImg, gameWonPrompt);  
		}
    	if (state == STATE_PAUSE)
    	{
    		drawPauseOverlay(g);
    	}
    	
    	if (state >= STATE_TITLE)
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
    	scrollY += backgroundAnim.getHeight();
	}
    
    // Draw time
    private void drawTimer(Graphics g)
    {
    	int time = 0;
    	
    	if (raceStartTime == 0L) 
    		time = 0; 
    	else 
    	if (state == STATE_COUNTDOWN4 && playerState[RUNNER_ANIM] == RUNNER_STATE_SPRINT)
    	{
    		time = timeCounterToLag((int) (Platform.currentTime() - pauseElapsed - raceStartTime));
    	}
    	else if (state >= STATE_COUNTDOWN4)
    	{
    		time = (state == STATE_PAUSE && playerState[RUNNER_ANIM] == RUNNER_STATE_SPRINT)
    		? timeCounterToLag((int) (pauseEnter - pauseElapsed - raceStartTime)) : playerState[RUNNER_TIME];
    	}
    	
		int offset = Platform.getOffset(-2080047087);
		
		writeTimeText(offset, time);

		int keymanPosX = 0;
		if (state == STATE_COUNTDOWN4 && (keymanPosX = playerState[RUNNER_SPEED]) > 0)
		{
			keymanPosX += 91356;
		}
		
    	scrollY += drawTimerText(g, scrollY, keymanPosX, 380438, offset, timeImg);	
	}

    private static int timeCounterToLag(int time) {
		return time * 1300 >> FP_BITS;
	}

public static void writeTimeText(int offset, int time) {
		// Time
		Platform.writeByte(offset + 0, (byte) ('0' + ((time / 10000) % 10)));
    	Platform.writeByte(offset + 1, (byte) ('0' + ((time / 1000) % 10)));
    	Platform.writeByte(offset + 2, (byte) '.');
    	Platform.writeByte(offset + 3, (byte) ('0' + ((time /   100) % 10)));
    	Platform.writeByte(offset + 4, (byte) ('0' + ((time /    10) % 10)));
    	Platform.writeByte(offset + 5, (byte) 0);
	}

private void drawTrack(Graphics g)
	{
		int startLineX = 0;
		boolean startLineVisible = false;
		boolean playerOnBlocks = false;

		// Scrolling lane strip
		int trackCount = runningBgAnim.frameCount;
		int cx = -((cameraX >> FP_BITS) + runningBgAnim.getWidth() * trackCount) % (runningBgAnim.getWidth() * trackCount);
		int frame = 0;
		for ( ; cx < Platform.getWidth(); cx += runningBgAnim.getWidth())
		{
			runningBgAnim.setFrame(frame);
			runningBgAnim.setPosition(cx, scrollY);
			runningBgAnim.paint(g);
			frame = (frame + 1) % trackCount;
		}

		scrollY += runningBgAnim.getHeight();
		
		// Start one tile left of the screen edge
		int tileWidth = tracksImg.getWidth();
		int tile = (cameraX >> FP_BITS) / tileWidth;
		int dx = -((cameraX >> FP_BITS) % tileWidth) - tileWidth;
		tile--;
		
		// Markers of the next two hurdles
		int hurdleWidth = tileWidth * 7;
		int markerOffset = (cameraX >> FP_BITS) + hurdleWidth - BASE_DISTANCE - placeAnim.getWidth();
		int nextHurdle = markerOffset / hurdleWidth;
		int markerX = -(markerOffset % hurdleWidth) + hurdleWidth - placeAnim.getWidth();
		
		int endX = Platform.getWidth() + (tileWidth - 10 + distanceLaneAnim.getWidth() / 2);
		while (dx < endX)
		{
			if (tile % 7 == 0)
			{ 
				if (tile / 7 > 10)
					tracksImg.setFrame(0);
				else
				if (tile / 7 == 10)
					tracksImg.setFrame(2); // Finish line
				else
					tracksImg.setFrame(1);
			}
			else
			{
				tracksImg.setFrame(0);
			}
				
			tracksImg.setPosition(dx, scrollY);
			tracksImg.paint(g);
			if (tile % 7 == 1 && tile / 7 <= 10)
			{
				distanceLaneAnim.setFrame(tile / 7);
				distanceLaneAnim.setPosition(dx - 10, scrollY + 101);
				distanceLaneAnim.paint(g);
			}
			
			if (tile == 0)
			{
				startLineX = dx;
				startLineVisible = true;
			}
				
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
	    		hurdleImg.setPosition(startLineX - 23 + (off >> 1), scrollY + y);
	    		hurdleImg.paint(g);
	    		
	    		if (playerOnBlocks && j == 5)
	    		{
	    			hurdleFallImg.setPosition(startLineX - 23 + (off - RUNNER_OFFSET_X >> 1), scrollY + y);
	    			hurdleFallImg.paint(g);
	    		}
	    		
	    		y += RUNNER_OFFSET_Y;
	    		off += RUNNER_OFFSET_X;
	    	}
    	}
		
		if (state == STATE_COUNTDOWN4)
		{
			if (nextHurdle >= 0 && nextHurdle < 10)
			{
				placeAnim.setPosition(markerX, scrollY + POSITION_TOP + 90);
				if (hurdleState[nextHurdle] == HURDLE_OK)
					placeAnim.setFrame(hurdleState[nextHurdle] + SoundManager.languageIndex);
				else
				if (hurdleState[nextHurdle] == HURDLE_HIT)
				{ 
					if (SoundManager.languageIndex > 0)
						placeAnim.setFrame(15 + SoundManager.languageIndex);
					else
						placeAnim.setFrame(4);
				}
				else
				if (hurdleState[nextHurdle] == HURDLE_FALL)
				{
					if (SoundManager.languageIndex > 0)
						placeAnim.setFrame(19 + SoundManager.languageIndex);
					else
						placeAnim.setFrame(5);
				}
				else
				{
					placeAnim.setFrame(hurdleState[nextHurdle]);				
				}
				placeAnim.paint(g);
				HitZone r = EventDispatcher.findById(201);
				if (r != null)
					r.forceBounds(placeAnim.getAbsoluteX() - placeAnim.getWidth()/2, 
							  placeAnim.getAbsoluteY() - placeAnim.getHeight()/2, placeAnim.getWidth(), placeAnim.getHeight());
			}
			if (nextHurdle < 9)
			{
				placeAnim.setPosition(markerX + hurdleWidth, scrollY + POSITION_TOP + 90);
				if (hurdleState[nextHurdle+1] == HURDLE_OK)
					placeAnim.setFrame(hurdleState[nextHurdle+1] + SoundManager.languageIndex);
				else
				if (hurdleState[nextHurdle+1] == HURDLE_HIT)
				{ 
					if (SoundManager.languageIndex > 0)
						placeAnim.setFrame(15 + SoundManager.languageIndex);
					else
						placeAnim.setFrame(4);
				}
				else
				if (hurdleState[nextHurdle+1] == HURDLE_FALL)
				{
					if (SoundManager.languageIndex > 0)
						placeAnim.setFrame(19 + SoundManager.languageIndex);
					else
						placeAnim.setFrame(5);
				}
				else
				{
					placeAnim.setFrame(hurdleState[nextHurdle+1]);				
				}
				placeAnim.paint(g);
				HitZone r = EventDispatcher.findById(202);
				if (r != null)
					r.forceBounds(placeAnim.getAbsoluteX() - placeAnim.getWidth()/2, 
							  placeAnim.getAbsoluteY() - placeAnim.getHeight()/2, placeAnim.getWidth(), placeAnim.getHeight());
			}
		}
		
		drawRunners(true, g);
		
		scrollY += tracksImg.getHeight();
		
		if (showStartPanel)
        {
        	// Hide the panel once the race has run for a while
        	if (state == STATE_COUNTDOWN4 && SoundManager.isTimerDone(SKEY_CURRENT_TIME))
        	{
        		showStartPanel = false;
        		Platform.resetClip(g, Platform.getClipArray());
        		timerFrame.setPosition(Platform.getWidth() - timerFrame.getWidth() - Platform.scaleX(5), Platform.scaleY(20));
        		frameImg.setPosition(timerFrame.getAbsoluteX() + timerFrame.getWidth() - frameImg.getWidth(), timerFrame.getAbsoluteY() + timerFrame.getHeight() - frameImg.getHeight());
        		return;
        	}
        	
        	int row4Text = -1;

			switch (state)
			{
				case STATE_COUNTDOWN1: 
					playBtnImg.paint(g); row4Text = Platform.getOffset(-2013265769); break;
				case STATE_COUNTDOWN2: 
					playBtnImg.paint(g); row4Text = Platform.getOffset(-2013265768); break;
				case STATE_COUNTDOWN4:
				{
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
        	
			if (row4Text != -1)
			{
				int x = Platform.getTextWidth(row4Text, true);
				int y = Platform.getFontHeight();
				Platform.drawText(g, row4Text, playBtnImg.getAbsoluteX() + (playBtnImg.getWidth() - x) / 2 - 6, playBtnImg.getAbsoluteY() + (playBtnImg.getHeight() - y) / 2, 0);
			}
        	
        	Platform.setClip(g, Platform.getClipArray(), timerFrame.getAbsoluteX(), Platform.scaleY(20) + (timerFrame.getHeight()/2), timerFrame.getWidth(), timerFrame.getHeight()/2);		

			timerFrame.paint(g);

			frameImg.paint(g);

        	if (state == STATE_COUNTDOWN4 && (spinningBonus >> FP_BITS) < 4)
			{
				spinningBonus += 1024 * Platform.getFrameDelta() / (100);
				
				spinnerImg.setFrame((spinningBonus) >> FP_BITS);
				spinnerImg.paint(g);
			}
			
        	Platform.resetClip(g, Platform.getClipArray());
        }
		
		if (state == STATE_RACING)
		{
			Platform.setFont(4);
			int y = (Platform.getHeight() - Platform.getFontHeight()) / 2;
	       
			Platform.drawText(g, Platform.getOffset(SoundManager.resolveText(-2013265788)), goX >> FP_BITS, y, 0);
		}
	}
    
    private void drawRunners(boolean firstRace, Graphics g) 
    {
    	// Bodies when set, shadows otherwise
    	int pos = POSITION_TOP;
    	int off = POSITION_LEFT;
    	for (int j = 0 ; j < 6 ; j++, pos += RUNNER_OFFSET_Y, off += RUNNER_OFFSET_X) 
    	{
    		int xxx = (runnerState[j][RUNNER_DISTANCE]);
    		AnimatedSprite runner;
    		
    		if (firstRace)
    		{
    			int offset = getLookIndex(runnerState[j][RUNNER_LOOK]);
    			runner = runners[runnerState[j][RUNNER_ANIM]][offset];
	    		int currentFrame = (runnerState[j][RUNNER_FRAME] >> FP_BITS);
	    		runner.setPosition(((xxx - cameraX) >> FP_BITS) + (off >> 1), scrollY + pos);
				runner.setFrame(currentFrame);
    		}
    		else
    		{
    			int sx = ((xxx - cameraX) >> FP_BITS) + (off >> 1);
				racerAnim.setPosition(sx, scrollY + pos);
				runner = racerAnim;
    		}
    		
    		runner.paint(g);
    	}
	}

	private void drawProgressBar(Graphics g)
    {
    	progressBar.setPosition(16, scrollY);
				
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
		g.fillRect(37 + progressBar.getAbsoluteX(), scrollY + 6, 140 * fill / maxX, 5);
		
		scrollY += progressBar.getHeight();
    }

	private void drawResults(Graphics g) 
	{		
		// Get ranking
		int player = 5;
		for(int i = 0;i < finishTimes.length;i++)
		{
			finishTimes[i] = runnerState[i][RUNNER_TIME];
			runnerIds[i] = runnerState[i][RUNNER_LOOK];
			placings[i] = finishTimes.length - i - 1;
		}

		for(int i = 0;i < finishTimes.length;i++)
		for(int k = i+1;k < finishTimes.length;k++)
		{
			if (finishTimes[k] < finishTimes[i])
			{
				int temp = finishTimes[k];
				finishTimes[k] = finishTimes[i];
				finishTimes[i] = temp;

				temp = runnerIds[k];
				runnerIds[k] = runnerIds[i];
				runnerIds[i] = temp;

				temp = placings[k];
				placings[k] = placings[i];
				placings[i] = temp;

				if (player == i)
					player = k;
				else
				if (player == k)
					player = i;
			}
		}

		drawRankingTable(g, finishTimes, placings, runnerIds, player, outtroAnim, showStatus, selectedRunner);
	}
}
