/**
 * Plain mutable record of public fields: buffer starts as two zeroed ints and dirty as false.
 */
public final class BufferState {
    public int count;
    public int width;
    public int height;
    public int[] buffer = new int[2];
    public int offset;
    public int length;
    public int limit;
    public byte mode;
    public boolean dirty = false;
}
