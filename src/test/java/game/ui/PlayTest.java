/*
 * Drives one emulated phone through offline play, and each test takes over the screen, board and
 * saved record left by the one before, so the name-sorted test order fixed on the class is
 * required. Phone's helpers press keys and wait on game state, while layBoard replaces a level
 * with a small hand-made board whose faces are stored as face + 3. The first tests create and
 * reload a saved game, the middle ones check matching, undo and the pause menu on one board, and
 * the last ones lose, win and cheat through whole rounds.
 */
package game.ui;

import static game.ui.Phone.FIRE;
import static game.ui.Phone.LEFT_SOFT;
import static game.ui.Phone.RIGHT_SOFT;
import static game.ui.Phone.answer;
import static game.ui.Phone.choose;
import static game.ui.Phone.dialogText;
import static game.ui.Phone.game;
import static game.ui.Phone.layBoard;
import static game.ui.Phone.playLevel;
import static game.ui.Phone.press;
import static game.ui.Phone.select;
import static game.ui.Phone.tileAt;
import static game.ui.Phone.waitFor;
import static game.ui.Phone.waitForScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing rounds offline: levels, matching, undo, pause, saved game, won and lost rounds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Copy of the board left by the last new game in test a, which is the difficulty-1 level; test
     * b expects the saved game to bring it back.
     */
    private static byte[][] savedBoard;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Score-Online is set to false in the jad so rounds end offline, which test f relies on.
        Phone.start("Score-Online", "false");
        Phone.toMainMenu(false);
    }

    /**
     * Reads 60 big-endian shorts as five blocks of twelve rows, counts the set bits in the low 14
     * bits of the first ten rows of each block and skips the other two; for example a row of
     * 0x0005 adds 2. Test a compares the sum with game.tileCount.
     */
    private static int tilesInLevel(int level) throws Exception {
        DataInputStream in = new DataInputStream(PlayTest.class.getResourceAsStream("/level" + level + ".dat"));
        int tiles = 0;
        for (int row = 0; row < 5 * 12; row++) {
            int bits = in.readShort();
            if (row % 12 < 10) {
                tiles += Integer.bitCount(bits & 0x3fff);
            }
        }
        return tiles;
    }

    /**
     * RIGHT_SOFT opens the pause menu (screen 3), and its item langStrings[13] returns to the main
     * menu (screen 4).
     */
    private static void pauseToMainMenu() {
        press(RIGHT_SOFT);
        waitForScreen(3);
        choose(MahjongGame.langStrings[13]);
        waitForScreen(4);
    }

    /** Play, dropping a saved game after the question. */
    private static void newGame() {
        choose(MahjongGame.langStrings[1]);
        // Play leads to screen 10 when a saved game exists and straight to the difficulty menu
        // (screen 12) when it does not; on screen 10, langStrings[14] asks question
        // langStrings[48], and LEFT_SOFT drops the saved game.
        waitFor("play menu", () -> game.screenState == 10 || game.screenState == 12);
        if (game.screenState == 10) {
            choose(MahjongGame.langStrings[14]);
            assertEquals(MahjongGame.langStrings[48], dialogText());
            answer(LEFT_SOFT);
        }
    }

    @Test
    public void a_newGameOnEachDifficultyReachesPlayWithTheLevelsTiles() throws Exception {
        // Runs from hardest to easiest, so the saved game left at the end is difficulty 1, and
        // each level must hold fewer tiles than the one above it.
        for (int level = 4; level >= 1; level--) {
            newGame();
            playLevel(level);
            assertEquals(level, MahjongGame.difficulty);
            assertEquals(tilesInLevel(level), game.tileCount);
            assertEquals(game.tileCount, game.pieceCount);
            assertTrue(level == 4 || game.tileCount < tilesInLevel(level + 1));
            // Each layer is cloned because game.board keeps changing in later tests.
            savedBoard = new byte[5][];
            for (int layer = 0; layer < 5; layer++) {
                savedBoard[layer] = game.board[layer].clone();
            }
            pauseToMainMenu();
        }
        assertTrue(MahjongGame.recordExists("status.dat"));
    }

    @Test
    public void b_continueRestoresTheSavedBoardAndNewGameAsksFirst() {
        // Emptying the board first means the comparison below can only pass if the board is read
        // back from the saved game.
        for (byte[] layer : game.board) {
            Arrays.fill(layer, (byte) 0);
        }
        choose(MahjongGame.langStrings[1]);
        waitForScreen(10);
        choose(MahjongGame.langStrings[14]);
        // RIGHT_SOFT declines the new-game question and must leave both screen 10 and the saved
        // game in place.
        answer(RIGHT_SOFT);
        assertEquals(10, game.screenState);
        choose(MahjongGame.langStrings[15]);
        waitFor("play", () -> game.screenState == 0 && game.subState == 1);
        assertArrayEquals(savedBoard, game.board);
        // Cells of 3 or more hold a tile's face, as tileCountOf also assumes, so the restored
        // cursor must sit on a tile.
        assertTrue(tileAt(game.cursorLayer, game.cursorRow, game.cursorCol) >= 3);
        assertEquals(1, MahjongGame.difficulty);
        assertEquals(tileCountOf(savedBoard), game.tileCount);

        // Lays 35 tiles per layer (5 rows by 7 columns, two cells apart), with faces cycling
        // through 0 to 35; 128 tiles fill three layers and 23 places of the fourth. For i = 40:
        // layer 1, row 0, column 10, face 4.
        int[][] tiles = new int[128][];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new int[]{i / 35, i % 35 / 7 * 2, i % 7 * 2, i % 36};
        }
        layBoard(tiles);
        byte[][] fullBoard = new byte[5][];
        for (int layer = 0; layer < 5; layer++) {
            fullBoard[layer] = game.board[layer].clone();
        }
        // What pausing saves here, and what the second reload must return, is this laid board
        // rather than the level.
        pauseToMainMenu();
        for (byte[] layer : game.board) {
            Arrays.fill(layer, (byte) 0);
        }
        choose(MahjongGame.langStrings[1]);
        waitForScreen(10);
        choose(MahjongGame.langStrings[15]);
        waitFor("play", () -> game.screenState == 0 && game.subState == 1);
        assertArrayEquals(fullBoard, game.board);
    }

    /**
     * Counts cells of 3 or more, the value layBoard writes only in a tile's top-left cell, so each
     * tile counts once.
     */
    private static int tileCountOf(byte[][] board) {
        int tiles = 0;
        for (byte[] layer : board) {
            for (byte cell : layer) {
                tiles += cell >= 3 ? 1 : 0;
            }
        }
        return tiles;
    }

    @Test
    public void c_hidingTheGameOrAStalledLoopOpensThePauseMenu() {
        // Showing another Displayable hides the canvas, which must open the pause menu with
        // langStrings[15] as its first item.
        Display display = Display.getDisplay(MahjongGame.midlet);
        display.setCurrent(new Form("call"));
        waitForScreen(3);
        assertEquals(MahjongGame.langStrings[15], game.menuItems[0]);
        display.setCurrent(GameCanvasBase.canvas);
        choose(MahjongGame.langStrings[15]);
        waitFor("play", () -> game.screenState == 0 && game.subState == 1);
        // Holding the monitor of MahjongGame.keypad for 2.5 s with LEFT down, and only then
        // releasing the key, must also end on the pause menu.
        synchronized (MahjongGame.keypad) {
            GameCanvasBase.canvas.keyPressed(Phone.LEFT);
            Phone.sleep(2500);
        }
        GameCanvasBase.canvas.keyReleased(Phone.LEFT);
        waitForScreen(3);
        choose(MahjongGame.langStrings[15]);
        waitFor("play", () -> game.screenState == 0 && game.subState == 1);
    }

    // A(0,0,0) face 5, B(0,0,2) face 8 shut in by A and C; C(0,0,4) and F(0,4,8) face 6;
    // D(0,4,4) face 7 under E(1,4,4) face 7; seasons G(0,8,0) 24 and H(0,8,12) 27.
    @Test
    public void d_onlyFreeTilesOfTheSameFaceMatch() {
        layBoard(new int[]{0, 0, 0, 5}, new int[]{0, 0, 2, 8}, new int[]{0, 0, 4, 6}, new int[]{0, 4, 4, 7},
                new int[]{1, 4, 4, 7}, new int[]{0, 4, 8, 6}, new int[]{0, 8, 0, 24}, new int[]{0, 8, 12, 27});
        int pairs = game.pairsRemoved;
        // Selecting the shut-in B must leave nothing selected.
        select(0, 0, 2);
        assertEquals(-1, game.selectedCol);
        select(1, 4, 4);
        assertEquals(1, game.selectedLayer);
        // After E is selected, picking the covered D of the same face must end with no selection
        // rather than a pair.
        select(0, 4, 4);
        assertEquals(-1, game.selectedCol);
        select(0, 0, 0);
        assertEquals(0, game.selectedCol);
        // C's face differs from A's, so the selection moves to column 4 and nothing is removed.
        select(0, 0, 4);
        assertEquals(4, game.selectedCol);
        assertEquals(8, game.tileCount);
        // Clock reading in seconds, used to check that time keeps running after the pair goes.
        long clock = game.minutes * 60 + game.seconds;
        select(0, 4, 8);
        waitFor("the pair to vanish", () -> game.screenState == 0 && game.subState == 1 && game.tileCount == 6);
        assertEquals(0, tileAt(0, 0, 4));
        assertEquals(0, tileAt(0, 4, 8));
        assertEquals(pairs + 1, game.pairsRemoved);
        waitFor("the clock", () -> game.minutes * 60 + game.seconds > clock);
    }

    @Test
    public void e_undoBringsTheLastPairBack() {
        int undos = game.undoCount;
        // The '*' key undoes the last pair, C and F, so their stored value of face 6 + 3 comes
        // back.
        press('*');
        waitFor("the pair to come back", () -> game.screenState == 0 && game.subState == 1 && game.tileCount == 8);
        assertEquals(6 + 3, tileAt(0, 0, 4));
        assertEquals(6 + 3, tileAt(0, 4, 8));
        assertEquals(undos + 1, game.undoCount);
        press(RIGHT_SOFT);
        waitForScreen(3);
        // After an undo, the pause menu no longer offers langStrings[9].
        assertFalse(Arrays.asList(game.menuItems).contains(MahjongGame.langStrings[9]));
        // A second RIGHT_SOFT leaves the pause menu and returns to play.
        press(RIGHT_SOFT);
        waitForScreen(0);
    }

    @Test
    public void f_noMovesLeftLosesTheRoundAndGoesBackToTheMainMenuOffline() {
        // G and H have different faces, 24 and 27, yet must match each other.
        select(0, 8, 0);
        select(0, 8, 12);
        waitFor("the seasons to vanish", () -> game.screenState == 0 && game.subState == 1 && game.tileCount == 6);
        // Once C and F are gone, neither A nor B has another tile of its face, and D lies under E,
        // so no pair is left and the round ends with subState 9.
        select(0, 0, 4);
        select(0, 4, 8);
        waitFor("no more moves", () -> game.subState == 9);
        press(FIRE);
        waitForScreen(18);
        assertEquals(9, game.pendingAction);
        // This score row is -25 points for each undo made.
        assertEquals(-25 * game.undoCount, game.roundScores[4]);
        String message = Phone.resultsToMessage();
        // Lost-round messages are langStrings 41 to 47.
        assertTrue(message, Arrays.asList(MahjongGame.langStrings).subList(41, 48).contains(message));
        answer(FIRE);
        waitForScreen(4);
        // Offline, a lost round deletes status.dat and resets the total score to 0.
        assertFalse(MahjongGame.recordExists("status.dat"));
        assertEquals(0, game.totalScore);
    }

    @Test
    public void g_clearingTheBoardWinsTheRoundAndStartsTheNext() {
        newGame();
        playLevel(1);
        // Two free tiles of face 3 at both ends of the top row; matching them clears the board.
        layBoard(new int[]{0, 0, 0, 3}, new int[]{0, 0, 12, 3});
        select(0, 0, 0);
        select(0, 0, 12);
        waitFor("well done", () -> game.subState == 4);
        press(FIRE);
        waitForScreen(18);
        assertEquals(4, game.pendingAction);
        // The first score row must equal pointValues[1], the entry for the difficulty just played.
        assertEquals(MahjongGame.pointValues[1], game.roundScores[0]);
        String message = Phone.resultsToMessage();
        // Won-round messages are langStrings 31 to 40.
        assertTrue(message, Arrays.asList(MahjongGame.langStrings).subList(31, 41).contains(message));
        answer(FIRE);
        assertEquals(2, game.roundCount);
        waitFor("falling tiles", () -> game.screenState == 0 && game.subState == 0);
        // The next level's tile count must match the tiles actually on its board.
        assertEquals(tileCountOf(game.board), game.tileCount);
    }

    @Test
    public void h_secretCodeThenOneLosesAndThreeWins() {
        // Starts from the falling tiles of round 2 left by test g.
        press(FIRE);
        waitFor("the round title", () -> game.subState == 10);
        press(FIRE);
        waitFor("play", () -> game.subState == 1);
        // A lone '1' before the sequence must change nothing.
        press('1');
        assertEquals(1, game.subState);
        // The keys 3, 1, 4, 1, 6 enter the sequence, and the final 1 loses the round (subState 8);
        // a '3' afterwards wins it (subState 4).
        press('3', '1', '4', '1', '6', '1');
        waitFor("a lost round", () -> game.subState == 8);
        press('3');
        waitFor("well done", () -> game.subState == 4);
    }
}
