/*
 * Builds a looping track from cubic Bezier data and moves vehicles and track markers along it.
 * build must run first: it reads the control points, samples a main curve plus two offset side
 * curves, and places markers every 30 units on each. checkProximity starts a run when a vehicle
 * reaches the start point. advance then splits that vehicle, feeds the vehicles along the main
 * curve one after another, and goes back to state 0 once none is riding or waiting. Every
 * interpolate call writes into the shared result array, so callers copy its values before the next
 * call.
 */
import java.lang.reflect.Array;
import java.util.Vector;

public final class PathTrack {
    int lastFrame = -1;
    int[] result = new int[3];
    Vector vehicles;
    int[][] segments;
    SpriteFrame[] markerSprites;
    int[] samples;
    private int[][] bezierCurves;
    /**
     * Set to {startX, startY, stepLimit}: the centre and base radius of the start trigger checked
     * in checkProximity.
     */
    private int[] origin;
    private int state = 0;
    private GameCanvas game;
    private int startX;
    private int elapsed;
    private int startY;
    private int stepLimit;
    private int phase;

    public PathTrack(SpriteFrame[] markerSprites, GameCanvas game) {
        lastFrame = -1;
        stepLimit = 5;
        this.markerSprites = markerSprites;
        this.game = game;
    }

    // walks the given distance along a point list, starting at (x, y) before point index
    private int[] interpolate(int[] points, int distance, int x, int y, int index) {
        // Each pass consumes a whole edge while the remaining distance exceeds it; e.g. from (0,0)
        // over points 10,0,20,0 with distance 15, the first edge of 10 is consumed, leaving 5
        // toward (20,0), so the result is (15,0) with index 2.
        for(; index + 1 < points.length; index += 2) {
            int dx = points[index] - x;
            int dy = points[index + 1] - y;
            int length = TrigMath.approxDistance(dx, dy);
            if (distance <= length) {
                break;
            }

            x += points[index] - x;
            y += points[index + 1] - y;
            distance -= length;
        }

        // If the walk ran past the last point, index equals points.length and x, y are that point;
        // callers treat index == length as the end of the curve.
        if (index + 1 < points.length) {
            int dx = points[index] - x;
            int dy = points[index + 1] - y;
            int length = TrigMath.approxDistance(dx, dy);
            if (length != 0) {
                // Moves the leftover distance along the edge in 12-bit fixed point, i.e. dx *
                // distance / length.
                x += dx * (distance << 12) / length >> 12;
                y += (distance << 12) * dy / length >> 12;
            }
        }

        result[0] = x;
        result[1] = y;
        result[2] = index;
        return result;
    }

    public final void build() {
        // Each segment is one short added into phase followed by 8 shorts, four control points as
        // x,y pairs.
        byte segmentCount = TrigMath.readByte();
        int sampleCount = segmentCount << 3;
        samples = new int[sampleCount];

        for(int i = 0; i < sampleCount; ++i) {
            if (i % 8 == 0) {
                phase += TrigMath.readShort();
            }

            samples[i] = TrigMath.readShort();
        }

        startX = samples[0];
        startY = samples[1];
        // 16 ints per segment: 8 points sampled at t = 0, 512, ..., 3584, so a segment's end point
        // comes from the next segment's t = 0.
        int[] curveDims = new int[]{3, segmentCount << 3 << 1};
        bezierCurves = (int[][])Array.newInstance(Integer.TYPE, curveDims);

        // sample each cubic Bezier segment at 8 steps, t in 1/4096 units
        int out = 0;
        int remaining = segmentCount;
        int src = 0;
        while (true) {
            int next = remaining - 1;
            if (remaining <= 0) {
                break;
            }

            int x0 = samples[src];
            int y0 = samples[src + 1];
            int x1 = samples[src + 2];
            int y1 = samples[src + 3];
            int x2 = samples[src + 4];
            int y2 = samples[src + 5];
            int x3 = samples[src + 6];
            int y3 = samples[src + 7];
            src += 8;

            for(int t = 0; t < 4096; t += 512) {
                int u = 4096 - t;
                long u2 = u * u;
                long u3 = u * u2;
                long t2 = t * t;
                long t3 = t * t2;
                // u3 and t3 reach 4096^3 = 2^36, so the shift by 36 removes the fixed-point scale.
                bezierCurves[0][out] = (int)(3L * t2 * u * x2 + (x0 * u3 + t * 3 * u2 * x1) + x3 * t3 >> 36);
                bezierCurves[0][out + 1] = (int)(u2 * (t * 3) * y1 + u3 * y0 + t2 * 3L * u * y2 + y3 * t3 >> 36);
                out += 2;
            }

            remaining = next;
        }

        // side curves are offset 12 units to either side of the main curve
        for(int p = 0; p < bezierCurves[0].length - 2; p += 2) {
            // (dx, dy) points back from the next sample; scaled to length 12, its perpendicular is
            // added for curve 1 and subtracted for curve 2. Consecutive samples must differ, or
            // the division by length throws ArithmeticException.
            int dx = bezierCurves[0][p] - bezierCurves[0][p + 2];
            int dy = bezierCurves[0][p + 1] - bezierCurves[0][p + 3];
            int length = TrigMath.approxDistance(dx, dy);
            int nx = (dx * 12 << 12) / length >> 12;
            int ny = (dy * 12 << 12) / length >> 12;
            bezierCurves[1][p] = bezierCurves[0][p] - ny;
            bezierCurves[1][p + 1] = bezierCurves[0][p + 1] + nx;
            bezierCurves[2][p] = bezierCurves[0][p] + ny;
            bezierCurves[2][p + 1] = bezierCurves[0][p + 1] - nx;
        }

        // The last sample has no successor, so it takes its direction from the sample before it.
        int last = bezierCurves[0].length - 2;
        int dx = bezierCurves[0][last - 2] - bezierCurves[0][last];
        int dy = bezierCurves[0][last - 1] - bezierCurves[0][last + 1];
        int length = TrigMath.approxDistance(dx, dy);
        int nx = (dx * 12 << 12) / length >> 12;
        int ny = (dy * 12 << 12) / length >> 12;
        bezierCurves[1][last] = bezierCurves[0][last] - ny;
        bezierCurves[1][last + 1] = bezierCurves[0][last + 1] + nx;
        bezierCurves[2][last] = bezierCurves[0][last] + ny;
        bezierCurves[2][last + 1] = bezierCurves[0][last + 1] - nx;
        int totalLength = 0;
        int[] mainCurve = bezierCurves[0];

        for(int p = 0; p + 3 < mainCurve.length; p += 2) {
            totalLength += TrigMath.approxDistance(mainCurve[p] - mainCurve[p + 2], mainCurve[p + 1] - mainCurve[p + 3]);
        }

        // Each row holds (x, y, index) triples 30 units apart (s * 10 with s stepping by 3); e.g.
        // a total length of 300 gives 12 triples at 0, 30, ..., 330, and any past the end sit on
        // the curve's last point.
        int[] segmentDims = new int[]{3, (totalLength / 30 + 2) * 3};
        segments = (int[][])Array.newInstance(Integer.TYPE, segmentDims);

        for(int c = 0; c < segments.length; ++c) {
            for(int s = 0; s < segments[0].length; s += 3) {
                int[] point = interpolate(bezierCurves[c], s * 10, bezierCurves[c][0], bezierCurves[c][1], 0);
                segments[c][s] = point[0];
                segments[c][s + 1] = point[1];
                segments[c][s + 2] = point[2];
            }
        }

        origin = new int[3];
        origin[0] = startX;
        origin[1] = startY;
        origin[2] = stepLimit;
        result = new int[3];
    }

    public final void advance(int delta) {
        switch(state) {
            case 0:
                // State 0 is idle: only the clock is reset.
                elapsed = 0;
                break;
            case 1:
                elapsed += delta;

                for(int i = 0; i < vehicles.size(); ++i) {
                    Vehicle vehicle = (Vehicle) vehicles.elementAt(i);
                    vehicle.posX = startX << 12;
                    vehicle.posY = startY << 12;
                }

                for(int i = 0; i < vehicles.size(); ++i) {
                    Vehicle vehicle = (Vehicle) vehicles.elementAt(i);
                    // A vehicle with stepCount n spawns n - 1 copies at the start; with n = 1 the
                    // loop never runs, so the division by splits is reached only when splits > 0.
                    int splits = vehicle.stepCount - 1;

                    for(int k = 0; k < splits; ++k) {
                        vehicle.descend();
                        Vehicle spawned = game.addEntity(startX << 12, startY << 12, 40960);
                        // The angle is 256 / splits * k, e.g. splits 3 gives 0, 85 and 170; each
                        // copy gets (1300, 1300) rotated by it as velocity and then waits in state
                        // 5.
                        int sin = TrigMath.sinFixed(256 / splits * k);
                        int cos = TrigMath.cosFixed(256 / splits * k);
                        spawned.velX = (cos * 1300 - sin * 1300) >> 12;
                        spawned.velY = (sin * 1300 + cos * 1300) >> 12;
                        spawned.setState(5);
                    }
                }

                state = 2;
                break;
            case 2:
                elapsed += delta;

                for(int i = 0; i < vehicles.size(); ++i) {
                    Vehicle vehicle = (Vehicle) vehicles.elementAt(i);
                    // curveTicks grows by 18 per tick and wraps at 100.
                    if (vehicle.getState() == 4) {
                        vehicle.curveTicks += 18;
                        if (vehicle.curveTicks >= 100) {
                            vehicle.curveTicks = 0;
                            if (vehicle.curveIndex == bezierCurves[0].length) {
                                vehicle.curveIndex = 0;
                                vehicle.checkedStep = false;
                                vehicle.setState(0);
                            }
                        }
                    }

                    if (vehicle.getState() == 4) {
                        // Riding vehicles move delta * 25 / 100 units along the main curve, e.g.
                        // delta 40 gives 10; heading gains 7 when x decreased and loses 7
                        // otherwise.
                        int step = delta * 25 / 100;
                        int x = vehicle.posX >> 12;
                        int y = vehicle.posY >> 12;
                        int[] point = interpolate(bezierCurves[0], step, x, y, vehicle.curveIndex);
                        if (vehicle.posX > point[0] << 12) {
                            vehicle.heading += 7;
                        } else {
                            vehicle.heading -= 7;
                        }

                        vehicle.posX = point[0] << 12;
                        vehicle.posY = point[1] << 12;
                        vehicle.curveIndex = point[2];
                        vehicle.checkedStep = true;
                        // Reaching the end of the main curve puts the vehicle back in state 0 with
                        // its index reset.
                        if (vehicle.curveIndex == bezierCurves[0].length) {
                            vehicle.curveIndex = 0;
                            vehicle.checkedStep = false;
                            vehicle.setState(0);
                        }

                        vehicle.velX = 0;
                        vehicle.velY = 0;
                    }
                }

                // The track stays in state 2 while any vehicle is in state 4 or 5 and drops to 0
                // otherwise; with no vehicles it stays 2.
                for(int i = 0; i < vehicles.size(); ++i) {
                    if (((Vehicle) vehicles.elementAt(i)).getState() == 4 || ((Vehicle) vehicles.elementAt(i)).getState() == 5) {
                        state = 2;
                        break;
                    }

                    state = 0;
                }

                for(int i = 0; i < vehicles.size(); ++i) {
                    // Waiting vehicles are released in turn; integer division truncates toward
                    // zero, so vehicle 0 goes once elapsed exceeds 400, vehicle 1 at 1000 and
                    // vehicle 2 at 1500.
                    if (((Vehicle) vehicles.elementAt(i)).getState() == 5 && (elapsed - 500) / 100 >= i * 5) {
                        ((Vehicle) vehicles.elementAt(i)).setState(4);
                    }
                }
        }

        for(int c = 0; c < segments.length; ++c) {
            for(int s = 0; s < segments[0].length; s += 3) {
                // Markers move at 25, 30 and 20 units per 100 delta on the main and the two side
                // curves; one that reaches its curve's end restarts at (startX, startY) with index
                // 0.
                int speed = c == 0 ? 25 : (c == 1 ? 30 : 20);
                int step = speed * delta / 100;
                int x = segments[c][s];
                int y = segments[c][s + 1];
                int index = segments[c][s + 2];
                int[] point = interpolate(bezierCurves[c], step, x, y, index);
                segments[c][s] = point[0];
                segments[c][s + 1] = point[1];
                segments[c][s + 2] = point[2];
                if (segments[c][s + 2] == bezierCurves[c].length) {
                    segments[c][s] = startX;
                    segments[c][s + 1] = startY;
                    segments[c][s + 2] = 0;
                }
            }
        }

    }

    public final void checkProximity(Vehicle vehicle) {
        // Vehicles of colorSecondary, and vehicles already waiting in state 5, never trigger the
        // start.
        if (vehicle.color != Vehicle.colorSecondary) {
            int x = vehicle.posX >> 12;
            int y = vehicle.posY >> 12;
            int size = vehicle.height >> 12;
            if (vehicle.getState() != 5) {
                int dx = x - origin[0];
                int dy = y - origin[1];
                int reach = size + origin[2];
                // The trigger radius is the vehicle's size plus origin[2]; e.g. size 10 gives 15,
                // so an offset of (9, 11) with 81 + 121 = 202 < 225 triggers.
                if (dx * dx + dy * dy < reach * reach) {
                    // A vehicle with more than one step sets state 1 so that advance splits it
                    // first; otherwise riding starts directly in state 2.
                    if (vehicle.stepCount > 1) {
                        state = 1;
                    } else {
                        state = 2;
                    }

                    if (vehicle.getState() != 4) {
                        vehicle.setState(5);
                    }

                    GameCanvas.chaseMode = false;
                    GameCanvas.scrollOffset = 0;
                    vehicle.velX = 0;
                    vehicle.velY = 0;
                    vehicle.jumpPower = 0;
                    vehicle.onGround = false;
                    vehicle.launched = false;
                }

            }
        }
    }
}
