/**
 * Growable int array with an explicit size: insertAt shifts later items up one to open a slot, and
 * removeValue deletes every copy of a value.
 */
public final class IntList {
   public int size;
   public int[] items;

    IntList(int acapacity) {
        this.size = 0;
        this.items = new int[acapacity];
    }

    protected final void insertAt(int avalue, int aindex) {
        int[] old = this.items;
        ++this.size;
        if (this.items.length <= this.size) {
            // Grows to exactly the new size, so each append to a full list reallocates.
            this.items = new int[this.size];
            System.arraycopy(old, 0, this.items, 0, aindex);
        }

        System.arraycopy(old, aindex, this.items, aindex + 1, this.size - aindex - 1);
        this.items[aindex] = avalue;
    }

    protected final void removeValue(int avalue) {
        for(int i = this.size; --i >= 0; ) {
            if (this.items[i] == avalue) {
                int[] old = this.items;
                --this.size;
                System.arraycopy(old, i + 1, this.items, i, this.size - i);
            }
        }

    }
}
