package com.ixtatec.fastfurious63d;
import java.util.Random;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends BaseScreen implements Runnable {
   int[] table;
   byte[][] chunks = new byte[24][];
   static int screenWidth;
   static int screenHeight;
   int frameCount3;
   boolean finished3;
   boolean finished4;
   boolean finished5;
   boolean active3;
   boolean soundOn;
   int flags;
   int lives;
   int cameraOffset;
   boolean exitRequested;
   BitmapFont fontLarge;
   BitmapFont fontDebug;
   BitmapFont carNode;
   MeshLoader hud;
   MenuScreen audio;
   GameCanvas owner;
   short[] shortBuffer;
   int mode;
   int gameTime;
   private int comboStep;
   int pathIndex;
   private boolean fadeOut;
   private boolean bonusActive;
   private int bonusTicks;
   private int fadeEnd;
   Transform cameraTransform;
   boolean boosted;
   boolean active;
   private TouchState carState;
   int cameraHeading;
   private int laneCount;
   private int cameraDx;
   private int cameraDy;
   private int camOffsetX;
   private int bumpHeight;
   private int camOffsetZ;
   private int camRotX;
   private int boost;
   private int cameraMode;
   int activeCamera;
   int carIndex;
   int boostTimer;
   int bestTime2;
   private int raceStatus;
   private int ambientSoundId;
   byte[] soundData;
   byte[] bufferB;
   byte[] imageData;
   byte[] bufferD;
   byte[] bufferE;
   byte[] bufferF;
   byte[] musicData;
   int recordCount;
   int savedLane;
   int lapProgress;
   int savedSpeed;
   private int flagsHeader;
   byte[] pointerData;
   NavMesh hudLayer;
   int focusX;
   int focusY;
   private int frameSkip;
   private int carHeading;
   private int followX;
   private int followZ;
   private int followY;
   private float cameraHeight;
   int menuWidth;
   int menuHeight;
   int actorCount;
   ItemList[] actors;
   Car[] cars;
   Car[] allCars;
   int[] collisionBoxes;
   private int collisionCount;
   int activeFrame;
   int currentKind;
   private int[] loopTable;
   private int segmentIndex;
   int frameCount;
   private int rankIndex;
   private int failLimit;
   int messageTimer;
   int maxY;
   private boolean messageShown;
   String messageText;
   private int pendingAction;
   private int choice;
   private Random random = new Random(System.currentTimeMillis());

   private void updateCameraTarget(int delta) {
      if(!this.active) {
         return;
      }

      if(this.activeFrame == -1 || this.currentKind == 1) {
         // look for a camera zone the player's car has entered
         for(int zone = 0; zone < this.collisionCount; ++zone) {
            // Each zone takes six ints: kind, centre X, centre Y, squared radius, first segment
            // and last segment.
            int kind = this.collisionBoxes[zone * 6];
            int zoneX = this.collisionBoxes[zone * 6 + 1];
            int zoneY = this.collisionBoxes[zone * 6 + 2];
            int radiusSq = this.collisionBoxes[zone * 6 + 3];
            int segment = this.collisionBoxes[zone * 6 + 4];
            // The distance is shifted right by 4 before squaring so the product stays within int
            // range. The squared radius is stored in these reduced units.
            int dx = zoneX - this.cars[0].x >> 4;
            int dy = zoneY - this.cars[0].y >> 4;
            if(dx * dx + dy * dy < radiusSq) {
               if(kind == 0) {
                  // A kind-0 zone ends the scan at once. Any other zone that matches is taken, but
                  // the scan goes on, so a later match replaces it.
                  this.activeFrame = zone;
                  this.resetCamera();
                  this.currentKind = kind;
                  this.segmentIndex = segment;
                  this.frameCount = segment + 1;
                  this.rankIndex = 0;
                  // The loop table holds four ints per entry: X, Y, height and a time that is
                  // scaled by 100.
                  this.focusX = this.loopTable[this.segmentIndex << 2];
                  this.focusY = this.loopTable[(this.segmentIndex << 2) + 1];
                  this.frameSkip = this.loopTable[(this.segmentIndex << 2) + 2];
                  this.followX = this.loopTable[this.frameCount << 2];
                  this.followZ = this.loopTable[(this.frameCount << 2) + 1];
                  this.followY = this.loopTable[(this.frameCount << 2) + 2];
                  break;
               }

               this.activeFrame = zone;
               this.resetCamera();
               this.currentKind = kind;
               this.segmentIndex = segment;
               this.frameCount = -1;
               this.rankIndex = 0;
               this.focusX = this.loopTable[this.segmentIndex << 2];
               this.focusY = this.loopTable[(this.segmentIndex << 2) + 1];
               this.frameSkip = this.loopTable[(this.segmentIndex << 2) + 2];
               this.followX = this.cars[0].x;
               this.followZ = this.cars[0].y;
               this.followY = this.cars[0].z;
            }
         }
      }

      if(this.activeFrame != -1) {
         int kind = this.collisionBoxes[this.activeFrame * 6];
         int zoneX = this.collisionBoxes[this.activeFrame * 6 + 1];
         int zoneY = this.collisionBoxes[this.activeFrame * 6 + 2];
         int radiusSq = this.collisionBoxes[this.activeFrame * 6 + 3];
         int lastSegment = this.collisionBoxes[this.activeFrame * 6 + 5];
         if(kind == 1) {
            this.focusX = this.loopTable[this.segmentIndex << 2];
            this.focusY = this.loopTable[(this.segmentIndex << 2) + 1];
            this.frameSkip = this.loopTable[(this.segmentIndex << 2) + 2];
            this.followX = this.cars[0].x;
            this.followZ = this.cars[0].y;
            this.followY = this.cars[0].z;
            int dx = zoneX - this.cars[0].x >> 4;
            int dy = zoneY - this.cars[0].y >> 4;
            if(dx * dx + dy * dy > radiusSq) {
               // the car left the zone: go back to following it
               this.activeFrame = -1;
               this.currentKind = -1;
               // Waypoints take five ints each. X and Y are shifted left by 4 into position units,
               // and the heading is shifted left by 8 into angle units.
               this.focusX = this.cars[0].waypoints[this.cars[0].waypointIndex * 5] << 4;
               this.focusY = this.cars[0].waypoints[this.cars[0].waypointIndex * 5 + 1] << 4;
               this.frameSkip = this.cars[0].z;

               int heading;
               // This only subtracts full turns while the value is above 16777216. Negative values
               // and exactly 16777216 pass through unchanged.
               for(heading = this.cars[0].waypoints[this.cars[0].waypointIndex * 5 + 2] << 8; heading > 16777216; heading -= 16777216) {
                  ;
               }

               this.carHeading = heading;
               this.resetCamera();
               return;
            }
         } else if(kind == 0) {
            if(this.failLimit == 1) {
               // The fail limit sets the time of the second-to-last entry: 16, 24 or 29, which
               // become 1600, 2400 or 2900 after scaling by 100.
               this.loopTable[(lastSegment - 1 << 2) + 3] = 16;
            } else if(this.failLimit == 2) {
               this.loopTable[(lastSegment - 1 << 2) + 3] = 24;
            } else {
               this.loopTable[(lastSegment - 1 << 2) + 3] = 29;
            }

            this.loopTable[(lastSegment - 1 << 2) + 3] = this.loopTable[(lastSegment - 1 << 2) + 3];
            int endTime = this.loopTable[(this.frameCount << 2) + 3] * 100;
            int fromX = this.loopTable[this.segmentIndex << 2];
            int fromY = this.loopTable[(this.segmentIndex << 2) + 1];
            int fromZ = this.loopTable[(this.segmentIndex << 2) + 2];
            int fromTime = this.loopTable[(this.segmentIndex << 2) + 3] * 100;
            int toX = this.loopTable[this.frameCount << 2];
            int toY = this.loopTable[(this.frameCount << 2) + 1];
            int toZ = this.loopTable[(this.frameCount << 2) + 2];
            float span = (float)endTime - (float)fromTime;
            float stepX = (float)(toX - fromX);
            float stepY = (float)(toY - fromY);
            float stepZ = (float)(toZ - fromZ);
            float elapsed = (float)(this.rankIndex - fromTime);
            if(this.frameCount < lastSegment && kind != 1) {
               // The focus moves linearly from one entry to the next. Halfway through a span of
               // 2000 it sits at the midpoint.
               this.focusX = (int)((float)fromX + stepX / span * elapsed);
               this.focusY = (int)((float)fromY + stepY / span * elapsed);
               this.frameSkip = (int)((float)fromZ + stepZ / span * elapsed);
            } else {
               this.focusX = fromX;
               this.focusY = fromY;
               this.frameSkip = fromZ;
            }

            int nextSegment = this.frameCount + 1;
            int aheadX = this.loopTable[this.frameCount << 2];
            int aheadY = this.loopTable[(this.frameCount << 2) + 1];
            int aheadZ = this.loopTable[(this.frameCount << 2) + 2];
            int aheadTime = this.loopTable[(this.segmentIndex << 2) + 3] * 100;
            int nextX = this.loopTable[nextSegment << 2];
            int nextY = this.loopTable[(nextSegment << 2) + 1];
            int nextZ = this.loopTable[(nextSegment << 2) + 2];
            float aheadSpan = (float)endTime - (float)aheadTime;
            float aheadStepX = (float)(nextX - aheadX);
            float aheadStepY = (float)(nextY - aheadY);
            float aheadStepZ = (float)(nextZ - aheadZ);
            float aheadElapsed = (float)(this.rankIndex - aheadTime);
            if(this.frameCount < lastSegment) {
               this.followX = (int)((float)aheadX + aheadStepX / aheadSpan * aheadElapsed);
               this.followZ = (int)((float)aheadY + aheadStepY / aheadSpan * aheadElapsed);
               this.followY = (int)((float)aheadZ + aheadStepZ / aheadSpan * aheadElapsed);
            } else {
               this.followX = aheadX;
               this.followZ = aheadY;
               this.followY = aheadZ;
            }

            // The elapsed counter is never reset when the segment advances. Loop-table times are
            // therefore cumulative from the moment the car entered the zone.
            this.rankIndex += delta;
            if(this.rankIndex >= endTime) {
               if(this.frameCount < lastSegment) {
                  ++this.segmentIndex;
                  ++this.frameCount;
               } else {
                  this.activeFrame = -1;
                  this.currentKind = -1;
                  this.resetCamera();
               }
            }
         }

         int deltaX = this.focusX - this.followX << 8;
         int deltaY = this.focusY - this.followZ << 8;
         int deltaZ = this.frameSkip - this.followY << 8;
         this.carHeading = this.atan2(deltaX, deltaY);
         if(this.focusY > this.followZ) {
            this.atan2(deltaZ, deltaX);
         } else if(deltaX > -deltaY) {
            this.atan2(deltaZ, deltaX);
         } else {
            this.atan2(deltaZ, -deltaY);
         }

         this.cameraHeading = this.carHeading;
         return;
      }

      this.focusX = this.cars[0].x;
      this.focusY = this.cars[0].y;
      this.frameSkip = this.cars[0].z;
      if(this.boosted) {
         return;
      }

      this.carHeading = this.cars[0].heading;
      if(this.cars[0].moving && this.owner.activeCamera != 2) {
         // A stationary car keeps its stored heading, which avoids taking atan2 of (0, 0).
         // Otherwise the camera faces away from the velocity.
         if(this.cars[0].velocityX == 0 && this.cars[0].velocityY == 0) {
            this.carHeading = this.cars[0].heading;
         } else {
            this.carHeading = this.atan2(-this.cars[0].velocityX, -this.cars[0].velocityY) & 16777215;
         }
      }

      if(this.mode == 4 && this.owner.config.state == 0) {
         TouchState ground = new TouchState();
         // The mesh uses coordinates 256 times finer than positions, with Y negated. Waypoints
         // therefore get shifted by 12 and Y is flipped.
         this.hudLayer.snapToMesh(this.allCars[0].waypoints[0] << 12, -this.allCars[0].waypoints[1] << 12, ground);
         this.focusX = this.allCars[0].waypoints[0] << 4;
         this.focusY = this.allCars[0].waypoints[1] << 4;
         this.frameSkip = ground.z >> 8;
         // Adding 4194304 turns the heading by a quarter turn.
         this.carHeading = (this.allCars[0].waypoints[2] << 8) + 4194304;
         this.cameraHeading = (this.allCars[0].waypoints[2] << 8) + 4194304;
         this.cars[0].boostTime = 0;
         this.carIndex = 0;
         this.cameraMode = 10;
         this.resetCamera();
         return;
      }

      this.carHeading &= 16777215;
      // take the shorter way round the circle
      if(this.cameraHeading - this.carHeading > 8388608) {
         this.cameraHeading -= 16777216;
      } else if(this.cameraHeading - this.carHeading < -8388608) {
         this.cameraHeading += 16777216;
      }

      // A gap of 25000 units is about 0.54 degrees; closer than that, the camera snaps straight to
      // the car heading.
      if(Math.abs(this.cameraHeading - this.carHeading) < 25000) {
         this.cameraHeading = this.carHeading;
      } else {
         this.cameraHeading -= this.carHeading;
         if(this.gameTime > 5000 && this.cars[0].moving) {
            // The squared speed is shifted down by 16, scaled by 80 and capped by maxRate.
            // Drifting or full slip caps it at 1250 per time unit.
            int speedSq = this.cars[0].velocityX * this.cars[0].velocityX + this.cars[0].velocityY * this.cars[0].velocityY >> 16;
            int turnRate = speedSq * 80;
            int maxRate = 10000;
            if(!this.cars[0].drifting) {
               if(this.cars[0].slipAmount > 0) {
                  if(this.cars[0].slipAmount < 1024) {
                     // The cap scales with slip: slip 512 gives 1250 + (8750 * 512 >> 10) = 5625.
                     maxRate = 1250 + (8750 * (1024 - this.cars[0].slipAmount) >> 10);
                  } else {
                     maxRate = 1250;
                  }
               }
            } else {
               maxRate = 1250;
            }

            if(turnRate > maxRate) {
               turnRate = maxRate;
            }

            if(this.cameraHeading > 0) {
               this.cameraHeading -= delta * turnRate;
               if(this.cameraHeading < 0) {
                  this.cameraHeading = 0;
               }
            } else if(this.cameraHeading < 0) {
               this.cameraHeading += delta * turnRate;
               if(this.cameraHeading > 0) {
                  this.cameraHeading = 0;
               }
            }
         } else {
            // When not chasing, the offset is multiplied by decay() as a 16-bit fraction. Each
            // factor is pre-shifted by 4 so the product fits in an int.
            this.cameraHeading = (this.cameraHeading >> 4) * (this.decay(-delta * 12) >> 4) >> 8;
         }

         this.cameraHeading += this.carHeading;
      }

      this.cameraHeading &= 16777215;
   }

   private void updateCameraTransform(int delta) {
      int viewMode = this.cameraMode;
      if(this.boostTimer > 0) {
         viewMode = 3;
      }

      float fovOffset;
      switch(viewMode) {
      case 0:
         fovOffset = -2.0F;
         break;
      case 1:
         fovOffset = -2.0F;
         break;
      case 2:
         fovOffset = 2.0F;
         break;
      default:
         fovOffset = 0.0F;
      }

      this.cameraHeight = fovOffset + 90.0F;
      if(!this.boosted) {
         if(this.cars[0].boostState == 1) {
            // During a boost the field of view grows by 0.025 per unit of boost time up to a
            // quarter of the duration. After that it is set from the remaining time at 0.01 per
            // unit.
            if(this.cars[0].boostTime > this.cars[0].boostDuration >> 2) {
               this.cameraHeight += (float)(this.cars[0].boostDuration - this.cars[0].boostTime) * 0.01F;
            } else {
               this.cameraHeight += (float)this.cars[0].boostTime * 0.025F;
            }
         }

         // The field of view is held to 20..120 only when not boosted.
         if(this.cameraHeight >= 120.0F) {
            this.cameraHeight = 120.0F;
         } else if(this.cameraHeight <= 20.0F) {
            this.cameraHeight = 20.0F;
         }
      }

      if(this.active) {
         if(this.activeFrame == -1) {
            this.owner.hud.setFieldOfView(this.cameraHeight);
         } else {
            this.owner.hud.setFieldOfView(90.0F);
         }
      }

      int pitch = this.camRotX;
      int yaw = this.boost;
      if(this.activeFrame == -1) {
         if(this.activeCamera != 2 && this.activeCamera != 10) {
            this.cameraDx = this.cars[0].speed >> 6;
            if(this.cars[0].impact > 0) {
               // The impact is capped at 1200 and the cap is written back to the car. At the cap,
               // the camera pulls in by 37 and pitches about 3.3 degrees.
               if(this.cars[0].impact > 1200) {
                  this.cars[0].impact = 1200;
               }

               this.cameraDx -= this.cars[0].impact >> 5;
               pitch += this.cars[0].impact << 7;
            }

            // The speed-based dolly offset is held to -200..500 before the boost and manual
            // offsets are added.
            if(this.cameraDx < -200) {
               this.cameraDx = -200;
            } else if(this.cameraDx > 500) {
               this.cameraDx = 500;
            }

            if(this.cars[0].boostState == 1) {
               this.cameraDx += (this.cars[0].boostTime - (this.cars[0].boostDuration >> 1)) / 50;
            }

            this.cameraDx += this.camOffsetX;
         } else {
            this.cameraDx = this.camOffsetX;
         }
      } else {
         this.cameraDx = 0;
         this.camOffsetZ = 0;
         this.cameraDy = 0;
      }

      // Treats sin and cos results as 14-bit fractions, so shifting right by 14 scales the dolly
      // offset back to position units.
      int offsetX = this.sin(this.cameraHeading >> 8) * this.cameraDx >> 14;
      int offsetY = this.cos(this.cameraHeading >> 8) * this.cameraDx >> 14;
      if(this.carIndex > 0) {
         // camera shake
         pitch += (this.random.nextInt() & 32767) - 16383;
         yaw += (this.random.nextInt() & 32767) - 16383;
      }

      this.cameraTransform.setIdentity();
      // Positions carry 8 fractional bits, so multiplying by 0.00390625 (1/256) gives scene units.
      // The ground height goes in the Y slot and the track Y goes in the Z slot.
      this.cameraTransform.postTranslate((float)(this.focusX + offsetX) * 0.00390625F, (float)(this.frameSkip + this.camOffsetZ + this.cameraDy) * 0.00390625F, (float)(this.focusY + offsetY) * 0.00390625F);
      if(this.activeFrame != -1) {
         // Angles use 16777216 units per full turn, so multiplying by 2.1457672E-5 (360 /
         // 16777216) gives degrees. For example, 4194304 becomes 90 degrees.
         this.cameraTransform.postRotate((float)this.cameraHeading * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
         this.cameraTransform.postRotate(-((float)this.laneCount * 2.1457672E-5F), 1.0F, 0.0F, 0.0F);
      } else if(this.activeCamera == 2) {
         this.cameraTransform.postRotate((float)this.carHeading * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
         this.cameraTransform.postRotate((float)pitch * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
         this.cameraTransform.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
         this.cameraTransform.postRotate((float)yaw * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
      } else if(this.activeCamera == 10) {
         // Adding 8388608, half a turn, points this view backwards.
         int reversed = this.carHeading + 8388608;
         this.cameraTransform.postRotate((float)reversed * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
         this.cameraTransform.postRotate((float)pitch * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
         this.cameraTransform.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
         this.cameraTransform.postRotate((float)yaw * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
      } else {
         this.cameraTransform.postRotate((float)this.cameraHeading * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
         this.cameraTransform.postRotate((float)pitch * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
         this.cameraTransform.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
         this.cameraTransform.postRotate((float)yaw * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
         // The look-ahead shrinks as the field of view widens. At 90 degrees it is (6.5 - 1) * 256
         // = 1408.
         int lookAhead = (int)((6.5F - this.cameraHeight / 90.0F) * 256.0F);
         // probe the ground ahead on the left and right to tilt the camera with the slope
         this.carState.x = this.cars[0].wheelContacts[2].x;
         this.carState.y = this.cars[0].wheelContacts[2].y;
         this.carState.z = this.cars[0].wheelContacts[2].z;
         this.carState.key = this.cars[0].wheelContacts[2].key;
         int forwardX = this.sin(this.cameraHeading >> 8);
         int forwardY = this.cos(this.cameraHeading >> 8);
         int sideX = -forwardY;
         int sideY = forwardX;
         int probeX = this.focusX + (forwardX * lookAhead >> 14);
         int probeY = this.focusY + (forwardY * lookAhead >> 14);
         // The probes sit 300 units either side of the look-ahead point, along the vector
         // perpendicular to the heading.
         int leftX = probeX + (sideX * -300 >> 14);
         int leftY = probeY + (sideY * -300 >> 14);
         this.hudLayer.snapToMesh(leftX << 8, -leftY << 8, this.carState);
         // A key of -1 means the probe missed the mesh. The probe then falls back to flat ground
         // at the camera's height.
         if(this.carState.key == -1) {
            this.carState.x = leftX << 8;
            this.carState.y = -leftY << 8;
            this.carState.z = this.frameSkip << 8;
         }

         int groundDist = ((this.carState.x >> 8) - this.focusX) * forwardX + ((-this.carState.y >> 8) - this.focusY) * forwardY >> 14;
         int leftHeight = this.carState.z;
         this.carState.x = this.cars[0].wheelContacts[3].x;
         this.carState.y = this.cars[0].wheelContacts[3].y;
         this.carState.z = this.cars[0].wheelContacts[3].z;
         this.carState.key = this.cars[0].wheelContacts[3].key;
         probeX = this.focusX + (forwardX * lookAhead >> 14);
         probeY = this.focusY + (forwardY * lookAhead >> 14);
         int rightX = probeX - (sideX * -300 >> 14);
         int rightY = probeY - (sideY * -300 >> 14);
         this.hudLayer.snapToMesh(rightX << 8, -rightY << 8, this.carState);
         if(this.carState.key == -1) {
            this.carState.x = rightX << 8;
            this.carState.y = -rightY << 8;
            this.carState.z = this.frameSkip << 8;
         }

         int rightDist = ((this.carState.x >> 8) - this.focusX) * forwardX + ((-this.carState.y >> 8) - this.focusY) * forwardY >> 14;
         if(groundDist > rightDist) {
            groundDist = rightDist;
         }

         // The two heights are summed and shifted by 9, which averages them and converts mesh
         // units back to position units.
         int groundHeight = (leftHeight + this.carState.z) >> 9;
         int tilt = 0;
         // The camera tilts only for ground above the camera height, never for downhill slopes.
         if(groundHeight > this.frameSkip) {
            tilt = this.atan2(groundHeight - this.frameSkip, groundDist) >> 8;
         }

         // The tilt eases toward its target using the time-based decay factor.
         this.raceStatus -= tilt;
         this.raceStatus = this.raceStatus * this.decay(-delta << 3) >> 16;
         this.raceStatus += tilt;
         int pitchTarget = this.raceStatus << 8;
         // Pitch eases toward its target by keeping 200/256 of the remaining gap on each call,
         // regardless of delta.
         this.laneCount -= pitchTarget;
         this.laneCount = this.laneCount * 200 >> 8;
         this.laneCount += pitchTarget;
         this.cameraTransform.postRotate(-((float)this.laneCount * 2.1457672E-5F), 1.0F, 0.0F, 0.0F);
         // The product works out to groundDist / 256, shifting the camera forward to where the
         // ground was measured.
         this.cameraTransform.postTranslate(0.0F, 2.0F, (float)groundDist * 0.00390625F * 256.0F * 0.00390625F);
         this.cameraDy = this.bumpHeight;
      }

      float[] matrix = new float[16];
      this.cameraTransform.get(matrix);
      // Transform.get fills a row-major 4x4 matrix, so elements 3 and 11 hold the camera's X and Z
      // translation. Shifting left by 8 converts them back to 1/256 units, and any fraction is
      // lost in the int cast.
      this.menuWidth = (int)matrix[3] << 8;
      this.menuHeight = (int)matrix[11] << 8;
   }

   private void showMessage(String text, boolean flag) {
      if(!this.messageShown) {
         this.messageShown = false;
         // A new message is taken only when none is flagged as shown. It expires 1500 game-time
         // units later.
         this.messageTimer = this.gameTime + 1500;
         this.maxY = -1;
         this.messageText = text;
      }
   }

   final void clearMessage() {
      this.messageTimer = 0;
      this.maxY = -1;
      this.messageShown = false;
      this.messageText = null;
   }

   private boolean canPlayerAct() {
      // Only while fadeEnd is 2 do pending actions 1 to 5 block the player.
      if(this.fadeEnd == 2) {
         if(this.pendingAction == 1) {
            return false;
         }

         if(this.pendingAction == 5) {
            return false;
         }

         if(this.pendingAction == 2) {
            return false;
         }

         if(this.pendingAction == 3) {
            return false;
         }

         if(this.pendingAction == 4) {
            return false;
         }
      }

      return true;
   }

   private void handleMenuInput() {
      // Nothing happens unless both are set, and every path that gets past the test clears both.
      if(this.bonusTicks != 0 && this.bonusActive) {
         if(this.bonusTicks == 1) {
            if(this.owner.audio.phase == 6 || this.owner.audio.phase == 7) {
               this.owner.audio.phase = 0;
               this.pendingAction = 0;
            } else if(this.choice == 1) {
               this.choice = 0;
               this.pendingAction = 4;
               this.bonusTicks = 0;
            } else if(this.choice == 0) {
               this.pendingAction = 0;
               this.bonusTicks = 2;
            }
         }

         // Step 1 can set step 2 and continue into it within the same call.
         if(this.bonusTicks == 2) {
            if(this.choice == 0) {
               if(this.owner.audio.phase == 6) {
                  this.owner.overlay.advance(0);
                  this.owner.overlay.resume();
                  if(this.pendingAction == 0) {
                     this.cars[0].boostTime = 0;
                     this.boostTimer = 0;
                     this.bestTime2 = 0;
                     this.repaintNow();
                     this.audio.pendingMenu = this.audio.rootMenu;
                     this.setState(4097);
                     this.owner.timer.stop();
                  } else {
                     this.pendingAction = 0;
                     this.audio.phase = 0;
                  }
               } else if(this.owner.audio.phase == 7) {
                  if(this.pendingAction == 0) {
                     this.owner.timer.stop();
                     this.owner.overlay.resetCurrent(-1);
                     this.owner.overlay.resume();
                     this.mode = 2;
                     this.resetState();
                     this.runPhase(2);
                     this.comboStep = 6;
                  } else {
                     this.pendingAction = 1;
                     this.audio.phase = 0;
                  }
               } else if(this.pendingAction == 0) {
                  this.mode = this.fadeEnd;
                  this.cameraOffset = 400;
                  this.owner.overlay.resume();
                  this.owner.timer.resume();
                  this.setState2(this.frameCount3);
                  this.refreshHud();
                  if(this.cars[0].lapCount > 2 && this.cars[0].lapTime > 0) {
                     ;
                  }
               } else if(this.pendingAction == 1) {
                  if(this.fadeEnd != 2) {
                     this.audio.phase = 7;
                     this.pendingAction = 0;
                  }
               } else if(this.pendingAction == 4) {
                  this.choice = 1;
                  this.pendingAction = 0;
               } else if(this.pendingAction == 5) {
                  this.audio.phase = 6;
                  this.pendingAction = 0;
               }
            } else if(this.choice == 1) {
               if(this.pendingAction == 0) {
                  this.repaintNow();
                  this.audio.showTextScreen(0, false);
               } else if(this.pendingAction == 1) {
                  this.repaintNow();
                  this.audio.showTextScreen(1, false);
               }
            }

            this.bonusTicks = 0;
            this.bonusActive = false;
         } else {
            this.bonusTicks = 0;
            this.bonusActive = false;
         }

      }
   }

   private void releaseActors(int delta) {
      for(int index = 0; index < this.actorCount; ++index) {
         this.owner.actors[index].markScrolled(delta);
      }

      if(this.fadeOut) {
         this.cameraOffset = 0;
         // This clears bit value 2 of the flags.
         this.flags &= -3;
         this.repaintNow();
         this.setState(4097);

         // The fade-out closes and drops every owner actor, then leaves the owner's actor array
         // null.
         for(int index = 0; index < this.owner.actorCount; ++index) {
            this.owner.actors[index].close();
            this.owner.actors[index] = null;
         }

         this.owner.actors = null;
         this.fadeOut = false;
      }

   }

   final void loadSaveData() {
      int offset = 0;
      // The header is six big-endian ints in 24 bytes. Only the first byte is left unmasked,
      // because its sign bits are shifted out.
      this.ambientSoundId = this.pointerData[0] << 24 | (this.pointerData[1] & 255) << 16 | (this.pointerData[2] & 255) << 8 | this.pointerData[3] & 255;
      offset += 4;
      this.recordCount = this.pointerData[4] << 24 | (this.pointerData[5] & 255) << 16 | (this.pointerData[6] & 255) << 8 | this.pointerData[7] & 255;
      offset += 4;
      this.flagsHeader = this.pointerData[8] << 24 | (this.pointerData[9] & 255) << 16 | (this.pointerData[10] & 255) << 8 | this.pointerData[11] & 255;
      offset += 4;
      this.savedLane = this.pointerData[12] << 24 | (this.pointerData[13] & 255) << 16 | (this.pointerData[14] & 255) << 8 | this.pointerData[15] & 255;
      offset += 4;
      this.lapProgress = this.pointerData[16] << 24 | (this.pointerData[17] & 255) << 16 | (this.pointerData[18] & 255) << 8 | this.pointerData[19] & 255;
      offset += 4;
      this.savedSpeed = this.pointerData[20] << 24 | (this.pointerData[21] & 255) << 16 | (this.pointerData[22] & 255) << 8 | this.pointerData[23] & 255;
      offset += 4;

      // Each record is 7 bytes, spread across seven parallel arrays, so 3 records need 24 + 21 =
      // 45 bytes. The buffer and every array must be large enough for recordCount.
      for(int record = 0; record < this.recordCount; ++record) {
         this.soundData[record] = this.pointerData[offset++];
         this.bufferB[record] = this.pointerData[offset++];
         this.imageData[record] = this.pointerData[offset++];
         this.bufferD[record] = this.pointerData[offset++];
         this.bufferE[record] = this.pointerData[offset++];
         this.bufferF[record] = this.pointerData[offset++];
         this.musicData[record] = this.pointerData[offset++];
      }

   }

   final void clearSaveBuffer() {
      if(this.pointerData != null) {
         this.pointerData = null;
         this.pointerData = null;
      }

   }

   private void buildTrackScene(String title) {
      LanguageText texts = this.owner.cameraRig;
      Menu menu = new Menu(this.owner);
      Camera2 titleItem;
      (titleItem = new Camera2(this.owner, this.owner.hudLayer2, title)).setOption(0, 20);
      titleItem.setOption(1, 0);
      menu.addItem(titleItem);
      menu.addItem(new Camera2(this.owner, this.owner.backSprites, texts.strings[113]));
      menu.setSelection(424);
      this.owner.overlay.enqueue(menu, -1);
   }
}
