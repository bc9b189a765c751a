/*
 * Runs a five-lane swimming race of four pool lengths as a state machine that update drives and
 * render draws. Each update reads the keys, moves the camera after the player's swimmer, runs the
 * current state, then advances every swimmer who has left the block. During the race, markers
 * scroll along a bar toward a cursor: updatePlayer rewards matching key presses, updateSwimmers
 * rolls each opponent's reaction to every marker, and updateLane turns speed into distance, wall
 * turns, placings and finish times. render stacks the scene top to bottom through yOffset, then
 * adds the overlay for the state. Distances, speeds and the camera are fixed point with 1024 per
 * pixel or unit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SwimRace extends SportEvent {
   //---------------------------------------------------------------------------
   //                    global members
   //---------------------------------------------------------------------------

   //
   //  results table, sorted by time when drawn:
   //
   public int[] times = new int[5];
   /**
    * drawResults refills these each frame from lanes. countries and order (lane numbers) are
    * swapped in step with times, so each row keeps one swimmer.
    */
   public int[] countries = new int[5];
   public int[] order = new int[5];

   //
   //  per-lane state (fixed point *1024 where noted):
   //
   //    lanes[i][0] = pose (sprite row)
   //    lanes[i][1] = animation frame *1024
   //    lanes[i][2] = speed *1024
   //    lanes[i][3] = distance swum *1024
   //    lanes[i][4] = finish time
   //    lanes[i][6] = offset along the marker bar *1024
   //    lanes[i][7] = country
   //    lanes[i][8] = distance at which the next pose starts
   //
   private int[][] lanes = new int[5][9];

   /**
    * Picked once per instance. Math.abs of Integer.MIN_VALUE stays negative but is divisible by 4,
    * so the result is always 0 to 3 and lane 4 is always an opponent.
    */
   private final int playerLane = Math.abs(Platform.random.nextInt()) % 4;

   /**
    * Arrival place per lane (0 = first) at the left wall, which is reached after lengths one and
    * three, or -1 until that lane touches. drawRankings shows these places at the left end of the
    * pool.
    */
   private int[] halfwayOrder = new int[5];
   /**
    * Places per lane at the start/finish wall, reached at distance 2048000 and again at the
    * finish. resetRace fills it with 0 to 4, and state 4 clears it to -1 before the start.
    */
   private int[] finishOrder = new int[5];

   /**
    * Next place to hand out at each wall. Once a count reaches 5, update clears that wall's places
    * when the camera has moved away from it, so the next visit records fresh places.
    */
   private int halfwayCount;
   private int finishCount;

   //
   //  race timing:
   //
   private long startTime;
   /**
    * Total milliseconds spent paused, subtracted from the race clock. pauseStart is when the
    * current pause began. startTime stays 0 until the first marker reaches the cursor.
    */
   private long pausedTime;
   private long pauseStart;

   /**
    * Index into markers that applyMarkerAction reads. generateMarkers resets it to 0, and each hit
    * or miss advances it.
    */
   private int nextMarker = 0;
   /**
    * Screen x of the cursor. While it differs from targetX, as it does after each wall turn, the
    * cursor slides toward it and markers neither scroll nor draw.
    */
   private int cursorX;

   private int targetX;

   //
   //  markers on the bar below the pool:
   //
   private int[] positions = null;
   /**
    * For each marker, positions holds its distance ahead of the cursor (*1024) and markers holds
    * its type. Types 6 to 10 still wait for their key, 0 was missed, 1 was hit and 11 was hit
    * inside perfectRange.
    */
   private int[] markers = null;

   /**
    * Marker scroll speed per frame delta unit (*1024). generateMarkers raises it on later lengths.
    */
   private int markerSpeed;
   /**
    * Distance limits (*1024) used by updatePlayer. A press counts only when closer than hitRange,
    * and closer than perfectRange it earns the larger boost and type 11.
    */
   private int slowLimit;
   private int perfectRange;
   private int hitRange;

   /**
    * Types a new marker can get; each needs a different key mask in updatePlayer.
    */
   private static final int[] hitTypes = {
      6, 7, 8, 9, 10
   };

   /**
    * Key bits read once per update, then tested against masks by the states and by updatePlayer.
    */
   private int keyState = 0;

   //
   //  animated objects:
   //
   private AnimatedSprite[][] sprites = new AnimatedSprite[9][1];

   //
   //  animation period per pose:
   //
   private static final int[] poseFrameLengths = {
      5, 8, 8, 8, 8, 8, 8, 10, 40
   };
   /**
    * Stroke pose for each length, indexed by distance in units divided by 1000, so lengths 1 to 4
    * use poses 2, 4, 1 and 3. poseFrameLengths above is the divisor that turns distance swum into
    * animation progress: a step of 8192 in pose 2 adds 1024, one whole frame.
    */
   private static final int[] strokePoses = {
      2, 4, 1, 3
   };

   //
   //  sprites:
   //
   private AnimatedSprite waterTile = null;
   private AnimatedSprite waterWave = null;
   private AnimatedSprite laneRope = null;
   private AnimatedSprite startBlock = null;

   /**
    * drawStartBlock keeps this touch area over the drawn start block, and drawMarkerBar keeps
    * cursorButton on the cursor sprite in the same way.
    */
   public HitZone startButton = null;

   private AnimatedSprite rankSprite = null;
   private AnimatedSprite titleSprite = null;
   private AnimatedSprite markerSprite = null;
   private AnimatedSprite timerPanel = null;
   private AnimatedSprite resultPanel = null;

   private AnimatedSprite medalSprite = null;
   public HitZone cursorButton = null;

   private AnimatedSprite skyBar = null;
   private AnimatedSprite skyline = null;
   private AnimatedSprite foregroundBar = null;
   private AnimatedSprite loseBadge = null;
   private AnimatedSprite winBadge = null;
   private AnimatedSprite cloudSprite = null;
   private AnimatedSprite sunSprite = null;
   private AnimatedSprite poolFloor = null;
   private AnimatedSprite progressBackground = null;

   private AnimatedSprite scoreboard = null;
   private AnimatedSprite scoreboardFrame = null;

   /**
    * Set on resume from pause so the next update returns at once, skipping the frame that follows
    * the menu.
    */
   private boolean skipNextUpdate;

   //
   //  opponent reaction chances (percent):
   //
   private int strongChance;
   /**
    * Percent limits for each opponent's rolls on a marker, chosen per championship round by
    * resetRace.
    */
   private int mediumChance;

   /**
    * The choice state 80 shows: a confirm press retries when true and exits when false.
    */
   private boolean tryAgainSelected;

   /**
    * True when the player placed in the top three; decided on the first frame of the results
    * screen.
    */
   private boolean qualified = false;

   /**
    * Running y of the next band in render; each draw method paints at it and then adds its own
    * height.
    */
   private int yOffset;
   /**
    * Left edge of the view in world pixels *1024. The world is 1147 pixels wide, so the camera
    * stays between 0 and (1147 - screen width) << 10.
    */
   private int cameraX;
   /**
    * X of the false-start message *1024; it starts at the right screen edge and moves left.
    */
   private int falseStartX;

   /**
    * drawPool writes these each frame, and drawLanes, drawRankings, drawStartBlock and state 10
    * read them, so drawPool must run first.
    */
   private int scoreboardY;
   private int scoreboardHeight;

   /**
    * False starts in this race; resetRace clears it.
    */
   private int failCount = 0;

   //
   //  state saved while paused:
   //
   private int savedState;
   private int savedNextState;
   private boolean savedFirstFrame;

   /**
    * Round captured when a race begins. It is passed to the results table after setRound has
    * already moved on.
    */
   private int raceRound;

   /**
    * Resets the platform timer only when the requested state differs from the one already pending,
    * then records the state in the base class.
    */
   public final void setState(final int state) {
      if (nextState != state) {
         Platform.resetTimer();
      }

      super.setState(state);
   }

   //
   //  while paused, keys go to the menu:
   //
   public final int filterKey(final int value) {
      if (this.state == 200) {
         return GameMenu.getInstance().filterKey(value);
      } else {
         return value;
      }
   }

   /**
    * The key 4194304 pauses the same way onHide does. It acts only after the intro (state above 2)
    * and never while a pause is running or pending.
    */
   public final void onKey(final int key, final boolean pressed) {
      if (pressed && key == 4194304) {
         if (state != 200 && state > 2 && nextState != 200) {
            SoundManager.pauseTimers();

            savedState = state;
            savedNextState = nextState;
            savedFirstFrame = firstFrame;

            pauseStart = Platform.currentTime();

            setState(200);
            SoundManager.setPaused(true);
         }
      }
   }

   /**
    * Order matters: createSprites must run before resetRace, which reads markerSprite's width to
    * place the first marker.
    */
   private void initGame() {
      createSprites();
      initTexts();
      initLanes();
      resetRace();
   }

   /**
    * Each sprite takes a resource id. The two HitZones are placed here over the start block and
    * the cursor sprite, and the draw methods move them again each frame.
    */
   private void createSprites() {
      waterTile = new AnimatedSprite(-2146697036);
      waterWave = new AnimatedSprite(-2146697030);
      laneRope = new AnimatedSprite(-2146697029);
      startBlock = new AnimatedSprite(-2146697025);
      startBlock.setOffset(SportEvent.anchorX, 2);
      startButton = HitZone.create(startBlock.getAbsoluteX(), startBlock.getAbsoluteY(), startBlock.getWidth(), startBlock.getHeight(), 500);
      startButton.setAction(10, -1);
      rankSprite = new AnimatedSprite(-2146697024);
      titleSprite = new AnimatedSprite(-2146697021);
      markerSprite = new AnimatedSprite(-2146697138);
      timerPanel = new AnimatedSprite(-2146697135);
      resultPanel = new AnimatedSprite(-2146697134);
      medalSprite = new AnimatedSprite(-2146697137);
      cursorButton = HitZone.create(115, 185, 38, 25, 501);
      cursorButton.setAction(10, -1);
      cursorButton.forceBounds(markerSprite.getAbsoluteX(), markerSprite.getAbsoluteY(), markerSprite.getWidth(), markerSprite.getHeight());
      skyline = new AnimatedSprite(-2146697132);
      skyBar = new AnimatedSprite(-2146697031);
      foregroundBar = new AnimatedSprite(-2146697032);
      loseBadge = new AnimatedSprite(-2146697027);
      winBadge = new AnimatedSprite(-2146697026);
      cloudSprite = new AnimatedSprite(-2146697037);
      sunSprite = new AnimatedSprite(-2146697136);
      poolFloor = new AnimatedSprite(-2146697023);
      progressBackground = new AnimatedSprite(-2146697028);
      scoreboard = new AnimatedSprite(-2146697035);
      scoreboardFrame = new AnimatedSprite(-2146697034);
      sprites[0][0] = new AnimatedSprite(-2146697022);

      sprites[7][0] = new AnimatedSprite(-2146697016);
      sprites[5][0] = new AnimatedSprite(-2146697000);
      sprites[6][0] = new AnimatedSprite(-2146696992);
      sprites[8][0] = new AnimatedSprite(-2146696996);
      sprites[2][0] = new AnimatedSprite(-2146697020);
      sprites[3][0] = new AnimatedSprite(-2146697012);
      sprites[4][0] = new AnimatedSprite(-2146697004);
      sprites[1][0] = new AnimatedSprite(-2146697008);
      sprites[8][0].setOffset(20, 27);
   }

   /**
    * Prepares a race on the existing lanes. It picks opponent strength, puts the camera at the
    * right end, fills the placings, builds the first marker set, and resets the clock and result.
    * A championship at round -1 restarts at round 0.
    */
   private void resetRace() {
      if (isChampionship() && (getRound() == -1)) {
         setRound(0);
      }

      Platform.random.nextLong();

      //
      //  opponent difficulty by level:
      //
      if (getRound() != 0 && isChampionship()) {
         // Round 1 gives 50 and 75, and round 2 gives 75 and 99. Round 0 and non-championship
         // races take the else branch with 25 and 50; any other round keeps the previous values.
         if (getRound() != 1) {
            if (getRound() == 2) {
               strongChance = 75;
               mediumChance = 99;
            }
         } else {
            strongChance = 50;
            mediumChance = 75;
         }
      } else {
         strongChance = 25;
         mediumChance = 50;
      }

      // The camera starts at its right limit, where the start block stands.
      cameraX = (1147 - Platform.getWidth()) << 10;

      //
      //  reset race placings:
      //
      for (int i = 0; i < finishOrder.length; i++) {
         finishOrder[i] = i;
      }

      // finishOrder holds 0 to 4 here, and drawRankings shows it at the finish end until state 4
      // clears it.
      finishCount = finishOrder.length;

      resetHalfway();

      cursorX = Platform.scaleX(80);

      positions = new int[15];
      markers = new int[15];

      targetX = cursorX;

      // The dive marker, type 6, is placed half its width plus 10 pixels short of cursorX, so on
      // the first length (direction -1) its left edge is drawn at x 10. The rest start at three
      // times that distance.
      positions[0] = (cursorX - markerSprite.getWidth() / 2 - 10) << 10;
      markers[0] = 6;

      generateMarkers(1, (3 * positions[0]) >> 10, 0);

      startTime = 0;
      pausedTime = 0;
      pauseStart = 0;

      // The base scroll speed of 112640 is 110 pixels per delta unit.
      markerSpeed = 112640;
      slowLimit = 2048;
      perfectRange = 6144;
      hitRange = 15360;

      failCount = 0;
      qualified = false;
   }

   /**
    * Fills markers from startIndex to the end: the first at startPosition pixels, each later one a
    * random gap further, with types drawn from hitTypes. Gaps narrow with lengthIndex: 0 gives
    * 128000 to 168959, and 3 gives 138239 to 153599.
    */
   private void generateMarkers(int startIndex, int startPosition, final int lengthIndex) {
      int distanceMin = 128000 + 3413 * lengthIndex;
      int distanceMax = 168960 - 5120 * lengthIndex;

      for (int i = startIndex; i < positions.length; i++) {
         if (i == startIndex) {
            positions[i] = startPosition << 10;
         } else {
            final int inc = distanceMin + (Math.abs(Platform.random.nextInt() % (distanceMax - distanceMin)));
            positions[i] = positions[i - 1] + inc;
         }

         markers[i] = hitTypes[Math.abs(Platform.random.nextInt() % hitTypes.length)];
         // Resetting nextMarker and calling applyMarkerAction on every pass leaves the cursor
         // button set for markers[0].
         nextMarker = 0;

         applyMarkerAction();
      }

      // Scroll speed rises by an eighth per length index: 0 gives 112640, and 3 gives 154880.
      markerSpeed = 112640 + ((lengthIndex * 112640) >> 3);
      markerSprite.setVisible(true);
   }

   /**
    * Every lane starts in pose 7 on the block, at speed 71680, the floor that updateLane keeps.
    * The player's lane takes the player's country; the others get a random one from 0 to 31.
    */
   private void initLanes() {
      for (int i = 0; i < 5; i++) {
         lanes[i][0] = 7;
         lanes[i][1] = 0;
         lanes[i][2] = 71680;
         lanes[i][3] = 0;
         lanes[i][4] = 0;
         lanes[i][6] = 0;
         lanes[i][7] = (i == playerLane) ? getPlayerCountry() : (Math.abs(Platform.random.nextInt() % 32));
      }
   }

   //############################################################################
   //
   //  game logic
   //
   //############################################################################

   public final void update() {
      if (skipNextUpdate) {
         skipNextUpdate = false;
         return;
      }

      keyState = Platform.getKeyStates();

      if (state > 1) {
         // From state 2 on, the round outcome and the medal frame are passed to the base class
         // every frame.
         syncRoundResult(qualified, medalSprite.frame);
      }

      applyNextState();

      EventDispatcher.dispatchPointer();

      //
      //  follow the swimmer:
      //
      if (state > 1 && state <= 8) {
         int targetScreenX;

         // The target puts the player's swimmer at mid-screen, clamped to the world.
         targetScreenX = getLaneX(playerLane) - ((Platform.getWidth() << 10) / 2);

         if (targetScreenX < 0) {
            targetScreenX = 0;
         } else if (targetScreenX > ((1147 - Platform.getWidth()) << 10)) {
            targetScreenX = (1147 - Platform.getWidth()) << 10;
         }

         // The camera moves 76800 per delta unit, plus whatever the player's speed exceeds that
         // by, and never overshoots. The base step snaps to the target when it would reach it, and
         // the extra step is added only if it stays short. At speed 102400 the extra step is 25600
         // per delta unit.
         int scrollAlong = (76800 * Platform.getFrameDelta()) >> 10;

         int scrollCross = ((lanes[playerLane][2] * Platform.getFrameDelta()) >> 10) - scrollAlong;

         if (scrollCross < 0) {
            scrollCross = 0;
         }

         // Both steps are negated when the target lies at or left of the camera.
         if (targetScreenX <= cameraX) {
            scrollAlong = -scrollAlong;
            scrollCross = -scrollCross;
         }

         if (((scrollAlong > 0) && ((cameraX + scrollAlong) >= targetScreenX))
                 || ((scrollAlong < 0) && ((cameraX + scrollAlong) <= targetScreenX))) {
            cameraX = targetScreenX;
         } else {
            cameraX = cameraX + scrollAlong;
            if (((scrollCross > 0) && ((cameraX + scrollCross) <= targetScreenX))
                    || ((scrollCross < 0) && ((cameraX + scrollCross) >= targetScreenX))) {
               cameraX = cameraX + scrollCross;
            }
         }

         // Once all five have touched the left wall and its rank column (x 95 plus 45) is off the
         // left edge, those places are cleared for the turn after length three.
         if (halfwayCount >= 5) {
            if ((95 - (cameraX >> 10)) + 45 < 0) {
               resetHalfway();
            }
         }

         // In the same way, the finish-end places from the halfway turn are cleared once that
         // column is off the right edge, so the finish records fresh places.
         if (finishCount >= 5) {
            if ((1095 - rankSprite.getWidth() - (cameraX >> 10)) + 9 > Platform.getWidth()) {
               resetFinish();
            }
         }
      }

      switch (state) {
         case 0:
            if (isReady()) {
               setState(1);
            }
            break;

         case 1:
            if (firstFrame) {
               initGame();
               setState(2);
            }
            break;

         case 2: {
            if (firstFrame) {
               setupIntro();
            } else {
               // After the intro, the results screen comes first. With no finish time recorded, it
               // sends the next confirm press to state 3.
               if (isIntroDone()) {
                  SoundManager.setSoftKeys(1, 0);
                  setState(9);
                  raceRound = getRound();
               }
            }
         }
         break;

         //
         //  wait for the player to start:
         //
         case 3: {
            if (firstFrame) {
               raceRound = getRound();
               SoundManager.setSoftKeys(1, 0);
            }

            EventDispatcher.register("200M_BEGEIN", new HitZone[]{
               SoundManager.leftSoftKey,
               SoundManager.rightSoftKey,
               startButton
            });

            EventDispatcher.focus("200M_BEGEIN");

            // 0x210200 is the confirm mask used by every menu-like state here and by marker type
            // 6.
            if ((keyState & 0x210200) != 0) {
               setState(4);
            }
         }
         break;

         case 4: {
            EventDispatcher.register("200M_STATE_TAKE_YOUR_MARKS", new HitZone[]{
               SoundManager.leftSoftKey,
               SoundManager.rightSoftKey,
               cursorButton
            });

            EventDispatcher.focus("200M_STATE_TAKE_YOUR_MARKS");

            // Clears both walls' places, then waits 1500 ms before state 5.
            if (firstFrame) {
               resetHalfway();
               resetFinish();

               SoundManager.startTimer(0, 1500L);
            }

            if (SoundManager.isTimerDone(0)) {
               setState(5);
            }
         }
         break;

         case 5: {
            EventDispatcher.register("200M_STATE_READY", new HitZone[]{
               SoundManager.leftSoftKey,
               SoundManager.rightSoftKey,
               cursorButton
            });

            EventDispatcher.focus("200M_STATE_READY");

            if (firstFrame) {
               SoundManager.startTimer(0, 1000L);

               for (int i = 0; i < 5; i++) {
                  // Every lane shows frame 1 of the start pose during the 1000 ms wait.
                  lanes[i][1] = 1024;
               }
            }

            if (SoundManager.isTimerDone(0)) {
               setState(6);
            }
         }
         break;

         //
         //  start: the first marker decides the dive, an early key press is a false start:
         //
         case 6: {
            EventDispatcher.register("200M_STATE_START", new HitZone[]{
               SoundManager.leftSoftKey,
               SoundManager.rightSoftKey,
               cursorButton
            });

            EventDispatcher.focus("200M_STATE_START");

            // updatePlayer runs first, so a correct press on the dive marker turns its type into 1
            // or 11 before the check below.
            updatePlayer();
            updateSwimmers();

            // Any hit on marker 0 makes the player dive, with frame 3 and a head start of 115712.
            // A press in mask 0x21174f that hits nothing is a false start. A missed dive marker
            // also leads to state 10, through updateSwimmers.
            if (markers[0] != 6 && markers[0] != 0) {
               lanes[playerLane][1] = 3072;
               lanes[playerLane][3] = 115712;
               setState(7);
            } else if ((keyState & 0x21174f) != 0) {
               setState(10);
            }
         }
         break;

         //
         //  swimming:
         //
         case 7: {
            EventDispatcher.register("200M_STATE_SWIM", new HitZone[]{
               SoundManager.leftSoftKey,
               SoundManager.rightSoftKey,
               cursorButton
            });

            EventDispatcher.focus("200M_STATE_SWIM");

            updatePlayer();
            updateSwimmers();
         }
         break;

         //
         //  player finished, wait for all swimmers:
         //
         case 8:
            if (firstFrame) {
               SoundManager.startTimer(0, 1500L);
            }

            // Waits at least 1500 ms and until all five lanes have finished.
            if (SoundManager.isTimerDone(0) && finishCount == 5) {
               setState(9);
            }
            break;

         //
         //  results screen:
         //
         case 9: {
            EventDispatcher.register("200M_RESULT_SCREEN", new HitZone[]{
               SoundManager.leftSoftKey,
               SoundManager.rightSoftKey
            });

            EventDispatcher.focus("200M_RESULT_SCREEN");

            // Runs once, and only when the player has a finish time. Places 0 to 2 qualify. In a
            // championship the round advances, and winning round 2 ends the championship with
            // round -1 and the medal frame set to the place. Any other result sets round -1.
            if (firstFrame && lanes[playerLane][4] > 0) {
               qualified = finishOrder[playerLane] < 3;

               if (qualified && isChampionship()) {
                  if (getRound() + 1 > 2) {
                     setRound(-1);
                     medalSprite.setFrame(finishOrder[playerLane]);
                  } else {
                     setRound(getRound() + 1);
                  }
               } else {
                  setRound(-1);
               }

               saveProgress();
               // This timer, 2500 ms for a new record and 0 otherwise, drives the flag that
               // drawRankingTable gets while it runs.
               SoundManager.startTimer(0, isNewRecord(lanes[playerLane][4]) ? 2500L : 0L);
            }

            if ((keyState & 0x210200) != 0) {
               // With no finish time the race restarts. A championship qualifier goes to 100 after
               // the last round and to 90 otherwise. Everyone else goes to the try-again menu, 80.
               if (lanes[playerLane][4] <= 0) {
                  setState(3);
               } else {
                  if (qualified && isChampionship()) {
                     if (getRound() == -1) {
                        setState(100);
                     } else {
                        setState(90);
                     }
                  } else {
                     setState(80);
                  }
               }
            }
         }
         break;

         //
         //  false start: scroll the message across the screen:
         //
         case 10: {
            if (firstFrame) {
               // The message starts just off the right edge. The player is given the dive pose and
               // distance of a real start, so updateLane moves them on.
               falseStartX = Platform.getWidth() << 10;
               lanes[playerLane][1] = 3072;
               lanes[playerLane][3] = 115712;
            }

            updateSwimmers();

            // Moves left 200 pixels per delta unit. The round ends only once the whole text width
            // has left the screen.
            falseStartX -= (204800 * Platform.getFrameDelta()) >> 10;

            Platform.setFont(4);
            final int length = Platform.getTextWidth(Platform.getOffset(SoundManager.resolveText(-2013265788)), true);

            if (falseStartX < -(length << 10)) {
               // The false start is counted, the round is cleared to -1, and the try-again menu
               // follows.
               this.failCount++;
               if (this.failCount > 0) {
                  setRound(-1);
                  setState(80);
               } else {
                  final int failCount = this.failCount;
                  initLanes();
                  resetRace();
                  this.failCount = failCount;

                  setState(3);
               }
            }
         }
         break;

         //
         //  try again / quit menu:
         //
         case 80: {
            if (firstFrame) {
               tryAgainSelected = true;
            }

            // Places the menu's two touch zones for this screen on every frame.
            GameMenu.getInstance().leftZone.setBounds(60, 210, 50, 25);
            GameMenu.getInstance().rightZone.setBounds(130, 210, 50, 25);

            EventDispatcher.register("200M_TRY_AGAIN", new HitZone[]{
               SoundManager.leftSoftKey,
               SoundManager.rightSoftKey,
               GameMenu.getInstance().rightZone,
               GameMenu.getInstance().leftZone
            });

            EventDispatcher.focus("200M_TRY_AGAIN");

            if ((keyState & 0x210200) != 0) {
               if (tryAgainSelected) {
                  initLanes();
                  resetRace();

                  setState(3);
               } else {
                  setState(999);
               }
            } else if ((keyState & 0x104) != 0 || (keyState & 0x408) != 0) {
               // Presses in mask 0x104 or 0x408, the masks that markers 8 and 9 need, toggle the
               // choice.
               tryAgainSelected = !tryAgainSelected;
            }
         }
         break;

         //
         //  next level:
         //
         case 90: {
            if ((keyState & 0x210200) != 0) {
               initLanes();
               resetRace();

               setState(3);
            }
         }
         break;

         //
         //  all levels done:
         //
         case 100: {
            if ((keyState & 0x210200) != 0) {
               setState(999);
            }
         }
         break;

         case 200: {
            if (firstFrame) {
               showPauseMenu();
            }

            // A positive result resumes and a negative one quits.
            final int delta = pollPauseMenu();

            if (delta > 0) {
               SoundManager.resumeTimers();
               skipNextUpdate = true;

               // Restores the saved state, pending state and firstFrame directly, bypassing
               // setState. The pause length is added to pausedTime so the race clock leaves it
               // out.
               state = savedState;
               nextState = savedNextState;
               firstFrame = savedFirstFrame;
               pausedTime += Platform.currentTime() - pauseStart;
               SoundManager.setPaused(false);

            } else if (delta < 0) {
               SoundManager.resumeTimers();

               setState(999);
            }
         }
         break;

         case 999: {
            exitGame();
         }
         break;

         default:
            break;
      }

      //
      //  advance all swimmers:
      //
      if (state >= 6 && state <= 10) {
         // Lanes at distance 0 are still on the block and stay put. States 8 to 10 keep the others
         // swimming.
         for (int i = 0; i < 5; i++) {
            if (lanes[i][3] > 0) {
               updateLane(i);
            }
         }
      }

      SoundManager.tickResume();
   }

   public final void onHide() {
      // Pauses the same way the pause key does: timers stopped, state saved, pause start stamped
      // and state 200 entered. Nothing happens before state 3 or while a pause is running or
      // pending.
      if (state != 200 && state > 2 && nextState != 200) {
         SoundManager.pauseTimers();

         savedState = state;
         savedNextState = nextState;
         savedFirstFrame = firstFrame;

         pauseStart = Platform.currentTime();

         setState(200);
         SoundManager.setPaused(true);
      }
   }

   public final void onShow() {
      if (state == 0) {
         titlePending = true;
      }
   }

   //############################################################################
   //
   //  rendering
   //
   //############################################################################

   public final void render(final Graphics g) {
      // State 0 draws only the title, and state 1 gets a black screen.
      if (state == 0) {
         drawTitle(g);
         return;
      }

      yOffset = 0;

      if (state > 1) {
         // Call order sets yOffset and the scoreboard fields that later calls read; lanes are
         // painted over the pool and the placings.
         drawSkyline(g);
         drawTimer(g);
         drawPool(g);
         drawRankings(g);

         //
         //  start block is shown until the race is under way:
         //
         if (state < 4) {
            drawStartBlock(g);
         }

         drawLanes(g);
         drawMarkerBar(g);
         drawProgressBar(g);
      } else {
         //
         //  black screen:
         //
         g.setColor(0);
         g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
      }

      switch (state) {
         case 2:
            drawIntro(g);
            break;

         case 4:
            drawOnYourMarks(g);
            break;

         case 9:
            drawResults(g);
            break;

         case 10: {
            Platform.setFont(4);
            // The message is centred vertically on the scoreboard.
            final int top = scoreboardY + scoreboardHeight / 2 - Platform.getFontHeight() / 2;
            Platform.drawText(g, Platform.getOffset(SoundManager.resolveText(-2013265788)), falseStartX >> 10, top, 0);
         }
         break;

         case 80: {
            if (qualified) {
               drawTryAgain(g, winBadge, tryAgainPrompt, tryAgainSelected);
            } else {
               drawTryAgain(g, loseBadge, tryAgainPrompt, tryAgainSelected);
            }
         }
         break;

         case 90:
            drawNextRound(g, winBadge, nextRoundPrompt);
            break;

         case 100:
            drawGameWon(g, winBadge, medalSprite, gameWonPrompt);
            break;

         default:
            break;
      }

      //
      //  pause overlay:
      //
      if (state == 200) {
         drawPauseOverlay(g);
      }

      if (state >= 2) {
         SoundManager.softKeyLayer.paint(g);
      }

      EventDispatcher.render(g);
   }

   private void drawSkyline(final Graphics g) {
      skyline.setPosition(0, 0);
      skyline.paint(g);

      yOffset += skyline.getHeight();
   }

   /**
    * Paints three tiled bands, then five water rows with a rope row between each pair, and paints
    * the scoreboard last so it covers the water. The scoreboard position is recorded before the
    * cloud band so that lanes and placings can be laid out from it.
    */
   private void drawPool(final Graphics g) {
      drawSprite(g, skyBar);
      yOffset += skyBar.getHeight();

      drawSprite(g, sunSprite);
      yOffset += sunSprite.getHeight();

      // --  scoreboard -- //
      scoreboardFrame.setPosition(-(cameraX >> 10), yOffset - 4);
      // The scoreboard sits at the pool's right end in world coordinates, and its frame at the
      // left end.
      scoreboard.setPosition(
              (1147 - scoreboard.getWidth()) - (cameraX >> 10), yOffset - 4);

      scoreboardY = scoreboard.getAbsoluteY();
      scoreboardHeight = scoreboard.getHeight();

      drawSprite(g, cloudSprite);
      yOffset += cloudSprite.getHeight();

      int inc = -36;

      for (int i = 0; i < 5; i++) {
         // Java's % keeps the sign, so the first tile starts between 1 - width and 0. For example,
         // camera 130 px and width 32 give -162 % 32 = -2.
         int x = (-((cameraX >> 10) + waterTile.getWidth())) % waterTile.getWidth();

         while (x < Platform.getWidth()) {
            waterTile.setPosition(x, yOffset);
            waterTile.paint(g);

            x += waterTile.getWidth();
         }

         yOffset += waterTile.getHeight();

         //
         //  draw the rope between each two lanes:
         //
         if (i + 1 < 5) {
            // Between world x minX and maxX the row shows waterWave tiles, and elsewhere laneRope.
            // Both bounds shift 9 pixels per row, from -36 to -9, matching the slant of the lanes.
            final int minX = 200 + inc;
            final int maxX = 990 + inc;

            final int ropeWidth = laneRope.getWidth();
            int j = (-((cameraX >> 10) + ropeWidth)) % ropeWidth;

            while (j < Platform.getWidth()) {
               if (((cameraX >> 10) + j) > minX && ((cameraX >> 10) + j) < maxX) {
                  final int waveWidth = waterWave.getWidth();

                  waterWave.setPosition(j, yOffset);
                  waterWave.paint(g);

                  // When a tile straddles a bound, j jumps to that bound so the other tile starts
                  // exactly at it.
                  if (!(((cameraX >> 10) + j) < maxX && ((cameraX >> 10) + j + waveWidth) >= maxX)) {
                     j += waterWave.getWidth();
                  } else {
                     j = maxX - (cameraX >> 10);
                  }
               } else {
                  laneRope.setPosition(j, yOffset);
                  laneRope.paint(g);

                  if (!(((cameraX >> 10) + j) <= minX && ((cameraX >> 10) + j + ropeWidth) > minX)) {
                     j += ropeWidth;
                  } else {
                     j = minX - (cameraX >> 10) + 1;
                  }
               }
            }

            yOffset += laneRope.getHeight();
         }

         inc += 9;
      }

      scoreboardFrame.paint(g);
      scoreboard.paint(g);

      drawSprite(g, foregroundBar);
      yOffset += foregroundBar.getHeight();
   }

   //
   //  tiles a sprite across the screen, cycling its frames:
   //
   private void drawSprite(final Graphics g, final AnimatedSprite sprite) {
      final int frames = sprite.frameCount;

      int x;

      // Starting x is aligned to a full cycle of width times frameCount, so each frame keeps its
      // world position as the camera moves. frameCount must be above 0.
      x = (-((cameraX >> 10) + (sprite.getWidth() * frames))) % (sprite.getWidth() * frames);

      for (int i = 0; x < Platform.getWidth(); i = (i + 1) % frames) {
         sprite.setFrame(i);
         sprite.setPosition(x, yOffset);
         sprite.paint(g);

         x += sprite.getWidth();
      }
   }

   private void drawLanes(final Graphics g) {
      // Lane 0 is drawn lowest, and each further lane moves up one water row and one rope row.
      int y = scoreboardY + scoreboardHeight - waterTile.getHeight() / 2;

      for (int i = 0; i < 5; i++) {
         final int variant = getLookIndex(lanes[i][7]);

         if (lanes[i][0] < 7) {
            final int MAX_ODD = 2000;
            // During strokes, the sprite's x offset is |offset - 1000| / 1000 of its width over
            // each 2000 units. That is the full width at the start/finish wall and 0 at the left
            // wall; at 500 units it is half the width.
            final int offset = (lanes[i][3] >> 10) % MAX_ODD;

            sprites[lanes[i][0]][variant].setOffset(
                    (((sprites[lanes[i][0]][variant].getWidth() << 10) * (offset < 1000
                    ? (1000 - offset)
                    : (offset - 1000))) / 1000) >> 10, 18);
         }

         if (lanes[i][0] == 7) {
            // The start pose uses offset 78 until frame 3, the dive, and 0 after that.
            sprites[7][variant].setOffset((lanes[i][1] >= (1024 * 3)) ? 0 : 78, 72);
         }

         sprites[lanes[i][0]][variant].setFrame(lanes[i][1] >> 10);
         sprites[lanes[i][0]][variant].setPosition((getLaneX(i) >> 10) - (cameraX >> 10), y);
         sprites[lanes[i][0]][variant].paint(g);

         y -= waterTile.getHeight();
         y -= waterWave.getHeight();
      }
   }

   //
   //  position along the pool; the swimmer turns back every 1024000:
   //
   private int getLaneX(final int lane) {
      // Returns world x *1024. For the first 1024000 of each 2048000 the swimmer moves left from
      // the start end, and for the second half moves back. In lane 0, distance 0 gives 1024000 -
      // 4608 + 97280 = 1116672, about pixel 1090, and distance 1024000 gives 92672, about pixel
      // 90. Each further lane sits 9 pixels further left.
      final int POOL_LENGTH = 1024000;
      final int LAP = POOL_LENGTH << 1;

      final int offset = (lanes[lane][3] + LAP / 2) % LAP;
      int x = offset - (((lanes[lane][3] % LAP < (LAP / 2))
              ? (lanes[lane][3] % POOL_LENGTH)
              : 0) << 1);

      x -= 4608 + lane * (1024 * 9);
      x += 95 * 1024;

      return x;
   }

   private void resetHalfway() {
      // -1 marks a lane that has not reached this wall yet.
      for (int i = 0; i < halfwayOrder.length; i++) {
         halfwayOrder[i] = -1;
      }

      halfwayCount = 0;
   }

   private void resetFinish() {
      for (int i = 0; i < finishOrder.length; i++) {
         finishOrder[i] = -1;
      }

      finishCount = 0;
   }

   private void drawStartBlock(final Graphics g) {
      // Placed left of the finish-end rank column, on the player's row and lane slant. startButton
      // is then moved onto the drawn bounds.
      final int y = scoreboardY + scoreboardHeight - waterTile.getHeight() / 2 - startBlock.getHeight() / 2;
      int x = 1095 - (cameraX >> 10);

      x -= rankSprite.getWidth();

      startBlock.setPosition(
              (x - startBlock.getWidth()) + playerLane * -9, y + playerLane * -(waterTile.getHeight() + waterWave.getHeight()));

      startBlock.paint(g);

      startButton.forceBounds(startBlock.getAbsoluteX(), startBlock.getAbsoluteY(), startBlock.getWidth(), startBlock.getHeight());
   }

   private void drawRankings(final Graphics g) {
      boolean halfWay = false;

      int y = scoreboardY + scoreboardHeight - waterTile.getHeight() / 2 - rankSprite.getHeight() / 2;
      // The column starts beside the finish wall. When that wall is more than 45 pixels past the
      // right edge, the left wall's places are shown instead.
      int x = 1095 - rankSprite.getWidth() - (cameraX >> 10);

      //
      //  when the finish end is off screen, show the placings at the other end:
      //
      if (x - 45 >= Platform.getWidth()) {
         halfWay = true;
         x = 95 - (cameraX >> 10);
      }

      // Each lane's place is a rankSprite frame, and -1 draws nothing. Each lane moves 9 pixels
      // left and one row up.
      for (int i = 0; i < 5; i++) {
         final int n = (halfWay ? halfwayOrder : finishOrder)[i];

         if (n != -1) {
            rankSprite.setPosition(x, y);
            rankSprite.setFrame(n);
            rankSprite.paint(g);
         }

         x -= 9;
         y -= waterTile.getHeight();
         y -= waterWave.getHeight();
      }
   }

   /**
    * Tiles poolFloor and draws the cursor sprite (frame 2) at cursorX, shifted by the player's bar
    * offset in the current direction. Then it moves cursorButton onto the cursor.
    */
   private void drawMarkerBar(final Graphics g) {
      int x = 0;

      while (x < Platform.getWidth()) {
         poolFloor.setPosition(x, yOffset);
         poolFloor.paint(g);

         x += poolFloor.getWidth();
      }

      int y = yOffset + poolFloor.getHeight() / 2 - markerSprite.getHeight() / 2;

      markerSprite.setFrame(2);

      markerSprite.setPosition(
              ((cursorX - markerSprite.getWidth() / 2) + getDirection() * (lanes[playerLane][6] >> 10)),
              y);

      markerSprite.paint(g);

      cursorButton.forceBounds(markerSprite.getAbsoluteX(), markerSprite.getAbsoluteY(), markerSprite.getWidth(), markerSprite.getHeight());

      // Markers are drawn only once the cursor has settled. Types 11, 4 and 5 take a frame chosen
      // by SoundManager.languageIndex.
      if (cursorX == targetX) {
         for (int i = 0; i < positions.length; i++) {
            markerSprite.setFrame(
                    (markers[i] == 11) ? (markers[i] + SoundManager.languageIndex)
                    : (markers[i] == 4) ? (SoundManager.languageIndex > 0 ? (15 + SoundManager.languageIndex) : 4)
                    : (markers[i] == 5) ? (SoundManager.languageIndex > 0 ? (19 + SoundManager.languageIndex) : 5)
                    : markers[i]);

            markerSprite.setPosition(
                    (cursorX + getDirection() * (positions[i] >> 10)) - markerSprite.getWidth() / 2,
                    y);

            markerSprite.paint(g);
         }
      }

      yOffset += poolFloor.getHeight();
   }

   //############################################################################
   //
   //  progress bar
   //
   //############################################################################

   //
   // shows time of race in progress:
   //
   private void drawTimer(final Graphics g) {
      // Shows 0 until startTime is set, and live time while the unfinished player swims in state
      // 7. A pause before finishing freezes the time at pauseStart; otherwise the player's finish
      // time is shown. drawTimerText gets the player's speed and the cap 102400 only in state 7.
      int currentTime = 0;

      if (startTime == 0) {
         currentTime = 0;
      } else if (state == 7 && lanes[playerLane][4] == 0) {
         currentTime = toRaceTime((int) ((Platform.currentTime() - pausedTime) - startTime));
      } else if (state >= 7) {
         currentTime = (state == 200 && lanes[playerLane][4] == 0)
                 ? toRaceTime((int) ((pauseStart - pausedTime) - startTime))
                 : lanes[playerLane][4];
      }

      final int text = Platform.getOffset(-2080047087);

      formatTime(text, currentTime);

      yOffset += drawTimerText(g, yOffset, (state == 7) ? lanes[playerLane][2] : 0,
              102400, text, timerPanel);
   }

   /**
    * Scales real milliseconds by 2600/1024, about 2.54: 10000 ms gives 25390. The product
    * overflows an int for inputs above 825955.
    */
   private static int toRaceTime(final int time) {
      return (time * 2600) >> 10;
   }

   //
   //  writes m:ss:cc into the text buffer at address:
   //
   public static void formatTime(final int address, final int time) {
      // Writes eight bytes: minutes, seconds and hundredths, then a 0 terminator. For example,
      // 83456 gives 1:23:45. Minutes get one character, so only 0 to 9 map to a digit.
      final int minutes = time / 60000;
      final int seconds = (time - minutes * 60000) / 1000;
      final int milliseconds = time - minutes * 60000 - seconds * 1000;

      Platform.writeByte(address, '0' + minutes);
      Platform.writeByte(address + 1, ':');
      Platform.writeByte(address + 2, '0' + (seconds / 10 % 10));
      Platform.writeByte(address + 3, '0' + (seconds % 10));
      Platform.writeByte(address + 4, ':');
      Platform.writeByte(address + 5, '0' + (milliseconds / 100 % 10));
      Platform.writeByte(address + 6, '0' + (milliseconds / 10 % 10));
      Platform.writeByte(address + 7, 0);
   }

   private void drawProgressBar(final Graphics g) {
      progressBackground.setPosition(16, yOffset);
      progressBackground.paint(g);

      final int RACE_LENGTH = 4096000;

      // The fill width is 131 * distance / race length, with distance clamped to the race; half
      // the race gives 65 pixels.
      int distance = lanes[playerLane][3];
      if (distance > RACE_LENGTH) {
         distance = RACE_LENGTH;
      }

      g.setColor(0xff0000);
      g.fillRect(
              46 + (progressBackground.getAbsoluteX()),
              yOffset + 7, 131 * distance / RACE_LENGTH, 5);

      yOffset += progressBackground.getHeight();
   }

   private void drawOnYourMarks(final Graphics g) {
      titleSprite.setPosition(0, scoreboardY + 12);
      titleSprite.paint(g);

      Platform.setFont(6);

      final int text = Platform.getOffset(SoundManager.resolveText(-2013265769));

      final int width = Platform.getTextWidth(text, true);
      final int height = Platform.getFontHeight();

      // Centres the text in the title sprite, then nudges it 9 pixels right (-6 + 15).
      Platform.drawText(
              g,
              text,
              titleSprite.getAbsoluteX() + (titleSprite.getWidth() - width) / 2 - 6 + 15,
              titleSprite.getAbsoluteY() + (titleSprite.getHeight() - height) / 2,
              0);
   }

   private void drawResults(final Graphics g) {
      int playerRow = playerLane;

      // Copies time, country and lane for each lane, then sorts ascending by time with pairwise
      // swaps. playerRow follows the player through each swap so the table receives the player's
      // sorted row.
      for (int i = 0; i < times.length; i++) {
         times[i] = lanes[i][4];
         countries[i] = lanes[i][7];
         order[i] = i;
      }

      //
      //  sort by time:
      //
      for (int i = 0; i < times.length; i++) {
         for (int j = i + 1; j < times.length; j++) {
            if (times[j] < times[i]) {
               int tmp = times[j];
               times[j] = times[i];
               times[i] = tmp;

               tmp = countries[j];
               countries[j] = countries[i];
               countries[i] = tmp;

               tmp = order[j];
               order[j] = order[i];
               order[i] = tmp;

               if (playerRow == i) {
                  playerRow = j;
               } else if (playerRow == j) {
                  playerRow = i;
               }
            }
         }
      }

      drawRankingTable(g, times, order, countries, playerRow, resultPanel,
              !(SoundManager.isTimerDone(0)),
              raceRound);
   }

   //############################################################################
   //
   //  event management and animation
   //
   //############################################################################

   //
   //  sets the button action for the current marker:
   //
   private void applyMarkerAction() {
      int key;

      // Maps the type of markers[nextMarker] to the action cursorButton reports: 6 to 10, 7 to 4,
      // 8 to 6, 9 to 7 and 10 to 5. Any other type leaves the action unchanged.
      switch (markers[nextMarker]) {
         case 6:
            key = 10;
            break;

         case 7:
            key = 4;
            break;

         case 8:
            key = 6;
            break;

         case 9:
            key = 7;
            break;

         case 10:
            key = 5;
            break;

         default:
            return;
      }

      cursorButton.setAction(key, -1);
   }

   //
   //  scrolls the markers and lets opponents react to them:
   //
   private void updateSwimmers() {
      // Markers scroll only once the cursor has settled; otherwise the cursor slides toward
      // targetX at 200 pixels per delta unit and clamps there.
      if (cursorX == targetX) {

         int speed = (markerSpeed * Platform.getFrameDelta()) >> 10;

         // The race clock starts on the frame the first marker reaches the cursor.
         if (startTime == 0 && ((positions[0] - speed) <= 0)) {
            startTime = Platform.currentTime();
            pausedTime = 0;
         }

         for (int i = 0; i < positions.length; i++) {
            // A live marker whose centre has passed the player's offset counts as missed. Before
            // the dive it means a false start; after it, the offset drops by up to 1023, never
            // below 0.
            if (positions[i] + ((markerSprite.getWidth() / 2) << 10) < lanes[playerLane][6]) {
               if (markers[i] == 6
                       || markers[i] == 7
                       || markers[i] == 8
                       || markers[i] == 9
                       || markers[i] == 10) {
                  //
                  //  marker missed:
                  //
                  if (lanes[playerLane][3] == 0) {
                     setState(10);
                  } else {
                     final int dist = Math.abs(Platform.random.nextInt() % 3072);

                     lanes[playerLane][6] -= dist / 3;

                     if (lanes[playerLane][6] < 0) {
                        lanes[playerLane][6] = 0;
                     }
                  }

                  nextMarker++;
                  applyMarkerAction();
                  markers[i] = 0;
                  SoundManager.playSound(12, false);
               }
            }

            for (int j = 0; j < 5; j++) {
               if (j == playerLane) {
                  continue;
               }

               // An opponent reacts when a marker crosses its offset during this frame's scroll.
               if (positions[i] > lanes[j][6] && (positions[i] - speed) <= lanes[j][6]) {
                  // Rolls 1 to 100 against strongChance, then a fresh roll against mediumChance,
                  // and otherwise reacts badly. A strong reaction dives to 128000 or adds a boost
                  // from a distance of 3072 to 15359; 3072 gives (63488 + 3072*1536) >> 10 = 4670.
                  // A medium reaction dives to 115712 or boosts less. A bad reaction still dives
                  // to 115712 from the block, or else loses offset.
                  if (Math.abs(Platform.random.nextInt() % 100) + 1 < strongChance) {

                     if (lanes[j][3] == 0) {
                        lanes[j][1] = 1024 * 3;
                        lanes[j][3] = 128000;
                     } else {
                        final int dist = 3072 + Math.abs(Platform.random.nextInt() % 12288);

                        lanes[j][2] += (63488 + dist * 1536) >> 10;
                        lanes[j][6] += dist / 3;
                     }
                  } else if (Math.abs(Platform.random.nextInt() % 100) + 1 < mediumChance) {
                     if (lanes[j][3] == 0) {
                        lanes[j][1] = 1024 * 3;
                        lanes[j][3] = 115712;
                     } else {
                        final int dist = Math.abs(Platform.random.nextInt() % 3072);

                        lanes[j][2] += (63488 + dist * 1536) >> 10;
                        lanes[j][6] += dist / 3;
                     }
                  } else {
                     if (lanes[j][3] == 0) {
                        lanes[j][1] = 1024 * 3;
                        lanes[j][3] = 115712;
                     } else {
                        final int dist = Math.abs(Platform.random.nextInt() % 3072);

                        lanes[j][6] -= dist / 3;

                        if (lanes[j][6] < 0) {
                           lanes[j][6] = 0;
                        }
                     }
                  }
               }
            }

            positions[i] -= speed;
         }
      } else {
         int amount = 200 * Platform.getFrameDelta();

         if (targetX - cursorX > 0) {
            cursorX += amount >> 10;

            if (cursorX > targetX) {
               cursorX = targetX;
            }
         } else {
            cursorX -= amount >> 10;

            if (cursorX < targetX) {
               cursorX = targetX;
            }
         }
      }
   }

   //
   //  checks the player's key presses against the markers:
   //
   private void updatePlayer() {
      // Acts only when the cursor has settled and some key in mask 0x21174f is down. Every marker
      // in range with its matching key counts as a hit.
      if (cursorX != targetX || ((keyState & 0x21174f) == 0)) {
         return;
      }

      int hit = 0;

      for (int i = 0; i < positions.length; i++) {
         int dist = Math.abs(positions[i] - lanes[playerLane][6]);

         // Distances are floored at 2048, so the closest press gains the most.
         if (dist < 2048) {
            dist = 2048;
         }

         if (dist < hitRange
                 && (markers[i] == 6 && (keyState & 0x210200) != 0
                 || markers[i] == 7 && (keyState & 0x41) != 0
                 || markers[i] == 8 && (keyState & 0x104) != 0
                 || markers[i] == 9 && (keyState & 0x408) != 0
                 || markers[i] == 10 && (keyState & 0x1002) != 0)) {
            hit = 1;
            nextMarker += 1;
            applyMarkerAction();

            // The reward grows as distance shrinks. A perfect press at 2048 gives a gap of 13312,
            // so the offset rises by 4437 and the speed by (63488 + 13312*1536) >> 10 = 20030. An
            // ordinary press at 10000 gives a gap of 5360, so the offset rises by 1786 and the
            // speed by 5415.
            final int gap = Math.abs(dist - hitRange);

            lanes[playerLane][6] += gap / 3;

            if (dist >= slowLimit && dist >= perfectRange) {
               lanes[playerLane][2] += (56320 + gap * 1024) >> 10;

               markers[i] = 1;
               SoundManager.playSound(11, false);
            } else {
               lanes[playerLane][2] += (63488 + gap * 1536) >> 10;

               markers[i] = 11;
               SoundManager.playSound(10, false);
            }
         }
      }

      if (hit == 0) {
         // A press that hits nothing costs up to 1023 of offset, never below 0.
         final int dist = Math.abs(Platform.random.nextInt() % 3072);

         lanes[playerLane][6] -= dist / 3;

         if (lanes[playerLane][6] < 0) {
            lanes[playerLane][6] = 0;
         }
      }
   }

   private void advanceSwimmer(final int lane, final int distance, final int distancePerFrame) {
      // Frame progress is distance divided by the pose's divisor. When the start pose or a turn
      // pose (7, 5, 6) runs out, the lane glides in pose 0 for 230400 past its distance, which
      // already includes this step. The frame then wraps within the frame count read before the
      // pose change.
      lanes[lane][1] += distance / distancePerFrame;

      final int frames = sprites[lanes[lane][0]][0].frameCount;

      if (lanes[lane][1] >> 10 >= frames) {
         if (lanes[lane][0] == 7 || lanes[lane][0] == 5 || lanes[lane][0] == 6) {
            lanes[lane][0] = 0;
            lanes[lane][8] = lanes[lane][3] + 230400;
         }

         lanes[lane][1] = lanes[lane][1] % (frames << 10);
      }
   }

   private void updateLane(final int lane) {
      // Speed is capped at 102400, loses 20480 per delta unit and never falls below 71680.
      if (lanes[lane][2] > 102400) {
         lanes[lane][2] = 102400;
      }

      lanes[lane][2] -=
              (20480 * Platform.getFrameDelta()) >> 10;

      if (lanes[lane][2] < 71680) {
         lanes[lane][2] = 71680;
      }

      //
      //  update track position:
      //
      int inc = (lanes[lane][2] * Platform.getFrameDelta()) >> 10;

      final int RACE_LENGTH = 4096000;
      final int LAP = RACE_LENGTH / 2;
      final int POOL_LENGTH = LAP / 2;
      final int lapPosition = lanes[lane][3] % (RACE_LENGTH / 2);

      // Crossing 2048000 is the turn at the start/finish wall. The place is recorded in
      // finishOrder, and for the player the cursor mirrors across the screen, shifted by the bar
      // offset, while new markers start at the screen width.
      if (lapPosition + inc >= LAP && lapPosition < LAP && (lanes[lane][3] + inc) < RACE_LENGTH) {
         lanes[lane][0] = 6;
         lanes[lane][1] = 0;

         if (lane == playerLane) {
            targetX = Platform.getWidth() - cursorX;
            cursorX += (2 * lanes[playerLane][6]) >> 10;

            // Because / binds tighter than >>, this is the completed length: 2048000 gives 2000 >>
            // 10 = 1.
            final int lengthIndex = ((lanes[lane][3] + inc) / 1000 >> 10);

            generateMarkers(0, Platform.getWidth(), lengthIndex);
         }

         finishOrder[lane] = finishCount++;
      } else if (lapPosition + inc >= POOL_LENGTH && lapPosition < POOL_LENGTH && (lanes[lane][3] + inc) < RACE_LENGTH) {
         // Crossing 1024000 or 3072000 is the left-wall turn, with the same cursor and marker
         // handling and the place recorded in halfwayOrder.
         lanes[lane][0] = 5;
         lanes[lane][1] = 0;

         if (lane == playerLane) {
            targetX = Platform.getWidth() - cursorX;
            cursorX -= (2 * lanes[playerLane][6]) >> 10;

            final int lengthIndex = ((lanes[lane][3] + inc) / 1000 >> 10);

            generateMarkers(0, Platform.getWidth(), lengthIndex);
         }

         halfwayOrder[lane] = halfwayCount++;
      } else if (lanes[lane][3] + inc >= RACE_LENGTH) {
         // The first time a lane reaches the race length, it takes a place and a finish time; the
         // player's marker bar hides and state 8 begins.
         if (finishOrder[lane] == -1) {
            finishOrder[lane] = finishCount++;

            lanes[lane][1] = 0;

            if (lane == playerLane) {
               markerSprite.setVisible(false);
               setState(8);
            }

            lanes[lane][4] = toRaceTime((int) ((Platform.currentTime() - pausedTime) - startTime));
         }

         // Places 3 and 4 stop at the wall. The top three take pose 8, and their distance is set
         // to race length minus inc so that the addition below lands exactly on the race length
         // while the pose keeps animating.
         if (finishOrder[lane] >= 3) {
            lanes[lane][0] = 6;
            lanes[lane][3] = RACE_LENGTH;
            inc = 0;
         } else {
            lanes[lane][0] = 8;
            lanes[lane][3] = RACE_LENGTH - inc;
         }
      } else if (lanes[lane][0] == 0 && lanes[lane][3] + inc >= lanes[lane][8]) {
         // After the glide, the lane takes the stroke pose for its current length.
         lanes[lane][0] = strokePoses[(lanes[lane][3] >> 10) / 1000];
         lanes[lane][1] = 0;
      }

      lanes[lane][3] += inc;

      advanceSwimmer(lane, inc, poseFrameLengths[lanes[lane][0]]);
   }

   private int getDirection() {
      return getDirectionFor(playerLane);
   }

   /**
    * Returns -1 on lengths one and three, when swimmers move left, and +1 on lengths two and four,
    * flipping which side of the cursor the markers are drawn on.
    */
   private int getDirectionFor(final int i) {
      final int POOL_LENGTH = 1024000;
      final int LAP = POOL_LENGTH << 1;

      final int offset = (lanes[i][3] + LAP / 2) % LAP;

      if (offset < POOL_LENGTH) {
         return 1;
      }

      return -1;
   }
}
