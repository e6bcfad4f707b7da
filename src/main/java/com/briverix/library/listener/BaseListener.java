/*
 * Callbacks for scan, connection and permission failures, shared by device listeners.
 */
package com.briverix.library.listener;

interface BaseListener {

    void onScanError();

    void onConnectError();

    void onDisconnect();

    void onPermissionDenied();

    void onNeverAskAgain();
}
