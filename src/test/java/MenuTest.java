/*
 * Drives the menu list with key taps and checks what each entry does: cursor movement and the
 * start level, how tapped and held keys are taken, the high score table, help scrolling, options
 * and their saved record, and the exit prompt. Each test starts a new MIDlet with the in-memory
 * record store and opens the list first, so every test begins on a fresh list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    private KitchenCanvas c;

    @Before
    public void openTheMenuList() throws Exception {
        // Game.start() ends any earlier run that is still going, so tests do not share a game
        // loop.
        c = Game.start();
        Game.menuList();
    }

    /**
     * The list stops at both ends instead of wrapping. UP on the first entry stays at 0, and five
     * DOWNs from 0 stop at entry 4.
     */
    @Test
    public void upAndDownMoveOverTheEntriesAndLeftAndRightPickTheStartLevel() {
        Game.press(Game.UP);
        assertEquals(0, c.menuChoice);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals(4, c.menuChoice);
        // Four UPs lead back to entry 0. RIGHT there leaves startLevelPick at 0, because a fresh
        // record holds 0 as the highest level.
        Game.press(Game.UP, Game.UP, Game.UP, Game.UP, Game.RIGHT);
        assertEquals(0, c.startLevelPick);
        // Once maxLevel is 3 the pick stops there: four RIGHTs reach 3 and LEFT brings it to 2.
        // The game then begins at level 2.
        c.maxLevel = 3;
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT);
        assertEquals(2, c.startLevelPick);
        Game.press(Game.FIRE);
        Game.await(() -> c.scene == 11 && c.phase == KitchenCanvas.phaseMain && c.frameCount > 180);
        assertEquals(2, c.level);
    }

    /**
     * A tap shorter than a frame still moves the choice once. A key held for more than ten menu
     * frames also moves it only once, so a held key does not repeat.
     */
    @Test
    public void aTapCountsOnceAndAKeyHeldDownIsTakenOnce() {
        Game.await(() -> c.tick >= 2);
        c.keyPressed(Game.DOWN);
        c.keyReleased(Game.DOWN);
        Game.await(() -> c.menuChoice == 1);
        // Waits until the canvas has let go of the first key before pressing again, the same gate
        // Game.press uses.
        Game.await(() -> c.keysHeld == 0 && c.tick >= 2);
        c.keyPressed(Game.DOWN);
        int frame = c.menuFrame;
        Game.await(() -> c.menuFrame > frame + 10);
        c.keyReleased(Game.DOWN);
        assertEquals(2, c.menuChoice);
    }

    /**
     * A fresh in-memory store gives the default table, the same five scores RecordsTest finds on a
     * first start. LEFT_SOFT returns to the open list, step 2 of scene 10.
     */
    @Test
    public void highScoresShowTheFiveScoresWithTheirStarsAndASoftKeyGoesBack() {
        Game.choose(1);
        Game.await(() -> c.scene == 14 && c.sceneStep == 2 && c.menuTimer >= 8);
        assertArrayEquals(new int[] {500003, 400002, 300002, 200001, 100001}, c.highScores);
        Game.press(Game.LEFT_SOFT);
        Game.await(() -> c.scene == 10 && c.sceneStep == 2);
    }

    /**
     * UP at the top leaves helpScroll at 0. After helpLines.length - 8 DOWNs it stands one lower,
     * at helpLines.length - 9, so the last press hits the limit. Leaving with fire resets it to 0.
     */
    @Test
    public void helpScrollsWithinItsTextAndFireGoesBack() throws Exception {
        Game.choose(2);
        Game.await(() -> c.scene == 16);
        Game.press(Game.UP);
        assertEquals(0, Game.get(c, "helpScroll"));
        for (int n = 0; n < c.helpLines.length - 8; n++) {
            Game.press(Game.DOWN);
        }
        assertEquals(c.helpLines.length - 9, Game.get(c, "helpScroll"));
        Game.press(Game.FIRE);
        Game.await(() -> c.scene == 10);
        assertEquals(0, Game.get(c, "helpScroll"));
    }

    /**
     * DOWN then FIRE turns sound off, and turning it off stops the player at once. The next DOWN
     * and FIRE turns vibration off.
     */
    @Test
    public void optionsToggleSoundAndVibrationSoundOffStopsTheMusicAndLeavingSavesThem() throws Exception {
        Game.choose(3);
        Game.await(() -> c.scene == 12 && c.sceneStep == 2 && c.menuTimer >= 8);
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(0, c.soundOn);
        assertNotEquals(Player.STARTED, Game.musicState());
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(0, c.vibrateOn);
        // The record still holds its first-start value 3 while the options are open. The toggles
        // are written only when the screen is left with the left soft key, after which both read
        // 0.
        assertEquals(3, Game.record()[0]);
        Game.press(Game.LEFT_SOFT);
        Game.await(() -> c.scene == 10);
        int[] saved = Game.record();
        assertEquals(0, saved[0]);
        assertEquals(0, saved[1]);
    }

    /**
     * RIGHT_SOFT closes the exit prompt and returns to the list. Choosing exit again and pressing
     * LEFT_SOFT ends the MIDlet, which shows as the emulator dropping its context and the canvas
     * loop stopping.
     */
    @Test
    public void exitShowsThePromptWhoseRightSoftKeyGoesBackAndLeftSoftKeyQuits() throws Exception {
        Game.choose(4);
        Game.await(() -> c.sceneStep == 2 && c.menuTimer > 8);
        assertEquals(true, Game.get(c, "exitPrompt"));
        Game.press(Game.RIGHT_SOFT);
        Game.await(() -> c.sceneStep == 2 && c.menuTimer > 8);
        assertEquals(false, Game.get(c, "exitPrompt"));
        Game.choose(4);
        // These keys go straight to the canvas, not through Game.press. That helper waits
        // afterwards for the key to be taken, which a stopped loop may never do.
        Game.await(() -> c.sceneStep == 2 && c.menuTimer > 8 && c.tick >= 2);
        MIDlet midlet = nutty_kitchenMIDlet.instance;
        c.keyPressed(Game.LEFT_SOFT);
        c.keyReleased(Game.LEFT_SOFT);
        Game.await(() -> MIDletBridge.getMIDletContext(midlet) == null);
        assertFalse(c.running);
    }
}
