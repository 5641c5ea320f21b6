/*
 * Checks the music player against the game. The six stored tracks must match the bundled MIDI
 * resources byte for byte. The title track plays in the menus, and one of tracks 1 to 5 plays in a
 * game. Pausing, hiding the canvas and a scene change each stop it. A second test checks that
 * hiding freezes the menu loop and drops held and new keys, and that showing the canvas again
 * resumes both loop and music.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.concurrent.locks.LockSupport;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
    private final MusicPlayer music = nutty_kitchenMIDlet.musicPlayer;
    private KitchenCanvas c;

    @Test
    public void theTracksAreReadInFullTitleInMenusMainInPlayStoppedByPauseHidingAndSceneChange() throws Exception {
        c = Game.start();
        byte[][] tracks = (byte[][]) Game.get(music, "musicData");
        String[] names = {"title", "main1", "main2", "main3", "main4", "main5"};
        for (int n = 0; n < names.length; n++) {
            // The buffer is the stored track's length, so readFully throws if the resource is
            // shorter.
            byte[] file = new byte[tracks[n].length];
            new DataInputStream(getClass().getResourceAsStream("/music/" + names[n] + ".mid")).readFully(file);
            assertArrayEquals(file, tracks[n]);
        }
        Game.menuList();
        assertEquals(0, Game.get(music, "currentTrack"));
        assertEquals(Player.STARTED, Game.musicState());
        Game.choose(0);
        Game.await(() -> c.scene == 11 && c.phase == KitchenCanvas.phaseMain && Game.musicState() == Player.STARTED);
        int track = (Integer) Game.get(music, "currentTrack");
        assertTrue(track >= 1 && track <= 5);
        // The first LEFT_SOFT pauses into scene 17, and the second resumes play in scene 11 with
        // the music started again.
        Game.press(Game.LEFT_SOFT);
        Game.await(() -> c.scene == 17);
        assertNotEquals(Player.STARTED, Game.musicState());
        Game.press(Game.LEFT_SOFT);
        Game.await(() -> c.scene == 11 && Game.musicState() == Player.STARTED);
        Game.hold();
        assertNotEquals(Player.STARTED, Game.musicState());
        // playTrack restarts the current track by hand, so the scene change below has music to
        // stop.
        music.playTrack((Integer) Game.get(music, "currentTrack"));
        assertEquals(Player.STARTED, Game.musicState());
        // setScene is called directly, and moving to scene 13 stops the player.
        Game.call("setScene", 13);
        assertNotEquals(Player.STARTED, Game.musicState());
    }

    @Test
    public void hidingStopsTheLoopTheMusicAndTheKeysAndShowingResumes() throws Exception {
        c = Game.start();
        Game.menuList();
        // DOWN stays pressed across the hide. The test can then check that hiding clears keyState
        // and leaves no key stuck once it is released later.
        c.keyPressed(Game.DOWN);
        Game.hold();
        int frame = c.menuFrame;
        LockSupport.parkNanos(100000000);
        assertEquals(frame, c.menuFrame);
        assertEquals(0, c.keyState);
        assertNotEquals(Player.STARTED, Game.musicState());
        // A key pressed while the canvas is hidden is not buffered.
        c.keyPressed(Game.UP);
        assertEquals(0, c.keyBuffer);
        c.showNotify();
        c.keyReleased(Game.DOWN);
        Game.await(() -> c.menuFrame > frame && Game.musicState() == Player.STARTED);
        int choice = c.menuChoice;
        // A full tap after showing moves the choice by exactly one, so nothing is left over from
        // the DOWN pressed before the hide.
        Game.press(Game.DOWN);
        assertEquals(choice + 1, c.menuChoice);
    }
}
