/**
 * Holds an axis-aligned area in 12-bit fixed point (each input shifted left by 12), inactive until
 * activate sets a flag that nothing here clears. In contains, mode 0 tests the vehicle's
 * fixed-point position strictly inside the rectangle. Any other mode tests a circle in whole units
 * around the centre with radius (height >> 12) + 1; for example, area (10, 10, 20, 20) has centre
 * (20, 20), and a vehicle at (22, 21) with height 4 gives 4 + 1 = 5 < 25, so it is inside.
 */
public class MapArea {
    private boolean active;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    private int kind;

    public MapArea(int x, int y, int w, int h, int kind) {
        this.active = false;
        this.minX = x << 12;
        this.minY = y << 12;
        this.maxX = this.minX + (w << 12);
        this.maxY = this.minY + (h << 12);
        this.kind = kind;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final boolean contains(Vehicle vehicle, int mode) {
        int posX = vehicle.posX;
        int posY = vehicle.posY;
        int height = vehicle.height;
        boolean inside;
        if (mode == 0) {
            inside = posX > this.minX && posY > this.minY && posX < this.maxX && posY < this.maxY;
        } else {
            int cx = (this.minX + this.maxX) / 2 >> 12;
            int cy = (this.minY + this.maxY) / 2 >> 12;
            int dx = (posX >> 12) - cx;
            int dy = (posY >> 12) - cy;
            int r = (height >> 12) + 1;
            inside = dx * dx + dy * dy < r * r;
        }
        return inside;
    }

    public final int getKind() {
        return this.kind;
    }

    public final void activate() {
        this.active = true;
    }
}
