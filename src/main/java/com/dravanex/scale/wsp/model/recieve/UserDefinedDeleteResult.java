package com.dravanex.scale.wsp.model.recieve;

/**
 * The WSP scale's answer to a user-defined delete: whether the slots were cleared.
 */
public class UserDefinedDeleteResult {

    private final boolean success;

    /**
     * The answer is fixed once built and cannot change afterwards.
     */
    public UserDefinedDeleteResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
