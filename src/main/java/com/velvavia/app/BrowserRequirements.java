/*
 * Reports whether a browser package needs a Chrome update; packages other than the four Chrome
 * channel names never do.
 */
package com.velvavia.app;

final class BrowserRequirements {
    private BrowserRequirements() {
    }

    static boolean needsChromeUpdate(String packageName, String versionName) {
        if (
            !"com.android.chrome".equals(packageName)
                && !"com.chrome.beta".equals(packageName)
                && !"com.chrome.dev".equals(packageName)
                && !"com.chrome.canary".equals(packageName)
        ) {
            return false;
        }
        // A Chrome build without a known version is treated as outdated.
        if (versionName == null) {
            return true;
        }
        try {
            // Only the major part counts: "110.0.5481" gives 110, below 111, so true; a
            // non-numeric major such as "abc" also returns true.
            return Integer.parseInt(versionName.split("\\.", 2)[0]) < 111;
        } catch (NumberFormatException ignored) {
            return true;
        }
    }
}
