import java.util.Vector;
import app.ui.Graphics;

/**
 * A rectangle between two corners that turns with the camera. Vehicles in items that sit inside it
 * below its top edge get pushed back toward that edge. setItems must be called before update runs.
 */
public final class Rail
{
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int centerX;
    private int centerY;
    private int halfWidth;
    private int halfHeight;
    private int color;
    private static Vector items;
    
    public Rail(final int n, final int n2, final int n3, final int n4, final int n5) {
        startX = n;
        endX = n3;
        startY = n2;
        endY = n4;
        color = n5;
        centerX = (n + n3) / 2;
        centerY = (n2 + n4) / 2;
        // Scaling by 100/100 leaves the value unchanged. Corners at x 10 and 50 give a half width
        // of 20 around a center x of 30.
        halfWidth = Math.abs(n - n3) / 2 * 100 / 100;
        halfHeight = Math.abs(n2 - n4) / 2 * 100 / 100;
    }
    
    public static void setItems(final Vector vector) {
        items = vector;
    }
    
    public final void update() {
        final int sinFixed = TrigMath.sinFixed(-GameCanvas.cameraAngle);
        final int cosFixed = TrigMath.cosFixed(-GameCanvas.cameraAngle);
        // corners rotated around the center, 12-bit fixed point factors
        final int n = ((startX - centerX) * cosFixed - (startY - centerY) * sinFixed >> 12) + centerX;
        final int n2 = ((startX - centerX) * sinFixed + (startY - centerY) * cosFixed >> 12) + centerY;
        final int n3 = ((endX - centerX) * cosFixed - (startY - centerY) * sinFixed >> 12) + centerX;
        final int n4 = ((endX - centerX) * sinFixed + (startY - centerY) * cosFixed >> 12) + centerY;
        // This is the lower bound of the box: the larger y of the two rotated bottom corners.
        final int max = Math.max(((startX - centerX) * sinFixed + (endY - centerY) * cosFixed >> 12) + centerY, (sinFixed * (endX - centerX) + cosFixed * (endY - centerY) >> 12) + centerY);
        if (items.size() > 0) {
            items.elementAt(0);
            for (int i = 0; i < items.size(); ++i) {
                final Vehicle vehicle = (Vehicle)items.elementAt(i);
                // Vehicle positions are 12-bit fixed point, so shifting by 12 gives pixels.
                final int n5 = vehicle.posX >> 12;
                final int n6 = vehicle.posY >> 12;
                int n7;
                int n8;
                int n9;
                // The higher end of the top edge sets the box's upper limit. The test starts at n4
                // when the edge rises to the right, and at n2 otherwise.
                if (n2 > n4) {
                    // The strict x bounds guarantee n3 > n, so the slope division never divides by
                    // zero.
                    if (n5 > n && n5 < n3 && n6 > n4 && n6 < max) {
                        // height of the top edge at the vehicle's x
                        n8 = (n2 << 12) + ((n4 - n2) * ((vehicle.posX >> 12) - n) << 12) / (n3 - n);
                        n7 = n8 >> 12;
                        n9 = 1;
                    }
                    else {
                        n9 = 0;
                        n8 = 0;
                        n7 = 0;
                    }
                }
                else if (n5 > n && n5 < n3 && n6 > n2 && n6 < max) {
                    n8 = (n2 << 12) + ((n4 - n2) * ((vehicle.posX >> 12) - n) << 12) / (n3 - n);
                    n7 = n8 >> 12;
                    n9 = 1;
                }
                else {
                    n9 = 0;
                    n8 = 0;
                    n7 = 0;
                }
                // n7 << 12 drops the fraction of n8, so the correction here is never positive and
                // always pulls toward smaller y.
                if (n9 != 0 && vehicle.posY > n8) {
                    vehicle.velY += ((n7 << 12) - vehicle.posY) / vehicle.speed;
                    // When the gap divided by speed rounds to zero, vertical speed is stopped
                    // outright. For example, a gap of -3 with speed 4 gives 0.
                    if (((n7 << 12) - vehicle.posY) / vehicle.speed == 0) {
                        vehicle.velY = 0;
                    }
                    vehicle.attachments.removeAllElements();
                }
            }
        }
    }
    
    public final void draw(final Graphics graphics, final int n, final int n2) {
        final int sin = TrigMath.sin(GameCanvas.cameraAngle);
        final int cos = TrigMath.cos(GameCanvas.cameraAngle);
        // The center is taken relative to the view origin, rotated by the camera angle and moved
        // to the middle of the canvas.
        final int n3 = (centerX - n) * cos - (centerY - n2) * sin >> 12;
        final int n4 = GameConfig.canvasWidth;
        final int n5 = (centerX - n) * sin + (centerY - n2) * cos >> 12;
        final int n6 = GameConfig.canvasHeight;
        final int n7 = n4 / 2 + n3;
        final int n8 = n6 / 2 + n5;
        graphics.setColor(color);
        // Two triangles sharing the top-left to bottom-right diagonal fill the box. Only the
        // center moves with the camera; the box edges stay axis-aligned.
        GameCanvas.drawShadedQuad(graphics, n7 - halfWidth, n8 - halfHeight, n7 + halfWidth, n8 - halfHeight, n7 + halfWidth, n8 + halfHeight);
        GameCanvas.drawShadedQuad(graphics, n7 - halfWidth, n8 - halfHeight, n7 + halfWidth, n8 + halfHeight, n7 - halfWidth, n8 + halfHeight);
    }
}
