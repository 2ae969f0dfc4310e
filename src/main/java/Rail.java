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
    
    public Rail(final int x1, final int y1, final int x2, final int y2, final int color) {
        startX = x1;
        endX = x2;
        startY = y1;
        endY = y2;
        this.color = color;
        centerX = (x1 + x2) / 2;
        centerY = (y1 + y2) / 2;
        // Corners at x 10 and 50 give a half width of 20 around a center x of 30.
        halfWidth = Math.abs(x1 - x2) / 2;
        halfHeight = Math.abs(y1 - y2) / 2;
    }
    
    public static void setItems(final Vector vector) {
        items = vector;
    }
    
    public final void update() {
        final int sinFixed = TrigMath.sinFixed(-GameCanvas.cameraAngle);
        final int cosFixed = TrigMath.cosFixed(-GameCanvas.cameraAngle);
        // corners rotated around the center, 12-bit fixed point factors
        final int leftX = ((startX - centerX) * cosFixed - (startY - centerY) * sinFixed >> 12) + centerX;
        final int leftY = ((startX - centerX) * sinFixed + (startY - centerY) * cosFixed >> 12) + centerY;
        final int rightX = ((endX - centerX) * cosFixed - (startY - centerY) * sinFixed >> 12) + centerX;
        final int rightY = ((endX - centerX) * sinFixed + (startY - centerY) * cosFixed >> 12) + centerY;
        // This is the lower bound of the box: the larger y of the two rotated bottom corners.
        final int bottom = Math.max(((startX - centerX) * sinFixed + (endY - centerY) * cosFixed >> 12) + centerY, (sinFixed * (endX - centerX) + cosFixed * (endY - centerY) >> 12) + centerY);
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); ++i) {
                final Vehicle vehicle = (Vehicle)items.elementAt(i);
                // Vehicle positions are 12-bit fixed point, so shifting by 12 gives pixels.
                final int x = vehicle.posX >> 12;
                final int y = vehicle.posY >> 12;
                int edgeY;
                int edgeFixed;
                int inside;
                // The higher end of the top edge sets the box's upper limit. The test starts at
                // rightY when the edge rises to the right, and at leftY otherwise.
                if (leftY > rightY) {
                    // The strict x bounds guarantee rightX > leftX, so the slope division never
                    // divides by zero.
                    if (x > leftX && x < rightX && y > rightY && y < bottom) {
                        // height of the top edge at the vehicle's x
                        edgeFixed = (leftY << 12) + ((rightY - leftY) * ((vehicle.posX >> 12) - leftX) << 12) / (rightX - leftX);
                        edgeY = edgeFixed >> 12;
                        inside = 1;
                    }
                    else {
                        inside = 0;
                        edgeFixed = 0;
                        edgeY = 0;
                    }
                }
                else if (x > leftX && x < rightX && y > leftY && y < bottom) {
                    edgeFixed = (leftY << 12) + ((rightY - leftY) * ((vehicle.posX >> 12) - leftX) << 12) / (rightX - leftX);
                    edgeY = edgeFixed >> 12;
                    inside = 1;
                }
                else {
                    inside = 0;
                    edgeFixed = 0;
                    edgeY = 0;
                }
                // edgeY << 12 drops the fraction of edgeFixed, so the correction here is never
                // positive and always pulls toward smaller y.
                if (inside != 0 && vehicle.posY > edgeFixed) {
                    vehicle.velY += ((edgeY << 12) - vehicle.posY) / vehicle.speed;
                    // When the gap divided by speed rounds to zero, vertical speed is stopped
                    // outright. For example, a gap of -3 with speed 4 gives 0.
                    if (((edgeY << 12) - vehicle.posY) / vehicle.speed == 0) {
                        vehicle.velY = 0;
                    }
                    vehicle.attachments.removeAllElements();
                }
            }
        }
    }
    
    public final void draw(final Graphics graphics, final int cameraX, final int cameraY) {
        final int sin = TrigMath.sin(GameCanvas.cameraAngle);
        final int cos = TrigMath.cos(GameCanvas.cameraAngle);
        // The center is taken relative to the view origin, rotated by the camera angle and moved
        // to the middle of the canvas.
        final int offsetX = (centerX - cameraX) * cos - (centerY - cameraY) * sin >> 12;
        final int offsetY = (centerX - cameraX) * sin + (centerY - cameraY) * cos >> 12;
        final int screenX = GameConfig.canvasWidth / 2 + offsetX;
        final int screenY = GameConfig.canvasHeight / 2 + offsetY;
        graphics.setColor(color);
        // Two triangles sharing the top-left to bottom-right diagonal fill the box. Only the
        // center moves with the camera; the box edges stay axis-aligned.
        GameCanvas.drawShadedQuad(graphics, screenX - halfWidth, screenY - halfHeight, screenX + halfWidth, screenY - halfHeight, screenX + halfWidth, screenY + halfHeight);
        GameCanvas.drawShadedQuad(graphics, screenX - halfWidth, screenY - halfHeight, screenX + halfWidth, screenY + halfHeight, screenX - halfWidth, screenY + halfHeight);
    }
}
