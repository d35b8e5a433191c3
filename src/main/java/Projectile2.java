/*
 * Flying shots: static helpers fire fans of them from the shared pool, and each shot then moves,
 * grows and reacts to what it touches. Each spawn helper calls create(), then sets position,
 * velocity and per-pattern fields, and adds the sprite to the game. The state3 field decides what
 * happens when the shot hits a shape or overlaps another sprite: explode, split into a ring,
 * bounce, or attach a Carrier. update() does three things: it moves the trail of kinds 2 and 3,
 * parks or restores stateMask near a set origin, and grows the discs. All instances share the
 * static flags paused and filtering and the live counter. release() returns the instance to the
 * pool.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile2 extends Sprite {
   /**
    * Shared pool built around a prototype instance; create() takes instances from it and release()
    * puts them back.
    */
   private static ObjectPool pool = new ObjectPool(new Projectile2(), 15, 15);
   /**
    * Full diameters read from Game.sizeTable in create(): baseSize is the outer disc, outerSize
    * the middle disc and innerSize the inner disc.
    */
   private short baseSize = 14;
   /**
    * size, midSize and currentInner are the diameters actually drawn; they grow toward the full
    * values while growing, and kind 2 shrinks them by one on each trail step.
    */
   private short size;
   private short outerSize = 10;
   private short midSize;
   private short innerSize;
   private short currentInner;
   /**
    * Grow time in the same units as delta; zero makes create() start the shot at full size in
    * state 1.
    */
   private short duration = 1000;
   /**
    * One timer with two uses: growth progress in the first state, and the accumulator for 45-unit
    * trail steps for kinds 2 and 3 afterwards.
    */
   private short elapsed2;
   /**
    * The three colours come from Game.configValues, Game.entryOffsets and Game.paletteC at the
    * same colorIndex, but only for disc shots.
    */
   private int midColor = 16777215;
   private int baseColor = 16777215;
   private int tipColor = 16777215;
   /**
    * Must be non-null: onDraw() calls onChildAdded on it each time, and the end of growth calls
    * onChildReady.
    */
   private GameObject listener;
   /**
    * Draw style in paint(): 0 gives centred discs, 1 gives discs hanging above the position, 2
    * gives a trail that shrinks away, and 3 gives a steady trail.
    */
   protected byte kind2 = 0;
   /**
    * In state 1 this is the number of shots in the split ring; in state 2 it is the number of
    * bounces left.
    */
   protected byte hits = 0;
   /**
    * angle, speed, frames and damage are reused per state3. State 1 uses them as ring start angle,
    * ring speed, layer and angle step. State 2 uses them as bounce direction, bounce speed and the
    * scale loss per bounce. State 3 passes speed to the Carrier.
    */
   private short angle;
   private short speed;
   private byte frames;
   private short damage;
   /**
    * Three earlier positions stored as x,y pairs, newest first; create() allocates it only for
    * kinds 2 and 3.
    */
   protected short[] trail;
   /**
    * Passed to Sprite.queueHit and written into a Loader's damage field on overlap.
    */
   protected byte team = 1;
   /**
    * Set on the first knockback of a layer-1 target and left set until resume(); while it is set,
    * later layer-1 hits give no knockback.
    */
   private static boolean paused = false;
   /**
    * Holds the stateMask value that the origin filter takes out of stateMask while the shot is
    * near the origin.
    */
   private int savedDelay = 0;
   /**
    * Centre and half-width of the square area tested in update() while filtering is on.
    */
   private static short originX2 = 0;
   private static short originY2 = 0;
   private static short radiusLimit = 0;
   private static boolean filtering = false;
   /**
    * Reaction selector: 0 explodes on a shape, 1 splits into a ring, 2 bounces, and 3 explodes on
    * shapes and attaches a Carrier to layer 1 or 16 targets.
    */
   private byte state3;
   private static long[] frameTimes = new long[]{1L, 0L};
   /**
    * create() resets it to 0, and onOverlapBegin ignores layer-128 targets while it stays 0.
    */
   protected byte phase;
   /**
    * -1 means the shot is drawn as discs; any other value selects an animated image, drawn with
    * frame2 and the elapsedTime clock.
    */
   private byte imageId;
   public byte frame2;
   private int elapsedTime;
   /**
    * Goes up in create() and down in onRemove().
    */
   private static int liveCount = 0;

   /**
    * Turns on filtering around (x, y) with a fixed half-width of 48 per axis, so the area is a
    * square 96 wide.
    */
   public static void setOrigin(int x, int y, int radius) {
      filtering = true;
      originX2 = (short)x;
      originY2 = (short)y;
      radiusLimit = 48;
   }

   /**
    * After this, update() neither parks nor restores stateMask; a value still held in savedDelay
    * stays there.
    */
   public static void disableFilter() {
      filtering = false;
   }

   public static void pause() {
      paused = true;
   }

   /**
    * Lets the next layer-1 hit give knockback again.
    */
   public static void resume() {
      paused = false;
   }

   /**
    * velX goes into velocity and velY into energy. Flag 128, which create() set, is kept only when
    * keepFlag is true. setMask replaces the mask before addMask adds 128, so the call order
    * matters.
    */
   public final void init(short velX, short velY, boolean keepFlag) {
      super.velocity = velX;
      super.energy = velY;
      if (!keepFlag) {
         this.clearFlag(128);
      }

      super.setMask(11);
      this.addMask(128);
   }

   /**
    * Moves the image animation clock forward and wraps it once, e.g. length 100, clock 90, delta
    * 30 gives 120 and then 20. A delta longer than two frame lengths leaves the clock above the
    * length. frame2 is not advanced here.
    */
   public final void updateChildren(long delta) {
      if (this.imageId != -1) {
         this.elapsedTime = (int)((long)this.elapsedTime + delta);
         long frameLength = Game.getAnimationDuration(this.imageId, this.frame2);
         if ((long)this.elapsedTime > frameLength) {
            this.elapsedTime = (int)((long)this.elapsedTime - frameLength);
         }
      }

   }

   /**
    * Fires count full-size shots from (x, y). Shot i points at startAngle plus i times angleStep.
    * The angle is converted to fixed-point once and the step is added each pass. vy uses minus
    * sine, so angles turn the same way as on a y-up plane.
    */
   public static void spawnRing(short x, short y, short count, short speed, short startAngle, short angleStep, short sizeIndex, short extra, GameObject listener, byte kind, int colorIndex, boolean keepFlag, byte layer) {
      short direction = (short)Game.toFixedAngle(startAngle);
      short step = (short)Game.toFixedAngle(angleStep);

      // A count of zero or less fires nothing.
      for(int index = 0; index < count; ++index) {
         short vx = (short)Game.fromFixed(speed * Game.cosOf(direction));
         short vy = (short)Game.fromFixed(-speed * Game.sinOf(direction));
         Projectile2 projectile = create(sizeIndex, (short)0, listener, kind, colorIndex);
         projectile.setPosition(x, y);
         projectile.init(vx, vy, keepFlag);
         projectile.addFlag(8192);
         Game.addSprite(projectile, layer);
         direction += step;
      }

   }

   /**
    * Same fan as spawnRing, but every shot is kind 0, colour 1, on layer 2, and init always gets
    * true. setSpeed then puts the shot in state 3, so its targets get a Carrier with carrySpeed.
    */
   public static void spawnSpread(short x, short y, short count, short speed, short startAngle, short angleStep, short sizeIndex, GameObject listener, boolean keepFlag, byte kind, int carrySpeed) {
      short direction = (short)Game.toFixedAngle(startAngle);
      short step = (short)Game.toFixedAngle(angleStep);

      for(int index = 0; index < count; ++index) {
         short vx = (short)Game.fromFixed(speed * Game.cosOf(direction));
         short vy = (short)Game.fromFixed(-speed * Game.sinOf(direction));
         Projectile2 projectile;
         (projectile = create(sizeIndex, (short)0, listener, (byte)0, 1)).setPosition(x, y);
         projectile.init(vx, vy, true);
         projectile.setSpeed(carrySpeed);
         projectile.addFlag(8192);
         Game.addSprite(projectile, 2);
         direction += step;
      }

   }

   /**
    * Fires bouncing shots in state 2 on layer 2, with colour 0.
    */
   public static void spawnBurst(short x, short y, short count, short speed, short startAngle, short angleStep, short sizeIndex, GameObject listener, boolean keepFlag, byte kind, int angle, int hits, int bounceSpeed, int ticks, int damage) {
      // Size indices below 3 become -1, so create() gives these shots the image chosen for colour
      // 0 instead of discs.
      if (sizeIndex < 3) {
         sizeIndex = -1;
      }

      short direction = (short)Game.toFixedAngle(startAngle);
      short step = (short)Game.toFixedAngle(angleStep);

      for(int index = 0; index < count; ++index) {
         short vx = (short)Game.fromFixed(speed * Game.cosOf(direction));
         short vy = (short)Game.fromFixed(-speed * Game.sinOf(direction));
         Projectile2 projectile;
         (projectile = create(sizeIndex, (short)0, listener, (byte)0, 0)).setPosition(x, y);
         projectile.init(vx, vy, true);
         projectile.hits = (byte)hits;
         projectile.state3 = 2;
         projectile.angle = (short)angle;
         projectile.speed = (short)bounceSpeed;
         projectile.ticks = (short)ticks;
         // scale starts at 1000 and drops by damage on each bounce, clamped at 0; e.g. damage 250
         // reaches 0 after four bounces.
         projectile.scale = 1000;
         projectile.damage = (short)damage;
         projectile.addFlag(8192);
         Game.addSprite(projectile, 2);
         direction += step;
      }

   }

   /**
    * Fires kind 3 trail shots in colour 2 that split on their first shape hit. hits becomes the
    * ring size, angle its start, damage its step, splitSpeed its speed, and frames the layer (2)
    * for the ring.
    */
   public static void spawnSparks(short x, short y, short count, short speed, short startAngle, short angleStep, short sizeIndex, GameObject listener, boolean keepFlag, byte kind, int hits, int splitSpeed, int angle, int damage, int ticks) {
      short direction = (short)Game.toFixedAngle(startAngle);
      short step = (short)Game.toFixedAngle(angleStep);

      for(int index = 0; index < count; ++index) {
         short vx = (short)Game.fromFixed(speed * Game.cosOf(direction));
         short vy = (short)Game.fromFixed(-speed * Game.sinOf(direction));
         Projectile2 projectile;
         (projectile = create(sizeIndex, (short)0, listener, (byte)3, 2)).setPosition(x, y);
         projectile.init(vx, vy, true);
         projectile.state3 = 1;
         projectile.hits = (byte)hits;
         projectile.angle = (short)angle;
         projectile.damage = (short)damage;
         projectile.ticks = (short)ticks;
         projectile.speed = (short)splitSpeed;
         projectile.frames = (byte)2;
         projectile.addFlag(8192);
         Game.addSprite(projectile, 2);
         direction += step;
      }

   }

   /**
    * Puts the shot in state 3, where overlaps with layer 1 or 16 attach a Carrier that is given
    * this speed.
    */
   public final void setSpeed(int speed) {
      this.speed = (short)speed;
      this.state3 = 3;
   }

   public final void resetTrail() {
      // The caller has put every trail point on the start; the 45 ms step timer starts over.
      this.elapsed2 = 0;
   }

   /**
    * Takes a pooled instance and resets its look, sizes, collision boxes, flags and state. hits,
    * angle, speed, damage and frames are not reset here, so callers that rely on them must set
    * them again.
    */
   public static Projectile2 create(short sizeIndex, short growTime, GameObject listener, byte kind, int colorIndex) {
      Projectile2 projectile = (Projectile2)pool.obtain();
      // Image mode: colour 0, 1 and 2 pick images 7, 8 and 6, and any other colour keeps 5. Only
      // baseSize is set, for the boxes; the disc sizes and colours keep earlier values.
      if (sizeIndex == -1) {
         projectile.imageId = 5;
         switch(colorIndex) {
         case 0:
            projectile.imageId = 7;
            break;
         case 1:
            projectile.imageId = 8;
            break;
         case 2:
            projectile.imageId = 6;
         }

         projectile.frame2 = 0;
         projectile.elapsedTime = 0;
         projectile.baseSize = Game.sizeTable[0];
      } else {
         projectile.imageId = -1;
         // sizeTable holds three diameters per size index, so index 2 reads entries 6, 7 and 8.
         sizeIndex *= 3;
         projectile.baseSize = Game.sizeTable[sizeIndex];
         projectile.outerSize = Game.sizeTable[sizeIndex + 1];
         projectile.innerSize = Game.sizeTable[sizeIndex + 2];
         projectile.midColor = Game.configValues[colorIndex];
         projectile.baseColor = Game.entryOffsets[colorIndex];
         projectile.tipColor = Game.paletteC[colorIndex];
      }

      projectile.listener = listener;
      projectile.kind2 = kind;
      // With a grow time the projectile starts at zero size and grows in update()
      if (growTime != 0) {
         projectile.currentInner = 0;
         projectile.size = 0;
         projectile.midSize = 0;
      } else {
         projectile.size = projectile.baseSize;
         projectile.midSize = projectile.outerSize;
         projectile.currentInner = projectile.innerSize;
      }

      projectile.duration = growTime;
      projectile.elapsed2 = 0;
      projectile.state3 = 0;
      projectile.phase = 0;
      projectile.resetMask();
      projectile.setFlags(2237189);
      projectile.setMode((byte)2);
      projectile.addFlag(128);
      // The hit box starts a quarter of baseSize up and left and is half of baseSize wide and
      // high; baseSize 14 gives -3, -3, 7, 7. renderBounds copies the first four values.
      projectile.bounds = new short[5];
      projectile.bounds[0] = (short)-(projectile.baseSize >> 2);
      projectile.bounds[1] = (short)-(projectile.baseSize >> 2);
      projectile.bounds[2] = (short)(projectile.baseSize >> 1);
      projectile.bounds[3] = (short)(projectile.baseSize >> 1);
      projectile.bounds[4] = -1;
      projectile.renderBounds = new short[4];
      projectile.renderBounds[0] = projectile.bounds[0];
      projectile.renderBounds[1] = projectile.bounds[1];
      projectile.renderBounds[2] = projectile.bounds[2];
      projectile.renderBounds[3] = projectile.bounds[3];
      if (projectile.kind2 == 2 || projectile.kind2 == 3) {
         // Allocated new each time, so trail points start at zero.
         projectile.trail = new short[6];
      }

      projectile.setKind((byte)0);
      projectile.setLayer(32);
      projectile.setFrames(frameTimes);
      // State 0 is the growing phase that update() runs; state 1 is full size.
      if (projectile.duration != 0) {
         projectile.setState((byte)0);
      } else {
         projectile.setState((byte)1);
      }

      ++liveCount;
      return projectile;
   }

   /**
    * Factory the pool uses to make new instances.
    */
   public final Link newInstance() {
      return new Projectile2();
   }

   /**
    * Reports no tile for any query.
    */
   public final int queryTile(int x, int y, int width, int height, short[] tiles) {
      return -1;
   }

   /**
    * Acts only on targets that pass Sprite.isVisibleType; otherwise the shot keeps flying.
    */
   private void explodeOn(Sprite target) {
      if (Sprite.isVisibleType(target)) {
         Carrier carrier;
         (carrier = new Carrier()).attach(target, this.speed);
         Game.addSprite(carrier, 5);
         this.clearAllFlags();
      }

   }

   public final void onOverlapBegin(Sprite other, int offsetX, int offsetY) {
      // Reaction depends on the other sprite's layer; other layers are ignored.
      switch(other.getLayer()) {
      case 1:
         if (this.state3 == 3) {
            this.explodeOn(other);
            return;
         }

         // Layer-1 targets without state 29 let the shot pass untouched.
         if (!other.hasState((short)29)) {
            return;
         }

         // Only the first hit while not paused knocks the target back
         if (!paused) {
            Sprite.queueHit(this.team, (short)29, this);
            paused = true;
            Game.postDelayed((short)122, 800L);
            // Push is 50 for a target in state 10, which also fires the touch events, 0 for states
            // 25 and 33, and 30 otherwise. A target in state 15 keeps its velocity.
            int push = 0;
            if (other.getState() == 10) {
               Game.setTouchPoint(20, 20);
               Game.fireEvent((short)103);
               Game.postEvent((short)104, 200L, null);
               push = 50;
            } else if (other.getState() != 33 && other.getState() != 25) {
               push = 30;
            }

            if (other.getState() != 15) {
               // Each axis takes the sign of the shot's own velocity on that axis; e.g. velocity
               // -7, energy 0 with push 30 gives the target -30 and 0.
               other.velocity = (short)(super.velocity == 0 ? 0 : (super.velocity > 0 ? push : -push));
               other.energy = (short)(super.energy == 0 ? 0 : (super.energy > 0 ? push : -push));
               other.elapsed = 0;
               other.lastTick = 0;
            }
         }

         // Every state-29 target explodes the shot and removes it, whether or not knockback was
         // given.
         Game.spawnEffect(Game.explosionImage, 100, super.posX, super.posY);
         this.clearAllFlags();
         break;
      case 8:
         // Lets the other sprite handle the overlap with zero offsets before the shot explodes.
         other.onOverlapBegin(this, 0, 0);
         Game.spawnEffect(Game.explosionImage, 100, super.posX, super.posY);
         this.clearAllFlags();
         break;
      case 16:
         if (this.state3 == 3) {
            this.explodeOn(other);
            return;
         }

         ((Loader)other).damage = this.team;
         Game.sendEvent((short)504, other);
         other.velocity = (short)(super.velocity == 0 ? 0 : (super.velocity > 0 ? 30 : -30));
         other.energy = (short)(super.energy == 0 ? 0 : (super.energy > 0 ? 30 : -30));
         other.elapsed = 0;
         other.lastTick = 0;
         other.clearFlag(1024);
         Game.spawnEffect(Game.explosionImage, 100, super.posX, super.posY);
         // A shot that is GameScreen.currentShot while the player is in state 31 or 38 is handed
         // back through releaseHeld and is not removed here.
         if (GameScreen.currentShot == this && (Game.getPlayer().getState() == 31 || Game.getPlayer().getState() == 38)) {
            Game.getPlayer().releaseHeld();
            return;
         }

         this.clearAllFlags();
         break;
      case 128:
         if (this.phase != 0) {
            Bonus bonus;
            // A Bonus in state 3 gets event 1201; the shot is removed by any Bonus not in state 5.
            if ((bonus = (Bonus)other).state == 3) {
               Game.postEvent((short)1201, 0L, other);
            }

            if (bonus.state != 5) {
               this.clearAllFlags();
            }
         }
         break;
      default:
      }

   }

   public final void onHitShape(short[] tiles, int offsetX, int offsetY, int normalX, int normalY) {
      switch(this.state3) {
      case 0:
         Game.spawnEffect(Game.explosionImage, 100, super.posX, super.posY);
         this.clearAllFlags();
         return;
      case 1:
         // The ring starts where the shot is, with size index 0, kind 3, colour 2 and keepFlag
         // false, so its shots are in state 0 and explode on their next shape hit.
         spawnRing(super.posX, super.posY, (short)this.hits, this.speed, this.angle, this.damage, (short)0, (short)0, this.listener, (byte)3, 2, false, this.frames);
         // A hit pushed straight up with normalY -1000 leaves an IconRow splash that event 2001
         // handles after 6000. Its width rounds the box width down to even, e.g. 7 gives 6.
         if (offsetX == 0 && offsetY < 0 && normalY == -1000) {
            IconRow splash;
            Game.addSprite(splash = new IconRow(this.getCenterX(), this.getBottom() - 10 + offsetY, (this.getBoundsWidth() >> 1) << 1, 1000), Game.isSecondaryMode() ? 6 : 0);
            Game.postEvent((short)2001, 6000L, splash);
         } else {
            Game.spawnEffect(Game.explosionImage, 100, super.posX, super.posY);
         }

         this.clearAllFlags();
         return;
      case 2:
         // Only the first bounce, while flag 128 is still set, swaps 128 for 2048 and changes
         // direction; later bounces only call moveBy with the normal.
         if (this.hasFlag(128)) {
            this.addFlag(2048);
            this.clearFlag(128);
            if (this.angle != 0) {
               // Bounce off in the fixed direction
               int cos = Game.cosOf(Game.toFixedAngle(this.angle));
               int sin = -Game.sinOf(Game.toFixedAngle(this.angle));
               // Moves out of the shape without a normal before the velocity is replaced by the
               // fixed direction.
               Game.moveBy(this, offsetX, offsetY, 0, 0);
               super.velocity = (short)Game.fromFixed(this.speed * cos);
               super.energy = (short)Game.fromFixed(this.speed * sin);
            } else {
               // Keep the direction but scale the velocity to the bounce speed
               int length;
               // Rescales each axis by speed over length, e.g. velocity (6, 8), length 10, speed 5
               // gives (3, -4). A zero length skips the rescale, so there is no division by zero.
               if ((length = (int)Game.scaleValue(super.velocity * super.velocity + super.energy * super.energy)) != 0) {
                  super.velocity = (short)(super.velocity * this.speed / length);
                  super.energy = (short)(-super.energy * this.speed / length);
               }

               Game.moveBy(this, offsetX, offsetY, normalX, normalY);
            }
         } else {
            Game.moveBy(this, offsetX, offsetY, normalX, normalY);
         }

         super.scale -= this.damage;
         if (super.scale < 0) {
            super.scale = 0;
         }

         // When the count reaches zero the shot goes to state 0 and explodes on its next shape
         // hit.
         if (--this.hits == 0) {
            this.state3 = 0;
         }
         break;
      case 3:
         Game.spawnEffect(Game.explosionImage, 100, super.posX, super.posY);
         this.clearAllFlags();
         return;
      default:
      }

   }

   public final void update(long delta) {
      // Trail steps run only after growth, in state 1.
      if ((this.kind2 == 2 || this.kind2 == 3) && super.animation == 1) {
         this.elapsed2 = (short)(int)(this.elapsed2 + delta);
         if (this.elapsed2 >= 45) {
            // Whole steps are removed but the trail shifts only once, e.g. a timer of 100 becomes
            // 10 after a single shift.
            while(this.elapsed2 >= 45) {
               this.elapsed2 = (short)(this.elapsed2 - 45);
            }

            // Shift the trail positions back by one step
            this.trail[4] = this.trail[2];
            this.trail[2] = this.trail[0];
            this.trail[0] = super.posX;
            this.trail[5] = this.trail[3];
            this.trail[3] = this.trail[1];
            this.trail[1] = super.posY;
            // Kind 2 loses one unit of each diameter per step; with innerSize 9 it is removed
            // after six steps.
            if (this.kind2 == 2) {
               --this.size;
               --this.midSize;
               --this.currentInner;
            }
         }
      }

      // Outside the origin radius the delay is parked, inside it is restored
      if (filtering) {
         // Checks each axis separately, so the area is a square, not a circle.
         boolean inRange = Game.abs(super.posX - originX2) < radiusLimit && Game.abs(super.posY - originY2) < radiusLimit;
         // Near the origin a nonzero stateMask moves into savedDelay and becomes 0; once the shot
         // leaves, the saved value comes back.
         if (super.stateMask != 0 && inRange) {
            this.savedDelay = super.stateMask;
            super.stateMask = 0;
         } else if (super.stateMask == 0 && !inRange) {
            super.stateMask = this.savedDelay;
            this.savedDelay = 0;
         }
      }

      // Runs after the trail and filter work and before growth, which reads the state bits this
      // call may change.
      super.update(delta);
      if (this.hasStateBit(1L)) {
         this.elapsed2 = (short)(int)(this.elapsed2 + delta);
         // Size grows linearly with elapsed time over duration, e.g. baseSize 14, duration 1000,
         // elapsed 500 gives size 7. This runs only in animation 0, whose state bits (frameTimes)
         // hold 1; create() chooses animation 0 only when the grow time is nonzero, so the divisor
         // is not zero.
         this.size = (short)(this.baseSize * this.elapsed2 / this.duration);
         this.currentInner = (short)(this.innerSize * this.elapsed2 / this.duration);
         this.midSize = (short)(this.outerSize * this.elapsed2 / this.duration);
         if (this.size > this.baseSize) {
            this.size = this.baseSize;
         }

         if (this.midSize > this.outerSize) {
            this.midSize = this.outerSize;
         }

         if (this.currentInner > this.innerSize) {
            this.currentInner = this.innerSize;
         }

         // When all three sizes reach full, the listener is told, the state becomes 1, and the
         // timer is cleared so trail steps start from zero.
         if (this.baseSize == this.size && this.outerSize == this.midSize && this.innerSize == this.currentInner) {
            this.listener.onChildReady(this);
            this.setState((byte)1);
            this.elapsed2 = 0;
         }
      }

      // Kind 2 is removed once its inner disc is 3 or less; paintTrail stops drawing at the same
      // size.
      if (this.kind2 == 2 && this.currentInner <= 3) {
         this.clearAllFlags();
      }

   }

   /**
    * Tells the listener about each draw, after the base draw.
    */
   public final void onDraw() {
      super.onDraw();
      this.listener.onChildAdded(this);
   }

   public final void paint(Graphics g) {
      // Screen position is camera plus offset plus world position.
      int screenX = Game.cameraX + Game.offsetX2 + super.posX;
      int screenY = Game.cameraY + Game.offsetY + super.posY;
      // Kinds 2 and 3 always draw the trail, even when an image is set.
      if (this.kind2 == 2) {
         this.paintTrail(g, Game.cameraX + Game.offsetX2, Game.cameraY + Game.offsetY);
      } else if (this.kind2 == 3) {
         this.paintTrail(g, Game.cameraX + Game.offsetX2, Game.cameraY + Game.offsetY);
      } else if (this.imageId == -1) {
         g.setColor(this.baseColor);
         if (this.kind2 == 1) {
            // Kind 1 puts the outer disc's bottom edge at the position; the smaller discs are
            // centred inside it, e.g. size 14 and midSize 10 put the middle disc's top at screenY
            // minus 12.
            g.fillArc(screenX - (this.size >> 1), screenY - this.size, this.size, this.size, 0, 360);
         } else if (this.kind2 == 0) {
            g.fillArc(screenX - (this.size >> 1), screenY - (this.size >> 1), this.size, this.size, 0, 360);
         }

         g.setColor(this.midColor);
         if (this.kind2 == 1) {
            g.fillArc(screenX - (this.midSize >> 1), screenY - this.size + (this.size - this.midSize >> 1), this.midSize, this.midSize, 0, 360);
         } else if (this.kind2 == 0) {
            g.fillArc(screenX - (this.midSize >> 1), screenY - (this.midSize >> 1), this.midSize, this.midSize, 0, 360);
         }

         g.setColor(this.tipColor);
         if (this.kind2 == 1) {
            g.fillArc(screenX - (this.currentInner >> 1), screenY - this.size + (this.size - this.currentInner >> 1), this.currentInner, this.currentInner, 0, 360);
         } else if (this.kind2 == 0) {
            g.fillArc(screenX - (this.currentInner >> 1), screenY - (this.currentInner >> 1), this.currentInner, this.currentInner, 0, 360);
         }
      } else {
         // Image shots use the clock that updateChildren advances.
         Game.paintSpriteAt(this.imageId, g, screenX, screenY, this.elapsedTime, this.frame2);
      }

   }

   /**
    * Each colour is drawn at the head and at three trail points, each point 4 smaller than the one
    * before unless already 4 or less, e.g. 14, 10, 6, 2 or 5, 1, 1, 1.
    */
   private void paintTrail(Graphics g, int scrollX, int scrollY) {
      if (this.currentInner > 3) {
         g.setColor(this.baseColor);
         g.fillArc(scrollX + super.posX - (this.size >> 1), super.posY + scrollY - (this.size >> 1), this.size, this.size, 0, 360);
         short size1 = this.size > 4 ? (short)(this.size - 4) : this.size;
         g.fillArc(scrollX + this.trail[0] - (size1 >> 1), this.trail[1] + scrollY - (size1 >> 1), size1, size1, 0, 360);
         short size2 = size1 > 4 ? (short)(size1 - 4) : size1;
         g.fillArc(scrollX + this.trail[2] - (size2 >> 1), this.trail[3] + scrollY - (size2 >> 1), size2, size2, 0, 360);
         short size3 = size2 > 4 ? (short)(size2 - 4) : size2;
         g.fillArc(scrollX + this.trail[4] - (size3 >> 1), this.trail[5] + scrollY - (size3 >> 1), size3, size3, 0, 360);
         g.setColor(this.midColor);
         g.fillArc(scrollX + super.posX - (this.midSize >> 1), super.posY + scrollY - (this.midSize >> 1), this.midSize, this.midSize, 0, 360);
         // Reuses the size locals from the outer colour; each colour starts again from its own
         // head diameter.
         size3 = this.midSize > 4 ? (short)(this.midSize - 4) : this.midSize;
         g.fillArc(scrollX + this.trail[0] - (size3 >> 1), this.trail[1] + scrollY - (size3 >> 1), size3, size3, 0, 360);
         size2 = size3 > 4 ? (short)(size3 - 4) : size3;
         g.fillArc(scrollX + this.trail[2] - (size2 >> 1), this.trail[3] + scrollY - (size2 >> 1), size2, size2, 0, 360);
         size1 = size2 > 4 ? (short)(size2 - 4) : size2;
         g.fillArc(scrollX + this.trail[4] - (size1 >> 1), this.trail[5] + scrollY - (size1 >> 1), size1, size1, 0, 360);
         g.setColor(this.tipColor);
         g.fillArc(scrollX + super.posX - (this.currentInner >> 1), super.posY + scrollY - (this.currentInner >> 1), this.currentInner, this.currentInner, 0, 360);
         size1 = this.currentInner > 4 ? (short)(this.currentInner - 4) : this.currentInner;
         g.fillArc(scrollX + this.trail[0] - (size1 >> 1), this.trail[1] + scrollY - (size1 >> 1), size1, size1, 0, 360);
         size2 = size1 > 4 ? (short)(size1 - 4) : size1;
         g.fillArc(scrollX + this.trail[2] - (size2 >> 1), this.trail[3] + scrollY - (size2 >> 1), size2, size2, 0, 360);
         size1 = size2 > 4 ? (short)(size2 - 4) : size2;
         g.fillArc(scrollX + this.trail[4] - (size1 >> 1), this.trail[5] + scrollY - (size1 >> 1), size1, size1, 0, 360);
      }

   }

   /**
    * Only in secondary mode, and only while the player is not in state 1, does a collision remove
    * the shot.
    */
   public final void onCollide() {
      if (Game.isSecondaryMode()) {
         if (Game.getPlayer().getState() != 1) {
            this.clearAllFlags();
         }
      }

   }

   public final void onRemove() {
      super.onRemove();
      // Matches the count increase in create().
      --liveCount;
   }

   /**
    * Clears the sprite reference before the base release, then puts the instance back in the pool;
    * the caller must not use it after this.
    */
   public final void release() {
      this.sprite = null;
      super.release();
      pool.recycle(this);
   }
}
