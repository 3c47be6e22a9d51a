package com.velnotor.meme;

/**
 * MEME data for RealTime data
 */

public class MemeRealtimeData {
    /** FIT Error information */
    MemeFitStatus fitError;
    /** is walking */
    boolean walking;
    /** is noise */
    boolean noiseStatus;
    /** left power */
    int powerLeft;
    /** right power */
    int powerRight;
    /** eye up value */
    int eyeMoveUp;
    /** eye down value */
    int eyeMoveDown;
    /** eye left value */
    int eyeMoveLeft;
    /** eye right value */
    int eyeMoveRight;
    /** blink speed */
    int blinkSpeed;
    /** blink strength */
    int blinkStrength;
    /** rotation of roll */
    float roll;
    /** rotation of pitch */
    float pitch;
    /** rotation of yaw */
    float yaw;
    /** acceleration of x */
    float accX;
    /** acceleration of y */
    float accY;
    /** acceleration of z */
    float accZ;

    /**
     * getter for FIT Error information<br>
     * @return FIT Error
     */
    public MemeFitStatus getFitError() {
        // Returns null until setFitError has been called, because the field has no initial value.
        return fitError;
    }

    /**
     * setter for FIT Error information<br>
     * @param fitError MemeFitStatus data
     */
    void setFitError(MemeFitStatus fitError) {
        this.fitError = fitError;
    }

    /**
     * getter for walking information<br>
     * @return walking or not
     */
    public boolean isWalking() {
        return walking;
    }

    /**
     * setter for walking information<br>
     * @param walking walking or not
     */
    void setWalking(boolean walking) {
        this.walking = walking;
    }

    /**
     * getter for noise information<br>
     * @return noise or not
     */
    public boolean isNoiseStatus() {
        return noiseStatus;
    }

    /**
     * setter for noise information<br>
     * @param noiseStatus noise == true
     */
    public void setNoiseStatus(boolean noiseStatus) {
        // Unlike most setters in this class, this one is public, so code outside the package can
        // change the noise flag on a received sample.
        this.noiseStatus = noiseStatus;
    }

    /**
     * getter for power left information<br>
     * @return power left value
     */
    public int getPowerLeft() {
        // Int fields here start at 0 and float fields at 0.0f. A zero read back cannot be told
        // apart from a value that was never set.
        return powerLeft;
    }

    /**
     * setter for power left information<br>
     * @param powerLeft left power value
     */
    void setPowerLeft(int powerLeft) {
        this.powerLeft = powerLeft;
    }

    /**
     * getter for power right information<br>
     * @return power right value
     */
    public int getPowerRight() {
        return powerRight;
    }

    /**
     * setter for power right information<br>
     * @param powerRight right power value
     */
    void setPowerRight(int powerRight) {
        this.powerRight = powerRight;
    }

    /**
     * getter for eye move up value<br>
     * @return eye move up
     */
    public int getEyeMoveUp() {
        return eyeMoveUp;
    }

    /**
     * setter for eye move up value<br>
     * @param eyeMoveUp eye move up value
     */
    void setEyeMoveUp(int eyeMoveUp) {
        this.eyeMoveUp = eyeMoveUp;
    }

    /**
     * getter for eye move down value
     * @return eye move down
     */
    public int getEyeMoveDown() {
        return eyeMoveDown;
    }

    /**
     * setter for eye move down value<br>
     * @param eyeMoveDown eye move down value
     */
    public void setEyeMoveDown(int eyeMoveDown) {
        // Public, like setEyeMoveLeft and setEyeMoveRight, while the up-move setter is
        // package-private.
        this.eyeMoveDown = eyeMoveDown;
    }

    /**
     * getter for eye move left value<br>
     * @return eye move left value
     */
    public int getEyeMoveLeft() {
        return eyeMoveLeft;
    }

    /**
     * setter for eye move left value<br>
     * @param eyeMoveLeft eye move left value
     */
    public void setEyeMoveLeft(int eyeMoveLeft) {
        this.eyeMoveLeft = eyeMoveLeft;
    }

    /**
     * getter for eye move right value<br>
     * @return eye move right value
     */
    public int getEyeMoveRight() {
        return eyeMoveRight;
    }

    /**
     * setter for eye move right value<br>
     * @param eyeMoveRight eye move right value
     */
    public void setEyeMoveRight(int eyeMoveRight) {
        this.eyeMoveRight = eyeMoveRight;
    }

    /**
     * getter for blink speed<br>
     * @return blink speed
     */
    public int getBlinkSpeed() {
        // Blink speed and strength are ints here but floats in MemeStdDataAverage, so comparing
        // the two involves a widening conversion.
        return blinkSpeed;
    }

    /**
     * setter for blink speed<br>
     * @param blinkSpeed blink speed value
     */
    void setBlinkSpeed(int blinkSpeed) {
        this.blinkSpeed = blinkSpeed;
    }

    /**
     * getter blink strength<br>
     * @return blink strength
     */
    public int getBlinkStrength() {
        return blinkStrength;
    }

    /**
     * setter blink strength<br>
     * @param blinkStrength strength of eye blinks
     */
    void setBlinkStrength(int blinkStrength) {
        this.blinkStrength = blinkStrength;
    }

    /**
     * getter for roll<br>
     * @return roll
     */
    public float getRoll() {
        return roll;
    }

    /**
     * setter for roll<br>
     * @param roll rotation of roll
     */
    void setRoll(float roll) {
        this.roll = roll;
    }

    /**
     * getter for pitch<br>
     * @return pitch
     */
    public float getPitch() {
        return pitch;
    }

    /**
     * setter for pitch<br>
     * @param pitch rotation of pitch
     */
    void setPitch(float pitch) {
        this.pitch = pitch;
    }

    /**
     * getter for yaw<br>
     * @return yaw
     */
    public float getYaw() {
        return yaw;
    }

    /**
     * setter for yaw<br>
     * @param yaw rotation of yaw
     */
    void setYaw(float yaw) {
        this.yaw = yaw;
    }

    /**
     * getter for head acceleration of x<br>
     * @return acceleration of x
     */
    public float getAccX() {
        return accX;
    }

    /**
     * setter for head acceleration of x<br>
     * @param accX value of acceleration of x
     */
    void setAccX(float accX) {
        this.accX = accX;
    }

    /**
     * getter for head acceleration of y<br>
     * @return acceleration of y
     */
    public float getAccY() {
        return accY;
    }

    /**
     * setter for head acceleration of y<br>
     * @param accY value of acceleration of y
     */
    void setAccY(float accY) {
        this.accY = accY;
    }

    /**
     * getter for head acceleration of z<br>
     * @return acceleration of z
     */
    public float getAccZ() {
        return accZ;
    }

    /**
     * setter for head acceleration of z<br>
     * @param accZ value of head acceleration of z
     */
    void setAccZ(float accZ) {
        this.accZ = accZ;
    }

    /**
     * toString all fields
     */
    @Override
    public String toString() {
        // The text comes from BleUtils.dumpFields over this object, so its layout is decided
        // there, not in this class.
        return BleUtils.dumpFields(this);
    }

}
