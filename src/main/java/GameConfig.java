/*
 * Holds screen metrics and a key-slot table as shared statics, and routes lifecycle commands to
 * the GameCanvas instance. The static block fills keyCodeMap with defaults, and the constructor
 * then overwrites the screen and HUD values from the display size. mapKey turns a device key into
 * a slot's stored code through its game action. dispatchState is the entry point: once a stop has
 * been requested it does nothing, otherwise it either records a thread state or passes the value
 * to onCommand.
 */
import app.ui.Graphics;
import app.ui.Widget;
import app.ui.canvas.BaseCanvas;

public class GameConfig extends BaseCanvas {
    /**
     * Indexed by key slot; slots not set in the static block stay 0.
     */
    public static final byte[] keyCodeMap = new byte[64];
    public static byte defaultLeftKey = -6;
    public static byte defaultRightKey = -7;
    public static int screenWidth = 360;
    public static int screenHeight = 480;
    public static int canvasWidth = screenWidth;
    public static int canvasHeight = screenHeight;
    public static int hudY;
    public static int hudX;
    public static int hudOffsetX;
    public static int softkeyHeight = 35;
    /**
     * Shift binds looser than subtraction, so the default height 480 gives (212 >> 4) + 10 = 23;
     * the constructor recomputes it from the real height.
     */
    public static int rowStep = (screenHeight - 268 >> 4) + 10;

    // default device key codes for each key slot
    static {
        keyCodeMap[27] = defaultLeftKey;
        keyCodeMap[29] = defaultRightKey;
        keyCodeMap[1] = -1;
        keyCodeMap[2] = -3;
        keyCodeMap[5] = -4;
        keyCodeMap[6] = -2;
        keyCodeMap[8] = -5;
        keyCodeMap[10] = 42;
        keyCodeMap[3] = 35;
        keyCodeMap[16] = 48;
        keyCodeMap[17] = 49;
        keyCodeMap[18] = 50;
        keyCodeMap[19] = 51;
        keyCodeMap[20] = 52;
        keyCodeMap[21] = 53;
        keyCodeMap[22] = 54;
        keyCodeMap[23] = 55;
        keyCodeMap[24] = 56;
        keyCodeMap[25] = 57;
    }

    public GameConfig() {
        prepareDisplay();
        int width = getDisplayWidth();
        int height = getDisplayHeight();
        screenWidth = width;
        screenHeight = height;
        canvasWidth = screenWidth;
        canvasHeight = screenHeight;
        // A 360-wide display gives 180 - 40 = 140 here, which puts hudX at 360 - 140 = 220.
        hudOffsetX = (screenWidth >> 1) - 40;
        // Displays under 350 pixels high get a soft-key band 10 pixels smaller, e.g. 35 becomes
        // 25, which moves hudY down by the same amount.
        if (screenHeight < 350) {
            softkeyHeight -= 10;
        }

        hudY = screenHeight - softkeyHeight;
        hudX = screenWidth - hudOffsetX;
        rowStep = (screenHeight - 268 >> 4) + 10;
    }

    /**
     * Five actions from Widget.getGameAction return the code stored in slots 18, 20, 22, 24 or 21;
     * every other result returns keyCode unchanged.
     */
    public static int mapKey(int keyCode) {
        byte mapped;
        // mapped is a byte, so the stored code is sign-extended on return; with the static
        // defaults, action 1 yields 50 and action 8 yields 53.
        switch (Widget.getGameAction(keyCode)) {
            case 1:
                mapped = keyCodeMap[18];
                break;
            case 2:
                mapped = keyCodeMap[20];
                break;
            case 3:
            case 4:
            case 7:
            default:
                return keyCode;
            case 5:
                mapped = keyCodeMap[22];
                break;
            case 6:
                mapped = keyCodeMap[24];
                break;
            case 8:
                mapped = keyCodeMap[21];
        }

        return mapped;
    }

    public void onCommand(int commandId) {
        // The stopRequested check makes the shutdown run at most once, even if command 3 arrives
        // repeatedly.
        if (commandId == 3) {
            if (GameCanvas.getInstance().stopRequested) {
                return;
            }

            GameCanvas.getInstance().stopRequested = true;
            if (GameCanvas.getInstance().soundPlayer != null) {
                GameCanvas.getInstance().soundPlayer.stop();
            }

            GameCanvas.appController.shutdown();
        } else if (commandId == 0 || commandId == 1 || commandId == 2) {
            // Commands 0 to 2 mark a frame as drawn and ready and drop pending input; any other id
            // does nothing.
            GameCanvas.getInstance().frameDrawn = true;
            GameCanvas.getInstance().frameReady = true;
            GameCanvas.getInstance().clearInputState();
        }

    }

    @Override
    public void render(Graphics g) {
    }

    public final void dispatchState(int newState) {
        if (!GameCanvas.getInstance().stopRequested) {
            // Only 1 and 2 are recorded as the thread state, with the tick clock restarted; every
            // other value, including 3, goes through onCommand.
            if (newState == 3) {
                onCommand(newState);
            } else if (newState == 1 || newState == 2) {
                GameCanvas.getInstance().threadState = newState;
                GameCanvas.getInstance().lastTickTime = System.currentTimeMillis();
            } else {
                onCommand(newState);
            }

        }
    }
}
