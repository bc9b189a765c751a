package beijing;

import static beijing.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The 100 m hurdles (event 0, Sprint100mScreen) played from the main menu in MicroEmulator. */
public class HurdlesTest
{
    /**
     * State values of the scene and values of hurdleState; FALSE_START and HURDLE_OK share 11 but
     * are compared against different fields.
     */
    private static final int READY = 4, ALIGNED = 5, SET = 7, RACE = 9, OUTRO = 70, RETRY = 80, NEXT = 90, WON = 100,
            PAUSE = 200, FALSE_START = 11, HURDLE_CLEARED = 1, HURDLE_OK = 11;

    @BeforeClass
    public static void startGame() throws Exception
    {
        // One emulator for every test in the class; each test must end at the main menu, which
        // @Before checks.
        start();
        toMainMenu(0, false);
    }

    @Before
    public void atMainMenu() throws Exception
    {
        assertTrue(waitForMenu(8));
    }

    /** From the main menu (single event or championship, the hurdles, start) through the intro and the start list. */
    private static Object enter(boolean championship) throws Exception
    {
        toProfile(championship, 0);
        choose(0);
        assertTrue(waitForEvent(3));
        Object game = scene();
        press(FIRE);
        assertTrue(waitForEvent(OUTRO)); // the start list, nobody has a time yet
        // Row 5 of runnerState is the player, column 4 the time, which is still 0 before the race.
        assertEquals(0, runners(game)[5][4]);
        press(FIRE);
        assertTrue(waitForEvent(READY));
        return game;
    }

    private static int[][] runners(Object game) throws Exception
    {
        return (int[][]) get(game, "runnerState");
    }

    private static int hurdleWidth(Object game) throws Exception
    {
        // The spacing from one hurdle to the next, in the whole units of a position shifted right
        // by 10.
        return (Integer) call(get(game, "tracksImg"), "getWidth") * 7;
    }

    private static void quitThroughPause() throws Exception
    {
        call(canvas(), "hideNotify");
        call(canvas(), "showNotify");
        assertTrue(waitForEvent(PAUSE));
        choose(1); // quit to the menu
        assertTrue(waitForMenu(8));
    }

    @Test
    public void playsASingleRaceWithKeysAndTouchToItsTimeAndRecordAndBackToTheMenu() throws Exception
    {
        Object game = enter(false);
        touch(90, 277); // the player's start marker brings the runners to the line at once
        assertTrue(waitForEvent(ALIGNED));
        press(FIRE);
        assertTrue(waitForEvent(RACE));

        // the even hurdles with FIRE, the odd ones by touching the next hurdle's marker, a little early:
        // the press counts a frame or two later
        int width = hurdleWidth(game);
        for (int done = -1; sceneState() == RACE; Thread.sleep(2))
        {
            // Positions carry 10 fraction bits. With a width of 280: at 565, hurdle = 581 / 280 =
            // 2 and gap = 565 - 560 - 33 = -28, so no input yet; at 585, gap = -8 and the input is
            // sent.
            int distance = runners(game)[5][3] >> 10, hurdle = (distance + 16) / width, gap = distance - hurdle * width - 33;
            // Only hurdles 0 to 9, and each one once, since done remembers the last hurdle that
            // got an input.
            if (hurdle < 10 && hurdle != done && gap >= -16 && gap <= -6)
            {
                done = hurdle;
                Object marker = callStatic("EventDispatcher", "findById", 201);
                if (hurdle % 2 == 0)
                    press(FIRE);
                else
                    touch((Integer) get(marker, "x") + 10, (Integer) get(marker, "y") + 10);
            }
        }
        for (int state : (int[]) get(game, "hurdleState"))
            assertTrue("cleared: " + state, state == HURDLE_CLEARED || state == HURDLE_OK);

        int[] records = (int[]) getStatic("SaveSlots", "records");
        int before = records[0];
        assertTrue(waitForEvent(OUTRO));
        frames(3);
        int time = runners(game)[5][4];
        assertTrue(time > 0);
        // The time is in milliseconds: 12345 shows as "12.34", cut off rather than rounded.
        assertEquals(String.format("%02d.%02d", time / 1000 % 100, time / 10 % 100), text(0x84050011));
        // A new record when there was none (0) or the time is lower; records[0] keeps the lower
        // time.
        assertEquals(before == 0 || time < before, get(game, "showNewRecord"));
        assertEquals(before == 0 ? time : Math.min(before, time), records[0]);

        // placed when among the first three to finish: a race in thirty misses the podium
        int[] order = (int[]) get(game, "finishOrder");
        // The player is runner 5; placed means 5 is among the first three entries of finishOrder.
        boolean placed = order[0] == 5 || order[1] == 5 || order[2] == 5;
        press(FIRE); // a single event, placed or not: try again?
        assertTrue(waitForEvent(RETRY));
        assertEquals(placed, get(game, "playerPlaced"));
        press(RIGHT);
        assertEquals(false, get(game, "retryChoice"));
        press(FIRE); // no
        assertTrue(waitForMenu(8));
    }

    @Test
    public void aFalseStartRunsOneSectionAndTheSecondPutsThePlayerOut() throws Exception
    {
        Object game = enter(true);
        assertEquals(0, callStatic("SaveSlots", "getProgress"));
        assertTrue(waitForEvent(ALIGNED)); // the runners walk to the line on their own
        // One hurdle spacing plus the screen width, shifted into fixed point: no runner may get
        // further than this during a false start.
        int stop = (hurdleWidth(game) + (Integer) callStatic("Platform", "getWidth")) << 10;
        for (int start = 1; start <= 2; start++)
        {
            if (start == 2)
            {
                press(FIRE);
                assertTrue(waitForEvent(ALIGNED));
                set(game, "playerPlaced", true); // as an earlier qualifying race leaves it
            }
            press(FIRE);
            assertTrue(waitForEvent(SET));
            press(FIRE);
            assertTrue(waitForEvent(FALSE_START));
            int farthest = 0;
            while (sceneState() == FALSE_START)
            {
                for (int[] runner : runners(game))
                    farthest = Math.max(farthest, runner[3]);
                Thread.sleep(2);
            }
            assertTrue(farthest + " > " + stop, farthest <= stop);
            // The first false start returns to READY; the second ends at RETRY.
            assertEquals(start == 1 ? READY : RETRY, sceneState());
        }
        assertEquals(false, get(game, "playerPlaced"));
        assertEquals(-1, callStatic("SaveSlots", "getProgress"));

        press(FIRE); // yes: the championship starts again
        assertTrue(waitForEvent(READY));
        assertEquals(0, callStatic("SaveSlots", "getProgress"));
        assertEquals(0, get(game, "falseStarts"));
        quitThroughPause();
        callStatic("SaveSlots", "selectSlot", 0, true);
        callStatic("SaveSlots", "setProgress", -1); // leaves no championship to continue
    }

    /** Ends a race at once with the player at the given place and time; the other runners behind. */
    private static void finish(Object game, int place, int time) throws Exception
    {
        // Holding the canvas's monitor keeps the game loop from running a frame on a half-written
        // finishOrder.
        synchronized (canvas())
        {
            int[] order = (int[]) get(game, "finishOrder");
            for (int r = 0, other = 0; r < 6; r++)
            {
                order[r] = r == place ? 5 : other++;
                // Times step by 100 per place. With place 1 and time 1500: order is 0, 5, 1, 2, 3,
                // 4 and the times are 1400, 1500, 1600 and so on.
                runners(game)[order[r]][4] = time + 100 * (r - place);
            }
            call(game, "setState", OUTRO);
        }
        assertTrue(waitForEvent(OUTRO));
        frames(3);
    }

    @Test
    public void aPlaceInTheTopThreeLeadsToTheNextRoundAndAfterTheFinalToTheMedal() throws Exception
    {
        Object game = enter(true);
        int[] records = (int[]) getStatic("SaveSlots", "records");

        finish(game, 0, 1000); // first in the heats, a time no one has run
        assertEquals(1, callStatic("SaveSlots", "getProgress"));
        assertEquals(true, get(game, "showNewRecord"));
        // The championship heat writes records[1]; records[0] belongs to the single event.
        assertEquals(1000, records[1]);
        press(FIRE);
        assertTrue(waitForEvent(NEXT));
        press(FIRE);
        assertTrue(waitForEvent(READY));
        assertEquals(1, get(game, "round"));

        // Jumps straight to round 2, which this test treats as the final.
        call(game, "setRound", 2);
        finish(game, 1, 1500); // second in the final, slower than the record
        assertEquals(-1, callStatic("SaveSlots", "getProgress"));
        assertEquals(1, get(get(game, "medalImg"), "frame")); // silver
        assertEquals(false, get(game, "showNewRecord"));
        assertEquals(1000, records[1]);
        press(FIRE);
        assertTrue(waitForEvent(WON));
        press(FIRE);
        assertTrue(waitForMenu(8));
    }

    @Test
    public void pausesByTheRightSoftKeyAndByHideNotifyWithoutCountingThePauseAndQuits() throws Exception
    {
        Object game = enter(false);
        press(FIRE);
        assertTrue(waitForEvent(ALIGNED));
        press(FIRE);
        assertTrue(waitForEvent(RACE));
        Thread.sleep(500);

        press(RIGHT_SOFT);
        assertTrue(waitForEvent(PAUSE));
        // The time text must stay the same through a second of pause.
        String shown = text(0x84050011);
        Thread.sleep(1000);
        assertEquals(shown, text(0x84050011));
        press(RIGHT_SOFT); // back resumes
        assertTrue(waitForEvent(RACE));
        assertTrue((Long) get(game, "pauseElapsed") >= 1000);

        call(canvas(), "hideNotify");
        call(canvas(), "showNotify");
        assertTrue(waitForEvent(PAUSE));
        choose(0); // resume
        assertTrue(waitForEvent(RACE));
        quitThroughPause();
    }
}
