/*
 * Draws a marker at a map point as four triangles forming a trapezoid over a narrow stem, tilted
 * once at construction, together with sprites chosen by a mode. The owner sets the mode through
 * tick. collide runs animation 93 while the mode is 1 and switches to mode 2 when stepAnimation
 * returns false. draw always fills the shape and adds title sprite 0 in mode 0, while drawShadow
 * draws sprite 93 only in mode 1. release nulls the arrays that draw reads, so no drawing may
 * follow it.
 */
import app.ui.Graphics;

public final class TargetMarker implements Drawable {
    private int[] bounds = new int[3];
    private int[][] points;
    private int[] segment;
    private int mode;
    private int originX;
    private int originY;
    private int tilt;

    public TargetMarker(int x, int y, int angle) {
        this.originX = x;
        // Shifted 4 below the given y; this shifted point is both the shape's anchor and its
        // rotation pivot.
        this.originY = y + 4;
        // The tilt leans against the given angle: above 13 gives -32, below -13 gives 32, and
        // anything from -13 to 13 gives 0.
        if (angle > 13) {
            this.tilt = -32;
        } else if (angle < -13) {
            this.tilt = 32;
        } else {
            this.tilt = 0;
        }
        this.bounds[0] = this.originX;
        this.bounds[1] = this.originY;
        this.bounds[2] = 12;
        this.initPoints();
    }

    private void initPoints() {
        int ox = this.originX;
        int oy = this.originY;
        // Relative to the pivot, triangles 0 and 1 form a trapezoid spanning +12 to +15 on y, 12
        // wide at +15 and 6 wide at +12, and triangles 2 and 3 form a stem 2 wide spanning +15 to
        // +28.
        this.points = new int[][]{{ox - 6, oy + 12 + 3}, {ox - 3, oy + 12}, {ox + 6, oy + 12 + 3}, {ox + 3, oy + 12},
                {ox - 3, oy + 12}, {ox + 6, oy + 12 + 3}, {ox - 1, oy + 12 + 3}, {ox - 1, oy + 12 + 6 + 10},
                {ox + 1, oy + 12 + 6 + 10}, {ox - 1, oy + 12 + 3}, {ox + 1, oy + 12 + 3}, {ox + 1, oy + 12 + 6 + 10}};
        this.segment = new int[6];
        int sinV = TrigMath.sin(this.tilt);
        int cosV = TrigMath.cos(this.tilt);
        // The tilt is built into the stored world coordinates here, so draw only has to apply the
        // view rotation.
        for (int i = 0; i < this.points.length; ++i) {
            int px = ((this.points[i][0] - ox) * cosV - (this.points[i][1] - this.originY) * sinV >> 12) + ox;
            int py = ((this.points[i][0] - ox) * sinV + (this.points[i][1] - this.originY) * cosV >> 12) + this.originY;
            this.points[i][0] = px;
            this.points[i][1] = py;
        }
    }

    @Override
    public final int[] getPoints() {
        return this.bounds;
    }

    @Override
    public final int getState() {
        return this.mode;
    }

    @Override
    public final void release() {
        this.points = null;
        this.segment = null;
        this.bounds = null;
    }

    @Override
    public final void collide(int elapsed) {
            // Once stepAnimation for 93 returns false, the frame data is set and the mode moves to
            // 2, where it stays until tick changes it.
            if (this.mode == 1 && !GameCanvas.instance.stepAnimation(93, elapsed)) {
                GameCanvas.instance.setFrameData(93, 2049, 0);
                this.mode = 2;
            }
    }

    @Override
    public final void tick(int mode) {
        this.mode = mode;
    }

    @Override
    public final void draw(Graphics graphics, int cameraX, int cameraY, int angle) {
        int drawX = this.originX - cameraX;
        int drawY = this.originY - cameraY;
        int sinV = TrigMath.sin(angle);
        int cosV = TrigMath.cos(angle);
        int sx = (drawX * cosV - drawY * sinV >> 12) + GameConfig.canvasWidth / 2;
        int sy = (drawX * sinV + drawY * cosV >> 12) + GameConfig.canvasHeight / 2;
        graphics.setColor(1978390);
        for (int k = 0; k < 4; ++k) {
            for (int j = 0; j < this.segment.length; j += 2) {
                // Copy triangle k's vertices, entries 3k to 3k + 2, into segment so the stored
                // world points stay unchanged across frames.
                this.segment[j] = this.points[k * 3 + j / 2][0];
                this.segment[j + 1] = this.points[k * 3 + j / 2][1];
            }
            for (int j = 0; j < this.segment.length; j += 2) {
                this.segment[j] -= cameraX;
                this.segment[j + 1] -= cameraY;
                int px = (this.segment[j] * cosV - this.segment[j + 1] * sinV + 2048 >> 12) + GameConfig.canvasWidth / 2;
                int py = (this.segment[j] * sinV + this.segment[j + 1] * cosV + 2048 >> 12) + GameConfig.canvasHeight / 2;
                this.segment[j] = px;
                this.segment[j + 1] = py;
            }
            GameCanvas.drawShadedQuad(graphics, this.segment[0], this.segment[1], this.segment[2], this.segment[3], this.segment[4], this.segment[5]);
        }
        if (this.mode == 0) {
            GameCanvas.titleSprites[0].draw(graphics, sx, sy, 0);
        }
    }

    @Override
    public final void drawShadow(Graphics graphics, int cameraX, int cameraY, int angle) {
        if (this.mode == 1) {
            int drawX = this.originX - cameraX;
            int drawY = this.originY - cameraY;
            int sinV = TrigMath.sin(angle);
            int cosV = TrigMath.cos(angle);
            int sx = (drawX * cosV - drawY * sinV >> 12) + GameConfig.canvasWidth / 2;
            int sy = (drawX * sinV + drawY * cosV >> 12) + GameConfig.canvasHeight / 2;
            graphics.setColor(1978390);
            GameCanvas.instance.drawSprite(graphics, GameCanvas.titleSprites, 93, sx, sy);
        }
    }
}
