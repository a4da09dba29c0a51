import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Writes the game's data files (every .dat file the MIDlet reads) into the folder given as the
 * first argument, which the build packs into the root of the MIDlet jar. Each layout is the one
 * its reader in src/main/java reads. Pictures are plain single-colour placeholders and the tunes
 * are a few notes each.
 */
public class DataGen {

    static File out;

    public static void main(String[] args) throws IOException {
        // args[0] is required. mkdirs also creates any parent folders and leaves an existing
        // folder as it is.
        out = new File(args[0]);
        out.mkdirs();
        // Each writer calls begin, which replaces the shared stream, so the files are written
        // strictly one after another.
        font();
        texts();
        screens();
        globals();
        for (int t = 1; t <= 2; t++) {
            tiles(t);
        }
        for (int g = 1; g <= 4; g++) {
            stagePictures(g);
            levels(g);
        }
    }

    // ---- files and streams

    static ByteArrayOutputStream buf;
    static DataOutputStream o;

    static void begin() {
        buf = new ByteArrayOutputStream();
        o = new DataOutputStream(buf);
    }

    static void end(String name) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(out, name));
        // DataOutputStream passes every write straight through to the byte array, so nothing needs
        // flushing before toByteArray.
        f.write(buf.toByteArray());
        f.close();
    }

    /** A block read by GameCanvas.readBlock: its length, then its bytes. */
    static void block(byte[] data) throws IOException {
        o.writeInt(data.length);
        o.write(data);
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits: 255 and -1 both give 0xFF. ihdr relies on this to
            // split ints into bytes.
            b[i] = (byte) values[i];
        }
        return b;
    }

    // ---- pictures: 8-bit indexed PNGs whose rows lie in one stored zlib block

    static final byte[] SIGNATURE = bytes(137, 80, 78, 71, 13, 10, 26, 10);

    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length field. The int cast keeps the 32
        // bits the chunk stores.
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
        return b.toByteArray();
    }

    static byte[] palette(int... rgb) {
        byte[] p = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) {
            // Each value is 0xRRGGBB. The byte casts keep red, green and blue in turn and drop
            // anything above 24 bits.
            p[i * 3] = (byte) (rgb[i] >> 16);
            p[i * 3 + 1] = (byte) (rgb[i] >> 8);
            p[i * 3 + 2] = (byte) rgb[i];
        }
        return p;
    }

    /** The zlib stream of the picture's rows: filter 0, every pixel the palette index given. */
    static byte[] rows(int w, int h, int index) throws IOException {
        // Each row starts with a filter-type byte, left at 0 (no filter), so a row takes w + 1
        // bytes. 3 × 2 pixels need 8.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                raw[y * (w + 1) + 1 + x] = (byte) index;
            }
        }
        return rows(raw);
    }

    static byte[] rows(byte[] raw) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // This is a zlib stream holding one stored deflate block. 0x78 0x01 is a valid header pair
        // (0x7801 = 30721 = 31 × 991). Byte 1 marks the final block as uncompressed, and then come
        // LEN and its complement NLEN, low byte first. LEN has 16 bits, so raw may hold at most
        // 65535 bytes. For 26 bytes the five block bytes are 1, 26, 0, 0xE5, 0xFF.
        d.write(bytes(0x78, 0x01, 1, raw.length, raw.length >> 8, ~raw.length, ~raw.length >> 8));
        d.write(raw);
        // Adler-32 of the uncompressed bytes, which zlib puts after the data, big-endian with the
        // second sum in the high half. For raw {0, 5}, s1 = 6 and s2 = 1 + 6 = 7, written as
        // 0x00070006.
        int s1 = 1;
        int s2 = 0;
        for (byte v : raw) {
            s1 = (s1 + (v & 255)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        d.writeInt((s2 << 16) | s1);
        return b.toByteArray();
    }

    static byte[] ihdr(int w, int h) {
        // The 13 IHDR bytes are width and height big-endian, bit depth 8, colour type 3 (palette
        // indices), then compression, filter and interlace method 0.
        return bytes(w >> 24, w >> 16, w >> 8, w, h >> 24, h >> 16, h >> 8, h, 8, 3, 0, 0, 0);
    }

    /** A whole PNG: the palette and the filtered rows of palette indices. */
    static byte[] png(int w, int h, byte[] plte, byte[] raw) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(SIGNATURE);
        b.write(chunk("IHDR", ihdr(w, h)));
        b.write(chunk("PLTE", plte));
        b.write(chunk("IDAT", rows(raw)));
        b.write(chunk("IEND", new byte[0]));
        return b.toByteArray();
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        // The array stays all zero, so both the filter bytes and the pixels are 0. Every pixel
        // shows palette entry 0, the one colour.
        byte[] raw = new byte[(w + 1) * h];
        return png(w, h, palette(rgb), raw);
    }

    /** A picture made of horizontal bands, band i of the given height in colour i. */
    static byte[] bands(int w, int band, int... rgb) throws IOException {
        int h = band * rgb.length;
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row y takes colour y / band. With band 16 and four colours the picture is 64
                // rows high, and rows 16 to 31 use colour 1.
                raw[y * (w + 1) + 1 + x] = (byte) (y / band);
            }
        }
        return png(w, h, palette(rgb), raw);
    }

    /**
     * The parts that GameCanvas.readHeader keeps and buildRecord puts around every record: the
     * signature, the IHDR bytes without the size, the IDAT type, the chunks between IHDR and IDAT
     * (here the shared palette) and the IEND chunk.
     */
    static void splitHeader(byte[] plte) throws IOException {
        o.write(SIGNATURE);
        // The 13 and 'IHDR' open the chunk. The eight zeros stand where width and height go, and
        // only bit depth 8 and colour type 3 follow them.
        o.write(bytes(13, 'I', 'H', 'D', 'R', 0, 0, 0, 0, 0, 0, 0, 0, 8, 3));
        o.write("IDAT".getBytes("US-ASCII"));
        byte[] between = chunk("PLTE", plte);
        // For the seven-colour palette of the global unit pictures the chunk is 21 + 12 = 33 bytes
        // long, so 20 is written here.
        o.writeShort(between.length - 13);
        o.write(between);
        o.write(chunk("IEND", new byte[0]));
    }

    /** One split record: the IDAT data, then the low bytes of width and height. */
    static void splitRecord(int w, int h, int index) throws IOException {
        byte[] data = rows(w, h, index);
        // The data length and the picture size go out as 16-bit shorts, so each must fit in 16
        // bits.
        o.writeShort(data.length);
        o.write(data);
        o.writeShort(w);
        o.writeShort(h);
    }

    // ---- tunes

    /** A type-0 MIDI file playing the given notes one after another, a quaver each. */
    static byte[] tune(int program, int... notes) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Delta time 0, then a program change on channel 0. program must be 0 to 127.
        t.write(bytes(0, 0xC0, program));
        for (int n : notes) {
            // A note on at velocity 90, then the matching note off after 48 ticks. At 96 ticks per
            // quarter note, 48 is a quaver, and being below 128 the delta fits in one
            // variable-length byte. Notes must be 0 to 127.
            t.write(bytes(0, 0x90, n, 90, 48, 0x80, n, 0));
        }
        // The end-of-track meta event, which every track must end with.
        t.write(bytes(0, 0xFF, 0x2F, 0));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write("MThd".getBytes("US-ASCII"));
        // Header length 6, format 0, one track, 96 ticks per quarter note.
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.write("MTrk".getBytes("US-ASCII"));
        d.writeInt(t.size());
        d.write(t.toByteArray());
        return b.toByteArray();
    }

    // ---- font: /f.dat, read by GameCanvas.loadFont

    /** The digits stand from 9 down to 0, so that digit d is glyph digitBase - d. */
    static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ9876543210.,:;!?'-/()%#*abcdefghijklmnopqrstuvwxyz";

    static int advance(char c) {
        if (".,:;!'".indexOf(c) >= 0) {
            return 1;
        }
        if ("()-/".indexOf(c) >= 0 || c == 'i' || c == 'l' || c == 'I') {
            return 2;
        }
        return c == 'M' || c == 'W' || c == 'm' || c == 'w' || c == '%' ? 5 : 4;
    }

    static void font() throws IOException {
        begin();
        o.write(1);
        o.write(6);
        o.write(9);
        // writeUTF puts a two-byte length before the characters. Each table after it holds one
        // byte per glyph, in this same order.
        o.writeUTF(CHARS);
        for (char c : CHARS.toCharArray()) {
            o.write(advance(c));
        }
        for (char c : CHARS.toCharArray()) {
            // Offset from the top plus height always reaches row 7: lowercase 2 + 5, '.' and ',' 6
            // + 1, all others 0 + 7. So every glyph sits on one baseline.
            o.write(Character.isLowerCase(c) ? 2 : ".,".indexOf(c) >= 0 ? 6 : 0);
        }
        for (char c : CHARS.toCharArray()) {
            int h = Character.isLowerCase(c) ? 5 : ".,".indexOf(c) >= 0 ? 1 : 7;
            // The glyph picture is exactly as wide as its advance.
            block(png(advance(c), h, 0xFFFFFF));
        }
        end("f.dat");
    }

    // ---- texts: /lm.dat, /m?.dat and /h??.dat, read as a length, the bytes, a count and offsets

    /**
     * A byte per glyph index; 255 is a space, 254 'n' a new line, 254 'p' (written \f here) the
     * start of a new page and 254 'c' (written \t) centres the lines that follow.
     */
    static byte[] encode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (char c : s.toCharArray()) {
            if (c == ' ') {
                b.write(255);
            } else if (c == '\n' || c == '\f' || c == '\t') {
                b.write(254);
                b.write(c == '\n' ? 'n' : c == '\f' ? 'p' : 'c');
            } else {
                int i = CHARS.indexOf(c);
                // Any character other than those in CHARS, the space and the three controls stops
                // the build. CHARS holds 76 glyphs, so an index never reaches the 254 and 255
                // markers.
                if (i < 0) {
                    throw new IllegalArgumentException("no glyph for " + c);
                }
                b.write(i);
            }
        }
        return b.toByteArray();
    }

    static void table(String name, String... texts) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // There is one offset more than there are texts. Text i spans offsets[i] to offsets[i +
        // 1], and the last offset is the total length. The short casts need the encoded table to
        // stay under 32768 bytes.
        short[] offsets = new short[texts.length + 1];
        for (int i = 0; i < texts.length; i++) {
            offsets[i] = (short) all.size();
            all.write(encode(texts[i]));
        }
        offsets[texts.length] = (short) all.size();
        begin();
        block(all.toByteArray());
        o.writeInt(offsets.length);
        for (short s : offsets) {
            o.writeShort(s);
        }
        end(name);
    }

    /**
     * A language's place in this array is the index Texts.pick selects with. This order must match
     * the order of the five words in every pick call.
     */
    static final String[] LANGS = { "e", "f", "i", "g", "s" };

    static void texts() throws IOException {
        // The first five entries are the language names in LANGS order, which the language menu in
        // MENUS lists as indices 0 to 4.
        table("lm.dat", "ENGLISH", "FRANCAIS", "ITALIANO", "DEUTSCH", "ESPANOL",
                "\tA GAME\n\nfor your phone", "\tChoose your language");
        for (int l = 0; l < LANGS.length; l++) {
            table("m" + LANGS[l] + ".dat", Texts.menu(l));
            for (int t = 1; t <= 2; t++) {
                table("h" + LANGS[l] + t + ".dat", Texts.stage(l, t));
            }
        }
    }

    // ---- /s.dat, read by the GameCanvas constructor

    /** The text index lists of the nine menus (see Texts.menu for the indices). */
    static final int[][] MENUS = {
        { 0, 29, 1, 45, 7 },          // main: new game, help, options, about, exit
        { 4, 2, 17 },                 // options: back, sound, reset
        { 18, 19 },                   // exit: yes, no
        { 18, 19 },                   // reset: yes, no
        { 8, 20, 28, 29, 2, 16 },     // pause: inventory, resume, objectives, help, sound, quit
        { 0, 1 },                     // the items a player starts with
        { 0, 1, 2, 3, 4 },            // languages, in /lm.dat
        { 65 },                       // levels (rebuilt from the saved progress)
        { 18, 19 },                   // quit: yes, no
    };

    static void screens() throws IOException {
        begin();
        block(png(56, 24, 0xC03030));
        block(bands(16, 16, 0x40C040, 0xC04040, 0x4080E0, 0xE0C040));
        // One length byte per menu plus one byte per entry, 37 for these nine menus. Entries are
        // written as single bytes, so text indices must stay below 256.
        int size = 0;
        for (int[] m : MENUS) {
            size += 1 + m.length;
        }
        o.writeInt(size);
        for (int[] m : MENUS) {
            o.write(m.length);
            for (int v : m) {
                o.write(v);
            }
        }
        o.writeInt(1);
        o.write(0);
        end("s.dat");
    }

    // ---- /g.dat, read by GameCanvas.loadResources

    /** Alert colours, calm to alarm. */
    static final int[] ALERT = { 0x30A030, 0xE0C020, 0xE02020 };
    /** Minimap shades: floor, wall, stairs, crate, then the legend's: you, guard, target, exit. */
    static final int[] SHADES = { 0x606060, 0xB0B0B0, 0x8060C0, 0xA06020, 0x30E030, 0xE03030, 0xF0F000, 0x3060F0 };

    // unit types, as the code and the scripts know them
    static final int PLAYER = 0, TARGET = 3, CRATE = 5, GUARD = 9, GONE = 11, CARD = 12, DOOR = 13;
    // global pictures: player, guard, guard down, crate, card, door, door mirrored
    static final int GLOBAL_PICTURES = 7;

    static void globals() throws IOException {
        begin();
        // The count of tunes that follow.
        o.writeInt(4);
        block(tune(0, 72, 76, 79, 84, 79, 76, 72));
        block(tune(0, 60, 64, 67));
        block(tune(0, 62, 65, 69, 65));
        block(tune(30, 70, 70, 70, 70));
        block(png(132, 3, 0x404060));
        // Written from alarm down to calm, the reverse of ALERT.
        for (int i = 2; i >= 0; i--) {
            o.writeInt(ALERT[i]);
        }
        block(png(3, 3, 0xFFFFFF));
        block(png(8, 8, 0x606080));
        block(png(8, 8, 0x606080));
        // The shade count, then a 2 × 16 picture with one 2-pixel band per shade. Its band order
        // gives the shade indices that t?.dat uses.
        o.write(SHADES.length);
        block(bands(2, 2, SHADES));
        int[] icons = { 0x808080, 0xC08040, 0xE04040, 0x40A0E0, 0xE0E040, 0x40E0A0 };
        for (int c : icons) {
            block(png(10, 8, c));
        }
        // nine items, 8 bytes each: count, three properties, hit chances at aims 2-4 (the pistol
        // gains as the aim closes in; the wire, at arm's length, does not miss), icon
        o.writeInt(72);
        String[] items = { "6,0,0,0,40,60,80,0", "0,0,0,0,100,100,100,1", "1,0,0,0,0,0,0,2", "1,0,0,0,0,0,0,3",
            "0,0,0,0,0,0,0,4", "0,0,0,0,0,0,0,5", "0,0,0,0,0,0,0,2", "0,0,0,0,0,0,0,3", "0,0,0,0,0,0,0,4" };
        for (String item : items) {
            for (String v : item.split(",")) {
                o.write(Integer.parseInt(v));
            }
        }
        // unit pictures: x offset, height, flag (1: mirror of the one before), stack shift
        int[][] pics = { { 7, 16, 0, 0 }, { 7, 16, 0, 0 }, { 3, 6, 0, 0 }, { 2, 14, 0, 0 }, { 8, 6, 0, 0 },
            { 2, 30, 0, 0 }, { 2, 30, 1, 0 } };
        // There are six pictures for seven entries: the seventh is flagged as the mirror of the
        // door before it and gets no record of its own. colours picks palette entries 1 to 6 of
        // the split header, and entry 0 is never used by a record.
        int[][] sizes = { { 10, 16 }, { 10, 16 }, { 18, 6 }, { 20, 14 }, { 8, 6 }, { 20, 30 } };
        int[] colours = { 1, 2, 3, 4, 5, 6 };
        o.writeInt(pics.length * 4);
        for (int[] p : pics) {
            o.write(bytes(p));
        }
        splitHeader(palette(0, 0x30E030, 0xE03030, 0x802020, 0xA06020, 0x40E0A0, 0x906040));
        for (int i = 0; i < sizes.length; i++) {
            splitRecord(sizes[i][0], sizes[i][1], colours[i]);
        }
        // unit types, 6 bytes each: height, step up, speed (+2), flags, parts, first picture
        byte[] types = new byte[29 * 6];
        for (int t = 0; t < 29; t++) {
            System.arraycopy(bytes(12, 0, 5, 8, 1, -1), 0, types, t * 6, 6);
        }
        System.arraycopy(bytes(12, 6, 5, 1, 1, 0), 0, types, PLAYER * 6, 6);
        // The target's first picture, 7, is the first one after the seven global pictures, so it
        // comes from the stage group's g?.dat.
        System.arraycopy(bytes(12, 6, 5, 1, 1, GLOBAL_PICTURES), 0, types, TARGET * 6, 6);
        System.arraycopy(bytes(12, 0, 5, 4, 1, 3), 0, types, CRATE * 6, 6);
        System.arraycopy(bytes(12, 6, 5, 1, 1, 1), 0, types, GUARD * 6, 6);
        System.arraycopy(bytes(0, 0, 5, 8, 1, -1), 0, types, GONE * 6, 6);
        System.arraycopy(bytes(8, 0, 5, 0, 1, 4), 0, types, CARD * 6, 6);
        System.arraycopy(bytes(24, 0, 5, 0, 1, 5), 0, types, DOOR * 6, 6);
        block(types);
        // animations, four facings each: standing, down
        o.writeInt(0);
        o.write(2);
        o.write(1);
        o.write(bytes(0, 0, 0, 0));
        o.write(1);
        o.write(bytes(1, 1, 1, 1));
        // The 78 operand lengths, one byte per opcode, which the reader uses to step over
        // operands.
        block(Scripts.length);
        block(Scripts.globals());
        end("g.dat");
    }

    /** Operand lengths by opcode, as Level.runScript reads them. */
    static final String[][] OPERANDS = {
        { "1", "3 6 12 21 28 31 33 41 48 49 50 76 77" },
        { "2", "1 2 11 13 14 15 16 22 25 26 29 30 34 35 36 37 38 39 40 47 51 52 60 62 64 66 69 70 71 72 73" },
        { "3", "5 17 19 23 45 46 58 67 68" },
        { "4", "43" },
    };

    // ---- /t1.dat, /t2.dat: tiles of two stage groups each, read by loadStage and Level.loadTiles

    // tile rows, 6 bytes each: sprite, x, y, layer height, shape (1 solid, 3 stairs), facing
    static final int[][] ROWS = {
        { 0, 0, 0, 0, 1, 0 },    // 0 floor
        { 1, 0, 0, 24, 1, 0 },   // 1 wall
        { 2, 0, 0, 12, 3, 1 },   // 2 stairs, climbed going right (facing 1)
        { 3, 0, 0, 12, 1, 0 },   // 3 platform
        { 4, 0, 0, 0, 1, 0 },    // 4 exit pad
        { 5, 0, 0, 12, 0, 8 | 2 << 4 }, // 5 ramp (shape 0, flag 8), going up towards -y (2)
    };
    static final int FLOOR = 0, WALL = 1, STAIRS = 2, PLATFORM = 3, EXIT = 4, RAMP = 5;
    static final int[] TILE_COLOURS = { 0x707070, 0xB0B0B0, 0x8060C0, 0x9070D0, 0x3060F0, 0x7050B0 };

    static void tiles(int t) throws IOException {
        begin();
        // colour pairs, read for the even stage groups: the colour to find, then its replacement
        o.write(1);
        o.writeInt(TILE_COLOURS[FLOOR]);
        // The floor colour is swapped for a tint that differs between t1.dat and t2.dat.
        o.writeInt(t == 1 ? 0x607860 : 0x786050);
        // minimap shade of each unit type, and of each tile sprite from index 37
        byte[] shades = new byte[37 + ROWS.length];
        java.util.Arrays.fill(shades, (byte) -1);
        shades[PLAYER] = 4;
        shades[GUARD] = 5;
        shades[TARGET] = 6;
        shades[CRATE] = 3;
        shades[DOOR] = 1;
        byte[] tileShades = { 0, 1, 2, 2, 7, 2 };
        System.arraycopy(tileShades, 0, shades, 37, tileShades.length);
        block(shades);
        // tile groups: a base height and the rows stacked on it; group g is made of row g
        o.writeInt(0);
        o.write(ROWS.length);
        for (int g = 0; g < ROWS.length; g++) {
            // Base height 0, one row, row g.
            o.write(0);
            o.write(1);
            o.write(g);
        }
        o.writeInt(ROWS.length * 6);
        for (int[] r : ROWS) {
            o.write(bytes(r));
        }
        splitHeader(palette(TILE_COLOURS));
        for (int i = 0; i < ROWS.length; i++) {
            // A tile picture is 24 wide and 12 plus its layer height tall, 36 for the wall. Record
            // i uses palette entry i, its own colour in TILE_COLOURS.
            splitRecord(24, 12 + ROWS[i][3], i);
        }
        end("t" + t + ".dat");
    }

    // ---- /g1.dat .. /g4.dat: each stage group's unit pictures, after the global ones

    static void stagePictures(int g) throws IOException {
        begin();
        // Two pictures of 4 bytes each, which become pictures 7 and 8 after the global ones. The
        // first, sized like the guard, is where unit type TARGET points.
        o.writeInt(2 * 4);
        o.write(bytes(7, 16, 0, 0, 3, 6, 0, 0));
        int[] colours = { 0xF0F000, 0xF0A000, 0xF000F0, 0x00F0F0 };
        // This group's colour is palette entry 0, used by the first record.
        splitHeader(palette(colours[g - 1], 0x806000));
        splitRecord(10, 16, 0);
        splitRecord(18, 6, 1);
        end("g" + g + ".dat");
    }

    // ---- /s1.dat .. /s4.dat: the two levels of each stage group, read by Level.loadLevel

    static final String[] MAP = {
        "WWWWWWWWWW",
        "W......SHW",
        "W.......RW",
        "W........W",
        "W........W",
        "WWW.WWWWWW",
        "WE.......W",
        "W........W",
        "W........W",
        "WWWWWWWWWW",
    };

    // units: type, x, y, starting height
    static final int[][] UNITS = {
        { PLAYER, 2, 2, 0 }, { TARGET, 4, 2, 0 }, { CRATE, 4, 3, 0 }, { CARD, 6, 4, 0 }, { DOOR, 3, 5, 0 },
        { GUARD, 4, 8, 0 }, { GUARD, 8, 7, 0 },
    };

    static void levels(int g) throws IOException {
        begin();
        o.writeInt(2);
        for (int level = 0; level < 2; level++) {
            // the map
            o.writeInt(2 + MAP.length * MAP[0].length());
            o.write(MAP[0].length());
            o.write(MAP.length);
            for (String row : MAP) {
                for (char c : row.toCharArray()) {
                    // Any character but the five letters, such as '.', becomes floor.
                    o.write(c == 'W' ? WALL : c == 'S' ? STAIRS : c == 'H' ? PLATFORM : c == 'E' ? EXIT : c == 'R' ? RAMP : FLOOR);
                }
            }
            // the units; the second level of a group has a second guard
            int count = level == 0 ? UNITS.length - 1 : UNITS.length;
            o.writeInt(count * 4);
            for (int u = 0; u < count; u++) {
                // The door at (3, 5) stands in the one gap of MAP row 5, between the start and the
                // exit pad at (1, 6).
                o.write(bytes(UNITS[u]));
            }
            // waypoint lists: the guards' patrols
            byte[][] ways = { bytes(2, 8, 8, 8), bytes(8, 7, 8, 8) };
            // One byte for the list count, then for each list a pair count and the pairs: 1 + 5 +
            // 5 = 11.
            int size = 1;
            for (byte[] w : ways) {
                size += 1 + w.length;
            }
            o.writeInt(size);
            o.write(ways.length);
            for (byte[] w : ways) {
                o.write(w.length / 2);
                o.write(w);
            }
            o.writeInt(0);
            block(Scripts.level(count));
        }
        end("s" + g + ".dat");
    }
}

/**
 * The scripts that Level.loadScripts reads: opcode 0 and an id open a script, then each opcode is
 * followed by as many operand bytes as g.dat's opcode length table gives. A script's id is its
 * index, which opcodes 2 and 47 look scripts up by. Operand 254 is the unit running the script and
 * 255 the result register (lookup[255]).
 */
class Scripts {

    /**
     * Shared by open and op. globals and level each start a fresh stream before writing.
     */
    static ByteArrayOutputStream b;
    static byte[] length = new byte[78];

    static {
        // Fills in the operand length of each opcode. Opcodes that are not listed take no
        // operands, and every opcode must be below 78.
        for (String[] l : DataGen.OPERANDS) {
            for (String op : l[1].split(" ")) {
                length[Integer.parseInt(op)] = (byte) Integer.parseInt(l[0]);
            }
        }
    }

    /**
     * Scripts must be opened in id order with no gap, because a script's id is its index. This is
     * why the one-opcode scripts 14 and 17 to 22 exist and why the level's script takes 24.
     */
    static void open(int id) {
        b.write(0);
        b.write(id);
    }

    static void op(int code, int... operands) {
        // Checking against the same table that g.dat carries makes a wrong operand count fail the
        // build, instead of shifting every later byte the reader takes.
        if (operands.length != length[code]) {
            throw new IllegalArgumentException("opcode " + code + " takes " + length[code] + " operands");
        }
        b.write(code);
        for (int v : operands) {
            b.write(v);
        }
    }

    // lookup registers the scripts use
    static final int ALERT = 0, BAR = 1, AIM = 8, ITEM = 11, COUNT = 12, SHOTS = 35, DOWNED = 36, HITS = 43,
            RANGE = 50, TARGET_DOWN = 60;

    /** The unit in lookup[255] goes down: its scripts stop, it lies flat and no longer blocks. */
    static void down() {
        op(48, 255);
        op(45, 255, 0, 1);
        op(45, 255, 1, 1);
        op(29, 255, 10);
    }

    /** Takes down a standing guard or the target in front of the unit; hit counts it as a hit. */
    static void takedowns(boolean hit) {
        for (int type : new int[] { DataGen.GUARD, DataGen.TARGET }) {
            op(28, type);
            op(46, 255, 0, 0);
            op(9);
            if (hit) {
                op(15, HITS, 1);
            }
            if (type == DataGen.GUARD) {
                op(15, DOWNED, 1);
            } else {
                // Set rather than added to, so a second takedown still leaves the 1 that script 8
                // compares with.
                op(14, TARGET_DOWN, 1);
            }
            down();
            op(31, type == DataGen.GUARD ? 0 : 1);
            if (type == DataGen.TARGET) {
                // Only the target's takedown starts the cutscene, script 5, on the running unit.
                op(2, 254, 5);
            }
            op(10);
        }
    }

    /** A shot that is heard raises a calm level to suspicion. */
    static void heard() {
        op(22, ALERT, 0);
        op(9);
        op(14, ALERT, 1);
        op(31, 253);
        op(10);
    }

    static byte[] globals() {
        b = new ByteArrayOutputStream();
        // 0: level start, run with no unit: resets the counters, lets the player act and starts
        // the level's own script (24) on the player
        open(0);
        for (int r : new int[] { ALERT, AIM, BAR, SHOTS, DOWNED, 37, HITS, TARGET_DOWN }) {
            op(14, r, 0);
        }
        op(13, 0, 1);
        op(2, 0, 24);
        op(31, 253);
        // 1: '5' with nothing to spend: the wire takes down who is in front; take the card; the
        // card opens the door
        open(1);
        op(22, ITEM, 1);
        op(9);
        takedowns(false);
        op(10);
        op(28, DataGen.CARD);
        op(9);
        op(31, 248);
        op(71, 255, DataGen.GONE);
        op(31, 129);
        op(10);
        op(22, ITEM, 5);
        op(28, DataGen.DOOR);
        op(9);
        op(31, 244);
        op(71, 255, DataGen.GONE);
        op(31, 3);
        op(10);
        op(47, 254, 1);
        // 2: '*': a step back
        open(2);
        op(58, 254, 5, 1);
        op(47, 254, 2);
        // 3: '5' with a count: a shot spends one
        open(3);
        op(16, COUNT, 1);
        op(15, SHOTS, 1);
        takedowns(true);
        heard();
        op(47, 254, 3);
        // 4: an aimed shot that hits
        open(4);
        op(15, SHOTS, 1);
        takedowns(true);
        heard();
        op(14, AIM, 0);
        op(47, 254, 4);
        // 5: cutscene: the camera shows the exit, then comes back to the player
        open(5);
        op(13, 0, 0);
        op(31, 252);
        op(43, 1, 6, 0, 8);
        op(33, 8);
        op(41, 0);
        op(31, 252);
        op(13, 0, 1);
        op(47, 254, 5);
        // 6 and 16: a guard walks its waypoints (list 0 or 1) again and again
        open(6);
        op(1, 0, 0);
        op(32);
        // 7: a guard watches: seeing the player raises the alarm, seeing him again fails the mission
        open(7);
        op(14, RANGE, 5);
        op(67, 254, 0, RANGE);
        op(9);
        op(22, ALERT, 2);
        op(9);
        op(31, 255);
        op(24);
        op(14, ALERT, 2);
        op(31, 253);
        op(33, 20);
        op(10);
        op(10);
        op(32);
        // 8: with the target down, standing on the exit pad completes the mission
        open(8);
        op(22, TARGET_DOWN, 1);
        op(21, DataGen.EXIT);
        op(9);
        op(31, 254);
        op(10);
        op(32);
        // 9: an aimed shot that misses is heard
        open(9);
        op(15, SHOTS, 1);
        heard();
        op(14, AIM, 0);
        op(47, 254, 9);
        // 10: aim off
        open(10);
        op(14, AIM, 0);
        op(47, 254, 10);
        // 11: aim a step closer, up to 5
        open(11);
        op(26, AIM, 5);
        op(9);
        op(15, AIM, 1);
        op(10);
        op(47, 254, 11);
        // 12: '0': aim on
        open(12);
        op(14, AIM, 1);
        op(47, 254, 12);
        // 13: on top of the platform, a message page, once
        open(13);
        op(21, DataGen.PLATFORM);
        op(9);
        op(31, 26);
        op(47, 254, 13);
        op(10);
        op(32);
        open(14);
        op(8);
        // 15: after an alarm: the ticker says so
        open(15);
        op(22, ALERT, 2);
        op(9);
        op(31, 4);
        op(10);
        op(47, 254, 15);
        open(16);
        op(1, 1, 0);
        op(32);
        for (int id = 17; id <= 22; id++) {
            open(id);
            op(8);
        }
        // 23: '*': the HUD bar on or off
        open(23);
        op(22, BAR, 0);
        op(9);
        op(14, BAR, 3);
        op(24);
        op(14, BAR, 0);
        op(10);
        op(47, 254, 23);
        return b.toByteArray();
    }

    /** The level's script, 24: started on the player by script 0, it hands out the others. */
    static byte[] level(int units) {
        b = new ByteArrayOutputStream();
        open(24);
        // The first operand is the unit's place in the level's unit list: 5 is the first guard, 6
        // the second and 0 the player. Level 0 writes only six units, so the second guard's
        // scripts are handed out only when there are seven.
        op(2, 5, 6);
        op(2, 5, 7);
        if (units > 6) {
            op(2, 6, 16);
            op(2, 6, 7);
        }
        op(2, 0, 8);
        op(2, 0, 13);
        op(47, 254, 24);
        return b.toByteArray();
    }
}

/** The game's texts in its five languages: English, French, Italian, German and Spanish. */
class Texts {

    static String pick(int lang, String... words) {
        return words[lang];
    }

    /** /m?.dat: the menus, headers, panels, help, debrief, ranks, items and level names. */
    static String[] menu(int l) {
        String[] t = new String[73];
        // Unused slots get "-", which is a glyph, so every index has a text that encodes.
        java.util.Arrays.fill(t, "-");
        t[0] = pick(l, "NEW GAME", "NOUVEAU JEU", "NUOVO GIOCO", "NEUES SPIEL", "NUEVO JUEGO");
        t[1] = pick(l, "OPTIONS", "OPTIONS", "OPZIONI", "OPTIONEN", "OPCIONES");
        t[2] = pick(l, "SOUND ON", "SON OUI", "SUONO SI", "TON AN", "SONIDO SI");
        t[3] = pick(l, "SOUND OFF", "SON NON", "SUONO NO", "TON AUS", "SONIDO NO");
        t[4] = pick(l, "BACK", "RETOUR", "INDIETRO", "ZURUCK", "VOLVER");
        t[5] = pick(l, "LOADING", "CHARGEMENT", "CARICAMENTO", "LADEN", "CARGANDO");
        t[7] = pick(l, "EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR");
        t[8] = pick(l, "INVENTORY", "INVENTAIRE", "INVENTARIO", "INVENTAR", "INVENTARIO");
        t[10] = pick(l, "PAUSE", "PAUSE", "PAUSA", "PAUSE", "PAUSA");
        t[11] = pick(l, "# MAP", "# CARTE", "# MAPPA", "# KARTE", "# MAPA");
        t[12] = pick(l, "2 4 6 8 MOVE", "2 4 6 8 BOUGER", "2 4 6 8 MUOVI", "2 4 6 8 GEHEN", "2 4 6 8 MOVER");
        t[13] = pick(l, "5 USE", "5 UTILISER", "5 USA", "5 BENUTZEN", "5 USAR");
        t[14] = pick(l, "* STEP BACK", "* RECULER", "* INDIETRO", "* ZURUCK", "* ATRAS");
        t[15] = pick(l, "0 AIM", "0 VISER", "0 MIRA", "0 ZIELEN", "0 APUNTAR");
        t[16] = pick(l, "QUIT MISSION", "ABANDONNER", "ABBANDONA", "AUFGEBEN", "ABANDONAR");
        t[17] = pick(l, "RESET PROGRESS", "EFFACER", "AZZERA", "ZURUCKSETZEN", "BORRAR");
        t[18] = pick(l, "YES", "OUI", "SI", "JA", "SI");
        t[19] = pick(l, "NO", "NON", "NO", "NEIN", "NO");
        t[20] = pick(l, "RESUME", "REPRENDRE", "RIPRENDI", "WEITER", "SEGUIR");
        t[21] = pick(l, "MISSION COMPLETE", "MISSION REUSSIE", "MISSIONE COMPIUTA", "AUFTRAG ERFULLT", "MISION CUMPLIDA");
        t[22] = pick(l, "SELECT MISSION", "CHOISIR MISSION", "SCEGLI MISSIONE", "AUFTRAG WAHLEN", "ELEGIR MISION");
        t[23] = pick(l, "BRIEFING", "BRIEFING", "BRIEFING", "EINSATZ", "INFORME");
        t[24] = pick(l, "CONTINUE", "CONTINUER", "CONTINUA", "WEITER", "CONTINUAR");
        t[25] = pick(l, "MISSION FAILED", "MISSION RATEE", "MISSIONE FALLITA", "AUFTRAG VERFEHLT", "MISION FALLIDA");
        t[26] = "GAME";
        t[27] = pick(l, "PAUSED", "EN PAUSE", "IN PAUSA", "PAUSE", "EN PAUSA");
        t[28] = pick(l, "OBJECTIVES", "OBJECTIFS", "OBIETTIVI", "ZIELE", "OBJETIVOS");
        t[29] = pick(l, "HELP", "AIDE", "AIUTO", "HILFE", "AYUDA");
        t[30] = pick(l,
            "Press 2 4 6 8 to turn, and again to step.\fPress 5 to use what you hold. Hold the card to open a door.\fPress 0 to aim, 2 and 8 to aim better, 5 to fire.\fPress # for the map.",
            "2 4 6 8 pour tourner, encore pour marcher.\f5 pour utiliser ce que vous tenez. La carte ouvre la porte.\f0 pour viser, 2 et 8 pour mieux viser, 5 pour tirer.\f# pour la carte.",
            "2 4 6 8 per girare, ancora per camminare.\f5 per usare quello che tieni. La tessera apre la porta.\f0 per mirare, 2 e 8 per mirare meglio, 5 per sparare.\f# per la mappa.",
            "2 4 6 8 zum Drehen, nochmal zum Gehen.\f5 benutzt, was du haltst. Die Karte offnet die Tur.\f0 zum Zielen, 2 und 8 zielen besser, 5 schiesst.\f# fur die Karte.",
            "2 4 6 8 para girar, otra vez para andar.\f5 para usar lo que llevas. La tarjeta abre la puerta.\f0 para apuntar, 2 y 8 apuntan mejor, 5 dispara.\f# para el mapa.");
        t[31] = pick(l, "DEBRIEF", "BILAN", "RAPPORTO", "BERICHT", "INFORME");
        t[32] = pick(l, "Guards down: ", "Gardes: ", "Guardie: ", "Wachen: ", "Guardias: ");
        t[33] = pick(l, "\nShots: ", "\nTirs: ", "\nColpi: ", "\nSchusse: ", "\nDisparos: ");
        t[34] = pick(l, "\nHits: ", "\nTouches: ", "\nCentri: ", "\nTreffer: ", "\nAciertos: ");
        t[35] = pick(l, "\nAlarms: ", "\nAlertes: ", "\nAllarmi: ", "\nAlarme: ", "\nAlarmas: ");
        t[36] = pick(l, "\n\nRank: ", "\n\nRang: ", "\n\nGrado: ", "\n\nRang: ", "\n\nRango: ");
        String[][] ranks = {
            { "MERCENARY", "MERCENAIRE", "MERCENARIO", "SOLDNER", "MERCENARIO" },
            { "BRUTE", "BRUTE", "BRUTO", "ROHLING", "BRUTO" },
            { "PROFESSIONAL", "PROFESSIONNEL", "PROFESSIONISTA", "PROFI", "PROFESIONAL" },
            { "SILENT SHADOW", "OMBRE MUETTE", "OMBRA MUTA", "STUMMER SCHATTEN", "SOMBRA MUDA" },
        };
        for (int r = 0; r < 4; r++) {
            // Entries 37 to 40 are the rank names, and 41 to 44 are the closing text ending in
            // each rank.
            t[37 + r] = ranks[r][l];
            t[41 + r] = pick(l, "All eight missions are done.\n\nYour rank: ", "Les huit missions sont finies.\n\nVotre rang: ",
                    "Le otto missioni sono finite.\n\nIl tuo grado: ", "Alle acht Auftrage sind erledigt.\n\nDein Rang: ",
                    "Las ocho misiones estan hechas.\n\nTu rango: ") + ranks[r][l];
        }
        t[45] = pick(l, "ABOUT", "A PROPOS", "INFO", "UBER", "ACERCA DE");
        t[46] = pick(l, "\tGAME\n\nVersion ", "\tGAME\n\nVersion ", "\tGAME\n\nVersione ", "\tGAME\n\nVersion ", "\tGAME\n\nVersion ");
        t[47] = "(C) 2026";
        t[49] = pick(l, "YOU", "VOUS", "TU", "DU", "TU");
        t[50] = pick(l, "GUARD", "GARDE", "GUARDIA", "WACHE", "GUARDIA");
        t[51] = pick(l, "TARGET", "CIBLE", "BERSAGLIO", "ZIEL", "OBJETIVO");
        t[52] = pick(l, "EXIT", "SORTIE", "USCITA", "AUSGANG", "SALIDA");
        String[] items = pick(l, "PISTOL,WIRE,MEDKIT,COIN,RADIO,KEY CARD,CAMERA,MAP,BAG",
                "PISTOLET,FIL,SOINS,PIECE,RADIO,CARTE,APPAREIL,PLAN,SAC",
                "PISTOLA,FILO,KIT MEDICO,MONETA,RADIO,TESSERA,FOTOCAMERA,PIANTA,BORSA",
                "PISTOLE,DRAHT,VERBAND,MUNZE,FUNK,KARTE,KAMERA,PLAN,TASCHE",
                "PISTOLA,CABLE,BOTIQUIN,MONEDA,RADIO,TARJETA,CAMARA,PLANO,BOLSA").split(",");
        // The item names fill entries 56 to 64 in the order of the nine item rows of g.dat.
        System.arraycopy(items, 0, t, 56, 9);
        for (int m = 0; m < 8; m++) {
            // Entries 65 to 72 are the mission names, and the levels menu in MENUS starts from 65.
            t[65 + m] = pick(l, "MISSION ", "MISSION ", "MISSIONE ", "AUFTRAG ", "MISION ") + (m + 1);
        }
        return t;
    }

    /** /h??.dat: briefing and objectives of the four levels of two stage groups, then messages. */
    static String[] stage(int l, int file) {
        String[] t = new String[35];
        java.util.Arrays.fill(t, "-");
        for (int s = 0; s < 4; s++) {
            // The mission number is (file - 1) × 4 + s + 1, so h?2.dat carries missions 5 to 8.
            t[2 * s] = pick(l, "MISSION ", "MISSION ", "MISSIONE ", "AUFTRAG ", "MISION ") + ((file - 1) * 4 + s + 1)
                    + pick(l, "\n\nA man waits in the hall. Take him down, then leave by the blue pad behind the locked door.",
                            "\n\nUn homme attend dans la salle. Neutralisez le, puis sortez par la dalle bleue derriere la porte.",
                            "\n\nUn uomo aspetta nella sala. Mettilo fuori gioco, poi esci dalla piastra blu dietro la porta.",
                            "\n\nEin Mann wartet in der Halle. Schalte ihn aus und geh uber die blaue Platte hinter der Tur.",
                            "\n\nUn hombre espera en la sala. Derribalo y sal por la placa azul tras la puerta.");
            t[2 * s + 1] = pick(l, "Take down the target.\nTake the key card.\nOpen the door.\nReach the exit.",
                    "Neutraliser la cible.\nPrendre la carte.\nOuvrir la porte.\nAtteindre la sortie.",
                    "Elimina il bersaglio.\nPrendi la tessera.\nApri la porta.\nRaggiungi l'uscita.",
                    "Schalte das Ziel aus.\nNimm die Karte.\nOffne die Tur.\nErreiche den Ausgang.",
                    "Derriba al objetivo.\nToma la tarjeta.\nAbre la puerta.\nLlega a la salida.");
        }
        t[8] = pick(l, "Guard down.", "Garde neutralise.", "Guardia a terra.", "Wache ausgeschaltet.", "Guardia derribado.");
        t[9] = pick(l, "Target down. Get out.", "Cible neutralisee. Sortez.", "Bersaglio a terra. Esci.", "Ziel erledigt. Raus hier.", "Objetivo derribado. Sal.");
        t[10] = pick(l, "Card taken.", "Carte prise.", "Tessera presa.", "Karte genommen.", "Tarjeta tomada.");
        t[11] = pick(l, "The door opens.", "La porte s'ouvre.", "La porta si apre.", "Die Tur geht auf.", "La puerta se abre.");
        t[12] = pick(l, "You have been seen!", "Vous etes reperes!", "Sei stato visto!", "Du wurdest gesehen!", "Te han visto!");
        t[34] = pick(l, "From up here you see the whole hall.", "D'ici vous voyez toute la salle.", "Da quassu vedi tutta la sala.",
                "Von hier oben siehst du die ganze Halle.", "Desde aqui arriba ves toda la sala.");
        return t;
    }
}
