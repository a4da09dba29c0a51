/**
 * Holds an id and a list of byte-array frames that addFrame grows one entry at a time, copying the
 * old references into an array one slot longer. frameIndex starts at zero.
 */
public final class FrameSet {
   public int id;
   public byte[][] frames;
   public static final byte[] lookup = new byte[256];
   public int skipState;
   public int skipDepth;
   public int frameIndex;
   public int loaded;

    protected FrameSet(int aid) {
        this.frames = new byte[0][];
        this.id = aid;
        this.frameIndex = 0;
    }

    protected final void addFrame(byte[] adata) {
        int count = this.frames.length;
        byte[][] old = this.frames;
        ++count;
        this.frames = new byte[count][];

        for(int i = 0; i < count - 1; ++i) {
            this.frames[i] = old[i];
        }

        this.frames[count - 1] = adata;
    }
}
