/*
 * Implemented by each screen GameCanvas runs: key filtering and delivery, per-frame update,
 * drawing, and hide and show notice.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameScene
{
    int filterKey(final int button);
    
    void onKey(final int button, final boolean pressed);
    
    void update();
    
    void render(final Graphics graphics);
    
    void onHide();
    
    void onShow();
}
