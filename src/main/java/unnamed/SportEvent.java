/*
 * Gives the four events a shared base. State changes are requested with setState and take effect
 * on applyNextState, which also sets firstFrame. The intro and pause menus are built and drawn by
 * the GameMenu instance, and championship rounds and records go through SaveSlots. The drawing
 * helpers paint the ranking table, the timer panel and the panels after a round. Text ids pass
 * through SoundManager.resolveText before getOffset turns them into addresses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The base of the four events: the state machine, the championship and records kept through
 * SaveSlots, and the screens the events leave to it. GameMenu, which waits in its state 27 while
 * an event runs, builds and draws the intro and pause menus.
 */
public abstract class SportEvent implements GameScene
{
    public static final int anchorX = 0;

    /**
     * The event number is added to pick its own intro menu.
     */
    private static final int INTRO_MENU = 0x84060150; // + event
    private static final int PAUSE_MENU = 0x84060154;
    private static final int NEW_RECORD_TEXT = 0x8800008D;
    private static final int PASSED_TEXT = 0x880000A5; // then the not-passed text
    private static final int MEDAL_TEXT = 0x880000A7;  // gold, silver, bronze
    private static final int YES_TEXT = 0x880000AA;    // then no

    public int state;
    public int nextState; // the state requested for the next frame
    public boolean firstFrame;
    public boolean titlePending = true; // the start screen is still to be shown
    /**
     * initTexts replaces these three ids with the ids SoundManager.resolveText returns for them.
     */
    public int tryAgainPrompt = 0x880000A2;
    public int nextRoundPrompt = 0x880000A3;
    public int gameWonPrompt = 0x880000A4;
    private boolean passed;
    private int medal;

    public void setState(int newState)
    {
        nextState = newState;
    }

    // applies the requested state; the first frame of a state sees firstFrame set
    public void applyNextState()
    {
        // firstFrame is true only on the call that changes the state. With state 3 and nextState 4
        // it is true; the next call with nextState still 4 gives false.
        firstFrame = nextState != state;
        state = nextState;
    }

    public void syncRoundResult(boolean roundPassed, int medalFrame)
    {
        // Kept for drawTryAgain, which picks the passed or not-passed text, and for drawGameWon,
        // which picks the medal text.
        passed = roundPassed;
        medal = medalFrame;
    }

    // ---------------------------------------------------------------- start screen and intro

    public boolean isReady()
    {
        return !titlePending;
    }

    /**
     * Clears the screen and draws the selected event's name centred, then marks the title as shown
     * so that isReady turns true.
     */
    public void drawTitle(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
        Platform.setFont(4);
        int name = Platform.getOffset(SoundManager.resolveText(0x88000011) + SaveSlots.selectedEvent);
        Platform.drawText(g, name, 0, (Platform.getHeight() - Platform.getFontHeight()) / 2, 0, 16, Platform.getWidth());
        titlePending = false;
    }

    public void initTexts()
    {
        tryAgainPrompt = SoundManager.resolveText(tryAgainPrompt);
        nextRoundPrompt = SoundManager.resolveText(nextRoundPrompt);
        gameWonPrompt = SoundManager.resolveText(gameWonPrompt);
    }

    private static void showMenu(int menuId)
    {
        // Resets the selection and the animation flags before building, so each menu opens on its
        // first entry.
        GameMenu menu = GameMenu.getInstance();
        menu.selectedIndex = 0;
        menu.transitioning = false;
        menu.animDone = false;
        menu.buildMenu(menuId);
    }

    public void setupIntro()
    {
        showMenu(INTRO_MENU + SaveSlots.selectedEvent);
    }

    public boolean isIntroDone()
    {
        GameMenu menu = GameMenu.getInstance();
        menu.readKeyFlags();
        menu.scrollText(menu.dirVerticalHeld);
        // 512 is 16 << 5, the bit digitOf maps to digit 5.
        return menu.selectHeld || menu.backHeld || (menu.keyFlags & 512) != 0; // key 5, which the events hand on as it is
    }

    public void drawIntro(Graphics g)
    {
        GameMenu.getInstance().render(g);
    }

    // ---------------------------------------------------------------- pause and exit

    public void showPauseMenu()
    {
        showMenu(PAUSE_MENU);
    }

    // above 0 resume, below 0 quit, 0 stay paused; going back from the menu resumes
    public int pollPauseMenu()
    {
        GameMenu menu = GameMenu.getInstance();
        menu.readKeyFlags();
        int result = menu.handleSelect();
        if (result == 0)
        {
            return 0;
        }
        // A positive result with entry 1 selected quits. Any other nonzero result, including going
        // back, resumes.
        return result > 0 && menu.selectedIndex == 1 ? -1 : 1;
    }

    public void drawPauseOverlay(Graphics g)
    {
        GameMenu.getInstance().render(g);
    }

    public void exitGame()
    {
        GameCanvas.setScene(GameMenu.getInstance());
    }

    // ---------------------------------------------------------------- championship and records

    public boolean isChampionship()
    {
        return SaveSlots.isChampionship();
    }

    public int getRound()
    {
        return SaveSlots.getProgress();
    }

    public void setRound(int round)
    {
        SaveSlots.setProgress(round);
    }

    public void saveProgress()
    {
        SaveSlots.save();
    }

    // keeps the result when it beats the record: a longer throw, a shorter time
    public boolean isNewRecord(int result)
    {
        int slot = SaveSlots.slot();
        int best = SaveSlots.records[slot];
        // A result of 0 or below is never kept. A slot without a record takes any positive result.
        // The javelin needs a greater result and the other events a smaller one: a swim time of
        // 1249 beats a record of 1250.
        if (result <= 0 || best != 0 && (SaveSlots.selectedEvent == 2 ? result <= best : result >= best))
        {
            return false;
        }
        SaveSlots.records[slot] = result;
        // The new record is saved right away, not with saveProgress.
        SaveSlots.save();
        return true;
    }

    public int getPlayerCountry()
    {
        return SaveSlots.getCountry();
    }

    // one look per country and one player sprite are loaded
    public int getLookIndex(int country)
    {
        return 0;
    }

    public int getLevelOffset()
    {
        return 0;
    }

    public int getRecordBase()
    {
        // 16 ids per slot, so slot 5 starts at RECORDS + 80.
        return SaveSlots.RECORDS + 16 * SaveSlots.slot();
    }

    // ---------------------------------------------------------------- screens

    public void drawRankingTable(Graphics g, int[] times, int[] lanes, int[] countries, int playerRow,
            AnimatedSprite header, boolean newRecord, int round)
    {
        // A 230-wide table centred on the screen: a 24-high header, a 19-high round banner, then a
        // 20-high row per entry.
        int left = Platform.getWidth() / 2 - 115;
        int top = Platform.getHeight() / 2 - 20 * times.length / 2 - 30;
        g.setColor(16777215);
        g.fillRect(left, top, 230, 24);
        header.setPosition(Platform.getWidth() / 2 - header.getWidth() / 2, top + 12 - header.getHeight() / 2);
        header.paint(g);
        top += 24;
        Platform.setFont(6);
        g.setColor(498);
        g.fillRect(left, top, 230, 19);
        // The round text id is the resolved base plus round + 1.
        drawCentered(g, Platform.getOffset(SoundManager.resolveText(0x88000085) + round + 1), top + 9 - Platform.getFontHeight() / 2);
        top += 19;
        // One scratch text is rewritten for every number and result in the table.
        int text = Platform.getOffset(0x84050012);
        for (int row = 0; row < times.length; row++)
        {
            g.setColor(row == playerRow ? 12845056 : 22324);
            g.fillRect(left, top, 230, 20);
            int y = top + 10 - Platform.getFontHeight() / 2;
            // Only the first digit of each rank and lane number is written.
            Platform.writeNumber(text, row + 1, 1, true);
            Platform.drawText(g, text, left + 6, y, 0);
            Platform.writeNumber(text, lanes[row] + 1, 1, true);
            Platform.drawText(g, text, left + 24, y, 0);
            Platform.drawText(g, Platform.getOffset(SoundManager.resolveText(0x8800003E) + countries[row]), left + 44, y, 0);
            // Formatted by the selected event's formatter and right-aligned 6 pixels inside the
            // table's right edge.
            SaveSlots.writeResult(text, times[row]);
            Platform.drawText(g, text, left + 224 - Platform.getTextWidth(text, true), y, 0);
            top += 20;
        }
        // Blinks: the banner is drawn only in the second half of each second.
        if (newRecord && Platform.currentTime() % 1000 >= 500)
        {
            Platform.setFont(5);
            g.setColor(15269708);
            g.fillRect(left, top + 4, 230, 4 + Platform.getFontHeight());
            drawCentered(g, Platform.getOffset(SoundManager.resolveText(NEW_RECORD_TEXT)), top + 6);
        }
    }

    // the time panel: the time text and a gauge of value out of max; returns the height it takes
    public int drawTimerText(Graphics g, int y, int value, int max, int text, AnimatedSprite panel)
    {
        panel.setPosition(0, y);
        panel.paint(g);
        Platform.setFont(6);
        Platform.drawText(g, text, 6, y + (panel.getHeight() - Platform.getFontHeight()) / 2, 0);
        g.setColor(0xff0000);
        // The bar fills up to half the screen less 6 pixels, with value capped at max; max must
        // not be 0. At a width of 240 and a max of 100, a value of 50 gives (120 - 6) * 50 / 100 =
        // 57.
        g.fillRect(Platform.getWidth() / 2, y + panel.getHeight() / 2 - 2, (Platform.getWidth() / 2 - 6) * Math.min(value, max) / max, 4);
        return panel.getHeight();
    }

    /**
     * Draws a 200-high box from y 40 with the picture 8 pixels below its top and the wrapped text
     * 8 pixels below the picture. Returns the y just under the text.
     */
    private int drawPanel(Graphics g, AnimatedSprite picture, int text)
    {
        int top = 40;
        g.setColor(0);
        g.fillRect(10, top, Platform.getWidth() - 20, 200);
        g.setColor(16777215);
        g.drawRect(10, top, Platform.getWidth() - 21, 199);
        picture.setPosition(Platform.getWidth() / 2 - picture.getWidth() / 2, top + 8);
        picture.paint(g);
        top += 16 + picture.getHeight();
        Platform.setFont(5);
        int address = Platform.getOffset(text);
        // Wraps at the same width the text is centred in.
        Platform.setWrapWidth(address, Platform.getWidth() - 40);
        Platform.drawText(g, address, 20, top, 0, 16, Platform.getWidth() - 40);
        return top + Platform.lineCount(address) * Platform.getFontHeight();
    }

    public void drawTryAgain(Graphics g, AnimatedSprite picture, int text, boolean yes)
    {
        // The text after the passed text is the not-passed one, chosen by the flag from
        // syncRoundResult.
        int top = drawPanel(g, picture, SoundManager.resolveText(PASSED_TEXT) + (passed ? 0 : 1));
        drawCentered(g, Platform.getOffset(text), top + 4);
        for (int i = 0; i < 2; i++)
        {
            // Button 0 is yes and button 1 no; the one matching the yes flag is highlighted.
            g.setColor(yes == (i == 0) ? 12845056 : 22324);
            g.fillRect(60 + 70 * i, 210, 50, 25);
            int answer = Platform.getOffset(SoundManager.resolveText(YES_TEXT) + i);
            Platform.drawText(g, answer, 60 + 70 * i, 222 - Platform.getFontHeight() / 2, 0, 16, 50);
        }
    }

    public void drawNextRound(Graphics g, AnimatedSprite picture, int text)
    {
        drawPanel(g, picture, text);
    }

    public void drawGameWon(Graphics g, AnimatedSprite picture, AnimatedSprite medalSprite, int text)
    {
        int top = drawPanel(g, picture, text);
        medalSprite.setPosition(Platform.getWidth() / 2 - medalSprite.getWidth() / 2, top + 4);
        medalSprite.paint(g);
        // The medal index from syncRoundResult picks gold, silver or bronze after the resolved
        // base.
        drawCentered(g, Platform.getOffset(SoundManager.resolveText(MEDAL_TEXT) + medal), top + 8 + medalSprite.getHeight());
    }

    // ---------------------------------------------------------------- helpers of the table tennis

    // wraps a text to the screen width in the given font; returns what drawCentered draws
    public int wrapText(int textId, int font)
    {
        int address = Platform.getOffset(textId);
        // Leaves the given font as the current one, and the wrap width stays registered for the
        // address.
        Platform.setFont(font);
        Platform.setWrapWidth(address, Platform.getWidth());
        return address;
    }

    public void drawCentered(Graphics g, int address, int y)
    {
        Platform.drawText(g, address, 0, y, 0, 16, Platform.getWidth());
    }

    public int nextRandom(int n)
    {
        // The remainder lies between -(n - 1) and n - 1, so its absolute value is 0 to n - 1; n
        // must be positive.
        return Math.abs(Platform.random.nextInt() % n);
    }

    // the mean of draws draws between low and high, kept within min and max: a percentage
    public int pickWeighted(int min, int max, int draws, int low, int high)
    {
        // Averaging several draws clusters results near the middle. With draws 2, low 0, high 100,
        // min 20 and max 80, the draws 10 and 40 give 25. draws must be at least 1.
        int sum = 0;
        for (int i = 0; i < draws; i++)
        {
            sum += low + nextRandom(high - low + 1);
        }
        return Math.max(min, Math.min(max, sum / draws));
    }
}
