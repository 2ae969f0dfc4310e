/*
 * Draws a fan-shaped heading marker on the map. Eleven points lie on an arc of radius 115 that
 * spans 43 angle steps. Each is stored relative to a pivot at radius 100, and ten triangles fill
 * the fan from the object's screen position. The constructor builds offsets turned by the camera
 * angle at creation time, and buildSegments turns them into segment records with boxes that
 * getPoints exposes. Each draw call recomputes the offsets for the heading it is given, in
 * rotatedOffsets, and places the world position relative to the camera, turned by that heading.
 */
import app.ui.Graphics;

public final class HeadingArrow {
    private int xFixed;
    private int yFixed;
    private int color;
    private int[] baseOffsets;
    private int[] rotatedOffsets;
    private short[] polyData;

    public HeadingArrow(int x, int y, int color) {
        // Position is kept in 12-bit fixed point: x = 10 becomes 40960, and (40960 + 2048) >> 12
        // rounds it back to 10.
        this.xFixed = x << 12;
        this.yFixed = y << 12;
        this.color = color;
        this.baseOffsets = new int[22];
        this.rotatedOffsets = new int[22];
        int sin = TrigMath.sinFixed(192);
        int cos = TrigMath.cosFixed(192);
        // Pivot at angle 192, three quarters of the 256-step circle, and radius 100; every arc
        // point is stored minus this pivot. The sin * 0 terms add nothing.
        int pivotX = (cos * 100 - sin * 0) >> 12;
        int pivotY = (sin * 100 + cos * 0) >> 12;

        for(int i = 0; i < 11; ++i) {
            // Integer division spaces the angles unevenly: i = 0 gives 170, i = 5 gives 191, i =
            // 10 gives 213.
            int angle = 170 + ((43 * i) / 10);
            // GameCanvas.cameraAngle is read once here, so polyData keeps the camera angle from
            // construction time.
            sin = TrigMath.sinFixed(angle + GameCanvas.cameraAngle);
            cos = TrigMath.cosFixed(angle + GameCanvas.cameraAngle);
            // Adding 2048 before >> 12 rounds to the nearest integer, because + binds tighter than
            // >>.
            this.baseOffsets[i << 1] = ((cos * 115 - sin * 0) + 2048 >> 12) - pivotX;
            this.baseOffsets[(i << 1) + 1] = ((sin * 115 + cos * 0) + 2048 >> 12) - pivotY;
        }

        this.polyData = new short[104];
        this.buildSegments();
    }

    // polyData: [0] -1 (no shape), [1..4] overall minX/maxX/minY/maxY, then 9 shorts per segment.
    private void buildSegments() {
        int baseX = this.xFixed + 2048 >> 12;
        int baseY = this.yFixed + 2048 >> 12;
        int offset = 5;

        // Stops at i = 18, so ten segments join consecutive arc points and the eleventh record
        // keeps its zeros; the overall box below is taken over the ten.
        for (int i = 0; i < this.baseOffsets.length - 3; i += 2) {
            int x1 = this.baseOffsets[i] + baseX;
            int y1 = this.baseOffsets[i + 1] + baseY;
            int x2 = this.baseOffsets[i + 2] + baseX;
            int y2 = this.baseOffsets[i + 3] + baseY;
            this.polyData[0] = -1;
            this.polyData[offset] = (short) x1;
            this.polyData[offset + 1] = (short) y1;
            this.polyData[offset + 2] = (short) x2;
            this.polyData[offset + 3] = (short) y2;
            this.polyData[offset + 8] = 5;
            // The box is written only when approxDistance of the segment's normal is above zero. A
            // zero-length segment keeps the zeros from allocation.
            if (TrigMath.approxDistance(y2 - y1, -(x2 - x1)) > 0) {
                if (x2 < x1) {
                    this.polyData[offset + 4] = (short) x2;
                    this.polyData[offset + 5] = (short) x1;
                } else {
                    this.polyData[offset + 5] = (short) x2;
                    this.polyData[offset + 4] = (short) x1;
                }

                if (y2 < y1) {
                    this.polyData[offset + 6] = (short) y2;
                    this.polyData[offset + 7] = (short) y1;
                } else {
                    this.polyData[offset + 7] = (short) y2;
                    this.polyData[offset + 6] = (short) y1;
                }
            }

            offset = offset + 9;
        }

        // After ten records offset is 95, so count is (95 - 5) / 9 = 10.
        int count = (offset - 5) / 9;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int index = 5;

        int maxX = Integer.MIN_VALUE;
        while (count-- > 0) {
            minX = Math.min(minX, this.polyData[index + 4]);
            maxX = Math.max(maxX, this.polyData[index + 5]);
            minY = Math.min(minY, this.polyData[index + 6]);
            maxY = Math.max(maxY, this.polyData[index + 7]);
            index += 9;
        }

        this.polyData[1] = (short) minX;
        this.polyData[2] = (short) maxX;
        this.polyData[3] = (short) minY;
        this.polyData[4] = (short) maxY;
        this.polyData[0] = -1;
    }

    public final void release() {
        // After this, draw and buildSegments would throw NullPointerException, and getPoints
        // returns null.
        this.baseOffsets = null;
        this.rotatedOffsets = null;
        this.polyData = null;
    }

    public final void draw(Graphics canvas, int cameraX, int cameraY, int heading) {
        int sin = TrigMath.sin(heading + 192);
        int cos = TrigMath.cos(heading + 192);
        int pivotX = (cos * 100 - sin * 0) >> 12;
        int pivotY = (sin * 100 + cos * 0) >> 12;

        for (int i = 0; i < 11; ++i) {
            sin = TrigMath.sin(170 + ((43 * i) / 10) + heading);
            cos = TrigMath.cos(170 + ((43 * i) / 10) + heading);
            // Unlike the constructor, there is no + 2048 here, so >> 12 truncates toward negative
            // infinity.
            this.rotatedOffsets[i << 1] = ((cos * 115 - sin * 0) >> 12) - pivotX;
            this.rotatedOffsets[(i << 1) + 1] = ((sin * 115 + cos * 0) >> 12) - pivotY;
        }

        canvas.setColor(this.color);
        int relX = ((this.xFixed + 2048) >> 12) - cameraX;
        int relY = ((this.yFixed + 2048) >> 12) - cameraY;
        sin = TrigMath.sin(heading);
        cos = TrigMath.cos(heading);
        // The camera-relative position is turned by heading and moved to the middle of the canvas.
        int centreX = ((relX * cos - relY * sin) >> 12) + GameConfig.canvasWidth / 2;
        int centreY = GameConfig.canvasHeight / 2 + ((relX * sin + relY * cos) >> 12);

        // Ten triangles fan out from the centre to consecutive arc points. At i = 9 the loop reads
        // indices 18 to 21, the last pair.
        for (int i = 0; i < 10; ++i) {
            GameCanvas.drawShadedQuad(canvas, centreX, centreY, centreX + this.rotatedOffsets[i << 1], centreY + this.rotatedOffsets[(i << 1) + 1], centreX + this.rotatedOffsets[(i << 1) + 2], centreY + this.rotatedOffsets[(i << 1) + 3]);
        }

    }

    public final short[] getPoints() {
        // Returns the live array that buildSegments filled, not a copy.
        return this.polyData;
    }
}
