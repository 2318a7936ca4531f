package app.game;

import java.util.Random;

import app.timing.PathScroller;
import app.trig.TrigTable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Engine of the racing minigame: simulates the car, steering, speed, obstacles
 * and the scrolling road, and renders it.
 */
public class RoadScene {
    /** Fixed-point shift applied to pseudo-3D perspective math. */
    private static int fixedShift = 8;

    /** Owning screen: canvas bounds and round-end callbacks. */
    private GameScreen host;
    /** Pseudo-random source. */
    private Random random;

    // --- Asset banks (loaded from the level) ---
    private Image[] roadsideSprites;
    private Image[] dustSprites;
    private Image[] carPoses;
    private Image[] obstacleSprites;
    private Image[] roadSprites;
    private Image[] roadAltSprites;
    private Image[] hudSprites;
    private Image background;
    private Image[] bgLayers;
    private Image[] hazardSprites;

    // --- Track geometry ---
    public int segmentCount;
    private int baseDistance;
    public int trackLength;
    public int laneCount;
    /** Divisor turning squared depth into a curve weight. */
    private int curveScale;
    /** Track points as (length, curve) pairs. */
    private int[] segData;
    /** Side object type per road row (0 = none, 1/2 = roadside, 5 = boost, others = hazards). */
    private byte[] segTypes;
    /** Steering weight indexed by speed. */
    private int[] steerTable;
    /** Per-row projection data: {depth, curve weight, road sprite index, object sprite index}. */
    private int[] projData;

    // --- Game mode state machine ---
    /** Number of laps in the race. */
    public int lapCount;

    // --- Respawn pacing (ms) ---
    private int restartDelay;
    private int cooldown;
    private int idleDelay;

    // --- Input state ---
    private boolean updated;
    private boolean steerLeft;
    private boolean steerRight;
    private boolean throttle;
    private boolean brake;

    // --- Cached, level-derived render values ---
    /** Y coordinate below which roadside objects reach the car. */
    private int groundY;
    /** Index of the car bitmap currently drawn (steering exaggerated for visuals). */
    private int carPose;
    /** Camera X: car deflection projected onto the road centerline. */
    public int cameraX;
    private int lateralOffset;
    /** Sideways offset past which the car leaves the road. */
    public int steerLimit;
    /** Accumulated steer input in {-6..6}. */
    private int steer;
    /** Frames the car stays lifted after a boost pickup. */
    private int liftTimer;
    /** Baseline Y of the car sprite (bottom of the screen). */
    private final int horizonY;
    /** Index into the track points of the current point. */
    private int segIndex;
    /** Length progressed through the current segment. */
    private int segProgress;
    public int distance;
    /** Current logical track position in segment steps. */
    public int position;
    /** Half of the car's width, for side-hit tests. */
    private int halfWidth;
    /** Current speed; higher = more road + edge scenery scrolled. */
    private int speed;
    /** Last computed road curvature. */
    private int curve;
    /** Background scroll accumulator. */
    private int scrollX;
    /** Rider-dust animation pose (0 = none, 1 = steering, 2 = accelerating). */
    private int riderPose;
    /** Obstacles still ahead of the player. */
    public int rivalsAhead;
    private boolean lapBanner;
    /** Time of the last lap crossing. */
    private int lapMark;

    // --- Temporaries used during drawing / simulation ---
    private boolean onPickup;
    /** Sideways drift caused by the road curve. */
    private int tilt;
    private int segOffset;
    private int segPtr;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int dx;
    private int dy;
    private int stepFrac;
    /** Road row drawn with the highlight stripe. */
    private int bannerRow;
    private int stride;
    private int projPtr;
    private int typeIdx;
    private int depthA;
    private int centerX;
    private int spriteIdx;
    private int spriteSeg;
    private int leftX;
    private int rightX;
    private int segType;
    private int prevY;
    private int leftEdge;

    private PathScroller[] obstacles;
    private int rightEdge;
    private int obsIdx;
    private int obsCenter;
    private int obsSprite;
    private int obsScreenY;

    public RoadScene(GameScreen host) {
        this.host = host;
        random = new Random();
        laneCount = SEGMENTS_PER_UNIT;
        segmentCount = LOOK_AHEAD_UNITS * laneCount;
        // Perspective numerator, 500 << 8 = 128000. A row's screen Y is 128000 / depth + 42, so
        // the nearest depth of 500 lands at Y 298 and the farthest, about 14927, lands at Y 50.
        baseDistance = 500 << fixedShift;
        // value that rotates the curve sideways
        curveScale = 10000;
        restartDelay = 2000;
        cooldown = 2000;
        idleDelay = 1000;

        horizonY = host.height;
        buildTrack();

        obstacles = new PathScroller[3];
        obstacles[0] = new PathScroller(this);
        obstacles[1] = new PathScroller(this);
        obstacles[2] = new PathScroller(this);

        PathScroller.tolerance = 900;
        // rows in which obstacles can hit the car
        PathScroller.maxStep = 3 * laneCount;
        obstacles[0].setThreshold(5);
        obstacles[1].setThreshold(8);
        obstacles[1].bias = 1;
        obstacles[2].setThreshold(10);
        obstacles[2].bias = 3;
        // lateral offset at which the car leaves the road
        steerLimit = 1000;
        // game state
        state = SCENE_END;
    }

    /**
     * Loads every asset bank from the level and caches render/steering values.
     * Call once when the scene opens; pair with {@link #releaseAssets()} on close.
     */
    public final void loadAssets(Level level) {
        roadsideSprites = (Image[]) level.fetch(0);
        dustSprites = (Image[]) level.fetch(1);
        carPoses = (Image[]) level.fetch(2);
        obstacleSprites = (Image[]) level.fetch(3);
        roadSprites = (Image[]) level.fetch(4);
        roadAltSprites = (Image[]) level.fetch(5);
        hudSprites = (Image[]) level.fetch(6);
        background = (Image) level.fetch(7);
        bgLayers = (Image[]) level.fetch(8);
        hazardSprites = (Image[]) level.fetch(9);
        level.release();
        // reclaim memory freed by the level
        System.gc();
        PathScroller.speedCap = 50;
        segData = level.getTrackPoints();
        // Track point lengths are cumulative, and the last pair holds the full length. Dividing by
        // laneCount converts it to position units.
        trackLength = segData[segData.length - 2] / laneCount;
        // 60 pixels of progress bar in 16.16 fixed point per track unit
        pixelsPerUnit = 3932160 / trackLength;
        segTypes = level.getSideObjects();
        steerTable = level.getSteerTable();

        // cache values
        groundY = horizonY - carPoses[5].getHeight();
        halfWidth = carPoses[5].getWidth() / 2;
        placeHeight = hudSprites[1].getHeight();
        lapCounterHeight = hudSprites[6].getHeight();
    }

    /** Drops the level asset banks. */
    public final void releaseAssets() {
        roadsideSprites = null;
        dustSprites = null;
        carPoses = null;
        obstacleSprites = null;
        roadSprites = null;
        roadAltSprites = null;
        hazardSprites = null;
        bgLayers = null;
        hudSprites = null;
        background = null;
    }

    /** A random number in (-n, n). */
    public final int randomInt(int n) {
        // The remainder keeps the sign of nextInt(), so results run from -(n-1) to n-1, and n must
        // not be zero. randomInt(8)*100 gives offsets from -700 to 700.
        return random.nextInt() % n;
    }

    private static final int SEGMENTS_PER_UNIT = 10;
    private static final int LOOK_AHEAD_UNITS = 20;

    /** Builds the per-row projection tables for the road and the obstacles. */
    private final void buildTrack() {
        int ahead = 14500;
        int depth;

        projData = new int[segmentCount * 4];
        int idx = 0;
        for (int i = 0; i < segmentCount; i++) {
            // Rows are stored far to near: row 0 has depth 199*14500/200 = 14427 and the last row
            // has depth 0. The 500 added below keeps every later divisor nonzero.
            depth = ((segmentCount - 1 - i) * ahead) / segmentCount;
            int far = depth + 500;
            int nearScale = depth / 600;
            int farScale = depth / 2000;
            if (nearScale < 0) {
                nearScale = 0;
            }
            if (nearScale > 8) {
                nearScale = 8;
            }
            if (farScale < 0) {
                farScale = 0;
            }
            if (farScale > 4) {
                farScale = 4;
            }
            projData[idx++] = far;
            // Curve weight grows with depth squared, so distant rows bend more. Depth 14427 gives
            // 20813, and a curve of 10 then shifts that row by 20813*10 >> 8 = 813 units.
            projData[idx++] = (depth * depth) / curveScale;
            // Near rows get index 8 and far rows lower ones, so the road sprite banks need 9
            // entries. The roadside banks use indices 0..4.
            projData[idx++] = 8 - nearScale;
            projData[idx++] = 4 - farScale;
        }

        // Obstacle rows run near to far, indexed by how many rows ahead the obstacle is. There are
        // three values per row, and adding 200 to the depth keeps the divisor nonzero.
        PathScroller.track = new int[segmentCount * 3];
        int si = 0;
        for (int i = 0; i < segmentCount; i++) {
            depth = (i * ahead) / segmentCount;
            int far = depth + 500 - 300;
            int scale = depth / 1800;
            if (scale < 0) {
                scale = 0;
            }
            if (scale > 4) {
                scale = 4;
            }
            PathScroller.track[si++] = far;
            PathScroller.track[si++] = (depth * depth) / curveScale;
            PathScroller.track[si++] = 4 - scale;
        }
    }

    /** A key press starts the matching steer / throttle / brake action. */
    public final void updateKeys(int keyCode, int gameAction) {
        // Digits 1, 3, 7 and 9 combine a steer with throttle or brake.
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            throttle = true;
            brake = false;
            steerLeft = false;
            steerRight = false;
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            throttle = false;
            brake = true;
            steerLeft = false;
            steerRight = false;
        } else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            // With assist on, steering keeps the throttle held.
            if (!SettingsStore.assistEnabled) {
                throttle = false;
            }
            brake = false;
            steerLeft = true;
            steerRight = false;
        } else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            if (!SettingsStore.assistEnabled) {
                throttle = false;
            }
            brake = false;
            steerLeft = false;
            steerRight = true;
        } else if (keyCode == Canvas.KEY_NUM1) {
            throttle = true;
            brake = false;
            steerLeft = true;
            steerRight = false;
        } else if (keyCode == Canvas.KEY_NUM3) {
            throttle = true;
            brake = false;
            steerLeft = false;
            steerRight = true;
        } else if (keyCode == Canvas.KEY_NUM7) {
            throttle = false;
            brake = true;
            steerLeft = true;
            steerRight = false;
        } else if (keyCode == Canvas.KEY_NUM9) {
            throttle = false;
            brake = true;
            steerLeft = false;
            steerRight = true;
        }
    }

    /** Releasing a key ends its action. */
    public final void releaseKeys(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            // With assist on, the throttle stays latched after release, and only a brake key (8, 7
            // or 9) clears it.
            if (!SettingsStore.assistEnabled) {
                throttle = false;
            }
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            brake = false;
        } else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            steerLeft = false;
        } else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            steerRight = false;
        } else if (keyCode == Canvas.KEY_NUM1) {
            steerLeft = false;
            if (!SettingsStore.assistEnabled) {
                throttle = false;
            }
        } else if (keyCode == Canvas.KEY_NUM3) {
            steerRight = false;
            if (!SettingsStore.assistEnabled) {
                throttle = false;
            }
        } else if (keyCode == Canvas.KEY_NUM7) {
            steerLeft = false;
            brake = false;
        } else if (keyCode == Canvas.KEY_NUM9) {
            steerRight = false;
            brake = false;
        }
    }

    /** Resets all mutable race state for a fresh round. */
    public final void reset() {
        scrollX = 0;
        riderPose = 0;
        distance = 0;
        segProgress = 0;
        segIndex = 0;
        throttle = false;
        brake = false;
        steerLeft = false;
        steerRight = false;
        onPickup = false;
        carPose = 5;
        speed = 0;
        lap = 1;

        obstacles[0].distance = 5000;
        obstacles[0].offset = randomInt(8) * 100;
        obstacles[0].drift = randomInt(20);
        obstacles[0].reset();

        obstacles[1].distance = 2000;
        obstacles[1].offset = randomInt(8) * 100;
        obstacles[1].drift = randomInt(20);
        obstacles[1].reset();

        obstacles[2].distance = -8000;
        obstacles[2].offset = randomInt(8) * 100;
        obstacles[2].drift = randomInt(20);
        obstacles[2].reset();
        state = SCENE_PREPARE;
        lapBanner = false;
        stage = 0;
        stateStamp = 0;
        lateralOffset = 0;
        cameraX = 0;
    }

    /**
     * Advances one simulation tick: the countdown, input-driven speed/steering,
     * road drift and off-road slowdown, plus the race-over handoffs.
     */
    public final void update(int now, int tick) {
        updated = false;

        if (state == SCENE_PREPARE) {
            // reset zeroes stateStamp, so the first light normally comes on at the first tick.
            // After that one light follows every idleDelay ms, and the fourth beep is flagged as
            // the last. Racing starts on a later tick once stage is 4.
            if (now - stateStamp > idleDelay) {
                stateStamp = now;
                stage++;
                host.host.audio.playCountdownBeep(stage == 4);
            } else if (stage == 4) {
                // move to race mode
                state = SCENE_RACE;
            }
        } else if (state == SCENE_RACE || state == SCENE_WON) {
            // hitting the finish line
            if (state == SCENE_RACE) {
                // race ends once every lap is driven
                if (position > (trackLength) * lapCount) {
                    // Position keeps growing across laps, so passing trackLength*lapCount ends the
                    // race whatever the lap counter says.
                    state = SCENE_WON;
                    host.host.audio.playLapSound();
                }
                // accelerate while the throttle is held
                if (throttle) {
                    // Speed climbs every tick up to 10, then every second tick up to 49, which
                    // keeps steerTable[speed % 50] in range.
                    if (speed < 10) {
                        riderPose = 2;
                        speed++;
                    } else if (speed < 49 && tick % 2 == 0) {
                        riderPose = 0;
                        speed++;
                    }
                    // slow down to stop
                } else if (brake) {
                    if (speed > 0) {
                        speed--;
                    }
                    // coast: lose speed slowly
                } else if (tick % 6 == 0) {
                    if (speed > 0) {
                        speed--;
                    }
                    riderPose = 0;
                }
            } else {
                // After the win the car coasts down one unit per tick. At zero the scene switches
                // to the closing banner and stamps the time.
                if (speed > 0) {
                    speed--;
                } else {
                    state = SCENE_TITLE_LIGHT;
                    stateStamp = now;
                }
            }
            if (steerLeft) {
                // Steer ramps one step per tick toward -6 or 6 and recentres one step per tick
                // when no steer key is held.
                if (steer > -6) {
                    steer--;
                }
            } else if (steerRight) {
                if (steer < 6) {
                    steer++;
                }
            } else if (steer > 0) {
                steer--;
            } else if (steer < 0) {
                steer++;
            }

            // car stays lifted until the timer runs out
            if (liftTimer > 0) {
                liftTimer--;
                riderPose = 2;
            }
            // if the cooldown has passed turn off the new lap banner
            if (now - lapMark > cooldown) {
                lapBanner = false;
            }
            // Division truncates, so steer -6..6 gives poses 2..8 and -1..1 all give pose 5.
            // carPoses therefore needs nine images, with 5 as the straight pose.
            carPose = steer / 2 + 5;
            // drift caused by the road curve
            tilt = (curve * speed) / 70;
            // get a value using the steer table and exagerate by a divisor value
            steerDelta = (steerTable[speed % 50] * steer) / 4;
            // this controls how much we move the car in the X axis
            // subtract a bit to make car go straight while driving on a curve
            lateralOffset += steerDelta - tilt;

            // dust while steering
            if (steerLeft || steerRight) {
                riderPose = 1;
            } else {
                if (riderPose != 2) {
                    riderPose = 0;
                }
            }

            // leaving the road costs speed
            if (lateralOffset < -steerLimit) {
                // This repeats every tick while off road, but only above speed 5, so it never
                // turns speed negative.
                if (speed > 5) {
                    speed -= 5;
                }
            } else if (lateralOffset > steerLimit) {
                if (speed > 5) {
                    speed -= 5;
                }
            }
            cameraX = -lateralOffset;
        } else if (state == SCENE_TITLE_LIGHT && now - stateStamp > restartDelay) {
            stateStamp = now;
            // finish() runs before finishRound(), so the host already sees isFinished() as true.
            finish();
            host.finishRound();
        }

        // distance and segProgress are in quarter units. Shifting right by 2 gives track length,
        // and dividing that by laneCount gives position.
        distance += speed;
        // current segment estimation (for quantize step)
        position = (distance >> 2) / laneCount;
        segProgress += speed;
        // how much the background layers move based on the curve and speed
        scrollX += (curve * speed) / 25;
        updated = true;
    }

    private int state;
    private int stateStamp;
    private int steerDelta;
    private int angleIndex;
    /** Countdown lights lit so far. */
    private int stage;
    /** Current lap, starting at 1. */
    private int lap;

    public final void paint(Graphics g, int frames) {
        int factor;

        if (state == SCENE_END) {
            return;
        }
        g.setClip(0, 0, host.width, host.height);
        g.drawImage(background, 0, 15, Graphics.TOP | Graphics.LEFT);
        // The & 127 keeps the offset in 0..127 even when scrollX goes negative on left curves.
        // Copies spaced 128 apart cover the width at any offset.
        factor = -((scrollX / 50) & 127);
        g.drawImage(bgLayers[0], factor, 52, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(bgLayers[0], factor + 128, 52, Graphics.BOTTOM | Graphics.LEFT);
        factor = -((scrollX / 30) & 127);
        g.drawImage(bgLayers[1], factor, 50, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(bgLayers[1], factor + 128, 50, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(bgLayers[1], factor + 256, 50, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(hudSprites[2], 0, 0, Graphics.TOP | Graphics.LEFT);

        // draw the road and roadside objects
        drawRoad(g, frames);
        // draw the traffic lights
        if (state == SCENE_PREPARE) {
            drawLights(g);
        }

        drawObstacles(g, frames);
        drawPlaceIndicator(g);
        drawLapCounter(g);
        drawNeedle(g);
        drawProgressMarkers(g);

        // race over
        if (state == SCENE_WON || state == SCENE_TITLE_LIGHT) {
            g.setClip(0, 0, host.width, host.height);
            g.drawImage(hudSprites[3], host.width / 2, host.height / 2, Graphics.BOTTOM | Graphics.HCENTER);
            // is the game just informing the user of a full loop
        } else if (lapBanner) {
            g.setClip(0, 0, host.width, host.height);
            g.drawImage(hudSprites[5], host.width / 2, host.height / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
	
	private final void drawLights(Graphics g) {
		g.setColor(0);
		g.fillRoundRect(3, 40, 14, 44, 6, 6);

		// The red lamps light one per stage, and the fourth lamp, green, lights as the race
		// starts.
		g.setColor(stage >= 1? 0xFF0000 : 0x420000);
		g.fillArc(3 + 4, 40 + 4, 6, 6, 0, 360);
		g.setColor(stage >= 2? 0xFF0000 : 0x420000);
		g.fillArc(3 + 4, 40 + 14, 6, 6, 0, 360);
		g.setColor(stage >= 3? 0xFF0000 : 0x420000);
		g.fillArc(3 + 4, 40 + 24, 6, 6, 0, 360);
		g.setColor(stage >= 4? 0x00FF00 : 0x004500);
		g.fillArc(3 + 4, 40 + 34, 6, 6, 0, 360);
	}
	
	private int placeHeight;
	private final void drawPlaceIndicator(Graphics g) {
		g.setClip(3, 1, 7, placeHeight);
		// hudSprites[1] is a strip of 7-pixel cells, and the clip shows the cell for rivalsAhead.
		g.drawImage(hudSprites[1], 3 - rivalsAhead * 7, 1, Graphics.TOP | Graphics.LEFT);
	}

    private int lapCounterHeight;

    private final void drawLapCounter(Graphics g) {
        g.setClip(2, 15, 9, lapCounterHeight);
        // This is a strip of 9-pixel cells, and lap 1 shows cell 0.
        g.drawImage(hudSprites[6], 2 - ((lap - 1) * 9), 15, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawProgressMarkers(Graphics g) {
        g.setClip(34, 5, 60, 4);
        g.setColor(0);
        for (int i = 0; i < obstacles.length; i++) {
            drawMarker(obstacles[i].step, g);
        }
        // draw a second dynamic line to visualize players track position
        g.setColor(0xFF0000);
        drawMarker(position, g);
    }

    private int screenX;

    private final void drawMarker(int seg, Graphics g) {
        screenX = 34 + (((seg % trackLength) * pixelsPerUnit) >> 16);
        g.drawLine(screenX, 6, screenX, 7);
    }

    private int pixelsPerUnit;

    private final void drawNeedle(Graphics g) {
        // draw the speed needle
        angleIndex = 230 - (speed * 6);
        if (angleIndex < 0) {
            angleIndex = 360 + angleIndex;
        }
        screenX = 108 + TrigTable.cosScaled(angleIndex, 8);
        obsScreenY = 17 - TrigTable.sinScaled(angleIndex, 8);

        g.setClip(100, 9, 16, 16);
        g.setColor(0);
        g.drawLine(screenX, obsScreenY, 108, 17);
    }

	private int screenY;

    /**
     * Renders the pseudo-3D road row by row from far to near, advances along the
     * track points (counting laps), and resolves roadside and pickup collisions.
     */
    private final void drawRoad(Graphics g, int frames) {
        // rows drawn per frame
        int maxSeg = 20;
        // segOffset picks which of the laneCount sub-rows starts the draw, so the road scrolls
        // smoothly between whole positions.
        segOffset = (distance >> 2) % laneCount;
        segPtr = segIndex;
        startX = segData[segPtr++];
        startY = segData[segPtr++];
        endX = segData[segPtr++];
        endY = segData[segPtr++];
        dx = endX - startX;
        dy = endY - startY;
        stepFrac = segProgress >> 2;
        // Curve is interpolated linearly between this track point and the next one. Consecutive
        // lengths must differ, or dx is zero.
        curve = startY + (dy * stepFrac) / dx;
        if (stepFrac >= dx) {
            segIndex += 2;
            // Subtracting the segment length keeps the leftover progress instead of dropping it.
            // Only one point is passed per frame.
            segProgress -= dx << 2;

            // Each frame reads two pairs starting at segIndex, so the index wraps before it
            // reaches the last pair.
            if (segIndex == segData.length - 2) {
                segIndex = 0;
                // game is in race state and we have more laps
                if (state == SCENE_RACE) {
                    // On the final crossing the lap still counts past lapCount but no banner is
                    // shown. The end of the race is decided in update from position.
                    if (lap++ < lapCount) {
                        lapMark = frames;
                        lapBanner = true;
                        host.host.audio.playLapSound();
                    }
                }
            }
        }

        prevY = 0;
        leftEdge = 0;
        rightEdge = 0;
        // The stripe phase follows the parity of position, so the stripes travel with the road
        // instead of the screen.
        int stripe = (position & 1) == 1 ? 1 : 0;
        int hazardSeen = 0;
        // A row matches only while (position + 18) % trackLength is below maxSeg, that is, near
        // the track's wrap point.
        bannerRow = (position + 18) % trackLength;
        // The three reads above move projPtr by 3, and adding laneCount*4-3 lands on the row
        // laneCount rows nearer. With 20 rows and laneCount 10, the last read is at most 9*4 +
        // 19*40 + 3 = 799, the end of the 800-entry table.
        stride = laneCount * 4 - 3;
        projPtr = segOffset * 4;
        // Row r reads segTypes[(r - position) & 0xff], so each roadside object moves one row
        // nearer as position grows. The mask also wraps negative indices, which means segTypes
        // needs 256 entries.
        typeIdx = -position;
        leftX = 0;

        for (int r = 0; r < maxSeg; r++) {
            depthA = projData[projPtr++];
            centerX = ((projData[projPtr++] * curve) >> fixedShift) + cameraX;
            // road edge sprite index
            spriteIdx = projData[projPtr++];
            // object sprite index
            spriteSeg = projData[projPtr];
            projPtr += stride;
            screenY = (baseDistance / depthA) + 42;
            // left road edge
            leftX = (((centerX - 1000) << fixedShift) / depthA) + 64;
            // right road edge
            rightX = (((centerX + 1000) << fixedShift) / depthA) + 64;

            if (r > 0) {
                // Bands fill the span between consecutive rows, and rows that don't move down are
                // skipped.
                if (screenY > prevY) {
                    if (r == bannerRow) {
                        g.setColor(0xFFCC33);
                        g.fillRect(leftEdge, prevY, rightEdge-leftEdge, screenY-prevY);
                        g.drawImage(roadSprites[spriteIdx], leftEdge, prevY, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(roadSprites[spriteIdx], rightEdge, prevY, Graphics.TOP | Graphics.HCENTER);
                    } else if (stripe != 0) {
                        g.setColor(Fonts.bandColors[r]);
                        g.fillRect(0, prevY, host.width, screenY-prevY);
                        g.drawImage(roadSprites[spriteIdx], leftEdge, prevY, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(roadSprites[spriteIdx], rightEdge, prevY, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.setColor(Fonts.bandColors[r]);
                        g.fillRect(0, prevY, host.width, screenY-prevY);
                        g.drawImage(roadAltSprites[spriteIdx], leftEdge, prevY, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(roadAltSprites[spriteIdx], rightEdge, prevY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
            leftEdge = leftX;
            rightEdge = rightX;
            stripe = stripe == 0 ? 1 : 0;
            segType = segTypes[((typeIdx++) & 0xff)];
            if (segType == 1) {
                g.drawImage(roadsideSprites[spriteSeg], leftEdge, screenY, Graphics.BOTTOM | Graphics.HCENTER);
                // Roadside objects collide only once their row is below both groundY and the
                // screen bottom and their edge overlaps the car's half width around x 64. A hit
                // pushes the car 70 away, sets speed to 5 and drops the throttle, even with
                // assist.
                if (screenY > groundY) {
                    if (screenY > host.height) {
                        if (leftEdge > 64 - halfWidth) {
                            lateralOffset += 70;
                            speed = 5;
                            throttle = false;
                            onHit();
                        }
                    }
                }
            } else if (segType == 2) {
                g.drawImage(roadsideSprites[spriteSeg], rightEdge, screenY, Graphics.BOTTOM | Graphics.HCENTER);
                if (screenY > groundY) {
                    if (screenY > host.height) {
                        if (rightEdge < 64 + halfWidth) {
                            lateralOffset -= 70;
                            speed = 5;
                            throttle = false;
                            onHit();
                        }
                    }
                }
            } else if (segType != 0) {
                // prevY is still 0 on the first row, so hazards there are neither drawn nor
                // tested.
                if (prevY > 0) {
                    int pickLeft = (((centerX - 300) << fixedShift) / depthA) + 64;
                    int pickRight = (((centerX + 300) << fixedShift) / depthA) + 64;
                    if (segType == 5) {
                        g.setColor(0xFFFFFF);
                        g.fillRect(pickLeft, prevY, pickRight - pickLeft, screenY - prevY);
                    } else {
                        hazardSeen = 1;
                        g.drawImage(hazardSprites[spriteSeg], (pickRight - pickLeft)/2 + pickLeft, screenY, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    // check for collision
                    if (screenY > groundY && screenY > host.height
                            && pickRight >= 64 - halfWidth && pickLeft <= 64 + halfWidth) {
                        if (segType == 5) {
                            speed += 10;
                            // A boost lifts the car by half its height, and liftTimer then lowers
                            // it one pixel per tick.
                            liftTimer = carPoses[5].getHeight() / 2;
                            host.host.audio.playBoostSound();
                        } else if (!onPickup) {
                            speed = 5;
                            throttle = false;
                            onHit();
                        }
                        onPickup = true;
                        // Capping at 49 keeps the steerTable index in range after a boost.
                        if (speed >= 50) {
                            speed = 49;
                        }
                    } else {
                        onPickup = false;
                    }
                }
            }
            prevY = screenY;
        }
        // hudSprites[0] is a strip of 11-pixel cells. Drawing at the clip edge minus 22 shows the
        // third cell for a right curve, drawing at the edge shows the first cell for a left curve,
        // and edge minus 11 shows the second cell for the hazard warning.
        if (hazardSeen!= 0 || curve != 0) {
            if (curve > 0) {
                leftEdge = 74;
                leftX = leftEdge - 22;

                g.setClip(leftEdge, 25, 11, 11);
                g.drawImage(hudSprites[0], leftX, 25, Graphics.TOP | Graphics.LEFT);
            } else if (curve < 0) {
                leftEdge = 43;

                g.setClip(leftEdge, 25, 11, 11);
                g.drawImage(hudSprites[0], leftEdge, 25, Graphics.TOP | Graphics.LEFT);
            }
            if (hazardSeen != 0) {
                leftEdge = 59;
                leftX = leftEdge - 11;
                g.setClip(leftEdge, 25, 11, 11);
                g.drawImage(hudSprites[0], leftX, 25, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, host.width, host.height);
        }
    }

    private void onHit() {
        host.host.audio.playCrashSound();
        host.host.audio.onCollision();
    }

    // animated status image
    private int blinkTick;
    private int obsRelSeg;

    /**
     * Moves and draws the obstacles, resolves collisions with them, counts those
     * still ahead of the player, then draws the car and its dust animation.
     */
    private final void drawObstacles(Graphics g, int frame) {
        // recount obstacles ahead until the race is won
        if (state <= SCENE_RACE) {
            // The count runs only before and during the race, so it freezes once the race is won.
            rivalsAhead = 0;
        }
        for (int i = 0; i < obstacles.length; i++) {
            // obstacles only move while racing
            if (state == SCENE_RACE || state == SCENE_WON) {
                obstacles[i].update(frame);
            }
            // This is negative for obstacles behind the car or across the wrap, and those are not
            // drawn.
            obsRelSeg =  (obstacles[i].step % trackLength) - (position % trackLength);

            if (obsRelSeg >= 0 && obsRelSeg < segmentCount) {
                // Contact is tested every frame while the obstacle is within maxStep rows, so
                // lasting contact keeps costing speed. A gap under 100 is a direct hit, and 100 to
                // 200 is a side swipe that pushes the car and the obstacle 70 apart.
                if (obsRelSeg < PathScroller.maxStep) {
                    // lateral gap between obstacle and car
                    int gap = obstacles[i].offset - lateralOffset;

                    // -100 to 100
                    if (gap > -100 && gap < 100) {
                        speed -= 5;
                        onHit();
                        // -200 to -100
                    } else if (gap > -200 && gap <= -100) {
                        lateralOffset += 70;
                        obstacles[i].offset -= 70;
                        speed -= 2;
                        onHit();
                        // 100 to 200
                    } else if (gap >= 100 && gap < 200) {
                        lateralOffset -= 70;
                        obstacles[i].offset += 70;
                        speed -= 2;
                        onHit();
                    }
                    if (speed < 0) {
                        // Hits can drive speed below zero, and it restarts from 1.
                        speed = 1;
                    }
                }
                obsIdx = obsRelSeg * 3;
                depthA = PathScroller.track[obsIdx++];
                obsCenter = ((PathScroller.track[obsIdx++] * curve) >> fixedShift) + cameraX + obstacles[i].offset;
                // sprite scale index
                obsSprite = PathScroller.track[obsIdx];
                obsScreenY = (baseDistance / depthA) + 42;

                screenX = ((obsCenter << fixedShift) / depthA) + 64;
                // draw the obstacle
                g.drawImage(obstacleSprites[obsSprite], screenX, obsScreenY, Graphics.VCENTER | Graphics.HCENTER);
                // dust under the obstacle
                if (state == SCENE_RACE || state == SCENE_WON) {
                    // Dust alternates between cells 1 and 2 every two frames and bobs by one
                    // pixel.
                    int colA = 1 + ((obstacles[i].animFrame >> 1) & 1);
                    int dy = obsScreenY + obstacleSprites[obsSprite].getHeight() / 2 + (obstacles[i].animFrame++ & 1);
                    g.drawImage(dustSprites[colA], screenX, dy, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            // count obstacles still ahead
            if (state <= SCENE_RACE) {
                // An obstacle counts as ahead only when it is at least 30 positions further on.
                if (obstacles[i].step >= position + 30) {
                    rivalsAhead++;
                }
            }
        }

        // shadow while the car is lifted
        if (liftTimer > 0) {
            g.drawImage(hudSprites[4], 64, horizonY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // The car is raised by liftTimer while its shadow stays on the ground.
        g.drawImage(carPoses[carPose], 64, horizonY - liftTimer, Graphics.BOTTOM | Graphics.HCENTER);

        // dust animation while the car is on the ground
        if (liftTimer == 0) {
            // left, straight and right kick dust while driver is turning a corner
            if (riderPose == 1) {
                // The dust frame flips every two ticks, and its Y rises through 0..7 pixels above
                // the screen bottom.
                int expFrame = (blinkTick >> 1) & 1;
                int expY = host.height - (blinkTick++ & 0x07);
                if (carPose > 5) {
                    g.drawImage(dustSprites[expFrame], 44, expY, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(dustSprites[expFrame], 84, expY, Graphics.VCENTER | Graphics.HCENTER);
                }
                // draw flames on accelerate
            } else if (riderPose == 2) {
                int expFrame = (blinkTick >> 1) & 1;
                int expY = host.height - (blinkTick++ & 0x07);
                if (carPose == 5) {
                    g.drawImage(dustSprites[expFrame], 58, expY, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(dustSprites[1 - expFrame], 70, expY, Graphics.VCENTER | Graphics.HCENTER);
                } else if (carPose > 5) {
                    g.drawImage(dustSprites[expFrame], 64, expY, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(dustSprites[1 - expFrame], 44, expY, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(dustSprites[expFrame], 64, expY, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(dustSprites[1 - expFrame], 84, expY, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }

    }

    /** Halts the scene; painting stops until the next reset. */
    public final void finish() {
        state = SCENE_END;
    }

    /** True once the scene has halted (round over). */
    public final boolean isFinished() {
        return state == SCENE_END;
    }

    /** Track point array. */
    public final int[] getTrack() {
        return segData;
    }

    /** Pre-countdown: HUD shown, lights-out timer running. */
    private static final int SCENE_PREPARE = 0;
    /**
     * Live play: the simulation advances.
     */
    private static final int SCENE_RACE = 1;
	private static final int SCENE_WON = 2;
	private static final int SCENE_TITLE_LIGHT = 3;
	private static final int SCENE_END = 4;

}
