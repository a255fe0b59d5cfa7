package com.dralevel.common.security.rbac.impl;

import com.dralevel.common.security.rbac.CurrentUser;

/**
 * The system itself, recorded when no user is in context.
 */
public record DefaultSystemUser(Long id, String username, String ip) implements CurrentUser<Long> {

    private static final DefaultSystemUser INSTANCE = new DefaultSystemUser(0L, "system", null);

    public static DefaultSystemUser get() {
        return INSTANCE;
    }
}
