/*
 * Plays table tennis matches in the emulator, shortening each one by writing points straight into
 * the running scene and calling its scorePoint. The tests check the winning rule, the serve order,
 * championship progress and what is saved when a match is left. The game starts once for the
 * class, and every test must begin at main menu 8, which is checked before each. The after-hook
 * ends any match left running and presses the soft key until the menu returns, so a failed test
 * does not strand the next one.
 */
package beijing;

import static beijing.Emulator.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The table tennis (RallyScreen), started from the main menu and played with the keys. */
public class TableTennisTest
{
    private static final int SERVE_POWER = 6, PLAYER_POINT = 12, OPPONENT_POINT = 13, WIN = 14, LOSE = 15, RESULT = 70,
            TRY_AGAIN = 80, NEXT_ROUND = 90, WIN_GAME = 100, PAUSED = 200;

    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
        toMainMenu(0, false);
    }

    /** Sets fields of the running match between two frames. */
    private static void score(String... namesAndValues) throws Exception
    {
        // The writes happen under the canvas lock, which keeps them between two frames. Arguments
        // alternate name and value, so an odd count throws at the missing value.
        synchronized (canvas())
        {
            for (int i = 0; i < namesAndValues.length; i += 2)
            {
                set(scene(), namesAndValues[i], Integer.valueOf(namesAndValues[i + 1]));
            }
        }
    }

    private static void scorePoint(boolean player) throws Exception
    {
        synchronized (canvas())
        {
            call(scene(), "scorePoint", player);
        }
    }

    private static int record(int k) throws Exception
    {
        // Reads int k of the current slot: the id is 0x84070000 plus 16 per slot plus k, turned
        // into an offset by Platform.getOffset. For example, slot 1 and k 2 ask for 0x84070012.
        return (Integer) callStatic("Platform", "readInt", callStatic("Platform", "getOffset",
                0x84070000 + 16 * (Integer) callStatic("SaveSlots", "slot") + k));
    }

    /**
     * Main menu to the table tennis (a new match, or the championship match left, through "Continue"), through the
     * start screen, the intro, the VS panel and the ready state to the power bar.
     */
    private static void startMatch(boolean championship, boolean continueOld) throws Exception
    {
        // Items 0, 1 and 2 open menus 10, 11 and 9; item 3 on that menu is the table tennis.
        choose(continueOld ? 2 : championship ? 1 : 0);
        assertTrue(waitForMenu(continueOld ? 9 : championship ? 11 : 10));
        choose(3);
        // Either menu can come next, so the wait accepts 12 or 24 for up to 5 seconds.
        assertTrue(waitFor(new Condition()
        {
            public boolean holds() throws Exception
            {
                return menuState() == 12 || menuState() == 24;
            }
        }, 5000));
        if (menuState() == 12) // a championship is under way: "Yes", start a new one
        {
            press(RIGHT);
            press(FIRE);
        }
        assertTrue(waitForMenu(24));
        choose(0);
        assertTrue(waitForEvent(3)); // the intro, after the start screen
        frames(10);
        press(FIRE);
        assertTrue(waitForEvent(4)); // the VS panel
        press(FIRE);
        assertTrue(waitForEvent(5));
        press(FIRE);
        assertTrue(waitForEvent(SERVE_POWER));
    }

    private static void quitFromPause() throws Exception
    {
        // The soft key is pressed only when the match is not already paused.
        if (sceneState() != PAUSED)
        {
            press(RIGHT_SOFT);
        }
        assertTrue(waitForEvent(PAUSED));
        choose(1); // quit to the menu
        assertTrue(waitForMenu(8));
    }

    @Before
    public void atMainMenu() throws Exception
    {
        assertTrue(waitForMenu(8));
    }

    @After
    public void backToTheMainMenu() throws Exception
    {
        Object scene = scene();
        if (scene != null && scene != menu()) // a failed test left the match running: end it
        {
            synchronized (canvas())
            {
                call(scene, "setState", 2);
            }
        }
        // Up to four times, waits 3 seconds for main menu 8 and presses the right soft key after
        // each miss to back out of any screen left open. After the fourth miss it gives up, and
        // the next test's atMainMenu check fails instead.
        for (int i = 0; i < 4 && !waitFor(new Condition()
        {
            public boolean holds() throws Exception
            {
                return scene() == menu() && menuState() == 8;
            }
        }, 3000); i++)
        {
            press(RIGHT_SOFT);
        }
    }

    @Test
    public void playsASingleMatchToTheWinAndHandsBackToTheMainMenu() throws Exception
    {
        startMatch(false, false);
        // With the opponent still at 0, the next point the player wins makes 11-0.
        score("playerPoints", "10", "playerSavedPoints", "10");
        // serve on the power bar, then return every ball with the action key until the last point is won
        long end = System.currentTimeMillis() + 120000; // a long rally can take half a minute or more
        while (sceneState() != WIN && System.currentTimeMillis() < end)
        {
            // After a point the wait lets the scene reach WIN before another FIRE is sent.
            if (sceneState() == PLAYER_POINT || sceneState() == OPPONENT_POINT)
            {
                Thread.sleep(1100);
                if (sceneState() == WIN)
                {
                    break;
                }
            }
            press(FIRE);
        }
        assertEquals(WIN, sceneState());
        assertEquals("11", text(0x84050011)); // the player's score on the board
        assertEquals(field("matchWonText"), field("labelText"));
        press(FIRE);
        assertTrue(waitForEvent(RESULT));
        // A single match leaves progress at -1 and int 1 of the slot at 0.
        assertEquals(-1, callStatic("SaveSlots", "getProgress"));
        assertEquals(0, record(1));
        press(FIRE);
        assertTrue(waitForEvent(TRY_AGAIN));
        // RIGHT turns tryAgain off, so FIRE goes to the main menu rather than to a new match.
        press(RIGHT);
        assertEquals(Boolean.FALSE, get(scene(), "tryAgain"));
        press(FIRE);
        assertTrue(waitForMenu(8));
        // The flag with value 4 in the canvas's stateFlags must be clear once the menu is back.
        assertEquals(0, (Integer) getStatic("GameCanvas", "stateFlags") & 4);
    }

    @Test
    public void elevenPointsWinOnlyWithATwoPointLeadAndTheServeChangesEveryPointFromTenAll() throws Exception
    {
        startMatch(false, false);
        score("playerPoints", "10", "playerSavedPoints", "10", "opponentPoints", "10", "opponentSavedPoints", "10");
        // At 10-10 the player scores, and 11-10 still sits in state 12 after 1.2 seconds instead
        // of winning.
        scorePoint(true);
        assertTrue(waitForEvent(PLAYER_POINT));
        Thread.sleep(1200);
        assertEquals(PLAYER_POINT, sceneState()); // 11-10 is no win
        // playerSavedPoints moves only when FIRE confirms the point, so it lags the shown score
        // until then.
        assertEquals(10, field("playerSavedPoints"));
        press(FIRE);
        assertEquals(11, field("playerSavedPoints"));
        assertEquals(8, sceneState()); // 21 points played: the opponent serves
        scorePoint(false);
        Thread.sleep(1200);
        press(FIRE);
        assertEquals(SERVE_POWER, sceneState()); // 11-11: the player serves
        scorePoint(true);
        Thread.sleep(1200);
        press(FIRE);
        scorePoint(true);
        assertTrue(waitForEvent(WIN)); // 13-11
        // Two FIREs go from WIN through result screen 70 to try again 80.
        press(FIRE);
        press(FIRE);
        assertTrue(waitForEvent(TRY_AGAIN));
        press(FIRE); // try again: a new match at 0-0
        assertTrue(waitForEvent(SERVE_POWER));
        assertEquals(0, field("playerPoints") + field("opponentPoints"));
        quitFromPause();
    }

    @Test
    public void championshipGoesThroughALostSemiFinalToTheBronzeMedal() throws Exception
    {
        startMatch(true, false);
        // Progress is 0 for the first round, 1 after winning it, 2 for the bronze match after the
        // semi-final is lost, and -1 once the medal is given.
        assertEquals(0, callStatic("SaveSlots", "getProgress"));
        score("playerPoints", "10", "playerSavedPoints", "10");
        scorePoint(true);
        assertTrue(waitForEvent(WIN));
        press(FIRE);
        press(FIRE);
        assertTrue(waitForEvent(NEXT_ROUND));
        assertEquals(1, callStatic("SaveSlots", "getProgress"));
        press(FIRE);
        assertTrue(waitForEvent(SERVE_POWER));
        assertEquals(4096, field("coefLow"));
        score("opponentPoints", "10", "opponentSavedPoints", "10");
        scorePoint(false); // the semi-final is lost: on to the bronze match
        assertTrue(waitForEvent(LOSE));
        press(FIRE);
        assertTrue(waitForEvent(RESULT));
        press(FIRE);
        assertTrue(waitForEvent(NEXT_ROUND));
        assertEquals(2, callStatic("SaveSlots", "getProgress"));
        assertEquals(1, field("bronzeMatch"));
        press(FIRE);
        assertTrue(waitForEvent(SERVE_POWER));
        score("playerPoints", "10", "playerSavedPoints", "10");
        scorePoint(true);
        assertTrue(waitForEvent(WIN));
        press(FIRE);
        press(FIRE);
        assertTrue(waitForEvent(WIN_GAME));
        // The bronze match gives medal frame 2.
        assertEquals(2, get(get(scene(), "medalSprite"), "frame"));
        assertEquals(-1, callStatic("SaveSlots", "getProgress"));
        press(FIRE);
        assertTrue(waitForMenu(8));
    }

    @Test
    public void aPausedChampionshipMatchIsLeftAndContinuedWithItsScore() throws Exception
    {
        startMatch(true, false);
        // The 5-3 score is set before the rally, so it can be checked in the saved slot after
        // quitting.
        score("playerPoints", "5", "playerSavedPoints", "5", "opponentPoints", "3", "opponentSavedPoints", "3");
        press(FIRE);
        assertTrue(waitForEvent(9)); // a rally
        press(RIGHT_SOFT);
        assertTrue(waitForEvent(PAUSED));
        choose(0); // resume: the rally starts again with a serve
        assertTrue(waitForEvent(SERVE_POWER));
        // hideNotify on its own pauses the match.
        call(canvas(), "hideNotify");
        assertTrue(waitForEvent(PAUSED));
        call(canvas(), "showNotify");
        int opponent = field("opponentCountry");
        quitFromPause();
        assertEquals(0, callStatic("SaveSlots", "getProgress"));
        // Leaving the match saves the opponent country, the player's points and the opponent's
        // points as ints 0 to 2 of the slot; progress stays at 0, so Continue finds the match.
        assertEquals(opponent, record(0));
        assertEquals(5, record(1));
        assertEquals(3, record(2));
        // Continue through menu 9 must bring back the same opponent and the 5-3 score.
        startMatch(true, true);
        assertEquals(opponent, field("opponentCountry"));
        assertEquals(5, field("playerPoints"));
        assertEquals(3, field("opponentSavedPoints"));
        quitFromPause();
    }
}
