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
                    BuildConfig.ENTRY_CONFIG_PUBLIC_KEY,
                    BuildConfig.ENTRY_PROTOCOL_APPLICATION_ID, System.currentTimeMillis() / 1_000L);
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
                BuildConfig.ENTRY_CONFIG_PUBLIC_KEY,
                BuildConfig.ENTRY_PROTOCOL_APPLICATION_ID, new EntryConfigResolver.Cache() {
                    @Override public String read() { return preferences.getString("signed-document", null); }
                    @Override public boolean write(String document) {
                        // commit writes synchronously and reports success, which accept requires
                        // before it returns a config.
                        return preferences.edit().putString("signed-document", document).commit();
                    }
                }, () -> System.currentTimeMillis() / 1_000L);
    }
}
