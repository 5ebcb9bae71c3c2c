/**
 * Holds one unit's combat stats, grid position and walk along a path, reading base values from
 * Game.unitStats by type and phase. create builds a unit, spawn places it, startPath gives it a
 * route, and updateMovement then moves it in 15-pixel steps until the path ends. In combat,
 * attackTarget stores a support bonus that applyDamage then uses to lower the target's condition.
 * Several helpers search through Game's shared target list, so they save and restore that list
 * around the search.
 */
final class Unit {
   public byte state;
   public byte type;
   public byte side;
   public byte reserve;
   public byte phase;
   public boolean active;
   public boolean retreating;
   public boolean immune;
   public byte level;
   public short minAttack;
   public short maxAttack;
   public short hitPoints;
   /**
    * Stays -1 until seekNextTarget is called with resetTimer, which sets it to 0.
    */
   public int waypoint = -1;
   public int elapsed;
   private boolean finished;
   public boolean changed;
   public boolean flagged;
   public int cooldown;
   public int reloadTime;
   public boolean arrived;
   public byte col;
   public byte row;
   public byte offsetX;
   public byte offsetY;
   public byte prevCol;
   public byte prevRow;
   public byte prevDir;
   public byte direction;
   /**
    * Range used by the current path; it is added to progress when the path ends.
    */
   private byte stepCost;
   /**
    * Rows of (col, row) cells, where a -1 entry marks the end of the route.
    */
   private byte[][] path;
   private byte pathStep;
   /**
    * Range used so far; reset clears it.
    */
   private byte progress;
   /**
    * Ranges from 0 to 100 and scales the damage this unit deals, as a percent.
    */
   private byte condition;
   /**
    * Set by attackTarget and added to the attack in applyDamage.
    */
   private int bonusDamage;

   public final boolean isFinished() {
      return this.finished;
   }

   public final void finish() {
      this.finished = true;
   }

   public final void reset() {
      this.progress = 0;
      this.finished = false;
      this.changed = false;
      this.arrived = false;
      // Records the start position so the turn's movement can be compared against it.
      this.prevCol = this.col;
      this.prevRow = this.row;
   }

   public final boolean hasProgress() {
      return this.progress > 0;
   }

   public final byte getRemainingRange() {
      // For example, base speed 4 with progress 3 leaves 1.
      return (byte)(this.getBaseSpeed() - this.progress);
   }

   public final byte getBaseSpeed() {
      return Game.unitStats[this.type][this.phase][0];
   }

   public final byte getMinRange() {
      return Game.unitStats[this.type][this.phase][1];
   }

   public final byte getMaxRange() {
      return Game.unitStats[this.type][this.phase][2];
   }

   public final boolean isLongRange() {
      // Reads the phase-0 row whatever the current phase is.
      return Game.unitStats[this.type][0][2] > 1;
   }

   public final boolean canTransport() {
      return Game.unitStats[this.type][0][8] == 1 || Game.unitStats[this.type][1][8] == 1;
   }

   public final boolean isSpecial() {
      return Game.unitStats[this.type][this.phase][13] == 1;
   }

   public final boolean isFortified() {
      return Game.unitStats[this.type][0][12] == 1;
   }

   public final byte getCondition() {
      return this.condition;
   }

   /**
    * Sets the reload time by bands, for example condition 30 gives 2500. At 75 or above it is -1,
    * and updateMovement does not count down a -1 cooldown. The cooldown restarts at the new reload
    * time.
    */
   public final void setCondition(int cond) {
      this.condition = (byte)Math.max(0, cond);
      if(this.condition < 10) {
         this.reloadTime = 750;
      } else if(this.condition < 25) {
         this.reloadTime = 1500;
      } else if(this.condition < 50) {
         this.reloadTime = 2500;
      } else if(this.condition < 75) {
         this.reloadTime = 5000;
      } else {
         this.reloadTime = -1;
      }

      this.cooldown = this.reloadTime;
   }

   /**
    * Returns a level-0 unit with path left null, so startPath must run before updateMovement can
    * move it.
    */
   public static Unit create(int type) {
      Unit unit = new Unit();
      unit.type = (byte)type;
      unit.phase = 0;
      unit.progress = 0;
      unit.pathStep = 0;
      if(unit.path == null || unit.path.length == 0) {
         unit.path = new byte[Game.getMaxPathLength()][2];
      }

      for(int i = 0; i < unit.path.length; ++i) {
         unit.path[i][0] = -1;
         unit.path[i][1] = -1;
      }

      unit.active = false;
      unit.path = null;
      unit.cooldown = -1;
      unit.arrived = false;
      unit.retreating = false;
      unit.immune = false;
      unit.applyLevel(0);
      return unit;
   }

   /**
    * Each level adds a fifth of the base value, using integer division. For example, base 12 at
    * level 2 gives 12 + 2*2 = 16, while a base below 5 never grows.
    */
   public final void applyLevel(int level) {
      this.level = (byte)level;
      byte min = Game.unitStats[this.type][this.phase][3];
      byte max = Game.unitStats[this.type][this.phase][4];
      byte hp = Game.unitStats[this.type][this.phase][5];
      this.minAttack = (short)(min + level * (min / 5));
      this.maxAttack = (short)(max + level * (max / 5));
      this.hitPoints = (short)(hp + level * (hp / 5));
   }

   public final void spawn(int col, int row) {
      this.active = true;
      this.condition = 100;
      this.cooldown = -1;
      this.col = (byte)col;
      this.row = (byte)row;
      this.offsetX = 0;
      this.offsetY = 0;
      this.phase = 0;
      this.direction = 1;
      this.retreating = false;
      this.immune = false;
      this.prevCol = this.col;
      this.prevRow = this.row;
      this.prevDir = this.direction;
      this.waypoint = -1;
      this.applyLevel(0);
      this.reset();
   }

   /**
    * Deactivates this unit. If the side's selected index points at this unit, it moves the
    * selection forward, wrapping at unitsPerSide, to the next active unit that is not fortified.
    * It gives up after one full circle.
    */
   public final void seekNextTarget(boolean resetTimer) {
      this.active = false;
      if(resetTimer) {
         this.elapsed = 0;
         this.waypoint = 0;
      }

      int startIndex = Game.unitIndexOf(this.type);
      if(Game.selectedUnit[this.side] == -1 || Game.selectedUnit[this.side] != startIndex) {
         return;
      }

      // advance the selection to the next active, non-fortified unit of this side
      do {
         if(Game.isActive(Game.units[this.side][Game.selectedUnit[this.side]]) && !Game.units[this.side][Game.selectedUnit[this.side]].isFortified()) {
            return;
         }

         if(++Game.selectedUnit[this.side] >= Game.unitsPerSide) {
            Game.selectedUnit[this.side] = 0;
         }
      } while(Game.selectedUnit[this.side] != startIndex);

   }

   public final boolean isMoving() {
      return this.state == 1;
   }

   public final void togglePhase(boolean animate) {
      // The stat rows differ by phase, so applyLevel below recomputes the attack and hit points at
      // the same level.
      this.phase = (byte)(this.phase == 0?1:0);
      if(animate) {
         this.changed = true;
         this.flagged = true;
         if(this.isSpecial()) {
            this.direction = 1;
         }

         if(this.phase == 1) {
            GameScreen.executeAction(5, 8);
         } else {
            GameScreen.executeAction(5, 7);
         }
      }

      this.applyLevel(this.level);
   }

   public final void addCondition(int amount) {
      this.condition = (byte)Math.min(100, this.condition + amount);

      // A cooldown of -1 is not counted down, so raising the condition stops the reload timer.
      this.cooldown = -1;
   }

   /**
    * Works in pixels at 32 per cell (<<5) and closes the x gap before the y gap. The offset is
    * carried into col or row whenever it leaves -16..15. For example, from col 2 toward col 3: 0
    * becomes 15, then 30, which wraps to col 3 with offset -2; the last step is cut to 2, ending
    * at offset 0.
    */
   public final void updateMovement(int elapsedTime) {
      if(this.active) {
         if(this.state == 1) {
            int currentX = (this.col << 5) + this.offsetX;
            int currentY = (this.row << 5) + this.offsetY;
            int targetX = this.path[this.pathStep][0] << 5;
            int targetY = this.path[this.pathStep][1] << 5;
            if(targetX != currentX) {
               int step = targetX < currentX?-15:15;
               int distance = targetX - currentX;
               int overshoot = distance - step;
               // shorten the step so it stops on the target
               if(distance > 0 && overshoot < 0 || distance < 0 && overshoot > 0) {
                  step += overshoot;
               }

               Unit unit = this;
               this.offsetX = (byte)(this.offsetX + step);
               if(unit.offsetX >= 16) {
                  unit.offsetX -= 32;
                  ++unit.col;
               } else if(unit.offsetX < -16) {
                  unit.offsetX += 32;
                  --unit.col;
               }

               // 3 means col increasing and 2 means col decreasing; below, 1 means row increasing
               // and 0 means row decreasing.
               if(step > 0) {
                  unit.direction = 3;
               } else {
                  unit.direction = 2;
               }
            } else if(targetY != currentY) {
               int step = targetY < currentY?-15:15;
               int distance = targetY - currentY;
               int overshoot = distance - step;
               // shorten the step so it stops on the target
               if(distance > 0 && overshoot < 0 || distance < 0 && overshoot > 0) {
                  step += overshoot;
               }

               Unit unit = this;
               this.offsetY = (byte)(this.offsetY + step);
               if(unit.offsetY >= 16) {
                  unit.offsetY -= 32;
                  ++unit.row;
               } else if(unit.offsetY < -16) {
                  unit.offsetY += 32;
                  --unit.row;
               }

               if(step > 0) {
                  unit.direction = 1;
               } else {
                  unit.direction = 0;
               }
            }

            currentX = (this.col << 5) + this.offsetX;
            currentY = (this.row << 5) + this.offsetY;
            if(currentX == targetX && currentY == targetY) {
               int nextStep = this.pathStep + 1;
               // The route ends when the next entry holds -1.
               if(this.path[nextStep][0] != -1 && this.path[nextStep][1] != -1) {
                  this.pathStep = (byte)nextStep;
               } else {
                  this.state = 0;
                  // Range is charged only when the whole path is done, and long-range units are
                  // marked as arrived.
                  this.progress = (byte)(this.progress + this.stepCost);
                  if(this.isLongRange()) {
                     this.arrived = true;
                  }
               }
            }
         }

         // Only a running cooldown counts down, and it stops at 0.
         if(this.cooldown != -1) {
            this.cooldown -= elapsedTime;
            if(this.cooldown < 0) {
               this.cooldown = 0;
            }
         }

      }
   }

   /**
    * stepCost is the remaining range minus dist at the destination cell (indexed row then col).
    * For example, remaining 4 and dist 1 charge 3. The route is copied into this unit's own
    * buffer, which is reallocated when its length differs from Game.getMaxPathLength().
    */
   public final void startPath(int row, int col, byte[][] dist, byte[][] path) {
      this.state = 1;
      this.stepCost = (byte)(this.getRemainingRange() - dist[row][col]);
      int maxLength = Game.getMaxPathLength();
      if(this.path == null || this.path.length == 0 || this.path.length != maxLength) {
         this.path = new byte[maxLength][2];
      }

      for(int i = 0; i < path.length; ++i) {
         this.path[i][0] = path[i][0];
         this.path[i][1] = path[i][1];
      }

      this.pathStep = 0;
   }

   public final boolean canAttack(Unit target, int range) {
      // A unit with no minimum attack clears the shared target list and reports no targets.
      if(this.minAttack == 0) {
         Game.targetCount = 0;
         return false;
      } else {
         // Searches from this unit's own cell between its min and max range.
         return Game.findTargets(this.col, this.row, this.getMinRange(), this.getMaxRange(), this, this.side);
      }
   }

   /**
    * Only a target at Manhattan distance 1 can earn a bonus. Units found one cell around the
    * target that have a positive base attack and min range 1 each add 16384, and they are recorded
    * in Game.supporters. For example, two such units give support 32768. This attack roll is
    * separate from the one in applyDamage.
    */
   public final void attackTarget(Unit target) {
      int spread = this.maxAttack - this.minAttack;
      int bonus = this.getDefenseBonus(target);
      int attack = this.minAttack + Math.abs(Game.random.nextInt() % spread) + bonus;
      int extra = 0;
      int distance;
      if((distance = Math.abs(target.col - this.col) + Math.abs(target.row - this.row)) == 1) {
         // The nested search overwrites the shared list, so the caller's targets are saved here
         // and restored after.
         Game.saveTargets();
         Game.findTargets(target.col, target.row, 1, 1, this, target.side);
         int support = 0;

         // each adjacent supporting unit adds a quarter (16.16 fixed point)
         for(int i = 0; i < Game.getTargetCount(); ++i) {
            Unit supporter = Game.getTarget(i);
            byte supporterAttack = Game.unitStats[supporter.type][supporter.phase][3];
            if(supporterAttack > 0 && supporter.getMinRange() == 1) {
               support += 16384;
               Game.supporters[Game.supporterCount++] = supporter;
            }
         }

         if(support > 0) {
            extra += Game.fixedMul(attack << 16, support) >> 16;
            Game.supportApplied = true;
         }

         Game.restoreTargets();
      }

      this.bonusDamage = extra;
   }

   /**
    * Defense is the target's hitPoints plus its terrain bonus. Damage is (attack + bonusDamage -
    * defense) * condition / 100, with a minimum of 5. For example, attack 40 against defense 20 at
    * condition 50 gives 10.
    */
   public final int applyDamage(Unit target) {
      int spread = this.maxAttack - this.minAttack;
      int bonus = this.getDefenseBonus(target);
      int attack = this.minAttack + Math.abs(Game.random.nextInt() % spread) + bonus;
      int terrainBonus = target.getTerrainBonus(this);
      int defense = target.hitPoints + terrainBonus;
      int damage;
      if((damage = (attack + this.bonusDamage - defense) * this.condition / 100) < 5) {
         damage = 5;
      }

      // units of type 10 avoid half of all hits
      if(target.type == 10 && Math.abs(Game.random.nextInt()) % 100 >= 50) {
         damage = 0;
      }

      // An immune target keeps its condition, but the damage is still returned.
      if(!target.immune) {
         target.setCondition(target.condition - damage);
      }

      return damage;
   }

   /**
    * Checks all eight surrounding cells for an active unit of the same side, other than this one,
    * whose stat column 11 is nonzero.
    */
   public final boolean hasAdjacentAlly() {
      for(int i = 0; i < Game.unitsPerSide; ++i) {
         Unit ally;
         if(Game.isActive(ally = Game.units[this.side][i]) && ally != this && Game.unitStats[ally.type][ally.phase][11] != 0) {
            int dx = Math.abs(ally.col - this.col);
            int dy = Math.abs(ally.row - this.row);
            if(dx <= 1 && dy <= 1) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Gives 15 if this unit has a qualifying neighbour. It then adds rangedDefense or meleeDefense
    * for this unit's type, chosen by column 6 of the argument unit's stats. applyDamage calls it
    * on the attacker with the target as the argument and adds the result to the attack roll.
    */
   public final int getDefenseBonus(Unit attacker) {
      int base = 0;
      Game.saveTargets();
      int result;
      if(this.hasAdjacentAlly()) {
         base += 15;
      }

      if(Game.unitStats[attacker.type][attacker.phase][6] == 1) {
         result = base + Game.rangedDefense[this.type];
      } else {
         result = base + Game.meleeDefense[this.type];
      }

      Game.restoreTargets();
      return result;
   }

   public final int getTerrainBonus(Unit attacker) {
      // Reads terrain stat 1 at this unit's cell, plus 15 for a qualifying neighbour; applyDamage
      // adds this to hitPoints as defense.
      int value = Game.terrainStat(Game.terrainAt(this.col, this.row), 1);
      Game.saveTargets();
      if(this.hasAdjacentAlly()) {
         value += 15;
      }

      Game.restoreTargets();
      return value;
   }
}
