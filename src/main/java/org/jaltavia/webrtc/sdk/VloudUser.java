/*
 * Wraps a native user handle together with a user id. getInfo, getStreamById and getStreams pass
 * the handle to a native call on every use, and nothing is cached in Java. Equality and hashing
 * depend only on the handle, so two objects with the same handle are equal even if their ids
 * differ. Permission stores rights as a string of capital letters and edits it in place, and
 * toString fetches info natively each time.
 */
package org.jaltavia.webrtc.sdk;

public class VloudUser {
    private long nativeUser;
    private String userId;

    /**
     * Private, so code outside this class cannot construct a VloudUser directly.
     */
    private VloudUser(String userId, long nativeUser) {
        this.userId = userId;
        this.nativeUser = nativeUser;
    }

    public static class UserInfo {
        /**
         * Always wraps the raw permission string in a new Permission object.
         */
        private UserInfo(String nickName, String extendInfo, String info, String permission) {
            this.nickName = nickName;
            this.extendInfo = extendInfo;
            this.info = info;
            this.permission = new Permission(permission);
        }

        public String nickName;
        public String extendInfo;
        public String info;
        public Permission permission;
    }

    public static class Permission {
        /**
         * The string must be non-null, because every has and set method calls a String method on
         * it.
         */
        public Permission(String permissionStr) {
            this.permissionStr = permissionStr;
        }

        private String permissionStr;

        /**
         * Each check searches for one capital letter, so order and other characters do not matter;
         * for example, RWP makes hasRead, hasWrite and hasPublish true.
         */
        public boolean hasRead() {
            return permissionStr.indexOf('R') != -1;
        }

        public void setRead(boolean read) {
            update('R', read);
        }

        public boolean hasWrite() {
            return permissionStr.indexOf('W') != -1;
        }

        public void setWrite(boolean write) {
            update('W', write);
        }

        public boolean hasPublish() {
            return permissionStr.indexOf('P') != -1;
        }

        public void setPublish(boolean publish) {
            update('P', publish);
        }

        public boolean hasSubscribe() {
            return permissionStr.indexOf('S') != -1;
        }

        public void setSubscribe(boolean subscribe) {
            update('S', subscribe);
        }

        public boolean hasManage() {
            return permissionStr.indexOf('M') != -1;
        }

        public void setManage(boolean manage) {
            update('M', manage);
        }

        public boolean hasAudio() {
            return permissionStr.indexOf('A') != -1;
        }

        public void setAudio(boolean audio) {
            update('A', audio);
        }

        public boolean hasVideo() {
            return permissionStr.indexOf('V') != -1;
        }

        public void setVideo(boolean video) {
            update('V', video);
        }

        public boolean hasOwn() {
            return permissionStr.indexOf('O') != -1;
        }

        public void setOwn(boolean own) {
            update('O', own);
        }

        public String getPermissionStr() {
            return permissionStr;
        }

        /**
         * Setting a letter appends it only if it is absent. Clearing replaces every occurrence
         * with a space, which keeps the length. Example: RW with setWrite(false) becomes R
         * followed by a space, and setWrite(true) then gives R, a space, W.
         */
        private void update(char c, boolean hasC) {

            if (hasC) {

                if (permissionStr.indexOf(c) == -1) {
                    permissionStr += c;
                }

            } else {
                permissionStr = permissionStr.replace(c, ' ');
            }
        }
    }

    private native UserInfo nativeGetInfo(long userNative);

    private native VloudStream nativeGetStreamById(long userNative, String streamId);

    private native VloudStream[] nativeGetStreams(long userNative);

    public String getUserId() {
        return userId;
    }

    public UserInfo getInfo() {
        return nativeGetInfo(nativeUser);
    }

    public VloudStream getStreamById(String streamId) {
        return nativeGetStreamById(nativeUser, streamId);
    }

    public VloudStream[] getStreams() {
        return nativeGetStreams(nativeUser);
    }

    @Override
    public boolean equals(Object object) {
        // Compares only native handles; userId plays no part.
        if (object instanceof VloudUser) {
            VloudUser user = (VloudUser) object;
            return user.nativeUser == this.nativeUser;
        }
        return false;
    }

    /**
     * Folds the high and low 32 bits together: handle 0x100000002 XOR 1 gives 0x100000003, and its
     * low 32 bits are 3.
     */
    @Override
    public int hashCode() {
        // From the native handle alone, as equals compares.
        return (int) (nativeUser ^ (nativeUser >>> 32));
    }

    @Override
    public String toString() {

        // Crosses into native code on every call, and falls back to the id-only form when no info
        // comes back.
        VloudUser.UserInfo userInfo = getInfo();

        if (userInfo == null) {
            return "VloudUser(" + userId + ")";
        } else {
            return "VloudUser(" + userId + "){"
                    + "nickName:" + userInfo.nickName + ", "
                    + "permission:" + userInfo.permission.getPermissionStr() + ", "
                    + "info:" + userInfo.info + ", "
                    + "extInfo:" + userInfo.extendInfo + "}";
        }
    }


}
