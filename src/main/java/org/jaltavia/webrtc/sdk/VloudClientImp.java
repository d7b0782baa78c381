/*
 * Concrete client returned by VloudClient.create. It keeps the native client pointer, the observer
 * pointers and the observer wrapper, and forwards most public calls to a private native method
 * with the same arguments. Streams and presences cross to native code as their native pointers,
 * while configs, users and devices go as Java objects. The nested interfaces list the callbacks
 * for client events and connection state. The nested data classes carry message, user-page,
 * message-list and rejoin data and have private constructors.
 */
package org.jaltavia.webrtc.sdk;

import com.baijiayun.audio.WebRtcAudioControl;

import org.jaltavia.webrtc.sdk.bean.JoinConfig;
import org.jaltavia.webrtc.sdk.bean.RoomState;
import org.jaltavia.webrtc.sdk.bean.UpdateUserInfo;
import org.jaltavia.webrtc.sdk.bean.VloudConnectConfig;
import org.jaltavia.webrtc.sdk.bean.VloudPresence;
import org.jaltavia.webrtc.sdk.bean.VloudRoomInfo;

public class VloudClientImp extends VloudClient {
    /**
     * Non-zero from construction until dispose sets it to 0, which VloudClient.destroy does right
     * after nativeDestroy.
     */
    private long nativeClient;
    /**
     * Holds only observer pointers, because create strips the client pointer off the end of the
     * array before building this object.
     */
    private NativeObserverHold observerHold;

    /**
     * The same wrapper that was given to nativeCreate; setObserver passes new app observers to it.
     */
    private DefaultVloudClientObserver observer;

    VloudClientImp(long nclient, NativeObserverHold holder, DefaultVloudClientObserver observer) {
        // A zero pointer means native creation failed, and throwing here stops create from
        // registering the client.
        if (nclient == 0) {
            throw new RuntimeException("Failed to construct VloudClientImpl with empty native client!");
        }
        this.nativeClient = nclient;
        this.observerHold = holder;
        this.observer = observer;
    }

    /**
     * Returns the observer pointers without the client pointer, since create removed it.
     */
    Long[] getNativeObserver() {
        return this.observerHold.nativeObservers;
    }

    long getNativeVloudClient() {
        return this.nativeClient;
    }

    @Override
    public void dispose() {
        // Only clears the pointer; the native cleanup is nativeDestroy, which VloudClient.destroy
        // calls beforehand.
        this.nativeClient = 0;
    }

    @Override
    public void setObserver(VloudClientObserver observer) {
        // Goes to the wrapper rather than to native code, because native code keeps the wrapper
        // registered in create.
        this.observer.setObserver(observer);
    }

    @Override
    public void refreshToken(String token) {
        nativeRefreshToken(token);
    }

    @Override
    public void setReconnectConfig(VloudConnectConfig config) {
        nativeSetConnectConfig(config);
    }


    @Override
    public VloudUser getUser(String userid) {
        // Unlike most calls here, this returns a result directly from native code.
        return nativeGetUser(userid);
    }

    @Override
    public void joinRoom(JoinConfig config, String extInfo) {
        // Adds a fixed timeout argument of 8 * 1000 = 8000 that callers cannot change.
        nativeJoinRoom(config, 8 * 1000, extInfo);
    }

    @Override
    public void updateRoom(Boolean auido, Boolean door, String password) {
        // Deprecated form that sends three boxed values, any of which may be null, instead of one
        // RoomState.
        nativeUpdateRoom(auido, door, password);
    }

    @Override
    public void updateRoom(RoomState roomInfo) {
        nativeUpdateRoomState(roomInfo);
    }

    @Override
    public void updateUser(String userId, UpdateUserInfo info) {
        nativeUpdateUser(userId, info);
    }

    @Override
    public void changeMaster(String toUserId) {
        nativeChangeMaster(toUserId);
    }

    @Override
    public void getUserList(int pageSize, int pageIndex) {
        nativeGetUserList(pageSize, pageIndex);
    }

    @Override
    public void getMessageList(int startSeq, int endSeq) {
        nativeGetMessageList(startSeq, endSeq);
    }

    @Override
    public void evictUser(String toUserId) {
        nativeEvictUser(toUserId);
    }

    @Override
    public void statisticsStatus(boolean qos, int failedCount, int delay) {
        // Adds a fixed timeout argument of 5000 to the caller's three values.
        nativeStatisticsStatus(qos, failedCount, delay, 5000);
    }

    @Override
    public void reConnect(String param, int failedCount) {
        nativeReConnect(param, failedCount);
    }

    @Override
    public void dataChannelSendMessage(String data) {
        nativeDataChannelSendMessage(data);
    }

    @Override
    public void sendMessage(int cmdId, String to, String message) {
        nativeSendMessage(cmdId, to, message);
    }

    @Override
    public void sendCustomMessage(String to, String message) {
        nativeSendCustomMessage(to, message);
    }

    @Override
    public void setComments(String comments) {
        nativeSetComments(comments);
    }

    @Override
    public void addStream(VloudStream stream) {
        // Only the stream's native pointer crosses to native code; removeStream does the same.
        nativeAddStream(stream.getNativeVloudStream());
    }

    @Override
    public void removeStream(VloudStream stream) {
        nativeRemoveStream(stream.getNativeVloudStream());
    }

    @Override
    public void leaveRoom() {
        nativeLeaveRoom();
    }

    @Override
    public void releaseRoom() {
        nativeReleaseRoom();
    }

    @Override
    public void CreatePresence(boolean exlusive, String info) {
        // Unlike the other presence calls, this takes no existing presence, only the exclusive
        // flag and info text.
        nativeCreatePresence(exlusive, info);
    }

    @Override
    public void PubPresence(VloudPresence presence, String param) {
        // This and each later presence call pass the presence's native pointer, not the Java
        // object.
        nativePubPresence(presence.getNativePresence(), param);
    }

    @Override
    public void UpdatePresence(VloudPresence presence, Boolean exlusive, String curUser, String info) {
        nativeUpdatePresence(presence.getNativePresence(), exlusive, curUser, info);
    }

    @Override
    public void GetPresenceInfo(VloudPresence presence) {
        nativeGetPresenceInfo(presence.getNativePresence());
    }

    @Override
    public void GetPresencePubs(VloudPresence presence, long offset, long limit) {
        nativeGetPresencePubs(presence.getNativePresence(), offset, limit);
    }

    @Override
    public void RequestPresence(VloudPresence presence) {
        nativeRequestPresence(presence.getNativePresence());
    }

    @Override
    public void ReleasePresence(VloudPresence presence) {
        nativeReleasePresence(presence.getNativePresence());
    }

    @Override
    public void AddDevice(VloudDevice device) {
        // The device goes to native code as a Java object, unlike streams and presences.
        nativeAddDevice(device);
    }

    @Override
    public void setSystemVolumeType(int audioType) {
        // Does not use the native client: the usage attribute is set through a static
        // WebRtcAudioControl call, so it is not tied to this client.
        WebRtcAudioControl.setAudioTrackUsageAttribute(audioType);
    }

    private native void nativeAddDevice(VloudDevice device);

    private native void nativeSharedRoom(String devid);

    private native void nativeUnSharedRoom(String devid);

    private native void nativeJoinRoom(JoinConfig config, int timeout, String extInfo);

    private native VloudUser nativeGetUser(String userid);

    private native void nativeUpdateRoom(Boolean auido, Boolean door, String password);

    private native void nativeUpdateRoomState(RoomState roomInfo);

    private native void nativeUpdateUser(String userId, UpdateUserInfo info);

    private native void nativeChangeMaster(String toUserId);

    private native void nativeGetUserList(int pageSize, int pageIndex);

    private native void nativeGetMessageList(int startSeq, int endSeq);

    private native void nativeEvictUser(String toUserId);

    private native void nativeStatisticsStatus(boolean qos, int failedCount, int delay, int timeout);

    private native void nativeReConnect(String param, int failedCount);

    private native void nativeRefreshToken(String token);


    private native void nativeSetConnectConfig(VloudConnectConfig config);

    private native void nativeDataChannelSendMessage(String data);

    private native void nativeSendMessage(int cmdId, String to, String message);

    private native void nativeSendCustomMessage(String to, String message);

    private native void nativeSetComments(String comments);


    private native void nativeAddStream(long stream);

    private native void nativeAddStreamToRoom(String devid, long stream);

    private native void nativeRemoveStream(long stream);


    private native void nativeLeaveRoom();

    private native void nativeReleaseRoom();


    private native void nativeCreatePresence(boolean exlusive, String info);

    private native void nativePubPresence(long presence, String param);

    private native void nativeUpdatePresence(long presence, Boolean exlusive, String curUser, String info);

    private native void nativeGetPresenceInfo(long presence);

    private native void nativeGetPresencePubs(long presence, long offset, long limit);

    private native void nativeRequestPresence(long presence);

    private native void nativeReleasePresence(long presence);


    /**
     * Callback contract for client state, participant, stream, room, message, token and presence
     * events. Each deprecated method has a newer overload taking UsersPageInfo, MessageInfo or
     * RoomState instead of loose values.
     */
    interface ClientObserver {
        void onClientStateChanged(int state, String info);

        void onFailed(int code, String message, int errno, String cause);

        void onParticipantJoin(String roomid, VloudUser user);

        void onParticipantLeft(String roomid, VloudUser user);

        void onStreamPublished(VloudStream stream);

        void onStreamUnpublished(VloudStream stream);

        @Deprecated
        void onUserList(String roomid, VloudUser[] users, int total, int pageSize, int pageIndex);

        void onUserList(String roomid, UsersPageInfo usersPageInfo);

        void onMessageList(String roomid, MessageListInfo messages);

        void onEvicted(String action, VloudUser by);

        @Deprecated
        void onMessage(String userid, VloudUser by, String message);

        @Deprecated
        void onUpdateStats(String roomid, String track, String id, boolean audio, boolean video, boolean shared);

        void onUpdateUser(String action, VloudUser target, UpdateUserInfo info);

        void onTokenWillExpire(String roomId, int second);

        void onTokenExpire(String roomId);

        void onChangeMaster(String roomId, String action);

        void onStreamDisconnect(VloudStream stream);

        void onRoomJoined(String reason, VloudRoomInfo roominfo);

        void OnStreamError(String reason);

        void OnRoomError(String reason);

        void onRoomClosed(String reason);

        void onRoomSynced(String reason, VloudRoomInfo roominfo);

        void onUserRejoined(String reason, UserRejoinedInfo userRejoinedInfo);

        void OnCreatePresence(VloudPresence presence, String error);

        void OnCreatePresenceFaild(String error);

        void OnUpdatePresence(VloudPresence presence, String error);

        void OnUpdatePresenceFaild(String error);

        void OnPubPresence(VloudPresence presence, String error);

        void OnGetPresencePubs(VloudPresence presence, String error);

        void OnGetPresences(VloudPresence[] presence, String error);

        void OnGetPresenceInfo(VloudPresence presence, String error);

        void OnRequestPresence(VloudPresence presence, String error);

        void OnReleasePresence(VloudPresence presence, String error);

        void onUpdateStats(String roomId, RoomState roominfo);

        void onMessage(String from, MessageInfo message);

        void onCustomMessage(String from, MessageInfo message);
    }


    /**
     * Callbacks for the connection lifecycle; only onConnectFailed carries a code and a reason.
     */
    interface ConnectObserver {

        void onConnect();

        void onDisConnect();

        void onReConnect();

        void onReConnectFailed();

        void onConnectFailed(int code, String reason);

    }

    /**
     * The constructor is private, so Java code outside VloudClientImp cannot build this; callers
     * read the public fields.
     */
    public static class UserRejoinedInfo {

        public String userId;
        public String info;

        private UserRejoinedInfo(String userId, String info) {
            this.userId = userId;
            this.info = info;
        }
    }


    public static class MessageInfo {
        /**
         * The parameter named from is stored as roomId and user as userId. This is the only
         * constructor and it always assigns privateMsg and seq, so their initial values false and
         * -1 are always overwritten.
         */
        private MessageInfo(String from, String user, String to, int cmdid, String message, boolean privateMsg, int seq) {
            this.roomId = from;
            this.userId = user;
            this.to = to;
            this.cmdid = cmdid;
            this.msg = message;
            this.privateMsg = privateMsg;
            this.seq = seq;
        }

        public String to;
        public String roomId;
        public int cmdid;
        public String msg;
        public String userId;
        public boolean privateMsg = false;
        public int seq = -1;
    }

    public static class UsersPageInfo {
        /**
         * Bundles the total, pageSize, index and users values that the deprecated onUserList
         * overload receives as separate arguments.
         */
        private UsersPageInfo(int total, int pageSize, int index, VloudUser[] users) {
            this.total = total;
            this.pageSize = pageSize;
            this.index = index;
            this.users = users;
        }

        public int total;
        public int pageSize;
        public int index;
        public VloudUser[] users;
    }

    public static class MessageListInfo {
        /**
         * Holds a start and end sequence and the MessageInfo entries, each with its own seq.
         */
        private MessageListInfo(int start, int end, MessageInfo[] list) {
            this.startSeq = start;
            this.endSeq = end;
            this.list = list;
        }

        public int startSeq;
        public int endSeq;
        public MessageInfo[] list;
    }

}
