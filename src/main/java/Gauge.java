/*
 * Builds, in world coordinates, a pole topped by a flattened ellipse of triangles and a fan of
 * spokes, tilted by one of three fixed angles, plus a two-segment collision record along the top
 * edge. The constructor only picks the tilt. build fills every array that draw and getBounds read,
 * so it must run before either of them. draw maps each stored triangle to the screen by
 * subtracting the camera point, rotating by the view angle and adding the screen centre. clear
 * drops all the arrays, so build is needed again before the next draw.
 */
import app.ui.Graphics;

// Pole with an elliptical top made of triangles and spokes; also builds a rotated collision outline.
public final class Gauge {
    private static final int screenCenterX;
    private static final int screenCenterY;
    /**
     * Triangles of six ints (three x,y pairs) in 55 rows: rows 0 to 37 hold the ellipse strip and
     * rows 38 to 44 the spokes, all rotated about (cx, cy) by build.
     */
    private int[][] arcs;
    /**
     * Two pole triangles stored back to back; draw copies each six-int half into scratch.
     */
    private int[] anchor;
    private int[] scratch;
    /**
     * Collision record from build: slot 0 is -1, slots 1 to 4 hold the overall min x, max x, min y
     * and max y, then come two 9-short segment records starting at slots 5 and 14.
     */
    private short[] bbox;
    /**
     * Half width and half height of the box around (cx, cy); the ellipse centre sits halfH above
     * cy.
     */
    private int halfW = 40;
    private int halfH = 50;
    private int cx;
    private int cy;
    private int angle;
    private int rotSin;
    private int rotCos;

    static {
        screenCenterX = GameConfig.canvasWidth >> 1;
        screenCenterY = GameConfig.canvasHeight >> 1;
    }

    public Gauge(int x, int y, int a) {
        cx = x;
        cy = y;
        // Tilt is quantized: a above 13 gives -32, a below -13 gives 32, and anything between
        // gives no tilt, so a = 20 tilts by -32.
        if (a > 13) {
            angle = -32;
        } else if (a < -13) {
            angle = 32;
        } else {
            angle = 0;
        }
        rotSin = TrigMath.sin(angle);
        rotCos = TrigMath.cos(angle);
    }

    public final void clear() {
        arcs = null;
        anchor = null;
        scratch = null;
        bbox = null;
    }

    /**
     * Needs build to have run. Rotation by a uses 12-bit fixed sin and cos, so each product is
     * shifted right by 12 before the screen centre is added.
     */
    public final void draw(Graphics g, int x, int y, int a) {
        int dx = TrigMath.sin(a);
        int dy = TrigMath.cos(a);
        g.setColor(0x1E3016);
        int j;
        int k;
        // Two passes, one per half of anchor, draw the pole first so the top is painted over it.
        for (j = 0; j < 2; ++j) {
            for (k = 0; k < scratch.length; ++k) {
                scratch[k] = this.anchor[scratch.length * j + k];
            }
            for (k = 0; k < scratch.length; k += 2) {
                scratch[k] -= x;
                scratch[k + 1] -= y;
                int rx = (scratch[k] * dy - scratch[k + 1] * dx >> 12) + screenCenterX;
                int ry = (scratch[k] * dx + scratch[k + 1] * dy >> 12) + screenCenterY;
                scratch[k] = rx;
                scratch[k + 1] = ry;
            }
            GameCanvas.drawShadedQuad(g, scratch[0], scratch[1], scratch[2],
                scratch[3], scratch[4], scratch[5]);
        }
        g.setColor(0xB57EB8);
        // Rows below arcs.length - 17, that is rows 0 to 37, hold the 38 ellipse triangles.
        for (j = 0; j < arcs.length - 17; ++j) {
            for (k = 0; k < scratch.length; ++k) {
                scratch[k] = arcs[j][k];
            }
            for (k = 0; k < scratch.length; k += 2) {
                scratch[k] -= x;
                scratch[k + 1] -= y;
                int rx = (scratch[k] * dy - scratch[k + 1] * dx >> 12) + screenCenterX;
                int ry = (scratch[k] * dx + scratch[k + 1] * dy >> 12) + screenCenterY;
                scratch[k] = rx;
                scratch[k + 1] = ry;
            }
            GameCanvas.drawShadedQuad(g, scratch[0], scratch[1], scratch[2],
                scratch[3], scratch[4], scratch[5]);
        }
        g.setColor(0x7A277F);
        // Rows 38 up to arcs.length - 2 are drawn in the darker colour; the seven spokes from
        // build sit at rows 38 to 44.
        for (j = arcs.length - 17; j < arcs.length - 2; ++j) {
            for (k = 0; k < scratch.length; ++k) {
                scratch[k] = arcs[j][k];
            }
            for (k = 0; k < scratch.length; k += 2) {
                scratch[k] -= x;
                scratch[k + 1] -= y;
                int rx = (scratch[k] * dy - scratch[k + 1] * dx >> 12) + screenCenterX;
                int ry = (scratch[k] * dx + scratch[k + 1] * dy >> 12) + screenCenterY;
                scratch[k] = rx;
                scratch[k + 1] = ry;
            }
            GameCanvas.drawShadedQuad(g, scratch[0], scratch[1], scratch[2],
                scratch[3], scratch[4], scratch[5]);
        }
    }

    public final short[] getBounds() {
        return bbox;
    }

    public final void build() {
        int minX = cx - halfW;
        int minY = cy - halfH;
        // With minX = cx - halfW this is cx, so rx equals halfW and ry is a third of it: 40 and 13
        // with the default sizes.
        int centerX = (cx + halfW + minX) >> 1;
        int rx = centerX - minX;
        int ry = rx / 3;
        int prevOuterY = 0;
        int prevOuterX = 0;
        arcs = new int[55][6];
        int k = 0;
        int a2 = 0;
        // Nineteen steps of 20 from 0 to 360 each add two triangles, giving 38 rows. Each pair
        // fills the slice between the previous and current ellipse points and the horizontal line
        // through the centre; the first step starts from a zero previous offset.
        while (a2 <= 360) {
            int outerX = TrigMath.sinFixed(a2) * rx >> 12;
            int outerY = TrigMath.cosFixed(a2) * ry >> 12;
            arcs[k][0] = centerX + outerX;
            arcs[k][1] = minY + outerY;
            arcs[k][2] = centerX + prevOuterX;
            arcs[k][3] = minY + prevOuterY;
            arcs[k][4] = centerX + prevOuterX;
            arcs[k][5] = minY;
            // Points for angles up to 180 are moved down one pixel.
            if (a2 <= 180) {
                ++arcs[k][1];
                ++arcs[k][3];
                ++arcs[k][5];
            }
            ++k;
            arcs[k][0] = centerX + outerX;
            arcs[k][1] = minY + outerY;
            arcs[k][2] = centerX + prevOuterX;
            arcs[k][3] = minY;
            arcs[k][4] = centerX + outerX;
            arcs[k][5] = minY;
            if (a2 <= 180) {
                ++arcs[k][1];
                ++arcs[k][3];
                ++arcs[k][5];
            }
            ++k;
            prevOuterY = outerY;
            prevOuterX = outerX;
            a2 += 20;
        }
        // Spokes reach half again as far: 60 by 19 with the defaults.
        rx = 3 * rx >> 1;
        ry = 3 * ry >> 1;
        // i runs 9, 28, ..., 237, and the modulus test keeps every other value (9, 47, 85, 123,
        // 161, 199, 237). That gives seven spokes, each a triangle from the centre to the points
        // at i and i - 19.
        for (int i = 9; i < 256; i += 19) {
            int x2 = TrigMath.sinFixed(i) * rx >> 12;
            int y2 = TrigMath.cosFixed(i) * ry >> 12;
            if (i % 38 == 9) {
                arcs[k][0] = centerX;
                arcs[k][1] = minY;
                arcs[k][2] = centerX + x2;
                arcs[k][3] = minY + y2;
                arcs[k][4] = centerX + (TrigMath.sinFixed(i - 19) * rx >> 12);
                arcs[k][5] = minY + (TrigMath.cosFixed(i - 19) * ry >> 12);
                ++k;
            }
        }
        // Pole: a thin quad 110 pixels long going down from the ellipse centre, split into two
        // triangles.
        anchor = new int[] {
            centerX + 2, minY, centerX - 2, minY, centerX + 6, minY + 110,
            centerX - 2, minY, centerX + 2, minY + 110, centerX + 6, minY + 110
        };
        scratch = new int[6];
        int cs = TrigMath.sinFixed(angle);
        int cc = TrigMath.cosFixed(angle);
        // Rotates the pole and the top about (cx, cy) with 12-bit fixed sin and cos; the bounds
        // below use the same formula.
        for (int i = 0; i < anchor.length; i += 2) {
            int rx2 = ((anchor[i] - cx) * cc - (anchor[i + 1] - cy) * cs >> 12) + cx;
            int ry2 = ((anchor[i] - cx) * cs + (anchor[i + 1] - cy) * cc >> 12) + cy;
            anchor[i] = rx2;
            anchor[i + 1] = ry2;
        }
        for (int i = 0; i < arcs.length; ++i) {
            for (int j = 0; j < arcs[0].length; j += 2) {
                int rx2 = ((arcs[i][j] - cx) * cc - (arcs[i][j + 1] - cy) * cs >> 12) + cx;
                int ry2 = ((arcs[i][j] - cx) * cs + (arcs[i][j + 1] - cy) * cc >> 12) + cy;
                arcs[i][j] = rx2;
                arcs[i][j + 1] = ry2;
            }
        }
        rotSin = TrigMath.sinFixed(angle);
        rotCos = TrigMath.cosFixed(angle);
        // Each segment record holds its endpoints at offsets 0 to 3, its own min x, max x, min y
        // and max y at 4 to 7, and a 1 at offset 8. Unrotated, with cx = 100 and cy = 200, the
        // first segment runs from (60, 150) to (140, 150).
        bbox = new short[23];
        int bx1 = cx - halfW;
        int by1 = cy - halfH;
        int bx2 = cx + halfW;
        int by2 = cy - halfH;
        int bx3 = ((bx1 - cx) * rotCos - (by1 - cy) * rotSin >> 12) + cx;
        int by3 = ((bx1 - cx) * rotSin + (by1 - cy) * rotCos >> 12) + cy;
        int bx4 = ((bx2 - cx) * rotCos - (by2 - cy) * rotSin >> 12) + cx;
        int by4 = ((bx2 - cx) * rotSin + (by2 - cy) * rotCos >> 12) + cy;
        bbox[0] = -1;
        bbox[5] = (short)bx3;
        bbox[6] = (short)by3;
        bbox[7] = (short)bx4;
        bbox[8] = (short)by4;
        bbox[13] = 1;
        // Per-segment bounds are written only when the segment has nonzero length; otherwise those
        // slots stay 0.
        if (TrigMath.approxDistance(by4 - by3, -(bx4 - bx3)) > 0) {
            if (bx4 < bx3) {
                bbox[9] = (short)bx4;
                bbox[10] = (short)bx3;
            } else {
                bbox[10] = (short)bx4;
                bbox[9] = (short)bx3;
            }
            if (by4 < by3) {
                bbox[11] = (short)by4;
                bbox[12] = (short)by3;
            } else {
                bbox[12] = (short)by4;
                bbox[11] = (short)by3;
            }
        }
        // The second segment lies two pixels lower and runs the opposite way, right to left.
        bx1 = cx + halfW;
        by1 = cy - halfH + 2;
        bx2 = cx - halfW;
        by2 = cy - halfH + 2;
        bx3 = ((bx1 - cx) * rotCos - (by1 - cy) * rotSin >> 12) + cx;
        by3 = ((bx1 - cx) * rotSin + (by1 - cy) * rotCos >> 12) + cy;
        bx4 = ((bx2 - cx) * rotCos - (by2 - cy) * rotSin >> 12) + cx;
        by4 = ((bx2 - cx) * rotSin + (by2 - cy) * rotCos >> 12) + cy;
        bbox[14] = (short)bx3;
        bbox[15] = (short)by3;
        bbox[16] = (short)bx4;
        bbox[17] = (short)by4;
        bbox[22] = 1;
        if (TrigMath.approxDistance(by4 - by3, -(bx4 - bx3)) > 0) {
            if (bx4 < bx3) {
                bbox[18] = (short)bx4;
                bbox[19] = (short)bx3;
            } else {
                bbox[19] = (short)bx4;
                bbox[18] = (short)bx3;
            }
            if (by4 < by3) {
                bbox[20] = (short)by4;
                bbox[21] = (short)by3;
            } else {
                bbox[21] = (short)by4;
                bbox[20] = (short)by3;
            }
        }
        // Two segment records fit after the five header slots: (23 - 5) / 9 = 2. The loop merges
        // their offsets 4 to 7 into the overall bounds, which in the unrotated example gives x 60
        // to 140 and y 150 to 152.
        int count = (bbox.length - 5) / 9;
        int aabbMaxY = Integer.MIN_VALUE;
        int aabbMinX = Integer.MAX_VALUE;
        int i = 5;
        int aabbMaxX = Integer.MIN_VALUE;
        int aabbMinY;
        for (aabbMinY = Integer.MAX_VALUE; count-- > 0; i += 9) {
            aabbMinX = Math.min(aabbMinX, bbox[i + 4]);
            aabbMaxX = Math.max(aabbMaxX, bbox[i + 5]);
            aabbMinY = Math.min(aabbMinY, bbox[i + 6]);
            aabbMaxY = Math.max(aabbMaxY, bbox[i + 7]);
        }
        bbox[1] = (short)aabbMinX;
        bbox[2] = (short)aabbMaxX;
        bbox[3] = (short)aabbMinY;
        bbox[4] = (short)aabbMaxY;
    }
}
