package com.ixtatec.fastfurious63d;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends BaseScreen implements Runnable
{
	int[] trackData;
	private Image[] images = new Image[43];
	byte[][] chunkData = new byte[24][];
	/**
	 * -1 leaves pixels untouched; tintPixels acts only when it is 0.
	 */
	private int assetSource = -1;
	private int[] assetTable;
	static int screenWidth;
	static int screenHeight;
	boolean paused;
	private int clipX;
	private int clipY;
	private int clipW;
	private int clipH;
	boolean active2;
	int frameCount3;
	boolean finished3;
	boolean finished4;
	boolean soundOn;
	int flags;
	int lives;
	int cameraOffset;
	boolean exitRequested;
	BitmapFont hudLayer2;
	BitmapFont backSprites;
	BitmapFont bgImage;
	BitmapFont fontLarge;
	LanguageText cameraRig;
	GameCanvas owner;
	int cameraIndex;
	byte[] soundData;
	byte[] imageData;
	int loopStart;
	int loopEnd;
	int recPenalty;
	RaceState config;
	Car[] cars;
	short[] animTimes2;
	private int bonusSpeed;
	private int elapsedRounds;
	String messageText2 = "";
	public static boolean debugMode = false;
	private Random random = new Random(System.currentTimeMillis());
	static Graphics graphics;
	private boolean repainting = false;

	final void loadSprite(int spriteIdx, boolean hasLayer)
	{
		short assetIdx = (short)(this.owner.trackData[spriteIdx + 2] >> 16);
		boolean withLayer = hasLayer;
		GameCanvas canvas = this;
		// Low 16 bits of the asset entry hold its reference count
		int refCount = (short)(canvas.owner.trackData[assetIdx] & '\uffff');
		short imageIdx = (short)(canvas.owner.trackData[assetIdx] >> 16);
		short fileId = (short)(canvas.owner.trackData[assetIdx + 1] & '\uffff');
		assertCheck(refCount >= 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 947, canvas.owner);
		// Images are read only on the 0 to 1 transition. Later calls just raise the count, so each
		// load must be paired with one releaseSprite.
		if (0 == refCount++)
		{
			canvas.loadImage("/" + Integer.toString(fileId) + ".png", imageIdx, false);
			if (withLayer)
			{
				canvas.loadImage("/f/" + Integer.toString(fileId) + ".png", imageIdx, true);
			}
		}

		int packed = canvas.owner.trackData[assetIdx];
		// -65536 is 0xFFFF0000, so the image slot in the high half is kept and only the count in
		// the low half is replaced. An entry 0x00070000 becomes 0x00070001 after the first load.
		canvas.owner.trackData[assetIdx] = packed & -65536 | refCount;
	}

	final void releaseSprite(int spriteIdx)
	{
		short assetIdx = (short)(this.owner.trackData[spriteIdx + 2] >> 16);
		GameCanvas canvas = this;
		int refCount = (short)(canvas.owner.trackData[assetIdx] & '\uffff');
		short imageIdx = (short)(canvas.owner.trackData[assetIdx] >> 16);
		if (--refCount == 0)
		{
			assertCheck(canvas.images[imageIdx] != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\asset_java.hpp", 1101, canvas.owner);
			canvas.images[imageIdx] = null;
		}

		// The count is never stored below zero, so a surplus release leaves it at 0.
		if (refCount < 0)
		{
			refCount = 0;
		}

		int packed = canvas.owner.trackData[assetIdx];
		canvas.owner.trackData[assetIdx] = packed & -65536 | refCount;
	}

	final void drawSprite(int spriteIdx, int xOfs, int yOfs)
	{
		// Sprite records: word 0 holds x and y offsets, word 1 width and height, word 2 the asset
		// index and pivot x, word 3 pivot y in its high half.
		int x = xOfs + (short)(this.owner.trackData[spriteIdx] >> 16);
		int y = yOfs + (short)this.owner.trackData[spriteIdx];
		int width = this.getSpriteWidth(spriteIdx);
		int height = this.getSpriteHeight(spriteIdx);
		short pivotX = (short)this.owner.trackData[spriteIdx + 2];
		short pivotY = (short)(this.owner.trackData[spriteIdx + 3] >> 16);
		short assetIdx = (short)(this.owner.trackData[spriteIdx + 2] >> 16);
		this.drawClipped((short)(this.owner.trackData[assetIdx] >> 16), x - pivotX, y - pivotY, x, y, width, height, false);
	}

	final int getSpriteWidth(int spriteIdx)
	{
		return (short)(this.owner.trackData[spriteIdx + 1] >> 16);
	}

	final int getSpriteHeight(int spriteIdx)
	{
		return (short)(this.owner.trackData[spriteIdx + 1] & '\uffff');
	}

	private void drawSpriteMirrored(int spriteIdx, int maskOffsetX, int spriteOffsetY)
	{
		// The x offset is subtracted, mirroring about maskOffsetX; the full image width places the
		// flipped image.
		int x = maskOffsetX - (short)(this.owner.trackData[spriteIdx] >> 16);
		int y = spriteOffsetY + (short)this.owner.trackData[spriteIdx];
		int width = this.getSpriteWidth(spriteIdx);
		int height = this.getSpriteHeight(spriteIdx);
		short pivotX = (short)this.owner.trackData[spriteIdx + 2];
		short pivotY = (short)(this.owner.trackData[spriteIdx + 3] >> 16);
		short assetIdx = (short)(this.owner.trackData[spriteIdx + 2] >> 16);
		short imageIdx = (short)(this.owner.trackData[assetIdx] >> 16);
		this.drawClipped(imageIdx, x + pivotX - images[imageIdx].getWidth(), y - pivotY, x - width, y, width, height, true);
	}

	final void drawSpriteGroup(int spriteIdx)
	{
		this.setAssetSource(0, (int[])null);
		short listIdx = (short)(this.owner.trackData[spriteIdx + 1] & '\uffff');
		short count = (short)(this.owner.trackData[listIdx] >> 16);

		for(int item = 0; item < count; ++item)
		{
			int entry = this.readPacked(listIdx, item);
			short red = (short)(this.owner.trackData[entry] >> 16);
			short green = (short)this.owner.trackData[entry];
			short blue = (short)(this.owner.trackData[entry + 1] >> 16);
			// Components are packed as 0xRRGGBB and must each be 0..255. The tint only takes
			// effect if this call is the member's first reference; an image already loaded keeps
			// its earlier colours.
			this.setAssetSource(0, new int[] { red << 16 | green << 8 | blue });
			this.loadSprite((short)this.owner.trackData[entry + 1], false);
		}

		// Back to -1 so later loads are not tinted.
		this.setAssetSource(-1, (int[])null);
	}

	final void releaseSpriteGroup(int spriteIdx)
	{
		short listIdx = (short)(this.owner.trackData[spriteIdx + 1] & '\uffff');
		short count = (short)(this.owner.trackData[listIdx] >> 16);

		for(int item = 0; item < count; ++item)
		{
			int entry = this.readPacked(listIdx, item);
			GameCanvas canvas = this;
			short member = (short)canvas.owner.trackData[entry + 1];
			canvas.releaseSprite(member);
			canvas.setAssetSource(-1, (int[])null);
		}

	}

	// Tints grey RGB triplets with the colour in assetTable[0]
	private void tintPixels(byte[] pixelData, int pixelOffset, int pixelCount)
	{
		switch(this.assetSource)
		{
		case 0:
			// pixelCount must be a multiple of 3, or the last triplet reads past the range.
			for(int pos = pixelOffset; pos < pixelOffset + pixelCount; pos += 3)
			{
				int red = pixelData[pos] & 255;
				int green = pixelData[pos + 1] & 255;
				int blue = pixelData[pos + 2] & 255;
				if(red < 0)
				{
					red += 255;
				}

				if(green < 0)
				{
					green += 255;
				}

				if(blue < 0)
				{
					blue += 255;
				}

				// Only pure grey pixels are recoloured; coloured pixels keep their values.
				if(red == green && red == blue)
				{
					int level = red;
					int tintRed = assetTable[0] >> 16 & 255;
					int tintGreen = assetTable[0] >> 8 & 255;
					int tintBlue = assetTable[0] & 255;
					// Scales the tint by the grey level over 256: tint 255 at level 128 gives 127,
					// and at level 255 gives 254, so white lands just below the tint.
					pixelData[pos] = (byte)(tintRed * level >> 8);
					pixelData[pos + 1] = (byte)(tintGreen * level >> 8);
					pixelData[pos + 2] = (byte)(tintBlue * level >> 8);
				}
			}
			break;
		default:
			break;
		}
	}

	final int nextRandom()
	{
		return this.random.nextInt();
	}

	final void setState2(int value)
	{
		this.frameCount3 = value;
		// active2 is true exactly when the value is positive.
		if(value > 0)
		{
			this.active2 = true;
			return;
		}

		this.active2 = false;
	}

	final void repaintNow()
	{
		this.repainting = true;

		// serviceRepaints blocks until paint has run, so repainting is true for the whole paint.
		repaint();
		serviceRepaints();

		this.repainting = false;
	}

	final void saveSettings()
	{
		int[] values = new int[28];
		// Record format version
		values[0] = 52;
		values[1] = this.active2 ? 1 : 0;
		values[2] = this.frameCount3;
		values[3] = this.cameraIndex;
		values[4] = this.finished3 ? 1 : 0;
		values[5] = this.finished4 ? 1 : 0;
		values[6] = debugMode ? 1 : 0;
		assertCheck(true, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\system_java.hpp", 179, this.owner);
		byte[] record = new byte[28];
		for(int idx = 0; idx < 7; ++idx)
		{
			int value = values[idx];
			int pos = idx << 2;
			// Stored big-endian, four bytes per value.
			record[pos] = (byte)(value >> 24);
			record[pos + 1] = (byte)(value >> 16);
			record[pos + 2] = (byte)(value >> 8);
			record[pos + 3] = (byte)value;
		}

		try
		{
			RecordStore store = RecordStore.openRecordStore("config", true);
			// A new store's first record gets id 1, which later saves overwrite.
			if(store.getNumRecords() == 0)
			{
				store.addRecord(record, 0, record.length);
			}
			else
			{
				store.setRecord(1, record, 0, record.length);
			}

			store.closeRecordStore();
		}
		catch(Exception e)
		{
			;
		}
	}

	private void loadSettings()
	{
		this.owner.finished3 = false;
		this.resetLanguage();
		this.active2 = true;
		byte[] record = new byte[128];
		int[] values = new int[32];
		int idx;

		try
		{
			RecordStore store = RecordStore.openRecordStore("config", false);
			store.getRecord(1, record, 0);
			store.closeRecordStore();
			idx = 0;
		}
		catch(RecordStoreNotFoundException e)
		{
			// A missing store is treated as a first run and written with defaults.
			this.owner.finished3 = true;
			this.owner.frameCount3 = 0;
			this.owner.setState2(this.owner.frameCount3);
			this.saveSettings();
			return;
		}
		catch(Exception e)
		{
			this.owner.finished3 = true;
			this.owner.frameCount3 = 0;
			this.owner.setState2(this.owner.frameCount3);
			this.resetLanguage();
			this.active2 = true;
			this.saveSettings();
			return;
		}

		for(; idx < 32; ++idx)
		{
			int pos = idx << 2;
			// Big-endian, matching saveSettings. Only the first seven values are ever written; the
			// rest read as 0.
			values[idx] = record[pos] << 24 | (record[pos + 1] & 255) << 16 | (record[pos + 2] & 255) << 8 | record[pos + 3] & 255;
		}

		// A record of another version is replaced by the current values.
		if(values[0] != 52)
		{
			this.saveSettings();
			return;
		}

		this.active2 = values[1] != 0;
		this.active2 = true;
		this.frameCount3 = values[2];
		this.active2 = this.frameCount3 != 0;
		// The byte cast keeps -1 and limits the index to -128..127.
		this.cameraIndex = (byte)values[3];
		this.finished3 = values[4] != 0;
		this.owner.finished3 = false;
		this.finished4 = values[5] != 0;
		debugMode = values[6] != 0;
		assertCheck(true, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\ndplatform\\ndjava\\system_java.hpp", 307, this.owner);
	}

	final void fillRect(int x, int y, int width, int height, int color)
	{
		graphics.setColor(color);
		// The clip is reapplied on every call because the shared Graphics may have been reclipped
		// elsewhere.
		graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
		graphics.fillRect(x, y, width, height);
	}

	final void drawRect(int x, int y, int width, int height, int color)
	{
		graphics.setColor(color);
		graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
		graphics.drawRect(0, y, width, height);
	}

	final void drawLine(int x1, int y1, int x2, int y2, int color)
	{
		graphics.setColor(color);
		graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
		graphics.drawLine(x1, y1, x2, y2);
	}

	final void fillArc(int x, int y, int width, int height, int startAngle, int endAngle, int color)
	{
		graphics.setColor(color);
		graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
		// Graphics takes a sweep, not an end angle: 30 to 120 draws 90 degrees.
		graphics.fillArc(x, y, width, height, startAngle, endAngle - startAngle);
	}

	static int indexOfChar(String text, int startIdx, int endIdx, char searchChar)
	{
		while(startIdx < endIdx && text.charAt(startIdx) != searchChar)
		{
			++startIdx;
		}

		// Returns endIdx when the char is absent.
		return startIdx;
	}

	final void setClipRect(int x, int y, int width, int height)
	{
		this.clipX = x;
		this.clipY = y;
		this.clipW = width;
		this.clipH = height;
	}

	private void resetLanguage()
	{
		this.cameraIndex = -1;
		this.finished3 = false;
	}

	private int fixedMul(int a, int b)
	{
		assertCheck((long)a * b >> 14 <= 2147483647L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_utils.hpp", 138, this.owner);
		assertCheck((long)a * b >> 14 >= -2147483648L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_utils.hpp", 139, this.owner);
		// 2.14 fixed point with 16384 as 1.0: 8192 * 8192 >> 14 = 4096, i.e. 0.5 * 0.5 = 0.25. The
		// product is taken in long, so only the shifted result must fit an int.
		return (int)((long)a * b >> 14);
	}

	private int fixedMulFast(int a, int b)
	{
		assertCheck((long)a * b <= 2147483647L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_utils.hpp", 145, this.owner);
		assertCheck((long)a * b >= -2147483648L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_utils.hpp", 146, this.owner);
		// Multiplies in int, so the full product, not just the result, must fit 32 bits; the
		// asserts check exactly that.
		return a * b >> 14;
	}

	// Cubic Hermite interpolation between p1 and p2 with Catmull-Rom tangents, t in 2.14 fixed point
	final int splineInterpolate(int p0, int p1, int p2, int p3, int t)
	{
		int t2 = this.fixedMulFast(t, t);
		int t3 = this.fixedMulFast(t2, t);
		// At t = 0 this gives p1 and at t = 16384 it gives p2, since the other weights vanish
		// there. The >> 1 halves p2 - p0 and p3 - p1 to form the tangents.
		return this.fixedMul(t3 * 2 - t2 * 3 + 16384, p1) + (this.fixedMul(t3 - t2 * 2 + t, p1 - p0 + (p2 - p1)) >> 1) + (this.fixedMul(t3 - t2, p2 - p1 + (p3 - p2)) >> 1) + this.fixedMul(t3 * -2 + t2 * 3, p2);
	}

	static int compareWithTolerance(int a, int b, float scale)
	{
		float diff = (float)(b - a);
		if(diff < 0.001F && diff > -0.001F)
		{
			return 0;
		}
		else
		{
			float scaled;
			// Small differences still return at least 1 or -1. With a = 10 and b = 30, scale 0.1
			// gives 2 and scale 0.01 gives 1; zero comes back only when a equals b.
			if(!((scaled = diff * scale) > 1.0F) && !(scaled < -1.0F))
			{
				return diff < 0.0F ? -1 : 1;
			}
			else
			{
				return (int)scaled;
			}
		}
	}

	// Like compareWithTolerance, for values that wrap around at 16777216
	static int compareWrapped(int a, int b, float scale)
	{
		// Only one period is added or removed and a is used as given, so b must lie within one
		// period of 0..16777216.
		if(b < 0)
		{
			b += 16777216;
		}
		else if(b > 16777216)
		{
			b -= 16777216;
		}

		float diff = (float)(b - a);
		if(diff < 0.001F && diff > -0.001F)
		{
			return 0;
		}
		else
		{
			// Takes the shorter way round the 16777216 cycle: a = 16777000, b = 100 gives a
			// difference of -16776900, which becomes +316.
			if(diff > 8388608.0F)
			{
				diff -= 1.6777216E7F;
			}
			else if(diff < -8388608.0F)
			{
				diff += 1.6777216E7F;
			}

			float scaled;
			if(!((scaled = diff * scale) > 1.0F) && !(scaled < -1.0F))
			{
				return diff < 0.0F ? -1 : 1;
			}
			else
			{
				return (int)scaled;
			}
		}
	}

	final void drawCenteredTop(int xOfs, int yOfs)
	{
		this.drawSprite(404, xOfs - (this.getSpriteWidth(404) >> 1), yOfs);
	}

	final void drawCenteredBottom(int xOfs, int yOfs)
	{
		this.drawSprite(392, xOfs - (this.getSpriteWidth(392) >> 1), yOfs);
	}

	final int getIndicatorHeight()
	{
		return this.getSpriteHeight(392);
	}

	final int layoutHud(int xOfs, int yOfs, int width, int centerX)
	{
		int capWidth = this.owner.getSpriteWidth(2);
		int tileWidth = this.owner.getSpriteWidth(356);
		this.owner.drawSprite(2, xOfs, yOfs);
		xOfs += capWidth;
		width -= capWidth;

		int x;
		for(x = xOfs; x < xOfs + width - tileWidth; x += tileWidth)
		{
			this.owner.drawSprite(356, x, yOfs);
		}

		int remaining;
		// A last tile is right-aligned into the leftover gap, overlapping the previous one, so no
		// hole shows before the right cap.
		if((remaining = width - (x - xOfs) - capWidth) > 0)
		{
			this.owner.drawSprite(356, x + (remaining - tileWidth), yOfs);
			x += remaining;
		}

		this.owner.drawSpriteMirrored(2, x + capWidth, yOfs);
		// Clips to the bar interior for sprite 388, then restores the full screen.
		this.owner.setClipRect(xOfs, 0, width, screenHeight);
		this.owner.drawSprite(388, (centerX >> 2) - this.getSpriteWidth(388), yOfs);
		this.owner.setClipRect(0, 0, screenWidth, screenHeight);
		return yOfs + this.getHeaderHeight();
	}

	final int getHeaderHeight()
	{
		return this.owner.getSpriteHeight(2);
	}

	final void drawLeftLabel(int xOfs, int yOfs)
	{
		this.drawSpriteMirrored(6, xOfs, yOfs);
	}

	final void drawRightLabel(int xOfs, int yOfs)
	{
		this.drawSprite(6, 10, yOfs);
	}

	final String convertText(String srcStr)
	{
		int length = srcStr.length();
		char[] chars = srcStr.toCharArray();

		for(int idx = 0; idx < length; ++idx)
		{
			// The resulting chars are glyph indices for the font, not Unicode text.
			chars[idx] = (char)this.mapCharacter(chars[idx]);
		}

		String result = new String(chars);
		return result;
	}

	// Maps a character code to its glyph index in the font
	final int mapCharacter(int charVal)
	{
		// Signed bytes arrive as -128..-1 and are shifted to 128..255.
		if (charVal < 0)
		{
			charVal += 256;
		}

		// Printable ASCII from space to 'z' is its own glyph index.
		if (charVal >= 32 && charVal <= 122)
		{
			return charVal;
		}

		// Extra glyphs follow the ASCII ones, so table entry i maps to glyph i + 123. Entries are
		// shifted to 0..255 in place.
		for(int idx = 0; idx < this.cameraRig.fontCharCount; ++idx)
		{
			if(this.cameraRig.fontCharMap[idx] < 0)
			{
				this.cameraRig.fontCharMap[idx] += 256;
			}

			if(charVal == this.cameraRig.fontCharMap[idx])
			{
				return idx + 123;
			}
		}

		switch(charVal)
		{
		case 28:
			return 178;
		case 30:
			return 179;
		case 95:
			return this.mapCharacter(95);
		case 133:
			return this.mapCharacter(95);
		case 145:
			return this.mapCharacter(39);
		case 146:
			return this.mapCharacter(39);
		case 147:
			return this.mapCharacter(34);
		case 148:
			return this.mapCharacter(34);
		case 150:
			return this.mapCharacter(45);
		case 160:
			return 169;
		case 172:
			return this.mapCharacter(8364);
		case 186:
			return this.mapCharacter(176);
		case 228:
			return 155;
		case 231:
			return 157;
		case 233:
			return 159;
		case 235:
			return 161;
		case 241:
			return 166;
		case 246:
			return 172;
		case 255:
			return 1;
		case 8211:
			return this.mapCharacter(45);
		case 8217:
			return this.mapCharacter(39);
		case 8220:
			return this.mapCharacter(34);
		case 8221:
			return this.mapCharacter(34);
		case 8230:
			return this.mapCharacter(191);
		case 65279:
			return this.mapCharacter(32);
		default:
			// Every substitute ends in an ASCII value or a table lookup, so the recursion stops;
			// anything unmatched becomes '?'.
			return this.mapCharacter(63);
		}
	}

	final int loadStrings(String[] outStrings, String resourcePath, int charCount)
	{
		try
		{
			int done = 0;
			int lineIdx = 0;

			// outStrings must hold at least 458 entries.
			for(int idx = 0; idx < 458; ++idx)
			{
				outStrings[idx] = null;
			}

			this.owner.cameraRig.textName = "";
			DataInputStream stream = null;

			try
			{
				int size;
				byte[] content = new byte[size = (stream = new DataInputStream(this.getClass().getResourceAsStream("/" + resourcePath))).available()];
				// Prefix the file with its length so that readUTF can parse it
				byte[] withLength = new byte[size + 2];
				stream.readFully(content);
				withLength[0] = (byte)(size >> 8);
				withLength[1] = (byte)size;

				for(int idx = 0; idx < size; ++idx)
				{
					withLength[idx + 2] = content[idx];
				}

				ByteArrayInputStream byteStream = new ByteArrayInputStream(withLength);
				stream.close();
				stream = null;
				stream = new DataInputStream(byteStream);
				String text = "";

				try
				{
					// If decoding fails the text stays empty, the first charAt throws, and the
					// catch below returns 0.
					text = DataInputStream.readUTF(stream);
				}
				catch(Exception e)
				{
					;
				}

				int pos = 0;
				int hasMore = 1;
				int counter = 0;

				while(done == 0)
				{
					// Every 513 characters a repaint is queued, unless lives has bit 16384 set, so
					// the screen can refresh during a long load.
					if(counter++ > 512 && (this.lives & 16384) == 0)
					{
						counter = 0;
						this.repainting = true;
						this.repaint();
					}

					if(outStrings[lineIdx] == null)
					{
						outStrings[lineIdx] = "";
					}

					if(hasMore != 0)
					{
						char ch;
						// Carriage returns are dropped; each newline starts the next string, up to
						// 458.
						if((ch = text.charAt(pos++)) != '\n' && ch != '\r')
						{
							char raw = ch;
							char mapped = (char)this.mapCharacter(ch);
							// A backslash followed by n in the text becomes a real line break.
							if(outStrings[lineIdx].endsWith("\\") && mapped == 'n')
							{
								outStrings[lineIdx] = outStrings[lineIdx].substring(0, outStrings[lineIdx].length() - 1);
								mapped = '\n';
							}

							outStrings[lineIdx] = outStrings[lineIdx] + mapped;
							// String 74 is also gathered unmapped into textName.
							if(74 == lineIdx)
							{
								LanguageText languageText = this.owner.cameraRig;
								languageText.textName = languageText.textName + raw;
							}
						}
						else if(ch == '\n' && ++lineIdx < 458)
						{
							outStrings[lineIdx] = "";
						}

						if(pos >= text.length())
						{
							hasMore = 0;
						}
					}
					else
					{
						// Once the text is used up, every remaining slot gets a placeholder chosen
						// by cameraIndex, so all 458 strings end up non-null.
						switch(this.cameraIndex)
						{
						case 0:
							outStrings[lineIdx++] = "English!";
							break;
						case 1:
							outStrings[lineIdx++] = "French!";
							break;
						case 2:
							outStrings[lineIdx++] = "Italian!";
							break;
						case 3:
							outStrings[lineIdx++] = "German!";
							break;
						case 4:
							outStrings[lineIdx++] = "Spanish!";
							break;
						default:
							outStrings[lineIdx++] = "Random!";
							break;
						}
					}

					if(lineIdx >= 458)
					{
						done = 1;
					}
				}
			}
			catch(Exception e)
			{
				if(stream != null)
				{
					stream.close();
				}

				this.repainting = false;
				// On a read error the number of strings reached so far is returned; 458 means the
				// whole table was filled.
				return lineIdx;
			}
			catch(Throwable e)
			{
				if(stream != null)
				{
					stream.close();
				}

				throw e;
			}

			stream.close();
			this.repainting = false;
			return lineIdx;
		}
		catch(Throwable undeclared)
		{
			throw sneakyRethrow(undeclared);
		}
	}

	final void formatTime(int millis)
	{
		if(millis <= 0)
		{
			this.owner.messageText2 = "";
			this.owner.messageText2 = this.owner.messageText2 + "--:--.--";
		}
		else
		{
			// 83450 ms gives "01:23.45"; minutes are not capped, and zero or negative time shows
			// dashes.
			int hundredths = millis / 10 % 100;
			int seconds = millis / 1000 % 60;
			int minutes = millis / 60000;
			if(minutes < 10)
			{
				this.owner.messageText2 = "0";
				this.owner.messageText2 = this.owner.messageText2 + minutes;
			}
			else
			{
				this.owner.messageText2 = new StringBuffer().append("").append(minutes).toString();
			}

			this.owner.messageText2 = this.owner.messageText2 + ":";
			if(seconds < 10)
			{
				this.owner.messageText2 = this.owner.messageText2 + 0;
			}

			this.owner.messageText2 = this.owner.messageText2 + seconds;
			this.owner.messageText2 = this.owner.messageText2 + ".";
			if(hundredths < 10)
			{
				this.owner.messageText2 = this.owner.messageText2 + 0;
			}

			this.owner.messageText2 = this.owner.messageText2 + hundredths;
		}
	}

	private void resetCars()
	{
		for(int idx = 0; idx < 4; ++idx)
		{
			// cars must hold at least four entries.
			this.cars[idx].resetPending = true;
		}

		this.loopStart = 0;
		this.loopEnd = 0;
		this.recPenalty = 0;
	}

	// Entries hold four ints each; the first three are sprite ids (-1 for none in the last two)
	private void updateSegments()
	{
		int track = this.config.trackIndex;
		// The previous entry's sprites are released before the next is loaded, so at most one
		// entry is held.
		if(this.elapsedRounds > 0)
		{
			int first = soundEvents[track][this.elapsedRounds];
			int second = soundEvents[track][this.elapsedRounds + 1];
			int third = soundEvents[track][this.elapsedRounds + 2];
			this.releaseSprite(first);
			if(second != -1)
			{
				this.releaseSprite(second);
			}

			if(third != -1)
			{
				this.releaseSprite(third);
			}
		}

		// The index steps 1, 5, 9 and so on, one four-int entry at a time; element 0 of the row is
		// never read here.
		if(this.elapsedRounds == 0)
		{
			this.elapsedRounds = 1;
		}
		else
		{
			this.elapsedRounds += 4;
		}

		// Entries load while the index is below bonusSpeed * 4; with bonusSpeed 3, those at 1, 5
		// and 9.
		if(this.elapsedRounds < this.bonusSpeed << 2)
		{
			int first = soundEvents[track][this.elapsedRounds];
			int second = soundEvents[track][this.elapsedRounds + 1];
			int third = soundEvents[track][this.elapsedRounds + 2];
			this.loadSprite(first, false);
			if(second != -1)
			{
				this.loadSprite(second, false);
			}

			if(third != -1)
			{
				this.loadSprite(third, false);
			}
		}

	}

	private void refreshHud()
	{
		try
		{
			this.stopSoundSlot(605);
			// With no frames left, 605 stays stopped and 608 is not restarted.
			if(this.frameCount3 <= 0)
			{
				return;
			}

			this.silenceSound(608);
			// Loops 608 unless lives has bit 4096 set, in which case it plays once.
			if((this.lives & 4096) == 0)
			{
				this.owner.loopSound(608);
				return;
			}

			this.owner.playSound(608);
		}
		catch(Exception e)
		{
			;
		}
	}

}
