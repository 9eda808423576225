/*
 * Merges the bundled business origins with the origins of a verified entry configuration, keeping
 * insertion order and dropping duplicates.
 */
package com.velvavia.app;

import java.util.Arrays;
import java.util.LinkedHashSet;

final class SignedBusinessOrigins {
  private SignedBusinessOrigins() {}

  /** Returns the bundled origins plus the entry origins of a verified, fresh
   *  configuration. An invalid or stale configuration is treated as absent. */
  static String[] read(String[] bundled, String json, String key, String applicationId, long now) {
    LinkedHashSet<String> origins = new LinkedHashSet<String>(Arrays.asList(bundled));
    try {
      // A null or empty configuration skips verification, so the result is just the bundled
      // origins.
      if (json != null && !json.isEmpty()) {
        EntryConfig config = EntryConfig.verify(json, key, applicationId);
        // A verified but stale configuration adds nothing.
        if (config.isFresh(now)) {
          for (String entry : config.entryUrls) origins.add(EntryConfig.origin(entry));
        }
      }
    } catch (Exception ignored) {
      // An unusable configuration leaves only the origins collected so far.
    }
    return origins.toArray(new String[0]);
  }
}
