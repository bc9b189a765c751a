/*
 * Starts the game once for the class with a version attribute, then checks that it goes from the
 * language menu (6) to the main menu (8), that text 0x8800006B ends with that version, and that
 * with the sound off no tune plays.
 */
package beijing;

import static beijing.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start("MIDlet-Version: 2.3.4");
    }

    @Test
    public void startsThroughLanguageSoundSplashAndLoadingToTheMainMenu() throws Exception
    {
        assertTrue(waitForMenu(6));
        assertEquals("Language / Langue / Lingua / Sprache / Idioma", text(0x84040000));
        toMainMenu(3, false);
        assertEquals(8, menuState());
        assertEquals("100 m Hürden", text(0x88000011));
        assertTrue(text(0x8800006B).endsWith("Version 2.3.4"));
        assertEquals(Boolean.FALSE, getStatic("SoundManager", "soundOn"));
        assertEquals("no tune plays with the sound off", -1, getStatic("SoundManager", "playingIndex"));
    }
}
