/*
 * Reports whether this app's recorded installer package is com.android.vending, returning false
 * whenever the installer cannot be determined.
 */
package com.brivemex.mixlike;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

// Is THIS build delivered by Google Play?
// Package com.android.vending as the installer means Google Play delivered the install.
public final class InstallSource {

    public static final String PLAY_INSTALLER = "com.android.vending";

    private InstallSource() {}

    public static boolean isPlayInstall(Context ctx) {
        if (ctx == null) return false;
        try {
            PackageManager pm = ctx.getPackageManager();
            if (pm == null) return false;
            String me = ctx.getPackageName();
            String installer = null;
            // API 30 and later ask getInstallSourceInfo. On older systems, or when that gives
            // nothing, the older getInstallerPackageName is tried instead.
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    InstallSourceInfo info = pm.getInstallSourceInfo(me);
                    if (info != null) installer = info.getInstallingPackageName();
                } catch (Throwable ignored) {}
            }
            if (installer == null || installer.isEmpty()) {
                try { installer = pm.getInstallerPackageName(me); } catch (Throwable ignored) {}
            }
            // A null installer, as when none is recorded, compares unequal and gives false.
            return PLAY_INSTALLER.equals(installer);
        } catch (Throwable t) {
            return false; // unknown is treated as not-Play — the safe default
        }
    }
}
