/*
 * Animates and draws a six-pointed shape around a fixed world point. Six equilateral triangles of
 * side radius form a hexagon, and six outer spike triangles have tips that move with two pulsing
 * offsets. collide advances a time counter and recomputes those offsets from TrigMath.sin. draw
 * rebuilds all 36 vertices in screen space and turns them by the view angle, while drawModel
 * rebuilds the same layout in world space for a Projector to transform. Both draw paths overwrite
 * the whole shared points buffer before reading it, and release must come last because the other
 * methods read the arrays it clears.
 */
import app.ui.Graphics;
import java.lang.reflect.Array;

public final class HaloEffect implements Drawable {
    private int radius;
    private int[] scales;
    /**
     * Current spike lengths: index 0 drives the spikes toward (+x,+y), (-x,+y) and (+x,-y), and
     * index 1 drives those toward (-x,-y), +y and -y. Both stay 0 until the first collide call, so
     * until then each spike triangle lies on top of a hexagon sector.
     */
    private int[] offsets;
    /**
     * Running sum of every delta passed to collide; it sets the sine phases and is never reset.
     */
    private int elapsed;
    /**
     * Scratch buffer of 36 vertices, read as 12 triangles of three consecutive entries.
     */
    private int[][] points;
    private int[] bounds;
    private int originX;
    private int originY;

    public HaloEffect(int x, int y) {
        this.radius = 8;
        this.offsets = new int[2];
        // With radius 8, integer division gives 280 / 100 = 2 and 200 / 100 = 2, so both offsets
        // swing by the same amount.
        this.scales = new int[]{this.radius * 35 / 100, this.radius * 25 / 100};
        this.bounds = new int[3];
        this.originX = x;
        this.originY = y;
        this.bounds[0] = this.originX;
        this.bounds[1] = this.originY;
        this.bounds[2] = this.radius;
        int[] dims = new int[2];
        dims[0] = 36;
        dims[1] = 2;
        this.points = (int[][]) Array.newInstance(Integer.TYPE, dims);
    }

    // Divides by sqrt(3) in 12-bit fixed point (7094 / 4096 ~ sqrt(3)).
    private static int computeOffset(int value) {
        // For 18: 18 * 7094 = 127692, divided by 3 gives 42564, and >> 12 gives 10, so a spike
        // reaching 18 along x rises 10 along y, which is a 30 degree slope.
        return value * 7094 / 3 >> 12;
    }

    @Override
    public final int[] getPoints() {
        // Returns the field itself, which becomes null after release.
        return this.bounds;
    }

    @Override
    public final int getState() {
        return 0;
    }

    @Override
    public final void release() {
        // After this, collide, draw and drawModel read offsets and would throw
        // NullPointerException, so release ends the object's use; points is left in place.
        this.offsets = null;
        this.scales = null;
        this.bounds = null;
    }

    @Override
    public final void collide(int delta) {
        this.elapsed += delta;
        // Each pass writes both entries from elapsed alone, so the values depend only on the
        // current elapsed.
        for (int i = 0; i < this.offsets.length; ++i) {
            int wave = TrigMath.sin(this.elapsed / 3) >> 8;
            int[] offs = this.offsets;
            // The rest length is radius / 4 + 16 = 18, and the shifted sine term times scales[0] /
            // 10 swings around it. For example, a shifted wave of 16 adds 16 * 2 / 10 = 3, giving
            // 21, and -16 gives 15.
            int base = (this.radius >> 2) + 16;
            offs[0] = wave * this.scales[0] / 10 + base;
            // Dividing elapsed by 5 rather than 3 makes this offset's phase change more slowly, so
            // the two spike groups pulse out of step.
            int wave2 = TrigMath.sin(this.elapsed / 5) >> 8;
            int[] offs2 = this.offsets;
            int base2 = (this.radius >> 2) + 16;
            offs2[1] = wave2 * this.scales[1] / 10 + base2;
        }
    }

    @Override
    public final void tick(int state) {
    }

    @Override
    public final void draw(Graphics graphics, int cameraX, int cameraY, int angle) {
        // The camera-relative position is turned by angle using TrigMath values and a >> 12 shift,
        // then moved to the canvas centre, giving the shape's screen centre (sx, sy).
        int drawX = this.originX - cameraX;
        int drawY = this.originY - cameraY;
        int sinV = TrigMath.sin(angle);
        int cosV = TrigMath.cos(angle);
        int sx = (drawX * cosV - drawY * sinV >> 12) + (GameConfig.canvasWidth >> 1);
        int sy = (drawX * sinV + drawY * cosV >> 12) + (GameConfig.canvasHeight >> 1);
        // r = 8 gives step = 8 * 7094 / 2 >> 12 = 6 and r >> 1 = 4, so the slanted hexagon
        // vertices sit at (±4, ±6) from the centre and the side ones at (±8, 0).
        int r = this.radius;
        // Height of an equilateral triangle with side r.
        int step = r * 7094 / 2 >> 12;
        int offX = this.offsets[0];
        int offY = this.offsets[1];
        // Triangles alternate between a hexagon sector (the centre plus two adjacent vertices) and
        // the spike whose tip lies past that sector's outer edge; entries 24 to 35 do the same for
        // the sectors and spikes on the y axis.
        this.points[0][0] = sx;
        this.points[0][1] = sy;
        this.points[1][0] = sx + r;
        this.points[1][1] = sy;
        this.points[2][0] = (r >> 1) + sx;
        this.points[2][1] = sy + step;
        // The tip lies on the 30 degree line through the centre at horizontal distance offX, and
        // computeOffset supplies its vertical part.
        this.points[3][0] = sx + offX;
        this.points[3][1] = computeOffset(offX) + sy;
        this.points[4][0] = sx + r;
        this.points[4][1] = sy;
        this.points[5][0] = (r >> 1) + sx;
        this.points[5][1] = sy + step;
        this.points[6][0] = sx;
        this.points[6][1] = sy;
        this.points[7][0] = sx - r;
        this.points[7][1] = sy;
        this.points[8][0] = sx - (r >> 1);
        this.points[8][1] = sy + step;
        this.points[9][0] = sx - offX;
        this.points[9][1] = computeOffset(offX) + sy;
        this.points[10][0] = sx - r;
        this.points[10][1] = sy;
        this.points[11][0] = sx - (r >> 1);
        this.points[11][1] = sy + step;
        this.points[12][0] = sx;
        this.points[12][1] = sy;
        this.points[13][0] = sx + r;
        this.points[13][1] = sy;
        this.points[14][0] = (r >> 1) + sx;
        this.points[14][1] = sy - step;
        this.points[15][0] = sx + offX;
        this.points[15][1] = sy - computeOffset(offX);
        this.points[16][0] = sx + r;
        this.points[16][1] = sy;
        this.points[17][0] = (r >> 1) + sx;
        this.points[17][1] = sy - step;
        this.points[18][0] = sx;
        this.points[18][1] = sy;
        this.points[19][0] = sx - r;
        this.points[19][1] = sy;
        this.points[20][0] = sx - (r >> 1);
        this.points[20][1] = sy - step;
        this.points[21][0] = sx - offY;
        this.points[21][1] = sy - computeOffset(offY);
        this.points[22][0] = sx - r;
        this.points[22][1] = sy;
        this.points[23][0] = sx - (r >> 1);
        this.points[23][1] = sy - step;
        this.points[24][0] = sx;
        this.points[24][1] = sy;
        this.points[25][0] = (r >> 1) + sx;
        this.points[25][1] = sy + step;
        this.points[26][0] = sx - (r >> 1);
        this.points[26][1] = sy + step;
        this.points[27][0] = sx;
        this.points[27][1] = sy + offY;
        this.points[28][0] = (r >> 1) + sx;
        this.points[28][1] = sy + step;
        this.points[29][0] = sx - (r >> 1);
        this.points[29][1] = sy + step;
        this.points[30][0] = sx;
        this.points[30][1] = sy;
        this.points[31][0] = sx - (r >> 1);
        this.points[31][1] = sy - step;
        this.points[32][0] = (r >> 1) + sx;
        this.points[32][1] = sy - step;
        this.points[33][0] = sx;
        this.points[33][1] = sy - offY;
        this.points[34][0] = sx - (r >> 1);
        this.points[34][1] = sy - step;
        this.points[35][0] = (r >> 1) + sx;
        this.points[35][1] = sy - step;
        // Turns every vertex about (sx, sy) by the same angle used for the position, so the shape
        // rotates with the view as well as moving with it.
        for (int k = 0; k < this.points.length; ++k) {
            int mx = ((this.points[k][0] - sx) * cosV - (this.points[k][1] - sy) * sinV >> 12) + sx;
            int my = ((this.points[k][0] - sx) * sinV + (this.points[k][1] - sy) * cosV >> 12) + sy;
            this.points[k][0] = mx;
            this.points[k][1] = my;
        }
        graphics.setColor(0);
        // Steps by three, making one call per triangle; the buffer length must stay a multiple of
        // 3 or the k + 2 read would run past the end.
        for (int k = 0; k < this.points.length; k += 3) {
            GameCanvas.drawShadedQuad(graphics, this.points[k][0], this.points[k][1], this.points[k + 1][0], this.points[k + 1][1], this.points[k + 2][0], this.points[k + 2][1]);
        }
    }

    @Override
    public final void drawShadow(Graphics graphics, int cameraX, int cameraY, int angle) {
    }

    public final void drawModel(Projector projector) {
        // Uses the same vertex layout as draw, but in world coordinates and unrotated, because
        // projector.drawTriangle applies the origin shift, rotation and centring itself. The
        // projector's target, origin and angle must already be set.
        int ox = this.originX;
        int oy = this.originY;
        int r = this.radius;
        int step = r * 7094 / 2 >> 12;
        int offX = this.offsets[0];
        int offY = this.offsets[1];
        this.points[0][0] = ox;
        this.points[0][1] = oy;
        this.points[1][0] = ox + r;
        this.points[1][1] = oy;
        this.points[2][0] = (r >> 1) + ox;
        this.points[2][1] = oy + step;
        this.points[3][0] = ox + offX;
        this.points[3][1] = computeOffset(offX) + oy;
        this.points[4][0] = ox + r;
        this.points[4][1] = oy;
        this.points[5][0] = (r >> 1) + ox;
        this.points[5][1] = oy + step;
        this.points[6][0] = ox;
        this.points[6][1] = oy;
        this.points[7][0] = ox - r;
        this.points[7][1] = oy;
        this.points[8][0] = ox - (r >> 1);
        this.points[8][1] = oy + step;
        this.points[9][0] = ox - offX;
        this.points[9][1] = computeOffset(offX) + oy;
        this.points[10][0] = ox - r;
        this.points[10][1] = oy;
        this.points[11][0] = ox - (r >> 1);
        this.points[11][1] = oy + step;
        this.points[12][0] = ox;
        this.points[12][1] = oy;
        this.points[13][0] = ox + r;
        this.points[13][1] = oy;
        this.points[14][0] = (r >> 1) + ox;
        this.points[14][1] = oy - step;
        this.points[15][0] = ox + offX;
        this.points[15][1] = oy - computeOffset(offX);
        this.points[16][0] = ox + r;
        this.points[16][1] = oy;
        this.points[17][0] = (r >> 1) + ox;
        this.points[17][1] = oy - step;
        this.points[18][0] = ox;
        this.points[18][1] = oy;
        this.points[19][0] = ox - r;
        this.points[19][1] = oy;
        this.points[20][0] = ox - (r >> 1);
        this.points[20][1] = oy - step;
        this.points[21][0] = ox - offY;
        this.points[21][1] = oy - computeOffset(offY);
        this.points[22][0] = ox - r;
        this.points[22][1] = oy;
        this.points[23][0] = ox - (r >> 1);
        this.points[23][1] = oy - step;
        this.points[24][0] = ox;
        this.points[24][1] = oy;
        this.points[25][0] = (r >> 1) + ox;
        this.points[25][1] = oy + step;
        this.points[26][0] = ox - (r >> 1);
        this.points[26][1] = oy + step;
        this.points[27][0] = ox;
        this.points[27][1] = oy + offY;
        this.points[28][0] = (r >> 1) + ox;
        this.points[28][1] = oy + step;
        this.points[29][0] = ox - (r >> 1);
        this.points[29][1] = oy + step;
        this.points[30][0] = ox;
        this.points[30][1] = oy;
        this.points[31][0] = ox - (r >> 1);
        this.points[31][1] = oy - step;
        this.points[32][0] = (r >> 1) + ox;
        this.points[32][1] = oy - step;
        this.points[33][0] = ox;
        this.points[33][1] = oy - offY;
        this.points[34][0] = ox - (r >> 1);
        this.points[34][1] = oy - step;
        this.points[35][0] = ox + (r >> 1);
        this.points[35][1] = oy - step;
        projector.setColor(0);
        for (int t = 0; t < this.points.length; t += 3) {
            projector.drawTriangle(this.points[t][0], this.points[t][1], this.points[t + 1][0], this.points[t + 1][1], this.points[t + 2][0], this.points[t + 2][1]);
        }
    }
}
