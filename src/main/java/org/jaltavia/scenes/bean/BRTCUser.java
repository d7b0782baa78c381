/*
 * Pairs a user ID with a user name; both fields are set in the constructor and stay publicly
 * writable.
 */
package org.jaltavia.scenes.bean;

public class BRTCUser {
    public String userID;
    public String userName;

    public BRTCUser(String userID, String userName) {
        this.userID = userID;
        this.userName = userName;
    }
}
