/*
 * Plays the missions of the packaged game through Phone on the map described below, checking unit
 * positions, the flags in FrameSet.lookup, the menus, the phases and the tunes. Most tests start
 * fresh on the main menu and reach level 0 through play. walk waits after each key until unit 0
 * stands still, so positions are read between steps. The moving test shows the key rule: the first
 * press in a new direction only turns the player, and each further press moves it one tile. Seeded
 * stores unlock later levels with the record layout used in MenusTest, and tune reads the first
 * note of the MIDI sequence that is playing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The jobs of the missions, played on the shipped map: the player starts at (2,2) facing down,
 * the target stands at (4,2), a crate at (4,3), the key card at (6,4), stairs at (7,1) and a ramp
 * at (8,2) lead up to a platform at (8,1), the locked door is at (3,5) and the exit pad at (1,6),
 * in the guards' room.
 */
public class MissionTest {

    static Phone fresh() throws Exception {
        return new Phone(new MemoryRecordStoreManager()).mainMenu();
    }

    /**
     * Returns the tile column, the tile row and pixelPos of a unit; pixelPos is 0 on the floor and
     * 12 on the stairs and the platform in the moving test.
     */
    static int[] where(Phone p, int unit) throws Exception {
        return new int[] { p.unit(unit, "tileX"), p.unit(unit, "tileY"), p.unit(unit, "pixelPos") };
    }

    @Test
    public void aNewGameShowsTheHelpThenTheLevelsAndStartsTheChosenOne() throws Exception {
        Phone p = fresh();
        // With no progress, the first item shows the help (phase 24) before the level menu, which
        // then holds a single entry.
        p.press("SELECT");
        assertEquals(24, p.num("phase"));
        p.press("SOFT1");
        assertEquals(7, p.num("menuState"));
        assertArrayEquals(new byte[] { 65 }, p.menu(7));
        // Level 0 starts in phase 15 with six units, and unit 0 stands at (2,2).
        p.press("SELECT").until(15, 10);
        assertEquals(1, p.num("stageGroup"));
        assertEquals(6, ((Object[]) p.get("Level", "units")).length);
        assertArrayEquals(new int[] { 2, 2, 0 }, where(p, 0));
    }

    @Test
    public void allEightLevelsLoad() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        // Progress 8 unlocks all eight levels, and byte 10 counts two items, 0 and 1.
        MenusTest.seed(store, 8, 0, 40, 40, 40, 40, 40, 40, 40, 0, 2, 0, 1);
        Phone p = new Phone(store).mainMenu();
        p.press("SELECT");
        for (int level = 0; level < 8; level++) {
            // The cursor may still sit on the level last chosen when SOFT2 returns, so DOWN is
            // pressed until it reaches the level wanted.
            while (p.num("cursor") != level) {
                p.press("DOWN");
            }
            p.press("SELECT").until(15, 10);
            // Levels pair up into groups: 0 and 1 give group 1, and 6 and 7 give group 4; odd
            // levels carry seven units, even ones six.
            assertEquals(level / 2 + 1, p.num("stageGroup"));
            assertEquals(level % 2 == 0 ? 6 : 7, ((Object[]) p.get("Level", "units")).length);
            assertEquals(6, ((Object[]) p.get("Level", "sprites")).length);
            p.press("SOFT2");
            assertEquals(7, p.num("menuState"));
        }
    }

    @Test
    public void briefingThenObjectivesWithTheLastResultOnAReplay() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        // Progress 1, with level 0 already done at 40, so this play is a replay.
        MenusTest.seed(store, 1, 0, 40, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1);
        Phone p = new Phone(store).mainMenu();
        // With saved progress, the first SELECT goes straight to the level menu without the help
        // page.
        p.press("SELECT", "SELECT").until(15, 10);
        short[] pages = (short[]) p.get("GameCanvas", "pageOffsets");
        assertEquals(pages[0], ((short[]) p.get("GameCanvas", "lineStarts"))[0]);
        p.press("SOFT1");
        assertEquals(17, p.num("phase"));
        byte[] text = (byte[]) p.get("GameCanvas", "textBuffer");
        byte[] data = (byte[]) p.get("GameCanvas", "textData");
        short[] offsets = (short[]) p.get("GameCanvas", "textOffsets");
        // The objectives page must end with text entry 40, the same number as the seeded result of
        // level 0; that entry spans textOffsets[40] to textOffsets[41].
        byte[] rank = Arrays.copyOfRange(data, offsets[40], offsets[41]);
        assertArrayEquals(rank, Arrays.copyOfRange(text, text.length - rank.length, text.length));
        p.press("SOFT1");
        assertEquals(5, p.num("phase"));
    }

    @Test
    public void theControlsOverlayComesTheFirstTime() throws Exception {
        Phone p = fresh();
        // On a first play, the second SOFT1 after the briefing leads to phase 12 before play
        // starts; the up to five SOFT1 presses in play cover this extra page.
        p.press("SELECT", "SOFT1", "SELECT").until(15, 10).press("SOFT1", "SOFT1");
        assertEquals(12, p.num("phase"));
        p.press("SOFT1");
        assertEquals(5, p.num("phase"));
    }

    @Test
    public void movingTurnsThenStepsWallsBlockStairsClimbAndCratesArePushed() throws Exception {
        Phone p = fresh().play(0);
        // The player starts facing down, so this first 2 only turns it, to direction 2.
        p.walk("2");
        assertArrayEquals(new int[] { 2, 2, 0 }, where(p, 0));
        assertEquals(2, p.unit(0, "direction"));
        // The first of these 2s steps to (2,1); the second moves nowhere.
        p.walk("2", "2");
        assertArrayEquals(new int[] { 2, 1, 0 }, where(p, 0));
        // A turn down and two steps to (2,3), then a turn right and two steps; the step onto (4,3)
        // pushes the crate, unit 2, to (5,3).
        p.walk("8", "8", "8", "6", "6", "6");
        assertArrayEquals(new int[] { 4, 3, 0 }, where(p, 0));
        assertArrayEquals(new int[] { 5, 3, 0 }, where(p, 2));
        p.walk("6", "2", "2", "2", "6", "6", "6");
        // pixelPos is 12 on the stairs at (7,1) and stays 12 after the step right onto the
        // platform.
        assertArrayEquals(new int[] { 7, 1, 12 }, where(p, 0));
        p.walk("6");
        assertArrayEquals(new int[] { 8, 1, 12 }, where(p, 0));
    }

    @Test
    public void actionKeysAimFireUseAndStepBack() throws Exception {
        Phone p = fresh().play(0);
        // 0 sets lookup 8 to 1, and each 8 raises it, to 3 after two; SOFT2 clears it.
        p.press("0");
        assertEquals(1, p.lookup(8));
        p.press("8", "8");
        assertEquals(3, p.lookup(8));
        p.press("SOFT2");
        assertEquals(0, p.lookup(8));
        // 0 followed by 5 leaves lookup 8 at 0 and sets lookup 35.
        p.press("0", "5");
        assertEquals(0, p.lookup(8));
        assertEquals(1, p.lookup(35));
        // ASTERISK steps back against the facing direction, from (2,2) facing down to (2,1), and
        // sets lookup 1 to 3.
        p.walk("ASTERISK");
        assertArrayEquals(new int[] { 2, 1, 0 }, where(p, 0));
        assertEquals(3, p.lookup(1));
        p.walk("8", "6", "6");
        // From the new tile, 0, 8 and 5 set lookups 60 and 43.
        p.press("0", "8", "5");
        assertEquals(1, p.lookup(60));
        assertEquals(1, p.lookup(43));
    }

    @Test
    public void thePauseMenuResumesShowsObjectivesAndHelpTogglesSoundAndQuits() throws Exception {
        Phone p = fresh().play(0);
        // SOFT1 opens the pause menu, menuState 4, with six items; its entries lead back to play,
        // to the objectives (phase 17) and to the help (phase 7), each closed with SOFT1.
        p.press("SOFT1");
        assertEquals(4, p.num("menuState"));
        assertEquals(6, p.menu(4).length);
        p.press("DOWN", "SELECT");
        assertEquals(5, p.num("phase"));
        p.press("SOFT1", "DOWN", "DOWN", "SELECT");
        assertEquals(17, p.num("phase"));
        p.press("SOFT1", "DOWN", "SELECT");
        assertEquals(7, p.num("phase"));
        // Item 4 toggles the sound off, and its label turns to 3, as in the options.
        p.press("SOFT1", "DOWN", "SELECT");
        assertEquals(3, p.menu(4)[4]);
        assertFalse((Boolean) p.get("GameCanvas", "soundOn"));
        // The next item asks a question, menuState 8; its first answer returns to the pause menu,
        // and the later round that moves UP confirms and leaves for the main menu.
        p.press("DOWN", "SELECT");
        assertEquals(8, p.num("menuState"));
        p.press("SELECT");
        assertEquals(4, p.num("menuState"));
        p.press("DOWN", "DOWN", "DOWN", "DOWN", "SELECT", "UP", "SELECT");
        assertEquals(0, p.num("menuState"));
        assertEquals(4, p.num("phase"));
    }

    @Test
    public void theInventoryChangesTheItemItsCountAndItsIcon() throws Exception {
        Phone p = fresh().play(0);
        // Level 0 starts with icon 1; the inventory opens as menuState 5 with its cursor on item
        // 1.
        assertEquals(1, p.num("iconIndex"));
        p.press("SOFT1", "SELECT");
        assertEquals(5, p.num("menuState"));
        assertEquals(1, p.num("cursor"));
        // Choosing item 0 returns to play, sets lookup 11 to 0 and lookup 12 to 6, and switches
        // the icon to 0.
        p.press("UP", "SELECT");
        assertEquals(5, p.num("phase"));
        assertEquals(0, p.lookup(11));
        assertEquals(6, p.lookup(12));
        assertEquals(0, p.num("iconIndex"));
        // 5 uses the item: lookup 12 drops from 6 to 5 and lookup 0 becomes 1.
        p.press("5");
        assertEquals(5, p.lookup(12));
        assertEquals(1, p.lookup(0));
    }

    @Test
    public void theMapOverviewAndItsLegend() throws Exception {
        Phone p = fresh().play(0);
        // POUND shows the map in phase 13, and SOFT1 shows its legend in phase 18, where all four
        // colours appear; SOFT1 and then POUND return to play.
        p.press("POUND");
        assertEquals(13, p.num("phase"));
        assertTrue(colours(p).contains(0x30E030));
        p.press("SOFT1");
        assertEquals(18, p.num("phase"));
        assertTrue(colours(p).containsAll(Arrays.asList(0x30E030, 0xE03030, 0xF0F000, 0x3060F0)));
        p.press("SOFT1", "POUND");
        assertEquals(5, p.num("phase"));
    }

    /**
     * Collects the distinct colours of the last drawn frame with the alpha masked off, so the
     * checks compare plain 0xRRGGBB values.
     */
    static java.util.Set<Integer> colours(Phone p) throws Exception {
        java.util.Set<Integer> set = new java.util.HashSet<Integer>();
        java.awt.image.BufferedImage s = p.screen();
        for (int y = 0; y < s.getHeight(); y++) {
            for (int x = 0; x < s.getWidth(); x++) {
                set.add(s.getRGB(x, y) & 0xFFFFFF);
            }
        }
        return set;
    }

    @Test
    public void scriptEventsTickerCutsceneHelpItemsAlarmAndGuards() throws Exception {
        Phone p = fresh().play(0);
        int x = p.unit(5, "tileX");
        // Unit 5 leaves its column within eight turns without any key pressed.
        p.ticks(8);
        assertNotEquals(x, p.unit(5, "tileX"));
        // A turn right, a step to (3,2) and then 5 while facing the target at (4,2) start the help
        // ticker at page 9, already scrolling.
        p.walk("6", "6", "5");
        short[] pages = (short[]) p.get("GameCanvas", "pageOffsets");
        assertEquals(pages[9], p.num("textStart"));
        assertTrue(p.num("scrollOffset") > 0);
        // One turn later phase 28 runs, and once play resumes, forcedFlag is set.
        p.ticks(1);
        assertEquals(28, p.num("phase"));
        p.until(5, 10);
        assertTrue((Boolean) p.get("GameCanvas", "forcedFlag"));
        // This route shows phase 26, scrolled to part 1, and adds item 5 to menu 5.
        p.walk("8", "8", "6", "6", "6", "8", "8", "6", "5");
        assertEquals(26, p.num("phase"));
        assertEquals(p.call("GameCanvas", "findPart", 1), p.num("scrollLine"));
        assertArrayEquals(new byte[] { 0, 1, 5 }, p.menu(5));
        // Through the pause menu to the inventory to choose the new item; then three lefts, a down
        // and 5 use it, so it leaves menu 5 and unit 4 changes to type 11.
        p.press("SOFT1", "SOFT1", "SELECT", "DOWN", "SELECT");
        p.walk("4", "4", "4", "8", "5");
        assertArrayEquals(new byte[] { 0, 1 }, p.menu(5));
        assertEquals(11, p.unit(4, "typeIndex"));
        // Two more downs raise lookup 0 to 2, set lookup 37 and switch highlightColor to the third
        // entry of colorTable.
        p.walk("8", "8");
        assertEquals(2, p.lookup(0));
        assertEquals(1, p.lookup(37));
        assertEquals(((int[]) p.get("GameCanvas", "colorTable"))[2], p.num("highlightColor"));
    }

    @Test
    public void completingAMissionSavesItUnlocksTheNextAndTheLastGivesTheFinalRank() throws Exception {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        // After complete, SOFT1 shows phase 16 with progress 2, a second entry in menu 7, a result
        // from 37 to 40 for level 0, and byte 0 of the record set to 2.
        Phone p = new Phone(store).mainMenu().play(0).complete();
        p.press("SOFT1");
        assertEquals(16, p.num("phase"));
        assertEquals(2, p.num("savedProgress"));
        assertArrayEquals(new byte[] { 65, 66 }, p.menu(7));
        byte result = ((byte[]) p.get("GameCanvas", "stageResults"))[0];
        assertTrue(result >= 37 && result <= 40);
        assertEquals(2, MenusTest.record(store)[0]);
        p.press("SOFT1");
        assertEquals(0, p.num("menuState"));

        store = new MemoryRecordStoreManager();
        // All eight levels are open, so level 7 can be played, and completing it leads to phase 19
        // instead.
        MenusTest.seed(store, 8, 0, 40, 40, 40, 40, 40, 40, 40, 0, 2, 0, 1);
        p = new Phone(store).mainMenu().play(7).complete();
        p.press("SOFT1", "SOFT1");
        assertEquals(19, p.num("phase"));
        short[] offsets = (short[]) p.get("GameCanvas", "textOffsets");
        // The final page starts at text entry 4 plus lowestResult; a lowest result of 37 would
        // start it at entry 41.
        assertEquals(offsets[4 + p.num("lowestResult")], ((short[]) p.get("GameCanvas", "lineStarts"))[0]);
    }

    @Test
    public void beingSeenAgainAfterTheAlarmFailsTheMission() throws Exception {
        Phone p = fresh().play(0);
        // The same route as complete, up to the two downs after the door that raise lookup 0 to 2.
        p.walk("8", "6", "6", "6", "6", "8", "8", "6", "5");
        p.press("SOFT1", "SOFT1", "SELECT", "DOWN", "SELECT");
        p.walk("4", "4", "4", "8", "5", "8", "8");
        assertEquals(2, p.lookup(0));
        // At that level the tune that starts with note 70 plays; then phase 11 comes, and SOFT1
        // returns to the main menu.
        assertEquals(70, tune(p));
        p.until(11, 10);
        p.press("SOFT1");
        assertEquals(4, p.num("phase"));
        assertEquals(0, p.num("menuState"));
        assertArrayEquals(new byte[] { 0, 1 }, p.menu(5));
    }

    @Test
    public void musicPlaysTheTitleTuneThenTheTuneOfEachAlertLevel() throws Exception {
        Phone p = fresh();
        // The menu tune starts with note 72 and the level tune with 60; after the item raises
        // lookup 0 to 1, the tune starts with 62.
        assertEquals(72, tune(p));
        p.play(0);
        assertEquals(60, tune(p));
        p.press("SOFT1", "SELECT", "UP", "SELECT", "5");
        assertEquals(1, p.lookup(0));
        assertEquals(62, tune(p));
    }

    /** The first note of the tune that plays. */
    static int tune(Phone p) throws Exception {
        // Polls up to 100 times, 50 ms apart, about five seconds, because the player starts on
        // another thread; 400 is the MMAPI Player.STARTED state.
        for (int i = 0; i < 100; i++) {
            Object player = p.get("MidiPlayer", "player");
            if (player != null && ((javax.microedition.media.Player) player).getState() == 400) {
                // The emulator's player keeps its javax.sound.midi Sequence in the private field
                // sequence, which is read through reflection.
                java.lang.reflect.Field f = player.getClass().getDeclaredField("sequence");
                f.setAccessible(true);
                for (javax.sound.midi.Track track : ((javax.sound.midi.Sequence) f.get(player)).getTracks()) {
                    for (int e = 0; e < track.size(); e++) {
                        javax.sound.midi.MidiMessage m = track.get(e).getMessage();
                        // The first note-on (status 0x9n, on any channel), searched track by
                        // track, gives its key number in data byte 1.
                        if ((m.getStatus() & 0xF0) == 0x90) {
                            return m.getMessage()[1];
                        }
                    }
                }
            }
            Thread.sleep(50);
        }
        // -1 means no started player was seen within the polls.
        return -1;
    }
}
