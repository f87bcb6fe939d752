package com.dravanex.scale.wsp.model.recieve;

/**
 * The WSP scale's answer to a registration: whether it made the user, the slot it gave and the
 * key the slot was made with.
 */
public class UserRegisterResult {

    private final boolean success;
    private final int userIndex;
    /**
     * A later visit or delete of this slot has to present this key.
     */
    private final int userKey;

    /**
     * Immutable; slot and key are set even when success is false.
     */
    public UserRegisterResult(boolean success, int userIndex, int userKey) {
        this.success = success;
        this.userIndex = userIndex;
        this.userKey = userKey;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public int getUserKey() {
        return userKey;
    }
}
