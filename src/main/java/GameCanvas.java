import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    private static String version = "build 58";
    private Thread worker = null;
    private static long lastFrameTime;
    private Image backBuffer = null;
    private static final byte[] signature = new byte[8];
    private static byte[] middleChunks;
    private static final byte[] endChunk = new byte[12];
    private static final byte[] headerChunk = new byte[15];
    private static final byte[] dataChunkType = new byte[4];
    private static int[] crcTable = new int[256];
    private static boolean crcReady = false;
    private static final boolean mediaAvailable;
    private static MidiPlayer audio;
    private static int keyState = -1;
    private static final int[] softKeyCodes = {KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, -59, -60, -61, -62, -1, -4, KEY_STAR, KEY_POUND, -26};
    private static int keyCode = 0;
    private static int lineHeight;
    private static int spaceWidth;
    private static Image[] glyphImages;
    private static byte[] glyphAdvance;
    private static byte[] glyphYOffset;
    private static int[][] glyphBuckets = new int[16][];
    private static int baseCode = 43;
    private static int lastChoice = -1;
    private static int boxWidth;
    private static int maxLineWidth;
    private static int wrapWidth;
    private static int maxTextWidth;
    private static short[] lineStarts;
    private static int scrollLine;
    private static int[] pageBreaks;
    private static int pageCount;
    private static HitmanA midlet;
    private static boolean stopRequested;
    private static Image titleImage;
    private static Image hudImage;
    private static final int[] colorTable = new int[3];
    private static Image aimImage;
    private static int highlightColor;
    private static final Image[] iconImages = new Image[6];
    private static final byte[] iconSizes = new byte[12];
    private static byte[] savedItems;
    private static int iconIndex;
    private static int iconX;
    private static int iconY;
    private static int iconWidth;
    private static int iconHeight;
    private static final byte[] itemTable = new byte[72];
    private static final byte[] itemCounts = new byte[9];
    private static final byte[][] menuItems = new byte[9][];
    private static int digitBase;
    private static int storeKeyBase;
    private static int nextPhase;
    private static int menuState;
    private static int cursor;
    private static String language;
    private static byte[] textData;
    private static short[] textOffsets;
    private static byte[] pageData;
    private static short[] pageOffsets;
    private static byte[] textBuffer;
    public static byte[] stageData;
    private static int timer;
    private static int textStart;
    private static int textEnd;
    private static int scrollOffset;
    private static int textLength;
    private static final Image[] softKeyImages = new Image[4];
    private static final Image[] cornerImages = new Image[4];
    public static int[] colorSwaps;
    public static boolean forcedFlag = false;
    private static int slideOffset;
    private static boolean soundOn = true;
    private static boolean unlocked = false;
    private static boolean doneFlag = false;
    private static Mover activeActor = null;
    public static int stageIndex;
    public static int stageGroup = -1;
    public static int savedProgress = -1;
    public static int lowestResult;
    private static final byte[] stageResults = new byte[8];
    private static int phase;
    private static int previousPhase;
    private static final int[] thresholds = {18, 26};
    private static int menuLength;
    private static int actorCount;
    private static boolean repaintNeeded = true;
    private static boolean pendingShow = false;
    private static boolean paused = false;

    private static final byte[] readBlock(final DataInputStream dataInputStream) throws IOException {
        byte[] array = new byte[dataInputStream.readInt()];
        dataInputStream.readFully(array);
        return array;
    }
    
    protected static final Image readImage(final DataInputStream dataInputStream) throws IOException {
        final byte[] block = readBlock(dataInputStream);
        return Image.createImage(block, 0, block.length);
    }
    
    protected static final void readHeader(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.readFully(GameCanvas.signature);
        dataInputStream.readFully(GameCanvas.headerChunk);
        dataInputStream.readFully(GameCanvas.dataChunkType);
        GameCanvas.middleChunks = new byte[13 + (dataInputStream.readShort() & 0xFFFF)];
        dataInputStream.readFully(GameCanvas.middleChunks);
        dataInputStream.readFully(GameCanvas.endChunk);
    }
    
    // Assembles a complete image file from the stored header parts and the streamed data chunk.
    protected static final byte[] buildRecord(final DataInputStream dataInputStream) throws IOException {
        final int n = dataInputStream.readShort() & 0xFFFF;
        final int n2 = 33 + GameCanvas.middleChunks.length + n + 12 + 12;
        final byte[] array = new byte[n2];
        int n3 = 33 + GameCanvas.middleChunks.length + 4;
        System.arraycopy(GameCanvas.dataChunkType, 0, array, n3, 4);
        int n4 = n3 + 4;
        int n5 = 0;
        while (true) {
            final int read = dataInputStream.read(array, n4, n - n5);
            n5 += read;
            n4 += read;
            if (n5 >= n || read < 0) {
                break;
            }
        }
        System.arraycopy(GameCanvas.signature, 0, array, 0, 8);
        n4 = 8 + 3;
        System.arraycopy(GameCanvas.headerChunk, 0, array, n4, 15);
        n4 = 8 + 10;
        array[n4++] = dataInputStream.readByte();
        array[n4++] = dataInputStream.readByte();
        n4 += 2;
        array[n4++] = dataInputStream.readByte();
        array[n4++] = dataInputStream.readByte();
        writeCrc(array, 12, 17);
        n4 = 33;
        System.arraycopy(GameCanvas.middleChunks, 0, array, n4, GameCanvas.middleChunks.length);
        n4 = n4 + GameCanvas.middleChunks.length + 2;
        array[n4++] = (byte)(n >> 8);
        array[n4++] = (byte)n;
        writeCrc(array, n4, n + 4);
        n4 = n4 + 4 + n + 4;
        System.arraycopy(GameCanvas.endChunk, 0, array, n4, 12);
        return array;
    }
    
    protected static final Image mirrorImage(final byte[] array) {
        final byte[] array2 = new byte[array.length];
        System.arraycopy(array, 0, array2, 0, array2.length);
        mirrorRows(array2);
        return Image.createImage(array2, 0, array2.length);
    }
    
    // Mirrors the uncompressed pixel rows horizontally and rewrites the Adler-32 and CRC checksums.
    private static final void mirrorRows(final byte[] array) {
        final int n = findChunk(array, 1229472850, 8) + 8;
        final int n2 = ((array[n] & 0xFF) << 24) + ((array[n + 1] & 0xFF) << 16) + ((array[n + 2] & 0xFF) << 8) + (array[n + 3] & 0xFF);
        final int n3 = ((array[n + 4] & 0xFF) << 24) + ((array[n + 5] & 0xFF) << 16) + ((array[n + 6] & 0xFF) << 8) + (array[n + 7] & 0xFF);
        int n4 = findChunk(array, 1229209940, 8) + 15;
        int n5 = n4 + 1;
        int n6 = n5 + n2 - 1;
        final int n7 = n2 + 1;
        final int n8 = n7 * n3;
        int i = n2 >> 1;
        while (--i >= 0) {
            int n9 = n3;
            while (--n9 >= 0) {
                final byte b = array[n5];
                array[n5] = array[n6];
                array[n6] = b;
                n5 += n7;
                n6 += n7;
            }
            n5 -= n8;
            n6 -= n8;
            ++n5;
            --n6;
        }
        int n10 = chunkLength(array, 1229209940, 8);
        n10 -= 11;
        writeAdler(array, n4, n10);
        n4 -= 11;
        writeCrc(array, n4, n10 + 11 + 4);
    }
    
    protected static final byte[] extractChunk(final byte[] array, final int n) {
        final byte[] array2 = new byte[chunkLength(array, 1347179589, n)];
        System.arraycopy(array, findChunk(array, 1347179589, n) + 8, array2, 0, array2.length);
        return array2;
    }
    
    protected static final void embedChunk(final byte[] array, final byte[] array2) {
        int n = findChunk(array, 1347179589, 8);
        final int chunkLength = chunkLength(array, 1347179589, 8);
        n += 8;
        System.arraycopy(array2, 0, array, n, array2.length);
        writeCrc(array, n - 4, chunkLength + 4);
    }
    
    private static final int findChunk(final byte[] array, final int n, int n2) {
        int n3 = 0;
        int n4 = 0;
        do {
            n3 = ((array[n2] & 0xFF) << 24) + ((array[n2 + 1] & 0xFF) << 16) + ((array[n2 + 2] & 0xFF) << 8) + (array[n2 + 3] & 0xFF);
            if (((array[n2 + 4] & 0xFF) << 24) + ((array[n2 + 5] & 0xFF) << 16) + ((array[n2 + 6] & 0xFF) << 8) + (array[n2 + 7] & 0xFF) == n) {
                n4 = 1;
            }
            else {
                n2 += 12 + n3;
            }
        } while (n4 == 0 && n2 < array.length);
        if (n2 < array.length) {
            return n2;
        }
        return -1;
    }
    
    private static final int chunkLength(final byte[] array, final int n, int n2) {
        int n3 = 0;
        int n4 = 0;
        do {
            n3 = ((array[n2] & 0xFF) << 24) + ((array[n2 + 1] & 0xFF) << 16) + ((array[n2 + 2] & 0xFF) << 8) + (array[n2 + 3] & 0xFF);
            if (((array[n2 + 4] & 0xFF) << 24) + ((array[n2 + 5] & 0xFF) << 16) + ((array[n2 + 6] & 0xFF) << 8) + (array[n2 + 7] & 0xFF) == n) {
                n4 = 1;
            }
            else {
                n2 += 12 + n3;
            }
        } while (n4 == 0 && n2 < array.length);
        if (n2 < array.length) {
            return n3;
        }
        return -1;
    }
    
    private static final void initCrcTable() {
        int i = 256;
        while (--i >= 0) {
            int n = 0;
            long n2 = i;
            while (n < 8) {
                if ((n2 & 0x1L) != 0x0L) {
                    n2 = (0xEDB88320L ^ n2 >> 1);
                }
                else {
                    n2 >>= 1;
                }
                ++n;
            }
            GameCanvas.crcTable[i] = (int)n2;
        }
        GameCanvas.crcReady = true;
    }
    
    // Writes the CRC-32 of the given range directly after it.
    private static final void writeCrc(final byte[] array, int i, int n) {
        long n2 = 4294967295L;
        if (!GameCanvas.crcReady) {
            initCrcTable();
        }
        int j = 0;
        while (j < n) {
            n2 = (GameCanvas.crcTable[(int)((array[i + j] & 255L ^ n2) & 255L)] & 4294967295L ^ n2 >> 8);
            ++j;
        }
        n2 ^= 4294967295L;
        i += n;
        array[i] = (byte)(n2 >> 24);
        array[i + 1] = (byte)(n2 >> 16);
        array[i + 2] = (byte)(n2 >> 8);
        array[i + 3] = (byte)n2;
    }
    
    // Writes the Adler-32 of the given range directly after it.
    private static final void writeAdler(final byte[] array, final int n, final int n2) {
        int n3 = 1;
        int n4 = 0;
        int i = 0;
        while (i < n2) {
            n3 = (n3 + (array[n + i] & 255)) % 65521;
            n4 = (n4 + n3) % 65521;
            ++i;
        }
        final int n5 = (n4 << 16) + n3;
        final int n6 = n + n2;
        array[n6] = (byte)(n5 >> 24);
        array[n6 + 1] = (byte)(n5 >> 16);
        array[n6 + 2] = (byte)(n5 >> 8);
        array[n6 + 3] = (byte)n5;
    }
    
    private static final void loadAudio(final DataInputStream dataInputStream) {
        if (GameCanvas.mediaAvailable) {
            MidiPlayer.load(dataInputStream);
        }
    }
    
    protected static final void playSong(final int n, final int n2) {
        if (!GameCanvas.soundOn) {
            return;
        }
        stopAudio();
        try {
            MidiPlayer.play(n, n2);
        }
        catch (Exception ex) {}
    }
    
    static final void stopAudio() {
        if (GameCanvas.mediaAvailable) {
            MidiPlayer.stop();
        }
    }
    
    protected final void keyPressed(final int n) {
        GameCanvas.keyCode = n;
    }
    
    protected final void keyReleased(final int n) {
        GameCanvas.keyCode = 0;
    }
    
    private static final void loadFont(final String s) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream(s));
            dataInputStream.read();
            final byte byte1 = dataInputStream.readByte();
            GameCanvas.lineHeight = dataInputStream.readByte();
            GameCanvas.spaceWidth = byte1 >> 1;
            final char[] charArray = dataInputStream.readUTF().toCharArray();
            final int length = charArray.length;
            final int[] array = new int[16];
            for (int i = 0; i < length; ++i) {
                final int n = charArray[i] & 0xF;
                ++array[n];
            }
            int j = 16;
            while (--j >= 0) {
                GameCanvas.glyphBuckets[j] = new int[array[j] << 1];
            }
            final int[] array2 = new int[16];
            for (int k = 0; k < length; ++k) {
                final char c = charArray[k];
                final int n2 = c & 0xF;
                final int[] array3 = GameCanvas.glyphBuckets[n2];
                final int n3 = array2[n2];
                array3[n3] = c;
                array3[n3 + 1] = k;
                array2[n2] += 2;
            }
            GameCanvas.glyphAdvance = new byte[length];
            dataInputStream.readFully(GameCanvas.glyphAdvance);
            GameCanvas.glyphYOffset = new byte[length];
            dataInputStream.readFully(GameCanvas.glyphYOffset);
            GameCanvas.glyphImages = new Image[length];
            for (int l = 0; l < length; ++l) {
                final byte[] block = readBlock(dataInputStream);
                GameCanvas.glyphImages[l] = Image.createImage(block, 0, block.length);
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }
    
    private static final short[] buildLineBreaks(final byte[] array, final int n, final int n2, final int n3) {
        short[] array2 = new short[10];
        int n4 = 0;
        int n5 = 10;
        int n6 = n;
        int n7 = n;
        int n8 = n;
        int n9 = 0;
        int n10 = 0;
        GameCanvas.maxTextWidth = 0;
        boolean b = false;
        boolean b2 = false;
        boolean b3 = false;
        final int glyphIndex = glyphIndex(45);
        while (!b) {
            lineBreak: {
                if (n6 == n2) {
                    n7 = n6;
                    b2 = true;
                    b = true;
                    if (n8 > n6) {
                        break lineBreak;
                    }
                }
                else {
                    final int n11 = array[n6] & 0xFF;
                    char c = ' ';
                    if (n11 == 254) {
                        if ((char)array[++n6] == 'n') {
                            b2 = true;
                            n7 = n6;
                            n10 = 0;
                        }
                        else {
                            b2 = true;
                            b3 = true;
                            n7 = n6 - 2;
                            n10 = 0;
                        }
                    }
                    else if (n11 != 255 && n11 != glyphIndex) {
                        int n12 = 16;
                        while (--n12 >= 0) {
                            final int[] array3 = GameCanvas.glyphBuckets[n12];
                            int i = array3.length - 2;
                            while (i >= 0) {
                                if (n11 == array3[i + 1]) {
                                    c = (char)array3[i];
                                    break;
                                }
                                i -= 2;
                            }
                        }
                        final int n13 = charWidth(c) + 1;
                        n10 += n13;
                        n9 += n13;
                        if (n9 > n3) {
                            b2 = true;
                            n9 -= n10 + GameCanvas.spaceWidth + 1;
                        }
                    }
                    else {
                        n9 += GameCanvas.spaceWidth;
                        n7 = n6;
                        n10 = 0;
                    }
                }
                if (b2) {
                    if (n4 >= n5) {
                        n5 += 5;
                        final short[] array4 = new short[n5];
                        int n14 = array2.length;
                        while (--n14 >= 0) {
                            array4[n14] = array2[n14];
                        }
                        array2 = array4;
                    }
                    final boolean b5 = n7 <= n8;
                    if (b5) {
                        n7 = n6;
                    }
                    if (n4 == 0) {
                        array2[0] = (short)n8;
                        ++n4;
                    }
                    array2[n4] = (short)(n7 + 1);
                    if (n9 > GameCanvas.maxTextWidth) {
                        GameCanvas.maxTextWidth = n9;
                    }
                    if (!b5 && !b3) {
                        n8 = n7 + 1;
                        n9 = n10;
                    }
                    else {
                        n8 = n7;
                        n9 = 0;
                    }
                    b2 = false;
                    b3 = false;
                    ++n4;
                }
            }
            ++n6;
        }
        --array2[n4 - 1];
        if (n4 > 1 && array2[n4 - 1] == array2[n4 - 2]) {
            --n4;
        }
        final short[] array6 = new short[n4];
        int n17 = n4;
        while (--n17 >= 0) {
            array6[n17] = array2[n17];
        }
        return array6;
    }
    
    private static final int measureText(final byte[] array, final int n, final int n2) {
        int n3 = 0;
        int n4 = n;
        while (n4 < n2) {
            final int n5 = array[n4] & 0xFF;
            if (n5 == 255) {
                n3 += GameCanvas.spaceWidth;
            }
            else if (n5 == 254) {
                ++n4;
            }
            else {
                n3 += GameCanvas.glyphAdvance[n5] + 1;
            }
            ++n4;
        }
        return n3 - 1;
    }
    
    private static final int charWidth(final char c) {
        if (c == ' ') {
            return GameCanvas.spaceWidth;
        }
        final int glyphIndex = glyphIndex(c);
        if (glyphIndex == -1) {
            return 0;
        }
        return GameCanvas.glyphAdvance[glyphIndex];
    }
    
    private static final int glyphIndex(final int n) {
        final int[] array = GameCanvas.glyphBuckets[n & 0xF];
        int n2 = -1;
        for (int i = array.length - 2; i >= 0; i -= 2) {
            if (array[i] == n) {
                n2 = array[i + 1];
                break;
            }
        }
        return n2;
    }
    
    private static final void drawGlyphs(final Graphics graphics, final byte[] array, final int n, final int n2, int n3, final int n4) {
        int n5 = n;
        while (n5 < n2) {
            final int n6 = array[n5] & 0xFF;
            if (n6 == 255) {
                n3 += GameCanvas.spaceWidth;
            }
            else if (n6 == 254) {
                ++n5;
            }
            else {
                graphics.drawImage(GameCanvas.glyphImages[n6], n3, n4 + GameCanvas.glyphYOffset[n6], 20);
                n3 += GameCanvas.glyphAdvance[n6] + 1;
            }
            ++n5;
        }
    }
    
    private static final void drawGlyph(final Graphics graphics, final int n, final int n2, final int n3) {
        if (n != 255) {
            graphics.drawImage(GameCanvas.glyphImages[n], n2, n3 + GameCanvas.glyphYOffset[n], 20);
        }
    }
    
    private static final void setText(final byte[] array, final int n, final int n2, final int boxWidth, final int wrapWidth) {
        GameCanvas.scrollLine = 0;
        GameCanvas.boxWidth = boxWidth;
        GameCanvas.wrapWidth = wrapWidth;
        GameCanvas.lineStarts = buildLineBreaks(array, n, n2, GameCanvas.boxWidth);
        computeLines(array);
    }
    
    private static final int resetWidth() {
        return GameCanvas.wrapWidth = GameCanvas.maxLineWidth;
    }
    
    private static final void drawTextBlock(final Graphics graphics, final byte[] array, final int n, int n2) {
        int n3 = 0;
        final int n4 = GameCanvas.lineStarts[GameCanvas.lineStarts.length - 1] - GameCanvas.slideOffset;
        int n5 = 0;
        int n6 = 0;
        while (true) {
            if (n5 == GameCanvas.pageBreaks[n6]) {
                ++n6;
                if (n6 > GameCanvas.scrollLine) {
                    return;
                }
            }
            int n7 = GameCanvas.lineStarts[n5];
            int n8 = GameCanvas.lineStarts[n5 + 1];
            if ((array[n8 - 1] & 0xFF) == 0xFF) {
                --n8;
            }
            char c = '\0';
            if ((array[n7] & 0xFF) == 0xFE) {
                c = (char)array[n7 + 1];
                if (c == 'n' && n6 == GameCanvas.scrollLine) {
                    n2 += GameCanvas.lineHeight;
                }
                else if (c == 'c') {
                    n3 = 1;
                }
                else if (c == 'p') {
                    c = '\0';
                }
                n7 += 2;
            }
            if (c == '\0' && n6 == GameCanvas.scrollLine) {
                if (n7 >= n4) {
                    return;
                }
                if (n8 >= n4) {
                    n8 = n4;
                }
                switch (n3) {
                    case 1: {
                        drawGlyphs(graphics, array, n7, n8, n + (GameCanvas.boxWidth >> 1) - (measureText(array, n7, n8) >> 1), n2);
                        break;
                    }
                    case 2: {
                        drawGlyphs(graphics, array, n7, n8, n + GameCanvas.boxWidth - measureText(array, n7, n8), n2);
                        break;
                    }
                    default: {
                        drawGlyphs(graphics, array, n7, n8, n, n2);
                        break;
                    }
                }
                n2 += GameCanvas.lineHeight;
            }
            ++n5;
        }
    }
    
    private static final void computeLines(final byte[] array) {
        final int n = GameCanvas.lineStarts.length - 1;
        GameCanvas.pageBreaks = new int[25];
        int pageCount = 0;
        char c = '\0';
        GameCanvas.maxLineWidth = 0;
        int n2 = 0;
        int i = 0;
        while (i < n) {
            final short n3 = GameCanvas.lineStarts[i];
            final short n4 = GameCanvas.lineStarts[i + 1];
            char c2 = '\0';
            if (n4 - n3 > 0 && (array[n3] & 0xFF) == 0xFE) {
                c2 = (char)array[n3 + 1];
            }
            int n5 = 0;
            if (c2 == '\0') {
                n5 = GameCanvas.lineHeight;
                if (n5 + n2 > GameCanvas.wrapWidth) {
                    c = '\u0001';
                }
                n2 += n5;
            }
            else if (c2 == 'n') {
                n2 += GameCanvas.lineHeight;
            }
            else if (c2 == 'p') {
                n5 = GameCanvas.lineHeight;
                n2 += n5;
                c = '\u0001';
            }
            if (c != '\0' || i == n - 1) {
                if (n2 > GameCanvas.maxLineWidth) {
                    GameCanvas.maxLineWidth = n2;
                }
            }
            if (c != '\0') {
                GameCanvas.pageBreaks[pageCount++] = i;
                n2 = n5;
                c = '\0';
            }
            ++i;
        }
        GameCanvas.pageCount = pageCount;
        GameCanvas.pageBreaks[pageCount++] = n;
    }
    
    protected GameCanvas(final HitmanA midlet) {
        GameCanvas.midlet = midlet;
        Level.canvas = this;
        this.setFullScreenMode(true);
        initCrcTable();
        try {
            this.backBuffer = Image.createImage(132, 176);
            loadFont("/f.dat");
            GameCanvas.digitBase = glyphIndex(48);
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/lm.dat"));
            GameCanvas.textData = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(GameCanvas.textData);
            GameCanvas.textOffsets = new short[dataInputStream.readInt()];
            for (int i = 0; i < GameCanvas.textOffsets.length; ++i) {
                GameCanvas.textOffsets[i] = dataInputStream.readShort();
            }
            dataInputStream.close();
            dataInputStream = null;
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/s.dat"));
            GameCanvas.titleImage = readImage(dataInputStream);
            final Image image = readImage(dataInputStream);
            int j = 4;
            while (--j >= 0) {
                GameCanvas.softKeyImages[j] = Image.createImage(16, 16);
                GameCanvas.softKeyImages[j].getGraphics().drawImage(image, 0, -j * 16, 20);
            }
            dataInputStream.readInt();
            for (int k = 0; k < GameCanvas.menuItems.length; ++k) {
                GameCanvas.menuItems[k] = new byte[dataInputStream.read()];
                dataInputStream.readFully(GameCanvas.menuItems[k]);
            }
            dataInputStream.readInt();
            GameCanvas.storeKeyBase = dataInputStream.read();
            dataInputStream.close();
            dataInputStream = null;
            System.gc();
            setText(GameCanvas.textData, GameCanvas.textOffsets[5], GameCanvas.textOffsets[6], 132, 176);
            resetWidth();
            GameCanvas.phase = 1;
            GameCanvas.timer = 20;
        }
        catch (Exception ex) {}
    }
    
    private static final void loadLanguage(final String language) {
        GameCanvas.language = language;
        try {
            GameCanvas.textData = null;
            GameCanvas.textOffsets = null;
            System.gc();
            DataInputStream dataInputStream = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("/m" + GameCanvas.language + ".dat"));
            GameCanvas.textData = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(GameCanvas.textData);
            GameCanvas.textOffsets = new short[dataInputStream.readInt()];
            for (int i = 0; i < GameCanvas.textOffsets.length; ++i) {
                GameCanvas.textOffsets[i] = dataInputStream.readShort();
            }
            dataInputStream.close();
            dataInputStream = null;
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    protected static final boolean saveProgress() {
        if (GameCanvas.savedProgress < 0) {
            return false;
        }
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("hitmanb_data", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.write(GameCanvas.savedProgress);
            dataOutputStream.writeBoolean(GameCanvas.soundOn);
            dataOutputStream.write(GameCanvas.stageResults, 0, 8);
            dataOutputStream.write(GameCanvas.menuItems[5].length);
            dataOutputStream.write(GameCanvas.menuItems[5], 0, GameCanvas.menuItems[5].length);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
            openRecordStore.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                }
                catch (Exception ex2) {}
            }
            return false;
        }
    }
    
    private static final void startMission() {
        GameCanvas.previousPhase = 27;
        GameCanvas.phase = 3;
        Level.canvas.refresh();
        stopAudio();
        GameCanvas.cursor += GameCanvas.storeKeyBase;
        GameCanvas.stageIndex = GameCanvas.cursor % 4;
        final int n2 = GameCanvas.cursor / 2 + 1;
        if (n2 != GameCanvas.stageGroup) {
            loadStage(n2);
            GameCanvas.stageGroup = n2;
        }
        Level.canvas.refresh();
        startLevel(GameCanvas.stageIndex);
        setText(GameCanvas.pageData, GameCanvas.pageOffsets[GameCanvas.stageIndex << 1], GameCanvas.pageOffsets[(GameCanvas.stageIndex << 1) + 1], 112, 130);
        GameCanvas.slideOffset = GameCanvas.pageOffsets[(GameCanvas.stageIndex << 1) + 1] - GameCanvas.pageOffsets[GameCanvas.stageIndex << 1];
        if (GameCanvas.pageCount == 0) {
            GameCanvas.timer = 0;
        }
        FrameSet.lookup[38] = 0;
        FrameSet.lookup[39] = 0;
        int i = Level.units.length;
        while (--i >= 0) {
            final int typeIndex = Level.units[i].typeIndex;
            if (typeIndex == 3) {
                ++FrameSet.lookup[38];
            }
            else if (typeIndex == 9 || typeIndex == 28) {
                ++FrameSet.lookup[39];
            }
        }
        GameCanvas.doneFlag = false;
        GameCanvas.phase = 15;
        GameCanvas.nextPhase = 23;
        if (n2 == 4 && GameCanvas.stageIndex == 3) {
            ++Level.maxHeight;
        }
    }
    
    private static final void loadStage(final int n) {
        try {
            GameCanvas.pageData = null;
            GameCanvas.pageOffsets = null;
            Level.grid = null;
            Level.units = null;
            Mover.waypoints = null;
            Level.tileLists = null;
            Level.baseHeights = null;
            Level.tileTable = null;
            Level.sprites = null;
            GameCanvas.stageData = null;
            final DataInputStream dataInputStream = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("/t" + (n + 1 >> 1) + ".dat"));
            if ((n & 0x1) == 0x0) {
                GameCanvas.colorSwaps = new int[dataInputStream.read() << 1];
                int i = GameCanvas.colorSwaps.length;
                while (--i >= 0) {
                    GameCanvas.colorSwaps[i] = (dataInputStream.readInt() & 0xFFFFFF);
                }
            }
            else {
                int j = dataInputStream.read() << 1;
                while (--j >= 0) {
                    dataInputStream.readInt();
                }
            }
            GameCanvas.stageData = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(GameCanvas.stageData);
            Level.loadTiles(dataInputStream, (n & 0x1) == 0x0);
            dataInputStream.close();
            GameCanvas.colorSwaps = null;
            DataInputStream dataInputStream2 = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("/h" + GameCanvas.language + (n + 1 >> 1) + ".dat"));
            GameCanvas.pageData = new byte[dataInputStream2.readInt()];
            dataInputStream2.readFully(GameCanvas.pageData);
            GameCanvas.pageOffsets = new short[dataInputStream2.readInt()];
            for (int k = 0; k < GameCanvas.pageOffsets.length; ++k) {
                GameCanvas.pageOffsets[k] = dataInputStream2.readShort();
            }
            dataInputStream2.close();
            dataInputStream2 = null;
            DataInputStream dataInputStream3 = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("/g" + n + ".dat"));
            Level.loadSprites(dataInputStream3, GameCanvas.menuLength);
            dataInputStream3.close();
            dataInputStream3 = null;
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    private static final void loadResources() {
        try {
            DataInputStream dataInputStream = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("/g.dat"));
            RecordStore openRecordStore = null;
            try {
                openRecordStore = RecordStore.openRecordStore("hitmanb_data", false);
                final byte[] array = new byte[openRecordStore.getRecordSize(1)];
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
                final DataInputStream dataInputStream2 = new DataInputStream(byteArrayInputStream);
                openRecordStore.getRecord(1, array, 0);
                GameCanvas.savedProgress = dataInputStream2.read();
                GameCanvas.soundOn = dataInputStream2.readBoolean();
                GameCanvas.lowestResult = 40;
                for (int i = 0; i < 8; ++i) {
                    GameCanvas.stageResults[i] = dataInputStream2.readByte();
                    if (GameCanvas.stageResults[i] < GameCanvas.lowestResult) {
                        GameCanvas.lowestResult = GameCanvas.stageResults[i];
                    }
                }
                GameCanvas.menuItems[5] = new byte[dataInputStream2.read()];
                dataInputStream2.readFully(GameCanvas.menuItems[5]);
                GameCanvas.unlocked = true;
                GameCanvas.menuItems[0][0] = 24;
                dataInputStream2.close();
                byteArrayInputStream.close();
            }
            catch (Exception ex3) {
                GameCanvas.savedProgress = 1;
                if (!saveProgress()) {
                    GameCanvas.phase = 8;
                }
            }
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                }
                catch (Exception ex) {}
            }
            GameCanvas.stageIndex = GameCanvas.savedProgress - 1;
            buildKeyTable();
            if (!GameCanvas.soundOn) {
                GameCanvas.menuItems[1][1] = 3;
                GameCanvas.menuItems[4][4] = 3;
            }
            FrameSet.lookup[11] = 1;
            loadAudio(dataInputStream);
            GameCanvas.hudImage = readImage(dataInputStream);
            int n = 3;
            while (--n >= 0) {
                GameCanvas.colorTable[n] = dataInputStream.readInt() - 16777216;
            }
            GameCanvas.aimImage = readImage(dataInputStream);
            byte[] block = readBlock(dataInputStream);
            GameCanvas.cornerImages[0] = Image.createImage(block, 0, block.length);
            GameCanvas.cornerImages[1] = mirrorImage(block);
            block = readBlock(dataInputStream);
            GameCanvas.cornerImages[2] = Image.createImage(block, 0, block.length);
            GameCanvas.cornerImages[3] = mirrorImage(block);
            Level.loadShades(dataInputStream, dataInputStream.read());
            for (int i = 0; i < GameCanvas.iconImages.length; ++i) {
                GameCanvas.iconImages[i] = readImage(dataInputStream);
                GameCanvas.iconSizes[i << 1] = (byte)GameCanvas.iconImages[i].getWidth();
                GameCanvas.iconSizes[(i << 1) + 1] = (byte)GameCanvas.iconImages[i].getHeight();
            }
            dataInputStream.readInt();
            dataInputStream.readFully(GameCanvas.itemTable);
            int j = 9;
            while (--j >= 0) {
                GameCanvas.itemCounts[j] = GameCanvas.itemTable[8 * j + 0];
            }
            GameCanvas.menuLength = Level.loadSprites(dataInputStream, 0);
            Level.loadTypeTable(dataInputStream);
            Level.loadAnimations(dataInputStream);
            GameCanvas.actorCount = Level.scripts.length;
            dataInputStream.close();
            dataInputStream = null;
            System.gc();
        }
        catch (Exception ex2) {}
        GameCanvas.timer = -1;
        if (GameCanvas.phase != 8) {
            GameCanvas.menuState = 0;
            GameCanvas.cursor = 0;
            GameCanvas.phase = 4;
            playSong(0, 0);
        }
    }
    
    private static final void updateTileInfo() {
        final byte b = FrameSet.lookup[11];
        FrameSet.lookup[12] = GameCanvas.itemCounts[b];
        FrameSet.lookup[10] = GameCanvas.itemTable[b * 8 + 1];
        FrameSet.lookup[14] = GameCanvas.itemTable[b * 8 + 2];
        FrameSet.lookup[27] = GameCanvas.itemTable[b * 8 + 3];
        GameCanvas.iconIndex = GameCanvas.itemTable[b * 8 + 7];
        GameCanvas.iconWidth = GameCanvas.iconSizes[GameCanvas.iconIndex << 1];
        GameCanvas.iconHeight = GameCanvas.iconSizes[(GameCanvas.iconIndex << 1) + 1];
        GameCanvas.iconX = 69 - (GameCanvas.iconWidth >> 1);
        GameCanvas.iconY = 6 - (GameCanvas.iconHeight >> 1);
    }
    
    private static final void buildKeyTable() {
        GameCanvas.menuItems[7] = new byte[GameCanvas.savedProgress];
        int i = GameCanvas.savedProgress;
        while (--i >= 0) {
            GameCanvas.menuItems[7][i] = (byte)(GameCanvas.storeKeyBase + i + 65);
        }
    }
    
    protected final void startThread() {
        if (this.worker == null) {
            this.worker = new Thread(this);
            GameCanvas.stopRequested = false;
            this.worker.start();
        }
    }
    
    public final void run() {
        if (!GameCanvas.stopRequested) {
            try {
                final long n = 150L - (System.currentTimeMillis() - GameCanvas.lastFrameTime);
                if (n <= 5L) {
                    Thread.sleep(5L);
                }
                else {
                    Thread.sleep(n);
                }
                GameCanvas.lastFrameTime = System.currentTimeMillis();
                handleInput();
                switch (GameCanvas.phase) {
                    case 1:
                    case 2: {
                        if (GameCanvas.timer == 20) {
                            this.repaint();
                            this.serviceRepaints();
                        }
                        if (GameCanvas.timer >= 0) {
                            --GameCanvas.timer;
                            break;
                        }
                        GameCanvas.timer = 20;
                        if (GameCanvas.phase == 1) {
                            setText(GameCanvas.textData, GameCanvas.textOffsets[6], GameCanvas.textOffsets[7], 132, 176);
                            resetWidth();
                            GameCanvas.phase = 2;
                            break;
                        }
                        GameCanvas.menuState = 6;
                        GameCanvas.phase = 4;
                        break;
                    }
                    case 5:
                    case 13:
                    case 28: {
                        if (GameCanvas.timer > 0) {
                            --GameCanvas.timer;
                        }
                        if (GameCanvas.scrollOffset > 0) {
                            GameCanvas.scrollOffset -= 4;
                        }
                        Level.updateUnits();
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 11: {
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 7:
                    case 8:
                    case 12:
                    case 18:
                    case 19:
                    case 20:
                    case 24:
                    case 26:
                    case 31: {
                        if (GameCanvas.repaintNeeded) {
                            GameCanvas.repaintNeeded = false;
                            this.repaint();
                            this.serviceRepaints();
                            break;
                        }
                        break;
                    }
                    case 15:
                    case 16:
                    case 17: {
                        if (GameCanvas.slideOffset > 0) {
                            GameCanvas.slideOffset -= 2;
                            if (GameCanvas.slideOffset < 0) {
                                GameCanvas.slideOffset = 0;
                            }
                        }
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 25: {
                        if (GameCanvas.timer == 20) {
                            this.repaint();
                            this.serviceRepaints();
                        }
                        if (GameCanvas.timer >= 0) {
                            --GameCanvas.timer;
                            break;
                        }
                        GameCanvas.phase = 32;
                        this.repaint();
                        this.serviceRepaints();
                        loadResources();
                        break;
                    }
                }
            }
            catch (Exception ex) {}
            HitmanA.display.callSerially(this);
        }
    }
    
    private static final void handleInput() {
        switch (GameCanvas.phase) {
            case 4: {
                if (GameCanvas.keyCode == KEY_NUM2 || GameCanvas.keyCode == -59) {
                    GameCanvas.keyCode = 0;
                    GameCanvas.cursor = (GameCanvas.cursor + GameCanvas.menuItems[GameCanvas.menuState].length - 1) % GameCanvas.menuItems[GameCanvas.menuState].length;
                    break;
                }
                if (GameCanvas.keyCode == KEY_NUM8 || GameCanvas.keyCode == -60) {
                    GameCanvas.keyCode = 0;
                    GameCanvas.cursor = (GameCanvas.cursor + 1) % GameCanvas.menuItems[GameCanvas.menuState].length;
                    break;
                }
                if (GameCanvas.keyCode != KEY_NUM5 && GameCanvas.keyCode != -26 && GameCanvas.keyCode != -1) {
                    if (GameCanvas.keyCode == -4) {
                        GameCanvas.keyCode = 0;
                        GameCanvas.repaintNeeded = true;
                        if (GameCanvas.menuState == 7) {
                            GameCanvas.menuState = 0;
                            GameCanvas.cursor = 0;
                            break;
                        }
                        if (GameCanvas.menuState == 4) {
                            GameCanvas.phase = 5;
                            playSong(FrameSet.lookup[0] + 1, 0);
                            break;
                        }
                        if (GameCanvas.menuState == 5) {
                            GameCanvas.nextPhase = 27;
                            GameCanvas.cursor = 0;
                            GameCanvas.menuState = 4;
                        }
                    }
                    break;
                }
                GameCanvas.keyCode = 0;
                GameCanvas.repaintNeeded = true;
                switch (GameCanvas.menuState) {
                    case 0: {
                        switch (GameCanvas.cursor) {
                            case 0: {
                                if (!GameCanvas.unlocked) {
                                    GameCanvas.menuItems[0][0] = 24;
                                    setText(GameCanvas.textData, GameCanvas.textOffsets[30], GameCanvas.textOffsets[31], 112, 130);
                                    GameCanvas.phase = 24;
                                    GameCanvas.nextPhase = 29;
                                    break;
                                }
                                GameCanvas.cursor = GameCanvas.stageIndex;
                                GameCanvas.menuState = 7;
                                GameCanvas.nextPhase = 22;
                                break;
                            }
                            case 1: {
                                setText(GameCanvas.textData, GameCanvas.textOffsets[30], GameCanvas.textOffsets[31], 112, 130);
                                GameCanvas.phase = 7;
                                GameCanvas.nextPhase = 29;
                                break;
                            }
                            case 2: {
                                GameCanvas.menuState = 1;
                                GameCanvas.nextPhase = 1;
                                GameCanvas.cursor = 0;
                                break;
                            }
                            case 3: {
                                final String appProperty = GameCanvas.midlet.getAppProperty("MIDlet-Version");
                                final int n46 = GameCanvas.textOffsets[47] - GameCanvas.textOffsets[46];
                                final int length = appProperty.length();
                                GameCanvas.textBuffer = new byte[n46 + length];
                                System.arraycopy(GameCanvas.textData, GameCanvas.textOffsets[46], GameCanvas.textBuffer, 0, n46);
                                for (int j = 0; j < length; ++j) {
                                    GameCanvas.textBuffer[n46 + j] = (byte)glyphIndex(appProperty.charAt(j));
                                }
                                setText(GameCanvas.textBuffer, 0, n46 + length, 112, 130);
                                GameCanvas.phase = 20;
                                GameCanvas.nextPhase = 45;
                                break;
                            }
                            case 4: {
                                GameCanvas.menuState = 2;
                                GameCanvas.nextPhase = 7;
                                GameCanvas.cursor = 1;
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        switch (GameCanvas.cursor) {
                            case 0: {
                                GameCanvas.menuState = 0;
                                GameCanvas.cursor = 2;
                                break;
                            }
                            case 1: {
                                GameCanvas.soundOn = !GameCanvas.soundOn;
                                if (GameCanvas.soundOn) {
                                    GameCanvas.menuItems[1][1] = 2;
                                    GameCanvas.menuItems[4][4] = 2;
                                    playSong(0, 0);
                                }
                                else {
                                    GameCanvas.menuItems[1][1] = 3;
                                    GameCanvas.menuItems[4][4] = 3;
                                    stopAudio();
                                }
                                saveProgress();
                                break;
                            }
                            case 2: {
                                GameCanvas.menuState = 3;
                                GameCanvas.nextPhase = 17;
                                GameCanvas.cursor = 1;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (GameCanvas.cursor) {
                            case 0: {
                                GameCanvas.midlet.destroyApp(true);
                                break;
                            }
                            case 1: {
                                GameCanvas.menuState = 0;
                                GameCanvas.cursor = 4;
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        switch (GameCanvas.cursor) {
                            case 0: {
                                GameCanvas.savedProgress = 1;
                                GameCanvas.stageIndex = 0;
                                int n45 = 8;
                                while (--n45 >= 0) {
                                    GameCanvas.stageResults[n45] = 0;
                                }
                                GameCanvas.lowestResult = 0;
                                buildKeyTable();
                                GameCanvas.unlocked = false;
                                GameCanvas.menuItems[0][0] = 0;
                                GameCanvas.menuItems[5] = new byte[] { 0, 1 };
                                GameCanvas.phase = 4;
                                GameCanvas.menuState = 0;
                                GameCanvas.cursor = 0;
                                break;
                            }
                            case 1: {
                                GameCanvas.phase = 4;
                                GameCanvas.menuState = 1;
                                GameCanvas.nextPhase = 1;
                                GameCanvas.cursor = 2;
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        switch (GameCanvas.cursor) {
                            case 0: {
                                GameCanvas.menuState = 5;
                                GameCanvas.nextPhase = 8;
                                int n42 = GameCanvas.menuItems[5].length;
                                while (--n42 >= 0) {
                                    if (GameCanvas.menuItems[5][n42] == FrameSet.lookup[11]) {
                                        GameCanvas.cursor = n42;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                GameCanvas.phase = 5;
                                playSong(FrameSet.lookup[0] + 1, 0);
                                break;
                            }
                            case 2: {
                                setText(GameCanvas.pageData, GameCanvas.pageOffsets[(GameCanvas.stageIndex << 1) + 1], GameCanvas.pageOffsets[GameCanvas.stageIndex + 1 << 1], 112, 130);
                                GameCanvas.nextPhase = 28;
                                GameCanvas.phase = 17;
                                break;
                            }
                            case 3: {
                                setText(GameCanvas.textData, GameCanvas.textOffsets[30], GameCanvas.textOffsets[31], 112, 130);
                                GameCanvas.phase = 7;
                                GameCanvas.nextPhase = 29;
                                break;
                            }
                            case 4: {
                                GameCanvas.soundOn = !GameCanvas.soundOn;
                                if (GameCanvas.soundOn) {
                                    GameCanvas.menuItems[1][1] = 2;
                                    GameCanvas.menuItems[4][4] = 2;
                                    playSong(FrameSet.lookup[0] + 1, 0);
                                }
                                else {
                                    GameCanvas.menuItems[1][1] = 3;
                                    GameCanvas.menuItems[4][4] = 3;
                                    stopAudio();
                                }
                                saveProgress();
                                break;
                            }
                            case 5: {
                                GameCanvas.nextPhase = 16;
                                GameCanvas.menuState = 8;
                                GameCanvas.cursor = 1;
                                break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        if (FrameSet.lookup[11] != GameCanvas.menuItems[5][GameCanvas.cursor]) {
                            GameCanvas.activeActor.queueScript(10);
                            GameCanvas.itemCounts[FrameSet.lookup[11]] = FrameSet.lookup[12];
                            FrameSet.lookup[11] = GameCanvas.menuItems[5][GameCanvas.cursor];
                            updateTileInfo();
                        }
                        GameCanvas.phase = 5;
                        GameCanvas.nextPhase = 27;
                        playSong(FrameSet.lookup[0] + 1, 0);
                        break;
                    }
                    case 6: {
                        switch (GameCanvas.cursor) {
                            case 0: {
                                loadLanguage("e");
                                break;
                            }
                            case 1: {
                                loadLanguage("f");
                                break;
                            }
                            case 2: {
                                loadLanguage("i");
                                break;
                            }
                            case 3: {
                                loadLanguage("g");
                                break;
                            }
                            case 4: {
                                loadLanguage("s");
                                break;
                            }
                        }
                        GameCanvas.phase = 25;
                        break;
                    }
                    case 7: {
                        GameCanvas.phase = 27;
                        startMission();
                        break;
                    }
                    case 8: {
                        switch (GameCanvas.cursor) {
                            case 0: {
                                GameCanvas.menuItems[5] = GameCanvas.savedItems;
                                GameCanvas.stageIndex += (GameCanvas.stageGroup - 1) / 2 * 4;
                                GameCanvas.doneFlag = false;
                                GameCanvas.menuState = 0;
                                GameCanvas.cursor = 0;
                                playSong(0, 0);
                                break;
                            }
                            case 1: {
                                GameCanvas.nextPhase = 27;
                                GameCanvas.menuState = 4;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                GameCanvas.activeActor = Level.units[0];
                final byte b = FrameSet.lookup[8];
                if (Level.highlight >= 0) {
                    if (b == 0) {
                        if (GameCanvas.keyCode == KEY_NUM5 || GameCanvas.keyCode == -26) {
                            GameCanvas.keyCode = 0;
                            if (FrameSet.lookup[12] > 0) {
                                FrameSet.lookup[6] = 0;
                                GameCanvas.activeActor.queueScript(3);
                            }
                            else {
                                GameCanvas.activeActor.queueScript(1);
                            }
                        }
                        else if (GameCanvas.keyCode == KEY_STAR) {
                            GameCanvas.keyCode = 0;
                            GameCanvas.activeActor.queueScript(2);
                            GameCanvas.activeActor.queueScript(23);
                        }
                        if (GameCanvas.activeActor.state == 0) {
                            if (GameCanvas.keyCode == KEY_NUM0) {
                                GameCanvas.keyCode = 0;
                                GameCanvas.activeActor.queueScript(12);
                            }
                            else if (GameCanvas.keyCode == KEY_NUM2 || GameCanvas.keyCode == KEY_NUM3 || GameCanvas.keyCode == -59) {
                                if (GameCanvas.activeActor.direction != 2) {
                                    GameCanvas.activeActor.direction = 2;
                                    GameCanvas.activeActor.updateFrameOffsets();
                                }
                                else {
                                    GameCanvas.activeActor.stepsLeft = 1;
                                    GameCanvas.activeActor.tryMove(2);
                                }
                            }
                            else if (GameCanvas.keyCode == KEY_NUM6 || GameCanvas.keyCode == KEY_NUM9 || GameCanvas.keyCode == -62) {
                                if (GameCanvas.activeActor.direction != 1) {
                                    GameCanvas.activeActor.direction = 1;
                                    GameCanvas.activeActor.updateFrameOffsets();
                                }
                                else {
                                    GameCanvas.activeActor.stepsLeft = 1;
                                    GameCanvas.activeActor.tryMove(1);
                                }
                            }
                            else if (GameCanvas.keyCode == KEY_NUM7 || GameCanvas.keyCode == KEY_NUM8 || GameCanvas.keyCode == -60) {
                                if (GameCanvas.activeActor.direction != 0) {
                                    GameCanvas.activeActor.direction = 0;
                                    GameCanvas.activeActor.updateFrameOffsets();
                                }
                                else {
                                    GameCanvas.activeActor.stepsLeft = 1;
                                    GameCanvas.activeActor.tryMove(0);
                                }
                            }
                            else if (GameCanvas.keyCode == KEY_NUM1 || GameCanvas.keyCode == KEY_NUM4 || GameCanvas.keyCode == -61) {
                                if (GameCanvas.activeActor.direction != 3) {
                                    GameCanvas.activeActor.direction = 3;
                                    GameCanvas.activeActor.updateFrameOffsets();
                                }
                                else {
                                    GameCanvas.activeActor.stepsLeft = 1;
                                    GameCanvas.activeActor.tryMove(3);
                                }
                            }
                        }
                    }
                    else if (GameCanvas.keyCode == KEY_NUM5 || GameCanvas.keyCode == -26) {
                        GameCanvas.keyCode = 0;
                        int n2 = 0;
                        if (b == 5) {
                            n2 = 100;
                        }
                        else if (b > 1) {
                            n2 = GameCanvas.itemTable[4 + FrameSet.lookup[11] * 8 + b - 2];
                        }
                        if (Math.abs(new Random().nextInt() % 100) <= n2) {
                            GameCanvas.activeActor.queueScript(4);
                        }
                        else {
                            GameCanvas.activeActor.queueScript(9);
                        }
                    }
                    else if (GameCanvas.keyCode == KEY_NUM2 || GameCanvas.keyCode == KEY_NUM8 || GameCanvas.keyCode == -59 || GameCanvas.keyCode == -60) {
                        GameCanvas.keyCode = 0;
                        GameCanvas.activeActor.queueScript(11);
                    }
                    else if (GameCanvas.keyCode == -4) {
                        GameCanvas.keyCode = 0;
                        GameCanvas.activeActor.queueScript(10);
                    }
                }
                if (GameCanvas.keyCode == -1) {
                    GameCanvas.keyCode = 0;
                    stopAudio();
                    GameCanvas.nextPhase = 27;
                    GameCanvas.menuState = 4;
                    GameCanvas.cursor = 0;
                    GameCanvas.repaintNeeded = true;
                    GameCanvas.phase = 4;
                    break;
                }
                if (GameCanvas.keyCode == KEY_POUND) {
                    GameCanvas.keyCode = 0;
                    GameCanvas.phase = 13;
                }
                break;
            }
            case 7:
            case 9:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 24:
            case 26:
            case 31: {
                if (GameCanvas.keyCode == KEY_NUM8 || GameCanvas.keyCode == -60) {
                    GameCanvas.keyCode = 0;
                    if (GameCanvas.phase == 15 || GameCanvas.phase == 16 || (GameCanvas.phase == 17 && !GameCanvas.doneFlag)) {
                        final int n24 = GameCanvas.lineStarts[GameCanvas.lineStarts.length - 1] - GameCanvas.slideOffset;
                        final short n25 = GameCanvas.lineStarts[GameCanvas.pageBreaks[GameCanvas.scrollLine]];
                        if (GameCanvas.slideOffset > 0) {
                            GameCanvas.slideOffset = GameCanvas.lineStarts[GameCanvas.lineStarts.length - 1] - n25;
                        }
                        if (n24 < n25) {
                            return;
                        }
                    }
                    if (GameCanvas.scrollLine < GameCanvas.pageCount) {
                        if (GameCanvas.phase == 26) {
                            int n26 = GameCanvas.lineStarts.length;
                            while (--n26 >= 0) {
                                if (findPart(n26) == GameCanvas.scrollLine + 1) {
                                    return;
                                }
                            }
                        }
                        ++GameCanvas.scrollLine;
                        GameCanvas.repaintNeeded = true;
                    }
                    if (GameCanvas.phase == 15 && GameCanvas.scrollLine == GameCanvas.pageCount) {
                        GameCanvas.timer = 0;
                    }
                    break;
                }
                if (GameCanvas.keyCode == KEY_NUM2 || GameCanvas.keyCode == -59) {
                    GameCanvas.keyCode = 0;
                    if (GameCanvas.scrollLine > 0) {
                        if (GameCanvas.phase == 26) {
                            for (int i = 0; i < GameCanvas.lineStarts.length; ++i) {
                                if (findPart(i) == GameCanvas.scrollLine) {
                                    return;
                                }
                            }
                        }
                        --GameCanvas.scrollLine;
                        GameCanvas.repaintNeeded = true;
                    }
                    break;
                }
                if (GameCanvas.keyCode == -1) {
                    GameCanvas.keyCode = 0;
                    GameCanvas.repaintNeeded = true;
                    switch (GameCanvas.phase) {
                        case 7:
                        case 20: {
                            GameCanvas.phase = 4;
                            GameCanvas.nextPhase = 27;
                            break;
                        }
                        case 9:
                        case 26: {
                            GameCanvas.phase = GameCanvas.previousPhase;
                            break;
                        }
                        case 15: {
                            if (GameCanvas.timer == 0) {
                                GameCanvas.savedItems = GameCanvas.menuItems[5];
                                int n19 = 9;
                                while (--n19 >= 0) {
                                    GameCanvas.itemCounts[n19] = GameCanvas.itemTable[8 * n19 + 0];
                                }
                                FrameSet.lookup[11] = 1;
                                updateTileInfo();
                                GameCanvas.scrollOffset = 0;
                                GameCanvas.forcedFlag = false;
                                final int n20 = (GameCanvas.stageIndex << 1) + 1;
                                final int n21 = GameCanvas.pageOffsets[n20 + 1] - GameCanvas.pageOffsets[n20];
                                final int n22 = GameCanvas.stageResults[(GameCanvas.stageGroup - 1) / 2 * 4 + GameCanvas.stageIndex];
                                if (n22 > 0) {
                                    final int n23 = GameCanvas.textOffsets[n22 + 1] - GameCanvas.textOffsets[n22];
                                    GameCanvas.textBuffer = new byte[n21 + 4 + n23];
                                    System.arraycopy(GameCanvas.pageData, GameCanvas.pageOffsets[n20], GameCanvas.textBuffer, 0, n21);
                                    GameCanvas.textBuffer[n21] = -2;
                                    GameCanvas.textBuffer[n21 + 1] = 110;
                                    GameCanvas.textBuffer[n21 + 2] = -2;
                                    GameCanvas.textBuffer[n21 + 3] = 110;
                                    System.arraycopy(GameCanvas.textData, GameCanvas.textOffsets[n22], GameCanvas.textBuffer, n21 + 4, n23);
                                    setText(GameCanvas.textBuffer, 0, n21 + 4 + n23, 112, 130);
                                    GameCanvas.slideOffset = n21 + 4 + n23;
                                }
                                else {
                                    GameCanvas.textBuffer = new byte[n21];
                                    System.arraycopy(GameCanvas.pageData, GameCanvas.pageOffsets[n20], GameCanvas.textBuffer, 0, n21);
                                    setText(GameCanvas.textBuffer, 0, n21, 112, 130);
                                    GameCanvas.slideOffset = n21;
                                }
                                GameCanvas.phase = 17;
                                GameCanvas.nextPhase = 28;
                            }
                            break;
                        }
                        case 16: {
                            removeItem(5);
                            if (GameCanvas.savedProgress >= 8) {
                                final int lowestResult = GameCanvas.lowestResult;
                                GameCanvas.lowestResult = 44;
                                int n18 = 8;
                                while (--n18 >= 0) {
                                    if (GameCanvas.stageResults[n18] < GameCanvas.lowestResult) {
                                        GameCanvas.lowestResult = GameCanvas.stageResults[n18];
                                    }
                                }
                                if (GameCanvas.lowestResult != lowestResult && GameCanvas.lowestResult != 0) {
                                    setText(GameCanvas.textData, GameCanvas.textOffsets[4 + GameCanvas.lowestResult], GameCanvas.textOffsets[4 + GameCanvas.lowestResult + 1], 112, 130);
                                    GameCanvas.phase = 19;
                                }
                                else {
                                    GameCanvas.menuState = 0;
                                    GameCanvas.cursor = 0;
                                    GameCanvas.phase = 4;
                                }
                            }
                            else {
                                GameCanvas.menuState = 0;
                                GameCanvas.cursor = 0;
                                GameCanvas.phase = 4;
                            }
                            GameCanvas.slideOffset = 0;
                            break;
                        }
                        case 17: {
                            if (!GameCanvas.unlocked) {
                                GameCanvas.unlocked = true;
                                GameCanvas.phase = 12;
                                GameCanvas.timer = 10;
                            }
                            else if (!GameCanvas.doneFlag) {
                                GameCanvas.phase = 5;
                                GameCanvas.timer = 10;
                            }
                            else {
                                GameCanvas.phase = 4;
                                GameCanvas.nextPhase = 27;
                            }
                            GameCanvas.doneFlag = true;
                            GameCanvas.slideOffset = 0;
                            break;
                        }
                        case 19: {
                            GameCanvas.menuState = 0;
                            GameCanvas.cursor = 0;
                            GameCanvas.phase = 4;
                            break;
                        }
                        case 24: {
                            GameCanvas.cursor = GameCanvas.stageIndex;
                            GameCanvas.menuState = 7;
                            GameCanvas.nextPhase = 22;
                            GameCanvas.phase = 4;
                            break;
                        }
                        case 31: {
                            GameCanvas.menuState = 0;
                            GameCanvas.cursor = 0;
                            GameCanvas.phase = 4;
                            break;
                        }
                    }
                    break;
                }
                if (GameCanvas.keyCode == -4) {
                    GameCanvas.keyCode = 0;
                    GameCanvas.repaintNeeded = true;
                    switch (GameCanvas.phase) {
                        case 15: {
                            GameCanvas.phase = 4;
                            GameCanvas.nextPhase = 22;
                            playSong(0, 0);
                            GameCanvas.slideOffset = 0;
                            break;
                        }
                        case 17: {
                            if (!GameCanvas.doneFlag) {
                                setText(GameCanvas.pageData, GameCanvas.pageOffsets[GameCanvas.stageIndex << 1], GameCanvas.pageOffsets[(GameCanvas.stageIndex << 1) + 1], 112, 130);
                                GameCanvas.phase = 15;
                                GameCanvas.slideOffset = GameCanvas.pageOffsets[(GameCanvas.stageIndex << 1) + 1] - GameCanvas.pageOffsets[GameCanvas.stageIndex << 1];
                                GameCanvas.nextPhase = 23;
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 10: {
                if (GameCanvas.keyCode == -1) {
                    GameCanvas.keyCode = 0;
                    final int n3 = GameCanvas.textOffsets[33] - GameCanvas.textOffsets[32] + GameCanvas.textOffsets[34] - GameCanvas.textOffsets[33] + GameCanvas.textOffsets[35] - GameCanvas.textOffsets[34] + GameCanvas.textOffsets[36] - GameCanvas.textOffsets[35] + GameCanvas.textOffsets[37] - GameCanvas.textOffsets[36];
                    int n;
                    if (FrameSet.lookup[36] == 0) {
                        if (FrameSet.lookup[43] >= FrameSet.lookup[35] && FrameSet.lookup[37] == 0) {
                            n = 40;
                        }
                        else {
                            n = 39;
                        }
                    }
                    else if (FrameSet.lookup[36] > 0 && FrameSet.lookup[39] / FrameSet.lookup[36] < 2) {
                        n = 37;
                    }
                    else {
                        n = 38;
                    }
                    GameCanvas.stageResults[(GameCanvas.stageGroup - 1) / 2 * 4 + GameCanvas.stageIndex] = (byte)n;
                    final short n4 = GameCanvas.textOffsets[n];
                    final short n5 = GameCanvas.textOffsets[n + 1];
                    int n6 = n3 + (n5 - n4);
                    if (FrameSet.lookup[36] < 10) {
                        ++n6;
                    }
                    else {
                        n6 += 2;
                    }
                    if (FrameSet.lookup[35] < 10) {
                        ++n6;
                    }
                    else {
                        n6 += 2;
                    }
                    if (FrameSet.lookup[43] < 10) {
                        ++n6;
                    }
                    else {
                        n6 += 2;
                    }
                    if (FrameSet.lookup[37] < 10) {
                        ++n6;
                    }
                    else {
                        n6 += 2;
                    }
                    GameCanvas.textBuffer = new byte[n6];
                    int n7 = 0;
                    final int n8 = GameCanvas.textOffsets[33] - GameCanvas.textOffsets[32];
                    System.arraycopy(GameCanvas.textData, GameCanvas.textOffsets[32], GameCanvas.textBuffer, n7, n8);
                    n7 += n8;
                    final byte b2 = FrameSet.lookup[36];
                    if (b2 < 10) {
                        GameCanvas.textBuffer[n7++] = (byte)(GameCanvas.digitBase - b2);
                    }
                    else {
                        GameCanvas.textBuffer[n7++] = (byte)(GameCanvas.digitBase - b2 / 10);
                        GameCanvas.textBuffer[n7++] = (byte)(GameCanvas.digitBase - b2 % 10);
                    }
                    final int n9 = GameCanvas.textOffsets[34] - GameCanvas.textOffsets[33];
                    System.arraycopy(GameCanvas.textData, GameCanvas.textOffsets[33], GameCanvas.textBuffer, n7, n9);
                    n7 += n9;
                    final byte b3 = FrameSet.lookup[35];
                    if (b3 < 10) {
                        GameCanvas.textBuffer[n7++] = (byte)(GameCanvas.digitBase - b3);
                    }
                    else {
                        GameCanvas.textBuffer[n7++] = (byte)(GameCanvas.digitBase - b3 / 10);
                        GameCanvas.textBuffer[n7++] = (byte)(GameCanvas.digitBase - b3 % 10);
                    }
                    final int n10 = GameCanvas.textOffsets[35] - GameCanvas.textOffsets[34];
                    System.arraycopy(GameCanvas.textData, GameCanvas.textOffsets[34], GameCanvas.textBuffer, n7, n10);
                    n7 += n10;
                    final byte b4 = FrameSet.lookup[43];
                    if (b4 < 10) {
                        GameCanvas.textBuffer[n7++] = (byte)(GameCanvas.digitBase - b4);
                    }
                    else {
                        GameCanvas.textBuffer[n7++] = (byte)(GameCanvas.digitBase - b4 / 10);
                        GameCanvas.textBuffer[n7++] = (byte)(GameCanvas.digitBase - b4 % 10);
                    }
                    final int n11 = GameCanvas.textOffsets[36] - GameCanvas.textOffsets[35];
                    System.arraycopy(GameCanvas.textData, GameCanvas.textOffsets[35], GameCanvas.textBuffer, n7, n11);
                    n7 += n11;
                    final byte b5 = FrameSet.lookup[37];
                    if (b5 < 10) {
                        GameCanvas.textBuffer[n7++] = (byte)(GameCanvas.digitBase - b5);
                    }
                    else {
                        GameCanvas.textBuffer[n7++] = (byte)(GameCanvas.digitBase - b5 / 10);
                        GameCanvas.textBuffer[n7++] = (byte)(GameCanvas.digitBase - b5 % 10);
                    }
                    final int n12 = GameCanvas.textOffsets[37] - GameCanvas.textOffsets[36];
                    System.arraycopy(GameCanvas.textData, GameCanvas.textOffsets[36], GameCanvas.textBuffer, n7, n12);
                    System.arraycopy(GameCanvas.textData, n4, GameCanvas.textBuffer, n7 + n12, n5 - n4);
                    GameCanvas.slideOffset = n6;
                    setText(GameCanvas.textBuffer, 0, n6, 112, 130);
                    GameCanvas.stageIndex += 2;
                    GameCanvas.stageIndex = (GameCanvas.stageGroup - 1) / 2 * 4 + GameCanvas.stageIndex;
                    if (GameCanvas.stageIndex > GameCanvas.savedProgress && GameCanvas.stageIndex <= 8) {
                        GameCanvas.savedProgress = GameCanvas.stageIndex;
                        buildKeyTable();
                    }
                    if (GameCanvas.stageIndex <= 8) {
                        --GameCanvas.stageIndex;
                    }
                    else {
                        GameCanvas.stageIndex -= 2;
                    }
                    saveProgress();
                    GameCanvas.phase = 16;
                    GameCanvas.repaintNeeded = true;
                    playSong(0, 0);
                    GameCanvas.nextPhase = 31;
                }
                break;
            }
            case 11: {
                if (GameCanvas.keyCode == -1) {
                    GameCanvas.keyCode = 0;
                    GameCanvas.menuItems[5] = GameCanvas.savedItems;
                    GameCanvas.stageIndex += (GameCanvas.stageGroup - 1) / 2 * 4;
                    GameCanvas.menuState = 0;
                    GameCanvas.cursor = 0;
                    GameCanvas.phase = 4;
                    playSong(0, 0);
                }
                break;
            }
            case 12: {
                if (GameCanvas.keyCode == -1) {
                    GameCanvas.keyCode = 0;
                    GameCanvas.phase = 5;
                }
                break;
            }
            case 13: {
                if (GameCanvas.keyCode != -4 && GameCanvas.keyCode != KEY_NUM5 && GameCanvas.keyCode != KEY_POUND) {
                    if (GameCanvas.keyCode == -1) {
                        GameCanvas.keyCode = 0;
                        GameCanvas.phase = 18;
                        GameCanvas.repaintNeeded = true;
                    }
                    break;
                }
                GameCanvas.keyCode = 0;
                GameCanvas.phase = 5;
                break;
            }
            case 18: {
                if (GameCanvas.keyCode == -1) {
                    GameCanvas.keyCode = 0;
                    GameCanvas.phase = 13;
                }
                break;
            }
        }
    }
    
    protected final void stopThread() {
        if (this.worker != null) {
            GameCanvas.stopRequested = true;
            this.worker = null;
        }
    }
    
    private static final void drawBackground(final Graphics graphics) {
        graphics.setColor(-12824496);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 20, 132, 122);
        for (int i = 0; i <= 40; i += 2) {
            graphics.fillRect(0, i, 132, 1);
            graphics.fillRect(0, 176 - i - 1, 132, 1);
        }
        for (int j = 131; j > 0; j -= 2) {
            graphics.fillRect(j, 0, 1, 176);
        }
        graphics.setColor(-16777216);
        graphics.fillRect(6, 7, 120, 148);
        graphics.setColor(-8219757);
        graphics.drawLine(7, 8, 124, 8);
        graphics.drawLine(8, 7, 13, 7);
        graphics.drawLine(123, 7, 118, 7);
        graphics.fillRect(7, 9, 2, 5);
        graphics.fillRect(123, 9, 2, 5);
        graphics.drawLine(7, 153, 124, 153);
        graphics.drawLine(8, 154, 13, 154);
        graphics.drawLine(123, 154, 118, 154);
        graphics.fillRect(7, 148, 2, 5);
        graphics.fillRect(123, 148, 2, 5);
        if (GameCanvas.phase == 4 && GameCanvas.menuState == 0) {
            final short n = GameCanvas.textOffsets[26];
            final short n2 = GameCanvas.textOffsets[27];
            graphics.drawImage(GameCanvas.titleImage, 38, 12, 20);
            drawGlyphs(graphics, GameCanvas.textData, n, n2, 132 - measureText(GameCanvas.textData, n, n2) >> 1, 18);
        }
        else if (GameCanvas.phase != 9 && GameCanvas.phase != 19 && GameCanvas.phase != 31 && GameCanvas.menuState != 6) {
            drawGlyphs(graphics, GameCanvas.textData, GameCanvas.textOffsets[GameCanvas.nextPhase], GameCanvas.textOffsets[GameCanvas.nextPhase + 1], 132 - measureText(GameCanvas.textData, GameCanvas.textOffsets[GameCanvas.nextPhase], GameCanvas.textOffsets[GameCanvas.nextPhase + 1]) + 1 >> 1, 0 + GameCanvas.lineHeight);
        }
    }
    
    private static final void drawHud(final Graphics graphics) {
        final int n = FrameSet.lookup[1] * 7;
        graphics.setColor(-80639);
        graphics.fillRect(22, 4, n, 6);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 165, 132, 11);
        graphics.fillRect(22 + n, 4, 30 - n - 9, 6);
        graphics.setColor(-13153718);
        graphics.fillRect(16, 166, 116, 9);
        if (GameCanvas.scrollOffset > 0) {
            drawGlyphs(graphics, GameCanvas.pageData, GameCanvas.textStart, GameCanvas.textEnd, 16 - GameCanvas.textLength + GameCanvas.scrollOffset, 165);
        }
        graphics.drawImage(GameCanvas.hudImage, 0, 0, 20);
        if ((GameCanvas.timer & 0x1) == 0x0) {
            graphics.setColor(GameCanvas.highlightColor);
            graphics.fillRect(3, 4, 8, 6);
        }
        graphics.setColor(-7691613);
        graphics.fillRect(GameCanvas.iconX, GameCanvas.iconY, GameCanvas.iconWidth, GameCanvas.iconHeight);
        graphics.drawImage(GameCanvas.iconImages[GameCanvas.iconIndex], GameCanvas.iconX, GameCanvas.iconY, 20);
        final byte b = FrameSet.lookup[12];
        if (b <= 9) {
            drawGlyph(graphics, GameCanvas.digitBase - b, 116, 2);
        }
        else {
            drawGlyph(graphics, GameCanvas.digitBase - b / 10, 116 - GameCanvas.spaceWidth - 2, 2);
            drawGlyph(graphics, GameCanvas.digitBase - b % 10, 116, 2);
        }
    }
    
    protected void paint(final Graphics graphics) {
        final Graphics graphics2 = this.backBuffer.getGraphics();
        switch (GameCanvas.phase) {
            case 1:
            case 2: {
                graphics2.setColor(-16777216);
                graphics2.fillRect(0, 0, 132, 176);
                drawTextBlock(graphics2, GameCanvas.textData, 0, 176 - GameCanvas.wrapWidth >> 1);
                break;
            }
            case 3: {
                if (GameCanvas.titleImage != null) {
                    graphics2.setColor(-16777216);
                    graphics2.fillRect(0, 0, 132, 176);
                    graphics2.drawImage(GameCanvas.titleImage, 38, 12, 20);
                    final short n = GameCanvas.textOffsets[5];
                    final short n2 = GameCanvas.textOffsets[6];
                    drawGlyphs(graphics2, GameCanvas.textData, n, n2, 132 - measureText(GameCanvas.textData, n, n2) >> 1, 88);
                }
                break;
            }
            case 4: {
                if (GameCanvas.pendingShow) {
                    GameCanvas.pendingShow = false;
                    if (GameCanvas.menuState != 4) {
                        playSong(0, 0);
                    }
                    GameCanvas.repaintNeeded = true;
                }
                final int length = GameCanvas.menuItems[GameCanvas.menuState].length;
                if (GameCanvas.repaintNeeded) {
                    drawBackground(graphics2);
                    GameCanvas.repaintNeeded = false;
                }
                int n3 = 0;
                int n4 = 0;
                int n5 = 0;
                if (GameCanvas.menuState == 5) {
                    n5 = Math.min(130 / (GameCanvas.lineHeight << 1), length);
                    n4 = (130 - (GameCanvas.lineHeight * n5 << 1) >> 1) + 20;
                    graphics2.setColor(-16777216);
                    graphics2.fillRect(0, n4 - 2, 132, (n5 * GameCanvas.lineHeight << 1) + 3);
                    graphics2.setColor(-15064028);
                    graphics2.fillRect(10, n4 - 2, 112, (n5 * GameCanvas.lineHeight << 1) + 3);
                }
                else if (GameCanvas.menuState == 0) {
                    n5 = Math.min(120 / (3 * GameCanvas.lineHeight >> 1), length);
                    n4 = (140 - (3 * GameCanvas.lineHeight * n5 >> 1) >> 1) + 20;
                    graphics2.setColor(-15064028);
                    graphics2.fillRect(10, n4 - 2, 112, (n5 * GameCanvas.lineHeight * 3 >> 1) + 1);
                }
                else {
                    n5 = Math.min((140 - GameCanvas.lineHeight) / (3 * GameCanvas.lineHeight >> 1), length);
                    n4 = (130 - (3 * GameCanvas.lineHeight * n5 >> 1) >> 1) + 20;
                    graphics2.setColor(-15064028);
                    graphics2.fillRect(10, n4, 112, (n5 * GameCanvas.lineHeight * 3 >> 1) - 4);
                }
                if (n5 < length) {
                    graphics2.setColor(-1);
                    graphics2.drawLine(66, 160, 66, 160);
                    graphics2.drawLine(65, 161, 67, 161);
                    graphics2.drawLine(64, 162, 68, 162);
                    graphics2.drawLine(64, 164, 68, 164);
                    graphics2.drawLine(65, 165, 67, 165);
                    graphics2.drawLine(66, 165, 66, 166);
                    n3 = GameCanvas.cursor - (n5 >> 1);
                    if (n3 < 0) {
                        n3 = 0;
                    }
                    else if (n3 + n5 >= length) {
                        n3 = length - n5;
                    }
                }
                if (GameCanvas.menuState == 5) {
                    int n6 = n5;
                    while (--n6 >= 0) {
                        if (n6 + n3 == GameCanvas.cursor) {
                            graphics2.setColor(-5898241);
                        }
                        else {
                            graphics2.setColor(-7691613);
                        }
                        final byte b = GameCanvas.menuItems[GameCanvas.menuState][n6 + n3];
                        final byte b2 = GameCanvas.itemTable[b * 8 + 7];
                        final byte b3 = GameCanvas.iconSizes[b2 << 1];
                        final byte b4 = GameCanvas.iconSizes[(b2 << 1) + 1];
                        graphics2.fillRect(22 - (b3 >> 1), n4 + (n6 * GameCanvas.lineHeight << 1) + GameCanvas.lineHeight - (b4 >> 1), b3, b4);
                        graphics2.drawImage(GameCanvas.iconImages[b2], 22 - (b3 >> 1), n4 + (n6 * GameCanvas.lineHeight << 1) + GameCanvas.lineHeight - (b4 >> 1), 20);
                        setText(GameCanvas.textData, GameCanvas.textOffsets[56 + b], GameCanvas.textOffsets[56 + b + 1], 88, GameCanvas.lineHeight << 1);
                        final int resetWidth = resetWidth();
                        drawTextBlock(graphics2, GameCanvas.textData, 34, n4 + (n6 * GameCanvas.lineHeight << 1) + GameCanvas.lineHeight - (resetWidth >> 1));
                    }
                }
                else {
                    int n7 = n5;
                    while (--n7 >= 0) {
                        final byte b5 = GameCanvas.menuItems[GameCanvas.menuState][n7 + n3];
                        drawGlyphs(graphics2, GameCanvas.textData, GameCanvas.textOffsets[b5], GameCanvas.textOffsets[b5 + 1], 132 - measureText(GameCanvas.textData, GameCanvas.textOffsets[b5], GameCanvas.textOffsets[b5 + 1]) + 1 >> 1, n4 + (n7 * GameCanvas.lineHeight * 3 >> 1));
                    }
                }
                final byte b6 = GameCanvas.menuItems[GameCanvas.menuState][GameCanvas.cursor];
                final short n8 = GameCanvas.textOffsets[b6];
                final short n9 = GameCanvas.textOffsets[b6 + 1];
                graphics2.setColor(-10962246);
                int n10;
                if (GameCanvas.menuState == 5) {
                    n10 = n4 + ((GameCanvas.cursor - n3) * GameCanvas.lineHeight << 1);
                    graphics2.drawLine(11, n10 + (GameCanvas.lineHeight << 1), 120, n10 + (GameCanvas.lineHeight << 1));
                }
                else {
                    n10 = n4 + ((GameCanvas.cursor - n3) * GameCanvas.lineHeight * 3 >> 1);
                    graphics2.drawLine(11, n10 + GameCanvas.lineHeight, 120, n10 + GameCanvas.lineHeight);
                }
                graphics2.drawLine(11, n10, 120, n10);
                if (GameCanvas.menuState == 7 || GameCanvas.menuState == 5 || GameCanvas.menuState == 4) {
                    drawSoftKeys(graphics2, 0, 1);
                    break;
                }
                drawSoftKeys(graphics2, 0, -1);
                break;
            }
            case 5: {
                Level.drawScene(graphics2);
                drawHud(graphics2);
                final byte b7 = FrameSet.lookup[8];
                if (b7 > 0) {
                    graphics2.setColor((b7 == 1) ? -11579569 : -5898241);
                    graphics2.fillRect(65, 79, 3, 4);
                    graphics2.setColor((b7 < 3) ? -11579569 : -5898241);
                    graphics2.fillRect(72, 87, 4, 3);
                    graphics2.setColor((b7 < 4) ? -11579569 : -5898241);
                    graphics2.fillRect(65, 94, 3, 4);
                    graphics2.setColor((b7 < 5) ? -11579569 : -5898241);
                    graphics2.fillRect(57, 87, 4, 3);
                    graphics2.drawImage(GameCanvas.aimImage, 56, 78, 20);
                    if (GameCanvas.scrollOffset > 0) {
                        drawSoftKeys(graphics2, 3, 1);
                        break;
                    }
                    drawSoftKeys(graphics2, 2, 1);
                    break;
                }
                if (GameCanvas.scrollOffset > 0) {
                    drawSoftKeys(graphics2, 3, -1);
                    break;
                }
                drawSoftKeys(graphics2, 2, -1);
                break;
            }
            case 7:
            case 9:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 24:
            case 26:
            case 31: {
                drawBackground(graphics2);
                graphics2.setColor(-1);
                if (GameCanvas.scrollLine > 0) {
                    boolean b8 = true;
                    if (GameCanvas.phase == 26) {
                        for (int j = 0; j < GameCanvas.lineStarts.length; ++j) {
                            if (findPart(j) == GameCanvas.scrollLine) {
                                b8 = false;
                                break;
                            }
                        }
                    }
                    if (b8) {
                        graphics2.drawLine(66, 160, 66, 160);
                        graphics2.drawLine(65, 161, 67, 161);
                        graphics2.drawLine(64, 162, 68, 162);
                    }
                }
                if (GameCanvas.scrollLine < GameCanvas.pageCount) {
                    boolean b9 = true;
                    if (GameCanvas.phase == 26) {
                        int k = GameCanvas.lineStarts.length;
                        while (--k >= 0) {
                            if (findPart(k) == GameCanvas.scrollLine + 1) {
                                b9 = false;
                                break;
                            }
                        }
                    }
                    if (b9) {
                        graphics2.drawLine(64, 164, 68, 164);
                        graphics2.drawLine(65, 165, 67, 165);
                        graphics2.drawLine(66, 165, 66, 166);
                    }
                }
                switch (GameCanvas.phase) {
                    case 7:
                    case 19:
                    case 24:
                    case 26:
                    case 31: {
                        drawTextBlock(graphics2, GameCanvas.textData, 10, 20);
                        drawSoftKeys(graphics2, 0, -1);
                        break;
                    }
                    case 9: {
                        drawTextBlock(graphics2, GameCanvas.pageData, 10, 20);
                        drawSoftKeys(graphics2, 0, -1);
                        break;
                    }
                    case 15: {
                        drawTextBlock(graphics2, GameCanvas.pageData, 10, 20);
                        if (GameCanvas.timer >= 0) {
                            drawSoftKeys(graphics2, 0, 1);
                            break;
                        }
                        drawSoftKeys(graphics2, -1, 1);
                        break;
                    }
                    case 16:
                    case 20: {
                        drawTextBlock(graphics2, GameCanvas.textBuffer, 10, 20);
                        drawSoftKeys(graphics2, 0, -1);
                        break;
                    }
                    case 17: {
                        if (GameCanvas.doneFlag) {
                            drawTextBlock(graphics2, GameCanvas.pageData, 10, 20);
                            drawSoftKeys(graphics2, 0, -1);
                            break;
                        }
                        drawTextBlock(graphics2, GameCanvas.textBuffer, 10, 20);
                        if (GameCanvas.timer >= 0) {
                            drawSoftKeys(graphics2, 0, 1);
                            break;
                        }
                        drawSoftKeys(graphics2, -1, 1);
                        break;
                    }
                }
                break;
            }
            case 8: {
                drawTextBlock(graphics2, GameCanvas.textData, 10, 20);
                break;
            }
            case 10:
            case 11: {
                Level.drawScene(graphics2);
                drawHud(graphics2);
                if (GameCanvas.phase == 10) {
                    drawPanel(graphics2, 21, 66, 88, 17);
                }
                else {
                    drawPanel(graphics2, 25, 66, 88, 17);
                }
                graphics2.setColor(-13153718);
                graphics2.fillRect(16, 166, 116, 9);
                drawSoftKeys(graphics2, 0, -1);
                break;
            }
            case 12: {
                Level.drawScene(graphics2);
                drawHud(graphics2);
                drawPanel(graphics2, 10 + 2, 0, 15, 20);
                drawPanel(graphics2, 10 + 3, 0, 14 + GameCanvas.lineHeight + 5, 20);
                drawPanel(graphics2, 10 + 5, 132, 15, 24);
                drawPanel(graphics2, 10 + 4, 132, 14 + GameCanvas.lineHeight + 5, 24);
                drawPanel(graphics2, 10, 0, 159, 36);
                drawPanel(graphics2, 11, 132, 159, 40);
                drawSoftKeys(graphics2, 0, -1);
                break;
            }
            case 13: {
                Level.drawMinimap(graphics2);
                drawSoftKeys(graphics2, 2, 0);
                break;
            }
            case 18: {
                final int n11 = Level.shades.length - 4;
                int n12 = 0;
                int i = n11;
                while (--i >= 0) {
                    final int measureText = measureText(GameCanvas.textData, GameCanvas.textOffsets[49 + i], GameCanvas.textOffsets[50 + i]);
                    if (measureText > n12) {
                        n12 = measureText;
                    }
                }
                final int n13 = n12 + 4;
                final int n14 = 132 - n13 >> 1;
                graphics2.setColor(-16777216);
                graphics2.fillRect(0, 0, 132, 176);
                int n15 = 176 - n11 * GameCanvas.lineHeight >> 1;
                int n16 = 0;
                while (n16 < n11) {
                    graphics2.drawImage(Level.shades[4 + n16], n14, n15 + (GameCanvas.lineHeight - 2 >> 1), 20);
                    drawGlyphs(graphics2, GameCanvas.textData, GameCanvas.textOffsets[49 + n16], GameCanvas.textOffsets[50 + n16], n14 + 4, n15);
                    ++n16;
                    n15 += GameCanvas.lineHeight;
                }
                drawSoftKeys(graphics2, 0, -1);
                break;
            }
            case 25: {
                drawTitle(graphics2);
                break;
            }
            case 28: {
                Level.drawScene(graphics2);
                graphics2.setColor(-12303292);
                graphics2.fillRect(0, 0, 132, 16);
                graphics2.fillRect(0, 160, 132, 16);
                graphics2.setColor(-16777216);
                int n19 = 159;
                while (true) {
                    n19 -= 4;
                    if (n19 < 16) {
                        break;
                    }
                    graphics2.fillRect(0, n19, 132, 1);
                }
                graphics2.drawImage(GameCanvas.cornerImages[0], 0, 16, 20);
                graphics2.drawImage(GameCanvas.cornerImages[1], 132, 16, 24);
                graphics2.drawImage(GameCanvas.cornerImages[2], 0, 160, 36);
                graphics2.drawImage(GameCanvas.cornerImages[3], 132, 160, 40);
                break;
            }
            case 32: {
                drawTitle(graphics2);
                final short n17 = GameCanvas.textOffsets[5];
                final short n18 = GameCanvas.textOffsets[6];
                final int measureText2 = measureText(GameCanvas.textData, n17, n18);
                graphics2.setColor(-16777216);
                graphics2.fillRect((132 - measureText2 >> 1) - 2, 86, measureText2 + 4, GameCanvas.lineHeight + 4);
                graphics2.setColor(-1);
                graphics2.drawRect((132 - measureText2 >> 1) - 2, 86, measureText2 + 3, GameCanvas.lineHeight + 3);
                drawGlyphs(graphics2, GameCanvas.textData, n17, n18, 132 - measureText2 >> 1, 88);
                GameCanvas.timer = (GameCanvas.timer + 3) % 4;
                break;
            }
        }
        graphics.drawImage(this.backBuffer, 0, 0, 0);
    }
    
    public void drawTitle(final Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 132, 176);
        final short n = GameCanvas.textOffsets[47];
        final short n2 = GameCanvas.textOffsets[48];
        drawGlyphs(graphics, GameCanvas.textData, n, n2, 132 - measureText(GameCanvas.textData, n, n2) >> 1, 176 - (GameCanvas.lineHeight * 3 >> 1));
        graphics.drawImage(GameCanvas.titleImage, 38, 12, 20);
        final short n3 = GameCanvas.textOffsets[26];
        final short n4 = GameCanvas.textOffsets[27];
        drawGlyphs(graphics, GameCanvas.textData, n3, n4, 132 - measureText(GameCanvas.textData, n3, n4) >> 1, 18);
    }
    
    private static final int drawPanel(final Graphics graphics, final int n, int n2, int n3, final int n4) {
        setText(GameCanvas.textData, GameCanvas.textOffsets[n], GameCanvas.textOffsets[n + 1], 132, 176);
        final int resetWidth = resetWidth();
        if ((n4 & 0x1) != 0x0) {
            n2 -= (GameCanvas.maxTextWidth >> 1) + 1 + 1;
        }
        else if ((n4 & 0x8) != 0x0) {
            n2 -= GameCanvas.maxTextWidth + 2 + 1;
        }
        if ((n4 & 0x20) != 0x0) {
            n3 -= resetWidth + 2 + 2;
        }
        graphics.setColor(-16777216);
        graphics.fillRect(n2, n3, GameCanvas.maxTextWidth + 2, resetWidth + 2);
        graphics.setColor(-1);
        graphics.drawRect(n2, n3, GameCanvas.maxTextWidth + 2, resetWidth + 2);
        drawTextBlock(graphics, GameCanvas.textData, n2 + 1 + 1, n3 + 1);
        return resetWidth;
    }
    
    private static final void drawSoftKeys(final Graphics graphics, final int n, final int n2) {
        graphics.setColor(-13153718);
        if (n >= 0) {
            graphics.fillRect(1, 161, 14, 14);
            graphics.drawImage(GameCanvas.softKeyImages[n], 0, 160, 20);
        }
        if (n2 >= 0) {
            graphics.fillRect(117, 161, 14, 14);
            graphics.drawImage(GameCanvas.softKeyImages[n2], 116, 160, 20);
        }
    }
    
    private static final void addItem(final int n) {
        final byte[] array = GameCanvas.menuItems[5];
        int i = array.length;
        while (--i >= 0) {
            if (array[i] == n) {
                return;
            }
        }
        GameCanvas.menuItems[5] = new byte[array.length + 1];
        System.arraycopy(array, 0, GameCanvas.menuItems[5], 0, array.length);
        GameCanvas.menuItems[5][array.length] = (byte)n;
    }
    
    private static final void removeItem(final int n) {
        final byte[] array = GameCanvas.menuItems[5];
        int i = array.length;
        while (--i >= 0) {
            if (array[i] == n) {
                GameCanvas.menuItems[5] = new byte[array.length - 1];
                System.arraycopy(array, 0, GameCanvas.menuItems[5], 0, i);
                System.arraycopy(array, i + 1, GameCanvas.menuItems[5], i, array.length - 1 - i);
                FrameSet.lookup[11] = 1;
                updateTileInfo();
                break;
            }
        }
    }
    
    protected static final void handleCommand(final int n) {
        if (n == 255) {
            Level.focusUnit = 0;
            GameCanvas.phase = 11;
        }
        else if (n == 254) {
            GameCanvas.phase = 10;
        }
        else if (n == 253) {
            final byte b = FrameSet.lookup[0];
            final int n2 = GameCanvas.highlightColor;
            if (b == 2 && FrameSet.lookup[37] < 99) {
                ++FrameSet.lookup[37];
            }
            GameCanvas.highlightColor = GameCanvas.colorTable[b];
            GameCanvas.timer = 10;
            if (GameCanvas.highlightColor != n2) {
                playSong(b + 1, 0);
            }
            if (b == 2) {
                FrameSet.lookup[9] = 4;
            }
            else if (FrameSet.lookup[20] == 0) {
                FrameSet.lookup[9] = 3;
            }
            else {
                FrameSet.lookup[9] = 2;
            }
            Level.units[0].queueScript(15);
        }
        else if (n == 252) {
            if (GameCanvas.phase == 28) {
                GameCanvas.forcedFlag = true;
                GameCanvas.phase = 5;
            }
            else {
                GameCanvas.phase = 28;
            }
        }
        else if (n == 244) {
            removeItem(5);
        }
        else if (n > 244) {
            addItem(251 - n + 2);
        }
        else if (n < GameCanvas.thresholds[GameCanvas.stageGroup - 1 >> 1]) {
            final short n4 = GameCanvas.pageOffsets[n + 8];
            if (GameCanvas.scrollOffset > 0 && n4 == GameCanvas.textStart) {
                return;
            }
            GameCanvas.textStart = n4;
            GameCanvas.textEnd = GameCanvas.pageOffsets[n + 8 + 1];
            GameCanvas.textLength = measureText(GameCanvas.pageData, GameCanvas.textStart, GameCanvas.textEnd);
            GameCanvas.scrollOffset = GameCanvas.textLength + 132 - 32;
        }
        else if (n < 128) {
            GameCanvas.keyCode = 0;
            setText(GameCanvas.pageData, GameCanvas.pageOffsets[n + 8], GameCanvas.pageOffsets[n + 8 + 1], 112, 130);
            GameCanvas.previousPhase = GameCanvas.phase;
            GameCanvas.phase = 9;
        }
        else {
            GameCanvas.keyCode = 0;
            setText(GameCanvas.textData, GameCanvas.textOffsets[30], GameCanvas.textOffsets[31], 112, 130);
            GameCanvas.scrollLine = findPart(n - 128);
            GameCanvas.previousPhase = GameCanvas.phase;
            GameCanvas.phase = 26;
            GameCanvas.repaintNeeded = true;
            GameCanvas.nextPhase = 29;
        }
    }
    
    private static final int findPart(final int n) {
        if (n == 0) {
            return 0;
        }
        int n2 = 0;
        int n3 = 0;
        for (int i = 0; i < GameCanvas.lineStarts.length - 1; ++i) {
            if (i == GameCanvas.pageBreaks[n3]) {
                ++n3;
            }
            final short n4 = GameCanvas.lineStarts[i];
            if ((GameCanvas.textData[n4] & 0xFF) == 0xFE && (char)GameCanvas.textData[n4 + 1] == 'p' && ++n2 == n) {
                break;
            }
        }
        return n3;
    }
    
    private final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }
    
    private static final void startLevel(final int stageIndex) {
        GameCanvas.stageIndex = stageIndex;
        Level.setScriptCount(GameCanvas.actorCount);
        try {
            Level.loadLevel("/s" + GameCanvas.stageGroup + ".dat", GameCanvas.stageIndex % 2);
        }
        catch (Exception ex) {}
        int i = Level.scripts.length;
        while (--i >= 0) {
            Level.scripts[i].frameIndex = 0;
        }
        GameCanvas.highlightColor = 0;
        Level.runScript(-1, Level.scripts[0]);
        GameCanvas.timer = -1;
        Level.updateUnits();
        GameCanvas.phase = 5;
        FrameSet.lookup[44] = (byte)Level.units.length;
        int k = Level.units.length;
        while (--k > 2) {
            GameCanvas.activeActor = Level.units[k];
            if (GameCanvas.activeActor.typeIndex == 3 || GameCanvas.activeActor.typeIndex == 9 || GameCanvas.activeActor.typeIndex == 13 || GameCanvas.activeActor.typeIndex == 28 || GameCanvas.activeActor.typeIndex == 25 || GameCanvas.activeActor.typeIndex == 15) {
                FrameSet.lookup[5] = (byte)(k + 1);
                break;
            }
        }
        int l = Level.units.length;
        while (--l > 2) {
            GameCanvas.activeActor = Level.units[l];
            if (GameCanvas.activeActor.typeIndex == 3 || GameCanvas.activeActor.typeIndex == 9 || GameCanvas.activeActor.typeIndex == 13 || GameCanvas.activeActor.typeIndex == 28 || GameCanvas.activeActor.typeIndex == 25 || GameCanvas.activeActor.typeIndex == 12 || GameCanvas.activeActor.typeIndex == 15) {
                FrameSet.lookup[45] = (byte)(l + 1);
                break;
            }
        }
    }
    
    protected final void showNotify() {
        if (GameCanvas.phase == 4 && GameCanvas.menuState != 6) {
            GameCanvas.pendingShow = true;
        }
    }
    
    protected final void hideNotify() {
        GameCanvas.keyCode = 0;
        stopAudio();
        if (GameCanvas.phase == 5) {
            GameCanvas.menuState = 4;
            GameCanvas.cursor = 1;
            GameCanvas.phase = 4;
        }
        GameCanvas.repaintNeeded = true;
    }
    
    static {
        boolean available = false;
        try {
            Class.forName("javax.microedition.media.Manager");
            GameCanvas.audio = new MidiPlayer();
            available = true;
        }
        catch (Exception ex) {}
        mediaAvailable = available;
    }
}
