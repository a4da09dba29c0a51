/*
 * Drives the packaged game through Phone from its first screen through the language choice and the
 * main menu, and checks the game's static fields and the saved record after the keys. Every test
 * starts a new MIDlet. The tests that check saving give it a MemoryRecordStoreManager of their
 * own: seed fills it before the start and record reads it afterwards, so one store carries state
 * across two Phones in the restart test. Going by the assertions, byte 0 of the record comes back
 * as savedProgress and byte 1 follows the sound setting. Bytes 2 to 9 become stageResults, and
 * byte 10 counts the items after it, which show up in menu 5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/** The jobs of the start and the menus, played on the phone as a player plays them. */
public class MenusTest {

    static Phone start() throws Exception {
        return new Phone(new MemoryRecordStoreManager());
    }

    /**
     * Reads record 1 of the store the game writes; the store is opened without being created, so a
     * missing store throws instead of being made empty.
     */
    static byte[] record(RecordStoreManager store) throws Exception {
        RecordStore rs = store.openRecordStore("hitmanb_data", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        return r;
    }

    /**
     * Writes one record before the Phone starts, so the game finds it when it loads; each int
     * keeps only its low byte, so 200 would be stored as -56.
     */
    static void seed(RecordStoreManager store, int... values) throws Exception {
        byte[] r = new byte[values.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) values[i];
        }
        RecordStore rs = store.openRecordStore("hitmanb_data", true);
        rs.addRecord(r, 0, r.length);
        rs.closeRecordStore();
    }

    /**
     * Counts the pure white pixels of the last drawn frame; the mask drops the alpha byte, so
     * 0xFFFFFFFF and 0x00FFFFFF both count.
     */
    static int whitePixels(Phone p) throws Exception {
        java.awt.image.BufferedImage s = p.screen();
        int n = 0;
        for (int y = 0; y < s.getHeight(); y++) {
            for (int x = 0; x < s.getWidth(); x++) {
                n += (s.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void startShowsTwoIntroPagesThenTheLanguageMenu() throws Exception {
        Phone p = start();
        // Waits for phase 1, then for two loop turns, so the page is laid out and drawn before
        // lineStarts and the screen are read.
        p.until(1, 10).ticks(2);
        short[] offsets = (short[]) p.get("GameCanvas", "textOffsets");
        // The first intro page starts at text entry 5, and the second, checked below, starts at
        // entry 6.
        assertEquals(offsets[5], ((short[]) p.get("GameCanvas", "lineStarts"))[0]);
        assertTrue(whitePixels(p) > 0);
        p.until(2, 10).ticks(2);
        assertEquals(offsets[6], ((short[]) p.get("GameCanvas", "lineStarts"))[0]);
        // After the intro the game settles in phase 4 on menu 6, whose five items match the five
        // language codes tried in the next test.
        p.until(4, 10);
        assertEquals(6, p.num("menuState"));
        assertEquals(5, p.menu(6).length);
    }

    @Test
    public void aLanguageShowsTheTitleAndLoadingScreensThenTheMainMenu() throws Exception {
        Phone p = start();
        // UP then SELECT on the language menu picks the item that the assertion on language below
        // shows to be "s".
        p.until(4, 20).press("UP", "SELECT");
        List<Integer> phases = new ArrayList<Integer>();
        // Records each phase once, when it changes, polling every 5 ms, so only phases that last
        // longer than a poll are sure to be seen.
        while (p.num("phase") != 4) {
            int phase = p.num("phase");
            if (phases.isEmpty() || phases.get(phases.size() - 1) != phase) {
                phases.add(phase);
            }
            Thread.sleep(5);
        }
        assertEquals("[25, 32]", phases.toString());
        assertEquals("s", p.get("GameCanvas", "language"));
        assertEquals(0, p.num("menuState"));
        assertEquals(4, ((byte[][]) p.get("MidiPlayer", "songs")).length);
        for (String lang : new String[] { "e", "f", "i", "g", "s" }) {
            // Clearing textOffsets first makes the length check read the array that loadLanguage
            // just built, not one left by the language before.
            p.set("GameCanvas", "textOffsets", null);
            p.call("GameCanvas", "loadLanguage", lang);
            assertEquals(74, ((short[]) p.get("GameCanvas", "textOffsets")).length);
        }
    }

    @Test
    public void theMainMenuCursorWrapsAroundAndSelects() throws Exception {
        Phone p = start().mainMenu();
        // With five items, UP from item 0 wraps to 4 and DOWN from 4 wraps back to 0.
        p.press("UP");
        assertEquals(4, p.num("cursor"));
        p.press("DOWN");
        assertEquals(0, p.num("cursor"));
        // The number keys act as DOWN and SELECT here: two 8s move to item 2, and 5 opens it as
        // menuState 1.
        p.press("8", "8", "5");
        assertEquals(1, p.num("menuState"));
        // Selecting the first options item returns to the main menu with the cursor still on item
        // 2.
        p.press("SELECT");
        assertEquals(0, p.num("menuState"));
        assertEquals(2, p.num("cursor"));
    }

    @Test
    public void helpPagesGoDownAndUpAndBack() throws Exception {
        Phone p = start().mainMenu();
        // Item 1 opens the help in phase 7; DOWN and UP move scrollLine by one line each, and
        // SOFT1 returns to phase 4.
        p.press("DOWN", "SELECT");
        assertEquals(7, p.num("phase"));
        assertEquals(3, p.num("pageCount"));
        p.press("DOWN", "DOWN");
        assertEquals(2, p.num("scrollLine"));
        p.press("UP");
        assertEquals(1, p.num("scrollLine"));
        p.press("SOFT1");
        assertEquals(4, p.num("phase"));
        assertEquals(0, p.num("menuState"));
    }

    @Test
    public void aboutShowsTheSuiteVersion() throws Exception {
        Phone p = start().mainMenu();
        // UP twice from item 0 wraps to item 3, the about page.
        p.press("UP", "UP", "SELECT");
        assertEquals(20, p.num("phase"));
        byte[] text = (byte[]) p.get("GameCanvas", "textBuffer");
        String version = p.midlet.getAppProperty("MIDlet-Version");
        assertEquals("1.0.0", version);
        // The version's characters, mapped through glyphIndex, must end textBuffer; for "1.0.0"
        // these are its last five bytes.
        for (int i = 0; i < version.length(); i++) {
            assertEquals(p.call("GameCanvas", "glyphIndex", (int) version.charAt(i)),
                    (int) text[text.length - version.length() + i]);
        }
        p.press("SOFT1");
        assertEquals(4, p.num("phase"));
    }

    @Test
    public void soundGoesOffAndOnFromOptionsAndIsSaved() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        Phone p = new Phone(store).mainMenu();
        // Item 2 opens the options, where DOWN then SELECT toggles the sound.
        p.press("DOWN", "DOWN", "SELECT", "DOWN", "SELECT");
        assertFalse((Boolean) p.get("GameCanvas", "soundOn"));
        // The sound label changes both in the options (menu 1, item 1) and in the pause menu (menu
        // 4, item 4): 3 when off, 2 when on.
        assertEquals(3, p.menu(1)[1]);
        assertEquals(3, p.menu(4)[4]);
        // The record is rewritten at once: byte 1 goes to 0 here and back to 1 after the second
        // toggle.
        assertEquals(0, record(store)[1]);
        p.press("SELECT");
        assertTrue((Boolean) p.get("GameCanvas", "soundOn"));
        assertEquals(2, p.menu(1)[1]);
        assertEquals(1, record(store)[1]);
    }

    @Test
    public void resetAsksThenPutsProgressResultsAndItemsBackToTheStart() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        // Progress 4, sound on, results 40, 38 and 39 for the first three levels, and three items:
        // 0, 1 and 5.
        seed(store, 4, 1, 40, 38, 39, 0, 0, 0, 0, 0, 3, 0, 1, 5);
        Phone p = new Phone(store).mainMenu();
        // Saved progress turns the first main menu item into 24, and the reset below turns it back
        // to 0.
        assertEquals(24, p.menu(0)[0]);
        // UP wraps to the last options item, the reset question, which opens as menuState 3 with
        // its cursor on item 1.
        p.press("DOWN", "DOWN", "SELECT", "UP", "SELECT");
        assertEquals(3, p.num("menuState"));
        assertEquals(1, p.num("cursor"));
        // Selecting item 1 leaves savedProgress at 4 and returns to the options; the second round
        // moves UP to item 0, and selecting that resets.
        p.press("SELECT");
        assertEquals(1, p.num("menuState"));
        assertEquals(4, p.num("savedProgress"));
        p.press("SELECT", "UP", "SELECT");
        assertEquals(0, p.num("menuState"));
        assertEquals(1, p.num("savedProgress"));
        // The reset clears all eight results, leaves only items 0 and 1, and keeps a single
        // unlocked level.
        assertArrayEquals(new byte[8], (byte[]) p.get("GameCanvas", "stageResults"));
        assertArrayEquals(new byte[] { 0, 1 }, p.menu(5));
        assertEquals(1, p.menu(7).length);
        assertEquals(0, p.menu(0)[0]);
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone p = start().mainMenu();
        // UP from item 0 wraps to the last item, exit, whose question is menuState 2; its first
        // answer returns with the cursor on item 4.
        p.press("UP", "SELECT");
        assertEquals(2, p.num("menuState"));
        p.press("SELECT");
        assertEquals(0, p.num("menuState"));
        assertEquals(4, p.num("cursor"));
        // The second round moves UP and selects, which sets stopRequested; afterwards the emulator
        // no longer reports this MIDlet as current.
        p.press("SELECT", "UP", "SELECT");
        assertTrue((Boolean) p.get("GameCanvas", "stopRequested"));
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void progressSoundResultsAndItemsSurviveARestart() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        // Progress 3 unlocks three levels, which menu 7 lists as 65, 66 and 67, one entry per
        // level.
        seed(store, 3, 1, 40, 37, 0, 0, 0, 0, 0, 0, 3, 0, 1, 5);
        Phone p = new Phone(store).mainMenu();
        assertEquals(3, p.num("savedProgress"));
        assertArrayEquals(new byte[] { 65, 66, 67 }, p.menu(7));
        assertArrayEquals(new byte[] { 0, 1, 5 }, p.menu(5));
        p.press("DOWN", "DOWN", "SELECT", "DOWN", "SELECT");
        // Turning the sound off rewrites only byte 1, from 1 to 0.
        assertArrayEquals(new byte[] { 3, 0, 40, 37, 0, 0, 0, 0, 0, 0, 3, 0, 1, 5 }, record(store));
        // Back to the main menu, down to exit and confirm, so the first MIDlet ends before the
        // second Phone opens the same store.
        p.press("UP", "SELECT", "DOWN", "DOWN", "SELECT", "UP", "SELECT");
        assertTrue((Boolean) p.get("GameCanvas", "stopRequested"));
        p = new Phone(store).mainMenu();
        assertFalse((Boolean) p.get("GameCanvas", "soundOn"));
        assertEquals(3, p.menu(1)[1]);
        assertEquals(24, p.menu(0)[0]);
        assertArrayEquals(new byte[] { 40, 37, 0, 0, 0, 0, 0, 0 }, (byte[]) p.get("GameCanvas", "stageResults"));
    }
}
