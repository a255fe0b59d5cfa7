package com.dralevel.common.security.rbac;

/**
 * The user on whose behalf work is done; the audit records these three values.
 */
public interface CurrentUser<ID> {

    ID id();

    String username();

    /**
     * May be null when the user didn't come over the network.
     */
    String ip();
}
