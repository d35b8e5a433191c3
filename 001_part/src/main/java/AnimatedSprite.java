/*
 * Runs a map sprite's frame: gravity, timed movement, chasing a target or patrol point, tile and
 * neighbour contacts, and checks of extra hit boxes against the hero. Each sprite keeps flag
 * words, a state mask and three boxes (hit, draw, collision); their edges feed the rest of the
 * code. Sprites sit on two sorted doubly linked lists, whose heads are static. The lists are
 * re-sorted whenever a sprite's X or Y changes, depending on the static mode. stepAll walks a list
 * through nextSprite, updates sprites that overlap a rectangle, and chains the visible ones behind
 * the player through nextActive. Frame images are loaded once per slot and freed when their last
 * user lets go.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses override the empty hooks (onFlag, onFocus, onOutOfView, onEnter, getStateBit and so
 * on) to react to what update and the contact code find.
 */
public abstract class AnimatedSprite extends MapSprite {
   /**
    * Forward link of the list selected by axis true; headSpriteX is that list's head.
    */
   private AnimatedSprite nextSprite;
   /**
    * Back link of the axis-true list, pointing at the element that links forward to this one.
    */
   private AnimatedSprite nextSpriteAlt;
   /**
    * Forward link of the list selected by axis false, whose head is headSpriteY.
    */
   private AnimatedSprite prevSprite;
   /**
    * Back link of the axis-false list.
    */
   private AnimatedSprite prevSpriteAlt;
   /**
    * Links of a separate plain list kept by linkAfter and unlink, unrelated to the sorted lists.
    */
   public AnimatedSprite previous;
   public AnimatedSprite next;
   public short prevX;
   public short prevY;
   /**
    * -1 until set; reset puts it back to -1.
    */
   protected short frameIndex = -1;
   protected short walkSpeed = 30;
   protected short jumpSpeed = 30;
   protected short targetX;
   protected short targetY;

   /**
    * Effect fired by patrolStep when a target is reached and no patrol points exist; -1 means
    * none.
    */
   private short queuedEffect = -1;

   protected short slopeFactor;
   protected byte stateIndex = -1;


   /**
    * Per-state masks; setStateIndex copies entry stateIndex into stateMask, so it must have an
    * entry for every index used.
    */
   private long[] stateFlags;

   protected byte facing = 0;
   protected short[] patrolPoints;
   private byte patrolPhase;
   /**
    * 0 makes the sprite a point (flag 512 off); 1 and 2 use the hit box; 3 also uses collisionBox
    * and flag 16384.
    */
   private byte moveMode;
   /**
    * Bounds read from the animation in moveMode 3; isInView uses it for that mode.
    */
   protected short[] collisionBox;
   /**
    * Groups of five shorts: x offset, y offset, width, height, tag. The first group is the main
    * box and extendHitBox appends more.
    */
   public short[] hitBox;

   /**
    * Copy of the first four hitBox values, refreshed at the end of update, so it keeps last
    * frame's box for the getPrev and isXAt checks.
    */
   protected short[] drawBox;
   /**
    * 0 tests the hit box in stepAll, 1 tests pointList, and any other value tests only the
    * position point.
    */
   private byte anchorType = -1;
   private short[] pointList;
   /**
    * Used as a bit mask: sharesLayer tests it against another sprite's extraFlags. Layer 1 sprites
    * are skipped by stepAll and do neighbour contacts in update. 262144 keeps a sprite out of
    * re-sorting.
    */
   private int layer = 4;
   /**
    * Milliseconds not yet turned into vertical speed; the gravity step keeps the remainder here.
    */
   private int accumulatedTime;
   protected short baseSpeed = 30;
   protected boolean enabled = true;
   /**
    * Set by a bounce in applyVelocity so the next update adds no gravity.
    */
   private boolean skipNextUpdate = false;
   /**
    * View rectangle in world pixels, read by isInView; set outside this class.
    */
   public static short clipMinX;
   public static short clipMaxX;
   public static short clipMinY;
   public static short clipMaxY;
   /**
    * Pixel origin of a cell, set by setCellOrigin at 16 pixels per cell.
    */
   public static short cellOriginX;
   public static short cellOriginY;
   /**
    * Next sprite in this frame's chain of updated, visible sprites, which starts at the player.
    */
   private AnimatedSprite nextActive;
   /**
    * Tail of that chain while stepAll builds it.
    */
   private static AnimatedSprite lastActive;
   protected byte frameSet = -1;
   private static short[] frameIds = {31233, 31232, 31232, 31232, 30976};
   static final int[] frameLayers = {EventManager.imageLayers[0], EventManager.imageLayers[0], EventManager.imageLayers[1], EventManager.imageLayers[0], EventManager.imageLayers[0]};
   // frame images are shared; the counts track how many sprites use each one
   protected static Image[] frameImages = new Image[5];
   private static short[] frameRefCounts = new short[5];
   /**
    * Cell scratch shared by the static tile tests, so those tests must not be nested or run at the
    * same time.
    */
   private static int cellMinX;
   private static int cellMaxX;
   private static int cellMinY;
   private static int cellMaxY;
   private static int cellType;
   private static int cellCursorX;
   private static int cellCursorY;
   /**
    * Behaviour bits. Seen here: 1 may update, 4 paint, 8/16/32/64 block moves, 128 no gravity and
    * free vertical steering, 256 moves by velocity, 512 uses hit box, 1024 target set. Higher bits
    * cover view checks, extra boxes and release.
    */
   private int flags = 0;
   /**
    * Bits tested by hasStateBit; setStateIndex replaces them, setStateBits adds to them.
    */
   private long stateMask = 0L;
   protected int extraFlags;
   /**
    * Bits for the frame: 1 updated this frame, 128 removed, 1024 remove on next updateCollision,
    * 2048 tile visit in progress, 256 processed by resolveOverlaps. Bits 4, 8, 16 and 32 block the
    * velocity signs.
    */
   private short collisionFlags;
   /**
    * Holds the sprites merged by one resolveOverlaps pass; more than 50 would overrun it.
    */
   private static AnimatedSprite[] scratchList = new AnimatedSprite[50];
   /**
    * Animation request stored by setPendingIndex or setPendingFrame and carried out by
    * applyPending.
    */
   protected static int pendingIndex = -1;
   protected static boolean pendingFlagA = true;
   protected static boolean pendingFlagB = false;
   protected static boolean pendingFlagC = true;
   protected static boolean pendingFlagD = false;

   /**
    * 0 makes moveX re-sort the lists by left and right edges; 1 makes moveY re-sort by top and
    * bottom.
    */
   private static byte mode = 0;
   /**
    * Heads of the two sorted lists; getHead(true) gives headSpriteX.
    */
   private static AnimatedSprite headSpriteX;
   private static AnimatedSprite headSpriteY;

   /**
    * Binds the sprite to shared image slot frame, loading it on first use. A hit box the size of
    * the image is then centred on the position. Example: a 24x32 image gives box (-12, -16, 24,
    * 32) with tag -1.
    */
   protected final void loadFrame(byte frame, boolean ignored) {
      this.frameSet = frame;
      short[] counts;
      byte index;
      short count;
      if(frameImages[frame] == null) {
         // Settings 1 and 2 pick the palette row; some ids below load with palette -1 instead.
         byte option = (byte)EventManager.getSetting(1);
         byte variant = (byte)EventManager.getSetting(2);
         byte palette = EventManager.paletteTable[variant + option * 2];
         if(frameIds[frame] == 31233) {
            palette = -1;
         }

         if(frameIds[frame] == 31232 && option == 2) {
            palette = -1;
         }

         frameImages[frame] = EventManager.loadImage(frameIds[frame], palette, (byte)frameLayers[frame]);
         counts = frameRefCounts;
         index = frame;
         count = 1;
      } else {
         counts = frameRefCounts;
         index = frame;
         count = (short)(counts[index] + 1);
      }

      // First load sets the count to 1; later users increment it, and releaseSprite undoes this.
      counts[index] = count;
      // Mode 2 turns on flag 512 so the hit box is used; updateBoxes then leaves this image-sized
      // box alone.
      this.setMode((byte)2);
      AnimatedSprite self = this;
      if(this.hitBox == null) {
         self.hitBox = new short[5];
      }

      self.hitBox[2] = (short)frameImages[self.frameSet].getWidth();
      self.hitBox[3] = (short)frameImages[self.frameSet].getHeight();
      self.hitBox[0] = (short)(-self.hitBox[2] / 2);
      self.hitBox[1] = (short)(-self.hitBox[3] / 2);
      self.hitBox[4] = -1;
      self.updateBoxes();
   }

   public final void setStateFlags(long[] flags) {
      this.stateFlags = flags;
   }

   public final void setFrameIndex(int value) {
      this.frameIndex = (short)value;
   }

   /**
    * axis true selects the list headed by headSpriteX, false the other.
    */
   private AnimatedSprite getNextOnAxis(boolean axis) {
      return axis?this.nextSprite:this.prevSprite;
   }

   private void setNextOnAxis(AnimatedSprite sprite, boolean axis) {
      if(axis) {
         this.nextSprite = sprite;
      } else {
         this.prevSprite = sprite;
      }

   }

   private void setNextAlt(AnimatedSprite sprite, boolean axis) {
      if(axis) {
         this.nextSpriteAlt = sprite;
      } else {
         this.prevSpriteAlt = sprite;
      }

   }

   private AnimatedSprite getNextAlt(boolean axis) {
      return axis?this.nextSpriteAlt:this.prevSpriteAlt;
   }

   public final AnimatedSprite getNextSprite() {
      return this.nextSprite;
   }

   public final AnimatedSprite getNextSpriteAlt() {
      return this.nextSpriteAlt;
   }

   /**
    * Type 1 is also set by setPointList; see anchorType for what each value does in stepAll.
    */
   public final void setAnchorType(byte type) {
      this.anchorType = type;
   }

   /**
    * Flag 256 makes update move the sprite by its velocity.
    */
   public void setPatrolPoints(short[] points) {
      this.patrolPoints = points;
      this.setFlags(256);
   }

   public final byte getStateIndex() {
      return this.stateIndex;
   }

   /**
    * With flag 512 off, the four edges all collapse to the position point.
    */
   public final int getLeft() {
      return this.hasFlag(512)?this.getHitLeft():this.screenX;
   }

   public final int getRight() {
      return this.hasFlag(512)?this.getHitRight():this.screenX;
   }

   public final int getTop() {
      return this.hasFlag(512)?this.getHitTop():this.screenY;
   }

   public final int getBottom() {
      return this.hasFlag(512)?this.getHitBottom():this.screenY;
   }

   /**
    * Uses drawBox, last frame's hit box, with prevX/prevY, so it needs a box already set by
    * updateBoxes or update.
    */
   public final int getPrevLeft() {
      return this.prevX + this.drawBox[0];
   }

   public final int getPrevRight() {
      return this.prevX + this.drawBox[0] + this.drawBox[2];
   }

   public final int getPrevTop() {
      return this.prevY + this.drawBox[1];
   }

   public final int getPrevBottom() {
      return this.prevY + this.drawBox[1] + this.drawBox[3];
   }

   public final int getHitLeft() {
      return this.screenX + this.hitBox[0];
   }

   /**
    * Example: hit left 90 and width 20 give centre 100; the shift halves the width.
    */
   public final int getCenterX() {
      return this.hasFlag(512)?this.getLeft() + (this.hitBox[2] >> 1):this.screenX;
   }

   public final int getCenterY() {
      return this.hasFlag(512)?this.getTop() + (this.hitBox[3] >> 1):this.screenY;
   }

   public final int getHitRight() {
      return this.screenX + this.hitBox[0] + this.hitBox[2];
   }

   public final int getHitTop() {
      return this.screenY + this.hitBox[1];
   }

   public final int getHitBottom() {
      return this.screenY + this.hitBox[1] + this.hitBox[3];
   }

   public final int getHitWidth() {
      return this.hitBox[2];
   }

   public final int getHitHeight() {
      return this.hitBox[3];
   }

   public final int getDrawLeft() {
      return this.screenX + this.collisionBox[0];
   }

   public final int getDrawTop() {
      return this.screenY + this.collisionBox[1];
   }

   public final int getDrawWidth() {
      return this.collisionBox[2];
   }

   public final int getDrawHeight() {
      return this.collisionBox[3];
   }

   /**
    * Copies only the first five values, so boxes added by extendHitBox stay; null input is
    * ignored.
    */
   public final void setHitBox(short[] box) {
      if(box != null) {
         if(this.hitBox == null) {
            this.hitBox = new short[5];
         }

         this.hitBox[0] = box[0];
         this.hitBox[1] = box[1];
         this.hitBox[2] = box[2];
         this.hitBox[3] = box[3];
         this.hitBox[4] = box[4];
      }

   }

   /**
    * The whole mask is replaced from stateFlags, so bits added by setStateBits are lost on a state
    * change. onFocus(true) runs unless flag 65536 is set.
    */
   public void setStateIndex(byte index) {
      if(index != this.stateIndex) {
         this.stateIndex = index;
         if(this.stateFlags != null) {
            long state = this.stateFlags[this.stateIndex];
            AnimatedSprite self = this;
            self.stateMask = state;
         }

         if(this.lacksFlag(65536)) {
            this.onFocus(true);
         }
      }

   }

   /**
    * Only when the tile under the hit box bottom has info[0] of 4 is the sprite shifted by
    * info[2]; otherwise nothing happens.
    */
   protected final void adjustToSlope() {
      short slope;
      short[] info;
      if((slope = EventManager.getTileAtPixel(this.screenX, this.getHitBottom())) != -1 && (info = EventManager.tileInfo[slope])[0] == 4) {
         this.screenY += info[2];
      }

   }

   /**
    * -1 and the current facing are ignored, so onFocus(false) runs only on a real turn.
    */
   public final void setFacing(byte dir) {
      if(this.facing != dir && dir != -1) {
         this.facing = dir;
         this.onFocus(false);
      }
   }

   public final void setLayer(int newLayer) {
      this.layer = newLayer;
   }

   public final int getLayer() {
      return this.layer;
   }

   /**
    * Checks only the row of cells at the top of the hit box, from left to right cell inclusive.
    * Cell types 1, 5, 8 and 9 count as solid.
    */
   public final boolean overlapsSolidTile() {
      short left = this.screenX;
      short top = this.screenY;
      short[] box = this.hitBox;
      short copyY = top;
      short copyX = left;
      cellMinX = left + box[0];
      cellMinY = copyY + box[1];
      cellMaxX = cellMinX + box[2];
      // Cells are 16 pixels; x 35 gives cell 2.
      cellMinX /= 16;
      cellMinY /= 16;
      cellMaxX /= 16;
      cellType = -1;
      int cursorX = cellMinX;

      while(true) {
         cellCursorX = cursorX;
         if(cursorX > cellMaxX) {
            return false;
         }

         if((cellType = EventManager.getCellType(cellCursorX, cellMinY)) == 1 || cellType == 5 || cellType == 9 || cellType == 8) {
            break;
         }

         cursorX = cellCursorX + 1;
      }

      return true;
   }

   /**
    * Scans columns cellMinX..cellMaxX inclusive but rows cellMinY up to and not including
    * cellMaxY. Example: y offset 0 and height 32 at y 0 test rows 0 and 1. A hit is type 1 with
    * tile value 0, or any type 2 or 3 cell.
    */
   public static boolean rectHitsTiles(short x, short y, short[] box) {
      int one = 1;
      short[] rect = box;
      short yStart = y;
      short xStart = x;
      cellMinX = x + rect[0];
      cellMinY = yStart + rect[1];
      cellMaxX = cellMinX + rect[2];
      cellMaxY = cellMinY + rect[3];
      cellMinX /= 16;
      cellMinY /= 16;
      cellMaxX /= 16;
      cellMaxY /= 16;
      int cursorX = cellMinX;

      while(true) {
         cellCursorX = cursorX;
         if(cursorX > cellMaxX) {
            return false;
         }

         int cursorY = cellMinY;

         while(true) {
            cellCursorY = cursorY;
            if(cursorY >= cellMaxY) {
               break;
            }

            if((cellType = EventManager.getCellType(cellCursorX, cellCursorY)) == 1 && EventManager.getTileValue(cellCursorX, cellCursorY) == 0 || cellType == 2 || cellType == 3) {
               return true;
            }

            cursorY = cellCursorY + 1;
         }

         cursorX = cellCursorX + 1;
      }
   }

   public final boolean collidesWithTiles() {
      return rectHitsTiles(this.screenX, this.screenY, this.hitBox);
   }

   /**
    * True only if every cell on the bottom-edge row, from left to right cell, has type 4, 6 or 7;
    * any other cell ends the scan as false.
    */
   public static boolean isPathClear(short x, short y, short[] box) {
      cellMaxX = (cellMinX = x + box[0]) + box[2];
      cellMaxY = y + box[1] + box[3];
      cellMinX /= 16;
      cellMaxX /= 16;
      cellMaxY /= 16;
      int cursorX = cellMinX;

      while(true) {
         cellCursorX = cursorX;
         if(cursorX > cellMaxX) {
            return true;
         }

         if((cellType = EventManager.getCellType(cellCursorX, cellMaxY)) != 6 && cellType != 7 && cellType != 4) {
            return false;
         }

         cursorX = cellCursorX + 1;
      }
   }

   public static void setCellOrigin(int cellX, int cellY) {
      cellOriginX = (short)(cellX * 16);
      cellOriginY = (short)(cellY * 16);
   }

   /**
    * Painting is skipped unless flag 4 is set.
    */
   public void paint2(Graphics gfx) {
      if(this.hasFlag(4)) {
         this.paint(gfx);
      }

   }

   public final void setFlags(int bits) {
      this.flags |= bits;
   }

   public final void clearFlags(int bits) {
      this.flags &= ~bits;
   }

   public final boolean hasFlag(int bits) {
      return (this.flags & bits) != 0;
   }

   public final boolean lacksFlag(int bits) {
      return !this.hasFlag(bits);
   }

   /**
    * Replaces all bits, unlike setFlags which only adds.
    */
   public final void setAllFlags(int bits) {
      this.flags = bits;
   }

   /**
    * velocity is the horizontal speed and offsetX the vertical one; tileX and tileY are the time
    * carried over by advance for each axis.
    */
   public final void resetVelocity() {
      this.velocity = 0;
      super.offsetX = 0;
      super.tileX = 0;
      super.tileY = 0;
   }

   public final void zeroHorizontal() {
      this.velocity = 0;
      super.tileX = 0;
   }

   public final void zeroVertical() {
      super.offsetX = 0;
      super.tileY = 0;
   }

   /**
    * Values outside 0..3 change nothing. Only mode 3 keeps flag 16384; the other modes clear it
    * after the switch.
    */
   public final void setMode(byte newMode) {
      switch(newMode) {
      case 0:
         this.moveMode = newMode;
         this.clearFlags(512);
         break;
      case 1:
      case 2:
         this.moveMode = newMode;
         this.setFlags(512);
         break;
      case 3:
         this.moveMode = newMode;
         this.setFlags(512);
         this.setFlags(16384);
         return;
      default:
         return;
      }

      this.clearFlags(16384);
   }

   public final void setStateBits(long bits) {
      this.stateMask |= bits;
   }

   public final void clearStateBits(long bits) {
      this.stateMask &= ~bits;
   }

   /**
    * -1 is the "no bit" answer from the default getStateBit, so it never matches even though all
    * its bits are set.
    */
   public final boolean hasStateBit(long bits) {
      return bits != -1L && (this.stateMask & bits) != 0L;
   }

   public final boolean lacksStateBit(long bits) {
      return !this.hasStateBit(bits);
   }

   public final void setStateBitByCode(short code) {
      this.setStateBits(this.getStateBit(code));
   }

   public final boolean hasStateBitByCode(short code) {
      return this.hasStateBit(this.getStateBit(code));
   }

   public final void addExtraFlag(int flag) {
      this.extraFlags |= flag;
   }

   public final void clearExtraFlag(int flag) {
      this.extraFlags &= ~2;
   }

   public final boolean hasExtraFlag(int flag) {
      return (this.extraFlags & flag) != 0;
   }

   public final void setExtraFlags(int value) {
      this.extraFlags = value;
   }

   public final void clearExtraFlags() {
      this.extraFlags = 0;
   }

   public final void addCollisionFlag(short flag) {
      this.collisionFlags |= flag;
   }

   public final void clearCollisionFlag(short flag) {
      this.collisionFlags &= ~flag;
   }

   public final boolean hasCollisionFlag(short flag) {
      return (this.collisionFlags & flag) != 0;
   }

   public final boolean lacksCollisionFlag(short flag) {
      return !this.hasCollisionFlag(flag);
   }

   /**
    * Bit 1 must be cleared before update will run again. Without the removed bit (128) all bits
    * are cleared. A removed sprite flagged 1024 is taken out of the world once and keeps 128.
    */
   public void updateCollision() {
      if(this.lacksCollisionFlag((short)128)) {
         this.collisionFlags = 0;
      } else if(this.hasCollisionFlag((short)1024)) {
         this.removeFromWorld();
         this.clearCollisionFlag((short)1024);
      }

   }

   /**
    * Reads the next sprite before updating, because removal may release the sprite and clear its
    * links.
    */
   public static void updateChain(AnimatedSprite node) {
      AnimatedSprite node1 = node;

      while(true) {
         AnimatedSprite node2 = node1;
         if(node1 == null) {
            return;
         }

         AnimatedSprite node3 = node2;
         AnimatedSprite following = node2.nextSprite;
         node2.updateCollision();
         node1 = following;
      }
   }

   /**
    * Compares last frame's bottom (drawBox) or, with flag 512 off, last frame's y.
    */
   public final boolean isBottomAtMost(int v) {
      int bottom = this.hasFlag(512)?this.prevY + this.drawBox[1] + this.drawBox[3]:this.prevY;
      return bottom <= v;
   }

   public final boolean isBottomAtLeast(int v) {
      int top = this.hasFlag(512)?this.prevY + this.drawBox[1]:this.prevY;
      return top >= v;
   }

   public final boolean isLeftAtLeast(int v) {
      int left = this.hasFlag(512)?this.prevX + this.drawBox[0]:this.prevX;
      return left >= v;
   }

   public final boolean isRightAtMost(int v) {
      int right = this.hasFlag(512)?this.prevX + this.drawBox[0] + this.drawBox[2]:this.prevX;
      return right <= v;
   }

   /**
    * velocity is the horizontal speed; sign gives direction.
    */
   public final boolean isMovingLeft() {
      return this.velocity < 0;
   }

   public final boolean isMovingRight() {
      return this.velocity > 0;
   }

   /**
    * offsetX is the vertical speed; advance adds it to screenY.
    */
   private boolean isMovingUp() {
      return super.offsetX > 0;
   }

   private boolean isMovingDown() {
      return super.offsetX < 0;
   }

   public final boolean isFacingRight() {
      return this.facing == 1;
   }

   public final boolean isFacingLeft() {
      return this.facing == 0;
   }

   /**
    * Turns to face away from node when node is ahead or at the same x. Example: facing 0 at x 100
    * with node at 80 is not blocked, so facing becomes 1.
    */
   public final void reverseIfBlocked(AnimatedSprite node) {
      if(node != null) {
         MapSprite other = node;
         MapSprite self = this;
         boolean blocked = this.facing == 0?self.screenX < other.screenX:self.screenX > other.screenX;
         if(!blocked) {
            this.setFacing((byte)(1 - this.facing));
         }
      }

   }

   /**
    * Edges touching the view rectangle count as in view. Mode 3 uses collisionBox while flag 16384
    * is set, and the position point otherwise.
    */
   public final boolean isInView() {
      if(this.moveMode != 3) {
         if(this.getLeft() > clipMaxX) {
            return false;
         }

         if(this.getRight() < clipMinX) {
            return false;
         }

         if(this.getTop() > clipMaxY) {
            return false;
         }

         if(this.getBottom() < clipMinY) {
            return false;
         }
      } else {
         AnimatedSprite node = this;
         if((this.hasFlag(16384)?node.getDrawLeft():node.screenX) > clipMaxX) {
            return false;
         }

         AnimatedSprite node1 = this;
         int drawRight = this.hasFlag(16384)?node1.screenX + node1.collisionBox[0] + node1.collisionBox[2]:node1.screenX;
         if(drawRight < clipMinX) {
            return false;
         }

         AnimatedSprite node2 = this;
         if((this.hasFlag(16384)?node2.getDrawTop():node2.screenY) > clipMaxY) {
            return false;
         }

         AnimatedSprite node3 = this;
         int drawBottom = this.hasFlag(16384)?node3.screenY + node3.collisionBox[1] + node3.collisionBox[3]:node3.screenY;
         if(drawBottom < clipMinY) {
            return false;
         }
      }

      return true;
   }

   /**
    * Passes the event code and item to Player through its statics; data -1 triggers no effect.
    */
   protected static void registerEvent(byte eventCode, short data, AnimatedSprite item) {
      Player.lifeCost = eventCode;
      Player.heldItem = item;
      if(data != -1) {
         EventManager.triggerEffect(data);
      }

   }

   /**
    * offset and group go to inherited fields before the animation starts. The listener is only set
    * when a new animation is started, so loadSprite must be false only when super.sprite already
    * exists or is not needed.
    */
   public void initialize(int group, int offset, int start, boolean loadSprite) {
      this.frameOffset = (byte)offset;
      this.groupIndex = (byte)group;
      if(loadSprite) {
         this.startAnimation(start);
         super.sprite.setListener(this);
      }

      if(super.sprite != null) {
         super.sprite.setSequence(this.getLastAttr());
      }

   }

   /**
    * Appends a five-short group built from two world corners, stored relative to the current
    * position, with absolute width and height. Example: position (100, 50) with corners (120, 60)
    * and (110, 80), tag 7, appends (10, 10, 10, 20, 7). Flag 524288 makes update test these groups
    * against the hero.
    */
   public final void extendHitBox(short[] box, short tag) {
      short x1 = box[0];
      short y1 = box[1];
      short x2 = box[2];
      short y2 = box[3];
      short tagValue = tag;
      short y2b = y2;
      short x2b = x2;
      short y1b = y1;
      short x1b = x1;
      AnimatedSprite self = this;
      short[] oldBox;
      // The new array is five longer; the old groups are copied in front and the new one goes in
      // the last five slots.
      int length = ((oldBox = this.hitBox) != null?oldBox.length:0) + 5;
      this.hitBox = new short[length];

      int i;
      for(i = 0; i < length - 5; ++i) {
         this.hitBox[i] = oldBox[i];
      }

      i = length;
      self.setFlags(524288);
      short minX = x1b < x2b?x1b:x2b;
      short minY = y1b < y2b?y1b:y2b;
      self.hitBox[i - 5] = (short)(minX - self.screenX);
      self.hitBox[i - 4] = (short)(minY - self.screenY);
      self.hitBox[i - 3] = (short)EventManager.abs(x2b - x1b);
      self.hitBox[i - 2] = (short)EventManager.abs(y2b - y1b);
      self.hitBox[i - 1] = tagValue;
   }

   /**
    * Setting a point list switches anchorType to 1, so stepAll tests this rectangle instead of the
    * hit box.
    */
   public final void setPointList(short x1, short y1, short x2, short y2) {
      if(this.pointList == null) {
         this.pointList = new short[4];
      }

      this.pointList[0] = x1;
      this.pointList[1] = y1;
      this.pointList[2] = x2;
      this.pointList[3] = y2;
      int one = 1;
      AnimatedSprite self = this;
      self.anchorType = (byte)one;
   }

   /**
    * Runs once per frame, because bit 1 is set at the end and only updateCollision clears it. The
    * order is gravity, velocity blocking, movement, animation, tile and neighbour contacts, then
    * view, target and extra-box checks. Flag 65536 skips all of this and only re-sorts the lists
    * for a move made elsewhere.
    */
   public void update(long elapsedTime) {
      if(!this.hasCollisionFlag((short)1)) {
         if(this.hasFlag(65536)) {
            this.moveX(this.screenX - this.prevX);
            this.moveY(this.screenY - this.prevY);
            this.prevX = this.screenX;
            this.prevY = this.screenY;
         } else {
            long elapsedTime1 = elapsedTime;
            AnimatedSprite self = this;
            if(!self.hasFlag(128) && !self.skipNextUpdate) {
               // vertical acceleration of 300 per 1024 time units; the remainder stays in the accumulator
               self.accumulatedTime = (int)((long)self.accumulatedTime + elapsedTime1);
               // Example: 10 ms gives step 3000>>10 = 2; the accumulator loses 2048/300 = 6 and
               // keeps 4.
               int step = 300 * self.accumulatedTime >> 10;
               self.accumulatedTime -= (step << 10) / 300;
               self.offsetX += step;
               // Vertical speed is capped at twice Player.originX.
               short limit = (short)(Player.originX << 1);
               if(self.offsetX >= limit) {
                  self.offsetX = limit;
               }
            }

            self.skipNextUpdate = false;
            AnimatedSprite self1 = this;
            // Collision bits 8 and 4 stop vertical speed of one sign; 32 and 16 do the same for
            // horizontal speed.
            if(this.hasCollisionFlag((short)8) && self1.offsetX > 0 || self1.hasCollisionFlag((short)4) && self1.offsetX < 0) {
               self1.offsetX = 0;
            }

            if(self1.hasCollisionFlag((short)32) && self1.velocity > 0 || self1.hasCollisionFlag((short)16) && self1.velocity < 0) {
               self1.velocity = 0;
            }

            // prev is set before moving so visitTiles covers exactly this frame's path.
            this.prevX = this.screenX;
            this.prevY = this.screenY;
            long elapsed = elapsedTime;
            AnimatedSprite self2 = this;
            if(this.hasFlag(256)) {
               self2.advance(elapsed);
               self2.moveX(self2.screenX - self2.prevX);
               self2.moveY(self2.screenY - self2.prevY);
            }

            this.notifyManager(elapsedTime);
            AnimatedSprite self3 = this;
            contacts: {
               // Contacts need flag 512 and some extraFlags bits. A sprite removed during the tile
               // visit (128) skips neighbour contacts.
               if(this.extraFlags != 0 && self3.hasFlag(512)) {
                  if(self3.hasExtraFlag(2)) {
                     self3.visitTiles();
                     if(self3.hasCollisionFlag((short)128)) {
                        break contacts;
                     }
                  }

                  if(self3.layer == 1) {
                     self3.notifyNeighbours(false);
                     if(self3.moveMode == 3) {
                        self3.notifyNeighbours(true);
                     }
                  }
               }
            }

            if(!this.hasCollisionFlag((short)128)) {
               AnimatedSprite self4 = this;
               // Flag 131072 asks for the out-of-view hook.
               if(this.hasFlag(131072) && !self4.isInView()) {
                  self4.onOutOfView();
               }

               AnimatedSprite self5 = this;
               if(this.hasFlag(1024)) {
                  // A sprite not moving on an axis counts as having reached that axis. Snapping to
                  // the target only happens on an axis it is moving along, and for Y only with
                  // flag 128.
                  boolean reachedX;
                  if(self5.isMovingLeft()) {
                     reachedX = self5.targetX >= self5.screenX;
                  } else {
                     reachedX = !(self5.isMovingRight() && self5.targetX > self5.screenX);
                  }

                  boolean reachedY;
                  if(self5.isMovingDown()) {
                     reachedY = self5.targetY >= self5.screenY;
                  } else {
                     reachedY = !(self5.isMovingUp() && self5.targetY > self5.screenY);
                  }

                  short x = self5.screenX;
                  short y = self5.screenY;
                  if(reachedX && (self5.isMovingLeft() || self5.isMovingRight())) {
                     x = self5.targetX;
                  }

                  if(reachedY && self5.hasFlag(128) && (self5.isMovingDown() || self5.isMovingUp())) {
                     y = self5.targetY;
                  }

                  if(reachedX || reachedY) {
                     self5.setPosition2(x, y);
                  }

                  // Reaching both axes moves on to the next patrol point; otherwise speeds are
                  // re-aimed at the target.
                  if(reachedX && reachedY) {
                     self5.patrolStep();
                  } else {
                     self5.steer();
                  }
               }

               if(self5.hasFlag(524288)) {
                  AnimatedSprite self6 = self5;
                  // The check is off while the player is in state 36 or on layer 0.
                  if(EventManager.getPlayer().stateIndex != 36 && ((AnimatedSprite)EventManager.getPlayer()).layer != 0 && self6.hitBox != null) {
                     int length = self6.hitBox.length;

                     // extra boxes come in groups of five; index 4 holds the state code
                     for(int i = self6.hasFlag(512)?5:0; i < length; i += 5) {
                        if(self6.hasStateBitByCode(self6.hitBox[i + 4]) && self6.overlapsHero(self6.screenX + self6.hitBox[i], self6.screenY + self6.hitBox[i + 1], self6.hitBox[i + 2], self6.hitBox[i + 3])) {
                           self6.dispatchFlag(self6.hitBox[i + 4]);
                        }
                     }
                  }
               }
            }
         }

         // drawBox keeps this frame's box for next frame's getPrev and isXAt checks.
         if(this.drawBox != null) {
            this.drawBox[0] = this.hitBox[0];
            this.drawBox[1] = this.hitBox[1];
            this.drawBox[2] = this.hitBox[2];
            this.drawBox[3] = this.hitBox[3];
         }

         this.addCollisionFlag((short)1);
      }

   }

   protected void notifyManager(long elapsedTime) {
      if(super.sprite != null) {
         super.sprite.update(elapsedTime);
      }

   }

   /**
    * tileX and tileY accumulate time; each axis moves speed*time/1500 pixels. The time used up is
    * subtracted so the rest carries over. Example: speed 30 with 100 ms moves 2 and keeps 0; with
    * 40 ms it moves 0 and keeps 40. A zero speed drops the carried time.
    */
   protected void advance(long elapsedTime) {
      short vx = this.velocity;
      short vy = super.offsetX;
      super.tileX = (int)((long)super.tileX + elapsedTime);
      super.tileY = (int)((long)super.tileY + elapsedTime);
      short vxCopy = vx;
      short vyCopy = vy;
      int dx = vx * super.tileX / 1500;
      int dy = vy * super.tileY / 1500;
      super.tileX = vxCopy != 0?super.tileX - (short)(dx * 1500 / vxCopy):0;
      super.tileY = vyCopy != 0?super.tileY - (short)(dy * 1500 / vyCopy):0;
      this.screenX = (short)(this.screenX + dx);
      this.screenY = (short)(this.screenY + dy);
   }

   /**
    * Pushes the sprite by (dx, dy) and handles its speed against a surface whose normal is
    * (scaleX, scaleY) in thousandths. Moving into the surface either zeroes the speed or, with
    * flag 2048, bounces it by slopeFactor/1000. Example: vertical speed 100, normal (0, -1000) and
    * slopeFactor 500 give combined -100000, projY 100 and new vertical speed -50.
    */
   public final void applyVelocity(int dx, int dy, int scaleX, int scaleY) {
      if(!this.hasFlag(65536)) {
         int combined;
         int projX = (combined = this.velocity * scaleX + super.offsetX * scaleY) * scaleX / 1000000;
         int projY = combined * scaleY / 1000000;
         int newVel = 0;
         int newOff = 0;
         if(combined < 0) {
            if(this.hasFlag(2048)) {
               int slow = projX * this.slopeFactor / 1000;
               newOff = -(projY * this.slopeFactor / 1000);
               newVel = -slow;
               this.skipNextUpdate = true;
            }
         } else {
            newOff = super.offsetX;
            newVel = this.velocity;
         }

         // After this frame's update, prev is moved to the current spot so the tile visit below
         // covers only the push.
         if(this.hasCollisionFlag((short)1)) {
            this.prevX = this.screenX;
            this.prevY = this.screenY;
         }

         int deltaX = dx;
         AnimatedSprite self = this;
         this.screenX = (short)(this.screenX + dx);
         self.moveX(deltaX);
         int deltaY = dy;
         AnimatedSprite self1 = this;
         this.screenY = (short)(this.screenY + dy);
         self1.moveY(deltaY);
         // Only one axis takes its new speed: x if dx is non-zero, otherwise y.
         if(dx != 0) {
            super.tileX = 0;
            this.velocity = (short)newVel;
         } else if(dy != 0) {
            super.tileY = 0;
            super.offsetX = (short)newOff;
         }

         // Collision bit 2048 is set only around this call, so a collision handler that pushes
         // again cannot start a nested visit.
         if(this.hasExtraFlag(2) && this.hasCollisionFlag((short)1) && this.lacksCollisionFlag((short)2048)) {
            this.addCollisionFlag((short)2048);
            this.visitTiles();
            this.clearCollisionFlag((short)2048);
         }

      }
   }

   /**
    * Re-sorts only when mode is 0; dx > 0 picks the direction to search in.
    */
   public void moveX(int dx) {
      if(dx != 0 && mode == 0) {
         removeFromAxis(this, dx > 0);
      }

   }

   /**
    * Each axis is changed and re-sorted before the next, so list order matches the new position.
    */
   public final void setPosition2(int x, int y) {
      int dx = x - this.screenX;
      this.screenX = (short)x;
      this.moveX(dx);
      int dy = y - this.screenY;
      this.screenY = (short)y;
      this.moveY(dy);
   }

   public void moveY(int dy) {
      if(dy != 0 && mode == 1) {
         removeFromAxis(this, dy > 0);
      }

   }

   /**
    * Unlike setPosition2, prev is set to the new spot too, so the jump is not seen as movement.
    */
   public final void setPosition(int x, int y) {
      super.setPosition(x, y);
      this.prevX = this.screenX;
      this.prevY = this.screenY;
   }

   /**
    * Alternates the target between (p[2], p[3]) and (p[0], p[1]). Without patrol points it fires
    * any queued effect once and stops chasing through resetState.
    */
   public void patrolStep() {
      if(this.patrolPoints != null) {
         AnimatedSprite node;
         short[] pts;
         int idx;
         if(this.patrolPhase == 0) {
            this.patrolPhase = 1;
            this.targetX = this.patrolPoints[2];
            node = this;
            pts = this.patrolPoints;
            idx = 3;
         } else {
            this.patrolPhase = 0;
            this.targetX = this.patrolPoints[0];
            node = this;
            pts = this.patrolPoints;
            idx = 1;
         }

         node.targetY = pts[idx];
         this.steer();
      } else {
         if(this.queuedEffect != -1) {
            EventManager.triggerEffect(this.queuedEffect);
         }

         this.queuedEffect = -1;
         this.resetState();
      }
   }

   /**
    * Intersects the given rectangle with the hero's main hit box.
    */
   protected boolean overlapsHero(int x1, int y1, int width, int height) {
      AnimatedSprite hero;
      int left = (hero = EventManager.getPlayer()).getHitLeft();
      int top = hero.getHitTop();
      short heroWidth = hero.hitBox[2];
      return EventManager.rectsIntersect(left, top, heroWidth, hero.hitBox[3], x1, y1, width, height);
   }

   /**
    * Clearing flag 1024 stops update from steering toward a target.
    */
   public void resetState() {
      super.offsetX = 0;
      this.velocity = 0;
      super.tileX = 0;
      super.tileY = 0;
      this.targetY = 0;
      this.targetX = 0;
      this.queuedEffect = -1;
      this.clearFlags(1024);
   }

   /**
    * Horizontal speed is always aimed at targetX. The vertical one is aimed only with flag 128 and
    * uses jumpSpeed in both directions, unless flag 8 or 16 blocks it.
    */
   private void steer() {
      if(this.targetX < this.screenX) {
         this.moveLeft();
      } else if(this.targetX > this.screenX) {
         this.moveRight();
      } else {
         this.zeroHorizontal();
      }

      if(this.hasFlag(128)) {
         if(this.targetY < this.screenY) {
            AnimatedSprite node;
            if((node = this).lacksFlag(8)) {
               node.offsetX = (short)(-node.jumpSpeed);
            }
         } else if(this.targetY > this.screenY) {
            this.moveUp();
         } else {
            this.zeroVertical();
         }
      }

   }

   /**
    * Sends the sprite back to the patrol point of its current phase: (p[0], p[1]) in phase 0, else
    * (p[2], p[3]).
    */
   public final void resetPatrol() {
      if(this.patrolPoints != null) {
         AnimatedSprite node;
         short x;
         short[] pts;
         int idx;
         if(this.patrolPhase == 0) {
            node = this;
            x = this.patrolPoints[0];
            pts = this.patrolPoints;
            idx = 1;
         } else {
            node = this;
            x = this.patrolPoints[2];
            pts = this.patrolPoints;
            idx = 3;
         }

         node.moveTo(x, pts[idx]);
      }

   }

   public void moveTo(int x, int y) {
      this.setTarget(x, y, -1);
   }

   /**
    * Sets flag 1024 so update keeps checking whether the target is reached.
    */
   public void setTarget(int x, int y, int ignored) {
      this.queuedEffect = -1;
      this.targetX = (short)x;
      this.targetY = (short)y;
      this.setFlags(1024);
      this.steer();
   }

   /**
    * Direction 1 moves left; any other value moves right.
    */
   public final void setDirection(byte dir) {
      if(dir == 1) {
         this.moveLeft();
      } else {
         this.moveRight();
      }

   }

   public final void moveLeft() {
      if(this.lacksFlag(32)) {
         this.velocity = (short)(-this.walkSpeed);
      }

   }

   public final void moveRight() {
      if(this.lacksFlag(64)) {
         this.velocity = this.walkSpeed;
      }

   }

   public final void moveUp() {
      if(this.lacksFlag(16)) {
         super.offsetX = this.jumpSpeed;
      }

   }

   /**
    * Visits every cell under the union of last frame's and this frame's hit box, with upper bounds
    * exclusive and clamped to the map. Cells are visited in the direction of travel so the nearest
    * ones come first. Example: cells 2..4 while moving left give tx 4, 3, 2. The visit stops once
    * the sprite is removed.
    */
   public void visitTiles() {
      short sx = this.screenX;
      short sy = this.screenY;
      int left = sx + this.hitBox[0];
      int top = sy + this.hitBox[1];
      int right = sx + this.hitBox[0] + this.hitBox[2];
      int bottom = sy + this.hitBox[1] + this.hitBox[3];
      int prevLeft = this.prevX + this.hitBox[0];
      int prevTop = this.prevY + this.hitBox[1];
      int prevRight = this.prevX + this.hitBox[0] + this.hitBox[2];
      int prevBottom = this.prevY + this.hitBox[1] + this.hitBox[3];
      int cellLeft = left / 16;
      int cellTop = top / 16;
      int cellRight = right / 16 + 1;
      int cellBottom = bottom / 16 + 1;
      int prevCellLeft = prevLeft / 16;
      int prevCellTop = prevTop / 16;
      int prevCellRight = prevRight / 16 + 1;
      int prevCellBottom = prevBottom / 16 + 1;
      if(prevCellLeft < cellLeft) {
         cellLeft = prevCellLeft;
      }

      if(cellRight < prevCellRight) {
         cellRight = prevCellRight;
      }

      if(prevCellTop < cellTop) {
         cellTop = prevCellTop;
      }

      if(cellBottom < prevCellBottom) {
         cellBottom = prevCellBottom;
      }

      if(cellLeft < 0) {
         cellLeft = 0;
      }

      if(cellRight >= EventManager.mapWidth) {
         cellRight = EventManager.mapWidth;
      }

      if(cellTop < 0) {
         cellTop = 0;
      }

      if(cellBottom >= EventManager.mapHeight) {
         cellBottom = EventManager.mapHeight;
      }

      // visit cells in the direction of movement
      int forward = this.velocity > 0 || this.velocity == 0 && this.screenX >= this.prevX?1:0;
      int forwardY = super.offsetX > 0 || super.offsetX == 0 && this.screenY >= this.prevY?1:0;

      for(int cx = cellLeft; cx < cellRight; ++cx) {
         int tx = forward != 0?cx:cellRight - cx + cellLeft - 1;

         for(int cy = cellTop; cy < cellBottom; ++cy) {
            int ty = forwardY != 0?cy:cellBottom - cy + cellTop - 1;
            short tile;
            if((tile = EventManager.getTileAtCell(tx, ty)) != -1) {
               this.onCollide(EventManager.tileInfo[tile], tx, ty);
            }

            if(this.hasCollisionFlag((short)128)) {
               return;
            }

            if(this.hasCollisionFlag((short)128)) {
               return;
            }
         }
      }

   }

   /**
    * Walks this frame's active chain after the player, so the player itself is never visited. Only
    * hit-box sprites whose layer bit is in this sprite's extraFlags are tested.
    */
   private void notifyNeighbours(boolean forward) {
      AnimatedSprite active = ((AnimatedSprite)EventManager.getPlayer()).nextActive;

      while(true) {
         AnimatedSprite node = active;
         if(active == null) {
            return;
         }

         AnimatedSprite following = node.nextActive;
         if(node.hasFlag(512)) {
            if(!forward) {
               AnimatedSprite node1 = node;
               AnimatedSprite self = this;
               if(this.sharesLayer(node1)) {
                  EventManager.resolveContact(self, node1);
               }
            } else {
               AnimatedSprite node1 = node;
               AnimatedSprite self = this;
               if(this.sharesLayer(node1)) {
                  EventManager.resolveBoxContact(self, node1);
               }
            }

            if(this.hasCollisionFlag((short)128)) {
               return;
            }
         }

         active = following;
      }
   }

   /**
    * The other sprite's layer value is used as a bit mask on this sprite's extraFlags.
    */
   protected final boolean sharesLayer(AnimatedSprite node) {
      AnimatedSprite node1 = node;
      return this.hasExtraFlag(node.layer);
   }

   public final void refreshAll() {
      this.applyMode(true, false, true);
   }

   public static void resetPending(int index, boolean flagA, boolean flagB, boolean flagC, boolean flagD) {
      pendingIndex = -1;
      pendingFlagA = true;
      pendingFlagB = false;
      pendingFlagC = true;
      pendingFlagD = false;
   }

   /**
    * The first value is used when facing right, the second when facing left.
    */
   public final void setPendingIndex(int first, int second) {
      pendingIndex = this.isFacingRight()?first:second;
   }

   public final void setPendingFrame(int first, int second, boolean flagA, boolean unused) {
      pendingIndex = this.isFacingRight()?first:second;
      pendingFlagB = true;
      pendingFlagA = flagA;
   }

   public void flushBatch() {
      super.sprite.stop();
   }

   /**
    * The pending index is ORed into the state mask as bits before the animation mode is applied.
    */
   public void applyPending() {
      if(pendingIndex != -1 && super.sprite != null) {
         this.setStateBits((long)pendingIndex);
         this.applyMode(pendingFlagA, pendingFlagB, pendingFlagC);
         if(pendingFlagD) {
            this.flushBatch();
         }
      }

   }

   /**
    * restart starts the animation over; otherwise play runs with the loop and bounce settings. The
    * boxes are then refreshed from the new frame.
    */
   public void applyMode(boolean restart, boolean loop, boolean bounce) {
      if(restart) {
         super.sprite.start();
      } else {
         super.sprite.play(loop);
         super.sprite.setBounceMode(bounce);
      }

      super.sprite.frameChanged = false;
      this.updateBoxes();
   }

   /**
    * Mode 1 re-reads hitBox from the animation on every call. Modes 2 and 3 read it only when it
    * is missing, so a box from loadFrame is kept. Mode 0 creates no boxes. drawBox is created once
    * as a copy. Mode 3 also re-reads collisionBox each call.
    */
   public void updateBoxes() {
      AnimatedSprite self = this;
      boxes: {
         if(this.moveMode == 1) {
            if(this.hitBox == null) {
               this.hitBox = new short[5];
               this.hitBox[4] = -1;
            }

            super.sprite.getBounds(this.hitBox);
            if(this.drawBox != null) {
               break boxes;
            }
         } else {
            AnimatedSprite self1 = this;
            if(this.moveMode != 2) {
               AnimatedSprite self2 = this;
               if(this.moveMode != 3) {
                  break boxes;
               }
            }

            if(this.hitBox == null) {
               this.hitBox = new short[5];
               this.hitBox[4] = -1;
               super.sprite.getBounds(this.hitBox);
            }

            if(this.drawBox != null) {
               break boxes;
            }
         }

         this.drawBox = new short[4];
         this.drawBox[0] = this.hitBox[0];
         this.drawBox[1] = this.hitBox[1];
         this.drawBox[2] = this.hitBox[2];
         this.drawBox[3] = this.hitBox[3];
      }

      AnimatedSprite self1 = this;
      if(this.moveMode == 3) {
         if(this.collisionBox == null) {
            this.collisionBox = new short[5];
            this.collisionBox[4] = -1;
         }

         super.sprite.getBounds(this.collisionBox);
      }

   }

   public void onSignal(int value) {}

   /**
    * Marks the sprite removed and queues it for removeFromWorld on the next updateCollision.
    */
   public final void clearBlocking() {
      this.addCollisionFlag((short)128);
      this.addCollisionFlag((short)1024);
   }

   /**
    * Flag 2097152 also releases images and boxes after removal.
    */
   public void removeFromWorld() {
      EventManager.removeSprite(this);
      if(this.hasFlag(2097152)) {
         this.releaseSprite();
      }

   }

   /**
    * The last user of a frame slot frees the image and asks the manager to free memory; otherwise
    * only the count drops. All boxes are dropped, so the sprite needs new ones before the next
    * update.
    */
   public void releaseSprite() {
      this.reset();
      this.collisionFlags = 0;
      super.releaseSprite();
      AnimatedSprite self = this;
      if(this.frameSet != -1) {
         if(frameRefCounts[self.frameSet] <= 1) {
            frameRefCounts[self.frameSet] = 0;
            frameImages[self.frameSet] = null;
            EventManager.freeMemory();
         } else {
            --frameRefCounts[self.frameSet];
         }

         self.frameSet = -1;
      }

      this.stateFlags = null;
      this.collisionBox = null;
      this.hitBox = null;
      this.drawBox = null;
      this.pointList = null;
   }

   /**
    * The default getStateBit gives -1, so onFlag runs only in subclasses that map codes to bits.
    */
   public final void dispatchFlag(short flag) {
      if(this.hasStateBitByCode(flag)) {
         this.onFlag(flag);
      }

   }

   public void onFlag(short flag) {}

   public void onTick() {}

   public void onEnter() {}

   public void onOutOfView() {}

   public int probeHit(int x, int y, int w, int h, short[] box) {
      return -1;
   }

   public void onHitBy(AnimatedSprite node, int hitLeft, int hitTop) {}

   public void onCollidedBy(AnimatedSprite node, int hitLeft, int hitTop) {}

   public void onCollideRect(short[] box, int x, int y, int w, int h) {}

   /**
    * Tiles with info[0] of 0 or info[3] of 1 are ignored.
    */
   public void onCollide(short[] box, int x, int y) {
      if(box[0] != 0 && box[3] != 1) {
         EventManager.handleTileCollision(this, x, y, box);
      }

   }

   public long getStateBit(short code) {
      return -1L;
   }

   public void onFocus(boolean focused) {}

   public static void resetMode(byte unused) {
      mode = 0;
   }

   /**
    * With mode 0, axis true gives the right edge and false the left. With mode 1, true gives the
    * top and false the bottom. Other modes give -1.
    */
   private static int getAxisPos(AnimatedSprite node, boolean axis) {
      int result = -1;
      int pos;
      if(mode == 0) {
         pos = !axis?node.getLeft():node.getRight();
      } else {
         if(mode != 1) {
            return result;
         }

         pos = axis?node.getTop():node.getBottom();
      }

      result = pos;
      return result;
   }

   /**
    * For axis true, first comes before second when its edge is at least as large; for false, when
    * its edge is strictly smaller.
    */
   private static boolean isBefore(AnimatedSprite first, AnimatedSprite second, boolean axis) {
      if(axis) {
         boolean axisCopy = axis;
         AnimatedSprite secondCopy = second;
         AnimatedSprite firstCopy = first;
         if(getAxisPos(first, axisCopy) >= getAxisPos(secondCopy, axisCopy)) {
            return true;
         }
      } else {
         boolean axisCopy = axis;
         AnimatedSprite secondCopy = second;
         AnimatedSprite firstCopy = first;
         if(getAxisPos(first, axisCopy) < getAxisPos(secondCopy, axisCopy)) {
            return true;
         }
      }

      return false;
   }

   public static final AnimatedSprite getHead(boolean axis) {
      return axis?headSpriteX:headSpriteY;
   }

   private static void setHead(boolean axis, AnimatedSprite head) {
      if(axis) {
         headSpriteX = head;
      } else {
         headSpriteY = head;
      }

   }

   /**
    * The axis-true list ends up ascending by its edge and the axis-false list descending. Example
    * in mode 0: right edges 10 and 30 with a new one of 20 put it between them.
    */
   public static void insertSorted(AnimatedSprite node, boolean axis) {
      AnimatedSprite cur;
      if((cur = getHead(axis)) == null) {
         setHead(axis, node);
      } else {
         AnimatedSprite prevNode = null;

         for(; cur != null && !isBefore(cur, node, axis); cur = cur.getNextOnAxis(axis)) {
            prevNode = cur;
         }

         node.setNextOnAxis(cur, axis);
         node.setNextAlt(prevNode, axis);
         if(cur != null) {
            cur.setNextAlt(node, axis);
         }

         if(prevNode == null) {
            setHead(axis, node);
         } else {
            prevNode.setNextOnAxis(node, axis);
         }
      }

   }

   /**
    * A move in one direction walks the axis-true list one way and the axis-false list the other.
    * Both are kept sorted after one edge changes; layer 262144 skips this.
    */
   private static void removeFromAxis(AnimatedSprite node, boolean axis) {
      AnimatedSprite node1 = node;
      if(node.layer != 262144) {
         relinkSorted(node, !axis, true);
         relinkSorted(node, axis, false);
      }

   }

   /**
    * ascending true follows the back link and false the forward link of the list chosen by
    * vertical.
    */
   private static AnimatedSprite getNeighbour(AnimatedSprite node, boolean ascending, boolean vertical) {
      return ascending?node.getNextAlt(vertical):node.getNextOnAxis(vertical);
   }

   private static void setNeighbour(AnimatedSprite node, boolean ascending, boolean vertical, AnimatedSprite other) {
      if(ascending) {
         node.setNextAlt(other, vertical);
      } else {
         node.setNextOnAxis(other, vertical);
      }

   }

   /**
    * The opposite link of setNeighbour, so the back link of one node and the forward link of the
    * next stay paired.
    */
   private static void setPrevNeighbour(AnimatedSprite node, boolean ascending, boolean vertical, AnimatedSprite other) {
      setNeighbour(node, !ascending, vertical, other);
   }

   public static void removeFromLists(AnimatedSprite node) {
      unlinkSorted(node, true);
      unlinkSorted(node, false);
   }

   /**
    * Joins the neighbours around node and clears node's own links; if node was the head, its
    * successor becomes head.
    */
   private static void unlinkSorted(AnimatedSprite node, boolean axis) {
      AnimatedSprite before = node.getNextAlt(axis);
      AnimatedSprite after = node.getNextOnAxis(axis);
      if(before != null) {
         before.setNextOnAxis(after, axis);
      }

      if(after != null) {
         after.setNextAlt(before, axis);
      }

      node.setNextOnAxis((AnimatedSprite)null, axis);
      node.setNextAlt((AnimatedSprite)null, axis);
      if(node == getHead(axis)) {
         setHead(axis, after);
      }

   }

   /**
    * Unlinks node, walks from its old neighbour in one direction until the sort order says to
    * stop, and re-inserts it there. A node with no neighbours is the only element and is left
    * alone. The head is updated when node leaves or lands at the front.
    */
   private static void relinkSorted(AnimatedSprite node, boolean ascending, boolean vertical) {
      AnimatedSprite next1 = getNeighbour(node, ascending, vertical);
      boolean alt = vertical;
      boolean dir = ascending;
      AnimatedSprite self = node;
      AnimatedSprite prev1 = getNeighbour(node, !dir, alt);
      if(next1 != null || prev1 != null) {
         if(prev1 != null) {
            setNeighbour(prev1, ascending, vertical, next1);
         }

         if(next1 != null) {
            setPrevNeighbour(next1, ascending, vertical, prev1);
         }

         if(getHead(vertical) == node) {
            setHead(vertical, node.getNextOnAxis(vertical));
         }

         boolean stop;
         boolean dirCopy;
         boolean axisCopy;
         AnimatedSprite nodeCopy;
         AnimatedSprite nextCopy;
         for(; next1 != null; next1 = getNeighbour(next1, ascending, vertical)) {
            dirCopy = ascending;
            axisCopy = vertical;
            nodeCopy = node;
            nextCopy = next1;
            boolean before = isBefore(next1, nodeCopy, axisCopy);
            if(dirCopy) {
               stop = !before;
            } else {
               stop = before;
            }

            if(stop) {
               break;
            }

            prev1 = next1;
         }

         setNeighbour(node, ascending, vertical, next1);
         setPrevNeighbour(node, ascending, vertical, prev1);
         if(next1 != null) {
            setPrevNeighbour(next1, ascending, vertical, node);
         } else if(ascending) {
            setHead(vertical, node);
         }

         if(prev1 != null) {
            setNeighbour(prev1, ascending, vertical, node);
         } else if(!ascending) {
            setHead(vertical, node);
         }

      }
   }

   /**
    * Also clears the shared lastActive, so calling this while stepAll is building the chain would
    * break the chain.
    */
   public void clearLinks() {
      this.nextSprite = null;
      this.nextSpriteAlt = null;
      this.prevSprite = null;
      this.prevSpriteAlt = null;
      this.previous = null;
      this.next = null;
      this.nextActive = null;
      lastActive = null;
   }

   public static void clearLists() {
      headSpriteX = null;
      headSpriteY = null;
   }

   /**
    * Inserts a2 directly after a1 in the plain previous/next list.
    */
   public static void linkAfter(AnimatedSprite a1, AnimatedSprite a2) {
      if(a1.next != null) {
         a1.next.previous = a2;
      }

      a2.next = a1.next;
      a1.next = a2;
      a2.previous = a1;
   }

   public static void unlink(AnimatedSprite node) {
      if(node.next != null) {
         node.next.previous = node.previous;
      }

      if(node.previous != null) {
         node.previous.next = node.next;
      }

      node.next = null;
      node.previous = null;
   }

   public final void clearSiblings() {
      this.previous = null;
      this.next = null;
   }

   /**
    * box is (x, y, width, height). Only sprites that have flag 1, are not removed and are not yet
    * updated this frame are tested against it, by their anchor type. Those that overlap, or have
    * flag 8192, are updated. Visible ones updated for the first time this frame are appended to
    * the chain behind the player. The player is updated last.
    */
   public static void stepAll(AnimatedSprite node, long elapsedTime, short[] box) {
      AnimatedSprite cur = node;
      AnimatedSprite last;
      lastActive = last = EventManager.getPlayer();
      last.nextActive = null;
      int hits = 0;

      AnimatedSprite following;
      boolean flagged;
      for(; cur != null; cur = following) {
         AnimatedSprite node1 = cur;
         following = cur.nextSprite;
         AnimatedSprite node2 = cur;
         if(cur.layer != 1) {
            // A sprite already updated this frame keeps its nextActive and is not linked again.
            if(flagged = !cur.hasCollisionFlag((short)1)) {
               cur.nextActive = null;
            }

            if(cur.lacksCollisionFlag((short)128) && cur.hasFlag(1) && cur.lacksCollisionFlag((short)1)) {
               short[] rect = box;
               AnimatedSprite node3 = cur;
               boolean overlaps = false;
               if(cur != null && node3.hasFlag(1)) {
                  if(node3.anchorType == 0) {
                     if(node3.screenX + node3.hitBox[0] + node3.hitBox[2] >= rect[0] && node3.screenX + node3.hitBox[0] <= rect[0] + rect[2]) {
                        if(node3.screenY + node3.hitBox[1] + node3.hitBox[3] >= rect[1] && node3.screenY + node3.hitBox[1] <= rect[1] + rect[3]) {
                           overlaps = true;
                        }
                     }
                  } else if(node3.anchorType == 1) {
                     if(node3.pointList[2] >= box[0] && node3.pointList[0] <= box[0] + box[2] && node3.pointList[3] >= box[1] && node3.pointList[1] <= box[1] + box[3] || node3.hasFlag(256) && node3.screenX + node3.hitBox[0] + node3.hitBox[2] >= box[0] && node3.screenX + node3.hitBox[0] <= box[0] + box[2] && node3.screenY + node3.hitBox[1] + node3.hitBox[3] >= box[1] && node3.screenY + node3.hitBox[1] <= box[1] + box[3]) {
                        overlaps = true;
                     }
                  } else if(node3.screenX > rect[0] && node3.screenX < rect[0] + rect[2] && node3.screenY > rect[1] && node3.screenY < rect[1] + rect[3]) {
                     overlaps = true;
                  }
               }

               if(overlaps || cur.hasFlag(8192)) {
                  cur.update(elapsedTime);
                  if(cur.isInView() && flagged) {
                     lastActive.nextActive = cur;
                     lastActive = cur;
                  }
               }
            }
         }
      }

      EventManager.getPlayer().update(elapsedTime);
   }

   /**
    * Calls onEnter for every sprite on the axis-true list.
    */
   public static void updateAll() {
      AnimatedSprite cur = headSpriteX;

      while(true) {
         AnimatedSprite node = cur;
         if(cur == null) {
            return;
         }

         node.onEnter();
         AnimatedSprite node1 = node;
         cur = node.nextSprite;
      }
   }

   /**
    * Type 0 reuses an existing player without reloading its sprite. Type 13 is made only for sub 0
    * or 1, and unknown types give null. sub becomes the frame offset and the start frame is always
    * 0.
    */
   public static AnimatedSprite create(int type, int sub, int extra) {
      int start = 0;
      int subCopy = sub;
      int typeCopy = type;
      AnimatedSprite node = null;
      boolean loadSprite = true;
      AnimatedSprite made;
      switch(typeCopy) {
      case 0:
         if(EventManager.getPlayer() == null) {
            node = new Player();
         } else {
            made = EventManager.getPlayer();
            node = made;
            loadSprite = false;
         }
         break;
      case 9:
         made = new Pedestrian(0);
         node = made;
         loadSprite = false;
         break;
      case 13:
         if(subCopy != 1 && subCopy != 0) {
            break;
         }

         node = new Chaser();
         break;
      case 17:
         made = new StageScreen();
         node = made;
         loadSprite = false;
         break;
      case 26:
         node = new BattleScreen();
         ++BattleScreen.spawnCount;
         break;
      default:
         break;
      }

      if(node != null) {
         node.initialize(typeCopy, subCopy, start, loadSprite);
      }

      return node;
   }

   /**
    * Reads the next sprite first because releaseSprite clears its links through reset.
    */
   public static void releaseAll() {
      AnimatedSprite cur = getHead(true);

      while(true) {
         AnimatedSprite node = cur;
         if(cur == null) {
            return;
         }

         AnimatedSprite node1 = node;
         AnimatedSprite following = node.nextSprite;
         if(node.hasFlag(2097152)) {
            node.releaseSprite();
         }

         cur = following;
      }
   }

   /**
    * Releases every sprite on the axis-true list that is not marked removed.
    */
   public static void releaseMarked() {
      AnimatedSprite cur = getHead(true);

      while(true) {
         AnimatedSprite node = cur;
         if(cur == null) {
            return;
         }

         AnimatedSprite node1 = node;
         AnimatedSprite following = node.nextSprite;
         if(node.lacksCollisionFlag((short)128)) {
            node.releaseSprite();
         }

         cur = following;
      }
   }

   /**
    * For each unprocessed sprite with flag 1048576 and patrol points or extra boxes, builds one
    * region and merges in intersecting layer-8 sprites. The region covers its hit box, or its
    * patrol rectangle when chasing, plus its extra-box extents. The result becomes the point list
    * of the sprite and of every merged one. Collision bit 256 stops a sprite being done twice
    * before flags are cleared.
    */
   public static void resolveOverlaps() {
      AnimatedSprite cur = headSpriteX;

      while(true) {
         AnimatedSprite node = cur;
         if(cur == null) {
            return;
         }

         if(node.hasFlag(1048576)) {
            AnimatedSprite node1 = node;
            if((node.patrolPoints != null || node.hasFlag(524288)) && node.lacksCollisionFlag((short)256)) {
               AnimatedSprite node2 = node;
               long zero = 0L;
               short minX = node2.screenX;
               short minY = node2.screenY;
               short maxX = node2.screenX;
               short maxY = node2.screenY;
               int count = 0;
               node2.addCollisionFlag((short)256);
               if(node2.hasFlag(256) && node2.hasFlag(512)) {
                  AnimatedSprite node3 = node2;
                  int spare1 = 0;
                  int spare2 = 0;
                  int spare3 = 0;
                  int spare4 = 0;
                  long packed;
                  if(node3.hasFlag(1024)) {
                     short px = node3.patrolPoints[0];
                     short py = node3.patrolPoints[1];
                     // The patrol rectangle is made positive and grown by the hit box. Example:
                     // points (50, 0) to (10, 0) give x 10, width 40 before the box is added.
                     short pw = (short)(node3.patrolPoints[2] - node3.patrolPoints[0]);
                     short ph = (short)(node3.patrolPoints[3] - node3.patrolPoints[1]);
                     if(pw < 0) {
                        px += pw;
                        pw = (short)(-pw);
                     }

                     if(ph < 0) {
                        py = (short)(py + ph);
                        ph = (short)(-ph);
                     }

                     px = (short)(px + node3.hitBox[0]);
                     py = (short)(py + node3.hitBox[1]);
                     pw = (short)(pw + node3.hitBox[2]);
                     ph = (short)(ph + node3.hitBox[3]);
                     // x, y, width and height packed as four 16-bit fields
                     packed = (long)px << 48 & -281474976710656L | (long)py << 32 & 281470681743360L | (long)pw << 16 & 4294901760L | (long)ph & 65535L;
                  } else {
                     packed = 0L;
                  }

                  long packedBox = packed;
                  minX = (short)node2.getHitLeft();
                  minY = (short)node2.getHitTop();
                  maxX = (short)node2.getHitRight();
                  maxY = (short)node2.getHitBottom();
                  if(packedBox != 0L) {
                     minX = (short)((int)((packedBox & -281474976710656L) >> 48));
                     minY = (short)((int)((packedBox & 281470681743360L) >> 32));
                     maxX = (short)((int)(((packedBox & 4294901760L) >> 16) + minX));
                     maxY = (short)((int)((packedBox & 65535L) + minY));
                  }

                  AnimatedSprite cand = getHead(true);

                  while(true) {
                     AnimatedSprite other = cand;
                     if(cand == null) {
                        break;
                     }

                     AnimatedSprite other1 = other;
                     if(other.layer == 8) {
                        // A layer-8 sprite sharing no layer bit either way ends the whole scan,
                        // not just that candidate.
                        if(!other.sharesLayer(node2) && !node2.sharesLayer(other)) {
                           break;
                        }

                        short ox1 = (short)other.getHitLeft();
                        short oy1 = (short)other.getHitTop();
                        short ox2 = (short)other.getHitRight();
                        short oy2 = (short)other.getHitBottom();
                        if(other.pointList != null) {
                           ox1 = other.pointList[0];
                           oy1 = other.pointList[1];
                           ox2 = other.pointList[2];
                           oy2 = other.pointList[3];
                        }

                        // Each hit is recorded in scratchList and grows the region, so later
                        // candidates are tested against the larger region.
                        if(EventManager.rectsIntersect(minX, minY, maxX - minX, maxY - minY, ox1, oy1, ox2 - ox1, oy2 - oy1)) {
                           scratchList[count++] = other;
                           if(minX > ox1) {
                              minX = ox1;
                           }

                           if(minY > oy1) {
                              minY = oy1;
                           }

                           if(maxX < ox2) {
                              maxX = ox2;
                           }

                           if(maxY < oy2) {
                              maxY = oy2;
                           }
                        }
                     }

                     AnimatedSprite other2 = other;
                     cand = other.nextSprite;
                  }
               }

               short bMinX = 0;
               short bMinY = 0;
               short bMaxX = 0;
               short bMaxY = 0;
               // Extra-box offsets are relative, so their extents are added to the region edges
               // below; without extra boxes they stay 0.
               if(node2.hasFlag(524288)) {
                  for(int idx = 0; idx < node2.hitBox.length; idx += 5) {
                     if(idx == 0) {
                        bMinX = node2.hitBox[idx];
                        bMinY = node2.hitBox[idx + 1];
                        bMaxX = (short)(node2.hitBox[idx] + node2.hitBox[idx + 2]);
                        bMaxY = (short)(node2.hitBox[idx + 1] + node2.hitBox[idx + 3]);
                     }

                     if(bMinX > node2.hitBox[idx]) {
                        bMinX = node2.hitBox[idx];
                     }

                     if(bMinY > node2.hitBox[idx + 1]) {
                        bMinY = node2.hitBox[idx + 1];
                     }

                     if(bMaxX < node2.hitBox[idx] + node2.hitBox[idx + 2]) {
                        bMaxX = (short)(node2.hitBox[idx] + node2.hitBox[idx + 2]);
                     }

                     if(bMaxY < node2.hitBox[idx + 1] + node2.hitBox[idx + 3]) {
                        bMaxY = (short)(node2.hitBox[idx + 1] + node2.hitBox[idx + 3]);
                     }
                  }
               }

               short left = (short)(minX + (bMinX < bMaxX?bMinX:bMaxX));
               short top = (short)(minY + (bMinY < bMaxY?bMinY:bMaxY));
               short right = (short)(maxX + (bMinX > bMaxX?bMinX:bMaxX));
               short bottom = (short)(maxY + (bMinY > bMaxY?bMinY:bMaxY));
               node2.setPointList(left, top, right, bottom);

               for(int idx = 0; idx < count; ++idx) {
                  scratchList[idx].setPointList(left, top, right, bottom);
               }
            }
         }

         AnimatedSprite node4 = node;
         cur = node.nextSprite;
      }
   }

   /**
    * Clears links, speeds, position and effects for reuse; flags and the state mask are left as
    * they were.
    */
   public void reset() {
      AnimatedSprite self = this;
      this.extraFlags = 0;
      this.clearLinks();
      this.clearSiblings();
      this.resetVelocity();
      this.prevX = 0;
      this.prevY = 0;
      this.screenX = 0;
      this.screenY = 0;
      this.frameIndex = -1;
      this.queuedEffect = -1;
      this.pointList = null;
      if(super.sprite != null) {
         super.sprite.setTimedEffect(0, 0);
      }

   }

   public void onCreate() {}
}
