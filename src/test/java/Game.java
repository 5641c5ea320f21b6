import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the program is started, in MicroEmulator's headless host, and plays it
 * through KitchenCanvas.keyPressed and keyReleased with the key codes the canvas reads.
 */
final class Game {
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;
    static final int UP = -1;
    static final int DOWN = -6;
    static final int LEFT = -2;
    static final int RIGHT = -5;
    static final int FIRE = -20;

    static KitchenCanvas c;

    static KitchenCanvas start() throws Exception {
        return start(5, "memory");
    }

    /** Quits the MIDlet still running, if any, then starts it again and returns its canvas. */
    static KitchenCanvas start(int frameDelay, String rms) throws Exception {
        final KitchenCanvas last = c;
        if (last != null && last.running) {
            set("paused", false);
            last.running = false;
            ((Thread) get(last, "gameThread")).join(5000);
        }
        KitchenCanvas.frameDelay = frameDelay;
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "nutty_kitchenMIDlet"});
        await(() -> {
            try {
                Displayable shown = Display.getDisplay(nutty_kitchenMIDlet.instance).getCurrent();
                return shown instanceof KitchenCanvas && shown != last;
            } catch (RuntimeException notYet) {
                return false;
            }
        });
        c = (KitchenCanvas) Display.getDisplay(nutty_kitchenMIDlet.instance).getCurrent();
        return c;
    }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue(c == null ? "timed out" : "timed out in scene " + c.scene + ", step " + c.sceneStep,
                    System.currentTimeMillis() < end);
            LockSupport.parkNanos(1000000);
        }
    }

    /** Taps each key, shorter than a frame, once the canvas has let go of the last and takes keys again. */
    static void press(int... codes) {
        for (int code : codes) {
            await(() -> c.keyBuffer == 0 && c.keysHeld == 0 && c.tick >= 2);
            c.keyPressed(code);
            c.keyReleased(code);
        }
        await(() -> c.keyBuffer == 0 && c.keysHeld == 0);
    }

    /** Waits for the title screen, and opens the menu list with the right soft key. */
    static void menuList() {
        await(() -> c.scene == 10 && c.sceneStep == 3 && c.introTimer > 40);
        press(RIGHT_SOFT);
        await(() -> c.sceneStep == 2 && c.menuTimer > 8);
    }

    /** Moves down the menu list to the entry and opens it with fire. */
    static void choose(int entry) {
        while (c.menuChoice < entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Starts a new game from the start and waits until the countdown is over and the board is still. */
    static void play() {
        menuList();
        choose(0);
        await(() -> c.scene == 11 && c.phase == KitchenCanvas.phaseMain && c.frameCount > 180 && still());
    }

    static boolean still() {
        for (Tile[] column : c.grid) {
            for (Tile t : column) {
                if (t.type < 0 || t.falling != 0 || t.flash != 0) {
                    return false;
                }
            }
        }
        return c.clearDelay == 0 && !c.isChaining && c.moveStep == 0;
    }

    /** Holds the game loop still, as the phone does when it hides the canvas. */
    static void hold() {
        c.hideNotify();
        LockSupport.parkNanos(100000000);
    }

    /** Lays out a board with no two neighbours alike, every cell at rest. */
    static void calmBoard() {
        for (int x = 0; x < KitchenCanvas.gridCols; x++) {
            for (int y = 0; y < KitchenCanvas.gridRows; y++) {
                Tile t = c.grid[x][y];
                t.type = (x + 2 * y) % 7;
                t.state = 0;
                t.flash = 0;
                t.falling = 0;
                t.swapDir = -1;
                t.col = x;
                t.row = y;
            }
        }
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(String name, Object value) throws Exception {
        Field f = KitchenCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(c, value);
    }

    /** Calls a private method of the canvas. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : KitchenCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(c, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The state of the music player, CLOSED while a track is being changed. */
    static int musicState() {
        try {
            Player player = (Player) get(nutty_kitchenMIDlet.musicPlayer, "player");
            return player == null ? Player.CLOSED : player.getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The ten ints of the game's record: sound, vibration, two counters, highest level, five scores. */
    static int[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("joujSCR", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] values = new int[10];
        for (int n = 0; n < values.length; n++) {
            values[n] = in.readInt();
        }
        return values;
    }
}
