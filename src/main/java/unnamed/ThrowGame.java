package unnamed;

import javax.microedition.lcdui.Graphics;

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
        private AnimatedSprite pinSprite = null;
        private AnimatedSprite needle = null;
        private AnimatedSprite windPanel = null;
        private AnimatedSprite windArrow = null;
        private AnimatedSprite cloudTile = null;
        private AnimatedSprite resultPanel;
        private AnimatedSprite groundTile = null;
        private AnimatedSprite speedGauge = null;
        private AnimatedSprite targetMarker = null;
        private static final int gaugeYOffsets[] = {-1, 0, -5, -6, -11, -21, -23, -23};
        private static final int gaugeXOffsets[] = {-5, -5, -5, -5, -5, -5, -18, -31};
        private AnimatedSprite throwButton = null;
        private AnimatedSprite throwButtonAlt = null;
        private AnimatedSprite continueButton = null;
        private AnimatedSprite titleHeader = null;
        private AnimatedSprite thrower;
        private AnimatedSprite thrownBall = null;
        private int[] ballOffsetY = {
            80, 51, 50, 58, 51, 2, 49, 47, -10, 46, 69, 38, -15, 6, 57, 91, 40, 97, 51
        };
        private int[] ballOffsetX = {
            46, 7, 1, -17, 46, 43, 5, 50, 46, -23, -30, 63, 54, -7, -49, 6, 56, 26, 54
        };
        private static final int[] frameIdle = {
            0
        };
        private static final int[] frameWindupA = {
            1, 2, 3, 4, 5, 6
        };
        private static final int[] frameWindupB = {
            7, 8, 9, 10, 11, 12
        };
        private static final int[] frameRelease = {
            13, 14, 15, 16, 17
        };
        private static final int[] frameFollow = {
            18, 19, 20, 21, 22
        };
        private static final int[] frameStop = {
            22
        };
        private static final int[] frameMissA = {
            23, 24
        };
        private static final int[] frameMissB = {
            25, 26
        };
        private int currentFrames[] = null;
        private int frameIndex;

        private int frameDelay;
        private int holdSteps;

        // State
        private boolean blinkOn;

        private int powerLevel;
        private int aimPosition;
        private int[] throwResults = null;
        private int throwIndex;
        private int distanceProgress;
        private boolean ballReleased;
        private int throwGrade; // throw accuracy grade
        private int targetDistances[] = new int[4];
        private int targetValues[] = new int[4];
        private int powerAccum;

        private int windSpeed;

        // Pin / lane state
        private int centerX;
        private int groundY;
        private int[] pinX = null;
        private int[] pinTypes = null;
        private int scrollSpeed;
        private int closeRange;
        private int mediumRange;
        private int farRange;
        private int cameraX;

        private int keysPressed = 0;
        private int keysReleased = 0;
        private boolean skipFrame;
        private boolean tryAgainSelected;
        private boolean roundPassed = false;
        private static final int angleTable[] = {
                0, 8, 26, 44, 62, 80, 98, 115, 133, 151, 169, 186, 204, 221, 239, 256, 273, 290,
                307, 324, 341, 358, 375, 391, 408, 424, 440, 456, 472, 488, 504, 519, 535, 550, 565, 579, 594, 609, 623,
                637, 651, 665, 678, 691, 704, 717, 730, 742, 754, 766, 778, 790, 801, 812, 823, 833, 843, 853, 863, 873,
                882, 891, 899, 908, 916, 924, 931, 939, 946, 952, 959, 965, 971, 976, 981, 986, 991, 995, 999, 1003, 1006,
                1009, 1012, 1015, 1017, 1019, 1020, 1022, 1023, 1023, 1023
        };

        private int savedState;
        private int savedNextState;
        private boolean savedPaused;
        private int roundNumber;

  
        public final void setState(int state) {
            if (this.nextState != state) {
                Platform.resetTimer();
            }
            super.setState(state);
        }

        public final int filterKey(int id) {
            if (this.state == 200) {
                return GameMenu.getInstance().filterKey(id);
            }
            return id;
        }

        public final void onKey(int key, boolean down) {
            if (down && key == 4194304) {
                if (this.state != 200 && this.state > 2 && this.nextState != 200) {
                    SoundManager.pauseTimers();
                    this.savedState = this.state;
                    this.savedNextState = this.nextState;
                    this.savedPaused = firstFrame;
                    this.setState(200);
                    SoundManager.setPaused(true);
                }
            }
        }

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
                this.pinSprite = new AnimatedSprite(-2146697138);
                this.arrowIndicator = new AnimatedSprite(-2146697079);
                this.needle = new AnimatedSprite(-2146697078);
                this.windPanel = new AnimatedSprite(-2146697080);
                this.windArrow = new AnimatedSprite(-2146697081);
                this.cloudTile = new AnimatedSprite(-2146697136);
                this.groundTile = new AnimatedSprite(-2146697091);
                this.throwButton = new AnimatedSprite(-2146697089);
                this.throwButtonAlt = new AnimatedSprite(-2146697087);
                this.continueButton = new AnimatedSprite(-2146697088);
                this.speedGauge = new AnimatedSprite(-2146697076);
                this.targetMarker = new AnimatedSprite(-2146697082);
                this.titleHeader = new AnimatedSprite(-2146697134);
                this.thrownBall = new AnimatedSprite(-2146697077);
                Platform.preloadImage(-2146697074 + getLevelOffset());
                this.thrower = new AnimatedSprite(-2146697074 + getLevelOffset());
                Platform.releaseImage(-2146697074 + getLevelOffset());                
                this.resultPanel = new AnimatedSprite(-2146697137);
        }

        private void layoutSprites() {
            this.throwResults = new int[6];
            int uiTop = 4 + this.topLeftIcon.getHeight();
            this.centerX = Platform.getWidth() / 2;
            this.groundY = Platform.getHeight() - 1 - 2 - this.pinSprite.getHeight() / 2;
            this.pinX = new int[4];
            this.pinTypes = new int[4];
            this.windPanel.setPosition(Platform.getWidth() - this.windPanel.getWidth() - 4, uiTop);
            this.windArrow.setPosition(Platform.getWidth() - this.windArrow.getWidth() - 4 - 4, uiTop + 11);
            this.topLeftIcon.setPosition(0, 0);
            this.subIcon.setPosition(0, this.topLeftIcon.getHeight());
            this.bottomPanel.setPosition(0, Platform.getHeight() - 2 - 4 - this.pinSprite.getHeight() - this.bottomPanel.getHeight());
            this.centerBanner.setPosition((Platform.getWidth() - this.centerBanner.getWidth()) / 2, 150);
            this.leftSideBar.setPosition(0, 193);
            int thrX = (Platform.getWidth() - this.thrower.getWidth()) / 2;
            int thrY = this.bottomPanel.getAbsoluteY() + this.bottomPanel.getHeight() - 19 - this.thrower.getHeight();
            this.thrower.setPosition(thrX, thrY);
        }

        private void resetRound() {
            if (this.isChampionship() && this.getRound() == -1) {
                this.setRound(0);
            }
            this.throwIndex = -1;
            for (int idx = 0; idx < this.throwResults.length; ++idx) {
                this.throwResults[idx] = -1;
            }
            this.powerLevel = 1;
            int base = 0;
            if (this.getRound() != 0 && this.isChampionship()) {
                if (this.getRound() != 1) {
                    if (!this.isChampionship()) {
                    }
                    if (this.getRound() != 2) {
                        if (!this.isChampionship()) {
                        }
                    } else {
                        base = 8280;
                    }
                } else {
                    base = 7852;
                }
            } else {
                base = 7536;
            }
            for (int idx = 0; idx < this.targetDistances.length; ++idx) {
                this.targetDistances[idx] = Math.abs(Platform.random.nextInt() % 2000);
                this.targetDistances[idx] += base - 2000;
            }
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
            for (int k = 0; k < this.targetValues.length; ++k) {
                this.targetValues[k] = Math.abs(Platform.random.nextInt() % 32);
            }
            this.setupThrow();
        }

        private void loadRound() {
            int base = this.getRecordBase();
            for (int i = 0; i < this.targetDistances.length; ++i) {
                this.targetDistances[i] = Platform.readInt(Platform.getOffset((int)base));
                ++base;
            }
            for (int i = 0; i < this.targetValues.length; ++i) {
                this.targetValues[i] = Platform.readInt(Platform.getOffset((int)base));
                ++base;
            }
            this.throwIndex = -1;
            for (int i = 0; i < this.throwResults.length; ++i) {
                this.throwResults[i] = Platform.readInt(Platform.getOffset((int)base));
                ++base;
                if (this.throwResults[i] == -1) continue;
                this.throwIndex = i;
                this.powerLevel = 1;
            }
            this.setupThrow();
        }

        private void saveRound() {
            int base = this.getRecordBase();
            int n = 0;
            while (n < this.targetDistances.length) {
                Platform.writeInt(Platform.getOffset((int)base), (int)this.targetDistances[n]);
                ++base;
                ++n;
            }
            n = 0;
            while (n < this.targetValues.length) {
                Platform.writeInt(Platform.getOffset((int)base), (int)this.targetValues[n]);
                ++base;
                ++n;
            }
            n = 0;
            while (n < this.throwResults.length) {
                Platform.writeInt(Platform.getOffset((int)base), (int)this.throwResults[n]);
                ++base;
                ++n;
            }
            if (this.throwIndex >= 0) {
                Platform.writeInt(Platform.getOffset((int)base), (int)this.throwIndex);
            } else {
                Platform.writeInt(Platform.getOffset((int)base), (int)0);
            }
        }

        private void setupThrow() {
            int pinStep = 66560 / (this.pinX.length - 1);
            int pinOffset = 65;
            this.pinX[0] = 179200;
            this.pinTypes[0] = 4;
            for (int i = 1; i < this.pinX.length; ++i) {
                this.pinX[i] = this.pinX[i - 1] + 179200 + pinOffset;
                this.pinTypes[i] = 4;
                pinOffset -= pinStep;
            }
            this.pinTypes[this.pinX.length - 1] = 5;
            this.scrollSpeed = 189440;
            this.closeRange = 2048;
            this.mediumRange = 6144;
            this.farRange = 15360;
            this.distanceProgress = 0;
            this.ballReleased = false;
            this.throwGrade = 0;
            this.windSpeed = Platform.random.nextInt() % 6;
            int temp = Platform.getOffset((int)-2080047089);
            Platform.writeByte((int)(temp + 0), (byte)((byte)(Math.abs(this.windSpeed) + 48)));
            Platform.writeByte((int)(temp + 1), (byte)((byte)109));
            Platform.writeByte((int)(temp + 2), (byte)((byte)0));
            this.powerAccum = 0;
            this.currentFrames = frameIdle;
            this.frameIndex = 0;
            int totalTime = (this.pinX[this.pinX.length - 1] - this.farRange) / (this.scrollSpeed >> 10) * 1000 >> 10;
            boolean found = false;
            int div = 1;
            // pick the frame delay closest to 250 ms for the run-up length
            while (!found) {
                int val1 = totalTime / ((div - 1) * ThrowGame.frameRelease.length + 2 + 1 + 1 + ThrowGame.frameWindupB.length);
                int val2 = totalTime / (div * ThrowGame.frameRelease.length + 2 + 1 + 1 + ThrowGame.frameWindupB.length);
                if (Math.abs(250 - val1) <= Math.abs(250 - val2)) {
                    found = true;
                    this.frameDelay = val1;
                    this.holdSteps = div - 1;
                }
                ++div;
            }
            this.blinkOn = false;
            this.cameraX = this.backdrop.getWidth() - Platform.getWidth() << 10;
            this.aimPosition = 14070;
        }

        public final void update() {
            if (this.skipFrame) {
                this.skipFrame = false;
                return;
            }
            this.keysPressed = Platform.getKeyStates();
            this.keysReleased = Platform.getHeldKeys();
            if (this.state > 1) {
                this.syncRoundResult(this.roundPassed, this.resultPanel.frame);
            }
            this.applyNextState();
            EventDispatcher.dispatchPointer();
            switch (this.state) {
                case 0: {
                    if (!this.isReady()) break;
                    this.setState(1);
                    break;
                }
                case 1: {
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
                    this.setState(51);
                    this.roundNumber = this.getRound();
                    SoundManager.setSoftKeys(1, 0);
                    break;
                }
                case 3: {
                    HitZone cancelZone2 = HitZone.create(65, 115, 115, 55, 300);
                    cancelZone2.setAction(10, -1);
                    EventDispatcher.register("TRHOW_BEGIN", new HitZone[]{SoundManager.leftSoftKey, SoundManager.rightSoftKey, cancelZone2});
                    EventDispatcher.focus("TRHOW_BEGIN");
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
                    if (((this.keysPressed | this.keysReleased) & 2163200) == 0) break;
                    this.setState(5);
                    break;
                }
                case 5: {
                    EventDispatcher.register("TRHOW_START", new HitZone[]{SoundManager.leftSoftKey, SoundManager.rightSoftKey});
                    EventDispatcher.focus("TRHOW_START");
                    if (!this.firstFrame) break;
                    this.currentFrames = frameWindupA;
                    this.frameIndex = 0;
                    SoundManager.startTimer(0, this.frameDelay);
                    break;
                }
                case 6: {
                    HitZone cancelZone4 = HitZone.create(100, 296, 38, 20, 301);
                    cancelZone4.setAction(10, -1);
                    EventDispatcher.register("TRHOW_INPUT", new HitZone[]{SoundManager.leftSoftKey, SoundManager.rightSoftKey, cancelZone4});
                    EventDispatcher.focus("TRHOW_INPUT");
                    this.handleThrow();
                    this.updatePins();
                    break;
                }
                case 7: {
                    HitZone cancelZone6 = HitZone.create(75, 120, 90, 40, 1000);
                    cancelZone6.setAction(10, -1);
                    EventDispatcher.register("THROW_THROW", new HitZone[]{SoundManager.leftSoftKey, SoundManager.rightSoftKey, cancelZone6});
                    EventDispatcher.focus("THROW_THROW");
                    if (this.firstFrame) {
                        SoundManager.startTimer(1, 2500);
                    }
                    if (SoundManager.isTimerDone(1) && this.powerLevel != 1) {
                        this.setState(10);
                    } else if ((this.keysPressed & 2163200) != 0 && this.powerLevel == 1) {
                        this.setState(50);
                    }
                    if (this.powerLevel == 1) {
                        this.updatePins();
                        break;
                    }
                    break;
                }
                case 10: {
                    HitZone cancelZone8 = HitZone.create(0, 82, 240, 70, 1000);
                    cancelZone8.setAction(10, -1);
                    EventDispatcher.register("THROW_AFTER_THROW", new HitZone[]{SoundManager.leftSoftKey, SoundManager.rightSoftKey, cancelZone8});
                    EventDispatcher.focus("THROW_AFTER_THROW");
                    if (this.firstFrame) {
                        SoundManager.setSoftKeys(-1, 0);
                    }
                    if (!this.advanceDistance()) break;
                    SoundManager.setSoftKeys(1, 0);
                    this.setState(50);
                    break;
                }
                case 50: {
                    HitZone cancelZone10 = HitZone.create(0, 82, 240, 70, 1000);
                    cancelZone10.setAction(10, -1);
                    EventDispatcher.register("THROW_HISTORY", new HitZone[]{SoundManager.leftSoftKey, SoundManager.rightSoftKey, cancelZone10});
                    EventDispatcher.focus("THROW_HISTORY");
                    if (this.firstFrame) {
                        this.saveRound();
                        this.saveProgress();
                        int soundIdx = 1;
                        long delay = this.isNewRecord(this.throwResults[this.throwIndex]) ? 2500 : 0;
                        SoundManager.startTimer(soundIdx, delay);
                    }
                    if ((this.keysPressed & 2163200) == 0) break;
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
                    HitZone cancelZone12 = HitZone.create(3, 88, 232, 146, 1000);
                    cancelZone12.setAction(10, -1);
                    EventDispatcher.register("THROW_EVENT_STANDINGS", new HitZone[]{SoundManager.leftSoftKey, SoundManager.rightSoftKey, cancelZone12});
                    EventDispatcher.focus("THROW_EVENT_STANDINGS");
                    if (this.firstFrame && this.throwIndex >= 5) {
                        int bestResult = 0;
                        int bestSlot = 0;
                        while (bestSlot < this.throwResults.length) {
                            if (this.throwResults[bestSlot] > bestResult) {
                                bestResult = this.throwResults[bestSlot];
                            }
                            ++bestSlot;
                        }
                        int placement = this.targetDistances.length;
                        int p = this.targetDistances.length - 1;
                        while (p >= 0) {
                            if (this.targetDistances[p] < bestResult) {
                                placement = p;
                            }
                            --p;
                        }
                        this.roundPassed = placement < 3;
                        if (this.roundPassed && this.isChampionship()) {
                            if (this.getRound() + 1 > 2) {
                                this.setRound(-1);
                                this.resultPanel.setFrame(placement);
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
                    if (this.throwIndex < 5) {
                        this.setupThrow();
                        this.setState(3);
                        break;
                    }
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
                    if ((this.keysPressed & 2163200) != 0) {
                        if (this.tryAgainSelected) {
                            this.resetRound();
                            this.setState(3);
                            break;
                        }
                        this.setState(999);
                        break;
                    }
                    if ((this.keysPressed & 260) == 0 && (this.keysPressed & 1032) == 0) break;
                    this.tryAgainSelected = !this.tryAgainSelected;
                    break;
                }
                case 90: {
                    if ((this.keysPressed & 2163200) == 0) break;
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
                    if ((result = this.pollPauseMenu()) > 0) {
                        SoundManager.resumeTimers();
                        this.skipFrame = true;
                        this.state = this.savedState;
                        this.nextState = this.savedNextState;
                        this.firstFrame = this.savedPaused;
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
            if (this.state > 1 && this.state < 10) {
                this.advanceThrowAnim();
            }
            SoundManager.tickResume();
        }

        public final void onHide() {
            if (this.state != 200 && this.state > 2 && this.nextState != 200 && this.state != 200) {
                SoundManager.pauseTimers();
                this.savedState = this.state;
                this.savedNextState = this.nextState;
                this.savedPaused = firstFrame;
                this.setState(200);
                SoundManager.setPaused(true);
            }
        }

        public final void onShow() {
            if (this.state == 0) {
                this.titlePending = true;
            }
        }

        public final void render(Graphics g) {
            if (this.state == 0) {
                this.drawTitle(g);
                return;
            }
            g.setColor(0);
            g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
            if (this.state > 1 && this.state < 999) {
                int displayState = this.state;
                if (this.state == 200) {
                    displayState = this.savedState;
                }
                if (displayState >= 10 && (displayState != 50 || this.powerLevel != 1) 
                    && (displayState != 51 || this.powerLevel != 1) 
                    && (displayState != 80 || this.powerLevel != 1) 
                    && (displayState != 90 || this.powerLevel != 1) 
                    && (displayState != 100 || this.powerLevel != 1) && this.throwIndex != -1) {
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
                    int temp = Platform.getOffset((int)SoundManager.resolveText(-2013265778));
                    Platform.setFont((int)4);
                    Platform.drawText((Graphics)g, (int)temp, (int)(Platform.getWidth() / 2 - Platform.getTextWidth((int)temp, (boolean)true) / 2), (int)(Platform.getHeight() / 2 - Platform.getFontHeight()), (int)0);
                    break;
                }
                case 5: {
                    int temp = Platform.getOffset((int)SoundManager.resolveText(-2013265777));
                    Platform.setFont((int)4);
                    Platform.drawText((Graphics)g, (int)temp, (int)(Platform.getWidth() / 2 - Platform.getTextWidth((int)temp, (boolean)true) / 2), (int)(Platform.getHeight() / 2 - Platform.getFontHeight()), (int)0);
                    break;
                }
                case 6: {
                    this.drawPinLane(g);
                    break;
                }
                case 7: {
                    int temp = 0;
                    this.drawPinLane(g);
                    Platform.setFont((int)4);
                    if (this.powerLevel == 1) {
                        temp = Platform.getOffset((int)SoundManager.resolveText(-2013265776));
                    } else if (this.powerLevel == 2) {
                        temp = Platform.getOffset((int)SoundManager.resolveText(-2013265774));
                    } else if (this.powerLevel == 3) {
                        temp = Platform.getOffset((int)SoundManager.resolveText(-2013265773));
                    } else if (this.powerLevel == 4) {
                        temp = Platform.getOffset((int)SoundManager.resolveText(-2013265772));
                    }
                    Platform.drawText((Graphics)g, (int)temp, (int)(Platform.getWidth() / 2 - Platform.getTextWidth((int)temp, (boolean)true) / 2), (int)(Platform.getHeight() / 2 - Platform.getFontHeight()), (int)0);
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
                    if (this.roundPassed) {
                        this.drawTryAgain(g, this.continueButton, this.tryAgainPrompt, this.tryAgainSelected);
                        break;
                    }
                    this.drawTryAgain(g, this.throwButtonAlt, this.tryAgainPrompt, this.tryAgainSelected);
                    break;
                }
                case 90: {
                    this.drawNextRound(g, this.throwButton, this.nextRoundPrompt);
                    break;
                }
                case 100: {
                    this.drawGameWon(g, this.continueButton, this.resultPanel, this.gameWonPrompt);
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

        private void drawField(Graphics g) {
            int x = -(this.cameraX >> 10);
            int y = Platform.getHeight() - this.backdrop.getHeight();
            int width = this.backdrop.getWidth();
            this.backdrop.setPosition(x, y);
            this.backdrop.paint(g);
            int iconX = x + 121;
            int bottomY = y + 205;
            int i = 0;
            while (i < 4) {
                this.stepIcon.setFrame(4 - i - 1);
                this.stepIcon.setPosition(iconX, bottomY);
                this.stepIcon.paint(g);
                iconX += 80;
                bottomY -= 27;
                ++i;
            }
            int sx = x;
            int sy = y;
            this.sideLamp.setPosition(sx + 110 - this.sideLamp.getWidth() / 2, sy + 50);
            this.sideLamp.paint(g);
            this.sideLamp.setPosition(sx + 255 - this.sideLamp.getWidth() / 2, sy + 115);
            this.sideLamp.paint(g);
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
            this.throwButton.setPosition(146, 249);
            this.throwButtonAlt.setPosition(156, 249);
            Platform.setClip((Graphics)g, Platform.getClipArray(), (int)185, (int)251, (int)50, (int)50);
            AnimatedSprite btn = this.state != 10 && this.throwResults[this.throwIndex] < this.targetDistances[2] ? this.throwButtonAlt : this.throwButton;
            btn.paint(g);
            Platform.resetClip((Graphics)g, Platform.getClipArray());
            for (int ci = 0; ci < 2; ++ci) {
                g.drawRect(185 + ci, 249 + ci, 52 - 2 * ci, 52 - 2 * ci);
            }
            int targetPixelY = 71;
            int markerX = width + ((this.aimPosition - 14070) * -4248 >> 20);
            int markerY = targetPixelY + ((this.aimPosition - 14070) * 819 >> 20);
            this.targetMarker.setPosition(x + markerX - 5, y + markerY + 0);
            int gaugeHeight = (width << 10) - 58369 >> 3;
            int flightLength = gaugeHeight * this.throwResults[this.throwIndex] / 10000;
            int rangeHalf = flightLength / 2;
            int centerLineX = width - markerX << 7;
            int centerY = targetPixelY * ((centerLineX - rangeHalf) * (centerLineX - rangeHalf) >> 7) / rangeHalf;
            int landing = this.throwResults[this.throwIndex] / 100 << 10;
            int pinLinePos = width - (width + ((landing - 14070) * -4248 >> 20)) << 7;
            int rawPinLineY = targetPixelY + ((landing - 14070) * 819 >> 20);
            int pinCenterY = (rawPinLineY << 7) - targetPixelY * ((pinLinePos - rangeHalf) * (pinLinePos - rangeHalf) >> 7) / rangeHalf;
            int currentY = centerY + this.aimPosition * pinCenterY / ((this.throwResults[this.throwIndex] << 10) / 100);
            int flightFrame = centerLineX < rangeHalf ? centerLineX / (rangeHalf / 3) : (centerLineX < pinLinePos ? (centerLineX - rangeHalf) / ((pinLinePos - rangeHalf) / 3) + 3 : (!SoundManager.isTimerDone(0) ? 6 : 7));
            this.speedGauge.setFrame(flightFrame);
            this.speedGauge.setPosition(x + markerX + ThrowGame.gaugeXOffsets[flightFrame], y + (currentY >> 7) + ThrowGame.gaugeYOffsets[flightFrame] + 0);
            if (flightFrame < this.speedGauge.frameCount - 1) {
                this.targetMarker.paint(g);
            }
            this.speedGauge.paint(g);
        }

        private void drawGround(Graphics g) {
            g.setColor(8388863);
            int strokeY = Platform.getHeight() - 1;
            for (int i = 0; i < 2; ++i) {
                g.drawLine(0, --strokeY, Platform.getWidth(), strokeY);
            }
            strokeY -= this.pinSprite.getHeight();
            for (int i = 0; i < 2; ++i) {
                g.drawLine(0, --strokeY, Platform.getWidth(), strokeY);
            }
            this.pinSprite.setFrame(3);
            this.pinSprite.setPosition(this.centerX - this.pinSprite.getWidth() / 2, this.groundY - this.pinSprite.getHeight() / 2);
            this.pinSprite.paint(g);
            this.arrowIndicator.setPosition(this.centerX - this.arrowIndicator.getWidth() / 2, this.groundY - this.pinSprite.getHeight() / 4 - this.arrowIndicator.getHeight());
            this.arrowIndicator.setFrame(0);
            this.arrowIndicator.paint(g);
            this.arrowIndicator.setPosition(this.centerX - this.arrowIndicator.getWidth() / 2, this.groundY + this.pinSprite.getHeight() / 4);
            this.arrowIndicator.setFrame(1);
            this.arrowIndicator.paint(g);
            this.drawWindIndicator(g);
            this.drawPowerBar(g);
            this.drawTargetBox(g);
            this.drawDistanceGauge(g);
            this.footerButton.setPosition(0, Platform.getHeight() - 16 - this.footerButton.getHeight());
            this.footerButton.paint(g);
            this.footerButton.setPosition(Platform.getWidth() - this.footerButton.getWidth(), Platform.getHeight() - 16 - this.footerButton.getHeight());
            this.footerButton.paint(g);
        }

        private void drawThrower(Graphics g) {
            int throwerFrame = this.currentFrames[this.frameIndex];
            this.thrower.setFrame(throwerFrame);
            this.thrower.paint(g);
            // only some thrower frames show the ball
            if ((1 << throwerFrame & 1048567) != 0) {
                int ballIdx = 0;
                int f = 0;
                while (f < this.currentFrames[this.frameIndex]) {
                    if ((1 << f & 1048567) != 0) {
                        ++ballIdx;
                    }
                    ++f;
                }
                this.thrownBall.setFrame(ballIdx);
                this.thrownBall.setPosition(this.thrower.getAbsoluteX() + this.ballOffsetX[ballIdx], this.thrower.getAbsoluteY() + this.ballOffsetY[ballIdx]);
                this.thrownBall.paint(g);
            }
        }

        private void drawPowerBar(Graphics g) {
            int barY = 4 + this.topLeftIcon.getHeight();
            int chargeWidth = Math.min(this.powerAccum, 102400);
            g.setColor(5263440);
            g.fillRect(4, barY, 124, 12);
            g.setColor(16743426);
            g.fillRect(4 + 1, barY, 122 * chargeWidth / 100 >> 10, 12);
            g.setColor(0);
            g.drawRect(4, barY, 124, 12);
            Platform.setFont((int)6);
            int temp = Platform.getOffset((int)SoundManager.resolveText(-2013265771));
            Platform.drawText((Graphics)g, (int)temp, (int)4, (int)(barY + 12 + 1), (int)0);
        }

        private void drawWindIndicator(Graphics g) {
            int temp;
            this.windPanel.paint(g);
            if (this.windSpeed != 0) {
                if (this.windSpeed < 0) {
                    this.windArrow.setFrame(0);
                } else {
                    this.windArrow.setFrame(1);
                }
                this.windArrow.paint(g);
            }
            Platform.setFont((int)6);
            temp = Platform.getOffset((int)-2080047089);
            Platform.drawText((Graphics)g, (int)temp, (int)(this.windPanel.getAbsoluteX() + this.windPanel.getWidth() - Platform.getTextWidth((int)temp, (boolean)true) - 4), (int)(this.windPanel.getAbsoluteY() + this.windPanel.getHeight() - 21 - Platform.getFontHeight()), (int)0);
        }

        private void drawTargetBox(Graphics g) {
            int boxX0 = 6 + this.pinSprite.getHeight();
            int boxW = Platform.getWidth() - 4 - 41;
            int boxH = Platform.getHeight() - 8 - 24 - boxX0;
            g.setColor(0);
            g.fillRect(boxW, boxH, 41, 24);
            g.setColor(16777215);
            g.drawRect(boxW, boxH, 41, 24);
            int mainFrame = -1;
            int i = this.pinX.length - 1;
            while (i >= 0) {
                if (this.pinX[i] + (this.centerX << 10) > Platform.getWidth() << 10) {
                    mainFrame = this.pinTypes[i];
                }
                --i;
            }
            if (mainFrame != -1) {
                this.pinSprite.setPosition(boxW + 20 - this.pinSprite.getWidth() / 2, boxH + 12 - this.pinSprite.getHeight() / 2);
                if (mainFrame == 11) {
                    this.pinSprite.setFrame(mainFrame + SoundManager.languageIndex);
                } else if (mainFrame == 4) {
                    if (SoundManager.languageIndex > 0) {
                        this.pinSprite.setFrame(15 + SoundManager.languageIndex);
                    } else {
                        this.pinSprite.setFrame(4);
                    }
                } else if (mainFrame == 5) {
                    if (SoundManager.languageIndex > 0) {
                        this.pinSprite.setFrame(19 + SoundManager.languageIndex);
                    } else {
                        this.pinSprite.setFrame(5);
                    }
                } else {
                    this.pinSprite.setFrame(mainFrame);
                }
                this.pinSprite.paint(g);
            }
        }

        private void drawPinLane(Graphics g) {
            int f2 = 0;
            while (f2 < this.pinX.length) {
                if (this.pinTypes[f2] == 11) {
                    this.pinSprite.setFrame(this.pinTypes[f2] + SoundManager.languageIndex);
                } else if (this.pinTypes[f2] == 4) {
                    if (SoundManager.languageIndex > 0) {
                        this.pinSprite.setFrame(15 + SoundManager.languageIndex);
                    } else {
                        this.pinSprite.setFrame(4);
                    }
                } else if (this.pinTypes[f2] == 5) {
                    if (SoundManager.languageIndex > 0) {
                        this.pinSprite.setFrame(19 + SoundManager.languageIndex);
                    } else {
                        this.pinSprite.setFrame(5);
                    }
                } else {
                    this.pinSprite.setFrame(this.pinTypes[f2]);
                }
                this.pinSprite.setPosition(this.centerX + (this.pinX[f2] >> 10) - this.pinSprite.getWidth() / 2, this.groundY - this.pinSprite.getHeight() / 2);
                this.pinSprite.paint(g);
                ++f2;
            }
            this.footerButton.setPosition(0, Platform.getHeight() - 16 - this.footerButton.getHeight());
            this.footerButton.paint(g);
            this.footerButton.setPosition(Platform.getWidth() - this.footerButton.getWidth(), Platform.getHeight() - 16 - this.footerButton.getHeight());
            this.footerButton.paint(g);
        }

        private void drawDistanceGauge(Graphics g) {
            int ry1 = 6 + this.pinSprite.getHeight();
            int gaugeY = Platform.getHeight() - ry1 - 8;
            g.setColor(3355443);
            g.fillArc(-38, gaugeY - 42, 84, 84, 0, 90);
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
            Platform.setFont((int)6);
            Platform.drawText((Graphics)g, (int)Platform.getOffset((int)-2013265770), (int)4, (int)(gaugeY - 42 - Platform.getFontHeight() - 1), (int)0);
            Platform.setFont((int)6);
            int temp = Platform.getOffset((int)-2080047087);
            Platform.writeByte((int)(temp + 0), (distanceProgress >> 10) < 10 ? (byte)32 : (byte)((distanceProgress >> 10) / 10 % 10 + 48));
            Platform.writeByte((int)(temp + 1), (byte)((byte)((distanceProgress >> 10) / 1 % 10 + 48)));
            Platform.writeByte((int)(temp + 2), (byte)((byte)-80));
            Platform.writeByte((int)(temp + 3), (byte)((byte)0));
            Platform.drawText((Graphics)g, (int)temp, (int)(46 - Platform.getTextWidth((int)temp, (boolean)true) - 6), (int)(gaugeY - Platform.getFontHeight() + 0), (int)0);
            int meterX = 4 + (ThrowGame.angleTable[ThrowGame.angleTable.length - 1 - (distanceProgress >> 10)] * 84 / 2 >> 10);
            int meterY = gaugeY - (ThrowGame.angleTable[distanceProgress >> 10] * 84 / 2 >> 10);
            this.needle.setPosition(meterX - this.needle.getWidth() / 2, meterY - this.needle.getHeight() / 2);
            this.needle.paint(g);
        }

        private void drawScoreTable(Graphics g) {
            int cellW;
            int temp = Platform.getOffset((int)-2080047086);
            Platform.setFont((int)6);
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
                Platform.writeByte((int)(temp + 0), (byte)((byte)(i + 1 + 48)));
                Platform.writeByte((int)(temp + 1), (byte)((byte)0));
                Platform.drawText((Graphics)g, (int)temp, (int)(cellCenterX - Platform.getTextWidth((int)temp, (boolean)true) / 2), (int)cellTextY, (int)0);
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
                int pinVal = this.throwResults[col];
                if (pinVal <= 0) {
                    g.setColor(8924971);
                    g.fillRect(cellCenterX - cellW2 / 2, colHeaderY, cellW2, 22);
                    int temp2 = Platform.getOffset((int)SoundManager.resolveText(-2013265776));
                    Platform.getTextWidth((int)temp2, (boolean)true);
                    Platform.drawText((Graphics)g, (int)Platform.getOffset((int)SoundManager.resolveText(-2013265776)), (int)(cellCenterX - Platform.getTextWidth((int)Platform.getOffset((int)SoundManager.resolveText(-2013265776)), (boolean)true) / 2), (int)cellTextY, (int)0);
                } else {
                    if (col < this.throwIndex) {
                        g.setColor(22324);
                    } else {
                        g.setColor(39516);
                    }
                    g.fillRect(cellCenterX - cellW2 / 2, colHeaderY, cellW2, 22);
                    Platform.writeByte((int)(temp + 0), (byte)((byte)(pinVal % 10000 / 1000 + 48)));
                    Platform.writeByte((int)(temp + 1), (byte)((byte)(pinVal % 1000 / 100 + 48)));
                    Platform.writeByte((int)(temp + 2), (byte)((byte)46));
                    Platform.writeByte((int)(temp + 3), (byte)((byte)(pinVal % 100 / 10 + 48)));
                    Platform.writeByte((int)(temp + 4), (byte)((byte)0));
                    Platform.drawText((Graphics)g, (int)temp, (int)(cellCenterX - Platform.getTextWidth((int)temp, (boolean)true) / 2), (int)cellTextY, (int)0);
                }
                cellCenterX += cellW2;
                ++col;
            }
            if (!SoundManager.isTimerDone(1) && Platform.currentTime() % 1000 >= 500) {
                Platform.setFont((int)5);
                int popupX = Platform.getWidth() / 2 - 114;
                int popupH = 4 + Platform.getFontHeight();
                int popupY = Platform.getHeight() / 2 - 24 - 44 - 2 - popupH;
                g.setColor(15269708);
                g.fillRect(popupX, popupY, 228, popupH);
                int textYLen = popupY + 2;
                int temp3 = Platform.getOffset((int)SoundManager.resolveText(-2013265779));
                Platform.drawText((Graphics)g, (int)temp3, (int)(Platform.getWidth() / 2 - Platform.getTextWidth((int)temp3, (boolean)true) / 2), (int)textYLen, (int)0);
            }
        }

        private void drawRoundSummary(Graphics g) {
            Platform.setFont((int)6);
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
            int temp = Platform.getOffset((int)SoundManager.resolveText(-2013265787) + this.roundNumber + 1);
            int eventTitleY = panelTop + 9 - Platform.getFontHeight() / 2;
            Platform.drawText((Graphics)g, (int)temp, (int)(Platform.getWidth() / 2 - Platform.getTextWidth((int)temp, (boolean)true) / 2), (int)eventTitleY, (int)0);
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
                int rankText = Platform.getOffset((int)-2080047086);
                Platform.writeByte((int)(rankText + 0), (byte)((byte)(i + 1 + 48)));
                Platform.writeByte((int)(rankText + 1), (byte)((byte)0));
                Platform.drawText((Graphics)g, (int)rankText, (int)(panelLeft + 75), (int)rankY, (int)0);
                int score;
                int nameText;
                if (i == yourRank) {
                    score = bestResult;
                    nameText = Platform.getOffset((int)SoundManager.resolveText(-2013265858) + this.getPlayerCountry());
                } else {
                    score = this.targetDistances[dataIdx];
                    nameText = Platform.getOffset((int)SoundManager.resolveText(-2013265858) + this.targetValues[dataIdx]);
                    ++dataIdx;
                }
                int cellY = panelTop + 10 - Platform.getFontHeight() / 2;
                Platform.drawText((Graphics)g, (int)nameText, (int)(panelLeft + 105), (int)cellY, (int)0);
                int scoreText = Platform.getOffset((int)-2080047086);
                formatScore(scoreText, this.throwIndex == -1 ? 0 : score);
                Platform.drawText((Graphics)g, (int)scoreText, (int)(panelLeft + 140), (int)cellY, (int)0);
                panelTop += 20;
            }
        }

        public static void formatScore(int ptr, int value) {
            Platform.writeByte((int)(ptr + 0), (byte)((byte)(value % 10000 / 1000 + 48)));
            Platform.writeByte((int)(ptr + 1), (byte)((byte)(value % 1000 / 100 + 48)));
            Platform.writeByte((int)(ptr + 2), (byte)((byte)46));
            Platform.writeByte((int)(ptr + 3), (byte)((byte)(value % 100 / 10 + 48)));
            Platform.writeByte((int)(ptr + 4), (byte)((byte)0));
        }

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
                        this.currentFrames = ThrowGame.frameRelease;
                    } else if (this.currentFrames == ThrowGame.frameRelease) {
                        --this.holdSteps;
                    } else if (this.currentFrames == ThrowGame.frameFollow) {
                        if (this.powerLevel == 1) {
                            this.currentFrames = ThrowGame.frameStop;
                        } else {
                            this.currentFrames = ThrowGame.frameMissA;
                        }
                    } else if (this.currentFrames == ThrowGame.frameMissA) {
                        this.currentFrames = ThrowGame.frameMissB;
                    }
                }
                if (this.currentFrames == ThrowGame.frameRelease && this.frameIndex - 1 == 2 && this.holdSteps <= 0) {
                    this.frameIndex = 0;
                    this.currentFrames = ThrowGame.frameFollow;
                }
            }
        }

        private boolean advanceDistance() {
            if (this.aimPosition >> 10 < this.throwResults[this.throwIndex] / 100) {
                this.cameraX -= 25600 * Platform.getFrameDelta() / 1000;
                if (this.cameraX < 0) {
                    this.cameraX = 0;
                }
                this.aimPosition += 15360 * Platform.getFrameDelta() / 1000;
                if (this.aimPosition >> 10 >= this.throwResults[this.throwIndex] / 100) {
                    this.aimPosition = this.throwResults[this.throwIndex] / 100 << 10;
                    SoundManager.startTimer(1, 750);
                    SoundManager.startTimer(0, 150);
                }
                return false;
            }
            this.aimPosition = this.throwResults[this.throwIndex] / 100 << 10;
            if (SoundManager.isTimerDone(1)) {
                return true;
            }
            return false;
        }

        private void updatePins() {
            int i = 0;
            while (i < this.pinX.length) {
                if (this.pinX[i] + (this.pinSprite.getWidth() / 2 << 10) < 0 && (this.pinTypes[i] == 4 || this.pinTypes[i] == 5)) {
                    if (i == this.pinTypes.length - 1) {
                        this.powerLevel = 1;
                        this.throwResults[this.throwIndex] = 0;
                        this.setState(7);
                    }
                    this.pinTypes[i] = 0;
                    SoundManager.playSound(12, false);
                }
                this.pinX[i] -= this.scrollSpeed * Platform.getFrameDelta() / 1000;
                ++i;
            }
        }

        private void handleThrow() {
            if ((this.keysPressed & 2163200) != 0 && !this.ballReleased) {
                for (int i = 0; i < this.pinX.length; ++i) {
                    if (this.pinTypes[i] != 4 && this.pinTypes[i] != 5 || Math.abs(this.pinX[i]) >= this.farRange) continue;
                    int knockdown = 0;
                    if (Math.abs(this.pinX[i]) < this.closeRange) {
                        if (this.pinTypes[i] == 4) {
                            knockdown = 1;
                        }
                        this.pinTypes[i] = 11;
                        SoundManager.playSound(10, false);
                    } else if (Math.abs(this.pinX[i]) < this.mediumRange) {
                        if (this.pinTypes[i] == 4) {
                            knockdown = 1;
                        }
                        this.pinTypes[i] = 11;
                        SoundManager.playSound(10, false);
                    } else if (Math.abs(this.pinX[i]) < this.farRange) {
                        if (this.pinTypes[i] == 4) {
                            knockdown = 1;
                        }
                        this.pinTypes[i] = 1;
                        SoundManager.playSound(11, false);
                    }
                    if (knockdown != 0) {
                        int pinDist = Math.abs(this.pinX[i]);
                        int distFactor = Math.abs(pinDist - this.farRange);
                        this.powerAccum += distFactor / 4 * 30000 / this.farRange * 4;
                    }
                    if (i != this.pinTypes.length - 1 || this.pinTypes[i] == 5) continue;
                    this.throwGrade = this.pinTypes[i] == 11 ? 2 : 1;
                    this.scrollSpeed = 0;
                    SoundManager.pauseTimers();
                    this.ballReleased = true;
                }
            } else if (((this.keysReleased | this.keysPressed) & 2163200) != 0 && this.ballReleased && this.distanceProgress >> 10 < 90) {
                this.distanceProgress += 20480 * Platform.getFrameDelta() / 1000;
                if (this.distanceProgress > 92160) {
                    this.distanceProgress = 92160;
                }
            } else if (this.ballReleased) {
                int throwDist = Math.abs(40 - (this.distanceProgress >> 10) - this.windSpeed);
                if (this.throwGrade == 1 && throwDist <= 10 || this.throwGrade == 2 && throwDist <= 15) {
                    this.powerAccum += (this.throwGrade == 1 ? Math.abs(throwDist - 10) * 20 / 10 : Math.abs(throwDist - 15) * 20 / 15) * this.powerAccum / 100;
                    if (this.powerAccum >= 25600) {
                        this.throwResults[this.throwIndex] = Math.min(this.powerAccum * 85 >> 10, 8480);
                        if (this.throwResults[this.throwIndex] >= 6800) {
                            this.powerLevel = 4;
                        } else if (this.throwResults[this.throwIndex] >= 5950) {
                            this.powerLevel = 3;
                        } else {
                            this.powerLevel = 2;
                        }
                    } else {
                        this.powerLevel = 1;
                        this.throwResults[this.throwIndex] = 0;
                    }
                } else {
                    this.powerLevel = 1;
                    this.throwResults[this.throwIndex] = 0;
                }
                this.setState(7);
                this.ballReleased = false;
                SoundManager.resumeTimers();
            }
        }
}
