/*
 * Drives one enemy as a state machine against the first entry of the shared actors list, which it
 * casts to Vehicle. collide advances the current state each frame by elapsed milliseconds. tick
 * switches state and resets the timer or trail the new state needs. draw projects the position
 * through the camera rotation and picks a sprite frame. States are 1 patrol, 2 chase, 3 holding
 * the target, 4 cooldown, 5 falling away with a particle trail, and 6 gone, where collide and draw
 * stop.
 */
import java.util.Vector;

import app.ui.Graphics;

public final class Chaser implements Drawable {
   static GameCanvas engine;
   /**
    * Shared by every Chaser; whenever non-empty it must hold a Vehicle at index 0, since collide
    * and tick(4) cast that element.
    */
   static Vector actors;

   private int prevX;
   /**
    * Counts points written since tick(5); the slot is trailIndex % 20, so it keeps growing while
    * trailCount stops at 20.
    */
   private int trailIndex;
   /**
    * Ring of 20 x,y pairs in whole world units, allocated only by tick(5).
    */
   private int[] trail;
   private int trailCount;
   private int stateTimer;
   private int homeX;
   // positions are 20.12 fixed point
   int posX;
   private int homeY;
   int posY;
   int state;
   /**
    * Reused by every getPoints call, so a caller's copy is overwritten on the next call.
    */
   private int[] points;
   private int direction;
   /**
    * Fixed-point step added once per collide call in state 5, not scaled by elapsed.
    */
   private int driftX;
   /**
    * Third getPoints value: 125 from construction or a patrol turnaround, 20 after a chase breaks
    * its leash.
    */
   private int alertRadius;
   private SpriteFrame[] frames;

   public Chaser(int posX, int posY, SpriteFrame[] spriteFrames) {
      this.points = new int[3];
      this.direction = -1;
      // Shifting by 12 turns whole units into fixed point; home anchors both the patrol span and
      // the leash.
      this.posX = this.homeX = posX << 12;
      this.homeY = posY << 12;
      this.posY = this.homeY;
      this.state = 1;
      this.alertRadius = 125;
      this.frames = spriteFrames;
   }

   @Override
   public final void release() {
   }

   @Override
   public final void collide(int elapsed) {
      // With no actors there is no target, so nothing moves, not even the patrol.
      if (actors.size() == 0 || this.state == 6) {
         return;
      }

      Vehicle target = (Vehicle)actors.elementAt(0);
      switch (this.state) {
         case 1:
            engine.stepAnimation(0, elapsed);
            // 307200 is 75 units in fixed point, so the patrol moves 75 units per second: at
            // elapsed 40, posX shifts by 12288, i.e. 3 units.
            this.posX += this.direction * elapsed * 307200 / 1000;
            this.posY += ((this.homeY - this.posY >> 12) * elapsed << 12) / 1000;
            // patrol back and forth around the home position
            if (this.direction == -1 && this.homeX - this.posX >> 12 > 200) {
               this.direction = 1;
               this.alertRadius = 125;
            }

            if (this.direction == 1 && this.posX - this.homeX >> 12 > 200) {
               this.direction = -1;
               this.alertRadius = 125;
            }
            break;
         case 2:
            engine.stepAnimation(1, elapsed);
            engine.stepAnimation(2, elapsed);
            // Speed per second equals the gap in whole units, so a gap of 100 at elapsed 50 moves
            // 5 units and the chaser slows as it closes in; a zero gap is raised to 1.
            int dx = target.posX - this.posX >> 12;
            int dy = target.posY - this.posY >> 12;
            if (dx == 0) {
               dx = 1;
            }

            if (dy == 0) {
               dy = 1;
            }

            // draw shows frame 1 when this step moved left and frame 2 otherwise.
            this.prevX = this.posX;
            this.posX += (dx * elapsed << 12) / 1000;
            this.posY += (dy * elapsed << 12) / 1000;
            if (TrigMath.approxDistance(dx, dy) < (target.height >> 12) + 10) {
               // A target moving faster than 1024 knocks the chaser away, but only as the sole
               // actor; with more actors a fast contact does nothing this frame. A slower target
               // is grabbed.
               if (TrigMath.approxDistance(target.velX, target.velY) > 1024) {
                  if (actors.size() == 1) {
                     this.tick(5);
                     // millis % 21 is 0..20, so the drift is -10..10 whole units per frame.
                     this.driftX = (int)(System.currentTimeMillis() % 21L - 10L) << 12;
                     GameCanvas.countChaserBeaten();
                     target.velX = 0;
                     target.velY = 0;
                  }
               } else {
                  this.tick(3);
                  target.setState(9);
               }
            }

            // Leash: past 200 units from home a chase that neither grabbed nor was knocked out gives
            // up and reports the small alert radius of 20.
            if (this.state == 2 && TrigMath.approxDistance(this.posX - this.homeX >> 12, this.posY - this.homeY >> 12) > 200) {
               this.tick(1);
               this.alertRadius = 20;
            }
            break;
         case 3:
            engine.stepAnimation(3, elapsed);
            this.stateTimer += elapsed;
            // While held, the target is pulled halfway to the chaser horizontally each frame.
            target.posX += (this.posX - target.posX) / 2;
            // After 3 s cooldown begins first, which settles the target, and only then is the
            // target set to state 0.
            if (this.stateTimer > 3000) {
               this.tick(4);
               target.setState(0);
            }
            break;
         case 4:
            engine.stepAnimation(3, elapsed);
            this.stateTimer += elapsed;
            // After 5 s the chaser returns to patrol, but the knock check below still runs in this
            // call.
            if (this.stateTimer > 5000) {
               this.tick(1);
            }

            int gapX = target.posX - this.posX >> 12;
            int gapY = target.posY - this.posY >> 12;
            if (gapX == 0) {
               gapX = 1;
            }

            if (gapY == 0) {
               gapY = 1;
            }

            target.graceReady = false;
            // Knocking the chaser away here needs speed above 2048, twice the chase threshold, and
            // driftX keeps its previous value.
            if (actors.size() == 1
               && TrigMath.approxDistance(gapX, gapY) < (target.height >> 12) + 10
               && TrigMath.approxDistance(target.velX, target.velY) > 2048) {
               this.tick(5);
               GameCanvas.countChaserBeaten();
               target.velX = 0;
               target.velY = 0;
               engine.addEntity(this.posX, this.posY, 40960).velY = -1024;
               this.stateTimer = 0;
            }
            break;
         case 5:
            engine.stepAnimation(5, elapsed);
            // elapsed << 10 is elapsed/4 whole units, so the fall runs at 250 units per second.
            this.posY += elapsed << 10;
            this.posX += this.driftX;
            this.stateTimer += elapsed;
            // Points are added in pairs once more than 50 ms has passed; trailCount climbs 2, 4 …
            // 20, then the oldest pairs are overwritten.
            if (this.stateTimer > 50) {
               // add two jittered points to the ring buffer of trail positions
               int seed = (int)System.currentTimeMillis();
               // For a non-negative seed each jitter lies in -11..9 whole units.
               this.trail[this.trailIndex % 20 << 1] = (this.posX >> 12) + (seed % 383 % 21 - 11);
               this.trail[(this.trailIndex % 20 << 1) + 1] = (this.posY >> 12) + (seed % 827 % 21 - 11);
               this.trailIndex++;
               this.trail[this.trailIndex % 20 << 1] = (this.posX >> 12) + (seed % 733 % 21 - 11);
               this.trail[(this.trailIndex % 20 << 1) + 1] = (this.posY >> 12) + (seed % 531 % 21 - 11);
               this.trailIndex++;
               if (this.trailCount < 20) {
                  this.trailCount += 2;
               }

               this.stateTimer = 0;
            }
      }
   }

   @Override
   public final void draw(Graphics graphics, int cameraX, int cameraY, int angle) {
      if (this.state == 6) {
         return;
      }

      int worldX = this.posX >> 12;
      int worldY = this.posY >> 12;
      int relX = worldX - cameraX;
      int relY = worldY - cameraY;
      int sin = TrigMath.sin(angle);
      int cos = TrigMath.cos(angle);
      // Rotates the camera-relative offset by angle with 12-bit fixed-point sin and cos, then
      // centres it on the canvas.
      int screenX = (relX * cos - relY * sin >> 12) + (GameConfig.canvasWidth >> 1);
      int screenY = (relX * sin + relY * cos >> 12) + (GameConfig.canvasHeight >> 1);
      // A falling chaser that leaves the canvas becomes state 6, so draw, not collide, ends its
      // life.
      if (this.state == 5
         && (screenX <= 0 || screenX >= GameConfig.canvasWidth || screenY <= 0 || screenY >= GameConfig.canvasHeight)) {
         this.state = 6;
      }

      int frame = 0;
      switch (this.state) {
         case 1:
            frame = 0;
            break;
         case 2:
            frame = this.prevX - this.posX > 0 ? 1 : 2;
            break;
         case 3:
            frame = 3;
            break;
         case 4:
            frame = 3;
            break;
         case 5:
            for (int index = 0; index < this.trailCount; index++) {
               // Walks the trailCount points written last, oldest first.
               int slot = (this.trailIndex - this.trailCount + index) % 20;
               // Example: trailIndex 26 and trailCount 20 visit slots 6..19 and then 0..5.
               int trailX = ((this.trail[slot << 1] - cameraX) * cos - (this.trail[(slot << 1) + 1] - cameraY) * sin >> 12)
                  + (GameConfig.canvasWidth >> 1);
               int trailY = ((this.trail[slot << 1] - cameraX) * sin + (this.trail[(slot << 1) + 1] - cameraY) * cos >> 12)
                  + (GameConfig.canvasHeight >> 1);
               // index*3/20 is 0 for points 0-6, 1 for 7-13 and 2 for 14-19, picking particle
               // sprites 4, 9 and 14 from oldest to newest.
               Particles.sprites[index * 3 / 20 * 5 + 4].draw(graphics, trailX, trailY, 0);
            }

            frame = 5;
      }

      engine.drawSprite(graphics, this.frames, frame, screenX, screenY);
   }

   @Override
   public final void drawShadow(Graphics graphics, int cameraX, int cameraY, int angle) {
   }

   @Override
   public final void tick(int newState) {
      // A chase requested more than 200 units from home becomes patrol instead.
      if (newState == 2 && TrigMath.approxDistance(this.posX - this.homeX >> 12, this.posY - this.homeY >> 12) > 200) {
         newState = 1;
      }

      if (newState == 3) {
         this.stateTimer = 0;
      }

      // Requires a non-empty actors list, since settle is called on its first element.
      if (newState == 4) {
         ((Vehicle)actors.elementAt(0)).settle();
         this.stateTimer = 0;
      }

      // The trail exists only from here on, so state 5 must be entered through tick.
      if (newState == 5) {
         this.trailIndex = 0;
         this.trailCount = 0;
         this.trail = new int[40];
      }

      this.state = newState;
   }

   @Override
   public final int[] getPoints() {
      this.points[0] = this.posX >> 12;
      this.points[1] = this.posY >> 12;
      this.points[2] = this.alertRadius;
      return this.points;
   }

   @Override
   public final int getState() {
      return this.state;
   }
}
