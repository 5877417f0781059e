package com.ixtatec.fastfurious63d;

public final class GameCanvas extends BaseScreen implements Runnable
{
	int[] trackData;
	byte[][] chunkData = new byte[24][];
	static int screenWidth;
	static int screenHeight;
	boolean soundOn;
	int stateCode;
	boolean statusLoaded;
	boolean serverDataFlag;
	boolean dataReady;
	String statusText;
	int menuSelection;
	boolean paused;
	boolean levelSelectScreen;
	int menuTimer;
	int carSpecsScreen;
	BitmapFont backSprites;
	BitmapFont fontMenu;
	BitmapFont fontLarge;
	BitmapFont fontTitle;
	BitmapFont fontHud;
	BitmapFont fontDigits;
	BitmapFont fontDebug;
	BitmapFont fontExtra;
	MeshLoader meshLoader;
	Controller controller;
	ModeHeader modeHeader;
	Scoreboard scoreboard;
	EffectSystem animator;
	GameCanvas owner;
	short[] shortBuffer;
	private int[] colorData;
	int frameCounter;
	int cameraFrameCounter;
	int nearPlane;
	private int[] segmentLengths;
	private short[] indices;
	private int keyCount;
	int farPlane;
	int playerCam;
	int cameraIdx;
	byte[] dataBytes;
	int shakeVertical;
	int shakeHorizontal;
	NavMesh hudLayer;
	private MeshProbe effectQueue;
	RaceState config;
	private int boneCount;
	int[][] animFrames2;
	private int[] boneIndices;
	int bufferCount;
	private int[] checkpoints2;
	private int hitboxCount2;
	private int[] hitboxes;
	int[] collisionBoxes;
	private int collisionCount;
	int activeFrame;
	int currentKind;
	private int loopCount;
	private int[] loopTable;
	int[] animKeys;
	private int anchorX;
	private int anchorY;
	private int anchorZ;
	private int labelIndex;
	boolean entryActive;
	private int entryState;
	private int confirmState;

	private void loadVertexRecords(short[] record, int count, int index)
	{
		for (int i = 0; i < count; i++)
		{
			record[i*5] = owner.readShort(index);
			record[i*5 + 1] = (short) -owner.readShort(index);
			record[i*5 + 2] = owner.readShort(index);
			record[i*5 + 3] = -1;
			record[i*5 + 4] = 0;
		}
	}

	// Averages the step lengths between consecutive records using an integer distance estimate.
	private int averageTurnAngle(short[] record, int count)
	{
		int result = 0;
		for (int i = 0; i < count; i++)
		{
			if (i + 1 < count)
			{
				int dx = record[i*5] - record[(i + 1)*5];
				int dy = record[i*5 + 1] - record[(i + 1)*5 + 1];
				int abs_dx = dx < 0 ? -dx : dx;
				int abs_dy = dy < 0 ? -dy : dy;
				if (abs_dx < abs_dy)
				{
					int h = abs_dx;
					abs_dx = abs_dy;
					abs_dy = h;
				}
				// The larger of |dx| and |dy| is weighted 1007 and the smaller 441, over 1024. For
				// a step of (3, 4): a = 5351 - 160 = 5191, and (5191 + 512) >> 10 = 5.
				int a = abs_dx*1007 + abs_dy*441;
				if (abs_dx < (abs_dy << 4))
				{
					a -= abs_dx*40;
				}
				result += (a + 512) >> 10;
			}
		}
		// The sum has count-1 terms but is divided by count. A count of 0 throws
		// ArithmeticException.
		return result / count;
	}

	/**
	 * Needs count >= 2 and room for count+5 records of 5 shorts. Five records are appended that
	 * repeat the last step, for example (0,0),(10,5) gives (20,10),(30,15) and so on. Fields 3 and
	 * 4 of the new records are left untouched.
	 */
	private static void extrapolateRecords(short[] record, int count, int empty)
	{
		int preLastIndex = (count-2)*5;
		int lastIndex = (count-1)*5;
		short startX = record[preLastIndex];
		short startY = record[preLastIndex + 1];
		short height = record[preLastIndex + 2];
		short endX = record[lastIndex];
		short endY = record[lastIndex + 1];
		record[lastIndex + 2] = record[preLastIndex + 2];
		short dx = (short) (endX - startX);
		short dy = (short) (endY - startY);
		short newX = height;
		for (int i = 0; i < 5; i++)
		{
			short x = record[(count + i - 1)*5];
			short y = record[(count + i - 1)*5 + 1];
			record[(count + i)*5] = (short) (x + dx);
			record[(count + i)*5 + 1] = (short) (y + dy);
			record[(count + i)*5 + 2] = newX;
		}
	}

	private void projectRecords(short[] record, int recordSize)
	{
		effectQueue.reset();
		for (int i = 0, x = -1, y = -1; i < recordSize; i++)
		{
			// The probe is kept only while its x and y still match the previous query point.
			// Otherwise it is reset before the next snap.
			if (x != effectQueue.x || y != effectQueue.y)
			{
				effectQueue.reset();
			}
			x = (record[i*5] << 12);
			// The y sign flipped in loadVertexRecords is flipped back before the snap.
			y = (-record[i*5 + 1] << 12);
			hudLayer.snapToMesh(x, y, effectQueue);
			record[i*5 + 3] = effectQueue.key;
		}
	}

	private void loadSkeleton(int poolIndex)
	{
		int skeletonOffset = owner.getPageOffset(poolIndex);
		// The upper 16 bits hold the blob size in bytes, so it is halved to get a count of shorts.
		short skeletonSize = (short) (owner.trackData[poolIndex + 1] >> 16);
		short[] skeleton = new short[skeletonSize >> 1];
		for (int i = 0; i < skeletonSize >> 1; i++)
		{
			skeleton[i] = owner.readShort(skeletonOffset);
		}
		NavMesh _this = hudLayer;
		short[] _skeleton2 = skeleton;
		_this.dirty = false;
		int index = 0;
		_this.flagMask = -1;
		// Each offset is stored as a high short and a low short. The low short is masked so that
		// sign extension cannot clobber the high half.
		_this.offsetX = _skeleton2[index++] << 16;
		_this.offsetX |= _skeleton2[index++] & 0xffff;
		_this.offsetY = _skeleton2[index++] << 16;
		_this.offsetY |= _skeleton2[index++] & 0xffff;
		_this.offsetZ = _skeleton2[index++] << 16;
		_this.offsetZ |= _skeleton2[index++] & 0xffff;
		_this.scaleShift = _skeleton2[index++] - 8;
		// The offsets are rounded down to a multiple of 2^scaleShift by an arithmetic shift. With
		// scaleShift 4, 1000 becomes 992 and -1 becomes -16.
		if (_this.scaleShift >= 0)
		{
			_this.offsetX >>= _this.scaleShift;
			_this.offsetX <<= _this.scaleShift;
			_this.offsetY >>= _this.scaleShift;
			_this.offsetY <<= _this.scaleShift;
			_this.offsetZ >>= _this.scaleShift;
			_this.offsetZ <<= _this.scaleShift;
		}
		_this.vertexCount = _skeleton2[index++];
		_this.vertices = new ShortTriple[_this.vertexCount];
		for (int i = 0; i < _this.vertexCount; i++)
		{
			_this.vertices[i] = new ShortTriple(_this);
			_this.vertices[i].sizeX = _skeleton2[index++];
			_this.vertices[i].sizeY = _skeleton2[index++];
			_this.vertices[i].sizeZ = _skeleton2[index++];
		}
		_this.triangleCount = _skeleton2[index++];
		_this.triangles = new FaceData[_this.triangleCount];
		for (int i = 0; i < _this.triangleCount; i++)
		{
			_this.triangles[i] = new FaceData(_this);
			_this.triangles[i].flags = _skeleton2[index++];
			_this.triangles[i].vertexIndices[0] = _skeleton2[index++];
			_this.triangles[i].vertexIndices[1] = _skeleton2[index++];
			_this.triangles[i].vertexIndices[2] = _skeleton2[index++];
			_this.triangles[i].uvIndices[0] = _skeleton2[index++];
			_this.triangles[i].uvIndices[1] = _skeleton2[index++];
			_this.triangles[i].uvIndices[2] = _skeleton2[index++];
		}
		_this = hudLayer;
		// flagMask is -1 while parsing and is then replaced by config.initialState.
		int _skeleton2Size = config.initialState;
		_this.flagMask = _skeleton2Size;
		owner.releaseBlob(poolIndex);
	}

	final void loadShortTable()
	{
		int i = owner.getPageOffset(787);
		short charsLength = (short) (owner.trackData[788] >> 16);
		shortBuffer = new short[charsLength >> 1];
		for (int j = 0; j < charsLength >> 1; j++)
		{
			int low = owner.readUnsignedByte(i);
			int high = owner.readUnsignedByte(i);
			short val = (short) ((high << 8) | low);
			shortBuffer[j] = val;
		}
		owner.releaseBlob(787);
	}
	final void loadIntTable()
	{
		int i = owner.getPageOffset(703);
		short shortBufferLength = (short) (owner.trackData[703 + 1] >> 16);
		colorData = new int[shortBufferLength >> 2];
		for (int j = 0; j < shortBufferLength >> 2; j++)
		{
			int a = owner.readUnsignedByte(i);
			int b = owner.readUnsignedByte(i);
			int c = owner.readUnsignedByte(i);
			int d = owner.readUnsignedByte(i);

			// Four bytes are packed little-endian, so the first byte read lands in the lowest 8
			// bits.
			colorData[j] = (d << 24) | (c << 16) | (b << 8) | (a);
		}
		owner.releaseBlob(703);
	}

	/**
	 * Q14 multiply. The multiply happens in 32 bits before the shift, so a*b itself must fit in an
	 * int. Example: 16384*16384 = 2^28, and >> 14 gives 16384 (1.0).
	 */
	private int fixedMultiply(int a, int b)
	{
		long product;
		assertCheck((product = (long)a * (long)b) >= -2147483648L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1933, owner);
		assertCheck(product <= 2147483647L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1934, owner);
		return (a * b) >> 14;
	}

	/**
	 * Q14 divide: 8192 / 16384 gives 8192 (0.5). A b of 0 throws ArithmeticException.
	 */
	private int fixedDivide(int a, int b)
	{
		long quotient;
		assertCheck((quotient = ((long) a << 14) / (long) b) >= -2147483648L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1940, owner);
		assertCheck(quotient <= 2147483647L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1941, owner);
		return (int)quotient;
	}
	/**
	 * Same as fixedDivide, but the result is in Q22.
	 */
	private int fixedDivide22(int a, int b)
	{
		long quotient;
		assertCheck((quotient = ((long) a << 22) / (long) b) >= -2147483648L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1947, owner);
		assertCheck(quotient <= 2147483647L, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1948, owner);
		return (int)quotient;
	}
	// Fixed-point atan2 of (a, b); half a turn is 8388608.
	final int fixedAngle(int a, int b)
	{
		if (b == 0.0F)
		{
			if (a > 0.0F)
			{
				return 4194304;
			}
			else if (a == 0.0F)
			{
				return 0;
			}
			else
			{
				return -4194304;
			}
		}
		else
		{
			int is_negative = 0;
			int b_f = 0;
			int ret;
			if (Math.abs(a) <= Math.abs(b))
			{
				assertCheck((b_f = fixedDivide(a, b)) <= 65536, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1980, owner);
				assertCheck(b_f >= -65536, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1981, owner);
				if (b < 0)
				{
					is_negative = 1;
				}
				// The ratio r is in Q14 and the result is (r << 22) / (25750 + 7209*r*r), with the
				// denominator also in Q14.
				int b_pow_f = (25750 + fixedMultiply(7209, fixedMultiply(b_f, b_f)));
				ret = fixedDivide22(b_f, b_pow_f);
				// A negative b moves the angle by half a turn, toward the side given by the sign
				// of a.
				if (is_negative != 0)
				{
					if (a < 0)
					{
						ret -= 8388608;
					}
					else
					{
						ret += 8388608;
					}
				}
			}
			else
			{
				int a_f = fixedDivide(b, a);
				assertCheck(a_f <= 65536, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1993, owner);
				assertCheck(a_f >= -65536, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 1994, owner);
				int a_pow_f = (25750 + fixedMultiply(7209, fixedMultiply(a_f, a_f)));
				// When |a| > |b|, the ratio is inverted and its angle is subtracted from the
				// quarter turn.
				ret = (4194304 - fixedDivide22(a_f, a_pow_f));
				// Both sub-cases subtract half a turn, whatever the sign of b.
				if (a < 0)
				{
					if (b < 0)
					{
						ret -= 8388608;
					}
					else
					{
						ret -= 8388608;
					}
				}
			}

			return ret;
		}
	}

	/**
	 * Each bone reads two bytes of indices, then a positive frame count, then that many ints, each
	 * built from a high short and a low short.
	 */
	private void loadBones(int poolIndex)
	{
		int offset = owner.getPageOffset(poolIndex);
		boneCount = owner.readShort(offset);
		assertCheck(boneCount > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 2062, owner);
		animFrames2 = new int[boneCount][];
		boneIndices = new int[boneCount << 1];
		int i = 0;
		while (i < boneCount)
		{
			boneIndices[i << 1] = owner.readUnsignedByte(offset);
			boneIndices[(i << 1) + 1] = owner.readUnsignedByte(offset);
			int k;
			assertCheck((k = owner.readShort(offset)) > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 2094, owner);
			animFrames2[i] = new int[k];
			int l = 0;
			while (l < k)
			{
				int packed = (owner.readShort(offset) & 0xffff) << 16;
				packed |= (owner.readShort(offset) & 0xffff);
				animFrames2[i][l] = packed;

				l++;
			}

			i++;
		}
		owner.releaseBlob(poolIndex);
	}

	private void loadJoints(int poolIndex)
	{
		if(poolIndex == -1)
		{
			bufferCount = 0;
			checkpoints2 = null;
			return;
		}
		int offset = owner.getPageOffset(poolIndex);
		// The first short is read and discarded; the count is the second short.
		short i = owner.readShort(offset);
		i = owner.readShort(offset);
		bufferCount = i;
		assertCheck(bufferCount > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\game_share.hpp", 2260, owner);
		checkpoints2 = new int[bufferCount << 1];
		i = 0;
		while(i < bufferCount)
		{
			int j = owner.readShort(offset);
			int k = owner.readShort(offset);
			checkpoints2[i << 1] = j;
			checkpoints2[(i << 1) + 1] = k;
			i++;
		}
		owner.releaseBlob(poolIndex);
	}
	private void loadHitboxes()
	{
		if(owner.config.hitboxOffset == -1)
		{
			hitboxCount2 = 0;
			hitboxes = null;
			return;
		}
		int offset = owner.getPageOffset(owner.config.hitboxOffset);
		hitboxCount2 = owner.readShort(offset);
		hitboxes = new int[hitboxCount2 << 2];
		int i = 0;
		while(i < hitboxCount2)
		{
			// The first field stays unscaled. The other three are scaled by 16, and the second is
			// also negated.
			hitboxes[i << 2] = owner.readShort(offset);
			hitboxes[(i << 2) + 1] = owner.readShort(offset) << 4;
			hitboxes[(i << 2) + 2] = -owner.readShort(offset) << 4;
			hitboxes[(i << 2) + 3] = owner.readShort(offset) << 4;
			i++;
		}
		owner.releaseBlob(owner.config.hitboxOffset);
	}

	private void loadCollisionData()
	{
		activeFrame = -1;
		currentKind = -1;
		// Both tables must be present; if either is -1, both are cleared.
		if(config.collisionOffset == -1 || config.loopOffset == -1)
		{
			collisionCount = 0;
			collisionBoxes = null;
			loopCount = 0;
			loopTable = null;
			return;
		}
		int offset = getPageOffset(config.collisionOffset),
			i = 0;
		// The count is an unsigned byte, so there are 0 to 255 boxes.
		collisionCount = readUnsignedByte(offset);
		collisionBoxes = new int[collisionCount*6];
		i = 0;
		while(i < collisionCount)
		{
			collisionBoxes[i*6] = readShort(offset);
			collisionBoxes[i*6 + 1] = readShort(offset) << 4;
			collisionBoxes[i*6 + 2] = readShort(offset) << 4;
			collisionBoxes[i*6 + 3] = readShort(offset);
			// Slot 3 holds the square of the value read, so 12 becomes 144.
			collisionBoxes[i*6 + 3] *= collisionBoxes[i*6 + 3];
			collisionBoxes[i*6 + 4] = readShort(offset);
			collisionBoxes[i*6 + 5] = readShort(offset);
			i++;
		}
		releaseBlob(config.collisionOffset);
		offset = getPageOffset(config.loopOffset);
		loopCount = readUnsignedByte(offset);
		loopTable = new int[loopCount<<2];
		i = 0;
		while(i < loopCount)
		{
			loopTable[i << 2] = readShort(offset) << 4;
			loopTable[(i << 2) + 1] = readShort(offset) << 4;
			loopTable[(i << 2) + 2] = readShort(offset) << 4;
			loopTable[(i << 2) + 3] = readShort(offset);
			i++;
		}
		releaseBlob(config.loopOffset);
	}
	private void loadAnimKeys()
	{
		if(!owner.config.hasAnimKeys)
		{
			animKeys = null;
			return;
		}
		int trackFlag = owner.config.getTrackFlag();
		int varCount = LevelTable.table[trackFlag][0][3];
		// The array holds twice varCount, but only the first varCount entries are filled; the rest
		// stay 0.
		animKeys = new int[varCount<<1];
		for(int i = 0; i < varCount; i++)
		{
			animKeys[i] = LevelTable.table[trackFlag][0][i + 4];
		}
	}
	private void loadAnchors(int poolIndex)
	{
		int offset = getPageOffset(poolIndex);
		anchorX = readShort(offset) << 4;
		anchorY = readShort(offset) << 4;
		anchorZ = readShort(offset) << 4;
		releaseBlob(config.collisionOffset);
	}
	private void loadPathSegments()
	{
		// This holds the same array as allCars[0].pathIndices, not a copy.
		indices = owner.allCars[0].pathIndices;
		keyCount = owner.allCars[0].pathCount;
		segmentLengths = new int[keyCount];
		for( int i = 0; i < keyCount - 1; i++ )
		{
			int x1 = indices[i * 5] << 4;
			int x2 = indices[(i+1) * 5] << 4;
			int y1 = indices[i * 5 + 1] << 4;
			int y2 = indices[(i+1) * 5 + 1] << 4;
			// The step is scaled by 16, squared, and shifted down by 8, then rooted and shifted up
			// by 4. A step of (3,4) gives 9 + 16 = 25, root 5, times 16 = 80. The last entry stays
			// 0.
			segmentLengths[i] = (int) MeshLoader.sqrt((float)((x2 - x1) * (x2 - x1) >> 8) + ((y2 - y1) * (y2 - y1) >> 8)) << 4;
		}
	}
	private void clearPathSegments()
	{
		segmentLengths = null;
		indices = null;
	}
	static int scaleBy117(int f)
	{
		return f*117;
	}
	static int scaleBy900Shift16(int f)
	{
		// 65536 maps to 900. An |f| above about 2386000 overflows before the shift.
		return f*900>>16;
	}
	static int scaleBy559Shift16(int f)
	{
		return f*559>>16;
	}

	final void updateState()
	{
		// While the animator is not done, it is reset and results are shown, and the entry state
		// is left unchanged.
		if(!owner.animator.isDone)
		{
			owner.animator.reset();
			showResults();
			return;
		}
		labelIndex = owner.cameraOffset;
		owner.animator.advance();
		if(owner.animator.isActive())
		{
			entryState = 7;
			confirmState = 0;
		}
		else
		{
			if(!owner.animator.isLooping)
			{
				entryState = 8;
			}
			else
			{
				entryState = 5;
			}
		}
		entryActive = false;
	}

	final int drawCenteredText(int offset)
	{
		int textHeight = 0;
		textHeight = getSpriteWidth(376);
		owner.drawSprite(376, (screenWidth >> 1) - (textHeight >> 1), 10);
		// Text starts 10 pixels below sprite 376, which itself sits 10 pixels from the top.
		textHeight = 10 + (getSpriteHeight(376) + 10);
		if(offset > -1)
		{
				// Labels that do not fit within 20 pixels of the screen width fall back to
				// backSprites.
				if(fontLarge.measureWidth(owner.cameraRig.labels[offset], 0, owner.cameraRig.labels[offset].length()) < screenWidth - 20)
				{
					fontLarge.drawString(owner.cameraRig.labels[offset], 0, owner.cameraRig.labels[offset].length(), screenWidth >> 1, textHeight, 1);
				}
				else
				{
					backSprites.drawString(owner.cameraRig.labels[offset], 0, owner.cameraRig.labels[offset].length(), screenWidth >> 1, textHeight, 1);
				}
		}
		// The returned y always advances by the fontLarge height, even when offset is -1 or the
		// other font drew the label.
		textHeight += (fontLarge.getHeight());
		return textHeight;
	}

	private void drawRect(int x, int y, int w, int h)
	{
		fillRect(x, y, w, h, 0x00ffffff);
	}
}
