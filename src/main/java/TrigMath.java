/**
 * Holds fixed-point math helpers and thin readers over GameCanvas's shared data stream. initTable
 * must run before sin or cos. It points the stream at resource 5120 and reads 64 shorts for the
 * first quarter wave. It builds the other three quarters by mirroring and negating, then drops the
 * buffer. Angles use 256 steps per turn and are masked with & 255, so negative or large angles
 * wrap. cos is sin shifted by a quarter turn of 64 steps.
 */
public final class TrigMath {
    // Sine over 256 angle steps, in 12-bit fixed point.
    private static short[] sinTable;

    public static byte readByte() {
        return GameCanvas.readByte();
    }

    public static float sqrt(float value) {
        return (float)Math.sqrt(value);
    }

    public static int sign(int value) {
        // Gives 1 for zero and positive values and -1 for negative ones, using the sign bit: (1 <<
        // 1) - 1 is 1, negated.
        return -((value >>> 31 << 1) - 1);
    }

    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        if (dx >= dy) {
            int tmp = dy;
            dy = dx;
            dx = tmp;
        }

        // The smaller side is weighted by 441/1024 and the larger by 1007/1024, with + 512 to
        // round. For (3, 4): (1323 + 4028 + 512) >> 10 = 5.
        return (dx * 441 + dy * 1007 + 512) >> 10;
    }

    public static String replaceFirst(String text, String target, String replacement) {
        int index = text.indexOf(target);
        return index != -1 ? new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + target.length())).toString() : text;
    }

    public static void clearArray(SpriteFrame[] frames) {
        if (frames != null) {
            for(int i = 0; i < frames.length; ++i) {
                frames[i] = null;
            }
        }

    }

    public static float abs(float value) {
        return Math.abs(value);
    }

    public static short readShort() {
        return GameCanvas.readShort();
    }

    public static void setStream(int resourceId) {
        GameCanvas.dataBuffer = ResourceLoader.readBytes(resourceId);
        // Reading restarts at offset 0 of the new buffer.
        GameCanvas.dataPosition = 0;
    }

    public static int readInt() {
        return GameCanvas.readInt();
    }

    public static int sin(int angle) {
        return sinTable[angle & 255];
    }

    public static int sinFixed(int angle) {
        return sinTable[angle & 255];
    }

    public static void releaseStream() {
        GameCanvas.dataBuffer = null;
    }

    public static int cos(int angle) {
        return sin(angle + 64);
    }

    public static void initTable() {
        sinTable = new short[256];
        setStream(5120);

        int i;
        short value;
        for(i = 0; i < 64; ++i) {
            value = GameCanvas.readShort();
            // Each stored value is scaled by 16. The half turn at +128 holds its negation.
            sinTable[i] = (short)(value << 4);
            sinTable[i + 128] = (short)(-(value << 4));
        }

        for(i = 0; i < 64; ++i) {
            // The second quarter mirrors the first, so index 64 equals index 63. The last quarter
            // is the negated mirror.
            sinTable[i + 64] = sinTable[64 - i - 1];
            sinTable[i + 192] = (short)(-sinTable[64 - i - 1]);
        }

        GameCanvas.dataBuffer = null;
    }

    public static int cosFixed(int angle) {
        return sinFixed(angle + 64);
    }

}
