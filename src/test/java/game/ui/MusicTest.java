/*
 * Starts the phone with online scores off and checks SoundManager.currentTrack as the game moves
 * from the main menu into level 1, then through the sound setting in the pause menu and in the
 * menu reached by langStrings[2].
 */
package game.ui;

import static game.ui.Phone.RIGHT_SOFT;
import static game.ui.Phone.choose;
import static game.ui.Phone.game;
import static game.ui.Phone.playLevel;
import static game.ui.Phone.press;
import static game.ui.Phone.waitFor;
import static game.ui.Phone.waitForScreen;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Music: the menu track in the menus, the game track in play, nothing with sound off. */
public class MusicTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("Score-Online", "false");
        Phone.toMainMenu(true);
    }

    /**
     * Opens langStrings[10], waits for screen 15 and picks langStrings[11] to turn sound on or
     * langStrings[12] to turn it off.
     */
    private static void setSound(boolean on) {
        choose(MahjongGame.langStrings[10]);
        waitForScreen(15);
        choose(MahjongGame.langStrings[on ? 11 : 12]);
    }

    @Test
    public void menuTrackInMenusGameTrackInPlayAndNothingWhenOff() {
        SoundManager sound = SoundManager.getInstance();
        int menuTrack = MahjongGame.midiTrackIds[0];
        int gameTrack = MahjongGame.midiTrackIds[1];
        assertEquals(menuTrack, sound.currentTrack);
        choose(MahjongGame.langStrings[1]);
        playLevel(1);
        assertEquals(gameTrack, sound.currentTrack);
        press(RIGHT_SOFT);
        waitForScreen(3);
        setSound(false);
        waitForScreen(3);
        assertEquals(-1, sound.currentTrack);
        setSound(true);
        // Waits for the game track instead of asserting at once, since it may not be restarted
        // immediately after sound is turned back on.
        waitFor("the game track", () -> sound.currentTrack == gameTrack);
        choose(MahjongGame.langStrings[13]);
        waitForScreen(4);
        choose(MahjongGame.langStrings[2]);
        waitForScreen(13);
        setSound(false);
        waitForScreen(13);
        // The pause gives a late restart time to show up, so the assertion checks that the track
        // stays stopped.
        Phone.sleep(300);
        assertEquals(-1, sound.currentTrack);
        setSound(true);
        waitFor("the menu track", () -> sound.currentTrack == menuTrack);
        assertEquals(13, game.screenState);
    }
}
