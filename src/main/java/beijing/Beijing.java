/*
 * Starts the game by handing BaseMidlet the GameMenu singleton as its first scene.
 */
package beijing;

import unnamed.BaseMidlet;
import unnamed.GameMenu;
import unnamed.GameScene;

public class Beijing extends BaseMidlet
{
    public final GameScene createStartScreen()
    {
        return GameMenu.getInstance();
    }
}
