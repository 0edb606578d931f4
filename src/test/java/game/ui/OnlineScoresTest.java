/*
 * Checks online high scores end to end. The phone gets score and web URLs on a free local port,
 * and from test b on a score server runs from stubs/ScoreServer.java as a separate Java process.
 * The tests run in name order and each builds on the last: a sees the connection error, b and c
 * register JOHN and then JOHN1, d and e send and list a score, f restarts the server and registers
 * again, and g opens the web link, which ends the MIDlet.
 */
package game.ui;

import static game.ui.Phone.CLEAR;
import static game.ui.Phone.FIRE;
import static game.ui.Phone.LEFT_SOFT;
import static game.ui.Phone.RIGHT_SOFT;
import static game.ui.Phone.answer;
import static game.ui.Phone.choose;
import static game.ui.Phone.dialogText;
import static game.ui.Phone.game;
import static game.ui.Phone.playLevel;
import static game.ui.Phone.press;
import static game.ui.Phone.waitFor;
import static game.ui.Phone.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import z.playw.mahjong.GameMIDlet;

/** Online high scores against the stand-in score server from stubs/. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoresTest {
    private static int port;
    private static Process server;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Binding port 0 gets a free port from the system; the socket is closed at once so the
        // server can bind that port later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Phone.start("Score-Server-URL", "http://localhost:" + port + "/score", "Score-Web-URL", "http://localhost:" + port + "/web");
        Phone.toMainMenu(false);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    private static void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the server source file directly with this JVM's java launcher; inheritIO puts its
        // output in the test log.
        server = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(port)).inheritIO().start();
        long end = System.currentTimeMillis() + 30000;
        // Polls every 100 ms until a connection succeeds and fails the test after 30 seconds.
        while (true) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (Exception notYet) {
                assertTrue("score server start", System.currentTimeMillis() < end);
                Phone.sleep(100);
            }
        }
    }

    /** Main menu, High scores, first list, yes to "a name is needed". */
    private static void askFirstListWithoutName() {
        choose(MahjongGame.langStrings[3]);
        waitForScreen(19);
        choose(MahjongGame.langStrings[56]);
        assertEquals(MahjongGame.highScoreTexts[2], dialogText());
        answer(LEFT_SOFT);
    }

    private static void typeName(int... keys) {
        assertEquals(MahjongGame.highScoreTexts[5], dialogText());
        press(keys);
    }

    /** Waits for the score list the server sent (highScores was cleared before asking). */
    private static void waitForList() {
        // Callers set highScores to null first, so a non-null list here is the fresh one from the
        // server.
        waitFor("the list", () -> game.highScores != null && game.dialog == null && game.screenState == 19 && game.subState == 1);
    }

    /**
     * No server is running yet, so the request fails. The dialog joins highScoreTexts[7] and [14],
     * and backing out leaves the name empty.
     */
    @Test
    public void a_withNoServerTheGameSaysConnectionErrorAndGoesBack() {
        assertEquals(7, game.menuItems.length);
        askFirstListWithoutName();
        assertEquals(MahjongGame.highScoreTexts[7] + ". " + MahjongGame.highScoreTexts[14], dialogText());
        answer(RIGHT_SOFT);
        waitFor("the list menu", () -> game.screenState == 19 && game.subState == 0);
        assertEquals("", GameMIDlet.playerName.toString());
        press(RIGHT_SOFT);
        waitForScreen(4);
    }

    @Test
    public void b_firstUseAsksANameTypedByMultiTapAndShowsTheList() throws Exception {
        startServer();
        askFirstListWithoutName();
        // '5' and three quick '6' presses type J and O.
        typeName('5', '6', '6', '6', LEFT_SOFT);
        assertEquals("JO", MahjongGame.keypad.buffer.toString());
        // Six single taps fill the text to eight letters; the two further '3' presses leave it
        // unchanged, as the assertion expects.
        press('2', '3', '4', '5', '6', '7', '3', '3');
        assertEquals("a quick second tap at the 8th letter keeps it", "JOADGJMP", MahjongGame.keypad.buffer.toString());
        // Six CLEARs take the eight letters back to JO.
        press(CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR);
        game.highScores = null;
        // From JO, '44' gives H and '66' gives N, and the A from '2' is cleared again, so JOHN is
        // sent.
        typeName('4', '4', '6', '6', '2', CLEAR, LEFT_SOFT);
        waitForList();
        assertEquals("JOHN", GameMIDlet.playerName.toString());
        // The name is also saved as a UTF string in record 1 of the Alias store.
        RecordStore alias = RecordStore.openRecordStore("Alias", false);
        assertEquals("JOHN", new DataInputStream(new ByteArrayInputStream(alias.getRecord(1))).readUTF());
        alias.closeRecordStore();
        // No score has been sent yet, so the list is empty.
        assertEquals(0, game.highScores.length);
        press(FIRE);
        waitForScreen(4);
    }

    @Test
    public void c_aTakenNameGetsTheServersSuggestion() throws Exception {
        // Forgetting the name in memory and in the store makes the game ask again. The server
        // already holds JOHN and answers with JOHN1 after highScoreTexts[11].
        GameMIDlet.playerName.setLength(0);
        RecordStore.deleteRecordStore("Alias");
        askFirstListWithoutName();
        typeName('5', '6', '6', '6', '4', '4', '6', '6', LEFT_SOFT);
        assertEquals(MahjongGame.highScoreTexts[11] + " JOHN1", dialogText());
        game.highScores = null;
        answer(LEFT_SOFT);
        waitForList();
        assertEquals("JOHN1", GameMIDlet.playerName.toString());
        press(FIRE);
        waitForScreen(4);
    }

    @Test
    public void d_sendingTheScoreAfterALostRoundShowsThePlayerRanked() {
        choose(MahjongGame.langStrings[1]);
        playLevel(1);
        // These presses play the round until subState 9, which the test calls no more moves.
        press('3', '1', '4', '1', '6', '1');
        waitFor("no more moves", () -> game.subState == 9);
        press(FIRE);
        waitForScreen(18);
        Phone.resultsToMessage();
        answer(FIRE);
        assertEquals(MahjongGame.highScoreTexts[0], dialogText());
        game.highScores = null;
        answer(LEFT_SOFT);
        waitForList();
        // The only score sent is ranked first, so highlightIndex is 0 and the entry holds JOHN1
        // with totalScore.
        assertEquals(5, game.pendingAction);
        assertEquals(1, game.highScores.length);
        assertEquals(0, game.highlightIndex);
        assertEquals("JOHN1", game.highScores[0].playerName);
        assertEquals(game.totalScore, game.highScores[0].score);
        press(FIRE);
        waitForScreen(4);
    }

    @Test
    public void e_theSecondListHoldsEveryScoreSent() {
        choose(MahjongGame.langStrings[3]);
        waitForScreen(19);
        game.highScores = null;
        choose(MahjongGame.langStrings[55]);
        waitForList();
        // The list for langStrings[55] uses request type 2 and still holds the one score sent in
        // test d.
        assertEquals(2, game.requestType);
        assertEquals(1, game.highScores.length);
        assertEquals("JOHN1", game.highScores[game.highlightIndex].playerName);
        press(FIRE);
        waitForScreen(4);
    }

    @Test
    public void f_aNameTheServerDoesNotKnowIsAskedAgain() throws Exception {
        // A new server process does not know JOHN1, so the game shows highScoreTexts[1], and JOHN
        // typed again becomes the player name.
        server.destroy();
        server.waitFor();
        startServer();
        choose(MahjongGame.langStrings[3]);
        waitForScreen(19);
        choose(MahjongGame.langStrings[56]);
        assertEquals(MahjongGame.highScoreTexts[1], dialogText());
        answer(LEFT_SOFT);
        typeName('5', '6', '6', '6', '4', '4', '6', '6', LEFT_SOFT);
        waitFor("the name", () -> "JOHN".equals(GameMIDlet.playerName.toString()));
        waitFor("the list", () -> game.dialog == null && game.screenState == 19 && game.subState == 1);
        press(FIRE);
        waitForScreen(4);
    }

    @Test
    public void g_webLinkOpensTheEncryptedLinkWithThePlayerCodeAndEndsTheGame() {
        List<String> messages = new ArrayList<>();
        // The emulator's message listener receives the link the game opens.
        Message.addListener((level, title, text, error) -> messages.add(text));
        GameMIDlet midlet = MahjongGame.midlet;
        choose(MahjongGame.langStrings[4]);
        assertEquals(MahjongGame.highScoreTexts[16], dialogText());
        press(LEFT_SOFT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(midlet.active);
        waitFor("the link", () -> !messages.isEmpty());
        String link = messages.get(0);
        // The link must end with the web URL, the dat parameter and 32 uppercase hex digits.
        // Choosing it also ends the MIDlet, leaving active false.
        assertTrue(link, link.matches(".*http://localhost:" + port + "/web\\?dat=[0-9A-F]{32}$"));
    }
}
