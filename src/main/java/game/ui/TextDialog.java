/*
 * A modal text box drawn over the game, with word-wrapped text, an optional scrollbar and soft-key
 * hints. Each static helper builds the dialog and stores it in game.dialog so that game's frame
 * painting draws it. readText and showChoice then block the calling thread in runLoop until a key
 * ends the dialog; afterwards they clear game.dialog and return the typed text or the choice.
 * runLoop runs keypad input and scrolling in fixed 80 ms ticks and repaints on every pass. Mode 3
 * edits the shared keypad buffer directly.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.mahjong.GameMIDlet;

public final class TextDialog
{
    public MahjongGame game;
    /**
     * Behaviour switch: 0 is a message, 1 a two-way choice, 2 has no input or hints, and 3 is text
     * entry into the keypad buffer.
     */
    public int mode;
    public String text;
    /**
     * Set only in modes 0 and 1: mode 1 gives 1 or 2, mode 0 gives 0.
     */
    public int result;
    /**
     * Output of font.wrap for the current textWidth. It is wrapped again when the scrollbar takes
     * width, and its length gives the total text height.
     */
    public short[][] lines;
    public BitmapFont font;
    public Image image;
    public byte[] confirmButton;
    public byte[] backButton;
    /**
     * Mode 3 only: the buffer length must be from minLength to maxLength for confirm to end entry
     * and for its hint to show.
     */
    public int maxLength;
    public int minLength;
    private static final int DIR_NONE = -1;
    private static final int DIR_UP = 1;
    private static final int DIR_DOWN = 2;
    public int width;
    public int height;
    public int x;
    public int y;
    public int textWidth;
    public int textHeight;
    public int textX;
    public int textY;
    /**
     * Set from the last key handled and read by each tick, so scrolling continues until another
     * key event changes it.
     */
    private int dir;
    private boolean running;
    public int scrollbarWidth;
    public int scrollbarX;
    public int scrollbarHeight;
    public int scrollbarY;
    public int thumbInsetX;
    public int thumbInsetY;
    public boolean scrollable;
    /**
     * Pixel scroll position, kept by tick between 0 and (lines.length - visibleLines) times the
     * line pitch.
     */
    public int scrollOffset;
    public int visibleLines;

    private TextDialog(String text, BitmapFont font, int mode, MahjongGame game, boolean tall, int reserved) {
        this.scrollable = false;
        this.dir = DIR_NONE;
        this.scrollOffset = 0;
        this.visibleLines = 0;
        this.font = font;
        this.text = "";
        this.mode = 0;
        this.width = 0;
        this.x = 0;
        this.height = 0;
        this.y = 0;
        this.textWidth = 0;
        this.textX = 0;
        this.textHeight = 0;
        this.textY = 0;
        this.scrollbarWidth = 0;
        this.scrollbarX = 0;
        this.scrollbarHeight = 0;
        this.scrollbarY = 0;
        this.thumbInsetX = 0;
        this.thumbInsetY = 0;
        this.result = 0;
        this.game = game;
        this.text = text;
        this.mode = mode;
        // tall dialogs sit in the middle of the screen, short ones span the full width lower down
        if (tall) {

            this.width = 166;
            this.height = 100;
            this.y = 83;
        } else {
            this.width = 176;
            this.height = 60;
            this.y = 128;
        }

        // Shift binds looser than minus, so this is (176 - width) / 2. Tall: x 5, text area at
        // 16,95 and 144 by 76. Short: x 0, text area at 11,140 and 154 by 36.
        this.x = 176 - this.width >> 1;
        this.textX = this.x + 5 + 6;
        this.textY = this.y + 6 + 6;
        this.textWidth = this.width - 10 - 12;
        this.textHeight = this.height - 12 - 12;
        this.lines = font.wrap(this.text.toCharArray(), this.textWidth);
        int totalHeight;
        // With a 12-pixel pitch, a tall box holds 76 pixels: 6 lines (72) fit, but 7 lines (84)
        // turn scrolling on.
        if ((totalHeight = this.lines.length * (font.lineHeight + font.lineGap)) > this.textHeight) {
            // text does not fit: make room for a scrollbar and wrap again
            this.scrollable = true;
            this.scrollbarWidth = 7;
            this.textWidth -= this.scrollbarWidth;
            this.lines = font.wrap(this.text.toCharArray(), this.textWidth);
            this.scrollbarX = this.textX + this.textWidth;
            this.scrollbarY = this.textY;
            this.scrollbarHeight = this.textHeight;
            // (7 - 5) >> 1 = 1 centres the 5-pixel track and arrows in the 7-pixel bar.
            this.thumbInsetX = this.scrollbarWidth - 5 >> 1;
            this.thumbInsetY = this.scrollbarWidth - 5 >> 1;
        } else {
            // Centres text that fits: 3 lines of 12 in a 76-pixel area start 38 - 18 = 20 pixels
            // lower.
            this.textY = this.y + 6 + 6 + (this.textHeight >> 1) - (totalHeight >> 1);
        }

        // Counts whole lines only; tick's scroll limit and the thumb maths depend on this.
        this.visibleLines = this.textHeight / (font.lineHeight + font.lineGap);
    }

    public final void draw(Graphics graphics) {
        // In screen states 14 and 4, the splash is redrawn behind the box.
        if (this.game.screenState == 14 || this.game.screenState == 4) {
            this.game.drawSplash(graphics);
        }

        this.game.drawPanelAt(graphics, (byte) 1, this.x, this.y, this.width, this.height);
        graphics.setClip(this.textX, this.textY, this.textWidth, this.textHeight);
        this.font.drawLines(graphics, this.text.toCharArray(), this.lines, this.textX, this.textY - (this.scrollOffset % (this.font.lineHeight + this.font.lineGap)), this.textWidth, 1, this.scrollOffset / (this.font.lineHeight + this.font.lineGap), this.visibleLines + 2);
        if (this.mode == 3) {
            // Cuts the typed text to at most 8 characters each time it is painted, whatever
            // maxLength is.
            if (MahjongGame.keypad.buffer.length() >= 8) {
                MahjongGame.keypad.buffer.delete(8, MahjongGame.keypad.buffer.length());
            }

            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(9277234);
            // The typed text is drawn two line pitches below the text top, positioned at the
            // middle of the text area.
            this.font.drawString(graphics, MahjongGame.keypad.buffer.toString(), this.textX + (this.textWidth >> 1), this.textY + 2 * (this.font.lineHeight + this.font.lineGap), 1);
        }

        graphics.setClip(0, 0, 176, 208);
        if (this.scrollable) {
            graphics.setColor(0);
            // Track: a black 5-wide outer bar and a 3-wide inner bar, each inset from the top and
            // bottom.
            graphics.fillRect(this.scrollbarX + this.thumbInsetX, this.scrollbarY + 3 + 1, 5, this.scrollbarHeight - 6 - 2);
            graphics.setColor(13423158);
            graphics.fillRect(this.scrollbarX + this.thumbInsetX + 1, this.scrollbarY + 3 + 1 + 1, 3, this.scrollbarHeight - 6 - 2 - 2);
            graphics.setColor(9277234);
            int thumbHeight;
            // Thumb length is track length times visible height over total text height. Thumb
            // position is scrollOffset scaled to the free track. For a 76-pixel bar and 84 pixels
            // of text, the track is 64, the thumb is 4864 / 84 = 57 and the free track is 7. At
            // the maximum offset of 12, the thumb sits 7 lower.
            graphics.fillRect(this.scrollbarX + this.thumbInsetX + 2, this.scrollOffset * (this.scrollbarHeight - 6 - 2 - 4 - (thumbHeight = (this.scrollbarHeight - 6 - 2 - 4) * this.textHeight / (this.lines.length * (this.font.lineHeight + this.font.lineGap)))) / ((this.lines.length - this.visibleLines) * (this.font.lineHeight + this.font.lineGap)) + this.scrollbarY + 3 + 1 + 2, 1, thumbHeight);
            int row;
            int color;
            // arrow colour shows whether scrolling further in that direction is possible
            if (this.scrollOffset == 0) {
                color = 5016645;
            } else {
                color = -16777216;
            }

            graphics.setColor(color);

            // Rows 1, 3 and 5 pixels wide form an upward triangle. textY equals scrollbarY
            // whenever scrollable is set.
            for (row = 0; row < 3; ++row) {
                int lineX = this.scrollbarX + this.thumbInsetY + (3 - row - 1);
                graphics.drawLine(lineX, this.scrollbarY + row, lineX + 5 - (3 - row - 1 << 1) - 1, this.textY + row);
            }

            if (this.scrollOffset == (this.lines.length - this.visibleLines) * (this.font.lineHeight + this.font.lineGap)) {
                color = 5016645;
            } else {
                color = -16777216;
            }

            graphics.setColor(color);

            // The same triangle reversed, in the bottom three pixel rows of the bar.
            for (row = 0; row < 3; ++row) {
                int lineX = this.scrollbarX + this.thumbInsetY + row;
                graphics.drawLine(lineX, this.scrollbarY + this.scrollbarHeight - (3 - row), lineX + 5 - (row << 1) - 1, this.scrollbarY + this.scrollbarHeight - (3 - row));
            }
        }
        MahjongGame.drawFooterBar(graphics);
        if (this.mode != 2) {
            this.drawHints(graphics);
        }

    }

    /**
     * Confirm needs both confirmButton and image, and in mode 3 also a valid length. Back shows
     * only in modes 1 and 3, and in mode 3 only while the buffer is empty. While text is present,
     * the right icon is drawn instead. In screen 14, confirm moves to the right icon.
     */
    private void drawHints(Graphics graphics) {
        boolean showConfirm = false;
        boolean showBack = false;

        if (this.confirmButton != null && this.image != null) {
            if (this.mode != 3 || this.mode == 3 && MahjongGame.keypad.buffer.length() >= this.minLength && MahjongGame.keypad.buffer.length() <= this.maxLength) {
                showConfirm = true;
            }
        }

        if (this.backButton != null && (this.mode == 1 || this.mode == 3)) {
            if (this.mode != 3 || this.mode == 3 && MahjongGame.keypad.buffer.length() == 0) {
                showBack = true;
            }

            if (this.mode == 3 && MahjongGame.keypad.buffer.length() > 0) {
                graphics.setClip(0, 0, 208, 208);
                MahjongGame.drawRightIcon(graphics);
            }
        }

        if (showConfirm) {
            if (this.game.screenState == 14) {
                MahjongGame.drawRightIcon(graphics);
            } else {
                MahjongGame.drawLeftIcon(graphics);
            }
        }

        if (showBack) {
            MahjongGame.drawSmallRightIcon(graphics);
        }

    }

    /**
     * Clears the keypad and GameMIDlet.textBuffer, then blocks until entry ends. It returns the
     * keypad buffer: the confirmed text, or an empty string when backing out of an empty buffer.
     */
    public static String readText(String prompt, BitmapFont font, int color, Image image, byte[] confirmButton, byte[] backButton, MahjongGame
        game, int minLength, int maxLength) {
        game.dialog = new TextDialog(prompt, font, 3, game, true, 5);
        game.dialog.image = image;
        game.dialog.confirmButton = confirmButton;
        game.dialog.backButton = backButton;
        game.dialog.maxLength = maxLength;
        game.dialog.minLength = minLength;
        MahjongGame.keypad.reset(true);
        if (GameMIDlet.textBuffer.length() > 0) {
            GameMIDlet.textBuffer.delete(0, GameMIDlet.textBuffer.length());
        }

        game.dialog.runLoop();
        game.dialog = null;
        System.gc();
        return MahjongGame.keypad.buffer.toString();
    }

    /**
     * Blocks until the user answers and returns the result from handleKeys.
     */
    public static int showChoice(String text, boolean tall, BitmapFont font, int color, int mode, Image image, byte[] confirmButton, byte[] backButton, MahjongGame game) {
        game.dialog = new TextDialog(text, font, mode, game, tall, 5);
        game.dialog.image = image;
        game.dialog.confirmButton = confirmButton;
        game.dialog.backButton = backButton;
        game.dialog.runLoop();
        int result = game.dialog.result;
        game.dialog = null;
        System.gc();
        return result;
    }

    /**
     * No loop runs here: the dialog is painted once and flushed, then this waits for worker to
     * finish. Any InterruptedException from join is thrown to the caller.
     */
    public static void showWhileWaiting(String text, boolean tall, BitmapFont font, int color, Thread worker, MahjongGame
        game) throws Exception {
        game.dialog = new TextDialog(text, font, 2, game, tall, 5);
        game.dialog.image = null;
        game.paintGameFrame();
        GameCanvasBase.canvas.serviceRepaints();
        worker.join();
        game.dialog = null;
        System.gc();
    }

    /**
     * Drains every queued key. '2' and '8' become codes 5 and 6, which set scrolling up and down.
     * '5' becomes 2, the confirm code. Mode 2 ignores all keys.
     */
    private void handleKeys() {
        if (this.mode != 2) {
            while (MahjongGame.keypad.hasKey) {
                char key;
                // number keys double as navigation keys
                if ((key = MahjongGame.keypad.nextKey()) == '2') {
                    key = 5;
                } else if (key == '8') {
                    key = 6;
                } else if (key == '4') {
                    key = 3;
                } else if (key == '6') {
                    key = 4;
                } else if (key == '5') {
                    key = 2;
                }

                this.dir = key;
                // Only event type 0 acts on keys; type 1 stops scrolling.
                if (MahjongGame.keypad.eventType == 0) {
                    // && binds tighter, so key 0 confirms in every mode, but key 2 confirms only
                    // outside mode 3. Mode 0 in screen 14 does not close on confirm, and mode 3
                    // closes only at a valid length.
                    if (key == 0 || key == 2 && this.mode != 3) {
                        if (this.mode == 1) {
                            this.result = 1;
                            this.running = false;
                        } else if (this.mode == 0 && this.game.screenState != 14) {
                            this.result = 0;
                            this.running = false;
                        } else if (this.mode == 3 && MahjongGame.keypad.buffer.length() >= this.minLength && MahjongGame.keypad.buffer.length() <= this.maxLength) {
                            this.running = false;
                        }
                    }

                    // Key 1 picks the second answer in mode 1 and closes mode 0 in screen 14. In
                    // mode 3, keys 1 and 9 delete the last character, and close the dialog when
                    // the buffer is already empty.
                    if (key == 1 || key == 9) {
                        if (this.mode == 1 && key != 9) {
                            this.result = 2;
                            this.running = false;
                        }

                        if (this.mode == 3) {
                            if (MahjongGame.keypad.buffer.length() > 0) {
                                MahjongGame.keypad.buffer.deleteCharAt(MahjongGame.keypad.buffer.length() - 1);
                            } else {
                                this.running = false;
                            }
                        } else if (this.mode == 0 && key != 9 && this.game.screenState == 14) {
                            this.result = 0;
                            this.running = false;
                        }
                    }

                    // Any key other than codes 5 and 6 stops scrolling.
                    if (this.dir == 5) {
                        this.dir = DIR_UP;
                    } else if (this.dir == 6) {
                        this.dir = DIR_DOWN;
                    } else {
                        this.dir = DIR_NONE;
                    }
                } else if (MahjongGame.keypad.eventType == 1) {
                    this.dir = DIR_NONE;
                }
            }

        }
    }

    /**
     * Ticks at a fixed 80 ms step against a clock that has skipped time taken off, and repaints on
     * each pass. tick can end the loop partway through a catch-up.
     */
    private void runLoop() {
        this.running = true;
        long startTime = System.currentTimeMillis();
        long skippedTime = 0L;
        long nextTick = startTime;

        while (this.running) {
            long now;
            // after a stall, drop the lost time instead of running many ticks to catch up
            if ((now = System.currentTimeMillis() - skippedTime) - nextTick > 80L) {
                skippedTime += now - nextTick - 80L;
                now -= now - nextTick - 80L;
            }

            while (nextTick < now && this.running) {
                nextTick += 80L;
                this.tick();
            }

            this.game.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();

            try {
                Thread.sleep(10L);
            } catch (InterruptedException ignored) {
            }
        }

    }

    /**
     * Moves 5 pixels per tick, 62.5 pixels per second at 80 ms ticks, and clamps at both ends.
     * Scrolling is ignored when the text fits.
     */
    private void tick() {
        this.handleKeys();
        if (this.dir == DIR_UP) {
            if (!this.scrollable) {
                return;
            }

            this.scrollOffset -= 5;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        } else if (this.dir == DIR_DOWN) {
            if (!this.scrollable) {
                return;
            }

            this.scrollOffset += 5;
            if (this.scrollOffset >= (this.lines.length - this.visibleLines) * (this.font.lineHeight + this.font.lineGap)) {
                this.scrollOffset = (this.lines.length - this.visibleLines) * (this.font.lineHeight + this.font.lineGap);
            }
        }

    }
}
