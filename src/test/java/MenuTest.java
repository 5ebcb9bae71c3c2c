/*
 * Drives the running game's menu through key presses and direct GameScreen.execute calls, then
 * checks the static fields of Game for mode, menu title, level locks and units. All tests share
 * one started phone and its statics, so each one begins by resetting the state and returning to
 * the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
   private GameScreen screen;

   @Before
   public void start() throws Exception {
      this.screen = Phone.start();
      Game.inBattle = false;
      Game.state.reset();
      GameScreen.execute(1);
   }

   @Test
   public void startsOnTheMainMenu() {
      assertSame(this.screen, Display.getDisplay(Main.instance).getCurrent());
      // firstMenu is captured once, at the first start, so this checks the menu the game opened
      // with rather than one rebuilt by a later test.
      assertArrayEquals(new int[]{0, 1, 2, 3, 4}, Phone.firstMenu);
      assertEquals(0, Game.mode);
   }

   @Test
   public void menuKeysMoveAndChoose() {
      // Key 8 twice and then 5 moves the cursor two entries and chooses, which opens the menu
      // titled 1. The right soft key (-22) then goes back to title 0.
      this.screen.keyPressed(56);
      this.screen.keyPressed(56);
      this.screen.keyPressed(53);
      assertEquals(1, Game.menuTitle);
      this.screen.keyPressed(-22);
      assertEquals(0, Game.menuTitle);
      Game.levelUnlocked[1] = true;
      // up from the top wraps to Reset; the left soft key chooses too
      this.screen.keyPressed(50);
      this.screen.keyPressed(-21);
      // Choosing Reset locks the level again and leaves mode 1, as execute(3) does in the next
      // test.
      assertFalse(Game.levelUnlocked[1]);
      assertEquals(1, Game.mode);
   }

   @Test
   public void newGameKeepsLevelsAndResetLocksThem() {
      Game.levelUnlocked[1] = true;
      Game.selectedLevel = 1;
      // execute(2) starts a first-level battle whatever level was selected, keeps the unlocked
      // levels, and puts a type 10 unit on side 1.
      GameScreen.execute(2);
      assertTrue(Game.inBattle);
      assertEquals(1, Game.mode);
      assertEquals(0, Game.selectedLevel);
      assertTrue(Game.levelUnlocked[1]);
      assertNotNull(Game.units[1][Game.unitIndexOf(10)]);
      // execute(3) relocks the levels but leaves the running battle in place.
      GameScreen.execute(3);
      assertFalse(Game.levelUnlocked[1]);
      assertTrue(Game.inBattle);
   }

   @Test
   public void anUnlockedLevelStartsItsBattle() {
      Game.levelUnlocked[1] = true;
      Game.selectedLevel = 1;
      // execute(4) returns 1 for an unlocked selected level. Its type 6 unit on side 1 is what the
      // locked-level test uses to tell the two battles apart.
      assertEquals(1, GameScreen.execute(4));
      assertNotNull("only the second level has a tower", Game.units[1][Game.unitIndexOf(6)]);
      Game.levelUnlocked[1] = false;
   }

   @Test
   public void aLockedLevelFallsThroughToContinue() {
      Game.levelUnlocked[1] = false;
      // A locked level behaves like Continue, and with no battle yet it does nothing.
      this.chooseLevelTwo();
      assertEquals("nothing to continue: the menu stays", 0, Game.mode);
      assertEquals(0, Game.selectedLevel);
      // A first-level battle is started and the menu reopened, so the locked choice now resumes
      // that battle, which has no type 6 unit.
      GameScreen.execute(2);
      GameScreen.execute(1);
      this.chooseLevelTwo();
      assertEquals("the battle there is goes on", 1, Game.mode);
      assertEquals(0, Game.selectedLevel);
      assertNull(Game.units[1][Game.unitIndexOf(6)]);
   }

   /**
    * Opens the entry two steps down, then moves one step and chooses, which picks the second
    * level.
    */
   private void chooseLevelTwo() {
      GameScreen.execute(1);
      this.screen.keyPressed(56);
      this.screen.keyPressed(56);
      this.screen.keyPressed(53);
      this.screen.keyPressed(56);
      this.screen.keyPressed(53);
   }

   @Test
   public void continueResumesOnlyABattleThereIs() {
      // execute(6) returns 0 and stays on the menu while no battle exists, and returns 1 once
      // execute(2) has started one.
      assertEquals(0, GameScreen.execute(6));
      assertEquals(0, Game.mode);
      GameScreen.execute(2);
      GameScreen.execute(1);
      assertEquals(1, GameScreen.execute(6));
      assertEquals(1, Game.mode);
   }

   @Test
   public void soundTogglesAndPlays() {
      // this machine has no sound device: what can be seen is the tone read for the player
      GameScreen.executeWithText(1, "1");
      assertTrue(GameScreen.soundEnabled);
      // Tone 8 is read through ResourceLoader only while sound is on, so lastId stays 8 after the
      // flag turns off.
      GameScreen.executeAction(5, 8);
      assertEquals(8, ResourceLoader.lastId);
      // The text "on" still turns sound off here, so the flag is not set from the word.
      GameScreen.executeWithText(1, "on");
      assertFalse(GameScreen.soundEnabled);
      GameScreen.executeAction(5, 7);
      assertEquals(8, ResourceLoader.lastId);
      assertEquals(0, GameScreen.executeWithText(0, "http://localhost/"));
   }

   @Test
   public void keyMasks() {
      // codes and masks pair by index: 50 gives 1, 56 gives 2, and so on up to 35, which gives
      // 8192.
      int[] codes = new int[]{50, 56, 52, 54, 53, 42, 35};
      int[] masks = new int[]{1, 2, 4, 8, 16, 4096, 8192};
      for(int i = 0; i < codes.length; ++i) {
         assertEquals(masks[i], this.screen.getKeyMask(codes[i]));
      }

      assertEquals(64, this.screen.getKeyMask(-21));
      assertEquals(128, this.screen.getKeyMask(-22));
      // swapSoftKeys exchanges the two soft-key masks. It is cleared again so other tests see the
      // default.
      Game.swapSoftKeys = true;
      assertEquals(128, this.screen.getKeyMask(-21));
      assertEquals(64, this.screen.getKeyMask(-22));
      Game.swapSoftKeys = false;
      // Game actions map back to the same masks: getKeyCode(Canvas.UP = 1) gives 1, and
      // getKeyCode(Canvas.FIRE = 8) gives 16.
      assertEquals(1, this.screen.getKeyMask(this.screen.getKeyCode(1)));
      assertEquals(16, this.screen.getKeyMask(this.screen.getKeyCode(8)));
      assertEquals(16384, this.screen.getKeyMask(48));
   }

   @Test
   public void hidingABattlePausesIt() {
      GameScreen.execute(2);
      this.screen.hideNotify();
      // One tick while hidden moves the battle to the menu titled 2.
      Game.tick(0);
      assertEquals(0, Game.mode);
      assertEquals(2, Game.menuTitle);
      this.screen.showNotify();
      assertFalse(Game.hidden);
      // hidden is set again so the game loop stays out of the test.
      Game.hidden = true;
      this.screen.keyPressed(-22);
      assertEquals("right soft resumes", 1, Game.mode);
   }
}
