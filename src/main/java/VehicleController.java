/*
 * Runs a lift platform at a fixed x that picks up a single vehicle from the shared sprites vector,
 * waits, raises it to a top height, and lowers itself again when the vehicle leaves. update runs a
 * small state machine on currentY in 12-bit fixed point (pixels << 12): 0 rests at the bottom, 4
 * counts time with a rider, 1 rises, 2 holds at the top and 3 lowers to the rest height. While a
 * rider is attached in states 0, 4, 1 and 2, update sets its bottom on the platform top and pulls
 * it toward targetX. draw renders the platform from currentY, rotated by the camera angle.
 * setSprites and setCanvas must be called before update.
 */
import java.util.Vector;
import app.ui.Graphics;

public final class VehicleController
{
    /**
     * Platform x in fixed point; the vehicle counts as near when it is within 50 pixels of it.
     */
    private int targetX;
    /**
     * Lowest platform y in fixed point; the platform rests 50 pixels above it, at maxY - 204800.
     */
    private int maxY;
    /**
     * Highest platform y in fixed point; rising stops once currentY reaches or passes it.
     */
    private int minY;
    /**
     * Platform top y in fixed point; smaller values are higher on screen, so rising subtracts.
     */
    private int currentY;
    private int state;
    private int radius;
    private int midRadius;
    private int largeRadius;
    private int shadowDrop;
    /**
     * Shared by every controller; element 0 is the rider when it is the only element.
     */
    private static Vector sprites;
    /**
     * Delta accumulated since the rider landed; past 1500, state 4 moves to state 1.
     */
    private int elapsed;
    private static GameCanvas canvas;
    private static final int centerX;
    private static final int centerY;
    private static final int[][] shapePoints;
    private int[][] pointsCache;
    /**
     * Frame number of the last draw; draw skips its work when called again with the same number.
     */
    private int lastFrame;
    
    /**
     * Takes pixel coordinates and stores them shifted into fixed point. The platform starts in
     * state 0, 50 pixels (204800) above baseY, the same rest height that state 3 returns to.
     */
    public VehicleController(final int x, final int baseY, final int topY) {
        state = 0;
        radius = 15;
        midRadius = 20;
        largeRadius = 25;
        targetX = x << 12;
        maxY = baseY << 12;
        minY = topY << 12;
        currentY = maxY - 204800;
    }
    
    public static void setSprites(final Vector vector) {
        sprites = vector;
    }
    
    public static void setCanvas(final GameCanvas canvas) {
        VehicleController.canvas = canvas;
    }
    
    /**
     * Does nothing while targetX is more than screenWidth pixels from the camera x. The sprites
     * vector must hold at least one vehicle, since element 0 is read first. With one sprite, the
     * vehicle's mode depends on its distance to targetX and on whether its bottom (posY + height)
     * is above the platform top. With several sprites, every one gets mode 3, and the last one is
     * checked against power below.
     */
    public final void update(final int delta, final int power) {
        if (Math.abs((targetX >> 12) - canvas.cameraX) <= GameConfig.screenWidth) {
            Vehicle vehicle = (Vehicle)VehicleController.sprites.elementAt(0);
            boolean riding = false;
            if (VehicleController.sprites.size() == 1) {
                if (Math.abs(targetX - vehicle.posX) < 204800) {
                    // A rider that has jumped is released and the platform starts to lower.
                    if (vehicle.jumped && vehicle.getState() == 6) {
                        vehicle.setState(0);
                        state = 3;
                    }
                    if (vehicle.posY + vehicle.height <= currentY) {
                        vehicle.setMode(0, targetX);
                    }
                    else {
                        vehicle.setMode(2, targetX);
                    }
                }
                else {
                    vehicle.setMode(3, targetX);
                }
                // A change from mode 0 to mode 2 while moving down means the vehicle crossed the
                // platform top this step. The vehicle then lands: it is attached with this
                // controller's power and the wait timer restarts.
                if (vehicle.getPrevMode() == 0 && vehicle.getMode() == 2 && vehicle.velY > 0) {
                    vehicle.setState(6);
                    vehicle.setMode(1, targetX);
                    vehicle.setPower(power);
                    state = 4;
                    elapsed = 0;
                }
                if (vehicle.getState() == 6) {
                    vehicle.onGround = true;
                    riding = true;
                }
            }
            else {
                for (int i = 0; i < VehicleController.sprites.size(); ++i) {
                    vehicle = (Vehicle)VehicleController.sprites.elementAt(i);
                    vehicle.setMode(3, targetX);
                }
            }
            // Only the controller whose power equals the vehicle's power moves the platform.
            if (vehicle.getPower() != power) {
                return;
            }
            // A call without an attached rider switches to lowering, so a rider that leaves during
            // the rise makes the platform descend at once.
            if (!riding) {
                state = 3;
            }
            // Resting with a rider: the rider's bottom is set on the platform top and downward
            // speed is dropped. x closes half the remaining gap each call, so 40 pixels off
            // becomes 20, then 10. heading shrinks by a fifth while above 5 (20 becomes 16, then
            // 13); otherwise it is set to 0, which also clears a negative heading.
            if (state == 0) {
                if (VehicleController.sprites.size() == 1) {
                    final Vehicle rider = (Vehicle)VehicleController.sprites.elementAt(0);
                    if (rider.getState() == 6) {
                        rider.posY = currentY - rider.height;
                        if (rider.velY > 0) {
                            rider.velY = 0;
                        }
                        rider.posX += (targetX - rider.posX) / 2;
                        rider.velX = 0;
                        if (rider.heading != 0) {
                            if (rider.heading > 5) {
                                rider.heading -= rider.heading / 5;
                            }
                            else {
                                rider.heading = 0;
                            }
                        }
                    }
                }
            }
            else if (state == 4) {
                // The timer advances only in this state; the rider is held as in state 0.
                elapsed += delta;
                if (VehicleController.sprites.size() == 1) {
                    final Vehicle rider = (Vehicle)VehicleController.sprites.elementAt(0);
                    if (rider.getState() == 6) {
                        rider.posY = currentY - rider.height;
                        if (rider.velY > 0) {
                            rider.velY = 0;
                        }
                        rider.posX += (targetX - rider.posX) / 2;
                        rider.velX = 0;
                        if (rider.heading != 0) {
                            if (rider.heading > 5) {
                                rider.heading -= rider.heading / 5;
                            }
                            else {
                                rider.heading = 0;
                            }
                        }
                    }
                }
                // The rider must stay attached for more than 1500 units of accumulated delta
                // before the lift starts.
                if (elapsed > 1500 && VehicleController.sprites.size() == 1 && ((Vehicle)VehicleController.sprites.elementAt(0)).getState() == 6) {
                    state = 1;
                }
            }
            else if (state == 1) {
                // Rises 5 pixels per call, regardless of delta.
                currentY -= 20480;
                // The rider is held as in state 0 but keeps its heading.
                if (VehicleController.sprites.size() == 1) {
                    final Vehicle rider = (Vehicle)VehicleController.sprites.elementAt(0);
                    if (rider.getState() == 6) {
                        rider.posY = currentY - rider.height;
                        if (rider.velY > 0) {
                            rider.velY = 0;
                        }
                        rider.posX += (targetX - rider.posX) / 2;
                        rider.velX = 0;
                    }
                }
                // There is no clamp, so currentY can end up to 5 pixels past minY.
                if (currentY <= minY) {
                    state = 2;
                }
            }
            else if (state == 3) {
                // Lowers 300 pixels per 1000 units of delta. A delta above 1747 overflows the
                // product.
                currentY += 1228800 * delta / 1000;
                // Clamped to the rest height, 50 pixels above maxY. Example: delta 100 moves
                // 122880, or 30 pixels, per call.
                if (currentY >= maxY - 204800) {
                    currentY = maxY - 204800;
                    state = 0;
                }
            }
            else if (state == 2 && VehicleController.sprites.size() == 1) {
                // At the top the rider is held without heading decay until it leaves; the next
                // call then switches to state 3.
                final Vehicle rider = (Vehicle)VehicleController.sprites.elementAt(0);
                if (rider.getState() == 6) {
                    rider.posY = currentY - rider.height;
                    if (rider.velY > 0) {
                        rider.velY = 0;
                    }
                    rider.posX += (targetX - rider.posX) / 2;
                    rider.velX = 0;
                }
            }
        }
    }
    
    /**
     * The lastFrame parameter shadows the field and gates all drawing, so a second call in the
     * same frame draws nothing. Each point is an offset in pixels from the platform position (dx,
     * dy), rotated by the camera angle and placed around the canvas center.
     */
    public final void draw(final Graphics graphics, final int cameraX, final int cameraY, final int lastFrame) {
        if (lastFrame != this.lastFrame) {
            this.lastFrame = lastFrame;
            // Grows as the platform rises, so at the rest height the body reaches 100 pixels below
            // the top.
            this.shadowDrop = 50 + (maxY - currentY >> 12);
            final int sin = TrigMath.sin(GameCanvas.cameraAngle);
            final int cos = TrigMath.cos(GameCanvas.cameraAngle);
            final int dx = (targetX >> 12) - cameraX;
            final int dy = (currentY >> 12) - cameraY;
            // screen points rotated by the camera angle, rounded 12-bit fixed point
            final int edgeLeftX = GameConfig.canvasWidth / 2 + ((dx - 50) * cos - (dy + 15) * sin + 2048 >> 12);
            final int edgeLeftY = GameConfig.canvasHeight / 2 + ((dx - 50) * sin + (dy + 15) * cos + 2048 >> 12);
            final int edgeRightX = GameConfig.canvasWidth / 2 + ((dx + 50) * cos - (dy + 15) * sin + 2048 >> 12);
            final int edgeRightY = GameConfig.canvasHeight / 2 + ((dx + 50) * sin + (dy + 15) * cos + 2048 >> 12);
            final int shadowLeftX = ((dx - 50) * cos - (shadowDrop + dy) * sin + 2048 >> 12) + GameConfig.canvasWidth / 2;
            final int shadowLeftY = ((dx - 50) * sin + (shadowDrop + dy) * cos + 2048 >> 12) + GameConfig.canvasHeight / 2;
            final int shadowRightX = GameConfig.canvasWidth / 2 + ((dx + 50) * cos - (shadowDrop + dy) * sin + 2048 >> 12);
            final int shadowRightY = GameConfig.canvasHeight / 2 + ((dx + 50) * sin + (shadowDrop + dy) * cos + 2048 >> 12);
            final int wheelLeftX = GameConfig.canvasWidth / 2 + ((dx - 20) * cos - (dy + 35) * sin + 2048 >> 12);
            final int wheelLeftY = GameConfig.canvasHeight / 2 + ((dx - 20) * sin + (dy + 35) * cos + 2048 >> 12);
            final int wheelRightX = GameConfig.canvasWidth / 2 + ((dx + 20) * cos - (dy + 35) * sin + 2048 >> 12);
            final int wheelRightY = GameConfig.canvasHeight / 2 + ((dx + 20) * sin + (dy + 35) * cos + 2048 >> 12);
            final int domeX = GameConfig.canvasWidth / 2 + (dx * cos - (dy + 65) * sin + 2048 >> 12);
            final int domeY = GameConfig.canvasHeight / 2 + (dx * sin + (dy + 65) * cos + 2048 >> 12);
            final int topLeftX = GameConfig.canvasWidth / 2 + ((dx - 35) * cos - dy * sin + 2048 >> 12);
            final int topLeftY = GameConfig.canvasHeight / 2 + ((dx - 35) * sin + dy * cos + 2048 >> 12);
            final int topRightX = GameConfig.canvasWidth / 2 + ((dx + 35) * cos - dy * sin + 2048 >> 12);
            final int topRightY = GameConfig.canvasHeight / 2 + ((dx + 35) * sin + dy * cos + 2048 >> 12);
            final int capRightX = GameConfig.canvasWidth / 2 + ((dx + 35) * cos - (dy + 15) * sin + 2048 >> 12);
            final int capRightY = GameConfig.canvasHeight / 2 + ((dx + 35) * sin + (dy + 15) * cos + 2048 >> 12);
            final int capLeftX = GameConfig.canvasWidth / 2 + ((dx - 35) * cos - (dy + 15) * sin + 2048 >> 12);
            final int capLeftY = GameConfig.canvasHeight / 2 + ((dx - 35) * sin + (dy + 15) * cos + 2048 >> 12);
            // Each quadrilateral is drawn as two three-point fills. The first is a 100-pixel-wide
            // block from 15 pixels below the top down to shadowDrop. The second widens from 70
            // pixels at the top to 100 at shadowDrop, with discs of radius 15 at its top corners.
            graphics.setColor(15014490);
            GameCanvas.drawShadedQuad(graphics, edgeLeftX, edgeLeftY, edgeRightX, edgeRightY, shadowRightX, shadowRightY);
            GameCanvas.drawShadedQuad(graphics, edgeLeftX, edgeLeftY, shadowLeftX, shadowLeftY, shadowRightX, shadowRightY);
            GameCanvas.drawShadedQuad(graphics, topLeftX, topLeftY, topRightX, topRightY, shadowRightX, shadowRightY);
            GameCanvas.drawShadedQuad(graphics, topLeftX, topLeftY, shadowLeftX, shadowLeftY, shadowRightX, shadowRightY);
            graphics.fillArc(capRightX - radius, capRightY - radius, radius << 1, radius << 1, 0, 360);
            graphics.fillArc(capLeftX - radius, capLeftY - radius, radius << 1, radius << 1, 0, 360);
            // Sprites 2 and 3 are both drawn at each of two points, 20 pixels to either side and
            // 35 below the top.
            GameCanvas.stageSprites[2].draw(graphics, wheelLeftX, wheelLeftY, 0);
            GameCanvas.stageSprites[2].draw(graphics, wheelRightX, wheelRightY, 0);
            GameCanvas.stageSprites[3].draw(graphics, wheelLeftX, wheelLeftY, 0);
            GameCanvas.stageSprites[3].draw(graphics, wheelRightX, wheelRightY, 0);
            graphics.setColor(6687744);
            if (state != 1) {
                // One full turn of cameraAngle is 256 units here, so 64 gives 90 degrees.
                // Subtracting it from the arc start turns the dome with the rotated body.
                final int degrees = GameCanvas.cameraAngle * 360 >> 8;
                graphics.fillArc(domeX - largeRadius, domeY - largeRadius, largeRadius << 1, largeRadius << 1, 180 - degrees, 180);
                graphics.setColor(15014490);
                // The inner arc, radius 20 in the body color, starts 10 degrees earlier and spans
                // 200 degrees, leaving a 5-pixel rim of the darker color on the curved side.
                graphics.fillArc(domeX - midRadius, domeY - midRadius, midRadius << 1, midRadius << 1, 180 - degrees - 10, 200);
            }
            else {
                // While rising, the shapePoints figure replaces the dome. Its origin, 84 pixels
                // below the top, is rotated without rounding, and each of its 18 triangles is
                // rotated about that origin and filled in the color set above.
                final int shapeY = dy + 84;
                final int originX = (dx * cos - shapeY * sin >> 12) + VehicleController.centerX;
                final int originY = (shapeY * cos + dx * sin >> 12) + VehicleController.centerY;
                pointsCache = VehicleController.shapePoints;
                for (int i = 0; i < pointsCache.length; i += 3) {
                    GameCanvas.drawShadedQuad(graphics, (pointsCache[i][0] * cos - pointsCache[i][1] * sin + 2048 >> 12) + originX, (pointsCache[i][0] * sin + pointsCache[i][1] * cos + 2048 >> 12) + originY, (pointsCache[i + 1][0] * cos - pointsCache[i + 1][1] * sin + 2048 >> 12) + originX, (pointsCache[i + 1][0] * sin + pointsCache[i + 1][1] * cos + 2048 >> 12) + originY, (pointsCache[i + 2][0] * cos - pointsCache[i + 2][1] * sin + 2048 >> 12) + originX, (pointsCache[i + 2][0] * sin + pointsCache[i + 2][1] * cos + 2048 >> 12) + originY);
                }
            }
        }
    }
    
    static {
        // Canvas center, used as the screen origin for the shape drawn while rising.
        centerX = GameConfig.canvasWidth >> 1;
        centerY = GameConfig.canvasHeight >> 1;
        // triangle vertices, three per triangle, for the shape drawn while lifting
        shapePoints = new int[][] { { 8, -15 }, { -8, -15 }, { 3, -18 }, { 3, -18 }, { -8, -15 }, { -3, -18 }, { 7, -7 }, { 8, -15 },
                { 13, -8 }, { 8, 19 }, { -8, 19 }, { 3, 22 }, { 3, 22 }, { -8, 19 }, { -3, 22 }, { 6, 10 }, { 8, 19 }, { 13, 12 }, { -5, 10 },
                { -8, 19 }, { -13, 12 }, { -7, -7 }, { -8, -15 }, { -13, -8 }, { -5, -9 }, { -13, -8 }, { -13, 12 }, { 5, -9 }, { 13, -8 },
                { 13, 12 }, { 13, 12 }, { 6, 14 }, { 7, -11 }, { -13, 12 }, { -6, 15 }, { -7, -15 }, { -8, 19 }, { 8, 19 }, { 8, -15 },
                { 8, -15 }, { -8, -15 }, { -8, 19 }, { 13, -8 }, { 15, 4 }, { 13, 12 }, { -13, -8 }, { -15, 4 }, { -13, 12 }, { -12, -9 },
                { -15, 4 }, { -12, 13 }, { 12, -9 }, { 15, 3 }, { 12, 13 } };
    }
}
