/*
 * Runs the game as a singleton canvas whose run method loops one frame at a time, taking turns
 * with paint through the canvas monitor. Key callbacks turn each event into a button bit, with bit
 * 31 set for a press, and put it in a fixed-size queue. Each frame the loop drains that queue into
 * heldKeys, pressedKeys, the d-pad fields and the current scene's onKey. It also applies pending
 * resize, scene and exit requests, measures frameDelta, updates the scene and repaints. It then
 * waits until paint draws the scene, through a back buffer when needed, and calls notify.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameCanvas extends Canvas implements Runnable
{
    private static GameCanvas s_instance;
    
    /**
     * Covers bits 0–16 and 21–24, which include every value keyToButton returns. So only a scene's
     * filterKey or a changed mask can keep a button from reaching onKey.
     */
    public int actionMask = 31588351; // 0x01E1FFFF
    /**
     * heldKeys holds the buttons now down. pressedKeys collects buttons pressed since the last
     * paint, which clears it.
     */
    public static int heldKeys;
    public static int pressedKeys;
    /**
     * Each is -1, 0 or 1, set by processInput from the four direction bits.
     */
    private static int dpadHorizontal;
    private static int dpadVertical;
    private static int queueCapacity = 30;
    /**
     * Each entry is a button bit, with bit 31 set for a press; events beyond queueCapacity are
     * dropped.
     */
    private static int[] eventQueue;
    private static int queueCount;
    private Graphics backBufferGraphics;
    private Image backBuffer;
    /**
     * Read by loadConfig. Any value but 1 switches to full screen at construction; 1 defers the
     * switch to the first paint.
     */
    private static int fullScreenFlag;
    public static int screenWidth;
    public static int screenHeight;
    private static int keySoftLeft;
    private static int keySoftRight;
    public static int keyGameC;
    public static int keyGameD;
    public static int keyFire;
    public static int keyUp;
    public static int keyDown;
    public static int keyLeft;
    public static int keyRight;
    private static GameScene pendingScene;
    private static GameScene currentScene;
    /**
     * Bits: 1 means hidden, 4 means a throwable was caught, 8 means exit was requested.
     */
    private static int stateFlags;
    /**
     * Bits: 1 means a full-screen check is pending, 4 means the size must be re-read, 8 means the
     * back buffer must be rebuilt.
     */
    private static int requestFlags;
    public static int frameDelta;
    public static long lastFrameTime;
    public static int frameCount;
    
    public static GameCanvas getInstance()
    {
        // The constructor stores itself in s_instance, so the result of new is not needed.
        if(s_instance == null)
        {
            new GameCanvas();
        }
        return s_instance;
    }
    
    private GameCanvas()
    {
        s_instance = this;
        initialize();
    }
    
    private void initialize()
    {
        // Bit 1 asks the first paint to check fullScreenFlag.
        requestFlags |= 1;
        Platform.initialize();
        loadConfig();
        if(fullScreenFlag != 1)
        {
            setFullScreenMode(true);
            // Bit 4 makes the loop read the new size, which then requests a back buffer.
            requestFlags |= 4;
        }
        stateFlags = 0;
        allocateQueue();
        lastFrameTime = System.currentTimeMillis();
    }
    
    public final void showNotify()
    {
        // Queued events and key state are dropped, so keys that changed while hidden cannot stay
        // held.
        resetInput();
        try
        {
            // onShow runs only on a change from hidden to shown, so repeated showNotify calls do
            // nothing more.
            if((stateFlags & 1) != 0)
            {
                stateFlags &= ~1;
                if(currentScene != null)
                {
                    currentScene.onShow();
                }
            }
        }
        catch(final Throwable ex)
        {
            ex.printStackTrace();
            stateFlags |= 4;
        }
    }
    
    public final void hideNotify()
    {
        try
        {
            if((stateFlags & 1) == 0)
            {
                stateFlags |= 1;
                if(currentScene != null)
                {
                    currentScene.onHide();
                }
            }
        }
        catch(final Throwable ex)
        {
            ex.printStackTrace();
            stateFlags |= 4;
        }
    }
    
    private static void allocateQueue()
    {
        GameCanvas.eventQueue = new int[GameCanvas.queueCapacity];
    }
    
    // the letter keys and space stand for the digits of a phone's keypad
    private static int letterToDigit(final int keyCode)
    {
        // Any code not listed is returned unchanged.
        if(keyCode == 101 || keyCode == 114) return KEY_NUM1;
        if(keyCode == 116 || keyCode == 121 || keyCode == 122) return KEY_NUM2;
        if(keyCode == 117 || keyCode == 105) return KEY_NUM3;
        if(keyCode == 100 || keyCode == 102) return KEY_NUM4;
        if(keyCode == 103 || keyCode == 104) return KEY_NUM5;
        if(keyCode == 106 || keyCode == 107) return KEY_NUM6;
        if(keyCode == 120 || keyCode == 99) return KEY_NUM7;
        if(keyCode == 118 || keyCode == 98) return KEY_NUM8;
        if(keyCode == 110 || keyCode == 109) return KEY_NUM9;
        if(keyCode == 32) return KEY_NUM0;
        return keyCode;
    }
    
    public final void keyPressed(int keyCode)
    {
        keyCode = letterToDigit(keyCode);
        try
        {
            int gameAction;
            try
            {
                // getGameAction throws for codes that are not valid game keys; those codes are
                // then mapped as having no game action.
                gameAction = getGameAction(keyCode);
            }
            catch (IllegalArgumentException ex)
            {
                gameAction = 0;
            }
            final int button = keyToButton(gameAction, keyCode);
            synchronized(eventQueue)
            {
                // Once 30 events are waiting, further ones are lost until the loop drains the
                // queue.
                if(queueCount < queueCapacity)
                {
                    // An unmapped key still queues as 0x80000000 and is skipped when read.
                    eventQueue[queueCount++] = (0x80000000 | button);
                }
            }
        }
        catch (final Throwable ex2)
        {
            ex2.printStackTrace();
            stateFlags |= 4;
        }
    }
    
    public final void keyReleased(int keyCode)
    {
        keyCode = letterToDigit(keyCode);
        // Only releases remap -3, to the star key, after the letter translation.
        if(keyCode == -3)
        {
            keyCode = KEY_STAR;
        }
        try
        {
            int gameAction;
            try
            {
                gameAction = getGameAction(keyCode);
            }
            catch (IllegalArgumentException ex)
            {
                gameAction = 0;
            }
            final int button = keyToButton(gameAction, keyCode);
            synchronized(eventQueue)
            {
                if(queueCount < queueCapacity)
                {
                    eventQueue[queueCount++] = button;
                }
            }
        }
        catch (final Throwable ex2)
        {
            ex2.printStackTrace();
            stateFlags |= 4;
        }
    }
    
    public final void pointerDragged(final int x, final int y)
    {
    }
    
    public final void pointerPressed(final int x, final int y)
    {
        // The LayoutNode timeout is set to 100 before the press point is recorded.
        if (LayoutNode.multiTapTimeout != 100) {
            LayoutNode.multiTapTimeout = 100;
        }
    	EventDispatcher.setPress(x, y);

    }
    
    public final void pointerReleased(final int x, final int y)
    {
    	EventDispatcher.setRelease(x, y);
    }
    
    private static int filterKey(int button)
    {
        if(currentScene != null)
        {
            // The scene may replace the button bits before they update key state.
            button = currentScene.filterKey(button);
        }
        return button;
    }
    
    public static void resetInput()
    {
        queueCount = 0;
        pressedKeys = 0;
        heldKeys = 0;
        dpadHorizontal = 0;
        dpadVertical = 0;
    }
    
    private void processInput()
    {
        for (int i = 0; i < queueCount; ++i) {
            int button;
            // Masking off bit 31 gives the button; a zero button is ignored.
            if ((button = (eventQueue[i] & Integer.MAX_VALUE)) != 0) {
                final boolean pressed = (eventQueue[i] & Integer.MIN_VALUE) != 0x0;
                button = filterKey(button);
                int held;
                if (pressed) {
                    // pressedKeys only gains bits here. Paint clears it, so a press is seen by one
                    // update.
                    GameCanvas.pressedKeys |= button;
                    held = (GameCanvas.heldKeys | button);
                }
                else {
                    held = (GameCanvas.heldKeys & ~button);
                }
                GameCanvas.heldKeys = held;
                // Direction buttons set the d-pad fields and never reach onKey. A continue below
                // skips the rest of this event, so only a break reaches the dpadHorizontal store.
                if ((button & 0xF) != 0x0) {
                    int horizontal = 0;
                    Label_0643: {
                        // Pressing up or down sets the vertical axis at once. Left or right sets
                        // horizontal to -1 or 1, so the direction pressed last wins.
                        if (pressed) {
                            switch (button & 0xF) {
                                default: {
                                    continue;
                                }
                                case 1: {
                                    GameCanvas.dpadVertical = -1;
                                    continue;
                                }
                                case 2: {
                                    GameCanvas.dpadVertical = 1;
                                    continue;
                                }
                                case 4: {
                                    horizontal = -1;
                                    break;
                                }
                                case 8: {
                                    horizontal = 1;
                                    break;
                                }
                            }
                        }
                        else {
                            // A release zeroes an axis only if the opposite direction is not still
                            // held. With left and right both down, releasing either keeps the
                            // current value until the other is released too.
                            switch (button & 0xF) {
                                default: {
                                    continue;
                                }
                                case 1: {
                                    if ((held & 0x2) == 0x0) {
                                        GameCanvas.dpadVertical = 0;
                                        continue;
                                    }
                                    continue;
                                }
                                case 2: {
                                    if ((held & 0x1) == 0x0) {
                                        GameCanvas.dpadVertical = 0;
                                        continue;
                                    }
                                    continue;
                                }
                                case 4: {
                                    if ((held & 0x8) != 0x0) {
                                        continue;
                                    }
                                    break;
                                }
                                case 8: {
                                    if ((held & 0x4) != 0x0) {
                                        continue;
                                    }
                                    break;
                                }
                            }
                        }
                        break Label_0643;
                    }
                    GameCanvas.dpadHorizontal = horizontal;
                }
                else if ((button & this.actionMask) != 0x0) {
                    // Other buttons reach the scene only if they pass actionMask.
                    currentScene.onKey(button, pressed);
                }
            }
        }
        // Every queued event, handled or not, is consumed.
        queueCount = 0;
    }

    
    
    private static int keyToButton(final int gameAction, final int keyCode)
    {
        // Digits map to bits 4–13: KEY_NUM5 (53) gives 1 << (53 - 48 + 4) = 512. Configured codes
        // are checked before game actions, so a configured key wins over its game action.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << keyCode - KEY_NUM0 + 4;
        }
        if (keyCode == KEY_STAR) {
            return 16384;
        }
        if (keyCode == KEY_POUND) {
            return 32768;
        }
        if (keyCode == GameCanvas.keyFire) {
            return 65536;
        }
        if (keyCode == GameCanvas.keyUp) {
            return 1;
        }
        if (keyCode == GameCanvas.keyDown) {
            return 2;
        }
        if (keyCode == GameCanvas.keyLeft) {
            return 4;
        }
        if (keyCode == GameCanvas.keyRight) {
            return 8;
        }
        // The FIRE game action is not handled here, so fire comes only from keyFire. Soft and
        // extra keys are tried only when no direction matches.
        switch (gameAction) {
            case UP: {
                return 1;
            }
            case DOWN: {
                return 2;
            }
            case LEFT: {
                return 4;
            }
            case RIGHT: {
                return 8;
            }
            default: {
                if (keyCode == GameCanvas.keySoftLeft) {
                    return 2097152;
                }
                if (keyCode == GameCanvas.keySoftRight) {
                    return 4194304;
                }
                if (keyCode == GameCanvas.keyGameC) {
                    return 8388608;
                }
                if (keyCode == GameCanvas.keyGameD) {
                    return 16777216;
                }
                return 0;
            }
        }
    }
    
    /**
     * Takes effect at the start of the next frame, not immediately.
     */
    public static void setScene(final GameScene gameScene) {
        GameCanvas.pendingScene = gameScene;
    }
    
    public static void requestExit() {
        // Checked after the next scene update, which then destroys the MIDlet.
        GameCanvas.stateFlags |= 8;
    }
    
    @Override
    public final void run() {
        // Holding the canvas monitor lets the wait in gameLoop release it, so the synchronized
        // paint can run and notify.
        synchronized (this) {
            gameLoop();
        }
    }
    
    private void gameLoop()
    {
        while (true) {
            try {
                try {
                    // one frame at most every 20 ms: the host paints at once, and the frame delta would outrun the clock
                    Thread.sleep(20L);
                	// A size change is read here on the loop's side. Bit 8 then has paint rebuild
                	// the back buffer at the new size.
                	if (GameCanvas.requestFlags != 0 && (GameCanvas.requestFlags & 0x4) != 0x0) {
                        this.updateScreenSize();
                        GameCanvas.requestFlags = (GameCanvas.requestFlags & 0xFFFFFFFB) | 0x8;
                	}
                    // Dropping the old scene and calling System.gc before the switch lets the old
                    // scene be reclaimed before the new one runs. Neither onHide nor onShow is
                    // called.
                    if (GameCanvas.currentScene != GameCanvas.pendingScene) {
                        if (GameCanvas.currentScene != null) {
                            GameCanvas.currentScene = null;
                        }
                        System.gc();
                        GameCanvas.currentScene = GameCanvas.pendingScene;
                    }
                    final long previousFrameTime = GameCanvas.lastFrameTime;
                    GameCanvas.lastFrameTime = System.currentTimeMillis();
                    // If the clock has not advanced, time is pushed 5 ms ahead. For example,
                    // previous 1000 and now 1000 give lastFrameTime 1005 and frameDelta 5.
                    if (GameCanvas.lastFrameTime <= previousFrameTime) {
                        GameCanvas.lastFrameTime = previousFrameTime + 5L;
                    }
                    GameCanvas.frameDelta = (int)(GameCanvas.lastFrameTime - previousFrameTime);
                    ++GameCanvas.frameCount;
                    synchronized (GameCanvas.eventQueue) { // no key is queued while the queue is read and emptied
                        processInput();
                    }
                    GameCanvas.currentScene.update();
                    if ((GameCanvas.stateFlags & 0x8) != 0x0) {
                        try {
                            BaseMidlet.instance.destroyApp(true);
                        }
                        catch (MIDletStateChangeException ex) {
                        }
                        catch (Throwable t) {
                        }
                        // the MIDlet is destroyed whether destroyApp succeeded or not
                        BaseMidlet.instance.notifyDestroyed();
                        break;
                    }
                    // repaint only schedules paint; the wait in finally blocks until paint calls
                    // notify.
                    this.repaint();
                }
                catch (Throwable t2) {
                    t2.printStackTrace();
                    GameCanvas.stateFlags |= 0x4;
                    this.repaint(); // its paint wakes the wait below
                }
            }
            finally {
                try {
					// Runs after every frame, including a failed one; an interrupt just starts the
					// next frame.
					wait();
				} catch (InterruptedException e) {

				}
            }
        }
    }
    
    public final synchronized void paint(Graphics graphics) {
        Graphics screenGraphics = null;
        try {
            // Bit 8 builds an off-screen image only when the canvas is not double-buffered. Bit 1
            // then sets full screen once when fullScreenFlag is 1, passing bit 4 to the loop.
            if (GameCanvas.requestFlags != 0) {
                if ((GameCanvas.requestFlags & 0x8) != 0x0) {
                    if (!this.isDoubleBuffered()) {
                        this.backBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
                        this.backBufferGraphics = this.backBuffer.getGraphics();
                    }
                    Platform.resetClip(graphics, Platform.getClipArray());
                    GameCanvas.requestFlags &= 0xFFFFFFF7;
                }
                if ((GameCanvas.requestFlags & 0x1) != 0x0) {
                    if (GameCanvas.fullScreenFlag == 1) {
                        this.setFullScreenMode(true);
                        GameCanvas.requestFlags = (GameCanvas.requestFlags & 0xFFFFFFFE) | 0x4;
                    }
                    GameCanvas.requestFlags &= 0xFFFFFFFE;
                }
            }
            // With a back buffer, the scene draws off screen and finally copies the image to the
            // screen at 0,0.
            if (this.backBufferGraphics != null) {
                screenGraphics = graphics;
                graphics = this.backBufferGraphics;
            }
            Platform.resetClip(graphics, Platform.getClipArray());
            if (Platform.overlayPending) {
                Platform.drawOverlay(graphics, Platform.getClipArray(), Platform.overlay);
                Platform.overlayPending = false;
            }
            // With no scene, the finally block still clears pressedKeys and wakes the loop.
            if (GameCanvas.currentScene == null) {
                return;
            }
            GameCanvas.currentScene.render(graphics);
        }
        catch (Throwable t) {
            t.printStackTrace();
            GameCanvas.stateFlags |= 0x4;
            return;
        }
        finally {
            // Clearing here limits pressedKeys to the span between two paints.
            GameCanvas.pressedKeys = 0;
            if (this.backBufferGraphics != null) {
                screenGraphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // Wakes the wait in gameLoop so the next frame can start.
            this.notify();
        }
    }
    
    private static void loadConfig() {
        // Each key code comes from a numbered Platform setting; keyToButton compares incoming
        // codes with these.
        GameCanvas.fullScreenFlag = Platform.readInt(1444);
        GameCanvas.keySoftLeft = Platform.readInt(1426);
        GameCanvas.keySoftRight = Platform.readInt(1428);
        GameCanvas.keyGameC = Platform.readInt(1440);
        GameCanvas.keyGameD = Platform.readInt(1442);
        GameCanvas.keyFire = Platform.readInt(1430);
        GameCanvas.keyUp = Platform.readInt(1432);
        GameCanvas.keyDown = Platform.readInt(1434);
        GameCanvas.keyLeft = Platform.readInt(1436);
        GameCanvas.keyRight = Platform.readInt(1438);
    }
    
    private static void updateScreenSize() {
        GameCanvas.screenWidth = GameCanvas.s_instance.getWidth();
        GameCanvas.screenHeight = GameCanvas.s_instance.getHeight();
    }
    
    public final void sizeChanged(final int width, final int height) {
        // The size arguments are not used; the loop reads getWidth and getHeight instead.
        GameCanvas.requestFlags |= 0x4;
    }
}
