import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once, headless in this JVM, and hides it from the game loop so that
 * each test steps the game itself.
 */
final class Phone {
   static int[] firstMenu;

   static GameScreen start() throws Exception {
      if(Main.instance == null) {
         Headless.main(new String[]{"--appclassloader", "system", "--device", "game/device.xml", "Main"});
         for(int i = 0; i < 100 && (Main.instance == null || Main.instance.screen == null || Game.menuItems == null); ++i) {
            Thread.sleep(100L);
         }

         firstMenu = Game.menuItems;
      }

      Game.hidden = true;
      return Main.instance.screen;
   }
}
