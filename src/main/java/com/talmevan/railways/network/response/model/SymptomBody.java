/*
 * Read-only result for one symptom within a gauge: its name, score, level number and level name,
 * plus result and suggestion texts. Only the name, level and level name have getters; the other
 * fields appear only in toString.
 */
package com.talmevan.railways.network.response.model;

public class SymptomBody {
    private int gaugeId;
    private int symptomId;
    private String symptomName;
    private double symptomScore;
    private int symptomLevel;
    private String levelName;
    private String symptomResult;
    private String symptomSuggest;

    public String getSymptomName() {
        return symptomName;
    }

    public int getSymptomLevel() {
        return symptomLevel;
    }

    public String getLevelName() {
        return levelName;
    }

    /**
     * The leading newline and tab indent each entry when a list of these is printed inside an
     * enclosing object's text.
     */
    @Override
    public String toString() {
        return "\n\tSymptomBody{" +
                "gaugeId=" + gaugeId +
                ", symptomId=" + symptomId +
                ", symptomName='" + symptomName + '\'' +
                ", symptomScore=" + symptomScore +
                ", symptomLevel=" + symptomLevel +
                ", levelName='" + levelName + '\'' +
                ", symptomResult='" + symptomResult + '\'' +
                ", symptomSuggest='" + symptomSuggest + '\'' +
                '}';
    }
}
