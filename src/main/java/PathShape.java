/**
 * Loads a filled shape from a byte stream, turns its cubic curves into drawable strips and edge
 * segments, and paints it at most once per phase value. readHeader must run first: it reads flags,
 * a straight mapping line, a colour and two curve lists, and readSegments splits each curve in
 * half. buildBounds then samples every half-curve with evaluateCurve. It pairs each sample with a
 * point on the mapping line at the same x (type 1) or the same y (type 2), writes those vertex
 * pairs to bounds and the edges between samples with their boxes to segments, and then drops xs
 * and ys. draw reads bounds and segments, so it needs buildBounds to have run first; in mode 2 it
 * paints a fixed three-column bar instead of the strips.
 */
public final class PathShape {
    /**
     * Colour handed to the projector before any triangles are drawn; read as a full int by
     * readHeader.
     */
    public int color;
    /**
     * Public state that draw copies into every spike column on each mode 2 draw.
     */
    public byte hitCount;
    /**
     * Half-curve records of 10 ints from readSegments: weight/2, flag, start point, two control
     * points, end point. Set by readHeader and nulled at the end of buildBounds.
     */
    public int[] xs;
    /**
     * Second curve list in the same layout; buildBounds walks it after xs and without the -3
     * adjustment.
     */
    public int[] ys;
    /**
     * Per curve: a 5-short header (minX, minY, maxX, maxY, vertex count), then the start point
     * twice, then two vertices per sample, the curve point and its mapped partner.
     */
    public short[] bounds;
    public int[] area;
    /**
     * 0, 1 or 2 from the header byte; 2 draws the spike bar, and 1 forces every edge's flag to 3.
     */
    public byte mode;
    /**
     * Shorts 0..4 hold id, minX, maxX, minY, maxY over all edges; then 9 shorts per sample:
     * previous point, this point, the edge's min x, max x, min y, max y and its flag.
     */
    public short[] segments;
    /**
     * 1 maps a curve x to a y on the line, 2 maps a curve y to an x; 0 when neither header bit is
     * set.
     */
    private byte shapeType;
    /**
     * Type 1 mapping line runs from (inStartA, outStartA) to (inEndA, outEndA), in (x, y) order.
     */
    private int inStartA;
    private int outStartA;
    private int inEndA;
    private int outEndA;
    /**
     * Type 2 mapping line; its in values are y and its out values are x.
     */
    private int outStartB;
    private int inStartB;
    private int outEndB;
    private int inEndB;
    /**
     * (outEnd - outStart) / (inEnd - inStart) in 12-bit fixed point, so 4096 is a slope of 1.
     */
    private int slopeA;
    private int slopeB;
    /**
     * Left edges of the three 16-wide spike columns relative to the bar's left edge; set only in
     * mode 2.
     */
    private int[] spikeOffsets;
    private int[] spikeStates;
    /**
     * Starts at -1, so the first draw runs for any other phase value.
     */
    private int lastPhase = -1;
    public int lastFrame = -1;
    public boolean hidden = false;
    private int id;
    private GameCanvas canvas;

    public PathShape(GameCanvas canvas, int id) {
        this.id = id;
        this.canvas = canvas;
    }

    /**
     * Sample count for a weight: weight / 1000, truncated, raised to 1 when that is zero or less.
     * Example: 2500 gives 2; 999 or any negative weight gives 1.
     */
    private static int atLeastOne(int value) {
        int n = value / 1000;
        return n <= 0 ? 1 : n;
    }

    /**
     * Total samples buildBounds will make for a curve list: each 10-int record adds
     * atLeastOne(weight) + 1, because t runs from 0 to steps inclusive. Example: weights 2500 and
     * 300 give 3 + 2 = 5.
     */
    private static int countSegments(int[] curve) {
        int remaining = curve.length / 10;
        int total = 0;
        int idx = 0;
        while (true) {
            int next = remaining - 1;
            if (remaining <= 0) {
                return total;
            }
            total = atLeastOne(curve[idx]) + 1 + total;
            idx += 10;
            remaining = next;
        }
    }

    // Cubic Bezier point at t (12-bit fixed point, 0..4096)
    private static void evaluateCurve(int[] curve, int base, int t, int[] out) {
        // The end points are returned exactly, without the fixed-point rounding of the general
        // case.
        if (t == 0) {
            out[0] = curve[base + 2];
            out[1] = curve[base + 3];
        } else if (t == 4096) {
            out[0] = curve[base + 8];
            out[1] = curve[base + 9];
        } else {
            // Bernstein weights (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3 are each scaled by 4096^3 =
            // 2^36, hence the shift by 36 below; t * t fits in an int since t is below 4096 here,
            // and every later product is long.
            long inv = 4096 - t;
            long inv2 = inv * inv;
            long inv3 = inv2 * inv;
            long t2 = t * t;
            long t3 = t * t2;
            long a0 = curve[base + 2] * inv3;
            long b0 = inv3 * curve[base + 3];
            long a1 = a0 + t * 3 * inv2 * curve[base + 4];
            long b1 = inv2 * (t * 3) * curve[base + 5] + b0;
            long a2 = 3L * t2 * inv * curve[base + 6] + a1;
            long b2 = inv * (t2 * 3L) * curve[base + 7] + b1;
            long sumX = curve[base + 8] * t3 + a2;
            long sumY = curve[base + 9] * t3 + b2;
            // + binds tighter than >>, so 6144 is added before the shift, and the arithmetic shift
            // rounds toward negative infinity.
            out[0] = (int) (6144L + sumX >> 36);
            out[1] = (int) (sumY + 6144L >> 36);
        }
    }

    // Reads cubic curves and splits each one at its midpoint into two records of 10 ints
    private static int[] readSegments() {
        // count is a signed byte, and each curve yields two records, so the array holds 20 ints
        // per curve.
        byte count = TrigMath.readByte();
        int[] out = new int[(count << 1) * 10];
        int lastX = 0;
        int lastY = 0;
        int outPos = 0;
        for (int seg = 0; seg < count; seg++) {
            byte kind = TrigMath.readByte();
            // 0x80 means a start point follows as two shorts; otherwise the curve continues from
            // the previous end point, which is (0, 0) for the first curve. 0x40 picks byte deltas
            // over absolute shorts for the other points, and 0x20 becomes the flag in slot 1.
            int readStart = (kind & 0x80) != 0 ? 1 : 0;
            int readCtrl = (kind & 0x40) != 0 ? 1 : 0;
            int flag;
            if ((kind & 0x20) != 0) {
                flag = 1;
            } else {
                flag = 0;
            }
            int startX;
            int startY;
            if (readStart != 0) {
                startX = TrigMath.readShort();
                startY = TrigMath.readShort();
            } else {
                startY = lastY;
                startX = lastX;
            }
            int ctrl1X;
            int ctrl1Y;
            int ctrl2X;
            int ctrl2Y;
            if (readCtrl != 0) {
                // Deltas chain, each relative to the point before it. Example: start (100, 50)
                // with deltas 4, 0, 4, 2, 4, -2 gives ctrl1 (104, 50), ctrl2 (108, 52) and end
                // (112, 50).
                ctrl1X = TrigMath.readByte() + startX;
                ctrl1Y = TrigMath.readByte() + startY;
                ctrl2X = TrigMath.readByte() + ctrl1X;
                ctrl2Y = TrigMath.readByte() + ctrl1Y;
                lastX = TrigMath.readByte() + ctrl2X;
                lastY = TrigMath.readByte() + ctrl2Y;
            } else {
                ctrl1X = TrigMath.readShort();
                ctrl1Y = TrigMath.readShort();
                ctrl2X = TrigMath.readShort();
                ctrl2Y = TrigMath.readShort();
                lastX = TrigMath.readShort();
                lastY = TrigMath.readShort();
            }
            short weight = TrigMath.readShort();
            // De Casteljau split at t = 1/2: each q is the rounded midpoint (a + b + 1) >> 1 of
            // two neighbouring control points, each r the midpoint of two q's, and mid the curve
            // point at t = 1/2. Example: 3 and 4 give (6144 + 8192 + 2048) >> 12 = 4.
            int q1x = startX * 2048 + ctrl1X * 2048 + 2048 >> 12;
            int q1y = startY * 2048 + ctrl1Y * 2048 + 2048 >> 12;
            int q2x = ctrl1X * 2048 + ctrl2X * 2048 + 2048 >> 12;
            int q2y = ctrl1Y * 2048 + ctrl2Y * 2048 + 2048 >> 12;
            int q3x = ctrl2X * 2048 + lastX * 2048 + 2048 >> 12;
            int q3y = ctrl2Y * 2048 + lastY * 2048 + 2048 >> 12;
            int r1x = q1x * 2048 + q2x * 2048 + 2048 >> 12;
            int r1y = q1y * 2048 + q2y * 2048 + 2048 >> 12;
            int r2x = q2x * 2048 + q3x * 2048 + 2048 >> 12;
            int r2y = q2y * 2048 + q3y * 2048 + 2048 >> 12;
            int midX = r1x * 2048 + r2x * 2048 + 2048 >> 12;
            int midY = r1y * 2048 + r2y * 2048 + 2048 >> 12;
            // Each half gets half the weight, so the two halves together get about as many samples
            // as the whole curve would; weight 4000 gives 2 steps per half.
            out[outPos] = weight / 2;
            if (flag != 0) {
                out[outPos + 1] = 1;
            } else {
                out[outPos + 1] = 0;
            }
            // First half: start, q1, r1, mid.
            out[outPos + 2] = startX;
            out[outPos + 3] = startY;
            out[outPos + 4] = q1x;
            out[outPos + 5] = q1y;
            out[outPos + 6] = r1x;
            out[outPos + 7] = r1y;
            out[outPos + 8] = midX;
            out[outPos + 9] = midY;
            outPos += 10;
            out[outPos] = weight / 2;
            if (flag != 0) {
                out[outPos + 1] = 1;
            } else {
                out[outPos + 1] = 0;
            }
            // Second half: mid, r2, q3, end; it starts where the first half ends, so the two
            // halves meet exactly.
            out[outPos + 2] = midX;
            out[outPos + 3] = midY;
            out[outPos + 4] = r2x;
            out[outPos + 5] = r2y;
            out[outPos + 6] = q3x;
            out[outPos + 7] = q3y;
            out[outPos + 8] = lastX;
            out[outPos + 9] = lastY;
            outPos += 10;
        }
        return out;
    }

    /**
     * Reads one shape record in a fixed order: header byte, four area shorts, four mapping-line
     * shorts for types 1 and 2, a skipped short, the colour, a skipped byte, then the two curve
     * lists.
     */
    public final void readHeader() {
        byte header = TrigMath.readByte();
        // Later tests win: bit 8 overrides 0x10, and for mode bit 1 overrides bit 4, which
        // overrides bit 2. Without any mode bit, mode keeps its current value, which is 0 on a new
        // object.
        if ((header & 0x10) != 0) {
            shapeType = 1;
        }
        if ((header & 8) != 0) {
            shapeType = 2;
        }
        if ((header & 2) != 0) {
            mode = 2;
        }
        if ((header & 4) != 0) {
            mode = 1;
        }
        if ((header & 1) != 0) {
            mode = 0;
        }
        area = new int[]{TrigMath.readShort(), TrigMath.readShort(), TrigMath.readShort(), TrigMath.readShort()};
        if (shapeType == 1) {
            inStartA = TrigMath.readShort();
            outStartA = TrigMath.readShort();
            inEndA = TrigMath.readShort();
            outEndA = TrigMath.readShort();
        } else if (shapeType == 2) {
            outStartB = TrigMath.readShort();
            inStartB = TrigMath.readShort();
            outEndB = TrigMath.readShort();
            inEndB = TrigMath.readShort();
        }
        // This short and the byte after the colour are read and discarded, so the fields after
        // them are read from the right place.
        TrigMath.readShort();
        this.color = TrigMath.readInt();
        TrigMath.readByte();
        xs = readSegments();
        ys = readSegments();
        if (mode == 2) {
            spikeOffsets = new int[]{23, 62, 104};
            spikeStates = new int[3];
        }
        if (shapeType == 1) {
            // Fixed-point slope; inEndA must differ from inStartA, or the integer division throws.
            // Example: line (0, 100) to (200, 300) gives (200 << 12) / 200 = 4096.
            slopeA = (outEndA - outStartA << 12) / (inEndA - inStartA);
        } else if (shapeType == 2) {
            slopeB = (outEndB - outStartB << 12) / (inEndB - inStartB);
        }
    }

    /**
     * Culls first by the whole-shape box in segments, then by each strip's box.
     */
    public final void draw(Projector projector, int phase, int offsetX, int offsetY, int angle) {
        // lastPhase is updated even when the shape is hidden or off screen, so a repeat call with
        // the same phase draws nothing.
        if (phase != this.lastPhase) {
            this.lastPhase = phase;
            if (!hidden) {
                short[] segs = this.segments;
                // Passes the box from segments in the order minX, minY, maxX, maxY.
                if (GameCanvas.isOnScreen(segs[1], segs[3], segs[2], segs[4], offsetX, offsetY, angle)) {
                    projector.setColor(color);
                    short[] pts = this.bounds;
                    if (mode == 2) {
                        // The bar is 140 wide and 40 tall, with its right edge and top at the
                        // first curve's start point, bounds[5] and bounds[6].
                        int left = pts[5] - 140;
                        short top = pts[6];
                        // All three columns share the state in hitCount. State 0 is solid, 1 and 2
                        // are broken patterns, and any other value leaves the column empty.
                        spikeStates[0] = hitCount;
                        spikeStates[1] = hitCount;
                        spikeStates[2] = hitCount;
                        if (pts != null) {
                            // Filler rectangles, two triangles each, run from one pixel left of
                            // each gap to one pixel past the next column's left edge, so
                            // neighbours overlap. The gaps span 0 to 23, 39 to 62, 78 to 104 and
                            // 120 to 140 from the bar's left edge.
                            projector.drawTriangle(left - 1, top, left - 1, top + 40, spikeOffsets[0] + (left + 1), top + 40);
                            projector.drawTriangle(left - 1, top, spikeOffsets[0] + (left + 1), top, left + 1 + spikeOffsets[0], top + 40);
                            for (int edge = 0; edge < spikeOffsets.length - 1; edge++) {
                                int start = spikeOffsets[edge] + left + 16;
                                projector.drawTriangle(start - 1, top, start - 1, top + 40, spikeOffsets[edge + 1] + left + 1, top + 40);
                                projector.drawTriangle(start - 1, top, spikeOffsets[edge + 1] + left + 1, top, spikeOffsets[edge + 1] + left + 1, top + 40);
                            }
                            int last = spikeOffsets[spikeOffsets.length - 1] + left + 16;
                            projector.drawTriangle(last - 1, top, last - 1, top + 40, left + 140 + 1, top + 40);
                            projector.drawTriangle(last - 1, top, left + 140 + 1, top, left + 140 + 1, top + 40);
                            // Each column is 16 wide: state 0 fills it with two triangles, and
                            // states 1 and 2 draw eight smaller triangles each.
                            for (int spike = 0; spike < spikeOffsets.length; spike++) {
                                int sx = left + spikeOffsets[spike];
                                if (spikeStates[spike] == 0) {
                                    projector.drawTriangle(sx, top, sx, top + 40, sx + 16, top);
                                    projector.drawTriangle(sx + 16, top + 40, sx, top + 40, sx + 16, top);
                                } else if (spikeStates[spike] == 1) {
                                    projector.drawTriangle(sx, top, sx, top + 13, sx + 6, top);
                                    projector.drawTriangle(sx + 10, top + 16, sx, top + 29, sx, top + 7);
                                    projector.drawTriangle(sx, top + 25, sx + 11, top + 34, sx + 7, top + 40);
                                    projector.drawTriangle(sx, top + 25, sx, top + 40, sx + 7, top + 40);
                                    projector.drawTriangle(sx + 8, top, sx + 4, top + 9, sx + 16, top + 17);
                                    projector.drawTriangle(sx + 8, top, sx + 16, top, sx + 16, top + 17);
                                    projector.drawTriangle(sx + 16, top + 14, sx + 6, top + 26, sx + 16, top + 37);
                                    projector.drawTriangle(sx + 16, top + 40, sx + 8, top + 40, sx + 16, top + 29);
                                } else if (spikeStates[spike] == 2) {
                                    projector.drawTriangle(sx, top, sx, top + 9, sx + 4, top);
                                    projector.drawTriangle(sx, top + 10, sx + 10, top + 16, sx, top + 27);
                                    projector.drawTriangle(sx, top + 27, sx + 9, top + 34, sx + 5, top + 40);
                                    projector.drawTriangle(sx, top + 27, sx, top + 40, sx + 5, top + 40);
                                    projector.drawTriangle(sx + 10, top + 40, sx + 16, top + 32, sx + 16, top + 40);
                                    projector.drawTriangle(sx + 8, top + 27, sx + 16, top + 35, sx + 16, top + 17);
                                    projector.drawTriangle(sx + 16, top + 16, sx + 6, top + 9, sx + 8, top);
                                    projector.drawTriangle(sx + 16, top + 16, sx + 16, top, sx + 8, top);
                                }
                            }
                        }
                    } else if (pts != null) {
                        // Walks the curve blocks: pts[pos..pos+3] is a block's box and pts[pos+4]
                        // holds 2 × samples. After skipping the 5-short header, pos moves on by
                        // (step << 1) + 4, which covers the start pair plus two vertices for every
                        // sample.
                        int length = this.bounds.length;
                        short step;
                        for (int pos = 0; pos < length; pos += (step << 1) + 4) {
                            step = pts[pos + 4];
                            short x0 = pts[pos];
                            short y0 = pts[pos + 1];
                            short x1 = pts[pos + 2];
                            short y1 = pts[pos + 3];
                            pos += 5;
                            // A block whose box is off screen is skipped; drawStrip gets the index
                            // just past the header and the stored count.
                            if (projector.isOnScreen(x0, y0, x1, y1)) {
                                projector.drawStrip(pts, pos, step);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tessellates both curve lists into bounds and segments, then fills each edge's box and the
     * overall box and drops xs and ys. Types 1 and 2 differ only in which coordinate is mapped
     * onto the line and where the mapped value is stored.
     */
    public final void buildBounds() {
        if (shapeType == 1) {
            int xSegs = countSegments(this.xs);
            int ySegs = countSegments(ys);
            int[] xsArr = this.xs;
            int[] ysArr = ys;
            int xCount = xsArr.length / 10;
            int yCount = ysArr.length / 10;
            // countSegments gives the total number of samples, and each sample takes 9 shorts
            // after the 5-short header.
            this.segments = new short[(xSegs + ySegs) * 9 + 5];
            short[] segs = this.segments;
            int[] point = new int[2];
            // Four shorts per sample, plus four for the start pair and five for the header of each
            // curve.
            this.bounds = new short[(xSegs + ySegs << 1 << 1) + (xCount + yCount << 1 << 1) + (xCount + yCount) * 5];
            short[] pts = this.bounds;
            segs[0] = (short) id;
            int ptPos = 0;
            int segPos = 5;
            // Pass 1 walks xs and pass 2 walks ys into the same arrays, carrying on from ptPos and
            // segPos; only pass 1 moves mapped values by -3.
            for (int pass = 1; pass <= 2; pass++) {
                int ci = 0;
                int slopeA = this.slopeA;
                int inStart = this.inStartA;
                int outStart = this.outStartA;
                int[] curve;
                int curveLen;
                if (pass == 1) {
                    curve = xsArr;
                    curveLen = xCount;
                } else if (pass == 2) {
                    curve = ysArr;
                    curveLen = yCount;
                } else {
                    curveLen = 0;
                    curve = null;
                }
                int edgeAdj;
                if (pass == 1) {
                    edgeAdj = -3;
                } else {
                    edgeAdj = 0;
                }
                while (true) {
                    int nextLen = curveLen - 1;
                    if (curveLen <= 0) {
                        break;
                    }
                    int weight = curve[ci];
                    int flagVal = curve[ci + 1];
                    int x0 = curve[ci + 2];
                    int y0 = curve[ci + 3];
                    int steps = atLeastOne(weight);
                    // Leaves 5 shorts for the block header, which is filled once the box is known,
                    // and writes the start point as both vertices of the first pair.
                    int p0 = ptPos + 5;
                    pts[p0] = (short) x0;
                    int p1 = p0 + 1;
                    pts[p1] = (short) y0;
                    int p2 = p1 + 1;
                    pts[p2] = (short) x0;
                    int p3 = p2 + 1;
                    pts[p3] = (short) y0;
                    int minX = x0;
                    int maxX = x0;
                    int minY = y0;
                    int maxY = y0;
                    int prevY = y0;
                    int prevX = x0;
                    int nextPt = p3 + 1;
                    int step = 0;
                    while (step <= steps) {
                        // t is in 4096ths, and the last step is pinned to 4096 so the exact end
                        // point is used. Example: 3 steps give t = 0, 1365, 2730, 4096.
                        int tNum = (step << 12) / steps;
                        if (step == steps) {
                            tNum = 4096;
                        }
                        evaluateCurve(curve, ci, tNum, point);
                        int px = point[0];
                        int py = point[1];
                        // Point on the line at x = px, rounded up by adding 4095 before the shift.
                        // Example: line (0, 100) to (200, 300) with slope 4096 and px = 50 gives
                        // 50 + 100 = 150.
                        int mapped = ((px - inStart) * slopeA + 4096 - 1 >> 12) + outStart;
                        // The block's y range covers both the curve samples and the mapped values.
                        minX = Math.min(minX, px);
                        int min = Math.min(minY, py);
                        maxX = Math.max(maxX, px);
                        int max = Math.max(maxY, py);
                        minY = Math.min(min, mapped);
                        maxY = Math.max(max, mapped);
                        // Edge from the previous sample to this one. The t = 0 sample repeats the
                        // start point, so each curve's first edge has zero length.
                        segs[segPos] = (short) prevX;
                        segs[segPos + 1] = (short) prevY;
                        segs[segPos + 2] = (short) px;
                        segs[segPos + 3] = (short) py;
                        if (mode == 1) {
                            segs[segPos + 8] = 3;
                        } else {
                            segs[segPos + 8] = (short) flagVal;
                        }
                        segPos += 9;
                        pts[nextPt] = (short) px;
                        int slot1 = nextPt + 1;
                        pts[slot1] = (short) py;
                        int slot2 = slot1 + 1;
                        pts[slot2] = (short) px;
                        nextPt = slot2 + 1;
                        // Only the exact end points of the line keep the unmoved mapped value;
                        // everywhere else edgeAdj is added.
                        if (mapped == outStart && px == inStart) {
                            pts[nextPt] = (short) mapped;
                        } else if (mapped == this.outEndA && px == this.inEndA) {
                            pts[nextPt] = (short) mapped;
                        } else {
                            pts[nextPt] = (short) (mapped + edgeAdj);
                        }
                        nextPt++;
                        step++;
                        prevY = py;
                        prevX = px;
                    }
                    pts[ptPos] = (short) minX;
                    pts[ptPos + 1] = (short) minY;
                    pts[ptPos + 2] = (short) maxX;
                    pts[ptPos + 3] = (short) maxY;
                    // The stored count is 2 × (steps + 1), two vertices per sample.
                    steps++;
                    pts[ptPos + 4] = (short) (steps << 1);
                    ci += 10;
                    ptPos = nextPt;
                    curveLen = nextLen;
                }
            }
        } else if (shapeType == 2) {
            int xSegs = countSegments(this.xs);
            int ySegs = countSegments(ys);
            int[] xsArr = this.xs;
            int[] ysArr = ys;
            int xCount = xsArr.length / 10;
            int yCount = ysArr.length / 10;
            this.segments = new short[(xSegs + ySegs) * 9 + 5];
            short[] segs = this.segments;
            int[] point = new int[2];
            this.bounds = new short[(xSegs + ySegs << 1 << 1) + (xCount + yCount << 1 << 1) + (xCount + yCount) * 5];
            short[] pts = this.bounds;
            segs[0] = (short) id;
            int ptPos = 0;
            int segPos = 5;
            for (int pass = 1; pass <= 2; pass++) {
                int ci = 0;
                int outStart = this.outStartB;
                int inStart = this.inStartB;
                int slopeB = this.slopeB;
                int[] curve;
                int curveLen;
                if (pass == 1) {
                    curve = xsArr;
                    curveLen = xCount;
                } else if (pass == 2) {
                    curve = ysArr;
                    curveLen = yCount;
                } else {
                    curveLen = 0;
                    curve = null;
                }
                int edgeAdj;
                if (pass == 1) {
                    edgeAdj = -3;
                } else {
                    edgeAdj = 0;
                }
                while (true) {
                    int nextLen = curveLen - 1;
                    if (curveLen <= 0) {
                        break;
                    }
                    int weight = curve[ci];
                    int flagVal = curve[ci + 1];
                    int x0 = curve[ci + 2];
                    int y0 = curve[ci + 3];
                    int steps = atLeastOne(weight);
                    int p0 = ptPos + 5;
                    pts[p0] = (short) x0;
                    int p1 = p0 + 1;
                    pts[p1] = (short) y0;
                    int p2 = p1 + 1;
                    pts[p2] = (short) x0;
                    int p3 = p2 + 1;
                    pts[p3] = (short) y0;
                    int minX = x0;
                    int maxX = x0;
                    int minY = y0;
                    int maxY = y0;
                    int prevY = y0;
                    int prevX = x0;
                    int nextPt = p3 + 1;
                    int step = 0;
                    while (step <= steps) {
                        int tNum = (step << 12) / steps;
                        if (step == steps) {
                            tNum = 4096;
                        }
                        evaluateCurve(curve, ci, tNum, point);
                        int px = point[0];
                        int py = point[1];
                        // Same mapping with x and y swapped: the line gives an x for the sample's
                        // y, and that x widens the block's x range.
                        int mapped = ((py - inStart) * slopeB + 4096 - 1 >> 12) + outStart;
                        int min = Math.min(minX, px);
                        minY = Math.min(minY, py);
                        int max = Math.max(maxX, px);
                        maxY = Math.max(maxY, py);
                        minX = Math.min(min, mapped);
                        maxX = Math.max(max, mapped);
                        segs[segPos] = (short) prevX;
                        segs[segPos + 1] = (short) prevY;
                        segs[segPos + 2] = (short) px;
                        segs[segPos + 3] = (short) py;
                        if (mode == 1) {
                            segs[segPos + 8] = 3;
                        } else {
                            segs[segPos + 8] = (short) flagVal;
                        }
                        segPos += 9;
                        // Type 2 stores the pair as (px, py) followed by (mapped, py).
                        pts[nextPt] = (short) px;
                        int slot1 = nextPt + 1;
                        pts[slot1] = (short) py;
                        int slot2 = slot1 + 1;
                        if (mapped == outStart && py == inStart) {
                            pts[slot2] = (short) mapped;
                        } else if (mapped == this.outEndB && py == this.inEndB) {
                            pts[slot2] = (short) mapped;
                        } else {
                            pts[slot2] = (short) (mapped + edgeAdj);
                        }
                        slot2++;
                        pts[slot2] = (short) py;
                        step++;
                        nextPt = slot2 + 1;
                        prevY = py;
                        prevX = px;
                    }
                    pts[ptPos] = (short) minX;
                    pts[ptPos + 1] = (short) minY;
                    pts[ptPos + 2] = (short) maxX;
                    pts[ptPos + 3] = (short) maxY;
                    steps++;
                    pts[ptPos + 4] = (short) (steps << 1);
                    ci += 10;
                    ptPos = nextPt;
                    curveLen = nextLen;
                }
            }
        }
        // Shared by both types, but segments is only built for types 1 and 2.
        short[] segs = this.segments;
        int segCount = (segs.length - 5) / 9;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int pos = 5;
        int maxX = Integer.MIN_VALUE;
        while (true) {
            int rem = segCount - 1;
            if (segCount <= 0) {
                break;
            }
            short x0 = segs[pos];
            short y0 = segs[pos + 1];
            short x1 = segs[pos + 2];
            short y1 = segs[pos + 3];
            // Slots 4..7 of each edge hold its own min x, max x, min y and max y.
            segs[pos + 4] = (short) Math.min(x0, x1);
            segs[pos + 5] = (short) Math.max(x0, x1);
            segs[pos + 6] = (short) Math.min(y0, y1);
            segs[pos + 7] = (short) Math.max(y0, y1);
            minX = Math.min(minX, segs[pos + 4]);
            maxX = Math.max(maxX, segs[pos + 5]);
            minY = Math.min(minY, segs[pos + 6]);
            maxY = Math.max(maxY, segs[pos + 7]);
            pos += 9;
            segCount = rem;
        }
        // With no edges, the MAX_VALUE and MIN_VALUE starting values are cast to short, giving -1
        // for both minima and 0 for both maxima.
        segs[1] = (short) minX;
        segs[2] = (short) maxX;
        segs[3] = (short) minY;
        segs[4] = (short) maxY;
        // Once the curve lists are dropped, another call needs readHeader to run again first.
        this.xs = null;
        ys = null;
    }
}
