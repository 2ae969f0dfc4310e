/*
 * Spins a wheel drawn as a filled ring with three rotating bars, and carries every vehicle in a
 * shared marker list around its rim. Positions use 12-bit fixed point, so a value shifted right by
 * 12 is in pixels. setMarkers must supply the list before update runs. update advances the spin
 * angle from elapsed time and moves vehicles that touch the wheel, and draw paints the wheel at
 * that angle, relative to a view offset and direction.
 */
import app.ui.Graphics;

import java.util.Vector;

public final class RadialWheel {

	/**
	 * Static, so every wheel reads the same vehicle list.
	 */
	private static Vector sharedMarkers;

	private int centerX;

	private int centerY;

	private int radius;

	private int ringColor;

	private int innerColor;

	private int spinRate;

	private int angle = 0;

	private int[][] corners = new int[4][2];

	private int[][] scratch = new int[4][2];

	/**
	 * Holds centerX, centerY and radius in pixels, which update reads for the contact test and the
	 * rotation.
	 */
	private int[] center = new int[3];

	public RadialWheel( int x, int y, int radius, int innerColor, int ringColor, int spinRate ) {
		centerX = x;
		centerY = y;
		this.radius = radius;
		this.ringColor = ringColor;
		this.innerColor = innerColor;
		this.spinRate = spinRate;

		center[0] = centerX;
		center[1] = centerY;
		center[2] = this.radius;
	}

	public static void setMarkers( Vector vector ) {
		sharedMarkers = vector;
	}

	public final void reset() {
		corners = null;
		scratch = null;
		center = null;
	}

	public final void update( int elapsed ) {
		// The spin step scales with rate and time: spinRate 10 and elapsed 50 give 640 * 50 /
		// 10000 = 3 angle units.
		int step = (spinRate << 6) * elapsed / 10000;
		angle += step;

		for ( int k = 0; k < sharedMarkers.size(); k++ ) {
			Vehicle vehicle = ((Vehicle)sharedMarkers.elementAt( k ) );
			int px = vehicle.posX >> 12;
			int py = vehicle.posY >> 12;
			int size = vehicle.height >> 12;

			int dx = px - center[0];
			int dy = py - center[1];
			int reach = center[2] + size;
			// Vehicles farther away than the radius plus their size are skipped, with a slack of 5
			// in squared units; a skipped vehicle in state 7 is put back to state 0.
			if ( dx * dx + dy * dy > reach * reach + 5 ) {
				if ( vehicle.getState() == 7 )
					vehicle.setState( 0 );
				continue;
			}

			int dist = TrigMath.approxDistance( dx, dy );
			// Unit normal from the center to the vehicle, scaled by 4096, so multiplying it by a
			// pixel length gives a fixed-point offset.
			int nx = (dx << 12) / dist;
			int ny = (dy << 12) / dist;

			int surfaceX = (radius + size) * nx;
			int surfaceY = (radius + size) * ny;
			int outerX = (radius + (size << 1)) * nx;
			int outerY = ((size << 1) + radius) * ny;

			// An airborne vehicle snaps to the rim at radius plus size; a grounded one whose
			// surface direction points against the normal is pushed out to radius plus twice its
			// size.
			if ( !vehicle.onGround ) {
				vehicle.posX = (center[0] << 12) + surfaceX;
				vehicle.posY = (center[1] << 12) + surfaceY;
			}
			else if ( vehicle.surfaceDirX * nx + vehicle.surfaceDirY * ny < 0 ) {
				vehicle.posX = (center[0] << 12) + outerX;
				vehicle.posY = outerY + (center[1] << 12);
			}

			px = vehicle.posX >> 12;
			py = vehicle.posY >> 12;

			vehicle.onGround = true;
			vehicle.launched = false;

			// The heading turns by twice the step and wraps into 0 to 255.
			vehicle.heading -= step << 1;
			vehicle.heading &= 0xff;

			int sin = TrigMath.sinFixed( step );
			int cos = TrigMath.cosFixed( step );
			// Rotates the vehicle position about the center by step; adding 2048 before the shift
			// rounds to the nearest pixel.
			int targetX = ((px - center[0]) * cos - (py - center[1]) * sin + 2048 >> 12) + centerX;
			int targetY = ((px - center[0]) * sin + (py - center[1]) * cos + 2048 >> 12) + centerY;

			// The distance to the rotated point per unit of elapsed time gives the speed, which is
			// applied along the tangent (-ny, nx) and reversed when the step is negative.
			int stepX = ((targetX << 12) - vehicle.posX) / elapsed;
			int stepY = ((targetY << 12) - vehicle.posY) / elapsed;
			int speed = TrigMath.approxDistance( stepX, stepY );
			vehicle.velX = -ny * speed >> 12;
			vehicle.velY = nx * speed >> 12;

			if ( step < 0 ) {
				vehicle.velX = -vehicle.velX;
				vehicle.velY = -vehicle.velY;
			}

			( new StringBuffer() ).append( "LEN: " ).append( speed ).toString();
		}

	}

	public final void draw( Graphics g, int xOff, int yOff, int dir ) {
		int x = centerX;
		int y = centerY;
		// Ring thickness and bar width: radius 60 gives spoke 10, an inner circle of radius 50 and
		// bars 10 pixels wide.
		int spoke = radius / 6;

		int dx = x - xOff;
		int dy = y - yOff;
		int sin = TrigMath.sin( dir );
		int cos = TrigMath.cos( dir );
		// Maps the world center into screen space, rotated by dir and centered on the canvas.
		int sx = (dx * cos - dy * sin >> 12) + GameConfig.canvasWidth / 2;
		int sy = (dx * sin + dy * cos >> 12) + GameConfig.canvasHeight / 2;
		int r = radius;

		g.setColor( ringColor );
		g.fillArc( sx - r, sy - r, r << 1, r << 1, 0, 360 );
		g.setColor( innerColor );
		g.fillArc( sx - (r - spoke), sy - (r - spoke), (r - spoke) << 1, (r - spoke) << 1, 0, 360 );
		g.setColor( ringColor );

		// Corners of a vertical bar spoke pixels wide, running from 2*spoke inside the bottom of
		// the ring to 2*spoke inside its top.
		corners[0][0] = (spoke >> 1) + sx;
		corners[0][1] = (sy + r) - (spoke << 1);
		corners[1][0] = sx - (spoke >> 1);
		corners[1][1] = (sy + r) - (spoke << 1);
		corners[2][0] = (spoke >> 1) + sx;
		corners[2][1] = (sy - r) + (spoke << 1);
		corners[3][0] = sx - (spoke >> 1);
		corners[3][1] = (sy - r) + (spoke << 1);

		g.setColor( ringColor );

		// Draws three copies of the bar, each 42 angle units further on from the spin angle;
		// scratch is rewritten on each pass, so corners stays unrotated.
		for ( int n = 0; n < 3; n++ ) {
			int spinSin = TrigMath.sinFixed( angle + n * 42 );
			int spinCos = TrigMath.cosFixed( angle + n * 42 );

			for ( int c = 0; c < corners.length; c++ ) {
				scratch[c][0] = corners[c][0];
				scratch[c][1] = corners[c][1];

				int rx = ((scratch[c][0] - sx) * spinCos - (scratch[c][1] - sy) * spinSin + 2048 >> 12) + sx;
				int ry = ((scratch[c][0] - sx) * spinSin + (scratch[c][1] - sy) * spinCos + 2048 >> 12) + sy;

				scratch[c][0] = rx;
				scratch[c][1] = ry;
			}

			// Each pass draws four three-point shapes over combinations of the rotated corners.
			GameCanvas.drawShadedQuad( g, scratch[0][0], scratch[0][1], scratch[1][0], scratch[1][1], scratch[2][0], scratch[2][1] );
			GameCanvas.drawShadedQuad( g, scratch[1][0], scratch[1][1], scratch[3][0], scratch[3][1], scratch[2][0], scratch[2][1] );
			GameCanvas.drawShadedQuad( g, scratch[0][0], scratch[0][1], scratch[1][0], scratch[1][1], scratch[3][0], scratch[3][1] );
			GameCanvas.drawShadedQuad( g, scratch[0][0], scratch[0][1], scratch[3][0], scratch[3][1], scratch[2][0], scratch[2][1] );
		}

		g.setColor( 0xffffff );
	}
}
