/*
 * Runs the front-end menus as a numbered state machine. Each update() first applies any pending
 * state change, then dispatches pointer input, polls keys and calls the run method for the current
 * state; render() paints whatever widget trees that state built. A run method builds its screen
 * once, on the tick where stateChanged is set, through buildMenu. buildMenu reads a menu record
 * from resource data: a menu type, type-specific layout data, two soft-key ids, a flag, and a
 * table of follow-up states that nextStateFromTable and backStateFromTable read on select or back.
 * List rows slide in and out using fixed-point positions, and a cursor stack restores the selected
 * row when navigation returns to an earlier state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameMenu implements GameScene {
	/**
	 * Single shared instance, created lazily on the first getInstance call; the private
	 * constructor keeps other code from making another.
	 */
	private static GameMenu instance;

	public static GameMenu getInstance() {
		if (instance == null)
			instance = new GameMenu();
		return instance;
	}

	/**
	 * The full-screen tap zone for splash screens is created and registered only on the first
	 * splash build; this flag then turns false for good.
	 */
	public boolean firstSplash = true;

	/**
	 * When set, runMainMenu repaints the row highlight even without a key press; highlightItem
	 * clears it again.
	 */
	public boolean forceRedraw = false;
	/**
	 * Starts at -1 with nextState 1, so the first update takes the forward branch of
	 * applyPendingState (1 > -1) and enters the init state.
	 */
	public int state = -1;
	public int nextState = 1;
	/**
	 * True only during the first tick of a new state; every run method tests it to build its
	 * screen exactly once per entry.
	 */
	public boolean stateChanged = true;
	/**
	 * Set on the first tick canAdvance reports completion, so runLoading starts its one-second
	 * timer just once.
	 */
	private boolean loadingDone;

	/**
	 * Raw key bits from Platform.getKeyStates, refreshed every tick; the name field also receives
	 * them directly.
	 */
	public int keyFlags;
	public boolean selectHeld;
	public boolean backHeld;
	public int dirVertical;
	public int dirHorizontal;
	public int dirVerticalHeld;
	/**
	 * Incremented once per tick in which canAdvance is still incomplete; paintProgress divides it
	 * by totalTicks to size the bar.
	 */
	private int elapsedTicks;
	private int totalTicks;
	/**
	 * Read cursor into resource data; readInt consumes four bytes per call, so the builders must
	 * read record fields in exactly the stored order.
	 */
	private int readOffset;
	public int selectedIndex;
	/**
	 * Saved selection indices, pushed when moving to a higher-numbered state and popped when
	 * moving to a lower one; room for eight levels.
	 */
	private int[] cursorStack;
	private int stackTop;
	/**
	 * Offset of the follow-up state table, taken as whatever readOffset points to after the rest
	 * of the menu record has been consumed.
	 */
	private int stateTableOffset;
	/**
	 * Indices of rows or options that selection skips; the count is reset to zero on every state
	 * change, so run methods must disable items before building.
	 */
	private int[] disabledItems;
	private int disabledCount;
	/**
	 * When true the state table holds just two ints, forward at +0 and back at +4, whatever row is
	 * selected.
	 */
	private boolean flatStateTable;
	/**
	 * First int of the menu record; picks the builder in buildMenu, and value 9 marks a popup that
	 * keeps the existing screen beneath it.
	 */
	public int menuType;
	/**
	 * rootWidget spans the screen, fullWidget is twice the screen width and holds sliding rows,
	 * overlayWidget holds popups drawn on top.
	 */
	public LayoutNode rootWidget;
	public LayoutNode fullWidget;
	public LayoutNode overlayWidget;
	/**
	 * Sixteen slots shared by every menu kind: slide rows by index, the two popup buttons at 0 and
	 * 1, or the 4x4 country flag grid.
	 */
	private LayoutNode[] itemWidgets;
	private LayoutNode valueText;
	/**
	 * Texts of the left/right option selector, compacted to enabled options only; entry 0 set to
	 * -1 means the screen has no selector.
	 */
	private int[] optionTextIds;
	public int itemCount;
	/**
	 * Set by popups so that the next slide menu built places its rows at their targets at once
	 * instead of sliding them in; builders clear it afterwards.
	 */
	private boolean skipSlideIn;
	/**
	 * Per row: [0] is the icon sprite node, [1] the bar sprite node, filled by createItem so
	 * updateRows and highlightItem can change them later.
	 */
	public LayoutNode[][] itemGroups;
	public int iconAnimFrame;
	/**
	 * Row x positions in fixed point (pixels shifted left by 10 bits), target x in plain pixels,
	 * and speed in the same fixed point; entry 0 set to -1 means no animated rows exist.
	 */
	private int[] currentPos;
	private int[] targetPos;
	private int[] speed;
	/**
	 * Index, among eight circular flag columns, of the one shown at the left of the four visible
	 * columns in the country grid.
	 */
	private int scrollBase;
	/**
	 * Cursor inside the visible 4x4 flag grid; row 0-3 and col 0-3.
	 */
	public int row;
	public int col;
	/**
	 * Latches true once every row has reached its target; startSlideOut and applyPendingState
	 * reset it, and input is accepted only while it is true.
	 */
	public boolean animDone;
	/**
	 * Once true, the run method only animates rows until animDone and then leaves in the direction
	 * held in movingForward.
	 */
	public boolean transitioning;
	public boolean movingForward;
	private LayoutNode nameField;
	private LayoutNode scrollPane;
	/**
	 * Text scrolling measures: body height, inner viewport height, and the step per key repeat,
	 * all set by buildTextMenu.
	 */
	private int contentHeight;
	private int viewHeight;
	private int lineHeight;
	private LayoutNode upArrow;
	private LayoutNode downArrow;
	/**
	 * Four hit zones shared by all screens, created once in initResources at placeholder bounds;
	 * each builder moves them with forceBounds or setBounds.
	 */
	public static HitZone upZone;
	public static HitZone downZone;
	public static HitZone leftZone;
	public static HitZone rightZone;
	/**
	 * Volume on entry to the volume screen, restored if the user backs out.
	 */
	public int savedVolume;
	public LayoutNode volumeBar;
	private int backgroundColor;
	private int[] colorTable;
	private LayoutNode eventEmblem;
	private LayoutNode backgroundPicture;
	private LayoutNode singleRecordBar;
	private LayoutNode championshipRecordBar;
	private int startStep;
	private boolean samsungSplash = false;
	/**
	 * Set by loadSave when no store could be created; runLoading then goes to state 22, which
	 * exits the application.
	 */
	public static boolean saveFailed;
	private static RecordStoreFile saveStore;
	/**
	 * Optional links read from application properties; each is enabled only when its flag property
	 * equals "true" and its URL property is non-empty.
	 */
	private boolean upsellEnabled;
	private String upsellUrl;
	private static boolean demoEnabled;
	private String demoUrl;

	/**
	 * Array sizes bound the menus: eight cursor levels, eight disabled entries, sixteen widgets,
	 * nine rows or options; colorTable gives one background colour per event index 0-3.
	 */
	private GameMenu() {
		cursorStack = new int[8];
		disabledItems = new int[8];
		itemWidgets = new LayoutNode[4 * 4];
		optionTextIds = new int[9];
		itemGroups = new LayoutNode[9][2];
		currentPos = new int[9];
		targetPos = new int[9];
		speed = new int[9];
		colorTable = new int[] { 34871, 30312, 354972, 16754176 };
	}

	/**
	 * Outside state 25, where raw keys go to name editing, remaps five key bit values onto others
	 * and passes the rest unchanged; for example 512 becomes 65536 (0x10000), one of the bits
	 * readKeyFlags treats as select, and 4096 becomes 2, the bit that yields dirVertical = 1.
	 */
	public final int filterKey(int key) {
		if (state != 25) {
			switch (key) {
			case 4096:
				key = 2;
				break;
			case 256:
				key = 4;
				break;
			case 1024:
				key = 8;
				break;
			case 64:
				key = 1;
				break;
			case 512:
				key = 65536;
			}
		}
		return key;
	}

	/**
	 * Keys are polled in readKeyFlags every tick rather than handled through this callback.
	 */
	@Override
	public final void onKey(int keyCode, boolean pressed) {
	}

	/**
	 * Called once per update after pointer dispatch; derives edge flags from getKeyStates and a
	 * separate held vertical direction from getHeldKeys, which text scrolling uses so a held key
	 * keeps scrolling.
	 */
	public final void readKeyFlags() {
		keyFlags = Platform.getKeyStates();
		// Either of two bits counts as select, and either of two others as back; the menus test
		// these flags rather than the raw bits.
		selectHeld = ((keyFlags & 0x200000) != 0 || (keyFlags & 0x10000) != 0);
		backHeld = ((keyFlags & 0x400000) != 0 || (keyFlags & 0x800000) != 0);
		dirVertical = 0;
		// When both vertical bits are set, 0x2 wins and dirVertical is 1; horizontally 0x4 wins
		// over 0x8 with -1.
		if ((keyFlags & 0x2) != 0)
			dirVertical = 1;
		else if ((keyFlags & 0x1) != 0)
			dirVertical = -1;
		dirHorizontal = 0;
		if ((keyFlags & 0x4) != 0)
			dirHorizontal = -1;
		else if ((keyFlags & 0x8) != 0)
			dirHorizontal = 1;
		dirVerticalHeld = 0;
		if ((Platform.getHeldKeys() & 0x2) != 0)
			dirVerticalHeld = 1;
		else if ((Platform.getHeldKeys() & 0x1) != 0)
			dirVerticalHeld = -1;
	}

	/**
	 * Runs every tick of state 1. Only on the first tick it loads the data file, reads the
	 * application properties and creates the four shared direction zones. On every tick it then
	 * tries two images; only once both report true are fonts registered, colours set and soft keys
	 * created, after which nextState 6 leads to language selection.
	 */
	private void initResources() {
		if (stateChanged) {
			Platform.loadResourceFile(1, "/data.bin");
			samsungSplash = false;
			// compareTo returning 0 needs the exact text "true"; any other value, including the
			// default "false", leaves the option off.
			if (Platform
					.getAppProperty("Allow-Samsung-Splash", "false").compareTo("true") == 0)
				samsungSplash = true;
			EventDispatcher.drawActiveGroups = false;
			if (Platform.getAppProperty("Allow-Draw-ActiveGroups",
					"false").compareTo("true") == 0)
				EventDispatcher.drawActiveGroups = true;
			upsellEnabled = false;
			String url;
			if ((Platform.getAppProperty("Glu-Upsell-Enabled",
					"false").compareTo("true") == 0)
					&& (!(url = Platform.getAppProperty("Glu-Upsell-Url",
							"")).equals(""))) {
				this.upsellUrl = url;
				upsellEnabled = true;
			}
			demoEnabled = false;
			String demoLink;
			if ((Platform.getAppProperty("Glu-Demo-Enabled",
					"false").compareTo("true") == 0)
					&& (!(demoLink = Platform.getAppProperty("Glu-Demo-Url", "")).equals(""))) {
				this.demoUrl = demoLink;
				demoEnabled = true;
			}
			// Placeholder 1x1 zones; their real bounds are set later by the screens that use them,
			// such as buildAskMenu and buildVolumeMenu.
			upZone = HitZone.create(-1, -1, 1, 1, 3);
			upZone.setAction(4, -1);
			downZone = HitZone.create(-1, -1, 1, 1, 4);
			downZone.setAction(5, -1);
			leftZone = HitZone.create(-1, -1, 1, 1, 5);
			leftZone.setAction(6, -1);
			rightZone = HitZone.create(-1, -1, 1, 1, 6);
			rightZone.setAction(7, -1);
		}
		// The && means the second image is attempted only after the first reports true; until both
		// do, the state stays 1 and this block is retried next tick.
		if (Platform.loadNextImage(-2080178176) && Platform.loadNextImage(-2080178161)) {
			// Denominator for the loading bar: the pending count plus 17, so a count of 10 gives
			// 27 ticks for a full bar.
			totalTicks = Platform.getPendingCount(-2080178156) - 1 + 13 + 4 + 1;
			GameMenu.loadFonts();
			Platform.setFont(5);
			loadingDone = false;
			selectedIndex = 0;
			backgroundColor = 657930;
			if (SoundManager.softKeyLayer == null)
				SoundManager.createSoftKeys();
			nextState = 6;
		}
	}

	/**
	 * Registers font slots 4, 5 and 6, which later setFont calls refer to by number.
	 */
	private static void loadFonts() {
		Platform.loadFont(-2146697162, -2080374784, 4);
		Platform.loadFont(-2146697161, -2080309248, 5);
		Platform.loadFont(-2146697160, -2080243712, 6);
	}

	/**
	 * Short-circuit chain of loading steps: a later step is attempted only once every earlier one
	 * returns true, so repeated calls work through them in order; each incomplete call advances
	 * elapsedTicks for the progress bar.
	 */
	private boolean canAdvance() {
		if (SoundManager.loadNextPlayer() && SaveSlots.loadProfiles()
				&& GameMenu.loadSave() && Platform.loadNextImage(-2080178156))
			return true;
		elapsedTicks++;
		return false;
	}

	public final void onHide() {
		SoundManager.setPaused(true);
	}

	/**
	 * Resumes sound and resets the platform timer when the menu is shown again.
	 */
	public final void onShow() {
		SoundManager.setPaused(false);
		Platform.resetTimer();
	}

	/**
	 * Per-tick driver. applyPendingState must run first so stateChanged is true exactly on the
	 * first tick of a new state; a state number without a case does nothing this tick.
	 */
	public final void update() {
		applyPendingState();
		EventDispatcher.dispatchPointer();
		readKeyFlags();
		switch (state) {
		case 1:
			runInit();
			break;
		case 2:
			// Splash chain: with the splash property on, 2 leads to 3, then 4, then 5; without it,
			// 2 leads directly to 4 and then 5 (loading).
			if (samsungSplash)
				runSplash(-2146697159, -2080178164, 3);
			else
				runSplash(-2146697159, -2080178167, 4);
			break;
		case 5:
			runSplash(-1, -1, -1);
			break;
		case 6:
			runLanguageSelect();
			break;
		case 7:
			runSoundSelect();
			break;
		case 4:
			runSplash(-2146697158, -2080178158, 5);
			break;
		case 3:
			runSplash(-2146697157, -2080178167, 4);
			break;
		case 8:
			runMainMenu();
			break;
		case 10:
			runSingleEventMenu();
			break;
		case 23:
			runHelpPage();
			break;
		case 9:
			runContinueMenu();
			break;
		case 13:
			runOptionsMenu();
			break;
		case 19:
			runHelpMenu();
			break;
		case 12:
			runRestartPopup();
			break;
		case 14:
			runVolumeAdjust();
			break;
		case 15:
			runResetProgress();
			break;
		case 20:
			runAbout();
			break;
		case 17:
			runSingleRecords();
			break;
		case 18:
			runChampionshipRecords();
			break;
		case 21:
			runQuitPopup();
			break;
		case 11:
			runChampionshipMenu();
			break;
		case 24:
			runProfileMenu();
			break;
		case 25:
			runEnterName();
			break;
		case 26:
			runCountrySelect();
			break;
		case 27:
			runStartEvent();
			break;
		case 28:
			runEventEnded();
			break;
		case 29:
			runUpsell();
			break;
		case 30:
			runOpenFullVersion();
			break;
		// The two demo splash states register and focus their soft-key group on every tick before
		// running.
		case 31:
			EventDispatcher.register("MENU_DEMO_PRE_SPLASH",
					new HitZone[] { SoundManager.leftSoftKey, SoundManager.rightSoftKey });
			EventDispatcher.focus("MENU_DEMO_PRE_SPLASH");
			runDemoPre();
			break;
		case 32:
			EventDispatcher.register("MENU_DEMO_POST_SPLASH",
					new HitZone[] { SoundManager.leftSoftKey, SoundManager.rightSoftKey });
			EventDispatcher.focus("MENU_DEMO_POST_SPLASH");
			runDemoPost();
			break;
		// State 22 stops sound and exits; the upsell, full-version and failed-save paths all end
		// here.
		case 22:
			SoundManager.stopPlayback();
			Platform.exitApp();
		}
		// Text input mode is kept on only while in state 25 (name entry) and switched off in every
		// other state.
		if (state == 25) {
			if (!Platform.textInputMode)
				Platform.textInputMode = true;
		} else if (Platform.textInputMode)
			Platform.textInputMode = false;
		SoundManager.tickResume();
	}

	private void runInit() {
		initResources();
	}

	/**
	 * Language picker driven by left/right. On select, the chosen index 0-4 loads the matching
	 * string file and sets textBase; any other index loads none and keeps the current textBase.
	 */
	private void runLanguageSelect() {
		if (stateChanged)
			buildMenu(-2079981568);
		moveSelection(dirHorizontal);
		if (selectHeld) {
			SoundManager.languageIndex = selectedIndex;
			switch (selectedIndex) {
			case 4:
				SoundManager.textBase = -2013265920;
				Platform.loadResourceFile(2, "/strings_sp.bin");
				break;
			case 3:
				SoundManager.textBase = -2013265920;
				Platform.loadResourceFile(2, "/strings_ge.bin");
				break;
			case 1:
				SoundManager.textBase = -2013265920;
				Platform.loadResourceFile(2, "/strings_fr.bin");
				break;
			case 2:
				SoundManager.textBase = -2013265920;
				Platform.loadResourceFile(2, "/strings_it.bin");
				break;
			case 0:
				SoundManager.textBase = -2013265920;
				Platform.loadResourceFile(2, "/strings_en.bin");
				break;
			}
			// Target position is six bytes before the offset of the text entry after the resolved
			// one; the version string bytes are written there into the loaded text data.
			int textOffset = Platform
					.getOffset(SoundManager.resolveText(-2013265813) + 1) - 6;
			Platform.writeBytes(textOffset, SoundManager.midletVersion.getBytes(),
					SoundManager.midletVersion.length(), false);
			nextState = 7;
		}
	}

	/**
	 * Sound picker: index 1 turns sound on, any other index leaves it off, then the splash
	 * sequence starts at state 2.
	 */
	private void runSoundSelect() {
		if (stateChanged)
			buildMenu(-2079981557);
		moveSelection(dirHorizontal);
		if (selectHeld) {
			SoundManager.soundOn = selectedIndex == 1;
			nextState = 2;
		}
	}

	/**
	 * Shared splash and loading screen. imageId -1 means no image is built or released. The
	 * followingState argument is the state entered once the screen ends.
	 */
	private void runSplash(int imageId, int resourceId, int followingState) {
		if (stateChanged) {
			buildSplash(imageId);
			// Timer 0 gives each splash a 3000 ms minimum display unless select is pressed.
			SoundManager.startTimer(0, 3000L);
			if (firstSplash) {
				HitZone splashZone;
				(splashZone = HitZone.create(0, 0, 240, 320, 7))
						.setAction(10, -1);
				EventDispatcher.register("MENU_SPLASH", new HitZone[] { splashZone });
				EventDispatcher.focus("MENU_SPLASH");
				firstSplash = false;
			}
		}
		// A splash ends only when resourceId has loaded and either select is held or the timer is
		// done, so a press cannot skip ahead of loading.
		if (state == 5) {
			runLoading(imageId);
		} else if (Platform.loadNextImage(resourceId)
				&& (selectHeld || SoundManager.isTimerDone(0))) {
			Platform.releaseImage(imageId);
			nextState = followingState;
		}
		SoundManager.setSoftKeys(-1, -1);
	}

	/**
	 * Waits for canAdvance, then on the first completed tick starts a 1000 ms timer and returns;
	 * later ticks leave once that timer ends or select is held.
	 */
	private void runLoading(int imageId) {
		if (canAdvance()) {
			if (!loadingDone) {
				loadingDone = true;
				SoundManager.startTimer(0, 1000L);
				return;
			}
			if (!(SoundManager.isTimerDone(0))) {
				if (!selectHeld)
					return;
			}
			if (imageId != -1)
				Platform.releaseImage(imageId);
			// A failed save store sends the app to state 22, which exits; otherwise widgets are
			// dropped before the main menu builds its own.
			if (saveFailed) {
				nextState = 22;
			} else {
				releaseWidgets();
				nextState = 8;
			}
		}
	}

	/**
	 * Main menu. On entry it clears the cursor stack, so returns from deeper menus pop from an
	 * empty stack and get index 0. It scans the four slots for any progress, disables item 2 when
	 * needed, and picks one of four menu records from the upsell and demo flags.
	 */
	private void runMainMenu() {
		if (stateChanged) {
			clearStack();
			boolean hasProgress = false;
			for (int slot = 0; slot < 4; slot++) {
				SaveSlots.selectSlot(slot, true);
				if (SaveSlots.getProgress() != -1) {
					hasProgress = true;
					break;
				}
			}
			// Net effect: item 2 is disabled only when demo mode is off and no slot has progress;
			// in demo mode it stays enabled.
			if (demoEnabled)
				hasProgress = false;
			if (!(hasProgress || demoEnabled))
				disableItem(2);
			if (!upsellEnabled && !demoEnabled)
				buildMenu(-2079981549);
			else if (upsellEnabled && !demoEnabled)
				buildMenu(-2079981527);
			else if (upsellEnabled && demoEnabled)
				buildMenu(-2079981503);
			else if (!upsellEnabled && demoEnabled)
				buildMenu(-2079981481);
			backgroundColor = 657930;
			SoundManager.playSound(0, false);
		}
		// While leaving, rows keep animating; once animDone latches, the state comes from the
		// forward or back table.
		if (transitioning) {
			animateItems();
			if (animDone) {
				if (movingForward)
					nextState = nextStateFromTable();
				else
					nextState = backStateFromTable();
			}
		} else {
			// Highlight sprites are swapped only when the selection moved or a redraw was
			// requested, not on every tick.
			moveSelection(dirVertical);
			if (dirVertical != 0 || forceRedraw)
				highlightItem(selectedIndex);
			if (animDone) {
				if (selectHeld) {
					transitioning = true;
					movingForward = true;
					startSlideOut();
					return;
				}
				if (backHeld) {
					// going back skips the slide-out animation
					transitioning = true;
					movingForward = false;
					animDone = true;
				}
			}
		}
	}

	/**
	 * Continue menu. Slots without progress are disabled; if the current index is one, it is
	 * advanced one step. Record texts for the selected slot are reloaded on every tick so the two
	 * bars follow the selection.
	 */
	private void runContinueMenu() {
		if (stateChanged) {
			for (int slot = 0; slot < 4; slot++) {
				SaveSlots.selectSlot(slot, true);
				if (SaveSlots.getProgress() == -1) {
					disableItem(slot);
					if (selectedIndex == slot)
						selectedIndex++;
				}
			}
			// Slot set false fills text -2080047089 and set true fills -2080047087, the two value
			// texts shown in the record bars built by buildEventMenu.
			SaveSlots.selectSlot(selectedIndex, false);
			Platform.clearText(Platform.getOffset(-2080047089));
			SaveSlots.loadRecordText(-2080047089);
			SaveSlots.selectSlot(selectedIndex, true);
			Platform.clearText(Platform.getOffset(-2080047087));
			SaveSlots.loadRecordText(-2080047087);
			buildMenu(-2079981437);
			SoundManager.playSound(1, false);
		}
		SaveSlots.selectSlot(selectedIndex, false);
		Platform.clearText(Platform.getOffset(-2080047089));
		SaveSlots.loadRecordText(-2080047089);
		SaveSlots.selectSlot(selectedIndex, true);
		Platform.clearText(Platform.getOffset(-2080047087));
		SaveSlots.loadRecordText(-2080047087);
		// Index 3 hides both record bars; the other indices show them.
		if (selectedIndex == 3) {
			singleRecordBar.setVisible(false);
			championshipRecordBar.setVisible(false);
		} else {
			singleRecordBar.setVisible(true);
			championshipRecordBar.setVisible(true);
		}
		if (transitioning) {
			animateItems();
			if (animDone) {
				if (movingForward) {
					SaveSlots.selectSlot(selectedIndex, true);
					nextState = nextStateFromTable();
				} else
					nextState = backStateFromTable();
			}
		} else {
			moveSelection(dirVertical);
			// colorTable has four entries, so these screens rely on selectedIndex staying within
			// 0-3.
			backgroundColor = colorTable[selectedIndex];
			eventEmblem.getContent().setFrame(selectedIndex + 1);
			backgroundPicture.setContent(eventBackgroundId(selectedIndex));
			updateRows(selectedIndex + 1, selectedIndex);
			for (int index = 0; index < itemCount; index++)
				itemGroups[index][1].getContent().setFrame(selectedIndex + 1);
			if (animDone) {
				if (selectHeld) {
					transitioning = true;
					movingForward = true;
				} else {
					if (!backHeld)
						return;
					transitioning = true;
					movingForward = false;
				}
				startSlideOut();
			}
		}
	}

	/**
	 * Single-event menu; same layout and flow as the continue menu, but on a forward exit it
	 * selects the slot in set false before reading the state table.
	 */
	private void runSingleEventMenu() {
		SaveSlots.selectSlot(selectedIndex, false);
		Platform.clearText(Platform.getOffset(-2080047089));
		SaveSlots.loadRecordText(-2080047089);
		SaveSlots.selectSlot(selectedIndex, true);
		Platform.clearText(Platform.getOffset(-2080047087));
		SaveSlots.loadRecordText(-2080047087);
		if (stateChanged) {
			// Demo mode builds from a different menu record than the full version.
			if (demoEnabled)
				buildMenu(-2079981411);
			else
				buildMenu(-2079981424);
			SoundManager.playSound(2, false);
		}
		rootWidget.validate();
		if (selectedIndex == 3) {
			singleRecordBar.setVisible(false);
			championshipRecordBar.setVisible(false);
		} else {
			singleRecordBar.setVisible(true);
			championshipRecordBar.setVisible(true);
		}
		if (transitioning) {
			animateItems();
			if (animDone) {
				if (movingForward) {
					SaveSlots.selectSlot(selectedIndex, false);
					nextState = nextStateFromTable();
				} else
					nextState = backStateFromTable();
			}
		} else {
			moveSelection(dirVertical);
			backgroundColor = colorTable[selectedIndex];
			eventEmblem.getContent().setFrame(selectedIndex + 1);
			backgroundPicture.setContent(eventBackgroundId(selectedIndex));
			updateRows(selectedIndex + 1, selectedIndex);
			for (int index = 0; index < itemCount; index++)
				itemGroups[index][1].getContent().setFrame(selectedIndex + 1);
			if (animDone) {
				if (selectHeld) {
					transitioning = true;
					movingForward = true;
				} else {
					if (!backHeld)
						return;
					transitioning = true;
					movingForward = false;
				}
				startSlideOut();
			}
		}
	}

	/**
	 * Championship menu. If the selected slot already has championship progress, select skips the
	 * slide-out and the next state becomes 12, the restart popup, instead of the table entry.
	 */
	private void runChampionshipMenu() {
		SaveSlots.selectSlot(selectedIndex, false);
		Platform.clearText(Platform.getOffset(-2080047089));
		SaveSlots.loadRecordText(-2080047089);
		SaveSlots.selectSlot(selectedIndex, true);
		Platform.clearText(Platform.getOffset(-2080047087));
		SaveSlots.loadRecordText(-2080047087);
		if (stateChanged) {
			buildMenu(-2079981400);
			SoundManager.playSound(1, false);
		}
		rootWidget.validate();
		if (selectedIndex == 3) {
			singleRecordBar.setVisible(false);
			championshipRecordBar.setVisible(false);
		} else {
			singleRecordBar.setVisible(true);
			championshipRecordBar.setVisible(true);
		}
		if (transitioning) {
			animateItems();
			if (animDone) {
				// Progress -1 means no championship in progress, so the table is followed; any
				// other value sends the user to the restart question.
				if (movingForward) {
					SaveSlots.selectSlot(selectedIndex, true);
					if (SaveSlots.getProgress() == -1)
						nextState = nextStateFromTable();
					else
						nextState = 12;
				} else
					nextState = backStateFromTable();
			}
		} else {
			moveSelection(dirVertical);
			backgroundColor = colorTable[selectedIndex];
			eventEmblem.getContent().setFrame(selectedIndex + 1);
			backgroundPicture.setContent(eventBackgroundId(selectedIndex));
			updateRows(selectedIndex + 1, selectedIndex);
			for (int index = 0; index < itemCount; index++)
				itemGroups[index][1].getContent().setFrame(selectedIndex + 1);
			if (animDone) {
				if (selectHeld) {
					transitioning = true;
					movingForward = true;
					// With progress present, animDone stays true and startSlideOut is skipped, so
					// on the next tick the transitioning branch leaves at once with state 12.
					SaveSlots.selectSlot(selectedIndex, true);
					if (SaveSlots.getProgress() != -1) {
						animDone = true;
						return;
					}
				} else {
					if (!backHeld)
						return;
					transitioning = true;
					movingForward = false;
				}
				startSlideOut();
			}
		}
	}

	/**
	 * Restart question as a popup. skipSlideIn makes the menu built after it place its rows at
	 * once instead of sliding them in again.
	 */
	private void runRestartPopup() {
		if (stateChanged) {
			buildMenu(-2079981387);
			skipSlideIn = true;
		}
		moveSelection(dirHorizontal);
		if (selectHeld) {
			// Index 1 clears the slot's progress to -1, saves it and pops a saved cursor index;
			// any other index leaves the progress unchanged.
			if (selectedIndex != 1)
				nextState = nextStateFromTable();
			else {
				SaveSlots.setProgress(-1);
				nextState = nextStateFromTable();
				selectedIndex = popCursor();
				SaveSlots.save();
			}
		} else if (backHeld)
			nextState = backStateFromTable();
	}

	private void runOptionsMenu() {
		if (stateChanged) {
			buildMenu(-2079981351);
			SoundManager.playSound(3, false);
		}
		if (transitioning) {
			animateItems();
			if (animDone) {
				if (movingForward)
					nextState = nextStateFromTable();
				else
					nextState = backStateFromTable();
			}
		} else {
			moveSelection(dirVertical);
			updateRows(0, selectedIndex);
			if (animDone) {
				if (selectHeld) {
					transitioning = true;
					movingForward = true;
				} else {
					if (!backHeld)
						return;
					transitioning = true;
					movingForward = false;
				}
				startSlideOut();
			}
		}
	}

	/**
	 * Volume screen. The entry volume is kept so backing out can restore it; vertical input
	 * changes the volume live each tick, and only a forward exit stores it through saveVolume.
	 */
	public final void runVolumeAdjust() {
		if (stateChanged) {
			savedVolume = SoundManager.getVolume();
			buildMenu(-2079981337);
		}
		if (transitioning) {
			animateItems();
			if (animDone) {
				// Forward keeps the current volume and writes it to record 1 of the store.
				if (movingForward) {
					saveVolume(SoundManager.getVolume());
					nextState = nextStateFromTable();
				} else {
					SoundManager.setVolume(savedVolume);
					if (savedVolume == 0) {
						SoundManager.soundOn = false;
						SoundManager.stopPlayback();
					}
					nextState = backStateFromTable();
				}
			}
		} else {
			// Subtracting dirVertical means dirVertical -1 raises the volume; the result is
			// clamped to 0-10, for example 10 with dirVertical -1 gives 11 and is clamped to 10.
			int volume = SoundManager.getVolume() - dirVertical;
			if (volume <= 0) {
				volume = 0;
				SoundManager.soundOn = false;
				SoundManager.stopPlayback();
			} else {
				if (volume > 10)
					volume = 10;
				SoundManager.soundOn = true;
			}
			SoundManager.setVolume(volume);
			// The two-digit volume text is rewritten and the tree marked dirty only on ticks with
			// vertical input.
			if (dirVertical != 0) {
				SoundManager.playSound(3, false);
				int textOffset;
				Platform.clearText(textOffset = Platform
						.getOffset(-2080047084));
				Platform.writeNumber(textOffset, volume, 2, true);
				rootWidget.markDirty();
			}
			// A step of 0 keeps the selection but still runs applySelection and one animation
			// step, so the rows keep sliding in.
			moveSelection(0);
			updateRows(0, selectedIndex);
			if (animDone) {
				if (selectHeld) {
					transitioning = true;
					movingForward = true;
				} else {
					if (!backHeld)
						return;
					transitioning = true;
					movingForward = false;
				}
				startSlideOut();
			}
		}
	}

	/**
	 * Reset-progress screen. Choosing index 1 clears and saves all four slots in set true
	 * immediately, before the slide-out; index 0 changes nothing.
	 */
	private void runResetProgress() {
		if (stateChanged)
			buildMenu(-2079981326);
		if (transitioning) {
			animateItems();
			if (animDone) {
				if (movingForward) {
					nextState = nextStateFromTable();
				} else
					nextState = backStateFromTable();
			}
		} else {
			moveSelection(dirVertical);
			updateRows(0, selectedIndex);
			if (animDone) {
				if (selectHeld) {
					transitioning = true;
					movingForward = true;
					if (selectedIndex == 1) {
						for (int slot = 0; slot < 4; slot++) {
							SaveSlots.selectSlot(slot, true);
							SaveSlots.clearSlot(slot);
							SaveSlots.save();
						}
					}
				} else {
					if (!backHeld)
						return;
					transitioning = true;
					movingForward = false;
				}
				startSlideOut();
			}
		}
	}

	/**
	 * Single records screen. On entry the cursor stack depth is forced to one, and each slot's
	 * set-false record is loaded into four consecutive text ids starting at -2080047088.
	 */
	private void runSingleRecords() {
		if (stateChanged) {
			stackTop = 1;
			for (int slot = 0; slot < 4; slot++) {
				SaveSlots.selectSlot(slot, false);
				SaveSlots.loadRecordText(-2080047088 + slot);
			}
			selectedIndex = 0;
			buildMenu(-2079981375);
			SoundManager.playSound(3, false);
		}
		if (transitioning) {
			animateItems();
			if (animDone) {
				if (movingForward)
					nextState = nextStateFromTable();
				else
					nextState = backStateFromTable();
			}
		} else {
			moveSelection(dirVertical);
			updateRows(0, selectedIndex);
			if (animDone) {
				if (selectHeld) {
					transitioning = true;
					movingForward = true;
				} else {
					if (!backHeld)
						return;
					transitioning = true;
					movingForward = false;
				}
				startSlideOut();
			}
		}
	}

	/**
	 * Championship records screen; same as the single records screen but loads set true.
	 */
	private void runChampionshipRecords() {
		if (stateChanged) {
			stackTop = 1;
			for (int slot = 0; slot < 4; slot++) {
				SaveSlots.selectSlot(slot, true);
				SaveSlots.loadRecordText(-2080047088 + slot);
			}
			selectedIndex = 0;
			buildMenu(-2079981363);
		}
		if (transitioning) {
			animateItems();
			if (animDone) {
				if (movingForward)
					nextState = nextStateFromTable();
				else
					nextState = backStateFromTable();
			}
		} else {
			moveSelection(dirVertical);
			updateRows(0, selectedIndex);
			if (animDone) {
				if (selectHeld) {
					transitioning = true;
					movingForward = true;
					// Index 1 returns before startSlideOut while animDone is still true, so the
					// next tick leaves through the table with no slide-out.
					if (selectedIndex == 1)
						return;
				} else {
					if (!backHeld)
						return;
					transitioning = true;
					movingForward = false;
				}
				startSlideOut();
			}
		}
	}

	/**
	 * Help topic list. Index 0 is the general topic with the default background; index n shows
	 * event n-1's background and emblem frame n.
	 */
	private void runHelpMenu() {
		if (stateChanged) {
			buildMenu(-2079981313);
			SoundManager.playSound(3, false);
		}
		moveSelection(dirVertical);
		eventEmblem.getContent().setFrame(selectedIndex);
		if (selectedIndex == 0)
			backgroundPicture.setContent(-2146697144);
		else
			backgroundPicture.setContent(eventBackgroundId(selectedIndex - 1));
		updateRows(selectedIndex, selectedIndex);
		for (int index = 0; index < itemCount; index++)
			itemGroups[index][1].getContent().setFrame(selectedIndex);
		if (selectHeld) {
			// This offset is the record that runHelpPage builds from; buildTextMenu reads the
			// heading text id at +20 and the body text id at +24, so the writes below choose the
			// page's texts.
			int settingsOffset = Platform.getOffset(-2079981297);
			int nameText = SoundManager.resolveText(-2013265899);
			int descriptionText = SoundManager.resolveText(-2013265812);
			if (selectedIndex > 0) {
				nameText = SoundManager
						.resolveText(-2013265903) + selectedIndex - 1;
				descriptionText = SoundManager
						.resolveText(-2013265810) + selectedIndex - 1;
			}
			Platform.writeInt(settingsOffset + 20, nameText);
			Platform.writeInt(settingsOffset + 24, descriptionText);
			// Index 0 stores -1, which runHelpPage maps back to the default background.
			SaveSlots.selectedEvent = selectedIndex - 1;
			nextState = nextStateFromTable();
		} else if (backHeld)
			nextState = backStateFromTable();
	}

	/**
	 * About screen: the up and down zones are placed for this layout and registered with the right
	 * soft key; held vertical keys scroll the text.
	 */
	private void runAbout() {
		if (stateChanged) {
			buildMenu(-2079981285);
			SoundManager.playSound(3, false);
			upZone.forceBounds(107, 24, 24, 15);
			downZone.forceBounds(107, 304, 24, 15);
			EventDispatcher.register("MENU_ABOUT", new HitZone[] { upZone,
					downZone, SoundManager.rightSoftKey });
			EventDispatcher.focus("MENU_ABOUT");
		}
		scrollText(dirVerticalHeld);
		if (backHeld)
			nextState = backStateFromTable();
	}

	/**
	 * Help text page; backgroundPicture is checked for null before its background is updated.
	 */
	private void runHelpPage() {
		if (stateChanged)
			buildMenu(-2079981297);
		if (backgroundPicture != null) {
			if (SaveSlots.selectedEvent == -1)
				backgroundPicture.setContent(-2146697144);
			else
				backgroundPicture.setContent(eventBackgroundId(SaveSlots.selectedEvent));
		}
		scrollText(dirVerticalHeld);
		if (backHeld)
			nextState = backStateFromTable();
	}

	/**
	 * Quit question popup; playback stops on entry, and the table decides where select and back
	 * lead.
	 */
	private void runQuitPopup() {
		if (stateChanged) {
			buildMenu(-2079981273);
			skipSlideIn = true;
			SoundManager.stopPlayback();
		}
		moveSelection(dirHorizontal);
		if (selectHeld)
			nextState = nextStateFromTable();
		else if (backHeld)
			nextState = backStateFromTable();
	}

	/**
	 * Profile menu. Back does not use the table; it returns to state 11 or state 10 depending on
	 * whether the slot is a championship.
	 */
	private void runProfileMenu() {
		if (stateChanged)
			buildMenu(-2079981261);
		if (transitioning) {
			animateItems();
			if (animDone) {
				if (movingForward)
					nextState = nextStateFromTable();
				else if (SaveSlots.isChampionship())
					nextState = 11;
				else
					nextState = 10;
			}
		} else {
			moveSelection(dirVertical);
			updateRows(SaveSlots.selectedEvent + 1, selectedIndex);
			for (int index = 0; index < itemCount; index++)
				itemGroups[index][1].getContent().setFrame(1
						+ SaveSlots.selectedEvent);
			if (animDone) {
				if (selectHeld) {
					transitioning = true;
					movingForward = true;
				} else {
					if (!backHeld)
						return;
					transitioning = true;
					movingForward = false;
				}
				startSlideOut();
			}
		}
	}

	/**
	 * Entry point for key codes delivered from outside the update loop into the active name field.
	 */
	public final void editName(int key) {
		nameField.editText(key);
	}

	/**
	 * Name entry. On entry the slot's name is copied (10 bytes) into the editable text -2080047089
	 * that the field is bound to; select stores that text as the slot name, and back discards it.
	 */
	private void runEnterName() {
		if (stateChanged) {
			Platform.copyText(Platform.getOffset(SaveSlots.getNameTextId()),
					Platform.getOffset(-2080047089), 10, true);
			buildMenu(-2079981248);
		}
		nameField.editText(keyFlags);
		if (selectHeld) {
			SaveSlots.setName(Platform.getOffset(-2080047089));
			// The field reference is dropped on either exit so editName is not applied to a screen
			// that has been left.
			nameField = null;
			nextState = nextStateFromTable();
		} else if (backHeld) {
			nameField = null;
			nextState = backStateFromTable();
		}
	}

	/**
	 * Country grid. The initial selection comes from the slot, and select stores row * 8 + visible
	 * column, the same numbering as the flag sprite frames.
	 */
	private void runCountrySelect() {
		if (stateChanged) {
			selectedIndex = SaveSlots.getCountry();
			buildMenu(-2079981240);
		}
		moveGridCursor();
		if (selectHeld) {
			// Maps the visible column back to one of the eight: with scrollBase 6 and col 3, (6 +
			// 3) % 8 = 1, so row 2 stores country 17.
			int realOffset = (scrollBase + col) % 8;
			System.out.println(new StringBuffer().append("realOffset=")
					.append(realOffset).toString());
			SaveSlots.setCountry(row * 8 + realOffset);
			nextState = nextStateFromTable();
		} else if (backHeld)
			nextState = backStateFromTable();
	}

	/**
	 * Starts the chosen event over three ticks: first soft keys are set to -1, then widgets are
	 * released, then the game starts and state 28 is queued.
	 */
	private void runStartEvent() {
		if (stateChanged) {
			SoundManager.stopPlayback();
			startStep = 0;
		}
		switch (startStep) {
		case 0:
			SoundManager.setSoftKeys(-1, -1);
			startStep++;
			break;
		case 1:
			releaseWidgets();
			startStep++;
			break;
		case 2:
			Platform.startGame(SaveSlots.selectedEvent);
			nextState = 28;
			break;
		}
	}

	/**
	 * Runs once after an event: saves, frees widgets, empties the cursor stack so the next pop
	 * yields 0, then goes to the post-demo screen or the main menu.
	 */
	private void runEventEnded() {
		SaveSlots.save();
		releaseWidgets();
		stackTop = 0;
		nextState = demoEnabled ? 32 : 8;
	}

	/**
	 * Direction comes from state numbering: a lower next state counts as going back and restores
	 * the saved index, a higher one saves the current index and starts at 0. For example 8 to 13
	 * pushes, and 13 back to 8 pops the main-menu row again.
	 */
	private void applyPendingState() {
		if (nextState != state) {
			if (nextState < state)
				selectedIndex = popCursor();
			else {
				pushCursor(selectedIndex);
				selectedIndex = 0;
			}
			// Per-state data is reset here so the next screen starts with no disabled items, no
			// transition and a fresh slide-in.
			disabledCount = 0;
			transitioning = false;
			iconAnimFrame = 0;
			animDone = false;
			stateChanged = true;
			state = nextState;
		} else
			stateChanged = false;
	}

	/**
	 * No bounds check: more than eight pushes without pops would run past cursorStack.
	 */
	private void pushCursor(int index) {
		cursorStack[stackTop++] = index;
	}

	/**
	 * An empty stack yields 0 so a pop after clearStack or runEventEnded selects the first row.
	 */
	private int popCursor() {
		int index = 0;
		if (stackTop > 0)
			index = cursorStack[--stackTop];
		return index;
	}

	private void clearStack() {
		stackTop = 0;
	}

	/**
	 * Non-flat tables hold one state per row: with selectedIndex 2 the state is read at
	 * stateTableOffset + 8.
	 */
	private int nextStateFromTable() {
		return (flatStateTable ? Platform.readInt(stateTableOffset) : Platform
				.readInt(stateTableOffset + selectedIndex * 4));
	}

	/**
	 * In a non-flat table the back entry follows the row entries: with four rows it is at +16; a
	 * menu with neither rows nor selector uses entry 0.
	 */
	private int backStateFromTable() {
		return (flatStateTable ? Platform.readInt(stateTableOffset + 4) : Platform
				.readInt(stateTableOffset + backEntryIndex() * 4));
	}

	/**
	 * Capacity eight; the count is cleared on each state change by applyPendingState.
	 */
	private void disableItem(int index) {
		disabledItems[disabledCount++] = index;
	}

	public final boolean isDisabled(int index) {
		for (int i = 0; i < disabledCount; i++) {
			if (index == disabledItems[i])
				return true;
		}
		return false;
	}

	/**
	 * The non-short-circuit | still yields true when either rows or a selector exist.
	 */
	private int backEntryIndex() {
		return (itemWidgets[0] != null | optionTextIds[0] != -1 ? itemCount : 0);
	}

	/**
	 * Steps and wraps the selection, repeating the step past disabled entries. Adding count before
	 * the modulo keeps -1 from going negative: with four items, 0 and step -1 gives 3. Requires
	 * itemCount > 0 and at least one enabled item, or the loop never ends.
	 */
	public final void moveSelection(int step) {
		int count = itemCount;
		do {
			selectedIndex += step;
			selectedIndex += count;
			selectedIndex %= count;
		} while (isDisabled(selectedIndex));
		applySelection(selectedIndex);
		animateItems();
	}

	/**
	 * Moves the flag cursor. Vertical input wraps rows 0-3 and takes priority; horizontal input
	 * moves col inside 0-3 and, at an edge, scrolls scrollBase circularly through the eight
	 * columns instead.
	 */
	private void moveGridCursor() {
		boolean scrolled = false;
		if (dirVertical != 0)
			row = (row + dirVertical + 4) % 4;
		else if (dirHorizontal < 0) {
			col--;
			if (col < 0) {
				scrollBase--;
				col = 0;
				scrolled = true;
				if (scrollBase < 0)
					scrollBase = 8 - 1;
			}
		} else if (dirHorizontal > 0) {
			col++;
			if (col >= 4) {
				scrollBase++;
				col = 4 - 1;
				scrolled = true;
				if (scrollBase >= 8)
					scrollBase = 0;
			}
		}
		// After a scroll all sixteen flags are reassigned: with scrollBase 7, gridX 2 shows column
		// (7 + 2) % 8 = 1, frame gridY * 8 + 1.
		if (scrolled) {
			for (int gridY = 0; gridY < 4; gridY++) {
				for (int gridX = 0; gridX < 4; gridX++) {
					LayoutNode widget = itemWidgets[gridY * 4 + gridX];
					int column = (scrollBase + gridX) % 8;
					widget.getContent().setFrame(gridY * 8 + column);
				}
			}
		}
		int column = (scrollBase + col) % 8;
		valueText.setTextId(SoundManager.resolveText(-2013265890)
				+ row * 8 + column);
		rootWidget.validate();
	}

	/**
	 * Scrolls only when the text is taller than the view, at most once per 150 ms via timer 7; the
	 * step is negated and scaled, so a held value of 1 scrolls by minus one line height.
	 */
	public final void scrollText(int step) {
		if (step == 0)
			return;
		if (viewHeight < contentHeight) {
			if (SoundManager.isTimerDone(7)) {
				SoundManager.startTimer(7, 150L);
				step = -step * lineHeight;
				updateScrollArrows(scrollPane.scrollBy(0, step));
			}
		}
	}

	/**
	 * After a successful scroll, an offset above 0 shows only the up arrow and an offset of 0
	 * shows only the down arrow; when scrollBy reports no movement both arrows are shown.
	 */
	private void updateScrollArrows(boolean moved) {
		if (moved) {
			if (scrollPane.getScrollY() > 0) {
				upArrow.setVisible(true);
				downArrow.setVisible(false);
			} else {
				upArrow.setVisible(false);
				downArrow.setVisible(true);
			}
		} else {
			upArrow.setVisible(true);
			downArrow.setVisible(true);
		}
	}

	/**
	 * Shared select/back handler for list screens, returning 1 when leaving forward, -1 when
	 * leaving back and 0 otherwise, with the same slide-out flow as the run methods.
	 */
	public final int handleSelect() {
		if (transitioning) {
			animateItems();
			if (animDone) {
				if (movingForward) {
					nextState = nextStateFromTable();
					return 1;
				}
				nextState = backStateFromTable();
				return -1;
			}
		} else {
			moveSelection(dirVertical);
			// States 27 and 28 animate icons in the selected event's frame range; other states use
			// range 0.
			updateRows(state != 28
					&& state != 27 ? 0
					: SaveSlots.selectedEvent + 1, selectedIndex);
			if (state >= 24) {
				for (int index = 0; index < itemCount; index++)
					itemGroups[index][1].getContent().setFrame(1
							+ SaveSlots.selectedEvent);
			}
			if (animDone) {
				if (selectHeld) {
					transitioning = true;
					movingForward = true;
				} else {
					if (!backHeld) {
						return 0;
					}
					transitioning = true;
					movingForward = false;
				}
				startSlideOut();
			}
		}
		return 0;
	}

	/**
	 * Drops old widgets and makes new roots: fullWidget is twice the screen width, and the sliding
	 * rows are placed in it.
	 */
	public final void reloadWidgets() {
		releaseWidgets();
		fullWidget = LayoutNode.createRect(0, 0,
				Platform.getWidth() * 2, Platform.getHeight());
		rootWidget = LayoutNode.createRect(0, 0,
				Platform.getWidth(), Platform.getHeight());
	}

	/**
	 * Clears per-screen references and restores the -1 sentinels that applySelection, animateItems
	 * and backEntryIndex test for "no selector" and "no rows". fullWidget is replaced only by
	 * reloadWidgets.
	 */
	public final void releaseWidgets() {
		rootWidget = null;
		overlayWidget = null;
		for (int i = 0; i < itemWidgets.length; i++)
			itemWidgets[i] = null;
		valueText = null;
		optionTextIds[0] = -1;
		scrollPane = null;
		for (int group = 0; group < itemGroups.length; group++) {
			for (int part = 0; part < itemGroups[group].length; part++)
				itemGroups[group][part] = null;
		}
		currentPos[0] = -1;
		targetPos[0] = -1;
		speed[0] = -1;
		backgroundPicture = null;
		singleRecordBar = null;
		championshipRecordBar = null;
		eventEmblem = null;
		// Requests garbage collection and pauses 50 ms; an interrupted sleep simply ends the
		// method.
		System.gc();
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Splash screens use a single sprite over a light background colour; imageId -1 builds an
	 * empty screen.
	 */
	private void buildSplash(int imageId) {
		reloadWidgets();
		if (imageId != -1) {
			LayoutNode.createSprite(LayoutNode.createStack(rootWidget, 0),
					imageId);
		}
		backgroundColor = 16448250;
	}

	/**
	 * Record layout: menu type, type-specific data read by the builder, left and right soft-key
	 * ids, flat-table flag, then the state table. The builder must consume exactly its fields or
	 * every later read is misaligned.
	 */
	public final void buildMenu(int menuId) {
		setReadOffset(menuId);
		menuType = readInt();
		// A popup (type 9) keeps the current widgets, so it is drawn over the screen that opened
		// it.
		if (menuType != 9)
			reloadWidgets();
		switch (menuType) {
		case 10:
			buildRecordMenu(rootWidget);
			break;
		case 0:
			buildListMenu(rootWidget);
			break;
		case 3:
			buildTextMenu(rootWidget);
			break;
		case 2:
			buildEnterName(rootWidget);
			break;
		case 5:
			buildEventMenu();
			break;
		case 1:
			buildAskMenu(rootWidget);
			break;
		case 7:
			buildProfileMenu(rootWidget);
			break;
		case 6:
			buildCountryMenu(rootWidget);
			break;
		case 4:
			buildMainMenu(rootWidget);
			break;
		case 8:
			buildVolumeMenu(rootWidget);
			break;
		case 9:
			buildPopup(true);
			break;
		}
		SoundManager.setSoftKeys(readInt(), readInt());
		flatStateTable = (readInt() == 1);
		applySelection(selectedIndex);
		// Taken last, after all other fields have been read, so the table starts right after the
		// flag.
		stateTableOffset = readOffset;
	}

	public final void setReadOffset(int id) {
		readOffset = Platform.getOffset(id);
	}

	/**
	 * Returns the int at readOffset and advances by four bytes.
	 */
	public final int readInt() {
		int value = Platform.readInt(readOffset);
		readOffset += 4;
		return value;
	}

	/**
	 * Main menu layout: a background sprite from the record, then rows in a column of fullWidget
	 * pushed down by a leading spacer; each row reads an icon frame and a text id. Disabled rows
	 * get a greyed sprite pair and frame 0.
	 */
	private void buildMainMenu(LayoutNode parent) {
		LayoutNode.createSprite(LayoutNode.createStack(parent, 0), readInt());
		LayoutNode column;
		LayoutNode.createSpacer(column = LayoutNode.createColumn(fullWidget, true));
		itemCount = readInt();
		for (int index = 0; index < itemCount; index++) {
			targetPos[index] = Platform.scaleX(0);
			if (skipSlideIn) {
				currentPos[index] = targetPos[index] << 10;
			} else {
				// Rows start off to the right, earlier rows farther: with four rows, row 0 starts
				// at scaleX(140) and row 3 at scaleX(110), all shifted into fixed point.
				currentPos[index] = Platform.scaleX(100 + (itemCount - index) * 10) << 10;
				speed[index] = 600000;
			}
			int iconSprite = -2146697152;
			int frame = readInt();
			int barSprite = -2146697155;
			if (index == selectedIndex) {
				iconSprite = -2146697151;
				barSprite = -2146697154;
			} else if (isDisabled(index)) {
				iconSprite = -2146697150;
				frame = 0;
				barSprite = -2146697153;
			}
			itemWidgets[index] = createItem(column, currentPos[index] >> 10,
					iconSprite, frame, barSprite, 0,
					SoundManager.resolveText(readInt()), itemGroups[index]);
		}
		skipSlideIn = false;
		LayoutNode.createSized(column, 1, 16);
		// Tap zones stack upward from y 302: with four rows, zone 0 is at y 206 and zone 3 at y
		// 278; the array ends with the right soft key at itemCount and the left at itemCount + 1.
		HitZone[] zones = new HitZone[itemCount + 2];
		for (int index = 0; index < zones.length - 2; index++) {
			zones[index] = HitZone.create(20, 302 - 24 * itemCount + 24 * index, 220, 24, 100 + index);
			zones[index].setAction(8, -1);
		}
		zones[itemCount + 1] = SoundManager.leftSoftKey;
		zones[itemCount] = SoundManager.rightSoftKey;
		EventDispatcher.register("MAIN_MENU", zones);
		EventDispatcher.focus("MAIN_MENU");
	}

	// builds one sliding menu row: icon sprite, bar sprite and caption
	private static LayoutNode createItem(LayoutNode parent, int offsetX,
			int iconSprite, int iconFrame, int barSprite,
			int barFrame, int textId, LayoutNode[] group) {
		// Row layout: icon sprite, then a stack holding the bar sprite under a caption; the left
		// margin is the row's slide position, which animateItems keeps updating.
		LayoutNode item;
		(item = LayoutNode.createRow(parent, false)).setAlignment(4);
		item.setMarginLeft(offsetX);
		LayoutNode icon;
		(icon = LayoutNode.createSprite(item, iconSprite)).getContent()
				.setFrame(iconFrame);
		if (group != null)
			group[0] = icon;
		LayoutNode inner;
		LayoutNode bar;
		(bar = LayoutNode.createSprite(inner = LayoutNode.createStack(item, 0),
				barSprite)).getContent().setFrame(barFrame);
		if (group != null)
			group[1] = bar;
		LayoutNode.createText(inner, textId, 16).setFont(5);
		return item;
	}

	/**
	 * Event chooser: background and colour follow the selected event, a header row comes from the
	 * record, the emblem is placed under it with negative margins, and two record bars show the
	 * value texts the run methods refill every tick.
	 */
	private void buildEventMenu() {
		backgroundPicture = LayoutNode.createSprite(rootWidget, eventBackgroundId(selectedIndex));
		LayoutNode list;
		LayoutNode header;
		LayoutNode content;
		(content = LayoutNode.createColumn(header = LayoutNode.createRow(
				list = LayoutNode.createColumn(fullWidget, true), true), false))
				.setAlignment(16);
		LayoutNode.createSpacer(header);
		LayoutNode.createRow(list, false);
		// colorTable has four entries, so this needs selectedIndex 0-3.
		backgroundColor = colorTable[selectedIndex];
		createItem(content, 0, readInt(), readInt(), -2146697155, 0,
				SoundManager.resolveText(readInt()), null);
		LayoutNode.createSpacer(content);
		eventEmblem = LayoutNode.createSprite(content, -2146697145);
		eventEmblem.getContent().setFrame(selectedIndex + 1);
		eventEmblem.setMarginTop(-39);
		eventEmblem.setMarginBottom(-36);
		LayoutNode.createSpacer(content);
		Platform.setFont(5);
		// The bar heights follow the height of font 5, which is selected just before.
		singleRecordBar = LayoutNode.createBar(content, Platform.getWidth(),
				Platform.getFontHeight(), 657930);
		LayoutNode lowerRow;
		LayoutNode lowerCaption;
		(lowerCaption = LayoutNode.createText(lowerRow = LayoutNode.createRow(singleRecordBar, true),
				SoundManager.resolveText(-2013265823), 16)).setFont(5);
		lowerCaption.setMarginLeft(2);
		LayoutNode.createSpacer(lowerRow);
		LayoutNode lowerValue;
		(lowerValue = LayoutNode.createText(lowerRow, -2080047089, 16)).setFont(5);
		lowerValue.setMarginRight(4);
		LayoutNode.createSpacer(content);
		championshipRecordBar = LayoutNode.createBar(content, Platform.getWidth(),
				Platform.getFontHeight(), 657930);
		LayoutNode upperRow;
		LayoutNode upperCaption;
		(upperCaption = LayoutNode.createText(upperRow = LayoutNode.createRow(championshipRecordBar, true),
				SoundManager.resolveText(-2013265822), 16)).setFont(5);
		upperCaption.setMarginLeft(2);
		LayoutNode.createSpacer(upperRow);
		LayoutNode upperValue;
		(upperValue = LayoutNode.createText(upperRow, -2080047087, 16)).setFont(5);
		upperValue.setMarginRight(4);
		LayoutNode.createSpacer(content);
		itemCount = readInt();
		for (int index = 0; index < itemCount; index++) {
			// The selected row rests at scaleX(0) and the others at scaleX(12), so the selection
			// sits farther left.
			if (index == selectedIndex)
				targetPos[index] = Platform.scaleX(0);
			else
				targetPos[index] = Platform.scaleX(12);
			if (skipSlideIn) {
				currentPos[index] = targetPos[index] << 10;
			} else {
				currentPos[index] = Platform.scaleX(100 + (itemCount - index) * 10) << 10;
				speed[index] = 600000;
			}
			int iconSprite = readInt();
			int iconFrame = readInt();
			int textId = SoundManager.resolveText(readInt());
			if (isDisabled(index))
				iconFrame = 50;
			itemWidgets[index] = createItem(list, currentPos[index] >> 10,
					iconSprite, iconFrame, -2146697146, 0, textId,
					itemGroups[index]);
		}
		skipSlideIn = false;
		LayoutNode.createSized(list, 1, 16);
		HitZone[] zones = new HitZone[itemCount + 2];
		for (int index = 0; index < zones.length - 2; index++) {
			// Same stacking as the main menu but with 25-pixel zones; instance is this same
			// object.
			zones[index] = HitZone.create(20, 302 - 25 * instance.itemCount + 25 * index, 220, 25, 100 + index);
			zones[index].setAction(8, -1);
		}
		zones[itemCount + 1] = SoundManager.leftSoftKey;
		zones[itemCount] = SoundManager.rightSoftKey;
		EventDispatcher.register("MENU_CHOSE_AN_EVENT", zones);
		EventDispatcher.focus("MENU_CHOSE_AN_EVENT");
	}

	/**
	 * Profile summary: championship or single title, the event row, then the slot's country flag
	 * and name, then list rows that always slide in from the right.
	 */
	private void buildProfileMenu(LayoutNode parent) {
		LayoutNode panel = LayoutNode.createStack(parent, 3);
		backgroundPicture = LayoutNode.createSprite(panel, eventBackgroundId(SaveSlots.selectedEvent));
		LayoutNode column = LayoutNode.createColumn(panel, true);
		if (SaveSlots.isChampionship())
			createItem(column, 0, -2146697152, 1, -2146697155, 0,
					SoundManager.resolveText(-2013265911), null);
		else
			createItem(column, 0, -2146697152, 0, -2146697155, 0,
					SoundManager.resolveText(-2013265912), null);
		// Event icon frames are grouped in tens per event: event 2 uses frame 30 and bar frame 3.
		createItem(column, 0, -2146697147, (SaveSlots.selectedEvent + 1) * 10,
				-2146697146, SaveSlots.selectedEvent + 1,
				SoundManager.resolveText(-2013265903) + SaveSlots.selectedEvent, null);
		int country = SaveSlots.getCountry();
		int nameTextId = SaveSlots.getNameTextId();
		LayoutNode infoColumn;
		LayoutNode.createSpacer(infoColumn = LayoutNode.createColumn(
				LayoutNode.createRow(column, true), true));
		LayoutNode countryRow;
		LayoutNode.createSpacer(countryRow = LayoutNode.createRow(infoColumn, false));
		LayoutNode.createSprite(countryRow, -2146697133).getContent().setFrame(country);
		LayoutNode.createSpacer(countryRow);
		LayoutNode.createText(countryRow, SoundManager.resolveText(-2013265890) + country, 0)
				.setFont(5);
		LayoutNode.createSpacer(countryRow);
		LayoutNode.createSpacer(infoColumn);
		LayoutNode nameRow;
		LayoutNode.createSpacer(nameRow = LayoutNode.createRow(infoColumn, false));
		LayoutNode.createText(nameRow, SoundManager.resolveText(-2013265826), 0).setFont(5);
		LayoutNode.createSpacer(nameRow);
		LayoutNode.createText(nameRow, nameTextId, 0).setFont(5);
		LayoutNode.createSpacer(nameRow);
		LayoutNode.createSpacer(infoColumn);
		LayoutNode.createSpacer(column);
		itemCount = readInt();
		for (int index = 0; index < itemCount; index++) {
			currentPos[index] = Platform.scaleX(100 + (itemCount - index) * 10) << 10;
			targetPos[index] = Platform.scaleX(12);
			speed[index] = 600000;
			itemWidgets[index] = createItem(column, currentPos[index] >> 10,
					-2146697147, 0, -2146697146, 0,
					SoundManager.resolveText(readInt()), itemGroups[index]);
		}
		LayoutNode.createSized(column, 1, 16);
		HitZone[] zones = new HitZone[itemCount + 2];
		for (int index = 0; index < zones.length - 2; index++) {
			zones[index] = HitZone.create(20, 302 - 24 * itemCount + 24 * index, 220, 24, 100 + index);
			zones[index].setAction(8, -1);
		}
		zones[itemCount + 1] = SoundManager.leftSoftKey;
		zones[itemCount] = SoundManager.rightSoftKey;
		EventDispatcher.register("PROFILE_MENU", zones);
		EventDispatcher.focus("PROFILE_MENU");
	}

	/**
	 * Volume layout: title rows from the record, up and down arrows around an empty spacer that
	 * paintVolumeBar fills, then the two-digit value text.
	 */
	private void buildVolumeMenu(LayoutNode parent) {
		LayoutNode panel;
		LayoutNode.createSprite(panel = LayoutNode.createStack(parent, 3), -2146697144);
		LayoutNode column = LayoutNode.createColumn(panel, true);
		int titleFrame = readInt();
		int titleText = SoundManager.resolveText(readInt());
		if (titleFrame != -1)
			createItem(column, 0, -2146697152, titleFrame, -2146697155, 0, titleText, null);
		int subtitleFlag = readInt();
		int subtitleText = SoundManager.resolveText(readInt());
		if (subtitleFlag != -1)
			createItem(column, 0, -2146697147, 0, -2146697146, 0, subtitleText, null);
		upArrow = LayoutNode.createSprite(column, -2146697148);
		upArrow.getContent().setFrame(0);
		// The spacer only reserves space; its position and height are read back when painting the
		// bar.
		volumeBar = LayoutNode.createSpacer(column);
		downArrow = LayoutNode.createSprite(column, -2146697148);
		downArrow.getContent().setFrame(1);
		LayoutNode valueRow;
		LayoutNode.createSpacer(valueRow = LayoutNode.createRow(column, false));
		int volume = SoundManager.getVolume();
		int textOffset;
		Platform.clearText(textOffset = Platform.getOffset(-2080047084));
		Platform.writeNumber(textOffset, volume, 2, true);
		valueText = LayoutNode.createText(valueRow, -2080047084, 0);
		valueText.setFont(5);
		LayoutNode.createText(valueRow, SoundManager.resolveText(-2080047083), 0).setFont(5);
		LayoutNode.createSpacer(valueRow);
		// Rows slide in from the right in every build; skipSlideIn is not read here.
		itemCount = readInt();
		for (int index = 0; index < itemCount; index++) {
			currentPos[index] = Platform.scaleX(100 + (itemCount - index) * 10) << 10;
			targetPos[index] = Platform.scaleX(12);
			speed[index] = 600000;
			itemWidgets[index] = createItem(column, currentPos[index] >> 10,
					-2146697147, 0, -2146697146, 0,
					SoundManager.resolveText(readInt()), itemGroups[index]);
		}
		LayoutNode.createSized(column, 1, 16);
		upZone.forceBounds(107, 53, 24, 15);
		downZone.forceBounds(107, 238, 24, 15);
		EventDispatcher.register("MENU_VOLUME", new HitZone[] { SoundManager.leftSoftKey,
				SoundManager.rightSoftKey, upZone, downZone });
		EventDispatcher.focus("MENU_VOLUME");
	}

	/**
	 * Popup box centred by spacers in overlayWidget, framed or plain, holding a message and, when
	 * the record lists items, two button texts whose fonts mark the selection.
	 */
	public final LayoutNode buildPopup(boolean framed) {
		overlayWidget = LayoutNode.createRect(0, 0, Platform.getWidth(), Platform.getHeight());
		LayoutNode column;
		LayoutNode.createSpacer(column = LayoutNode.createColumn(overlayWidget, true));
		LayoutNode row;
		LayoutNode.createSpacer(row = LayoutNode.createRow(column, false));
		LayoutNode box;
		if (framed) {
			box = LayoutNode.createFrame(row, -2146697139);
		} else {
			(box = LayoutNode.createStack(row, 0)).setMarginTop(5);
		}
		LayoutNode content = LayoutNode.createColumn(box, false);
		LayoutNode message;
		// State 12 sizes the box to the measured message width plus 28 and wraps the text, with a
		// larger top margin.
		if (state == 12) {
			int textId;
			int textOffset = Platform.getOffset(textId = SoundManager.resolveText(readInt()));
			int[] size = new int[2];
			Platform.setFont(5);
			Platform.measureText(textOffset, size);
			LayoutNode.createSized(content, size[0] + 28, 1);
			(message = LayoutNode.createText(content, textId, 512)).setMargins(30, 0, 10, 0);
		} else {
			(message = LayoutNode.createText(content, SoundManager.resolveText(readInt()), 0))
					.setMargins(14, 14, 0, 0);
		}
		message.setFont(5);
		// A positive count reads exactly two button text ids; applySelection swaps fonts 5 and 6
		// between them.
		itemCount = readInt();
		if (itemCount > 0) {
			LayoutNode buttons;
			LayoutNode.createSpacer(buttons = LayoutNode.createRow(content, false));
			itemWidgets[0] = LayoutNode.createText(buttons, SoundManager.resolveText(readInt()), 0);
			itemWidgets[0].setFont(5);
			itemWidgets[0].setMarginBottom(4);
			LayoutNode.createSpacer(buttons);
			itemWidgets[1] = LayoutNode.createText(buttons, SoundManager.resolveText(readInt()), 0);
			itemWidgets[1].setFont(6);
			itemWidgets[1].setMarginBottom(4);
			LayoutNode.createSpacer(buttons);
		}
		LayoutNode.createSpacer(row);
		LayoutNode.createSpacer(column);
		// The tap zones sit at y 155, or at y 220 for state 12's taller box.
		leftZone.setBounds(60, 155, 50, 25);
		rightZone.setBounds(130, 155, 50, 25);
		if (state == 12) {
			leftZone.setBounds(60, 220, 50, 25);
			rightZone.setBounds(130, 220, 50, 25);
		}
		EventDispatcher.register("MENU_POP", new HitZone[] { SoundManager.leftSoftKey,
				SoundManager.rightSoftKey, rightZone, leftZone });
		EventDispatcher.focus("MENU_POP");
		return box;
	}

	/**
	 * Records table: title rows, a framed table with a heading and three rows of stage name and
	 * stored record, then list rows whose selected entry rests at scaleX(0).
	 */
	private void buildRecordMenu(LayoutNode parent) {
		LayoutNode panel;
		LayoutNode.createSprite(panel = LayoutNode.createStack(parent, 3), -2146697144);
		LayoutNode column = LayoutNode.createColumn(panel, true);
		int titleFrame = readInt();
		int titleText = SoundManager.resolveText(readInt());
		if (titleFrame != -1)
			createItem(column, 0, -2146697152, titleFrame, -2146697155, 0, titleText, null);
		int subtitleFlag = readInt();
		int subtitleText = SoundManager.resolveText(readInt());
		if (subtitleFlag != -1)
			createItem(column, 0, -2146697147, 0, -2146697146, 0, subtitleText, null);
		LayoutNode.createSpacer(column);
		LayoutNode table;
		(table = LayoutNode.createColumn(LayoutNode.createFrame(column, -2146697139), true))
				.setMargins(0, 0, 14, 14);
		LayoutNode.createText(table, SoundManager.resolveText(readInt()), 16).setFont(5);
		LayoutNode tableRow;
		LayoutNode.createSpacer(tableRow = LayoutNode.createRow(table, false));
		LayoutNode stageColumn = LayoutNode.createColumn(tableRow, false);
		LayoutNode.createSpacer(tableRow);
		LayoutNode.createSpacer(tableRow);
		LayoutNode nameColumn = LayoutNode.createColumn(tableRow, false);
		LayoutNode.createSpacer(tableRow);
		// State 18 reads set true and the other states read set false for the table's values.
		boolean secondSet = state == 18;
		for (int index = 0; index < 3; index++) {
			LayoutNode stageText;
			(stageText = LayoutNode.createText(stageColumn,
					SoundManager.resolveText(-2013265903) + index, 0)).setAlignment(4);
			stageText.setFont(5);
			SaveSlots.selectSlot(index, secondSet);
			SaveSlots.loadRecordText(-2080047088 + index);
			LayoutNode nameText;
			(nameText = LayoutNode.createText(nameColumn, -2080047088 + index, 0)).setAlignment(4);
			nameText.setFont(5);
		}
		LayoutNode.createSpacer(column);
		itemCount = readInt();
		for (int index = 0; index < itemCount; index++) {
			if (index == selectedIndex)
				targetPos[index] = Platform.scaleX(0);
			else
				targetPos[index] = Platform.scaleX(12);
			if (skipSlideIn) {
				currentPos[index] = targetPos[index] << 10;
			} else {
				currentPos[index] = Platform.scaleX(100 + (itemCount - index) * 10) << 10;
				speed[index] = 600000;
			}
			itemWidgets[index] = createItem(column, currentPos[index] >> 10,
					-2146697147, 0, -2146697146, 0,
					SoundManager.resolveText(readInt()), itemGroups[index]);
		}
		skipSlideIn = false;
		LayoutNode.createSized(column, 1, 16);
		HitZone[] zones = new HitZone[itemCount + 2];
		for (int index = 0; index < zones.length - 2; index++) {
			// Unlike the other menus, zones stack upward from 302 by index: zone 0 is at y 278 and
			// zone 1 at y 254.
			zones[index] = HitZone.create(20, 302 - 24 * (index + 1), 220, 24, 100 + index);
			zones[index].setAction(10, -1);
		}
		zones[itemCount + 1] = SoundManager.leftSoftKey;
		zones[itemCount] = SoundManager.rightSoftKey;
		EventDispatcher.register("RECORD_MENU", zones);
		EventDispatcher.focus("RECORD_MENU");
	}

	/**
	 * Question with a left/right option selector under it; zones and group names depend on state 6
	 * or 7.
	 */
	private void buildAskMenu(LayoutNode parent) {
		LayoutNode panel = LayoutNode.createStack(parent, 3);
		// In state 6 the question id is used exactly as read; other states pass it through
		// resolveText.
		int questionText = state != 6 ? SoundManager.resolveText(readInt()) : readInt();
		LayoutNode.createSprite(panel, -2146697144);
		LayoutNode column;
		LayoutNode.createSpacer(column = LayoutNode.createColumn(panel, true));
		LayoutNode.createText(column, questionText, 272).setFont(5);
		LayoutNode.createSpacer(column);
		buildOptionSelector(column);
		LayoutNode.createSpacer(column);
		if (state == 6) {
			leftZone.forceBounds(70, 205, 22, 23);
			rightZone.forceBounds(147, 205, 22, 23);
			EventDispatcher.register("MENU_ASK_LANGUAGE", new HitZone[] {
					SoundManager.leftSoftKey, rightZone, leftZone });
			EventDispatcher.focus("MENU_ASK_LANGUAGE");
		} else if (state == 7) {
			leftZone.forceBounds(85, 205, 25, 23);
			rightZone.forceBounds(130, 205, 25, 23);
			EventDispatcher.register("MENU_ASK_SOUND", new HitZone[] {
					SoundManager.leftSoftKey, rightZone, leftZone });
			EventDispatcher.focus("MENU_ASK_SOUND");
		}
	}

	/**
	 * Generic list: optional background, title rows, then a heading text or, in states 19 and 13,
	 * the emblem sprite; only those two states register their zones.
	 */
	private void buildListMenu(LayoutNode parent) {
		LayoutNode panel = LayoutNode.createStack(parent, 3);
		if (state != 28 && state != 27)
			backgroundPicture = LayoutNode.createSprite(panel, -2146697144);
		LayoutNode column = LayoutNode.createColumn(panel, true);
		int titleFrame = readInt();
		int titleText = SoundManager.resolveText(readInt());
		if (titleFrame != -1)
			createItem(column, 0, -2146697152, titleFrame, -2146697155, 0, titleText, null);
		int subtitleFlag = readInt();
		int subtitleText = SoundManager.resolveText(readInt());
		if (subtitleFlag != -1)
			createItem(column, 0, -2146697147, 0, -2146697146, 0, subtitleText, null);
		LayoutNode.createSpacer(column);
		if (state != 19 && state != 13) {
			LayoutNode.createText(column, SoundManager.resolveText(readInt()), 16).setFont(5);
		} else {
			eventEmblem = LayoutNode.createSprite(column, -2146697145);
			if (state == 19)
				eventEmblem.getContent().setFrame(selectedIndex);
			// The heading id is read and dropped so the reader stays aligned with the record.
			readInt();
		}
		LayoutNode.createSpacer(column);
		itemCount = readInt();
		for (int index = 0; index < itemCount; index++) {
			currentPos[index] = Platform.scaleX(100 + (itemCount - index) * 10) << 10;
			targetPos[index] = Platform.scaleX(12);
			speed[index] = 600000;
			itemWidgets[index] = createItem(column, currentPos[index] >> 10,
					-2146697147, 0, -2146697146, 0,
					SoundManager.resolveText(readInt()), itemGroups[index]);
		}
		LayoutNode.createSized(column, 1, 16);
		HitZone[] zones = new HitZone[itemCount + 2];
		for (int index = 0; index < zones.length - 2; index++) {
			zones[index] = HitZone.create(20, 302 - 24 * itemCount + 24 * index, 220, 24, 100 + index);
			zones[index].setAction(8, -1);
		}
		zones[itemCount + 1] = SoundManager.leftSoftKey;
		zones[itemCount] = SoundManager.rightSoftKey;
		if (state == 19) {
			EventDispatcher.register("HELP_MENU", zones);
			EventDispatcher.focus("HELP_MENU");
		} else if (state == 13) {
			EventDispatcher.register("OPTIONS_MENU", zones);
			EventDispatcher.focus("OPTIONS_MENU");
		}
	}

	// left/right chooser showing one option text at a time
	private void buildOptionSelector(LayoutNode parent) {
		// Reads itemCount option ids, stores only enabled ones in order, and shows the entry at
		// selectedIndex between arrows when there is more than one option.
		LayoutNode row = LayoutNode.createRow(parent, false);
		itemCount = readInt();
		if (itemCount != 0) {
			int count = 0;
			for (int index = 0; index < itemCount; index++) {
				// A disabled option still consumes its int to keep the reader aligned, but the
				// stored list is compacted, so selectedIndex indexes enabled options only.
				if (isDisabled(index)) {
					readInt();
				} else {
					if (state != 6)
						optionTextIds[count] = SoundManager.resolveText(readInt());
					else
						optionTextIds[count] = readInt();
					count++;
				}
			}
			LayoutNode.createSpacer(row);
			if (itemCount > 1) {
				LayoutNode leftArrow;
				(leftArrow = LayoutNode.createSprite(row, -2146697148)).getContent().setFrame(2);
				leftArrow.validate();
			}
			// Needs selectedIndex below the number of enabled options stored.
			valueText = LayoutNode.createText(row, optionTextIds[selectedIndex], 16);
			valueText.setMargins(2, 4, 1, 1);
			valueText.setFont(5);
			if (itemCount > 1)
				LayoutNode.createSprite(row, -2146697148).getContent().setFrame(3);
			LayoutNode.createSpacer(row);
		}
	}

	/**
	 * Name entry layout: titles, prompt, a text field bound to the editable name text, a hint and
	 * an image, plus 27 keyboard zones and the two soft keys.
	 */
	private void buildEnterName(LayoutNode parent) {
		LayoutNode panel = LayoutNode.createStack(parent, 3);
		backgroundPicture = LayoutNode.createSprite(panel, eventBackgroundId(SaveSlots.selectedEvent));
		LayoutNode column = LayoutNode.createColumn(panel, true);
		if (SaveSlots.isChampionship())
			createItem(column, 0, -2146697152, 1, -2146697155, 0,
					SoundManager.resolveText(-2013265911), null);
		else
			createItem(column, 0, -2146697152, 0, -2146697155, 0,
					SoundManager.resolveText(-2013265912), null);
		createItem(column, 0, -2146697147, (SaveSlots.selectedEvent + 1) * 10,
				-2146697146, SaveSlots.selectedEvent + 1,
				SoundManager.resolveText(-2013265903) + SaveSlots.selectedEvent, null);
		LayoutNode.createSpacer(column);
		LayoutNode prompt;
		(prompt = LayoutNode.createText(column, SoundManager.resolveText(readInt()), 16)).setFont(5);
		// Pulls the prompt up by 40; the validate that follows applies the new margin.
		prompt.setMarginTop(prompt.marginTop - 40);
		rootWidget.validate();
		LayoutNode.createSpacer(column);
		nameField = LayoutNode.createTextField(column, 5, -2080047089, 9, 123);
		nameField.setCursorStyle(16777215, 300);
		LayoutNode.createText(column, SoundManager.resolveText(-2013265892), 16).setFont(5);
		LayoutNode.createSprite(column, -2146696988).setAlignment(17);
		LayoutNode.createSpacer(column);
		// 27 key zones in three rows of nine, 26x30 each from x 3, y 180: key 10 is row 1, column
		// 1 at (29, 210), id 710.
		HitZone[] zones = new HitZone[29];
		for (int index = 0; index < zones.length - 2; index++) {
			int keyRow = index / 9;
			zones[index] = HitZone.create(3 + index % 9 * 26, 180 + keyRow * 30, 26, 30, 700 + index);
			zones[index].setAction(13, -1);
		}
		zones[27] = SoundManager.leftSoftKey;
		zones[28] = SoundManager.rightSoftKey;
		EventDispatcher.register("MENU_ENTER_NAME", zones);
		EventDispatcher.focus("MENU_ENTER_NAME");
	}

	/**
	 * Country grid: four visible of eight columns between arrow sprites, with the name of the
	 * selected country below and sixteen tap zones plus the soft keys and both arrows.
	 */
	private void buildCountryMenu(LayoutNode parent) {
		LayoutNode panel = LayoutNode.createStack(parent, 3);
		backgroundPicture = LayoutNode.createSprite(panel, eventBackgroundId(SaveSlots.selectedEvent));
		LayoutNode column = LayoutNode.createColumn(panel, true);
		if (SaveSlots.isChampionship())
			createItem(column, 0, -2146697152, 1, -2146697155, 0,
					SoundManager.resolveText(-2013265911), null);
		else
			createItem(column, 0, -2146697152, 0, -2146697155, 0,
					SoundManager.resolveText(-2013265912), null);
		createItem(column, 0, -2146697147, (SaveSlots.selectedEvent + 1) * 10,
				-2146697146, SaveSlots.selectedEvent + 1,
				SoundManager.resolveText(-2013265903) + SaveSlots.selectedEvent, null);
		LayoutNode.createSpacer(column);
		LayoutNode.createText(column, SoundManager.resolveText(readInt()), 16).setFont(5);
		LayoutNode.createSpacer(column);
		LayoutNode gridRow;
		LayoutNode.createSpacer(gridRow = LayoutNode.createRow(column, false));
		LayoutNode.createSprite(gridRow, -2146697148).getContent().setFrame(2);
		LayoutNode.createSpacer(gridRow);
		LayoutNode grid = LayoutNode.createColumn(gridRow, false);
		// Country n lies at row n / 8 and column n % 8; country 14 gives row 1, column 6.
		row = SaveSlots.getCountry() / 8;
		col = SaveSlots.getCountry() % 8;
		scrollBase = 0;
		// only four of the eight columns are visible at once
		if (col >= 4) {
			scrollBase = col + 1 - 4;
			col = 3;
		}
		// scrollBase here is at most 4 and gridX at most 3, so the frame column never passes 7 and
		// needs no wrap; country 14 gives scrollBase 3 and col 3.
		for (int gridY = 0; gridY < 4; gridY++) {
			LayoutNode flagRow = LayoutNode.createRow(grid, false);
			for (int gridX = 0; gridX < 4; gridX++) {
				LayoutNode flag;
				(flag = LayoutNode.createSprite(flagRow, -2146697133)).getContent()
						.setFrame(gridY * 8 + gridX + scrollBase);
				flag.setMargins(3, 3, 3, 3);
				itemWidgets[gridY * 4 + gridX] = flag;
			}
		}
		LayoutNode.createSpacer(gridRow);
		LayoutNode.createSprite(gridRow, -2146697148).getContent().setFrame(3);
		LayoutNode.createSpacer(gridRow);
		LayoutNode.createSpacer(column);
		valueText = LayoutNode.createText(LayoutNode.createRow(column, false),
				SoundManager.resolveText(-2013265890) + row * 8 + scrollBase + col, 0);
		valueText.setFont(5);
		LayoutNode.createSpacer(column);
		LayoutNode.createSpacer(column);
		// 16 cell zones 41x32 from (37, 111), ids 400-415, then both soft keys and both arrow
		// zones.
		HitZone[] zones = new HitZone[20];
		for (int index = 0; index < 16; index++) {
			int zoneRow = index / 4;
			zones[index] = HitZone.create(37 + 41 * (index % 4), 111 + 32 * zoneRow, 41, 32, 400 + index);
			zones[index].setAction(9, -1);
		}
		zones[16] = SoundManager.rightSoftKey;
		zones[17] = SoundManager.leftSoftKey;
		zones[18] = leftZone;
		zones[19] = rightZone;
		leftZone.forceBounds(10, 165, 18, 20);
		rightZone.forceBounds(212, 165, 18, 20);
		EventDispatcher.register("MAIN_COUNTRY", zones);
		EventDispatcher.focus("MAIN_COUNTRY");
	}

	/**
	 * Scrolling text page: optional heading, up arrow, scroll pane holding the body, down arrow;
	 * states 27 and 28 frame the pane and draw no background.
	 */
	private void buildTextMenu(LayoutNode parent) {
		LayoutNode panel = LayoutNode.createStack(parent, 3);
		if (state != 28 && state != 27)
			backgroundPicture = LayoutNode.createSprite(panel, -2146697144);
		LayoutNode column = LayoutNode.createColumn(panel, true);
		int titleFrame = readInt();
		int titleText = SoundManager.resolveText(readInt());
		if (titleFrame != -1)
			createItem(column, 0, -2146697152, titleFrame, -2146697155, 0, titleText, null);
		int subtitleFlag = readInt();
		int subtitleText = SoundManager.resolveText(readInt());
		if (subtitleFlag != -1)
			createItem(column, 0, -2146697147, 0, -2146697146, 0, subtitleText, null);
		// States 27, 28 and 20 skip the heading but still read its id to keep the record aligned.
		if (state != 28 && state != 27 && state != 20) {
			LayoutNode heading;
			(heading = LayoutNode.createText(column, SoundManager.resolveText(readInt()), 16)).setFont(5);
			heading.setMargins(0, 0, Platform.scaleY(1), Platform.scaleY(1));
		} else {
			readInt();
		}
		upArrow = LayoutNode.createSprite(LayoutNode.createRow(column, false), -2146697148);
		upArrow.getContent().setFrame(0);
		upArrow.setVisible(false);
		LayoutNode viewport;
		(viewport = LayoutNode.createSpacer(column)).setMargins(Platform.scaleX(1), Platform.scaleX(1), 0, 0);
		LayoutNode scrollParent;
		if (state != 28 && state != 27)
			scrollParent = viewport;
		else
			scrollParent = LayoutNode.createFrame(viewport, -2146697139);
		scrollPane = LayoutNode.createScrollPane(scrollParent, true);
		scrollPane.setExpand(true);
		int margin = Platform.scaleY(5);
		scrollPane.setMargins(Platform.scaleX(5), Platform.scaleX(5), margin, margin);
		int bodyText = SoundManager.resolveText(readInt());
		boolean centered = readInt() != 0;
		LayoutNode body;
		if (centered) {
			body = LayoutNode.createText(scrollPane, bodyText, 272);
			body.setAlignment(17);
		} else {
			body = LayoutNode.createText(scrollPane, bodyText, 256);
			body.setAlignment(20);
		}
		body.setFont(5);
		downArrow = LayoutNode.createSprite(LayoutNode.createRow(column, false), -2146697148);
		downArrow.getContent().setFrame(1);
		downArrow.setVisible(true);
		rootWidget.validate();
		// Measured after validate; viewHeight excludes the top and bottom margins and is taken
		// before the bottom margin is trimmed.
		contentHeight = body.getOuterHeight();
		viewHeight = scrollPane.getOuterHeight() - 2 * margin;
		lineHeight = Platform.getLineHeight(5);
		// shrink the viewport so that it shows whole lines only
		if (Platform.remainder(scrollPane.getOuterHeight(), lineHeight) != 0) {
			int innerHeight = scrollPane.getOuterHeight() - 2 * margin;
			int fittedHeight = innerHeight / lineHeight * lineHeight;
			scrollPane.setMarginBottom(margin + (innerHeight - fittedHeight));
			rootWidget.validate();
		}
		// Text that fits needs no scrolling, so both arrows are hidden; scrollText then ignores
		// input because contentHeight does not exceed viewHeight.
		if (contentHeight <= viewHeight) {
			upArrow.setVisible(false);
			downArrow.setVisible(false);
		}
		// The up zone sits higher in state 27.
		if (state == 27)
			upZone.forceBounds(107, 23, 24, 15);
		else
			upZone.forceBounds(107, 53, 24, 15);
		downZone.forceBounds(107, 304, 24, 15);
		EventDispatcher.register("MENU_TEXT", new HitZone[] { SoundManager.rightSoftKey,
				upZone, downZone });
		EventDispatcher.focus("MENU_TEXT");
	}

	/**
	 * Event backgrounds are consecutive resource ids, one per event index.
	 */
	private static int eventBackgroundId(int index) {
		return -2146697143 + index;
	}

	/**
	 * Pushes the selection to the screen: selector text, popup button fonts, or row targets. It
	 * returns early on screens with neither rows nor selector.
	 */
	private void applySelection(int index) {
		if (itemWidgets[0] == null && optionTextIds[0] == -1)
			return;
		if (optionTextIds[0] != -1) {
			valueText.setTextId(optionTextIds[selectedIndex]);
			rootWidget.validate();
		}
		// In a popup the selected button gets font 5 and the other font 6.
		if (menuType == 9) {
			if (itemWidgets[0] != null) {
				if (index == 0) {
					itemWidgets[0].setFont(5);
					itemWidgets[1].setFont(6);
					return;
				}
				itemWidgets[0].setFont(6);
				itemWidgets[1].setFont(5);
			}
		} else if (targetPos[0] != -1) {
			for (int i = 0; i < itemCount; i++) {
				if (i == index)
					targetPos[i] = Platform.scaleX(0);
				else
					targetPos[i] = Platform.scaleX(12);
			}
		}
	}

	// slides every row towards its target position (10-bit fixed point)
	private void animateItems() {
		// Each moving row accelerates by frameDelta * 400 and moves frameDelta * speed >> 10
		// fixed-point units: speed 600000 at delta 50 becomes 620000 and moves 30273 units, about
		// 29 pixels. Rows already at their target are skipped.
		boolean settled = true;
		if (targetPos[0] == -1)
			return;
		for (int index = 0; index < itemCount; index++) {
			if (targetPos[index] != currentPos[index] >> 10) {
				speed[index] += Platform.getFrameDelta() * 400;
				int delta = Platform.getFrameDelta() * speed[index] >> 10;
				int direction = 1;
				if (targetPos[index] < currentPos[index] >> 10)
					direction = -1;
				int next = currentPos[index] + direction * delta;
				// On reaching or passing the target the row snaps to it and its speed drops to 0;
				// a row still short of the target keeps settled false.
				if (currentPos[index] >> 10 < targetPos[index] && next >> 10 >= targetPos[index]
						|| currentPos[index] >> 10 > targetPos[index] && next >> 10 <= targetPos[index]) {
					next = targetPos[index] << 10;
					speed[index] = 0;
				} else {
					settled = false;
				}
				currentPos[index] = next;
				itemWidgets[index].setMarginLeft(currentPos[index] >> 10);
				fullWidget.validate();
			}
		}
		// animDone latches: a tick with rows still moving cannot clear it once set.
		if (!animDone)
			animDone = settled;
	}

	/**
	 * Icon frames: the selected row cycles base * 10 plus 0-9, advancing at most every 50 ms via
	 * timer 6 (base 2 gives frames 20-29), disabled rows show frame 50 and the others base * 10.
	 */
	private void updateRows(int base, int selected) {
		if (itemGroups == null)
			return;
		for (int index = 0; index < itemCount; index++) {
			if (index == selected) {
				if (SoundManager.isTimerDone(6)) {
					SoundManager.startTimer(6, 50L);
					iconAnimFrame = (iconAnimFrame + 1) % 10;
				}
				itemGroups[index][0].getContent().setFrame(base * 10 + iconAnimFrame);
			} else if (isDisabled(index)) {
				itemGroups[index][0].getContent().setFrame(50);
			} else {
				itemGroups[index][0].getContent().setFrame(base * 10);
			}
		}
	}

	/**
	 * Swaps icon and bar sprites between highlighted and normal ids while keeping each icon's
	 * current frame; disabled rows keep their greyed sprites.
	 */
	private void highlightItem(int selected) {
		for (int index = 0; index < itemCount; index++) {
			int frame = itemGroups[index][0].getContent().frame;
			if (index == selected) {
				itemGroups[index][0].setContent(-2146697151);
				itemGroups[index][0].getContent().setFrame(frame);
				itemGroups[index][1].setContent(-2146697154);
			} else {
				if (isDisabled(index))
					continue;
				itemGroups[index][0].setContent(-2146697152);
				itemGroups[index][0].getContent().setFrame(frame);
				itemGroups[index][1].setContent(-2146697155);
			}
		}
		forceRedraw = false;
	}

	/**
	 * Sends every row to scaleX(100) with a fresh speed; animDone stays false until animateItems
	 * sees all rows arrive.
	 */
	private void startSlideOut() {
		animDone = false;
		for (int index = 0; index < itemCount; index++) {
			targetPos[index] = Platform.scaleX(100);
			speed[index] = 600000;
		}
	}

	@Override
	public final void render(Graphics graphics) {
		// Nothing is drawn in state 28, and state 27 skips the background fill. The paint order is
		// background, screen, sliding rows, extras, overlay, then soft keys and the dispatcher
		// layer.
		if (state != 28) {
			if (state != 27) {
				graphics.setColor(backgroundColor);
				graphics.fillRect(0, 0,
						Platform.getWidth(),
						Platform.getHeight());
			}
			if (rootWidget != null)
				rootWidget.paint(graphics);
			if (fullWidget != null)
				fullWidget.paint(graphics);
			if (state == 14)
				paintVolumeBar(graphics);
			// Two nested outlines, 2 and 3 pixels outside the selected flag, mark the grid cursor.
			if (state == 26) {
				AnimatedSprite sprite = itemWidgets[row * 4 + col]
						.getContent();
				graphics.setColor(657930);
				graphics.drawRect(-2 + sprite
						.getAbsoluteX(), -2 + sprite
						.getAbsoluteY(), 3 + sprite.getWidth(),
						3 + sprite.getHeight());
				graphics.drawRect(-3 + sprite
						.getAbsoluteX(), -3 + sprite
						.getAbsoluteY(), 5 + sprite.getWidth(),
						5 + sprite.getHeight());
			}
			if (overlayWidget != null)
				overlayWidget.paint(graphics);
			if (state == 5)
				paintProgress(graphics);
			// Soft-key labels are not drawn in the init, splash, loading and event states.
			if (SoundManager.softKeyLayer != null && state != 1
					&& state != 28 && state != 27
					&& state != 0 && state != 2
					&& state != 3 && state != 4
					&& state != 5)
				SoundManager.softKeyLayer.paint(graphics);
			EventDispatcher.render(graphics);
		}
	}

	/**
	 * Draws a centred bar filled by elapsedTicks / totalTicks and writes the percentage as three
	 * ASCII digits into the loading text five bytes before its resolved offset.
	 */
	private void paintProgress(Graphics graphics) {
		int width = Platform.scaleX(90);
		int top = Platform.scaleY(80);
		graphics.setColor(16777215);
		graphics.fillRect(Platform.getWidth() / 2 - width / 2, top, width, 8);
		graphics.setColor(16712708);
		graphics.fillRect(Platform.getWidth() / 2 - width / 2, top,
				elapsedTicks * width / totalTicks, 8);
		graphics.setColor(263172);
		graphics.drawRect(Platform.getWidth() / 2 - width / 2, top, width, 8);
		Platform.setFont(6);
		int digitsOffset = Platform.getOffset(SoundManager
				.resolveText(-2013265918)) - 5;
		int percent = elapsedTicks * 100 / totalTicks;
		byte hundreds;
		// A leading zero for the hundreds digit becomes a space: 7 percent is written as " 07".
		if ((hundreds = (byte) (percent / 100 % 10 + 48)) == 48)
			hundreds = 32;
		Platform.writeByte(digitsOffset, hundreds);
		Platform.writeByte(digitsOffset + 1,
				percent / 10 % 10 + 48);
		Platform.writeByte(digitsOffset + 2,
				percent % 10 + 48);
		int textOffset;
		int textWidth = Platform.getTextWidth(
				textOffset = Platform.getOffset(SoundManager
						.resolveText(-2013265919)), true);
		Platform.drawText(graphics, textOffset, Platform.getWidth() / 2 - textWidth / 2,
				top - Platform.getFontHeight(), 0, Platform.textStyle, textWidth);
	}

	/**
	 * Vertical gauge inside the volumeBar spacer, filled from the bottom: height 50 at volume 5
	 * fills 25 pixels starting at top + 25.
	 */
	public final void paintVolumeBar(Graphics graphics) {
		int top = volumeBar.posY + 1;
		int height = volumeBar.getOuterHeight() - 2 - 3;
		int left = Platform.getWidth() / 2 - 4 - 1;
		int filled = height * SoundManager.getVolume() / 10;
		int fillTop = top + height - filled;
		graphics.setColor(16448250);
		graphics.drawRect(left, top - 1, 7, height + 1);
		graphics.setColor(657930);
		graphics.fillRect(left + 1, top, 6, height);
		graphics.setColor(16712708);
		graphics.fillRect(left + 1, fillTop, 6, filled);
	}

	/**
	 * Opens the settings store once; later calls return at once. A missing store is created, a
	 * store whose record 0 is not 7 is deleted and recreated, otherwise the volume is read. Every
	 * path returns true, so canAdvance never waits here.
	 */
	private static boolean loadSave() {
		if (saveStore != null)
			return true;
		saveStore = RecordStoreFile.create("menu.sav", false);
		if (!saveStore.isOpen())
			GameMenu.createSave();
		else if (saveStore.readInt(0) != 7) {
			saveStore.close();
			RecordStoreFile.deleteStore("menu.sav");
			GameMenu.createSave();
		} else {
			// With sound on, a stored 0 becomes 5; with sound off the volume is forced to 0.
			int volume = saveStore.readInt(1);
			if (SoundManager.soundOn) {
				if (volume == 0)
					volume = 5;
			} else
				volume = 0;
			SoundManager.setVolume(volume);
			saveStore.readInt(2);
			saveStore.close();
		}
		// saveStore is null here only when createSave could not create or fill the store.
		if (saveStore == null)
			saveFailed = true;
		return true;
	}

	/**
	 * Writes three records: 7 in record 0, the starting volume (5 with sound on, else 0) in record
	 * 1 and 0 in record 2. A store reporting full is deleted and the field set to null, which
	 * loadSave turns into saveFailed.
	 */
	private static void createSave() {
		saveStore = RecordStoreFile.create("menu.sav", true);
		if (saveStore.isOpen()) {
			saveStore.ensureRecord(0);
			saveStore.writeInt(0, 7);
			saveStore.ensureRecord(1);
			int volume = 0;
			if (SoundManager.soundOn)
				volume = 5;
			SoundManager.setVolume(volume);
			saveStore.writeInt(1, volume);
			saveStore.ensureRecord(2);
			saveStore.writeInt(2, 0);
			if (!saveStore.full)
				saveStore.close();
			else {
				saveStore.close();
				saveStore = null;
				RecordStoreFile.deleteStore("menu.sav");
			}
		} else
			saveStore = null;
	}

	/**
	 * Reopens the store by name and overwrites record 1; relies on loadSave having left saveStore
	 * non-null.
	 */
	private static void saveVolume(int volume) {
		saveStore.open("menu.sav");
		if (saveStore.isOpen()) {
			saveStore.writeInt(1, volume);
			saveStore.close();
		}
	}

	/**
	 * Both link states open their URL and then go to state 22, which exits.
	 */
	private void runUpsell() {
		Platform.openUrl(upsellUrl);
		nextState = 22;
	}

	private void runOpenFullVersion() {
		Platform.openUrl(demoUrl);
		nextState = 22;
	}

	/**
	 * Demo splash before play; select and back follow the record's state table.
	 */
	private void runDemoPre() {
		if (stateChanged)
			buildMenu(-2079981461);
		if (selectHeld)
			nextState = nextStateFromTable();
		else if (backHeld)
			nextState = backStateFromTable();
	}

	/**
	 * Demo splash after an event, reached from runEventEnded in demo mode.
	 */
	private void runDemoPost() {
		if (stateChanged) {
			buildMenu(-2079981449);
		}
		if (selectHeld)
			nextState = nextStateFromTable();
		else if (backHeld)
			nextState = backStateFromTable();
	}
}
