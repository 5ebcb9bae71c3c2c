/*
 * Runs a two-side, turn-based battle on a 7 by 9 grid of 32-pixel cells, together with its menus
 * and its save, all as static state. The loop thread calls tick, which calls update, and then
 * paint, while key presses arrive in handleKey; all four are static synchronized, so they share
 * the class lock and never interleave. Player input moves a cursor and goes through fire, which
 * selects a unit and shows its reach with showReach, then sends it along a path with walk and ends
 * in afterMove, strike and done. The enemy acts through enemyStep on timed steps in update. Units
 * sit in units[side][slot], where the slot is the type's place in unitOrder, and save and
 * buildBattle rely on that mapping to write and rebuild a battle.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class Game {
   /**
    * Held as Object and cast to MIDlet where used; showMenu reads the MIDlet-Info-URL property
    * from it.
    */
   public static Object midlet;
   public static boolean vibrationEnabled = true;
   /**
    * Set by Main.pauseApp and cleared by the next tick, which opens the pause menu only when a
    * battle is on screen.
    */
   public static boolean swapSoftKeys;
   public static boolean pauseRequested;
   /**
    * While true, tick skips update and the loop in Main skips repainting.
    */
   public static boolean hidden;
   /**
    * Index into maps and levelUnits; it also picks the level whose adjustment applyLevel gives to
    * side 1, and done unlocks the level after it.
    */
   public static int selectedLevel;
   /**
    * One flag per level, saved and loaded in this order; level 0 starts unlocked and newGame(true)
    * locks the rest again.
    */
   public static boolean[] levelUnlocked = new boolean[]{true, false};
   /**
    * Slots per side; unitOrder lists each of the 11 types once, so every type has exactly one
    * slot.
    */
   public static int unitsPerSide = 11;
   /**
    * [type][phase][i]: 0 speed, 1 least and 2 greatest attack distance, 3 min and 4 max attack,
    * 5 defence, 6 ranged, 7 to 10 unused, 11 gives adjacent allies +15, 12 fortified, 13 special.
    */
   public static final byte[][][] unitStats = new byte[][][]{
      {{3, 1, 1, 30, 40, 10, 0, 0, 0, 0, 0, 0, 0, 0}, {2, 1, 1, 25, 35, 20, 0, 0, 0, 0, 0, 0, 0, 0}},
      {{3, 1, 1, 28, 38, 12, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 1, 32, 44, 18, 0, 0, 0, 0, 0, 0, 0, 0}},
      {{3, 2, 3, 24, 34, 5, 1, 0, 0, 0, 0, 0, 0, 0}, {2, 2, 4, 26, 36, 5, 1, 0, 0, 0, 0, 0, 0, 0}},
      {{5, 1, 1, 32, 44, 8, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 1, 1, 36, 50, 6, 0, 0, 0, 0, 0, 0, 0, 0}},
      {{2, 2, 4, 30, 45, 3, 1, 0, 0, 0, 0, 0, 0, 0}, {0, 3, 5, 35, 50, 3, 1, 0, 0, 0, 0, 0, 0, 0}},
      {{3, 1, 1, 20, 28, 10, 0, 0, 0, 0, 0, 1, 0, 0}, {2, 1, 1, 16, 22, 16, 0, 0, 0, 0, 0, 1, 0, 0}},
      {{0, 1, 2, 0, 0, 15, 0, 0, 0, 0, 0, 0, 1, 0}, {0, 1, 2, 0, 0, 15, 0, 0, 0, 0, 0, 0, 1, 0}},
      {{6, 1, 1, 18, 26, 4, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 1, 1, 18, 26, 12, 0, 0, 0, 0, 0, 0, 0, 0}},
      {{4, 1, 1, 34, 46, 14, 0, 0, 0, 0, 0, 0, 0, 1}, {2, 1, 1, 38, 52, 20, 0, 0, 0, 0, 0, 0, 0, 1}},
      {{2, 2, 2, 30, 40, 6, 1, 0, 0, 0, 0, 0, 0, 0}, {1, 2, 3, 32, 44, 10, 1, 0, 0, 0, 0, 0, 0, 0}},
      {{4, 1, 1, 24, 32, 6, 0, 0, 0, 0, 0, 0, 0, 0}, {5, 1, 1, 20, 28, 4, 0, 0, 0, 0, 0, 0, 0, 0}}};
   // bonus of an attacker type against melee and against ranged targets
   public static final byte[] meleeDefense = new byte[]{0, 5, 0, 10, 0, 0, 0, 0, 5, 0, 0};
   public static final byte[] rangedDefense = new byte[]{5, 0, 0, 15, 10, 0, 0, 10, 5, 5, 5};
   // the order in which units are selected: a type's slot is its place here
   private static final byte[] unitOrder = new byte[]{3, 7, 8, 10, 0, 1, 5, 2, 9, 4, 6};
   // per terrain: move cost, defence bonus; water (3) can't be crossed
   private static final byte[][] terrainStats = new byte[][]{{1, 0}, {2, 10}, {2, 20}, {99, 0}};
   /**
    * Board width in cells; at 32 pixels a cell, the board is 224 by 288 pixels.
    */
   private static final int COLS = 7;
   private static final int ROWS = 9;
   // per level, the terrain row by row
   private static final byte[][] maps = new byte[][]{
      {0, 0, 1, 0, 1, 0, 0,
       0, 2, 0, 0, 0, 2, 0,
       0, 0, 0, 3, 0, 0, 0,
       1, 0, 0, 3, 0, 0, 1,
       0, 0, 2, 0, 2, 0, 0,
       1, 0, 0, 3, 0, 0, 1,
       0, 0, 0, 3, 0, 0, 0,
       0, 2, 0, 0, 0, 2, 0,
       0, 0, 1, 0, 1, 0, 0},
      {2, 0, 0, 1, 0, 0, 2,
       0, 0, 1, 1, 1, 0, 0,
       3, 0, 0, 0, 0, 0, 3,
       3, 3, 0, 2, 0, 3, 3,
       0, 0, 0, 2, 0, 0, 0,
       3, 3, 0, 0, 0, 3, 3,
       0, 0, 1, 0, 1, 0, 0,
       0, 0, 0, 0, 0, 0, 0,
       2, 0, 1, 0, 1, 0, 2}};
   // per level, its units: side, type, column, row
   private static final byte[][] levelUnits = new byte[][]{
      {0, 0, 3, 7, 0, 1, 1, 7, 0, 2, 2, 8, 0, 3, 5, 8, 0, 5, 4, 8,
       1, 0, 3, 1, 1, 2, 4, 0, 1, 7, 1, 1, 1, 10, 5, 1},
      {0, 0, 3, 7, 0, 1, 2, 7, 0, 8, 4, 7, 0, 2, 1, 8, 0, 4, 3, 8, 0, 5, 2, 8, 0, 3, 5, 8,
       1, 6, 3, 0, 1, 0, 3, 1, 1, 1, 2, 1, 1, 3, 4, 1, 1, 2, 1, 0, 1, 9, 5, 0, 1, 4, 4, 0, 1, 10, 1, 1}};
   private static final String[] labels = new String[]{"Continue", "New game", "Levels", "Sound", "Reset", "Info", "Main menu", "Resume"};
   private static final String[] titles = new String[]{"Menu", "Levels", "Paused"};
   /**
    * Offsets of the four neighbours in the order up, down, left, right; stepX[d] and stepY[d] are
    * always used together.
    */
   private static final int[] stepX = new int[]{0, 0, -1, 1};
   private static final int[] stepY = new int[]{-1, 1, 0, 0};
   /**
    * Values of mode: the menu, the board in play, and the board under a message box that any key
    * dismisses.
    */
   private static final int MENU = 0;
   private static final int BATTLE = 1;
   private static final int MESSAGE = 2;
   /**
    * Indexed [side][slot]. Null marks an empty slot or a unit that strike removed, while a unit
    * that has acted stays in place with active false.
    */
   public static Unit[][] units = new Unit[2][unitsPerSide];
   /**
    * Per side, the slot of the unit to act next, or -1 for none; an enemy turn with -1 ends at its
    * next step, and done ends a turn when this points to no active unit.
    */
   public static int[] selectedUnit = new int[]{-1, -1};
   /**
    * Filled by findTargets in slot order and read through getTarget; only the first targetCount
    * entries are current, and later ones are left over from earlier searches.
    */
   public static Unit[] targets = new Unit[unitsPerSide];
   public static int targetCount;
   /**
    * Copy taken by saveTargets and put back by restoreTargets, so the list and its count can be
    * set aside while another search overwrites targets.
    */
   private static Unit[] savedTargets = new Unit[unitsPerSide];
   private static int savedTargetCount;
   /**
    * Cleared by strike before each attack; attackTarget records here the allies that back it.
    */
   public static Unit[] supporters = new Unit[unitsPerSide];
   public static int supporterCount;
   public static boolean supportApplied;
   /**
    * Can be replaced; the tests swap in a seeded Random so that two attacks draw the same numbers.
    */
   public static Random random = new Random();
   static int mode;
   /**
    * Index into titles; values 1 and 2 also decide what the back key does in handleKey.
    */
   static int menuTitle;
   /**
    * Item numbers of the open menu: 0 to 7 index labels, and 10 and up stand for level item - 10.
    */
   static int[] menuItems;
   static int menuIndex;
   private static String infoUrl;
   private static String message;
   static boolean inBattle;
   /**
    * 0 while the player moves, 1 while the enemy does.
    */
   static int turnSide;
   static int cursorCol;
   static int cursorRow;
   // 0 looking, 1 a unit selected with where it can go shown, 2 a unit walking, 3 targets shown
   static int playerState;
   /**
    * The unit walking a path. update waits for it to stop before calling afterMove, and no enemy
    * step runs while it is set.
    */
   private static Unit walker;
   /**
    * Milliseconds until the enemy's next step: 500 at the start of a turn, then 400 between steps.
    */
   private static int enemyDelay;
   /**
    * Written by showReach and read by walk, by fire to test whether the cursor cell can be
    * reached, and by paint to outline those cells.
    */
   static byte[][] dist = new byte[ROWS][COLS];
   private static ImageFrame[] tiles;
   /**
    * Parallel to units, one animated sprite per occupied slot.
    */
   private static AnimatedSprite[][] sprites = new AnimatedSprite[2][unitsPerSide];
   /**
    * One sprite shared by every unit that has acted this turn.
    */
   private static AnimatedSprite graySprite;
   /**
    * Milliseconds left during which a unit is not drawn; set to 200 when its cooldown reaches
    * zero.
    */
   private static int[][] blink = new int[2][unitsPerSide];
   /**
    * Null when opening failed; save then does nothing.
    */
   static RecordStore store;
   /**
    * The saved battle: per side and slot a column, a row and a condition, with -1 for an empty
    * slot.
    */
   static SaveState state;

   /**
    * The Info item (5) appears only when the MIDlet-Info-URL property exists, since choosing it
    * passes that URL on.
    */
   public static void showMenu() {
      AnimatedSprite.clearCaches();
      infoUrl = ((MIDlet)midlet).getAppProperty("MIDlet-Info-URL");
      openMenu(infoUrl == null?new int[]{0, 1, 2, 3, 4}:new int[]{0, 1, 2, 3, 4, 5}, 0);
   }

   private static void openMenu(int[] items, int title) {
      menuItems = items;
      menuTitle = title;
      menuIndex = 0;
      mode = MENU;
   }

   /**
    * Item numbers come from menuItems; 0 and 7 share a command, and level items reach the default
    * branch.
    */
   private static void choose(int item) {
      switch(item) {
      case 0:
      case 7:
         GameScreen.execute(6);
         break;
      case 1:
         GameScreen.execute(2);
         break;
      case 2:
         openMenu(new int[]{10, 11}, 1);
         break;
      case 3:
         GameScreen.executeWithText(1, GameScreen.soundEnabled?"0":"1");
         break;
      case 4:
         GameScreen.execute(3);
         break;
      case 5:
         GameScreen.executeWithText(0, infoUrl);
         break;
      case 6:
         GameScreen.execute(1);
         break;
      default:
         int level = selectedLevel;
         selectedLevel = item - 10;
         GameScreen.execute(4);
         // a locked level only continues the battle there is, which keeps its own level
         if(!levelUnlocked[selectedLevel]) {
            selectedLevel = level;
         }
      }

   }

   /**
    * Clears the saved battle and, with reset, locks every level but the first, then starts level 0
    * with the player to move.
    */
   public static void newGame(boolean reset) {
      state.reset();
      for(int i = 1; reset && i < levelUnlocked.length; ++i) {
         levelUnlocked[i] = false;
      }

      selectedLevel = 0;
      startLevel();
   }

   public static boolean startLevel() {
      turnSide = 0;
      return buildBattle(false);
   }

   /**
    * Returns to a battle still in memory; otherwise it rebuilds one from the save, but only when
    * the save holds an active battle, and it uses the turnSide that load read.
    */
   public static boolean continueGame() {
      if(inBattle) {
         mode = BATTLE;
         return true;
      }

      return state.active && buildBattle(true);
   }

   /**
    * Replaces units with a new array so no unit of an earlier battle survives, then places units
    * from the save or from the level table. An IOException from image loading returns false and
    * leaves mode and inBattle unchanged. From the save, slot i rebuilds a unit of type
    * unitOrder[i], which is the slot placeUnit puts it back in; a column of -1 marks an empty
    * slot.
    */
   private static boolean buildBattle(boolean fromSave) {
      AnimatedSprite.clearCaches();
      units = new Unit[2][unitsPerSide];

      try {
         tiles = new ImageFrame(1).split(32, 32);
         graySprite = new AnimatedSprite(2, 3, true, true);
         if(fromSave) {
            for(int side = 0; side < 2; ++side) {
               for(int i = 0; i < unitsPerSide; ++i) {
                  if(state.columns[side][i] != -1) {
                     placeUnit(side, unitOrder[i], state.columns[side][i], state.rows[side][i]).setCondition(state.conditions[side][i]);
                  }
               }
            }
         } else {
            byte[] list = levelUnits[selectedLevel];

            // Four bytes per unit: side, type, column, row.
            for(int i = 0; i < list.length; i += 4) {
               placeUnit(list[i], list[i + 1], list[i + 2], list[i + 3]);
            }
         }
      } catch (IOException e) {
         return false;
      }

      inBattle = true;
      mode = BATTLE;
      startTurn();
      return true;
   }

   /**
    * Only side 1 gets the level's adjustment. The slot comes from the type, so a second unit of
    * the same type on one side would take the first one's slot; each side in levelUnits lists a
    * type once. The sprite starts on sequence type * 2, the first of the type's two sequences.
    */
   private static Unit placeUnit(int side, int type, int col, int row) throws IOException {
      Unit unit = Unit.create(type);
      unit.side = (byte)side;
      unit.spawn(col, row);
      if(side == 1) {
         unit.applyLevel(selectedLevel);
      }

      int slot = unitIndexOf(type);
      units[side][slot] = unit;
      sprites[side][slot] = new AnimatedSprite(2, 3, true, false);
      sprites[side][slot].play(type * 2, 0);
      blink[side][slot] = 0;
      return unit;
   }

   /**
    * Plays resource id as a WAV only when sound is on; any failure, a missing resource included,
    * is swallowed and the sound is skipped.
    */
   public static void playSound(int id) {
      if(GameScreen.soundEnabled) {
         try {
            Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadData(id)), "audio/x-wav").start();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Returns the slot of a type, or -1 for a type not in unitOrder; type 0, for example, is in
    * slot 4.
    */
   public static int unitIndexOf(int type) {
      for(int i = 0; i < unitOrder.length; ++i) {
         if(unitOrder[i] == type) {
            return i;
         }
      }

      return -1;
   }

   public static boolean isActive(Unit unit) {
      return unit != null && unit.active;
   }

   /**
    * A path never visits a cell twice, so it is at most every cell, then its -1 end.
    */
   public static int getMaxPathLength() {
      return COLS * ROWS + 1;
   }

   /**
    * Cells are stored row by row, so column 3 of row 2 is index 2 * 7 + 3 = 17.
    */
   public static byte terrainAt(int col, int row) {
      return maps[selectedLevel][row * COLS + col];
   }

   public static int terrainStat(int terrain, int i) {
      return terrainStats[terrain][i];
   }

   /**
    * Lists the active units of the side opposite to side whose grid distance from (col, row) lies
    * in least..greatest, leaving out exclude, and returns whether it found any. Distance counts
    * steps along rows and columns, so a unit at (4, 0) is 1 + 3 = 4 from (3, 3).
    */
   public static boolean findTargets(int col, int row, int least, int greatest, Unit exclude, int side) {
      targetCount = 0;

      for(int i = 0; i < unitsPerSide; ++i) {
         Unit unit = units[1 - side][i];
         if(isActive(unit) && unit != exclude) {
            int distance = distance(unit, col, row);
            if(distance >= least && distance <= greatest) {
               targets[targetCount++] = unit;
            }
         }
      }

      return targetCount > 0;
   }

   public static int getTargetCount() {
      return targetCount;
   }

   public static Unit getTarget(int i) {
      return targets[i];
   }

   /**
    * Copies every slot, not only the first targetCount, so restoreTargets gives the list back
    * exactly.
    */
   public static void saveTargets() {
      System.arraycopy(targets, 0, savedTargets, 0, unitsPerSide);
      savedTargetCount = targetCount;
   }

   public static void restoreTargets() {
      System.arraycopy(savedTargets, 0, targets, 0, unitsPerSide);
      targetCount = savedTargetCount;
   }

   /**
    * Product of two 16.16 fixed point numbers.
    */
   public static int fixedMul(int a, int b) {
      // Widened to long so the product can't overflow before the shift: 1.5 (98304) times 2.0
      // (131072) gives 3.0 (196608).
      return (int)((long)a * b >> 16);
   }

   public static int firstTableSize() {
      return unitsPerSide;
   }

   public static int secondTableSize() {
      return unitsPerSide;
   }

   public static boolean isPersistenceDisabled() {
      // load leaves store null when the record store can't be opened.
      return store == null;
   }

   /**
    * Finds the unit on a cell from either side, whether it has acted or not, so showReach treats
    * every unit as an obstacle.
    */
   private static Unit unitAt(int col, int row) {
      for(int side = 0; side < 2; ++side) {
         for(int i = 0; i < unitsPerSide; ++i) {
            Unit unit = units[side][i];
            if(unit != null && unit.col == col && unit.row == row) {
               return unit;
            }
         }
      }

      return null;
   }

   /**
    * Marks every unit on both sides active, resets the moving side's units and selects the first
    * of them in slot order that isn't fortified; if none qualifies, the selection stays -1.
    * Clearing the selection first keeps the last turn's choice from carrying over.
    */
   private static void startTurn() {
      selectedUnit[turnSide] = -1;

      for(int side = 0; side < 2; ++side) {
         for(int i = 0; i < unitsPerSide; ++i) {
            Unit unit = units[side][i];
            if(unit != null) {
               unit.active = true;
               if(side == turnSide) {
                  unit.reset();
                  if(selectedUnit[side] == -1 && !unit.isFortified()) {
                     selectedUnit[side] = i;
                  }
               }
            }
         }
      }

      // A new turn also drops any walk in progress and waits 500 ms before the first enemy step.
      playerState = 0;
      walker = null;
      enemyDelay = 500;
      moveCursor();
   }

   private static void endTurn() {
      turnSide = 1 - turnSide;
      startTurn();
   }

   // puts the cursor on the player's selected unit
   private static void moveCursor() {
      // Only on the player's turn and with a unit selected; an enemy turn leaves the cursor where
      // it was.
      if(turnSide == 0 && selectedUnit[0] != -1) {
         cursorCol = units[0][selectedUnit[0]].col;
         cursorRow = units[0][selectedUnit[0]].row;
      }

   }

   /**
    * Fills dist with the range a unit has left on arrival at each cell, -1 where it can't go.
    */
   private static void showReach(Unit unit) {
      for(int row = 0; row < ROWS; ++row) {
         for(int col = 0; col < COLS; ++col) {
            dist[row][col] = -1;
         }
      }

      dist[unit.row][unit.col] = unit.getRemainingRange();
      // Sweeps repeat until one changes nothing. A value only ever rises, so the loop ends, and a
      // cell improved late in one sweep passes its better value on in the next.
      boolean changed = true;

      while(changed) {
         changed = false;

         for(int row = 0; row < ROWS; ++row) {
            for(int col = 0; col < COLS; ++col) {
               for(int d = 0; dist[row][col] >= 0 && d < 4; ++d) {
                  int nextCol = col + stepX[d];
                  int nextRow = row + stepY[d];
                  // Cells held by any unit are never entered.
                  if(nextCol >= 0 && nextCol < COLS && nextRow >= 0 && nextRow < ROWS && unitAt(nextCol, nextRow) == null) {
                     // Entering a cell costs its terrain's move cost. With 3 left on a cell, a
                     // neighbour of terrain 0 gets 2 and one of terrain 1 or 2 gets 1. Water's
                     // cost of 99 leaves a negative value for any range under 98, so that cell
                     // keeps -1.
                     int left = dist[row][col] - terrainStat(terrainAt(nextCol, nextRow), 0);
                     if(left > dist[nextRow][nextCol]) {
                        dist[nextRow][nextCol] = (byte)left;
                        changed = true;
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Sends a unit along the cheapest path to a cell that showReach marked.
    */
   private static void walk(Unit unit, int col, int row) {
      byte[][] path = new byte[getMaxPathLength()][2];
      int length = 0;
      int c = col;
      int r = row;

      // from the target back to the unit, each step to the cell it was reached from
      while(c != unit.col || r != unit.row) {
         path[length][0] = (byte)c;
         path[length++][1] = (byte)r;
         // The cell this one was reached from is a neighbour whose remaining range minus this
         // cell's cost equals this cell's value, which is how showReach set it, so dist must still
         // hold showReach's result for this unit. A terrain-0 cell with 2 left, for example, leads
         // back to a neighbour with 3.
         int cost = terrainStat(terrainAt(c, r), 0);

         for(int d = 0; d < 4; ++d) {
            int prevCol = c + stepX[d];
            int prevRow = r + stepY[d];
            if(prevCol >= 0 && prevCol < COLS && prevRow >= 0 && prevRow < ROWS && dist[prevRow][prevCol] - cost == dist[r][c]) {
               c = prevCol;
               r = prevRow;
               break;
            }
         }
      }

      // The walk back listed the target first, so the order is reversed to put the first step
      // first; the unit's own cell is not in the path, and the target comes last.
      for(int i = 0; i < length / 2; ++i) {
         byte[] cell = path[i];
         path[i] = path[length - 1 - i];
         path[length - 1 - i] = cell;
      }

      // Unused entries are -1, which marks the end of the path.
      for(int i = length; i < path.length; ++i) {
         path[i][0] = -1;
         path[i][1] = -1;
      }

      // playerState 2 blocks player input until update sees the walker stop.
      unit.startPath(row, col, dist, path);
      walker = unit;
      playerState = 2;
   }

   // a unit that has moved, or chose not to, attacks if it can, else it is done
   private static void afterMove(Unit unit) {
      // A long-range unit whose arrived flag is set doesn't attack. The player picks a target in
      // state 3, while the enemy strikes the first unit in targets.
      if((!unit.isLongRange() || !unit.arrived) && unit.canAttack(null, 0)) {
         if(unit.side == 0) {
            playerState = 3;
            return;
         }

         strike(unit, getTarget(0));
      }

      done(unit);
   }

   /**
    * Supporter tallies are cleared before attackTarget fills them. A unit brought to condition 0
    * is removed from its slot and its sprite disposed, which is what sideEmpty checks.
    */
   private static void strike(Unit unit, Unit target) {
      supporterCount = 0;
      supportApplied = false;
      unit.attackTarget(target);
      int damage = unit.applyDamage(target);
      // Vibrates only when one of the player's units takes damage and isn't immune.
      if(target.side == 0 && damage > 0 && !target.immune) {
         GameScreen.vibrate(200);
      }

      if(target.getCondition() == 0) {
         int slot = unitIndexOf(target.type);
         units[target.side][slot] = null;
         sprites[target.side][slot].dispose();
      }

   }

   /**
    * Ends a unit's action and moves the side's selection on with seekNextTarget. Victory is tested
    * before defeat, so a last strike that empties side 1 wins. The turn ends when no active unit
    * is left selected; otherwise the cursor follows the new selection.
    */
   private static void done(Unit unit) {
      unit.finish();
      unit.seekNextTarget(true);
      playerState = 0;
      if(sideEmpty(1)) {
         // Winning level 0 unlocks index 1; winning the last level unlocks nothing.
         if(selectedLevel + 1 < levelUnlocked.length) {
            levelUnlocked[selectedLevel + 1] = true;
         }

         endBattle("Victory!");
      } else if(sideEmpty(0)) {
         endBattle("Defeat");
      } else if(selectedUnit[unit.side] == -1 || !isActive(units[unit.side][selectedUnit[unit.side]])) {
         endTurn();
      } else {
         moveCursor();
      }

   }

   private static boolean sideEmpty(int side) {
      for(int i = 0; i < unitsPerSide; ++i) {
         if(units[side][i] != null) {
            return false;
         }
      }

      return true;
   }

   /**
    * Clears the saved battle before saving, so the record keeps the unlocked levels but no battle
    * to continue.
    */
   private static void endBattle(String text) {
      inBattle = false;
      state.reset();
      save();
      message = text;
      mode = MESSAGE;
   }

   /**
    * An enemy unit that can already attack doesn't move. Otherwise it heads for the player unit
    * nearest in grid distance (the earliest slot on a tie) and walks to the reachable cell closest
    * to it. Only a strictly closer cell replaces the best so far, which starts as its own cell, so
    * ties go to the first cell in row order and the unit stays put when no cell is closer. Any
    * attack follows in afterMove once the walk ends.
    */
   private static void enemyStep(Unit unit) {
      if(!unit.canAttack(null, 0)) {
         showReach(unit);
         Unit nearest = null;

         for(int i = 0; i < unitsPerSide; ++i) {
            Unit other = units[0][i];
            if(other != null && (nearest == null || distance(other, unit.col, unit.row) < distance(nearest, unit.col, unit.row))) {
               nearest = other;
            }
         }

         int bestCol = unit.col;
         int bestRow = unit.row;

         for(int row = 0; row < ROWS; ++row) {
            for(int col = 0; col < COLS; ++col) {
               if(dist[row][col] >= 0 && distance(nearest, col, row) < distance(nearest, bestCol, bestRow)) {
                  bestCol = col;
                  bestRow = row;
               }
            }
         }

         if(bestCol != unit.col || bestRow != unit.row) {
            walk(unit, bestCol, bestRow);
            return;
         }
      }

      afterMove(unit);
   }

   /**
    * Steps along rows plus steps along columns: from (4, 3) to (1, 1) it is 3 + 2 = 5.
    */
   private static int distance(Unit unit, int col, int row) {
      return Math.abs(unit.col - col) + Math.abs(unit.row - row);
   }

   /**
    * One step of the loop: a pause request in battle opens the pause menu; nothing moves while
    * hidden.
    */
   static synchronized void tick(int elapsed) {
      if(pauseRequested) {
         pauseRequested = false;
         if(mode == BATTLE) {
            pause();
         }
      }

      if(!hidden) {
         update(elapsed);
      }

   }

   /**
    * Runs only in a battle. Each present unit advances its movement and animation, and a cooldown
    * that reaches 0 is reloaded and blanks the unit for 200 ms. Then either a finished walk goes
    * on to afterMove, or on the enemy's turn a step runs once enemyDelay runs out; no countdown
    * runs during a walk.
    */
   static synchronized void update(int elapsed) {
      if(mode != BATTLE) {
         return;
      }

      for(int side = 0; side < 2; ++side) {
         for(int i = 0; i < unitsPerSide; ++i) {
            Unit unit = units[side][i];
            if(unit != null) {
               unit.updateMovement(elapsed);
               sprites[side][i].advance(elapsed);
               if(blink[side][i] > 0) {
                  blink[side][i] -= elapsed;
               }

               if(unit.cooldown == 0) {
                  unit.cooldown = unit.reloadTime;
                  blink[side][i] = 200;
               }
            }
         }
      }

      if(walker != null) {
         if(!walker.isMoving()) {
            Unit unit = walker;
            // Cleared before afterMove so that whatever afterMove sets up, such as a new turn,
            // isn't undone.
            walker = null;
            afterMove(unit);
         }
      } else if(turnSide == 1 && (enemyDelay -= elapsed) <= 0) {
         // Steps after the first come 400 ms apart.
         enemyDelay = 400;
         // An enemy side with no active selected unit ends its turn.
         if(selectedUnit[1] == -1 || !isActive(units[1][selectedUnit[1]])) {
            endTurn();
         } else {
            enemyStep(units[1][selectedUnit[1]]);
         }
      }

   }

   /**
    * Saves first, so leaving through the pause menu keeps the battle; the menu offers Resume, Main
    * menu and Sound.
    */
   private static void pause() {
      save();
      openMenu(new int[]{7, 6, 3}, 2);
   }

   /**
    * mask holds key bits: 1 and 2 move up and down, 4 and 8 left and right, 16 fires, 64 pauses,
    * 128 goes back, 4096 changes phase and 8192 ends the turn; only the first bit tested below
    * takes effect. In a message any key leaves. Pause works on either side's turn, but the other
    * battle keys act only on the player's turn and not while a unit walks.
    */
   static synchronized void handleKey(int mask) {
      if(mode == MENU) {
         if((mask & 1) != 0) {
            // Wraps around: with five items, up from 0 gives (0 + 5 - 1) % 5 = 4.
            menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
         } else if((mask & 2) != 0) {
            menuIndex = (menuIndex + 1) % menuItems.length;
         } else if((mask & 80) != 0) {
            // 80 is 16 plus 64, so fire or pause picks the item.
            choose(menuItems[menuIndex]);
         } else if((mask & 128) != 0 && menuTitle != 0) {
            // Back in the levels menu (title 1) goes to the main menu and in the pause menu (title
            // 2) resumes; the main menu ignores it.
            choose(menuTitle == 1?6:7);
         }
      } else if(mode == MESSAGE) {
         GameScreen.execute(1);
      } else if((mask & 64) != 0) {
         pause();
      } else if(turnSide == 0 && playerState != 2) {
         Unit unit = selectedUnit[0] == -1?null:units[0][selectedUnit[0]];
         if((mask & 128) != 0) {
            // Back drops the selection; fire on one of the player's units selects again.
            playerState = 0;
            selectedUnit[0] = -1;
         } else if((mask & 8192) != 0) {
            endTurn();
         } else if((mask & 4096) != 0) {
            // Only before targets are shown and while the unit's changed flag is false; if its
            // reach is shown, the reach is worked out again for the new phase.
            if(playerState < 2 && isActive(unit) && !unit.changed) {
               unit.togglePhase(true);
               if(playerState == 1) {
                  showReach(unit);
               }
            }
         } else if((mask & 16) != 0) {
            fire(unit, unitAt(cursorCol, cursorRow));
         } else {
            // Up and down together cancel out, and the cursor is clamped to the board, so up on
            // row 0 stays at 0.
            cursorRow = Math.min(ROWS - 1, Math.max(0, cursorRow + ((mask & 2) != 0?1:0) - ((mask & 1) != 0?1:0)));
            cursorCol = Math.min(COLS - 1, Math.max(0, cursorCol + ((mask & 8) != 0?1:0) - ((mask & 4) != 0?1:0)));
         }
      }

   }

   /**
    * Acts by state. While targets are shown, fire on the unit itself ends its action without an
    * attack and fire on a listed target strikes it. With reach shown, fire on the unit goes to
    * afterMove without moving and fire on a marked cell walks there. Otherwise fire on one of the
    * player's active, unfortified units selects it and shows its reach.
    */
   private static void fire(Unit unit, Unit here) {
      if(playerState == 3) {
         if(here == unit) {
            done(unit);
            return;
         }

         for(int i = 0; i < targetCount; ++i) {
            if(targets[i] == here) {
               strike(unit, here);
               done(unit);
               return;
            }
         }
      } else if(playerState == 1 && here == unit) {
         afterMove(unit);
      } else if(playerState == 1 && dist[cursorRow][cursorCol] >= 0) {
         walk(unit, cursorCol, cursorRow);
      } else if(here != null && here.side == 0 && isActive(here) && !here.isFortified()) {
         selectedUnit[0] = unitIndexOf(here.type);
         showReach(here);
         playerState = 1;
      }

   }

   /**
    * Draws a fixed 240 by 320 screen. The board shows terrain, reach outlines on the player's turn
    * in state 1, target outlines in state 3, then the units, the cursor and a status line; a
    * message is drawn as a box over the board.
    */
   static synchronized void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      if(mode == MENU) {
         text(g, titles[menuTitle], 3, 40);

         for(int i = 0; i < menuItems.length; ++i) {
            // Items start at y 100, 28 pixels apart, and the highlighted one uses colour pair 5.
            text(g, label(menuItems[i]), i == menuIndex?5:0, 100 + i * 28);
         }

         return;
      }

      for(int row = 0; row < ROWS; ++row) {
         for(int col = 0; col < COLS; ++col) {
            // col << 5 is col * 32, the cell size in pixels.
            tiles[terrainAt(col, row)].paintAt(g, col << 5, row << 5);
            if(turnSide == 0 && playerState == 1 && dist[row][col] >= 0) {
               g.setColor(16777215);
               g.drawRect((col << 5) + 2, (row << 5) + 2, 27, 27);
            }
         }
      }

      for(int i = 0; playerState == 3 && i < targetCount; ++i) {
         g.setColor(16718105);
         g.drawRect((targets[i].col << 5) + 2, (targets[i].row << 5) + 2, 27, 27);
      }

      for(int side = 0; side < 2; ++side) {
         for(int i = 0; i < unitsPerSide; ++i) {
            Unit unit = units[side][i];
            // A unit is not drawn while its blink time is above 0.
            if(unit != null && blink[side][i] <= 0) {
               int x = (unit.col << 5) + unit.offsetX;
               int y = (unit.row << 5) + unit.offsetY;
               // Two sequences per type, one for each phase.
               int sequence = unit.type * 2 + unit.phase;
               // units that are done for the turn are drawn still, from the grey copy
               AnimatedSprite sprite = unit.active?sprites[side][i]:graySprite;
               // An active sprite restarts only when its phase changes, so its animation runs on;
               // the shared grey one is restarted for every unit it draws.
               if(sprite.getSequence() != sequence || sprite == graySprite) {
                  sprite.play(sequence, 0);
               }

               sprite.paintAt(g, x, y);
               g.setColor(side == 0?2113791:16719904);
               g.fillRect(x + 2, y + 2, 7, 7);
            }
         }
      }

      g.setColor(16776960);
      g.drawRect(cursorCol << 5, cursorRow << 5, 31, 31);
      g.drawRect((cursorCol << 5) + 1, (cursorRow << 5) + 1, 29, 29);
      Unit here = unitAt(cursorCol, cursorRow);
      // The condition shown is that of the unit under the cursor, from either side.
      text(g, (turnSide == 0?"Your turn":"Enemy turn") + (here == null?"":"   Condition " + here.getCondition() + "%"), 0, 300);
      if(mode == MESSAGE) {
         g.setColor(0);
         g.fillRect(20, 120, 200, 50);
         text(g, message, 3, 130);
      }

   }

   private static String label(int item) {
      if(item >= 10) {
         // Level items count from 1: item 10 is shown as Level 1.
         return "Level " + (item - 9) + (levelUnlocked[item - 10]?"":" (locked)");
      }

      return item == 3?(GameScreen.soundEnabled?"Sound: on":"Sound: off"):labels[item];
   }

   // draws a line centred, in the font and colour of GameScreen.colors pair
   private static void text(Graphics g, String line, int pair, int y) {
      g.setFont(GameScreen.fonts[GameScreen.colors[pair * 2]]);
      g.setColor(GameScreen.colors[pair * 2 + 1]);
      g.drawString(line, 120, y, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Reads the one record: the unlocked levels, the level, the side to move, the saved battle.
    */
   static void load() {
      state = new SaveState();
      // a new SaveState starts active; there is no battle until one is read
      state.reset();

      try {
         // Creates the store when it is missing. The read order has to match the write order in
         // save; any failure stops reading and keeps what was read so far.
         store = RecordStore.openRecordStore("game", true);
         // The first record added to a record store gets id 1, and that is the one record used.
         if(store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

            for(int i = 0; i < levelUnlocked.length; ++i) {
               levelUnlocked[i] = in.readBoolean();
            }

            selectedLevel = in.readInt();
            turnSide = in.readInt();
            state.load(in);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Writes the unlock flags, the level, the side to move and the battle to record 1. In a battle
    * it first records every slot, with -1 for an empty one, which buildBattle(true) skips; outside
    * a battle, state is written as it stands.
    */
   static synchronized void save() {
      if(isPersistenceDisabled()) {
         return;
      }

      try {
         if(inBattle) {
            state.active = true;

            for(int side = 0; side < 2; ++side) {
               for(int i = 0; i < unitsPerSide; ++i) {
                  Unit unit = units[side][i];
                  state.columns[side][i] = unit == null?-1:unit.col;
                  state.rows[side][i] = unit == null?-1:unit.row;
                  state.conditions[side][i] = unit == null?-1:unit.getCondition();
               }
            }
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for(int i = 0; i < levelUnlocked.length; ++i) {
            out.writeBoolean(levelUnlocked[i]);
         }

         out.writeInt(selectedLevel);
         out.writeInt(turnSide);
         state.save(out);
         byte[] data = bytes.toByteArray();
         // Adds the record the first time and overwrites it afterwards.
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
      }

   }
}
