/*
 * Places a map object and draws it as filled triangles and discs, turned with the camera.
 * computeBounds must run once after construction. It moves the position by a per-type anchor
 * offset, picks the static triangle and circle tables for the type, and works out a world-space
 * box. Type 12 instead builds a rectangle from its width and height. draw uses that box to skip
 * sprites off screen. It turns each triangle vertex and circle centre about the anchor by the
 * camera angle, and puts the result relative to the screen centre. Types 13, 14 and 15 get fixed
 * colour changes part way through their triangles.
 */
import app.ui.Graphics;

public final class MapSprite {
    /**
     * Triangle tables: six ints per triangle, three (x, y) vertices relative to the anchor after
     * computeBounds has moved it.
     */
    private static final int[] shapeTableA;
    private static final int[] shapeTableB;
    private static final int[] shapeTableC;
    private static final int[] shapeTableD;
    private static final int[] shapeTableE;
    private static final int[] shapeTableF;
    private static final int[] shapeTableG;
    private static final int[] shapeTableH;
    private static final int[] shapeTableI;
    private static final int[] shapeTableJ;
    private static final int[] shapeTableK;
    /**
     * Circle tables: (x, y, radius) triples relative to the same anchor.
     */
    private static final int[] circlesTank;
    private static final int[] circlesTurret;
    private static final int[] circlesSmallA;
    private static final int[] circlesSmallB;
    private static final int[] circlesLight;
    private static final int[] circlesBase;
    private int[] shape;
    private int lastFrameId;
    private int posX;
    private int posY;
    private int[] circles;
    /**
     * Holds {x, y, width, height} in world units. It stays null until computeBounds runs, so draw
     * needs computeBounds first.
     */
    private int[] bounds;
    private int colour;
    private int type;
    private GameCanvas owner;
    private int width;
    private int height;

    /**
     * This constructor leaves width and height at 0; only type 12 reads them.
     */
    public MapSprite(GameCanvas canvas, int posX, int posY, int colour, int type) {
        this.posX = posX;
        this.posY = posY;
        this.colour = colour;
        this.type = type;
        this.owner = canvas;
    }

    public MapSprite(GameCanvas canvas, int posX, int posY, int width, int height, int colour, int type) {
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        this.type = type;
        this.colour = colour;
        this.owner = canvas;
    }

    /**
     * posX and posY are changed in place, so a second call would shift the anchor again.
     */
    public final void computeBounds() {
        switch (this.type) {
            case 0:
                this.posY -= 92;
                this.circles = circlesBase;
                break;
            case 1:
                this.posY -= 38;
                this.shape = shapeTableA;
                break;
            case 2:
                this.posX -= 65;
                this.posY -= 104;
                this.circles = circlesTank;
                break;
            case 3:
                this.posX -= 58;
                this.posY -= 81;
                this.shape = shapeTableB;
                this.circles = circlesTurret;
                break;
            // Types 13 and 14 reuse the geometry of types 4 and 5; draw gives them other colours.
            case 4:
            case 13:
                this.posX -= 73;
                this.posY -= 175;
                this.shape = shapeTableC;
                this.circles = circlesSmallA;
                break;
            case 5:
            case 14:
                this.posX -= 73;
                this.posY -= 175;
                this.shape = shapeTableD;
                this.circles = circlesSmallB;
                break;
            case 6:
                this.posX -= 30;
                this.posY -= 85;
                this.shape = shapeTableG;
                break;
            case 7:
                this.posX -= 40;
                this.posY -= 63;
                this.shape = shapeTableH;
                break;
            case 8:
                this.posX -= 56;
                this.posY -= 170;
                this.shape = shapeTableE;
                break;
            case 9:
                this.posX -= 56;
                this.posY -= 170;
                this.shape = shapeTableF;
                break;
            case 10:
                this.posX -= 37;
                this.posY -= 285;
                this.shape = shapeTableI;
                break;
            case 11:
                this.posX -= 37;
                this.posY -= 236;
                this.shape = shapeTableJ;
                break;
            case 12:
                // Four triangles cover a rectangle whose x extent is width and whose y extent is
                // height, matching the bounds {posX, posY, width, height} below.
                this.shape = new int[]{0, 0, this.width, 0, 0, this.height, 0, this.height, this.width, 0, this.width, this.height, 0, 0, this.width, 0, this.width, this.height, 0, this.height, 0, 0, this.width, this.height};
                break;
            // As the last case it needs no break. A type outside 0 to 15 picks no table.
            case 15:
                this.posY -= 113;
                this.shape = shapeTableK;
                this.circles = circlesLight;
        }

        if (this.type == 12) {
            // These bounds take width and height as they are, without the +1 that table types get.
            this.bounds = new int[]{this.posX, this.posY, this.width, this.height};
        } else {
            int minX;
            int maxX;
            int minY;
            int maxY;
            if (this.shape != null) {
                minX = Integer.MAX_VALUE;
                maxX = Integer.MIN_VALUE;
                minY = Integer.MAX_VALUE;
                maxY = Integer.MIN_VALUE;

                // Every vertex of every triangle widens the box; the anchor itself counts only if
                // a vertex lies there.
                for (int i = 0; i < this.shape.length; i += 6) {
                    int x1 = this.shape[i] + this.posX;
                    int y1 = this.shape[i + 1] + this.posY;
                    int x2 = this.shape[i + 2] + this.posX;
                    int y2 = this.shape[i + 3] + this.posY;
                    int x3 = this.shape[i + 4] + this.posX;
                    int y3 = this.shape[i + 5] + this.posY;
                    minX = Math.min(minX, x1);
                    maxX = Math.max(maxX, x1);
                    minY = Math.min(minY, y1);
                    maxY = Math.max(maxY, y1);
                    minX = Math.min(minX, x2);
                    maxX = Math.max(maxX, x2);
                    minY = Math.min(minY, y2);
                    maxY = Math.max(maxY, y2);
                    minX = Math.min(minX, x3);
                    maxX = Math.max(maxX, x3);
                    minY = Math.min(minY, y3);
                    maxY = Math.max(maxY, y3);
                }
            } else {
                // Without triangles the sentinels stay, so the circles alone set the box.
                minX = Integer.MAX_VALUE;
                maxY = Integer.MIN_VALUE;
                maxX = Integer.MIN_VALUE;
                minY = Integer.MAX_VALUE;
            }

            if (this.circles != null) {
                for (int i = 0; i < this.circles.length; i += 3) {
                    int cx = this.circles[i] + this.posX;
                    int cy = this.circles[i + 1] + this.posY;
                    int radius = this.circles[i + 2];
                    // Each disc widens the box by its radius on all four sides.
                    minX = Math.min(minX, cx - radius);
                    maxX = Math.max(maxX, cx + radius);
                    minY = Math.min(minY, cy - radius);
                    maxY = Math.max(maxY, cy + radius);
                }
            }

            // The +1 makes the extent inclusive. For type 15, shapeTableK spans x -22 to 22 and y
            // -20 to 115, and its circle (0, 1, 8) lies inside that. That gives width 45 and
            // height 136, with the top at the original posY - 113 - 20.
            this.bounds = new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
        }
    }

    /**
     * Draws only when frameId differs from the last value passed. lastFrameId starts at 0, so a
     * first call with frameId 0 draws nothing. The rotation itself comes from cameraAngle, not
     * frameId.
     */
    public final void draw(Graphics g, int cameraX, int cameraY, int cameraAngle, int frameId) {
        if (frameId != this.lastFrameId) {
            this.lastFrameId = frameId;
            if (GameCanvas.isOnScreen(this.bounds[0], this.bounds[1], this.bounds[0] + this.bounds[2], this.bounds[1] + this.bounds[3], cameraX, cameraY, cameraAngle)) {
                // The anchor is taken relative to the camera, turned by cameraAngle in 12-bit
                // fixed point with + 2048 rounding, then moved to the middle of the screen.
                int relX = this.posX - cameraX;
                int relY = this.posY - cameraY;
                int sin = TrigMath.sin(cameraAngle);
                int cos = TrigMath.cos(cameraAngle);
                int rotX = (relX * cos - relY * sin + 2048) >> 12;
                int rotY = (relX * sin + relY * cos + 2048) >> 12;
                int centreX = GameConfig.screenWidth / 2 + rotX;
                int centreY = GameConfig.screenHeight / 2 + rotY;
                g.setColor(this.colour);
                if (this.shape != null) {
                    // These replace the constructor's colour for the triangles of these types.
                    if (this.type == 13 || this.type == 14) {
                        g.setColor(13011563);
                    }

                    if (this.type == 15) {
                        g.setColor(13839622);
                    }

                    for (int v = 0; v < this.shape.length; v += 6) {
                        if (this.type == 13 || this.type == 14) {
                            // v counts ints, so v == 30 is the sixth triangle: triangles 0 to 4
                            // use one colour and the rest another.
                            if (v == 30) {
                                g.setColor(9731361);
                            }

                        }
                        if (this.type == 15) {
                            // shapeTableK holds ten triangles: 0 to 3, 4 to 7 and 8 to 9 each get
                            // their own colour.
                            if (v == 24) {
                                g.setColor(10949632);
                            } else if (v == 48) {
                                g.setColor(1990154);
                            }
                        }
                        // Each vertex is turned about the anchor by the same angle as the anchor,
                        // so the sprite keeps its shape relative to the map. Three points go to
                        // drawShadedQuad.
                        GameCanvas.drawShadedQuad(g, centreX + ((this.shape[v] * cos - this.shape[v + 1] * sin + 2048) >> 12), centreY + ((this.shape[v] * sin + this.shape[v + 1] * cos + 2048) >> 12), centreX + ((this.shape[v + 2] * cos - this.shape[v + 3] * sin + 2048) >> 12), centreY + ((this.shape[v + 2] * sin + this.shape[v + 3] * cos + 2048) >> 12), centreX + ((this.shape[v + 4] * cos - this.shape[v + 5] * sin + 2048) >> 12), centreY + ((this.shape[v + 4] * sin + this.shape[v + 5] * cos + 2048) >> 12));
                    }
                }
                if (this.circles != null) {
                    if (this.type == 13 || this.type == 14) {
                        g.setColor(10840386);
                    }

                    if (this.type == 15) {
                        g.setColor(12716800);
                    }

                    for (int v = 0; v < this.circles.length; v += 3) {
                        // Circle centres are turned without the + 2048, so they truncate rather
                        // than round. The radius is not affected by rotation.
                        int px = centreX + ((this.circles[v] * cos - this.circles[v + 1] * sin) >> 12);
                        int py = centreY + ((this.circles[v] * sin + this.circles[v + 1] * cos) >> 12);
                        // Multiplying by 100 and then dividing by 100 returns the radius unchanged
                        // for these small values.
                        int r = (this.circles[v + 2] * 100) / 100;
                        // The box of side 2r around the centre, with a 0 to 360 degree arc, fills
                        // a whole disc.
                        g.fillArc(px - r, py - r, r << 1, r << 1, 0, 360);
                    }
                }

            }
        }
    }

    /**
     * Returns the live array, not a copy; it is null before computeBounds.
     */
    public final int[] getBounds() {
        return this.bounds;
    }

    static {
        // Built once at class load and shared by every instance. computeBounds and draw read them
        // six ints or three ints at a time.
        shapeTableA = new int[]{30, -53, 18, -33, 60, -47, 40, -29, 28, -9, 70, -22, 50, -5, 38, 14, 80, -2, -1, -37, 9, -13, 30, -53, 9, -13, 19, 10, 40, -29, 19, 10, 29, 34, 50, -5, -30, -53, -18, -33, -60, -47, -40, -29, -28, -9, -70, -22, -50, -5, -38, 14, -80, -2, 1, -37, -9, -13, -30, -53, -9, -13, -19, 10, -40, -29, -19, 10, -29, 34, -50, -5, 31, 35, -31, 35, 0, -36};
        shapeTableB = new int[]{58, 102, 10, 62, 10, 82, 60, 92, 58, 102, 10, 62, 62, 102, 110, 62, 110, 82, 60, 92, 62, 102, 110, 62, 45, 79, 35, 39, 15, 39, 65, 97, 45, 84, 35, 39, 60, 104, 55, 14, 35, 14, 75, 79, 85, 39, 105, 39, 55, 97, 75, 84, 85, 39, 60, 104, 65, 14, 85, 14, 60, 202, 70, 202, 55, 52, 65, 52, 70, 202, 55, 52};
        shapeTableC = new int[]{71, 174, 71, 132, 62, 144, 56, 101, 71, 132, 64, 58, 71, 60, 66, 112, 64, 58, 71, 132, 56, 101, 62, 144, 94, 173, 71, 174, 71, 132, 61, 42, 25, 42, 68, 60, 5, 50, 34, 24, 34, 44, 61, 42, 31, 44, 34, 24, 1, 24, 5, 50, 34, 24, 82, 44, 114, 59, 68, 60, 131, 80, 116, 42, 106, 59, 82, 44, 106, 59, 116, 42, 145, 59, 131, 80, 116, 42, 82, 43, 68, 60, 61, 42, 47, 24, 65, 21, 61, 44, 44, 2, 49, 26, 65, 21, 28, 20, 44, 2, 54, 28, 80, 59, 55, 55, 65, 21, 102, 31, 85, 21, 78, 47, 115, 15, 98, 33, 85, 21, 115, 36, 115, 15, 93, 34, 61, 57, 82, 60, 85, 21, 102, 59, 116, 42, 145, 59, 106, 59, 131, 80, 145, 59, 1, 24, 34, 24, 34, 45, 1, 24, 5, 50, 32, 44};
        shapeTableD = new int[]{71, 174, 71, 132, 80, 144, 86, 101, 71, 132, 78, 58, 71, 60, 76, 112, 78, 58, 71, 132, 86, 101, 80, 144, 48, 173, 71, 174, 71, 132, 81, 42, 117, 42, 74, 60, 137, 50, 108, 24, 108, 44, 81, 42, 111, 44, 108, 24, 141, 24, 137, 50, 108, 24, 60, 44, 28, 59, 74, 60, 11, 80, 26, 42, 36, 59, 60, 44, 36, 59, 26, 42, -3, 59, 11, 80, 26, 42, 60, 43, 74, 60, 81, 42, 95, 24, 77, 21, 81, 44, 98, 2, 93, 26, 77, 21, 114, 20, 98, 2, 88, 28, 62, 59, 87, 55, 77, 21, 40, 31, 57, 21, 64, 47, 27, 15, 44, 33, 57, 21, 27, 36, 27, 15, 49, 34, 81, 57, 60, 60, 57, 21, 40, 59, 26, 42, -3, 59, 36, 59, 11, 80, -3, 59, 141, 24, 108, 24, 108, 45, 141, 24, 137, 50, 110, 44};
        shapeTableE = new int[]{28, 152, 78, 172, 23, 172, 58, 127, 73, 147, 28, 152, 78, 172, 28, 152, 73, 147, 3, 127, 58, 127, 28, 152, 0, 32, 18, 52, 3, 127, 23, 112, 3, 127, 18, 52, 3, 127, 58, 127, 23, 112, 8, 27, 18, 52, 0, 32, 68, 57, 63, 67, 8, 27, 63, 67, 8, 27, 18, 52, 73, 27, 51, 52, 68, 59, 91, 94, 63, 67, 68, 57, 98, 92, 91, 94, 68, 57, 107, 74, 113, 77, 92, 82, 113, 81, 98, 92, 113, 77, 113, 77, 98, 92, 86, 82, 73, 17, 73, 27, 54, 50, 100, 19, 103, 25, 73, 17, 103, 25, 97, 30, 73, 27, 73, 17, 103, 25, 73, 27, 73, 12, 55, 52, 63, 7, 93, 7, 85, 3, 73, 12, 85, 3, 73, 12, 63, 7, 58, 7, 48, 27, 53, 10, 58, 17, 53, 27, 58, 7, 48, 27, 58, 7, 53, 27, 59, 43, 48, 27, 53, 27, 54, 50, 59, 43, 48, 27, 110, 27, 100, 26, 101, 23, 116, 72, 111, 81, 108, 77};
        shapeTableF = new int[]{84, 152, 34, 172, 89, 172, 54, 127, 39, 147, 84, 152, 34, 172, 84, 152, 39, 147, 109, 127, 54, 127, 84, 152, 112, 32, 94, 52, 109, 127, 89, 112, 109, 127, 94, 52, 109, 127, 54, 127, 89, 112, 104, 27, 94, 52, 112, 32, 44, 57, 49, 67, 104, 27, 49, 67, 104, 27, 94, 52, 39, 27, 61, 52, 44, 59, 21, 94, 49, 67, 44, 57, 14, 92, 21, 94, 44, 57, 5, 74, -1, 77, 20, 82, -1, 81, 14, 92, -1, 77, -1, 77, 14, 92, 26, 82, 39, 17, 39, 27, 58, 50, 12, 19, 9, 25, 39, 17, 9, 25, 15, 30, 39, 27, 39, 17, 9, 25, 39, 27, 39, 12, 57, 52, 49, 7, 19, 7, 27, 3, 39, 12, 27, 3, 39, 12, 49, 7, 54, 7, 64, 27, 59, 10, 54, 17, 59, 27, 54, 7, 64, 27, 54, 7, 59, 27, 53, 43, 64, 27, 59, 27, 58, 50, 53, 43, 64, 27, 2, 27, 12, 26, 11, 23, -4, 72, 1, 81, 4, 77};
        shapeTableG = new int[]{7, 60, 2, 86, 12, 46, 7, 31, 12, 20, 12, 46, 17, 1, 32, 16, 12, 20, 27, 1, 32, 16, 17, 1, 47, 30, 47, 45, 32, 16, 57, 65, 57, 86, 47, 45, 47, 45, 12, 20, 12, 46, 32, 16, 47, 45, 12, 20, 2, 86, 12, 46, 47, 45, 57, 86, 2, 86, 47, 45};
        shapeTableH = new int[]{8, 38, 1, 64, 17, 32, 20, 21, 40, 17, 17, 32, 43, 2, 58, 5, 40, 17, 40, 17, 58, 5, 61, 20, 69, 38, 74, 26, 61, 20, 75, 64, 80, 47, 69, 38, 1, 64, 17, 32, 40, 17, 75, 64, 69, 38, 61, 20, 1, 64, 40, 17, 75, 64, 61, 20, 40, 17, 75, 64};
        shapeTableI = new int[]{0, 215, 10, 195, 10, 285, 65, 285, 10, 195, 10, 285, 10, 165, 25, 155, 10, 195, 65, 285, 10, 195, 25, 155, 45, 135, 45, 230, 25, 155, 40, 80, 25, 155, 45, 135, 50, 90, 40, 80, 45, 135, 45, 70, 50, 90, 40, 80, 45, 0, 50, 90, 45, 70, 50, 160, 43, 225, 45, 135};
        shapeTableJ = new int[]{0, 162, 26, 237, 0, 157, 49, 237, 26, 237, 0, 157, 23, 144, 15, 158, 49, 237, 17, 187, 49, 237, 15, 158, 23, 144, 31, 131, 20, 89, 20, 89, 21, 99, 13, 79, 40, 208, 23, 144, 41, 113, 41, 68, 50, 45, 41, 113, 39, 169, 62, 133, 41, 113, 50, 45, 62, 133, 41, 113, 55, 15, 60, 20, 50, 45, 54, 82, 50, 45, 60, 20, 75, 0, 60, 20, 55, 15, 75, 40, 56, 98, 54, 82, 59, 116, 62, 133, 80, 74, 80, 55, 70, 55, 65, 65};
        shapeTableK = new int[]{0, 0, -15, -14, -22, 2, 0, 24, -15, 17, 0, 0, 0, 0, 15, 18, 22, 2, 0, -20, 15, -14, 0, 0, 0, 24, 15, 18, 0, 0, 0, 0, -15, 17, -22, 2, 0, -20, -15, -14, 0, 0, 0, 0, 15, -14, 22, 2, 1, 24, -1, 115, -1, 24, 1, 115, 1, 24, -1, 115};
        circlesTank = new int[]{35, 30, 25, 60, 30, 20, 90, 25, 25, 115, 35, 15, 19, 53, 15, 45, 65, 30, 89, 70, 35};
        circlesTurret = new int[]{10, 72, 10, 110, 72, 10, 25, 37, 10, 95, 37, 10, 45, 12, 10, 75, 12, 10};
        circlesSmallA = new int[]{59, 61, 10, 74, 63, 10};
        circlesSmallB = new int[]{83, 61, 10, 68, 63, 10};
        circlesLight = new int[]{0, 1, 8};
        circlesBase = new int[]{75, 0, 14, 69, 28, 14, 53, 53, 14, 28, 69, 14, 0, 75, 14, -28, 69, 14, -53, 53, 14, -69, 28, 14, -75, 0, 14, -69, -28, 14, -53, -53, 14, -28, -69, 14, 0, -75, 14, 28, -69, 14, 53, -53, 14, 69, -28, 14, 0, 0, 75};
    }
}
