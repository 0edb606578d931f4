/*
 * Walks one emulated phone, started offline with no language stored yet, through first start, a
 * repeated start, options, help, about and exit. Each test begins where the previous one stopped,
 * so the name-sorted order is needed, and z_ runs last because it ends the MIDlet.
 */
package game.ui;

import static game.ui.Phone.FIRE;
import static game.ui.Phone.DOWN;
import static game.ui.Phone.RIGHT_SOFT;
import static game.ui.Phone.choose;
import static game.ui.Phone.answer;
import static game.ui.Phone.dialogText;
import static game.ui.Phone.game;
import static game.ui.Phone.press;
import static game.ui.Phone.waitFor;
import static game.ui.Phone.waitForScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import z.playw.mahjong.GameMIDlet;

/** Start, menus, help, about and exit, offline. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenusTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("Score-Online", "false");
    }

    @Test
    public void a_firstStartAsksLanguageThenSoundAndTitle() {
        waitForScreen(7);
        assertArrayEquals(new String[]{"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL"}, game.menuItems);
        // DOWN twice moves to the third name, DEUTSCH, for which languageNames then gives SPRACHE;
        // the choice is stored in the languague.dat record.
        press(DOWN, DOWN, FIRE);
        waitForScreen(8);
        assertEquals("SPRACHE", MahjongGame.languageNames[MahjongGame.languageIndex]);
        assertTrue(MahjongGame.recordExists("languague.dat"));
        // langStrings[12] answers the sound question with no sound.
        choose(MahjongGame.langStrings[12]);
        waitForScreen(9);
        assertFalse(MahjongGame.soundEnabled);
        press(FIRE);
        waitForScreen(4);
        String[] texts = MahjongGame.langStrings;
        // The main menu must list langStrings 1, 2 and 4 to 7, in that order.
        assertArrayEquals(new String[]{texts[1], texts[2], texts[4], texts[5], texts[6], texts[7]}, game.menuItems);
    }

    @Test
    public void b_secondStartWithTheSameRecordStoreSkipsLanguage() {
        // A fresh SplashScreen installed with screenState 6 replays the start; because the
        // language record exists, it must go on to the sound question (screen 8) rather than the
        // language list (screen 7).
        SplashScreen again = new SplashScreen(game);
        again.init();
        game.splashScreen = again;
        game.screenState = 6;
        waitFor("the start to end", () -> game.screenState != 6);
        assertEquals(8, game.screenState);
        assertEquals("SPRACHE", MahjongGame.languageNames[MahjongGame.languageIndex]);
        choose(MahjongGame.langStrings[12]);
        waitForScreen(9);
        press(FIRE);
        waitForScreen(4);
    }

    @Test
    public void c_optionsLanguageReloadsEveryText() throws Exception {
        choose(MahjongGame.langStrings[2]);
        waitForScreen(13);
        // Options show the language entry under its current name, SPRACHE, and screen 16 is the
        // language list.
        choose("SPRACHE");
        waitForScreen(16);
        choose("ITALIANO");
        waitForScreen(13);
        String[] italian = lines("langit.dat");
        assertArrayEquals(italian, MahjongGame.langStrings);
        assertArrayEquals(lines("HighScoresit.dat"), MahjongGame.highScoreTexts);
        // After the switch, the options menu shows italian[10] and LINGUA, the new language's name
        // for the entry.
        assertArrayEquals(new String[]{italian[10], "LINGUA"}, game.menuItems);
        press(RIGHT_SOFT);
        waitForScreen(4);
        assertEquals(italian[1], game.menuItems[0]);
    }

    private static String[] lines(String name) throws Exception {
        // Splits the resource file on newlines and turns each ¬ character into a newline, which is
        // how the assertions expect the game's loaded texts to read.
        String[] lines = new String(Files.readAllBytes(Paths.get("src/main/resources", name)), StandardCharsets.UTF_8).split("\n");
        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i].replace('\u00ac', '\n');
        }
        return lines;
    }

    @Test
    public void d_helpShowsBothTopicsAndScrollsALongText() {
        choose(MahjongGame.langStrings[5]);
        waitForScreen(14);
        choose(MahjongGame.langStrings[21]);
        assertEquals(MahjongGame.langStrings[23], dialogText());
        assertTrue(game.dialog.scrollable);
        // DOWN is held rather than pressed until the offset passes 20, showing that the text keeps
        // scrolling while the key stays down.
        GameCanvasBase.canvas.keyPressed(DOWN);
        waitFor("the text to scroll", () -> game.dialog.scrollOffset > 20);
        GameCanvasBase.canvas.keyReleased(DOWN);
        answer(RIGHT_SOFT);
        choose(MahjongGame.langStrings[22]);
        assertEquals(MahjongGame.langStrings[24], dialogText());
        answer(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitForScreen(4);
    }

    @Test
    public void e_aboutShowsTheMidletName() {
        choose(MahjongGame.langStrings[6]);
        String text = dialogText();
        // The about text must include GameMIDlet.appName.
        assertEquals("Mahjong", GameMIDlet.appName);
        assertTrue(text, text.contains("Mahjong"));
        answer(FIRE);
        assertEquals(4, game.screenState);
    }

    @Test
    public void z_exitEndsTheMidlet() {
        GameMIDlet midlet = MahjongGame.midlet;
        choose(MahjongGame.langStrings[7]);
        // Exit counts as done once MIDletBridge reports a different current MIDlet; after that,
        // both MahjongGame.running and the MIDlet's active flag must be false.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(MahjongGame.running);
        assertFalse(midlet.active);
    }
}
