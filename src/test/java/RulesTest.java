/*
 * Checks the game's rules by calling its own classes through the shared Phone, naming each class
 * and member as strings, and then reading their fields back. One mission is started once for the
 * whole class, and before each test the first level of /s1.dat is loaded again so every test
 * begins from the same layout. Script tests build a FrameSet from raw op bytes, sized by the
 * level's opLengths table, and pass it to runScript for one unit. Several tests write into the
 * FrameSet lookup array or the camera, stage and phase fields, and some put these back themselves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The rules the jobs rest on, tried on the game's own code with the shipped data: the MIDlet is
 * started and a mission loaded once, then its loop is held in an idle phase while the tests call
 * the code, each from the first level's start.
 */
public class RulesTest {

    /**
     * The single Phone that all tests share. It is built once in start, so any state that
     * firstLevel does not reload carries over from one test to the next.
     */
    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        // The record store manager passed here is the emulator library's in-memory one.
        p = new Phone(new MemoryRecordStoreManager()).mainMenu().play(0);
        // Phase 0 is set before the tick, so the tick runs in the idle phase and not in the phase
        // the mission start chose.
        p.set("GameCanvas", "phase", 0);
        p.ticks(1);
    }

    @Before
    public void firstLevel() throws Exception {
        // Runs before every test, so each test starts from the first level's loaded state.
        p.call("Level", "loadLevel", "/s1.dat", 0);
    }

    /**
     * The table of offsets into textData; entries 30 and 31 bound the text that the line-breaking
     * test lays out.
     */
    static short[] offsets() throws Exception {
        return (short[]) p.get("GameCanvas", "textOffsets");
    }

    /**
     * Each op takes opLengths[op] operand bytes after it, so the bytes must hold whole ops. An op
     * that is short of its operands throws ArrayIndexOutOfBoundsException at bytes[i + j].
     */
    static Object frames(int... bytes) throws Exception {
        Class<?> c = p.midlet.getClass().getClassLoader().loadClass("FrameSet");
        Constructor<?> k = c.getDeclaredConstructor(int.class);
        k.setAccessible(true);
        Object fs = k.newInstance(99);
        java.util.List<byte[]> list = new java.util.ArrayList<byte[]>();
        // The script's ops start at frame 1, and frame 0 holds a lone zero byte.
        list.add(new byte[] { 0 });
        int i = 0;
        while (i < bytes.length) {
            int op = bytes[i];
            int len = ((byte[]) p.get("Level", "opLengths"))[op];
            byte[] f = new byte[len + 1];
            for (int j = 0; j <= len; j++) {
                f[j] = (byte) bytes[i + j];
            }
            list.add(f);
            i += len + 1;
        }
        // Replaces the frames that the constructor set up with the ops built here.
        c.getDeclaredField("frames").set(fs, list.toArray(new byte[0][]));
        return fs;
    }

    /**
     * Each call runs the script once more for that unit, which is how the wait and camera tests
     * move time forward.
     */
    static void run(int unit, Object fs) throws Exception {
        p.call("Level", "runScript", unit, fs);
    }

    @Test
    public void linesBreakWithinTheBoxAndPagesStartAtPageMarks() throws Exception {
        byte[] data = (byte[]) p.get("GameCanvas", "textData");
        p.call("GameCanvas", "setText", data, (int) offsets()[30], (int) offsets()[31], 112, 130);
        assertEquals(3, p.num("pageCount"));
        short[] lines = (short[]) p.get("GameCanvas", "lineStarts");
        int[] breaks = (int[]) p.get("GameCanvas", "pageBreaks");
        for (int i = 0; i + 1 < lines.length; i++) {
            // A line that ends on a 255 byte is measured without that byte, so only its visible
            // text has to fit the width of 112.
            int end = (data[lines[i + 1] - 1] & 255) == 255 ? lines[i + 1] - 1 : lines[i + 1];
            assertTrue((Integer) p.call("GameCanvas", "measureText", data, (int) lines[i], end) <= 112);
        }
        for (int k = 0; k < 3; k++) {
            // Each page break is the index of a line whose text begins with byte 254 followed by
            // 'p'.
            assertEquals(254, data[lines[breaks[k]]] & 255);
            assertEquals('p', data[lines[breaks[k]] + 1]);
            assertEquals(k + 1, p.call("GameCanvas", "findPart", k + 1));
        }
    }

    @Test
    public void theFloorAheadDecidesWhereAUnitMayStep() throws Exception {
        assertEquals(-999, p.on(0, "checkTile", 2, 0, 2));
        assertEquals(-999, p.on(0, "checkTile", -1, 2, 3));
        assertEquals(0, p.on(0, "checkTile", 2, 3, 0));
        assertEquals(-999, p.on(0, "checkTile", 4, 2, 1));
        assertEquals(4, p.on(0, "checkTile", 7, 1, 1));
        assertEquals(-999, p.on(0, "checkTile", 7, 1, 0));
        assertEquals(-999, p.on(0, "checkTile", 8, 1, 1));
        assertEquals(0, p.on(0, "checkTile", 8, 2, 2));
        assertEquals(0, p.on(0, "checkTile", 8, 2, 1));
        assertEquals(-999, p.on(0, "checkTile", 8, 2, 0));
        // With pixelPos at 12, the same tiles answer differently: (8,1) now gives 12 instead of
        // -999, and (8,2) gives 0 for 0 as well.
        p.unit(0).getClass().getDeclaredField("pixelPos").setInt(p.unit(0), 12);
        assertEquals(12, p.on(0, "checkTile", 8, 1, 1));
        assertEquals(0, p.on(0, "checkTile", 8, 2, 0));
        ((byte[]) p.get("Level", "grid"))[3 * 10 + 2] = -1;
        assertEquals(-999, p.on(0, "checkTile", 2, 3, 0));
    }

    @Test
    public void aUnitClimbsARampAndFallsOffAnEdge() throws Exception {
        Object player = p.unit(0);
        for (String[] f : new String[][] { { "tileX", "8" }, { "tileY", "3" } }) {
            player.getClass().getDeclaredField(f[0]).setInt(player, Integer.parseInt(f[1]));
        }
        // Cell 3*10+8 is tile (8,3), where the player was just put. The returned index is unboxed
        // and narrowed to a byte to serve as the only path tile.
        byte slot = (byte) (int) (Integer) p.call("Level", "placeUnit", 0, 3 * 10 + 8);
        player.getClass().getDeclaredField("pathTiles").set(player, new byte[] { slot });
        step(2);
        assertArrayEquals(new int[] { 8, 2, 12 }, new int[] { p.unit(0, "tileX"), p.unit(0, "tileY"), p.unit(0, "pixelPos") });
        p.unit(0).getClass().getDeclaredField("stepsLeft").setInt(p.unit(0), 1);
        // A one-step move in direction 3 followed by one update leaves pixelPos at 12, so the step
        // is still under way.
        p.on(0, "tryMove", 3);
        p.on(0, "update");
        assertEquals(12, p.unit(0, "pixelPos"));
        // Passing -1 only finishes that step, which ends one tile over at x 7 with no height and
        // no slide.
        step(-1);
        assertArrayEquals(new int[] { 7, 0, 0 }, new int[] { p.unit(0, "tileX"), p.unit(0, "pixelPos"), p.unit(0, "slide") });
    }

    /** One step of the player (or the rest of the step under way), the way the game loop moves it. */
    static void step(int direction) throws Exception {
        // A negative direction starts no move and only runs updates.
        if (direction >= 0) {
            p.unit(0).getClass().getDeclaredField("stepsLeft").setInt(p.unit(0), 1);
            assertTrue((Boolean) p.on(0, "tryMove", direction));
        }
        // At most 12 updates, so a unit that stays in state 1 cannot hang the test.
        for (int i = 0; i < 12 && p.unit(0, "state") == 1; i++) {
            p.on(0, "update");
        }
    }

    @Test
    public void aPushedCrateMovesAtThePushersSpeed() throws Exception {
        // The player stepping onto (4,3) in direction 1 is allowed, and it sets unit 2 moving the
        // same way at velocityX 3.
        assertEquals(0, p.on(0, "checkTile", 4, 3, 1));
        assertEquals(1, p.unit(2, "state"));
        assertEquals(1, p.unit(2, "moveDir"));
        assertEquals(3, p.unit(2, "velocityX"));
    }

    @Test
    public void cellsKeepTheirOccupantsAndTheTileUnderThem() throws Exception {
        byte[] grid = (byte[]) p.get("Level", "grid");
        int cell = 2 * 10 + 4;
        // -2 marks a grid cell held by an occupant; findCell then gives the slot that records it.
        assertEquals(-2, grid[cell]);
        int ci = (Integer) p.call("Level", "findCell", cell);
        Object slot = Array.get(p.get("Level", "cells"), ci);
        assertEquals(0, slot.getClass().getDeclaredField("kind").getByte(slot));
        // An occupied cell refuses a second unit with -1.
        assertEquals(-1, p.call("Level", "placeUnit", 1, cell));
        p.call("Level", "releaseCell", ci);
        assertEquals(0, grid[cell]);
        assertEquals(-1, p.call("Level", "findCell", cell));
        // After release the same slot index is used again, and the grid mark comes back.
        assertEquals(ci, p.call("Level", "placeUnit", 1, cell));
        assertEquals(-2, grid[cell]);
    }

    @Test
    public void aFailedTestSkipsItsBlockAndRunsItsElse() throws Exception {
        // By the expected values: lookup 70 is set to 5. A failed test skips 71 and its else sets
        // 72. A failed test nested in a passing one skips only 73, so 74 is still set. The last
        // failed test leaves 75 at 0.
        run(0, frames(14, 70, 5, 22, 70, 6, 9, 14, 71, 1, 24, 14, 72, 1, 10,
                22, 70, 5, 9, 26, 70, 5, 9, 14, 73, 1, 10, 14, 74, 1, 10, 69, 70, 5, 9, 14, 75, 1, 10));
        assertArrayEquals(new int[] { 0, 1, 0, 1, 0 },
                new int[] { p.lookup(71), p.lookup(72), p.lookup(73), p.lookup(74), p.lookup(75) });
    }

    @Test
    public void aWaitHoldsTheScriptForItsCount() throws Exception {
        // The first two runs stop at the wait; only the third reaches the op that sets 76 to 1.
        Object fs = frames(14, 76, 0, 33, 3, 14, 76, 1);
        run(0, fs);
        run(0, fs);
        assertEquals(0, p.lookup(76));
        run(0, fs);
        assertEquals(1, p.lookup(76));
    }

    @Test
    public void theCameraMovesToItsTargetThenGivesBackTheView() throws Exception {
        p.set("Level", "focusUnit", 0);
        Object fs = frames(43, 4, 3, 0, 16, 41, 0);
        run(0, fs);
        // During the move the view is released from unit 0; after the second run it is handed
        // back.
        assertEquals(-1, p.get("Level", "focusUnit"));
        assertEquals(36, p.get("Level", "camX"));
        assertEquals(36, p.get("Level", "camY"));
        run(0, fs);
        assertEquals(48, p.get("Level", "camX"));
        assertEquals(0, p.get("Level", "focusUnit"));
    }

    @Test
    public void aGuardSeesWithinRangeAlongAClearLineOnly() throws Exception {
        Object fs = frames(14, 77, 0, 67, 5, 0, 78, 9, 14, 77, 1, 10);
        ((byte[]) p.get("FrameSet", "lookup"))[78] = 20;
        run(5, fs);
        assertEquals(0, p.lookup(77));
        Object player = p.unit(0);
        player.getClass().getDeclaredField("tileX").setInt(player, 4);
        player.getClass().getDeclaredField("tileY").setInt(player, 6);
        // Moving the player to (4,6), cell 64, puts it where the guard sees it.
        p.call("Level", "placeUnit", 0, 6 * 10 + 4);
        run(5, frames(14, 77, 0, 67, 5, 0, 78, 9, 14, 77, 1, 10));
        assertEquals(1, p.lookup(77));
        ((byte[]) p.get("FrameSet", "lookup"))[78] = 1;
        run(5, frames(14, 77, 0, 67, 5, 0, 78, 9, 14, 77, 1, 10));
        assertEquals(0, p.lookup(77));
    }

    @Test
    public void evenStageGroupsRecolourTheTiles() throws Exception {
        try {
            assertEquals(0x707070, floor());
            p.call("GameCanvas", "loadStage", 2);
            assertEquals(0x607860, floor());
        } finally {
            // Stage 1 is loaded again even if an assert fails, so later tests keep its colours.
            p.call("GameCanvas", "loadStage", 1);
        }
    }

    static int floor() throws Exception {
        int[] rgb = new int[1];
        ((Image) Array.get(p.get("Level", "sprites"), 0)).getRGB(rgb, 0, 1, 5, 5, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void theSecondLevelOfAFileIsFoundBySkippingTheFirst() throws Exception {
        p.call("Level", "loadLevel", "/s1.dat", 1);
        assertEquals(7, Array.getLength(p.get("Level", "units")));
        assertEquals(8, p.unit(6, "tileX"));
        // Loading index 0 again gives 6 units, so the skip did not change the first level.
        p.call("Level", "loadLevel", "/s1.dat", 0);
        assertEquals(6, Array.getLength(p.get("Level", "units")));
    }

    @Test
    public void theDebriefRankFollowsTakedownsShotsAndAlarms() throws Exception {
        // With no takedowns and every shot hitting the rank is 40; a missed shot or an alarm costs
        // one. One takedown gives 37 with one guard and 38 with two.
        assertEquals(40, rank(0, 2, 2, 0, 1));
        assertEquals(39, rank(0, 2, 1, 0, 1));
        assertEquals(39, rank(0, 0, 0, 1, 1));
        assertEquals(37, rank(1, 0, 0, 0, 1));
        assertEquals(38, rank(1, 0, 0, 0, 2));
    }

    /** Ends a mission with these counts: guards down, shots, hits, alarms and guards. */
    static int rank(int down, int shots, int hits, int alarms, int guards) throws Exception {
        byte[] lookup = (byte[]) p.get("FrameSet", "lookup");
        lookup[36] = (byte) down;
        lookup[35] = (byte) shots;
        lookup[43] = (byte) hits;
        lookup[37] = (byte) alarms;
        lookup[39] = (byte) guards;
        p.set("GameCanvas", "stageIndex", 0);
        p.next(1);
        // handleInput runs once in phase 10 with keyCode -1, and phase is then set back to 0 so
        // the loop stays idle for the tests that follow.
        p.set("GameCanvas", "phase", 10);
        p.set("GameCanvas", "keyCode", -1);
        p.call("GameCanvas", "handleInput");
        p.set("GameCanvas", "phase", 0);
        return ((byte[]) p.get("GameCanvas", "stageResults"))[0];
    }
}
