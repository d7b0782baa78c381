/*
 * Parses a JSON stats string into typed fields, one per known top-level key, and exposes them
 * through public fields, getters, setters and a toString dump. Each key is optional: a missing key
 * leaves its field at the Java default, which is null for objects and the Double fields and 0 for
 * framerate. The "statistics" object and each element of the "transport" array are passed to their
 * holder types as JSONObjects. The bandwidth, bitrate, packetLoss and resolution values are read
 * with getString and passed on as strings.
 */
package org.jaltavia.webrtc.sdk.stats;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VloudStatsReport {
    public VldStatsStatistics statsStatistics;
    public VldStatsBandWidth bandwidth;
    public VldStatsBitrate bitrate;
    public VldStatsPacketLoss packetLoss;
    public VldStatsResolution resolution;
    public int framerate;
    public Double avgAudioLevel;
    public Double audioLevel;
    /**
     * Built from the "transport" array in the same order; it stays null when the key is absent and
     * has length zero for an empty array.
     */
    public VldStatsNewTransport[] transport_new;

    /**
     * Parsing stops at the first JSONException, which is printed rather than thrown. Fields read
     * before the failure keep their values and the rest stay at defaults, so text that is not
     * valid JSON leaves every field at its default.
     */
    public VloudStatsReport(String jsonReport) {
        try {
            JSONObject jsonObject = new JSONObject(jsonReport);
            if (jsonObject.has("statistics")) {
                statsStatistics = new VldStatsStatistics(jsonObject.getJSONObject("statistics"));
            }
            if (jsonObject.has("bandwidth")) {
                bandwidth = new VldStatsBandWidth(jsonObject.getString("bandwidth"));
            }
            if (jsonObject.has("bitrate")) {
                bitrate = new VldStatsBitrate(jsonObject.getString("bitrate"));
            }
            if (jsonObject.has("packetLoss")) {
                packetLoss = new VldStatsPacketLoss(jsonObject.getString("packetLoss"));
            }
            if (jsonObject.has("resolution")) {
                resolution = new VldStatsResolution(jsonObject.getString("resolution"));
            }
            if (jsonObject.has("framerate")) {
                // framerate is a primitive, so a report without this key reads the same as one
                // that sends 0.
                framerate = jsonObject.getInt("framerate");
            }
            if (jsonObject.has("avgAudioLevel")) {
                avgAudioLevel = jsonObject.getDouble("avgAudioLevel");
            }
            if (jsonObject.has("audioLevel")) {
                audioLevel = jsonObject.getDouble("audioLevel");
            }
            if (jsonObject.has("transport")) {

                JSONArray transport_news = jsonObject.getJSONArray("transport");

                // The array is sized from the JSON length up front; if an element is not an
                // object, getJSONObject throws and the remaining slots stay null.
                transport_new = new VldStatsNewTransport[transport_news.length()];
                for (int i = 0; i < transport_news.length(); i++) {
                    transport_new[i] = new VldStatsNewTransport(transport_news.getJSONObject(i));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public VldStatsStatistics getStatsStatistics() {
        return statsStatistics;
    }

    public void setStatsStatistics(VldStatsStatistics statsStatistics) {
        this.statsStatistics = statsStatistics;
    }

    public VldStatsBandWidth getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(VldStatsBandWidth bandwidth) {
        this.bandwidth = bandwidth;
    }

    public VldStatsBitrate getBitrate() {
        return bitrate;
    }

    public void setBitrate(VldStatsBitrate bitrate) {
        this.bitrate = bitrate;
    }

    public VldStatsPacketLoss getPacketLoss() {
        return packetLoss;
    }

    public void setPacketLoss(VldStatsPacketLoss packetLoss) {
        this.packetLoss = packetLoss;
    }

    public VldStatsResolution getResolution() {
        return resolution;
    }

    public void setResolution(VldStatsResolution resolution) {
        this.resolution = resolution;
    }

    public int getFramerate() {
        return framerate;
    }

    public void setFramerate(int framerate) {
        this.framerate = framerate;
    }

    public Double getAvgAudioLevel() {
        return avgAudioLevel;
    }

    public void setAvgAudioLevel(Double avgAudioLevel) {
        this.avgAudioLevel = avgAudioLevel;
    }

    public Double getAudioLevel() {
        return audioLevel;
    }

    public void setAudioLevel(Double audioLevel) {
        this.audioLevel = audioLevel;
    }

    public VldStatsNewTransport[] getTransport_new() {
        return transport_new;
    }

    public void setTransport_new(VldStatsNewTransport[] transport_new) {
        this.transport_new = transport_new;
    }

    @Override
    public String toString() {
        // statsStatistics is printed last although it is parsed first; Arrays.toString prints
        // "null" when transport_new was never set.
        return "VloudStatsReport{" +
                "bandwidth=" + bandwidth +
                ", bitrate=" + bitrate +
                ", packetLoss=" + packetLoss +
                ", resolution=" + resolution +
                ", framerate=" + framerate +
                ", avgAudioLevel=" + avgAudioLevel +
                ", audioLevel=" + audioLevel +
                ", transport_new=" + Arrays.toString(transport_new) +
                ", statsStatistics=" + statsStatistics +
                '}';
    }
}
