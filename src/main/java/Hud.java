/*
 * Draws the counter line at x 4 and the level time at the right edge less 4, caching both strings:
 * refresh only clears the cached counter line, and draw rebuilds it and the time text when it is
 * cleared or the whole second has changed.
 */
import app.ui.Graphics;

/**
 * The stage's counters and time along the top of the screen. The counter line and the time are
 * rebuilt after refresh, which the counters and every text layout call, and once every second.
 */
public final class Hud {
    private final GameCanvas canvas;
    private String counters;
    private int shownSeconds = -1;

    public Hud(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void refresh() {
        counters = null;
    }

    public final void draw(Graphics g) {
        // Whole seconds of the level time, e.g. 61500 ms gives 61, so the strings are rebuilt at
        // most once a second between refreshes.
        int seconds = (int) (GameCanvas.timeInLevel / 1000);
        if (counters == null || seconds != shownSeconds) {
            shownSeconds = seconds;
            counters = canvas.markers + "/" + canvas.markerTotal + "  " + canvas.fruit + "  " + canvas.pendulums;
            canvas.timeText = GameCanvas.formatTime((int) GameCanvas.timeInLevel);
        }
        canvas.setGlyphs(canvas.hudSprites);
        canvas.drawText(g, counters, 4, 4, 20);
        canvas.drawText(g, canvas.timeText, GameConfig.screenWidth - 4, 4, 24);
    }
}
