/*
 * Imitates the crash manager's static registration call; here register ignores its context and
 * sets up no crash capture, unlike the real service.
 */
package com.pgyersdk.crash;

import android.content.Context;

/**
 * Stand-in for an outside crash-report service that no package registry serves. It sends
 * nothing anywhere; the app's own CrashHandler keeps crashes in a local file.
 */
public class PgyCrashManager {

    public static void register(Context context) {
    }
}
