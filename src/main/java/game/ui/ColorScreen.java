/*
 * Fills the whole 176 by 208 screen with the colour in color, which defaults to opaque black.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

public final class ColorScreen extends GameCanvasBase {
   public int color = -16777216;

   public final void paintScreen(Graphics graphics) {
      graphics.setColor(this.color);
      graphics.fillRect(0, 0, 176, 208);
   }
}
