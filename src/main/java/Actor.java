import javax.microedition.lcdui.Graphics;

/**
 * A creature on the map, the player among them. posX is the centre and posY the feet, both in
 * 1/256 px; area is the box in px around them. Types: 0 player, 1 kitten, 2 enemy, 3 exit, 4
 * trigger.
 */
public final class Actor {

	// Shared state
	public static Actor player;
	public static int lives;
	public static int kittens;
	public static int hits;
	// The player's last safe standing position, in 1/256 px
	public static int safeX, safeY;
	// The camera's offset from the player, in px
	public static int cameraOffsetX, cameraOffsetY;
	// Map layer 2 itself, so that setTile and undoTileChanges reach the collisions
	public static byte[] collisions;
	public static short[] bufferShorts = new short[4];
	public static byte[] byteBuffer;
	public static boolean debugMode = false;

	// Members
	public int posX, posY;
	public short[] area = new short[4];
	public int flags, zOrder, depth = -1, attackCooldown;
	public int animSet, animId, animFrame = -1;
	// Set once the current group has played through to its first item again
	public boolean active;
	public int spriteId = -1, typeId, energy;
	private int halfWidth, height, velocityY, leap, jumpHold, graceTicks;
	private boolean facingLeft, onFloor;

	// Methods
	public static void initLevelTypes() {
		// Per type: animation (/c group 2), energy (group 3) and walk speed in px (group 4); the
		// shared ints give the jump speed in px.
		for (int t = 0; t < 37; t++) {
			GameCanvas.registerTypeData(t, new short[] { (short) GameCanvas.readDataValue(t, 2),
					(short) GameCanvas.readDataValue(t, 3), (short) GameCanvas.readDataValue(t, 4) },
					new int[] { GameCanvas.readDataValue(t, -1) }, null, null);
		}
	}

	public static void loadCollisionMap() {
		collisions = GameCanvas.layerTiles[2];
	}

	public static void resetStatics() {
		cameraOffsetX = 0;
		cameraOffsetY = -16;
	}

	public static Actor create(int type, int anim, int x, int y, boolean visible) {
		Actor actor = GameCanvas.spawnActor(-1, false);
		if (actor != null) {
			actor.typeId = type;
			actor.animSet = GameCanvas.typeShortData[type][0];
			actor.setAnim(anim);
			actor.posX = x;
			actor.posY = y;
			actor.flags = visible ? 8 : 0;
		}
		return actor;
	}

	/**
	 * A map sprite's record holds type, flags, x and y in px (feet), facing, bounds and its
	 * variables. A dynamic actor (index below 0) is filled in by create.
	 */
	public final boolean spawn(int slot, int index) {
		reset();
		if (index < 0) {
			return true;
		}
		byte[] d = GameCanvas.levelData;
		int base = GameCanvas.spriteOffsets[index];
		spriteId = index;
		typeId = d[base];
		flags = d[base + 1] & 0xff;
		posX = GameCanvas.makeShort(d[base + 2], d[base + 3]) << 8;
		posY = GameCanvas.makeShort(d[base + 4], d[base + 5]) << 8;
		facingLeft = d[base + 6] != 0;
		GameCanvas.readSpriteBounds(index, area);
		halfWidth = area[2] - area[0] >> 1;
		height = area[3] - area[1];
		placeArea();
		short[] type = GameCanvas.typeShortData[typeId];
		animSet = type[0];
		energy = type[1];
		zOrder = typeId == 0 ? 1 : 0;
		setAnim(0);
		if (typeId == 0) {
			player = this;
		}
		return true;
	}

	public final boolean release() {
		return this != player && (depth < 0 || GameCanvas.currentSection < 0);
	}

	public final void reset() {
		flags = 0;
		depth = -1;
		spriteId = -1;
		attackCooldown = 0;
		active = false;
		velocityY = leap = jumpHold = graceTicks = 0;
		onFloor = false;
	}

	/**
	 * A map sprite's record gets flag 2, so it stays gone until the checkpoint is restored; with
	 * forGood the checkpoint gets it too.
	 */
	public final void kill(boolean forGood) {
		if (spriteId >= 0) {
			flags |= 2;
			writeVar(0x4001, flags & 0x300000ff);
			if (forGood) {
				GameCanvas.checkpointData[GameCanvas.spriteOffsets[spriteId] + 1] |= 2;
			}
		}
		if (GameCanvas.removeActor(GameCanvas.findActorSlot(spriteId)) != null) {
			reset();
		}
	}

	public final void setAnim(int id) {
		animId = id;
		animFrame = 0;
		active = false;
	}

	public final void advanceFrame() {
		if (++animFrame >= GameCanvas.animations[animSet].groupSizes[animId]) {
			animFrame = 0;
			active = true;
		}
	}

	public final void tickFrame() {
		if (attackCooldown > 0) {
			attackCooldown--;
		}
		if (graceTicks > 0) {
			graceTicks--;
		}
		advanceFrame();
	}

	public final void updateAnimation() {
		switch (typeId) {
		case 0:
			updatePlayer();
			break;
		case 2:
			updateEnemy();
			break;
		default:
			if (player != null && GameCanvas.rectsOverlap(area, player.area)) {
				touched();
			}
			break;
		}
	}

	/**
	 * Script records are 8 bytes: the step they start at, x and y moves per step in 1/256 px (all
	 * shorts), the group, and 1 to face left. The last record that has started applies.
	 */
	public final void updateScript() {
		byte[] script = GameCanvas.sectionData[GameCanvas.currentSection][depth];
		int r = 0;
		while (r + 8 < script.length && GameCanvas.makeShort(script[r + 8], script[r + 9]) <= GameCanvas.sectionStep) {
			r += 8;
		}
		posX += GameCanvas.makeShort(script[r + 2], script[r + 3]);
		posY += GameCanvas.makeShort(script[r + 4], script[r + 5]);
		if (animId != script[r + 6]) {
			setAnim(script[r + 6]);
		}
		facingLeft = script[r + 7] != 0;
		placeArea();
	}

	public final void draw(Graphics g) {
		SpriteLayer layer = GameCanvas.animations[animSet];
		layer.drawLayer(0, layer.groupItems[animId][animFrame] >> 6 & 0x3ff, (posX >> 8) - GameCanvas.cameraX,
				(posY >> 8) - GameCanvas.cameraY, facingLeft);
	}

	public final boolean hasFlag(int f) {
		return (flags & f) == f;
	}

	public final void clearFlag(int f) {
		flags &= ~f;
	}

	/**
	 * 0x4000 | k is byte k of the record; otherwise k is a variable, a short after the 15 fixed
	 * bytes. An actor without a record reads 0.
	 */
	public final int readVar(int k) {
		if (spriteId < 0) {
			return 0;
		}
		byte[] d = GameCanvas.levelData;
		int at = GameCanvas.spriteOffsets[spriteId];
		if ((k & 0x4000) != 0) {
			return d[at + (k & 0xff)];
		}
		at += 15 + k * 2;
		return GameCanvas.makeShort(d[at], d[at + 1]);
	}

	// Only record bytes (0x4000 | k) are written back.
	public final void writeVar(int k, int v) {
		if (spriteId >= 0) {
			GameCanvas.levelData[GameCanvas.spriteOffsets[spriteId] + (k & 0xff)] = (byte) v;
		}
	}

	public final void releaseHeld() {
		jumpHold = 0;
		leap = 0;
	}

	public final void stop() {
		releaseHeld();
		velocityY = 0;
		setAnim(0);
	}

	private void updatePlayer() {
		if (energy <= 0) {
			lives--;
			GameCanvas.changeState(24);
			return;
		}
		if ((posY >> 8) - height > GameCanvas.layerPixelHeights[2]) {
			lives--;
			GameCanvas.changeState(29);
			return;
		}
		int speed = GameCanvas.typeShortData[0][2];
		int dx = 0;
		if (GameCanvas.isHeld(GameCanvas.KEY_LEFT)) {
			dx = -speed;
			facingLeft = true;
		} else if (GameCanvas.isHeld(GameCanvas.KEY_RIGHT)) {
			dx = speed;
			facingLeft = false;
		}
		// Up or 2 jumps straight up, 1 forward and 3 back; a leap keeps its direction until it
		// lands, and holding the key keeps the lift for up to 4 frames.
		if (onFloor && GameCanvas.isPressed(GameCanvas.KEY_UP | GameCanvas.KEY_NUM1 | GameCanvas.KEY_NUM3)) {
			velocityY = -GameCanvas.typeIntData[0][0];
			jumpHold = 4;
			leap = GameCanvas.isPressed(GameCanvas.KEY_NUM1) ? speed : GameCanvas.isPressed(GameCanvas.KEY_NUM3) ? -speed : 0;
			if (facingLeft) {
				leap = -leap;
			}
		} else if (jumpHold > 0 && GameCanvas.isHeld(GameCanvas.KEY_UP | GameCanvas.KEY_NUM1 | GameCanvas.KEY_NUM3)) {
			jumpHold--;
		} else {
			jumpHold = 0;
			// Gravity, with the fall capped below a tile per frame
			velocityY += 2;
			if (velocityY > 12) {
				velocityY = 12;
			}
		}
		if (leap != 0) {
			dx = leap;
		}
		if (!move(0, velocityY)) {
			velocityY = 0;
		}
		move(dx, 0);
		// Standing whenever the cell under the feet is solid, also on a frame that lands exactly
		onFloor = velocityY >= 0 && blocked(posX >> 8, (posY >> 8) + 1);
		if (onFloor) {
			leap = 0;
			safeX = posX;
			safeY = posY;
		}
		if (GameCanvas.isPressed(GameCanvas.KEY_FIRE) && attackCooldown == 0) {
			attackCooldown = 4;
		}
		int group = attackCooldown > 0 ? 3 : !onFloor ? 2 : dx != 0 ? 1 : 0;
		if (animId != group) {
			setAnim(group);
		}
		cameraOffsetX = facingLeft ? -40 : 40;
		placeArea();
	}

	private void updateEnemy() {
		// The player's strike reaches 20 px in front of it while its attack lasts.
		short[] reach = bufferShorts;
		System.arraycopy(player.area, 0, reach, 0, 4);
		reach[player.facingLeft ? 0 : 2] += player.facingLeft ? -20 : 20;
		if (player.attackCooldown > 0 && GameCanvas.rectsOverlap(reach, area)) {
			hits++;
			kill(false);
			return;
		}
		if (player.graceTicks == 0 && GameCanvas.rectsOverlap(area, player.area)) {
			player.energy--;
			player.graceTicks = 20;
		}
		// Walks to and fro, turning at walls and at the edge of its floor
		int speed = GameCanvas.typeShortData[typeId][2];
		int ahead = (posX >> 8) + (facingLeft ? -halfWidth - 1 : halfWidth);
		if (!move(facingLeft ? -speed : speed, 0) || !solid(ahead >> 4, posY >> 12)) {
			facingLeft = !facingLeft;
		}
		placeArea();
	}

	private void touched() {
		switch (typeId) {
		case 1:
			kittens++;
			kill(true);
			break;
		case 3:
			if (!GameCanvas.gameOverPending) {
				GameCanvas.gameOverPending = true;
				GameCanvas.elapsedMillis = System.currentTimeMillis() - GameCanvas.sessionStart;
			}
			break;
		case 4:
			if (GameCanvas.currentSection < 0) {
				GameCanvas.currentSection = GameCanvas.findSection(spriteId);
				GameCanvas.focusIndex = spriteId;
				GameCanvas.focusActor = this;
			}
			break;
		}
	}

	private void placeArea() {
		area[0] = (short) ((posX >> 8) - halfWidth);
		area[2] = (short) ((posX >> 8) + halfWidth);
		area[1] = (short) ((posY >> 8) - height);
		area[3] = (short) (posY >> 8);
	}

	/**
	 * Moves one px at a time along one axis, so a fast fall cannot pass through a floor. Returns
	 * false when a solid cell stops it.
	 */
	private boolean move(int dx, int dy) {
		int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0;
		int sy = dy > 0 ? 1 : dy < 0 ? -1 : 0;
		for (int n = dx * sx + dy * sy; n > 0; n--) {
			if (blocked((posX >> 8) + sx, (posY >> 8) + sy)) {
				return false;
			}
			posX += sx << 8;
			posY += sy << 8;
		}
		return true;
	}

	private boolean blocked(int x, int y) {
		for (int ty = y - height >> 4; ty <= y - 1 >> 4; ty++) {
			for (int tx = x - halfWidth >> 4; tx <= x + halfWidth - 1 >> 4; tx++) {
				if (solid(tx, ty)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collision cells are 16 px; code 127 is empty. The map's sides are walls, while above and
	 * below it is open, so the player can fall out.
	 */
	private static boolean solid(int tx, int ty) {
		int w = GameCanvas.layerWidths[2];
		if (tx < 0 || tx >= w) {
			return true;
		}
		if (ty < 0 || ty >= GameCanvas.layerHeights[2]) {
			return false;
		}
		return (collisions[ty * w + tx] & 0x7f) != 127;
	}
}
