/*
 * Throws 20 sprite particles from a random point in a box and moves them under gravity in 12-bit
 * fixed point until the set duration passes. start must run before draw or update, since it builds
 * the particle array. The sprite table is static and loaded once for all instances.
 */
import app.ui.Graphics;
import java.util.Random;

// Burst of 20 particles thrown upward and pulled down by gravity.
// Each particle uses 6 ints: x, y, velocity x, velocity y, sprite base, frame.
public final class Particles {
    static SpriteFrame[] sprites;
    private int[] particles;
    private int elapsed;
    private Random random;
    private int duration;
    private int centerX;
    private int centerY;
    private int kind;
    private GameCanvas owner;

    public Particles(GameCanvas owner) {
        duration = 1500;
        centerX = 0;
        centerY = 0;
        kind = 0;
        this.owner = owner;
    }

    public static void loadSprites() {
        if (sprites != null) {
            return;
        }
        sprites = GameCanvas.loadIconSprites();
    }

    public final void start(int duration, int centerX, int centerY, int width, int height) {
        this.duration = duration;
        elapsed = 0;
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        particles = new int[120];

        kind = Math.abs(random.nextInt()) % 5;

        // The centre falls within width / 2 - 1 of the given point each way; a width or height
        // under 2 makes this divide by zero.
        this.centerX = random.nextInt() % (width / 2) + centerX;
        this.centerY = random.nextInt() % (height / 2) + centerY;
        for (int i = 0; i < 20; ++i) {
            // Speeds are at most 60 pixels per second (81920 is 20 << 12, times 3), and vertical
            // speed is always upward or zero.
            particles[i * 6 + 2] = random.nextInt() % 81920 * 3;
            particles[i * 6 + 3] = -Math.abs(random.nextInt() % 81920) * 3;
            // Kind 4 mixes sprite bases 0 to 3 per particle; otherwise every particle uses base
            // kind.
            if (kind == 4) {
                particles[i * 6 + 4] = Math.abs(random.nextInt()) % 4;
            } else {
                particles[i * 6 + 4] = kind;
            }
        }
        if (sprites != null) {
            return;
        }
        loadSprites();
    }

    public final void draw(Graphics g) {
        for (int i = 0; i < 20; ++i) {
            int spriteIdx = particles[i * 6 + 4] + particles[i * 6 + 5];
            sprites[spriteIdx].draw(g, centerX + (particles[i * 6] >> 12),
                centerY + (particles[i * 6 + 1] >> 12), 0);
        }
    }

    public final boolean update(int dt) {
        elapsed += dt;
        for (int i = 0; i < 20; ++i) {
            particles[i * 6] += particles[i * 6 + 2] * dt / 1000;
            particles[i * 6 + 1] += particles[i * 6 + 3] * dt / 1000;
            // Gravity of 60 pixels per second squared, in fixed point.
            particles[i * 6 + 3] += 245760 * dt / 1000;
            // The frame step grows by 5 for every 50 pixels of |x| + |y| from the centre: 819200
            // is 200 << 12 and the sum is multiplied by 4, so 60 pixels gives 5.
            particles[i * 6 + 5] = (Math.abs(particles[i * 6]) + Math.abs(particles[i * 6 + 1]) << 2) / 819200 * 5;
        }
        return elapsed > duration;
    }
}
