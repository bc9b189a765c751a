/*
 * Runs the midlet lifecycle around the GameCanvas singleton. On the first startApp it records the
 * instance, installs the subclass's start scene, shows the canvas and starts it on a new thread.
 * Later startApp calls only call showNotify, and pauseApp calls hideNotify. destroyApp removes the
 * current displayable and requests garbage collection.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class BaseMidlet extends MIDlet
{
    public abstract GameScene createStartScreen();

    /**
     * Null until the first startApp; once set, later startApp calls skip creating another canvas
     * thread.
     */
    public static BaseMidlet	instance = null;
    public static boolean	debugLayoutBounds = false;
    public static boolean 	debugNodeOutlines = false;
    /**
     * Read by AnimatedSprite.paintClipped to draw outline boxes.
     */
    public static boolean	debugEnabled = false;

    public final void startApp() throws MIDletStateChangeException
    {
        if (instance == null)
        {
            instance = this;

            GameCanvas.getInstance();
            // The scene is set before the canvas is shown and before its thread starts.
            GameCanvas.setScene(createStartScreen());
            Display.getDisplay(this).setCurrent(GameCanvas.getInstance());

        // Run the canvas on its own thread
            new Thread(GameCanvas.getInstance()).start();
        }
        else
        {
            GameCanvas.getInstance().showNotify();
        }
    }

    public final void pauseApp()
    {
        GameCanvas.getInstance().hideNotify();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        GameCanvas.getInstance();
        Display.getDisplay(this).setCurrent(null);
        System.gc();
    }

}
