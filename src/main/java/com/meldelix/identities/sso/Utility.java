package com.meldelix.identities.sso;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class Utility {
    /**
     * Names of the other installed packages whose signatures match this application's. Each is read
     * as a token provider at content://<name>/tokens.
     */
    public static List<String> GetPackagesSignedWithSameKey(Context context) {
        // Packages come back in the package manager's order. An empty list means no other
        // installed app shares the signing key.
        final PackageManager packageManager = context.getPackageManager();
        final String ownName = context.getPackageName();
        final List<String> names = new ArrayList<String>();
        for (PackageInfo info : packageManager.getInstalledPackages(0)) {
            // The own package is skipped because it always matches itself. SIGNATURE_MATCH needs
            // both packages signed and all their signatures equal.
            if (!info.packageName.equals(ownName)
                    && packageManager.checkSignatures(ownName, info.packageName) == PackageManager.SIGNATURE_MATCH) {
                names.add(info.packageName);
            }
        }
        return names;
    }
}
