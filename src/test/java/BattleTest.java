/*
 * Tests the battle rules through Game's static state and key presses sent to a GameScreen from
 * Phone.start. Each test starts a new game on the first level after locking the second, so the
 * units stand where levelUnits lists them and slot 0, the cavalry (type 3), is selected. The key
 * codes 50, 53, 42 and 35 are the phone's 2, 5, * and # keys, which these tests use for up, fire,
 * phase change and end of turn. Tests that change shared statics put them back.
 */
import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Before;
import org.junit.Test;

public class BattleTest {
   private GameScreen screen;

   @Before
   public void start() throws Exception {
      this.screen = Phone.start();
      Game.levelUnlocked[1] = false;
      GameScreen.execute(2);
   }

   private static Unit unit(int side, int type) {
      return Game.units[side][Game.unitIndexOf(type)];
   }

   // leaves a side only its unit of one type
   private static Unit leaveOnly(int side, int type) {
      Unit last = unit(side, type);
      for(int i = 0; i < Game.unitsPerSide; ++i) {
         Game.units[side][i] = null;
      }

      Game.units[side][Game.unitIndexOf(type)] = last;
      return last;
   }

   private void keys(int[] codes) {
      for(int i = 0; i < codes.length; ++i) {
         this.screen.keyPressed(codes[i]);
      }

   }

   @Test
   public void aMoveEndsOnItsTargetWithTheRangeCharged() {
      Unit cavalry = unit(0, 3);
      // Fire selects the cavalry at (5, 8), and four presses of up put the cursor on (5, 4).
      this.keys(new int[]{53, 50, 50, 50, 50});
      assertEquals(1, Game.playerState);
      int left = Game.dist[4][5];
      assertTrue(left >= 0);
      this.keys(new int[]{53});
      // Steps the game until the walk ends; 100 steps of 50 ms bound the wait.
      for(int i = 0; i < 100 && Game.playerState == 2; ++i) {
         Game.update(50);
      }

      assertEquals(5, cavalry.col);
      assertEquals(4, cavalry.row);
      assertEquals(0, cavalry.offsetY);
      assertEquals(left, cavalry.getRemainingRange());
      // From (5, 4) no enemy is in reach, so the move ends its action and the selection moves on
      // to type 0 in slot 4.
      assertTrue("no target in reach: it is done", cavalry.isFinished() && !cavalry.active);
      assertEquals(Game.unitIndexOf(0), Game.selectedUnit[0]);
   }

   @Test
   public void supportersAddTheirBonus() {
      Unit attacker = unit(0, 0);
      Unit supporter = unit(0, 1);
      Unit target = unit(1, 0);
      target.col = 3;
      target.row = 4;
      attacker.row = 5;
      // The supporter at (2, 4) stands next to the target at (3, 4).
      supporter.col = 2;
      supporter.row = 4;
      // The same seed before each attack makes both draw the same numbers, so only the support
      // differs.
      Game.random = new Random(7L);
      Game.supporterCount = 0;
      attacker.attackTarget(target);
      assertTrue(Game.supportApplied);
      assertEquals(1, Game.supporterCount);
      assertSame(supporter, Game.supporters[0]);
      int supported = attacker.applyDamage(target);
      // On row 8 the supporter is no longer next to the target.
      supporter.row = 8;
      Game.random = new Random(7L);
      Game.supporterCount = 0;
      Game.supportApplied = false;
      attacker.attackTarget(target);
      assertFalse(Game.supportApplied);
      int alone = attacker.applyDamage(target);
      assertTrue(supported > alone);
      assertEquals(100 - supported - alone, target.getCondition());
   }

   @Test
   public void damageHasAFloorImmuneTargetsKeepTheirConditionAndHealingStopsAt100() {
      Unit attacker = unit(0, 0);
      Unit target = unit(1, 0);
      // With this many hit points, the test expects the damage at its floor of 5.
      target.hitPoints = 1000;
      assertEquals(5, attacker.applyDamage(target));
      assertEquals(95, target.getCondition());
      target.immune = true;
      assertEquals(5, attacker.applyDamage(target));
      assertEquals(95, target.getCondition());
      target.setCondition(90);
      target.addCondition(40);
      assertEquals(100, target.getCondition());
   }

   @Test
   public void findTargetsKeepsToDistanceSideAndExclusion() {
      // From (3, 3) the first level's enemies are at distance 2 (type 0) and 4 (types 2, 7 and
      // 10), so only type 0 lies in 2..3.
      assertTrue(Game.findTargets(3, 3, 2, 3, (Unit)null, 0));
      assertEquals(1, Game.getTargetCount());
      assertSame(unit(1, 0), Game.getTarget(0));
      unit(1, 2).active = false;
      // All four enemies lie in 1..4, less the inactive type 2 and the excluded type 0.
      Game.findTargets(3, 3, 1, 4, unit(1, 0), 0);
      assertEquals("the inactive and the excluded are left out", 2, Game.getTargetCount());
      Game.findTargets(3, 3, 0, 20, (Unit)null, 1);
      assertEquals(5, Game.getTargetCount());
      for(int i = 0; i < 5; ++i) {
         assertEquals(0, Game.getTarget(i).side);
      }

      assertFalse(Game.findTargets(3, 3, 5, 5, (Unit)null, 0));
   }

   @Test
   public void seekNextTargetMovesOnAndWraps() {
      Unit cavalry = unit(0, 3);
      // The cavalry holds slot 0, being first in unitOrder.
      assertEquals(0, Game.selectedUnit[0]);
      cavalry.seekNextTarget(true);
      // The next player unit in slot order is type 0, in slot 4.
      assertEquals(Game.unitIndexOf(0), Game.selectedUnit[0]);
      unit(0, 0).active = false;
      unit(0, 1).active = false;
      unit(0, 5).active = false;
      cavalry.active = true;
      Game.selectedUnit[0] = Game.unitIndexOf(2);
      unit(0, 2).seekNextTarget(true);
      // From type 2 in slot 7, the search passes the empty slots and wraps to the cavalry in slot
      // 0.
      assertEquals(0, Game.selectedUnit[0]);
      cavalry.seekNextTarget(true);
      assertEquals("none ready: it stops where it began", 0, Game.selectedUnit[0]);
   }

   @Test
   public void aPhaseToggleChangesStatsAndPlaysItsSound() {
      GameScreen.soundEnabled = true;
      Unit cavalry = unit(0, 3);
      this.keys(new int[]{42});
      assertEquals(1, cavalry.phase);
      // Phase 1 of type 3 in unitStats has speed 3 and least attack 36.
      assertEquals(3, cavalry.getBaseSpeed());
      assertEquals(36, cavalry.minAttack);
      // 8 is the resource id the phase change plays.
      assertEquals(8, ResourceLoader.lastId);
      this.keys(new int[]{42});
      assertEquals("once a turn", 1, cavalry.phase);
      GameScreen.soundEnabled = false;
   }

   @Test
   public void aWonLevelUnlocksTheNext() {
      Unit last = leaveOnly(1, 0);
      last.col = 5;
      last.row = 7;
      last.setCondition(1);
      // Fire selects the cavalry, and fire on it again goes to afterMove without moving, where the
      // enemy next to it at (5, 7) is shown as a target.
      this.keys(new int[]{53, 53});
      assertEquals("targets shown", 3, Game.playerState);
      // Up onto the target and fire: the strike takes its last condition and the battle ends in a
      // victory.
      this.keys(new int[]{50, 53});
      assertEquals(2, Game.mode);
      assertTrue(Game.levelUnlocked[1]);
      assertFalse(Game.inBattle);
      this.keys(new int[]{53});
      assertEquals(0, Game.mode);
      // Game's statics outlive a test, so the unlock is undone.
      Game.levelUnlocked[1] = false;
   }

   @Test
   public void theEnemyMovesAndAttacksToADefeat() {
      Unit last = leaveOnly(0, 0);
      last.setCondition(10);
      Unit enemy = unit(1, 0);
      // The # key ends the player's turn at once.
      this.keys(new int[]{35});
      assertEquals(1, Game.turnSide);
      // Ends each player turn as it comes until the battle leaves BATTLE mode; 2000 steps bound
      // the loop.
      for(int i = 0; i < 2000 && Game.mode == 1; ++i) {
         Game.update(100);
         if(Game.turnSide == 0) {
            this.keys(new int[]{35});
         }
      }

      assertEquals(2, Game.mode);
      // The enemy started on row 1.
      assertNotEquals("the enemy walked", 1, enemy.row);
      assertFalse(Game.levelUnlocked[1]);
   }
}
