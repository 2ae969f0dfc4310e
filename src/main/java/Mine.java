/*
 * Places an image at a world point and, each time collide runs, checks whether any vehicle in the
 * shared targets list overlaps it. On a hit it applies the canvas effect to that vehicle and moves
 * the image to a new random spot near the origin. Drawing maps the point to the screen with the
 * view rotation; the remaining callbacks do nothing.
 */
import app.ui.Graphics;
import app.ui.Image;
import java.util.Random;
import java.util.Vector;

// Image object that triggers an effect on a vehicle touching it and then moves away.
public final class Mine implements Drawable {
    private static Vector targets;
    private int phase;
    private int x;
    private int y;
    private GameCanvas owner;
    private Image image;

    static {
        targets = new Vector();
        new Vector();
    }

    public Mine(int x, int y, GameCanvas owner, Image image) {
        phase = 0;
        this.x = x;
        this.y = y;
        this.owner = owner;
        // Phase from the clock, 0 to 255, offsets the rotation used by drawRotated.
        phase = Math.abs((int)System.currentTimeMillis()) % 256;
        this.image = image;
    }

    public static void setTargets(Vector targets) {
        Mine.targets = targets;
    }

    @Override
    public final void release() {
        image = null;
    }

    @Override
    public final void collide(int elapsed) {
        if (targets.size() == 0) {
            return;
        }
        int i = 0;
        while (i < targets.size()) {
            Vehicle v = (Vehicle) targets.elementAt(i);
            int vx = v.posX >> 12;
            int vy = v.posY >> 12;
            int dx = vx - x;
            int dy = vy - y;
            // Touch radius is the vehicle height in pixels plus 6; a height of 20 gives 26, so a
            // hit needs a squared distance under 676.
            int r = (v.height >> 12) + 6;
            if (dx * dx + dy * dy < r * r) {
                GameCanvas.applyEntityEffect(v, this);
                Random rng = new Random();
                rng.setSeed(System.currentTimeMillis());
                // New coordinates from nextInt() % 5 lie between -4 and 4, and later vehicles in
                // the same loop are tested against this new spot.
                x = rng.nextInt() % 5;
                y = rng.nextInt() % 5;
            }
            ++i;
        }
    }

    @Override
    public final void draw(Graphics g, int camX, int camY, int p) {
        drawRotated(g, camX, camY, p, 0, 0);
    }

    public final void drawRotated(Graphics g, int camX, int camY, int p, int angle, int r) {
        int ox = x;
        int oy = y;
        int dx = ox - camX;
        int dy = oy - camY;
        int sn = TrigMath.sin(p);
        int cs = TrigMath.cos(p);
        int sx = (dx * cs - dy * sn >> 12) + (GameConfig.canvasWidth >> 1);
        int sy = (dx * sn + dy * cs >> 12) + (GameConfig.canvasHeight >> 1);
        // With r nonzero, the image shifts by the vector (r, r) rotated by phase + angle and
        // halved.
        if (r != 0) {
            int rs = TrigMath.sin(phase + angle);
            int rc = TrigMath.cos(phase + angle);
            int ox2 = r * rc - r * rs >> 12 >> 1;
            int oy2 = r * rs + r * rc >> 12 >> 1;
            g.drawImage(image, sx + ox2, sy + oy2, 3);
        } else {
            g.drawImage(image, sx, sy, 3);
        }
    }

    @Override
    public final void tick(int state) {}

    @Override
    public final void drawShadow(Graphics g, int x, int y, int angle) {}

    @Override
    public final int[] getPoints() {
        return null;
    }

    @Override
    public final int getState() {
        return 0;
    }
}
