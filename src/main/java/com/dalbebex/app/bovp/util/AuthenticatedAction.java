/*
 * Callback run by the login helpers once a login attempt ends.
 */
package com.dalbebex.app.bovp.util;

public interface AuthenticatedAction {
    void onActionPerformed();
}
