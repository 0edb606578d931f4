package game.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Экран игры: рисуется на общем холсте и получает его клавиши.
 */
public abstract class GameCanvasBase {
    public static GameCanvas canvas;

    /**
     * Рисует экран.
     */
    public abstract void paintScreen(Graphics g);

    /**
     * Обрабатывает нажатие клавиши.
     */
    public void onKeyPressed(int keyCode) {
    }

    /**
     * Обрабатывает отпускание клавиши.
     */
    public void onKeyReleased(int keyCode) {
    }

    /**
     * Приостанавливает игру, когда холст скрыт.
     */
    public void pauseGame() {
    }

    /**
     * Просит холст перерисовать кадр.
     */
    public final void paintGameFrame() {
        canvas.repaint();
    }
}
