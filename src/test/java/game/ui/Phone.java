package game.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import z.playw.mahjong.GameMIDlet;

/** Runs the game headless in MicroEmulator, as a phone would, and presses its keys. */
final class Phone {
    /**
     * These are the key codes the game's keypad maps: -6 left soft, -7 right soft, -5 select, -8
     * clear.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int CLEAR = -8;

    static MahjongGame game;

    private Phone() {
    }

    /** Starts GameMIDlet with mahjong.jad, each given property set to the value after it. */
    static MahjongGame start(String... properties) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("mahjong.jad")), StandardCharsets.UTF_8);
        for (int i = 0; i < properties.length; i += 2) {
            // Each named property line of the JAD is replaced whole, and (?m) makes ^ and $ match
            // at every line. A name absent from the JAD is not added.
            jad = jad.replaceAll("(?m)^" + properties[i] + ":.*$", properties[i] + ": " + properties[i + 1]);
        }
        File file = File.createTempFile("mahjong", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        // Loading through the system class loader makes GameMIDlet.game below the same static
        // field the emulated MIDlet sets.
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", file.getPath(), "z.playw.mahjong.GameMIDlet"});
        waitFor("the game", () -> GameMIDlet.game != null);
        game = GameMIDlet.game;
        return game;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Every wait gives up after 30 s and reports the screen state it was stuck in.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen " + game.screenState + "/" + game.subState + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases one key, then gives the game loop time to take it. */
    static void press(int... keys) {
        for (int key : keys) {
            GameCanvasBase.canvas.keyPressed(key);
            GameCanvasBase.canvas.keyReleased(key);
            // Waiting 120 ms lets the game loop take each key and keeps repeated digits well
            // inside the 1000 ms multi-tap window.
            sleep(120);
        }
    }

    static void waitForScreen(int screen) {
        waitFor("screen " + screen, () -> game.screenState == screen);
    }

    /** Moves the menu cursor to the item and selects it. */
    static void choose(String item) {
        int index = Arrays.asList(game.menuItems).indexOf(item);
        assertTrue(item + " in " + Arrays.toString(game.menuItems), index >= 0);
        // The cursor moves one step per press, and the loop re-reads selectedIndex after the game
        // has moved it.
        while (game.selectedIndex != index) {
            press(game.selectedIndex < index ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Waits for a dialog that takes keys (not a "please wait" one), returns its text. */
    static String dialogText() {
        waitFor("a dialog", () -> game.dialog != null && game.dialog.mode != 2);
        return game.dialog.text;
    }

    /** Answers the open dialog with the key and waits for it to close. */
    static void answer(int key) {
        dialogText();
        TextDialog dialog = game.dialog;
        press(key);
        // The check compares identity, so a new dialog replacing this one also counts as closed.
        waitFor("the dialog to close", () -> game.dialog != dialog);
    }

    /** First start: language, sound and title up to the main menu. */
    static void toMainMenu(boolean sound) {
        waitForScreen(7);
        press(FIRE);
        waitForScreen(8);
        // On screen 8, item 11 turns sound on and item 12 turns it off.
        choose(MahjongGame.langStrings[sound ? 11 : 12]);
        waitForScreen(9);
        press(FIRE);
        waitForScreen(4);
    }

    /** From the difficulty menu through door, intro text, falling tiles and "ROUND n" to play. */
    static void playLevel(int difficulty) {
        waitForScreen(12);
        choose(MahjongGame.langStrings[16 + difficulty]);
        waitFor("the door", () -> game.screenState == 5 && game.subState >= 1);
        press(FIRE);
        answer(FIRE);
        waitFor("falling tiles", () -> game.screenState == 0 && game.subState == 0);
        press(FIRE);
        waitFor("the round title", () -> game.subState == 10);
        press(FIRE);
        waitFor("play", () -> game.screenState == 0 && game.subState == 1);
    }

    /** From the results, through the door, to the message before the next round; returns its text. */
    static String resultsToMessage() {
        // Select pages through the results until the screen changes.
        while (game.screenState == 18) {
            press(FIRE);
        }
        waitFor("the character", () -> game.screenState == 5 && game.subState >= 1);
        press(FIRE);
        return dialogText();
    }

    /** Lays out a board of tiles {layer, row, col, face} in place of the level. */
    static void layBoard(int[]... tiles) {
        for (byte[] layer : game.board) {
            Arrays.fill(layer, (byte) 0);
        }
        for (int[] tile : tiles) {
            byte[] layer = game.board[tile[0]];
            // The board is 14 cells wide and a tile covers 2x2 cells. Row 1, column 2 is cell 16,
            // and the tile also fills 17, 30 and 31.
            int cell = tile[1] * 14 + tile[2];
            // The face is stored plus 3, which keeps it above the 0 of empty cells and the 2 in
            // the tile's other three cells.
            layer[cell] = (byte) (tile[3] + 3);
            layer[cell + 1] = 2;
            layer[cell + 14] = 2;
            layer[cell + 15] = 2;
        }
        // Both counters are set to the number of tiles laid.
        game.tileCount = tiles.length;
        game.pieceCount = tiles.length;
    }

    /** Puts the cursor on the tile at layer, row, col and presses select. */
    static void select(int layer, int row, int col) {
        game.cursorLayer = layer;
        game.cursorRow = row;
        game.targetRow = row;
        game.cursorCol = col;
        game.targetCol = col;
        press(FIRE);
    }

    static int tileAt(int layer, int row, int col) {
        return game.board[layer][row * 14 + col];
    }
}
