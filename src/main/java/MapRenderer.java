/*
 * Loads a level's map into a grid of SceneLayers cells, each 240 units square, and then drives the
 * per-frame drawing, collision feeding and updating of what those cells hold. Loading is
 * incremental. After construction, loadStage runs one numbered step per call, reading the level
 * stream through TrigMath from step 6 until step 23 releases it; each step registers shapes,
 * sprites, tracks, zones, walls or areas into the cells they sit in or cover. Each frame,
 * setVisibleArea picks the clamped 3x3 block of cells around a point into drawList and drawCount,
 * and the render, advance, linkVehicles and handleVehicles methods walk only that block, while
 * updateVehicles gathers its own block for each vehicle. Cells refer to shapes, tracks and zones
 * by index into shapeDefs, tracks, controllerZones and markerZones, so those arrays and the grid
 * must stay consistent until release clears them.
 */
import java.util.Vector;

import app.ui.Graphics;
import app.ui.Image;

/**
 * World positions appear in two scales here: map data and cell maths use plain units, while
 * vehicle, chaser and loop-rectangle values carry 12 fractional bits, which is why they are
 * shifted by 12 before reaching the grid.
 */
public final class MapRenderer
{

    /**
     * Keeps a reference to the caller's vehicle Vector rather than a copy, so vehicles the caller
     * adds or removes are seen by every per-frame method. themeId is stored as colorIdx and
     * chooses the edge skins and ring colour in loading step 5.
     */
    public MapRenderer(GameCanvas rootCanvas, int levelId, Vector vehicles, int themeId)
    {
        // Starting at 0 means the first loadStage call lands in the default case and only advances
        // the counter; real loading begins on the second call with step 1.
        step = 0;
        this.rootCanvas = rootCanvas;
        this.levelId = levelId;
        this.vehicles = vehicles;
        colorIdx = themeId;
        // Resets the canvas's static level timer each time a renderer is built.
        GameCanvas.timeInLevel = 0L;
        // One specific level id also turns on the canvas's static disablePaint flag; nothing in
        // this class clears it again.
        if(levelId == 18432)
        {
            GameCanvas.disablePaint = true;
        }
    }

    /**
     * Writes every existing cell overlapping a rectangle given in plain units into segments and
     * returns how many were written. Loading steps use it with tempSegments, so a rectangle may
     * touch at most 40 cells. Slots past the returned count are not cleared and may still hold
     * cells from an earlier call. Example with cellLeft 0: viewX 250 and width 240 give left 1 and
     * right 490/240 = 2, with remainder 10, so columns 1 and 2 are both covered.
     */
    private int collectSegments(int viewX, int viewY, int displayWidth, int displayHeight, SceneLayers segments[])
    {
        SceneLayers sceneLayers[] = layers;
        // Cells are 240 units square, counted from (cellLeft, cellTop). Right and bottom edges are
        // exclusive, so a 240-wide view starting on a cell boundary covers one column, not two.
        // The rectangle must lie inside the grid and cover no more cells than the array holds.
        // Only cells that exist are returned, packed to the front.
        int left = (viewX - cellLeft) / 240;
        int right = (viewX - cellLeft + displayWidth) / 240;
        int top = (viewY - cellTop) / 240;
        int bottom = (viewY - cellTop + displayHeight) / 240;
        if((viewX - cellLeft + displayWidth) % 240 == 0)
        {
            right--;
        }
        if((viewY - cellTop + displayHeight) % 240 == 0)
        {
            bottom--;
        }
        int segCount = 0;
        for(int row = top; row <= bottom; row++)
        {
            for(int col = left; col <= right; col++)
            {
                // The grid is row-major: row r, column c sits at mapCellCols * r + c.
                if(sceneLayers[mapCellCols * row + col] != null)
                {
                    segments[segCount] = sceneLayers[mapCellCols * row + col];
                    segCount++;
                }
            }

        }

        return segCount;
    }

    /**
     * Finds the cell holding the centre point, then takes the 3x3 block around it, clamped to the
     * grid, so at most 9 cells come back; this matches the 9 slots in drawList and segCache.
     * Example: a centre in column 0, row 5 of a 10-column grid gives left -1, clamped to 0, and
     * right 1, which is two columns by three rows, or at most 6 cells. With storeBounds set, the
     * clamped corners are kept for advance's effect scan.
     */
    private int collectVisibleSegments(int centerX, int centerY, SceneLayers segments[], boolean storeBounds)
    {
        int cellCenterX = (centerX - cellLeft) / 240;
        int cellCenterY = (centerY - cellTop) / 240;
        int cols = mapCellCols;
        int rows = mapCellRows;
        int left = cellCenterX - 1;
        int right = cellCenterX + 1;
        int top = cellCenterY - 1;
        int bottom = cellCenterY + 1;
        if(left < 0)
        {
            left = 0;
        }
        if(right >= cols)
        {
            right = cols - 1;
        }
        if(top < 0)
        {
            top = 0;
        }
        if(bottom >= rows)
        {
            bottom = rows - 1;
        }
        if(storeBounds)
        {
            segLeft = left;
            segRight = right;
            segTop = top;
            segBottom = bottom;
        }
        SceneLayers sceneLayers[] = layers;
        int segCount = 0;
        for(int row = top; row <= bottom; row++)
        {
            for(int col = left; col <= right; col++)
            {
                int idx = row * cols + col;
                if(sceneLayers[idx] != null)
                {
                    segments[segCount] = sceneLayers[idx];
                    segCount++;
                }
            }

        }

        // Clears the slots past the count so the array holds no cells left over from an earlier
        // call with a larger block.
        for(int j = segCount; j < segments.length; j++)
        {
            segments[j] = null;
        }

        return segCount;
    }

    /**
     * sec is a bounds array laid out as x, y, width, height in plain units, which is the layout of
     * PathShape.area and the getBounds results passed here.
     */
    private int collectCells(int sec[], SceneLayers segments[])
    {
        return collectSegments(sec[0], sec[1], sec[2], sec[3], segments);
    }

    /**
     * Hands the collision segments of each listed shape to the vehicle. A shape listed in several
     * of the up to nine gathered cells is passed once, because its lastFrame is set to the stamp
     * on first use and the same stamp is skipped afterwards. Hidden shapes are left out. A null
     * list means the cell holds no shapes of that mode.
     */
    private void processSegmentsList(short indices[], int stamp, Vehicle hero)
    {
        PathShape shapes[] = shapeDefs;
        if(indices != null)
        {
            for(int i = 0; i < indices.length; i++)
            {
                PathShape shape = shapes[indices[i]];
                // The stamp carries the vehicle index, so the same shape is handed again to the
                // next vehicle in the same frame rather than being skipped.
                if(shape.lastFrame != stamp && !shape.hidden)
                {
                    shape.lastFrame = stamp;
                    hero.addSegment(shape.segments);
                }
            }

        }
    }

    /**
     * Returns the cell containing a plain-unit point. If that cell is still null, it first creates
     * an empty SceneLayers whose origin is the cell's corner, so placements can land in cells that
     * the step 7 flags left empty. The point must lie inside the grid. Example: cellLeft -480 and
     * wX 100 give (100 + 480) / 240 = column 2, with origin -480 + 480 = 0.
     */
    private SceneLayers getSegment(int wX, int wY)
    {
        int cellX = (wX - cellLeft) / 240;
        int cellY = (wY - cellTop) / 240;
        if(layers[mapCellCols * cellY + cellX] == null)
        {
            layers[mapCellCols * cellY + cellX] = new SceneLayers(rootCanvas, cellLeft + cellX * 240, cellTop + cellY * 240);
        }
        return layers[cellX + cellY * mapCellCols];
    }

    /**
     * Reads a short entity count, then one position per entity, and places a new object of the
     * kind chosen by spawnType into the cell holding that position. Positions come either as
     * standalone absolute records or as a run: a header holding an absolute position, then signed
     * byte offsets each taken from the previous entity. Example: a header byte 0x83 gives
     * repeatCount 3 - 1 = 2, so the header entity is followed by two offset entities before
     * absolute records resume.
     */
    private void handleSpritePlacement(int spawnType)
    {
        // Every placement pass resets all existing cells before adding, as the other loading
        // passes do.
        resetCells();
        short maxEntities = TrigMath.readShort();
        int repeatCount = 0;
        int currentX = 0;
        int currentY = 0;
        // 1: absolute positions, 2: run of byte offsets from the previous position
        int readState = 1;
        if(spawnType == 1)
        {
            // Only markers record their count in markerCount.
            markerCount = maxEntities;
        }
        for(; maxEntities > 0; maxEntities--)
        {
            int entityX = 0;
            int entityY = 0;
            if(readState == 1)
            {
                byte check = TrigMath.readByte();
                // With the top bit clear, this byte is the high byte of X, so a standalone
                // absolute X ranges from 0 to 32767. With the top bit set, its low seven bits give
                // the run length instead, and full shorts follow for X and Y.
                if((check & 0x80) == 0)
                {
                    // The mask keeps the sign of the second byte from spreading into the high byte
                    // taken from check.
                    entityX = check << 8 | TrigMath.readByte() & 0xff;
                    entityY = TrigMath.readShort();
                } else
                {
                    entityX = TrigMath.readShort();
                    entityY = TrigMath.readShort();
                    readState = 2;
                    repeatCount = (check & 0x7f) - 1;
                    currentX = entityX;
                    currentY = entityY;
                }
            } else
            if(readState == 2)
            {
                // Offsets are signed bytes, so consecutive entities in a run can be at most 128
                // units apart on each axis.
                entityX = currentX + TrigMath.readByte();
                entityY = currentY + TrigMath.readByte();
                // After the last offset entity the reader returns to absolute records. The current
                // position is updated on both branches because every offset is relative to the
                // entity just read.
                if(--repeatCount == 0)
                {
                    readState = 1;
                    currentX = entityX;
                    currentY = entityY;
                } else
                {
                    currentX = entityX;
                    currentY = entityY;
                }
            }
            SceneLayers cur = getSegment(entityX, entityY);
            // Only target markers, type 3, carry an extra angle byte after their position, so the
            // stream layout depends on spawnType. Chasers go into the cell's triggers Vector,
            // where advance can move them between cells.
            if(spawnType == 3)
            {
                byte angle = TrigMath.readByte();
                cur.addBackSprite(new TargetMarker(entityX, entityY, angle));
            } else
            if(spawnType == 1)
            {
                Marker entity = new Marker(entityX, entityY);
                cur.addFrontSprite(entity);
            } else
            if(spawnType == 4)
            {
                Chaser entity = new Chaser(entityX, entityY, sceneryNpcSkins);
                cur.addTrigger(entity);
            } else
            if(spawnType == 2)
            {
                Pendulum entity = new Pendulum(entityX, entityY);
                cur.addPendulum(entity);
            } else
            if(spawnType == 0)
            {
                HaloEffect entity = new HaloEffect(entityX, entityY);
                cur.addShot(entity);
            } else
            if(spawnType == 5)
            {
                Mine entity = new Mine(entityX, entityY, rootCanvas, mazeSheet);
                cur.addEffect(entity);
            }
        }

    }

    /**
     * Reads a byte count of zones, each given by three shorts, and builds either VehicleController
     * zones (type 6) or Hovercraft zones (type 7). Each zone's index is recorded in every cell of
     * one grid column between the rows of its two Y values. The index recorded in a cell is the
     * zone's position in the new array, which renderBackItems and advance rely on.
     */
    private void spawnEventSegments(int spawnType)
    {
        byte maxBlocks = TrigMath.readByte();
        resetCells();
        if(spawnType == 6)
        {
            // Allocating the array replaces any earlier zone array of that type, so each type must
            // be loaded only once per level.
            controllerZones = new VehicleController[maxBlocks];
        } else
        if(spawnType == 7)
        {
            markerZones = new Hovercraft[maxBlocks];
        }
        for(int n = 0; n < maxBlocks; n++)
        {
            short x = TrigMath.readShort();
            short baseY = TrigMath.readShort();
            short topY = TrigMath.readShort();
            if(spawnType == 6)
            {
                controllerZones[n] = new VehicleController(x, baseY, topY);
            } else
            if(spawnType == 7)
            {
                // Hovercraft zones read topY to keep the stream aligned and to pick the cells, but
                // the object itself takes only x and baseY.
                markerZones[n] = new Hovercraft(x, baseY);
            }
            // A zone spans only the column of its x value, however wide it is drawn.
            int cellX = (x - cellLeft) / 240;
            int cellYStart = (baseY - cellTop) / 240;
            int cellYEnd = (topY - cellTop) / 240;
            // Walks from the row of the first Y down to the row of the second: the first is the
            // zone's base and the second its top, as VehicleController and Hovercraft read them,
            // e.g. rows 4, 3, 2 for rows 4 and 2. Every cell touched must have been created in
            // step 7.
            for(int r = cellYStart; r >= cellYEnd; r--)
            {
                if(spawnType == 6)
                {
                    layers[mapCellCols * r + cellX].addControllerZone(n);
                    continue;
                }
                if(spawnType == 7)
                {
                    layers[mapCellCols * r + cellX].addHoverZone(n);
                }
            }

        }

    }

    /**
     * Visits the grid row by row and skips null cells.
     */
    private void resetCells()
    {
        for(int m = 0; m < mapCellRows; m++)
        {
            for(int n = 0; n < mapCellCols; n++)
            {
                if(layers[mapCellCols * m + n] != null)
                {
                    layers[mapCellCols * m + n].reset();
                }
            }

        }

    }

    /**
     * Searches lightmapTable's id and factor pairs for the current level. A missing level yields
     * 256, the factor that leaves colours unchanged under the scaling (c * factor) >> 8 used by
     * step 8 and by Halo.dim's caller.
     */
    private int getBrightness()
    {
        int brightness = 256;
        for(int i = 0; i < lightmapTable.length; i += 2)
        {
            if(levelId == lightmapTable[i])
            {
                brightness = lightmapTable[i + 1];
                break;
            }
        }

        return brightness;
    }

    // Performs one loading step per call
    public final void loadStage()
    {
        // Step 0 and any step above 23 fall to the default case, so loadStage must be called 24
        // times to finish: the first call only advances the counter, and calls 2 to 24 run steps 1
        // to 23. Steps 7 to 22 read the level stream in sequence, so their order is the order of
        // the data and cannot change. Step 6 must come before step 7 because it opens the stream
        // and sets the grid size.
        switch(step)
        {
        case 1: // '\001'
            // mazeSheet is handed to every Mine created in step 13.
            mazeSheet = ResourceLoader.loadImage(2070);
            break;

        case 2: // '\002'
            // These skins are handed to every Chaser created in step 12.
            sceneryNpcSkins = ResourceLoader.loadSprites(2064);
            break;

        case 3: // '\003'
            rootCanvas.loadStageData(2053);
            rootCanvas.setFrameData(0, 2053, 0);
            rootCanvas.setFrameData(1, 2053, 1);
            break;

        case 4: // '\004'
            rootCanvas.setFrameData(2, 2053, 2);
            rootCanvas.setFrameData(3, 2053, 3);
            rootCanvas.setFrameData(4, 2053, 4);
            rootCanvas.setFrameData(5, 2053, 5);
            GameCanvas.menuSheet = ResourceLoader.loadSprites(2055);
            // Screens narrower than 240 pixels also load creditsSkin.
            if(GameConfig.screenWidth < 240)
            {
                GameCanvas.creditsSkin = ResourceLoader.loadSprites(-1);
            }
            rootCanvas.loadStageData(2049);
            rootCanvas.setFrameData(93, 2049, 0);
            break;

        case 5: // '\005'
            // colorIdx comes from the constructor's themeId. Each listed theme pairs one recolour
            // table for the edge skins with a ring colour, which step 18 passes to every
            // RadialWheel.
            switch(colorIdx)
            {
            default:
                break;

            case 0: // '\0'
                // An unlisted colorIdx leaves edgeSkins null and ringColor 0; steps 15 and 18 use
                // both.
                edgeSkins = ResourceLoader.loadSprites(2065, ResourceLoader.readBytes(2081));
                ringColor = 0xff8c00;
                break;

            case 1: // '\001'
                edgeSkins = ResourceLoader.loadSprites(2065, ResourceLoader.readBytes(2080));
                ringColor = 0x7cc402;
                break;

            case 2: // '\002'
                edgeSkins = ResourceLoader.loadSprites(2065, ResourceLoader.readBytes(2083));
                ringColor = 0;
                break;

            case 3: // '\003'
                edgeSkins = ResourceLoader.loadSprites(2065, ResourceLoader.readBytes(2082));
                ringColor = 0xc60203;
                break;

            case 4: // '\004'
                edgeSkins = ResourceLoader.loadSprites(2065, ResourceLoader.readBytes(2079));
                ringColor = 0x47232a;
                break;
            }
            break;

        case 6: // '\006'
            // From here until step 23 every TrigMath read comes from this level's stream. The
            // first short is read and discarded to keep later fields aligned.
            TrigMath.setStream(levelId);
            TrigMath.readShort();
            // Grid sizes are read as signed bytes, so a level can have at most 127 columns and 127
            // rows.
            mapCellCols = TrigMath.readByte();
            mapCellRows = TrigMath.readByte();
            cellLeft = TrigMath.readShort();
            cellTop = TrigMath.readShort();
            break;

        case 7: // '\007'
            // Allocates the row-major grid; cells whose flag byte is zero stay null.
            layers = new SceneLayers[mapCellCols * mapCellRows];
            for(int row = 0; row < mapCellRows; row++)
            {
                for(int col = 0; col < mapCellCols; col++)
                {
                    // The stream holds one flag byte per cell in row-major order, and each set bit
                    // is followed by the count bytes for the arrays it governs, in bit order. Bit
                    // 1 sizes cellMap (step 8), bit 2 cellMeta and cellTypes (step 8), bit 4
                    // trackIds (step 15), bit 8 the zone id lists (steps 16 and 17), bit 16 the
                    // sprite arrays (steps 9 to 13), bit 32 areas (step 22), bit 64 gauges,
                    // arrows, wheels and rails (steps 18 to 20), and bit 128 traps and halos (step
                    // 21).
                    byte segFlags = TrigMath.readByte();
                    if(segFlags != 0)
                    {
                        int segX = cellLeft + col * 240;
                        int segY = cellTop + row * 240;
                        layers[mapCellCols * row + col] = new SceneLayers(rootCanvas, segX, segY);
                        SceneLayers seg = layers[mapCellCols * row + col];
                        if((segFlags & 1) != 0)
                        {
                            byte blockCount = TrigMath.readByte();
                            seg.cellMap = new short[blockCount];
                        }
                        if((segFlags & 2) != 0)
                        {
                            byte metaCount = TrigMath.readByte();
                            byte typeCount = TrigMath.readByte();
                            seg.cellMeta = new short[metaCount];
                            seg.cellTypes = new short[typeCount];
                        }
                        if((segFlags & 4) != 0)
                        {
                            byte codeCount = TrigMath.readByte();
                            seg.trackIds = new short[codeCount];
                        }
                        if((segFlags & 8) != 0)
                        {
                            byte auxCount = TrigMath.readByte();
                            byte extraCount = TrigMath.readByte();
                            seg.controllerZoneIds = new short[auxCount];
                            seg.hoverZoneIds = new short[extraCount];
                        }
                        if((segFlags & 0x10) != 0)
                        {
                            byte shotCount = TrigMath.readByte();
                            byte fmCount = TrigMath.readByte();
                            byte pCount = TrigMath.readByte();
                            byte triggerCount = TrigMath.readByte();
                            byte backCount = TrigMath.readByte();
                            byte effCount = TrigMath.readByte();
                            seg.shots = new HaloEffect[shotCount];
                            seg.frontSprites = new Marker[fmCount];
                            seg.midSprites = new Pendulum[pCount];
                            // triggers is a growable Vector rather than a sized array, because
                            // advance removes chasers from one cell and adds them to another.
                            if(triggerCount > 0)
                            {
                                seg.triggers = new Vector();
                            }
                            seg.backSprites = new TargetMarker[backCount];
                            seg.effects = new Mine[effCount];
                        }
                        if((segFlags & 0x20) != 0)
                        {
                            byte coinCount = TrigMath.readByte();
                            seg.areas = new MapArea[coinCount];
                        }
                        if((segFlags & 0x40) != 0)
                        {
                            byte switchCount = TrigMath.readByte();
                            byte signCount = TrigMath.readByte();
                            byte gateCount = TrigMath.readByte();
                            byte wallCount = TrigMath.readByte();
                            seg.switches = new Gauge[switchCount];
                            seg.signs = new HeadingArrow[signCount];
                            seg.gates = new RadialWheel[gateCount];
                            seg.walls = new Rail[wallCount];
                        }
                        // segFlags is a signed byte, but the & widens it to an int and keeps bit
                        // 7, so a flag byte of 0x80, read as -128, still passes this test.
                        if((segFlags & 0x80) != 0)
                        {
                            byte trapCount = TrigMath.readByte();
                            byte hazCount = TrigMath.readByte();
                            seg.traps = new MapSprite[trapCount];
                            seg.hazards = new Halo[hazCount];
                        }
                    }
                }

            }

            break;

        case 8: // '\b'
            // The brightness factor is looked up once and applied to every shape colour below.
            int brightness = getBrightness();
            short numObjs = TrigMath.readShort();
            shapeDefs = new PathShape[numObjs];
            for(int sNum = 0; sNum < numObjs; sNum++)
            {
                // Each shape is given its own index, which is the number stored in the cell lists
                // and later used to look it up in shapeDefs.
                shapeDefs[sNum] = new PathShape(rootCanvas, sNum);
                PathShape shape = shapeDefs[sNum];
                shape.readHeader();
                shape.buildBounds();
                int r = shape.color >> 16 & 0xff;
                int g = shape.color >> 8 & 0xff;
                int b = shape.color & 0xff;
                // Each colour channel is scaled by brightness / 256 and capped at 255. Example:
                // colour 0xC86432 with brightness 128 gives channels 100, 50 and 25, so 0x643219;
                // with brightness 384, the 200 red channel becomes 300 and is capped at 255.
                shape.color = Math.min((r * brightness) >> 8, 255) << 16 | Math.min((g * brightness) >> 8, 255) << 8 | Math.min((b * brightness) >> 8, 255);
                // Lists the shape in every cell its area rectangle covers, using the counters
                // as write cursors into arrays sized in step 7. Mode 0 goes to cellMap, mode 2 to
                // cellMeta and mode 1 to cellTypes.
                int segCount = collectCells(shape.area, tempSegments);
                for(int segIdx = 0; segIdx < segCount; segIdx++)
                {
                    SceneLayers seg = tempSegments[segIdx];
                    if(shape.mode == 0)
                    {
                        // The count bytes read in step 7 must match the number of shapes of each
                        // mode that land in the cell; otherwise this write runs past the array's
                        // end. It also needs the cell's flag bit to have been set so the array
                        // exists.
                        seg.cellMap[seg.cellMapCount] = (short)sNum;
                        seg.cellMapCount++;
                    } else
                    if(shape.mode == 2)
                    {
                        seg.cellMeta[seg.cellMetaCount] = (short)sNum;
                        seg.cellMetaCount++;
                    } else
                    if(shape.mode == 1)
                    {
                        seg.cellTypes[seg.cellTypesCount] = (short)sNum;
                        seg.cellTypesCount++;
                    }
                }

                // area is needed only for the registration above.
                shape.area = null;
            }

            break;

        case 9: // '\t'
            // Steps 9 to 13 place, in order, halo effects, markers, pendulums, chasers, and then
            // target markers followed by mines, each pass consuming its own block of the stream.
            handleSpritePlacement(0);
            break;

        case 10: // '\n'
            handleSpritePlacement(1);
            break;

        case 11: // '\013'
            handleSpritePlacement(2);
            break;

        case 12: // '\f'
            handleSpritePlacement(4);
            break;

        case 13: // '\r'
            handleSpritePlacement(3);
            handleSpritePlacement(5);
            break;

        case 14: // '\016'
            // The scroll base is stored with 12 fractional bits, the scale used for world
            // positions elsewhere.
            scrollBaseX = TrigMath.readShort() << 12;
            scrollBaseY = TrigMath.readShort() << 12;
            short minX = TrigMath.readShort();
            short minY = TrigMath.readShort();
            short width = TrigMath.readShort();
            short height = TrigMath.readShort();
            // The last two shorts are width and height: the rectangle runs from min to min+size.
            // For example, minX 100 and width 40 give a span of 100 to 140 in plain units.
            loopMinX = minX << 12;
            loopMinY = minY << 12;
            loopMaxX = (width << 12) + loopMinX;
            loopMaxY = (height << 12) + loopMinY;
            // The focus point is the middle of the rectangle's bottom edge, in plain units.
            // Example: minX 100, width 40, minY 50 and height 30 give (120, 80).
            focusCellX = minX + width / 2;
            focusCellY = minY + height;
            break;

        case 15: // '\017'
            // Read as a byte, so at most 127 tracks; pathCount also bounds the loop in
            // linkVehicles.
            pathCount = TrigMath.readByte();
            tracks = new PathTrack[pathCount];
            resetCells();
            for(int p = 0; p < pathCount; p++)
            {
                short x = TrigMath.readShort();
                short y = TrigMath.readShort();
                short w = TrigMath.readShort();
                short h = TrigMath.readShort();
                // The rectangle read above is used only to choose the cells that list this track's
                // index; the track is built from the edge skins chosen in step 5.
                tracks[p] = new PathTrack(edgeSkins, rootCanvas);
                tracks[p].build();
                int segCount = collectSegments(x, y, w, h, tempSegments);
                for(int segIdx = 0; segIdx < segCount; segIdx++)
                {
                    tempSegments[segIdx].addTrackId(p);
                }

            }

            break;

        case 16: // '\020'
            spawnEventSegments(6);
            break;

        case 17: // '\021'
            spawnEventSegments(7);
            break;

        case 18: // '\022'
            resetCells();
            // Walls are given both endpoints but stored only in the cell holding their midpoint,
            // so a wall is drawn only while that cell is in the visible block. Example: x 100 and
            // sx 300 give a midpoint X of 250.
            byte wallCount = TrigMath.readByte();
            while(wallCount-- > 0) 
            {
                short x = TrigMath.readShort();
                short y = TrigMath.readShort();
                short sx = TrigMath.readShort();
                short sy = TrigMath.readShort();
                int op = TrigMath.readInt();
                Rail inst = new Rail(x, y, x + sx, y + sy, op);
                getSegment(x + sx / 2, y + sy / 2).addWall(inst);
            }
            resetCells();
            byte gateCount = TrigMath.readByte();
            while(gateCount-- > 0) 
            {
                short x = TrigMath.readShort();
                short y = TrigMath.readShort();
                byte radius = TrigMath.readByte();
                int innerColor = TrigMath.readInt();
                // This byte is read and discarded; the read must stay so that spinRate and later
                // records line up with the stream.
                TrigMath.readByte();
                byte spinRate = TrigMath.readByte();
                // ringColor comes from the theme chosen in step 5.
                RadialWheel inst = new RadialWheel(x, y, radius, innerColor, ringColor, spinRate);
                getSegment(x, y).addGate(inst);
            }
            break;

        case 19: // '\023'
            resetCells();
            byte scount = TrigMath.readByte();
            while(scount-- > 0) 
            {
                short x = TrigMath.readShort();
                short y = TrigMath.readShort();
                int color = TrigMath.readInt();
                HeadingArrow inst = new HeadingArrow(x, y, color);
                getSegment(x, y).addSign(inst);
            }
            break;

        case 20: // '\024'
            resetCells();
            byte switchCount = TrigMath.readByte();
            while(switchCount-- > 0) 
            {
                short x = TrigMath.readShort();
                short y = TrigMath.readShort();
                byte angle = TrigMath.readByte();
                Gauge inst = new Gauge(x, y, angle);
                // The gauge is built before placement, and updateVehicles later feeds its bounds
                // to vehicles as collision segments.
                inst.build();
                getSegment(x, y).addSwitch(inst);
            }
            break;

        case 21: // '\025'
            resetCells();
            byte sprites = TrigMath.readByte();
            for(int spit = 0; spit < sprites; spit++)
            {
                // Type 12 sprites carry two extra size shorts after the position, so the record
                // length depends on the type byte.
                byte type = TrigMath.readByte();
                int intensity = TrigMath.readInt();
                short x = TrigMath.readShort();
                short y = TrigMath.readShort();
                MapSprite inst;
                if(type == 12)
                {
                    short sx = TrigMath.readShort();
                    short sy = TrigMath.readShort();
                    inst = new MapSprite(rootCanvas, x, y, sx, sy, intensity, type);
                } else
                {
                    inst = new MapSprite(rootCanvas, x, y, intensity, type);
                }
                // Bounds must be computed before getBounds is read, because they decide which
                // cells list the trap; a trap covering several cells is listed in each of them.
                inst.computeBounds();
                int segCount = collectCells(inst.getBounds(), tempSegments);
                for(int segIdx = 0; segIdx < segCount; segIdx++)
                {
                    tempSegments[segIdx].addTrap(inst);
                }

            }

            resetCells();
            // Unlike the other counts in this step, the halo count is a short.
            short sIds = TrigMath.readShort();
            for(int sid = 0; sid < sIds; sid++)
            {
                short x = TrigMath.readShort();
                short y = TrigMath.readShort();
                short r = TrigMath.readShort();
                int oColor = TrigMath.readInt();
                boolean decorative = TrigMath.readByte() != 0;
                Halo inst = new Halo(x, y, r, oColor, decorative);
                int haloBrightness = getBrightness();
                // Halos are dimmed by the same per-level factor as shape colours in step 8.
                inst.dim(haloBrightness);
                int b[] = inst.getBounds();
                int segCount = collectCells(b, tempSegments);
                for(int segIdx = 0; segIdx < segCount; segIdx++)
                {
                    tempSegments[segIdx].addHazard(inst);
                }

            }

            break;

        case 22: // '\026'
            resetCells();
            // Hotspots and kind 3 and kind 4 areas are stored only in the cell holding their
            // centre. Kind 2 areas are added to every cell they cover, so a vehicle can be matched
            // against them from any of those cells.
            byte hCount = TrigMath.readByte();
            for(int hotspotIdx = 0; hotspotIdx < hCount; hotspotIdx++)
            {
                short x = TrigMath.readShort();
                short y = TrigMath.readShort();
                short sx = TrigMath.readShort();
                short sy = TrigMath.readShort();
                byte type = TrigMath.readByte();
                Hotspot inst = new Hotspot(x, y, sx, sy, type);
                getSegment(x + sx / 2, y + sy / 2).addArea(inst);
            }

            byte coinRectCount = TrigMath.readByte();
            for(int coinIdx = 0; coinIdx < coinRectCount; coinIdx++)
            {
                short x = TrigMath.readShort();
                short y = TrigMath.readShort();
                short sx = TrigMath.readShort();
                short sy = TrigMath.readShort();
                MapArea inst = new MapArea(x, y, sx, sy, 2);
                int segCount = collectSegments(x, y, sx, sy, tempSegments);
                for(int segIdx = 0; segIdx < segCount; segIdx++)
                {
                    tempSegments[segIdx].addArea(inst);
                }

            }

            // The same counter is reused for each following block of area records.
            coinRectCount = TrigMath.readByte();
            for(int coinIdx = 0; coinIdx < coinRectCount; coinIdx++)
            {
                short x = TrigMath.readShort();
                short y = TrigMath.readShort();
                short sx = TrigMath.readShort();
                short sy = TrigMath.readShort();
                MapArea inst = new MapArea(x, y, sx, sy, 3);
                getSegment(x + sx / 2, y + sy / 2).addArea(inst);
            }

            coinRectCount = TrigMath.readByte();
            for(int coinIdx = 0; coinIdx < coinRectCount; coinIdx++)
            {
                short x = TrigMath.readShort();
                short y = TrigMath.readShort();
                short sx = TrigMath.readShort();
                short sy = TrigMath.readShort();
                MapArea inst = new MapArea(x, y, sx, sy, 4);
                getSegment(x + sx / 2, y + sy / 2).addArea(inst);
            }

            break;

        case 23: // '\027'
            // After this step tempSegments is null, so collectSegments and collectCells with it
            // can no longer be used; getSegment, which advance still calls, needs no scratch
            // array.
            tempSegments = null;
            TrigMath.releaseStream();
            break;

        default:
            break;
        }
        // The counter advances after every call, so once the steps are exhausted further calls do
        // nothing.
        step++;
    }

    /**
     * Paints each cell in the block chosen by the latest setVisibleArea.
     */
    public final void renderCells(Graphics g, int camX, int camY, int angle)
    {
        SceneLayers sceneLayers[] = drawList;
        int count = drawCount;
        for(int h = 0; h < count; h++)
        {
            sceneLayers[h].paint(g, camX, camY, angle);
        }

    }

    /**
     * Draws the trap sprites that advance has queued, regardless of the current visible block;
     * null entries are skipped.
     */
    public final void renderEffects(Graphics g, int camX, int camY, int angle, int frameId)
    {
        for(int s = 0; s < pendingEffects.size(); s++)
        {
            MapSprite sprite = (MapSprite)pendingEffects.elementAt(s);
            if(sprite != null)
            {
                sprite.draw(g, camX, camY, angle, frameId);
            }
        }

    }

    /**
     * Draws the halo effects held in the shots array of each visible cell; step 9 filled these,
     * hence the cast, and empty slots are skipped.
     */
    public final void renderSprites(Projector projector)
    {
        SceneLayers sceneLayers[] = drawList;
        int count = drawCount;
        for(int i = 0; i < count; i++)
        {
            Drawable dr[] = sceneLayers[i].shots;
            if(dr != null)
            {
                int strCount = dr.length;
                for(int st = 0; st < strCount; st++)
                {
                    HaloEffect s = (HaloEffect)dr[st];
                    if(s != null)
                    {
                        s.drawModel(projector);
                    }
                }

            }
        }

    }

    /**
     * Draws mode 0 shapes listed in each visible cell's cellMap. No hidden check is needed here
     * because triggerObject hides only modes 1 and 2.
     */
    public final void renderObjects(Projector projector, int frameId, int camX, int camY, int angle)
    {
        PathShape shapes[] = shapeDefs;
        SceneLayers sceneLayers[] = drawList;
        int count = drawCount;
        for(int i = 0; i < count; i++)
        {
            short segments[] = sceneLayers[i].cellMap;
            if(segments != null)
            {
                for(int s = 0; s < segments.length; s++)
                {
                    shapes[segments[s]].draw(projector, frameId, camX, camY, angle);
                }

            }
        }

    }

    /**
     * An id of -1 means no shape and is never triggerable. Otherwise only modes 2 and 1 count, the
     * two modes that triggerObject acts on.
     */
    public final boolean isTriggerable(int id)
    {
        boolean can;
        if(id == -1)
        {
            can = false;
        } else
        {
            PathShape shape = shapeDefs[id];
            can = shape.mode == 2 || shape.mode == 1;
        }
        return can;
    }

    /**
     * A mode 2 shape counts a hit only when (impact * impact) >> 12 exceeds 150 and more than 200
     * ms have passed since the last counted hit on any shape. The third counted hit hides it for
     * good and returns true. Example: impact 800 gives 640000 >> 12 = 156, which counts, while 780
     * gives 148, which does not. A mode 1 shape is hidden and queued in hiddenShapes, once only,
     * for advance to restore; it always returns false.
     */
    public final boolean triggerObject(int id, int impact)
    {
        PathShape shape = shapeDefs[id];
        if(shape.mode == 2)
        {
            if(System.currentTimeMillis() - lastHitTime > 200L)
            {
                int i = impact * impact >> 12;
                if(i > 150)
                {
                    lastHitTime = System.currentTimeMillis();
                    shape.hitCount++;
                    if(shape.hitCount == 3)
                    {
                        shape.hidden = true;
                        return true;
                    } else
                    {
                        return false;
                    }
                }
            }
        } else
        if(shape.mode == 1)
        {
            shape.hidden = true;
            if(!hiddenShapes.contains(shape))
            {
                hiddenShapes.addElement(shape);
            }
        }
        return false;
    }

    /**
     * Drops references held by tracks, zones, shapes, cells and skin arrays. It expects loading to
     * have finished, since it walks tracks, controllerZones, markerZones, shapeDefs and layers
     * without null checks. Because vehicles becomes null, the per-frame methods must not be called
     * afterwards.
     */
    public final void release()
    {
        hiddenShapes.removeAllElements();
        vehicles = null;
        for(int pIdx = 0; pIdx < tracks.length; pIdx++)
        {
            PathTrack p = tracks[pIdx];
            p.samples = null;
            p.markerSprites = null;
            p.vehicles = null;
            tracks[pIdx] = null;

        }

        tracks = null;
        for(int zIdx = 0; zIdx < controllerZones.length; zIdx++)
        {
            controllerZones[zIdx] = null;

        }

        controllerZones = null;
        for(int mIdx = 0; mIdx < markerZones.length; mIdx++)
        {
            markerZones[mIdx] = null;

        }

        markerZones = null;
        for(int dIdx = 0; dIdx < shapeDefs.length; dIdx++)
        {
            PathShape shape = shapeDefs[dIdx];
            shape.xs = null;
            shape.ys = null;
            shape.area = null;
            shape.bounds = null;
            shape.segments = null;
            shapeDefs[dIdx] = null;
        }

        shapeDefs = null;
        for(int lIdx = 0; lIdx < layers.length; lIdx++)
        {
            if(layers[lIdx] != null)
            {
                layers[lIdx].release();
                layers[lIdx] = null;
            }
        }

        layers = null;
        mazeSheet = null;
        // The skin arrays are passed to TrigMath.clearArray before their references are dropped.
        TrigMath.clearArray(sceneryNpcSkins);
        sceneryNpcSkins = null;
        TrigMath.clearArray(edgeSkins);
        edgeSkins = null;
    }

    /**
     * For each vehicle, gathers the 3x3 block of cells around its position (shifted from 12
     * fractional bits to plain units) and hands it the collision segments of shapes of all three
     * modes, plus gauge bounds and arrow points. It uses segCache and passes false for
     * storeBounds, so the frame's drawList, drawCount and stored block corners are untouched.
     */
    public final void updateVehicles(int blinkFrame)
    {
        Vector list = vehicles;
        int vCount = list.size();
        for(int i = 0; i < vCount; i++)
        {
            Vehicle vehicle = (Vehicle)list.elementAt(i);
            SceneLayers sceneLayers[] = segCache;
            int currentCount = collectVisibleSegments(vehicle.posX >> 12, vehicle.posY >> 12, sceneLayers, false);
            // vehicle index in the top bits, frame counter below
            int stamp = i << 27 | blinkFrame;
            // For vehicle 2 at frame 5 the mark is 268435461. The frame must stay below 2^27, or it
            // runs into the vehicle bits.
            for(int segIdx = 0; segIdx < currentCount; segIdx++)
            {
                SceneLayers cur = sceneLayers[segIdx];
                processSegmentsList(cur.cellMap, stamp, vehicle);
                processSegmentsList(cur.cellMeta, stamp, vehicle);
                processSegmentsList(cur.cellTypes, stamp, vehicle);
                // Gauges and arrows are each stored in a single cell by steps 19 and 20, so they
                // reach the vehicle at most once without any stamp check.
                if(cur.switches != null)
                {
                    for(int sIdx = 0; sIdx < cur.switches.length; sIdx++)
                    {
                        vehicle.addSegment(cur.switches[sIdx].getBounds());
                    }

                }
                if(cur.signs != null)
                {
                    for(int sIdx = 0; sIdx < cur.signs.length; sIdx++)
                    {
                        vehicle.addSegment(cur.signs[sIdx].getPoints());
                    }

                }
            }

        }

    }

    /**
     * The block corners are also stored in segLeft through segBottom, which advance uses to decide
     * when a queued effect has left view.
     */
    public final void setVisibleArea(int x, int y)
    {
        // Every render, advance, linkVehicles and handleVehicles call walks the drawCount cells
        // stored here, so this must run first each frame.
        drawCount = collectVisibleSegments(x, y, drawList, true);
    }

    /**
     * Paints each visible cell's shadow layer.
     */
    public final void renderSecondary(Graphics g, int camX, int camY, int angle)
    {
        SceneLayers sceneLayers[] = drawList;
        int count = drawCount;
        for(int i = 0; i < count; i++)
        {
            sceneLayers[i].paintShadows(g, camX, camY, angle);
        }

    }

    /**
     * activeMode is true whenever any mode 1 shape is currently hidden, and it is passed to every
     * halo drawn this frame. Halos are listed in every cell they cover, and nothing here prevents
     * repeat draws, so a halo in two visible cells gets two draw calls.
     */
    public final void renderHalos(Graphics g, int camX, int camY, int angle, int frameId)
    {
        boolean activeMode = hiddenShapes.size() > 0;
        SceneLayers sceneLayers[] = drawList;
        int count = drawCount;
        for(int i = 0; i < count; i++)
        {
            SceneLayers r = sceneLayers[i];
            if(r.hazards != null)
            {
                Halo pool[] = r.hazards;
                for(Halo p : pool)
                {
                    if(p != null)
                    {
                        int b[] = p.getBounds();
                        int lx = b[0];
                        int ly = b[1];
                        int maxX = b[0] + b[2];
                        // Bounds are x, y, width, height; this turns them into corner coordinates
                        // for the on-screen test.
                        int maxY = b[3] + ly;
                        if(GameCanvas.isOnScreen(lx, ly, maxX, maxY, camX, camY, angle))
                        {
                            p.draw(g, camX, camY, angle, frameId, activeMode);
                        }
                    }
                }

            }
        }

    }

    /**
     * Draws each visible cell's mode 1 shapes, then its mode 2 shapes.
     */
    public final void renderFlats(Projector projector, int frameId, int camX, int camY, int angle)
    {
        PathShape shapes[] = shapeDefs;
        SceneLayers sceneLayers[] = drawList;
        int count = drawCount;
        for(int i = 0; i < count; i++)
        {
            SceneLayers r = sceneLayers[i];
            short segments[] = r.cellTypes;
            if(segments != null)
            {
                for(int s = 0; s < segments.length; s++)
                {
                    shapes[segments[s]].draw(projector, frameId, camX, camY, angle);
                }

            }
            // cellTypes and cellMeta are allocated together under flag bit 2 in step 7, so in
            // loaded cells they are null or non-null together; cells created by getSegment have
            // neither.
            if(segments != null)
            {
                segments = r.cellMeta;
                for(int s = 0; s < segments.length; s++)
                {
                    shapes[segments[s]].draw(projector, frameId, camX, camY, angle);
                }

            }
        }

    }

    /**
     * Runs every visible cell's collision check against every vehicle, then gives each track the
     * vehicle list. Track proximity is checked only when exactly one vehicle exists, so the inner
     * loop runs once, for that vehicle.
     */
    public final void linkVehicles()
    {
        Vector list = vehicles;
        SceneLayers sceneLayers[] = drawList;
        int count = drawCount;
        for(int i = 0; i < count; i++)
        {
            SceneLayers r = sceneLayers[i];
            for(int v = 0; v < list.size(); v++)
            {
                // This writes the vehicle field, which ends holding the last vehicle checked.
                vehicle = (Vehicle)list.elementAt(v);
                r.checkCollisions(vehicle);
            }

        }

        for(int pi = 0; pi < pathCount; pi++)
        {
            PathTrack p = tracks[pi];
            p.vehicles = list;
            if(list.size() == 1)
            {
                for(int j = 0; j < list.size(); j++)
                {
                    vehicle = (Vehicle)list.elementAt(j);
                    p.checkProximity(vehicle);
                }

            }
        }

    }

    /**
     * Ticks each visible cell, moves its chasers to the cell matching their current position, and
     * queues traps that intersect their cell. It then updates every track and zone whether visible
     * or not, restores hidden shapes that no vehicle is near, and drops queued effects that no
     * longer touch the stored visible block.
     */
    public final void advance(int blinkFrame)
    {
        SceneLayers sceneLayers[] = drawList;
        int count = drawCount;
        for(int i = 0; i < count; i++)
        {
            SceneLayers r = sceneLayers[i];
            r.tickAll(blinkFrame);
            if(r.triggers != null)
            {
                // The loop runs backward because each chaser is removed first. One re-added to the
                // same cell is appended past index a, so it is not visited again in this pass.
                for(int a = r.triggers.size() - 1; a >= 0; a--)
                {
                    Chaser chaser = (Chaser)r.triggers.elementAt(a);
                    int chaserX = chaser.posX;
                    int chaserY = chaser.posY;
                    if(r.triggers != null)
                    {
                        r.triggers.removeElement(chaser);
                    }
                    // Chasers in state 6 are removed and not re-added, which drops them from the
                    // map.
                    if(chaser.state != 6)
                    {
                        getSegment(chaserX >> 12, chaserY >> 12).addTrigger(chaser);
                    }
                }

            }
            if(r.traps != null)
            {
                for(int st = 0; st < r.traps.length; st++)
                {
                    MapSprite s = r.traps[st];
                    int bound[] = s.getBounds();
                    // A trap joins pendingEffects, once only, while its bounds intersect the cell
                    // it is listed in; renderEffects then draws it.
                    if(r.intersects(bound[0], bound[1], bound[2], bound[3]) && !pendingEffects.contains(s))
                    {
                        pendingEffects.addElement(s);
                    }
                }

            }
        }

        PathTrack pathList[] = tracks;
        VehicleController vBlocks[] = controllerZones;
        Hovercraft mBlocks[] = markerZones;
        for(int i = 0; i < pathList.length; i++)
        {
            pathList[i].advance(blinkFrame);
        }

        for(int i = 0; i < vBlocks.length; i++)
        {
            vBlocks[i].update(blinkFrame, i);
        }

        for(int i = 0; i < mBlocks.length; i++)
        {
            // Zone ids passed to update run through all controller zones first and then continue
            // through the hovercraft zones. Example: with 3 controller zones, hovercraft zone 0
            // gets id 3.
            mBlocks[i].update(blinkFrame, vBlocks.length + i);
        }

        Vector hidden = hiddenShapes;
        Vector list = vehicles;
        int oCount = hidden.size();
        int lCount = list.size();
        boolean overlapping = false;
        for(int i = oCount - 1; i >= 0; i--)
        {
            PathShape shape = (PathShape)hidden.elementAt(i);
            overlapping = false;
            for(int a = 0; a < lCount; a++)
            {
                Vehicle p = (Vehicle)list.elementAt(a);
                // The comparisons read segments entries 1 and 2 as the shape's minimum and maximum
                // X, and entries 3 and 4 as its minimum and maximum Y, in plain units, so they are
                // shifted by 12 to match vehicle positions.
                short bound[] = shape.segments;
                int hw = p.height;
                // Each vehicle is tested as a box reaching three times its height from its
                // position in every direction.
                int l1 = p.posX - hw * 3;
                int top = p.posY - hw * 3;
                int l2 = p.posX + hw * 3;
                int bottom = p.posY + hw * 3;
                if(l1 < bound[2] << 12 && l2 > bound[1] << 12 && top < bound[4] << 12 && bottom > bound[3] << 12)
                {
                    overlapping = true;
                    break;
                }
            }

            // A hidden shape reappears only once no vehicle's box overlaps it. Walking backward
            // keeps removals from shifting the entries still to be checked.
            if(!overlapping)
            {
                shape.hidden = false;
                hidden.removeElement(shape);
                oCount--;
            }
        }

        for(int i = pendingEffects.size() - 1; i >= 0; i--)
        {
            MapSprite s = (MapSprite)pendingEffects.elementAt(i);
            overlapping = false;
            // Scans the block stored by the last setVisibleArea, including null cells, which are
            // skipped; an effect stays queued while any existing cell in that block intersects its
            // bounds.
            for(int c = segTop; c <= segBottom; c++)
            {
                for(int cx = segLeft; cx <= segRight; cx++)
                {
                    int id = mapCellCols * c + cx;
                    int b[] = s.getBounds();
                    if(layers[id] != null && layers[id].intersects(b[0], b[1], b[2], b[3]))
                    {
                        overlapping = true;
                    }
                }

            }

            if(!overlapping)
            {
                pendingEffects.removeElement(s);
            }
        }

    }

    /**
     * Draws the radial wheels of each visible cell.
     */
    public final void renderTopItems(Graphics g, int camX, int camY, int angle)
    {
        SceneLayers sceneLayers[] = drawList;
        int count = drawCount;
        for(int i = 0; i < count; i++)
        {
            SceneLayers r = sceneLayers[i];
            RadialWheel pool[] = r.gates;
            if(pool != null)
            {
                for(RadialWheel p : pool)
                {
                    p.draw(g, camX, camY, angle);
                }

            }
        }

    }

    /**
     * Draws each visible cell's rails and arrows, then the controller and hovercraft zones whose
     * indices the cell lists; those indices come from steps 16 and 17 and point into
     * controllerZones and markerZones.
     */
    public final void renderBackItems(Graphics g, int camX, int camY, int angle, int frameId)
    {
        SceneLayers sceneLayers[] = drawList;
        int count = drawCount;
        for(int i = 0; i < count; i++)
        {
            SceneLayers r = sceneLayers[i];
            Rail pool0[] = r.walls;
            if(pool0 != null)
            {
                for(Rail p : pool0)
                {
                    p.draw(g, camX, camY);
                }

            }
            HeadingArrow pool[] = r.signs;
            if(pool != null)
            {
                for(HeadingArrow p : pool)
                {
                    p.draw(g, camX, camY, angle);
                }

            }
            // controllerZoneIds and hoverZoneIds hold zone indices registered by
            // spawnEventSegments.
            short pool2[] = r.controllerZoneIds;
            if(pool2 != null)
            {
                int poolSize = pool2.length;
                for(int p = 0; p < poolSize; p++)
                {
                    controllerZones[pool2[p]].draw(g, camX, camY, frameId);
                }

            }
            pool2 = r.hoverZoneIds;
            if(pool2 != null)
            {
                int poolSize = pool2.length;
                for(int p = 0; p < poolSize; p++)
                {
                    markerZones[pool2[p]].draw(g, camX, camY);
                }

            }
        }

    }

    /**
     * Only the first vehicle is tested against the loop rectangle and against hotspots, so the
     * list must not be empty. The rectangle uses strict bounds in the 12-fractional-bit scale, and
     * startCutscene is called on every frame that vehicle stays inside.
     */
    public final void handleVehicles()
    {
        Vector list = vehicles;
        Vehicle vehicle = (Vehicle)list.elementAt(0);
        int vx = vehicle.posX;
        int vy = vehicle.posY;
        if(vx > loopMinX && vx < loopMaxX && vy > loopMinY && vy < loopMaxY)
        {
            rootCanvas.startCutscene(true);
        }
        SceneLayers sceneLayers[] = drawList;
        int count = drawCount;
        // Boost and controller are cleared on every vehicle before the areas run, so both last
        // only while a vehicle stays inside a matching area.
        for(int h = 0; h < list.size(); h++)
        {
            Vehicle other = (Vehicle)list.elementAt(h);
            other.disableBoost();
            other.setController(null);
        }

        for(int i = 0; i < count; i++)
        {
            SceneLayers r = sceneLayers[i];
            if(r.areas == null)
            {
                continue;
            }
            MapArea coins[] = r.areas;
            for(int c = 0; c < coins.length; c++)
            {
                MapArea coin = coins[c];
                if(coin == null)
                {
                    continue;
                }
                if(coin.getKind() == 1)
                {
                    // A hotspot attaches only when the first vehicle is inside it and the hotspot
                    // is not already active.
                    if(coin.contains(vehicle, 0) && !coin.isActive())
                    {
                        Hotspot m = (Hotspot)coin;
                        rootCanvas.attachCart(m);
                    }
                } else
                if(coin.getKind() == 2)
                {
                    for(int j = 0; j < list.size(); j++)
                    {
                        Vehicle p = (Vehicle)list.elementAt(j);
                        if(coin.contains(p, 0))
                        {
                            p.setController(coin);
                        }
                    }

                } else
                if(coin.getKind() == 3)
                {
                    for(int j = 0; j < list.size(); j++)
                    {
                        Vehicle p = (Vehicle)list.elementAt(j);
                        // Kind 3 areas test containment with mode 1, while the other kinds use
                        // mode 0.
                        if(coin.contains(p, 1))
                        {
                            GameCanvas.splitEntity(p);
                        }
                    }

                } else
                if(coin.getKind() == 4)
                {
                    for(int j = 0; j < list.size(); j++)
                    {
                        Vehicle p = (Vehicle)list.elementAt(j);
                        if(coin.contains(p, 0))
                        {
                            p.enableBoost();
                        }
                    }

                }
            }

        }

    }

    /**
     * Draws the chasers currently listed in each visible cell.
     */
    public final void renderOverlays(Graphics g, int camX, int camY, int angle)
    {
        SceneLayers sceneLayers[] = drawList;
        int count = drawCount;
        for(int i = 0; i < count; i++)
        {
            SceneLayers r = sceneLayers[i];
            if(r.triggers != null)
            {
                int p = r.triggers.size();
                for(int ap = 0; ap < p; ap++)
                {
                    Chaser chaser = (Chaser)r.triggers.elementAt(ap);
                    chaser.draw(g, camX, camY, angle);
                }

            }
        }

    }

    /**
     * Draws each visible track's points as marker sprites rotated about the centre into screen
     * space, then the gauges of each visible cell.
     */
    public final void renderSpriteParts(Graphics g, int centerX, int centerY, int zRot, int frameId)
    {
        SceneLayers sceneLayers[] = drawList;
        int count = drawCount;
        for(int h = 0; h < count; h++)
        {
            SceneLayers r = sceneLayers[h];
            short trackIds[] = r.trackIds;
            if(trackIds != null)
            {
                int len = r.trackIds.length;
                for(int a = 0; a < len; a++)
                {
                    PathTrack track = tracks[trackIds[a]];
                    // lastFrame stamps the track with frameId, so a track listed in several visible
                    // cells is drawn once per pass.
                    if(track.lastFrame != frameId)
                    {
                        track.lastFrame = frameId;
                        // The >> 12 below implies sine and cosine scaled by 4096. With sin 0 and
                        // cos 4096, a point 10 units right of the centre lands at canvasWidth/2 +
                        // 10.
                        int sinZ = TrigMath.sin(zRot);
                        int cosZ = TrigMath.cos(zRot);
                        // rotate each point around the centre into screen space
                        for(int k = 0; k < track.segments.length; k++)
                        {
                            // Points come in triples and only the first two values are used.
                            // Successive points cycle through the three marker sprites; e.g. l =
                            // 12 uses markerSprites[1].
                            for(int l = 0; l < track.segments[k].length; l += 3)
                            {
                                int dx = track.segments[k][l];
                                int dy = track.segments[k][l + 1];
                                dx -= centerX;
                                dy -= centerY;
                                int x2 = GameConfig.canvasWidth / 2 + (dx * cosZ - dy * sinZ >> 12);
                                int y2 = GameConfig.canvasHeight / 2 + (dx * sinZ + dy * cosZ >> 12);
                                track.markerSprites[l / 3 % 3].draw(g, x2, y2, 0);
                            }

                        }

                    }
                }

            }
            Gauge zones[] = r.switches;
            if(zones != null)
            {
                for(Gauge p : zones)
                {
                    p.draw(g, centerX, centerY, zRot);
                }

            }
        }

    }

    /**
     * Returns the X of the focus point from step 14, in plain units.
     */
    public final int getFocusX()
    {
        return focusCellX;
    }

    /**
     * Returns the Y of the focus point from step 14, in plain units.
     */
    public final int getFocusY()
    {
        return focusCellY;
    }

    /**
     * Returns the level id given to the constructor.
     */
    public final int getType()
    {
        return levelId;
    }

    // level id followed by its brightness factor (256 = unchanged)
    static final int lightmapTable[] = {
        18432, 256, 14336, 256, 26624, 256, 22528, 256, 10240, 256, 
        19456, 256, 15360, 256, 27648, 256, 23552, 256, 11264, 256, 
        20480, 256, 16384, 256, 28672, 256, 24576, 256, 12288, 256, 
        21504, 256, 17408, 256, 29696, 256, 25600, 256, 13312, 256
    };
    /**
     * Row-major grid of cells, indexed mapCellCols * row + col; empty cells stay null unless
     * getSegment creates them.
     */
    private SceneLayers layers[];
    /**
     * The four seg fields hold the inclusive cell-index block stored by the last setVisibleArea,
     * and advance scans them.
     */
    public int segBottom;
    public int segRight;
    public int segLeft;
    public int segTop;
    private int mapCellCols;
    public int mapCellRows;
    public int cellLeft;
    public int cellTop;
    /**
     * Set from the entity count read by the marker placement pass in step 10.
     */
    public int markerCount;
    public int scrollBaseX;
    public int scrollBaseY;
    /**
     * Nine slots, the most a clamped 3x3 block can fill; drawCount says how many are valid this
     * frame.
     */
    private SceneLayers drawList[] = new SceneLayers[9];
    private int drawCount;
    /**
     * Trap sprites queued by advance and drawn by renderEffects until they leave the stored
     * visible block.
     */
    private Vector pendingEffects = new Vector();
    /**
     * Indexed by the shape numbers stored in cellMap, cellMeta and cellTypes.
     */
    private PathShape shapeDefs[];
    private Image mazeSheet;
    private Vector vehicles;
    private GameCanvas rootCanvas;
    /**
     * Scratch space for the loading steps; any single rectangle registered during loading may
     * touch at most 40 cells. It is nulled in step 23.
     */
    private SceneLayers tempSegments[] = new SceneLayers[40];
    /**
     * Kept separate from drawList so that updateVehicles does not overwrite the frame's visible
     * block.
     */
    private SceneLayers segCache[] = new SceneLayers[9];
    private int step = 0;
    private int pathCount;
    private PathTrack tracks[];
    private VehicleController controllerZones[];
    private Hovercraft markerZones[];
    private int colorIdx;
    private int levelId;
    /**
     * Passed to every RadialWheel; step 5 sets it from colorIdx.
     */
    private int ringColor = 0;
    private SpriteFrame edgeSkins[];
    private SpriteFrame sceneryNpcSkins[];
    private int focusCellX;
    private int focusCellY;
    /**
     * The loop rectangle from step 14, in the 12-fractional-bit scale used by vehicle positions.
     */
    private int loopMinX;
    private int loopMinY;
    private int loopMaxX;
    private int loopMaxY;
    /**
     * Mode 1 shapes hidden by triggerObject, waiting for advance to restore them.
     */
    private Vector hiddenShapes = new Vector();
    /**
     * Shared by all mode 2 shapes, so the 200 ms gap applies across every shape rather than to
     * each one separately.
     */
    private long lastHitTime = 0L;
    private Vehicle vehicle;
}
