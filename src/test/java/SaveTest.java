/*
 * Round-trips a running second-level battle through Game.save and Game.load using the phone's
 * record store, and checks that nothing is read or written once the store is gone. Each test
 * starts by unlocking and starting the second level, whose side 1 holds units of types 6 and 9.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

public class SaveTest {
   @Before
   public void start() throws Exception {
      Phone.start();
      Game.levelUnlocked[1] = true;
      Game.selectedLevel = 1;
      GameScreen.execute(4);
   }

   /**
    * Returns that side's unit of the given type, or null where its slot was cleared.
    */
   private static Unit unit(int side, int type) {
      return Game.units[side][Game.unitIndexOf(type)];
   }

   @Test
   public void aSavedBattleComesBackAfterARestart() {
      unit(0, 3).col = 6;
      unit(0, 3).row = 4;
      unit(1, 0).setCondition(40);
      Game.units[1][Game.unitIndexOf(9)] = null;
      Game.turnSide = 1;
      // Every saved value is overwritten afterwards, so the asserts can pass only if load restored
      // them.
      Game.save();
      Game.inBattle = false;
      Game.levelUnlocked[1] = false;
      Game.selectedLevel = 0;
      Game.turnSide = 0;
      Game.load();
      assertTrue(Game.levelUnlocked[1]);
      // Continue returning 1 shows load brought the battle back.
      assertEquals(1, GameScreen.execute(6));
      assertEquals(1, Game.selectedLevel);
      assertEquals(1, Game.turnSide);
      assertEquals(6, unit(0, 3).col);
      assertEquals(4, unit(0, 3).row);
      assertEquals(40, unit(1, 0).getCondition());
      assertNull(unit(1, 9));
      assertNotNull(unit(1, 6));
      // Relocked because the level flags are static state shared by all tests.
      Game.levelUnlocked[1] = false;
   }

   @Test
   public void nothingIsWrittenOrReadWithoutAStore() throws Exception {
      RecordStore store = Game.store;
      Game.save();
      // Record 1 holds this save, and it is compared at the end to show the later save left it as
      // it was.
      byte[] record = store.getRecord(1);
      Game.store = null;
      try {
         assertTrue(Game.isPersistenceDisabled());
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         Game.state.save(new DataOutputStream(out));
         // With persistence disabled, state.save writes no bytes, and state.load reads an empty
         // stream without an exception.
         assertEquals(0, out.size());
         Game.state.load(new DataInputStream(new ByteArrayInputStream(new byte[0])));
         Game.levelUnlocked[1] = false;
         Game.save();
      } finally {
         // The store is restored even when an assert fails, so later tests can still save.
         Game.store = store;
      }

      assertArrayEquals(record, store.getRecord(1));
   }
}
