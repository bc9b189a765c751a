/*
 * Plays the swimming race in two tests that run in name order, so a_ runs before b_. The first is
 * a championship whose finishes are written straight into the scene, and the second is a single
 * race swum by pressing the key each marker asks for. The order matters because the first test
 * stores the player's lane in previousLane and the second moves to a different lane. The game is
 * started once for the class, and each test ends back at main menu 8, where the next one begins.
 */
package beijing;

import static beijing.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The 200 m swimming race (SwimRace), played from the main menu as a player plays it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SwimmingTest
{
    private static final int TIME_TEXT = 0x84050011;
    /**
     * Indexed by marker value: 6 to 10 give FIRE, UP, LEFT, RIGHT and DOWN, and lower values give
     * 0, meaning no key.
     */
    private static final int[] MARKER_KEYS = { 0, 0, 0, 0, 0, 0, FIRE, UP, LEFT, RIGHT, DOWN };
    /**
     * The player's lane at the end of the championship test; it is -1 until that test has run.
     */
    private static int previousLane = -1;

    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
        toMainMenu(0, false);
    }

    private static int playerTime() throws Exception
    {
        // Entry 4 of the player's lane row is the race time in milliseconds, the value finish
        // writes as 130000 plus 1000 per place.
        return ((int[][]) get(scene(), "lanes"))[field("playerLane")][4];
    }

    // from the main menu (championship or not) through the intro to the start list, state 9
    private static void enter(boolean championship) throws Exception
    {
        toProfile(championship, 1);
        choose(0);
        assertTrue(waitForEvent(2));
        frames(20);
        press('5');
        assertTrue(waitForEvent(9));
        assertEquals(0, playerTime());
    }

    // presses the key of each marker as it reaches the player's cursor, as long as the race is on
    private static void swim(int until) throws Exception
    {
        // Gives up after 80 seconds, so a stuck race cannot hang the test. The loop also stops
        // when the scene leaves states 6 and 7 or reaches until; -1 never matches, so the race is
        // swum to its end.
        long end = System.currentTimeMillis() + 80000;
        while (sceneState() >= 6 && sceneState() <= 7 && sceneState() != until && System.currentTimeMillis() < end)
        {
            int[] positions = (int[]) get(scene(), "positions");
            int[] markers = (int[]) get(scene(), "markers");
            // Entry 6 of the player's lane is the cursor position that markers are compared with.
            int cursor = ((int[][]) get(scene(), "lanes"))[field("playerLane")][6];
            int key = 0;
            // Keys are looked for only while cursorX equals targetX; if several markers lie within
            // 4096 of the cursor, the last one in the array decides.
            for (int i = 0; i < positions.length && field("cursorX") == field("targetX"); i++)
            {
                if (markers[i] >= 6 && markers[i] <= 10 && Math.abs(positions[i] - cursor) < 4096)
                {
                    key = MARKER_KEYS[markers[i]];
                }
            }
            if (key != 0)
            {
                press(key);
            }
            Thread.sleep(3);
        }
    }

    private static int shownTime() throws Exception
    {
        String time = text(TIME_TEXT);
        // Reads one digit of minutes, two of seconds and two of hundredths. For example, "2:05.37"
        // gives 2*60000 + 5*1000 + 37*10 = 125370, so the shown time lacks the last millisecond
        // digit.
        return Integer.parseInt(time.substring(0, 1)) * 60000 + Integer.parseInt(time.substring(2, 4)) * 1000
                + Integer.parseInt(time.substring(5, 7)) * 10;
    }

    // the results of a championship round: a place in the first three goes on, the third round wins a medal
    private static void finish(int place, int expectedState) throws Exception
    {
        int[][] lanes = (int[][]) get(scene(), "lanes");
        int[] order = (int[]) get(scene(), "finishOrder");
        int player = field("playerLane");
        // Gives the player the wanted place and fills the other places in lane order, skipping
        // that place. With the player in lane 1 and place 0, lanes 0 to 4 get 1, 0, 2, 3, 4, and
        // times of 131000, 130000, 132000, and so on.
        for (int i = 0, next = 0; i < 5; i++)
        {
            next += i != player && next == place ? 1 : 0;
            order[i] = i == player ? place : next++;
            lanes[i][4] = 130000 + 1000 * order[i];
        }
        // Forcing state 9 shows the results, and FIRE then moves on: to 80 after a loss, 90 for
        // the next round or 100 for the medal, as the calls below expect.
        call(scene(), "setState", 9);
        assertTrue(waitForEvent(9));
        frames(2);
        press(FIRE);
        assertTrue(waitForEvent(expectedState));
    }

    @Test
    public void a_championshipGoesRoundByRoundToTheMedalALossStartsItAgain() throws Exception
    {
        int[] progress = (int[]) getStatic("SaveSlots", "progress");
        enter(true);
        assertEquals(0, progress[3]);
        press(FIRE);
        assertTrue(waitForEvent(3));
        // Place 3 is out of the first three, so the championship ends at state 80 with progress
        // -1; FIRE there starts it again at 0.
        finish(3, 80);
        assertEquals(-1, progress[3]);
        press(FIRE);
        assertTrue(waitForEvent(3));
        assertEquals(0, progress[3]);
        for (int round = 0; round < 3; round++)
        {
            assertEquals(round, field("raceRound"));
            // Places 2, 1 and 0 for rounds 0 to 2 each stay in the first three: rounds 0 and 1 go
            // to 90 with progress 1 and 2, and the last goes to 100 with progress back at -1.
            finish(2 - round, round < 2 ? 90 : 100);
            assertEquals(round < 2 ? round + 1 : -1, progress[3]);
            if (round < 2)
            {
                press(FIRE);
                assertTrue(waitForEvent(3));
            }
        }
        assertEquals("gold", 0, ((Integer) get(get(scene(), "medalSprite"), "frame")).intValue());
        previousLane = field("playerLane");
        quitThroughPause();
        assertTrue(waitForMenu(8));
    }

    @Test
    public void b_swimsARaceWithPausesKeepsTimeAndRecordThenFalseStartsOnTryAgain() throws Exception
    {
        enter(false);
        exceptionCaught();
        press(FIRE);
        assertTrue(waitForEvent(3));
        set(scene(), "playerLane", (previousLane + 1) % 4);
        frames(2);
        Object block = get(scene(), "startButton");
        // Touches 8 pixels inside the top-left corner of the start button.
        touch((Integer) get(block, "x") + 8, (Integer) get(block, "y") + 8);
        assertTrue("the block of this race takes the touch", waitForEvent(6));
        swim(7);
        assertTrue(waitForEvent(7));
        frames(10);
        // Calling hideNotify and then showNotify, as when the application is hidden and shown
        // again, must leave the race in pause state 200.
        call(canvas(), "hideNotify");
        call(canvas(), "showNotify");
        assertTrue(waitForEvent(200));
        frames(2);
        // The shown time is read a second apart: while paused it must not move, and after resuming
        // it may have gained less than a second.
        int paused = shownTime();
        Thread.sleep(1000);
        assertEquals(paused, shownTime());
        press(FIRE);
        assertTrue(waitForEvent(7));
        frames(2);
        assertTrue("the pause is not counted", shownTime() - paused < 1000);
        // The soft key pauses and resumes as well, a second route besides the notify calls.
        press(RIGHT_SOFT);
        assertTrue(waitForEvent(200));
        settle();
        press(RIGHT_SOFT);
        assertTrue(waitForEvent(7));
        swim(-1);
        assertTrue(waitForEvent(9));
        assertFalse("the race is drawn without an exception", exceptionCaught());
        int time = playerTime();
        assertTrue(time > 60000);
        frames(2);
        // The shown time drops the last millisecond digit, hence time / 10 * 10.
        assertEquals(time / 10 * 10, shownTime());
        // The finished time becomes entry 2 of the record table.
        assertEquals(time, ((int[]) getStatic("SaveSlots", "records"))[2]);
        assertFalse("new record shown", (Boolean) callStatic("SoundManager", "isTimerDone", 0));
        int place = ((int[]) get(scene(), "finishOrder"))[field("playerLane")];
        assertEquals(place < 3, get(scene(), "qualified"));
        press(FIRE);
        assertTrue(waitForEvent(80));
        // FIRE at try again (80) restarts through 3 to the block at 6; an immediate FIRE there
        // gives state 10, which ends at 80 unqualified with the record unchanged.
        press(FIRE);
        assertTrue(waitForEvent(3));
        press(FIRE);
        assertTrue(waitForEvent(6));
        press(FIRE);
        assertTrue(waitForEvent(10));
        assertTrue(waitForEvent(80));
        assertEquals("a false start does not qualify", false, get(scene(), "qualified"));
        assertEquals(time, ((int[]) getStatic("SaveSlots", "records"))[2]);
        // RIGHT picks the other try-again choice, so FIRE returns to the main menu.
        press(RIGHT);
        press(FIRE);
        assertTrue(waitForMenu(8));
    }
}
