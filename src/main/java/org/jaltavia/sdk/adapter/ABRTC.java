package org.jaltavia.sdk.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.jaltavia.sdk.BRTCDef;

/**
 * Base of the engine adaptees. It owns the handler thread the engine calls are serialised on and
 * builds the JSON of the action reports. The IBRTCAdapter methods are left to the engine, except
 * destroy, which an engine extends.
 */
public abstract class ABRTC implements IBRTCAdapter {
    private static final String PLATFORM = "Android";
    private static final String VERSION = "1.0.9";

    protected Context context;
    protected HandlerThread handlerThread;
    /**
     * Runs on handlerThread; it exists as soon as the constructor returns.
     */
    protected Handler handler;
    protected Handler mainHandler;
    protected BRTCDef.BRTCUser localUser;
    protected String localStreamId;
    protected String collectionUri;
    protected Gson gson;
    /**
     * The token's "p" claim, set by setAuth after joinRoom.
     */
    protected int auth;
    /**
     * The room as given to the constructor, already in "room@userAppId" form.
     */
    private String roomId;

    /**
     * Calls no overridable method: the subclass's own fields are not set yet.
     *
     * @param name names the handler thread
     */
    protected ABRTC(BRTCInternalParams params, String name) {
        context = params.context;
        localUser = params.user;
        localStreamId = String.valueOf(params.user.getUserId());
        collectionUri = params.collectionUri;
        roomId = params.roomId;
        gson = new Gson();
        handlerThread = new HandlerThread(name);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Tasks already posted to the handler still run before the thread ends.
     */
    @Override
    public void destroy() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }

    public void setAuth(int auth) {
        this.auth = auth;
    }

    /**
     * A null or empty userId stands for the local user. Text that is not an int gives 0.
     */
    protected int userIdToUid(String userId) {
        if (userId == null || userId.isEmpty()) {
            return localUser.getUserId();
        }
        try {
            return Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected String uidToUserId(int uid) {
        return String.valueOf(uid);
    }

    protected JsonObject getJoinOptionsData() {
        JsonObject options = new JsonObject();
        options.addProperty("user", uidToUserId(localUser.getUserId()));
        options.addProperty("room", roomId);
        return options;
    }

    protected JsonObject getLeaveOptionsData(String reason) {
        JsonObject options = new JsonObject();
        options.addProperty("user", uidToUserId(localUser.getUserId()));
        options.addProperty("reason", reason);
        return options;
    }

    protected JsonObject getAudioEnableOptionsData(String userId) {
        return getDeviceOptionsData(userId, "audio", true);
    }

    protected JsonObject getAudioDisableOptionsData(String userId) {
        return getDeviceOptionsData(userId, "audio", false);
    }

    protected JsonObject getVideoEnableOptionsData(String userId) {
        return getDeviceOptionsData(userId, "video", true);
    }

    protected JsonObject getVideoDisableOptionsData(String userId) {
        return getDeviceOptionsData(userId, "video", false);
    }

    private JsonObject getDeviceOptionsData(String userId, String kind, boolean enable) {
        JsonObject options = new JsonObject();
        options.addProperty("user", userId);
        options.addProperty("kind", kind);
        options.addProperty("enable", enable);
        return options;
    }

    /**
     * @param streamKind   "camera" or "screen"
     * @param audio        whether the stream carries audio
     * @param audioOn      whether that audio is unmuted
     * @param simulcast    number of extra encodings, 0 when unknown
     * @param extra        free text, "" when none
     */
    protected JsonObject getPublishOptionsData(String streamKind, String userId, boolean audio, boolean video,
                                               boolean audioOn, boolean videoOn, int width, int height,
                                               int frameRate, int bitrate, String codec, int simulcast, String extra) {
        JsonObject options = new JsonObject();
        options.addProperty("kind", streamKind);
        options.addProperty("user", userId);
        options.addProperty("audio", audio);
        options.addProperty("video", video);
        options.addProperty("audioOn", audioOn);
        options.addProperty("videoOn", videoOn);
        JsonObject resolution = new JsonObject();
        resolution.addProperty("width", width);
        resolution.addProperty("height", height);
        options.add("resolution", resolution);
        options.addProperty("framerate", frameRate);
        options.addProperty("bitrate", bitrate);
        options.addProperty("codec", codec);
        options.addProperty("simulcast", simulcast);
        options.addProperty("extra", extra);
        return options;
    }

    protected JsonObject getUnPubOptionsData(String userId) {
        JsonObject options = new JsonObject();
        options.addProperty("user", userId);
        return options;
    }

    protected JsonObject getSubscribeOptionsData(boolean audio, boolean video, String userId) {
        JsonObject options = new JsonObject();
        options.addProperty("remote", userId);
        options.addProperty("audio", audio);
        options.addProperty("video", video);
        return options;
    }

    protected JsonObject getUnSubOptionsData(String userId) {
        JsonObject options = new JsonObject();
        options.addProperty("remote", userId);
        return options;
    }

    protected JsonObject getResolutionOptionsData(int width, int height) {
        JsonObject options = new JsonObject();
        JsonObject resolution = new JsonObject();
        resolution.addProperty("width", width);
        resolution.addProperty("height", height);
        options.add("resolution", resolution);
        return options;
    }

    /**
     * The text of one "action" report, in the same envelope as the "stats" reports.
     *
     * @param result 1 for success
     */
    protected String getActionData(String action, JsonObject options, String roomId, String callId,
                                   long startTs, long endTs, int result, String comments) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "action");
        data.addProperty("action", action);
        data.add("options", options);
        data.addProperty("ts", System.currentTimeMillis());
        data.addProperty("user", uidToUserId(localUser.getUserId()));
        data.addProperty("room", roomId);
        data.addProperty("platform", PLATFORM);
        data.addProperty("version", VERSION);
        data.addProperty("callId", callId);
        data.addProperty("start", startTs);
        data.addProperty("end", endTs);
        data.addProperty("result", result);
        data.addProperty("comments", comments);
        return gson.toJson(data);
    }
}
