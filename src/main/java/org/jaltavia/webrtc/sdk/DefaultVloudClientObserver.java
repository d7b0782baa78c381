/*
 * Wraps a swappable VloudClientObserver, so the object handed out to callers stays fixed while the
 * receiver changes. Each override reads the volatile target once into a local, null-checks that
 * copy, and calls the same-named method with the same arguments; nothing is filtered, queued or
 * translated. Callbacks run on the calling thread. A target swapped between two events splits the
 * stream: for example, onConnect reaches A and the following onDisConnect reaches B.
 */
package org.jaltavia.webrtc.sdk;

import org.jaltavia.webrtc.sdk.bean.RoomState;
import org.jaltavia.webrtc.sdk.bean.UpdateUserInfo;
import org.jaltavia.webrtc.sdk.bean.VloudPresence;
import org.jaltavia.webrtc.sdk.bean.VloudRoomInfo;

/**
 * The observer native code holds for a client. It forwards every callback to the current target,
 * which setObserver can change at any time; with no target, callbacks are dropped.
 */
class DefaultVloudClientObserver extends VloudClientObserver {
    /**
     * Volatile, so a target set by setObserver on one thread is seen by callbacks arriving on
     * another without locking; null means every event is dropped.
     */
    private volatile VloudClientObserver target;

    /**
     * Accepts null, in which case every callback is dropped until setObserver supplies a target.
     */
    DefaultVloudClientObserver(VloudClientObserver target) {
        this.target = target;
    }

    /**
     * Takes effect at the next callback's read; a callback already past its local read still
     * finishes on the old target, so the old one can receive one more event after this returns.
     */
    void setObserver(VloudClientObserver target) {
        this.target = target;
    }

    @Override
    public void onReConnect() {
        // Copying the field once matters: reading this.target twice could see non-null at the
        // check and null at the call if setObserver(null) runs in between, throwing
        // NullPointerException.
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onReConnect();
        }
    }

    @Override
    public void onReConnectFailed() {
        // Same read-once pattern as onReConnect; any exception the target throws propagates to
        // whoever invoked this callback, since nothing here catches it.
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onReConnectFailed();
        }
    }

    @Override
    public void onConnect() {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onConnect();
        }
    }

    @Override
    public void onConnectFailed(int code, String description) {
        // code and description are passed through unchanged, including a null description; no
        // mapping of codes happens at this layer.
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onConnectFailed(code, description);
        }
    }

    @Override
    public void onDisConnect() {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onDisConnect();
        }
    }

    @Override
    public void onFailed(int code, String description, int method_code, String sequence) {
        // All four values, method_code and sequence included, reach the target unchanged and
        // unvalidated.
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onFailed(code, description, method_code, sequence);
        }
    }

    @Override
    public void onClientStateChanged(int code, String description) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onClientStateChanged(code, description);
        }
    }

    @Override
    public void onRoomJoined(String error, VloudRoomInfo roomInfo) {
        // The error string is not inspected here; whether it signals failure and whether roomInfo
        // is usable is left to the target.
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onRoomJoined(error, roomInfo);
        }
    }

    @Override
    public void onRoomSynced(String error, VloudRoomInfo roomInfo) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onRoomSynced(error, roomInfo);
        }
    }

    @Override
    public void onUserList(String error, VloudUser[] vloudUsers, int start, int limit, int total) {
        // This overload forwards to the target's matching five-argument overload, never to the
        // UsersPageInfo one; the two forms are not merged or converted.
        VloudClientObserver target = this.target;
        if (target != null) {
            // The vloudUsers array reference is handed over as is, so changes the target makes to
            // its elements are visible to the caller.
            target.onUserList(error, vloudUsers, start, limit, total);
        }
    }

    @Override
    public void onUserList(String error, VloudClientImp.UsersPageInfo usersPageInfo) {
        VloudClientObserver target = this.target;
        if (target != null) {
            // Counterpart of the paged overload above, forwarded separately.
            target.onUserList(error, usersPageInfo);
        }
    }

    @Override
    public void onUpdateStats(String error, String anchorId, String cameraId, boolean audiooff, boolean privatemode, boolean isopend) {
        // The six-argument form goes to its own overload; the flags are not combined into a
        // RoomState.
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onUpdateStats(error, anchorId, cameraId, audiooff, privatemode, isopend);
        }
    }

    @Override
    public void onUpdateStats(String error, RoomState roomState) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onUpdateStats(error, roomState);
        }
    }

    @Override
    public void onUpdateUser(String error, VloudUser vloudUser, UpdateUserInfo updateUserInfo) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onUpdateUser(error, vloudUser, updateUserInfo);
        }
    }

    @Override
    public void onMessage(String error, VloudUser vloudUser, String message) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onMessage(error, vloudUser, message);
        }
    }

    /**
     * This overload and onCustomMessage below both take MessageInfo but go to distinct target
     * methods, so messages are not re-routed by kind here.
     */
    @Override
    public void onMessage(String error, VloudClientImp.MessageInfo messageInfo) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onMessage(error, messageInfo);
        }
    }

    @Override
    public void onMessageList(String error, VloudClientImp.MessageListInfo messageListInfo) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onMessageList(error, messageListInfo);
        }
    }

    @Override
    public void onCustomMessage(String error, VloudClientImp.MessageInfo messageInfo) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onCustomMessage(error, messageInfo);
        }
    }

    @Override
    public void onChangeMaster(String error, String userid) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onChangeMaster(error, userid);
        }
    }

    /**
     * Join, left and evicted events each forward independently; the observer keeps no user list of
     * its own, so their order is whatever the caller delivers.
     */
    @Override
    public void onParticipantJoin(String error, VloudUser vloudUser) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onParticipantJoin(error, vloudUser);
        }
    }

    @Override
    public void onParticipantLeft(String error, VloudUser vloudUser) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onParticipantLeft(error, vloudUser);
        }
    }

    @Override
    public void onEvicted(String error, VloudUser vloudUser) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onEvicted(error, vloudUser);
        }
    }

    @Override
    public void onUserRejoined(String error, VloudClientImp.UserRejoinedInfo userRejoinedInfo) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onUserRejoined(error, userRejoinedInfo);
        }
    }

    /**
     * Stream events carry the VloudStream reference straight through; no record of published
     * streams is kept here.
     */
    @Override
    public void onStreamPublished(VloudStream vloudStream) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onStreamPublished(vloudStream);
        }
    }

    @Override
    public void onStreamUnpublished(VloudStream vloudStream) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onStreamUnpublished(vloudStream);
        }
    }

    @Override
    public void onStreamDisconnect(VloudStream vloudStream) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onStreamDisconnect(vloudStream);
        }
    }

    @Override
    public void onRoomClosed(String error) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onRoomClosed(error);
        }
    }

    @Override
    public void OnStreamError(String message) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.OnStreamError(message);
        }
    }

    @Override
    public void OnRoomError(String message) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.OnRoomError(message);
        }
    }

    @Override
    public void OnCreatePresence(VloudPresence vloudPresence, String message) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.OnCreatePresence(vloudPresence, message);
        }
    }

    /**
     * The failure variants carry only a message, with no VloudPresence.
     */
    @Override
    public void OnCreatePresenceFaild(String message) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.OnCreatePresenceFaild(message);
        }
    }

    @Override
    public void OnUpdatePresenceFaild(String message) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.OnUpdatePresenceFaild(message);
        }
    }

    @Override
    public void OnReleasePresence(VloudPresence vloudPresence, String message) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.OnReleasePresence(vloudPresence, message);
        }
    }

    @Override
    public void OnUpdatePresence(VloudPresence vloudPresence, String message) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.OnUpdatePresence(vloudPresence, message);
        }
    }

    @Override
    public void OnRequestPresence(VloudPresence vloudPresence, String message) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.OnRequestPresence(vloudPresence, message);
        }
    }

    @Override
    public void OnPubPresence(VloudPresence vloudPresence, String message) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.OnPubPresence(vloudPresence, message);
        }
    }

    /**
     * The presence array is passed by reference without copying, as with onUserList.
     */
    @Override
    public void OnGetPresences(VloudPresence[] vloudPresences, String message) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.OnGetPresences(vloudPresences, message);
        }
    }

    @Override
    public void OnGetPresenceInfo(VloudPresence vloudPresence, String message) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.OnGetPresenceInfo(vloudPresence, message);
        }
    }

    @Override
    public void OnGetPresencePubs(VloudPresence vloudPresence, String message) {
        VloudClientObserver target = this.target;
        if (target != null) {
            target.OnGetPresencePubs(vloudPresence, message);
        }
    }

    @Override
    public void onTokenWillExpire(String error, int ttl) {
        // ttl is forwarded untouched; whatever unit or threshold it follows is set by the caller,
        // not here.
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onTokenWillExpire(error, ttl);
        }
    }

    @Override
    public void onTokenExpire(String error) {
        // With no target set, this expiry notice is dropped like every other event; nothing is
        // retried or stored for a later target.
        VloudClientObserver target = this.target;
        if (target != null) {
            target.onTokenExpire(error);
        }
    }
}
