/*
 * Android wiring for entry configuration. Both methods use the private entry-config preferences
 * under the signed-document key, the same entry the resolver's Cache writes. businessOrigins
 * derives trusted web origins from that stored document through SignedBusinessOrigins, using the
 * build-time list as a fallback. Both pass the current time in seconds as the clock.
 */
package com.velvavia.app;

import android.content.Context;
import android.content.SharedPreferences;

final class EntryStorage {
    private EntryStorage() {}

    static String[] businessOrigins(Context context) {
        try {
            SharedPreferences preferences = context.getApplicationContext()
                    .getSharedPreferences("entry-config", Context.MODE_PRIVATE);
            return SignedBusinessOrigins.read(BuildConfig.TRUSTED_WEB_ORIGINS,
                    preferences.getString("signed-document", null),
                    "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAwmv0rVq1Vs8nS36gyp0YAvCAHfHYi/XsqfDycCttfnO9VBKl2y3/zI/l5QQuIydYFoFLL/1BxNzODVt6/AW1OGL81r+O8pc4U6R4pLO92cG/KhcpL+Vmu07lPs4M/lqHpA5cspTmiQwXxWwHTbcbdwnnNWYZ7Ijtj5LX4OcdGcangUXja2DEyG3oh3BVWLnko9B8D5T00VLizRuXSag40Xnu74ujANbRAznuxi4QRgvzZTbxqTczYcYLS5u/Bcbd6NKtS1XFtx5MPE9+DMB3CkW7HEKPhm53uketR8BFlV6V5NPXLz9zkfRE72qGPlqCpZJd+VS+yuqEXpphEPrJ6LKzVcVUTurzihIw2VieH9K0rgnL86tPJrnJiwTYVWobQ8TWUp2hs7dEO3BusAjDt3B3XnSXPsjAio9AAJolMFBX79/q0Gwx40D7C7EKXzt7LHY5Gxp4AHprvq675MhRGWzPxPI3svPE4wsNN3sBgb6psVK+8rDncWT3u2eztB4hAgMBAAE=",
                    "com.velvavia.app", System.currentTimeMillis() / 1_000L);
        } catch (RuntimeException ignored) {
            // A copy is returned so callers cannot modify the BuildConfig array.
            return BuildConfig.TRUSTED_WEB_ORIGINS.clone();
        }
    }

    static EntryConfigResolver resolver(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("entry-config", Context.MODE_PRIVATE);
        // The key and application id given here must match the ones used by businessOrigins, or
        // the same stored document verifies differently.
        return new EntryConfigResolver("https://entry.example/",
                "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAwmv0rVq1Vs8nS36gyp0YAvCAHfHYi/XsqfDycCttfnO9VBKl2y3/zI/l5QQuIydYFoFLL/1BxNzODVt6/AW1OGL81r+O8pc4U6R4pLO92cG/KhcpL+Vmu07lPs4M/lqHpA5cspTmiQwXxWwHTbcbdwnnNWYZ7Ijtj5LX4OcdGcangUXja2DEyG3oh3BVWLnko9B8D5T00VLizRuXSag40Xnu74ujANbRAznuxi4QRgvzZTbxqTczYcYLS5u/Bcbd6NKtS1XFtx5MPE9+DMB3CkW7HEKPhm53uketR8BFlV6V5NPXLz9zkfRE72qGPlqCpZJd+VS+yuqEXpphEPrJ6LKzVcVUTurzihIw2VieH9K0rgnL86tPJrnJiwTYVWobQ8TWUp2hs7dEO3BusAjDt3B3XnSXPsjAio9AAJolMFBX79/q0Gwx40D7C7EKXzt7LHY5Gxp4AHprvq675MhRGWzPxPI3svPE4wsNN3sBgb6psVK+8rDncWT3u2eztB4hAgMBAAE=",
                "com.velvavia.app", new EntryConfigResolver.Cache() {
                    @Override public String read() { return preferences.getString("signed-document", null); }
                    @Override public boolean write(String document) {
                        // commit writes synchronously and reports success, which accept requires
                        // before it returns a config.
                        return preferences.edit().putString("signed-document", document).commit();
                    }
                }, () -> System.currentTimeMillis() / 1_000L);
    }
}
