/*
 * Keeps an obstacle as four coordinate sets copied from static templates. Only the hull triangles
 * and ring circles are turned again as it moves. collide advances time and, by state, either
 * swings the mode 2 parts or carries the whole shape along an arc while flapping all four parts.
 * tick changes state and records the launch anchor. paintAt draws either vector shapes or one
 * sprite in view space turned by the camera angle, and getPoints gives the fixed circle that
 * SceneLayers tests for contact.
 */
import app.ui.Graphics;

/**
 * Obstacle that swings in place in state 0 and is painted in the base pass. tick(1) launches
 * it, and it is then painted only in the overlay pass. After 1000 ms of flight it reaches state 2
 * and is no longer painted.
 */
public final class Pendulum implements Drawable {

    /**
     * Ten triangles of three x,y points each, 60 ints in all; the four rotateShape modes cover
     * indices 0 to 59, two or three triangles per mode.
     */
    private static final int[] hullTemplate;
    private static final int[] bodyTemplate;
    /**
     * Six circles stored as x, y, diameter; rotateShape moves only x and y, so the diameters stay
     * as in the template.
     */
    private static final int[] ringTemplate;
    /**
     * Five x, y, size entries; paintAt draws the first two as filled circles and the last three as
     * 2x2 white squares, and nothing rotates them.
     */
    private static final int[] spokeTemplate;
    /**
     * Angle for the mode 1 and 2 parts; in flight angleRight is computed by the same expression
     * and drives modes 3 and 4.
     */
    private int angleLeft;
    private int angleRight;
    private int time;
    private int state;
    private int posX;
    private int posY;
    private int phaseTime;
    private int anchorX;
    private int anchorY;
    private int[] angles = new int[3];
    /**
     * Working copies for this instance, so rotating one pendulum leaves the templates and other
     * instances as they are.
     */
    private int[] bodyCoords;
    private int[] spokeCoords;
    private int[] hullCoords;
    private int[] ringCoords;

    public Pendulum(int posX, int baseY) {
        this.posX = posX;
        this.posY = baseY + 3;
        // The bounds returned by getPoints are centre x, centre y and radius 10. They are set once
        // here and do not follow later moves of posX or posY.
        this.angles[0] = this.posX;
        this.angles[1] = this.posY - 24;
        this.angles[2] = 10;
        this.bodyCoords = new int[bodyTemplate.length];
        this.spokeCoords = new int[spokeTemplate.length];
        this.hullCoords = new int[hullTemplate.length];
        this.ringCoords = new int[ringTemplate.length];
        System.arraycopy(bodyTemplate, 0, this.bodyCoords, 0, bodyTemplate.length);
        System.arraycopy(spokeTemplate, 0, this.spokeCoords, 0, spokeTemplate.length);
        System.arraycopy(hullTemplate, 0, this.hullCoords, 0, hullTemplate.length);
        System.arraycopy(ringTemplate, 0, this.ringCoords, 0, ringTemplate.length);
        rotateShape(40, 1);
    }

    // Rotates part of the template points around a pivot, in 12-bit fixed point.
    private void rotateShape(int angle, int mode) {
        // On screens 128 wide nothing is rotated, and the working copies keep whatever they last
        // held.
        if (GameConfig.screenWidth != 128) {
            int sinValue = TrigMath.sinFixed(angle);
            int cosValue = TrigMath.cosFixed(angle);
            int pivotX;
            int ringCount;
            int hullStart;
            int hullCount;
            int ringStart;
            int pivotY;
            // Each mode picks a pivot and a slice: hullCount triangles from hullStart and
            // ringCount circles from ringStart. Mode 1 covers hull 12 to 23 and rings 6 to 11,
            // mode 2 hull 0 to 11 and rings 0 to 5, mode 3 hull 24 to 41 and ring 15 to 17, and
            // mode 4 hull 42 to 59 and ring 12 to 14.
            switch (mode) {
            case 1:
                pivotX = 28;
                ringCount = 2;
                hullStart = 12;
                hullCount = 2;
                ringStart = 6;
                pivotY = 12;
                break;

            case 2:
                pivotX = 20;
                ringCount = 2;
                hullStart = 0;
                hullCount = 2;
                ringStart = 0;
                pivotY = 12;
                break;

            case 3:
                pivotX = 22;
                ringCount = 1;
                hullStart = 24;
                hullCount = 3;
                ringStart = 15;
                pivotY = 24;
                break;

            case 4:
                pivotX = 22;
                ringCount = 1;
                hullStart = 42;
                hullCount = 3;
                ringStart = 12;
                pivotY = 24;
                break;

            default:
                pivotX = 0;
                ringCount = 0;
                hullStart = 0;
                hullCount = 0;
                ringStart = 0;
                pivotY = 0;
                break;
            }

            // Points are read from the template, not from the working copy, so angles never
            // accumulate: each call sets the slice to the template turned by exactly this angle.
            // Adding 2048 before the shift rounds to nearest, e.g. (6144 + 2048) >> 12 = 2.
            for (int k = hullStart; k < hullCount * 6 + hullStart; k += 2) {
                int rx = ((hullTemplate[k] - pivotX) * cosValue - (hullTemplate[k + 1] - pivotY) * sinValue + 2048 >> 12) + pivotX;
                int ry = ((hullTemplate[k] - pivotX) * sinValue + (hullTemplate[k + 1] - pivotY) * cosValue + 2048 >> 12) + pivotY;
                this.hullCoords[k] = rx;
                this.hullCoords[k + 1] = ry;
            }

            for (int k = ringStart; k < ringCount * 3 + ringStart; k += 3) {
                int rx = ((ringTemplate[k] - pivotX) * cosValue - (ringTemplate[k + 1] - pivotY) * sinValue + 2048 >> 12) + pivotX;
                int ry = ((ringTemplate[k] - pivotX) * sinValue + (ringTemplate[k + 1] - pivotY) * cosValue + 2048 >> 12) + pivotY;
                this.ringCoords[k] = rx;
                this.ringCoords[k + 1] = ry;
            }
        }
    }

    private void paintAt(Graphics graphics, int x, int y, int angle) {
        // The vector path is for screens at least 240 wide; narrower screens draw a single sprite
        // instead.
        if (GameConfig.screenWidth >= 240) {
            int baseX = this.posX - 18;
            int baseY = this.posY - 48 + 4;
            // The shape origin, 18 left of and 44 above the position, is taken relative to the
            // camera point, turned by the view angle and moved to the canvas centre. Every shape
            // point is then turned by the same angle and added to cx, cy.
            int dx = baseX - x;
            int dy = baseY - y;
            int sinA = TrigMath.sin(angle);
            int cosA = TrigMath.cos(angle);
            int cx = (dx * cosA - dy * sinA + 2048 >> 12) + (GameConfig.canvasWidth >> 1);
            int cy = (dx * sinA + dy * cosA + 2048 >> 12) + (GameConfig.canvasHeight >> 1);
            graphics.setColor(2766666);
            for (int p = 0; p < this.bodyCoords.length; p += 6) {
                GameCanvas.drawShadedQuad(graphics, (this.bodyCoords[p] * cosA - this.bodyCoords[p + 1] * sinA + 2048 >> 12) + cx,
                        (this.bodyCoords[p] * sinA + this.bodyCoords[p + 1] * cosA + 2048 >> 12) + cy,
                        (this.bodyCoords[p + 2] * cosA - this.bodyCoords[p + 3] * sinA + 2048 >> 12) + cx,
                        (this.bodyCoords[p + 2] * sinA + this.bodyCoords[p + 3] * cosA + 2048 >> 12) + cy,
                        (this.bodyCoords[p + 4] * cosA - this.bodyCoords[p + 5] * sinA + 2048 >> 12) + cx,
                        (this.bodyCoords[p + 4] * sinA + this.bodyCoords[p + 5] * cosA + 2048 >> 12) + cy);
            }

            for (int p = 0; p < this.hullCoords.length; p += 6) {
                GameCanvas.drawShadedQuad(graphics, (this.hullCoords[p] * cosA - this.hullCoords[p + 1] * sinA + 2048 >> 12) + cx,
                        (this.hullCoords[p] * sinA + this.hullCoords[p + 1] * cosA + 2048 >> 12) + cy,
                        (this.hullCoords[p + 2] * cosA - this.hullCoords[p + 3] * sinA + 2048 >> 12) + cx,
                        (this.hullCoords[p + 2] * sinA + this.hullCoords[p + 3] * cosA + 2048 >> 12) + cy,
                        (this.hullCoords[p + 4] * cosA - this.hullCoords[p + 5] * sinA + 2048 >> 12) + cx,
                        (this.hullCoords[p + 4] * sinA + this.hullCoords[p + 5] * cosA + 2048 >> 12) + cy);
            }

            // Entries 0 and 3 are circles in the shape colour. From 6 on the colour is white, and
            // entries 6, 9 and 12 are 2x2 squares offset by half their size value.
            for (int p = 0; p < this.spokeCoords.length; p += 3) {
                if (p >= 6) {
                    graphics.setColor(16777215);
                }
                int sx = (this.spokeCoords[p] * cosA - this.spokeCoords[p + 1] * sinA + 2048 >> 12) + cx;
                int sy = (this.spokeCoords[p] * sinA + this.spokeCoords[p + 1] * cosA + 2048 >> 12) + cy;
                if (p == 6 || p == 9 || p == 12) {
                    graphics.fillRect(sx - (this.spokeCoords[p + 2] >> 1), sy - (this.spokeCoords[p + 2] >> 1), 2, 2);
                } else {
                    graphics.fillArc(sx - (this.spokeCoords[p + 2] >> 1), sy - (this.spokeCoords[p + 2] >> 1), this.spokeCoords[p + 2], this.spokeCoords[p + 2], 0, 360);
                }
            }

            graphics.setColor(2766666);
            for (int p = 0; p < this.ringCoords.length; p += 3) {
                int rx = (this.ringCoords[p] * cosA - this.ringCoords[p + 1] * sinA + 2048 >> 12) + cx;
                int ry = (this.ringCoords[p] * sinA + this.ringCoords[p + 1] * cosA + 2048 >> 12) + cy;
                graphics.fillArc(rx - (this.ringCoords[p + 2] >> 1), ry - (this.ringCoords[p + 2] >> 1), this.ringCoords[p + 2], this.ringCoords[p + 2], 0, 360);
            }

        } else {
            int px = this.posX;
            int py = this.posY - 4;
            int dx = px - x;
            int dy = py - y;
            int sinA = TrigMath.sin(angle);
            int cosA = TrigMath.cos(angle);
            int sx = (dx * cosA - dy * sinA + 2048 >> 12) + (GameConfig.canvasWidth >> 1);
            int sy = (dx * sinA + dy * cosA + 2048 >> 12) + (GameConfig.canvasHeight >> 1);
            // The sprite index falls as the angle grows, e.g. angle 4 gives loadingSprites[8], so
            // the angle must keep 10 - angle / 2 inside the array.
            GameCanvas.loadingSprites[10 - angle / 2].draw(graphics, sx, sy, 0);
        }
    }

    @Override
    public void release() {
        // Afterwards getPoints returns null and the vector path of paintAt cannot run, so the
        // object must not be painted or hit-tested again.
        this.bodyCoords = null;
        this.spokeCoords = null;
        this.hullCoords = null;
        this.ringCoords = null;
        this.angles = null;
    }

    @Override
    public void collide(int delta) {
        this.time += delta;
        if (this.state == 0) {
            // The swing is the fixed-point sine of time / 8, scaled by 30 and shifted back by 12
            // bits; only the mode 2 parts turn, by its negative.
            this.angleLeft = TrigMath.sinFixed(this.time >> 3) * 30 >> 12;
            this.anchorX = this.posX;
            this.anchorY = this.posY;
            rotateShape(-this.angleLeft, 2);
        } else if (this.state == 1) {
            this.phaseTime += delta;
            if (this.phaseTime < 1000) {
                // Moves 5 units per full 16 ms of delta, e.g. delta 40 gives 2 * 5 = 10; a delta
                // under 16 moves nothing.
                this.posX += (delta >> 4) * 5;
                // Height follows a parabola in slope, which is travel / 8. A travel of 16 gives
                // slope 2 and 2 * (2 - 5) = -6, so posY sits 6 below anchorY in value. It returns
                // to anchorY at slope 5 and then grows, e.g. slope 10 gives +50.
                int slope = this.posX - this.anchorX >> 3;
                this.posY = slope * (slope - 5) + this.anchorY;
                // The flap swings around 10 by the sine of phaseTime / 20 scaled by 10; each pair
                // of modes turns by opposite signs, so the parts mirror each other.
                this.angleLeft = (TrigMath.sinFixed(this.phaseTime / 20) * 10 >> 12) + 10;
                this.angleRight = (TrigMath.sinFixed(this.phaseTime / 20) * 10 >> 12) + 10;
                rotateShape(this.angleLeft, 2);
                rotateShape(-this.angleLeft, 1);
                rotateShape(this.angleRight, 4);
                rotateShape(-this.angleRight, 3);
            } else {
                // From state 2 on collide changes nothing, and SceneLayers counts the pendulum and
                // clears its slot.
                this.state = 2;
            }
        }
    }

    @Override
    public void draw(Graphics graphics, int x, int y, int angle) {
        if (this.state == 0) {
            paintAt(graphics, x, y, angle);
        }
    }

    @Override
    public void tick(int newState) {
        this.state = newState;
        if (this.state == 1) {
            this.anchorX = this.posX;
            this.anchorY = this.posY;
        }
    }

    @Override
    public void drawShadow(Graphics graphics, int x, int y, int angle) {
        if (this.state == 1) {
            paintAt(graphics, x, y, angle);
        }
    }

    @Override
    public int[] getPoints() {
        return this.angles;
    }

    @Override
    public int getState() {
        return this.state;
    }


    static {
        int[] steps = {0, 1, 2, 3, 2, 3, 2, 1, 0};
        hullTemplate = new int[] {
            2, 10, 2, 14, 20, 12, 2, 14, 22, 14, 22, 10, 46, 10, 46, 14, 28, 12, 26, 10, 46, 14, 26, 14, 32,
            40, 26, 40, 24, 24, 32, 36, 28, 38, 28, 33, 33, 22, 30, 37, 22, 22, 16, 40, 22, 40, 24, 24, 16, 36, 20,
            38, 20, 33, 15, 22, 18, 37, 26, 22
        };
        bodyTemplate = new int[] {
            15, 22, 17, 6, 24, 14, 33, 22, 31, 6, 24, 14, 22, 1, 22, -14, 25, 1, 25, 1, 26, -14, 26, 1, 22, 1, 
            24, 1, 19, -11, 24, 1, 26, 1, 29, -11
        };
        ringTemplate = new int[] {
            2, 12, 4, 5, 10, 2, 43, 10, 2, 46, 12, 4, 16, 38, 4, 32, 38, 4
        };
        spokeTemplate = new int[] {
            24, 7, 14, 24, 21, 18, 22, 6, 2, 26, 6, 2, 24, 10, 2
        };
    }
}
