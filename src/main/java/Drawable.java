import app.ui.Graphics;

// Level object: collision check, update and drawing.
public interface Drawable {
    void release();

    void collide(int elapsed);

    void draw(Graphics g, int x, int y, int angle);

    void tick(int state);

    void drawShadow(Graphics g, int x, int y, int angle);

    /**
     * Mine returns null here, so callers must handle null.
     */
    int[] getPoints();

    int getState();
}
