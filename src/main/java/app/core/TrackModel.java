/*
 * Runs a small-screen pseudo-3D race: the player's speed, steering and sideways position, three
 * rival PathTracker cars, and the drawing of sky, hills, road strips, roadside objects, cars and
 * HUD. setInput and clearInput set flags that update turns into speed, steering and distance.
 * paint, through drawRoad, interpolates curvature from the segment table, moves through segments
 * and laps, and detects roadside hits. update uses the curvature left by the last paint, so the
 * two calls share state and alternate. state runs 0 (start lights), 1 (racing), 2 (slowing after
 * the finish), 3 (waiting) and 4 (stopped); loadAssets must run before paint, and reset starts a
 * race.
 */
package app.core;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.track.PathTracker;
import app.trig.SineTable;

public class TrackModel {

  /**
   * Projection numerator: screenY is cameraHeight / depth + 9, and the constructor sets it to 500
   * << 8 = 128000, so depth 2000 lands at y 73.
   */
  private int       cameraHeight;
  private int       curveScale;

  /**
   * Clip height for the position strip, taken from hudImages[1] in loadAssets.
   */
  private int       leftBarHeight;

  private int       rightBarHeight;

  /**
   * Milliseconds state 3 waits before the model stops and host.finishRace is called.
   */
  private int       finishDelay;

  /**
   * Index of the current segment's start x in segments; it stays even, steps by 2 and wraps to 0
   * at the final point.
   */
  private int       segmentIndex;

  /**
   * Distance into the current segment in distance units; shifted right by 2 it is compared with
   * the segment's x span.
   */
  private int       segmentProgress;

  /**
   * Image sets filled by loadAssets from the asset slots given by the trailing numbers;
   * releaseAssets drops them.
   */
  private Image[]   obstacleImages; // 0
  private Image[]   wheelImages;    // 1
  private Image[]   playerImages;   // 2
  private Image[]   rivalImages;    // 3
  private Image[]   signImages;     // 4
  private Image[]   curbImages;     // 5

  private Image[]   hudImages;      // 6
  private Image     backgroundImage; // 7
  private Image[]   hillImages;     // 8
  private Image[]   decorImages;    // 9

  /**
   * Total distance; each update adds speed, and 40 units make one progress tick.
   */
  public int        distance;
  private boolean   accelerating;
  private boolean   braking;
  private int       halfCarWidth;
  /**
   * Road sampling table from createMathTables, four ints per sample: depth, curve offset, curb
   * sprite, obstacle sprite.
   */
  private int[]     rows;
  /**
   * Roadside object codes, read with an index masked to 0..255 so it needs 256 entries; 1 and 2
   * are edge obstacles, 5 a boost band, other nonzero codes centre objects.
   */
  private byte[]    rumbleTable;
  public int        lapTarget;
  /**
   * The three rivals; their segment fields share units with progressTicks.
   */
  private PathTracker[]  cars;
  /**
   * Lap counter shown by paintLapBar as frame laps - 1; reset sets it to 1 and drawRoad raises it.
   */
  private int       laps;
  /**
   * Player speed; every path that changes it keeps it within 0..49, which also keeps
   * steerTable[speed % 50] in range.
   */
  private int       speed;
  private int       state;          // 0: старт

  /**
   * Time of the last start-light step, and in state 3 the moment the car came to rest.
   */
  private int       lastStageTime;
  private int       stage;
  private int       stageDelay;
  /**
   * Sideways limit past which update takes 5 off speed on each call.
   */
  public int        maxLateral;
  /**
   * Player's sideways position: steering adds to it, curvature pulls against it, and crashes move
   * it by 70.
   */
  private int       lateralOffset;
  /**
   * Negated lateralOffset, added to every road and rival x so the road shifts while the player car
   * stays at x 48.
   */
  public int        cameraOffset;
  private boolean   steerLeft;
  private boolean   steerRight;
  private int       steerAngle;
  /**
   * Stays true while a centre object overlaps the car, so that object reports its crash once
   * rather than on every paint.
   */
  private boolean   collidedLast;
  /**
   * Number of rivals at least 30 ticks ahead, recounted each paint in states 0 and 1 and frozen
   * after; paintPositionBar shows frame carsPassed.
   */
  public int        carsPassed;
  private int       effectMode;     // 1 - поворот, 2 - ускорение

  /**
   * Counter for the player's effect sprites: bit 1 picks the frame and the low three bits lift it
   * by up to 7 pixels.
   */
  private int       animFrame;
  private boolean   updated;

  /**
   * Steering gain per speed, indexed speed % 50.
   */
  private int[]     steerTable;
  /**
   * Grows by curvature * speed / 25 each update; paint scrolls the hill layers by it.
   */
  private int       distanceAcc;
  public int        sampleCount;
  public int        stepsPerTick;
  public int        ticksPerLap;
  /**
   * Track as a flat list of (x, y) points: x grows along the track and y is the curvature,
   * interpolated between points.
   */
  private int[]     segments;
  private int       scaleFactor;
  /**
   * Shows the lap image hudImages[5]; drawRoad sets it when it counts a lap and update clears it
   * holdTime ms after lastTickTime.
   */
  private boolean   flashing;
  private int       holdTime;

  private int       lastTickTime;
  // boost
  private int       boostTimer;

  private GameHost    host;

  /**
   * distance / 40, the unit for lap progress, rival positions and road object scrolling; the race
   * ends once it passes ticksPerLap * lapTarget.
   */
  public int        progressTicks;
  private int       lateralDelta;

  private int       steerDelta;

  private int angle;

  // Рендер
  private int rumbleValue;

  /**
   * Screen height, used as the bottom line for the player car and for hitLineY.
   */
  private final int rowCount;

  private int zDepth;

  private int centerX;

  private int spriteIndex;

  private int obstacleSprite;

  private int screenY;

  private int leftX;

  private int rightX;

  /**
   * The prev fields hold the farther strip's projection, so each band is filled between two
   * projections.
   */
  private int prevScreenY;

  private int prevLeftX;

  private int prevRightX;

  /**
   * Index into playerImages: 5 is straight, 2..8 while steering.
   */
  private int       bodyFrame;

  /**
   * Sets the sizes before createMathTables, which reads sampleCount (100). The rivals get speed
   * limits 5, 8 and 10, and state 4 keeps paint silent until reset.
   */
  public TrackModel(GameHost host) {
    this.host = host;
    this.random = new Random();

    this.stepsPerTick = 10;
    this.sampleCount = 10 * stepsPerTick;
    this.cameraHeight = 500 << fixedShift;
    this.curveScale = 10000;
    this.finishDelay = 2000;
    this.holdTime = 2000;
    this.stageDelay = 1000;

    this.rowCount = 0 + host.screenHeight;

    createMathTables();

    this.cars = new PathTracker[3];
    this.cars[0] = new PathTracker(this);
    this.cars[1] = new PathTracker(this);
    this.cars[2] = new PathTracker(this);

    // These PathTracker fields are static and apply to all rivals; nearDistance is 30 ticks, the
    // range in which drawSprites checks rival collisions.
    PathTracker.maxLateral = 900;
    PathTracker.nearDistance = stepsPerTick * 3;

    this.cars[0].setSpeedLimit(5);
    this.cars[1].setSpeedLimit(8);
    this.cars[1].difficulty = 1;
    this.cars[2].setSpeedLimit(10);
    this.cars[2].difficulty = 3;
    this.maxLateral = 800;

    this.state = 4;

  }

  /**
   * Slots 0 to 9 must hold the types cast here, or the cast throws ClassCastException.
   */
  public final void loadAssets(AssetReader assets) {
    // Извлекаем все бинарные данные из архива
    obstacleImages = (Image[]) assets.getAsset(0);
    wheelImages = (Image[]) assets.getAsset(1);
    playerImages = (Image[]) assets.getAsset(2);
    rivalImages = (Image[]) assets.getAsset(3);
    signImages = (Image[]) assets.getAsset(4);
    curbImages = (Image[]) assets.getAsset(5);
    hudImages = (Image[]) assets.getAsset(6);
    backgroundImage = (Image) assets.getAsset(7);
    hillImages = (Image[]) assets.getAsset(8);
    decorImages = (Image[]) assets.getAsset(9);
    assets.release();
    System.gc();

    PathTracker.maxSpeed = 50;
    this.segments = assets.getSegments();    // int[]
    // The last x in segments is the track length. Dividing it by stepsPerTick (10) gives ticks per
    // lap, so 2000 gives 200.
    ticksPerLap = segments[segments.length - 2] / stepsPerTick;
    scaleFactor = (160 << 14) / ticksPerLap;
    this.rumbleTable = assets.getRumbleTable();
    this.steerTable = assets.getSteerTable();

    // hitLineY is the top edge of the straight frame 5 drawn at the screen bottom; roadside hits
    // need a strip below it.
    hitLineY = rowCount - playerImages[5].getHeight();
    halfCarWidth = playerImages[5].getWidth() / 2;
    leftBarHeight = hudImages[1].getHeight();
    rightBarHeight = hudImages[6].getHeight();
  }

  /**
   * paint reads these fields in every state but 4.
   */
  public final void releaseAssets() {
    obstacleImages = null;    // 0
    wheelImages = null;    // 1
    playerImages = null;    // 2
    rivalImages = null; // 3
    signImages = null;    // 4
    curbImages = null;     // 5
    decorImages = null;      // 9
    hillImages = null;     // 8
    hudImages = null;      // 6
    backgroundImage = null; // 7
  }

  // Линия столкновений: верхний край машины игрока
  private int
                     hitLineY;

  private Random     random;

  /**
   * Random.nextInt can be negative, so the result lies in -(range - 1)..range - 1; reset's
   * nextRandom(8) * 100 gives -700..700.
   */
  public final int nextRandom(int range) {
    return this.random.nextInt() % range;
  }

  /**
   * Fixed-point shift of 8 for road offsets, projections and cameraHeight.
   */
  private static int fixedShift = 8;

  /**
   * Builds two tables of sampleCount (100) entries each. rows holds four ints per sample, from far
   * to near: rowIndex 0 gives rowDistance = 5940, depth 7940, offset 3528, curb sprite 0 and
   * obstacle sprite 0; rowIndex 99 gives depth 2000, offset 0 and sprites 8 and 4.
   * PathTracker.points holds three ints per sample in the opposite order, near to far, starting at
   * depth 1800.
   */
  private final void createMathTables() {
    this.rows = new int[sampleCount * 4];
    int ptr = 0;
    int rowIndex = 0;
    for (rowIndex = 0; rowIndex < sampleCount; ++rowIndex) {
      int rowDistance = (sampleCount - 1 - rowIndex) * 6000 / sampleCount;
      int depth = rowDistance + 2000;
      int curbStep = rowDistance / 600;
      int obstacleStep = rowDistance / 1000;
      if (curbStep < 0) {
        curbStep = 0;
      }
      if (curbStep > 8) {
        curbStep = 8;
      }
      if (obstacleStep < 0) {
        obstacleStep = 0;
      }
      if (obstacleStep > 4) {
        obstacleStep = 4;
      }

      rows[ptr++] = depth; // Z depth
      // Squaring the distance makes far rows bend more: distance 3000 gives 900.
      rows[ptr++] = rowDistance * rowDistance / 10000;     // Смещение от камеры
      rows[ptr++] = 8 - curbStep; // индекс спрайта обочины
      rows[ptr++] = 4 - obstacleStep; // индекс спрайта препятствия
    }
    // Rivals use their own table, indexed by how many ticks a rival is ahead, starting 200 nearer
    // than the road's nearest row.
    PathTracker.points = new int[sampleCount * 3];
    int pointPtr = 0;
    for (rowIndex = 0; rowIndex < sampleCount; ++rowIndex) {
      int rowDistance = rowIndex * 6000 / sampleCount;
      int depth = rowDistance + 2000 - 200;
      int spriteStep = rowDistance / 1600;
      if (spriteStep < 0) {
        spriteStep = 0;
      }
      if (spriteStep > 4) {
        spriteStep = 4;
      }
      PathTracker.points[pointPtr++] = depth; // Z depth
      PathTracker.points[pointPtr++] = rowDistance * rowDistance / 10000;    // Смещение от камеры
      PathTracker.points[pointPtr++] = 4 - spriteStep;
    }
  }

  /**
   * The diagonal digits 1, 3, 7 and 9 combine steering with accelerating or braking.
   * Outside hard mode, steering alone cancels acceleration.
   */
  public final void setInput(int inputCode, int gameAction) {
    // Branches are tried in order and the first match returns; up and down also clear steering, so
    // pressing up while steering ends the turn.
    if (inputCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
      this.accelerating = true;
      this.braking = false;
      this.steerLeft = false;
      this.steerRight = false;
      return;
    }
    if (inputCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
      this.accelerating = false;
      this.braking = true;
      this.steerLeft = false;
      this.steerRight = false;
      return;
    }
    if (inputCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
      if (!RaceSettings.hardMode) {
        this.accelerating = false;
      }
      this.braking = false;
      this.steerLeft = true;
      this.steerRight = false;
      return;
    }
    if (inputCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
      if (!RaceSettings.hardMode) {
        this.accelerating = false;
      }
      this.braking = false;
      this.steerLeft = false;
      this.steerRight = true;
      return;
    }
    if (inputCode == Canvas.KEY_NUM1) {
      this.accelerating = true;
      this.braking = false;
      this.steerLeft = true;
      this.steerRight = false;
      return;
    }
    if (inputCode == Canvas.KEY_NUM3) {
      this.accelerating = true;
      this.braking = false;
      this.steerLeft = false;
      this.steerRight = true;
      return;
    }
    if (inputCode == Canvas.KEY_NUM7) {
      this.accelerating = false;
      this.braking = true;
      this.steerLeft = true;
      this.steerRight = false;
      return;
    }
    if (inputCode == Canvas.KEY_NUM9) {
      this.accelerating = false;
      this.braking = true;
      this.steerLeft = false;
      this.steerRight = true;
      return;
    }
  }

  /**
   * Each release clears only what its press set. In hard mode, releasing up or key 1 or 3 leaves
   * accelerating on until a brake key, a crash or reset clears it.
   */
  public final void clearInput(int inputCode, int gameAction) {
    if (inputCode != Canvas.KEY_NUM2 && gameAction != Canvas.UP) {
      if (inputCode != Canvas.KEY_NUM8 && gameAction != Canvas.DOWN) {
        if (inputCode != Canvas.KEY_NUM4 && gameAction != Canvas.LEFT) {
          if (inputCode != Canvas.KEY_NUM6 && gameAction != Canvas.RIGHT) {
            // Only keys that match none of the four directions reach these diagonal checks.
            if (inputCode == Canvas.KEY_NUM1) {
              this.steerLeft = false;
              if (!RaceSettings.hardMode) {
                this.accelerating = false;
              }
              return;
            }
            if (inputCode == Canvas.KEY_NUM3) {
              this.steerRight = false;
              if (!RaceSettings.hardMode) {
                this.accelerating = false;
              }
              return;
            }
            if (inputCode == Canvas.KEY_NUM7) {
              this.steerLeft = false;
              this.braking = false;
              return;
            }
            if (inputCode == Canvas.KEY_NUM9) {
              this.steerRight = false;
              this.braking = false;
              return;
            }
          } else {
            this.steerRight = false;
          }
        } else {
          this.steerLeft = false;
        }
      } else {
        this.braking = false;
      }
    } else {
      if (!RaceSettings.hardMode) {
        this.accelerating = false;
      }
    }
  }

  // Сброс в начальное состояние
  public final void reset() {
    this.distanceAcc = 0;
    this.effectMode = 0;
    this.distance = 0;
    this.segmentProgress = 0;
    this.segmentIndex = 0;
    this.accelerating = false;
    this.braking = false;
    this.steerLeft = false;
    this.steerRight = false;
    this.collidedLast = false;
    this.bodyFrame = 5;

    this.speed = 0;
    this.laps = 1;

    this.cars[0].startOffset = 5000;
    // Each rival gets lateral -700..700 and lateralSpeed -19..19 before its own reset.
    this.cars[0].lateral = this.nextRandom(8) * 100;
    this.cars[0].lateralSpeed = this.nextRandom(20);
    this.cars[0].reset();

    this.cars[1].startOffset = 2000;
    this.cars[1].lateral = this.nextRandom(8) * 100;
    this.cars[1].lateralSpeed = this.nextRandom(20);
    this.cars[1].reset();

    this.cars[2].startOffset = -8000;
    this.cars[2].lateral = this.nextRandom(8) * 100;
    this.cars[2].lateralSpeed = nextRandom(20);
    this.cars[2].reset();

    // State 0 with stage 0 restarts the start-light sequence from dark.
    this.state = 0;
    this.flashing = false;
    this.stage = 0;
    this.lastStageTime = 0;
    this.lateralOffset = 0;
    this.cameraOffset = 0;

  }

  // Обновляет состояние игры
  public final void update(int currentTime, int frames) {

    this.updated = false;

    // Each stageDelay (1000 ms) lights one more lamp; once stage is 4, the next update still
    // inside the delay switches to racing. setFinalLap gets true only on the step that lights the
    // fourth lamp.
    if (this.state == 0) { // STATE_STARTING

      if (currentTime - this.lastStageTime > stageDelay) {

        this.lastStageTime = currentTime;
        stage++;
        host.screen.controller.setFinalLap(stage == 4);

      } else if (stage == 4) this.state = 1;

    } else if (this.state == 1 || this.state == 2) { // STATE_RUNNING || STATE_FINISHING

      if (this.state == 1) {

        // Проверка финиша
        if (this.progressTicks > this.ticksPerLap * this.lapTarget) {
          // The race finishes once progressTicks passes ticksPerLap * lapTarget. The lap count
          // kept in drawRoad only drives the HUD and the lap flash.
          this.state = 2;
          host.screen.controller.onLapDone();
        }

        // Управление скоростью
        if (this.accelerating) {
          // Below speed 10, speed rises on every update. Above that it rises only on even frame
          // counts, up to 49. Coasting loses 1 only when the frame count is a multiple of 6.
          if (this.speed < 10) {
            effectMode = 2;
            this.speed++;
          } else if (this.speed < 49 && frames % 2 == 0) {
            effectMode = 0; // normal
            this.speed++;
          }
        } else if (this.braking) {
          if (this.speed > 0) this.speed--;
        } else {
          if (frames % 6 == 0) {
            if (this.speed > 0) this.speed--;
            effectMode = 0;
          }
        }

      } else if (this.speed > 0) {
        // State 2 ignores input and loses 1 speed per update; at 0 it moves to state 3 and stamps
        // the time for finishDelay.
        this.speed--;
      } else {
        this.state = 3; // финиш
        this.lastStageTime = currentTime;
      }

      // === Управление рулём ===
      if (this.steerLeft) {
        // steerAngle stays within -6..6 and steps back toward 0 when no steer key is held.
        // bodyFrame = steerAngle / 2 + 5 then ranges from 2 to 8, so playerImages needs at least
        // nine frames, with 5 as the straight pose.
        if (this.steerAngle > -6) this.steerAngle--;
      } else if (this.steerRight) {
        if (this.steerAngle < 6) this.steerAngle++;
      } else {
        if (this.steerAngle > 0) this.steerAngle--;
        else if (this.steerAngle < 0) this.steerAngle++;
      }

      // === Ускорение ===
      if (boostTimer > 0) {
        boostTimer--;
        this.effectMode = 2;
      }

      // The lap image stays holdTime (2000 ms) after lastTickTime; this check runs only in states
      // 1 and 2.
      if (currentTime - lastTickTime > this.holdTime) this.flashing = false;

      // === Поворот тела ===
      this.bodyFrame = (this.steerAngle / 2) + 5;
      // Обновление позиции
      this.lateralDelta = (this.curvature * this.speed) / 70;
      // Curvature pulls against steering: curvature 70 at speed 35 gives a pull of 35 per update,
      // which a steerDelta of 35 cancels. curvature comes from the last paint.
      this.steerDelta = (this.steerTable[this.speed % 50] * this.steerAngle) / 4;
      this.lateralOffset += this.steerDelta - this.lateralDelta;

      // Steering shows effect 1 and overrides effect 2; without a steer key effect 2 is kept and
      // only effect 1 falls back to 0.
      if (this.steerLeft || this.steerRight) {
        effectMode = 1;
      } else {
        if (effectMode != 2) effectMode = 0;
      }

      // проверка на краях дороги
      if (this.lateralOffset < -this.maxLateral) {
        // Off the road the loss applies only while speed is above 5, so speed 6 drops to 1.
        if (this.speed > 5) this.speed -= 5;
      } else if (this.lateralOffset > this.maxLateral) {
        if (this.speed > 5) this.speed -= 5;
      }

      this.cameraOffset = -this.lateralOffset;
    } else if (this.state == 3 && currentTime - this.lastStageTime > finishDelay) {
      // The model stops itself before telling the host, so later paints draw nothing.
      this.lastStageTime = currentTime;
      stop();
      host.finishRace();
    }

    // These steps run in every state, after the state-specific ones.
    this.distance += speed;
    // distance 1000 gives (1000 >> 2) / 10 = 25 ticks.
    this.progressTicks = (this.distance >> 2) / this.stepsPerTick;
    this.segmentProgress += speed;

    this.distanceAcc += (this.curvature * this.speed) / 25;

    this.updated = true;
  }

  public final void paint(Graphics graphics, int currentTime) {

    // Nothing is drawn before reset or after stop.
    if (this.state == 4)
      return;

    graphics.setClip(0, 0, host.screenWidth, host.screenHeight);
    graphics.drawImage(this.backgroundImage, 0, 10,
        Graphics.TOP | Graphics.LEFT);

    // The far layer scrolls at distanceAcc / 50 and its 256-pixel tile repeats twice; the mask
    // keeps the shift in 0..255 even for negative values, so 13000 gives -4 and -50 gives -255.
    int i = -((this.distanceAcc / 50) & 0xFF);
    graphics.drawImage(this.hillImages[0], i, 30 - 6, Graphics.BOTTOM
        | Graphics.LEFT);
    graphics.drawImage(this.hillImages[0], i + 256, 30 - 6, Graphics.BOTTOM
        | Graphics.LEFT);

    // The near layer scrolls faster (divided by 30), and its 128-pixel tile repeats three times.
    i = -((this.distanceAcc / 30) & 0x7f);
    graphics.drawImage(this.hillImages[1], i, 30 - 6, Graphics.BOTTOM
        | Graphics.LEFT);
    graphics.drawImage(this.hillImages[1], i + 128, 30 - 6, Graphics.BOTTOM
        | Graphics.LEFT);
    graphics.drawImage(this.hillImages[1], i + 256, 30 - 6, Graphics.BOTTOM
        | Graphics.LEFT);

    graphics.drawImage(hudImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);

    // drawRoad must come before drawSprites: it sets curvature and can change speed and
    // lateralOffset, which rival projection and collisions then use.
    drawRoad(graphics, currentTime);

    if (state == 0) paintStageLights(graphics);

    drawSprites(graphics, currentTime);

    paintPositionBar(graphics);
    paintLapBar(graphics);
    paintSpeedNeedle(graphics);
    drawProgressBar(graphics);

    // In states 2 and 3 the finish image replaces the lap flash.
    if (state == 2 || state == 3) {
      graphics.setClip(0, 0, host.screenWidth, host.screenHeight);
      graphics.drawImage(hudImages[3], host.screenWidth / 2, host.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
    } else if (flashing) {
      graphics.setClip(0, 0, host.screenWidth, host.screenHeight);
      graphics.drawImage(hudImages[5], host.screenWidth / 2, host.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

  }

  /**
   * Stages 1 to 3 light red lamps and stage 4 the green one; unlit lamps use dark shades.
   */
  private final void paintStageLights(Graphics g) {
    // Background box
    g.setColor(0x000000);
    g.fillRoundRect(3, 20, 8, 26, 6, 6);
    // Indicator lights (4 circles: red, red, red, green)
    int lx = 3 + 2, ly = 20 + 2;
    // Light 1 (red)
    g.setColor(stage >= 1 ? 0xff0000 : 0x420000);
    g.fillArc(lx, ly, 4, 4, 0, 360);
    // Light 2 (red)
    g.setColor(stage >= 2 ? 0xff0000 : 0x420000);
    g.fillArc(lx, ly + 6, 4, 4, 0, 360);
    // Light 3 (red)
    g.setColor(stage >= 3 ? 0xff0000 : 0x420000);
    g.fillArc(lx, ly + 12, 4, 4, 0, 360);
    // Light 4 (green)
    g.setColor(stage >= 4 ? 0x00ff00 : 0x004500);
    g.fillArc(lx, ly + 18, 4, 4, 0, 360);
  }

  // У левого края экрана

  private final void paintPositionBar(Graphics g) {
    // hudImages[1] is a strip of 7-pixel frames; shifting it left by carsPassed * 7 under a
    // 7-pixel clip shows frame carsPassed, so 2 shows the frame at x 14.
    g.setClip(2, 0, 7, leftBarHeight);
    g.drawImage(hudImages[1], 2 - carsPassed * 7, 0, Graphics.TOP | Graphics.LEFT);
  }

  private final void paintLapBar(Graphics g) {
    g.setClip(2, 11, 7, rightBarHeight);
    // Same strip technique, 11 pixels lower, showing frame laps - 1 of hudImages[6].
    g.drawImage(hudImages[6], 2 - ((laps - 1) * 7), 11, Graphics.TOP | Graphics.LEFT);
  }

  private final void drawProgressBar(Graphics g) {
    final int barLeft = 35;
    final int barTop = 3;
    final int barWidth = 40;
    final int barHeight = 4;

    g.setClip(barLeft, barTop, barWidth, barHeight);

    // Competitor tracks (black)
    g.setColor(0x000000);
    // Rivals go first so the player's red mark lies on top when positions match.
    for (int i = 0; i < cars.length; i++) {
      drawProgressTick(this.cars[i].segment, g);
    }
    // Player's segment (red)
    g.setColor(0xff0000);
    drawProgressTick(progressTicks, g);

  }

  /**
   * Scratch coordinates shared by drawProgressTick, paintSpeedNeedle and drawSprites; each sets
   * them before reading.
   */
  private int carScreenX;
  private int carScreenY;

  private final void drawProgressTick(int position, Graphics g) {
    // scaleFactor is (160 << 14) / ticksPerLap, and (160 << 14) >> 16 is 40, the bar width, so
    // a position within the lap maps to 0..40 pixels. With ticksPerLap 200, scaleFactor is
    // 13107 and position 100 gives x = 55.
    carScreenX  = 35 + ((position % ticksPerLap) * scaleFactor >> 16);
    g.drawLine(carScreenX, 4, carScreenX, 5);
  }

  private final void paintSpeedNeedle(Graphics g) {
    // Speed 0 gives 230 degrees and each speed step takes off 6; speed 49 gives -64, wrapped to
    // 296.
    this.angle = 230 - (this.speed * 6);
    if (this.angle < 0) this.angle = 360 + this.angle;
    carScreenX = 86 + SineTable.cosScaled(this.angle, 5);
    carScreenY = 12 - SineTable.sinScaled(this.angle, 5);

    // Clip rect
    g.setClip(81, 7, 10, 10);
    // Needle
    g.setColor(0x000000);
    g.drawLine(carScreenX, carScreenY, 86, 12);
  }

  private int       rumbleIndex;
  private int       pointIndex;
  private int       lanesStride;
  private int       horizonLane;

  private int
      arrayIndex;

  /**
   * Current segment end points and span; segDx must not be 0, as the interpolation divides by it.
   */
  private int segX1;

  private int segY1;

  private int segX2;

  private int segY2;

  private int segDx;

  private int segDy;

  private int segSub;

  // ===================== DRAW ROAD =====================
  private final void drawRoad(Graphics g, int currentTime) {
    // === Находим позицию в треке ===
    laneIndex = (this.distance >> 2) % this.stepsPerTick;
    // segments must hold at least two points past segmentIndex, read as x1, y1, x2, y2.
    arrayIndex = this.segmentIndex;
    this.segX1 = this.segments[arrayIndex++];
    this.segY1 = this.segments[arrayIndex++];
    this.segX2 = this.segments[arrayIndex++];
    this.segY2 = this.segments[arrayIndex++];
    this.segDx = this.segX2 - this.segX1;
    this.segDy = this.segY2 - this.segY1;
    segSub = this.segmentProgress >> 2;
    // Linear interpolation: from (0, 0) to (100, 50) with segmentProgress 200, segSub is 50 and
    // curvature 25.
    this.curvature = this.segY1 + (this.segDy * segSub) / this.segDx;

    // Only one segment is passed per paint, and the rest of segmentProgress carries into the next.
    if (segSub >= this.segDx) {
      this.segmentIndex += 2;
      this.segmentProgress -= this.segDx << 2;
      // The final point only closes the last segment, so reaching it wraps to 0. laps is compared
      // before it grows: with lapTarget 3, wraps from laps 1 and 2 flash and call onLapDone, and
      // the third only raises laps to 4.
      if (this.segmentIndex == this.segments.length - 2) {
        this.segmentIndex = 0;
        if (this.state == 1 && this.laps++ < this.lapTarget) {
          lastTickTime = currentTime;
          flashing = true;
          host.screen.controller.onLapDone();
        }
      }
    }

    prevScreenY = 0;
    prevLeftX = 0;
    prevRightX = 0;
    // parity starts from the tick's oddness and flips each strip, so the sign and curb pattern
    // moves one strip per tick.
    boolean parity = (this.progressTicks & 1) == 1;

    // === Параметры ===
    int signDrawn = 0;
    horizonLane = (this.progressTicks + 18) % ticksPerLap;
    lanesStride = this.stepsPerTick * 4 - 3;
    // Strips start at sample laneIndex (the position within the tick, 0..9); each reads four ints,
    // then skips lanesStride (37), 40 in all, or ten samples. distance 140 gives laneIndex 5 and
    // samples 5, 15, ..., 95.
    pointIndex = laneIndex * 4;
    // Strip i reads entry (i - progressTicks) & 0xFF, so an entry at strip i on one tick is at
    // strip i + 1 on the next and objects approach the car.
    rumbleIndex = -this.progressTicks;
    leftX = 0;

    // === Рендер полос ===
    for (int i = 0; i < 10; ++i) {
      zDepth = this.rows[pointIndex++];
      centerX = ((this.rows[pointIndex++] * this.curvature) >> fixedShift) + this.cameraOffset;
      spriteIndex = this.rows[pointIndex++];
      obstacleSprite = this.rows[pointIndex];
      pointIndex += lanesStride;
      // Strips run far to near; road edges lie 800 units either side of centerX, projected around
      // screen x 48.
      screenY = (this.cameraHeight / zDepth) + 9;
      leftX = ((this.centerX - 800) << fixedShift) / zDepth + 48;
      rightX = ((this.centerX + 800) << fixedShift) / zDepth + 48;

      // The first strip only records its projection; each later one fills the band from the
      // previous y to its own, and is skipped if it is not lower.
      if (i > 0 && screenY > prevScreenY) {
        // i only runs 0..9, so the yellow road-width band appears only when (progressTicks + 18) %
        // ticksPerLap is below 10.
        if (i == horizonLane) {
          g.setColor(0xffcc33);
          g.fillRect(prevLeftX, prevScreenY, prevRightX - prevLeftX, screenY - prevScreenY);
          g.drawImage(signImages[spriteIndex], prevLeftX, prevScreenY, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(signImages[spriteIndex], prevRightX, prevScreenY, Graphics.TOP | Graphics.HCENTER);
        } else if (parity) {
          g.setColor(UiConstants.stripColors[i]);
          g.fillRect(0, prevScreenY, host.screenWidth, screenY - prevScreenY);
          g.drawImage(signImages[spriteIndex], prevLeftX, prevScreenY, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(signImages[spriteIndex], prevRightX, prevScreenY, Graphics.TOP | Graphics.HCENTER);
        } else {
          g.setColor(UiConstants.stripColors[i]);
          g.fillRect(0, prevScreenY, host.screenWidth, screenY - prevScreenY);
          g.drawImage(curbImages[spriteIndex], prevLeftX, prevScreenY, Graphics.TOP | Graphics.HCENTER);
          g.drawImage(curbImages[spriteIndex], prevRightX, prevScreenY, Graphics.TOP | Graphics.HCENTER);
        }
      }

      // From here prevLeftX and prevRightX hold this strip's edges, which the object code uses.
      prevLeftX = leftX;
      prevRightX = rightX;
      parity = !parity;
      rumbleValue = this.rumbleTable[rumbleIndex++ & 0xFF];

      // === Препятствия ===
      if (rumbleValue == 1) {
        g.drawImage(obstacleImages[obstacleSprite], prevLeftX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
        if (screenY > hitLineY && screenY > host.screenHeight && prevLeftX > 48 - halfCarWidth) {
          lateralOffset += 70;
          speed = 5;
          accelerating = false;
          notifyCrash();
        }
      } else if (rumbleValue == 2) {
        g.drawImage(obstacleImages[obstacleSprite], prevRightX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
        if (screenY > hitLineY && screenY > host.screenHeight && prevRightX < 48 + halfCarWidth) {
          lateralOffset -= 70;
          speed = 5;
          accelerating = false;
          notifyCrash();
        }
      } else if (rumbleValue != 0 && prevScreenY > 0) {
        int objectLeftX = ((this.centerX - 300) << fixedShift) / zDepth + 48;
        int objectRightX = ((this.centerX + 300) << fixedShift) / zDepth + 48;
        if (rumbleValue == 5) {
          g.setColor(0xffffff);
          g.fillRect(objectLeftX, prevScreenY, objectRightX - objectLeftX, screenY - prevScreenY);
        } else {
          signDrawn = 1;
          g.drawImage(decorImages[obstacleSprite], (objectRightX - objectLeftX) / 2 + objectLeftX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // Contact with a boost band adds 10 speed and lifts the car by half its height through
        // boostTimer; other objects crash once per contact through collidedLast; speed is then
        // capped at 49.
        if (screenY > hitLineY && screenY > host.screenHeight && objectRightX >= 48 - halfCarWidth && objectLeftX <= 48 + halfCarWidth) {
          if (rumbleValue == 5) {
            speed += 10;
            boostTimer = playerImages[5].getHeight() / 2;
            host.screen.controller.onBoost();

          } else if (!collidedLast) {
            speed = 5;
            accelerating = false;
            notifyCrash();
          }
          collidedLast = true;
          if (speed >= 50)
            speed = 49;
        } else {
          collidedLast = false;
        }

      }

      prevScreenY = screenY;
    }

    // === HUD: стрелки ===
    if (signDrawn == 0 && this.curvature == 0)
      return;

    // hudImages[0] holds 11-pixel frames seen through an 11x11 clip at y 14: offset 22 for
    // positive curvature, 0 for negative, 11 when a centre object was drawn.
    if (this.curvature > 0) {
      prevLeftX = 58;
      leftX = prevLeftX - 22;
      g.setClip(prevLeftX, 14, 11, 11);
      g.drawImage(hudImages[0], leftX, 14, Graphics.TOP | Graphics.LEFT);
    } else if (this.curvature < 0) {
      prevLeftX = (48 - 31) + 10;
      g.setClip(prevLeftX, 14, 11, 11);
      g.drawImage(hudImages[0], prevLeftX, 14, Graphics.TOP | Graphics.LEFT);
    }

    if (signDrawn != 0) {
      prevLeftX = 56 - 13;
      leftX = prevLeftX - 11;
      g.setClip(prevLeftX, 14, 11, 11);
      g.drawImage(hudImages[0], leftX, 14, Graphics.TOP | Graphics.LEFT);
    }
    // The early return needs no restore, since drawRoad changes the clip only in this block.
    g.setClip(0, 0, host.screenWidth, host.screenHeight);
  }

  /**
   * Every crash path reports both onCollision and onSlowdown.
   */
  private void notifyCrash() {
    host.screen.controller.onCollision();
    host.screen.controller.onSlowdown();
  }

  // Соперники и машина игрока
  private final void drawSprites(Graphics g, int currentTime) {
    if (state <= 1) {
      carsPassed = 0;
    }
    for (int i = 0; i < cars.length; i++) {
      if (state == 1 || state == 2) {
        // Rivals move only in states 1 and 2, once per paint.
        cars[i].update(currentTime);
      }
      // How many ticks the rival is ahead within the lap; only 0..99 are drawn, using
      // PathTracker.points row carRelLane.
      carRelLane = cars[i].segment % ticksPerLap - progressTicks % ticksPerLap;
      if (carRelLane >= 0 && carRelLane < sampleCount) {
        // Столкновение с соперником рядом
        if (carRelLane < PathTracker.nearDistance) {
          int dx = cars[i].lateral - lateralOffset;
          if (dx > -100 && dx < 100) {
            speed -= 5;
            notifyCrash();
          } else if (dx > -200 && dx <= -100) {
            lateralOffset += 70;
            cars[i].lateral -= 70;
            speed -= 2;
            notifyCrash();
          } else if (dx >= 100 && dx < 200) {
            lateralOffset -= 70;
            cars[i].lateral += 70;
            speed -= 2;
            notifyCrash();
          }
          if (speed < 0) {
            speed = 1;
          }
        }
        carPointIndex = carRelLane * 3;
        zDepth = PathTracker.points[carPointIndex++];
        carCenterX = (PathTracker.points[carPointIndex++] * curvature >> fixedShift) + cameraOffset + cars[i].lateral;
        carSpriteIndex = PathTracker.points[carPointIndex];
        // A rival 0 ticks ahead sits at depth 1800: y = 128000 / 1800 + 9 = 80, and x is 48 plus
        // its offset times 256 / 1800.
        carScreenY = cameraHeight / zDepth + 9;
        carScreenX = (carCenterX << fixedShift) / zDepth + 48;
        g.drawImage(rivalImages[carSpriteIndex], carScreenX, carScreenY, Graphics.VCENTER | Graphics.HCENTER);
        if (state == 1 || state == 2) {
          // The wheel frame alternates between 1 and 2 every two animTicks, and the wheels bob by
          // one pixel.
          int frame = 1 + (cars[i].animTick >> 1 & 1);
          int wheelY = carScreenY + rivalImages[carSpriteIndex].getHeight() / 2 + (cars[i].animTick++ & 1);
          g.drawImage(wheelImages[frame], carScreenX, wheelY, Graphics.BOTTOM | Graphics.HCENTER);
        }
      }
      if (state <= 1 && cars[i].segment >= progressTicks + 30) {
        carsPassed++;
      }
    }

    // Машина игрока
    if (boostTimer > 0) {
      // While boostTimer runs, hudImages[4] sits at the bottom and the car is drawn boostTimer
      // pixels higher, sinking one pixel per update.
      g.drawImage(hudImages[4], 48, rowCount, Graphics.BOTTOM | Graphics.HCENTER);
    }
    g.drawImage(playerImages[bodyFrame], 48, rowCount - boostTimer, Graphics.BOTTOM | Graphics.HCENTER);
    if (boostTimer == 0) {
      // Effects show only once boostTimer is 0: effect 1 draws one sprite at x 28 when bodyFrame
      // is above 5, otherwise at 68; effect 2 draws two alternating frames.
      if (effectMode == 1) {
        int frame = animFrame >> 1 & 1;
        int effectY = host.screenHeight - (animFrame++ & 7);
        if (bodyFrame > 5) {
          g.drawImage(wheelImages[frame], 28, effectY, Graphics.VCENTER | Graphics.HCENTER);
        } else {
          g.drawImage(wheelImages[frame], 68, effectY, Graphics.VCENTER | Graphics.HCENTER);
        }
      } else if (effectMode == 2) {
        int frame = animFrame >> 1 & 1;
        int effectY = host.screenHeight - (animFrame++ & 7);
        if (bodyFrame == 5) {
          g.drawImage(wheelImages[frame], 42, effectY, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(wheelImages[1 - frame], 54, effectY, Graphics.VCENTER | Graphics.HCENTER);
        } else if (bodyFrame > 5) {
          g.drawImage(wheelImages[frame], 48, effectY, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(wheelImages[1 - frame], 28, effectY, Graphics.VCENTER | Graphics.HCENTER);
        } else {
          g.drawImage(wheelImages[frame], 48, effectY, Graphics.VCENTER | Graphics.HCENTER);
          g.drawImage(wheelImages[1 - frame], 68, effectY, Graphics.VCENTER | Graphics.HCENTER);
        }
      }
    }
  }

  /**
   * paint returns at once and isStopped reports true; update still runs its shared distance steps.
   */
  public final void stop() {
    this.state = 4;
  }

  public final boolean isStopped() {
    return this.state == 4;
  }

  public final int[] getSegments() {
    return this.segments;
  }

  private int curvature;

  private int carPointIndex;

  private int carCenterX;

  private int carSpriteIndex;

  private int carRelLane;

  private int laneIndex;

}
