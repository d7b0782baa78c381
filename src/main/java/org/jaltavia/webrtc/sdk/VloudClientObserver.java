/*
 * Provides empty implementations of every callback in VloudClientImp.ConnectObserver and
 * VloudClientImp.ClientObserver, so a subclass can override only the events it needs and inherit
 * no-ops for the rest. The callbacks cover the connection lifecycle, room join and sync, user
 * lists and updates, messages, participant changes, stream publish state, presence operations and
 * token expiry. The class holds no state, and no method calls another, so overriding one callback
 * never changes what another does.
 */
package org.jaltavia.webrtc.sdk;

import org.jaltavia.webrtc.sdk.bean.RoomState;
import org.jaltavia.webrtc.sdk.bean.UpdateUserInfo;
import org.jaltavia.webrtc.sdk.bean.VloudPresence;
import org.jaltavia.webrtc.sdk.bean.VloudRoomInfo;

/**
 * Because this is a concrete class and not an interface, one listener object receives every
 * callback at once. Any callback added to either interface needs a matching empty override here,
 * or this class stops compiling.
 */
public class VloudClientObserver implements VloudClientImp.ConnectObserver,
        VloudClientImp.ClientObserver {
    @Override
    public void onReConnect() {

    }

    @Override
    public void onReConnectFailed() {

    }

    @Override
    public void onConnect() {

    }

    @Override
    public void onConnectFailed(int code, String description) {

    }

    @Override
    public void onDisConnect() {

    }

    /**
     * Unlike the other failure callbacks, this one also carries method_code and sequence alongside
     * the code and description; the default body ignores all four.
     */
    @Override
    public void onFailed(int code, String description, int method_code, String sequence) {

    }

    @Override
    public void onClientStateChanged(int code, String description) {

    }

    /**
     * Most client callbacks pass an error string first. The default bodies ignore it along with
     * the payload, so an override has to inspect it itself before trusting roomInfo or similar
     * arguments.
     */
    @Override
    public void onRoomJoined(String error, VloudRoomInfo roomInfo) {

    }

    @Override
    public void onRoomSynced(String error, VloudRoomInfo roomInfo) {

    }

    /**
     * This is the deprecated paging form, with start, limit and total passed as separate ints. The
     * overload below receives a UsersPageInfo instead. Both are empty here, so overriding one
     * never routes calls to the other.
     */
    @Override
    @Deprecated
    public void onUserList(String error, VloudUser[] vloudUsers, int start, int limit, int total) {

    }

    @Override
    public void onUserList(String error, VloudClientImp.UsersPageInfo usersPageInfo) {

    }

    /**
     * This deprecated form spreads room state over separate ids and flags, while the overload
     * below takes a single RoomState. Both are no-ops here.
     */
    @Override
    @Deprecated
    public void onUpdateStats(String error, String anchorId, String cameraId, boolean audiooff, boolean privatemode, boolean isopend) {

    }

    @Override
    public void onUpdateStats(String error, RoomState roomState) {

    }

    @Override
    public void onUpdateUser(String error, VloudUser vloudUser, UpdateUserInfo updateUserInfo) {

    }

    @Override
    @Deprecated
    public void onMessage(String error, VloudUser vloudUser, String message) {

    }

    @Override
    public void onMessage(String error, VloudClientImp.MessageInfo messageInfo) {

    }

    @Override
    public void onMessageList(String error, VloudClientImp.MessageListInfo messageListInfo) {

    }

    @Override
    public void onCustomMessage(String error, VloudClientImp.MessageInfo messageInfo) {

    }

    @Override
    public void onChangeMaster(String error, String userid) {

    }

    @Override
    public void onParticipantJoin(String error, VloudUser vloudUser) {

    }

    @Override
    public void onParticipantLeft(String error, VloudUser vloudUser) {

    }

    @Override
    public void onEvicted(String error, VloudUser vloudUser) {

    }

    @Override
    public void onUserRejoined(String error, VloudClientImp.UserRejoinedInfo userRejoinedInfo) {

    }

    @Override
    public void onStreamPublished(VloudStream vloudStream) {

    }

    @Override
    public void onStreamUnpublished(VloudStream vloudStream) {

    }

    @Override
    public void onStreamDisconnect(VloudStream vloudStream) {

    }

    @Override
    public void onRoomClosed(String error) {

    }

    @Override
    public void OnStreamError(String message) {

    }

    @Override
    public void OnRoomError(String message) {

    }

    /**
     * Presence callbacks use an On prefix and pass the presence object with a message. The two
     * failure variants pass only the message, and OnGetPresences passes an array.
     */
    @Override
    public void OnCreatePresence(VloudPresence vloudPresence, String message) {

    }

    @Override
    public void OnCreatePresenceFaild(String message) {

    }

    @Override
    public void OnUpdatePresenceFaild(String message) {

    }

    @Override
    public void OnReleasePresence(VloudPresence vloudPresence, String message) {

    }

    @Override
    public void OnUpdatePresence(VloudPresence vloudPresence, String message) {

    }

    @Override
    public void OnRequestPresence(VloudPresence vloudPresence, String message) {

    }

    @Override
    public void OnPubPresence(VloudPresence vloudPresence, String message) {

    }

    @Override
    public void OnGetPresences(VloudPresence[] vloudPresences, String message) {

    }

    @Override
    public void OnGetPresenceInfo(VloudPresence vloudPresence, String message) {

    }

    @Override
    public void OnGetPresencePubs(VloudPresence vloudPresence, String message) {

    }

    /**
     * The ttl count is passed in and ignored by default; onTokenExpire below takes only the error.
     */
    @Override
    public void onTokenWillExpire(String error, int ttl) {

    }

    @Override
    public void onTokenExpire(String error) {

    }
}
