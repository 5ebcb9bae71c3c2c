/*
 * Builds sprites and image frames from game resources and paints them onto white mutable images,
 * then reads single pixels to check layouts, animation timing, grey and recoloured copies,
 * disposal and tiling. Caches are cleared before each test so that ResourceLoader.lastId shows
 * which resource was read last.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class SpriteTest {
   @Before
   public void start() throws Exception {
      Phone.start();
      AnimatedSprite.clearCaches();
   }

   private static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // The mask 16777215 keeps the RGB bits and drops alpha, so colours compare as 0xRRGGBB.
      return rgb[0] & 16777215;
   }

   private static Image paint(AnimatedSprite sprite, int anchor) {
      Image image = Image.createImage(64, 64);
      Graphics g = image.getGraphics();
      g.setColor(16777215);
      g.fillRect(0, 0, 64, 64);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
      sprite.drawAnchored(g, 0, 0, anchor);
      return image;
   }

   @Test
   public void theShippedLayoutLoadsWithItsSequencesAndBounds() throws Exception {
      AnimatedSprite sprite = new AnimatedSprite(2, 3);
      assertEquals(22, sprite.sequences.length);
      assertArrayEquals(new byte[]{42, 43}, sprite.sequences[21]);
      sprite.play(3, 0);
      // the bounds start at the raised step, 5 right and 3 down: left-top anchoring cancels them
      Image image = paint(sprite, 20);
      // Column 0 is drawn black at row 2, while row 1 above it stays white background.
      assertEquals(0, pixel(image, 0, 2));
      assertEquals(16777215, pixel(image, 0, 1));
      assertEquals(0x8A6035, pixel(image, 2, 4));
   }

   @Test
   public void advanceLoopsPlaysBackAndFinishes() throws Exception {
      AnimatedSprite sprite = new AnimatedSprite(2, 3);
      // Each step takes 400 ms here. 400 ms reaches frame 1, the next 400 ms wraps to frame 0 for
      // the second loop, and 800 ms covers the last two steps, ending finished on frame 1.
      sprite.play(0, 2, false);
      sprite.advance(400);
      assertEquals(1, sprite.getFrameIndex());
      sprite.advance(400);
      assertEquals(0, sprite.getFrameIndex());
      sprite.advance(800);
      assertTrue(sprite.finished);
      assertEquals(1, sprite.getFrameIndex());
      // With true, one loop finishes after 900 ms in all and ends on frame 0 instead of frame 1.
      sprite.play(0, 1, true);
      sprite.advance(500);
      assertEquals(0, sprite.getFrameIndex());
      assertFalse(sprite.finished);
      sprite.advance(400);
      assertTrue(sprite.finished);
      assertEquals(0, sprite.getFrameIndex());
      sprite.play(0, 0);
      sprite.advance(4000);
      assertFalse("no loop count plays for ever", sprite.finished);
   }

   @Test
   public void greyCopyAndNewColoursDecode() throws Exception {
      Image grey = paint(new AnimatedSprite(2, 3, true, true), 20);
      int rgb = pixel(grey, 2, 4);
      // A grey pixel has equal red, green and blue bytes, and excluding white keeps an empty paint
      // from passing.
      assertTrue(rgb != 16777215 && (rgb & 255) == rgb >> 16 && (rgb & 255) == (rgb >> 8 & 255));
      // replaceColors returns bytes that Image.createImage still decodes, with the new colours
      // read back at two pixels.
      byte[] data = ImageFrame.replaceColors(ResourceLoader.loadData(2), new int[]{0xE8D070, 255, 0, -1});
      Image image = Image.createImage(data, 0, data.length);
      assertEquals(255, pixel(image, 1, 1));
      assertEquals(0, pixel(image, 0, 0));
   }

   @Test
   public void withoutItsLayoutASpriteIsTheWholeImage() throws Exception {
      // With layout 99 the sprite is the whole image of resource 1, painted like ImageFrame(1).
      AnimatedSprite sprite = new AnimatedSprite(1, 99);
      sprite.play(0, 0);
      sprite.advance(250);
      assertEquals(centre(new ImageFrame(1)), pixel(paint(sprite, 20), 16, 16));
      // With one loop, 250 ms is enough to finish.
      sprite.play(0, 1, true);
      sprite.advance(250);
      assertTrue(sprite.finished);
   }

   @Test
   public void disposeReleasesTheParentImageOfARectLayout() throws Exception {
      new AnimatedSprite(2, 9).dispose();
      new AnimatedSprite(2, 9);
      assertEquals("the parent image is read again", 2, ResourceLoader.lastId);
   }

   private static int centre(ImageFrame frame) {
      // A new mutable MIDP image is white, so the centre pixel shows what the frame drew there.
      Image image = Image.createImage(32, 32);
      frame.paintAt(image.getGraphics(), 0, 0);
      return pixel(image, 16, 16);
   }

   @Test
   public void tilesOfARegionComeFromThatRegion() {
      ImageFrame whole = new ImageFrame(1);
      // The region starts at x 32 and is 64 wide, so its tile 1 lies at x 64 of the whole image.
      // That is also where the whole image's tile 2 lies when its first row holds at least three
      // 32-pixel tiles.
      ImageFrame[] tiles = new ImageFrame(whole, 32, 0, 64, 32).split(32, 32);
      assertEquals(centre(whole.split(32, 32)[2]), centre(tiles[1]));
   }
}
