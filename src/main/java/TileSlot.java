/**
 * Tracks one shared map cell: its real tile kind, position, tile index and occupying actor ids;
 * once release removes the last occupant the cell is handed back through Level.releaseCell.
 */
public final class TileSlot {
   public byte kind;
   public int position;
   public IntList occupants;
   public int tileIndex;

    public TileSlot() {
        this.occupants = new IntList(0);
    }

    protected final void reset(int atileIndex, int aposition, byte akind) {
        this.tileIndex = atileIndex;
        this.position = aposition;
        this.kind = akind;
        this.occupants.size = 0;
    }

    protected final void release(int aactorId) {
        this.occupants.removeValue(aactorId);
        if (this.occupants.size == 0) {
            Level.releaseCell(this.tileIndex);
        }

    }
}
