package com.ixtatec.fastfurious63d;
import java.util.Random;

/**
 * Race screen state shared with the Car objects, which reach back through their game field.
 * runPhase moves between modes 1 to 7, and the end-of-race branch reads and writes many of these
 * fields.
 */
public final class GameCanvas extends BaseScreen implements Runnable {
	static int screenWidth;
	static int screenHeight;

	private Random rand = new Random(System.currentTimeMillis());
	private Handler audioPlayer = null;

	int mode;
	private int comboStep;
	private boolean comboReady;
	private int frameDelay2;
	private int cameraMode3;
	private int rowOffset;
	private int pendingAction;
	private int choice;

	private boolean bonusPaused;

	private int bonusTicks;
	private boolean bonusActive;

	private int fxTimer;
	private boolean allowCheer;
	private boolean raceActive;

	int boostTimer;
	int carIndex;
	int bestTime2;
	private int ambientSoundId;

	boolean active3;

	int difficulty;
	int[] trackData;
	byte[][] chunkData = new byte[24][];
	int selectedCarIndex;
	int checkpointX;
	short[] leftTrack;
	short[] rightTrack;
	private short[] bodyVertsC;
	private short[] bodyVertsD;

	int cameraIndex2;

	int checkpointA;
	int checkpointB;

	Car[] cars;
	Car[] allCars;

	int checkpointZ;

	int keyState;
	int finishedCars;
	int bestSpeed;
	int bestDist;
	int bestTime;
	byte[] soundData;
	byte[] bufferB;
	byte[] imageData;
	byte[] bufferD;
	byte[] bufferE;
	byte[] bufferF;
	byte[] musicData;
	int bonusScore;
	byte[] animFrames;
	byte[] animTimes;
	byte[] animFlags;
	byte[] blobE;
	byte[] blobF;
	byte[] blobG;
	byte[] blobH;
	int frameIndex;
	int distance;
	int recPenalty;
	int bufferCount;

	int actionMask;
	ItemList[] actors;
	AchievementTracker timer;

	ProfileStore cacheState;

	RaceState config;

	boolean hasPlayerCar;

	BitmapFont hudLayer2;
	BitmapFont backSprites;
	BitmapFont activePanel;
	BitmapFont carSelectScreen;

	PopupQueue overlay;

	LanguageText cameraRig;

	MenuScreen audio;

	EffectSystem animator;

	boolean fadeOut;
	BitmapFont carSprite;
	BitmapFont fontLarge;
	boolean finished3;
	boolean finished4;
	boolean finished5;
	int frameCount3;
	boolean soundOn;
	private int mapCount;
	private int flagsHeader;
	BitmapFont cameraNode;

	GameCanvas owner;

	boolean paused;
	int recordCount;
	int cursorIndex;
	int checkpointW;
	int loopStart;
	int loopEnd;
	int activeCamera;

	int levelIndex;

	int actorCount;
	byte[] pointerData;
	int ammo;
	int lapProgress;
	int savedLane;
	int gameTime;
	int cameraOffset;
	short[] shortBuffer;
	String messageText2 = "";
	int buttons;
	int savedDist;
	String statusText;

	int lives;

	int level;

	int cameraIndex;

	/**
	 * Switches to newMode and runs its setup. Every branch swallows its own exceptions, so
	 * bonusPaused is always cleared at the end, even when setup fails partway.
	 */
	final void runPhase(int newMode) {
		this.bonusPaused = true;
		int previousMode = this.mode;

		// The byte cast means a value outside -128..127 wraps before it is stored.
		this.mode = (byte) newMode;
		// Mode 3 skips the immediate repaint and the gc call. Every other mode does both before
		// setup.
		if (newMode != 3) {
			this.repaintNow();
			System.gc();
		}

		try {
			if (newMode == 1) {
				try {
					GameCanvas game = this;
					// With cameraMode3 at 8 the race resumes and none of the reset below runs. In
					// game mode 5 the selected car is unlinked from its prev/next chain and made
					// active again.
					if (game.cameraMode3 == 8) {
						if (game.config.gameMode == 5) {
							// 把选中的车辆从链表中摘下并重新激活
							game.allCars[game.selectedCarIndex].active = true;
							game.allCars[game.selectedCarIndex].linked = false;
							if (game.allCars[game.selectedCarIndex].prev != null) {
								// The previous car is flagged linked only when it has a previous
								// car of its own.
								if (game.allCars[game.selectedCarIndex].prev.prev != null) {
									game.allCars[game.selectedCarIndex].prev.linked = true;
								}

								game.allCars[game.selectedCarIndex].prev.next = game.allCars[game.selectedCarIndex].next;
								game.allCars[game.selectedCarIndex].next.prev = game.allCars[game.selectedCarIndex].prev;
								game.allCars[game.selectedCarIndex].prev = null;
								game.allCars[game.selectedCarIndex].next = null;
							}
						}
					} else {
						// Fresh start: clears the selection, timers, counters and messages before
						// the mode-specific limits are set.
						game.selectedCarIndex = -1;
						AchievementTracker tracker;
						(tracker = game.owner.timer).suspended = true;
						tracker.lockDepth = 0;
						game.owner.timer.reset();
						game.buttons = 0;
						game.mapCount = 0;
						game.clearMessage();
						game.boostTimer = 0;
						game.carIndex = 0;
						game.bestTime2 = 0;
						game.gameTime = 0;
						if (game.config.gameMode == 4) {
							int unusedCount = 0;
							if (game.config.chapter == 1) {
								// Limits are in milliseconds: 105000 is 1:45, 90000 is 1:30 and
								// 120000 is 2:00.
								game.config.timeLimit = 105000;
							} else if (game.config.chapter == 4) {
								game.config.timeLimit = 90000;
							} else {
								game.config.timeLimit = 120000;
							}
						} else if (game.config.gameMode == 5) {
							game.config.timeLimit = 10000;
							// With timeLimit at 10000 this sets levelIndex to 10001.
							game.levelIndex = game.config.timeLimit + 1;
						}

						if (game.config.skipCountdown) {
							// The first 4000 ms of gameTime are the countdown, and race time is
							// always taken as gameTime - 4000. Starting at 4000 skips the
							// countdown.
							game.owner.gameTime = 4000;
						}

						if (game.owner.config.gameMode == 3) {
							game.checkpointA = 0;
							game.checkpointB = 4000;
							if (game.config.chapter == 3) {
								game.bonusScore = 32000;
							} else {
								game.bonusScore = 17000;
							}
						}

						if (game.owner.config.gameMode != 2 && game.owner.config.gameMode != 4) {
							// The player car takes input in every game mode except 2 and 4. Those
							// two modes also clear the aborted flag.
							game.cars[0].controllable = true;
						} else {
							game.cars[0].controllable = false;
							game.config.aborted = false;
						}

						for (int idx = 0; idx < 4; idx++) {
							game.cars[idx].stopped = false;
						}

						if (game.owner.config.gameMode == 2) {
							// Track points are scaled by 16 into car coordinates. For example, a
							// track x of 25 becomes 400.
							game.cars[0].x = game.rightTrack[0] << 4;
							game.cars[0].y = game.rightTrack[1] << 4;
							game.cars[1].x = game.leftTrack[0] << 4;
							game.cars[1].y = game.leftTrack[1] << 4;
							game.cars[2].x = game.bodyVertsC[0] << 4;
							game.cars[2].y = game.bodyVertsC[1] << 4;
							game.cars[3].x = game.bodyVertsD[0] << 4;
							game.cars[3].y = game.bodyVertsD[1] << 4;

							for (int idx = 0; idx < 4; idx++) {
								if (game.cars[idx].position.segment != null) {
									ColumnInfo columnInfo = game.cars[idx].position.grid.columns[game.cars[idx].position.segment.columnIndex];
									int kind;
									// laneBase is kind * 117. The shift binds after the multiply
									// and divide, so laneSpan is (sizeHint * 100 / 100) * 2. For
									// example, sizeHint 30 gives 60.
									game.cars[idx].laneBase = (kind = columnInfo.kind) * 117;
									game.cars[idx].laneSpan = columnInfo.sizeHint * 100 / 100 << 1;
								}
							}
						} else if (game.owner.config.gameMode == 4) {
							for (int idx = 0; idx < 4; idx++) {
								if (game.cars[idx].position.segment != null) {
									ColumnInfo columnInfo = game.cars[idx].position.grid.columns[game.cars[idx].position.segment.columnIndex];
									int kind;
									game.cars[idx].laneBase = (kind = columnInfo.kind) * 117;
									game.cars[idx].laneSpan = columnInfo.sizeHint * 100 / 100 << 1;
								}
							}
						}

						game.updateTimers(16);
					}
				} catch (Exception e) {
				}
			} else if (newMode == 2) {
				try {
					GameCanvas game = this;
					repaintNow();
					game.comboStep = -2;
					game.buttons = 0;
					game.comboReady = false;
					game.frameDelay2 = 0;
					game.bonusActive = false;
					GameCanvas game2 = game;
					game.rowOffset = Math.abs(game.rand.nextInt()) % 3;
				} catch (Exception e) {
				}
			} else if (newMode == 3) {
				try {
					int lastMode = previousMode;
					GameCanvas game = this;
					this.buttons = 0;
					this.cameraOffset = 0;
					this.owner.timer.lock();
					this.owner.overlay.pause();
					game.bonusActive = false;
					game.bonusTicks = 0;
					game.playOnce(608);
					game.stopSoundSlot(608);

					try {
						// Kept in its own try so a failure here does not skip stopAll and the
						// remaining sound calls.
						game.silenceSound(605);
					} catch (Exception e) {
					}

					GameCanvas game2 = game;
					game.audioPlayer.stopAll();
					game.onSoundEvent(608, 0);
					game.stopSoundSlot(608);
					// The menu cursor and audio phase reset only when mode 3 is entered from
					// another mode. Re-entering mode 3 keeps them.
					if (lastMode != 3) {
						this.pendingAction = 0;
						this.choice = 0;
						this.owner.audio.phase = 0;
					}
				} catch (Exception e) {
				}
			} else if (newMode != 4 && mode != 5) {
				if (newMode == 6) {
					try {
						this.loadCutsceneActors();
					} catch (Exception e) {
					}
				} else if (newMode == 7) {
					try {
						// Mode 7 reruns the mode 1 setup. That call sets mode to 1, so mode 7 is
						// not kept.
						this.runPhase(1);
					} catch (Exception e) {
					}
				}
			} else {
				try {
					GameCanvas game = this;
					LanguageText lang = game.owner.cameraRig;
					int missionIndex = game.config.chapter;
					int counter2 = 0;
					int changed = 0;
					int trackIndex = game.owner.config.getCurrentTrack();
					game.raceActive = false;
					game.owner.config.finished = true;
					game.config.newlyUnlocked = false;
					game.cameraOffset = 0;
					game.buttons = 0;
					GameCanvas game2 = game;
					game.playOnce(608);
					game2.stopSoundSlot(608);

					try {
						game2.silenceSound(605);
					} catch (Exception e) {
					}

					GameCanvas game3 = game;
					game.audioPlayer.stopAll();
					game.cars[0].damage = 0;
					game.cars[0].penalty = 0;
					game.formatTime(game.gameTime - 4000);
					game.fxTimer = 0;
					game.actorCount = 2;
					// actors[0] gets the result rows and actors[1] gets the timer stats. Lists
					// start 40 px down and leave 15 px at the bottom. For example, a 320 px screen
					// gives a 265 px viewport.
					game.owner.actors = new ItemList[game.actorCount];

					for (int i = 0; i < game.actorCount; ++i) {
						game.owner.actors[i] = new ItemList(game.owner);
						game.owner.actors[i].setOrigin(0, 40);
						game.owner.actors[i].setViewport(screenWidth, screenHeight - 40 - 15);
						game.owner.actors[i].open(10);
					}

					// Copies the current recording (loopStart frames across seven byte arrays)
					// into the saved set before the live counters are cleared further down.
					if (game.hasPlayerCar) {
						game.owner.flagsHeader = game.owner.loopEnd;
						Car car;
						(car = game.cars[0]).game.recordCount = car.game.loopStart;
						car.game.cursorIndex = car.game.loopEnd;
						car.game.checkpointX = car.game.recPenalty;
						car.game.savedLane = car.game.frameIndex;
						car.game.lapProgress = car.game.keyState;
						car.game.savedDist = car.game.finishedCars;
						car.game.cameraIndex2 = car.game.bestSpeed;
						car.game.checkpointZ = car.game.bestDist;
						car.game.checkpointW = car.game.bestTime;

						for (int frame = 0; frame < car.game.recordCount; ++frame) {
							car.game.soundData[frame] = car.game.animFrames[frame];
							car.game.bufferB[frame] = car.game.animTimes[frame];
							car.game.imageData[frame] = car.game.animFlags[frame];
							car.game.bufferD[frame] = car.game.blobE[frame];
							car.game.bufferE[frame] = car.game.blobF[frame];
							car.game.bufferF[frame] = car.game.blobG[frame];
							car.game.musicData[frame] = car.game.blobH[frame];
						}

						// checkpointX stays 0. The other three are zeroed and then restored from
						// the saved values.
						game.owner.checkpointX = 0;
						game.owner.cameraIndex2 = 0;
						game.owner.checkpointZ = 0;
						game.owner.checkpointW = 0;
						game.owner.cameraIndex2 = game.owner.savedLane;
						game.owner.checkpointZ = game.owner.lapProgress;
						game.owner.checkpointW = game.owner.savedDist;
					}

					// Only aborted values set before this point force difficulty 4. The mode 5
					// branch below sets aborted too late to affect it.
					if (game.config.aborted) {
						game.difficulty = 4;
					}

					// This tests the entry mode. Mode 5 with game mode 6 marks the race aborted,
					// and any other game mode zeroes the difficulty.
					if (game.mode == 5) {
						if (game.config.gameMode == 6) {
							game.config.aborted = true;
						} else {
							game.difficulty = 0;
						}
					}

					game.owner.audio.pendingExit = false;
					// A score is packed and submitted only when the current track is blocked, the
					// entry mode is not 5, and allowCheer is set.
					if (game.owner.config.isCurrentBlocked() && game.mode != 5 && game.owner.allowCheer) {
						int finalTime = game.gameTime - 4000;

						// 回放数据：24 字节头（6 个大端 int）+ 每帧 7 字节
						game.pointerData = new byte[24 + game.loopStart * 7];
						int offset = 0;
						int levelId = game.config.levelId;

						// The header is written in this order: levelId, loopStart, loopEnd,
						// frameIndex, keyState, finishedCars, each high byte first. offset reaches
						// 24 when the header is done.
						game.pointerData[0] = (byte) (levelId >> 24);
						game.pointerData[1] = (byte) (levelId >> 16);
						game.pointerData[2] = (byte) (levelId >> 8);
						game.pointerData[3] = (byte) levelId;
						offset += 4;
						int loopStart = game.loopStart;

						game.pointerData[4] = (byte) (loopStart >> 24);
						game.pointerData[5] = (byte) (loopStart >> 16);
						game.pointerData[6] = (byte) (loopStart >> 8);
						game.pointerData[7] = (byte) loopStart;
						offset += 4;
						int loopEnd = game.loopEnd;

						game.pointerData[8] = (byte) (loopEnd >> 24);
						game.pointerData[9] = (byte) (loopEnd >> 16);
						game.pointerData[10] = (byte) (loopEnd >> 8);
						game.pointerData[11] = (byte) loopEnd;
						offset += 4;
						int frameIndex = game.frameIndex;

						game.pointerData[12] = (byte) (frameIndex >> 24);
						game.pointerData[13] = (byte) (frameIndex >> 16);
						game.pointerData[14] = (byte) (frameIndex >> 8);
						game.pointerData[15] = (byte) frameIndex;
						offset += 4;
						int keyState = game.keyState;

						game.pointerData[16] = (byte) (keyState >> 24);
						game.pointerData[17] = (byte) (keyState >> 16);
						game.pointerData[18] = (byte) (keyState >> 8);
						game.pointerData[19] = (byte) keyState;
						offset += 4;
						int finishedCars = game.finishedCars;

						game.pointerData[20] = (byte) (finishedCars >> 24);
						game.pointerData[21] = (byte) (finishedCars >> 16);
						game.pointerData[22] = (byte) (finishedCars >> 8);
						game.pointerData[23] = (byte) finishedCars;
						offset += 4;

						// Frames are interleaved, with the seven arrays' bytes for frame k written
						// in the same order as the copy loop above.
						for (int k = 0; k < game.loopStart; ++k) {
							game.pointerData[offset++] = game.animFrames[k];
							game.pointerData[offset++] = game.animTimes[k];
							game.pointerData[offset++] = game.animFlags[k];
							game.pointerData[offset++] = game.blobE[k];
							game.pointerData[offset++] = game.blobF[k];
							game.pointerData[offset++] = game.blobG[k];
							game.pointerData[offset++] = game.blobH[k];
						}

						int spare = 0;

						// Clearing must come after packing, because the header and loop count read
						// these fields.
						game.owner.cursorIndex = 0;
						game.owner.loopStart = 0;
						game.owner.loopEnd = 0;
						game.owner.recPenalty = 0;

						game.owner.messageText2 = "";
						StringBuffer buffer = new StringBuffer();
						GameCanvas canvas = game.owner;
						// The score text is finalTime in decimal. For example, 61230 ms is sent as
						// "61230".
						canvas.messageText2 = buffer.append(canvas.messageText2).append(finalTime).toString();

						game.owner.animator
								.submitScore(game.owner.animator.boardIds[game.owner.audio.selectedSlot], game.pointerData, "I_SCORE", game.messageText2);
						game.owner.audio.pendingExit = true;
						game.owner.animator.lastScore = finalTime;
						game.owner.animator.lastLevel = game.config.levelId;
						game.actionMask = 0;
					}

					if (!game.owner.animator.uploaded && !game.owner.config.practiceMode && !game.owner.config.isCurrentBlocked()) {
						game.owner.animator.uploadPending = true;
					}

					Object none = null;
					// Outside game mode 1 parTime stays -1. Any non-negative points then pass the
					// points >= parTime tests, and the par rows below are skipped.
					int parTime = -1;
					if (game.config.gameMode == 1) {
						int trackFlag = game.owner.config.getTrackFlag();

						parTime = LevelTable.targets[trackFlag][0][1];
					}

					if (game.difficulty == 1 && !game.config.aborted && game.cars[0].points >= parTime && !game.owner.config.practiceMode && !game.owner.config.isCurrentBlocked()) {
						game.owner.cacheState.levelStars[game.owner.config.getCurrentTrack()] = 1;
					}

					if (!game.owner.config.practiceMode) {
						int target = -1;
						if (game.config.rewardMode) {
							if (game.allowCheer) {
								if (!game.owner.config.isCurrentBlocked()) {
									target = game.owner.config.getTrackValue(1, game.config.levelRange - 1);
								} else {
									target = game.ambientSoundId;
								}

								if (!game.cacheState.isAchievementUnlocked(target)) {
									game.addMessage(target, true, (String) null);
									game.cacheState.unlockAchievement(target);
								}
							} else {
								game.addMessage(game.config.levelId, false, (String) null);
								ProfileStore cache = game.cacheState;
								int slotL = game.config.levelId;
								ProfileStore cacheCopy = cache;

								cache.achievements[slotL] = 0;
								game.cacheState.bestTime = 0;
							}
						} else if (game.config.gameMode == 6 && game.config.aborted) {
							ProfileStore cache = game.cacheState;
							int slotL = game.config.levelId;
							ProfileStore cacheCopy = cache;

							cache.achievements[slotL] = 0;
						}

						if (game.difficulty == 1 && game.config.cupRace) {
							int slotId = game.config.levelId;

							if (!game.cacheState.isAchievementUnlocked(slotId)) {
								game.config.newlyUnlocked = true;
							}

							game.cacheState.unlockAchievement(slotId);
						}

						// 低 3 位为三枚奖章，最高位为下一章已解锁
						int bits = game.owner.cacheState.medals[missionIndex] & 7;
						if (!game.owner.config.isCurrentBlocked()) {
							int targetKey;
							// targetKey is matched against the reward target picked above. target
							// stays -1 when rewardMode is off.
							if ((targetKey = LevelTable.medalGoals[missionIndex][1]) != -1) {
								if (game.allowCheer && target == targetKey) {
									game.owner.cacheState.medals[missionIndex] |= 1;
								}
							} else {
								bits |= 1;
								game.owner.cacheState.medals[missionIndex] |= 1;
							}

							int distanceKey;
							if ((distanceKey = LevelTable.medalGoals[missionIndex][2]) != -1) {
								if (game.cars[0].bestStreak > distanceKey) {
									game.owner.cacheState.medals[missionIndex] |= 2;
								}
							} else {
								bits |= 2;
								game.owner.cacheState.medals[missionIndex] |= 2;
							}

							int countKey;
							if ((countKey = LevelTable.medalGoals[missionIndex][0]) != -1) {
								int visible = RaceState.countVisible(missionIndex);
								int done = 0;

								for (int j = 0; j < visible; ++j) {
									if (game.owner.cacheState.isMissionDone(missionIndex, j)) {
										++done;
									}
								}

								if (done >= countKey) {
									game.owner.cacheState.medals[missionIndex] |= 4;
								}
							} else {
								bits |= 4;
								game.owner.cacheState.medals[missionIndex] |= 4;
							}

							if ((game.owner.cacheState.medals[missionIndex] & 7) == 7) {
								if (missionIndex + 1 < 9) {
									// The sign bit (0x80000000) marks a chapter as unlocked. The
									// popup is queued only the first time that bit is set. There
									// are 9 chapters, so the last one checks allMissionsDone
									// instead.
									int wasLocked = (game.owner.cacheState.medals[missionIndex + 1] & -2147483648) != -2147483648 ? 1 : 0;

									game.owner.cacheState.medals[missionIndex + 1] |= -2147483648;
									if (wasLocked != 0) {
										game.owner.audio.selectedSlot = missionIndex + 1;
										Menu menu;
										(menu = new Menu(game.owner)).addItem(new ScrollWrapper(game.owner,
												new Camera2(game.owner, game.owner.hudLayer2, game.owner.cameraRig.strings[237])));
										game.owner.overlay.enqueue(menu, 0);
									}
								} else if (game.owner.cacheState.allMissionsDone()) {
									game.owner.timer.activateSlot(23);
								}
							}
						}

						// Newly earned medals only. For example, 001 before and 011 after gives
						// 010. In practice mode changed stays 0.
						changed = bits ^ (game.owner.cacheState.medals[missionIndex] & 7);
						game.cacheState.deleteProfile();
					}

					game.timer.stop();
					AchievementTracker tracker;
					(tracker = game.owner.timer).game.cacheState.bestScore += tracker.total;
					game.timer.appendStats(game.owner.actors[1]);
					if (game.mode == 5) {
						game.cameraOffset = 0;
					}

					int iconIndex;
					// Difficulties 1 to 3 map to strings 69 to 71. Any other value uses 72.
					if (game.difficulty == 1) {
						iconIndex = 69;
					} else if (game.difficulty == 2) {
						iconIndex = 70;
					} else if (game.difficulty == 3) {
						iconIndex = 71;
					} else {
						iconIndex = 72;
					}

					if (game.config.cupRace) {
						DisplayTable row1;
						(row1 = new DisplayTable(game.owner)).reserve(2);
						row1.addCell(2, lang.strings[123], -1);
						int pad = 0;
						int stringKey;

						if (game.difficulty == 1) {
							stringKey = 124;
						} else {
							stringKey = 125;
						}

						row1.addCell(1, lang.strings[stringKey], -1);
						game.owner.actors[0].add(row1);
						if (game.config.gameMode == 4 && game.config.aborted) {
							DisplayTable row2;
							(row2 = new DisplayTable(game.owner)).reserve(1);
							row2.addCell(1, lang.strings[233], -1);
							game.owner.actors[0].add(row2);
						} else {
							DisplayTable row2;
							(row2 = new DisplayTable(game.owner)).reserve(1);
							// Each slot owns a pair of strings, and the second one is used for
							// difficulty above 1. For example, slot 2 gives 135, or 136 otherwise.
							int slotKey = 131 + (game.audio.selectedSlot << 1);
							int notFirst = game.difficulty > 1 ? 1 : 0;

							row2.addCell(1, lang.strings[slotKey + notFirst], -1);
							game.owner.actors[0].add(row2);
						}

						DisplayTable row2;
						(row2 = new DisplayTable(game.owner)).reserve(1);
						row2.addCell(2, " ", -1);
						game.owner.actors[0].add(row2);
					} else {
						DisplayTable row1;
						(row1 = new DisplayTable(game.owner)).reserve(2);
						int pad2 = 0;
						int stringKey;

						if (game.difficulty == 1 && game.cars[0].points >= parTime) {
							stringKey = 58;
						} else {
							stringKey = 59;
						}

						row1.addCell(2, lang.strings[stringKey], -1);
						game.owner.actors[0].add(row1);
						if (game.config.timedOut) {
							DisplayTable row2;
							(row2 = new DisplayTable(game.owner)).reserve(1);
							row2.addCell(1, lang.strings[235], -1);
							game.owner.actors[0].add(row2);
						} else if (game.config.aborted) {
							DisplayTable row2;
							(row2 = new DisplayTable(game.owner)).reserve(1);
							row2.addCell(1, lang.strings[233], -1);
							game.owner.actors[0].add(row2);
						} else {
							DisplayTable row2;
							(row2 = new DisplayTable(game.owner)).reserve(2);
							row2.addCell(2, lang.strings[114], -1);
							row2.addCell(1, lang.strings[iconIndex], -1);
							game.owner.actors[0].add(row2);
						}

						DisplayTable row2;
						(row2 = new DisplayTable(game.owner)).reserve(2);
						row2.addCell(2, lang.strings[115], -1);
						game.formatTime(game.gameTime - 4000);
						row2.addCell(1, game.owner.messageText2, -1);
						game.owner.actors[0].add(row2);

						DisplayTable row3;
						(row3 = new DisplayTable(game.owner)).reserve(1);
						row3.addCell(2, " ", -1);
						game.owner.actors[0].add(row3);
						if (parTime != -1) {
							DisplayTable row4;
							(row4 = new DisplayTable(game.owner)).reserve(2);
							row4.addCell(2, lang.strings[119], -1);
							int pad3 = 0;
							int timeKey;

							if (game.cars[0].points >= parTime) {
								timeKey = 124;
							} else {
								timeKey = 125;
							}

							row4.addCell(1, lang.strings[timeKey], -1);
							game.owner.actors[0].add(row4);
							DisplayTable row5;
							(row5 = new DisplayTable(game.owner)).reserve(2);
							row5.addCell(2, lang.strings[117], -1);
							game.owner.messageText2 = "";
							StringBuffer buffer = new StringBuffer();
							GameCanvas canvas = game.owner;

							canvas.messageText2 = buffer.append(canvas.messageText2).append(game.cars[0].points).toString();
							row5.addCell(1, game.owner.messageText2, -1);
							game.owner.actors[0].add(row5);
							DisplayTable row6;
							(row6 = new DisplayTable(game.owner)).reserve(2);
							row6.addCell(2, lang.strings[126], -1);
							game.owner.messageText2 = "";
							StringBuffer buffer1 = new StringBuffer();
							GameCanvas canvas2 = game.owner;

							canvas2.messageText2 = buffer1.append(canvas2.messageText2).append(parTime).toString();
							row6.addCell(1, game.owner.messageText2, -1);
							game.owner.actors[0].add(row6);
							DisplayTable row7;
							(row7 = new DisplayTable(game.owner)).reserve(1);
							row7.addCell(2, " ", -1);
							game.owner.actors[0].add(row7);
						}
					}

					int countGoal = LevelTable.medalGoals[missionIndex][0];
					int targetGoal = LevelTable.medalGoals[missionIndex][1];
					int distanceGoal = LevelTable.medalGoals[missionIndex][2];
					if (changed != 0) {
						// 文本中的 '$' 替换为目标值
						String text;
						int dollarIndex;
						if ((changed & 4) != 0) {
							text = game.owner.cameraRig.strings[108];
							// 36 is '$', the placeholder for the goal value. With no '$' the value
							// comes first, followed by the whole text, because substring(0) is
							// taken.
							dollarIndex = text.indexOf(36);
							game.owner.messageText2 = "";
							if (dollarIndex != -1) {
								StringBuffer buffer = new StringBuffer();
								GameCanvas canvas = game.owner;

								canvas.messageText2 = buffer.append(canvas.messageText2).append(text.substring(0, dollarIndex)).toString();
							}

							// When the goal equals the number of visible missions, string 109 is
							// shown instead of the number.
							if (countGoal != RaceState.countVisible(game.owner.audio.selectedSlot)) {
								StringBuffer buffer = new StringBuffer();
								GameCanvas canvas = game.owner;

								canvas.messageText2 = buffer.append(canvas.messageText2).append(countGoal).toString();
							} else {
								StringBuffer buffer = new StringBuffer();
								GameCanvas canvas = game.owner;

								canvas.messageText2 = buffer.append(canvas.messageText2)
										.append(game.owner.cameraRig.strings[109]).toString();
							}

							if (dollarIndex + 1 != -1) {
								StringBuffer buffer = new StringBuffer();
								GameCanvas canvas = game.owner;

								canvas.messageText2 = buffer.append(canvas.messageText2).append(text.substring(dollarIndex + 1)).toString();
							}

							game.buildTrackScene(game.owner.messageText2);
						}

						if ((changed & 2) != 0) {
							text = lang.strings[111];
							dollarIndex = text.indexOf(36);
							game.owner.messageText2 = "";
							if (dollarIndex != -1) {
								StringBuffer buffer = new StringBuffer();
								GameCanvas canvas = game.owner;

								canvas.messageText2 = buffer.append(canvas.messageText2).append(text.substring(0, dollarIndex)).toString();
							}

							StringBuffer buffer = new StringBuffer();
							GameCanvas canvas = game.owner;

							canvas.messageText2 = buffer.append(canvas.messageText2).append(distanceGoal).toString();
							if (dollarIndex + 1 != -1) {
								StringBuffer buffer1 = new StringBuffer();
								GameCanvas canvas2 = game.owner;

								canvas2.messageText2 = buffer1.append(canvas2.messageText2).append(text.substring(dollarIndex + 1)).toString();
							}

							game.buildTrackScene(game.owner.messageText2);
						}

						if ((changed & 1) != 0) {
							text = lang.strings[110];
							dollarIndex = text.indexOf(36);
							game.owner.messageText2 = "";
							if (dollarIndex != -1) {
								StringBuffer buffer = new StringBuffer();
								GameCanvas canvas = game.owner;

								canvas.messageText2 = buffer.append(canvas.messageText2).append(text.substring(0, dollarIndex)).toString();
							}

							StringBuffer buffer = new StringBuffer();
							GameCanvas canvas = game.owner;

							// Target goals are named by the strings starting at index 196.
							canvas.messageText2 = buffer.append(canvas.messageText2).append(lang.strings[targetGoal + 196]).toString();
							if (dollarIndex + 1 != -1) {
								StringBuffer buffer1 = new StringBuffer();
								GameCanvas canvas2 = game.owner;

								canvas2.messageText2 = buffer1.append(canvas2.messageText2).append(text.substring(dollarIndex + 1)).toString();
							}

							game.buildTrackScene(game.owner.messageText2);
						}
					}

					// Shown only for a first cup win, once newlyUnlocked was set in the unlock
					// step.
					if (game.difficulty == 1 && game.config.cupRace && game.config.newlyUnlocked) {
						game.owner.messageText2 = "";
						StringBuffer buffer = new StringBuffer();
						GameCanvas canvas = game.owner;

						canvas.messageText2 = buffer.append(canvas.messageText2).append(lang.strings[127]).toString();
						StringBuffer buffer1 = new StringBuffer();
						GameCanvas canvas2 = game.owner;

						canvas2.messageText2 = buffer1.append(canvas2.messageText2).append(" ").toString();
						StringBuffer buffer2 = new StringBuffer();
						GameCanvas canvas3 = game.owner;

						canvas3.messageText2 = buffer2.append(canvas3.messageText2).append(lang.strings[128]).toString();

						game.owner.addMessage(game.config.levelId, true, game.owner.messageText2);
					}

					if (game.cars[0].finishedLaps > 0) {
						int raceTime = game.owner.gameTime - 4000;
						int bestRecord = game.owner.cacheState.levelScores[trackIndex];
						int isRecord = 1;
						// 按分、秒、百分秒逐级比较
						if (bestRecord > 0) {
							int bestMin = bestRecord / 60000;
							int minutes;
							if ((minutes = raceTime / 60000) < bestMin) {
								isRecord = 1;
							} else if (minutes > bestMin) {
								isRecord = 0;
							} else {
								int bestSec = bestRecord / 1000 % 60;
								int seconds;
								if ((seconds = raceTime / 1000 % 60) < bestSec) {
									isRecord = 1;
								} else if (seconds > bestSec) {
									isRecord = 0;
								} else {
									int bestHundredths = bestRecord / 10 % 100;
									int hundredths;
									if ((hundredths = raceTime / 10 % 100) < bestHundredths || bestHundredths == 0) {
										isRecord = 1;
									} else {
										isRecord = 0;
									}
								}
							}
						}

						if (game.config.gameMode == 3) {
							// In game mode 3 a record also requires checkpointA to equal
							// bufferCount.
							isRecord = isRecord != 0 && game.checkpointA == game.bufferCount ? 1 : 0;
						}

						// Practice runs and game mode 5 never store a best time.
						if (!game.config.practiceMode && isRecord != 0 && game.config.gameMode != 5) {
							game.owner.cacheState.levelScores[trackIndex] = raceTime;
							Menu menu;
							(menu = new Menu(game.owner)).addItem(new ScrollWrapper(game.owner, new Camera2(game.owner, game.owner.hudLayer2,
									lang.strings[149])));
							PopupQueue queue = game.owner.overlay;
							Menu menu2 = menu;
							PopupQueue queue2 = queue;

							queue.enqueue(menu2, -1);
						}

						// levelTimes keeps the highest timer total seen on this track.
						if (!game.config.practiceMode && game.owner.cacheState.levelTimes[trackIndex] < game.owner.timer.total) {
							game.owner.cacheState.levelTimes[trackIndex] = game.owner.timer.total;
							Menu menu;
							(menu = new Menu(game.owner)).addItem(new ScrollWrapper(game.owner, new Camera2(game.owner, game.owner.hudLayer2,
									lang.strings[150])));
							PopupQueue queue = game.owner.overlay;
							Menu menu2 = menu;
							PopupQueue queue2 = queue;

							queue.enqueue(menu2, -1);
						}

						game.owner.cacheState.deleteProfile();
					}

					DisplayTable row1;
					(row1 = new DisplayTable(game.owner)).reserve(2);
					row1.addCell(2, lang.strings[117], -1);
					game.owner.messageText2 = "";
					StringBuffer buffer = new StringBuffer();
					GameCanvas canvas = game.owner;

					canvas.messageText2 = buffer.append(canvas.messageText2).append(game.owner.timer.total).toString();
					row1.addCell(1, game.owner.messageText2, -1);
					game.owner.actors[0].add(row1);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}

		// Input state is reset when leaving combo mode, except on entry to mode 3.
		if (newMode != 3 && this.comboReady) {
			try {
				this.comboReady = false;
				this.resetInputState();
			} catch (Exception e) {
			}
		}

		this.bonusPaused = false;
	}

}
