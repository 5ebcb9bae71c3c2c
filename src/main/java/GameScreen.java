/*
 * Full-screen canvas that connects the device to the Game class. It passes painting to Game.paint
 * and turns raw key codes into bit flags for Game.handleKey. Hide and show events reach Game
 * through its pauseRequested and hidden flags. Static helpers send numbered actions and text
 * actions to Game, and they make the device vibrate only when Game.vibrationEnabled is set.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas {
   /**
    * Only executeWithText action 1 sets this, and it is true only when the text is exactly "1".
    */
   public static boolean soundEnabled;
   public static final Font[] fonts;
   public static final int[] offsets = new int[]{-1, 0, -1, -1, -1, -2};
   public static final int[] frameIds = new int[]{65735, 65736, 65737, 65738, 65741, 65742, 65737, 65739, 65737, 65740, 65743, 65744};
   public static int[] counters = new int[]{0, 0, 0, 0, 0, 0};
   public static final int[] keyMap = new int[]{0, -1, 1, -1, 2, -1, 5, -1, 3, -1, 4, -1};
   public static final int[] colors = new int[]{1, 16777215, 1, 16777215, 1, 16777215, 2, 16777215, 1, 16718105, 1, 11366655};
   public static final String[] keyLabels = new String[]{"2", "8", "4", "6", "1", "3", "7", "9"};

   static {
      fonts = new Font[]{Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
         Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
         Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)};
   }

   public GameScreen() {
      // Passing false means key events are not suppressed, so keyPressed still receives every key.
      super(false);
      this.setFullScreenMode(true);
   }

   public static int execute(int action) {
      // Passes argument 0, which only action 5 reads.
      return executeAction(action, 0);
   }

   /**
    * Returns 1 only when startLevel or continueGame reports true; every other action returns 0.
    */
   public static int executeAction(int action, int argument) {
      switch(action) {
      case 1:
         Game.showMenu();
         break;
      case 2:
         Game.newGame(false);
         break;
      case 3:
         Game.newGame(true);
         break;
      case 4:
         // The index must be in range and unlocked before startLevel runs.
         if(Game.selectedLevel >= 0 && Game.selectedLevel < Game.levelUnlocked.length && Game.levelUnlocked[Game.selectedLevel]) {
            return Game.startLevel()?1:0;
         }
         // a locked or invalid level falls through to action 6
      case 6:
         return Game.continueGame()?1:0;
      case 5:
         // The argument selects the sound; togglePhase in Unit passes 7 or 8.
         Game.playSound(argument);
         break;
      default:
         break;
      }

      return 0;
   }

   public static int executeWithText(int action, String text) {
      switch(action) {
      case 0:
         try {
            ((MIDlet)Game.midlet).platformRequest(text);
         } catch (ConnectionNotFoundException e) {
         }
         break;
      case 1:
         // A null text throws NullPointerException here.
         soundEnabled = text.equals("1");
         break;
      default:
         break;
      }

      return 0;
   }

   public static void vibrate(int duration) {
      if(Game.vibrationEnabled) {
         Display.getDisplay(Main.instance).vibrate(duration);
      }

   }

   public void paint(Graphics graphics) {
      Game.paint(graphics);
   }

   public void keyPressed(int keyCode) {
      Game.handleKey(this.getKeyMask(keyCode));
   }

   public void hideNotify() {
      // The pause request stays set after showNotify, which clears only hidden.
      Game.pauseRequested = true;
      Game.hidden = true;
   }

   public void showNotify() {
      Game.hidden = false;
   }

   /**
    * Gives one bit per key. Numpad 2/8/4/6 give the same bits as UP/DOWN/LEFT/RIGHT (1, 2, 4, 8),
    * and both 5 and FIRE give 16. Codes ±21 and ±22 are mapped to 64 and 128, swapped when
    * Game.swapSoftKeys is set. For example, KEY_NUM6 and a right game action both give 8.
    */
   public final int getKeyMask(int keyCode) {
      if(keyCode == KEY_NUM5) {
         return 16;
      } else if(keyCode != -21 && keyCode != 21) {
         if(keyCode != -22 && keyCode != 22) {
            if(keyCode == KEY_NUM2) {
               return 1;
            } else if(keyCode == KEY_NUM8) {
               return 2;
            } else if(keyCode == KEY_NUM4) {
               return 4;
            } else if(keyCode == KEY_NUM6) {
               return 8;
            } else if(keyCode == KEY_NUM1) {
               return 256;
            } else if(keyCode == KEY_NUM3) {
               return 512;
            } else if(keyCode == KEY_NUM7) {
               return 1024;
            } else if(keyCode == KEY_NUM9) {
               return 2048;
            } else if(keyCode == KEY_STAR) {
               return 4096;
            } else if(keyCode == KEY_POUND) {
               return 8192;
            } else {
               // Keys not matched above are sorted by their game action; any other key gives
               // 16384.
               switch(this.getGameAction(keyCode)) {
               case UP:
                  return 1;
               case LEFT:
                  return 4;
               default:
                  return 16384;
               case RIGHT:
                  return 8;
               case DOWN:
                  return 2;
               case FIRE:
                  return 16;
               }
            }
         } else {
            // right soft key
            return Game.swapSoftKeys?64:128;
         }
      } else {
         // left soft key
         return Game.swapSoftKeys?128:64;
      }
   }
}
