package com.velnotor.meme;

import java.sql.Timestamp;

/**
 * MEME data for Standard data
 *
 */
public class MemeStandardData {
    /** for FIT information */
    MemeFitStatus fitError;
    /** Power level */
    int powerLeft;
    /** time */
    Timestamp capturedAt;
    /** eye move big Horizontal */
    float eyeMoveBigHorizontal;
    /** eye move big Vertical */
    float eyeMoveBigVertical;
    /** eye move Horizontal */
    float eyeMoveHorizontal;
    /** eye move Vertical */
    float eyeMoveVertical;
    /** walking pitch */
    int cadence;
    /** move head big step count Vertical */
    int headMoveBigVerticalCount;
    /** move head big step count Horizontal */
    int headMoveBigHorizontalCount;
    /** move head step count Vertical */
    int headMoveVerticalCount;
    /** move head step count Horizontal */
    int headMoveHorizontalCount;
    /** sitting posture */
    int[] sittingPostureIndices;
    /** number of stored data */
    int numStoredData;
    /** 280's falling count */
    int numStep280;
    /** 310's falling count */
    int numStep310;
    /** 340's falling count */
    int numStep340;
    /** 370's falling count */
    int numStep370;
    /** 400's falling count */
    int numStep400;
    /** 430's falling count */
    int numStep430;
    /** 460's falling count */
    int numStep460;
    /** 500's falling count */
    int numStep500;
    /** 530's falling count */
    int numStep530;
    /** 560's falling count */
    int numStep560;
    /** 590's falling count */
    int numStep590;
    /** 620's falling count */
    int numStep620;
    /** 650's falling count */
    int numStep650;
    /** 680's falling count */
    int numStep680;
    /** 710's falling count */
    int numStep710;
    /** 750's falling count */
    int numStep750;
    /** 780's falling count */
    int numStep780;
    /** 810's falling count */
    int numStep810;
    /** 840's falling count */
    int numStep840;
    /** 870's falling count */
    int numStep870;
    /** 900's falling count */
    int numStep900;
    /** 930's falling count */
    int numStep930;
    /** 960's falling count */
    int numStep960;
    /** 1000's falling count */
    int numStep1000;
    /** rotation data for roll's average value */
    float rollAvg;
    /** rotation data for pitch's average value */
    float pitchAvg;
    /** rotation data for roll's range */
    float rollDiff;
    /** rotation data for pitch's range */
    float pitchDiff;
    /** foot landing record on right leg */
    int footholdRight;
    /** foot landing record on left leg */
    int footholdLeft;
    /** number of blinks per minute */
    float numBlinks;
    /** number of blink bursts per minute */
    float numBlinkBurst;
    /** blink speed */
    int blinkSpeed;
    /** strength of the eye blinks */
    int blinkStrength;
    /** maximum strength of the eye blinks */
    int blinkStrengthMax;
    /** minimum strength of the eye blinks */
    int blinkStrengthMin;
    /** average of blink frame intervals */
    float blinkIntervalAvg;
    /** maximum of blink frame intervals */
    float blinkIntervalMax;
    /** standard deviation of blink speeds */
    int blinkSpeedStd;
    /** noise duration */
    int noiseDuration;
    /** Concentration information */
    MemeFocusResult focus = MemeFocusResult.MEME_FCS_NO_DATA;

    /**
     * getter for FIT information
     * @return MemeFitStatus
     */
    public MemeFitStatus getFitError() {
        // null until setFitError is called. isEOGValid then treats the sample as not fitting.
        return fitError;
    }

    /**
     * setter for FIT information
     * @param fitError MemeFitStatus
     */
    void setFitError(MemeFitStatus fitError) {
        this.fitError = fitError;
    }

    /**
     * getter for PowerLeft
     * @return power left value = battery
     */
    public int getPowerLeft() {
        return powerLeft;
    }

    /**
     * setter for PowerLeft
     * @param powerLeft power left value = battery
     */
    void setPowerLeft(int powerLeft) {
        this.powerLeft = powerLeft;
    }

    /**
     * getter for Timestamp
     * @return data's timestamp of captured
     */
    public Timestamp getCapturedAt() {
        // null until setCapturedAtSeconds is called. There is no other setter for this field.
        return capturedAt;
    }

    /**
     * convert time data to UNIXTIME
     * @return UNIXTIME
     */
    long getCapturedAtSeconds() {
        // Requires capturedAt to be set; with null this throws NullPointerException. The integer
        // division drops milliseconds, e.g. 1,446,476,400,750 ms gives 1,446,476,400. It truncates
        // toward zero, so -1500 ms gives -1.
        return capturedAt.getTime() / 1000;
    }

    /**
     * setter for captured at
     * @param time UNIXTIME
     */
    void setCapturedAtSeconds(long time) {
        // Seconds become milliseconds, e.g. 1,000 s becomes 1,000,000 ms. Values above
        // Long.MAX_VALUE / 1000 wrap silently. A round trip through getCapturedAtSeconds returns
        // the same value, because only whole seconds are stored.
        this.capturedAt = new Timestamp(time * 1000);
    }

    // move eye
    /**
     * getter for eye move big horizontal
     * @return horizontal data of eye movement
     */
    public float getEyeMoveBigHorizontal() {
        return eyeMoveBigHorizontal;
    }

    /**
     * setter for eye move big horizontal
     * @param eyeMoveBigHorizontal horizontal data of eye movement
     */
    void setEyeMoveBigHorizontal(float eyeMoveBigHorizontal) {
        this.eyeMoveBigHorizontal = eyeMoveBigHorizontal;
    }

    /**
     * getter for eye move big vertical<br>
     * @return vertical data of eye movement
     */
    public float getEyeMoveBigVertical() {
        return eyeMoveBigVertical;
    }

    /**
     * setter for eye move big vertical<br>
     * @param eyeMoveBigVertical vertical data of eye movement
     */
    void setEyeMoveBigVertical(float eyeMoveBigVertical) {
        this.eyeMoveBigVertical = eyeMoveBigVertical;
    }

    /**
     * getter for eye move horizontal<br>
     * @return horizontal data of eye movement
     */
    public float getEyeMoveHorizontal() {
        return eyeMoveHorizontal;
    }

    /**
     * setter for eye move horizontal<br>
     * @param eyeMoveHorizontal horizontal data of eye
     */
    void setEyeMoveHorizontal(float eyeMoveHorizontal) {
        this.eyeMoveHorizontal = eyeMoveHorizontal;
    }

    /**
     * getter for eye move vertical<br>
     * @return vertical data of eye
     */
    public float getEyeMoveVertical() {
        return eyeMoveVertical;
    }

    /**
     * setter for eye move vertical<br>
     * @param eyeMoveVertical vertical data of eye
     */
    void setEyeMoveVertical(float eyeMoveVertical) {
        this.eyeMoveVertical = eyeMoveVertical;
    }

    // cadence
    /**
     * getter for walking pitch<br>
     * @return cadence
     */
    public int getCadence() {
        return cadence;
    }

    /**
     * setter for walking pitch<br>
     * @param cadence walk pitch
     */
    void setCadence(int cadence) {
        this.cadence = cadence;
    }

    /**
     * getter for move head big step count Vertical<br>
     * @return headBigV value
     */
    public int getHeadMoveBigVerticalCount() {
        return headMoveBigVerticalCount;
    }

    /**
     * setter for move head big step count Vertical<br>
     * @param headMoveBigVerticalCount value of vertical head big move
     */
    public void setHeadMoveBigVerticalCount(int headMoveBigVerticalCount) {
        // The four head-move setters are public, unlike the other setters in this class.
        this.headMoveBigVerticalCount = headMoveBigVerticalCount;
    }

    /**
     * getter for move head big step count Horizontal<br>
     * @return headBigH value
     */
    public int getHeadMoveBigHorizontalCount() {
        return headMoveBigHorizontalCount;
    }

    /**
     * setter for move head big step count Horizontal<br>
     * @param headMoveBigHorizontalCount value of horizontal head big move
     */
    public void setHeadMoveBigHorizontalCount(int headMoveBigHorizontalCount) {
        this.headMoveBigHorizontalCount = headMoveBigHorizontalCount;
    }

    /**
     * getter for move head step count Vertical<br>
     * @return headV value
     */
    public int getHeadMoveVerticalCount() {
        return headMoveVerticalCount;
    }

    /**
     * setter for move head step count Vertical<br>
     * @param headMoveVerticalCount value of vertical head move
     */
    public void setHeadMoveVerticalCount(int headMoveVerticalCount) {
        this.headMoveVerticalCount = headMoveVerticalCount;
    }

    /**
     * getter for move head step count Horizontal<br>
     * @return headH value
     */
    public int getHeadMoveHorizontalCount() {
        return headMoveHorizontalCount;
    }

    /**
     * setter for move head step count Horizontal<br>
     * @param headMoveHorizontalCount value of horizontal head move
     */
    public void setHeadMoveHorizontalCount(int headMoveHorizontalCount) {
        this.headMoveHorizontalCount = headMoveHorizontalCount;
    }

    // sitting posture
    /**
     * getter for sitting posture<br>
     * @return sitting posture
     */
    public int[] getSittingPostureIndices() {
        // Returns the stored array itself, so a caller that edits it changes this object.
        return sittingPostureIndices;
    }

    /**
     * setter for sitting posture<br>
     * @param sittingPostureIndices sitting position array
     */
    void setSittingPostureIndices(int[] sittingPostureIndices) {
        // Keeps the caller's array reference. Later edits by the caller show up here.
        this.sittingPostureIndices = sittingPostureIndices;
    }

    // num of stored data
    /**
     * getter for number of stored data<br>
     * @return stored data size
     */
    public int getNumStoredData() {
        return numStoredData;
    }

    /**
     * setter for number of stored data<br>
     * @param numStoredData size of stored data
     */
    void setNumStoredData(int numStoredData) {
        // isCurrent depends only on this count being zero.
        this.numStoredData = numStoredData;
    }

    /**
     * getter for 280's falling count<br>
     * @return fallout value(280)
     */
    public int getNumStep280() {
        // Each numStep field is one bucket of the step total. A new bucket field must also be
        // added to getNumSteps, or it is left out of the total and of the EOG check.
        return numStep280;
    }

    /**
     * setter for 280's falling count<br>
     * @param numStep280 fallout value(280)
     */
    void setNumStep280(int numStep280) {
        this.numStep280 = numStep280;
    }

    /**
     * getter for 310's falling count<br>
     * @return fallout value(310)
     */
    public int getNumStep310() {
        return numStep310;
    }

    /**
     * setter for 310's falling count<br>
     * @param numStep310 fallout value(310)
     */
    void setNumStep310(int numStep310) {
        this.numStep310 = numStep310;
    }

    /**
     * getter for 340's falling count<br>
     * @return fallout value(340)
     */
    public int getNumStep340() {
        return numStep340;
    }

    /**
     * setter for 340's falling count<br>
     * @param numStep340 fallout value(340)
     */
    void setNumStep340(int numStep340) {
        this.numStep340 = numStep340;
    }

    /**
     * getter for 370's falling count<br>
     * @return fallout value(370)
     */
    public int getNumStep370() {
        return numStep370;
    }

    /**
     * setter for 370's falling count<br>
     * @param numStep370 fallout value(370)
     */
    void setNumStep370(int numStep370) {
        this.numStep370 = numStep370;
    }

    /**
     * getter for 400's falling count<br>
     * @return fallout value(400)
     */
    public int getNumStep400() {
        return numStep400;
    }

    /**
     * setter for 400's falling count<br>
     * @param numStep400 fallout value(400)
     */
    void setNumStep400(int numStep400) {
        this.numStep400 = numStep400;
    }

    /**
     * getter for 430's falling count<br>
     * @return fallout value(430)
     */
    public int getNumStep430() {
        return numStep430;
    }

    /**
     * setter for 430's falling count<br>
     * @param numStep430 fallout value(430)
     */
    void setNumStep430(int numStep430) {
        this.numStep430 = numStep430;
    }

    /**
     * getter for 460's falling count<br>
     * @return fallout value(460)
     */
    public int getNumStep460() {
        return numStep460;
    }

    /**
     * setter for 460's falling count<br>
     * @param numStep460 fallout value(460)
     */
    void setNumStep460(int numStep460) {
        this.numStep460 = numStep460;
    }

    /**
     * getter for 500's falling count<br>
     * @return fallout value(500)
     */
    public int getNumStep500() {
        return numStep500;
    }

    /**
     * setter for 500's falling count<br>
     * @param numStep500 fallout value(500)
     */
    void setNumStep500(int numStep500) {
        this.numStep500 = numStep500;
    }

    /**
     * getter for 530's falling count<br>
     * @return fallout value(530)
     */
    public int getNumStep530() {
        return numStep530;
    }

    /**
     * setter for 530's falling count<br>
     * @param numStep530 fallout value(530)
     */
    void setNumStep530(int numStep530) {
        this.numStep530 = numStep530;
    }

    /**
     * getter for 560's falling count<br>
     * @return fallout value(560)
     */
    public int getNumStep560() {
        return numStep560;
    }

    /**
     * setter for 560's falling count<br>
     * @param numStep560 fallout value(560)
     */
    void setNumStep560(int numStep560) {
        this.numStep560 = numStep560;
    }

    /**
     * getter for 590's falling count<br>
     * @return fallout value(590)
     */
    public int getNumStep590() {
        return numStep590;
    }

    /**
     * setter for 590's falling count<br>
     * @param numStep590 fallout value(590)
     */
    void setNumStep590(int numStep590) {
        this.numStep590 = numStep590;
    }

    /**
     * getter for 620's falling count<br>
     * @return fallout value(620)
     */
    public int getNumStep620() {
        return numStep620;
    }

    /**
     * setter for 620's falling count<br>
     * @param numStep620 fallout value(620)
     */
    void setNumStep620(int numStep620) {
        this.numStep620 = numStep620;
    }

    /**
     * getter for 650's falling count<br>
     * @return fallout value(650)
     */
    public int getNumStep650() {
        return numStep650;
    }

    /**
     * setter for 650's falling count<br>
     * @param numStep650 fallout value(650)
     */
    void setNumStep650(int numStep650) {
        this.numStep650 = numStep650;
    }

    /**
     * getter for 680's falling count<br>
     * @return fallout value(680)
     */
    public int getNumStep680() {
        return numStep680;
    }

    /**
     * setter for 680's falling count<br>
     * @param numStep680 fallout value(680)
     */
    void setNumStep680(int numStep680) {
        this.numStep680 = numStep680;
    }

    /**
     * getter for 710's falling count<br>
     * @return fallout value(710)
     */
    public int getNumStep710() {
        return numStep710;
    }

    /**
     * setter for 710's falling count<br>
     * @param numStep710 fallout value(710)
     */
    void setNumStep710(int numStep710) {
        this.numStep710 = numStep710;
    }

    /**
     * getter for 750's falling count<br>
     * @return fallout value(750)
     */
    public int getNumStep750() {
        return numStep750;
    }

    /**
     * setter for 750's falling count<br>
     * @param numStep750 fallout value(750)
     */
    void setNumStep750(int numStep750) {
        this.numStep750 = numStep750;
    }

    /**
     * getter for 780's falling count<br>
     * @return fallout value(780)
     */
    public int getNumStep780() {
        return numStep780;
    }

    /**
     * setter for 780's falling count<br>
     * @param numStep780 fallout value(780)
     */
    void setNumStep780(int numStep780) {
        this.numStep780 = numStep780;
    }

    /**
     * getter for 810's falling count<br>
     * @return fallout value(810)
     */
    public int getNumStep810() {
        return numStep810;
    }

    /**
     * setter for 810's falling count<br>
     * @param numStep810 fallout value(810)
     */
    void setNumStep810(int numStep810) {
        this.numStep810 = numStep810;
    }

    /**
     * getter for 840's falling count<br>
     * @return fallout value(840)
     */
    public int getNumStep840() {
        return numStep840;
    }

    /**
     * setter for 840's falling count<br>
     * @param numStep840 fallout value(840)
     */
    void setNumStep840(int numStep840) {
        this.numStep840 = numStep840;
    }

    /**
     * getter for 870's falling count<br>
     * @return fallout value(870)
     */
    public int getNumStep870() {
        return numStep870;
    }

    /**
     * setter for 870's falling count<br>
     * @param numStep870 fallout value(870)
     */
    void setNumStep870(int numStep870) {
        this.numStep870 = numStep870;
    }

    /**
     * getter for 900's falling count<br>
     * @return fallout value(900)
     */
    public int getNumStep900() {
        return numStep900;
    }

    /**
     * setter for 900's falling count<br>
     * @param numStep900 fallout value(900)
     */
    void setNumStep900(int numStep900) {
        this.numStep900 = numStep900;
    }

    /**
     * getter for 930's falling count<br>
     * @return fallout value(930)
     */
    public int getNumStep930() {
        return numStep930;
    }

    /**
     * setter for 930's falling count<br>
     * @param numStep930 fallout value(930)
     */
    void setNumStep930(int numStep930) {
        this.numStep930 = numStep930;
    }

    /**
     * getter for 960's falling count<br>
     * @return fallout value(960)
     */
    public int getNumStep960() {
        return numStep960;
    }

    /**
     * setter for 960's falling count<br>
     * @param numStep960 fallout value(960)
     */
    void setNumStep960(int numStep960) {
        this.numStep960 = numStep960;
    }

    /**
     * getter for 1000's falling count<br>
     * @return fallout value(1000)
     */
    public int getNumStep1000() {
        return numStep1000;
    }

    /**
     * setter for 1000's falling count<br>
     * @param numStep1000 fallout value(1000)
     */
    void setNumStep1000(int numStep1000) {
        this.numStep1000 = numStep1000;
    }

    // gradient
    /**
     * getter for rotation data for roll's average value<br>
     * @return roll's average value
     */
    public float getRollAvg() {
        return rollAvg;
    }

    /**
     * setter for rotation data for roll's average value<br>
     * @param rollAvg roll's average value
     */
    void setRollAvg(float rollAvg) {
        this.rollAvg = rollAvg;
    }

    /**
     * getter for rotation data for pitch's average value<br>
     * @return pitch's average value
     */
    public float getPitchAvg() {
        return pitchAvg;
    }

    /**
     * setter for rotation data for pitch's average value<br>
     * @param pitchAvg pitch's average value
     */
    void setPitchAvg(float pitchAvg) {
        this.pitchAvg = pitchAvg;
    }

    /**
     * getter for rotation data for roll's range<br>
     * @return roll's range value
     */
    public float getRollDiff() {
        return rollDiff;
    }

    /**
     * setter for rotation data for roll's range<br>
     * @param rollDiff roll's range value
     */
    void setRollDiff(float rollDiff) {
        this.rollDiff = rollDiff;
    }

    /**
     * getter for rotation data for pitch's range<br>
     * @return pitch's range value
     */
    public float getPitchDiff() {
        return pitchDiff;
    }

    /**
     * setter for rotation data for pitch's range<br>
     * @param pitchDiff pitch's range value
     */
    void setPitchDiff(float pitchDiff) {
        this.pitchDiff = pitchDiff;
    }

    // foothold
    /**
     * foot landing record on right leg
     * @return right leg's foot landing information
     */
    public int getFootholdRight() {
        return footholdRight;
    }

    /**
     * setter for foot landing record on right leg<br>
     * @param footholdRight foot landing data of right leg
     */
    void setFootholdRight(int footholdRight) {
        this.footholdRight = footholdRight;
    }

    /**
     * getter for foot landing record on left leg<br>
     * @return left leg's landing information
     */
    public int getFootholdLeft() {
        return footholdLeft;
    }

    /**
     * setter for foot landing record on left leg<br>
     * @param footholdLeft foot landing data of left leg
     */
    void setFootholdLeft(int footholdLeft) {
        this.footholdLeft = footholdLeft;
    }

    // eye
    /**
     * getter for number of blinks per minute<br>
     * @return the number of blinks per minute
     */
    public float getNumBlinks() {
        // Per-minute rates are floats, while blink speed and strength are ints.
        return numBlinks;
    }

    /**
     * setter for number of blinks per minute<br>
     * @param numBlinks the number of blinks per minute
     */
    void setNumBlinks(float numBlinks) {
        this.numBlinks = numBlinks;
    }

    /**
     * getter for number of blink bursts per minute<br>
     * @return blink burst count
     */
    public float getNumBlinkBurst() {
        return numBlinkBurst;
    }

    /**
     * setter for number of blink bursts per minute<br>
     * @param numBlinkBurst number of blink bursts per minute
     */
    void setNumBlinkBurst(float numBlinkBurst) {
        this.numBlinkBurst = numBlinkBurst;
    }

    /**
     * getter for blink speed<br>
     * @return eye blink speed
     */
    public int getBlinkSpeed() {
        return blinkSpeed;
    }

    /**
     * setter for blink speed<br>
     * @param blinkSpeed eye blink speed
     */
    void setBlinkSpeed(int blinkSpeed) {
        this.blinkSpeed = blinkSpeed;
    }

    /**
     * getter for strength of the eye blinks<br>
     * @return blink strength
     */
    public int getBlinkStrength() {
        return blinkStrength;
    }

    /**
     * setter for strength of the eye blinks<br>
     * @param blinkStrength blink strength
     */
    void setBlinkStrength(int blinkStrength) {
        this.blinkStrength = blinkStrength;
    }

    /**
     * getter for maximum strength of the eye blinks<br>
     * @return max of blink strength
     */
    public int getBlinkStrengthMax() {
        return blinkStrengthMax;
    }

    /**
     * setter for maximum strength of the eye blinks<br>
     * @param blinkStrengthMax maximum value of eye blinks strength
     */
    void setBlinkStrengthMax(int blinkStrengthMax) {
        this.blinkStrengthMax = blinkStrengthMax;
    }

    /**
     * getter for minimum strength of the eye blinks<br>
     * @return min of blink strength
     */
    public int getBlinkStrengthMin() {
        return blinkStrengthMin;
    }

    /**
     * setter for minimum strength of the eye blinks<br>
     * @param blinkStrengthMin minimum value of the eye blinks strength
     */
    void setBlinkStrengthMin(int blinkStrengthMin) {
        this.blinkStrengthMin = blinkStrengthMin;
    }

    /**
     * getter for average of blink frame intervals<br>
     * @return avg count of blink frame intervals
     */
    public float getBlinkIntervalAvg() {
        return blinkIntervalAvg;
    }

    /**
     * setter for average of blink frame intervals<br>
     * @param blinkIntervalAvg average of blink frame intervals
     */
    void setBlinkIntervalAvg(float blinkIntervalAvg) {
        this.blinkIntervalAvg = blinkIntervalAvg;
    }

    /**
     * getter for maximum of blink frame intervals<br>
     * @return maximal count of blink frame intervals
     */
    public float getBlinkIntervalMax() {
        return blinkIntervalMax;
    }

    /**
     * setter for maximum of blink frame intervals<br>
     * @param blinkIntervalMax maximum of blink frame intervals
     */
    void setBlinkIntervalMax(float blinkIntervalMax) {
        this.blinkIntervalMax = blinkIntervalMax;
    }

    /**
     * standard deviation of blink speeds<br>
     * @return std of blink speed
     */
    public int getBlinkSpeedStd() {
        return blinkSpeedStd;
    }

    /**
     * setter for standard deviation of blink speeds<br>
     * @param blinkSpeedStd standard deviation of the eye blinks speed
     */
    void setBlinkSpeedStd(int blinkSpeedStd) {
        this.blinkSpeedStd = blinkSpeedStd;
    }

    /**
     * getter for noise duration<br>
     * @return noise duration
     */
    public int getNoiseDuration() {
        return noiseDuration;
    }

    /**
     * setter for noise duration<br>
     * @param noiseDuration noise duration
     */
    void setNoiseDuration(int noiseDuration) {
        this.noiseDuration = noiseDuration;
    }

    /**
     * Same BleUtils.dumpFields output as the realtime data class, so every field, including focus,
     * is listed in whatever form that helper uses.
     */
    @Override
    public String toString() {
        return BleUtils.dumpFields(this);
    }

    /**
     * getter for concentration<br>
     * @return MemeFocusResult
     */
    public MemeFocusResult getFocus() {
        // A new object returns MEME_FCS_NO_DATA rather than null. setFocus(null) can still store
        // null.
        return focus;
    }

    /**
     * setter for concentration<br>
     * @param focus MemeFocusResult
     */
    public void setFocus(MemeFocusResult focus) {
        this.focus = focus;
    }

    /**
     * Flag to determine if the data is current
     * @return true = is current
     */
    public boolean isCurrent() {
        // True only when numStoredData is exactly 0. A freshly built object therefore reports as
        // current.
        return this.numStoredData == 0;
    }

    /**
     * Number of steps
     * @return number of steps
     */
    public int getNumSteps() {
        // Sum of all 24 bucket counts in int arithmetic; an overflow wraps instead of failing.
        // Example: numStep280 = 2 and numStep500 = 3, all others 0, gives 5.
        return numStep280 + numStep310 + numStep340 + numStep370 + numStep400 +
                numStep430 + numStep460 + numStep500 + numStep530 + numStep560 +
                numStep590 + numStep620 + numStep650 + numStep680 + numStep710 +
                numStep750 + numStep780 + numStep810 + numStep840 + numStep870 +
                numStep900 + numStep930 + numStep960 + numStep1000;
    }

    /**
     * Flag to determine if the step count is low.
     * @return true = step count is low
     */
    boolean isStepCountLow() {
        // Strictly below 6: five steps is low, six is not. An object with every bucket at 0 counts
        // as low.
        return getNumSteps() < 6;
    }

    /**
     * Flag to determine if the data is usable for EOG estimate<br>.
     * @return true for data valid
     */
    public boolean isEOGValid() {
        // All three conditions must hold. The step total must be under 6. fitError must be exactly
        // MEME_FIT_OK, so null fails. noiseDuration must be under 20, so 19 passes and 20 fails.
        // Negative noise durations also pass.
        return isStepCountLow() && fitError == MemeFitStatus.MEME_FIT_OK && noiseDuration < 20;
    }

    /**
     * has valid capture date
     * @return true for data capture date is valid
     */
    boolean hasValidCaptureDate() {
        // This date is Unix time 1446476400, 2015-11-03 00:00:00 JST
        return getCapturedAtSeconds() >= 1446476400;
    }
}
