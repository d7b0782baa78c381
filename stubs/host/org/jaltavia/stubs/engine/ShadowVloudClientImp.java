// Stand-in for the instance natives of VloudClientImp in the BRTC engine's native library: join and
// leave through the relay, users, messages, and the streams a client publishes.
package org.jaltavia.stubs.engine;

import com.google.gson.JsonObject;

import org.jaltavia.webrtc.sdk.VloudClientImp;
import org.jaltavia.webrtc.sdk.VloudUser;
import org.jaltavia.webrtc.sdk.bean.JoinConfig;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = VloudClientImp.class, isInAndroidSdk = false)
public class ShadowVloudClientImp {
    @RealObject
    private VloudClientImp real;

    private EngineClient client() {
        long handle = ReflectionHelpers.callInstanceMethod(real, "getNativeVloudClient");
        return Engine.clients.get(handle);
    }

    @Implementation
    protected void nativeJoinRoom(JoinConfig config, int timeout, String extInfo) {
        JsonObject info = new JsonObject();
        info.addProperty("info", extInfo);
        info.addProperty("permission", "RWPSAV");
        client().join(config.roomId, config.userId, info);
    }

    @Implementation
    protected void nativeLeaveRoom() {
        client().leave();
    }

    @Implementation
    protected void nativeReleaseRoom() {
        client().leave();
    }

    @Implementation
    protected VloudUser nativeGetUser(String userId) {
        EngineClient client = client();
        return client.infoOf(userId) == null ? null : client.user(userId);
    }

    @Implementation
    protected void nativeGetUserList(int pageSize, int pageIndex) {
        client().userList(pageSize, pageIndex);
    }

    @Implementation
    protected void nativeSendMessage(int cmdId, String to, String message) {
        client().sendMessage("message", cmdId, to, message);
    }

    @Implementation
    protected void nativeSendCustomMessage(String to, String message) {
        client().sendMessage("custom", 0, to, message);
    }

    @Implementation
    protected void nativeDataChannelSendMessage(String data) {
        client().report(data);
    }

    @Implementation
    protected void nativeAddStream(long stream) {
        EngineStream engineStream = Engine.streams.get(stream);
        EngineClient client = client();
        engineStream.client = client;
        engineStream.userId = client.userId;
        client.localStreams.add(engineStream);
        client.publish(engineStream);
    }

    @Implementation
    protected void nativeRemoveStream(long stream) {
        EngineStream engineStream = Engine.streams.get(stream);
        EngineClient client = client();
        client.unpublish(engineStream);
        client.localStreams.remove(engineStream);
        engineStream.client = null;
    }

    @Implementation
    protected void nativeStatisticsStatus(boolean qos, int failedCount, int delay, int timeout) {
        Engine.log("statistics status qos=" + qos + " failed=" + failedCount + " delay=" + delay);
    }
}
