/*
 * Runs one table tennis match against a computer opponent as a per-frame state machine: update
 * reads input and advances the current state, render draws the court, score and overlays for that
 * same state, and the SportEvent base supplies state, nextState, firstFrame and setState. A match
 * goes from the start and intro states through a versus panel. It then loops through serve,
 * player-turn and opponent-turn states until one side has 11 points and a two-point lead, and the
 * result and menu states then lead to the next championship round, the medal screen or an exit.
 * The ball lives in fixed-point table coordinates, lateral 0 to 1048576 and depth 0 at the
 * player's end to 2271915 at the opponent's end. computeProjection maps those coordinates to
 * screen pixels both for drawing and for where each side must stand. Scores, the opponent's
 * country and streak data go into a save record at each point and are read back when a round
 * resumes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed-point values throughout carry 10 fractional bits: player and opponent x positions and ball
 * heights are shifted left by 10, so >> 10 yields pixels, and the swing, return and celebration
 * timers step one animation frame per 1024 units.
 */
public final class RallyScreen extends SportEvent
{

	/* =====================
	 *  GAME STATE INDICES
	 * =====================
	 */
	private static final int STATE_START           = 0;
	private static final int STATE_INIT            = 1;
	private static final int STATE_EXIT            = 2;
	private static final int STATE_WARNING         = 3;
	private static final int STATE_LOGOS           = 4;
	private static final int STATE_READY           = 5;
	private static final int STATE_PLAYER_SERVICE_POWER  = 6;
	private static final int STATE_PLAYER_SERVICE  = 7;
	private static final int STATE_OPPONENT_SERVICE  = 8;
	private static final int STATE_PLAYER_WILL_HIT  = 9;
	private static final int STATE_OPPONENT_WILL_HIT  = 10;
	private static final int STATE_POWER = 11;
	private static final int STATE_PLAYER_POINT = 12;
	private static final int STATE_OPPONENT_POINT  = 13;
	private static final int STATE_WIN             = 14;
	private static final int STATE_LOSE            = 15;
	/**
	 * The high-numbered states sit above the rally states, so the range tests elsewhere (state >
	 * STATE_WARNING for pausing, state >= STATE_READY for the idle bob, state >= STATE_WARNING for
	 * drawing the court) also include the result, menu and pause screens.
	 */
	private static final int STATE_RESULT          = 70;
	private static final int STATE_HOME_MENU       = 80;
	private static final int STATE_NEXT_ROUND      = 90;
	private static final int STATE_WIN_GAME        = 100;
	private static final int STATE_PAUSED          = 200;

	/* ==================
	 *  PRIVATE ATTRIBUTES
	 * ==================
	 */

	private int playerSavedPoints;
	/**
	 * Live point counts, raised by scorePoint as soon as a rally ends; the saved counts only catch
	 * up when the point screen is confirmed. canServe, the pause resume and the save record use
	 * the saved counts, so the record written on a point screen's first frame still holds the
	 * count before that point.
	 */
	private int playerPoints;
	private int opponentSavedPoints;
	private int opponentPoints;
	/**
	 * Index 0 to 31 chosen in resetRound so it differs from getPlayerCountry(); it selects the
	 * opponent's name text, flag frame and look in the drawing code.
	 */
	private int opponentCountry;

	/**
	 * The x where the player or opponent must stand to hit, and the side, computed by computeHitPosition.
	 */
	private static int[] positions = new int[2];

	/**
	 * Player x in pixels shifted left by 10; paintPlayer draws the sprite at playerPos >> 10.
	 */
	private int playerPos;
	/**
	 * Player sprite frame: 0 idle (only this frame bobs with bounceOffset), 1 to 4 running,
	 * playerSwingBase plus 0 to 2 while swinging, 12 while charging a serve, 6 while the serve
	 * ball drops, 13 on the point screen at 10 or more points.
	 */
	private int playerFrame;
	/**
	 * -1 until a swing starts; then it advances by frameDelta * 1024 / 100 and is capped at 2048,
	 * so timer >> 10 walks the swing through its frames, and the code acts on the 0-to-1 and
	 * 1-to-2 crossings by comparing with prevPlayerSwingTimer.
	 */
	private int playerSwingTimer;
	private int prevPlayerSwingTimer;
	/**
	 * 6 when the ball is on side +1 of the player and 9 on side -1, choosing which swing animation
	 * playerFrame uses.
	 */
	private int playerSwingBase;
	/**
	 * Pixels moved by the player this rally, plus half again whenever the side changes; hitBall
	 * turns a normal return into ball style 2 once it reaches smashDistance, then zeroes it.
	 */
	private int playerDistance;
	private int lastPlayerDir;

	/**
	 * Pixel distance from the player to the latest hit position; movePlayer switches to the second
	 * running frame once more than 34 px of it are covered.
	 */
	private int playerDelta;
	private boolean swinging;
	private int opponentPos;
	private int opponentFrame;
	/**
	 * Opponent's counterpart of playerSwingTimer, started by checkReturn when the ball passes
	 * cueY; returnBase plays the role of playerSwingBase.
	 */
	private int returnTimer;
	private int prevReturnTimer;
	private int returnBase;

	/**
	 * Grows with the opponent's movement in updateCue and is capped at maxEnergy; a higher value
	 * makes the opponent's miss roll succeed more often, and a full bar makes the next normal
	 * return a style 1 ball, after which it drops to 0.
	 */
	private int opponentEnergy;
	private int lastOpponentDir;
	private int opponentDelta;

	/**
	 * Toggled between 0 and 1 by updateBounce every 350 timer units and added to the y of an idle
	 * player or opponent.
	 */
	private int bounceOffset;
	/**
	 * Depth the ball must pass before the opponent starts swinging; set once per opponent turn by
	 * updateCue.
	 */
	private int cueY;
	/**
	 * Shared by both sides: updateCue rolls it for the opponent, and updatePlayerSwing sets it
	 * when the player's swing reaches its midpoint with the ball too deep; each side's swing
	 * checks it when the swing completes.
	 */
	private boolean swingMisses;
	/**
	 * True from a serve until the first return, selecting arcHeight's serve curve, which bounces
	 * once on each half; afterwards the rally curve is used.
	 */
	private boolean serveInPlay;
	/**
	 * Marks a fast shot: it picks sound 9 instead of 8 and, on the player's serve, speed 4500;
	 * each hit that uses it clears it afterwards.
	 */
	private boolean bigShot;
	/**
	 * Drives the celebration animation in paintCourt; set to -1 when a serve's power marker stops
	 * in the bar's middle zone.
	 */
	private int celebrateTimer;

	/* chance */
	private int strategyIndex;
	/**
	 * Panel slots the cursor visits in turn; paintStrategy lays the slots out as a cross (0 top, 1
	 * left, 2 center, 3 right, 4 bottom), so the cursor goes center, right, top, center, bottom,
	 * left and lands on the center twice per cycle.
	 */
	private int[] strategyOrder = new int[] { 2, 3, 0, 2, 4, 1 };
	/**
	 * Outcome held in each of the five slots, filled by shuffleStrategy; hitBall reads 0 as a 6500
	 * big shot, 1 as a 4500 big shot, 2 as ball style 2 and 3 as a plain return, and paintStrategy
	 * draws no icon for 3.
	 */
	private int[] strategyRolls = new int[5];

	/* power charge system */
	private int powerLevel;
	/**
	 * powerLevel is the marker position along the power bar in 0..1024, where 1024 puts the marker
	 * at the bar's bottom; powerDir (+1 or -1) is the direction stepPowerLevel moves it.
	 */
	private int powerDir;

	/**
	 * New for each round; paintCrowd reseeds Platform.random with it before drawing the fans.
	 */
	private long randomSeed;

	/**
	 * Y offsets of each fan strip.
	 */
	private int[] crowdRowYs = new int[] { 20, 27, 41, 55, 69, 83, 94, 101, 115 };

	/**
	 * -1 shows no label; otherwise a text id drawn centered over the table by paintLabel. Each
	 * serve setup resets it to -1.
	 */
	private int labelText = -1;

	/**
	 * Indices of some strings of this state.
	 */
	private int outText = -2013265766
			, gamePointText = -2013265763
			, matchWonText = -2013265762;
	/**
	 * Whether the <i>try again</i> option is selected in the panel to choose between <i>try again</i> and <i>main menu</i>.
	 */
	private boolean tryAgain;
	/**
	 * Indicates whether the player won the match or not.
	 */
	private boolean playerWon = false;
	/**
	 * Stored as one byte in the save record; resetRound sets it to 0 when a championship starts
	 * again from round -1.
	 */
	private byte difficulty = 0;

	/**
	 * Output buffer reused by every computeProjection call: {ball x, ball y raised by height, size
	 * frame, shadow x, shadow y}. Callers read it before the next call.
	 */
	private int[] projection = new int[5];
	/**
	 * Screen y of the table's top edge, refreshed by paintCourt each frame; computeProjection adds
	 * it to every y, while the x it returns does not depend on it, so hit positions computed
	 * before the first paint are still correct.
	 */
	private int tableTopY;
	/*
	 * cached parabola coefficients
	 */
	private int rallyArcCoef;
	/**
	 * Both coefficients are negative (set by initCoefficients), so arcHeight's parabolas open
	 * downward from the 30 px base height 0x7800.
	 */
	private int serveArcCoef;
	/**
	 * Ball height above the table, pixels shifted left by 10. The serve states integrate it with
	 * updateFlight for the toss; in rally states paintBall overwrites it from arcHeight every
	 * frame.
	 */
	private int ballHeight;
	/**
	 * Height at the first frame the toss starts falling; 0 means not yet recorded, so both serve
	 * states zero it in their first frames.
	 */
	private int peakHeight;
	/**
	 * Toss speed in height units per 1024 frameDelta units; it starts at 0x48000 and loses 696729
	 * per 1024 units.
	 */
	private int verticalSpeed;
	/**
	 * Lateral table coordinate: 0 and 1048576 are the table's side edges, checked by updateBall
	 * when the ball crosses a bounce line.
	 */
	private int ballX;
	private int ballY;
	private int prevBallX;
	private int prevBallY;
	/**
	 * Ball position 100 frameDelta units after the previous frame's position, taken when the
	 * player's swing starts; hitBall moves the ball there before sending it back.
	 */
	private int predictX;
	private int predictY;
	/**
	 * Table units per frameDelta unit, set by setTarget so that their length is close to the
	 * chosen speed (3000, 4500 or 6500).
	 */
	private int velX;
	private int velY;
	/**
	 * Lateral table coordinate the current shot is aimed at on the far end; the receiver's hit
	 * position is computed from it.
	 */
	private int targetX;
	/**
	 * Set true only in the player's serve setup and cleared once the tossed ball falls below three
	 * quarters of its peak; while true paintCourt draws the ball after the player, otherwise
	 * behind or in front of the net by depth.
	 */
	private boolean ballInFront;
	/**
	 * Set when a big serve is hit; paintCourt plays the celebration sprite until its timer passes
	 * 2048 and then clears it.
	 */
	private boolean showCelebration = false;
	/**
	 * Index into ballSprites and the ball's kind: 0 normal; 1 is set by the opponent's full-energy
	 * return and opens the strategy panel when the player hits it; 2 comes only from hitBall, and
	 * the opponent always returns it as a big shot.
	 */
	private int ballStyle;
	/**
	 * 0, 1 or 2 for speeds 3000, 4500 and 6500; setTarget leaves it unchanged for any other speed.
	 * updateCue picks the opponent's miss coefficient and cue depth by it.
	 */
	private int shotMode = 0;
	/**
	 * Flips every 500 timer units on a point screen; when set, the scorer's count is drawn in font
	 * 6 at its row's baseline instead of font 5 raised 3 px.
	 */
	private boolean blinkOn;
	/**
	 * True when any bit of mask 0x210200 is set in this frame's key states.
	 */
	private boolean firePressed;
	/**
	 * Set when leaving the pause menu so that the next update returns at once.
	 */
	private boolean skipFrame;
	/**
	 * Hits in the current rally; each serve setup first copies it into longestStreak if larger,
	 * then clears it. longestStreak goes into the save record.
	 */
	private int streak;
	private int longestStreak;
	/**
	 * Percent chance that chooseSwing aims near the side edge away from the player.
	 */
	private int wideAimChance;
	/**
	 * Cap for opponentEnergy and scale of the miss rolls.
	 */
	private int maxEnergy;
	/**
	 * Miss-roll scales for shot modes 0, 1 and 2: updateCue draws nextRandom(maxEnergy * coef >>
	 * 10) and misses when the draw is below opponentEnergy. In round 0, coefLow 2048 gives
	 * nextRandom(200), against an energy of at most 100; round 2's 6144 gives nextRandom(600), so
	 * misses get rarer.
	 */
	private int coefLow;
	private int coefMid;
	private int coefHigh;
	/**
	 * chooseSwing returns a style 2 ball at 6500 when nextRandom(1024) is at least this, else at
	 * 4500; a higher threshold keeps more of those returns slow.
	 */
	private int threshold;
	/**
	 * Player movement in pixels needed before a normal hit turns the ball into style 2; 350 in
	 * every round.
	 */
	private int smashDistance;

	/**
	 * One sprite per ballStyle; computeProjection scales depth to the frameCount of the current
	 * style's sprite.
	 */
	private AnimatedSprite[] ballSprites = new AnimatedSprite[3];
	private AnimatedSprite ballShadow;
	private AnimatedSprite backdropSprite;
	private AnimatedSprite floorSprite;
	private AnimatedSprite strategyIcon;
	private AnimatedSprite strategyPanel;
	private AnimatedSprite strategyCursor;
	/**
	 * Frame sprites of the fans.
	 */
	private AnimatedSprite[] crowdSprites = new AnimatedSprite[3];
	private AnimatedSprite netSprite;
	private AnimatedSprite hudPanel;
	private AnimatedSprite turnArrow;
	private AnimatedSprite powerMarker;
	private AnimatedSprite powerBar;
	private AnimatedSprite celebrationSprite;
	private AnimatedSprite laneSprite;
	private AnimatedSprite tableSprite;
	private AnimatedSprite medalSprite;
	private AnimatedSprite loseBadge;
	private AnimatedSprite winBadge;
	private AnimatedSprite titleSprite;
	private AnimatedSprite flagSprite;
	/**
	 * One slot, indexed by getLookIndex(opponentCountry) in the drawing code, whose result
	 * therefore has to be 0 here.
	 */
	private AnimatedSprite[] opponentSprites = new AnimatedSprite[1];
	private AnimatedSprite playerSprite;
	/**
	 * Touch area over the player sprite.
	 */
	public HitZone playerZone = null;
	/**
	 * Snapshot taken by onKey and onHide before pausing; the pause state restores state, nextState
	 * and firstFrame from it on resume.
	 */
	private int savedState;
	private int savedNextState;
	private boolean savedFirstFrame;
	/**
	 * Round shown on the versus and result panels, captured on their first frames before
	 * STATE_RESULT moves the round on.
	 */
	private int roundNumber;
	/**
	 * 1 while the player plays round 2 after losing round 1; it picks the medal frame and whether
	 * losing round 2 ends at the medal screen or the home menu.
	 */
	private int bronzeMatch;
	/**
	 * Screen STATE_RESULT goes to on fire, chosen on its first frame.
	 */
	private int pendingNextState;

	/**
	 * Filters the key through the menu while paused.
	 * @param key
	 * @return
	 */
	public final int filterKey(int key)
	{
		return (state == STATE_PAUSED) ? GameMenu.getInstance().filterKey(key) : key;
	}

	/**
	 * Pauses the game when the pause key is pressed.
	 */
	public final void onKey(int keyCode, boolean pressed)
	{
		// Pauses only on a press of key code 4194304 after the intro (state above STATE_WARNING)
		// and when no pause is current or pending; the timers are stopped first, and the snapshot
		// lets the pause state bring back the interrupted state.
		if (pressed && keyCode == 4194304 && state != STATE_PAUSED && state > STATE_WARNING && nextState != STATE_PAUSED)
		{
			SoundManager.pauseTimers();
			savedState = state;
			savedNextState = nextState;
			savedFirstFrame = firstFrame;
			this.setState(STATE_PAUSED);

			SoundManager.setPaused(true);
		}
	}

	/**
	 * getRound() of -1 means no round is in progress: a championship then starts at round 0 and
	 * the round is set up fresh. Otherwise resetRound builds a clean round and loadState
	 * overwrites its scores, opponent, streak and bronzeMatch from the save record.
	 */
	private void startRound()
	{
		this.createSprites();
		this.initTexts();
		if (this.getRound() == -1)
		{
			if (this.isChampionship())
			{
				this.setRound(0);
			}
			this.resetRound();
		}
		else
		{
			this.resetRound();
			this.loadState();
		}
	}

	/**
	 * Prepares a new match: clears scores and streaks, draws a new crowd seed and opponent, puts
	 * both sides at their serve positions and loads the tuning of the current round. Round 0 and
	 * non-championship play use the easiest values; rounds 1 and 2 raise the miss coefficients and
	 * the threshold.
	 */
	private void resetRound()
	{
		if (this.isChampionship())
		{
			if (this.getRound() == -1)
			{
				this.setRound(0);
				this.difficulty = 0;
			}
		}
		this.randomSeed = Platform.random.nextLong();
		this.playerSavedPoints = 0;
		this.playerPoints = 0;
		this.opponentSavedPoints = 0;
		this.opponentPoints = 0;
		// Math.abs of nextInt() % 32 lies in 0..31. A clash with the player's country moves one
		// step on with wraparound, so 31 becomes 0.
		this.opponentCountry = Math.abs(Platform.random.nextInt() % 32);
		if (this.opponentCountry == this.getPlayerCountry())
		{
			this.opponentCountry = Math.abs((this.opponentCountry + 1) % 32);
		}
		this.ballStyle = 0;
		initCoefficients();
		// With state STATE_INIT, or in other states with targets 0x100000 for the player and 0 for
		// the opponent, both sides take side +1. Through computeProjection, table x 0x100000 at
		// depth 0 lands at screen center + 100, so the player stands at center + 50; target 0 at
		// the far end lands at center - 50, and the opponent's reach of -23 puts it at center -
		// 27.
		this.computeHitPosition(true, 0x100000);
		// The pixel result is shifted left by 10 into playerPos's fixed point.
		this.playerPos = positions[0] << 10;
		this.playerFrame = 0;
		this.computeHitPosition(false, 0x0);
		this.opponentPos = positions[0] << 10;
		this.opponentFrame = 0;
		this.playerWon = false;
		this.labelText = -1;
		this.streak = 0;
		this.longestStreak = 0;

		if (this.getRound() == 0 || !this.isChampionship())
		{
			this.wideAimChance = 25;
			this.maxEnergy = 100;
			this.coefLow = 2048;
			this.coefMid = 10240;
			this.coefHigh = 20480;
			this.threshold = 256;
			this.smashDistance = 350;
		}
		else if (this.getRound() == 1)
		{
			this.wideAimChance = 25;
			this.maxEnergy = 100;
			this.coefLow = 4096;
			this.coefMid = 15360;
			this.coefHigh = 25600;
			this.threshold = 512;
			this.smashDistance = 350;
		}
		else if (this.getRound() == 2)
		{
			this.wideAimChance = 25;
			this.maxEnergy = 100;
			this.coefLow = 6144;
			this.coefMid = 20480;
			this.coefHigh = 30720;
			this.threshold = 1024;
			this.smashDistance = 350;
		}
	}

	/**
	 * Reads the record fields in the order saveState writes them, from getRecordBase() on, then
	 * starts the live counts from the saved ones.
	 */
	private void loadState() {
		int index = this.getRecordBase();
		this.opponentCountry = Platform.readByte(Platform.getOffset(index++));
		this.playerSavedPoints = Platform.readByte(Platform.getOffset(index++));
		this.opponentSavedPoints = Platform.readByte(Platform.getOffset(index++));
		this.difficulty = Platform.readByte(Platform.getOffset(index++));
		this.longestStreak = Platform.readShort(Platform.getOffset(index++));
		this.bronzeMatch = Platform.readByte(Platform.getOffset(index));
		this.playerPoints = this.playerSavedPoints;
		this.opponentPoints = this.opponentSavedPoints;
	}

	private void saveState() {
		int index = this.getRecordBase();
		// On the result screen every field is written as 0 instead, so a later loadState reads a
		// 0-0 score, opponent 0 and bronzeMatch 0.
		if (state != STATE_RESULT)
		{
			Platform.writeByte(Platform.getOffset(index++), this.opponentCountry);
			Platform.writeByte(Platform.getOffset(index++), this.playerSavedPoints);
			Platform.writeByte(Platform.getOffset(index++), this.opponentSavedPoints);
			Platform.writeByte(Platform.getOffset(index++), this.difficulty);
			Platform.writeShort(Platform.getOffset(index++), this.longestStreak);
			Platform.writeByte(Platform.getOffset(index), this.bronzeMatch);
		} else  {
			Platform.writeByte(Platform.getOffset(index++), 0);
			Platform.writeByte(Platform.getOffset(index++), 0);
			Platform.writeByte(Platform.getOffset(index++), 0);
			Platform.writeByte(Platform.getOffset(index++), 0);
			Platform.writeShort(Platform.getOffset(index++), 0);
			Platform.writeByte(Platform.getOffset(index), 0);
		}
	}

	/**
	 * Builds every sprite of the screen; the crowd, opponent, player, ball, shadow and strategy
	 * sprites get their drawing offsets here, which the paint methods rely on when they position
	 * them.
	 */
	private void createSprites()
	{
		this.crowdSprites[0] = new AnimatedSprite(-2146697061);
		this.crowdSprites[0].setOffset(0, this.crowdSprites[0].getHeight() - 2);
		this.crowdSprites[1] = new AnimatedSprite(-2146697060);
		this.crowdSprites[1].setOffset(0, this.crowdSprites[1].getHeight());
		this.crowdSprites[2] = new AnimatedSprite(-2146697059);
		this.crowdSprites[2].setOffset(0, this.crowdSprites[2].getHeight());
		this.laneSprite = new AnimatedSprite(-2146697064);
		this.opponentSprites[0] = new AnimatedSprite(-2146697041);
		this.opponentSprites[0].setOffset(this.opponentSprites[0].getWidth() / 2, 0);
		/* the player sprite depends on the stage */
		Platform.preloadImage(-2146697045 + this.getLevelOffset());
		// The player image, whose id depends on getLevelOffset(), is preloaded, used to build the
		// sprite and released again.
		this.playerSprite = new AnimatedSprite(-2146697045 + this.getLevelOffset());
		this.playerSprite.setOffset(this.playerSprite.getWidth() / 2, 0);
		Platform.releaseImage(-2146697045 + this.getLevelOffset());

		// playerZone starts at the sprite's bounds with id 600 and action 10; paintPlayer finds it
		// by that id and narrows it every frame, and the turn and point states register it with
		// the soft keys.
		this.playerZone = HitZone.create(this.playerSprite.getAbsoluteX() - this.playerSprite.getWidth() / 2
				, this.playerSprite.getAbsoluteY() - this.playerSprite.getHeight() / 2, this.playerSprite.getWidth(), this.playerSprite.getHeight(), 600);
		this.playerZone.setAction(10, -1);
		this.netSprite = new AnimatedSprite(-2146697065);
		this.tableSprite = new AnimatedSprite(-2146697066);
		this.turnArrow = new AnimatedSprite(-2146697058);
		this.powerMarker = new AnimatedSprite(-2146697055);
		this.powerBar = new AnimatedSprite(-2146697056);
		this.ballShadow = new AnimatedSprite(-2146697062);
		this.ballShadow.setOffset(this.ballShadow.getWidth() / 2, this.ballShadow.getHeight() / 2);
		this.ballSprites[2] = new AnimatedSprite(-2146697048);
		this.ballSprites[2].setOffset(this.ballSprites[2].getWidth() / 2, this.ballSprites[2].getHeight() / 2);
		this.ballSprites[1] = new AnimatedSprite(-2146697047);
		this.ballSprites[1].setOffset(this.ballSprites[1].getWidth() / 2, this.ballSprites[1].getHeight() / 2);
		this.ballSprites[0] = new AnimatedSprite(-2146697046);
		this.ballSprites[0].setOffset(this.ballSprites[0].getWidth() / 2, this.ballSprites[0].getHeight() / 2);
		new AnimatedSprite(-2146697051);
		this.celebrationSprite = new AnimatedSprite(-2146697049);
		new AnimatedSprite(-2146697050);
		this.strategyIcon = new AnimatedSprite(-2146697053);
		this.strategyIcon.setOffset(this.strategyIcon.getWidth() / 2, this.strategyIcon.getHeight() / 2);
		this.strategyPanel = new AnimatedSprite(-2146697054);
		this.strategyPanel.setOffset(this.strategyPanel.getWidth() / 2, this.strategyPanel.getHeight() / 2);
		this.strategyCursor = new AnimatedSprite(-2146697052);
		this.strategyCursor.setOffset(this.strategyCursor.getWidth() / 2, this.strategyCursor.getHeight() / 2);
		this.floorSprite = new AnimatedSprite(-2146697070);
		this.backdropSprite = new AnimatedSprite(-2146697063);
		this.hudPanel = new AnimatedSprite(-2146697057);
		new AnimatedSprite(-2146697069);
		this.loseBadge = new AnimatedSprite(-2146697067);
		this.winBadge = new AnimatedSprite(-2146697068);
		this.titleSprite = new AnimatedSprite(-2146697134);
		this.flagSprite = new AnimatedSprite(-2146697133);
		this.medalSprite = new AnimatedSprite(-2146697137);
	}

	/**
	 * Synchronizes the string indices of this state.
	 */
	public final void initTexts()
	{
		// The three ids are resolved before the base class sets up its texts and passed through
		// wrapText afterwards, each result replacing the stored id.
		this.outText = SoundManager.resolveText(this.outText);
		this.gamePointText = SoundManager.resolveText(this.gamePointText);
		this.matchWonText = SoundManager.resolveText(this.matchWonText);

		super.initTexts();

		this.outText = wrapText(this.outText, 4);
		this.gamePointText = wrapText(this.gamePointText, 4);
		this.matchWonText = wrapText(this.matchWonText, 4);
	}

	/**
	 * The <code>update</code> method is called once every frame before
	 * rendering occurs.
	 */
	public final void update()
	{
		// One frame is dropped after resuming from pause, before any state or input work.
		if (this.skipFrame)
		{
			this.skipFrame = false;
			return;
		}
		if (state > STATE_INIT)
		{
			// Once past STATE_INIT, the win flag and medal frame are passed to syncRoundResult
			// every frame.
			this.syncRoundResult(this.playerWon, this.medalSprite.frame);
		}

		/* process input */
		this.applyNextState();

		// Pointer events and key states are read after applyNextState has switched to any state
		// requested in an earlier frame.
		EventDispatcher.dispatchPointer();
		int keys = Platform.getKeyStates();
		this.firePressed = (keys & 0x210200) != 0;
		switch (state)
		{
		case STATE_START:
			// Nothing is built until isReady() reports true.
			if (this.isReady())
			{
				this.setState(STATE_INIT);
			}
			break;
		case STATE_INIT:
			if (this.firstFrame)
			{
				// Sprites, texts and round data are built once, on the first INIT frame.
				this.startRound();
				this.setState(STATE_WARNING);
			}
			break;
		case STATE_EXIT:
			// The record is written before leaving, so startRound can read it back through
			// loadState.
			this.saveState();
			this.exitGame();
			break;

		/* ==============
		 *  WARNING STATE
		 * ==============
		*/
		case STATE_WARNING:
		{
			if (this.firstFrame)
			{
				// The first frame only sets up the intro; isIntroDone is checked from the next
				// frame on.
				this.setupIntro();
				break;
			}
			if (isIntroDone())
			{
				this.setState(STATE_LOGOS);
			}
			break;
		}

		/* =================
		 *  PLAYER VS OPPONENT STATE
		 * =================
		*/
		case STATE_LOGOS:
		{
			// The touch zone over the panel (id 601, action 10) is rebuilt and registered with the
			// soft keys every frame.
			HitZone vsZone = HitZone.create(25, 76, 190, 166, 601);
			vsZone.setAction(10, -1);
			EventDispatcher.register("TT_VS", new HitZone[] {SoundManager.leftSoftKey, SoundManager.rightSoftKey, vsZone});
			EventDispatcher.focus("TT_VS");
			if (this.firstFrame)
			{
				// Captured here so paintResult shows this round's number.
				this.roundNumber = this.getRound();
				SoundManager.setSoftKeys(1, 0);
			}

			if (this.firePressed)
			{
				this.setState(STATE_READY);
			}
			break;
		}

		case STATE_READY:
		{
			EventDispatcher.register("TT_IDLE", new HitZone[] {SoundManager.leftSoftKey, SoundManager.rightSoftKey, this.playerZone});
			EventDispatcher.focus("TT_IDLE");
			if (this.firePressed)
			{
				// canServe on the committed point total decides who serves; the player's serve
				// goes through the power bar first.
				if (this.canServe(this.playerSavedPoints + this.opponentSavedPoints))
				{
					this.setState(STATE_PLAYER_SERVICE_POWER);
					break;
				}
				this.setState(STATE_OPPONENT_SERVICE);
			}
			break;
		}

		/* ======================
		 *  CHARGING POWER STATE
		 * ======================
		*/
		case STATE_PLAYER_SERVICE_POWER:
		{
			EventDispatcher.register("STATE_PLAYER_SERVICE_POWER", new HitZone[] {SoundManager.leftSoftKey, SoundManager.rightSoftKey, this.playerZone});
			EventDispatcher.focus("STATE_PLAYER_SERVICE_POWER");
			if (this.firstFrame)
			{
				// Ends the previous rally's streak: the longest is kept and the count restarts.
				if (this.longestStreak < this.streak)
				{
					this.longestStreak = this.streak;
				}
				this.streak = 0;
				// The marker starts at 1024, the bar's bottom, and moves up first.
				this.powerLevel = 0x400;
				this.powerDir = -1;
				// Both sides return to their serve positions, as worked out in resetRound.
				this.computeHitPosition(true, 0x100000);
				this.playerPos = positions[0] << 10;
				this.playerFrame = 12;
				this.computeHitPosition(false, 0x0);
				this.opponentPos = positions[0] << 10;
				this.opponentFrame = 0;
				this.playerDistance = 0;
				this.opponentEnergy = 0;
				this.lastPlayerDir = 1;
				this.lastOpponentDir = 1;
				this.ballInFront = true;
				this.labelText = -1;
				this.ballHeight = 0;
			}

			if (this.firePressed)
			{
				this.setState(STATE_PLAYER_SERVICE);
				// Big-shot test: the marker must sit at least 42 px below the bar's top and at
				// least 42 px above its bottom. With a 150 px bar and 10 px marker, range is 140;
				// powerLevel 512 gives offset 70, inside 42..108, while 1024 gives 140 and 200
				// gives 27, both outside.
				int range = this.powerBar.getHeight() - this.powerMarker.getHeight();
				int markerOffset = this.powerLevel * range >> 10;
				int markerY = this.powerBar.getAbsoluteY() + markerOffset;
				int maxY = this.powerBar.getAbsoluteY() + this.powerBar.getHeight() - 42;

				/* the marker stopped inside the big shot zone */
				if (markerOffset >= 42 && markerY <= maxY)
				{
					this.bigShot = true;
					// The celebration sprite goes left of the player's center by two of its widths
					// plus a scaled 5 px, vertically centered on the player.
					int xd = this.playerSprite.getAbsoluteX() + this.playerSprite.getWidth() / 2 - this.celebrationSprite.getWidth() * 2 - Platform.scaleX(5);
					int yd = this.playerSprite.getAbsoluteY() + (this.playerSprite.getHeight() - this.celebrationSprite.getHeight()) / 2;
					this.celebrationSprite.setPosition(xd, yd);
					this.celebrateTimer = -1;
				}
				break;
			}
			// The marker keeps moving only while fire is not pressed.
			this.stepPowerLevel();
			break;
		}

		/* ================
		 *  PLAYER SERVICE STATE
		 * ================
		*/
		case STATE_PLAYER_SERVICE:
		{
			if (this.firstFrame)
			{
				// The toss starts from height 0 at upward speed 0x48000.
				this.ballHeight = 0;
				this.peakHeight = 0;
				this.verticalSpeed = 0x48000;
				this.ballStyle = 0;
				this.serveInPlay = true;
			}
			// Once the falling ball drops below three quarters of its peak, the player takes the
			// throw frame and the ball moves behind the player in draw order.
			if (this.verticalSpeed < 0 && this.ballHeight < this.peakHeight * 3 / 4)
			{
				this.ballInFront = false;
				this.playerFrame = 6;
			}
			if (this.updateFlight())
			{
				// When the toss lands, the serve starts at the right edge of the player's end
				// (1048576, 0) and heads for the left edge of the opponent's end (0, 2271915).
				this.ballX = 1048576;
				this.ballY = 0;
				this.prevBallX = this.ballX;
				this.prevBallY = this.ballY;
				this.targetX = 0;

				// Speed 4500 for a big serve makes shotMode 1, so the opponent's miss roll uses
				// coefMid and, on a miss, its cue moves toward the far end.
				this.setTarget(this.bigShot ? 4500 : 3000, ballX, ballY, targetX, 2271915);

				this.playerFrame = 0;

				SoundManager.playSound(this.bigShot ? 9 : 8, false);
				this.setState(STATE_OPPONENT_WILL_HIT);
				if (this.bigShot)
				{
					this.showCelebration = true;
					this.bigShot = false;
				}
			}
			break;
		}

		/* ==================
		 *  OPPONENT SERVICE STATE
		 * ==================
		*/
		case STATE_OPPONENT_SERVICE:
		{
			// Mirrors the player's serve setup with the opponent in serve frame 12 and no power
			// bar.
			if (this.firstFrame)
			{
				if (this.longestStreak < this.streak)
				{
					this.longestStreak = this.streak;
				}
				this.streak = 0;
				this.computeHitPosition(true, 0x100000);
				this.playerPos = positions[0] << 10;
				this.playerFrame = 0;
				this.computeHitPosition(false, 0x0);
				this.opponentPos = positions[0] << 10;
				this.opponentFrame = 12;
				this.playerDistance = 0;
				this.opponentEnergy = 0;
				this.lastPlayerDir = 1;
				this.lastOpponentDir = 1;
				this.ballHeight = 0;
				this.peakHeight = 0;
				this.verticalSpeed = 0x48000;
				this.ballStyle = 0;
				this.labelText = -1;
				this.serveInPlay = true;
			}
			if (this.verticalSpeed < 0 && this.ballHeight < this.peakHeight * 3 / 4)
			{
				this.opponentFrame = 6;
			}
			if (this.updateFlight())
			{
				// The opponent serves from the left edge of its end toward the right edge of the
				// player's end, always at speed 3000.
				this.ballX = 0;
				this.ballY = 2271915;
				this.prevBallX = this.ballX;
				this.prevBallY = this.ballY;
				this.targetX = 1048576;

				this.setTarget(3000, ballX, ballY, targetX, 0);

				this.opponentFrame = 0;
				SoundManager.playSound(8, false);
				this.setState(STATE_PLAYER_WILL_HIT);
			}
			break;
		}

		/* ==================
		 *  PLAYER TURN STATE
		 * ==================
		*/
		case STATE_PLAYER_WILL_HIT:
		{
			// The soft keys and player zone are registered on every frame of the player's turn.
			EventDispatcher.register("TT_PLAYER_WILL_HIT", new HitZone[] {SoundManager.leftSoftKey, SoundManager.rightSoftKey, this.playerZone});
			EventDispatcher.focus("TT_PLAYER_WILL_HIT");
			if (this.firstFrame)
			{
				// updatePlayer works out where to stand for targetX and adds the move to
				// playerDistance once per turn; the swing is reset so fire can start one.
				this.updatePlayer();
				this.playerSwingTimer = -1;
				this.playerSwingBase = positions[1] > 0 ? 6 : 9;
				this.swinging = false;
				// strategyIndex stays -1 until the strategy panel opens during this turn; it then
				// holds the cursor's place in strategyOrder.
				this.strategyIndex = -1;
			}
			// Once strategyIndex is set, updateBall still moves the ball but its result is dropped
			// for the rest of this turn.
			int outcome = this.updateBall();
			/* hold the ball once the strategy panel was used */
			if (this.strategyIndex != -1)
			{
				outcome = 0;
			}
			// On the player's turn, outcome 1 is the opponent's shot crossing the quarter line off
			// the table, so the player scores with the out label; outcome 2, a ball below depth
			// -900000, gives the opponent the point.
			if (outcome == 1)
			{
				this.scorePoint(true);
				this.labelText = this.outText;
			}
			else if (outcome == 2)
			{
				this.scorePoint(false);
			}
			else if (this.movePlayer(positions[0], positions[1]))
			{
				// Fire only starts a swing once the player stands at the hit position; a press
				// while moving is not kept.
				if (this.firePressed && !this.swinging)
				{
					this.swinging = true;
				}
				// hitBall has already sent the ball back at mid-swing, so when the swing ends
				// without a miss the turn passes to the opponent.
				if (this.swinging && updatePlayerSwing(positions[1]))
				{
					this.serveInPlay = false;
					this.streak++;
					SoundManager.playSound(this.bigShot ? 9 : 8, false);
					this.setState(STATE_OPPONENT_WILL_HIT);
					if (this.bigShot)
					{
						this.bigShot = false;
					}
				}
			}
			break;
		}

		/* ===================
		 *  OPPONENT TURN STATE
		 * ===================
		 */
		case STATE_OPPONENT_WILL_HIT:
		{
			// updateCue decides once per turn whether the opponent will miss, where it stands and
			// how its energy grows.
			if (this.firstFrame)
			{
				this.updateCue();
				this.returnTimer = -1;
				this.returnBase = positions[1] > 0 ? 6 : 9;
			}
			int outcome = this.updateBall();
			// The return is tested before the point outcomes, and checkReturn only runs once the
			// opponent has reached its position, so its swing timer cannot start while it is still
			// moving.
			if (this.moveOpponent(positions[0], positions[1]) && checkReturn())
			{
				this.serveInPlay = false;
				this.streak++;
				SoundManager.playSound(this.bigShot ? 9 : 8, false);
				this.setState(STATE_PLAYER_WILL_HIT);
				if (this.bigShot)
					this.bigShot = false;
			}
			else if (outcome == 1)
			{
				// Here outcome 1 is the player's shot crossing the three-quarter line off the
				// table, giving the opponent the point with the out label; outcome 2, a ball
				// beyond 2771915, goes to the player.
				this.scorePoint(false);
				this.labelText = this.outText;
			}
			else if (outcome == 2)
			{
				this.scorePoint(true);
			}
			break;
		}

		/* ========================
		 *  CHANCE OF POWER STATE
		 * ========================
		*/
		case STATE_POWER:
		{
			// Five 24 px touch zones laid out as a cross for the four directions and fire, rebuilt
			// every frame.
			HitZone hzLeft = HitZone.create(108, 123, 24, 24, 610);
			hzLeft.setAction(4, -1);
			HitZone hzRight = HitZone.create(108, 173, 24, 24, 611);
			hzRight.setAction(5, -1);
			HitZone hzUp = HitZone.create(82, 148, 24, 24, 612);
			hzUp.setAction(6, -1);
			HitZone hzDown = HitZone.create(133, 148, 24, 24, 613);
			hzDown.setAction(7, -1);
			HitZone hzFire = HitZone.create(108, 148, 24, 24, 613);
			hzFire.setAction(10, -1);

			EventDispatcher.register("TT_STATE_CHANCE", new HitZone[] {SoundManager.leftSoftKey, SoundManager.rightSoftKey, hzLeft, hzRight, hzUp, hzDown, hzFire});
			EventDispatcher.focus("TT_STATE_CHANCE");

			if (this.firstFrame)
			{
				// The first frame only shuffles the slots; fire is read from the next frame on,
				// while the cursor advances on every frame without fire.
				this.shuffleStrategy();
			}
			else if (this.firePressed)
			{
				// The outcome under the cursor is applied by hitBall at the ball position
				// predicted when the swing began.
				this.hitBall(positions[1]);

				// Unlike the other transitions in update except the pause resume, this one assigns
				// state directly rather than through setState, with nextState set to the same
				// value.
				this.state = STATE_PLAYER_WILL_HIT;

				this.nextState = this.state;

				break;
			}

			this.advanceStrategy();
			break;
		}

		/* ====================
		 *  PLAYER POINTS STATE
		 * ====================
		*/
		case STATE_PLAYER_POINT:
		{
			EventDispatcher.register("STATE_PLAYER_POINT", new HitZone[] {SoundManager.leftSoftKey, SoundManager.rightSoftKey, this.playerZone});
			EventDispatcher.focus("STATE_PLAYER_POINT");
			if (this.firstFrame)
			{
				// The record is written with the committed counts, which do not yet include this
				// point.
				this.saveState();
				this.saveProgress();
				// At 10 or more points the scorer shows frame 13.
				if (this.playerPoints >= 10)
				{
					this.playerFrame = 13;
				}
				// Timer 3 holds the screen for 1000 units before fire is accepted or the game
				// ends; timer 2 drives the blink.
				SoundManager.startTimer(3, 1000L);
				SoundManager.startTimer(2, 500L);
				this.blinkOn = false;
			}
			if (SoundManager.isTimerDone(2))
			{
				SoundManager.startTimer(2, 500L);
				this.blinkOn = !this.blinkOn;
			}
			// The game ends at 11 points with a lead of two: 11-9 ends it, 11-10 plays on until a
			// lead such as 13-11. The game point label shows until timer 3 runs out.
			if ((this.playerPoints >= 11 && (this.playerPoints - this.opponentSavedPoints) >= 2))
			{
				if (SoundManager.isTimerDone(3))
				{
					this.setState(STATE_WIN);
				}
				else
				{
					this.labelText = this.gamePointText;
				}
				break;
			}

			// Confirming commits the new count, then the server for the new total is chosen.
			if (this.firePressed && SoundManager.isTimerDone(3))
			{
				this.playerSavedPoints = this.playerPoints;
				if (this.canServe(this.playerSavedPoints + this.opponentSavedPoints))
				{
					this.setState(STATE_PLAYER_SERVICE_POWER);
				}
				else
				{
					this.setState(STATE_OPPONENT_SERVICE);
				}
			}
			break;
		}

		/* ====================
		 *  OPPONENT POINTS STATE
		 * ====================
		*/
		case STATE_OPPONENT_POINT:
		{
			// Same flow as the player's point screen with the roles swapped, ending in STATE_LOSE.
			EventDispatcher.register("STATE_OPPONENT_POINT", new HitZone[] {SoundManager.leftSoftKey, SoundManager.rightSoftKey, this.playerZone});
			EventDispatcher.focus("STATE_OPPONENT_POINT");
			if (this.firstFrame)
			{
				this.saveState();
				this.saveProgress();
				if (this.opponentPoints >= 10)
				{
					this.opponentFrame = 13;
				}
				SoundManager.startTimer(3, 1000L);
				SoundManager.startTimer(2, 500L);
				this.blinkOn = false;
			}
			if (SoundManager.isTimerDone(2))
			{
				SoundManager.startTimer(2, 500L);
				this.blinkOn = !this.blinkOn;
			}
			if ((this.opponentPoints >= 11 && (this.opponentPoints - this.playerSavedPoints) >= 2))
			{
				if (SoundManager.isTimerDone(3))
				{
					this.setState(STATE_LOSE);
				}
				else
				{
					this.labelText = this.gamePointText;
				}
				break;
			}

			if (this.firePressed && SoundManager.isTimerDone(3))
			{
				this.opponentSavedPoints = this.opponentPoints;
				if (this.canServe(this.playerSavedPoints + this.opponentSavedPoints))
				{
					this.setState(STATE_PLAYER_SERVICE_POWER);
				}
				else
				{
					this.setState(STATE_OPPONENT_SERVICE);
				}
			}
			break;
		}

		/* ==========
		 *  WIN STATE
		 * ===========
		*/
		case STATE_WIN:
		{
			// Same panel touch zone as on the versus screen.
			HitZone winZone = HitZone.create(25, 76, 190, 166, 601);
			winZone.setAction(10, -1);
			EventDispatcher.register("TT_STATE_WIN", new HitZone[] {SoundManager.leftSoftKey, SoundManager.rightSoftKey, winZone});
			EventDispatcher.focus("TT_STATE_WIN");
			if (this.firstFrame)
			{
				// playerWon feeds syncRoundResult, the result panel and the end screens.
				this.playerWon = true;
				this.labelText = this.matchWonText;
			}

			if (this.firePressed)
			{
				this.setState(STATE_RESULT);
				this.labelText = -1;
			}
			break;
		}

		/* ===========
		 *  LOSE STATE
		 * ===========
		*/
		case STATE_LOSE:
		{
			HitZone loseZone = HitZone.create(25, 76, 190, 166, 601);
			loseZone.setAction(10, -1);
			EventDispatcher.register("TT_STATE_LOSE", new HitZone[] {SoundManager.leftSoftKey, SoundManager.rightSoftKey, loseZone});
			EventDispatcher.focus("TT_STATE_LOSE");
			if (this.firstFrame)
			{
				this.playerWon = false;
			}

			if (this.firePressed)
			{
				this.setState(STATE_RESULT);
				this.labelText = -1;
			}
			break;
		}

		/*
		 * ===========
		 *  RESULT STATE
		 * ===========
		 */
		case STATE_RESULT: {
			HitZone resultZone = HitZone.create(25, 76, 190, 166, 601);
			resultZone.setAction(10, -1);
			EventDispatcher.register("TT_RESULT_SCREEN", new HitZone[]{
				SoundManager.leftSoftKey,
				SoundManager.rightSoftKey,
				resultZone
			});
			EventDispatcher.focus("TT_RESULT_SCREEN");
			// Routes the match once. Outside a championship the round is cleared and the home menu
			// follows. In a championship a win moves round 0 to 1 and 1 to 2, and a win in round 2
			// shows the medal screen with frame 0, or frame 2 in the bronzeMatch. A loss in round
			// 1 still moves on to round 2 as bronzeMatch, a loss in round 2 outside it shows medal
			// frame 1, and any other loss goes home.
			if (this.firstFrame) {
				int lo = this.getRound();
				this.roundNumber = lo;
				if (!this.isChampionship()) {
					this.pendingNextState = STATE_HOME_MENU;
					this.setRound(-1);
				} else {
					if (this.playerWon) {
						if ((lo + 1) > 2) {
							this.setRound(-1);
							this.medalSprite.setFrame(this.bronzeMatch == 0 ? 0 : 2);
							this.pendingNextState = STATE_WIN_GAME;
						} else {
							this.setRound(lo + 1);
							this.pendingNextState = STATE_NEXT_ROUND;
						}
						this.bronzeMatch = 0;
					} else {
						if (lo == 2 && this.bronzeMatch == 0) {
							this.pendingNextState = STATE_WIN_GAME;
							this.setRound(-1);
							this.medalSprite.setFrame(1);
						} else {
							if (lo == 1) {
								this.setRound(lo + 1);
								this.pendingNextState = STATE_NEXT_ROUND;
								this.bronzeMatch = 1;
							} else {
								this.pendingNextState = STATE_HOME_MENU;
								this.setRound(-1);
							}
						}
					}
				}
				// Because state is STATE_RESULT here, saveState writes a zeroed record.
				this.saveState();
				this.saveProgress();
			}

			if (this.firePressed) {
				this.setState(this.pendingNextState);
			}
			break;
		}

		/* ======================
		 *  TRY AGAIN CONFIRM STATE
		 * ======================
		*/
		case STATE_HOME_MENU:  {
			// The two menu choices get touch zones placed and registered each frame.
			GameMenu.getInstance().leftZone.setBounds(60, 210, 50, 25);
			GameMenu.getInstance().rightZone.setBounds(130, 210, 50, 25);
			EventDispatcher.register("TT_TRY_AGAIN", new HitZone[]{
				SoundManager.leftSoftKey,
				SoundManager.rightSoftKey,
				GameMenu.getInstance().rightZone,
				GameMenu.getInstance().leftZone
			});
			EventDispatcher.focus("TT_TRY_AGAIN");

			if (this.firstFrame) {
				this.tryAgain = true;
			}
			// Try again starts a fresh match with resetRound and goes straight to the serve power
			// bar, skipping the versus and ready screens; the other choice exits. Either of the
			// other two key masks flips the choice.
			if ((keys & 0x210200) != 0) {
				if (this.tryAgain) {
					this.resetRound();
					this.setState(STATE_PLAYER_SERVICE_POWER);
				} else {
					this.setState(STATE_EXIT);
				}
			} else if ((keys & 0x104) != 0 || (keys & 0x408) != 0) {
				this.tryAgain = !this.tryAgain;
			}
			break;
		}

		/* ==========
		 * NEXT ROUND STATE
		 * ==========
		 */
		case STATE_NEXT_ROUND:
			// Fire starts the next round's match directly, with resetRound loading that round's
			// tuning.
			if ((keys & 0x210200) != 0) {
				this.resetRound();
				this.setState(STATE_PLAYER_SERVICE_POWER);
			}
			break;

		/* ==========
		 * WIN GAME STATE
		 * ==========
		 */
		case STATE_WIN_GAME:
			// Fire on the medal screen leaves through STATE_EXIT.
			if ((keys & 0x210200) != 0) {
				this.setState(STATE_EXIT);
			}
			break;

		/*
		 * ===========
		 *  PAUSE STATE
		 * ===========
		*/
		case STATE_PAUSED:
		{
			// showPauseMenu runs on the first pause frame; pollPauseMenu returns above 0 to resume
			// and below 0 to quit.
			if (this.firstFrame)
			{
				this.showPauseMenu();
			}

			int res;
			if ((res = this.pollPauseMenu()) > 0)
			{
				SoundManager.resumeTimers();

				// The snapshot taken when pausing is restored directly, bypassing setState, and
				// the next update is skipped.
				this.skipFrame = true;
				/* restore state */
				this.state = savedState;
				this.nextState = savedNextState;
				this.firstFrame = savedFirstFrame;

				/* a rally in progress restarts with a serve */
				if (this.state == STATE_READY
					|| this.state == STATE_PLAYER_SERVICE_POWER
					|| this.state == STATE_PLAYER_SERVICE
					|| this.state == STATE_OPPONENT_SERVICE
					|| this.state == STATE_PLAYER_WILL_HIT
					|| this.state == STATE_OPPONENT_WILL_HIT
					|| this.state == STATE_POWER)
				{
					// A rally interrupted by the pause is dropped: play restarts from the serve
					// for the committed point total, so no point is awarded for it.
					this.setState(this.canServe(this.playerSavedPoints + this.opponentSavedPoints) ? STATE_PLAYER_SERVICE_POWER : STATE_OPPONENT_SERVICE);
				}
				SoundManager.setPaused(false);
			}
			else if (res < 0)
			{
				SoundManager.resumeTimers();
				this.setState(STATE_EXIT);
			}
			break;
		}

		default:
			break;
		}

		// The idle bob runs in every state from STATE_READY upward, which includes the result,
		// menu and pause screens.
		if (this.state >= STATE_READY)
		{
			this.updateBounce();
		}
		SoundManager.tickResume();
	}

	public final void onHide()
	{
		// Hiding the screen pauses it under the same conditions as the pause key, with no key
		// check.
		if (state != STATE_PAUSED && state > STATE_WARNING && nextState != STATE_PAUSED)
		{
			SoundManager.pauseTimers();
			savedState = state;
			savedNextState = nextState;
			savedFirstFrame = firstFrame;
			this.setState(STATE_PAUSED);

			SoundManager.setPaused(true);
		}
	}

	public final void onShow()
	{
		// Showing the screen during STATE_START sets titlePending; other states are left as they
		// are.
		if (state == STATE_START)
		{
			this.titlePending = true;
		}
	}

	private void updateBounce()
	{
		// Timer 0 restarts every 350 units, flipping bounceOffset between 0 and 1.
		if (SoundManager.isTimerDone(0))
		{
			SoundManager.startTimer(0, 350L);
			this.bounceOffset = 1 - this.bounceOffset;
		}
	}

	/**
	 * Finds where a side must stand to hit a ball aimed at lateral ballTargetX on its end. The
	 * target is projected at that side's depth, and reach is the gap between body and ball: 50 px
	 * for the player, -23 for the opponent. The stand x is the projection minus side * reach; a
	 * projection of 150 with the player at 120 compares |150-170| = 20 with |150-70| = 80, picks
	 * side 1 and stands at 100.
	 */
	private int[] computeHitPosition(boolean player, int ballTargetX)
	{
		int depth;
		int currentX;
		int reach;
		if (player)
		{
			depth = 0;
			currentX = this.playerPos >> 10;
			reach = 50;
		}
		else
		{
			depth = 2271915;
			currentX = this.opponentPos >> 10;
			reach = -23;
		}
		int[] proj = this.computeProjection(ballTargetX, depth, 0x7800);

		int side;
		// During serve setup and initialisation the side is always +1.
		if (state == STATE_PLAYER_SERVICE_POWER || state == STATE_OPPONENT_SERVICE || state == STATE_INIT)
		{
			side = 1;
		}
		else if (ballTargetX < 0x40000)
		{
			// A target in the left quarter (below 0x40000 of the 0x100000 width) puts the ball on
			// the player's side -1 and the opponent's side +1; the right quarter does the
			// opposite.
			if (!player)
			{
				side = 1;
			}
			else
			{
				side = -1;
			}
		}
		else if (ballTargetX > 0xC0000)
		{
			if (player)
			{
				side = 1;
			}
			else
			{
				side = -1;
			}
		}
		else
		{
			/* take the side closest to the projected ball */
			side = Math.abs(proj[0] - (currentX + reach)) < Math.abs(proj[0] - (currentX - reach))
				? 1
				: -1;
		}

		// The result lands in the shared static positions array, replacing the previous caller's
		// values; the turn states keep reading it each frame until the next updatePlayer or
		// updateCue call.
		positions[1] = side;
		positions[0] = proj[0] - positions[1] * reach;
		return positions;
	}

	/**
	 * Projects a table position to the screen.
	 * @param tableX the lateral position of the ball.
	 * @param depth the depth of the ball.
	 * @param height the height of the ball.
	 * @return <code>int[]<code>{x0, y0, frame, x1, y1}<code>
	 */
	private int[] computeProjection(int tableX, int depth, int height)
	{
		/* translate coordinates to make center at 0 */
		int x = (tableX * 200 / (8 * 0x20000) - 100);
		// Depth becomes y from 0 at the opponent's end to 104 at the player's end, and lateral
		// position x from -100 to 100 across the table. x is then scaled for perspective from 50%
		// at y 0 to 100% at y 104 and centered on the screen: table x 0x100000 gives 100, which
		// stays 100 at depth 0 but becomes 50 at the far end.
		int y = (2271915 - depth) * 104 / 2271915;
		int x1 = x * (50 + y * 50 / 104) / 100;
		x1 += Platform.getWidth() >> 1;

		int y1 = y + this.tableTopY;
		this.projection[3] = x1;
		this.projection[4] = y1;
		// The size frame grows with y, so the ball shows its last frame nearest the player;
		// clamping covers depths beyond either end.
		int s = y * this.ballSprites[this.ballStyle].frameCount / 104;
		if (s < 0)
		{
			s = 0;
		}
		else if (s >= this.ballSprites[this.ballStyle].frameCount)
		{
			s = this.ballSprites[this.ballStyle].frameCount - 1;
		}
		this.projection[2] = s;
		this.projection[0] = x1;
		// Height is subtracted in pixels only for the ball point; the shadow point in slots 3 and
		// 4 stays on the table.
		this.projection[1] = y1 - (height >> 10);
		return this.projection;
	}

	/**
	 * Aims the ball from (sourceX, sourceY) to (destX, destY) at the given speed per frameDelta
	 * unit. The difference is shifted right by 7 first so its squared length fits an int: 2271915
	 * >> 7 is 17749, squared about 315 million. For the player's serve, (-8192, 17749) has length
	 * about 19548, so speed 3000 gives velX about -1257 and velY about 2723. If both shifted
	 * differences are 0 the old velocity stays.
	 */
	private void setTarget(int velocity, int sourceX, int sourceY, int destX, int destY)
	{
		int x = (destX - sourceX) >> 7;
		int y = (destY - sourceY) >> 7;
		int sum;
		if ((sum = x * x + y * y) > 0)
		{
			int dist = Platform.sqrt(sum);

			this.velX = velocity * x / dist;
			this.velY = velocity * y / dist;
		}

		// The speed is also classified into shotMode; only the three exact speeds change it.
		if (velocity == 3000)
		{
			this.shotMode = 0;
		}
		else if (velocity == 4500)
		{
			this.shotMode = 1;
		}
		else if (velocity == 6500)
		{
			this.shotMode = 2;
		}
	}

	/**
	 * Moves the marker by 1800 * frameDelta >> 10 in powerDir and reflects it at both ends: a step
	 * to 1060 comes back as 1024 - 36 = 988 and turns upward, and a step to -30 becomes 30 and
	 * turns downward. A frameDelta of 50 moves it 87 units.
	 */
	private void stepPowerLevel()
	{
		int speed = 1800;
		this.powerLevel += this.powerDir * speed * Platform.getFrameDelta() >> 10;

		/* bounce between 0 and 1024 */
		if (this.powerLevel > 1024)
		{
			this.powerDir = -1;
			this.powerLevel = 1024 - (this.powerLevel % 1024);
		}
		else if (this.powerLevel < 0)
		{
			this.powerDir = 1;
			this.powerLevel = -this.powerLevel;
		}
	}

	private boolean updateFlight()
	{
		// Integrates the toss: height rises by verticalSpeed * frameDelta >> 10 and the speed
		// drops by 696729 * frameDelta >> 10. With frameDelta 40 the first step adds 11520 (about
		// 11 px) and removes 27216 of speed, so the speed turns negative after about 11 frames.
		// Returns true on the frame the height goes below 0.
		this.ballHeight += this.verticalSpeed * Platform.getFrameDelta() >> 10;
		this.verticalSpeed -= 696729 * Platform.getFrameDelta() >> 10;
		/* remember the peak height */
		if (this.verticalSpeed < 0 && this.peakHeight == 0)
		{
			// peakHeight is recorded on the first falling step only, because it must still be 0.
			this.peakHeight = this.ballHeight;
		}
		if (ballHeight < 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns the ball's height over the table from progress, the depth travelled from the hitting
	 * end; the top of either curve is 0x7800, 30 px.
	 */
	private int arcHeight(int progress, boolean serve)
	{
		int x;
		if (serve)
		{
			// The serve curve repeats every 1135957 (half the table) and is aligned so progress 0
			// is at the top (shifted 1, 30 px) while progress 567978 and 1703935 come out at about
			// 0 height, one bounce on each half.
			int shifted = (progress + 1703936) % 1135957 - 567978;
			x = (shifted >> 5) * (shifted >> 5);
			// Shifting before squaring and again after multiplying keeps every product inside an
			// int: 17750 squared is about 315 million.
			x = (this.serveArcCoef * (x >> 14) >> 14);
			return x + 0x7800;
		}
		// The rally curve clamps progress to the table and mirrors anything past the three-quarter
		// line back toward the net, so the ball rises again after bouncing.
		x = progress;
		if (x < 0)
		{
			x = 0;
		}
		else if (x > 2271915)
		{
			x = 2271915;
		}
		/* mirror the last part of the range */
		if (x > 1703936)
		{
			x = 1703936 * 2 - x;
		}
		// Worked values with coefficient -26177: progress 567978 gives 30 px, 0 and 1135957 give
		// about 22.5 px, and 1703936 gives 0, the bounce; past it the mirror climbs back toward
		// 22.5 px at the far end.
		x = ((x - 567978) >> 6) * (x - 567978 >> 6);
		x = this.rallyArcCoef * (x >> 14) >> 14;
		return 0x7800 + x;
	}

	/**
	 * Inits the parabola coefficients.
	 */
	private void initCoefficients()
	{
		// rallyArcCoef is 3 below the serve value, a slightly steeper rally curve.
		this.serveArcCoef = -26174;
		this.rallyArcCoef = this.serveArcCoef - 3;
	}

	/**
	 * Moves the ball one time unit.
	 * @return 1 if the ball missed the table, 2 if it went past a player, else 0
	 */
	private int updateBall()
	{
		// Keeps the previous position for the crossing tests and predictBall, then moves by
		// velocity * frameDelta. With velY 2723 and frameDelta 50 the ball advances 136150 per
		// frame, about 17 frames from end to end.
		this.prevBallX = this.ballX;
		this.prevBallY = this.ballY;

		this.ballX += this.velX * Platform.getFrameDelta();
		this.ballY += this.velY * Platform.getFrameDelta();
		// The past-player checks depend on whose turn it is: beyond 2771915 on the opponent's
		// turn, below -900000 on the player's, both returning 2 whatever the lateral position.
		if (state == STATE_OPPONENT_WILL_HIT && ballY > 2771915)
		{
			return 2;
		}
		else if (state == STATE_PLAYER_WILL_HIT && ballY < -900000)
		{
			return 2;
		}
		else
		{
			// The out check runs only on the frame the ball crosses the bounce line on the
			// receiver's half, three quarters deep when moving away from the player or a quarter
			// deep when moving toward them; outside 0..1048576 it returns 1.
			if ((this.velY > 0 && this.prevBallY < 1703936 && this.ballY >= 1703936)
					|| this.velY < 0 && this.prevBallY > 567978 && this.ballY <= 567978)
			{
				if (this.ballX < 0)
				{
					return 1;
				}
				if (this.ballX > 1048576)
				{
					return 1;
				}
			}
		}
		return 0;
	}

	private void updateCue()
	{
		// cueY is the depth the ball reaches 100 frameDelta units before the far end: velY 2723
		// puts it at 2271915 - 272300 = 1999615. The miss roll uses opponentEnergy from before
		// this turn's move is added.
		this.cueY = 2271915 - this.velY * 100;
		/* decide whether the opponent misses the ball */
		if (this.shotMode == 0)
		{
			// A style 2 ball at speed 3000 is never missed.
			if (this.ballStyle == 2)
			{
				swingMisses = false;
			}
			else
			{
				this.swingMisses = this.nextRandom(this.maxEnergy * this.coefLow >> 10) < this.opponentEnergy;
			}
		}
		else
		{
			if (this.shotMode == 1)
			{
				// On a faster shot that will be missed, the cue moves to a quarter (mode 1) or a
				// sixteenth (mode 2) of that distance from the end, so the swing starts later.
				this.swingMisses = this.nextRandom(this.maxEnergy * this.coefMid >> 10) < this.opponentEnergy;
				if (this.swingMisses)
				{
					this.cueY = 2271915 - (this.velY * 100 >> 2);
				}
			}
			else if (this.shotMode == 2)
			{
				this.swingMisses = this.nextRandom(this.maxEnergy * this.coefHigh >> 10) < this.opponentEnergy;
				if (this.swingMisses)
				{
					this.cueY = 2271915 - (this.velY * 100 >> 4);
				}
			}
		}
		// The opponent's hit position follows the shot's target.
		this.computeHitPosition(false, this.targetX);
		/* keep track of energy */
		this.opponentDelta = Math.abs((this.opponentPos >> 10) - positions[0]);
		// Energy gains the pixel distance to move plus half of it again when the side changes,
		// then is capped at maxEnergy: a 40 px move with a side change adds 60.
		this.opponentEnergy += this.opponentDelta;
		if (this.lastOpponentDir != positions[1])
		{
			this.lastOpponentDir = positions[1];
			this.opponentEnergy += this.opponentDelta >> 1;
		}
		if (this.opponentEnergy > this.maxEnergy)
		{
			this.opponentEnergy = this.maxEnergy;
		}
	}

	/**
	 * Moves the opponent towards the specified destination point.
	 * @param destination
	 * @param direction
	 * @return whether the destination was reached
	 */
	private boolean moveOpponent(int destination, int direction)
	{
		// Arrival needs an exact pixel match; otherwise the position steps by -direction * 150 *
		// frameDelta in fixed point and snaps to the destination, on the idle frame, once it
		// reaches or passes it in that step's direction.
		if (this.opponentPos >> 10 == destination)
		{
			return true;
		}
		this.opponentPos -= direction * 150 * Platform.getFrameDelta();

		if ((direction == 1 && (this.opponentPos >> 10) <= destination) || (direction == -1 && (this.opponentPos >> 10) >= destination))
		{
			this.opponentPos = destination << 10;
			this.opponentFrame = 0;
			return true;
		}
		// Running frames: 1 or 3 for side +1, 2 or 4 for side -1, with the second used once more
		// than 17 px of opponentDelta are covered.
		int dist = Math.abs((this.opponentPos >> 10) - destination);
		if (direction == 1)
		{
			this.opponentFrame = 1;
			if (this.opponentDelta - dist > 17)
			{
				this.opponentFrame = 3;
			}
		}
		else
		{
			this.opponentFrame = 2;
			if (this.opponentDelta - dist > 17)
			{
				this.opponentFrame = 4;
			}
		}

		return false;
	}

	/**
	 * Animates the opponent's swing once the ball passed the cue line.
	 * @return whether the swing finished without a miss
	 */
	private boolean checkReturn()
	{
		// The swing timer starts when the ball passes cueY and walks returnBase plus 0, 1, 2. At
		// the 0-to-1 step chooseSwing sends the ball back unless the swing will miss; at the
		// 1-to-2 step the method returns true for a return and false for a miss, and a miss leaves
		// the opponent on its last swing frame while the ball goes on past it.
		if (this.returnTimer < 0 && this.ballY > this.cueY)
		{
			this.returnTimer = 0;
		}
		if (this.returnTimer >= 0)
		{
			this.prevReturnTimer = this.returnTimer;
			this.returnTimer += Platform.getFrameDelta() * 1024 / 100;
			if (this.returnTimer > 2048)
			{
				this.returnTimer = 2048;
			}
			this.opponentFrame = this.returnBase + (this.returnTimer >> 10);
			if (this.prevReturnTimer >> 10 == 1 && this.returnTimer >> 10 == 2)
			{
				if (this.swingMisses)
				{
					return false;
				}
				this.opponentFrame = 0;
				return true;
			}
			if (this.prevReturnTimer >> 10 == 0 && this.returnTimer >> 10 == 1)
			{
				if (!this.swingMisses)
					this.chooseSwing();
			}
		}
		return false;
	}

	/**
	 * Picks where the opponent aims and how fast. With chance wideAimChance percent it aims near
	 * the edge away from the player: a player at or past mid-screen ((playerPos >> 9) is twice the
	 * pixel x) gets a percent from pickWeighted with bounds 10 and 15, otherwise 85 and 90; else
	 * the bounds are 10 and 90.
	 */
	private void chooseSwing()
	{
		int offside = this.nextRandom(100) < this.wideAimChance ? 1 : 0;

		if (offside != 0)
		{
			/* aim at the edge away from the player */
			this.targetX = (this.playerPos >> 9) >= Platform.getWidth() ? 1048576 * this.pickWeighted(10, 15, 3, 10, 15) / 100 : 1048576 * this.pickWeighted(85, 90, 3, 85, 90) / 100;
		}
		else
		{
			this.targetX = 1048576 * this.pickWeighted(10, 90, 2, 10, 90) / 100;
		}

		// A style 2 ball comes back as a big shot at 4500, or at 6500 when nextRandom(1024)
		// reaches threshold, and the ball returns to style 0.
		if (this.ballStyle == 2)
		{
			int velocity = 4500;
			if (this.nextRandom(1024) >= this.threshold)
			{
				velocity = 6500;
			}
			this.bigShot = true;
			this.setTarget(velocity, ballX, ballY, targetX, 0);
			this.ballStyle = 0;
			return;
		}
		// A full energy bar is spent on a style 1 ball, which opens the strategy panel when the
		// player hits it.
		if (this.opponentEnergy >= this.maxEnergy)
		{
			this.opponentEnergy = 0;
			this.ballStyle = 1;
		}
		this.setTarget(3000, ballX, ballY, targetX, 0);
	}

	/**
	 * Player's counterpart of updateCue's tracking: the hit position for targetX, and
	 * playerDistance gains the move plus half again on a side change.
	 */
	private void updatePlayer()
	{
		this.computeHitPosition(true, this.targetX);
		/* keep track of distance to check whether the 'big shot' will be used */
		this.playerDelta = Math.abs((this.playerPos >> 10) - positions[0]);
		this.playerDistance += this.playerDelta;

		if (this.lastPlayerDir != positions[1])
		{
			this.lastPlayerDir = positions[1];
			this.playerDistance += this.playerDelta >> 1;
		}
	}

	/**
	 * Like moveOpponent but stepping +direction * 300 * frameDelta, twice as fast and opposite in
	 * sign, with 34 px for the second running frame.
	 */
	private boolean movePlayer(int destination, int direction)
	{
		if (this.playerPos >> 10 == destination)
		{
			return true;
		}
		this.playerPos += direction * 300 * Platform.getFrameDelta();

		if ((direction == 1 && (this.playerPos >> 10) >= destination) || (direction == -1 && (this.playerPos >> 10) <= destination))
		{
			this.playerPos = destination << 10;
			this.playerFrame = 0;
			return true;
		}

		int dist = Math.abs((this.playerPos >> 10) - destination);
		if (direction == 1)
		{
			this.playerFrame = 1;
			if (this.playerDelta - dist > 34)
			{
				this.playerFrame = 3;
			}
		}
		else
		{
			this.playerFrame = 2;
			if (this.playerDelta - dist > 34)
			{
				this.playerFrame = 4;
			}
		}

		return false;
	}

	/**
	 * At the swing's start predictBall fixes where the ball will be 100 units later. At the 0-to-1
	 * step the ball must be nearer than 600000 to the player's end: a style 1 ball with the panel
	 * unused opens STATE_POWER, other balls are hit at once; otherwise the swing misses. At the
	 * 1-to-2 step a miss clears swinging so fire can start a new swing, and a hit returns true.
	 */
	private boolean updatePlayerSwing(int side)
	{
		if (this.playerSwingTimer < 0)
		{
			this.playerSwingTimer = 0;
			this.predictBall(100);
		}
		this.prevPlayerSwingTimer = this.playerSwingTimer;
		this.playerSwingTimer += Platform.getFrameDelta() * 1024 / 100;
		if (this.playerSwingTimer > 2048)
		{
			this.playerSwingTimer = 2048;
		}
		this.playerFrame = this.playerSwingBase + (this.playerSwingTimer >> 10);

		if (this.prevPlayerSwingTimer >> 10 == 1 && this.playerSwingTimer >> 10 == 2)
		{
			this.playerFrame = 0;
			if (swingMisses)
			{
				/* missed, swing again */
				this.swinging = false;
				this.playerSwingTimer = -1;
				return false;
			}

			return true;
		}
		if (this.prevPlayerSwingTimer >> 10 == 0 && this.playerSwingTimer >> 10 == 1)
		{
			if (this.ballY < 600000)
			{
				if (this.ballStyle == 1 && this.strategyIndex == -1)
				{
					this.setState(STATE_POWER);
				}
				else
				{
					this.hitBall(side);
				}
				this.swingMisses = false;
			}
			else
			{
				/* too late */
				this.swingMisses = true;
			}
		}
		return false;
	}

	/**
	 * Extrapolates from the previous frame's position, not the current one.
	 */
	private void predictBall(int millis)
	{
		this.predictX = this.prevBallX + this.velX * millis;
		this.predictY = this.prevBallY + this.velY * millis;
	}

	/**
	 * Sends the ball back from the predicted point toward the opponent's end. The angle grows with
	 * depth: targetX = ballX - side * (((ballY >> 4) * 16384 / 800000) << 10), so a ball at depth
	 * 560000 gives 716 << 10 = 733184 and, on side +1, targetX = ballX - 733184.
	 */
	private void hitBall(int side)
	{
		this.ballX = this.predictX;
		this.ballY = this.predictY;
		this.prevBallX = this.ballX;
		this.prevBallY = this.ballY;
		this.targetX = -side * ((this.ballY >> 4) * (1 << 14) / 800000 << 10) + this.ballX;
		int speed = 3000;
		// Style 1 balls take the outcome under the strategy cursor; other balls become style 2
		// once playerDistance reaches smashDistance.
		if (this.ballStyle == 1)
		{
			switch (this.strategyRolls[this.strategyOrder[this.strategyIndex]])
			{
				case 0:
					this.ballStyle = 0;
					speed = 6500;
					this.bigShot = true;
					break;
				case 1:
					this.ballStyle = 0;
					speed = 4500;
					this.bigShot = true;
					break;
				case 2:
					this.ballStyle = 2;
					break;
				case 3:
					this.ballStyle = 0;
					break;
				default:
					break;
			}
		}
		else if (this.playerDistance >= this.smashDistance)
		{
			this.playerDistance = 0;
			this.ballStyle = 2;
		}
		this.setTarget(speed, this.ballX, this.ballY, this.targetX, 2271915);
	}

	/**
	 * Only the live count rises here; the point screen commits it to the saved count later.
	 */
	private void scorePoint(boolean player)
	{
		if (player)
		{
			this.playerPoints++;
			this.setState(STATE_PLAYER_POINT);
		}
		else
		{
			this.opponentPoints++;
			this.setState(STATE_OPPONENT_POINT);
		}
	}

	/**
	 * Tells whether the player serves after the given number of played points.
	 */
	private static boolean canServe(int n)
	{
		// Serve changes every two points below 20 played points and every point from 20 on: totals
		// 0 and 1 are the player's, 2 and 3 the opponent's, 18 and 19 the opponent's, then 20 the
		// player's and 21 the opponent's.
		if (n < 20)
		{
			n = n >> 1;
		}
		return (n & 0x1) == 0;
	}

	/**
	 * Fills the five slots with outcomes 0, 1 and 2 plus two draws from nextRandom(4), then makes
	 * five swaps between slots drawn with nextRandom(5); the cursor starts at strategyOrder's
	 * first entry.
	 */
	private void shuffleStrategy()
	{
		this.strategyIndex = 0;
		int value = 0;
		this.strategyRolls[value++] = 0;
		this.strategyRolls[value++] = 1;
		this.strategyRolls[value++] = 2;

		this.strategyRolls[value++] = this.nextRandom(4);
		this.strategyRolls[value++] = this.nextRandom(4);

		for (int os = 0; os < this.strategyRolls.length; os++)
		{
			int p1 = this.nextRandom(5);
			int p2 = this.nextRandom(5);
			int tmpVal = this.strategyRolls[p1];
			this.strategyRolls[p1] = this.strategyRolls[p2];
			this.strategyRolls[p2] = tmpVal;
		}
	}

	/**
	 * The cursor steps to the next entry of strategyOrder each time timer 4 (250 units) runs out,
	 * wrapping after the sixth.
	 */
	private void advanceStrategy()
	{
		if (SoundManager.isTimerDone(4))
		{
			SoundManager.startTimer(4, 250L);
			this.strategyIndex = (this.strategyIndex + 1) % this.strategyOrder.length;
		}
	}

	/**
	 * Draws back to front for the current state: court and score from STATE_WARNING on, then the
	 * state's overlays, the soft keys and finally the event dispatcher's layer.
	 */
	public final void render(Graphics g)
	{
		// The title screen replaces everything else at STATE_START.
		if (state == STATE_START)
		{
			this.drawTitle(g);
			return;
		}

		g.setColor(0);
		g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());

		if (state >= STATE_WARNING)
		{
			this.paintCourt(g);
			this.paintScore(g);
		}
		if (state == STATE_PLAYER_SERVICE_POWER)
		{
			this.paintPowerBar(g);
		}
		if (this.state == STATE_POWER)
		{
			this.paintStrategy(g);
		}
		if (this.labelText != -1)
		{
			this.paintLabel(g, this.labelText);
		}
		// The versus panel under the intro uses paintResult, which draws its score rows only in
		// STATE_RESULT.
		if (this.state == STATE_WARNING || this.state == STATE_LOGOS)
		{
			this.paintResult(g);
		}
		if (this.state == STATE_WARNING)
		{
			this.drawIntro(g);
		}
		switch (this.state)
		{
		case STATE_RESULT:
			this.paintResult(g);
			break;
		case STATE_HOME_MENU:
			if (this.playerWon)
			{
				this.drawTryAgain(g, this.winBadge, this.tryAgainPrompt, this.tryAgain);
				break;
			}
			this.drawTryAgain(g, this.loseBadge, this.tryAgainPrompt, this.tryAgain);
			break;
		case STATE_NEXT_ROUND:
			this.drawNextRound(g, this.winBadge, this.nextRoundPrompt);
			break;
		case STATE_WIN_GAME:
			this.drawGameWon(g, this.winBadge, this.medalSprite, this.gameWonPrompt);
			break;
		default:
			break;
		}
		if (this.state == STATE_PAUSED)
		{
			this.drawPauseOverlay(g);
		}
		if (this.state >= STATE_WARNING)
		{
			SoundManager.softKeyLayer.paint(g);
		}
		EventDispatcher.render(g);
	}

	/**
	 * Paints back to front: crowd, the two floor halves meeting at screen center, the opponent,
	 * the two table halves, the ball and net ordered by depth, the player and a held serve ball,
	 * then the celebration. tableTopY is refreshed before any ball projection of this frame.
	 */
	private void paintCourt(Graphics g)
	{
		int height = Platform.getHeight();
		int halfWidth = Platform.getWidth() / 2;
		int yOffset = height - this.floorSprite.getHeight();
		this.paintCrowd(yOffset, g);
		this.floorSprite.setFrame(0);
		this.floorSprite.setPosition(halfWidth - this.floorSprite.getWidth(), yOffset);
		this.floorSprite.paint(g);
		this.floorSprite.setFrame(1);
		this.floorSprite.setPosition(halfWidth, yOffset);
		this.floorSprite.paint(g);
		int tableY = height - this.tableSprite.getHeight();
		this.tableTopY = tableY;
		this.paintOpponent(g, tableY);

		this.tableSprite.setFrame(0);
		this.tableSprite.setPosition(halfWidth - this.tableSprite.getWidth(), tableY);
		this.tableSprite.paint(g);
		this.tableSprite.setFrame(1);
		this.tableSprite.setPosition(halfWidth, tableY);
		this.tableSprite.paint(g);

		/* the ball is drawn behind or in front of the net depending on its depth */
		if (!this.ballInFront && this.ballY > 1135957)
		{
			this.paintBall(g);
		}

		this.netSprite.setPosition(halfWidth - this.netSprite.getWidth() / 2, tableY + 31);
		this.netSprite.paint(g);
		if (!this.ballInFront && this.ballY <= 1135957)
		{
			this.paintBall(g);
		}

		this.paintPlayer(g, height);
		if (this.ballInFront)
		{
			this.paintBall(g);
		}
		// celebrateTimer advances 1024 per 100 frameDelta units; each 1024 is one sprite frame,
		// and past 2048 the animation stops and is reset.
		if (this.showCelebration)
		{
			this.celebrateTimer += Platform.getFrameDelta() * 1024 / 100;
			if (this.celebrateTimer > 2048)
			{
				this.celebrateTimer = 0;
				this.showCelebration = false;
				return;
			}
			this.celebrationSprite.setFrame(this.celebrateTimer >> 10);
			this.celebrationSprite.paint(g);
		}
	}

	private void paintCrowd(int y, Graphics g)
	{
		// The backdrop sits on the floor's top edge and the lane sprite is tiled across the full
		// width above it.
		int yOffset = y - this.backdropSprite.getHeight();
		this.backdropSprite.setPosition(0, yOffset);
		this.backdropSprite.paint(g);
		int laneY = yOffset - this.laneSprite.getHeight();
		int xOffset = 0;
		while (xOffset < Platform.getWidth())
		{
			this.laneSprite.setPosition(xOffset, laneY);
			this.laneSprite.paint(g);
			xOffset += this.laneSprite.getWidth();
		}
		/* fixed seed so the fans stay the same every frame */
		Platform.random.setSeed(this.randomSeed);

		// Rows are crowdRowYs offsets above the backdrop, drawn from the last entry down so the
		// highest row is painted first; rows starting above y 0 are skipped. Fans stand in columns
		// 95 px apart from x 3, each using a crowd sprite index from nextRandom(3), and sprite 1
		// shifts 19 px right in the first column and on a coin flip elsewhere.
		for (int os = this.crowdRowYs.length - 1; os >= 0; os--)
		{
			int _y = yOffset - this.crowdRowYs[os];
			if (_y >= 0)
			{
				for (int ox = 3; ox < Platform.getWidth(); ox += 95)
				{
					int rnd = this.nextRandom(3);
					int o = (rnd != 1) ? 0 : (ox == 3 ? 1 : this.nextRandom(2));
					this.crowdSprites[rnd].setPosition(ox + o * 19, _y);
					this.crowdSprites[rnd].paint(g);
				}
			}
		}
		// The generator is reseeded from the clock once the fans are drawn.
		Platform.random.setSeed(Platform.currentTime());
	}

	/**
	 * The opponent stands 55 px above the table top and bobs only on its idle frame.
	 */
	private void paintOpponent(Graphics g, int yOffset)
	{
		int lookIndex = this.getLookIndex(this.opponentCountry);
		this.opponentSprites[lookIndex].setFrame(this.opponentFrame);
		if (this.opponentFrame == 0)
		{
			this.opponentSprites[lookIndex].setPosition(this.opponentPos >> 10, yOffset - 55 + this.bounceOffset);
		}
		else
		{
			this.opponentSprites[lookIndex].setPosition(this.opponentPos >> 10, yOffset - 55);
		}
		this.opponentSprites[lookIndex].paint(g);
	}

	/**
	 * The player stands on the screen's bottom edge and bobs only on frame 0.
	 */
	private void paintPlayer(Graphics g, int yOffset)
	{
		this.playerSprite.setFrame(this.playerFrame);
		if (this.playerFrame == 0)
		{
			this.playerSprite.setPosition(this.playerPos >> 10,
					yOffset - this.playerSprite.getHeight() + this.bounceOffset);
		}
		else
		{
			this.playerSprite.setPosition(this.playerPos >> 10,
					yOffset - this.playerSprite.getHeight());
		}
		this.playerSprite.paint(g);

		// Touch zone 600 follows the sprite every frame, 100 px narrower and 20 px shorter, inset
		// 50 px from the left and 10 px from the top.
		HitZone hz = EventDispatcher.findById(600);
		if (hz != null)
		{
			hz.forceBounds(this.playerSprite.getAbsoluteX() - this.playerSprite.getWidth() / 2 + 50, this.playerSprite.getAbsoluteY() + 10,
					this.playerSprite.getWidth() - 100, this.playerSprite.getHeight() - 20);
		}
	}

	/**
	 * During the player's serve the ball is held at a fixed offset on the player sprite, raised by
	 * ballHeight, in its nearest size; during the opponent's serve it sits on the opponent sprite
	 * with half the raise and frame 0. In rally states the height comes from arcHeight on the
	 * distance from the hitter's end and the shadow is drawn first at the table point; other
	 * states draw no ball.
	 */
	private void paintBall(Graphics g)
	{
		if (this.state == STATE_PLAYER_SERVICE_POWER || this.state == STATE_PLAYER_SERVICE)
		{
			this.ballSprites[this.ballStyle].setPosition(this.playerSprite.getAbsoluteX() + 43,
					this.playerSprite.getAbsoluteY() + 83 - (this.ballHeight >> 10));
			this.ballSprites[this.ballStyle].setFrame(this.ballSprites[this.ballStyle].frameCount - 1);
		}
		else if (this.state == STATE_OPPONENT_SERVICE)
		{
			int lookIndex = this.getLookIndex(this.opponentCountry);
			this.ballSprites[this.ballStyle].setPosition(this.opponentSprites[lookIndex].getAbsoluteX() - 27,
					this.opponentSprites[lookIndex].getAbsoluteY() + 46 - (this.ballHeight >> 10) / 2);
			this.ballSprites[this.ballStyle].setFrame(0);
		}
		else if (this.state == STATE_PLAYER_WILL_HIT || this.state == STATE_OPPONENT_WILL_HIT || this.state == STATE_POWER)
		{
			this.ballHeight = this.arcHeight(this.velY > 0 ? this.ballY : 2271915 - this.ballY, this.serveInPlay);

			int[] project = this.computeProjection(this.ballX, this.ballY, this.ballHeight);
			this.ballShadow.setFrame(project[2]);
			this.ballShadow.setPosition(project[3], project[4]);
			this.ballShadow.paint(g);

			this.ballSprites[this.ballStyle].setFrame(project[2]);
			this.ballSprites[this.ballStyle].setPosition(project[0], project[1]);
		}
		else
		{
			return;
		}

		this.ballSprites[this.ballStyle].paint(g);
	}

	/**
	 * The opponent's row is drawn at the top of the panel and the player's 17 px lower; each shows
	 * a country name at an offset of the country index from one text id, and points right-aligned
	 * to x + 50.
	 */
	private void paintScore(Graphics g)
	{
		this.hudPanel.setPosition(2, 2);
		this.hudPanel.paint(g);

		Platform.setFont(5);
		Platform.drawText(g, Platform.getOffset(SoundManager.resolveText(-2013265858) + this.opponentCountry), this.hudPanel.getAbsoluteX() + 6, this.hudPanel.getAbsoluteY() + 4 - 2, 0);
		{
			int stringId = Platform.getOffset(-2080047089);
			int depth;
			// The scorer's count blinks between font 5 raised 3 px and font 6 at the row's
			// baseline.
			if (this.state == STATE_OPPONENT_POINT && this.blinkOn)
			{
				Platform.setFont(6);
				depth = 0;
			}
			else
			{
				Platform.setFont(5);
				depth = 3;
			}

			Platform.writeNumber(stringId, this.opponentPoints, 3, true);
			int w = Platform.getTextWidth(stringId, true);
			Platform.drawText(g, stringId, this.hudPanel.getAbsoluteX() + 50 - w, this.hudPanel.getAbsoluteY() + 4 - depth, 0);
		}

		Platform.setFont(5);
		Platform.drawText(g, Platform.getOffset(SoundManager.resolveText(-2013265858) + this.getPlayerCountry()), this.hudPanel.getAbsoluteX() + 6, this.hudPanel.getAbsoluteY() + 21 - 2, 0);
		{
			int stringId = Platform.getOffset(-2080047087);
			int depth;
			if (this.state == STATE_PLAYER_POINT && this.blinkOn)
			{
				Platform.setFont(6);
				depth = 0;
			}
			else
			{
				Platform.setFont(5);
				depth = 3;
			}

			Platform.writeNumber(stringId, this.playerPoints, 3, true);
			int w = Platform.getTextWidth(stringId, true);
			Platform.drawText(g, stringId, this.hudPanel.getAbsoluteX() + 50 - w, this.hudPanel.getAbsoluteY() + 21 - depth, 0);
		}

		/* the arrow marks who serves */
		if (this.canServe(this.playerSavedPoints + this.opponentSavedPoints))
		{
			// The arrow sits at the panel's right edge beside the player's row when the player
			// serves, else beside the opponent's.
			this.turnArrow.setPosition(this.hudPanel.getAbsoluteX() + this.hudPanel.getWidth(), this.hudPanel.getAbsoluteY() + 21);
		}
		else
		{
			this.turnArrow.setPosition(this.hudPanel.getAbsoluteX() + this.hudPanel.getWidth(), this.hudPanel.getAbsoluteY() + 4);
		}
		this.turnArrow.paint(g);
	}

	/**
	 * The bar stands 5 px from the right edge with its bottom at the player sprite's top; the
	 * marker offset uses the same powerLevel * (bar height - marker height) >> 10 as the big-shot
	 * test in update.
	 */
	private void paintPowerBar(Graphics g)
	{
		this.powerBar.setPosition(Platform.getWidth() - this.powerBar.getWidth() - 5, this.playerSprite.getAbsoluteY() - this.powerBar.getHeight());
		this.powerBar.paint(g);
		int offsetHeight = this.powerBar.getHeight() - this.powerMarker.getHeight();
		int markerOffset = this.powerLevel * offsetHeight >> 10;
		this.powerMarker.setPosition(this.powerBar.getAbsoluteX() - this.powerMarker.getWidth() / 2, this.powerBar.getAbsoluteY() + markerOffset);
		this.powerMarker.paint(g);
	}

	/**
	 * Slots 1 and 3 sit 25 px left and right of the panel center, 0 and 4 25 px above and below, 2
	 * at the center.
	 */
	private void paintStrategy(Graphics g)
	{
		this.strategyPanel.setPosition(Platform.getWidth() / 2, Platform.getHeight() / 2);
		this.strategyPanel.paint(g);
		for (int os = 0; os < 5; os++)
		{
			int dx = os == 1 ? this.strategyPanel.getAbsoluteX() - 25 : (os == 3 ? this.strategyPanel.getAbsoluteX() + 25 : this.strategyPanel.getAbsoluteX());
			int dy = os == 0 ? this.strategyPanel.getAbsoluteY() - 25 : (os == 4 ? this.strategyPanel.getAbsoluteY() + 25 : this.strategyPanel.getAbsoluteY());
			if (this.strategyRolls[os] < 3)
			{
				this.strategyIcon.setFrame(this.strategyRolls[os]);
				this.strategyIcon.setPosition(dx, dy);
				this.strategyIcon.paint(g);
			}
			if (os == this.strategyOrder[this.strategyIndex])
			{
				this.strategyCursor.setPosition(dx, dy);
				this.strategyCursor.paint(g);
			}
		}
	}

	/**
	 * Draws a framed 190 by 165 px panel centered on screen: a white title band, a round band with
	 * the text at roundNumber + 1 past a base id, and a dark body with the versus text, both flags
	 * centered at x + 41 and x + 146 and the country names beneath.
	 */
	private void paintResult(Graphics g)
	{
		Platform.setFont(6);
		int dx = Platform.getWidth() / 2 - 95;
		int dy = Platform.getHeight() / 2 - 82;

		g.setColor(0);
		g.drawRect(dx, dy, 189, 164);
		dx++; dy++;
		g.setColor(0xFFFFFF);
		g.fillRect(dx, dy, 188, 23);
		this.titleSprite.setPosition(Platform.getWidth() / 2 - this.titleSprite.getWidth() / 2, dy + 11 - this.titleSprite.getHeight() / 2);
		this.titleSprite.paint(g);

		dy += 23;

		g.setColor(0xDAFF01);
		g.fillRect(dx, dy, 188, 20);
		int id = Platform.getOffset(SoundManager.resolveText(-2013265787) + this.roundNumber + 1);
		int textY = dy + 10 - Platform.getFontHeight() / 2;
		Platform.drawText(g, id, Platform.getWidth() / 2 - Platform.getTextWidth(id, true) / 2, textY, 0);

		dy += 20;
		g.setColor(0x33585E);
		g.fillRect(dx, dy, 188, 120);

		Platform.setFont(4);
		int vsY = dy + 40 - Platform.getFontHeight() / 2;
		int vs = Platform.getOffset(SoundManager.resolveText(-2013265759));
		int vsX = dx + 94 - Platform.getTextWidth(vs, true) / 2;
		Platform.drawText(g, vs, vsX, vsY, 0);

		Platform.setFont(6);
		int badgeY = dy + 10;
		this.flagSprite.setPosition(dx + 41 - this.flagSprite.getWidth() / 2, badgeY);
		this.flagSprite.setFrame(this.getPlayerCountry());
		this.flagSprite.paint(g);
		this.flagSprite.setPosition(dx + 146 - this.flagSprite.getWidth() / 2, badgeY);
		this.flagSprite.setFrame(this.opponentCountry);
		this.flagSprite.paint(g);

		dy += 10;
		int rowY = dy + this.flagSprite.getHeight();
		int nameY = rowY + 15 - Platform.getFontHeight() / 2;

		int playerName = Platform.getOffset(SoundManager.resolveText(-2013265858) + this.getPlayerCountry());
		int playerNameX = dx + 41 - Platform.getTextWidth(playerName, true) / 2;
		Platform.drawText(g, playerName, playerNameX, nameY, 0);
		int opponentName = Platform.getOffset(SoundManager.resolveText(-2013265858) + this.opponentCountry);
		int opponentNameX = dx + 146 - Platform.getTextWidth(opponentName, true) / 2;
		Platform.drawText(g, opponentName, opponentNameX, nameY, 0);

		// Only the result screen adds the two scores and the winner text under the winning side's
		// column.
		if (this.state == STATE_RESULT)
		{
			rowY += 15;
			Platform.setFont(5);
			int realOffset = rowY + 23 - Platform.getFontHeight() / 3;
			int playerX = dx + 41;

			/* two digit score written into a string buffer */
			int score = Platform.getOffset(-2080047086);
			// Each score is written as two ASCII digits and a terminating 0: 7 becomes "07", 11
			// stays "11", and only the last two digits of larger values show.
			Platform.writeByte(score, (this.playerPoints / 10 % 10) + 48);
			Platform.writeByte(score + 1, (this.playerPoints % 10) + 48);
			Platform.writeByte(score + 2, 0);
			Platform.drawText(g, score, playerX - Platform.getTextWidth(score, true) / 2, realOffset, 0);

			int opponentX = dx + 146;
			Platform.writeByte(score, (this.opponentPoints / 10 % 10) + 48);
			Platform.writeByte(score + 1, (this.opponentPoints % 10) + 48);
			Platform.writeByte(score + 2, 0);
			Platform.drawText(g, score, opponentX - Platform.getTextWidth(score, true) / 2, realOffset, 0);

			rowY += 23;
			if (this.playerWon)
			{
				int winnerY = rowY + 23;
				int winner = Platform.getOffset(SoundManager.resolveText(-2013265760));
				int winnerX = dx + 41 - Platform.getTextWidth(winner, true) / 2;
				Platform.drawText(g, winner, winnerX, winnerY, 0);
			}

			if (!this.playerWon)
			{
				int winnerY = rowY + 23;
				int winner = Platform.getOffset(SoundManager.resolveText(-2013265760));
				int winnerX = dx + 146 - Platform.getTextWidth(winner, true) / 2;
				Platform.drawText(g, winner, winnerX, winnerY, 0);
			}
		}
	}

	/**
	 * Centered on the table's top edge plus two thirds of the font height, in font 4.
	 */
	private void paintLabel(Graphics g, int text)
	{
		Platform.setFont(4);
		this.drawCentered(g, text, this.tableSprite.getAbsoluteY() + Platform.getFontHeight() * 2 / 3);
	}

	/**
	 * Writes a number of up to three digits into a string buffer.
	 */
	public static void formatPoints(int address, int value)
	{
		// Values above 999 are clamped; a hundreds digit is written only from 100 up, so 5 becomes
		// "05" and 123 stays "123", followed by a 0 terminator.
		if (value > 999)
		{
			value = 999;
		}
		if (value >= 100)
		{
			Platform.writeByte(address++, (value / 100 % 10) + 48);
		}
		Platform.writeByte(address++, (value / 10 % 10) + 48);
		Platform.writeByte(address++, (value % 10) + 48);
		Platform.writeByte(address, 0);
	}
}
