/**
 * Holds one object's position, hitbox, health and animation state, and draws its current frame as
 * a set of parts. draw advances the active FrameSequence and takes its SpriteInfo layout. For each
 * part it reads a source rectangle from sourceTable, mirrors it inside the layout box by the
 * sequence's flip mode, merges that with the part's own transform, and draws at the sprite
 * position plus camera and scroll offsets. A static registry maps sheet ids to indices into
 * GameCanvas.sprites, and registerId must have been called for each id before draw uses it.
 */
public final class Sprite {

	// position
	short x, y;

	// hitbox coordinates and dimensions
	int hitboxX, hitboxY, hitboxWidth, hitboxHeight;

	// animations of the sprite and the sprite layouts their frames refer to
	FrameSequence animations[];
	SpriteInfo spriteInfos[];

	// source coordinates table (left, top, width, height)
	int [][]sourceTable;

	// sprite-specific information
	private int animationCount, baseSourceCount;

	// number of registered sprite ids
	private static int registeredCount = 0;

	// current animation index
	byte animation;
	/**
	 * Index of the sequence last in use; applyAnimation compares it with the new index so that
	 * only a real switch rewinds the old sequence.
	 */
	int currentAnimation;

	// should the current animation advance a frame, or animate on the same frame?
	boolean advancing;

	// registered ID list, drawing an unregistered id throws
	private static int registeredIds[] = new int[10];

	public int priority;
	int depth;

	// sprite flags
	private int flags;

	// xy velocity
	private int velocityX, velocityY;

	// inactive sprites are not drawn
	boolean active;

	// removed sprites take part in no collision
	boolean removed;

	// used to check the sprites last Y coordinate
	int lastY;

	int timer, counter, tick;
	byte mode;
	int phase, attribute, hitCount;
	boolean grounded;

	// health of sprite (0-10)
	byte health;

	short bonus;

	public Sprite (
			int x, int y,
			int width, int height,
			FrameSequence animations[],
			SpriteInfo spriteInfos[],
			int sourceTable[][],
			int depth,
			int priority, int attribute) {

		// The count is taken once here, and init rewinds exactly that many sequences.
		this.animations = animations;
		this.animationCount = animations.length;

		this.spriteInfos = spriteInfos;

		// sourceTable must have at least one row, since its first row sets the column count.
		baseSourceCount = sourceTable.length;
		this.sourceTable = new int[baseSourceCount][sourceTable[0].length];
		// System.arraycopy on an int[][] copies row references, so the rows here are the caller's
		// own row arrays, and a change to one row's values shows in both.
		System.arraycopy(sourceTable, 0, this.sourceTable, 0, baseSourceCount);

		this.depth = depth;

		init(x, y, priority, attribute);
	}

	/**
	 * Restores the start state so a Sprite can be reused: full health 10, active, not removed, not
	 * grounded, zero velocity and counters, animation 0, and every sequence rewound to frame 0.
	 */
	public final void init(int x, int y, int priority, int attribute) {
		// The short cast wraps values outside -32768 to 32767; for example, 40000 becomes -25536.
		this.x = (short)x;
		this.y = (short)y;
		this.priority = priority;
		this.attribute = attribute;
		advancing = true;
		active = true;
		removed = false;
		grounded = false;
		health = 10;
		bonus = 0;
		animation = 0;
		currentAnimation = 0;
		flags = 0;
		velocityX = 0;
		velocityY = 0;
		lastY = 0;
		timer = 0;
		counter = 0;
		tick = phase = hitCount = 0; mode = 0;
		for (int a = 0; a < animationCount; a++) animations[a].reset();
	}

	public final short getX() {
		return x;
	}

	public final short getY() {
		return y;
	}

	/**
	 * Caps health at 10; for example, health 8 plus 5 gives 10.
	 */
	public final void heal(int health) {
		this.health = (byte)((this.health + health >= 10) ? 10 : (this.health + health));
	}

	/**
	 * Floors health at 0; for example, health 3 minus 5 gives 0.
	 */
	public final void damage(int health) {
		this.health = (byte)((this.health - health <= 0) ? 0 : (this.health - health));
	}

	public final void setPosition (int x, int y) {
		this.x = (short)x;
		this.y = (short)y;
	}

    /**
     * The offsets are stored negated, so the hitbox's left edge is x - the given x. For example,
     * position 100 with an offset of 8 puts the left edge at 92.
     */
    public final void setHitbox(int x, int y, int w, int h) {
        this.hitboxX = -x;
        this.hitboxY = -y;
		this.hitboxWidth = w;
		this.hitboxHeight = h;
    }

    /**
     * A removed sprite on either side never collides.
     */
    public final boolean collidesWith(Sprite other) {
        if (other.removed || removed) return false;

		int 
			otherX = other.x + other.hitboxX, 
			otherY = other.y + other.hitboxY,
			otherXW = otherX + other.hitboxWidth,
			otherYH = otherY + other.hitboxHeight,
			testX = x + hitboxX,
			testY = y + hitboxY;

        return rectsOverlap(otherX, otherY, otherXW, otherYH, testX, testY, testX + hitboxWidth, testY + hitboxHeight);
    }

    /**
     * Here hitboxX and hitboxY are added exactly as passed, unlike setHitbox, which stores them
     * negated, so pass them with the sign they should have.
     */
    public final boolean collidesWithBox(int x, int y, int hitboxX, int hitboxY, int hitboxWidth, int hitboxHeight) {
        if (removed) return false;
		
		int rectHitboxX = x + hitboxX,
			rectHitboxY = y + hitboxY,
			rectHitboxXW = rectHitboxX + hitboxWidth,
			rectHitboxYH = rectHitboxY + hitboxHeight,
			testX = this.x + this.hitboxX,
			testY = this.y + this.hitboxY;

        return rectsOverlap(rectHitboxX, rectHitboxY, rectHitboxXW, rectHitboxYH, testX, testY, testX + this.hitboxWidth, testY + this.hitboxHeight);
    }

    /**
     * The comparisons are strict, so boxes that only share an edge do not overlap; for example,
     * A's right edge at 10 and B's left edge at 10 gives 10 < 10, which is false.
     */
    public static boolean rectsOverlap(int leftA, int topA, int rightA, int bottomA, int leftB, int topB, int rightB, int bottomB) {
		return 
			leftB < rightA && 
			topB < bottomA &&
			rightB > leftA && 
			bottomB > topA;
    }
	
	public final int getDepth() {
		return depth;
	}

	public final byte getAnimation() {
		return animation;
	}

	public final int getFlags() {
		return flags;
	}

    public final void setFlag(int flag) {
		this.flags |= flag;
    }

    public final void clearFlag(int flag) {
		this.flags &= ~flag;
    }

    public final void setVelocity(int x, int y) {
		this.velocityX = x;
		this.velocityY = y;
    }
	
	public final int getVelocityX() {
		return velocityX;
	}
	
	/**
	 * True once y has moved 24 pixels (half a tile) or more from lastY in either direction.
	 */
	public final boolean isFarFromLastY() {
		return(Math.abs(lastY - y) >= (Board.VIRTUAL_TILE_SIZE >> 1));
	}
	
	public final int getVelocityY() {
		return velocityY;
	}
	
	public final boolean isAnimationAtEnd(int animation) {
		return animations[animation].isLastFrame();
	}
	
	public final boolean isAnimationNearEnd(int animation) {
		return animations[animation].isSecondToLastFrame();
	}
	
	public final int getAnimationFrame(int animation) {
		return animations[animation].getNextFrame();
	}

	/**
	 * Keeps the current position and attribute; only the animation index and the advancing flag
	 * change.
	 */
	public final void setAnimation(int a, boolean advancing) {
		applyAnimation(x, y, (byte)a, advancing, attribute);
	}

	/**
	 * Switching to a different animation rewinds the old sequence. Re-applying the same animation
	 * keeps its current frame.
	 */
	public final void applyAnimation(int x, int y, byte a, boolean advancing, int attribute) {
		this.advancing = advancing;
		this.attribute = attribute;
		animation = a;
		if (currentAnimation != animation) {
			animations[currentAnimation].reset();
			currentAnimation = animation;
		}
		setPosition(x, y);
	}
	
	public final void draw() { 
		if (active == false) return;
		
		int 
			index, 
			cx = Board.getCameraX(), 
			cy = GameCanvas.map.getScrollY()+GameCanvas.map.pixelBias;

		FrameSequence fs = animations[animation];
		
		// While the game is paused the frame is held; advancing stays false afterwards until
		// setAnimation or applyAnimation sets it again.
		if (GameCanvas.gamePaused == true) advancing = false;
		// nextFrame is copied into currentFrame before the reads below, so the frame drawn is the
		// one that was next after the previous call.
		fs.advance(advancing);
		
		int
			xPos, 
			yPos, 
			flipMode, 
			sourceX, 
			sourceY, 
			partWidth, 
			partHeight, 
			infoIndex;
		
		// draw each subsprite dealing with flipping and transformations accordingly
		xPos		= fs.getSourceX();
		yPos		= fs.getSourceY();
		// The sequence's flip mode applies to every frame; frame column 4 picks the SpriteInfo
		// layout.
		flipMode	= fs.getFlipMode();
		infoIndex	= fs.getInfoIndex();
		SpriteInfo si = spriteInfos[infoIndex];
		
		int 
			partCount 	= si.getPartCount(),
			boxWidth	= si.getBoxWidth(),
			boxHeight	= si.getBoxHeight(),
			tmpX,
			tmpY,
			spriteId		= 0,
			offsetX			= 0,
			offsetY			= 0,
			transform		= 0,
			orientation,
			rotation		= 0,
			sourceRow	= 0,
			i				= 0;

		// One pass per part.
		for (; i < partCount; i++) {
			spriteId	= si.getPartSheetId(i);
			offsetX		= si.getPartX(i);
			offsetY		= si.getPartY(i);
			transform	= si.getPartTransform(i);
			sourceRow	= si.getPartSource(i);

			// Throws IndexOutOfBoundsException if the part's sheet id was never registered.
			index		= indexOfId(spriteId);
			
			sourceX = sourceTable[sourceRow][0];
			sourceY = sourceTable[sourceRow][1];
			partWidth = sourceTable[sourceRow][2];
			partHeight = sourceTable[sourceRow][3];
			
			// Mirroring keeps the part inside the box. For example, boxWidth 32, offsetX 4 and
			// partWidth 8 give a mirrored x of 32 - 4 - 8 = 20.
			tmpX = offsetX;
			tmpY = offsetY;
			
			// 1 mirrors horizontally, 2 vertically, 3 both
			switch (flipMode) {
				case 1:
					tmpX = boxWidth - offsetX - partWidth;
					break;
				case 2:
					tmpY = boxHeight - offsetY - partHeight;
					break;
				case 3:
					tmpX = boxWidth - offsetX - partWidth;
					tmpY = boxHeight - offsetY - partHeight;
					break;
			}
			// The frame's columns 0 and 1 are added to the position here, after mirroring, so they
			// shift the whole frame.
			tmpX += x+cx+xPos;
			tmpY += y+cy+yPos;
			
			// Equal flip and transform cancel to 0. Two different non-zero values take the part's
			// transform. If one is zero, the sum equals the other. For example, flip 1 with
			// transform 3 gives 3, and flip 2 with transform 2 gives 0. Orientations outside 0 to
			// 3 leave rotation as the previous part set it, or 0 for the first part.
			if (flipMode == transform) {
				orientation = 0;
			} else if (flipMode != 0 && transform != 0) {
				orientation = transform;
			} else {
				orientation = flipMode + transform;
			}
			
			// transform value handed to the draw routine
			switch (orientation) {
				case 0:
					rotation = 0;
					break;
				case 1:
					rotation = 8192;
					break;
				case 2:
					rotation = 16384;
					break;
				case 3:
					rotation = 180;
					break;
			}
			
			GameCanvas.drawPixelBlock(
				GameCanvas.sprites[index][1],
				sourceX,	sourceY,
				partWidth,
				partHeight,
				tmpX, tmpY, rotation,
				GameCanvas.sprites[index][0][0]
			);
			
		}
	}

    /**
     * Linear search in registration order. If an id was registered twice, the first position is
     * returned, and that position indexes GameCanvas.sprites.
     */
    private static int indexOfId(int id) {
		for (int i=0; i < registeredCount; i++) {
            if (registeredIds[i] == id) return i;
		}
        throw new IndexOutOfBoundsException();
    }

    /**
     * When full, the array grows by 10; for example, the 11th id moves the ids into an array of
     * 20.
     */
    public static void registerId(int id) {
        if (registeredCount == registeredIds.length) {
            int newIds[] = new int[registeredCount + 10];
            System.arraycopy(registeredIds, 0, newIds, 0, registeredCount);
            registeredIds = newIds;
        }
		registeredIds[registeredCount++] = id;
    }
}
