/*
 * A fixed map point, drawn with sprite 7 while its state is 0 and with the animated sprite
 * spriteId + 8 while its state is 1. tick sets the state directly. collide advances the animation
 * only in state 1, and it moves to state 3 once stepAnimation returns false, after which neither
 * draw method shows anything. Both draw methods map the world point to the screen around the
 * camera with the same rotation.
 */
import app.ui.Graphics;

public final class Marker implements Drawable {
    int spriteId;
    private int originX;
    private int originY;
    /**
     * Holds x, y and a third value of 6; release nulls it, so getPoints returns null afterwards.
     */
    private int[] coords = new int[3];
    private int state;

    public Marker(int x, int y) {
        originX = x;
        originY = y;
        state = 0;
        coords[0] = originX;
        coords[1] = originY;
        coords[2] = 6;
    }

    @Override
    public final void release() {
        coords = null;
    }

    @Override
    public final void collide(int delta) {
        if (state != 0) {
            if (state == 1) {
                if (!GameCanvas.instance.stepAnimation(spriteId + 8, delta)) {
                    // The sprite's frame data is reset before the marker leaves state 1.
                    GameCanvas.instance.setFrameData(spriteId + 8, 2048, 1);
                    state = 3;
                    return;
                }
            } else if (state == 1) {
                GameCanvas.instance.setFrameData(spriteId + 8, 2048, 1);
                state = 1;
                return;
            }

        }
    }

    @Override
    public final void draw(Graphics g, int cameraX, int cameraY, int angle) {
        if (state == 0) {
            int dx = originX;
            int dy = originY;
            dx -= cameraX;
            dy -= cameraY;
            // rotate the offset around the camera and center it on screen
            int sin = TrigMath.sin(angle);
            int cos = TrigMath.cos(angle);
            // Sin and cos carry 12 fraction bits, hence the shift; if sin is 0 and cos 4096, a
            // point at (500, 300) seen from (400, 260) on a 360x480 canvas lands at (280, 280)
            // before pendingCount is added to y.
            int screenX = (dx * cos - dy * sin >> 12) + GameConfig.canvasWidth / 2;
            int screenY = (dx * sin + dy * cos >> 12) + GameConfig.canvasHeight / 2;
            GameCanvas.instance.drawSprite(g, GameCanvas.levelSprites, 7, screenX, screenY + GameCanvas.pendingCount);
        }
    }

    @Override
    public final int[] getPoints() {
        return coords;
    }

    @Override
    public final void tick(int newState) {
        state = newState;
    }

    @Override
    public final void drawShadow(Graphics g, int cameraX, int cameraY, int angle) {
        if (state == 1) {
            int dx = originX;
            int dy = originY;
            dx -= cameraX;
            dy -= cameraY;
            int sin = TrigMath.sin(angle);
            int cos = TrigMath.cos(angle);
            int screenX = (dx * cos - dy * sin >> 12) + GameConfig.canvasWidth / 2;
            int screenY = (dx * sin + dy * cos >> 12) + GameConfig.canvasHeight / 2;
            GameCanvas.instance.drawSprite(g, GameCanvas.levelSprites, spriteId + 8, screenX, screenY + GameCanvas.pendingCount);
        }
    }

    @Override
    public final int getState() {
        return state;
    }
}
