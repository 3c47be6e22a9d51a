package com.velnotor.meme;

import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data for the average values of Standard Data.
 */
public class MemeStdDataAverage {
    /**
     * Horizontal data of eye movement
     */
    float eyeMoveBigHorizontal;
    /**
     * Vertical data of eye movement
     */
    float eyeMoveBigVertical;
    /**
     * Horizontal data of eye movement
     */
    float eyeMoveHorizontal;
    /**
     * Vertical data of eye movement
     */
    float eyeMoveVertical;
    /**
     * Number of blinks
     */
    float numBlinks;
    /**
     * Number of blink bursts
     */
    float numBlinkBurst;
    /**
     * Average
     */
    float blinkSpeed;               // average
    /**
     * Average
     */
    float blinkStrength;            // average
    /**
     * Blink strength max
     */
    float blinkStrengthMax;
    /**
     * Blink strength min
     */
    float blinkStrengthMin;
    /**
     * Average blink interval
     */
    float blinkIntervalAvg;
    /**
     * Maximum blink interval
     */
    float blinkIntervalMax;
    /**
     * Set of date time
     */
    protected String calculationDate;
    // calculation level
    /**
     * level
     */
    protected int calculationLevel;

    /**
     * getter for Horizontal data of eye movement
     * @return float value for eye dist from center
     */
    public float getEyeMoveBigHorizontal() {
        // The Big and plain eye-move values are separate fields with separate JSON keys. The
        // getters do no computation.
        return eyeMoveBigHorizontal;
    }

    /**
     * setter for Horizontal data of eye movement
     * @param eyeMoveBigHorizontal float value for eye dist from center
     */
    void setEyeMoveBigHorizontal(float eyeMoveBigHorizontal) {
        this.eyeMoveBigHorizontal = eyeMoveBigHorizontal;
    }

    /**
     * getter for Vertical data of eye movement
     * @return float value for eye dist from center(vertical)
     */
    public float getEyeMoveBigVertical() {
        return eyeMoveBigVertical;
    }

    /**
     * setter for Vertical data of eye movement
     * @param eyeMoveBigVertical float value for eye dist from center(vertical)
     */
    void setEyeMoveBigVertical(float eyeMoveBigVertical) {
        this.eyeMoveBigVertical = eyeMoveBigVertical;
    }

    /**
     * getter for Horizontal data of eye movement
     * @return float value for eye dist from center
     */
    public float getEyeMoveHorizontal() {
        return eyeMoveHorizontal;
    }

    /**
     * setter for Horizontal data of eye movement
     * @param eyeMoveHorizontal float value for eye dist from center
     */
    void setEyeMoveHorizontal(float eyeMoveHorizontal) {
        this.eyeMoveHorizontal = eyeMoveHorizontal;
    }

    /**
     * getter for Vertical data of eye movement
     * @return float value for eye dist from center(vertical)
     */
    public float getEyeMoveVertical() {
        return eyeMoveVertical;
    }

    /**
     * setter for Vertical data of eye movement
     * @param eyeMoveVertical float value for eye dist from center(vertical)
     */
    void setEyeMoveVertical(float eyeMoveVertical) {
        this.eyeMoveVertical = eyeMoveVertical;
    }

    /**
     * getter for number of blinks
     * @return float value for number of blinks
     */
    public float getNumBlinks() {
        return numBlinks;
    }

    /**
     * setter for number of blinks
     * @param numBlinks float value for number of blinks
     */
    void setNumBlinks(float numBlinks) {
        this.numBlinks = numBlinks;
    }

    /**
     * getter for number of blink bursts
     * @return float value for number of blink bursts
     */
    public float getNumBlinkBurst() {
        return numBlinkBurst;
    }

    /**
     * setter for number of blink bursts
     * @param numBlinkBurst float value for number of blink bursts
     */
    void setNumBlinkBurst(float numBlinkBurst) {
        this.numBlinkBurst = numBlinkBurst;
    }

    /**
     * getter for Average blink speed
     * @return float value for blink speed
     */
    public float getBlinkSpeed() {
        return blinkSpeed;
    }

    /**
     * setter for Average blink speed
     * @param blinkSpeed float value for blink speed
     */
    void setBlinkSpeed(float blinkSpeed) {
        this.blinkSpeed = blinkSpeed;
    }

    /**
     * getter for Average blink strength
     * @return float value for blink strength
     */
    public float getBlinkStrength() {
        return blinkStrength;
    }

    /**
     * setter for Average blink strength
     * @param blinkStrength float value for blink strength
     */
    void setBlinkStrength(float blinkStrength) {
        this.blinkStrength = blinkStrength;
    }

    /**
     * getter for blink strength max
     * @return float value for blink strength max
     */
    public float getBlinkStrengthMax() {
        return blinkStrengthMax;
    }

    /**
     * setter for blink strength max
     * @param blinkStrengthMax float value for blink strength max
     */
    void setBlinkStrengthMax(float blinkStrengthMax) {
        this.blinkStrengthMax = blinkStrengthMax;
    }

    /**
     * getter for blink strength min
     * @return float value for blink strength min
     */
    public float getBlinkStrengthMin() {
        return blinkStrengthMin;
    }

    /**
     * setter for blink strength min
     * @param blinkStrengthMin float value for blink strength min
     */
    void setBlinkStrengthMin(float blinkStrengthMin) {
        this.blinkStrengthMin = blinkStrengthMin;
    }

    /**
     * getter for Average blink interval
     * @return float value for average blink interval
     */
    public float getBlinkIntervalAvg() {
        return blinkIntervalAvg;
    }

    /**
     * setter for Average blink interval
     * @param blinkIntervalAvg float value for average blink interval
     */
    void setBlinkIntervalAvg(float blinkIntervalAvg) {
        this.blinkIntervalAvg = blinkIntervalAvg;
    }

    /**
     * getter for Maximum blink interval
     * @return float value for maximum blink interval
     */
    public float getBlinkIntervalMax() {
        return blinkIntervalMax;
    }

    /**
     * setter for Maximum blink interval
     * @param blinkIntervalMax float value for maximum blink interval
     */
    void setBlinkIntervalMax(float blinkIntervalMax) {
        this.blinkIntervalMax = blinkIntervalMax;
    }

    /**
     * getter for calculation date<br>
     * @return String value for calculationDate
     */
    String getCalculationDate() {
        // Returned as stored, with no parsing. The value is either BleUtils.formatTimestamp output
        // from the default constructor or the raw JSON string.
        return calculationDate;
    }

    /**
     * setter for calculation date<br>
     * @param calculationDate String value for calculationDate
     */
    void setCalculationDate(String calculationDate) {
        this.calculationDate = calculationDate;
    }

    /**
     * getter for calculation level<br>
     * @return calculation level
     */
    int getCalculationLevel() {
        return calculationLevel;
    }

    /**
     * setter for calculation level<br>
     * @param calculationLevel calculation level
     */
    void setCalculationLevel(int calculationLevel) {
        this.calculationLevel = calculationLevel;
    }

    /**
     * constructor Standard Data Average data<br>
     * initial value of Average data
     */
    MemeStdDataAverage() {
        // for eye
        // mean value
        setEyeMoveBigHorizontal(13.2955f);
        // A newly built object reports these fixed values for every eye field, until other values
        // are set or it is loaded from JSON.
        setEyeMoveBigVertical(7.8905f);
        setEyeMoveHorizontal(3.8288f);
        setEyeMoveVertical(34.3855f);
        setNumBlinks(29.0354f);
        setNumBlinkBurst(9.3166f);
        setBlinkSpeed(166.2225f);
        setBlinkStrength(87.0771f);
        setBlinkStrengthMax(147.1123f);
        setBlinkStrengthMin(42.5441f);
        setBlinkIntervalAvg(2495.9f);
        setBlinkIntervalMax(9525.7f);
        // Calculation date
        setCalculationDate(BleUtils.formatTimestamp(new Timestamp(System.currentTimeMillis())));
        // Evaluation level
        setCalculationLevel(0);
    }

    /**
     * constructor Standard Data Average data<br>
     * use json data for initialize averaging data<br>
     * @param data json object data
     */
    MemeStdDataAverage(JSONObject data) {
        // This constructor does not run the no-argument one, so none of the fixed default values
        // apply here. Keys are read in order. A missing or non-numeric key throws JSONException
        // and stops the reads at that point. For example, a missing "numBlinks" leaves the four
        // eye-move fields set, numBlinks and every field after it at 0.0f, calculationDate null
        // and calculationLevel 0.
        try {
            // Eye
            setEyeMoveBigHorizontal((float) data.getDouble("eyeMoveBigHorizontal"));
            setEyeMoveBigVertical((float) data.getDouble("eyeMoveBigVertical"));
            setEyeMoveHorizontal((float) data.getDouble("eyeMoveHorizontal"));
            setEyeMoveVertical((float) data.getDouble("eyeMoveVertical"));
            setNumBlinks((float) data.getDouble("numBlinks"));
            setNumBlinkBurst((float) data.getDouble("numBlinkBurst"));
            // getDouble returns a double. The cast to float keeps about seven significant digits.
            setBlinkSpeed((float) data.getDouble("blinkSpeed")); // average
            setBlinkStrength((float) data.getDouble("blinkStrength")); // average
            setBlinkStrengthMax((float) data.getDouble("blinkStrengthMax"));
            setBlinkStrengthMin((float) data.getDouble("blinkStrengthMin"));
            setBlinkIntervalAvg((float) data.getDouble("blinkIntervalAvg")); // average
            setBlinkIntervalMax((float) data.getDouble("blinkIntervalMax"));
            // Calculation date
            setCalculationDate(data.getString("calculationDate"));
            // Calculation level
            setCalculationLevel(data.getInt("calculationLevel"));
        } catch (JSONException ex) {
            // The exception is only printed. The object is still built, partly filled, and the
            // caller gets no signal of the failure.
            ex.printStackTrace();
        }
    }

    /**
     * dump debug method
     */
    void logValues() {
        // Only the twelve numeric eye fields are logged; calculationDate and calculationLevel are
        // not included.
        MemeLog.logDebug("MemeStdDataAverage - eyeMoveBigHorizontal : " + eyeMoveBigHorizontal);
        MemeLog.logDebug("MemeStdDataAverage - eyeMoveBigVertical : " + eyeMoveBigVertical);
        MemeLog.logDebug("MemeStdDataAverage - eyeMoveHorizontal : " + eyeMoveHorizontal);
        MemeLog.logDebug("MemeStdDataAverage - eyeMoveVertical : " + eyeMoveVertical);
        MemeLog.logDebug("MemeStdDataAverage - numBlinks : " + numBlinks);
        MemeLog.logDebug("MemeStdDataAverage - numBlinkBurst : " + numBlinkBurst);
        MemeLog.logDebug("MemeStdDataAverage - blinkSpeed : " + blinkSpeed);
        MemeLog.logDebug("MemeStdDataAverage - blinkStrength : " + blinkStrength);
        MemeLog.logDebug("MemeStdDataAverage - blinkStrengthMax : " + blinkStrengthMax);
        MemeLog.logDebug("MemeStdDataAverage - blinkStrengthMin : " + blinkStrengthMin);
        MemeLog.logDebug("MemeStdDataAverage - blinkIntervalAvg : " + blinkIntervalAvg);
        MemeLog.logDebug("MemeStdDataAverage - blinkIntervalMax : " + blinkIntervalMax);
    }

    /**
     * string buffer
     * @return string value
     */
    @Override
    public String toString() {
        // Produces one "name : value" line per eye field, each ending in a newline.
        // calculationDate and calculationLevel are left out of this text.
        StringBuffer sb = new StringBuffer();
        sb.append("eyeMoveBigHorizontal : ").append(eyeMoveBigHorizontal).append("\n");
        sb.append("eyeMoveBigVertical   : ").append(eyeMoveBigVertical).append("\n");
        sb.append("eyeMoveHorizontal    : ").append(eyeMoveHorizontal).append("\n");
        sb.append("eyeMoveVertical      : ").append(eyeMoveVertical).append("\n");
        sb.append("numBlinks            : ").append(numBlinks).append("\n");
        sb.append("numBlinkBurst        : ").append(numBlinkBurst).append("\n");
        sb.append("blinkSpeed           : ").append(blinkSpeed).append("\n");
        sb.append("blinkStrength        : ").append(blinkStrength).append("\n");
        sb.append("blinkStrengthMax     : ").append(blinkStrengthMax).append("\n");
        sb.append("blinkStrengthMin     : ").append(blinkStrengthMin).append("\n");
        sb.append("blinkIntervalAvg     : ").append(blinkIntervalAvg).append("\n");
        sb.append("blinkIntervalMax     : ").append(blinkIntervalMax).append("\n");
        return sb.toString();
    }
}
