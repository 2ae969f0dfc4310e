/*
 * Runs a lift for a single vehicle. update detects the vehicle dropping onto the platform while
 * falling, holds it on top, raises it at two speeds, throws it upward and then lowers the platform
 * again; draw renders the platform, column and model under the camera rotation. Vertical positions
 * are 12-bit fixed point, and the platform height hoverY links update to draw. setUnits and
 * setView must be called before update, which reads the shared vehicle list and camera. The state
 * switch runs only when the vehicle's power equals the power passed in, which a catch sets.
 */
import app.ui.Graphics;
import java.util.Vector;

// Lift that catches a vehicle, raises it and launches it upward.
// States: 0 resting, 4 holding, 1 rising, 2 waiting, 5 fast rise and launch, 3 returning.
public final class Hovercraft {
    private static Vector units;
    private static GameCanvas view;
    private static final int centerX;
    private static final int centerY;
    private static final int[][] modelPoints;
    private int depth;
    private int timer;
    private int[][] drawPoints;
    private int state = 0;
    /**
     * Set while the caught vehicle is in state 6 and cleared in state 3; whenever it is false, the
     * switch is forced into state 3.
     */
    private boolean deployed = false;
    private int radius = 15;
    private int posX;
    private int baseY;
    /**
     * Platform top in fixed point; it starts 50 pixels above baseY and moves between 50 and 200
     * pixels above it.
     */
    private int hoverY;

    static {
        centerX = GameConfig.canvasWidth >> 1;
        centerY = GameConfig.canvasHeight >> 1;
        modelPoints = new int[][] {
            {-36, -67}, {-6, -90}, {-1, -52}, {-4, -60}, {16, -87}, {40, -62},
            {8, -22}, {-7, -22}, {3, -27}, {3, -27}, {-7, -22}, {-2, -27},
            {6, -12}, {8, -22}, {12, -13}, {8, 23}, {-7, 23}, {3, 28},
            {3, 28}, {-7, 23}, {-2, 28}, {6, 13}, {8, 23}, {12, 14},
            {-5, 13}, {-7, 23}, {-11, 14}, {-5, -12}, {-7, -22}, {-11, -13},
            {-4, -13}, {-11, -13}, {-11, 14}, {5, -13}, {12, -13}, {12, 14},
            {12, 14}, {5, 14}, {8, -13}, {-11, 14}, {-4, 14}, {-7, -13},
            {-7, 23}, {8, 23}, {8, -22}, {8, -22}, {-7, -22}, {-7, 23},
            {12, -13}, {14, 3}, {12, 14}, {-11, -13}, {-13, 3}, {-11, 14}
        };
    }

    public Hovercraft(int x, int y) {
        posX = x << 12;
        baseY = y << 12;
        hoverY = baseY - (50 << 12);
    }

    public static void setUnits(Vector units) {
        Hovercraft.units = units;
    }

    public static void setView(GameCanvas view) {
        Hovercraft.view = view;
    }

    public final void update(int dt, int power) {
        // Lifts more than a screen width from the camera in x are not updated.
        if (Math.abs((posX >> 12) - view.cameraX) > GameConfig.screenWidth) {
            return;
        }
        Vehicle v = (Vehicle) units.elementAt(0);
        // Catch logic runs only when there is exactly one vehicle. With more, every vehicle is set
        // to mode 3 and v ends as the last one, whose power is then checked.
        if (units.size() == 1) {
            if (Math.abs(posX - v.posX) < 50 << 12) {
                // A vehicle that jumps while held is released and the platform returns.
                if (v.jumped && v.getState() == 6) {
                    v.setState(0);
                    state = 3;
                }
                // Mode 0 when the vehicle's bottom (posY + height) is at or above the platform top
                // and mode 2 when below it; mode 3 when more than 50 pixels away.
                if (v.posY + v.height <= hoverY) {
                    v.setMode(0, posX);
                } else {
                    v.setMode(2, posX);
                }
            } else {
                v.setMode(3, posX);
            }
            // A catch is a move from above to below the platform top within one call, while
            // falling (velY > 0) and not in state 9. The vehicle is then held (state 6), takes
            // this call's power, and the hold timer starts.
            if (v.getPrevMode() == 0 && v.getMode() == 2 && v.velY > 0 && v.getState() != 9) {
                v.setState(6);
                v.setMode(1, posX);
                v.setPower(power);
                state = 4;
                timer = 0;
            }
            if (v.getState() == 6) {
                v.onGround = true;
                v.checkedStep = false;
                deployed = true;
            }
        } else {
            for (int i = 0; i < units.size(); ++i) {
                v = (Vehicle) units.elementAt(i);
                v.setMode(3, posX);
            }
        }
        // Nothing below runs unless the vehicle's power matches this call's power.
        if (v.getPower() != power) {
            return;
        }
        if (!deployed) {
            state = 3;
        }
        switch (state) {
            case 0:
                if (units.size() == 1) {
                    Vehicle vv = (Vehicle) units.elementAt(0);
                    if (vv.getState() == 6) {
                        // Each holding branch pins the vehicle's bottom to the platform, drops any
                        // downward speed, moves the vehicle halfway to the lift's x per call and
                        // damps its heading by a fifth. With integer division a heading below 5 in
                        // size no longer changes; 12 becomes 10.
                        vv.posY = hoverY - vv.height;
                        if (vv.velY > 0) vv.velY = 0;
                        vv.posX += posX - vv.posX >> 1;
                        vv.velX = 0;
                        if (vv.heading != 0) {
                            vv.heading -= vv.heading / 5;
                        }
                    }
                }
                break;
            case 1:
                // Rises 0.05 pixel per millisecond: dt = 40 gives (200 << 12) / 100 = 8192, which
                // is two pixels.
                hoverY -= (dt * 5 << 12) / 100;
                for (int i = 0; i < units.size(); ++i) {
                    Vehicle vv = (Vehicle) units.elementAt(i);
                    if (vv.getState() == 6) {
                        vv.posY = hoverY - vv.height;
                        if (vv.velY > 0) vv.velY = 0;
                        vv.posX += posX - vv.posX >> 1;
                        vv.velX = 0;
                        if (vv.heading != 0) vv.heading -= vv.heading / 5;
                    }
                }
                // Stops rising 100 pixels above the base, which is 50 above the rest height.
                if (hoverY <= baseY - (100 << 12)) {
                    state = 2;
                    timer = 0;
                }
                break;
            case 4:
                timer += dt;
                // After more than 1500 ms of holding a single held vehicle, the lift starts
                // rising.
                if (timer > 1500 && units.size() == 1) {
                    Vehicle vv = (Vehicle) units.elementAt(0);
                    if (vv.getState() == 6) {
                        state = 1;
                    }
                }
                for (int i = 0; i < units.size(); ++i) {
                    Vehicle vv = (Vehicle) units.elementAt(i);
                    if (vv.getState() == 6) {
                        vv.posY = hoverY - vv.height;
                        if (vv.velY > 0) vv.velY = 0;
                        vv.posX += posX - vv.posX >> 1;
                        vv.velX = 0;
                        if (vv.heading != 0) vv.heading -= vv.heading / 5;
                    }
                }
                break;
            case 2:
                timer += dt;
                // Waits more than 2000 ms at the top before the fast rise.
                if (timer > 2000) {
                    state = 5;
                }
                if (units.size() == 1) {
                    Vehicle vv = (Vehicle) units.elementAt(0);
                    if (vv.getState() == 6) {
                        vv.posY = hoverY - vv.height;
                        if (vv.velY > 0) vv.velY = 0;
                        vv.posX += posX - vv.posX >> 1;
                        vv.velX = 0;
                        if (vv.heading != 0) vv.heading -= vv.heading / 5;
                    }
                }
                break;
            case 5:
                // The step is divided by dt, so it grows as frames get shorter: 6451200 is 1575 <<
                // 12, and dt = 40 gives 161280, about 39 pixels. dt must not be 0.
                hoverY -= 6451200 / dt;
                if (units.size() == 1) {
                    Vehicle vv = (Vehicle) units.elementAt(0);
                    vv.setAnchor(vv.posX, vv.posY);
                    // At 200 pixels above the base the vehicle is released with an upward speed;
                    // dt = 40 gives (40 - 35) * 35 - 15000 = -14825.
                    if (hoverY <= baseY - (200 << 12)) {
                        if (vv.getState() == 6) {
                            vv.posY = hoverY - vv.height;
                            vv.posX += posX - vv.posX >> 1;
                            vv.setAnchor(vv.posX, vv.posY);
                            if (vv.velY > 0) vv.velY = 0;
                            vv.velY = (dt - 35) * 35 - 15000;
                            vv.setState(0);
                            vv.launched = false;
                            vv.onGround = false;
                            if (vv.heading != 0) {
                                vv.heading -= vv.heading / 5;
                            }
                        }
                        state = 3;
                    } else if (vv.getState() == 6) {
                        vv.posY = hoverY - vv.height;
                        if (vv.velY > 0) vv.velY = 0;
                        vv.posX += posX - vv.posX >> 1;
                        vv.velX = 0;
                    }
                }
                break;
            case 3:
                deployed = false;
                // Descends 0.25 pixel per millisecond, 10 pixels at dt = 40, and is clamped at the
                // rest height, where the lift goes back to state 0.
                hoverY += (dt * 25 << 12) / 100;
                if (hoverY >= baseY - (50 << 12)) {
                    hoverY = baseY - (50 << 12);
                    state = 0;
                }
                break;
        }
        // A single vehicle in state 9 sends a moving lift back down.
        if (units.size() == 1 && ((Vehicle) units.elementAt(0)).getState() == 9 && state != 0) {
            state = 3;
        }
    }

    public final void draw(Graphics g, int camX, int camY) {
        // Every drawn point is an offset from the lift in screen pixels, rotated about the screen
        // centre by the camera angle with 12-bit fixed sin and cos.
        depth = baseY - hoverY >> 12;
        int angle = GameCanvas.cameraAngle;
        int s = TrigMath.sin(angle);
        int c = TrigMath.cos(angle);
        int wx = (posX >> 12) - camX;
        int wy = (hoverY >> 12) - camY;

        int tlx = wx - 50;
        int tly = wy + 15;
        int sx = centerX + (tlx * c - tly * s >> 12);
        int sy = centerY + (tlx * s + tly * c >> 12);

        int trx = wx + 50;
        int trY = wy + 15;
        int srx = centerX + (trx * c - trY * s >> 12);
        int sry = centerY + (trx * s + trY * c >> 12);

        int bsx = wx - 50;
        int bsy = wy + depth;
        int bdx = centerX + (bsx * c - bsy * s >> 12);
        int bdy = centerY + (bsx * s + bsy * c >> 12);

        int behx = wx + 50;
        int behy = wy + depth;
        int behx2 = centerX + (behx * c - behy * s >> 12);
        int behy2 = centerY + (behx * s + behy * c >> 12);

        int llx = wx - 21;
        int lly = wy + 35;
        int wlx = centerX + (llx * c - lly * s >> 12);
        int wly = centerY + (llx * s + lly * c >> 12);

        int rlx = wx + 21;
        int rly = wy + 35;
        int wrx = centerX + (rlx * c - rly * s >> 12);
        int wroty = centerY + (rlx * s + rly * c >> 12);

        int rux = wx - 35;
        int ruy = wy;
        int sux = centerX + (rux * c - ruy * s >> 12);
        int suy = centerY + (rux * s + ruy * c >> 12);

        int lux = wx + 35;
        int luy = wy;
        int srx2 = centerX + (lux * c - luy * s >> 12);
        int sry2 = centerY + (lux * s + luy * c >> 12);

        int rlx2 = wx + 35;
        int rly2 = wy + 15;
        int srx3 = centerX + (rlx2 * c - rly2 * s >> 12);
        int sry3 = centerY + (rlx2 * s + rly2 * c >> 12);

        int llx2 = wx - 35;
        int lly2 = wy + 15;
        int slx = centerX + (llx2 * c - lly2 * s >> 12);
        int sly = centerY + (llx2 * s + lly2 * c >> 12);

        g.setColor(0xAAAA00);

        // Each pair of triangles forms one quad. The first spans 50 pixels either side at 15 below
        // the top down to the base; the second spans 35 either side at the top down to the base.
        GameCanvas.drawShadedQuad(g, sx, sy, srx, sry, behx2, behy2);
        GameCanvas.drawShadedQuad(g, sx, sy, bdx, bdy, behx2, behy2);

        GameCanvas.drawShadedQuad(g, sux, suy, srx2, sry2, behx2, behy2);
        GameCanvas.drawShadedQuad(g, sux, suy, bdx, bdy, behx2, behy2);

        // Discs of radius 15, centred 35 pixels either side and 15 below the top.
        g.fillArc(srx3 - radius, sry3 - radius, radius << 1, radius << 1, 0, 360);
        g.fillArc(slx - radius, sly - radius, radius << 1, radius << 1, 0, 360);

        // Sprites 4 then 5 are drawn at the same two points, 21 pixels either side and 35 below
        // the top.
        GameCanvas.stageSprites[4].draw(g, wlx, wly, 0);
        GameCanvas.stageSprites[4].draw(g, wrx, wroty, 0);
        GameCanvas.stageSprites[5].draw(g, wlx, wly, 0);
        GameCanvas.stageSprites[5].draw(g, wrx, wroty, 0);

        int nx = wx;
        int ny = wy + 94;
        int nx2 = centerX + (nx * c - ny * s >> 12);
        int ny2 = centerY + (nx * s + ny * c >> 12);

        drawPoints = modelPoints;
        g.setColor(0xAAAA00);
        int i = 0;
        // Points are read three at a time as 18 triangles, anchored 94 pixels below the top. The
        // first two triangles use the lift colour, and from point 6 on they are dark red. Adding
        // 2048 before the shift rounds each rotated offset to the nearest pixel.
        while (i < drawPoints.length) {
            if (i == 6) {
                g.setColor(0x660000);
            }
            int px0 = drawPoints[i][0];
            int py0 = drawPoints[i][1];
            int px1 = drawPoints[i + 1][0];
            int py1 = drawPoints[i + 1][1];
            int px2 = drawPoints[i + 2][0];
            int py2 = drawPoints[i + 2][1];
            int rx0 = px0 * c - py0 * s + 2048 >> 12;
            int ry0 = px0 * s + py0 * c + 2048 >> 12;
            int rx1 = px1 * c - py1 * s + 2048 >> 12;
            int ry1 = px1 * s + py1 * c + 2048 >> 12;
            int rx2 = px2 * c - py2 * s + 2048 >> 12;
            int ry2 = px2 * s + py2 * c + 2048 >> 12;
            GameCanvas.drawShadedQuad(g, nx2 + rx0, ny2 + ry0, nx2 + rx1, ny2 + ry1,
                nx2 + rx2, ny2 + ry2);
            i += 3;
        }
    }
}
