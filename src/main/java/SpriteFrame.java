/*
 * Holds one frame's placement offset, source rectangle, pivot and bounds within a shared image,
 * and draws that region at a point.
 */
import app.ui.Graphics;
import app.ui.Image;

public final class SpriteFrame {
   public short offsetX;
   public short offsetY;
   public short width;
   public short height;
   public short pivotX;
   public short pivotY;
   public short boundsWidth;
   public short boundsHeight;
   short srcX;
   short srcY;
   private Image image;

   SpriteFrame(Image image) {
      this.image = image;
   }

   // bit 2 of transform mirrors horizontally, bit 1 vertically
   public final void draw(Graphics graphics, int x, int y, int transform) {
      // A mirrored axis moves the offset to the other side of the point: offsetX -5 and width 20
      // at x 100 give left 95 normally, and 100 - 15 = 85 when transform has the value-2 bit.
      int left = x + ((transform & 2) != 0 ? -(this.offsetX + this.width) : this.offsetX);
      int top = y + ((transform & 1) != 0 ? -(this.offsetY + this.height) : this.offsetY);
      // Frames with no width or height draw nothing.
      if (this.width > 0 && this.height > 0) {
         graphics.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height, transform, left, top);
      }
   }
}
