/*
 * Runs a throwing event as a state machine. update() samples keys and moves this.state through the
 * intro, start prompt, run-up, aiming, flight, score table and standings screens, and render()
 * draws the view for that state, or for the state saved under the pause screen. During a throw,
 * markers scroll toward the screen centre: presses near the centre add power, a hit on the last
 * marker stops the lane so held keys can raise a release angle, and letting go turns power, angle
 * and wind into a distance in throwResults. saveRound writes the rival distances, the rival name
 * offsets and the six throw results to consecutive persistent slots, and loadRound reads them back
 * in the same order so a round can resume. initScene must run first, because layoutSprites
 * allocates the arrays that resetRound, loadRound and setupThrow fill.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The fields state, nextState, firstFrame and titlePending, and the round, record and drawing
 * helpers called below, are not declared here, so they come from SportEvent.
 */
public final class ThrowGame extends SportEvent {
        
        // Sprites
        private AnimatedSprite bottomPanel = null;
        private AnimatedSprite footerButton = null;
        private AnimatedSprite leftSideBar = null;
        private AnimatedSprite centerBanner = null;
        private AnimatedSprite sideLamp = null;
        private AnimatedSprite topLeftIcon = null;
        private AnimatedSprite subIcon = null;
        private AnimatedSprite backdrop = null;
        private AnimatedSprite stepIcon = null;
        private AnimatedSprite arrowIndicator = null;
        private AnimatedSprite markerSprite = null;
        private AnimatedSprite needle = null;
        private AnimatedSprite windPanel = null;
        private AnimatedSprite windArrow = null;
        private AnimatedSprite cloudTile = null;
        /**
         * Its frame is set to the final placement when a championship is won, and that frame is
         * passed to syncRoundResult on every update.
         */
        private AnimatedSprite medalSprite;
        private AnimatedSprite groundTile = null;
        private AnimatedSprite flyingJavelin = null;
        private AnimatedSprite targetMarker = null;
        /**
         * Pixel nudges for flyingJavelin, indexed by the flight frame that drawField picks. That
         * frame reaches 7, so both tables need eight entries.
         */
        private static final int flightYOffsets[] = {-1, 0, -5, -6, -11, -21, -23, -23};
        private static final int flightXOffsets[] = {-5, -5, -5, -5, -5, -5, -18, -31};
        private AnimatedSprite goodThrowPicture = null;
        private AnimatedSprite poorThrowPicture = null;
        private AnimatedSprite passedPicture = null;
        private AnimatedSprite titleHeader = null;
        private AnimatedSprite thrower;
        private AnimatedSprite heldJavelin = null;
        /**
         * Offsets of heldJavelin from the thrower's top-left corner, indexed by the packed javelin
         * frame that drawThrower counts, not by thrower frame. Both arrays must keep the same
         * length.
         */
        private int[] javelinOffsetY = {
            80, 51, 50, 58, 51, 2, 49, 47, -10, 46, 69, 38, -15, 6, 57, 91, 40, 97, 51
        };
        private int[] javelinOffsetX = {
            46, 7, 1, -17, 46, 43, 5, 50, 46, -23, -30, 63, 54, -7, -49, 6, 56, 26, 54
        };
        /**
         * Thrower frame sequences. advanceThrowAnim tells them apart with ==, so currentFrames
         * must always point at one of these static arrays and never at a copy.
         */
        private static final int[] frameIdle = {
            0
        };
        private static final int[] frameWindupA = {
            1, 2, 3, 4, 5, 6
        };
        private static final int[] frameWindupB = {
            7, 8, 9, 10, 11, 12
        };
        private static final int[] frameRunCycle = {
            13, 14, 15, 16, 17
        };
        private static final int[] frameThrow = {
            18, 19, 20, 21, 22
        };
        private static final int[] frameAfterFoul = {
            22
        };
        private static final int[] frameAfterThrowA = {
            23, 24
        };
        private static final int[] frameAfterThrowB = {
            25, 26
        };
        private int currentFrames[] = null;
        /**
         * Index into currentFrames. It is reset to 0 every time currentFrames is switched.
         */
        private int frameIndex;

        /**
         * Milliseconds per thrower frame. setupThrow picks it so that the run-up animation roughly
         * spans the time the markers take to scroll in.
         */
        private int frameDelay;
        /**
         * Full run-cycle loops still to play before the throw sequence. advanceThrowAnim
         * decrements it at the end of each loop.
         */
        private int runCycles;

        // State
        private boolean blinkOn;

        /**
         * Outcome of the current throw. 1 is a foul with a result of 0, and 2 to 4 rise with
         * distance. It picks the state-7 message and, in render, whether the later screens show
         * the field or the stadium.
         */
        private int throwRating;
        /**
         * Distance the shown javelin has covered, in 10-bit fixed point. Each throw starts it at
         * 14070, and advanceDistance stops it at throwResults[throwIndex] / 100 whole units.
         */
        private int flightDistance;
        /**
         * Six results in hundredths of a distance unit. -1 marks a throw not yet taken and 0 a
         * foul. They are drawn with two whole digits and one decimal, so 7536 shows as 75.3.
         */
        private int[] throwResults = null;
        /**
         * Slot of the current throw. It is -1 before the first throw and is incremented on
         * entering state 3, so it indexes throwResults only after that.
         */
        private int throwIndex;
        /**
         * Release angle in degrees, 10-bit fixed point. It is capped at 90 << 10, so releaseAngle
         * >> 10 is always a valid angleTable index.
         */
        private int releaseAngle;
        /**
         * Set once the last marker is hit. While it is true, held keys raise the angle and letting
         * go releases the throw.
         */
        private boolean aiming;
        /**
         * It is 0 until the last marker is hit, then 2 for a hit within 6 px or 1 for a hit
         * further out. It sets the angle tolerance and the band drawn on the gauge.
         */
        private int throwGrade; // throw accuracy grade
        /**
         * Rival results, in the same hundredths as throwResults. resetRound sorts them from best
         * to worst.
         */
        private int targetDistances[] = new int[4];
        /**
         * Offsets from 0 to 31 added to a text id to draw each rival's name. They pair with
         * targetDistances by index.
         */
        private int rivalCountries[] = new int[4];
        /**
         * Power gathered from marker hits, in 10-bit fixed point. A perfect hit adds 30000, the
         * bar is full at 102400, and a valid throw needs at least 25600.
         */
        private int powerAccum;

        /**
         * Ranges from -5 to 5. Its sign picks the wind arrow frame, and its value shifts the ideal
         * release angle in handleThrow.
         */
        private int windSpeed;

        // Marker / lane state
        private int centerX;
        /**
         * Vertical centre of the marker lane near the bottom of the screen.
         */
        private int groundY;
        /**
         * Offsets of the four scrolling markers from centerX, in 10-bit fixed point. An offset of
         * 0 is exactly on the centre marker, and scrolling drives offsets negative.
         */
        private int[] markerX = null;
        /**
         * Marker state as the code sets it: 4 is an unhit step marker, 5 the unhit last marker, 11
         * a hit within 6 px, 1 a hit from 6 to 15 px, and 0 a marker passed without a hit. The
         * values double as markerSprite frames, with per-language frames for 4, 5 and 11.
         */
        private int[] markerTypes = null;
        /**
         * Marker speed in pixels per second, 10-bit fixed point, so 189440 is 185 px/s.
         * handleThrow sets it to 0 while aiming.
         */
        private int scrollSpeed;
        /**
         * Hit windows compared with the absolute value of a marker offset. setupThrow sets them to
         * 2, 6 and 15 px in fixed point.
         */
        private int closeRange;
        private int mediumRange;
        private int farRange;
        /**
         * Left edge of the flight view over the backdrop, in 10-bit fixed point. It starts at the
         * backdrop's right end and advanceDistance scrolls it toward 0.
         */
        private int cameraX;

        /**
         * Key bitmasks sampled once at the start of each update. Every key check below uses these
         * snapshots.
         */
        private int keysPressed = 0;
        private int keysHeld = 0;
        /**
         * Set when the pause menu resumes play, so the next update returns at once, before keys
         * are read or any state runs.
         */
        private boolean skipFrame;
        private boolean tryAgainSelected;
        /**
         * True when the best throw placed in the top three. It is set in state 51 after the sixth
         * throw.
         */
        private boolean roundPassed = false;
        /**
         * 91 entries, one per whole degree from 0 to 90, rising from 0 to 1023. drawAngleGauge
         * uses entry a for the vertical offset and entry 90 - a for the horizontal one, each
         * scaled by the 42-pixel radius and shifted right by 10, so the needle follows the quarter
         * arc.
         */
        private static final int angleTable[] = {
                0, 8, 26, 44, 62, 80, 98, 115, 133, 151, 169, 186, 204, 221, 239, 256, 273, 290,
                307, 324, 341, 358, 375, 391, 408, 424, 440, 456, 472, 488, 504, 519, 535, 550, 565, 579, 594, 609, 623,
                637, 651, 665, 678, 691, 704, 717, 730, 742, 754, 766, 778, 790, 801, 812, 823, 833, 843, 853, 863, 873,
                882, 891, 899, 908, 916, 924, 931, 939, 946, 952, 959, 965, 971, 976, 981, 986, 991, 995, 999, 1003, 1006,
                1009, 1012, 1015, 1017, 1019, 1020, 1022, 1023, 1023, 1023
        };

        /**
         * Snapshot taken when pausing. Case 200 writes it back directly, not through setState,
         * when the menu returns a positive result.
         */
        private int savedState;
        private int savedNextState;
        private boolean savedFirstFrame;
        /**
         * Round shown in the standings title. It is captured when the intro ends or a throw
         * begins, so it keeps the played round after state 51 calls setRound.
         */
        private int roundNumber;

  
        /**
         * Platform.resetTimer runs only when the requested state differs from the pending one, so
         * asking for the same state on consecutive frames does not restart it.
         */
        public final void setState(int newState) {
            if (this.nextState != newState) {
                Platform.resetTimer();
            }
            super.setState(newState);
        }

        /**
         * While the pause screen is up, key ids pass through the menu's filter; otherwise they are
         * returned unchanged.
         */
        public final int filterKey(int id) {
            if (this.state == 200) {
                return GameMenu.getInstance().filterKey(id);
            }
            return id;
        }

        /**
         * Only a key-down with code 4194304 acts here, with the same guards as onHide: not already
         * paused, past state 2, and no pause pending. Timers are paused, and the current state,
         * pending state and firstFrame are saved so case 200 can restore them exactly.
         */
        public final void onKey(int key, boolean down) {
            if (down && key == 4194304) {
                if (this.state != 200 && this.state > 2 && this.nextState != 200) {
                    SoundManager.pauseTimers();
                    this.savedState = this.state;
                    this.savedNextState = this.nextState;
                    this.savedFirstFrame = firstFrame;
                    this.setState(200);
                    SoundManager.setPaused(true);
                }
            }
        }

        /**
         * Sprite creation and layout come before the round branch because layoutSprites allocates
         * throwResults, markerX and markerTypes. A round of -1 starts a fresh round; any other
         * value resumes from the saved slots.
         */
        private void initScene() {
            this.createSprites();
            this.initTexts();
            this.layoutSprites();
            if (this.getRound() == -1) {
                if (this.isChampionship()) {
                    this.setRound(0);
                }
                this.resetRound();
            } else {
                this.loadRound();
            }
        }

        /**
         * Each sprite is built from a resource id. The thrower's id is shifted by
         * getLevelOffset(), and the thrower is built between preloadImage and releaseImage on that
         * same id.
         */
        private void createSprites() {
                this.bottomPanel = new AnimatedSprite(-2146697093);
                this.leftSideBar = new AnimatedSprite(-2146697084);
                this.centerBanner = new AnimatedSprite(-2146697083);
                this.sideLamp = new AnimatedSprite(-2146697085);
                this.footerButton = new AnimatedSprite(-2146697075);
                this.subIcon = new AnimatedSprite(-2146697092);
                this.topLeftIcon = new AnimatedSprite(-2146697132);
                this.backdrop = new AnimatedSprite(-2146697090);
                this.stepIcon = new AnimatedSprite(-2146697086);
                this.markerSprite = new AnimatedSprite(-2146697138);
                this.arrowIndicator = new AnimatedSprite(-2146697079);
                this.needle = new AnimatedSprite(-2146697078);
                this.windPanel = new AnimatedSprite(-2146697080);
                this.windArrow = new AnimatedSprite(-2146697081);
                this.cloudTile = new AnimatedSprite(-2146697136);
                this.groundTile = new AnimatedSprite(-2146697091);
                this.goodThrowPicture = new AnimatedSprite(-2146697089);
                this.poorThrowPicture = new AnimatedSprite(-2146697087);
                this.passedPicture = new AnimatedSprite(-2146697088);
                this.flyingJavelin = new AnimatedSprite(-2146697076);
                this.targetMarker = new AnimatedSprite(-2146697082);
                this.titleHeader = new AnimatedSprite(-2146697134);
                this.heldJavelin = new AnimatedSprite(-2146697077);
                Platform.preloadImage(-2146697074 + getLevelOffset());
                this.thrower = new AnimatedSprite(-2146697074 + getLevelOffset());
                Platform.releaseImage(-2146697074 + getLevelOffset());                
                this.medalSprite = new AnimatedSprite(-2146697137);
        }

        /**
         * Allocates the per-round arrays (six results, four markers) and places the fixed scenery.
         * It must run before resetRound, loadRound or setupThrow touch those arrays.
         */
        private void layoutSprites() {
            this.throwResults = new int[6];
            // Top of the wind panel row, 4 px below topLeftIcon.
            int uiTop = 4 + this.topLeftIcon.getHeight();
            this.centerX = Platform.getWidth() / 2;
            // Lane centre: 1 px for the last screen row plus the two bottom lines from drawGround,
            // then half a marker height above that.
            this.groundY = Platform.getHeight() - 1 - 2 - this.markerSprite.getHeight() / 2;
            this.markerX = new int[4];
            this.markerTypes = new int[4];
            this.windPanel.setPosition(Platform.getWidth() - this.windPanel.getWidth() - 4, uiTop);
            this.windArrow.setPosition(Platform.getWidth() - this.windArrow.getWidth() - 4 - 4, uiTop + 11);
            this.topLeftIcon.setPosition(0, 0);
            this.subIcon.setPosition(0, this.topLeftIcon.getHeight());
            // The panel sits above the lane: 2 px of lines, a 4 px gap and one marker height up
            // from the bottom, then its own height.
            this.bottomPanel.setPosition(0, Platform.getHeight() - 2 - 4 - this.markerSprite.getHeight() - this.bottomPanel.getHeight());
            this.centerBanner.setPosition((Platform.getWidth() - this.centerBanner.getWidth()) / 2, 150);
            this.leftSideBar.setPosition(0, 193);
            // The thrower is centred horizontally, with its bottom edge 19 px above the bottom
            // panel's bottom edge.
            int thrX = (Platform.getWidth() - this.thrower.getWidth()) / 2;
            int thrY = this.bottomPanel.getAbsoluteY() + this.bottomPanel.getHeight() - 19 - this.thrower.getHeight();
            this.thrower.setPosition(thrX, thrY);
        }

        /**
         * Starts a round from scratch. It clears all six results to -1, rolls four rival distances
         * around a base that depends on the round, sorts them best first, rolls the rival name
         * offsets and prepares the first throw.
         */
        private void resetRound() {
            if (this.isChampionship() && this.getRound() == -1) {
                this.setRound(0);
            }
            this.throwIndex = -1;
            for (int idx = 0; idx < this.throwResults.length; ++idx) {
                this.throwResults[idx] = -1;
            }
            this.throwRating = 1;
            int base = 0;
            // Round 0, or any game where isChampionship() is false, uses 7536. Round 1 uses 7852
            // and round 2 uses 8280; any other round leaves base at 0.
            if (this.getRound() != 0 && this.isChampionship()) {
                if (this.getRound() != 1) {
                    if (this.getRound() == 2) {
                        base = 8280;
                    }
                } else {
                    base = 7852;
                }
            } else {
                base = 7536;
            }
            // Each rival gets base - 2000 plus 0 to 1999. With base 7536 the results fall from
            // 5536 to 7535, shown as 55.3 to 75.3.
            for (int idx = 0; idx < this.targetDistances.length; ++idx) {
                this.targetDistances[idx] = Math.abs(Platform.random.nextInt() % 2000);
                this.targetDistances[idx] += base - 2000;
            }
            // Descending sort: each pass swaps any later value that is larger into slot i. {6100,
            // 7200, 5800, 7000} becomes {7200, 7000, 6100, 5800}. The placement code in state 51
            // and in drawRoundSummary relies on this order.
            int i = 0;
            while (i < this.targetDistances.length) {
                for (int j = i; j < this.targetDistances.length; ++j) {
                    if (this.targetDistances[j] <= this.targetDistances[i]) continue;
                    int temp = this.targetDistances[j];
                    this.targetDistances[j] = this.targetDistances[i];
                    this.targetDistances[i] = temp;
                }
                ++i;
            }
            // nextInt() % 32 can be negative, so Math.abs keeps the offsets between 0 and 31.
            for (int k = 0; k < this.rivalCountries.length; ++k) {
                this.rivalCountries[k] = Math.abs(Platform.random.nextInt() % 32);
            }
            this.setupThrow();
        }

        /**
         * Reads back, in saveRound's order, four rival distances, four name offsets and six
         * results from consecutive slots starting at getRecordBase(). throwIndex ends at the last
         * slot holding a result, or stays -1 if none does.
         */
        private void loadRound() {
            int base = this.getRecordBase();
            for (int i = 0; i < this.targetDistances.length; ++i) {
                this.targetDistances[i] = Platform.readInt(Platform.getOffset(base));
                ++base;
            }
            for (int i = 0; i < this.rivalCountries.length; ++i) {
                this.rivalCountries[i] = Platform.readInt(Platform.getOffset(base));
                ++base;
            }
            this.throwIndex = -1;
            for (int i = 0; i < this.throwResults.length; ++i) {
                this.throwResults[i] = Platform.readInt(Platform.getOffset(base));
                ++base;
                // A -1 slot is a throw not yet taken. Any other value, including a 0 foul, moves
                // throwIndex to that slot.
                if (this.throwResults[i] == -1) continue;
                this.throwIndex = i;
                this.throwRating = 1;
            }
            this.setupThrow();
        }

        /**
         * Writes the round to consecutive slots from getRecordBase(): four distances, four name
         * offsets, six results, then throwIndex, or 0 when no throw has started. The order must
         * match loadRound.
         */
        private void saveRound() {
            int base = this.getRecordBase();
            int n = 0;
            while (n < this.targetDistances.length) {
                Platform.writeInt(Platform.getOffset(base), this.targetDistances[n]);
                ++base;
                ++n;
            }
            n = 0;
            while (n < this.rivalCountries.length) {
                Platform.writeInt(Platform.getOffset(base), this.rivalCountries[n]);
                ++base;
                ++n;
            }
            n = 0;
            while (n < this.throwResults.length) {
                Platform.writeInt(Platform.getOffset(base), this.throwResults[n]);
                ++base;
                ++n;
            }
            if (this.throwIndex >= 0) {
                Platform.writeInt(Platform.getOffset(base), this.throwIndex);
            } else {
                Platform.writeInt(Platform.getOffset(base), 0);
            }
        }

        /**
         * Resets everything that belongs to one throw: marker positions and types, hit windows,
         * angle, grade, power, wind and thrower frames. It then derives the frame delay and the
         * camera start. It runs before every throw, so only the results and rivals carry over
         * between throws.
         */
        private void setupThrow() {
            // Markers start off-screen to the right with shrinking gaps. markerStep is 66560 / 3 =
            // 22186, so the offsets are 179200, 358465, 515544 and 650437, about 175, 350, 503 and
            // 635 px from centre, with gaps of about 175, 153 and 131 px.
            int markerStep = 66560 / (this.markerX.length - 1);
            int markerOffset = 65;
            this.markerX[0] = 179200;
            this.markerTypes[0] = 4;
            for (int i = 1; i < this.markerX.length; ++i) {
                this.markerX[i] = this.markerX[i - 1] + 179200 + markerOffset;
                this.markerTypes[i] = 4;
                markerOffset -= markerStep;
            }
            // Only the last marker gets type 5. Hitting it ends the run-up and starts aiming.
            this.markerTypes[this.markerX.length - 1] = 5;
            this.scrollSpeed = 189440;
            this.closeRange = 2048;
            this.mediumRange = 6144;
            this.farRange = 15360;
            this.releaseAngle = 0;
            this.aiming = false;
            this.throwGrade = 0;
            // Java's remainder keeps the sign of nextInt(), so windSpeed runs from -5 to 5. The
            // shared text buffer gets its magnitude as an ASCII digit, one fixed suffix byte and a
            // 0 terminator, which drawWindIndicator draws later.
            this.windSpeed = Platform.random.nextInt() % 6;
            int text = Platform.getOffset(-2080047089);
            Platform.writeByte(text, Math.abs(this.windSpeed) + 48);
            Platform.writeByte(text + 1, 109);
            Platform.writeByte(text + 2, 0);
            this.powerAccum = 0;
            this.currentFrames = frameIdle;
            this.frameIndex = 0;
            // Milliseconds for the last marker to scroll from its start to the outer edge of the
            // hit window: (650437 - 15360) / 185 = 3432, times 1000 and shifted right by 10, gives
            // 3351.
            int totalTime = (this.markerX[this.markerX.length - 1] - this.farRange) / (this.scrollSpeed >> 10) * 1000 >> 10;
            boolean found = false;
            int div = 1;
            // pick the frame delay closest to 250 ms for the run-up length
            while (!found) {
                // Each divisor counts frames: six of windup B, div - 1 full run cycles of five,
                // and four more. With 3351 ms, div 1 gives 335 against 223 and goes on; div 2
                // gives 223 against 167 and stops, so frameDelay is 223 and runCycles is 1. val2
                // shrinks as div grows, so the loop ends.
                int val1 = totalTime / ((div - 1) * ThrowGame.frameRunCycle.length + 2 + 1 + 1 + ThrowGame.frameWindupB.length);
                int val2 = totalTime / (div * ThrowGame.frameRunCycle.length + 2 + 1 + 1 + ThrowGame.frameWindupB.length);
                if (Math.abs(250 - val1) <= Math.abs(250 - val2)) {
                    found = true;
                    this.frameDelay = val1;
                    this.runCycles = div - 1;
                }
                ++div;
            }
            this.blinkOn = false;
            // The flight view starts scrolled to the backdrop's right end, in 10-bit fixed point.
            this.cameraX = this.backdrop.getWidth() - Platform.getWidth() << 10;
            // 14070 is the starting point that drawField measures the shadow and the arc from.
            this.flightDistance = 14070;
        }

        /**
         * Per-frame driver. It skips once after a resume, samples keys, reports the round result,
         * calls applyNextState, dispatches pointer input and runs the current state's case. It
         * then advances the thrower animation for states 2 to 9.
         */
        public final void update() {
            if (this.skipFrame) {
                this.skipFrame = false;
                return;
            }
            this.keysPressed = Platform.getKeyStates();
            this.keysHeld = Platform.getHeldKeys();
            if (this.state > 1) {
                // From state 2 on, the pass flag and the medal frame go to syncRoundResult on
                // every update.
                this.syncRoundResult(this.roundPassed, this.medalSprite.frame);
            }
            this.applyNextState();
            EventDispatcher.dispatchPointer();
            // The normal flow is 0, 1, 2, 51, 3, 5, 6, 7, then 10 or 50, then 50, 3 or 51, then
            // 80, 90 or 100, and finally 999. State 200 is the pause screen, reachable from any
            // state above 2.
            switch (this.state) {
                case 0: {
                    if (!this.isReady()) break;
                    this.setState(1);
                    break;
                }
                case 1: {
                    // Scene setup runs only on the first frame of state 1.
                    if (!this.firstFrame) break;
                    this.initScene();
                    this.setState(2);
                    break;
                }
                case 2: {
                    if (this.firstFrame) {
                        this.setupIntro();
                        break;
                    }
                    if (!this.isIntroDone()) break;
                    // The intro leads to the standings first. In a fresh round throwIndex is still
                    // -1, so every score shows 0, and a key there sets up the first throw.
                    this.setState(51);
                    this.roundNumber = this.getRound();
                    SoundManager.setSoftKeys(1, 0);
                    break;
                }
                case 3: {
                    HitZone fireZone = HitZone.create(65, 115, 115, 55, 300);
                    fireZone.setAction(10, -1);
                    EventDispatcher.register("TRHOW_BEGIN", new HitZone[]{SoundManager.leftSoftKey, SoundManager.rightSoftKey, fireZone});
                    EventDispatcher.focus("TRHOW_BEGIN");
                    // On the first frame of a throw, throwIndex moves to the new slot, the thrower
                    // returns to idle, timer 0 starts pacing frames and timer 1 starts the 500 ms
                    // blink.
                    if (this.firstFrame) {
                        this.roundNumber = this.getRound();
                        SoundManager.setSoftKeys(1, 0);
                        ++this.throwIndex;
                        this.currentFrames = frameIdle;
                        this.frameIndex = 0;
                        SoundManager.startTimer(0, this.frameDelay);
                        SoundManager.startTimer(1, 500);
                        this.blinkOn = true;
                    }
                    if (SoundManager.isTimerDone(1)) {
                        this.blinkOn = !this.blinkOn;
                        SoundManager.startTimer(1, 500);
                    }
                    // A key pressed or still held in mask 2163200 starts the windup. Every
                    // key-to-advance check in update() tests this same mask.
                    if (((this.keysPressed | this.keysHeld) & 2163200) == 0) break;
                    this.setState(5);
                    break;
                }
                case 5: {
                    EventDispatcher.register("TRHOW_START", new HitZone[]{SoundManager.leftSoftKey, SoundManager.rightSoftKey});
                    EventDispatcher.focus("TRHOW_START");
                    // Entering state 5 starts windup A. advanceThrowAnim switches to state 6 when
                    // that sequence ends.
                    if (!this.firstFrame) break;
                    this.currentFrames = frameWindupA;
                    this.frameIndex = 0;
                    SoundManager.startTimer(0, this.frameDelay);
                    break;
                }
                case 6: {
                    HitZone fireZone = HitZone.create(100, 296, 38, 20, 301);
                    fireZone.setAction(10, -1);
                    EventDispatcher.register("TRHOW_INPUT", new HitZone[]{SoundManager.leftSoftKey, SoundManager.rightSoftKey, fireZone});
                    EventDispatcher.focus("TRHOW_INPUT");
                    // handleThrow judges a press against the marker offsets before updateMarkers
                    // scrolls them this frame, so the hit uses the positions last drawn.
                    this.handleThrow();
                    this.updateMarkers();
                    break;
                }
                case 7: {
                    HitZone fireZone = HitZone.create(75, 120, 90, 40, 1000);
                    fireZone.setAction(10, -1);
                    EventDispatcher.register("THROW_THROW", new HitZone[]{SoundManager.leftSoftKey, SoundManager.rightSoftKey, fireZone});
                    EventDispatcher.focus("THROW_THROW");
                    // Timer 1 holds the result message for 2.5 s. A scored throw moves on to the
                    // flight once it expires. A foul waits for a key and goes straight to the
                    // score table, while the markers keep scrolling.
                    if (this.firstFrame) {
                        SoundManager.startTimer(1, 2500);
                    }
                    if (SoundManager.isTimerDone(1) && this.throwRating != 1) {
                        this.setState(10);
                    } else if ((this.keysPressed & 2163200) != 0 && this.throwRating == 1) {
                        this.setState(50);
                    }
                    if (this.throwRating == 1) {
                        this.updateMarkers();
                        break;
                    }
                    break;
                }
                case 10: {
                    HitZone fireZone = HitZone.create(0, 82, 240, 70, 1000);
                    fireZone.setAction(10, -1);
                    EventDispatcher.register("THROW_AFTER_THROW", new HitZone[]{SoundManager.leftSoftKey, SoundManager.rightSoftKey, fireZone});
                    EventDispatcher.focus("THROW_AFTER_THROW");
                    if (this.firstFrame) {
                        // Soft keys are set to -1 for the flight and back to 1 when it ends. The
                        // pause restore in case 200 repeats this for state 10.
                        SoundManager.setSoftKeys(-1, 0);
                    }
                    if (!this.advanceDistance()) break;
                    SoundManager.setSoftKeys(1, 0);
                    this.setState(50);
                    break;
                }
                case 50: {
                    HitZone fireZone = HitZone.create(0, 82, 240, 70, 1000);
                    fireZone.setAction(10, -1);
                    EventDispatcher.register("THROW_HISTORY", new HitZone[]{SoundManager.leftSoftKey, SoundManager.rightSoftKey, fireZone});
                    EventDispatcher.focus("THROW_HISTORY");
                    // Saves once on entry. Timer 1 runs 2.5 s when isNewRecord accepts this
                    // throw's result, otherwise 0, and drawScoreTable flashes its popup while it
                    // runs.
                    if (this.firstFrame) {
                        this.saveRound();
                        this.saveProgress();
                        SoundManager.startTimer(1, this.isNewRecord(this.throwResults[this.throwIndex]) ? 2500 : 0);
                    }
                    if ((this.keysPressed & 2163200) == 0) break;
                    // After the third throw (index 2) the standings come before the next throw.
                    // After the sixth (index 5) they close the round. Otherwise the next throw
                    // starts directly.
                    if (this.throwIndex == 2) {
                        this.setState(51);
                        break;
                    }
                    if (this.throwIndex < 5) {
                        this.setupThrow();
                        this.setState(3);
                        break;
                    }
                    this.setState(51);
                    break;
                }
                case 51: {
                    HitZone fireZone = HitZone.create(3, 88, 232, 146, 1000);
                    fireZone.setAction(10, -1);
                    EventDispatcher.register("THROW_EVENT_STANDINGS", new HitZone[]{SoundManager.leftSoftKey, SoundManager.rightSoftKey, fireZone});
                    EventDispatcher.focus("THROW_EVENT_STANDINGS");
                    // Placement and round progress are settled once, on entering after the sixth
                    // throw.
                    if (this.firstFrame && this.throwIndex >= 5) {
                        int bestResult = 0;
                        int slot = 0;
                        while (slot < this.throwResults.length) {
                            if (this.throwResults[slot] > bestResult) {
                                bestResult = this.throwResults[slot];
                            }
                            ++slot;
                        }
                        // Walks from worst to best, keeping the lowest index whose rival result is
                        // below the best throw; with the descending order this is the first rival
                        // beaten. With {8100, 7600, 7000, 6200} and a best of 7300, indices 3 and
                        // 2 match, so placement is 2. A tie does not count, and beating nobody
                        // leaves 4.
                        int placement = this.targetDistances.length;
                        int p = this.targetDistances.length - 1;
                        while (p >= 0) {
                            if (this.targetDistances[p] < bestResult) {
                                placement = p;
                            }
                            --p;
                        }
                        // Placements 0 to 2, the top three, pass.
                        this.roundPassed = placement < 3;
                        // When isChampionship() is true, passing round 2 or later sets the round
                        // to -1 and the medal frame to the placement; passing an earlier round
                        // advances the round. Any other outcome sets the round to -1.
                        if (this.roundPassed && this.isChampionship()) {
                            if (this.getRound() + 1 > 2) {
                                this.setRound(-1);
                                this.medalSprite.setFrame(placement);
                            } else {
                                this.setRound(this.getRound() + 1);
                            }
                        } else {
                            this.setRound(-1);
                        }
                        this.saveRound();
                        this.saveProgress();
                    }
                    if ((this.keysPressed & 2163200) == 0) break;
                    // Fewer than six throws taken, so play continues with the next throw.
                    if (this.throwIndex < 5) {
                        this.setupThrow();
                        this.setState(3);
                        break;
                    }
                    // A round of -1 after a championship pass means the last round was won, so
                    // state 100 follows; otherwise state 90 leads to the next round.
                    if (this.roundPassed && this.isChampionship()) {
                        if (this.getRound() == -1) {
                            this.setState(100);
                            break;
                        }
                        this.setState(90);
                        break;
                    }
                    this.setState(80);
                    break;
                }
                case 80: {
                    if (this.firstFrame) {
                        // The try-again screen opens with the retry choice selected.
                        this.tryAgainSelected = true;
                    }
                    GameMenu.getInstance();
                    GameMenu.leftZone.setBounds(60, 210, 50, 25);
                    GameMenu.getInstance();
                    GameMenu.rightZone.setBounds(130, 210, 50, 25);
                    HitZone[] tryAgainZones = new HitZone[4];
                    tryAgainZones[0] = SoundManager.leftSoftKey;
                    tryAgainZones[1] = SoundManager.rightSoftKey;
                    GameMenu.getInstance();
                    tryAgainZones[2] = GameMenu.rightZone;
                    GameMenu.getInstance();
                    tryAgainZones[3] = GameMenu.leftZone;
                    EventDispatcher.register("THROW_TRY_AGAIN", tryAgainZones);
                    EventDispatcher.focus("THROW_TRY_AGAIN");
                    // Confirming either retries with a fresh round (new rivals, cleared results)
                    // or exits through 999.
                    if ((this.keysPressed & 2163200) != 0) {
                        if (this.tryAgainSelected) {
                            this.resetRound();
                            this.setState(3);
                            break;
                        }
                        this.setState(999);
                        break;
                    }
                    // A press in mask 260 or mask 1032 flips the selection. With two choices, each
                    // press moves to the other one.
                    if ((this.keysPressed & 260) == 0 && (this.keysPressed & 1032) == 0) break;
                    this.tryAgainSelected = !this.tryAgainSelected;
                    break;
                }
                case 90: {
                    if ((this.keysPressed & 2163200) == 0) break;
                    // resetRound reads the round number already advanced in state 51, so the next
                    // round's rivals use that round's higher base.
                    this.resetRound();
                    this.setState(3);
                    break;
                }
                case 100: {
                    if ((this.keysPressed & 2163200) == 0) break;
                    this.setState(999);
                    break;
                }
                case 200: {
                    if (this.firstFrame) {
                        this.showPauseMenu();
                    }
                    int result;
                    // A positive result resumes play. The saved state, pending state and
                    // firstFrame are written back directly, bypassing setState, so no timer reset
                    // or first-frame setup runs again. Zero keeps the menu open, and a negative
                    // result leaves through 999.
                    if ((result = this.pollPauseMenu()) > 0) {
                        SoundManager.resumeTimers();
                        this.skipFrame = true;
                        this.state = this.savedState;
                        this.nextState = this.savedNextState;
                        this.firstFrame = this.savedFirstFrame;
                        SoundManager.setSoftKeys(this.state == 10 ? -1 : 1, 0);
                        SoundManager.setPaused(false);
                        break;
                    }
                    if (result >= 0) break;
                    SoundManager.resumeTimers();
                    this.setState(999);
                    break;
                }
                case 999: {
                    this.saveRound();
                    this.exitGame();
                    break;
                }
            }
            // Thrower frames advance only in states 2 to 9, so the figure holds still on the
            // flight and result screens.
            if (this.state > 1 && this.state < 10) {
                this.advanceThrowAnim();
            }
            SoundManager.tickResume();
        }

        /**
         * The same pause entry as onKey, with the same guards. States 0 to 2, a paused state, or a
         * pending pause are left alone.
         */
        public final void onHide() {
            if (this.state != 200 && this.state > 2 && this.nextState != 200) {
                SoundManager.pauseTimers();
                this.savedState = this.state;
                this.savedNextState = this.nextState;
                this.savedFirstFrame = firstFrame;
                this.setState(200);
                SoundManager.setPaused(true);
            }
        }

        /**
         * Only marks the title as pending while the event is still in state 0.
         */
        public final void onShow() {
            if (this.state == 0) {
                this.titlePending = true;
            }
        }

        /**
         * In state 0 only the title is drawn. Otherwise it clears to black, draws either the
         * flight field or the stadium view, then the state's overlay, the pause overlay, the soft
         * keys and the touch zones on top.
         */
        public final void render(Graphics g) {
            if (this.state == 0) {
                this.drawTitle(g);
                return;
            }
            g.setColor(0);
            g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            if (this.state > 1 && this.state < 999) {
                // Under the pause screen the saved state picks the background, so pausing keeps
                // the same view behind the menu.
                int displayState = this.state;
                if (this.state == 200) {
                    displayState = this.savedState;
                }
                // The flight field is shown from state 10 on, except after a foul (throwRating 1)
                // in states 50, 51, 80, 90 and 100, and never before the first throw. Every other
                // case draws the stadium with the thrower and the lane.
                if (displayState >= 10 && (displayState != 50 || this.throwRating != 1) 
                    && (displayState != 51 || this.throwRating != 1) 
                    && (displayState != 80 || this.throwRating != 1) 
                    && (displayState != 90 || this.throwRating != 1) 
                    && (displayState != 100 || this.throwRating != 1) && this.throwIndex != -1) {
                    this.drawField(g);
                } else {
                    this.drawScenery(g);
                    this.drawGround(g);
                    this.drawThrower(g);
                }
            }
            switch (this.state) {
                case 2: {
                    this.drawIntro(g);
                    break;
                }
                case 3: {
                    if (!this.blinkOn) break;
                    int text = Platform.getOffset(SoundManager.resolveText(-2013265778));
                    Platform.setFont(4);
                    Platform.drawText(g, text, Platform.getWidth() / 2 - Platform.getTextWidth(text, true) / 2, Platform.getHeight() / 2 - Platform.getFontHeight(), 0);
                    break;
                }
                case 5: {
                    int text = Platform.getOffset(SoundManager.resolveText(-2013265777));
                    Platform.setFont(4);
                    Platform.drawText(g, text, Platform.getWidth() / 2 - Platform.getTextWidth(text, true) / 2, Platform.getHeight() / 2 - Platform.getFontHeight(), 0);
                    break;
                }
                case 6: {
                    this.drawMarkerLane(g);
                    break;
                }
                case 7: {
                    int text = 0;
                    this.drawMarkerLane(g);
                    Platform.setFont(4);
                    // The message is picked by throwRating 1 to 4, matching the thresholds in
                    // handleThrow.
                    if (this.throwRating == 1) {
                        text = Platform.getOffset(SoundManager.resolveText(-2013265776));
                    } else if (this.throwRating == 2) {
                        text = Platform.getOffset(SoundManager.resolveText(-2013265774));
                    } else if (this.throwRating == 3) {
                        text = Platform.getOffset(SoundManager.resolveText(-2013265773));
                    } else if (this.throwRating == 4) {
                        text = Platform.getOffset(SoundManager.resolveText(-2013265772));
                    }
                    Platform.drawText(g, text, Platform.getWidth() / 2 - Platform.getTextWidth(text, true) / 2, Platform.getHeight() / 2 - Platform.getFontHeight(), 0);
                    break;
                }
                case 50: {
                    this.drawScoreTable(g);
                    break;
                }
                case 51: {
                    this.drawRoundSummary(g);
                    break;
                }
                case 80: {
                    // A pass outside the championship also reaches state 80, where it is shown
                    // with passedPicture.
                    if (this.roundPassed) {
                        this.drawTryAgain(g, this.passedPicture, this.tryAgainPrompt, this.tryAgainSelected);
                        break;
                    }
                    this.drawTryAgain(g, this.poorThrowPicture, this.tryAgainPrompt, this.tryAgainSelected);
                    break;
                }
                case 90: {
                    this.drawNextRound(g, this.goodThrowPicture, this.nextRoundPrompt);
                    break;
                }
                case 100: {
                    this.drawGameWon(g, this.passedPicture, this.medalSprite, this.gameWonPrompt);
                    break;
                }
            }
            if (this.state == 200) {
                this.drawPauseOverlay(g);
            }
            if (this.state >= 2) {
                SoundManager.softKeyLayer.paint(g);
            }
            EventDispatcher.render(g);
        }

        /**
         * Stadium background: the bottom panel's two halves side by side (frames 0 and 1), the
         * banner and sidebar, and one lamp sprite drawn twice, 55 px in from each edge.
         */
        private void drawScenery(Graphics g) {
            this.bottomPanel.setPosition(0, this.bottomPanel.getAbsoluteY());
            this.bottomPanel.setFrame(0);
            this.bottomPanel.paint(g);
            this.bottomPanel.setFrame(1);
            this.bottomPanel.setPosition(this.bottomPanel.getWidth(), this.bottomPanel.getAbsoluteY());
            this.bottomPanel.paint(g);
            this.subIcon.paint(g);
            this.centerBanner.paint(g);
            this.leftSideBar.paint(g);
            this.sideLamp.setPosition(55 - this.sideLamp.getWidth() / 2, 188);
            this.sideLamp.paint(g);
            this.sideLamp.setPosition(Platform.getWidth() - 55 - this.sideLamp.getWidth() / 2, 188);
            this.sideLamp.paint(g);
            this.topLeftIcon.paint(g);
        }

        /**
         * Flight view. Every element is placed relative to the backdrop's left edge at -(cameraX
         * >> 10), so scrolling the camera moves the whole field together.
         */
        private void drawField(Graphics g) {
            int x = -(this.cameraX >> 10);
            int y = Platform.getHeight() - this.backdrop.getHeight();
            int width = this.backdrop.getWidth();
            this.backdrop.setPosition(x, y);
            this.backdrop.paint(g);
            int iconX = x + 121;
            int bottomY = y + 205;
            int i = 0;
            // Four step icons, frames 3 down to 0, each drawn 80 px right of and 27 px higher than
            // the one before.
            while (i < 4) {
                this.stepIcon.setFrame(4 - i - 1);
                this.stepIcon.setPosition(iconX, bottomY);
                this.stepIcon.paint(g);
                iconX += 80;
                bottomY -= 27;
                ++i;
            }
            this.sideLamp.setPosition(x + 110 - this.sideLamp.getWidth() / 2, y + 50);
            this.sideLamp.paint(g);
            this.sideLamp.setPosition(x + 255 - this.sideLamp.getWidth() / 2, y + 115);
            this.sideLamp.paint(g);
            // Clouds and ground tile a strip made of all their frames in order. The start x is
            // -((camera + total) % total), which lies in (-total, 0]; with a 300 px camera and a
            // 256 px strip it is -44, so frame 0 goes at -44 and tiles repeat until the screen
            // edge.
            int totalCloudWidth = this.cloudTile.frameCount * this.cloudTile.getWidth();
            int cloudX = -((this.cameraX >> 10) + totalCloudWidth) % totalCloudWidth;
            int cloudIdx = 0;
            while (cloudX < Platform.getWidth()) {
                this.cloudTile.setFrame(cloudIdx);
                this.cloudTile.setPosition(cloudX, this.groundTile.getHeight());
                this.cloudTile.paint(g);
                cloudX += this.cloudTile.getWidth();
                cloudIdx = (cloudIdx + 1) % this.cloudTile.frameCount;
            }
            int totalGroundWidth = this.groundTile.frameCount * this.groundTile.getWidth();
            int groundX = -((this.cameraX >> 10) + totalGroundWidth) % totalGroundWidth;
            int groundIdx = 0;
            while (groundX < Platform.getWidth()) {
                this.groundTile.setFrame(groundIdx);
                this.groundTile.setPosition(groundX, 0);
                this.groundTile.paint(g);
                groundX += this.groundTile.getWidth();
                groundIdx = (groundIdx + 1) % this.groundTile.frameCount;
            }
            this.goodThrowPicture.setPosition(146, 249);
            this.poorThrowPicture.setPosition(156, 249);
            Platform.setClip(g, Platform.getClipArray(), 185, 251, 50, 50);
            // Inside a 50 × 50 clip window, the good picture is shown throughout the flight. After
            // the flight it stays only if the throw reached the third rival's distance; otherwise
            // the poor picture is shown.
            AnimatedSprite btn = this.state != 10 && this.throwResults[this.throwIndex] < this.targetDistances[2] ? this.poorThrowPicture : this.goodThrowPicture;
            btn.paint(g);
            Platform.resetClip(g, Platform.getClipArray());
            for (int ci = 0; ci < 2; ++ci) {
                g.drawRect(185 + ci, 249 + ci, 52 - 2 * ci, 52 - 2 * ci);
            }
            int targetPixelY = 71;
            // The landing shadow starts at the backdrop's right edge when flightDistance is 14070.
            // Per distance unit it moves about 4.15 px left (4248 * 1024 >> 20) and 0.8 px down
            // (819 * 1024 >> 20).
            int shadowX = width + ((this.flightDistance - 14070) * -4248 >> 20);
            int shadowY = targetPixelY + ((this.flightDistance - 14070) * 819 >> 20);
            this.targetMarker.setPosition(x + shadowX - 5, y + shadowY);
            // The arc math uses 7-bit fixed point. centerLineX is the horizontal travel from the
            // start, rangeHalf is half a span scaled by the throw's result, and centerY is a
            // parabola that is 0, the top of the arc, at rangeHalf.
            int gaugeHeight = (width << 10) - 58369 >> 3;
            int flightLength = gaugeHeight * this.throwResults[this.throwIndex] / 10000;
            int rangeHalf = flightLength / 2;
            int centerLineX = width - shadowX << 7;
            int centerY = targetPixelY * ((centerLineX - rangeHalf) * (centerLineX - rangeHalf) >> 7) / rangeHalf;
            // landingShift is the gap between that parabola and the ground at the landing point.
            // Adding it in proportion to flightDistance over the result makes currentY meet the
            // landing ground when the flight ends.
            int landing = this.throwResults[this.throwIndex] / 100 << 10;
            int landingTravel = width - (width + ((landing - 14070) * -4248 >> 20)) << 7;
            int landingGroundY = targetPixelY + ((landing - 14070) * 819 >> 20);
            int landingShift = (landingGroundY << 7) - targetPixelY * ((landingTravel - rangeHalf) * (landingTravel - rangeHalf) >> 7) / rangeHalf;
            int currentY = centerY + this.flightDistance * landingShift / ((this.throwResults[this.throwIndex] << 10) / 100);
            // Frames 0 to 2 cover the rise to rangeHalf and frames 3 to 5 the fall to the landing
            // travel. After that, frame 6 shows while timer 0 (started for 150 ms on landing)
            // runs, then frame 7. The shadow is hidden on the sprite's last frame.
            int flightFrame = centerLineX < rangeHalf ? centerLineX / (rangeHalf / 3) : (centerLineX < landingTravel ? (centerLineX - rangeHalf) / ((landingTravel - rangeHalf) / 3) + 3 : (!SoundManager.isTimerDone(0) ? 6 : 7));
            this.flyingJavelin.setFrame(flightFrame);
            this.flyingJavelin.setPosition(x + shadowX + ThrowGame.flightXOffsets[flightFrame], y + (currentY >> 7) + ThrowGame.flightYOffsets[flightFrame]);
            if (flightFrame < this.flyingJavelin.frameCount - 1) {
                this.targetMarker.paint(g);
            }
            this.flyingJavelin.paint(g);
        }

        /**
         * Stadium lane and HUD: two bottom lines, a gap of one marker height, two more lines, then
         * the centre marker (frame 3) with arrows above and below. The wind panel, power bar,
         * next-marker preview, angle gauge and both footer buttons follow.
         */
        private void drawGround(Graphics g) {
            g.setColor(8388863);
            int strokeY = Platform.getHeight() - 1;
            for (int i = 0; i < 2; ++i) {
                // --strokeY moves up before each line, so the first two lines land at height - 2
                // and height - 3, and the next two directly above the gap.
                g.drawLine(0, --strokeY, Platform.getWidth(), strokeY);
            }
            strokeY -= this.markerSprite.getHeight();
            for (int i = 0; i < 2; ++i) {
                g.drawLine(0, --strokeY, Platform.getWidth(), strokeY);
            }
            this.markerSprite.setFrame(3);
            this.markerSprite.setPosition(this.centerX - this.markerSprite.getWidth() / 2, this.groundY - this.markerSprite.getHeight() / 2);
            this.markerSprite.paint(g);
            this.arrowIndicator.setPosition(this.centerX - this.arrowIndicator.getWidth() / 2, this.groundY - this.markerSprite.getHeight() / 4 - this.arrowIndicator.getHeight());
            this.arrowIndicator.setFrame(0);
            this.arrowIndicator.paint(g);
            this.arrowIndicator.setPosition(this.centerX - this.arrowIndicator.getWidth() / 2, this.groundY + this.markerSprite.getHeight() / 4);
            this.arrowIndicator.setFrame(1);
            this.arrowIndicator.paint(g);
            this.drawWindIndicator(g);
            this.drawPowerBar(g);
            this.drawNextMarkerBox(g);
            this.drawAngleGauge(g);
            this.footerButton.setPosition(0, Platform.getHeight() - 16 - this.footerButton.getHeight());
            this.footerButton.paint(g);
            this.footerButton.setPosition(Platform.getWidth() - this.footerButton.getWidth(), Platform.getHeight() - 16 - this.footerButton.getHeight());
            this.footerButton.paint(g);
        }

        private void drawThrower(Graphics g) {
            int throwerFrame = this.currentFrames[this.frameIndex];
            this.thrower.setFrame(throwerFrame);
            this.thrower.paint(g);
            // only some thrower frames show the javelin
            if ((1 << throwerFrame & 1048567) != 0) {
                // The javelin sheet holds one frame for each thrower frame that passes the mask,
                // so the javelin frame is the count of lower thrower frames that also pass. For
                // example, if thrower frame 5 passes and exactly one of frames 0 to 4 does not,
                // javelin frame 4 is used.
                int javelinFrame = 0;
                int f = 0;
                while (f < this.currentFrames[this.frameIndex]) {
                    if ((1 << f & 1048567) != 0) {
                        ++javelinFrame;
                    }
                    ++f;
                }
                this.heldJavelin.setFrame(javelinFrame);
                this.heldJavelin.setPosition(this.thrower.getAbsoluteX() + this.javelinOffsetX[javelinFrame], this.thrower.getAbsoluteY() + this.javelinOffsetY[javelinFrame]);
                this.heldJavelin.paint(g);
            }
        }

        /**
         * The fill width is 122 * min(powerAccum, 102400) / 100 >> 10, so 102400 fills all 122
         * inner pixels and 51200 fills 61.
         */
        private void drawPowerBar(Graphics g) {
            int barY = 4 + this.topLeftIcon.getHeight();
            int chargeWidth = Math.min(this.powerAccum, 102400);
            g.setColor(5263440);
            g.fillRect(4, barY, 124, 12);
            g.setColor(16743426);
            g.fillRect(4 + 1, barY, 122 * chargeWidth / 100 >> 10, 12);
            g.setColor(0);
            g.drawRect(4, barY, 124, 12);
            Platform.setFont(6);
            int text = Platform.getOffset(SoundManager.resolveText(-2013265771));
            Platform.drawText(g, text, 4, barY + 12 + 1, 0);
        }

        /**
         * The arrow is drawn only for non-zero wind: frame 0 for negative, frame 1 for positive.
         * The text is the buffer that setupThrow filled.
         */
        private void drawWindIndicator(Graphics g) {
            int text;
            this.windPanel.paint(g);
            if (this.windSpeed != 0) {
                if (this.windSpeed < 0) {
                    this.windArrow.setFrame(0);
                } else {
                    this.windArrow.setFrame(1);
                }
                this.windArrow.paint(g);
            }
            Platform.setFont(6);
            text = Platform.getOffset(-2080047089);
            Platform.drawText(g, text, this.windPanel.getAbsoluteX() + this.windPanel.getWidth() - Platform.getTextWidth(text, true) - 4, this.windPanel.getAbsoluteY() + this.windPanel.getHeight() - 21 - Platform.getFontHeight(), 0);
        }

        /**
         * Preview box at the right above the lane. The loop runs from the last marker down and
         * keeps the lowest index whose screen x (centerX plus its offset) is past the right edge,
         * which is the next marker still to scroll in. Nothing is drawn once every marker has come
         * on screen.
         */
        private void drawNextMarkerBox(Graphics g) {
            int laneHeight = 6 + this.markerSprite.getHeight();
            int boxX = Platform.getWidth() - 4 - 41;
            int boxY = Platform.getHeight() - 8 - 24 - laneHeight;
            g.setColor(0);
            g.fillRect(boxX, boxY, 41, 24);
            g.setColor(16777215);
            g.drawRect(boxX, boxY, 41, 24);
            int nextMarkerType = -1;
            int i = this.markerX.length - 1;
            while (i >= 0) {
                if (this.markerX[i] + (this.centerX << 10) > Platform.getWidth() << 10) {
                    nextMarkerType = this.markerTypes[i];
                }
                --i;
            }
            if (nextMarkerType != -1) {
                this.markerSprite.setPosition(boxX + 20 - this.markerSprite.getWidth() / 2, boxY + 12 - this.markerSprite.getHeight() / 2);
                // Types 11, 4 and 5 use per-language frames chosen by SoundManager.languageIndex,
                // the same mapping drawMarkerLane uses.
                if (nextMarkerType == 11) {
                    this.markerSprite.setFrame(nextMarkerType + SoundManager.languageIndex);
                } else if (nextMarkerType == 4) {
                    if (SoundManager.languageIndex > 0) {
                        this.markerSprite.setFrame(15 + SoundManager.languageIndex);
                    } else {
                        this.markerSprite.setFrame(4);
                    }
                } else if (nextMarkerType == 5) {
                    if (SoundManager.languageIndex > 0) {
                        this.markerSprite.setFrame(19 + SoundManager.languageIndex);
                    } else {
                        this.markerSprite.setFrame(5);
                    }
                } else {
                    this.markerSprite.setFrame(nextMarkerType);
                }
                this.markerSprite.paint(g);
            }
        }

        /**
         * Draws each marker at centerX plus its offset, using the preview box's frame mapping,
         * then both footer buttons over the lane.
         */
        private void drawMarkerLane(Graphics g) {
            int f2 = 0;
            while (f2 < this.markerX.length) {
                if (this.markerTypes[f2] == 11) {
                    this.markerSprite.setFrame(this.markerTypes[f2] + SoundManager.languageIndex);
                } else if (this.markerTypes[f2] == 4) {
                    if (SoundManager.languageIndex > 0) {
                        this.markerSprite.setFrame(15 + SoundManager.languageIndex);
                    } else {
                        this.markerSprite.setFrame(4);
                    }
                } else if (this.markerTypes[f2] == 5) {
                    if (SoundManager.languageIndex > 0) {
                        this.markerSprite.setFrame(19 + SoundManager.languageIndex);
                    } else {
                        this.markerSprite.setFrame(5);
                    }
                } else {
                    this.markerSprite.setFrame(this.markerTypes[f2]);
                }
                this.markerSprite.setPosition(this.centerX + (this.markerX[f2] >> 10) - this.markerSprite.getWidth() / 2, this.groundY - this.markerSprite.getHeight() / 2);
                this.markerSprite.paint(g);
                ++f2;
            }
            this.footerButton.setPosition(0, Platform.getHeight() - 16 - this.footerButton.getHeight());
            this.footerButton.paint(g);
            this.footerButton.setPosition(Platform.getWidth() - this.footerButton.getWidth(), Platform.getHeight() - 16 - this.footerButton.getHeight());
            this.footerButton.paint(g);
        }

        /**
         * Quarter-circle gauge of radius 42 centred at (4, gaugeY); the 84 × 84 arc box therefore
         * starts at x -38 and y gaugeY - 42.
         */
        private void drawAngleGauge(Graphics g) {
            int laneHeight = 6 + this.markerSprite.getHeight();
            int gaugeY = Platform.getHeight() - laneHeight - 8;
            g.setColor(3355443);
            g.fillArc(-38, gaugeY - 42, 84, 84, 0, 90);
            // Once the last marker is hit, a band from 20° to 60° marks grade 2 and a band from
            // 26° to 54° marks grade 1.
            if (this.throwGrade == 2) {
                g.setColor(15407360);
                g.fillArc(-38, gaugeY - 42, 84, 84, 20, 40);
            } else if (this.throwGrade == 1) {
                g.setColor(36587);
                g.fillArc(-38, gaugeY - 42, 84, 84, 26, 28);
            }
            if (this.throwGrade == 2 || this.throwGrade == 1) {
                g.setColor(16619776);
                // marks the ideal 40 degree release angle
                g.drawLine(4, gaugeY, 4 + (ThrowGame.angleTable[ThrowGame.angleTable.length - 1 - 40] * 84 / 2 >> 10), gaugeY - (ThrowGame.angleTable[40] * 84 / 2 >> 10));
            }
            g.setColor(0);
            g.drawArc(-38, gaugeY - 42, 84, 84, 0, 90);
            g.drawLine(3, gaugeY, 3, gaugeY - 42);
            g.drawLine(3, gaugeY, 47, gaugeY);
            Platform.setFont(6);
            Platform.drawText(g, Platform.getOffset(-2013265770), 4, gaugeY - 42 - Platform.getFontHeight() - 1, 0);
            Platform.setFont(6);
            int text = Platform.getOffset(-2080047087);
            // Angle text: the tens digit, or a space below 10°, then the units digit, one fixed
            // suffix byte and a terminator. For 43° the digits written are '4' and '3'.
            Platform.writeByte(text, (releaseAngle >> 10) < 10 ? 32 : (releaseAngle >> 10) / 10 % 10 + 48);
            Platform.writeByte(text + 1, (releaseAngle >> 10) % 10 + 48);
            Platform.writeByte(text + 2, -80);
            Platform.writeByte(text + 3, 0);
            Platform.drawText(g, text, 46 - Platform.getTextWidth(text, true) - 6, gaugeY - Platform.getFontHeight(), 0);
            // Needle position from angleTable. At 90° the horizontal term uses entry 0, and the
            // vertical term uses 1023 * 42 >> 10 = 41 px above the centre.
            int meterX = 4 + (ThrowGame.angleTable[ThrowGame.angleTable.length - 1 - (releaseAngle >> 10)] * 84 / 2 >> 10);
            int meterY = gaugeY - (ThrowGame.angleTable[releaseAngle >> 10] * 84 / 2 >> 10);
            this.needle.setPosition(meterX - this.needle.getWidth() / 2, meterY - this.needle.getHeight() / 2);
            this.needle.paint(g);
        }

        /**
         * Score table: a title row, a row of throw numbers 1 to 6 in six equal columns, and a row
         * of results up to the current throw. A result of 0 or less shows the foul text on its own
         * colour, and the current throw's cell uses a different colour from the earlier ones.
         */
        private void drawScoreTable(Graphics g) {
            int cellW;
            int text = Platform.getOffset(-2080047086);
            Platform.setFont(6);
            int cellTopY = Platform.getHeight() / 2 - 24 - 44 - 2;
            cellTopY -= 8;
            int colHeaderY = cellTopY + 1;
            g.setColor(16777215);
            g.fillRect(0, colHeaderY, Platform.getWidth(), 24);
            this.titleHeader.setPosition(Platform.getWidth() / 2 - this.titleHeader.getWidth() / 2, colHeaderY + 12 - this.titleHeader.getHeight() / 2);
            this.titleHeader.paint(g);
            g.setColor(498);
            g.fillRect(0, colHeaderY += 24, Platform.getWidth(), 22);
            int cellCenterX = (cellW = Platform.getWidth() / 6) / 2;
            int cellTextY = colHeaderY + 11 - Platform.getFontHeight() / 2;
            int i = 0;
            while (i < 6) {
                Platform.writeByte(text, i + 1 + 48);
                Platform.writeByte(text + 1, 0);
                Platform.drawText(g, text, cellCenterX - Platform.getTextWidth(text, true) / 2, cellTextY, 0);
                cellCenterX += cellW;
                ++i;
            }
            g.setColor(22324);
            g.fillRect(0, colHeaderY += 22, Platform.getWidth(), 22);
            int cellW2 = Platform.getWidth() / 6;
            cellCenterX = cellW2 / 2;
            cellTextY = colHeaderY + 11 - Platform.getFontHeight() / 2;
            int col = 0;
            while (col <= this.throwIndex) {
                int result = this.throwResults[col];
                if (result <= 0) {
                    g.setColor(8924971);
                    g.fillRect(cellCenterX - cellW2 / 2, colHeaderY, cellW2, 22);
                    Platform.drawText(g, Platform.getOffset(SoundManager.resolveText(-2013265776)), cellCenterX - Platform.getTextWidth(Platform.getOffset(SoundManager.resolveText(-2013265776)), true) / 2, cellTextY, 0);
                } else {
                    if (col < this.throwIndex) {
                        g.setColor(22324);
                    } else {
                        g.setColor(39516);
                    }
                    g.fillRect(cellCenterX - cellW2 / 2, colHeaderY, cellW2, 22);
                    // Writes the thousands digit, the hundreds digit, a point and the tens digit,
                    // so 7536 shows as 75.3 and the units digit is not shown.
                    Platform.writeByte(text, result % 10000 / 1000 + 48);
                    Platform.writeByte(text + 1, result % 1000 / 100 + 48);
                    Platform.writeByte(text + 2, 46);
                    Platform.writeByte(text + 3, result % 100 / 10 + 48);
                    Platform.writeByte(text + 4, 0);
                    Platform.drawText(g, text, cellCenterX - Platform.getTextWidth(text, true) / 2, cellTextY, 0);
                }
                cellCenterX += cellW2;
                ++col;
            }
            // While timer 1, set on entering state 50, still runs, the popup shows during the
            // second half of each second.
            if (!SoundManager.isTimerDone(1) && Platform.currentTime() % 1000 >= 500) {
                Platform.setFont(5);
                int popupX = Platform.getWidth() / 2 - 114;
                int popupH = 4 + Platform.getFontHeight();
                int popupY = Platform.getHeight() / 2 - 24 - 44 - 2 - popupH;
                g.setColor(15269708);
                g.fillRect(popupX, popupY, 228, popupH);
                int popupTextY = popupY + 2;
                int popupText = Platform.getOffset(SoundManager.resolveText(-2013265779));
                Platform.drawText(g, popupText, Platform.getWidth() / 2 - Platform.getTextWidth(popupText, true) / 2, popupTextY, 0);
            }
        }

        /**
         * Standings in five rows: the four rivals in stored order, with the player inserted at the
         * rank computed as in state 51. The player's row has its own colour; once a throw exists,
         * rows above rank 3 use a lighter colour than the rest. Before the first throw every score
         * shows 0.
         */
        private void drawRoundSummary(Graphics g) {
            Platform.setFont(6);
            int panelLeft = Platform.getWidth() / 2 - 115;
            int panelTop = Platform.getHeight() / 2 - 72;
            g.setColor(16777215);
            g.drawRect(panelLeft, panelTop, 229, 144);
            ++panelLeft;
            ++panelTop;
            g.setColor(16777215);
            g.fillRect(panelLeft, panelTop, 228, 24);
            this.titleHeader.setPosition(Platform.getWidth() / 2 - this.titleHeader.getWidth() / 2, panelTop + 12 - this.titleHeader.getHeight() / 2);
            this.titleHeader.paint(g);
            panelTop += 24;
            g.setColor(498);
            g.fillRect(panelLeft, panelTop, 228, 19);
            // The title's text id is offset by roundNumber + 1.
            int text = Platform.getOffset(SoundManager.resolveText(-2013265787) + this.roundNumber + 1);
            int eventTitleY = panelTop + 9 - Platform.getFontHeight() / 2;
            Platform.drawText(g, text, Platform.getWidth() / 2 - Platform.getTextWidth(text, true) / 2, eventTitleY, 0);
            panelTop += 19;
            int bestResult = 0;
            for (int i = 0; i < this.throwResults.length; ++i) {
                if (this.throwResults[i] > bestResult) {
                    bestResult = this.throwResults[i];
                }
            }
            int yourRank = this.targetDistances.length;
            for (int r = this.targetDistances.length - 1; r >= 0; --r) {
                if (this.targetDistances[r] < bestResult) {
                    yourRank = r;
                }
            }
            int dataIdx = 0;
            // dataIdx advances only on rival rows, so the player's row pushes the rivals below it
            // down one place. With {8100, 7600, 7000, 6200} and a best of 7300 (rank 2), the rows
            // read 8100, 7600, 7300, 7000, 6200.
            for (int i = 0; i < 5; ++i) {
                if (i == yourRank) {
                    g.setColor(12845056);
                } else if (this.throwIndex == -1 || i >= 3) {
                    g.setColor(22324);
                } else {
                    g.setColor(39516);
                }
                g.fillRect(panelLeft, panelTop, 228, 20);
                int rankY = panelTop + 10 - Platform.getFontHeight() / 2;
                int rankText = Platform.getOffset(-2080047086);
                Platform.writeByte(rankText, i + 1 + 48);
                Platform.writeByte(rankText + 1, 0);
                Platform.drawText(g, rankText, panelLeft + 75, rankY, 0);
                int score;
                int nameText;
                if (i == yourRank) {
                    score = bestResult;
                    nameText = Platform.getOffset(SoundManager.resolveText(-2013265858) + this.getPlayerCountry());
                } else {
                    score = this.targetDistances[dataIdx];
                    nameText = Platform.getOffset(SoundManager.resolveText(-2013265858) + this.rivalCountries[dataIdx]);
                    ++dataIdx;
                }
                int cellY = panelTop + 10 - Platform.getFontHeight() / 2;
                Platform.drawText(g, nameText, panelLeft + 105, cellY, 0);
                int scoreText = Platform.getOffset(-2080047086);
                formatScore(scoreText, this.throwIndex == -1 ? 0 : score);
                Platform.drawText(g, scoreText, panelLeft + 140, cellY, 0);
                panelTop += 20;
            }
        }

        /**
         * Writes four characters and a terminator: the thousands and hundreds digits, a point,
         * then the tens digit, so 6234 becomes 62.3.
         */
        public static void formatScore(int ptr, int value) {
            Platform.writeByte(ptr, value % 10000 / 1000 + 48);
            Platform.writeByte(ptr + 1, value % 1000 / 100 + 48);
            Platform.writeByte(ptr + 2, 46);
            Platform.writeByte(ptr + 3, value % 100 / 10 + 48);
            Platform.writeByte(ptr + 4, 0);
        }

        /**
         * Each time timer 0 expires it restarts the timer and advances one frame. At the end of a
         * sequence it chains: windup A goes to state 6 and windup B, windup B goes to the run
         * cycle, and a finished run cycle decrements runCycles. The throw sequence goes to the
         * foul pose or the first follow-through, which goes to the second. Idle, the foul pose and
         * the second follow-through loop in place.
         */
        private void advanceThrowAnim() {
            if (SoundManager.isTimerDone(0)) {
                SoundManager.startTimer(0, this.frameDelay);
                ++this.frameIndex;
                if (this.frameIndex >= this.currentFrames.length) {
                    this.frameIndex = 0;
                    if (this.currentFrames == ThrowGame.frameWindupA) {
                        this.setState(6);
                        this.currentFrames = ThrowGame.frameWindupB;
                    } else if (this.currentFrames == ThrowGame.frameWindupB) {
                        this.currentFrames = ThrowGame.frameRunCycle;
                    } else if (this.currentFrames == ThrowGame.frameRunCycle) {
                        --this.runCycles;
                    } else if (this.currentFrames == ThrowGame.frameThrow) {
                        if (this.throwRating == 1) {
                            this.currentFrames = ThrowGame.frameAfterFoul;
                        } else {
                            this.currentFrames = ThrowGame.frameAfterThrowA;
                        }
                    } else if (this.currentFrames == ThrowGame.frameAfterThrowA) {
                        this.currentFrames = ThrowGame.frameAfterThrowB;
                    }
                }
                // With no loops left, the run cycle is cut when frameIndex reaches 3, so the last
                // partial cycle shows frames 13 to 15 before the throw. With runCycles 1, the
                // thrower plays one full cycle, then three frames, then the throw.
                if (this.currentFrames == ThrowGame.frameRunCycle && this.frameIndex - 1 == 2 && this.runCycles <= 0) {
                    this.frameIndex = 0;
                    this.currentFrames = ThrowGame.frameThrow;
                }
            }
        }

        /**
         * Moves the flight each frame and reports when it is over. Until flightDistance reaches
         * the result's whole units, the camera scrolls left at 25 px/s (clamped at 0) and the
         * distance grows by 15 units/s, scaled by the frame delta in ms. On arrival it snaps to
         * the exact landing and starts timers 1 (750 ms) and 0 (150 ms). For 7536 the flight runs
         * from about 13.7 to 75 units, roughly 4.1 s.
         */
        private boolean advanceDistance() {
            if (this.flightDistance >> 10 < this.throwResults[this.throwIndex] / 100) {
                this.cameraX -= 25600 * Platform.getFrameDelta() / 1000;
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                }
                this.flightDistance += 15360 * Platform.getFrameDelta() / 1000;
                if (this.flightDistance >> 10 >= this.throwResults[this.throwIndex] / 100) {
                    this.flightDistance = this.throwResults[this.throwIndex] / 100 << 10;
                    SoundManager.startTimer(1, 750);
                    SoundManager.startTimer(0, 150);
                }
                return false;
            }
            this.flightDistance = this.throwResults[this.throwIndex] / 100 << 10;
            if (SoundManager.isTimerDone(1)) {
                return true;
            }
            return false;
        }

        /**
         * Scrolls every marker left by scrollSpeed * frame delta / 1000, so 50 ms at 189440 moves
         * 9472, about 9.25 px. An unhit marker whose right half has passed the centre becomes 0
         * and plays the miss sound. If that marker is the last one, the throw is a foul (rating 1,
         * result 0) and state 7 begins.
         */
        private void updateMarkers() {
            int i = 0;
            while (i < this.markerX.length) {
                if (this.markerX[i] + (this.markerSprite.getWidth() / 2 << 10) < 0 && (this.markerTypes[i] == 4 || this.markerTypes[i] == 5)) {
                    if (i == this.markerTypes.length - 1) {
                        this.throwRating = 1;
                        this.throwResults[this.throwIndex] = 0;
                        this.setState(7);
                    }
                    this.markerTypes[i] = 0;
                    SoundManager.playSound(12, false);
                }
                this.markerX[i] -= this.scrollSpeed * Platform.getFrameDelta() / 1000;
                ++i;
            }
        }

        /**
         * Three phases, chosen by the keys and by aiming. A new press before aiming judges every
         * unhit marker within farRange of the centre. Held keys while aiming raise the angle.
         * Letting go, or reaching 90°, while aiming releases the throw.
         */
        private void handleThrow() {
            if ((this.keysPressed & 2163200) != 0 && !this.aiming) {
                for (int i = 0; i < this.markerX.length; ++i) {
                    // Markers already hit or missed, and markers 15 px or more from the centre,
                    // are skipped.
                    if (this.markerTypes[i] != 4 && this.markerTypes[i] != 5 || Math.abs(this.markerX[i]) >= this.farRange) continue;
                    int addsPower = 0;
                    // Within 6 px, which covers both the 2 px and 6 px windows, a marker becomes
                    // 11 with one sound; from 6 to 15 px it becomes 1 with another. Only type-4
                    // markers add power, so the last marker (type 5) adds none.
                    if (Math.abs(this.markerX[i]) < this.closeRange) {
                        if (this.markerTypes[i] == 4) {
                            addsPower = 1;
                        }
                        this.markerTypes[i] = 11;
                        SoundManager.playSound(10, false);
                    } else if (Math.abs(this.markerX[i]) < this.mediumRange) {
                        if (this.markerTypes[i] == 4) {
                            addsPower = 1;
                        }
                        this.markerTypes[i] = 11;
                        SoundManager.playSound(10, false);
                    } else if (Math.abs(this.markerX[i]) < this.farRange) {
                        if (this.markerTypes[i] == 4) {
                            addsPower = 1;
                        }
                        this.markerTypes[i] = 1;
                        SoundManager.playSound(11, false);
                    }
                    if (addsPower != 0) {
                        int markerDist = Math.abs(this.markerX[i]);
                        int distFactor = Math.abs(markerDist - this.farRange);
                        // Power grows linearly as the marker nears the centre. At 0 px it adds
                        // 3840 * 30000 / 15360 * 4 = 30000; at 6 px (6144) it adds 2304 * 30000 /
                        // 15360 * 4 = 18000.
                        this.powerAccum += distFactor / 4 * 30000 / this.farRange * 4;
                    }
                    // Only a hit on the last marker gets past this line. It sets the grade (2 for
                    // 11, 1 for a far hit), stops the lane and pauses the timers, which freezes
                    // the thrower while aiming.
                    if (i != this.markerTypes.length - 1 || this.markerTypes[i] == 5) continue;
                    this.throwGrade = this.markerTypes[i] == 11 ? 2 : 1;
                    this.scrollSpeed = 0;
                    SoundManager.pauseTimers();
                    this.aiming = true;
                }
            } else if (((this.keysHeld | this.keysPressed) & 2163200) != 0 && this.aiming && this.releaseAngle >> 10 < 90) {
                // Adds 20° per second in 10-bit fixed point, scaled by the frame delta, capped at
                // 92160, which is 90 << 10.
                this.releaseAngle += 20480 * Platform.getFrameDelta() / 1000;
                if (this.releaseAngle > 92160) {
                    this.releaseAngle = 92160;
                }
            } else if (this.aiming) {
                // Wind moves the ideal angle: the error is |40 - angle - wind|, so with a wind of
                // -3 an angle of 43° gives an error of 0.
                int angleError = Math.abs(40 - (this.releaseAngle >> 10) - this.windSpeed);
                if (this.throwGrade == 1 && angleError <= 10 || this.throwGrade == 2 && angleError <= 15) {
                    // Inside the tolerance (10° for grade 1, 15° for grade 2) power gets a bonus
                    // of up to 20 percent, falling linearly to 0 at the tolerance edge. For
                    // example, 60000 power at grade 2 with an error of 0 gets 20 percent and
                    // becomes 72000.
                    this.powerAccum += (this.throwGrade == 1 ? Math.abs(angleError - 10) * 20 / 10 : Math.abs(angleError - 15) * 20 / 15) * this.powerAccum / 100;
                    // The result is power * 85 >> 10, capped at 8480. 72000 gives 5976, which is
                    // at least 5950, so the rating is 3. The minimum 25600 gives 2125.
                    if (this.powerAccum >= 25600) {
                        this.throwResults[this.throwIndex] = Math.min(this.powerAccum * 85 >> 10, 8480);
                        if (this.throwResults[this.throwIndex] >= 6800) {
                            this.throwRating = 4;
                        } else if (this.throwResults[this.throwIndex] >= 5950) {
                            this.throwRating = 3;
                        } else {
                            this.throwRating = 2;
                        }
                    } else {
                        this.throwRating = 1;
                        this.throwResults[this.throwIndex] = 0;
                    }
                } else {
                    this.throwRating = 1;
                    this.throwResults[this.throwIndex] = 0;
                }
                this.setState(7);
                this.aiming = false;
                // The timers paused when aiming began are resumed, so the thrower's throw
                // animation carries on in state 7.
                SoundManager.resumeTimers();
            }
        }
}
