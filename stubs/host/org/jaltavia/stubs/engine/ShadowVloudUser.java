// Stand-in for the natives of VloudUser in the BRTC engine's native library: a user's info (as the
// user announced it when joining) and the streams the user publishes.
package org.jaltavia.stubs.engine;

import com.google.gson.JsonObject;

import org.jaltavia.webrtc.sdk.VloudStream;
import org.jaltavia.webrtc.sdk.VloudUser;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

@Implements(value = VloudUser.class, isInAndroidSdk = false)
public class ShadowVloudUser {

    @Implementation
    protected VloudUser.UserInfo nativeGetInfo(long userNative) {
        Object[] user = Engine.users.get(userNative);
        JsonObject info = ((EngineClient) user[0]).infoOf((String) user[1]);
        if (info == null) {
            return null;
        }
        return ReflectionHelpers.callConstructor(VloudUser.UserInfo.class,
                ClassParameter.from(String.class, text(info, "nickName")),
                ClassParameter.from(String.class, text(info, "extendInfo")),
                ClassParameter.from(String.class, text(info, "info")),
                ClassParameter.from(String.class, info.has("permission") ? text(info, "permission") : ""));
    }

    @Implementation
    protected VloudStream nativeGetStreamById(long userNative, String streamId) {
        for (VloudStream stream : nativeGetStreams(userNative)) {
            if (stream.getStreamId().equals(streamId)) {
                return stream;
            }
        }
        return null;
    }

    @Implementation
    protected VloudStream[] nativeGetStreams(long userNative) {
        Object[] user = Engine.users.get(userNative);
        List<EngineStream> streams = ((EngineClient) user[0]).streamsOf((String) user[1]);
        VloudStream[] array = new VloudStream[streams.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = streams.get(i).java;
        }
        return array;
    }

    private static String text(JsonObject info, String key) {
        return info.has(key) && !info.get(key).isJsonNull() ? info.get(key).getAsString() : null;
    }
}
