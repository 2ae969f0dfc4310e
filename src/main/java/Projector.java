/*
 * Maps world coordinates to the screen for triangle drawing: each point has the origin subtracted,
 * is rotated with the cached sine and cosine, is shifted right by 12 and is offset to the canvas
 * centre. setTarget, setOrigin and setAngle must be called before drawing. Until setAngle runs,
 * sin and cos are 0 and every point lands on the centre, and after reset the target is null, so
 * setColor and the draw methods throw. drawTriangle handles one triangle, drawStrip handles a run
 * sharing edges, and isOnScreen is a cheap rectangle test against the canvas.
 */
import app.ui.Graphics;

public final class Projector {
    /**
     * Read once when the class is initialized, so later changes to the canvas size are not seen
     * here.
     */
    private static final int centerX = GameConfig.canvasWidth >> 1;
    private static final int centerY = GameConfig.canvasHeight >> 1;
    private Graphics target;
    /**
     * Kept only so isOnScreen can branch on its sign.
     */
    private int angle;
    private int sin;
    private int cos;
    private int originX;
    private int originY;

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public final void setAngle(int angle) {
        this.sin = TrigMath.sin(angle);
        this.cos = TrigMath.cos(angle);
        this.angle = angle;
    }

    public final void setTarget(Graphics graphics) {
        this.target = graphics;
    }

    public final void reset() {
        this.target = null;
    }

    public final void setColor(int color) {
        this.target.setColor(color);
    }

    public final void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int sin = this.sin;
        int cos = this.cos;
        int ox = this.originX;
        int oy = this.originY;
        int dx1 = x1 - ox;
        int dx2 = x2 - ox;
        int dx3 = x3 - ox;
        int dy1 = y1 - oy;
        int dy2 = y2 - oy;
        int dy3 = y3 - oy;
        GameCanvas.drawShadedQuad(this.target, (dx1 * cos - dy1 * sin >> 12) + centerX, (dx1 * sin + dy1 * cos >> 12) + centerY, (dx2 * cos - dy2 * sin >> 12) + centerX,
                (dx2 * sin + dy2 * cos >> 12) + centerY, (dx3 * cos - dy3 * sin >> 12) + centerX, (sin * dx3 + cos * dy3 >> 12) + centerY);
    }

    // Draws a triangle strip from the coordinate pairs starting at start.
    public final void drawStrip(short[] coords, int start, int count) {
        // Reads count + 2 coordinate pairs, so coords needs at least start + 4 + 2 * count
        // entries. For example, start 0 and count 2 read eight shorts and draw (p0, p1, p2) and
        // then (p1, p2, p3). With count 0 nothing is drawn, but the first two pairs are still
        // read.
        int sin = this.sin;
        int cos = this.cos;
        int ox = this.originX;
        int oy = this.originY;
        int relX0 = coords[start] - ox;
        int relY0 = coords[start + 1] - oy;
        int relX1 = coords[start + 2] - ox;
        int relY1 = coords[start + 3] - oy;
        int x0 = (relX0 * cos - relY0 * sin >> 12) + centerX;
        int y0 = (relX0 * sin + relY0 * cos >> 12) + centerY;
        int x1 = (relX1 * cos - relY1 * sin >> 12) + centerX;
        int y1 = centerY + (relX1 * sin + relY1 * cos >> 12);
        Graphics gfx = this.target;
        for (int n = 0, idx = start + 4; n < count; ++n, idx += 2) {
            int dx = coords[idx] - ox;
            int dy = coords[idx + 1] - oy;
            int px = (dx * cos - dy * sin >> 12) + centerX;
            int py = (dx * sin + dy * cos >> 12) + centerY;
            GameCanvas.drawShadedQuad(gfx, x0, y0, x1, y1, px, py);
            // Slide the window so that the newest two points form the shared edge of the next
            // triangle.
            x0 = x1;
            y0 = y1;
            x1 = px;
            y1 = py;
        }
    }

    // Checks whether the rotated rectangle (x, y)-(x2, y2) may overlap the screen.
    public final boolean isOnScreen(int x, int y, int x2, int y2) {
        // Treats (x, y) as the smaller corner and (x2, y2) as the larger; p3 and p4 are the other
        // two corners, (x2, y) and (x, y2).
        int angle = this.angle;
        int cos = this.cos;
        int sin = this.sin;
        int ox = this.originX;
        int oy = this.originY;
        int dx = x - ox;
        int dy = y - oy;
        int dx2 = x2 - ox;
        int dy2 = y2 - oy;
        // Adding 2048 before >> 12 rounds to the nearest pixel instead of rounding toward negative
        // infinity.
        int p1x = (dx * cos - dy * sin + 2048 >> 12) + centerX;
        int p1y = (dx * sin + dy * cos + 2048 >> 12) + centerY;
        int p2x = (dx2 * cos - dy2 * sin + 2048 >> 12) + centerX;
        int p2y = (dx2 * sin + dy2 * cos + 2048 >> 12) + centerY;
        int p3x = (dx2 * cos - dy * sin + 2048 >> 12) + centerX;
        int p3y = (dx2 * sin + dy * cos + 2048 >> 12) + centerY;
        int p4x = (dx * cos - dy2 * sin + 2048 >> 12) + centerX;
        int p4y = (cos * dy2 + sin * dx + 2048 >> 12) + centerY;
        // For a nonzero angle, one corner is tested per canvas edge, chosen by the sign of angle.
        // A rectangle is rejected only when that corner lies past its edge, so some off-screen
        // rectangles near a screen corner still return true.
        if (angle < 0) {
            if (p1x > GameConfig.canvasWidth) {
                return false;
            }
            if (p2x < 0) {
                return false;
            }
            if (p3y > GameConfig.canvasHeight) {
                return false;
            }
            if (p4y < 0) {
                return false;
            }
        } else if (angle > 0) {
            if (p4x > GameConfig.canvasWidth) {
                return false;
            }
            if (p3x < 0) {
                return false;
            }
            if (p1y > GameConfig.canvasHeight) {
                return false;
            }
            if (p2y < 0) {
                return false;
            }
        } else {
            // At angle 0 the offsets are used unrotated; for example, a left edge more than half
            // the canvas width to the right of the origin lies past the right side.
            if (dx + centerX > GameConfig.canvasWidth) {
                return false;
            }
            if (dx2 + centerX < 0) {
                return false;
            }
            if (dy + centerY > GameConfig.canvasHeight) {
                return false;
            }
            if (dy2 + centerY < 0) {
                return false;
            }
        }
        return true;
    }
}
