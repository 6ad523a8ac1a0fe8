/*
 * Holds one power on/off schedule entry for a terminal: a type code, a someday string, wake-up and
 * sleep time strings, an enabled flag and a termId. Every field is boxed, so a field that is never
 * set stays null. parseFromJson builds an instance from a JSON object, and toString prints each
 * field for logging.
 */
package com.quatezo.wmfp.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TermPowerOnOff implements Serializable {
    private Long termId;
    private Integer type;
    private String someday ;
    private String wakeupTime ;
    private String sleepTime;
    private Integer isEnabled;


    public TermPowerOnOff() {
    }


    public Long getTermId() {
        return termId;
    }

    public void setTermId(Long termId) {
        this.termId = termId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getSomeday() {
        return someday;
    }

    public void setSomeday(String someday) {
        this.someday = someday;
    }

    public String getWakeupTime() {
        return wakeupTime;
    }

    public void setWakeupTime(String wakeupTime) {
        this.wakeupTime = wakeupTime;
    }

    public String getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(String sleepTime) {
        this.sleepTime = sleepTime;
    }

    public Integer getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Integer isEnabled) {
        this.isEnabled = isEnabled;
    }

    @Override
    public String toString() {
        return "TermPowerOnOff{" +
                "termId=" + termId +
                ", type=" + type +
                ", someday='" + someday + '\'' +
                ", wakeupTime='" + wakeupTime + '\'' +
                ", sleepTime='" + sleepTime + '\'' +
                ", isEnabled=" + isEnabled +
                '}';
    }

    /**
     * Returns null rather than throwing when the object is malformed, so callers must check the
     * result. termId is never read from JSON and stays null.
     */
    public static TermPowerOnOff parseFromJson(JSONObject obj){
        try {
            TermPowerOnOff pwr = new TermPowerOnOff();

            // type is the only required key: if it is missing or not an int, getInt throws and the
            // whole parse yields null.
            pwr.setType(obj.getInt("type"));
            // Each optional key is copied only when present, so an absent key leaves that field
            // null instead of failing the parse.
            if (obj.has("someday"))
                pwr.setSomeday(obj.getString("someday"));
            if (obj.has("wakeupTime"))
                pwr.setWakeupTime(obj.getString("wakeupTime"));
            if(obj.has("sleepTime"))
                pwr.setSleepTime(obj.getString("sleepTime"));
            if (obj.has("isEnabled"))
                pwr.setIsEnabled(obj.getInt("isEnabled"));

            return pwr;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
