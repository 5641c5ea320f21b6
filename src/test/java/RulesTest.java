/*
 * Checks single rules by calling the canvas's private methods, or one drawGame or drawResults
 * call: matching, falling and refill, refused swaps, serving order and payouts, ending on anger,
 * ranking, and image loading. The setup starts a level-1 game, lays the calm board, and clears
 * customers, shelves and the held cursor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The rules the game rests on, checked one frame or one call at a time with the game loop held still. */
public class RulesTest {
    private KitchenCanvas c;

    @Before
    public void holdAGameInPlay() throws Exception {
        c = Game.start();
        Game.play();
        Game.hold();
        Game.calmBoard();
        Arrays.fill(c.customerActive, false);
        Arrays.fill(c.stackHeight, 0);
        Arrays.fill(c.pendingStack, 0);
        c.cursorHeld = 0;
    }

    @Test
    public void threeOfAKindMatchInPlayTwoInTheBonusAndTheHeldTileIsLeftOut() throws Exception {
        // Row 2 of the calm board holds (x + 4) % 7, so after this change (1, 2) and (2, 2) are
        // both 6 and (3, 2) is 0. In play the pair is too short and nothing flashes.
        c.grid[1][2].type = 6;
        c.grid[1][2].state = 1;
        Game.call("findMatches");
        assertEquals(0, c.grid[2][2].flash);
        c.stage = 2;
        c.minMatchSize = 2;
        c.grid[1][2].state = 1;
        // With two as the minimum the pair clears. Both cells go to state 6, clearDelay becomes 3
        // and two pieces wait for shelf 6.
        Game.call("findMatches");
        assertEquals(6, c.grid[1][2].state);
        assertEquals(6, c.grid[2][2].state);
        assertEquals(3, c.clearDelay);
        assertEquals(2, c.pendingStack[6]);
        Game.calmBoard();
        c.stage = 0;
        c.minMatchSize = 3;
        c.grid[1][2].type = 6;
        c.grid[3][2].type = 6;
        c.cursorCol = 3;
        c.cursorRow = 2;
        // The cursor holds (3, 2), so that tile is left out of the check. Only two matching cells
        // remain, too few.
        c.cursorHeld = 1;
        c.grid[1][2].state = 1;
        Game.call("findMatches");
        assertEquals(0, c.grid[1][2].flash);
        c.cursorHeld = 0;
        c.grid[3][2].state = 1;
        Game.call("findMatches");
        for (int x = 1; x <= 3; x++) {
            assertEquals(6, c.grid[x][2].state);
            assertEquals(1, c.grid[x][2].flash);
        }
        // Once the tile is let go, the three cells flash and clearDelay is 4, against 3 for the
        // pair above.
        assertEquals(4, c.clearDelay);
    }

    @Test
    public void tilesFallIntoTheGapAndTheTopIsRefilledExceptInTheBonus() throws Exception {
        c.grid[0][6].type = -1;
        Game.call("dropTiles");
        for (int y = 1; y < KitchenCanvas.gridRows; y++) {
            // Column 0 holds 2y % 7. With row 6 empty, every tile above falls one row and keeps
            // its type, so row y now holds 2(y - 1) % 7 and comes from fallRow y - 1.
            assertEquals(2 * (y - 1) % 7, c.grid[0][y].type);
            assertEquals(1, c.grid[0][y].falling);
            assertEquals(y - 1, c.grid[0][y].fallRow);
        }
        assertTrue(c.grid[0][0].type >= 0);
        // The new tile at the top falls in from fallRow -1, above the board.
        assertEquals(-1, c.grid[0][0].fallRow);
        Game.calmBoard();
        c.stage = 2;
        c.grid[0][6].type = -1;
        Game.call("dropTiles");
        // In the bonus stage the top of the column stays empty after the drop.
        assertEquals(-1, c.grid[0][0].type);
    }

    @Test
    public void aSwapIntoAFlashingOrFallingCellIsRefused() throws Exception {
        c.cursorHeld = 1;
        c.grid[3][2].flash = 2;
        // trySwap(3, 3, 0) pairs (3, 3) with (3, 2), the cell above, and a flashing or falling
        // partner makes it fail.
        assertFalse((Boolean) Game.call("trySwap", 3, 3, 0));
        c.grid[3][2].flash = 0;
        c.grid[3][2].falling = 1;
        assertFalse((Boolean) Game.call("trySwap", 3, 3, 0));
        // A refused swap leaves both types as they were and both swapDir values at -1.
        assertEquals(2, c.grid[3][3].type);
        assertEquals(-1, c.grid[3][3].swapDir);
        assertEquals(-1, c.grid[3][2].swapDir);
        c.grid[3][2].falling = 0;
        // Accepted, it exchanges the calm types (3 + 6) % 7 = 2 and (3 + 4) % 7 = 0.
        assertTrue((Boolean) Game.call("trySwap", 3, 3, 0));
        assertEquals(0, c.grid[3][3].type);
        assertEquals(2, c.grid[3][2].type);
    }

    @Test
    public void theLongestWaitingIsServedFirstDishesRaiseTheLevelAndPayoutsAreCapped() throws Exception {
        for (int n = 0; n < 2; n++) {
            seat(n, 5);
            c.customerType[n] = 0;
        }
        c.patience[0] = 10;
        c.patience[1] = 20;
        c.stackHeight[1] = 2;
        c.stackHeight[3] = 1;
        c.level = 2;
        c.dishesServed = 14;
        // One drawGame moves only customer 1 to state 6. Customer 1 has patience 20, while
        // customer 0 with 10 keeps waiting in state 5. Because dishesServed was 14, the serve
        // takes level 2 to 3.
        Game.call("drawGame", KitchenCanvas.backGraphics);
        assertEquals(5, c.customerState[0]);
        assertEquals(6, c.customerState[1]);
        assertEquals(3, c.level);
        assertEquals(1500, payout(1, 30, 0));
        assertEquals(1500, c.score);
        // At level 10 with chain 30 the payout is 9900. The score still stops at 9999990 instead
        // of 9995000 + 9900 = 10004900.
        assertEquals(9900, payout(10, 30, 9995000));
        assertEquals(9999990, c.score);
    }

    @Test
    public void aCustomerAtAngerNineEndsTheGameAndTheOthersLeave() throws Exception {
        // 85 - 7 × 1 = 78 at level 1. Patience two short of 78 × 9 shows mood 2 and keeps the game
        // in its main phase.
        int divisor = 85 - 7 * c.level;
        seat(0, 5);
        seat(1, 5);
        seat(2, 0);
        c.patience[0] = divisor * 9 - 2;
        Game.call("drawGame", KitchenCanvas.backGraphics);
        assertEquals(KitchenCanvas.phaseMain, c.phase);
        assertEquals(2, c.customerMood[0]);
        c.patience[0] = divisor * 9;
        Game.call("drawGame", KitchenCanvas.backGraphics);
        // At exactly 78 × 9 the game ends. The other waiting customer goes to state 10, and the
        // one in state 0 goes to 14.
        assertEquals(KitchenCanvas.phaseEnd, c.phase);
        assertEquals(10, c.customerState[1]);
        assertEquals(14, c.customerState[2]);
        // The customer who leaves gets patience 78 × 8 = 624.
        assertEquals(divisor * 8, c.patience[1]);
    }

    @Test
    public void theRankComesFromTheRatingAndTheScoreGoesBelowEqualOnes() throws Exception {
        // 2500 with one dish rates rank 2 but makes no table entry, so highlightIndex is -1.
        results(2500, 1, 0);
        assertEquals(2, c.rank);
        assertEquals(-1, c.highlightIndex);
        // 400000 with 200 dishes rates rank 1 and goes in at index 2, below the existing 400002,
        // as another 400002. The last entry drops off, and c.score stays 400000.
        results(400000, 200, 0);
        assertEquals(1, c.rank);
        assertEquals(2, c.highlightIndex);
        assertArrayEquals(new int[] {500003, 400002, 400002, 300002, 200001}, c.highScores);
        assertEquals(400000, c.score);
    }

    @Test
    public void theImagePackIsReadByIndex() throws Exception {
        // With sprites null, loadImage builds the array and fills only index 20, 120 pixels wide.
        c.sprites = null;
        Game.call("loadImage", "/img.dat", 20);
        assertEquals(120, c.sprites[20].getWidth());
        assertNull(c.sprites[19]);
        // Index -1 loads all 21 images: 18 of width 320, then three of width 120.
        Game.call("loadImage", "/img.dat", -1);
        for (int n = 0; n < 21; n++) {
            assertEquals(n < 18 ? 320 : 120, c.sprites[n].getWidth());
        }
    }

    /**
     * Seats customer n in slot n at (236, 185), with patience and waitTicks at 0.
     */
    private void seat(int n, int state) {
        c.customerActive[n] = true;
        c.customerState[n] = state;
        c.customerSlot[n] = n;
        c.customerX[n] = 236;
        c.customerY[n] = 185;
        c.patience[n] = 0;
        c.waitTicks[n] = 0;
    }

    /** Lets the customer in seat 2 finish eating with anger 0 at the level and chain, and returns the payout. */
    private int payout(int level, int chain, int score) throws Exception {
        seat(2, 7);
        c.stateFrame[2] = 16;
        c.level = level;
        c.chainCount = chain;
        c.score = score;
        Game.call("drawGame", KitchenCanvas.backGraphics);
        return c.payouts[2];
    }

    private void results(int score, int dishes, int bestCombo) throws Exception {
        // Each call starts drawResults at step 0 with the given score, dishes and best combo.
        c.sceneStep = 0;
        c.score = score;
        c.dishesServed = dishes;
        c.bestCombo = bestCombo;
        Game.call("drawResults", KitchenCanvas.backGraphics);
    }
}
