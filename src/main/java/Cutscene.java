/*
 * Plays a timed sequence of animated sprite groups, with one script for level 0 and another for
 * every other level. init loads both sprite sets and the backdrop image and builds per-level
 * tables: ranges holds each phase's inclusive slot range, offsetStarts the position of that
 * phase's x,y pairs in offsets, and frameLimits the phase length in ms. advance steps each slot,
 * accumulates its movement into offsets and moves on once time runs out. render paints the phase
 * background and draws each slot at its offset. init must run first, and isFinished reports the
 * end, reached after the last phase or on a fire press.
 */
import app.ui.Graphics;
import app.ui.Image;

public final class Cutscene {
   private SpriteFrame[] plainSprites;
   private SpriteFrame[] backdropSprites;
   private Image image;
   private int phase;
   private int phaseTime;
   /**
    * A phase ends on the first advance after its time exceeds this limit.
    */
   private int[] frameLimits;
   /**
    * Accumulated x,y per slot, two ints per slot, in phase order.
    */
   private int[] offsets;
   private int[][] ranges;
   private int[] offsetStarts;
   private SpriteFrame[] activeSprites;
   private int level;
   private boolean finished = false;
   private GameCanvas engine;

   public Cutscene(GameCanvas engine) {
      this.engine = engine;
   }

   public final void release() {
      this.image = null;
      TrigMath.clearArray(this.backdropSprites);
      TrigMath.clearArray(this.plainSprites);
   }

   public final void init(int level) {
      this.level = level;
      // The bank sits above the low 10 bits: 3074 and 3075 are entries 2 and 3 of bank 3, and 8198
      // is entry 6 of bank 8.
      this.plainSprites = ResourceLoader.loadSprites(3074);
      this.backdropSprites = ResourceLoader.loadSprites(3075);
      this.image = ResourceLoader.loadImage(8198);
      this.engine.loadStageData(3072);
      this.engine.loadStageData(3073);
      if (level == 0) {
         this.frameLimits = new int[4];
         // 50 ints hold x,y for the 25 slots 49..73; the starts follow from slot counts 3, 6, 10
         // and 6, e.g. phase 1 at 3*2 = 6 and phase 2 at 6 + 6*2 = 18.
         this.offsets = new int[50];
         this.ranges = new int[][]{{49, 51}, {52, 57}, {58, 67}, {68, 73}};
         this.offsetStarts = new int[]{0, 6, 18, 38};
         this.engine.setFrameData(49, 3072, 0);
         this.engine.setFrameData(50, 3072, 1);
         this.engine.setFrameData(51, 3072, 2);
         this.engine.setFrameData(52, 3073, 0);
         this.engine.setFrameData(53, 3073, 1);
         this.engine.setFrameData(54, 3073, 2);
         this.engine.setFrameData(55, 3073, 3);
         this.engine.setFrameData(56, 3073, 4);
         this.engine.setFrameData(57, 3073, 5);
         this.engine.setFrameData(58, 3072, 3);
         this.engine.setFrameData(59, 3072, 4);
         this.engine.setFrameData(60, 3072, 5);
         this.engine.setFrameData(61, 3072, 6);
         this.engine.setFrameData(62, 3072, 7);
         this.engine.setFrameData(63, 3072, 8);
         this.engine.setFrameData(64, 3072, 9);
         this.engine.setFrameData(65, 3072, 10);
         this.engine.setFrameData(66, 3072, 11);
         this.engine.setFrameData(67, 3072, 12);
         this.engine.setFrameData(68, 3073, 6);
         this.engine.setFrameData(73, 3073, 7);
         this.engine.setFrameData(69, 3073, 8);
         this.engine.setFrameData(70, 3073, 9);
         this.engine.setFrameData(71, 3073, 10);
         this.engine.setFrameData(72, 3073, 11);
         // Each limit is the largest of its candidates: phase 0 lasts 5900 ms, phase 1 11051,
         // phase 2 12375 and phase 3 13295.
         this.frameLimits[0] = Integer.MIN_VALUE;
         this.frameLimits[0] = Math.max(this.frameLimits[0], 5300);
         this.frameLimits[0] = Math.max(this.frameLimits[0], 5900);
         this.frameLimits[0] = Math.max(this.frameLimits[0], 5400);
         this.frameLimits[1] = Integer.MIN_VALUE;
         this.frameLimits[1] = Math.max(this.frameLimits[1], 4001);
         this.frameLimits[1] = Math.max(this.frameLimits[1], 11051);
         this.frameLimits[1] = Math.max(this.frameLimits[1], 11051);
         this.frameLimits[1] = Math.max(this.frameLimits[1], 11051);
         this.frameLimits[1] = Math.max(this.frameLimits[1], 11051);
         this.frameLimits[1] = Math.max(this.frameLimits[1], 4001);
         this.frameLimits[2] = Integer.MIN_VALUE;
         this.frameLimits[2] = Math.max(this.frameLimits[2], 12275);
         this.frameLimits[2] = Math.max(this.frameLimits[2], 12275);
         this.frameLimits[2] = Math.max(this.frameLimits[2], 12075);
         this.frameLimits[2] = Math.max(this.frameLimits[2], 12275);
         this.frameLimits[2] = Math.max(this.frameLimits[2], 4900);
         this.frameLimits[2] = Math.max(this.frameLimits[2], 4700);
         this.frameLimits[2] = Math.max(this.frameLimits[2], 4125);
         this.frameLimits[2] = Math.max(this.frameLimits[2], 2000);
         this.frameLimits[2] = Math.max(this.frameLimits[2], 12375);
         this.frameLimits[3] = Integer.MIN_VALUE;
         this.frameLimits[3] = Math.max(this.frameLimits[3], 1000);
         this.frameLimits[3] = Math.max(this.frameLimits[3], 13205);
         this.frameLimits[3] = Math.max(this.frameLimits[3], 13295);
         this.frameLimits[3] = Math.max(this.frameLimits[3], 13245);
         this.frameLimits[3] = Math.max(this.frameLimits[3], 13270);
         this.frameLimits[3] = Math.max(this.frameLimits[3], 5050);
         // Resetting here lets a later init replay from the first phase.
         this.finished = false;
         this.phaseTime = 0;
         this.phase = 0;
      } else {
         this.frameLimits = new int[2];
         // 28 ints cover slots 74..87: eight in phase 0 take 16 ints, hence the second start 16,
         // and six follow in phase 1.
         this.offsets = new int[28];
         this.ranges = new int[][]{{74, 81}, {82, 87}};
         this.offsetStarts = new int[]{0, 16};
         this.engine.setFrameData(74, 3072, 13);
         this.engine.setFrameData(75, 3072, 14);
         this.engine.setFrameData(76, 3072, 15);
         this.engine.setFrameData(77, 3072, 16);
         this.engine.setFrameData(78, 3072, 17);
         this.engine.setFrameData(79, 3072, 18);
         this.engine.setFrameData(80, 3072, 19);
         this.engine.setFrameData(81, 3072, 20);
         this.engine.setFrameData(82, 3073, 12);
         this.engine.setFrameData(83, 3073, 17);
         this.engine.setFrameData(84, 3073, 13);
         this.engine.setFrameData(85, 3073, 14);
         this.engine.setFrameData(86, 3073, 15);
         this.engine.setFrameData(87, 3073, 16);
         // Phase 0 lasts 6000 ms and phase 1 4900 ms.
         this.frameLimits[0] = Integer.MIN_VALUE;
         this.frameLimits[0] = Math.max(this.frameLimits[0], 6000);
         this.frameLimits[0] = Math.max(this.frameLimits[0], 2000);
         this.frameLimits[0] = Math.max(this.frameLimits[0], 5800);
         this.frameLimits[0] = Math.max(this.frameLimits[0], 2800);
         this.frameLimits[0] = Math.max(this.frameLimits[0], 2500);
         this.frameLimits[0] = Math.max(this.frameLimits[0], 2100);
         this.frameLimits[0] = Math.max(this.frameLimits[0], 2630);
         this.frameLimits[0] = Math.max(this.frameLimits[0], 4900);
         this.frameLimits[1] = Integer.MIN_VALUE;
         this.frameLimits[1] = Math.max(this.frameLimits[1], 4900);
         this.frameLimits[1] = Math.max(this.frameLimits[1], 4900);
         this.frameLimits[1] = Math.max(this.frameLimits[1], 4900);
         this.frameLimits[1] = Math.max(this.frameLimits[1], 4900);
         this.frameLimits[1] = Math.max(this.frameLimits[1], 4900);
         this.frameLimits[1] = Math.max(this.frameLimits[1], 4900);
         this.finished = false;
         this.phaseTime = 0;
         this.phase = 0;
      }
   }

   public final void render(Graphics graphics) {
      // Nothing is drawn once finished, which keeps phase from indexing past the last row of
      // ranges.
      if (!this.finished) {
         if (this.phase == 0) {
            graphics.setColor(3493451);
            graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.activeSprites = this.plainSprites;
         } else if (this.phase == 1) {
            // Tiles the backdrop two rows high, adding a second column when the screen is wider
            // than the image; phase 3 below uses only the top row.
            graphics.drawImage(this.image, 0, 0, 20);
            if (GameConfig.screenWidth > this.image.getWidth()) {
               graphics.drawImage(this.image, this.image.getWidth(), 0, 20);
            }

            graphics.drawImage(this.image, 0, 0, 20);
            graphics.drawImage(this.image, 0, this.image.getHeight(), 20);
            if (GameConfig.screenWidth > this.image.getWidth()) {
               graphics.drawImage(this.image, this.image.getWidth(), 0, 20);
               graphics.drawImage(this.image, this.image.getWidth(), this.image.getHeight(), 20);
            }

            this.activeSprites = this.backdropSprites;
         } else if (this.phase == 2) {
            graphics.setColor(3493451);
            graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            this.activeSprites = this.plainSprites;
         } else if (this.phase == 3) {
            graphics.drawImage(this.image, 0, 0, 20);
            if (GameConfig.screenWidth > this.image.getWidth()) {
               graphics.drawImage(this.image, this.image.getWidth(), 0, 20);
            }

            this.activeSprites = this.backdropSprites;
         }

         // Slot i of the range uses offsets[start + 2*i] and the int after it, so both indexes
         // advance together.
         int spriteIndex = this.ranges[this.phase][0];
         int offsetIndex = this.offsetStarts[this.phase];

         while (spriteIndex <= this.ranges[this.phase][1]) {
            // y starts at the screen height minus the image height, plus the slot's y offset, so
            // image must be loaded even in plain-fill phases.
            this.engine
               .drawSprite(graphics, this.activeSprites, spriteIndex, this.offsets[offsetIndex], GameConfig.screenHeight - this.image.getHeight() + this.offsets[offsetIndex + 1]);
            spriteIndex++;
            offsetIndex += 2;
         }
      }
   }

   public final void advance(int elapsed) {
      // The switch happens before stepping, so with 100 ms frames and a 5900 limit phase 0 runs
      // until phaseTime reaches 6000 and switches on the following call.
      if (this.phaseTime > this.frameLimits[this.phase]) {
         this.phase++;
         this.phaseTime = 0;
      }

      // Level 0 ends at phase 4 and other levels at 2, the row counts of ranges; returning here
      // keeps that missing row from being read.
      if (this.level == 0) {
         if (this.phase == 4) {
            this.finished = true;
            return;
         }
      } else if (this.phase == 2) {
         this.finished = true;
         return;
      }

      int spriteIndex = this.ranges[this.phase][0];

      for (int offsetIndex = this.offsetStarts[this.phase]; spriteIndex <= this.ranges[this.phase][1]; offsetIndex += 2) {
         this.engine.stepAnimation(spriteIndex, elapsed);
         // deltaX and deltaY are read right after stepping this slot, so the step must come first.
         this.offsets[offsetIndex] += this.engine.deltaX;
         this.offsets[offsetIndex + 1] += this.engine.deltaY;
         spriteIndex++;
      }

      this.phaseTime += elapsed;
      // Fire ends the sequence early and leaves phase as it is.
      if (this.engine.isFirePressed()) {
         this.finished = true;
      }
   }

   public final boolean isFinished() {
      return this.finished;
   }
}
