/*
 * Starts with frame delay 50 and checks three things: the game opens in scene 9, it reaches title
 * scene 10 with sprites 12 to 17 loaded, and the right soft key opens the menu list at step 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void introThenTitleThenTheRightSoftKeyOpensTheMenuList() throws Exception {
        KitchenCanvas c = Game.start(50, "memory");
        assertEquals(9, c.scene);
        Game.await(() -> c.scene == 10 && c.sprites != null && c.sprites[17] != null);
        for (int n = 12; n <= 17; n++) {
            assertNotNull(c.sprites[n]);
        }
        Game.menuList();
        assertEquals(2, c.sceneStep);
    }
}
