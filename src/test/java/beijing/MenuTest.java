/*
 * Drives the menus of one headless MIDlet started with sound on, and each test returns to the main
 * menu (state 8) for the next. Input is keys, soft keys, character key codes and touch. Results
 * are read from the menu's selection and state, SoundManager, the save slots' arrays and the texts
 * the game holds. Some tests write straight into SaveSlots arrays to set up records or a
 * championship under way.
 */
package beijing;

import static beijing.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus as a player uses them, each test from the main menu back to it. */
public class MenuTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
        toMainMenu(0, true);
    }

    /**
     * Waits for the items to slide in before the right soft key steps back to the given state.
     */
    private static void back(int state) throws Exception
    {
        settle();
        press(RIGHT_SOFT);
        assertTrue(waitForMenu(state));
    }

    private static int[] progress() throws Exception
    {
        // The game's own array, so the tests' writes and reads act on the real slots.
        return (int[]) getStatic("SaveSlots", "progress");
    }

    @Test
    public void mainMenuMovesWithKeysSoftKeysAndTouchAndPlaysItsTune() throws Exception
    {
        assertTrue(waitForMenu(8));
        assertEquals(0, getStatic("SoundManager", "playingIndex"));
        while (selectedIndex() != 1)
        {
            press(DOWN);
        }
        // From item 1, one DOWN lands on item 3: item 2, Continue, is passed over.
        press(DOWN);
        assertEquals("Continue is disabled without a championship under way", 3, selectedIndex());
        press('b');
        assertEquals("b stands for 8 on a QWERTY keypad: down", 4, selectedIndex());
        // 302 - 168 + 120 + 12 = 266, the y that must hit item 5.
        touch(100, 302 - 24 * 7 + 24 * 5 + 12);
        assertEquals(5, selectedIndex());
        settle();
        press(LEFT_SOFT);
        assertTrue(waitForMenu(19));
        // The help menu plays tune index 3 instead of the main menu's 0.
        assertEquals(3, getStatic("SoundManager", "playingIndex"));
        back(8);
    }

    @Test
    public void profileTakesANameByKeypadAndTouchKeyboardAndACountryFromTheGrid() throws Exception
    {
        toProfile(true, 0);
        choose(1);
        assertTrue(waitForMenu(25));
        for (int i = 0; i < 10; i++)
        {
            press('*');
        }
        // Keypad presses and a touch on the on-screen keyboard together must leave the name "Bn".
        touch(3 + 26 + 13, 195);
        Thread.sleep(300);
        press('6');
        press('6');
        press(FIRE);
        assertTrue(waitForMenu(24));
        assertEquals("Bn", text((Integer) callStatic("SaveSlots", "getNameTextId")));
        choose(2);
        assertTrue(waitForMenu(26));
        for (int i = 0; i < 5; i++)
        {
            press(RIGHT);
        }
        // Five steps right and one down in the country grid must give country 13.
        press(DOWN);
        press(FIRE);
        assertTrue(waitForMenu(24));
        assertEquals(13, callStatic("SaveSlots", "getCountry"));
        back(11);
        back(8);
    }

    @Test
    public void aChampionshipLeftInAnEventIsContinuedOrStartedAgainAfterTheQuestion() throws Exception
    {
        toProfile(true, 0);
        choose(0);
        // Quitting the hurdles at the line leaves their championship under way (progress slot 1 at
        // 0), which enables Continue.
        quitHurdlesAtTheLine();
        assertTrue(waitForMenu(8));
        assertEquals(0, progress()[1]);
        choose(2);
        assertTrue(waitForMenu(9));
        assertEquals(0, selectedIndex());
        back(8);
        choose(1);
        assertTrue(waitForMenu(11));
        choose(0);
        assertTrue(waitForMenu(12));
        // FIRE on the default answer means No. RIGHT before FIRE answers yes and clears the
        // progress to -1.
        press(FIRE);
        assertTrue("No keeps the championship", waitForMenu(11));
        assertEquals(0, progress()[1]);
        choose(0);
        assertTrue(waitForMenu(12));
        press(RIGHT);
        press(FIRE);
        assertTrue(waitForMenu(24));
        assertEquals(-1, progress()[1]);
        back(11);
        back(8);
    }

    @Test
    public void recordPagesShowEachModesRecords() throws Exception
    {
        int[] records = (int[]) getStatic("SaveSlots", "records");
        // 12345 shows as seconds and hundredths, 12.34. 84000 shows as 1:24:00, that is 84
        // seconds.
        records[0] = 12345;
        records[3] = 84000;
        choose(3);
        assertTrue(waitForMenu(17));
        assertEquals("12.34", text(0x84050010));
        assertEquals("", text(0x84050012));
        choose(0);
        assertTrue(waitForMenu(18));
        assertEquals("1:24:00", text(0x84050011));
        back(8);
    }

    @Test
    public void optionsChangeTheVolumeAndResetTheChampionships() throws Exception
    {
        choose(4);
        assertTrue(waitForMenu(13));
        choose(0);
        assertTrue(waitForMenu(14));
        int volume = (Integer) callStatic("SoundManager", "getVolume");
        press(UP);
        press(UP);
        assertEquals(volume + 2, callStatic("SoundManager", "getVolume"));
        assertEquals(String.valueOf(volume + 2), text(0x84050014));
        choose(0);
        assertTrue(waitForMenu(13));
        // Marks a championship under way, so that confirming the reset in dialog 15 visibly sets
        // it back to -1.
        progress()[3] = 1;
        choose(1);
        assertTrue(waitForMenu(15));
        choose(1);
        assertTrue(waitForMenu(13));
        assertEquals(-1, progress()[3]);
        back(8);
    }

    @Test
    public void helpPagesScrollAndAboutShowsTheVersion() throws Exception
    {
        choose(5);
        assertTrue(waitForMenu(19));
        choose(2);
        assertTrue(waitForMenu(23));
        int page = (Integer) callStatic("Platform", "getOffset", 0x8406010F);
        assertEquals(0x88000012, callStatic("Platform", "readInt", page + 20));
        assertEquals(0x8800006F, callStatic("Platform", "readInt", page + 24));
        back(19);
        choose(0);
        assertTrue(waitForMenu(23));
        // Holding DOWN for 800 ms must scroll the help text away from its top.
        hold(DOWN, 800);
        assertTrue((Integer) call(get(menu(), "scrollPane"), "getScrollY") > 0);
        back(19);
        back(8);
        choose(6);
        assertTrue(waitForMenu(20));
        // The about text must end with the MIDlet-Version that Emulator.start writes into the JAD.
        assertTrue(text(0x8800006B), text(0x8800006B).endsWith("Version 1.1.1"));
        back(8);
    }

    @Test
    public void theTuneStopsWhileHiddenAndComesBackWhenShown() throws Exception
    {
        assertTrue(waitForMenu(8));
        // Hiding stops the tune (-1). After showing, sixty frames give the menu time to start it
        // again.
        call(canvas(), "hideNotify");
        assertEquals(-1, getStatic("SoundManager", "playingIndex"));
        call(canvas(), "showNotify");
        frames(60);
        assertEquals(0, getStatic("SoundManager", "playingIndex"));
    }
}
