/*
 * Simulates one circular vehicle in 20.12 fixed point, where 4096 is one unit. Each frame,
 * applyInput turns steering into velocity and empties the segment list, so collision segments must
 * be added with addSegment after it and before update. update then runs resolveCollisions, which
 * sweeps the circle against those segments and slides, bounces or stops it, and moves the
 * position. It also keeps heading as the mean of a four-sample ring. draw renders the body rotated
 * by the camera sine and cosine that setCameraAngle stores for every instance. State 3 splits the
 * vehicle into several through world.addEntityWithPath and shares out its attachments.
 */
import java.util.Vector;
import app.ui.Graphics;

public final class Vehicle {
	/**
	 * Static, so shared by all vehicles. Vehicles with this colour are removed from activeVehicles
	 * by descend, and only secondary-coloured ones add to distance in update.
	 */
	public static int colorPrimary = 0xf6ba1c;
	public static int colorSecondary = 0xb5945f;
	/**
	 * Grows by timeStep on each update while in state 2; once above 800 the vehicle moves to state
	 * 3.
	 */
	int timer;
	public int prevX, prevY;
	public MapArea controller;
	/**
	 * Created by setState(3), filled by update in state 3, handed out to the spawned vehicles, and
	 * set to null once the last split takes the rest.
	 */
	private Vector queuedAttachments;
	/**
	 * Reused by update when the direction of travel is nearly parallel to the surface normal,
	 * where the cross product's sign is unreliable.
	 */
	private int lastCross;
	/**
	 * The last input from applyInput, passed on to vehicles spawned in state 3.
	 */
	private int steerX, steerY;
	/**
	 * Set when triggerObject reports a push; the next applyInput clears stalled and onGround and
	 * then clears this flag.
	 */
	private boolean pendingReset;
	/**
	 * The scale from the last applyInput; it advances timer while in state 2.
	 */
	private int timeStep;
	private int power;
	/**
	 * Id of the most recent surface hit, or -1 when there is none; canGrab refuses surfaces the
	 * world reports as triggerable.
	 */
	private int lastSurface;
	private boolean boosting;
	private GameCanvas world;
	/**
	 * Counts the hits that received a response in the current resolveCollisions call, and is reset
	 * at the start of each call.
	 */
	private int bounceCount;
	private int skidTimer;
	private int modeParam;
	public boolean stalled;

	/**
	 * Subtracted from the position in draw, so the vehicle is drawn relative to this point.
	 */
	protected int anchorX, anchorY;
	public int velX;
	protected int velY;
	/**
	 * Remaining travel budget for this step. applyInput sets it to scale, each resolved hit
	 * reduces it by the travel made before contact, and update multiplies velocity by it.
	 */
	protected int speed;
	/**
	 * height is the body radius in fixed point; height >> 12 gives the whole-unit size used by
	 * draw and updateWheelOffsets.
	 */
	public int posX, posY, height;
	public int distance, weight;
	public int stepCount, color;
	/**
	 * Camera rotation in fixed point, shared by every vehicle and set by setCameraAngle.
	 */
	private static int dirCos, dirSin;

	private Vector pendingList = new Vector();
	private Vector segments = new Vector();
	public Vector attachments = new Vector();
	/**
	 * Once cleared, update re-arms it after ten updates through graceTicks.
	 */
	public boolean graceReady = true;

	private int graceTicks = 0;
	public int heading = 0;
	/**
	 * Ring of four heading samples. heading is their mean masked to 0..255, which smooths turning.
	 */
	private int[] headingHistory = new int[4];
	private int historyIndex = 0;
	public boolean onGround = false;
	private boolean wasOnGroundPrev = false;
	/**
	 * onGround for the last three updates; a change between the two older entries starts skidding.
	 */
	private boolean[] contactHistory = new boolean[3];
	public boolean jumped = false;
	public boolean slipping = false;
	private boolean wasAirborne = false;
	private boolean recomputing = false;
	public boolean onSpecial = false;
	public boolean launched = false;
	boolean checkedStep = false;
	public boolean hitSegment = false;
	int jumpPower = 0;
	int curveIndex = 0;
	int curveTicks = 0;
	/**
	 * wheelOffsetX holds two (x, y) pairs for the wheel sprites. wheelOffsetY holds one pair for
	 * the step sprite and one for the dot. Both are rebuilt by updateWheelOffsets whenever height
	 * changes.
	 */
	private int[] wheelOffsetX = new int[4];
	private int[] wheelOffsetY = new int[4];
	private boolean pendingFall = false;

	// vehicle state machine; 4 and 5 are the sliding states (see isSliding)
	private int state = 0;

	private boolean skidding = false;
	/**
	 * One array reused for every candidate hit, so a later and better candidate overwrites an
	 * earlier one in place.
	 */
	private int[] hitBuffer = new int[14];

	// controller mode and its parameter (see setMode)
	private int mode = 3;
	private int prevMode = 3;
	/**
	 * Normal of the last contact, scaled by 4096. It is zeroed on type-3 surfaces, and applyInput,
	 * canGrab and elevate all read it.
	 */
	public int surfaceDirX, surfaceDirY;

	public Vehicle(int x, int y, int h, GameCanvas world) {
		setup(x, y, h, world);
	}

	/**
	 * Builds a split-off vehicle at the fixed height 40960, which is 10 units. It copies the
	 * heading ring so the two vehicles never share the array.
	 */
	public Vehicle(int x, int y, int heading, int[] history, int dirX, int dirY, GameCanvas world) {
		setup(x, y, 40960, world);
		this.heading = heading;
		headingHistory = new int[history.length];
		for (int i = 0; i < history.length; i++) {
			headingHistory[i] = history[i];
		}
		surfaceDirX = dirX;
		surfaceDirY = dirY;
	}

	/**
	 * prevX and prevY start at the position, so the first velocity derived in a sliding state is
	 * zero.
	 */
	private void setup(int px, int py, int ph, GameCanvas gc) {
		posX = px;
		posY = py;
		height = ph;
		velX = 0;
		velY = 0;
		stepCount = 1;
		color = colorPrimary;
		world = gc;
		prevX = posX;
		prevY = posY;
		updateWheelOffsets();
	}

	/**
	 * removeElement is called on this list by descend, so it must be set through setActiveVehicles
	 * before a primary-coloured vehicle shrinks below 10 units.
	 */
	private static Vector activeVehicles;

	public static void setActiveVehicles(Vector list) {
		activeVehicles = list;
	}

	/**
	 * Precomputes sine and cosine once so that draw can rotate every vehicle with the same values.
	 */
	public static void setCameraAngle(int angle) {
		dirSin = TrigMath.sin(angle);
		dirCos = TrigMath.cos(angle);
	}

	/**
	 * True only when grounded on a surface whose normal y is at most -4000 of 4096, moving slower
	 * than maxDist, not boosting, not held by a controller, not on a triggerable surface and not
	 * in chase mode. Callers then set stalled, which skips collision and movement.
	 */
	private boolean canGrab(int maxDist) {
		int dist = TrigMath.approxDistance(velX, velY);
		return onGround && surfaceDirY <= -4000 && dist < maxDist && !boosting && controller == null
				&& !world.isTriggerable(lastSurface) && !GameCanvas.chaseMode;
	}

	/**
	 * Size 10 uses a fixed layout; other sizes shift the offsets by 10 - tier. For example, tier
	 * 12 gives wheelOffsetX[1] = -4, wheelOffsetY[1] = 4 and wheelOffsetY[3] = -9.
	 */
	private void updateWheelOffsets() {
		int tier = height >> 12;
		if (tier == 10) {
			wheelOffsetX[0] = -3;
			wheelOffsetX[1] = -4;
			wheelOffsetX[2] = 4;
			wheelOffsetX[3] = -4;
			wheelOffsetY[0] = 0;
			wheelOffsetY[1] = 3;
			wheelOffsetY[2] = -7;
			wheelOffsetY[3] = -10;
		} else {
			wheelOffsetX[0] = -4;
			wheelOffsetX[1] = 10 - tier - 2;
			wheelOffsetX[2] = 4;
			wheelOffsetX[3] = 10 - tier - 2;
			wheelOffsetY[0] = 0;
			wheelOffsetY[1] = 10 - tier + 6;
			wheelOffsetY[2] = -7;
			wheelOffsetY[3] = 10 - tier - 7;
		}
	}

	/**
	 * Runs up to ten passes. Each pass finds the earliest contact of the moving circle with any
	 * edge or edge endpoint and responds to it. Each segment record holds an id, a bounding box,
	 * and then 9-short edges: endpoints, edge box and type. The method returns the number of hits
	 * answered, sets onGround when there was at least one, and returns 0 if all ten passes find
	 * hits.
	 */
	private int resolveCollisions() {
		hitSegment = false;
		lastSurface = -1;
		bounceCount = 0;
		int segCount = segments.size();
		int hits = 0;
		int specialHit = 0;
		for (int iter = 0; iter < 10; iter++) {
			// Converts fixed point to float units; the constant is 1/4096.
			float vx = velX * 0.00024414062f;
			float vy = velY * 0.00024414062f;
			// The displacement for this pass is velocity times the remaining travel budget.
			float sx = speed * vx;
			float sy = speed * vy;
			float speedF = TrigMath.sqrt(vx * vx + vy * vy);
			float cx = 0.00024414062f * posX;
			float cy = 0.00024414062f * posY;
			float radius = 0.00024414062f * height;
			float maxFx;
			float minFx;
			// The box covers the start and end circles plus one unit of padding. For example, cx =
			// 10, sx = -3 and radius 2.5 give the range 3.5 to 13.5.
			if (sx < 0.0f) {
				maxFx = cx + radius + 1.0f;
				minFx = cx + sx - radius - 1.0f;
			} else {
				maxFx = cx + sx + radius + 1.0f;
				minFx = cx - radius - 1.0f;
			}
			float maxFy;
			float minFy;
			if (sy < 0.0f) {
				maxFy = cy + radius + 1.0f;
				minFy = cy + sy - radius - 1.0f;
			} else {
				maxFy = cy + sy + radius + 1.0f;
				minFy = cy - radius - 1.0f;
			}
			int boxMinX = (int) (4096.0f * minFx);
			int boxMaxX = (int) (4096.0f * maxFx);
			int boxMinY = (int) (4096.0f * minFy);
			int boxMaxY = (int) (4096.0f * maxFy);
			int[] hit = null;
			// hit layout: [0,1] resolved centre, [2,3] contact point, [4,5] normal,
			// [6] 1 for a swept endpoint hit, [7] travel before contact (-1 if overlapping),
			// [8,9] edge anchor, [12] surface id, [13] surface type
			float bestT = 640000.0f;
			for (int segIdx = 0; segIdx < segCount; segIdx++) {
				short[] seg = (short[]) segments.elementAt(segIdx);
				// The first five shorts are the header; each edge takes nine.
				int count = (seg.length - 5) / 9;
				int segMinX = seg[1] << 12;
				int segMaxX = seg[2] << 12;
				int segMinY = seg[3] << 12;
				int segMaxY = seg[4] << 12;
				// After a type-3 trigger in an earlier pass, records whose first edge is type 3
				// are skipped.
				if (specialHit != 0 && seg[13] == 3)
					continue;
				if (boxMinX >= segMaxX || segMinX >= boxMaxX || boxMinY >= segMaxY || segMinY >= boxMaxY)
					continue;
				int off = 5;
				// Walks each edge at off, off + 9 and so on; edges of type 0 are ignored by the
				// test below.
				while (true) {
					int next = count - 1;
					if (count <= 0)
						break;
					int eMinX = seg[off + 4] << 12;
					int eMaxX = seg[off + 5] << 12;
					int eMinY = seg[off + 6] << 12;
					int eMaxY = seg[off + 7] << 12;
					if (boxMinX < eMaxX && eMinX < boxMaxX && boxMinY < eMaxY && eMinY < boxMaxY
							&& seg[off + 8] != 0) {
						float ex0 = seg[off + 4];
						float ex1 = seg[off + 5];
						float ey0 = seg[off + 6];
						float ey1 = seg[off + 7];
						float ax = seg[off];
						float ay = seg[off + 1];
						float bx = seg[off + 2];
						float by = seg[off + 3];
						// (dy, -dx) normalised is the edge normal; distS is the signed distance
						// from the centre to the edge line.
						float dxs = seg[off + 3] - seg[off + 1];
						float dys = -(seg[off + 2] - seg[off]);
						float segLen = TrigMath.sqrt(dxs * dxs + dys * dys);
						float nx = dxs / segLen;
						float ny = dys / segLen;
						float dotS = sx * nx + sy * ny;
						float distS = (cx - ax) * nx + (cy - ay) * ny;
						int hitNow;
						float tHit;
						// Motion nearly parallel to the line hits only if the circle already
						// overlaps it.
						if (TrigMath.abs(dotS) < 0.01f) {
							if (TrigMath.abs(distS) <= radius) {
								tHit = 0.0f;
								hitNow = 1;
							} else {
								tHit = 0.0f;
								hitNow = 0;
							}
						} else {
							// Entry and exit times where the distance equals plus or minus the
							// radius. For example, distS = 5, radius 2 and dotS = -6 give entry
							// 0.5 and exit 1.17, so the hit is at 0.5. Entry is clamped to 0.
							tHit = (radius - distS) / dotS;
							float tFar = (-radius - distS) / dotS;
							if (tHit > tFar) {
								float tmp = tFar;
								tFar = tHit;
								tHit = tmp;
							}
							if (tHit > 1.0f || tFar < 0.0f) {
								hitNow = 0;
							} else {
								if (tHit < 0.0f) {
									tHit = 0.0f;
								}
								hitNow = 1;
							}
						}
						// The circle already overlaps the line. cp is the closest point and ox the
						// pushed-out centre. The overlap wins if cp lies in both the edge box and
						// the sweep box, and bestT = -1 keeps later swept candidates from
						// replacing it.
						if (TrigMath.abs(distS) < radius) {
							float cpx = cx - TrigMath.abs(distS) * nx;
							float cpy = cy - TrigMath.abs(distS) * ny;
							float ox = nx * radius + cpx;
							float oy = ny * radius + cpy;
							int inX = 1;
							int inY = 1;
							if (cpx < ex0 || cpx > ex1)
								inX = 0;
							if (cpy < ey0 || cpy > ey1)
								inY = 0;
							if (inX != 0 && inY != 0 && cpx >= minFx && cpx <= maxFx && cpy >= minFy
									&& cpy <= maxFy) {
								hitSegment = true;
								hit = hitBuffer;
								hit[0] = (int) (ox * 4096.0f);
								hit[1] = (int) (4096.0f * oy);
								hit[4] = (int) (4096.0f * nx);
								hit[5] = (int) (4096.0f * ny);
								hit[2] = (int) (4096.0f * cpx);
								hit[3] = (int) (4096.0f * cpy);
								hit[8] = hit[2];
								hit[9] = hit[3];
								hit[6] = 0;
								hit[12] = seg[0];
								hit[7] = -1;
								hit[13] = seg[off + 8];
								bestT = -1.0f;
							}
							// An overlapped type-3 edge with an id fires its object at once, as
							// well as being recorded.
							if (inX != 0 && inY != 0 && cpx >= minFx && cpx <= maxFx && cpy >= minFy
									&& cpy <= maxFy && seg[off + 8] == 3 && seg[0] != -1) {
								world.triggerObject(seg[0], 0);
							}
						}
						// back is the contact point on the line at entry time; it counts only
						// inside the edge box and only when earlier than the best so far.
						if (hitNow != 0) {
							float hitX = tHit * sx + cx;
							float hitY = tHit * sy + cy;
							float backX = hitX - nx * radius;
							float backY = hitY - ny * radius;
							boolean inSegX = !(backX < ex0) && !(backX > ex1);
							boolean inSegY = !(backY < ey0) && !(backY > ey1);
							if (inSegX && inSegY && backX >= minFx && backX <= maxFx && backY >= minFy && backY <= maxFy && tHit < bestT) {
								hit = hitBuffer;
								hit[0] = (int) (4096.0f * hitX);
								hit[1] = (int) (4096.0f * hitY);
								hit[4] = (int) (4096.0f * nx);
								hit[5] = (int) (4096.0f * ny);
								hit[2] = (int) (4096.0f * backX);
								hit[3] = (int) (4096.0f * backY);
								hit[8] = seg[off] << 12;
								hit[9] = seg[off + 1] << 12;
								hit[6] = 0;
								hit[12] = seg[0];
								// Travel made before contact, which is later taken off speed.
								hit[7] = (int) (speed * tHit);
								hit[13] = seg[off + 8];
							} else {
								tHit = bestT;
							}
						} else {
							tHit = bestT;
						}
						bestT = tHit;
						// Endpoint test: solves |c + t*s - e|^2 = r^2 for t. An endpoint already
						// inside the circle pushes the circle out along the direction from the
						// endpoint.
						for (int end = 0; end < 2; end++) {
							float endX;
							float endY;
							if (end == 1) {
								endY = by;
								endX = bx;
							} else {
								endY = ay;
								endX = ax;
							}
							float qa = sx * sx + sy * sy;
							float dxe = cx - endX;
							float dye = cy - endY;
							float qb = 2.0f * (sx * dxe + sy * dye);
							float qc = dxe * dxe + dye * dye - radius * radius;
							float disc = qb * qb - 4.0f * qa * qc;
							if (dxe * dxe + dye * dye < radius * radius) {
								hitSegment = true;
								float dist = (float) Math.sqrt(dxe * dxe + dye * dye);
								float nxe = dxe / dist;
								float nye = dye / dist;
								hit = hitBuffer;
								hit[0] = (int) (((radius - dist) * nxe + cx) * 4096.0f);
								hit[1] = (int) (((radius - dist) * nye + cy) * 4096.0f);
								hit[4] = (int) (nxe * 4096.0f);
								hit[5] = (int) (4096.0f * nye);
								hit[2] = (int) (4096.0f * endX);
								hit[3] = (int) (4096.0f * endY);
								hit[8] = hit[2];
								hit[9] = hit[3];
								hit[6] = 0;
								hit[12] = seg[0];
								hit[7] = -1;
								hit[13] = seg[off + 8];
								bestT = -1.0f;
							} else if (disc >= 0.0f) {
								// Uses the stable quadratic form q = -(b + sign(b)*sqrt(disc))/2,
								// with roots q/a and c/q, to avoid cancellation.
								float root = ((qb < 0.0f ? -1.0f : 1.0f) * TrigMath.sqrt(disc) + qb)
										* -0.5f;
								float t1 = root / qa;
								float t2 = qc / root;
								if (t2 < t1) {
									float tmp = t2;
									t2 = t1;
									t1 = tmp;
								}
								float tEdge = 0.0f;
								boolean edgeHit = false;
								if (t1 >= 0.0f && t1 <= 1.0f) {
									tEdge = t1;
									edgeHit = true;
								} else if (t2 >= 0.0f && t2 <= 1.0f) {
									tEdge = t2;
									edgeHit = true;
								}
								if (edgeHit && tEdge < bestT) {
									float hx = tEdge * sx + cx;
									float hy = tEdge * sy + cy;
									float dxh = hx - endX;
									float dyh = hy - endY;
									float lenH = TrigMath.sqrt(dxh * dxh + dyh * dyh);
									hit = hitBuffer;
									hit[0] = (int) (hx * 4096.0f);
									hit[1] = (int) (hy * 4096.0f);
									hit[4] = (int) (4096.0f * (dxh / lenH));
									hit[5] = (int) (4096.0f * (dyh / lenH));
									hit[2] = (int) (4096.0f * endX);
									hit[3] = (int) (4096.0f * endY);
									hit[8] = (int) (4096.0f * endX);
									hit[9] = (int) (4096.0f * endY);
									hit[6] = 1;
									hit[12] = seg[0];
									hit[7] = (int) (speed * t1);
									hit[13] = seg[off + 8];
									bestT = tEdge;
								}
							}
						}
					}
					off += 9;
					count = next;
				}
			}

			// No contact this pass, so onGround reflects whether an earlier pass found one.
			if (hit == null) {
				if (hits == 0)
					onGround = false;
				else
					onGround = true;
				return hits;
			}
			// A type-3 surface with an id is a trigger only. It has no physical response and
			// blocks type-3 records in later passes.
			if (hit[13] == 3 && hit[12] != -1) {
				world.triggerObject(hit[12], 0);
				lastSurface = hit[12];
				specialHit = 1;
				surfaceDirX = 0;
				surfaceDirY = 0;
			} else {
				lastSurface = hit[12];
				// While prepareJump probes, only lastSurface and the hit count change; position
				// and velocity stay untouched.
				if (!recomputing) {
					// Type 5 marks a special surface; prepareJump doubles the next jump from it.
					if (hit[13] == 5)
						onSpecial = true;
					else
						onSpecial = false;
					if (hit[13] == 3) {
						if (hit[12] != -1)
							world.triggerObject(hit[12], 0);
					} else {
						{
							float nxF = velX / 4096.0f;
							float nyF = velY / 4096.0f;
							int savedVelY = velY;
							// The sliding states skip any response; their velocity comes from
							// displacement in applyInput.
							if (state != 4 && state != 5) {
								float lenN = TrigMath.sqrt(nxF * nxF + nyF * nyF);
								float nxU = nxF / lenN;
								float nyU = nyF / lenN;
								vx = nxF;
								vy = nyF;
								float vxP = nxF * speed;
								float vyP = nyF * speed;
								float lenP = TrigMath.sqrt(vxP * vxP + vyP * vyP);
								float hnx = hit[4] * 0.00024414062f;
								float hny = hit[5] * 0.00024414062f;
								sx = cx + vx * speed;
								sy = cy + vy * speed;
								// Adding the normal places the centre one unit off the contact, in
								// fixed point.
								posX = hit[0] + hit[4];
								posY = hit[1] + hit[5];
								surfaceDirX = hit[4];
								surfaceDirY = hit[5];
								// Projects the intended end point onto the surface; r is the slide
								// vector left after contact.
								float dotH = (sx - hit[8] * 0.00024414062f) * hnx + (sy - hit[9] * 0.00024414062f) * hny;
								float rx = sx - dotH * hnx - hnx - hit[2] * 0.00024414062f;
								float ry = sy - dotH * hny - hny - hit[3] * 0.00024414062f;
								float lenR = TrigMath.sqrt(rx * rx + ry * ry);
								// A swept hit has four responses. When boosting against a normal
								// with negative y, speed is kept along the slide direction.
								// Landing while airborne on a normal with positive y reflects the
								// direction about the normal. A hit partway through the travel
								// spreads the slide over the remaining travel, with a cap.
								// Otherwise the slide is spread over the whole speed.
								if (hit[7] >= 0) {
									if (boosting && hny < 0.0f) {
										velX = (int) (rx * lenN * 4096.0f / lenR);
										velY = (int) (ry * lenN * 4096.0f / lenR);
										if (velY < 0.0f) {
											velX = -velX;
											velY = -velY;
										}
									} else if (hny > 0.0f && !wasOnGroundPrev) {
										float dotU = -nxU * hnx + -nyU * hny;
										velX = (int) ((hnx * 2.0f * dotU - -nxU) * lenN * 4096.0f / lenP);
										velY = (int) ((2.0f * hny * dotU - -nyU) * lenN * 4096.0f / lenP);
									} else if (speed > hit[7] && hit[7] > 0) {
										float remaining = speed - hit[7];
										float stepX = rx / remaining;
										float stepY = ry / remaining;
										if (TrigMath.sqrt(stepX * stepX + stepY * stepY) > lenP * 3.0f) {
											float total = speed;
											velX = (int) (stepX * 4096.0f / total);
											velY = (int) (stepY * 4096.0f / total);
										} else {
											velX = (int) (4096.0f * stepX);
											velY = (int) (4096.0f * stepY);
										}
									} else {
										float total = speed;
										velX = (int) (4096.0f * rx / total);
										velY = (int) (4096.0f * ry / total);
									}
								} else if (!wasAirborne) {
									velY = 0;
									velX = 0;
								}
								bounceCount++;
								onGround = true;
								checkedStep = false;
								// Charges at least 1 per hit, so the ten passes always use up
								// budget; speed never drops below 0.
								int stepSize = hit[7];
								if (stepSize <= 0)
									stepSize = 1;
								speed -= stepSize;
								if (speed < 0)
									speed = 0;
							}
							// Id -1 means no world object. A true answer from triggerObject lifts
							// the vehicle off and forces a reset in the next applyInput.
							if (hit[12] != -1) {
								// The object is pushed only for a normal with positive y, or for a
								// normal with negative y when the vehicle was airborne last frame;
								// it receives the vertical velocity from before the response.
								int pushed = 0;
								if (hit[5] > 0)
									pushed = 1;
								if (hit[5] < 0 && !wasOnGroundPrev)
									pushed = 1;
								if (pushed != 0 && world.triggerObject(hit[12], savedVelY)) {
									stalled = false;
									onGround = false;
									pendingReset = true;
								}
							}
						}
					}
				}
				hits++;
				// A vehicle that got stalled during this call stops resolving.
				if (stalled) {
					return hits;
				}
			}
			if (state == 4 || state == 5) {
				return hits;
			}
			// Nearly zero velocity leaves nothing to sweep in another pass.
			if (TrigMath.sqrt(velX * velX + velY * velY) < 0.1f) {
				return hits;
			}
		}
		onGround = false;
		return 0;
	}

	public final int getPower() {
		return power;
	}

	/**
	 * Leaving state 4 snapshots prev so the next derived velocity starts from here. States 4, 5, 6
	 * and 9 end cutscene mode, 6 marks the vehicle launched, and 3 creates the queue that update
	 * fills.
	 */
	public final void setState(int newState) {
		if (state != newState) {
			if (state == 4) {
				prevX = posX;
				prevY = posY;
			}
			if (newState == 6 || newState == 5 || newState == 4 || newState == 9)
				GameCanvas.cutsceneMode = false;
			if (newState == 6) {
				launched = true;
				checkedStep = false;
			}
			if (newState == 3) {
				queuedAttachments = new Vector();
			}
			state = newState;
		}
	}

	/**
	 * A mode-3 request is ignored unless its parameter matches the current one; otherwise the old
	 * mode is kept in prevMode.
	 */
	public final void setMode(int newMode, int newParam) {
		if (newMode == 3 && newParam != modeParam) {
			return;
		}
		prevMode = mode;
		mode = newMode;
		modeParam = newParam;
	}

	/**
	 * Starts a frame by emptying segments and setting the travel budget to scale. Outside sliding
	 * it adds damping, input and surface carry to velocity. For example, on the ground with velX
	 * 1000, inX 3, scale 1 and no carry: baseX = -10 and inX becomes 5, so velX = 995.
	 */
	public final void applyInput(int inX, int inY, int scale) {
		steerX = inX;
		steerY = inY;
		pendingList.removeAllElements();
		segments.removeAllElements();
		pendingFall = false;
		timeStep = scale;
		speed = scale;
		wasOnGroundPrev = onGround;
		// Sliding velocity is just the displacement since the last frame, with a budget of 1.
		if (isSliding()) {
			velX = posX - prevX;
			velY = posY - prevY;
			speed = 1;
		} else {
			int negVelX = -velX;
			int negVelY = -velY;
			// A slow vehicle on a flat, grabbable surface is held in place; the checks below
			// release it when airborne, after a push, or while waitFrames is set.
			if (canGrab(110)) {
				stalled = true;
			}
			if (pendingReset) {
				stalled = false;
				onGround = false;
				pendingReset = false;
			}
			if (GameCanvas.waitFrames > 0) {
				stalled = false;
				onGround = false;
			}
			if (!onGround) {
				stalled = false;
			}
			int baseX;
			int baseY;
			int carryX;
			int carryY;
			if (onGround) {
				inX = inX * 5 / 3;
				int scaledDist = TrigMath.approxDistance(inX, inY);
				if (!slipping) {
					if (!boosting) {
						baseX = negVelX / 100;
						baseY = negVelY / 100;
					} else {
						baseX = negVelX / 200;
						baseY = negVelY / 200;
					}
				} else {
					baseX = negVelX / 200;
					baseY = negVelY / 200;
				}
				// Steering hard enough away from the surface normal releases the hold.
				if (stalled && TrigMath.approxDistance(surfaceDirX * scaledDist + (inX << 12), surfaceDirY * scaledDist + (inY << 12)) > 1000) {
					stalled = false;
					onGround = true;
				}
				// Input strength is carried along the normal only when the normal's y is zero or
				// positive.
				if (surfaceDirY >= 0) {
					carryX = surfaceDirX * scaledDist >> 12;
					carryY = scaledDist * surfaceDirY >> 12;
				} else {
					carryX = 0;
					carryY = 0;
				}
			} else {
				baseX = negVelX / 400;
				baseY = negVelY / 400;
				carryX = 0;
				carryY = 0;
			}
			if (!stalled) {
				velX = (carryX + (baseX + inX)) * scale + velX;
				velY = (carryY + (baseY + inY)) * scale + velY;
			}
			int distNow = TrigMath.approxDistance(velX, velY);
			// Airborne speed above 256 is scaled by 220/256; for example, 1000 becomes 859.
			if (!onGround && distNow > 256) {
				velX = velX * 220 >> 8;
				velY = velY * 220 >> 8;
			}
		}
		prevX = posX;
		prevY = posY;
	}

	public final void draw(Graphics graphics) {
		// Position relative to the anchor, rounded to whole units, then rotated by the camera and
		// centred on the canvas.
		int tileX = (posX - anchorX + 2048) >> 12;
		int tileY = (posY - anchorY + 2048) >> 12;
		int tileHeight = height >> 12;
		int headingNow = heading;
		int cosDir = dirCos;
		int sinDir = dirSin;
		int sinH = TrigMath.sin(headingNow);
		int cosH = TrigMath.cos(headingNow);
		int wobbleX;
		int wobbleY;
		// While skidding, the radius wobbles by up to stepCount/4 units as skidTimer advances.
		if (skidding) {
			int wobbleScale = stepCount / 4;
			wobbleX = TrigMath.sin(skidTimer >> 1) * wobbleScale >> 12;
			wobbleY = wobbleScale * TrigMath.cos(skidTimer >> 1) >> 12;
		} else {
			wobbleX = 0;
			wobbleY = 0;
		}
		// State 2 pulses the size over a six-unit cycle. For example, height 12 units with timer
		// 350 gives 12 - 3 + 3 = 12. It is clamped to at least 10, so the detailed branch still
		// draws.
		if (state == 2) {
			tileHeight = (height >> 12) - 3 + timer / 100 % 6;
			if (tileHeight < 10)
				tileHeight = 10;
		}
		int rotX = (tileX * cosDir - tileY * sinDir + 2048) >> 12;
		int screenCx = GameConfig.canvasWidth / 2 + rotX;
		int screenCy = (tileX * sinDir + (tileY * cosDir) + 2048) >> 12;
		screenCy += GameConfig.canvasHeight / 2;
		// Bodies of 10 units or more get the full details. Smaller ones are a plain disc, or a
		// sprite on a 128-pixel-wide screen.
		if (tileHeight >= 10) {
			int rx = 100 * (tileHeight + wobbleX) / 100;
			int ry = 100 * (tileHeight + wobbleY) / 100;
			graphics.setColor(color);
			graphics.fillArc(screenCx - rx, screenCy - ry, rx << 1, ry << 1, 0, 360);
			if (tileHeight == 10) {
				graphics.setColor(color);
				graphics.fillArc((tileHeight * sinH + 2048 >> 12) + screenCx - 2,
						(-tileHeight * cosH + 2048 >> 12) + screenCy - 2, 4, 4, 0, 360);
				graphics.fillArc((cosH * 2 - (-tileHeight - 2) * sinH + 2048 >> 12) + screenCx - 2,
						(sinH * 2 + (-tileHeight - 2) * cosH + 2048 >> 12) + screenCy - 2, 4, 4, 0, 360);
				graphics.fillArc((cosH * 4 - (-tileHeight - 2) * sinH + 2048 >> 12) + screenCx - 2,
						(sinH * 4 + (-tileHeight - 2) * cosH + 2048 >> 12) + screenCy - 2, 4, 4, 0, 360);
			} else {
				graphics.setColor(color);
				graphics.fillArc((tileHeight * sinH + 2048 >> 12) + screenCx - 2,
						(-tileHeight * cosH + 2048 >> 12) + screenCy - 2, 4, 4, 0, 360);
				for (int idx = 2; idx < 5; idx += 2) {
					graphics.fillArc(
							(idx * cosH - (-tileHeight - 2 - (idx / 3)) * sinH + 2048 >> 12) + screenCx - 2,
							(idx * sinH + (-tileHeight - 2 - (idx / 3)) * cosH + 2048 >> 12) + screenCy - 2, 4, 4, 0,
							360);
					graphics.fillArc((cosH * -2 - (-tileHeight - 2) * sinH + 2048 >> 12) + screenCx - 2,
							(sinH * -2 + (-tileHeight - 2) * cosH + 2048 >> 12) + screenCy - 2, 4, 4, 0, 360);
				}
			}
			// Draws two wheels, each from one (x, y) pair in wheelOffsetX rotated by heading, with
			// a second sprite one unit off.
			for (int idx = 0; idx < 4; idx += 2) {
				int pointX = (wheelOffsetX[idx] * cosH - wheelOffsetX[idx + 1] * sinH + 2048 >> 12) + screenCx;
				int pointY = (wheelOffsetX[idx] * sinH + wheelOffsetX[idx + 1] * cosH + 2048 >> 12) + screenCy;
				GameCanvas.stageSprites[0].draw(graphics, pointX, pointY, 0);
				GameCanvas.stageSprites[1].draw(graphics, pointX + (sinH * -1 + 2048 >> 12),
						pointY + (cosH * 1 + 2048 >> 12), 0);
			}
			// After a jump the step sprite is shown; otherwise a dot is drawn whose angle converts
			// heading 0..255 to degrees.
			if (checkedStep) {
				int px = (wheelOffsetY[0] * cosH - wheelOffsetY[1] * sinH + 2048 >> 12) + screenCx;
				int py = (wheelOffsetY[0] * sinH + wheelOffsetY[1] * cosH + 2048 >> 12) + screenCy;
				if (tileHeight >= 16) {
					GameCanvas.tileSprites[1].draw(graphics, px, py, 0);
				} else {
					GameCanvas.tileSprites[0].draw(graphics, px, py, 0);
				}

			} else {
				graphics.setColor(0xa77c1e);
				graphics.drawDot(
						((wheelOffsetY[2] + 7) * cosH - (wheelOffsetY[3] + 7) * sinH + 2048 >> 12) + screenCx - 7,
						((wheelOffsetY[2] + 7) * sinH + (wheelOffsetY[3] + 7) * cosH + 2048 >> 12) + screenCy - 7,
						225 - (headingNow * 360 >> 8));
			}
		} else {
			int rx = 100 * (tileHeight + wobbleX) / 100;
			int ry = 100 * (tileHeight + wobbleY) / 100;

			if (GameConfig.screenWidth != 128) {
				graphics.setColor(color);
				graphics.fillArc(screenCx - rx, screenCy - ry, rx << 1, ry << 1, 0, 360);
			} else {
				GameCanvas.stageSprites[8].draw(graphics, screenCx, screenCy, 0);
			}
		}
		// Every element must be a Mine, because of the cast here; attachments are drawn relative
		// to the vehicle's offset from the anchor.
		for (int idx = 0; idx < attachments.size(); idx++) {
			((Mine) attachments.elementAt(idx)).drawRotated(graphics, anchorX - posX >> 12, anchorY - posY >> 12,
					GameCanvas.cameraAngle, heading, height >> 12);
		}
	}

	public final void setController(MapArea ctrl) {
		controller = ctrl;
	}

	public final void addAttachment(Mine attach) {
		attachments.addElement(attach);
	}

	public final void addSegment(short[] seg) {
		segments.addElement(seg);
	}

	public final int getMode() {
		return mode;
	}

	public final void setPower(int value) {
		power = value;
	}

	public final void setAnchor(int x, int y) {
		anchorX = x;
		anchorY = y;
	}

	public final void addAttachments(Vector list) {
		for (int idx = 0; idx < list.size(); idx++) {
			Mine attach = (Mine) list.elementAt(idx);
			attachments.addElement(attach);
		}
	}

	public final int getPrevMode() {
		return prevMode;
	}

	public final void setColor(int value) {
		color = value;
	}

	public final int getState() {
		return state;
	}

	/**
	 * Only a grounded or launched vehicle arms a jump. The probe pass with velY = -240 and
	 * recomputing set finds out whether there is a surface in that direction, and its result sets
	 * wasAirborne. Next, a special surface doubles the power and any attachment divides it by 3.
	 * For example, 900 doubled is 1800, divided by 3 is 600. update applies it.
	 */
	public final void prepareJump(int jump) {
		if (launched || onGround) {
			jumpPower = jump;
			jumped = true;
			launched = false;
			onGround = false;
			recomputing = true;
			int savedY = velY;
			velY = -240;
			int hit = resolveCollisions();
			recomputing = false;
			velY = savedY;
			if (hit != 0)
				wasAirborne = true;
			else
				wasAirborne = false;
		}
		if (onSpecial) {
			jumpPower <<= 1;
			onSpecial = false;
		}
		if (attachments.size() > 0)
			jumpPower /= 3;
		stalled = false;
	}

	public final void descend() {
		stepCount--;
		// Height drops 2 units (8192) per step. Once below 10 units the primary-coloured vehicle
		// leaves activeVehicles.
		height -= 8192;
		stalled = false;
		if (height >> 12 < 10 && color == colorPrimary) {
			activeVehicles.removeElement(this);
		}
		updateWheelOffsets();
	}

	/**
	 * Height grows 2 units per step. The position moves steps + 2 units along the surface normal
	 * so the larger body clears the surface; for example, 1 step adds 8192 to height and moves 3
	 * units.
	 */
	public final void elevate(int steps) {
		height += (steps << 1) << 12;
		stepCount += steps;
		stalled = false;
		posX += (steps + 2) * surfaceDirX;
		posY += (steps + 2) * surfaceDirY;
		updateWheelOffsets();
	}

	/**
	 * Resolves contacts, caps speed, then turns heading by an amount from the distance, in a
	 * direction from the sign of velX, and zeroes velocity. For example, dist 1000 gives (0 +
	 * 1)*10/2 = 5; a capped dist of 4096 gives 10.
	 */
	public final void settle() {
		int hits = resolveCollisions();
		int dist = TrigMath.approxDistance(velX * speed, velY * speed);
		if (dist > 2048) {
			velX = velX * 220 >> 8;
			velY = velY * 220 >> 8;
			dist = 4096;
		}
		prevX = posX;
		prevY = posY;
		int oldHeading;
		if (velX > 0) {
			oldHeading = heading;
			dist += 2048;
			int turn = ((dist >> 12) + 1) * 10 / 2;
			heading = oldHeading + turn;
		} else {
			oldHeading = heading;
			dist += 2048;
			int turn = ((dist >> 12) + 1) * 10 / 2;
			heading = oldHeading - turn;
		}
		heading &= 255;
		velX = 0;
		velY = 0;
	}

	/**
	 * States 1 and 9 freeze the vehicle entirely.
	 */
	public final void update(int steer) {
		if (state == 1 || state == 9) {
			return;
		}
		int hits = 0;
		if (!stalled) {
			hits = resolveCollisions();
		}
		if (color == colorSecondary)
			distance += speed;
		if (!graceReady) {
			graceTicks++;
		}
		if (graceTicks == 10) {
			graceTicks = 0;
			graceReady = true;
		}
		int vx, vy;
		int speedMag = TrigMath.approxDistance(velX, velY);
		// Below speed 120 the vehicle does not move, and it may grab. Steering lowers the grab
		// threshold, so steer 4 gives 108. Grabbing backs the vehicle off one unit along the
		// normal.
		if (speedMag > 120) {
			vx = velX;
			vy = velY;
		} else {
			int grace = 120 - (3 * Math.abs(steer));
			if (!stalled && Math.abs(steer) < 5 && canGrab(grace) && !jumped) {
				stalled = true;
				posX -= surfaceDirX;
				posY -= surfaceDirY;
			}
			vy = 0;
			vx = 0;
		}
		if (!stalled) {
			posX += speed * vx;
			posY += speed * vy;
			// Travel in whole units becomes a heading step of 5*(travel + 1)/2; for example, 3
			// units gives 10. Airborne steps are capped at 15.
			int travel = (TrigMath.approxDistance(posX - prevX, posY - prevY) + 2048 >> 12);
			travel = 5 * (travel + 1) / 2;
			if (travel > 15 && !onGround) {
				travel = 15;
			}
			// A vehicle wedged between two or more surfaces at low speed does not rotate.
			if (hits >= 2 && speedMag < 512) {
				travel = 0;
			}
			// The new sample is the latest one plus or minus travel, by the side of the normal the
			// motion is on. It goes into the next ring slot, and heading becomes the mean of the
			// four slots.
			if (state != 6 && state != 7) {
				int oldSample = headingHistory[historyIndex];
				historyIndex = historyIndex + 1 & 3;
				int alignment = Integer.MAX_VALUE;
				int mag = TrigMath.approxDistance(vx, vy);
				if (mag != 0) {
					int nx = (vx << 12) / mag;
					int ny = (vy << 12) / mag;
					alignment = (nx * surfaceDirX + 2048 >> 12) + (ny * surfaceDirY + 2048 >> 12);
					if (Math.abs(4096 - Math.abs(alignment)) < 200) {
						alignment = 1;
					}
				}
				int cross;
				if (alignment == 1) {
					cross = lastCross;
				} else {
					cross = vy * surfaceDirX - vx * surfaceDirY;
				}
				lastCross = cross;
				int newSample;
				if (cross < 0) {
					newSample = oldSample - travel;
				} else {
					newSample = oldSample + travel;
				}
				headingHistory[historyIndex] = newSample;
				heading = 0;
				for (int idx = 0; idx < headingHistory.length; idx++) {
					heading += headingHistory[idx];
				}
				heading /= headingHistory.length;
				heading &= 255;
			}
		}
		// slipping lasts for exactly one update after a jump's velocity is applied.
		if (slipping) {
			slipping = false;
			checkedStep = true;
		}
		if (jumped) {
			velX += 60 * GameCanvas.cameraAngle;
			velY -= jumpPower;
			jumped = false;
			slipping = true;
			checkedStep = true;
		}
		// With timeStep 100 and timer starting at 0, the move to state 3 happens on the tenth
		// update.
		if (state == 2) {
			if (timer > 800) {
				setState(3);
				timer = 0;
				GameCanvas.cutsceneMode = false;
				GameCanvas.waitFrames = 5;
			} else {
				timer += timeStep;
			}
		} else if (state == 3) {
			// Moves all attachments but one into the queue created by setState(3); the one stays on
			// this vehicle.
			Vector att = attachments;
			// The loop runs size - 1 times, always taking from the front, so the element last in
			// the list is the one kept.
			for (int idx = att.size() - 1; idx > 0; idx--) {
				queuedAttachments.addElement(att.elementAt(0));
				att.removeElementAt(0);
			}
			// Each split shrinks this vehicle by one step and spawns one more. With stepCount 1
			// there are no splits, but the state still returns to 0.
			int splits = stepCount - 1;
			stalled = false;
			onGround = false;
			contactHistory[0] = false;
			contactHistory[1] = false;
			contactHistory[2] = false;
			for (int split = 0; split < splits; split++) {
				descend();
				Vehicle spawned = world.addEntityWithPath(posX, posY, heading, headingHistory, steerX, steerY);
				spawned.contactHistory[0] = false;
				spawned.contactHistory[1] = false;
				spawned.contactHistory[2] = false;
				spawned.heading = heading;
				spawned.stalled = false;
				spawned.onGround = false;
				if (queuedAttachments.size() > 0) {
					spawned.addAttachment((Mine) queuedAttachments.elementAt(0));
					queuedAttachments.removeElementAt(0);
				}
				if (split == splits - 1 && queuedAttachments.size() > 0) {
					for (int idx = 0; idx < queuedAttachments.size(); idx++) {
						spawned.addAttachment((Mine) queuedAttachments.elementAt(idx));
					}
					queuedAttachments.removeAllElements();
					queuedAttachments = null;
				}
				// Splits fan out at angles 256/splits apart, each with the vector (1300, 1300)
				// rotated by its angle; for example, 2 splits use angles 0 and 128.
				int sinPart = TrigMath.sinFixed(256 / splits * split);
				int cosPart = TrigMath.cosFixed(256 / splits * split);
				spawned.velX = cosPart * 1300 - sinPart * 1300 >> 12;
				spawned.velY = sinPart * 1300 + cosPart * 1300 >> 12;
				spawned.setState(0);
			}
			state = 0;
			stalled = false;
			onGround = false;
		}
		// skidTimer accumulates travel while skidding; passing 500 or being launched ends the
		// skid.
		if (skidding) {
			skidTimer += speed;
		}
		if ((skidTimer > 500) || launched) {
			skidTimer = 0;
			skidding = false;
		}
		contactHistory[2] = contactHistory[1];
		contactHistory[1] = contactHistory[0];
		contactHistory[0] = onGround;
		if (contactHistory[1] != contactHistory[2]) {
			skidding = true;
		}
		// The controller is dropped as soon as it no longer contains the vehicle.
		if (controller != null && !controller.contains(this, 0)) {
			controller = null;
		}
	}

	public final boolean isSliding() {
		return state == 4 || state == 5;
	}

	public final Vector getAttachments() {
		return attachments;
	}

	public final void disableBoost() {
		boosting = false;
	}

	public final void enableBoost() {
		boosting = true;
	}
}
