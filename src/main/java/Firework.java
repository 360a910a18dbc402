/*
 * Simulates one burst of fifteen particles that rise from a base point, fall under gravity and
 * leave a colored trail. start picks the colors, position and velocities. Each draw call then
 * advances the step through updateTrail and paints the recent window of steps, with actor 39 drawn
 * at each particle's head. Once finished turns true, draw returns early.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Firework {

	// Shared state
	public static int[] palette = { 6031882, 11555, 6199, 986949, 4328514 };
	public static Random random = new Random();

	// Members
	public int kind;
	public boolean finished = true;
	public int radius, particleCount, length;
	private int baseX, baseY;
	private int[] velocityX, velocityY;
	private int colorR, colorG, colorB;
	private int step;
	public byte[][] trail;
	public boolean small;
	public int trailLength = 6;

	// Constructor
	public Firework(int kind) {
		this.kind = kind;
	}

	// Methods
	public final void start(int radius, int length, boolean small) {
		this.radius = radius;
		this.particleCount = 15;
		this.length = length;
		this.small = small;
		this.velocityX = new int[this.particleCount];
		this.velocityY = new int[this.particleCount];
		this.trail = new byte[this.length][3];
		this.colorR = randomInt(128) + 128;
		this.colorG = randomInt(128) + 128;
		this.colorB = randomInt(128) + 128;

		switch (this.kind) {
		case 0:
			this.baseX = 51 + randomInt(47) + 30;
			this.baseY = 78 + randomInt(32) + 10;
			break;
		case 1:
			this.baseX = 51 + randomInt(47) + 77;
			this.baseY = 78 + randomInt(32) + 10;
			break;
		case 2:
			this.baseX = 51 + randomInt(47) + 30;
			this.baseY = 78 + randomInt(32) + 42;
			break;
		case 3:
			this.baseX = 51 + randomInt(47) + 77;
			this.baseY = 78 + randomInt(32) + 42;
			break;
		}

		// baseY ends at 248 for every kind; only baseX keeps the value chosen by kind.
		this.baseY = 248;
		for (int i = 0; i < this.particleCount; i++) {
			// Horizontal speed lies between -radius/2 and radius/2. Vertical speed starts at twice
			// the radius, so with radius 16 it is 32 plus 0 to 13.
			this.velocityX[i] = randomInt(this.radius) - (this.radius >> 1);
			this.velocityY[i] = (randomInt(this.radius * 7) >> 3) + (this.radius << 1);
		}

		this.step = 0;
		this.finished = false;
	}

	public static int randomInt(int upperBound) {
		if (upperBound == 0) {
			return 0;
		} else {
			// Only the low 12 bits are kept, so the result lies in 0..upperBound-1 for bounds up
			// to 4096. A zero bound returns 0 rather than dividing by zero.
			return (random.nextInt() & 0xFFF) % upperBound;
		}
	}

	public final void updateTrail() {
		if (this.finished) {
			return;
		}
		// The bound is re-read as step grows, so a call advances one step below step 16, two above
		// it, and so on. Past length, each call adds exactly one step until the trail is done.
		for (int i = 0; i <= this.step >> 4; i++) {
			this.step++;
			if (this.step >= this.length) {
				break;
			}
			int value;
			// Each channel takes a random walk of -32 to +31; a move that would leave 0..255 is
			// dropped and the channel keeps its value.
			if ((value = (randomInt(64) - 32) + this.colorR) >= 0 && value < 256) {
				this.colorR = value;
			}
			if ((value = (randomInt(64) - 32) + this.colorG) >= 0 && value < 256) {
				this.colorG = value;
			}
			if ((value = (randomInt(64) - 32) + this.colorB) >= 0 && value < 256) {
				this.colorB = value;
			}
			this.trail[this.step][0] = (byte) this.colorR;
			this.trail[this.step][1] = (byte) this.colorG;
			this.trail[this.step][2] = (byte) this.colorB;
		}

		if (this.step >= this.length + this.trailLength) {
			this.finished = true;
		}
	}

	private static int blendColor(int colorFrom, int colorTo, int progress, int total) {
		if (progress < 0) {
			progress = 0;
		}
		if (progress > total) {
			progress = total;
		}
		int r1 = colorFrom >> 16 & 0xFF;
		int g1 = colorFrom >> 8 & 0xFF;
		int b1 = colorFrom & 0xFF;
		int r2 = colorTo >> 16 & 0xFF;
		int g2 = colorTo >> 8 & 0xFF;
		int b2 = colorTo & 0xFF;
		int r = r1 + ((r2 - r1) * progress) / total;
		int g = g1 + ((g2 - g1) * progress) / total;
		int b = b1 + ((b2 - b1) * progress) / total;
		return 0xFF000000 + (r << 16) + (g << 8) + b;
	}

	public final void draw(Graphics g) {
		if (this.length == 0) {
			return;
		}
		// The window comes from the step before updateTrail moves it, so each call paints from
		// trailLength steps back up to the old head.
		int first = this.step - this.trailLength;
		int last = this.step;
		if (first < 0) {
			first = 0;
		}
		if (last >= this.length) {
			last = this.length - 1;
		}

		this.updateTrail();
		if (this.finished) {
			return;
		}

		int i = first;

		while (i <= last) {
			// Gravity pulls the particles down over time
			int drop = (600 * i * i) >> 12;
			for (int k = 0; k < this.particleCount; k++) {
				int x = this.baseX + ((this.velocityX[k] * i) >> 6);
				int y = this.baseY - (((this.velocityY[k] * i) >> 6) - drop);

				if (i != last) {
					int color = ((trail[i][0] & 0xFF) << 16) + ((trail[i][1] & 0xFF) << 8) + (trail[i][2] & 0xFF);

					if (i > this.length >> 1) {
						g.setColor(blendColor(color, palette[0], i, this.length));
					} else {
						g.setColor(color);
					}
					if (i > 10 || this.small) {
						g.fillRect(x, y, 2, 2);
					} else {
						g.fillRect(x, y, 1, 1);
					}
				} else {
					GameCanvas.actors[39].posX = x << 8;
					GameCanvas.actors[39].posY = y << 8;
					GameCanvas.actors[39].draw(g);
				}
			}
			i++;
		}
	}
}
