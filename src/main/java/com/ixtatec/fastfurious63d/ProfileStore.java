/*
 * Holds the player's progress in memory and copies it to and from one record in the FFL_profile
 * record store. load first calls save(true), which writes a default record whenever the store does
 * not hold exactly one record. It then reads that record back, and a wrong length, wrong version
 * byte or read failure wipes the profile through clearProfile. saveProfile deletes the store so
 * that save(false) writes the current values. The read and write helpers share the offset cursor,
 * which each pass resets first.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps the profile as one 647-byte record in store FFL_profile: version byte 52, 3 ints, 5
 * shorts, 35 scores, 35 times, 35 stars, 9 medals, 36 unlocked cars and 24 timer bytes
 * (1+12+10+420+36+144+24 = 647).
 */
final class ProfileStore {
	public GameCanvas             game;

	/**
	 * Cleared by resetProfile but never written to or read from the record.
	 */
	public char[]                 playerName    = new char[15];

	/**
	 * Byte cursor that every read and write helper uses and advances; the achievement bytes
	 * advance it through game.achievementTracker.game.profile.
	 */
	public int                    offset;
	// 4 byte progress
	public int                    progress;

	// 4 byte best time
	public int                    bestTime;
	// 4 byte best score
	public int                    bestScore;
	// 2 byte music on
	public boolean                musicOn;
	// 2 byte sound on
	public boolean                soundOn;
	// 2 byte bonus car given
	public boolean                bonusCarGiven;
	// 2 byte tutorial seen
	public boolean                tutorialSeen;
	// 2 byte board notice shown
	public boolean                boardNoticeShown;

	// 4 byte best points per race
	public int[]                  raceBestPoints;
	// 4 byte best time per race
	public int[]                  raceBestTimes;
	// 4 byte each level info
	public int[]                  levelStars;
	// 4 byte each medal info
	public int[]                  medals;
	// 4 byte each unlocked car info
	public int[]                  unlockedCars;

	/**
	 * Reset along with the profile but not part of the stored record.
	 */
	public int                    selectedSlot;
	public int                    lastLevel;

	public ProfileStore(GameCanvas g) {
		game = g;

		resetProfile();
	}

	private void resetProfile() {
		game.recordStoreFull = false;

		progress = 0;

		bestTime = 0;
		bestScore = 0;
		musicOn = false;
		soundOn = false;

		bonusCarGiven = false;
		tutorialSeen = false;
		boardNoticeShown = false;

		raceBestPoints = new int[35];
		raceBestTimes = new int[35];
		levelStars = new int[35];
		medals = new int[9];
		unlockedCars = new int[36];

		selectedSlot = 0;
		lastLevel = 0;

		for (int i = 0; i < 15; i++) {
			this.playerName[i] = 0;
		}

		for (int i = 0; i < 35; i++) {
			raceBestTimes[i] = 0;
			raceBestPoints[i] = 0;
		}

		for (int i = 0; i < 35; i++) {
			levelStars[i] = 0;
		}

		for (int i = 0; i < 9; i++) {
			medals[i] = 0;
		}
		// The top bit of medals[0] is cup 0's flag, so a fresh profile has hasCupFlag(0) true.
		medals[0] |= 0x80000000;

		for (int i = 0; i < 36; i++) {
			unlockedCars[i] = 0x00;
		}

		// Car 0 starts unlocked.
		unlockedCars[0] = 0x01;
		if (game.achievementTracker != null && game.achievementTracker.enabled) {
			for (int i = 0; i < 24; i++) {
				game.achievementTracker.slots[i].flags = 0;
			}
		}
	}

	/**
	 * Stored big-endian: 0x12345678 becomes the bytes 12 34 56 78 at offset..offset+3.
	 */
	private void writeInt(byte profileData[], int value) {
		profileData[offset] = (byte) (value >> 24);
		profileData[offset + 1] = (byte) (value >> 16);
		profileData[offset + 2] = (byte) (value >> 8);
		profileData[offset + 3] = (byte) (value);
		offset += 4;
	}

	/**
	 * The first byte is sign-extended, but the three left shifts push those extra bits out, so
	 * every int round-trips through writeInt.
	 */
	public final int readInt(byte profileData[]) {
		int v = profileData[offset];
		v <<= 8;
		v |= profileData[offset + 1] & 0x000000FF;
		v <<= 8;
		v |= profileData[offset + 2] & 0x000000FF;
		v <<= 8;
		v |= profileData[offset + 3] & 0x000000FF;
		offset += 4;
		return v;
	}

	private void writeShort(byte profileData[], int value) {
		profileData[offset] = (byte) (value >> 8);
		profileData[offset + 1] = (byte) (value);
		offset += 2;
	}

	/**
	 * Unlike readInt, the high byte keeps its sign: FF FF reads as -1 and 80 00 as -32768. The
	 * flags stored here are only 0 or 1.
	 */
	public final int readShort(byte profileData[]) {
		int v = profileData[offset];
		v <<= 8;
		v |= profileData[offset + 1] & 0x000000FF;
		offset += 2;
		return v;
	}

	/**
	 * Writes only when the store does not hold exactly one record. If one record is present, it
	 * only closes the store, so calling save(false) without deleting the store first writes
	 * nothing.
	 */
	public final void save(boolean resetFirst) {
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("FFL_profile", true);
			if (recordStore.getNumRecords() != 1) {
				if (recordStore.getNumRecords() > 0) {
					recordStore.closeRecordStore();
					RecordStore.deleteRecordStore("FFL_profile");
					recordStore = RecordStore.openRecordStore("FFL_profile", true);
				}

				// With resetFirst set, in-memory values are reset first, so the new record holds
				// defaults; with it clear, the current values are written.
				if (resetFirst) {
					resetProfile();
				}
				// Running offsets: the version byte ends at 1, the three ints at 13, the five
				// shorts at 23, the three 35-int arrays at 443, the medals at 479, the cars at 623
				// and the 24 timer bytes at 647.
				byte[] profileData = new byte[647];
				offset = 0;

				profileData[offset] = 52;
				offset += 1;

				writeInt(profileData, progress);
				writeInt(profileData, bestTime);
				writeInt(profileData, bestScore);

				writeShort(profileData, musicOn ? 1 : 0);
				writeShort(profileData, soundOn ? 1 : 0);
				writeShort(profileData, bonusCarGiven ? 1 : 0);

				writeShort(profileData, tutorialSeen ? 1 : 0);
				writeShort(profileData, boardNoticeShown ? 1 : 0);

				// Times are written before points, and load reads them in this same order.
				for (int i = 0; i < 35; i++) {
					writeInt(profileData, raceBestTimes[i]);
				}

				for (int i = 0; i < 35; i++) {
					writeInt(profileData, raceBestPoints[i]);
				}

				for (int i = 0; i < 35; i++) {
					writeInt(profileData, levelStars[i]);
				}

				for (int i = 0; i < 9; i++) {
					writeInt(profileData, medals[i]);
				}

				for (int i = 0; i < 36; i++) {
					writeInt(profileData, unlockedCars[i]);
				}

				// The timer bytes advance game.achievementTracker.game.profile's offset; offset here reaches
				// 647 only when that object is this store and achievementTracker is enabled.
				if (game.achievementTracker.enabled) {
					for (int i = 0; i < 24; i++) {
						ProfileStore store = game.achievementTracker.game.profile;
						profileData[store.offset] = game.achievementTracker.slots[i].flags;
						store.offset += 1;
					}
				}

				GameCanvas.assertCheck(offset == 647, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\profile.h", 351, game);
				try {
					recordStore.addRecord(profileData, 0, 647);
				} catch (RecordStoreException e) {
					// closed first, or clearProfile cannot delete the store
					recordStore.closeRecordStore();
					throw e;
				}
			}
			recordStore.closeRecordStore();
			// A completed save clears recordStoreFull; only a full record store sets it.
			game.recordStoreFull = false;
		} catch (RecordStoreFullException e) {
			// RecordStoreFullException and InvalidRecordIDException are subclasses of
			// RecordStoreException, so Java requires them to be caught first. Every failure ends
			// in clearProfile.
			game.recordStoreFull = true;
			clearProfile();
		} catch (InvalidRecordIDException e) {
			clearProfile();
		} catch (RecordStoreException e) {
			clearProfile();
		} catch (Exception e) {
			e.printStackTrace();
			clearProfile();
		}
	}

	public final void load() {
		// Makes sure the store exists with one record, so opening it below without create does not
		// fail on a first run.
		save(true);
		try {
			RecordStore recordStore = RecordStore.openRecordStore("FFL_profile", false);
			if (recordStore.getNumRecords() != 1) {
				recordStore.closeRecordStore();
				clearProfile();
				return;
			}

			// A new store numbers its first record 1. Any other ID throws
			// InvalidRecordIDException, which is caught as a RecordStoreException.
			byte[] profileData = recordStore.getRecord(1);
			recordStore.closeRecordStore();

			if (profileData == null) {
				clearProfile();
				return;
			}

			if (profileData.length != 647) {
				clearProfile();
				return;
			}

			if (profileData[0] != 52) {
				clearProfile();
				return;
			}
			offset = 0;
			offset += 1;

			progress = readInt(profileData);

			bestTime = readInt(profileData);
			bestScore = readInt(profileData);

			musicOn = readShort(profileData) != 0;
			soundOn = readShort(profileData) != 0;
			bonusCarGiven = readShort(profileData) != 0;

			tutorialSeen = readShort(profileData) != 0;
			boardNoticeShown = readShort(profileData) != 0;

			for (int i = 0; i < 35; i++) {
				raceBestTimes[i] = readInt(profileData);
			}

			for (int i = 0; i < 35; i++) {
				raceBestPoints[i] = readInt(profileData);
			}

			for (int i = 0; i < 35; i++) {
				levelStars[i] = readInt(profileData);
			}

			for (int i = 0; i < 9; i++) {
				medals[i] = readInt(profileData);
			}

			for (int i = 0; i < 36; i++) {
				unlockedCars[i] = readInt(profileData);
			}

			if (game.achievementTracker.enabled) {
				for (int i = 0; i < 24; i++) {
					ProfileStore store = game.achievementTracker.game.profile;
					game.achievementTracker.slots[i].flags = profileData[store.offset];
					store.offset += 1;
				}
			}

			GameCanvas.assertCheck(offset == 647, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\profile.h", 281, game);
		} catch (RecordStoreFullException e) {
			game.recordStoreFull = true;
			clearProfile();
		} catch (RecordStoreException e) {
			clearProfile();
		}
	}

	public final void saveProfile() {
		try {
			// A missing store is ignored. Any other failure resets memory through clearProfile, so
			// save(false) then writes defaults.
			RecordStore.deleteRecordStore("FFL_profile");
		} catch (RecordStoreNotFoundException e) {
			// No such record.
		} catch (RecordStoreException e) {
			clearProfile();
		}
		save(false);
	}

	public final void clearProfile() {
		try {
			RecordStore.deleteRecordStore("FFL_profile");
		} catch (RecordStoreNotFoundException e) {
			// No such record.
		} catch (RecordStoreException e) {
		}
		resetProfile();

		System.err.println("Profile Cleared");
	}

	public final boolean isCarUnlocked(int index) {
		// Only the value 1 counts as unlocked.
		if (unlockedCars[index] == 1) {
			return true;
		} else {
			return false;
		}
	}

	public final void unlockCar(int index) {
		// Marks the car in memory only, then reports event 12 to the achievement tracker.
		unlockedCars[index] = 1;

		game.achievementTracker.onEvent((short) 12, -1);
	}

	public final int countUnlockedCars() {
		int result = 0;
		for (int i = 0; i < 36; i++) {
			if (isCarUnlocked(i)) {
				result += 1;
			}
		}
		return result;
	}

	public final boolean isMissionDone(int cup, int index) {
		GameCanvas.assertCheck((cup >= 0) && (cup < 9), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\profile.h", 1424, game);
		// Element 0 of each LEVEL_DATA row is skipped: cup 2, mission 0 reads LEVEL_DATA[2][1] as
		// its levelStars index, and only the value 1 there means done.
		index = GameData.LEVEL_DATA[cup][index + 1];

		if (levelStars[index] == 1) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean allMissionsDone() {
		boolean res = true;
		// The res test stops the outer loop after the first unfinished mission.
		for (int c = 0; res && c < 9; c++) {
			int missionCount = RaceState.countVisible(c);
			for (int m = 0; m < missionCount; m++) {
				if (!game.profile.isMissionDone(c, m)) {
					res = false;
					break;
				}
			}
		}

		return res;
	}

	public final int getHighestCupIndex() {
		// Returns the cup just before the first cup in 1..8 that lacks its flag; with flags only
		// on cups 0..2, the result is 2, and with every flag 8.
		for (int i = 1; i < 9; i++) {
			if (!hasCupFlag(i)) {
				return (i - 1);
			}
		}
		return 8;
	}

	public final boolean hasMedal(int cup, int medal) {
		GameCanvas.assertCheck((cup >= 0) && (cup < 9), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\profile.h", 1469, game);
		boolean result = false;
		// Medals are bits 1, 2 and 4 of medals[cup], and any other medal value returns false. For
		// example, 0x80000005 holds medals 1 and 4 plus the cup flag.
		switch (medal) {
		case 1:
			result = (medals[cup] & 1) != 0;
			break;
		case 2:
			result = (medals[cup] & 2) != 0;
			break;
		case 4:
			result = (medals[cup] & 4) != 0;
			break;
		}
		return result;
	}

	public final boolean hasCupFlag(int cup) {
		GameCanvas.assertCheck((cup >= 0) && (cup < 9), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\profile.h", 1488, game);
		return (medals[cup] & 0x80000000) == 0x80000000;
	}
}
