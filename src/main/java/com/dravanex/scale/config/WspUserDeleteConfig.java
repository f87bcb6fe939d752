package com.dravanex.scale.config;

import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.List;

/**
 * The WSP scale users to delete on the next connection (QNWspConfig.getDeleteUsers); the session
 * takes them once and clears them.
 */
public class WspUserDeleteConfig {

    private static final WspUserDeleteConfig INSTANCE = new WspUserDeleteConfig();

    private List<VisitUser> deleteUser;

    public static WspUserDeleteConfig getInstance() {
        return INSTANCE;
    }

    public List<VisitUser> getDeleteUser() {
        return deleteUser;
    }

    public void setDeleteUser(List<VisitUser> deleteUser) {
        // Replaces any list the session has not yet taken. Each list applies to one connection
        // only.
        this.deleteUser = deleteUser;
    }
}
