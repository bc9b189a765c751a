/*
 * Drives the emulated game through two sessions that share a file-backed record store, checking
 * that what the first session writes is read back by the second. Each test wipes the emulator's
 * folder under the user's home first, so nothing from an earlier run leaks in. It then starts
 * again with the same "--rms file" option, so the second start reads what the first one wrote. The
 * helpers build on the Emulator statics (start, choose, press, waitForMenu, waitForEvent), which
 * move the game between numbered menu and scene states. Every wait is asserted, so a stalled step
 * fails at once.
 */
package beijing;

import static beijing.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** What the player sets is kept in the record stores: quitting the game and starting it again finds it. */
public class PersistenceTest
{
    /**
     * Removes a file or a whole tree depth first, children before their parent, because
     * File.delete does not remove a directory that still holds files. listFiles returns null for a
     * plain file or a missing path, and the loop condition treats that as no children.
     */
    private static void delete(File file)
    {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
            delete(children[i]);
        }
        file.delete();
    }

    // a popup's button in the font of the selected one: bold where the other is plain
    private static boolean looksSelected(int button) throws Exception
    {
        // Takes the popup's text widget for the given button and uses the int its getInt returns
        // for 2 as an index into the Platform font table, then reports whether that font is bold.
        Object text = ((Object[]) get(menu(), "itemWidgets"))[button];
        Object font = ((Object[]) getStatic("Platform", "fonts"))[(Integer) call(text, "getInt", 2)];
        return (Boolean) call(font, "isBold");
    }

    private static void startAnew() throws Exception
    {
        // Dropping this folder removes any record stores a previous run left, so the first session
        // starts from defaults.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        start("--rms file");
    }

    // the main menu's item (0 single event, 1 championship, 2 continue), then the event, its profile and its intro
    private static void enter(int item, int event) throws Exception
    {
        choose(item);
        // Continue (item 2) leads to menu 9; single event (0) and championship (1) lead to 10 plus
        // the item, so 10 or 11.
        assertTrue(waitForMenu(item == 2 ? 9 : 10 + item));
        choose(event);
        assertTrue(waitForMenu(24));
        choose(0);
        // Event 2 goes to scene state 2 and then, after FIRE, to 51; any other event goes to 3 and
        // then 4.
        assertTrue(waitForEvent(event == 2 ? 2 : 3));
        frames(20);
        press(FIRE);
        assertTrue(waitForEvent(event == 2 ? 51 : 4));
    }

    @Test
    public void nameCountryRoundRecordAndVolumeSurviveQuittingAndStartingAgain() throws Exception
    {
        startAnew();
        toMainMenu(0, true);
        ((int[]) getStatic("SaveSlots", "records"))[1] = 12345;
        toProfile(true, 0);
        // On profile menu 24, item 1 opens menu 25, where the key '5' is typed, and item 2 opens
        // menu 26, where DOWN changes the choice; FIRE returns to 24 each time.
        choose(1);
        assertTrue(waitForMenu(25));
        press('5');
        press(FIRE);
        assertTrue(waitForMenu(24));
        choose(2);
        assertTrue(waitForMenu(26));
        press(DOWN);
        press(FIRE);
        assertTrue(waitForMenu(24));
        choose(0);
        quitHurdlesAtTheLine();
        assertTrue(waitForMenu(8));
        // Main menu item 4 opens menu 13, and its item 0 opens menu 14, where UP and a choice
        // change a setting before returning to 13.
        choose(4);
        assertTrue(waitForMenu(13));
        choose(0);
        assertTrue(waitForMenu(14));
        press(UP);
        choose(0);
        assertTrue(waitForMenu(13));
        settle();
        press(RIGHT_SOFT);
        assertTrue(waitForMenu(8));

        settle();
        press(RIGHT_SOFT);
        // The right soft key on the main menu opens prompt 21 with button 0 highlighted, and FIRE
        // on that button keeps the game at menu 8.
        assertTrue(waitForMenu(21));
        assertTrue(looksSelected(0) && !looksSelected(1));
        press(FIRE);
        assertTrue("No stays in the game", waitForMenu(8));
        settle();
        press(RIGHT_SOFT);
        assertTrue(waitForMenu(21));
        // RIGHT moves the highlight to button 1, and FIRE there leads to state 22.
        press(RIGHT);
        assertTrue(looksSelected(1) && !looksSelected(0));
        press(FIRE);
        assertTrue(waitForMenu(22));
        // The frame counter is sampled and compared a second later: an unchanged count shows that
        // nothing is being drawn any more.
        final int lastFrame = (Integer) getStatic("GameCanvas", "frameCount");
        Thread.sleep(1000);
        assertEquals("the MIDlet has ended", lastFrame, getStatic("GameCanvas", "frameCount"));

        // Second session: same option, same store on disk, nothing deleted.
        start("--rms file");
        toMainMenu(0, true);
        assertEquals(6, callStatic("SoundManager", "getVolume"));
        assertFalse("Continue is enabled", (Boolean) call(menu(), "isDisabled", 2));
        // Loads slot 0, so the getters below read what the first session saved there.
        callStatic("SaveSlots", "selectSlot", 0, true);
        assertEquals(0, callStatic("SaveSlots", "getProgress"));
        assertEquals(8, callStatic("SaveSlots", "getCountry"));
        assertEquals("Playerj", text((Integer) callStatic("SaveSlots", "getNameTextId")));
        callStatic("SaveSlots", "loadRecordText", 0x84050011);
        assertEquals("12.34", text(0x84050011));
        // Opens menu.sav without creating it (false) and reads twice through the same handle.
        Object store = callStatic("RecordStoreFile", "create", "menu.sav", false);
        assertEquals(0, call(store, "readInt", 3)); // the menu keeps 3 records: this read fails
        assertEquals("the next read is not failed with it", 7, call(store, "readInt", 0));
        call(store, "close");
    }

    @Test
    public void aSingleEventLeavesTheChampionshipRoundOfItsEventToContinueAfterARestart() throws Exception
    {
        startAnew();
        toMainMenu(0, false);
        int[] targets = null;
        for (int item = 1; item >= 0; item--) // the javelin and the table tennis, as a championship, then as single events
        {
            // On the first pass (item 1) both events start as a championship and are quit; on the
            // second pass (item 0) the same events run as single events after that.
            enter(item, 2);
            if (item == 1)
            {
                // Only the championship javelin's targets are kept, as a copy that does not share
                // the scene's array.
                targets = ((int[]) get(scene(), "targetDistances")).clone();
            }
            quitThroughPause();
            assertTrue(waitForMenu(8));
            enter(item, 3);
            // Under the canvas lock, item 1 sets 5 - 3 = 2 and 3 + 4 = 7, while item 0 sets 5 and
            // 3.
            synchronized (canvas())
            {
                set(scene(), "playerSavedPoints", 5 - 3 * item);
                set(scene(), "opponentSavedPoints", 3 + 4 * item);
            }
            quitThroughPause();
            assertTrue(waitForMenu(8));
        }
        start("--rms file");
        toMainMenu(0, false);
        // Continue after the restart must bring back the championship values (the kept targets, 2
        // and 7), not the single event's 5 and 3 that were set last.
        enter(2, 2);
        assertArrayEquals(targets, (int[]) get(scene(), "targetDistances"));
        quitThroughPause();
        assertTrue(waitForMenu(8));
        enter(2, 3);
        assertEquals(2, field("playerPoints"));
        assertEquals(7, field("opponentPoints"));
    }
}
