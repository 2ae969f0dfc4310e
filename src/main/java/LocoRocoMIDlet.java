/*
 * On the first startGame call, reads launch properties into static flags, then creates the game
 * canvas, shows it, dispatches state 2 to it and starts its thread. Later startGame calls only
 * call onShow on that canvas. pauseGame forwards to onHide, and destroyGame dispatches state 3.
 * gameEngine is assigned only in startGame, so both of those calls depend on it having run first.
 */
import app.midlet.SystemSettings;
import app.ui.ScreenManager;

public class LocoRocoMIDlet extends SystemSettings {
    public static int idleThreshold = 0;
    public static boolean ignoreNotify = false;
    public static boolean reverseSoftkeys = false;
    public static boolean useDoubleBuffer = false;
    public static byte leftKeyCode = 0;
    public static byte rightKeyCode = 0;
    public static String upsellUrl;
    public static boolean upsellEnabled = false;
    
    private GameCanvas gameEngine;
    private volatile boolean started;

    @Override
    public final void startGame() {
        if (!started) {
            int wapType = 0;
            try {
                // A missing or non-numeric value makes parseInt throw and counts as type 0, which
                // skips the upsell and soft-key settings below and leaves them at their previous
                // values.
                String val = SystemSettings.getProperty("Glu-Wap-Type");
                wapType = Integer.parseInt(val);
            } catch (Exception e) {
                wapType = 0;
            }

            if (wapType == 2) {
                String upsellEnabledStr = SystemSettings.getProperty("Glu-Upsell-Enabled");
                if (upsellEnabledStr != null && upsellEnabledStr.equalsIgnoreCase("true")) {
                    upsellUrl = SystemSettings.getProperty("Glu-Upsell-URL");
                    // Upsell is enabled only when its flag reads "true" and a URL property is
                    // present as well.
                    if (upsellUrl != null) {
                        upsellEnabled = true;
                    }
                }

                String softKeyReverseStr = SystemSettings.getProperty("Glu-Softkey-Reverse");
                if (softKeyReverseStr != null && softKeyReverseStr.equalsIgnoreCase("true")) {
                    reverseSoftkeys = true;
                } else {
                    reverseSoftkeys = false;
                }
            }

            String canvasVarianceStr = SystemSettings.getProperty("Glu-Canvas-Variance");
            if (canvasVarianceStr != null) {
                try {
                    // The variance is added to the current static height, e.g. 480 with a value of
                    // -20 gives 460; a non-numeric value leaves the height unchanged.
                    int height = GameConfig.screenHeight;
                    int canvasVariance = Integer.parseInt(canvasVarianceStr);
                    GameConfig.screenHeight = height + canvasVariance;
                } catch (Exception e) {
                }
            }

            String useDoubleBufferStr = SystemSettings.getProperty("Glu-Use-Double-Buffer");
            if (useDoubleBufferStr != null && useDoubleBufferStr.equalsIgnoreCase("true")) {
                useDoubleBuffer = true;
            } else {
                useDoubleBuffer = false;
            }

            String ignoreNotifyStr = SystemSettings.getProperty("Glu-Ignore-Notify");
            if (ignoreNotifyStr != null && ignoreNotifyStr.equalsIgnoreCase("true")) {
                ignoreNotify = true;
            } else {
                ignoreNotify = false;
            }

            String idleThresholdStr = SystemSettings.getProperty("Glu-Idle-Threshold");
            // An absent property keeps the previous threshold; an unparsable one resets it to 0.
            if (idleThresholdStr != null) {
                try {
                    idleThreshold = Integer.parseInt(idleThresholdStr);
                } catch (Exception e) {
                    idleThreshold = 0;
                }
            }

            try {
                // A missing or out-of-byte-range value for either key sends both back to the
                // defaults, even when the left code parsed.
                leftKeyCode = Byte.parseByte(SystemSettings.getProperty("Glu-Left-Key-Code"));
                rightKeyCode = Byte.parseByte(SystemSettings.getProperty("Glu-Right-Key-Code"));
            } catch (Exception e) {
                leftKeyCode = GameConfig.defaultLeftKey;
                rightKeyCode = GameConfig.defaultRightKey;
            }

            // started is set before the canvas is built, so a repeated call takes the onShow
            // branch; the thread is started only if no game thread exists yet.
            started = true;
            gameEngine = new GameCanvas(this);
            ScreenManager.getInstance().switchTo(gameEngine);
            gameEngine.dispatchState(2);
            if (GameCanvas.gameThread == null) {
                GameCanvas.gameThread = new Thread(gameEngine);
                GameCanvas.gameThread.start();
            }
        } else {
            gameEngine.onShow();
        }
    }

    @Override
    public final void destroyGame() {
        gameEngine.dispatchState(3);
    }

    @Override
    public final void pauseGame() {
        gameEngine.onHide();
    }
}
