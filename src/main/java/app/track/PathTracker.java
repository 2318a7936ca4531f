/*
 * Moves one object along a track: each update adds speed to progress through a piecewise-linear
 * angle profile read from the track model's data, changes speed by that angle, and swings a
 * lateral offset while the object sits just ahead of the track model's progress. Position,
 * progress and the profile step use quarter units. reset must come after position and difficulty
 * are set, since it derives segment and speedUpInterval from them. points and the speed and
 * lateral limits are static, so all trackers share them.
 */
package app.track;

import app.core.RaceSettings;
import app.core.TrackModel;

public class PathTracker {
    private final TrackModel trackModel;
    public int speed;
    public int segment;
    public int position;
    public int lateral;
    public int lateralSpeed;
    private int angle;
    private int idx, x0, y0, x1, y1, segWidth, dy, stepInSegment;
    /**
     * Only zeroed by reset in this class.
     */
    public int distance;
    public int difficulty;
    private int lateralNext;
    private int speedLimit;
    /**
     * Quarter units travelled within the current pair of control points; advanceSegment carries
     * the remainder into the next pair.
     */
    private int progress;
    private int ticksAhead;
    public static int[] points;
    private int pointIndex;
    private int speedUpInterval;
    public static int minSpeed;
    public static int maxSpeed;
    public static int maxLateral;

    public PathTracker(TrackModel trackModel) {
        this.trackModel = trackModel;
    }

    public final void reset() {
        this.pointIndex = 0;
        this.progress = 0;
        this.distance = 0;
        this.speed = 0;
        this.segment = 0;
        // speedUpInterval is the modulus for speed gains above 10 in update, so it must stay
        // nonzero. For example, 4 - 1 + 0 gives a gain on every third call.
        this.speedUpInterval = 4 - RaceSettings.difficulty + this.difficulty;
        // There are four position units per step. With stepsPerTick 4, position 80 gives segment 5.
        this.segment = (this.position >> 2) / this.trackModel.stepsPerTick;
    }

    public final void update(int currentTime) {
        this.progress += this.speed;
        this.advanceSegment();
        if (this.speed < 10) {
            this.speed++;
        } else if (this.speed < maxSpeed && currentTime % this.speedUpInterval == 0) {
            this.speed++;
        }

        // Speed drops on even calls while the angle is beyond plus or minus 40, by two beyond 90.
        if (this.speed > this.speedLimit && currentTime % 2 == 0) {
            if (this.angle > 90 || this.angle < -90) {
                this.speed -= 2;
            } else if (this.angle > 40 || this.angle < -40) {
                this.speed--;
            }
        }

        // For example with ticksPerLap 100, segment 105 and progressTicks 102 this is 5 - 2 = 3;
        // lateral motion happens only when this lies strictly between 0 and sampleCount.
        this.ticksAhead = this.segment % this.trackModel.ticksPerLap
                - this.trackModel.progressTicks % this.trackModel.ticksPerLap;

        this.position += this.speed;
        if (this.ticksAhead > 0 && this.ticksAhead < this.trackModel.sampleCount) {
            this.lateralNext = this.lateral + this.lateralSpeed;
            // Bounces at the edge: with maxLateral 10, lateral 9 and lateralSpeed 2 the next value
            // 11 is out of range, so lateralSpeed becomes -2 and lateral stays 9 this call.
            if (this.lateralNext < -maxLateral || this.lateralNext > maxLateral) {
                this.lateralSpeed = -this.lateralSpeed;
            } else {
                this.lateral = this.lateralNext;
            }
        }

        this.segment = (this.position >> 2) / this.trackModel.stepsPerTick;
    }

    // Interpolates the track angle between the current pair of control points
    private void advanceSegment() {
        // Track data holds x,y pairs, and pointIndex names the first of the two pairs in use; x1
        // must differ from x0 or the division below fails.
        this.idx = this.pointIndex;
        this.x0 = this.trackModel.getTrackData()[this.idx++];
        this.y0 = this.trackModel.getTrackData()[this.idx++];
        this.x1 = this.trackModel.getTrackData()[this.idx++];
        this.y1 = this.trackModel.getTrackData()[this.idx++];
        this.segWidth = this.x1 - this.x0;
        this.dy = this.y1 - this.y0;

        this.stepInSegment = this.progress >> 2;
        // For example points (0,0) and (20,60) with progress 40 give step 10 and angle 0 + 60 * 10
        // / 20 = 30.
        this.angle = this.y0 + this.dy * this.stepInSegment / this.segWidth;
        if (this.stepInSegment >= this.segWidth) {
            this.pointIndex += 2;
            this.progress -= this.segWidth << 2;
            // Wraps back to the first pair once the second pair in use would be the data's last
            // pair.
            if (this.pointIndex == this.trackModel.getTrackData().length - 2) {
                this.pointIndex = 0;
            }
        }
    }

    /**
     * For example maxSpeed 20 and margin 5 give 15; update only slows the object above this speed.
     */
    public final void setSpeedLimit(int margin) {
        this.speedLimit = maxSpeed - margin;
    }
}
