import java.util.Vector;
import app.ui.Graphics;

/**
 * A platform at targetX that carries a single vehicle up from its rest height toward minY and back
 * down. Positions are 12-bit fixed point, and 204800 is 50 pixels. States: 0 at rest, 4 waiting
 * with a rider, 1 rising, 2 at the top, 3 lowering.
 */
public final class VehicleController
{
    private int targetX;
    private int maxY;
    private int minY;
    private int currentY;
    private int state;
    private int radius;
    private int midRadius;
    private int largeRadius;
    private int shadowDrop;
    private static Vector sprites;
    private int elapsed;
    private static GameCanvas canvas;
    private static final int centerX;
    private static final int centerY;
    private static final int[][] shapePoints;
    private int[][] pointsCache;
    private int lastFrame;
    
    public VehicleController(final int n, final int n2, final int n3) {
        state = 0;
        radius = 15;
        midRadius = 20;
        largeRadius = 25;
        targetX = n << 12;
        maxY = n2 << 12;
        minY = n3 << 12;
        // The rest height is 50 pixels above maxY.
        currentY = maxY - 204800;
        radius = radius * 100 / 100;
        midRadius = midRadius * 100 / 100;
        largeRadius = largeRadius * 100 / 100;
    }
    
    public static void setSprites(final Vector vector) {
        sprites = vector;
    }
    
    public static void setCanvas(final GameCanvas canvas) {
        VehicleController.canvas = canvas;
    }
    
    public final void update(final int n, final int n2) {
        // Runs only while the platform is within one screen width of the camera, in pixels.
        // sprites must hold at least one vehicle.
        if (Math.abs((targetX >> 12) - canvas.cameraX) <= GameConfig.screenWidth) {
            Vehicle vehicle = (Vehicle)VehicleController.sprites.elementAt(0);
            boolean b = false;
            if (VehicleController.sprites.size() == 1) {
                // Within 50 pixels horizontally, the vehicle's mode depends on whether its bottom
                // is at or above the platform top.
                if (Math.abs(targetX - vehicle.posX) < 204800) {
                    // A jump while riding releases the vehicle and sends the platform back down.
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
                // platform top this step. The vehicle then lands: it is attached with power n2 and
                // the wait timer restarts.
                if (vehicle.getPrevMode() == 0 && vehicle.getMode() == 2 && vehicle.velY > 0) {
                    vehicle.setState(6);
                    vehicle.setMode(1, targetX);
                    vehicle.setPower(n2);
                    state = 4;
                    elapsed = 0;
                }
                if (vehicle.getState() == 6) {
                    vehicle.onGround = true;
                    b = true;
                }
            }
            else {
                // With several vehicles none can ride. vehicle ends up as the last one, which the
                // power check below then uses.
                for (int i = 0; i < VehicleController.sprites.size(); ++i) {
                    vehicle = (Vehicle)VehicleController.sprites.elementAt(i);
                    vehicle.setMode(3, targetX);
                }
            }
            // Only the controller whose n2 equals the vehicle's power moves the platform.
            if (vehicle.getPower() != n2) {
                return;
            }
            // Without a rider the platform always lowers, whatever the state.
            if (!b) {
                state = 3;
            }
            if (state == 0) {
                if (VehicleController.sprites.size() == 1) {
                    final Vehicle vehicle2 = (Vehicle)VehicleController.sprites.elementAt(0);
                    if (vehicle2.getState() == 6) {
                        // Snaps the rider's bottom to the platform top. Each call halves the
                        // remaining horizontal gap, so 40 pixels off becomes 20, then 10.
                        vehicle2.posY = currentY - vehicle2.height;
                        if (vehicle2.velY > 0) {
                            vehicle2.velY = 0;
                        }
                        vehicle2.posX += (targetX - vehicle2.posX) / 2;
                        vehicle2.velX = 0;
                        // Headings above 5 shrink by a fifth per call. Headings of 5 or less,
                        // including negative values, are set to zero.
                        if (vehicle2.heading != 0) {
                            if (vehicle2.heading > 5) {
                                vehicle2.heading -= vehicle2.heading / 5;
                            }
                            else {
                                vehicle2.heading = 0;
                            }
                        }
                    }
                }
            }
            else if (state == 4) {
                elapsed += n;
                if (VehicleController.sprites.size() == 1) {
                    final Vehicle vehicle3 = (Vehicle)VehicleController.sprites.elementAt(0);
                    if (vehicle3.getState() == 6) {
                        vehicle3.posY = currentY - vehicle3.height;
                        if (vehicle3.velY > 0) {
                            vehicle3.velY = 0;
                        }
                        vehicle3.posX += (targetX - vehicle3.posX) / 2;
                        vehicle3.velX = 0;
                        if (vehicle3.heading != 0) {
                            if (vehicle3.heading > 5) {
                                vehicle3.heading -= vehicle3.heading / 5;
                            }
                            else {
                                vehicle3.heading = 0;
                            }
                        }
                    }
                }
                // The rider must stay attached for more than 1500 units of accumulated n before
                // the lift starts.
                if (elapsed > 1500 && VehicleController.sprites.size() == 1 && ((Vehicle)VehicleController.sprites.elementAt(0)).getState() == 6) {
                    state = 1;
                }
            }
            else if (state == 1) {
                // Rises 5 pixels per call, regardless of n.
                currentY -= 20480;
                if (VehicleController.sprites.size() == 1) {
                    final Vehicle vehicle4 = (Vehicle)VehicleController.sprites.elementAt(0);
                    if (vehicle4.getState() == 6) {
                        vehicle4.posY = currentY - vehicle4.height;
                        if (vehicle4.velY > 0) {
                            vehicle4.velY = 0;
                        }
                        vehicle4.posX += (targetX - vehicle4.posX) / 2;
                        vehicle4.velX = 0;
                    }
                }
                if (currentY <= minY) {
                    state = 2;
                }
            }
            else if (state == 3) {
                // Lowers 300 pixels per 1000 units of n. An n above 1747 overflows the product.
                currentY += 1228800 * n / 1000;
                // Clamps at the rest height so the platform never ends up below it.
                if (currentY >= maxY - 204800) {
                    currentY = maxY - 204800;
                    state = 0;
                }
            }
            else if (state == 2 && VehicleController.sprites.size() == 1) {
                final Vehicle vehicle5 = (Vehicle)VehicleController.sprites.elementAt(0);
                if (vehicle5.getState() == 6) {
                    vehicle5.posY = currentY - vehicle5.height;
                    if (vehicle5.velY > 0) {
                        vehicle5.velY = 0;
                    }
                    vehicle5.posX += (targetX - vehicle5.posX) / 2;
                    vehicle5.velX = 0;
                }
            }
        }
    }
    
    public final void draw(final Graphics graphics, final int n, final int n2, final int lastFrame) {
        // Drawing happens once per frame id. A second call with the same id draws nothing.
        if (lastFrame != this.lastFrame) {
            this.lastFrame = lastFrame;
            // The shadow lengthens with height. At rest, 50 pixels above maxY, it reaches 100
            // pixels.
            this.shadowDrop = 50 + (maxY - currentY >> 12);
            final int sin = TrigMath.sin(GameCanvas.cameraAngle);
            final int cos = TrigMath.cos(GameCanvas.cameraAngle);
            final int n3 = (targetX >> 12) - n;
            final int n4 = (currentY >> 12) - n2;
            // screen points rotated by the camera angle, rounded 12-bit fixed point
            final int n5 = GameConfig.canvasWidth / 2 + ((n3 - 50) * cos - (n4 + 15) * sin + 2048 >> 12);
            final int n6 = GameConfig.canvasHeight / 2 + ((n3 - 50) * sin + (n4 + 15) * cos + 2048 >> 12);
            final int n7 = GameConfig.canvasWidth / 2 + ((n3 + 50) * cos - (n4 + 15) * sin + 2048 >> 12);
            final int n8 = GameConfig.canvasHeight / 2 + ((n3 + 50) * sin + (n4 + 15) * cos + 2048 >> 12);
            final int n9 = ((n3 - 50) * cos - (shadowDrop + n4) * sin + 2048 >> 12) + GameConfig.canvasWidth / 2;
            final int n10 = ((n3 - 50) * sin + (shadowDrop + n4) * cos + 2048 >> 12) + GameConfig.canvasHeight / 2;
            final int n11 = (n3 + 50) * cos - (shadowDrop + n4) * sin + 2048 >> 12;
            final int n12 = GameConfig.canvasWidth / 2 + n11;
            final int n13 = (n3 + 50) * sin + (shadowDrop + n4) * cos + 2048 >> 12;
            final int n14 = GameConfig.canvasHeight / 2 + n13;
            final int n15 = GameConfig.canvasWidth / 2 + ((n3 - 20) * cos - (n4 + 35) * sin + 2048 >> 12);
            final int n16 = GameConfig.canvasHeight / 2 + ((n3 - 20) * sin + (n4 + 35) * cos + 2048 >> 12);
            final int n17 = GameConfig.canvasWidth / 2 + ((n3 + 20) * cos - (n4 + 35) * sin + 2048 >> 12);
            final int n18 = GameConfig.canvasHeight / 2 + ((n3 + 20) * sin + (n4 + 35) * cos + 2048 >> 12);
            final int n19 = GameConfig.canvasWidth / 2 + (n3 * cos - (n4 + 65) * sin + 2048 >> 12);
            final int n20 = GameConfig.canvasHeight / 2 + (n3 * sin + (n4 + 65) * cos + 2048 >> 12);
            final int n21 = GameConfig.canvasWidth / 2 + ((n3 - 35) * cos - n4 * sin + 2048 >> 12);
            final int n22 = GameConfig.canvasHeight / 2 + ((n3 - 35) * sin + n4 * cos + 2048 >> 12);
            final int n23 = GameConfig.canvasWidth / 2 + ((n3 + 35) * cos - n4 * sin + 2048 >> 12);
            final int n24 = GameConfig.canvasHeight / 2 + ((n3 + 35) * sin + n4 * cos + 2048 >> 12);
            final int n25 = GameConfig.canvasWidth / 2 + ((n3 + 35) * cos - (n4 + 15) * sin + 2048 >> 12);
            final int n26 = GameConfig.canvasHeight / 2 + ((n3 + 35) * sin + (n4 + 15) * cos + 2048 >> 12);
            final int n27 = GameConfig.canvasWidth / 2 + ((n3 - 35) * cos - (n4 + 15) * sin + 2048 >> 12);
            final int n28 = GameConfig.canvasHeight / 2 + ((n3 - 35) * sin + (n4 + 15) * cos + 2048 >> 12);
            graphics.setColor(15014490);
            GameCanvas.drawShadedQuad(graphics, n5, n6, n7, n8, n12, n14);
            GameCanvas.drawShadedQuad(graphics, n5, n6, n9, n10, n12, n14);
            GameCanvas.drawShadedQuad(graphics, n21, n22, n23, n24, n12, n14);
            GameCanvas.drawShadedQuad(graphics, n21, n22, n9, n10, n12, n14);
            graphics.fillArc(n25 - radius, n26 - radius, radius << 1, radius << 1, 0, 360);
            graphics.fillArc(n27 - radius, n28 - radius, radius << 1, radius << 1, 0, 360);
            GameCanvas.stageSprites[2].draw(graphics, n15, n16, 0);
            GameCanvas.stageSprites[2].draw(graphics, n17, n18, 0);
            GameCanvas.stageSprites[3].draw(graphics, n15, n16, 0);
            GameCanvas.stageSprites[3].draw(graphics, n17, n18, 0);
            graphics.setColor(6687744);
            if (state != 1) {
                // Converts an angle where 256 is a full turn into degrees, so 64 becomes 90 and
                // the arc turns with the camera.
                final int n29 = GameCanvas.cameraAngle * 360 >> 8;
                graphics.fillArc(n19 - largeRadius, n20 - largeRadius, largeRadius << 1, largeRadius << 1, 180 - n29, 180);
                graphics.setColor(15014490);
                graphics.fillArc(n19 - midRadius, n20 - midRadius, midRadius << 1, midRadius << 1, 180 - n29 - 10, 200);
            }
            else {
                // While rising, the shape is placed 84 pixels below the platform point before
                // rotation.
                final int n30 = n4 + 84;
                final int n31 = (n3 * cos - n30 * sin >> 12) + VehicleController.centerX;
                final int n32 = (n30 * cos + n3 * sin >> 12) + VehicleController.centerY;
                pointsCache = VehicleController.shapePoints;
                // shapePoints must hold a multiple of three points. Its 54 points give 18
                // triangles.
                for (int i = 0; i < pointsCache.length; i += 3) {
                    GameCanvas.drawShadedQuad(graphics, (pointsCache[i][0] * cos - pointsCache[i][1] * sin + 2048 >> 12) + n31, (pointsCache[i][0] * sin + pointsCache[i][1] * cos + 2048 >> 12) + n32, (pointsCache[i + 1][0] * cos - pointsCache[i + 1][1] * sin + 2048 >> 12) + n31, (pointsCache[i + 1][0] * sin + pointsCache[i + 1][1] * cos + 2048 >> 12) + n32, (pointsCache[i + 2][0] * cos - pointsCache[i + 2][1] * sin + 2048 >> 12) + n31, (pointsCache[i + 2][0] * sin + pointsCache[i + 2][1] * cos + 2048 >> 12) + n32);
                }
            }
        }
    }
    
    static {
        // The screen center, used as the offset for the shape drawn while rising.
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
