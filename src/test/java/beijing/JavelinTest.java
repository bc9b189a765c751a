/*
 * Plays the javelin headless through Emulator's helpers, steering it by keys, pause calls and
 * direct writes to the event's arrays and fields. The three tests share one running MIDlet and its
 * save slots, so their fixed name order matters: the single event sets the record, the
 * championship runs to its end, and the last test leaves a round unfinished and continues it.
 * States seen here: 51 standings, 3 ready, 6 run-up, 7 throw, 50 result table, then 80, 90 or 100
 * after a round.
 */
package beijing;

import static beijing.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The javelin (ThrowGame), thrown from the main menu as a player throws it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JavelinTest
{
    /**
     * How runUp ends: skip the last marker, release FIRE on it at once, or hold it until the angle
     * suits the wind.
     */
    private static final int MISS_LAST = 0, RELEASE_AT_ONCE = 1, BEST_ANGLE = 2;

    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
        toMainMenu(0, false);
    }

    private static int[] array(String name) throws Exception
    {
        return (int[]) get(scene(), name);
    }

    // pressed and released within a frame (the game loop holds the canvas), so that the next state does not find it held
    private static void tap(int key) throws Exception
    {
        synchronized (canvas())
        {
            call(canvas(), "keyPressed", key);
            call(canvas(), "keyReleased", key);
        }
        frames(3);
    }

    // from the main menu (championship or not) through the intro to the standings before the first throw
    private static void enter(int item, int menuState) throws Exception
    {
        choose(item);
        assertTrue(waitForMenu(menuState));
        settle();
        // Javelin is item 2 of the event list. The Continue list (menu state 9) steps with RIGHT,
        // the others with DOWN, and at most four steps are tried.
        for (int i = 0; i < 4 && selectedIndex() != 2; i++)
        {
            press(menuState == 9 ? RIGHT : DOWN);
        }
        press(FIRE);
        assertTrue(waitForMenu(24));
        choose(0);
        assertTrue(waitForEvent(2));
        frames(20);
        press(FIRE);
        assertTrue(waitForEvent(51));
    }

    // from the table to the run-up: FIRE on each marker as it reaches the centre, then the last one held to the angle
    private static void runUp(int how) throws Exception
    {
        tap(FIRE);
        assertTrue(waitForEvent(3));
        tap(FIRE);
        assertTrue(waitForEvent(6));
        // This is the event's own array, so the loop sees the markers move. Positions carry ten
        // fraction bits, and FIRE goes down once a marker is at or left of 3 << 10, or once the
        // run-up has ended.
        int[] x = array("markerX");
        for (int i = 0; i < x.length - (how == MISS_LAST ? 1 : 0); i++)
        {
            while (x[i] > 3 << 10 && sceneState() == 6)
            {
                Thread.sleep(2);
            }
            call(canvas(), "keyPressed", FIRE);
            // The last marker's press stays held, unless RELEASE_AT_ONCE, so that the angle can be
            // chosen below.
            if (i < x.length - 1 || how == RELEASE_AT_ONCE)
            {
                call(canvas(), "keyReleased", FIRE);
            }
            frames(2);
        }
        // Waits for releaseAngle to reach 40 minus windSpeed: with windSpeed 5, FIRE is let go at
        // an angle of 35 or more.
        while (how == BEST_ANGLE && sceneState() == 6 && field("releaseAngle") >> 10 < 40 - field("windSpeed"))
        {
            Thread.sleep(2);
        }
        call(canvas(), "keyReleased", FIRE);
        assertTrue(waitForEvent(7));
    }

    private static void foul(int how) throws Exception
    {
        runUp(how);
        assertEquals(1, field("throwRating"));
        tap(FIRE);
        assertTrue(waitForEvent(50));
        assertEquals(0, array("throwResults")[field("throwIndex")]);
    }

    // the six results of a round and the four opponents' distances, then the table and the standings
    private static void finish(int result, int expectedState) throws Exception
    {
        // Opponents run from 70 m down to 67 m, and the result is the round's only throw. So 6750
        // falls below the third opponent and places fourth, 6850 places third, and 6950 second.
        System.arraycopy(new int[] { 7000, 6900, 6800, 6700 }, 0, array("targetDistances"), 0, 4);
        System.arraycopy(new int[] { 0, 0, 0, 0, 0, result }, 0, array("throwResults"), 0, 6);
        set(scene(), "throwIndex", 5);
        // Forcing state 50 with throwIndex 5 makes the next two taps pass the table and the
        // standings to the end of the round.
        call(scene(), "setState", 50);
        assertTrue(waitForEvent(50));
        tap(FIRE);
        assertTrue(waitForEvent(51));
        tap(FIRE);
        assertTrue(waitForEvent(expectedState));
    }

    // a new round's opponents: sorted, within 20 m below the round's base
    private static void assertOpponents(int base) throws Exception
    {
        int[] targets = array("targetDistances");
        for (int i = 0; i < 4; i++)
        {
            assertTrue(targets[i] >= base - 2000 && targets[i] < base && (i == 0 || targets[i] <= targets[i - 1]));
        }
    }

    @Test
    public void a_throwsASingleEventRoundWithFoulsStandingsAndARecord() throws Exception
    {
        enter(0, 10);
        // Clears any flag left from before, so the check after the round sees only this test.
        exceptionCaught();
        assertEquals(-1, field("throwIndex"));
        assertEquals(-1, field("roundNumber"));
        runUp(BEST_ANGLE);
        int result = array("throwResults")[0];
        assertTrue("a valid throw", field("throwRating") > 1 && result >= 2125 && result <= 8480);
        assertTrue(waitForEvent(10));
        assertTrue(waitForEvent(50));
        frames(2);
        // result is in hundredths of a metre and flightDistance in metres with ten fraction bits,
        // so 6543 must match a whole part of 65.
        assertEquals("the measured distance", result / 100, field("flightDistance") >> 10);
        assertEquals(result, ((int[]) getStatic("SaveSlots", "records"))[4]);
        assertFalse("new record shown", (Boolean) callStatic("SoundManager", "isTimerDone", 1));
        foul(RELEASE_AT_ONCE);
        foul(MISS_LAST);
        tap(FIRE);
        assertTrue("the standings after the third throw", waitForEvent(51));
        for (int i = 3; i < 6; i++)
        {
            foul(RELEASE_AT_ONCE);
        }
        tap(FIRE);
        assertTrue(waitForEvent(51));
        // The round passes when the best throw beats the third opponent; the five fouls leave
        // result as the best.
        assertEquals(result > array("targetDistances")[2], get(scene(), "roundPassed"));
        assertFalse("the round is drawn without an exception", exceptionCaught());
        tap(FIRE);
        assertTrue(waitForEvent(80));
        press(RIGHT);
        tap(FIRE);
        assertTrue(waitForMenu(8));
        assertEquals(result, ((int[]) getStatic("SaveSlots", "records"))[4]);
    }

    @Test
    public void b_championshipGoesRoundByRoundToTheMedalALossStartsItAgain() throws Exception
    {
        // The live progress array: slot 5 is 0 during a javelin championship and -1 once it ends.
        int[] progress = (int[]) getStatic("SaveSlots", "progress");
        enter(1, 11);
        assertEquals(0, progress[5]);
        tap(FIRE);
        assertTrue(waitForEvent(3));
        finish(6750, 80);
        assertEquals("fourth place ends the championship", -1, progress[5]);
        tap(FIRE);
        // FIRE answers yes: progress returns to 0 and the first round starts again.
        assertTrue("try again", waitForEvent(3));
        assertEquals(0, progress[5]);
        // Each round's opponents lie below that round's base. Rounds one and two advance with
        // third place (state 90); second place in the final gives state 100 and silver.
        int[] bases = { 7536, 7852, 8280 };
        for (int round = 0; round < 3; round++)
        {
            assertEquals(round, field("roundNumber"));
            assertOpponents(bases[round]);
            finish(round < 2 ? 6850 : 6950, round < 2 ? 90 : 100);
            assertEquals(round < 2 ? round + 1 : -1, progress[5]);
            if (round < 2)
            {
                tap(FIRE);
                assertTrue(waitForEvent(3));
            }
        }
        assertEquals("silver", 1, ((Integer) get(get(scene(), "medalSprite"), "frame")).intValue());
        tap(FIRE);
        assertTrue(waitForMenu(8));
    }

    @Test
    public void c_pausesAndAnUnfinishedRoundIsContinued() throws Exception
    {
        enter(1, 11);
        tap(FIRE);
        assertTrue(waitForEvent(3));
        press(RIGHT_SOFT);
        assertTrue(waitForEvent(200));
        settle();
        press(FIRE);
        assertTrue("resumed", waitForEvent(3));
        frames(2);
        tap(FIRE);
        assertTrue(waitForEvent(6));
        call(canvas(), "hideNotify");
        call(canvas(), "showNotify");
        assertTrue(waitForEvent(200));
        // Copied, because the live array would always compare equal to itself.
        int[] x = array("markerX").clone();
        Thread.sleep(500);
        assertArrayEquals("the markers wait", x, array("markerX"));
        settle();
        press(FIRE);
        assertTrue(waitForEvent(7));
        tap(FIRE);
        assertTrue(waitForEvent(50));
        int[] targets = array("targetDistances").clone();
        // Quitting keeps the round in the save slot. Continue (item 2, menu state 9) then restores
        // the same opponents, with the first throw at 0.
        quitThroughPause();
        assertTrue(waitForMenu(8));
        enter(2, 9);
        assertArrayEquals(targets, array("targetDistances"));
        assertEquals(0, field("throwIndex"));
        assertArrayEquals(new int[] { 0, -1, -1, -1, -1, -1 }, array("throwResults"));
        tap(FIRE);
        assertTrue(waitForEvent(3));
        assertEquals("the second throw", 1, field("throwIndex"));
    }
}
