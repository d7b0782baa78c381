package org.jaltavia.webrtc.sdk.bean;

/**
 * Changes to a user's info, sent by updateUser and reported by onUpdateUser.
 */
public class UpdateUserInfo {
}
