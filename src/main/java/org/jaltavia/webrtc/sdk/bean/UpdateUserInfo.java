package org.jaltavia.webrtc.sdk.bean;

/**
 * Changes to a user's info, sent by updateUser and reported by onUpdateUser. A null field means
 * unchanged.
 */
public class UpdateUserInfo {
    public String nickName;
    public String extendInfo;
    public String info;
    /** Permission letters, as in VloudUser.UserInfo. */
    public String permission;

    public UpdateUserInfo() {
    }

    public UpdateUserInfo(String nickName, String extendInfo, String info, String permission) {
        this.nickName = nickName;
        this.extendInfo = extendInfo;
        this.info = info;
        this.permission = permission;
    }
}
