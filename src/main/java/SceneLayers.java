/*
 * Holds the content of one 240 by 240 map cell at cellX, cellY: short id arrays, drawable layers,
 * triggers and other map objects, kept in public arrays that this class never allocates. Every add
 * method except addTrigger writes at one shared count and increments it, so reset must come before
 * filling the next array. tickAll advances the objects, and checkCollisions tests a vehicle
 * against the layers and triggers and reacts by object type. paint and paintShadows draw the base
 * and overlay passes, and release tears everything down.
 */
import java.util.Vector;
import app.ui.Graphics;

public final class SceneLayers {

    /**
     * Shared write index for the add methods. Example: three addTrackId calls followed by
     * addFrontSprite, with no reset between them, write frontSprites[3].
     */
    private int count;
    public short[] cellMap;
    public short[] cellMeta;
    public short[] cellTypes;
    public short[] trackIds;
    public short[] controllerZoneIds;
    public short[] hoverZoneIds;
    public int cellMapCount;
    public int cellMetaCount;
    public int cellTypesCount;
    /**
     * handleCollisions treats frontSprites and backSprites as blocking layers, so which array an
     * object sits in changes how contact is tested.
     */
    public Drawable[] frontSprites;
    public Drawable[] midSprites;
    public Drawable[] backSprites;
    public Drawable[] shots;
    public Drawable[] effects;
    public Vector triggers;
    public Rail[] walls;
    public RadialWheel[] gates;
    public HeadingArrow[] signs;
    public Gauge[] switches;
    public MapSprite[] traps;
    public Halo[] hazards;
    public MapArea[] areas;
    private GameCanvas canvas;
    private int cellX;
    private int cellY;
    private int cellWidth;
    private int cellHeight;

    public SceneLayers(GameCanvas canvas, int cellX, int cellY) {
        this.canvas = canvas;
        this.cellX = cellX;
        this.cellY = cellY;
        this.cellWidth = 240;
        this.cellHeight = 240;
    }

    /**
     * Mode 0 calls draw, and any other mode calls drawShadow. A null layer and null slots are
     * skipped.
     */
    private static void paintLayer(Graphics graphics, Drawable[] layer, int x, int y, int angle, int mode) {
        if (layer != null) {
            for (Drawable drawable : layer) {
                if (drawable != null) {
                    if (mode == 0) {
                        drawable.draw(graphics, x, y, angle);
                    } else {
                        drawable.drawShadow(graphics, x, y, angle);
                    }
                }
            }
        }
    }

    /**
     * Each live slot is released and then cleared, so a second call finds only nulls.
     */
    private static void releaseLayer(Drawable[] layer) {
        if (layer != null) {
            for (int i = 0; i < layer.length; i++) {
                if (layer[i] != null) {
                    layer[i].release();
                    layer[i] = null;
                }
            }
        }
    }

    /**
     * Every live drawable advances by delta. A Marker also gets sprite idx % 3, so neighbouring
     * slots cycle through sprites 0, 1 and 2.
     */
    private static void updateLayer(Drawable[] layer, int delta) {
        if (layer != null) {
            int length = layer.length;
            for (int idx = 0; idx < length; idx++) {
                Drawable drawable = layer[idx];
                if (drawable != null) {
                    drawable.collide(delta);
                    if (drawable instanceof Marker) {
                        ((Marker)drawable).spriteId = idx % 3;
                    }
                }
            }
            // Runs after each non-null layer passed in, then copies the canvas deltaY into
            // pendingCount.
            GameCanvas.instance.stepAnimation(7, delta);
            GameCanvas.pendingCount = GameCanvas.instance.deltaY;
        }
    }

    private void handleCollisions(Drawable[] layer, Vehicle vehicle) {
        if (layer != null) {
            int blocking;
            // Compared by reference, so only these two very arrays block; a copy of either one
            // would not.
            if (layer == frontSprites || layer == backSprites) {
                blocking = 1;
            } else {
                blocking = 0;
            }
            // In handleCollisions, a vehicle with the secondary colour, such as the one spawned
            // below, triggers nothing.
            if (vehicle.color != Vehicle.colorSecondary) {
                int length = layer.length;
                // Positions and height are 12-bit fixed point; the shift gives whole units for the
                // tests below.
                int vx = vehicle.posX >> 12;
                int vy = vehicle.posY >> 12;
                int prevX = vehicle.prevX >> 12;
                int prevY = vehicle.prevY >> 12;
                int moveX = vx - prevX;
                int moveY = vy - prevY;
                int reach = vehicle.height >> 12;
                // (nx, ny) is the move vector turned a quarter turn and scaled to a length of
                // about 4096, so (n·d) >> 12 is a point's sideways distance from the line of
                // motion. With no movement it stays unscaled.
                int nx = -moveY;
                int dist = TrigMath.approxDistance(nx, moveX);
                int ny;
                if (dist != 0) {
                    nx = (nx << 12) / dist;
                    ny = (moveX << 12) / dist;
                } else {
                    ny = moveX;
                }
                // For blocking layers the test point moves back to the middle of the last step and
                // the reach grows to the step length, so a fast move that jumps over a sprite
                // still hits it. Example: a move from x 100 to 120 tests from x 110 with a reach
                // of at least about 20.
                if (blocking != 0) {
                    reach = dist > reach ? dist : reach;
                    vy -= moveY >> 1;
                    vx -= moveX >> 1;
                }
                for (int idx = 0; idx < length; idx++) {
                    Drawable drawable = layer[idx];
                    if (drawable != null) {
                        int[] bounds = drawable.getPoints();
                        int dx = vx - bounds[0];
                        int dy = vy - bounds[1];
                        int rr = bounds[2] + reach;
                        // Circle overlap test: the squared distance between centres is below
                        // (sprite radius + reach) squared.
                        if (dx * dx + dy * dy < rr * rr) {
                            // A blocking sprite must also lie within the vehicle height of the
                            // motion line. If that fails, or the layer does not block, the type
                            // checks below run instead.
                            if (blocking != 0 && Math.abs((nx * dx >> 12) + (ny * dy >> 12)) < vehicle.height >> 12) {
                                if (drawable instanceof Marker) {
                                    // The marker is counted only on first contact, from state 0.
                                    if (drawable.getState() == 0) {
                                        canvas.countMarker();
                                    }
                                    // State 3 is left alone; every other state is sent 1 on each
                                    // contact.
                                    if (drawable.getState() != 3) {
                                        drawable.tick(1);
                                    }
                                } else if (drawable instanceof TargetMarker) {
                                    // First contact counts a fruit and raises the vehicle once; a
                                    // target already in state 2 is no longer ticked.
                                    if (drawable.getState() == 0) {
                                        canvas.countFruit();
                                        vehicle.elevate(1);
                                    }
                                    if (drawable.getState() != 2) {
                                        drawable.tick(1);
                                    }
                                }
                            } else if (drawable instanceof Pendulum) {
                                // Only a swinging pendulum in state 0 is launched; later contacts
                                // do nothing.
                                if (drawable.getState() == 0) {
                                    drawable.tick(1);
                                }
                            } else if (drawable instanceof HaloEffect) {
                                // Without graceReady the whole method returns, so later slots of
                                // this layer, including their removal of finished pendulums, wait
                                // for another call.
                                if (!vehicle.graceReady) {
                                    return;
                                }
                                long dist1 = TrigMath.approxDistance(vehicle.velX, vehicle.velY);
                                int spawnX = vehicle.posX;
                                int spawnY = vehicle.posY;
                                // A moving vehicle is pushed back 20 whole units along its last
                                // step and stopped. Example: a step of 8192 in x, with a length of
                                // about 8192, gives 8192 * 20 / 8192 = 20, which becomes 81920 in
                                // fixed point.
                                if (dist1 != 0L) {
                                    int ddx = vehicle.posX - vehicle.prevX;
                                    int ddy = vehicle.posY - vehicle.prevY;
                                    long dist2 = TrigMath.approxDistance(ddx, ddy);
                                    vehicle.posX = (int)(vehicle.posX - (ddx * 20 / dist2 << 12));
                                    vehicle.posY = (int)(vehicle.posY - (ddy * 20 / dist2 << 12));
                                    vehicle.velX = 0;
                                    vehicle.velY = 0;
                                } else {
                                    // A still vehicle goes back to its previous position and gets
                                    // a velocity of 2048, half a unit, on each axis, signed by the
                                    // side it is on relative to the sprite centre.
                                    int dirX = TrigMath.sign(dx);
                                    int dirY = TrigMath.sign(dy);
                                    vehicle.velX = dirX << 11;
                                    vehicle.velY = dirY << 11;
                                    vehicle.posX = vehicle.prevX;
                                    vehicle.posY = vehicle.prevY;
                                }
                                vehicle.descend();
                                // The spawn starts where the vehicle stood before the push and
                                // carries the secondary colour, so it skips these layers itself.
                                Vehicle spawned = canvas.addEntity(spawnX, spawnY, 32768);
                                spawned.setColor(Vehicle.colorSecondary);
                                // When both components are at least 512 the velocity is mirrored
                                // in x; otherwise it is mirrored and tripled. After a push both
                                // are 0, so the spawn starts still, and from (-2048, 2048) it gets
                                // (6144, 6144).
                                if (vehicle.velX >= 512 && vehicle.velY >= 512) {
                                    spawned.velX = -vehicle.velX;
                                    spawned.velY = vehicle.velY;
                                } else {
                                    spawned.velX = vehicle.velX * -3;
                                    spawned.velY = vehicle.velY * 3;
                                }
                            } else if (drawable instanceof Chaser) {
                                Chaser chaser = (Chaser) drawable;
                                if (chaser.state == 1) {
                                    chaser.tick(2);
                                }
                            }
                        }
                        // Runs for every live slot, touched or not: a pendulum whose flight has
                        // ended is counted and its slot cleared.
                        if (drawable instanceof Pendulum && drawable.getState() == 2) {
                            canvas.countPendulum();
                            layer[idx] = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * The gates, signs and switches arrays are walked without null checks, so they must have no
     * empty slots here; walls and traps only have their slots cleared.
     */
    public final void release() {
        this.cellMap = null;
        this.cellMeta = null;
        this.cellTypes = null;
        this.trackIds = null;
        this.controllerZoneIds = null;
        this.hoverZoneIds = null;
        releaseLayer(this.frontSprites);
        this.frontSprites = null;
        releaseLayer(this.midSprites);
        this.midSprites = null;
        releaseLayer(this.backSprites);
        this.backSprites = null;
        releaseLayer(this.shots);
        this.shots = null;
        if (this.triggers != null) {
            this.triggers.removeAllElements();
        }
        this.triggers = null;
        if (this.walls != null) {
            for (int i = 0; i < this.walls.length; i++) {
                this.walls[i] = null;
            }
        }
        this.walls = null;
        if (this.gates != null) {
            for (int i = 0; i < this.gates.length; i++) {
                this.gates[i].reset();
                this.gates[i] = null;
            }
        }
        this.gates = null;
        if (this.signs != null) {
            for (int i = 0; i < this.signs.length; i++) {
                this.signs[i].release();
                this.signs[i] = null;
            }
        }
        this.signs = null;
        if (this.effects != null) {
            releaseLayer(this.effects);
        }
        this.effects = null;
        if (this.switches != null) {
            for (int i = 0; i < this.switches.length; i++) {
                this.switches[i].clear();
                this.switches[i] = null;
            }
        }
        this.switches = null;
        if (this.traps != null) {
            for (int i = 0; i < this.traps.length; i++) {
                this.traps[i] = null;
            }
        }
        this.traps = null;
        this.canvas = null;
    }

    /**
     * Like the other indexed add methods, this writes at the shared count with no bounds check, so
     * the target array must exist and be long enough.
     */
    public final void addTrackId(int value) {
        this.trackIds[this.count] = (short)value;
        this.count++;
    }

    /**
     * The base pass draws back to front, with effects on top; a Pendulum shows here only while it
     * swings.
     */
    public final void paint(Graphics graphics, int x, int y, int angle) {
        paintLayer(graphics, this.backSprites, x, y, angle, 0);
        paintLayer(graphics, this.midSprites, x, y, angle, 0);
        paintLayer(graphics, this.frontSprites, x, y, angle, 0);
        paintLayer(graphics, this.effects, x, y, angle, 0);
    }

    public final void addFrontSprite(Marker marker) {
        this.frontSprites[this.count] = marker;
        this.count++;
    }

    public final void addShot(HaloEffect shot) {
        this.shots[this.count] = shot;
        this.count++;
    }

    public final void addBackSprite(TargetMarker marker) {
        this.backSprites[this.count] = marker;
        this.count++;
    }

    public final void addArea(MapArea coin) {
        this.areas[this.count] = coin;
        this.count++;
    }

    public final void addTrap(MapSprite trap) {
        this.traps[this.count] = trap;
        this.count++;
    }

    public final void addSign(HeadingArrow sign) {
        this.signs[this.count] = sign;
        this.count++;
    }

    /**
     * Triggers use a lazily created Vector instead of the shared count.
     */
    public final void addTrigger(Chaser trigger) {
        if (this.triggers == null) {
            this.triggers = new Vector();
        }
        this.triggers.addElement(trigger);
    }

    public final void addHazard(Halo hazard) {
        this.hazards[this.count] = hazard;
        this.count++;
    }

    public final void addSwitch(Gauge sw) {
        this.switches[this.count] = sw;
        this.count++;
    }

    /**
     * Runs the back, front, mid and shot layers first, then the triggers.
     */
    public final void checkCollisions(Vehicle vehicle) {
        handleCollisions(this.backSprites, vehicle);
        handleCollisions(this.frontSprites, vehicle);
        handleCollisions(this.midSprites, vehicle);
        handleCollisions(this.shots, vehicle);
        Vector triggers = this.triggers;
        int vx = vehicle.posX >> 12;
        int vy = vehicle.posY >> 12;
        int reach = vehicle.height >> 12;
        if (triggers != null) {
            for (int i = 0; i < triggers.size(); i++) {
                Chaser chaser = (Chaser)triggers.elementAt(i);
                int[] bounds = chaser.getPoints();
                int dx = vx - bounds[0];
                int dy = vy - bounds[1];
                int rr = bounds[2] + reach;
                // Triggers use a plain circle test with no blocking or colour check, and only move
                // from state 1 to 2.
                if (dx * dx + dy * dy < rr * rr && chaser.state == 1) {
                    chaser.tick(2);
                }
            }
        }
    }

    public final void addEffect(Mine effect) {
        this.effects[this.count] = effect;
        this.count++;
    }

    public final void addWall(Rail wall) {
        this.walls[this.count] = wall;
        this.count++;
    }

    public final void addPendulum(Pendulum pendulum) {
        this.midSprites[this.count] = pendulum;
        this.count++;
    }

    public final void addGate(RadialWheel gate) {
        this.gates[this.count] = gate;
        this.count++;
    }

    /**
     * The comparisons are strict, so rectangles that only share an edge do not intersect: with the
     * cell at 0, 0, a rectangle at left 240 fails 240 < 240.
     */
    public final boolean intersects(int left, int top, int width, int height) {
        return cellX < left + width && left < cellX + cellWidth && cellY < top + height ? top < cellY + cellHeight : false;
    }

    public final void reset() {
        this.count = 0;
    }

    public final void addControllerZone(int value) {
        this.controllerZoneIds[this.count] = (short)value;
        this.count++;
    }

    /**
     * The overlay pass does not draw effects.
     */
    public final void paintShadows(Graphics graphics, int x, int y, int angle) {
        paintLayer(graphics, this.backSprites, x, y, angle, 1);
        paintLayer(graphics, this.midSprites, x, y, angle, 1);
        paintLayer(graphics, this.frontSprites, x, y, angle, 1);
    }

    public final void addHoverZone(int value) {
        this.hoverZoneIds[this.count] = (short)value;
        this.count++;
    }

    /**
     * Walls and gates are walked without null checks, so every slot of those arrays must be
     * filled.
     */
    public final void tickAll(int delta) {
        Rail[] walls = this.walls;
        if (walls != null) {
            for (Rail wall : walls) {
                wall.update();
            }
        }
        RadialWheel[] gates = this.gates;
        if (gates != null) {
            for (RadialWheel gate : gates) {
                gate.update(delta);
            }
        }
        if (this.triggers != null) {
            for (int i = 0; i < this.triggers.size(); i++) {
                ((Chaser)this.triggers.elementAt(i)).collide(delta);
            }
        }
        updateLayer(this.midSprites, delta);
        updateLayer(this.shots, delta);
        updateLayer(this.effects, delta);
        updateLayer(this.frontSprites, delta);
        updateLayer(this.backSprites, delta);

    }
}
