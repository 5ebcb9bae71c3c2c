/*
 * Holds one game state as flags, two counters and three pairs of int tables, and moves it to and
 * from a binary stream. reset sizes each table pair from the two sizes in Game and fills every
 * entry with -1. load must read fields in the same order save writes them, and it fills the
 * existing arrays in place, so both sides need the same table sizes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveState {
  public boolean active = true;
  public boolean paused = false;
  public boolean finished = false;
  public int score = 0;
  public int lives = 0;
  private boolean locked = false;
  public boolean visible = true;
  public boolean enabled = true;
  public int[][] columns = new int[2][];
  public int[][] rows = new int[2][];
  public int[][] conditions = new int[2][];

  public SaveState() {
    reset();
    // reset leaves active false, so this line is what makes a new state start active.
    active = true;
  }

  public final void reset() {
    active = false;
    paused = false;
    finished = false;
    score = 0;
    lives = 0;
    locked = false;
    visible = true;
    enabled = true;
    // Index 0 takes the first size and index 1 the second; the three tables at one index share a
    // length, which lets the loops bound on columns alone.
    columns[0] = new int[Game.firstTableSize()];
    rows[0] = new int[Game.firstTableSize()];
    conditions[0] = new int[Game.firstTableSize()];
    columns[1] = new int[Game.secondTableSize()];
    rows[1] = new int[Game.secondTableSize()];
    conditions[1] = new int[Game.secondTableSize()];
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < columns[i].length; j++) {
        columns[i][j] = -1;
        rows[i][j] = -1;
        conditions[i][j] = -1;
      }
    }
  }

  public final void load(DataInputStream in) throws IOException {
    // Nothing is read while persistence is turned off
    if (Game.isPersistenceDisabled()) {
      return;
    }
    active = in.readBoolean();
    paused = in.readBoolean();
    finished = in.readBoolean();
    score = in.readInt();
    lives = in.readInt();
    locked = in.readBoolean();
    visible = in.readBoolean();
    enabled = in.readBoolean();
    // No lengths are stored in the stream, so the ints read follow current array lengths: sizes 3
    // and 5 read 3*(3+5)=24 ints.
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < columns[i].length; j++) {
        columns[i][j] = in.readInt();
        rows[i][j] = in.readInt();
        conditions[i][j] = in.readInt();
      }
    }
  }

  public final void save(DataOutputStream out) throws IOException {
    // Nothing is written while persistence is turned off
    if (Game.isPersistenceDisabled()) {
      return;
    }
    out.writeBoolean(active);
    out.writeBoolean(paused);
    out.writeBoolean(finished);
    out.writeInt(score);
    out.writeInt(lives);
    out.writeBoolean(locked);
    out.writeBoolean(visible);
    out.writeBoolean(enabled);
    // Each position writes its column, row and condition together, not one whole table after
    // another.
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < columns[i].length; j++) {
        out.writeInt(columns[i][j]);
        out.writeInt(rows[i][j]);
        out.writeInt(conditions[i][j]);
      }
    }
  }
}
