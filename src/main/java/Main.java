/*
 * Starts the game as a MIDlet and runs its loop. The first startApp ties Game to this MIDlet,
 * loads the save, creates the screen, gives GameScreen command 1 and starts a thread that steps
 * and repaints about every 40 ms. pauseApp only sets a flag for the next tick, and destroyApp
 * saves.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
   public static Main instance;
   GameScreen screen;

   public void startApp() {
      // A later startApp, such as after a pause, only shows the screen again.
      if(instance == null) {
         instance = this;
         Game.midlet = this;
         Game.load();
         this.screen = new GameScreen();
         GameScreen.execute(1);
         new Thread(this).start();
      }

      Display.getDisplay(this).setCurrent(this.screen);
   }

   public void pauseApp() {
      Game.pauseRequested = true;
   }

   public void destroyApp(boolean unconditional) {
      Game.save();
   }

   /**
    * The game loop: a step of the game with the time since the last one, then a redraw.
    */
   public void run() {
      long last = System.currentTimeMillis();

      // Stops once instance no longer refers to this MIDlet.
      while(instance == this) {
         long now = System.currentTimeMillis();
         // Elapsed milliseconds since the last step; the first step gets about 0.
         Game.tick((int)(now - last));
         last = now;
         if(!Game.hidden) {
            this.screen.repaint();
            // Waits for paint to finish before the sleep.
            this.screen.serviceRepaints();
         }

         try {
            Thread.sleep(40L);
         } catch (InterruptedException e) {
         }
      }

   }
}
