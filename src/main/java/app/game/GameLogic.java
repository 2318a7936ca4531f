/*
 * Runs a pseudo-3D racing stage. The key handlers set pedal and steering flags, update turns them
 * into speed, steering angle and sideways drift, and paint projects the road, roadside objects,
 * three Obstacle cars and the HUD. The phase field steps through 0 (countdown lights), 1 (racing),
 * 2 (rolling to a stop after the last lap), 3 (a pause before game.onRaceFinished) and 4 (idle,
 * where paint draws nothing). Painting also changes state: drawRoad advances the road segment,
 * counts laps and applies roadside hits and boosts, and drawSprites moves the obstacles and
 * resolves collisions with them, so update and paint must both run every frame. Call loadAssets
 * before the first update or paint, then reset to start a race, because the constructor leaves
 * phase at 4.
 */
package app.game;

import java.util.Random;

import B.Obstacle;
import F.Trig;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLogic {
    /**
     * Sum of speed over all updates; shifted right by 2 and divided by laneCount, it gives
     * currentLane.
     */
    public int distanceTotal;
    /**
     * Track position in roadData position units divided by laneCount. It keeps growing past
     * lanePeriod on each lap, so readers take it modulo lanePeriod.
     */
    public int currentLane;
    private boolean gasHeld;
    private boolean buttonLeft;
    private boolean brakeHeld;
    /**
     * Road bend at the car, interpolated in drawRoad. It shifts projected rows sideways, pushes
     * the car outward in update and drives the hill scroll through scoreAccum.
     */
    private int accel;
    public int lanePeriod;
    public int laneCount;
    public int segments;
    /**
     * 60 << 16 divided by lanePeriod, so drawMarker maps one lap onto the 60-pixel progress bar.
     */
    private int wheelStep;
    private int playerHalfWidth;
    private int playerY;
    public int targetLap;
    private int stageStart;
    public int roadOffset;
    private int roadX0;
    /**
     * Number of fractional bits used in cameraHeight and in the projection arithmetic.
     */
    private static int scaleShift = 8;
    private int cameraHeight;
    private int cameraOffset;
    private int roadIndex;
    /**
     * Distance into the current roadData segment, kept at 4 times the scale of roadData positions.
     */
    private int roadDistance;
    private int steerAngle;
    private int blinkPhase;
    private int lastSteer;
    private int steerAngleDeg;
    private int needleAngle;
    private int flashTimer;
    private int hudHeight;
    private int hudHeight2;
    private int obstacleY;
    /**
     * 0 for plain driving, 1 while steering, 2 while accelerating from low speed or during a
     * boost; drawSprites picks the effect under the car from it.
     */
    private int carState;
    private Image[] imgSky;
    private Image[] imgHills;
    private Image[] imgCarLeft;
    private Image[] imgWheels;
    private Image[] imgNumbers;
    private Image[] imgObstacles;
    private Image[] imgRoadDark;
    private Image[] imgRoadLight;
    private int[] horizonTable;
    private int[] roadData;
    private GameScreen game;
    private int phase;
    /**
     * During the countdown, the number of lamps lit, from 0 to 4.
     */
    private int crashCount;
    private int lastY;
    private int screenX;
    private int projY;
    private int leftX;
    private int rightX;
    /**
     * Set while the car overlaps a centre object, so one object costs only one hit.
     */
    private boolean bonusFlag;
    private int lastFrameX;
    private Random random;
    private boolean finishedFlag;
    private Image[] imgHud;
    private int stageDelay;
    private Image imgBackdrop;
    private int horizonScale;
    private Obstacle[] obstacles;
    private int lapCount;
    /**
     * Sideways position of the car; beyond ±lateralLimit the car is off the road.
     */
    private int lateralOffset;
    public int lateralLimit;
    private int countdownStep;
    public int passedCount;
    private int idleLimit;
    private int speed;
    private int[] steerTable;
    private final int hudBottomY;
    private byte[] roadCurve;
    private int scoreAccum;
    private int relativeSlot;
    private boolean steerLeft;
    private boolean brakeRight;

    public GameLogic(GameScreen game) {
        this.game = game;
        random = new Random();
        laneCount = 10;
        segments = laneCount * 20;
        // 500 with 8 fractional bits; a row at depth s is drawn at y = cameraHeight / s + 42.
        cameraHeight = 500 << scaleShift;
        horizonScale = 10000;
        stageDelay = 2000;
        idleLimit = 2000;
        countdownStep = 1000;
        hudBottomY = game.height;
        buildTables();
        obstacles = new Obstacle[3];
        obstacles[0] = new Obstacle(this);
        obstacles[1] = new Obstacle(this);
        obstacles[2] = new Obstacle(this);
        Obstacle.dangerDist = 900;
        // Obstacles fewer than 30 relative slots ahead are tested for collision in drawSprites.
        Obstacle.nearLimit = laneCount * 3;
        obstacles[0].setSpeed(5);
        obstacles[1].setSpeed(8);
        obstacles[1].lane = 1;
        obstacles[2].setSpeed(10);
        obstacles[2].lane = 3;
        lateralLimit = 1000;
        // Starts idle, so paint draws nothing until reset.
        phase = 4;
    }

    public final void loadAssets(OptionPicker assets) {
        imgCarLeft = (Image[]) assets.getAsset(0);
        imgWheels = (Image[]) assets.getAsset(1);
        imgNumbers = (Image[]) assets.getAsset(2);
        imgObstacles = (Image[]) assets.getAsset(3);
        imgRoadDark = (Image[]) assets.getAsset(4);
        imgRoadLight = (Image[]) assets.getAsset(5);
        imgHud = (Image[]) assets.getAsset(6);
        imgBackdrop = (Image) assets.getAsset(7);
        imgHills = (Image[]) assets.getAsset(8);
        imgSky = (Image[]) assets.getAsset(9);
        assets.release();
        System.gc();
        Obstacle.maxSpeed = 50;
        roadData = assets.getRoadData();
        // roadData holds (position, bend) pairs, so its second-last entry is the lap length. A
        // 5000-unit track gives lanePeriod 500.
        lanePeriod = roadData[roadData.length - 2] / laneCount;
        wheelStep = 0x3c0000 / lanePeriod;
        roadCurve = assets.getRoadCurve();
        steerTable = assets.getSteerTable();
        // Top edge of the resting player sprite; a roadside row can only hit the car once it is
        // below this line.
        playerY = hudBottomY - imgNumbers[5].getHeight();
        playerHalfWidth = imgNumbers[5].getWidth() / 2;
        hudHeight = imgHud[1].getHeight();
        hudHeight2 = imgHud[6].getHeight();
    }

    public final void releaseAssets() {
        imgCarLeft = null;
        imgWheels = null;
        imgNumbers = null;
        imgObstacles = null;
        imgRoadDark = null;
        imgRoadLight = null;
        imgSky = null;
        imgHills = null;
        imgHud = null;
        imgBackdrop = null;
    }

    /**
     * nextInt may be negative and Java's % keeps the sign, so the result lies in
     * -(bound-1)..bound-1, and bound must be nonzero.
     */
    public final int randomInt(int bound) {
        return random.nextInt() % bound;
    }

    // Precomputes per-segment projection data for the road and for the obstacles.
    private final void buildTables() {
        int horizonLen = 14500;
        horizonTable = new int[segments * 4];
        int idx = 0;
        for (int i = 0; i < segments; i++) {
            // dist falls from 14427 at i=0 to 0 at i=199, so row 0 is the farthest and the depth x
            // runs from 14927 down to 500. x is never zero, so it can be used as a divisor.
            int dist = (segments - 1 - i) * horizonLen / segments;
            int x = dist + 500;
            int sc = dist / 600;
            int cv = dist / 2000;
            if (sc < 0) sc = 0;
            if (sc > 8) sc = 8;
            if (cv < 0) cv = 0;
            if (cv > 4) cv = 4;
            horizonTable[idx++] = x;
            // The bend factor grows with the square of distance, so a bend shifts far rows more.
            // dist 10000 gives 10000, and dist 1000 gives 100.
            horizonTable[idx++] = dist * dist / horizonScale;
            // Picks an edge image from 0 to 8, with higher indices nearer; the next entry picks
            // from 0 to 4.
            horizonTable[idx++] = 8 - sc;
            horizonTable[idx++] = 4 - cv;
        }
        Obstacle.obstacleTable = new int[segments * 3];
        idx = 0;
        for (int i = 0; i < segments; i++) {
            // This table runs near to far, so slot 0 is distance 0 and drawSprites can index it
            // directly by relativeSlot.
            int dist = i * horizonLen / segments;
            int x = dist + 500 - 300;
            int cv = dist / 1800;
            if (cv < 0) cv = 0;
            if (cv > 4) cv = 4;
            Obstacle.obstacleTable[idx++] = x;
            Obstacle.obstacleTable[idx++] = dist * dist / horizonScale;
            Obstacle.obstacleTable[idx++] = 4 - cv;
        }
    }

    public final void onKeyPressed(int keyCode, int action) {
        // Keys 1, 3, 7, 9 combine a pedal with steering. brakeRight raises steerAngle in update.
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            gasHeld = true;
            brakeHeld = false;
            steerLeft = false;
            brakeRight = false;
        } else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            gasHeld = false;
            brakeHeld = true;
            steerLeft = false;
            brakeRight = false;
        } else if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
            // With Config.keyRepeat false, steering drops the gas; with it true, the gas stays
            // latched.
            if (!Config.keyRepeat) gasHeld = false;
            brakeHeld = false;
            steerLeft = true;
            brakeRight = false;
        } else if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
            if (!Config.keyRepeat) gasHeld = false;
            brakeHeld = false;
            steerLeft = false;
            brakeRight = true;
        } else if (keyCode == Canvas.KEY_NUM1) {
            gasHeld = true;
            brakeHeld = false;
            steerLeft = true;
            brakeRight = false;
        } else if (keyCode == Canvas.KEY_NUM3) {
            gasHeld = true;
            brakeHeld = false;
            steerLeft = false;
            brakeRight = true;
        } else if (keyCode == Canvas.KEY_NUM7) {
            gasHeld = false;
            brakeHeld = true;
            steerLeft = true;
            brakeRight = false;
        } else if (keyCode == Canvas.KEY_NUM9) {
            gasHeld = false;
            brakeHeld = true;
            steerLeft = false;
            brakeRight = true;
        }
    }

    public final void onKeyReleased(int keyCode, int action) {
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            // With keyRepeat true, gasHeld stays set after release. It then clears only on a brake
            // key (8, 7, 9), a roadside hit or reset.
            if (!Config.keyRepeat) gasHeld = false;
        } else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            brakeHeld = false;
        } else if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
            steerLeft = false;
        } else if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
            brakeRight = false;
        } else if (keyCode == Canvas.KEY_NUM1) {
            steerLeft = false;
            if (!Config.keyRepeat) gasHeld = false;
        } else if (keyCode == Canvas.KEY_NUM3) {
            brakeRight = false;
            if (!Config.keyRepeat) gasHeld = false;
        } else if (keyCode == Canvas.KEY_NUM7) {
            steerLeft = false;
            brakeHeld = false;
        } else if (keyCode == Canvas.KEY_NUM9) {
            brakeRight = false;
            brakeHeld = false;
        }
    }

    public final void reset() {
        scoreAccum = 0;
        carState = 0;
        distanceTotal = 0;
        roadDistance = 0;
        roadIndex = 0;
        gasHeld = false;
        brakeHeld = false;
        steerLeft = false;
        brakeRight = false;
        bonusFlag = false;
        cameraOffset = 5;
        speed = 0;
        lapCount = 1;
        obstacles[0].offset = 5000;
        // lateral ends up in -700..700 and phase in -19..19, because randomInt can return negative
        // values.
        obstacles[0].lateral = randomInt(8) * 100;
        obstacles[0].phase = randomInt(20);
        obstacles[0].reset();
        obstacles[1].offset = 2000;
        obstacles[1].lateral = randomInt(8) * 100;
        obstacles[1].phase = randomInt(20);
        obstacles[1].reset();
        obstacles[2].offset = -8000;
        obstacles[2].lateral = randomInt(8) * 100;
        obstacles[2].phase = randomInt(20);
        obstacles[2].reset();
        // Starts the countdown. stageStart of 0 means the first update whose now exceeds 1000
        // lights a lamp at once.
        phase = 0;
        finishedFlag = false;
        crashCount = 0;
        stageStart = 0;
        lateralOffset = 0;
        roadOffset = 0;
    }

    public final void update(int now, int tickCount) {
        buttonLeft = false;
        if (phase == 0) {
            // Lights one more lamp every countdownStep. Racing begins on the first later update
            // that still falls inside the step after the fourth lamp.
            if (now - stageStart > countdownStep) {
                stageStart = now;
                crashCount++;
                game.screen.panel.setFinalStage(crashCount == 4);
            } else if (crashCount == 4) {
                phase = 1;
            }
        } else if (phase == 1 || phase == 2) {
            if (phase == 1) {
                // The race ends once currentLane passes targetLap laps; lanePeriod 500 with
                // targetLap 3 ends it after 1500.
                if (currentLane > lanePeriod * targetLap) {
                    phase = 2;
                    game.screen.panel.lapDone();
                }
                // Below 10, speed rises every tick; from 10 to 49 it rises only on even ticks, so
                // 0 to 10 takes 10 ticks and 10 to 49 about 78.
                if (gasHeld) {
                    if (speed < 10) {
                        carState = 2;
                        speed++;
                    } else if (speed < 49 && tickCount % 2 == 0) {
                        carState = 0;
                        speed++;
                    }
                } else if (brakeHeld) {
                    if (speed > 0) speed--;
                } else if (tickCount % 6 == 0) {
                    if (speed > 0) speed--;
                    carState = 0;
                }
            } else if (speed > 0) {
                speed--;
            } else {
                phase = 3;
                stageStart = now;
            }
            // steerAngle moves one step per tick within -6..6 and returns toward 0 when no
            // steering key is held.
            if (steerLeft) {
                if (steerAngle > -6) steerAngle--;
            } else if (brakeRight) {
                if (steerAngle < 6) steerAngle++;
            } else if (steerAngle > 0) {
                steerAngle--;
            } else if (steerAngle < 0) {
                steerAngle++;
            }
            // While a boost flash runs, carState is 2, unless the steering check below replaces it
            // with 1.
            if (flashTimer > 0) {
                flashTimer--;
                carState = 2;
            }
            if (now - lastFrameX > idleLimit) {
                finishedFlag = false;
            }
            // Java division truncates, so -6 gives 2, ±1 gives 5 and 6 gives 8; this indexes the
            // player sprite, and 5 is straight.
            cameraOffset = steerAngle / 2 + 5;
            // Outward push from the bend. With accel 35 and speed 40 it is 20, so with no steering
            // lateralOffset falls by 20 per tick.
            lastSteer = accel * speed / 70;
            // speed % 50 keeps the table index in 0..49 for nonnegative speed.
            steerAngleDeg = steerTable[speed % 50] * steerAngle / 4;
            lateralOffset += steerAngleDeg - lastSteer;
            if (!steerLeft && !brakeRight) {
                if (carState != 2) carState = 0;
            } else {
                carState = 1;
            }
            // Off the road beyond ±1000, the car loses 5 per tick while its speed is above 5.
            if (lateralOffset < -lateralLimit) {
                if (speed > 5) speed -= 5;
            } else if (lateralOffset > lateralLimit) {
                if (speed > 5) speed -= 5;
            }
            // Negated so the road and objects move the opposite way to the car.
            roadOffset = -lateralOffset;
        } else if (phase == 3) {
            // After the car has stopped, wait before ending the race.
            if (now - stageStart > stageDelay) {
                stageStart = now;
                finish();
                game.onRaceFinished();
            }
        }
        // Runs in every phase. scoreAccum goes negative on left bends.
        distanceTotal += speed;
        currentLane = (distanceTotal >> 2) / laneCount;
        roadDistance += speed;
        scoreAccum += accel * speed / 25;
        buttonLeft = true;
    }

    public final void finish() {
        phase = 4;
    }

    public final boolean isFinished() {
        return phase == 4;
    }

    public final int[] getRoadData() {
        return roadData;
    }

    public final void paint(Graphics g, int tick) {
        // Idle phase: nothing is drawn.
        if (phase == 4) return;
        g.setClip(0, 0, game.width, game.height);
        g.drawImage(imgBackdrop, 0, 15, Graphics.TOP | Graphics.LEFT);
        // Masking keeps the offset in 0..127 even when scoreAccum is negative. Tiles repeat every
        // 128 pixels, and the far layer (/50) moves slower than the near one (/30).
        int offset1 = -(scoreAccum / 50 & 0x7f);
        g.drawImage(imgHills[0], offset1, 52, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(imgHills[0], offset1 + 128, 52, Graphics.BOTTOM | Graphics.LEFT);
        int offset2 = -(scoreAccum / 30 & 0x7f);
        g.drawImage(imgHills[1], offset2, 50, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(imgHills[1], offset2 + 128, 50, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(imgHills[1], offset2 + 256, 50, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(imgHud[2], 0, 0, Graphics.TOP | Graphics.LEFT);
        // Road before cars and HUD on top. drawRoad and drawSprites also apply hits, boosts and
        // lap counting.
        drawRoad(g, tick);
        if (phase == 0) {
            drawLights(g);
        }
        drawSprites(g, tick);
        drawIndicator(g);
        drawLapCounter(g);
        drawNeedle(g);
        drawProgress(g);
        // imgHud[3] appears after the final lap; imgHud[5] is the lap banner, shown while
        // finishedFlag is set.
        if (phase == 2 || phase == 3) {
            g.setClip(0, 0, game.width, game.height);
            g.drawImage(imgHud[3], game.width / 2, game.height / 2, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (finishedFlag) {
            g.setClip(0, 0, game.width, game.height);
            g.drawImage(imgHud[5], game.width / 2, game.height / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private final void drawLights(Graphics g) {
        g.setColor(0);
        g.fillRoundRect(3, 40, 14, 44, 6, 6);
        // The first three lamps switch from dim to bright red as crashCount reaches 1, 2 and 3;
        // the fourth turns green at 4.
        g.setColor(crashCount >= 1 ? 0xff0000 : 0x420000);
        int lightX = 3 + 4;
        int lightY = 40 + 4;
        g.fillArc(lightX, lightY, 6, 6, 0, 360);
        g.setColor(crashCount >= 2 ? 0xff0000 : 0x420000);
        lightY += 10;
        g.fillArc(lightX, lightY, 6, 6, 0, 360);
        g.setColor(crashCount >= 3 ? 0xff0000 : 0x420000);
        lightY += 10;
        g.fillArc(lightX, lightY, 6, 6, 0, 360);
        g.setColor(crashCount >= 4 ? 0xff00 : 0x4500);
        lightY += 10;
        g.fillArc(lightX, lightY, 6, 6, 0, 360);
    }

    private final void drawIndicator(Graphics g) {
        g.setClip(3, 1, 7, hudHeight);
        // imgHud[1] is a strip of 7-pixel frames. Clipping to one frame and shifting the strip
        // left by passedCount*7 shows frame passedCount.
        g.drawImage(imgHud[1], 3 - passedCount * 7, 1, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawLapCounter(Graphics g) {
        g.setClip(2, 15, 9, hudHeight2);
        // The same strip technique with 9-pixel frames, showing frame lapCount-1.
        g.drawImage(imgHud[6], 2 - (lapCount - 1) * 9, 15, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawProgress(Graphics g) {
        g.setClip(34, 5, 60, 4);
        g.setColor(0);
        // Obstacles are drawn first so the red player marker lands on top.
        for (int i = 0; i < obstacles.length; i++) {
            drawMarker(obstacles[i].roadPos, g);
        }
        g.setColor(0xff0000);
        drawMarker(currentLane, g);
    }

    private final void drawMarker(int pos, Graphics g) {
        // lanePeriod 500 gives wheelStep 7864. Position 250 then maps to 250*7864 >> 16 = 29, so x
        // = 63.
        screenX = 34 + (pos % lanePeriod * wheelStep >> 16);
        g.drawLine(screenX, 6, screenX, 7);
    }

    private final void drawNeedle(Graphics g) {
        // 230 degrees at rest, falling 6 per unit of speed; speed 49 gives -64, which wraps to
        // 296.
        needleAngle = 230 - speed * 6;
        if (needleAngle < 0) {
            needleAngle = 360 + needleAngle;
        }
        screenX = 108 + Trig.cos(needleAngle, 8);
        // Subtracted because screen y grows downward; the needle runs from this point to the pivot
        // (108,17).
        obstacleY = 17 - Trig.sin(needleAngle, 8);
        g.setClip(100, 9, 16, 16);
        g.setColor(0);
        g.drawLine(screenX, obstacleY, 108, 17);
    }

    private final void drawRoad(Graphics g, int tick) {
        // A value from 0 to 9 that picks which of every 10 table segments is sampled, so the
        // stripes scroll as the car moves.
        int laneMod = (distanceTotal >> 2) % laneCount;
        int idx = roadIndex;
        roadX0 = roadData[idx++];
        int segWidth = roadData[idx++];
        int segX1 = roadData[idx++];
        int segY1 = roadData[idx++];
        int segWidthDelta = segX1 - roadX0;
        int segHeightDelta = segY1 - segWidth;
        int stripeW = roadDistance >> 2;
        // Linear interpolation between the two pairs. With (0,0) and (100,40) and roadDistance
        // 200, stripeW is 50 and accel = 0 + 40*50/100 = 20.
        accel = segWidth + segHeightDelta * stripeW / segWidthDelta;
        // Once past the segment end, the code moves to the next pair and keeps the leftover
        // distance.
        if (stripeW >= segWidthDelta) {
            roadIndex += 2;
            roadDistance -= segWidthDelta << 2;
            // Reaching the last pair wraps the road and counts a lap in phase 1.
            if (roadIndex == roadData.length - 2) {
                roadIndex = 0;
                // Post-increment: with targetLap 3, the first two wraps show the banner and the
                // third only raises lapCount to 4.
                if (phase == 1 && lapCount++ < targetLap) {
                    lastFrameX = tick;
                    finishedFlag = true;
                    game.screen.panel.lapDone();
                }
            }
        }
        lastY = 0;
        int prevX0 = 0;
        int prevX1 = 0;
        // Row shading alternates per row and starts from the parity of currentLane.
        boolean dark = (currentLane & 1) == 1;
        boolean drewSide = false;
        // Rows only go up to 19, so this stripe appears only when (currentLane+18) % lanePeriod is
        // below 20.
        int playerSlot = (currentLane + 18) % lanePeriod;
        int idx2 = laneMod * 4;
        int curveOff = -currentLane;
        leftX = 0;
        for (int i = 0; i < 20; i++) {
            int s = horizonTable[idx2++];
            int curveByte = horizonTable[idx2++];
            int greenSlot = horizonTable[idx2++];
            int imgIdx = horizonTable[idx2];
            // Adds 37 to the 3 already read, a net step of 40 ints, or 10 segments. Row i
            // therefore samples segment laneMod + 10*i, from far to near.
            idx2 += (laneCount * 4) - 3;

            int cur = roadOffset;
            // Depth 14927 gives y 50; depth 1152 gives y 153, and the nearest rows fall below the
            // screen.
            projY = cameraHeight / s + 42;
            int curveOffset = (curveByte * accel) >> scaleShift;
            cur += curveOffset;
            // Road half-width is 1000 units, projected around screen x 64.
            leftX = (((cur - 1000) << scaleShift) / s) + 64;
            rightX = (((cur + 1000) << scaleShift) / s) + 64;

            // Fills the band between the previous row and this one, using the previous row's
            // edges; a row that is not lower is skipped.
            if (i > 0 && projY > lastY) {
                if (i == playerSlot) {
                    g.setColor(0xffcc33);
                    g.fillRect(prevX0, lastY, prevX1 - prevX0, projY - lastY);
                    g.drawImage(imgRoadDark[greenSlot], prevX0, lastY, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(imgRoadDark[greenSlot], prevX1, lastY, Graphics.TOP | Graphics.HCENTER);
                } else if (dark) {
                    g.setColor(GameConstants.charOffsets[i]);
                    g.fillRect(0, lastY, game.width, projY - lastY);
                    g.drawImage(imgRoadDark[greenSlot], prevX0, lastY, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(imgRoadDark[greenSlot], prevX1, lastY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.setColor(GameConstants.charOffsets[i]);
                    g.fillRect(0, lastY, game.width, projY - lastY);
                    g.drawImage(imgRoadLight[greenSlot], prevX0, lastY, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(imgRoadLight[greenSlot], prevX1, lastY, Graphics.TOP | Graphics.HCENTER);
                }
            }
            prevX0 = leftX;
            prevX1 = rightX;
            dark = !dark;
            // The byte table is read from -currentLane and wrapped with & 0xff. Code 1 is a
            // left-edge object, 2 a right-edge one, 5 a white boost strip, and any other nonzero
            // value a centre object.
            int carSide = roadCurve[curveOff++ & 0xff];
            if (carSide == 1) {
                g.drawImage(imgCarLeft[imgIdx], prevX0, projY, Graphics.BOTTOM | Graphics.HCENTER);
                // A row counts only once it is below both playerY and the screen bottom, and only
                // if the object crosses into the car's half-width around x 64.
                if (projY > playerY && projY > game.height && prevX0 > 64 - playerHalfWidth) {
                    lateralOffset += 70;
                    speed = 5;
                    gasHeld = false;
                    onHit();
                }
            } else if (carSide == 2) {
                g.drawImage(imgCarLeft[imgIdx], prevX1, projY, Graphics.BOTTOM | Graphics.HCENTER);
                if (projY > playerY && projY > game.height && prevX1 < 64 + playerHalfWidth) {
                    lateralOffset -= 70;
                    speed = 5;
                    gasHeld = false;
                    onHit();
                }
            } else if (carSide != 0 && lastY > 0) {
                // Centre objects span ±300 units.
                int leftBound = (((cur - 300) << scaleShift) / s) + 64;
                int rightBound = (((cur + 300) << scaleShift) / s) + 64;
                if (carSide == 5) {
                    g.setColor(0xffffff);
                    g.fillRect(leftBound, lastY, rightBound - leftBound, projY - lastY);
                } else {
                    drewSide = true;
                    int iconW = ((rightBound - leftBound) / 2) + leftBound;
                    g.drawImage(imgSky[imgIdx], iconW, projY, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if (projY > playerY && projY > game.height && rightBound >= 64 - playerHalfWidth && leftBound <= 64 + playerHalfWidth) {
                    if (carSide == 5) {
                        speed += 10;
                        flashTimer = imgNumbers[5].getHeight() / 2;
                        game.screen.panel.bonus();
                    } else if (!bonusFlag) {
                        speed = 5;
                        gasHeld = false;
                        onHit();
                    }
                    bonusFlag = true;
                    // Keeps speed at or below 49, which keeps the steerTable index in range.
                    if (speed >= 50) {
                        speed = 49;
                    }
                } else {
                    bonusFlag = false;
                }
            }
            lastY = projY;
        }
        // imgHud[0] is a strip of 11-pixel icons. Drawing it at the clip x minus 22, 0 or 11 shows
        // frame 2 for a right bend, frame 0 for a left bend and frame 1 for a centre object.
        if (drewSide || accel != 0) {
            if (accel > 0) {
                prevX0 = 74;
                prevX1 = prevX0 - 22;
                g.setClip(prevX0, 25, 11, 11);
                g.drawImage(imgHud[0], prevX1, 25, Graphics.TOP | Graphics.LEFT);
            } else if (accel < 0) {
                prevX0 = 43;
                g.setClip(prevX0, 25, 11, 11);
                g.drawImage(imgHud[0], prevX0, 25, Graphics.TOP | Graphics.LEFT);
            }
            if (drewSide) {
                prevX0 = 59;
                prevX1 = prevX0 - 11;
                g.setClip(prevX0, 25, 11, 11);
                g.drawImage(imgHud[0], prevX1, 25, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, game.width, game.height);
        }
    }

    /**
     * Only notifies the panel; callers change speed and position themselves.
     */
    private void onHit() {
        game.screen.panel.crashed();
        game.screen.panel.shake();
    }

    private final void drawSprites(Graphics g, int tick) {
        // passedCount is recounted each frame in phases 0 and 1, then frozen for the finish.
        if (phase <= 1) {
            passedCount = 0;
        }
        for (int i = 0; i < obstacles.length; i++) {
            if (phase == 1 || phase == 2) {
                obstacles[i].update(tick);
            }
            // Both positions are taken modulo the lap. A negative result, including one across the
            // lap wrap, is not drawn.
            relativeSlot = obstacles[i].roadPos % lanePeriod - currentLane % lanePeriod;
            if (relativeSlot >= 0 && relativeSlot < segments) {
                // A lateral gap under 100 costs 5 speed. A gap of 100 to 200 on either side pushes
                // the car and the obstacle 70 apart and costs 2.
                if (relativeSlot < Obstacle.nearLimit) {
                    int latDiff = obstacles[i].lateral - lateralOffset;
                    if (latDiff > -100 && latDiff < 100) {
                        speed -= 5;
                        onHit();
                    } else if (latDiff > -200 && latDiff <= -100) {
                        lateralOffset += 70;
                        obstacles[i].lateral -= 70;
                        speed -= 2;
                        onHit();
                    } else if (latDiff >= 100 && latDiff < 200) {
                        lateralOffset -= 70;
                        obstacles[i].lateral += 70;
                        speed -= 2;
                        onHit();
                    }
                    if (speed < 0) speed = 1;
                }
                int idx2 = relativeSlot * 3;
                int objScale = Obstacle.obstacleTable[idx2++];
                int curveOff = Obstacle.obstacleTable[idx2++];
                int objSlot = Obstacle.obstacleTable[idx2];
                // Slot 0 has depth 200 and y 682, below the screen; slot 30 has depth 2375 and y
                // 95.
                int objY = cameraHeight / objScale + 42;
                int cur2 = roadOffset + obstacles[i].lateral;
                int objDx = (curveOff * accel) >> scaleShift;
                cur2 += objDx;
                screenX = 64 + ((cur2 << scaleShift) / objScale);
                g.drawImage(imgObstacles[objSlot], screenX, objY, Graphics.VCENTER | Graphics.HCENTER);
                if (phase == 1 || phase == 2) {
                    // Wheel frames alternate between 1 and 2 every two draws, and the wheels bob 1
                    // pixel.
                    int wf1 = 1 + (obstacles[i].frame >> 1 & 1);
                    int by = objY + (imgObstacles[objSlot].getHeight() / 2) + (obstacles[i].frame++ & 1);
                    g.drawImage(imgWheels[wf1], screenX, by, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            // Compares raw positions, not positions modulo the lap.
            if (phase <= 1 && obstacles[i].roadPos >= currentLane + 30) {
                passedCount++;
            }
        }
        if (flashTimer > 0) {
            g.drawImage(imgHud[4], 64, hudBottomY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // The player sprite is chosen by steering and lifted flashTimer pixels during a boost.
        g.drawImage(imgNumbers[cameraOffset], 64, hudBottomY - flashTimer, Graphics.BOTTOM | Graphics.HCENTER);
        if (flashTimer == 0) {
            if (carState == 1) {
                int ew = blinkPhase >> 1 & 1;
                // Rises 0 to 7 pixels above the bottom in a cycle.
                int ey = game.height - (blinkPhase++ & 7);
                // The effect is drawn on the side opposite the steering direction.
                if (cameraOffset > 5) {
                    g.drawImage(imgWheels[ew], 44, ey, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(imgWheels[ew], 84, ey, Graphics.VCENTER | Graphics.HCENTER);
                }
            } else if (carState == 2) {
                int ew = blinkPhase >> 1 & 1;
                int ey = game.height - (blinkPhase++ & 7);
                if (cameraOffset == 5) {
                    g.drawImage(imgWheels[ew], 58, ey, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(imgWheels[1 - ew], 70, ey, Graphics.VCENTER | Graphics.HCENTER);
                } else if (cameraOffset > 5) {
                    g.drawImage(imgWheels[ew], 64, ey, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(imgWheels[1 - ew], 44, ey, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(imgWheels[ew], 64, ey, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(imgWheels[1 - ew], 84, ey, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

}
