/*
 * Pauses a game with score 4560 at level 3 and leaves it for the menu with RIGHT_SOFT. Start then
 * resumes that board, score and level, and the loop runs on. LEFT_SOFT at the exit prompt keeps
 * the MIDlet running but drops the suspended game, so Start begins at score 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SuspendTest {
    private KitchenCanvas c;

    @Before
    public void suspendAGame() throws Exception {
        c = Game.start();
        Game.play();
        Game.hold();
        c.score = 4560;
        c.level = 3;
        c.showNotify();
        Game.press(Game.LEFT_SOFT);
        Game.await(() -> c.scene == 17);
        // RIGHT_SOFT in the pause goes to the menu list instead of resuming play.
        Game.press(Game.RIGHT_SOFT);
        Game.await(() -> c.scene == 10 && c.sceneStep == 2 && c.menuTimer > 8);
    }

    @Test
    public void startContinuesTheSuspendedGame() {
        int[][] board = types();
        Game.choose(0);
        Game.await(() -> c.scene == 11 && c.sprites != null && c.sprites[11] != null);
        // A resumed game goes straight to step 3 with the saved state. The frame wait checks that
        // the loop runs again.
        assertEquals(3, c.sceneStep);
        assertEquals(4560, c.score);
        assertEquals(3, c.level);
        assertArrayEquals(board, types());
        int frame = c.frameCount;
        Game.await(() -> c.frameCount > frame + 5);
    }

    @Test
    public void leavingAtTheExitPromptDropsTheSuspendedGame() {
        Game.choose(4);
        Game.await(() -> c.sceneStep == 2 && c.menuTimer > 8);
        Game.press(Game.LEFT_SOFT);
        // With a game suspended, LEFT_SOFT at the exit prompt does not end the MIDlet.
        assertTrue(c.running);
        Game.menuList();
        Game.choose(0);
        Game.await(() -> c.scene == 11 && c.sceneStep == 3 && c.phase == KitchenCanvas.phaseStart);
        assertEquals(0, c.score);
    }

    private int[][] types() {
        int[][] types = new int[KitchenCanvas.gridCols][KitchenCanvas.gridRows];
        for (int x = 0; x < types.length; x++) {
            for (int y = 0; y < types[x].length; y++) {
                types[x][y] = c.grid[x][y].type;
            }
        }
        return types;
    }
}
