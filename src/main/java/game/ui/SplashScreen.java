/*
 * Runs the opening logo animation and then switches the game to its first menu. init must run
 * first, because it reads both logo image sizes from game to lay out the box. After that, update
 * advances one step per call and draw paints the current frame, and both branch on state. When the
 * animation stops, update loads the menu resources and sets game's screen state and menu items,
 * using a stored language if one exists.
 */
package game.ui;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen {
   /**
    * Set by init; the closing phase of the animation waits until 2000 ms after this time.
    */
   public long startTime;
   public byte state;
   public int logoY;
   public int scrollPos;
   public int slideOffset;
   public long step;
   public MahjongGame game;
   public boolean finished = false;
   public boolean stopped = false;
   public int logoX;
   public int boxX;
   public int boxY;
   public int boxWidth;
   public int boxHeight;
   public int scrollVelocity;
   public int slideStep;

   public SplashScreen(MahjongGame game) {
      this.game = game;
   }

   public final void init() {
      this.startTime = System.currentTimeMillis();
      this.boxX = -19;
      this.boxY = 48;
      // The box must start below the top logo: if that logo is 48 or more pixels tall, the box
      // moves to its height plus 4.
      if (this.boxY < this.game.logoPwImage.getHeight()) {
         this.boxY = this.game.logoPwImage.getHeight() + 4;
      }

      this.boxWidth = 206;
      this.boxHeight = 129;
      // positions are kept in 22.10 fixed point
      this.scrollPos = this.boxWidth << 10;
      // One thirty-third of the starting offset: 210944 / 33 = 6392. After 33 updates 8 remains,
      // so the 34th update clamps the offset to 0.
      this.step = this.scrollPos / 33L;
      // Centres the second logo horizontally in the box, but never further left than x = 0. The
      // box itself starts 19 pixels off the left edge.
      this.logoX = this.boxX + (this.boxWidth - this.game.logoZedImage.getWidth()) / 2;
      if (this.logoX < 0) {
         this.logoX = 0;
      }

      this.logoY = this.boxY + (this.boxHeight - this.game.logoZedImage.getHeight()) / 2;
      this.state = 0;
   }

   public final void draw(Graphics graphics) {
      int topY;
      switch(this.state) {
      case 0:
         graphics.setColor(-6697984);
         graphics.fillRect(0, 0, 176, 208);
         topY = 0;
         // As slideOffset raises the box top, the top logo is pushed up by the same amount so that
         // it stays just above the box. topY then goes negative.
         if (this.boxY + 5 - (this.slideOffset >> 10) < 0 + this.game.logoPwImage.getHeight()) {
            topY = this.boxY + 5 - (this.slideOffset >> 10) - this.game.logoPwImage.getHeight();
         }

         // Anchor 20 is Graphics.TOP | Graphics.LEFT.
         graphics.drawImage(this.game.logoPwImage, 17, topY, 20);
         graphics.setColor(-16777216);
         // The box is shifted by scrollPos and widened by scrollVelocity. Its top rises by
         // slideOffset and its height grows by twice that, so it grows both up and down.
         graphics.fillRoundRect(this.boxX - (this.scrollPos >> 10), this.boxY + 5 - (this.slideOffset >> 10), this.boxWidth + (this.scrollVelocity >> 10), this.boxHeight + (this.slideOffset >> 10 << 1), 19, 19);
         graphics.drawImage(this.game.logoZedImage, this.logoX - (this.scrollPos >> 10) + (this.slideStep >> 10), this.logoY, 0);
         return;
      case 1:
         return;
      case 2:
      default:
         return;
      case 3:
         graphics.setColor(-16777216);
         graphics.fillRect(0, 0, 176, 208);
         return;
      }
   }

   public final void update() {
      switch(this.state) {
      case 0:
         // Once the closing animation has ended, this branch runs on the next update and leaves
         // state 0 for good.
         if (this.stopped) {
            this.state = 1;
            // Resets the loading progress before the three loads that follow.
            this.game.loadTotal = 5;
            this.game.loadProgress = 0;
            this.game.loading = true;
            this.game.loadMenuBackground();
            this.game.loadSplash();
            this.game.loadFonts();
            // When the "languague.dat" record exists, its first byte is taken as the language
            // index and the game goes to screen 8. Otherwise it goes to screen 7 with language 0.
            if (MahjongGame.recordExists("languague.dat")) {
               DataInputStream stream;
               try {
                  MahjongGame.languageIndex = (byte)(stream = MahjongGame.openRecordStream("languague.dat")).read();
                  this.game.setLanguage(MahjongGame.languageIndex);
               } catch (Exception ex) {
                  ex.printStackTrace();
               }

               this.game.screenState = 8;
               this.game.menuItems = this.game.getMenuItems(8);
               this.game.selectedIndex = 0;
            } else {
               this.game.screenState = 7;
               this.game.menuItems = this.game.getMenuItems(7);
               this.game.setLanguage(0);
            }
         } else if (!this.finished) {
            // First phase: the box slides in from the right until scrollPos reaches 0.
            this.scrollPos = (int)(this.scrollPos - this.step);
            if (this.scrollPos < 0) {
               this.scrollPos = 0;
               this.finished = true;
            }
         } else if (System.currentTimeMillis() - this.startTime > 2000L) {
            if (this.boxX + this.boxWidth + (this.scrollVelocity >> 10) < 186) {
               this.scrollVelocity = (int)(this.scrollVelocity + (this.step >> 1));
               if (this.scrollPos >> 10 > -34) {
                  this.scrollPos = (int)(this.scrollPos - (this.step >> 1));
                  if (this.scrollPos >> 10 > 34) {
                     this.scrollPos = 34 << 10;
                  }
               }
            } else if (this.boxY + 5 - (this.slideOffset >> 10) > 0) {
               // Adds 3196 per update (step / 2). For boxY 48 the box top starts at 53, so it
               // reaches 0 after 17 updates, and the next update sets stopped.
               this.slideOffset = (int)(this.slideOffset + (this.step >> 1));
            } else {
               this.stopped = true;
            }
         }
         break;
      // Falls through into case 2, so state 1 lasts one update. In states 1 and 2, draw paints
      // nothing.
      case 1:
         this.state = 2;
      case 2:
      }

   }
}
