package com.dravanex.scale.wsp.model.recieve;

/**
 * The WSP scale's answer to a visit: the slot visited and whether its key opened it.
 */
public class UserVisitResult {

    /**
     * False when the key did not open the slot at userIndex.
     */
    private final boolean success;
    private final int userIndex;

    /**
     * Immutable; userIndex is carried whether or not the visit succeeded.
     */
    public UserVisitResult(boolean success, int userIndex) {
        this.success = success;
        this.userIndex = userIndex;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getUserIndex() {
        return userIndex;
    }
}
