/*
 * Turns one bank of palette-indexed frames from the game's data stream into cached images on
 * demand. load reads the flags, palettes and packed pixels. setPage reserves a band of images for
 * the bank on one of four shared cache pages. allocPage sizes that page from the summed totals, so
 * it must follow the setPage calls for that page. drawFrame decodes a frame through the selected
 * palette when its image is missing, and keeps it in a ring of slots that are reused in turn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSet {

	// Image cache pages, shared by all frame sets
	public static Image[][] pages = new Image[4][];
	public static short[][] pageSlots = new short[4][];
	public static int[] pageUsed = new int[4];

	public static int[] pageCapacity = new int[4];
	public static int[] pageCursor = new int[4];

	public static int tileWidth, tileHeight, createdCount;
	public int frameOffset, pageOffset, currentPage;
	public int paletteIndex = -1;
	private static int[] decodeBuffer = new int[4096];

	// Members
	public int flags, width, height, dataSize, bitShift;
	public int indexMask;
	public byte[] rawData;
	public int[] frameDataOffsets;
	public int frameCount;
	public byte[] pixelIndices;
	public int[][] palette;

	private void releaseData() {
		pixelIndices = null;
		palette = null;
		frameDataOffsets = null;
	}

	public final void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor) {
		loadFrameSize(frame);

		// Each palette has its own run of frameCount images after the bank's pageOffset: with 10
		// frames, palette 2 and pageOffset 40, frame 4 uses image 64.
		int i = frame + frameOffset + pageOffset;
		if (pages[currentPage][i] == null) {
			createdCount++;
			int[] pixels = null;

			while (true) {
				int cursor = pageCursor[currentPage];

				// Evict the image currently held in this cache slot
				short evicted = pageSlots[currentPage][cursor];
				if (evicted >= 0) {
					pages[currentPage][evicted] = null;
				}

				pageSlots[currentPage][cursor] = (short) i;
				if (--pageCursor[currentPage] < 0) {
					pageCursor[currentPage] = pageCapacity[currentPage] - 1;
				}

				try {
					if (pixels == null) {
						pixels = decodeFrame(frame, tileWidth * tileHeight);
					}

					pages[currentPage][i] = Image.createRGBImage(pixels, tileWidth, tileHeight, true);
					break;
				} catch (Throwable throwable) {
					continue;
				}
			}
		}

		if (g != null) {
			g.drawRegion(pages[currentPage][i], 0, 0, tileWidth, tileHeight, transform, x, y, anchor);
		}
	}

	private void loadFrameSize(int frame) {
		if ((flags & 1024) != 0) {
			tileWidth = width;
			tileHeight = height;
		} else {
			frame <<= 1;
			tileWidth = rawData[frame] & 0xFF;
			tileHeight = rawData[frame + 1] & 0xFF;
		}
	}

	public final void load() {
		try {
			flags = GameCanvas.readInt();
			loadHeader();
			if ((flags & 524288) != 0) {
				frameCount = GameCanvas.readShort();
				rawData = new byte[frameCount * 2];
				GameCanvas.readBytes(rawData);
			}
			// frameDataOffsets is a running sum of frame data lengths; fixed 16x16 frames give 0,
			// 256, 512.
			frameDataOffsets = new int[frameCount];
			int offset = 0;
			for (int j = 0; j < frameCount; j++) {
				frameDataOffsets[j] = offset;
				if ((flags & 1024) != 0) {
					offset += width * height;
				} else if ((flags & 2097152) == 0) {
					offset += GameCanvas.readByte() & 0xFF;
				} else {
					offset += GameCanvas.readShort() & 0xFFFF;
				}
			}

			selectPalette(0);
		} catch (Exception ex) {
		}
		System.gc();
	}

	private int[] decodeFrame(int frame, int count) {
		int k, i = 0;
		int[] decoded;
		// Counts up to 4096 reuse the shared buffer, so the returned pixels are only valid until
		// the next decode.
		if (count > 4096) {
			decoded = new int[count];
		} else {
			decoded = decodeBuffer;
		}
		int[] palette = this.palette[paletteIndex];
		int j = frameDataOffsets[frame];

		if ((flags & 1024) != 0) {
			// Both indices start one below, so the pre-increments read pixel 0 from the frame's
			// first data byte.
			i--;
			j--;

			while (++i < count) {
				k = pixelIndices[++j] & 0xFF;
				decoded[i] = palette[k];
			}
		} else {
			// Run-length encoded: high bits hold the run length, low bits the palette index
			while (i < count) {
				// indexMask is 255 >> (8 - bitShift); with bitShift 4 it is 15, so byte 0x35
				// writes four pixels of palette color 5.
				k = (pixelIndices[j] & 0xFF) >> bitShift;
				k++;

				int l;
				l = palette[pixelIndices[j++] & indexMask];

				while (--k >= 0) {
					decoded[i++] = l;
				}
			}
		}

		return decoded;
	}

	private void loadHeader() {
		try {
			if ((flags & 1024) != 0) {
				width = GameCanvas.readByte() & 0xFF;
				height = GameCanvas.readByte() & 0xFF;
				frameCount = GameCanvas.readShort();
			} else {
				bitShift = GameCanvas.readByte() & 0xFF;
				indexMask = 255 >> 8 - bitShift;
			}
			dataSize = GameCanvas.readInt();

			byte paletteCount = GameCanvas.readByte();
			int colorCount = GameCanvas.readByte() & 0xFF;
			palette = new int[paletteCount][];

			for (int j = 0; j < paletteCount; j++) {
				palette[j] = new int[colorCount];

				for (int k = 0; k < colorCount; k++) {
					int color = GameCanvas.readShort() & 0xFFFF;
					// Each 4-bit channel of the ARGB4444 value is scaled by 17 to 8 bits; 0xF80F
					// becomes 0xFF8800FF.
					palette[j][k] = ((color & 0xF000) >>> 12) * 0x11000000 & 0xFF000000
							| ((color & 0xF00) >>> 8) * 0x110000 & 0xFF0000 | (((color & 0xF0) >>> 4) * 0x1100 & 0xFF00)
							| (color & 0xF) * 17;
				}

			}

			pixelIndices = new byte[dataSize];
			GameCanvas.readBytes(pixelIndices);
		} catch (Exception ex) {
		}
		System.gc();
	}

	public final boolean selectPalette(int i) {
		// Returns true only when the palette actually changes; frameOffset then moves to that
		// palette's band of images.
		if (paletteIndex == i) {
			return false;
		} else if (palette == null) {
			return false;
		} else if (i >= palette.length) {
			return false;
		} else {
			paletteIndex = i;
			frameOffset = frameCount * paletteIndex;
			return true;
		}
	}

	public static void clearPage(int page, boolean deallocate) {
		if (pages[page] != null) {
			for (int i = 0; i < pages[page].length; i++) {
				pages[page][i] = null;
			}

		}
		if (pageSlots[page] != null) {
			for (int j = 0; j < pageSlots[page].length; j++) {
				pageSlots[page][j] = -1;
			}

		}
		pageCursor[page] = pageCapacity[page] - 1;

		// Deallocating also zeroes the used and capacity totals, so setPage can start summing
		// again.
		if (deallocate) {
			pages[page] = null;
			pageSlots[page] = null;
			pageUsed[page] = 0;
			pageCapacity[page] = 0;
		}
	}

	public static void allocPage(int page, int capacity) {
		if (capacity > 0) {
			// A positive capacity replaces the total summed by setPage; zero or less keeps that
			// total.
			pageCapacity[page] = capacity;
		}

		pageSlots[page] = new short[pageCapacity[page]];
		pages[page] = new Image[pageUsed[page]];
		clearPage(page, false);
	}

	public final void setPage(int index) {
		currentPage = index;
		pageOffset = pageUsed[currentPage];
		// Reads palette, so it must run before any preload that releases the data.
		pageUsed[currentPage] += palette.length * frameCount;
		pageCapacity[currentPage] += palette.length * frameCount;
	}

	public final void preload(boolean deallocate, int paletteIndex) {
		preloadFrames(deallocate, paletteIndex, null);
	}

	public final void preloadFrames(boolean deallocate, int paletteIndex, byte[] mask) {
		int bit = 0;
		int bitPos = 0;

		for (int i = 0; i < palette.length; i++) {
			if (paletteIndex >= 0 && paletteIndex != i) {
				continue;
			}

			selectPalette(i);
			bit = 0;
			bitPos = 0;

			for (int j = 0; j < frameCount; j++) {
				// The mask holds one bit per frame, lowest bit first, restarting at byte 0 for
				// each palette. A negative paletteIndex preloads every palette.
				if (mask == null || (mask[bit] & 1 << bitPos) != 0) {
					drawFrame(null, j, 0, 0, 0, 0);
				}
				bitPos++;

				if (bitPos >= 8) {
					bit++;
					bitPos = 0;
				}
			}

		}

		// After release no frame can be decoded again, so only images already cached can still be
		// drawn.
		if (deallocate) {
			releaseData();
		}
	}
}
