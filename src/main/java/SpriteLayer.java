/*
 * Loads the part layout of one sprite set from the game's data stream and draws a chosen frame as
 * a list of images from the linked FrameSet bank. Clip bounds are static and apply once: drawLayer
 * turns any pending bounds into the screen clip and then resets them to unbounded.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteLayer {

	// Clip bounds in px: left, top, right and bottom
	public static int clipBottom = Integer.MAX_VALUE;
	public static int clipLeft = Integer.MIN_VALUE;
	public static int clipRight = Integer.MAX_VALUE;
	public static int clipTop = Integer.MIN_VALUE;
	public static boolean clipDirty;

	// Members
	public int setIndex = -1;
	public byte[] spriteData;
	public byte[] cellData;
	public short[] cellOffsets;
	public byte[] cellCounts;
	public byte[] cellEntries;
	public byte[] imageData;
	public byte[] colorData;
	public byte[] groupSizes;
	public short[][] groupItems;
	public byte[] groupFlags;
	public short[] frameIndex;

	// Methods
	public final void load() throws Exception {
		setIndex = GameCanvas.readShort();

		spriteData = new byte[4 * GameCanvas.readShort()];
		GameCanvas.readBytes(spriteData);

		short frameCount = GameCanvas.readShort();
		cellData = new byte[frameCount * 2];
		GameCanvas.readBytes(cellData);

		cellEntries = new byte[4 * (GameCanvas.readShort() & 0xFFFF)];
		cellCounts = new byte[frameCount];
		cellOffsets = new short[frameCount];

		GameCanvas.readBytes(cellEntries);
		GameCanvas.readBytes(cellCounts);

		if (frameCount > 0) {
			cellOffsets[0] = 0;
		}

		// cellOffsets is a running sum of cellCounts read unsigned: counts 3, 2, 4 give offsets 0,
		// 3, 5.
		for (int l = 0; l < frameCount - 1; l++) {
			cellOffsets[l + 1] = cellOffsets[l];
			cellOffsets[l + 1] += 255 & cellCounts[l];
		}

		imageData = new byte[4 * GameCanvas.readShort()];
		GameCanvas.readBytes(imageData);

		colorData = new byte[4 * GameCanvas.readShort()];
		GameCanvas.readBytes(colorData);

		short groupCount = GameCanvas.readShort();

		groupSizes = new byte[groupCount];
		groupItems = new short[groupCount][];
		groupFlags = new byte[groupCount];

		for (int group = 0; group < groupCount; group++) {
			// Part count
			int itemCount = GameCanvas.readByte() & 0xFF;
			groupSizes[group] = (byte) itemCount;
			groupItems[group] = new short[itemCount];

			for (int item = 0; item < itemCount; item++) {
				// Part index
				groupItems[group][item] = GameCanvas.readShort();
			}

			groupFlags[group] = GameCanvas.readByte();
		}

		// The index count is read as a signed byte, and each index holds four shorts.
		int indexCount = GameCanvas.readByte();

		frameIndex = new short[indexCount * 4];
		for (int k = 0; k < indexCount * 4; k++) {
			frameIndex[k] = GameCanvas.readShort();
		}

		clipDirty = false;
	}

	public final void drawLayer(int paletteIndex, int frameIndex, int x, int y, boolean mirror) {
		if (paletteIndex < 0 || paletteIndex > 255) {
			return;
		}

		FrameSet fs = GameCanvas.imageBanks[setIndex];
		int rx = 0, ry = 0, rw = GameCanvas.screenWidth, rh = GameCanvas.screenHeight;
		if (clipDirty) {
			// The pending bounds are intersected with the screen: left -5 and right 100 on a 240
			// px wide screen give x 0 and width 100.
			rx = clipLeft < 0 ? 0 : clipLeft;
			ry = clipTop < 0 ? 0 : clipTop;
			rw = GameCanvas.screenWidth < clipRight ? GameCanvas.screenWidth : clipRight;
			rh = GameCanvas.screenHeight < clipBottom ? GameCanvas.screenHeight : clipBottom;
			rw -= rx;
			rh -= ry;
			clipLeft = clipTop = Integer.MIN_VALUE;
			clipBottom = clipRight = Integer.MAX_VALUE;
			clipDirty = false;
		}
		GameCanvas.screenGraphics.setClip(rx, ry, rw, rh);
		if (fs != null) {
			fs.selectPalette(paletteIndex);
		}

		byte[] entries = cellEntries;
		int start, end;
		// The offsets are stored in shorts and read unsigned, as the entry count is.
		int i = start = (cellOffsets[frameIndex] & 0xFFFF) << 2;

		for (end = start + ((255 & cellCounts[frameIndex]) << 2); i < end; i += 4) {
			// Each entry is four bytes. The first holds the image number's low 8 bits, and the
			// second its top 2 bits with a 6-bit transform. The last two are the signed x and y
			// offsets. Bytes 0x10 and 0x81 give image 528 with transform 1.
			int image = 255 & entries[i];
			image |= (entries[i + 1] & 192) << 2;
			int imageOffset = image << 2;
			int transform = entries[i + 1] & 0x3F;
			// Width and height come from bytes 2 and 3 of the image's four-byte record in
			// spriteData.
			int width = 255 & spriteData[imageOffset + 2];
			int height = 255 & spriteData[imageOffset + 3];
			int xx = x;
			int yy = y;

			// Mirroring flips the sign of the x offset and toggles transform bit 2.
			if (mirror) {
				xx -= entries[i + 2];
				transform ^= 2;
			} else {
				xx += entries[i + 2];
			}

			yy += entries[i + 3];

			// Transform bit 2 moves the image left by its width and bit 1 moves it up by its
			// height, so the image lies on the other side of the offset point.
			if ((transform & 2) != 0) {
				xx -= width;
			}
			if ((transform & 1) != 0) {
				yy -= height;
			}
			// Entries wholly outside the screen are skipped before any frame is decoded or drawn.
			if (xx + width <= 0 || xx >= GameCanvas.screenWidth || yy + height <= 0 || yy >= GameCanvas.screenHeight) {
				continue;
			}
			// A bank that is not loaded draws nothing.
			if (fs != null) {
				fs.drawFrame(GameCanvas.screenGraphics, image, xx, yy, transform, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
