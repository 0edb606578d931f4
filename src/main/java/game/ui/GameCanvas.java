/*
 * A full-screen canvas that passes paint, key press and key release events to the GameCanvasBase
 * held in screen, and asks it to pause when the canvas is hidden. Key repeats, pointer events and
 * show notifications are ignored. screen must be set before the first paint, key or hide event.
 */
package game.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
   public GameCanvasBase screen;

   public GameCanvas() {
      super.setFullScreenMode(true);
   }

   public final void paint(Graphics screenGraphics) {
      this.screen.paintScreen(screenGraphics);
   }

   public final void keyPressed(int keyCode) {
      this.screen.onKeyPressed(keyCode);
   }

   public final void keyRepeated(int keyCode) {
   }

   public final void keyReleased(int keyCode) {
      this.screen.onKeyReleased(keyCode);
   }

   public final void pointerDragged(int x, int y) {
   }

   public final void pointerPressed(int x, int y) {
   }

   public final void pointerReleased(int x, int y) {
   }

   public final void showNotify() {
   }

   public final void hideNotify() {
      this.screen.pauseGame();
   }
}
