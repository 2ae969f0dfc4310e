/*
 * Draws a filled circle at a fixed world point, rotated and centred by the camera like the other
 * world drawables, at most once per frame id. It also exposes a square bounding box and dims its
 * colour in place.
 */
import app.ui.Graphics;

public final class Halo {
   private int lastFrame;
   private int x;
   private int y;
   private int radius;
   private int color;
   private boolean decorative;
   private int[] bounds;

   public Halo(int x, int y, int radius, int color, boolean decorative) {
      this.x = x;
      this.y = y;
      this.radius = radius;
      this.color = color;
      this.decorative = decorative;
      // x, y, width and height of the enclosing square, fixed at construction.
      this.bounds = new int[]{x - radius, y - radius, radius << 1, radius << 1};
   }

   // scales each colour channel by factor / 256, clamped to 255
   public final void dim(int factor) {
      int red = this.color >> 16 & 0xFF;
      int green = this.color >> 8 & 0xFF;
      int blue = this.color >> 0 & 0xFF;
      // Example: channel 0x80 with factor 128 gives 0x40; 0xC0 with factor 512 gives 384, clamped
      // to 255. red and green are then reused to hold the scaled green and blue.
      int newRed = Math.min(red * factor >> 8, 255);
      red = Math.min(green * factor >> 8, 255);
      green = Math.min(blue * factor >> 8, 255);
      this.color = newRed << 16 | red << 8 | green;
   }

   public final void draw(Graphics graphics, int cameraX, int cameraY, int angle, int frameId, boolean skipDecorative) {
      if (skipDecorative && this.decorative) {
         return;
      }

      // draw at most once per frame
      if (this.lastFrame == frameId) {
         return;
      }

      this.lastFrame = frameId;
      int relX = this.x - cameraX;
      int relY = this.y - cameraY;
      int sin = TrigMath.sin(angle);
      int cos = TrigMath.cos(angle);
      int screenX = (relX * cos - relY * sin >> 12) + GameConfig.canvasWidth / 2;
      int screenY = (relX * sin + relY * cos >> 12) + GameConfig.canvasHeight / 2;
      graphics.setColor(this.color);
      // An arc size equal to the diameter turns the rounded rectangle into a circle.
      graphics.fillRoundRect(screenX - this.radius, screenY - this.radius, this.radius << 1, this.radius << 1, this.radius << 1, this.radius << 1);
   }

   public final int[] getBounds() {
      return this.bounds;
   }
}
