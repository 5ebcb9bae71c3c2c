/**
 * Holds parallel key and value arrays with one active flag per value slot, and every flag starts
 * true. Values are written at the public position cursor, and scans report the first active slot
 * or the number of active slots.
 */
public final class SlotTable {
    public String[] keys;
    public String[] values;
    public boolean[] active;
    public int position;
    public int capacity;
    public SlotTable link;

    public SlotTable(String[] keys, String[] values, int capacity) {
        this.keys = keys;
        this.values = values;
        this.capacity = capacity;
        // The active array is sized from values, not keys, so the scans below are bounded by
        // values.length.
        this.active = new boolean[this.values.length];
        int i = 0;
        while (i < this.active.length) {
            this.active[i] = true;
            ++i;
        }
    }

    public final void writeAtPosition(String value) {
        // The position is not range-checked here, so an out-of-range cursor throws
        // ArrayIndexOutOfBoundsException.
        this.values[this.position] = value;
    }

    // The argument is not used; the search always starts at slot 0.
    public final int findFirstActive(int slot) {
        SlotTable slotTable = this;
        int i = 0;
        while (i < slotTable.values.length) {
            if (slotTable.active[i]) {
                return i;
            }
            ++i;
        }
        // Returns -1 when no slot is active, which includes an empty values array.
        return -1;
    }

    public final int countActive() {
        int count = 0;
        int i = 0;
        while (i < this.values.length) {
            if (this.active[i]) {
                ++count;
            }
            ++i;
        }
        // Right after construction this equals values.length, because every flag starts true.
        return count;
    }
}
