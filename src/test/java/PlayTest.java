/*
 * Plays stretches of a level-1 game through keys and waits: a swap that makes a run of three, a
 * customer served from full shelves, the bonus stage from a full gauge, game over with a ranked
 * score saved, and pausing with the soft keys. The setup empties the shelves, pending stacks, line
 * slots and flying effects, so each test decides what customers can be served.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    private KitchenCanvas c;

    @Before
    public void startAGame() throws Exception {
        c = Game.start();
        Game.play();
        assertEquals(1, c.level);
        // The loop is held while the shared arrays are cleared, so the game thread never sees them
        // half done.
        Game.hold();
        // An empty shelf serves no customer until a test fills it.
        Arrays.fill(c.stackHeight, 0);
        Arrays.fill(c.pendingStack, 0);
        Arrays.fill(c.lineSlots, -1);
        for (Effect e : c.effects) {
            e.active = false;
        }
        c.showNotify();
    }

    @Test
    public void theCursorMovesAndASwappedRunOfThreeClearsDropsRefillsAndGoesToTheShelf() {
        Game.hold();
        Game.calmBoard();
        // On the calm board grid[x][y] is (x + 2y) % 7, so grid[2][2] is already 6. Setting
        // grid[1][2] and grid[3][3] to 6 leaves one swap short of a run across row 2, columns 1 to
        // 3.
        c.grid[1][2].type = 6;
        c.grid[3][3].type = 6;
        c.cursorCol = c.targetCol = 3;
        c.cursorRow = c.targetRow = 3;
        c.showNotify();
        // The digit keys '4', '2', '6' and '8' act as left, up, right and down. Each pair of moves
        // brings the cursor back to (3, 3).
        move(Game.RIGHT, 4, 3);
        move('4', 3, 3);
        move(Game.DOWN, 3, 4);
        move('2', 3, 3);
        move(Game.LEFT, 2, 3);
        move('6', 3, 3);
        move(Game.UP, 3, 2);
        move('8', 3, 3);
        // Fire grabs the tile under the cursor. UP then swaps it with (3, 2), whose type 0 moves
        // down to (3, 3).
        Game.press(Game.FIRE);
        assertEquals(1, c.cursorHeld);
        move(Game.UP, 3, 2);
        assertEquals(6, c.grid[3][2].type);
        assertEquals(0, c.grid[3][3].type);
        Game.press(Game.FIRE);
        Game.await(() -> c.grid[1][2].flash > 0 && c.grid[2][2].flash > 0 && c.grid[3][2].flash > 0);
        // After the run clears, the row-1 tile of each column falls one row. Types (1 + 2) % 7 =
        // 3, 4 and 5 land in row 2.
        Game.await(() -> c.grid[1][2].type == 3 && c.grid[2][2].type == 4 && c.grid[3][2].type == 5);
        Game.await(() -> Game.still() && c.stackHeight[6] > 0);
    }

    @Test
    public void aCustomerOrdersIsServedFromTheShelfEatsPaysAndDishesRaiseTheLevel() {
        // Each waiting customer, state 5, adds three items to requiredCount.
        Game.await(() -> waiting() > 0);
        Game.hold();
        assertEquals(3 * waiting(), Arrays.stream(c.requiredCount).sum());
        int customer = 0;
        while (!c.customerActive[customer] || c.customerState[customer] != 5) {
            customer++;
        }
        final int served = customer;
        // With every shelf at 3, the first waiting customer is served, eats until state 8 and
        // pays. Because dishesServed starts at 4, this serve takes the level from 1 to 2.
        Arrays.fill(c.stackHeight, 3);
        c.dishesServed = 4;
        c.score = 0;
        c.showNotify();
        Game.await(() -> c.customerState[served] == 8);
        assertTrue(c.payouts[served] > 0 && c.score >= c.payouts[served]);
        assertEquals(2, c.level);
    }

    @Test
    public void aFullGaugeStartsTheBonusWherePairsClearUntilAColumnIsFullThenTheBoardIsRefilled() {
        Game.hold();
        // Setting the gauge target lets it fill, and the game enters the bonus stage, stage 2.
        c.gaugeTarget = 384;
        c.showNotify();
        Game.await(() -> c.stage == 2);
        Game.press(Game.LEFT);
        // The basket starts in column 3: one LEFT gives 2, and two RIGHTs give 4. Bonus pieces
        // then fall into column 4 down to row 6.
        assertEquals(2, c.basketCol);
        Game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(4, c.basketCol);
        Game.await(() -> c.grid[4][6].type >= 0);
        Game.hold();
        for (Tile[] column : c.grid) {
            for (Tile t : column) {
                t.type = -1;
                t.state = 0;
            }
        }
        for (Tile piece : c.falling) {
            piece.type = -1;
        }
        c.grid[0][6].type = 2;
        c.grid[1][6].type = 2;
        // In the bonus a matching pair is enough. State 1 on one of them gets the pair checked,
        // like the state 1 RulesTest sets before findMatches.
        c.grid[0][6].state = 1;
        c.showNotify();
        Game.await(() -> c.grid[0][6].type < 0 && c.grid[1][6].type < 0);
        assertEquals(2, c.stage);
        Game.hold();
        // A tile in row 0 of the basket's column ends the bonus. The minimum run goes back to 3
        // and the board refills until still.
        c.grid[c.basketCol][0].type = 1;
        c.showNotify();
        Game.await(() -> c.stage == 0);
        assertEquals(3, c.minMatchSize);
        Game.await(Game::still);
    }

    @Test
    public void anAngryCustomerEndsTheGameAndTheRankedScoreIsSavedAndShownInTheTable() throws Exception {
        Game.await(() -> waiting() > 0);
        Game.hold();
        for (int n = 0; n < 3; n++) {
            if (c.customerActive[n] && c.customerState[n] == 5) {
                // (85 - 7 × level) × 9 is the anger-nine mark RulesTest checks. At level 1 each
                // waiting customer gets 78 × 9 = 702.
                c.patience[n] = (85 - c.level * 7) * 9;
            }
        }
        c.score = 450000;
        c.dishesServed = 100;
        c.bestCombo = 10;
        c.showNotify();
        Game.await(() -> c.phase == KitchenCanvas.phaseEnd && c.frameCount > 20);
        KitchenCanvas.frameDelay = 50;
        Game.press(Game.FIRE);
        Game.await(() -> c.scene == 13 && c.sceneStep == 2);
        assertEquals(3, c.rank);
        // 450000 ranks second, shown as 450004 between 500003 and 400002, and the last default
        // score drops off.
        int[] table = {500003, 450004, 400002, 300002, 200001};
        assertArrayEquals(table, c.highScores);
        int[] saved = Game.record();
        // The record keeps 1 as the highest level reached, and the new table from index 5 on.
        assertEquals(1, saved[4]);
        assertArrayEquals(table, Arrays.copyOfRange(saved, 5, 10));
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        // After five taps the results are still at step 2 with frameCount at 150 or more. One more
        // fire opens the table at entry 1 with subMode 1.
        assertTrue(c.frameCount >= 150);
        assertEquals(2, c.sceneStep);
        Game.press(Game.FIRE);
        Game.await(() -> c.scene == 14 && c.animStage == 2);
        assertEquals(1, c.subMode);
        assertEquals(1, c.highlightIndex);
        Game.press(Game.FIRE);
        Game.await(() -> c.scene == 10);
    }

    @Test
    public void eitherSoftKeyPausesAndOnlyTheLeftSoftKeyResumesWhereItPaused() throws Exception {
        // After RIGHT_SOFT pauses the game, fire returns to play. After LEFT_SOFT pauses it, fire
        // starts no fade-out, and LEFT_SOFT resumes.
        Game.press(Game.RIGHT_SOFT);
        Game.await(() -> c.scene == 17);
        Game.press(Game.FIRE);
        Game.await(() -> c.scene == 11);
        Game.press(Game.LEFT_SOFT);
        Game.await(() -> c.scene == 17);
        Game.press(Game.FIRE);
        assertEquals(false, Game.get(c, "fadingOut"));
        Game.press(Game.LEFT_SOFT);
        Game.await(() -> c.scene == 11);
    }

    /**
     * Waits for the cursor to reach the cell and for moveStep to return to 0, so the next key is
     * not taken during a move.
     */
    private void move(int code, int col, int row) {
        Game.press(code);
        Game.await(() -> c.cursorCol == col && c.cursorRow == row && c.moveStep == 0);
    }

    /**
     * Counts the customers that are active and in state 5, the state in which they wait for their
     * order.
     */
    private int waiting() {
        int waiting = 0;
        for (int n = 0; n < 3; n++) {
            if (c.customerActive[n] && c.customerState[n] == 5) {
                waiting++;
            }
        }
        return waiting;
    }
}
