package z.playw.mahjong;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.ui.ColorScreen;
import game.ui.GameCanvas;
import game.ui.GameCanvasBase;
import game.ui.MahjongGame;

/**
 * MIDlet игры: создаёт холст и игру и запускает игровой цикл в своём потоке.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    public static MahjongGame game;
    public static StringBuffer playerName = new StringBuffer();
    public static StringBuffer textBuffer = new StringBuffer();
    public static String appName;
    public boolean active;
    private Thread thread;

    /**
     * Запускает игру при первом старте MIDlet.
     */
    protected void startApp() {
        // startApp runs again after each pause, and this check keeps the game from being created
        // twice.
        if(this.thread != null) {
            return;
        }

        appName = this.getAppProperty("MIDlet-Name");
        GameCanvasBase.canvas = new GameCanvas();
        // ColorScreen stays on the canvas until run hands it to the game.
        GameCanvasBase.canvas.screen = new ColorScreen();
        Display.getDisplay(this).setCurrent(GameCanvasBase.canvas);
        game = new MahjongGame(this);
        this.active = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Открывает меню паузы, когда телефон прерывает игру.
     */
    protected void pauseApp() {
        pauseGame();
    }

    /**
     * Завершает MIDlet.
     */
    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Игровой поток: заставка, затем холст отдаётся игре, игровой цикл и выход после него.
     */
    public void run() {
        game.startGame();
        GameCanvasBase.canvas.screen = game;
        game.runGameLoop();
        // The MIDlet ends itself only if the loop stopped with active cleared.
        if(!this.active) {
            this.notifyDestroyed();
        }
    }

    /**
     * Открывает меню паузы, если идёт игра, как правая софт-клавиша.
     */
    public static void pauseGame() {
        // This acts only during play (screen 0, sub-state 1); in any other state it does nothing.
        if(game != null && game.screenState == 0 && game.subState == 1) {
            game.screenState = 3;
            game.menuItems = game.getMenuItems(3);
            game.selectedIndex = 0;
        }
    }

    /**
     * Сохраняет имя игрока в хранилище Alias.
     */
    public static void saveAlias() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The name is stored as one writeUTF string, which is the form the tests read back.
            new DataOutputStream(bytes).writeUTF(playerName.toString());
            MahjongGame.writeRecord("Alias", bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
