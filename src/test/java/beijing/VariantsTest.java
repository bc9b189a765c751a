/*
 * Starts the game with JAD attributes that turn on the upsell item or the demo mode, and follows
 * each one to state 22 and the opening of its link. A listener installed once before the tests
 * collects the emulator's messages in one buffer. A link counts as opened when its address appears
 * there.
 */
package beijing;

import static beijing.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The upsell and demo variants that the JAD's attributes switch on; each ends in the link and the exit. */
public class VariantsTest
{
    /**
     * Never cleared, so each test looks for an address that no other test uses.
     */
    private static final StringBuffer requests = new StringBuffer();

    @BeforeClass
    public static void listen()
    {
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable throwable)
            {
                requests.append(title).append(text).append('\n');
            }
        });
    }

    private static void assertOpensAndEnds(String url) throws Exception
    {
        // State 22, which ends the game, must come first; then the address is waited for up to 5
        // seconds.
        assertTrue(waitForMenu(22));
        assertTrue(waitFor(new Condition()
        {
            public boolean holds() throws Exception
            {
                return requests.indexOf(url) >= 0;
            }
        }, 5000));
    }

    @Test
    public void upsellAddsMoreGamesThatOpensItsLink() throws Exception
    {
        start("Glu-Upsell-Enabled: true", "Glu-Upsell-Url: http://localhost/more-games");
        toMainMenu(0, false);
        // Upsell adds an eighth item, the last one, which is chosen at index 7.
        assertEquals(8, get(menu(), "itemCount"));
        choose(7);
        assertOpensAndEnds("http://localhost/more-games");
    }

    @Test
    public void demoShowsItsScreensAroundAnEventAndOpensTheFullVersion() throws Exception
    {
        start("Glu-Demo-Enabled: true", "Glu-Demo-Url: http://localhost/full-version");
        toMainMenu(0, false);
        // Reads each item's next menu from the menu's state table, 4 bytes apart: item i is at
        // stateTableOffset + 4 * i.
        int[] next = new int[(Integer) get(menu(), "itemCount")];
        for (int i = 0; i < next.length; i++)
        {
            next[i] = (Integer) callStatic("Platform", "readInt", (Integer) get(menu(), "stateTableOffset") + 4 * i);
        }
        assertArrayEquals("single events, full version, records, options, help, about: no championship",
                new int[] { 10, 30, 17, 13, 19, 20 }, next);
        choose(0);
        assertTrue(waitForMenu(10));
        choose(0);
        assertTrue(waitForMenu(31));
        press(FIRE);
        // In the demo, finishing the hurdles leads to screen 32, and FIRE there goes on to the
        // link.
        quitHurdlesAtTheLine();
        assertTrue(waitForMenu(32));
        press(FIRE);
        assertOpensAndEnds("http://localhost/full-version");
    }
}
