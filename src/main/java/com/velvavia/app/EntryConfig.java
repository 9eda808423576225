/*
 * Parses and checks an entry document: a JSON object holding exactly a base64 "payload" and a
 * "signature". The signature is verified over the decoded payload bytes with SHA256withRSA and the
 * given X.509 public key before any payload field is read. The payload must use schema 1 or 2,
 * name the expected application id, carry exactly that schema's fields, and list HTTPS entry URLs
 * whose origins all appear among its trusted origins. The result is an immutable snapshot whose
 * lifetime isFresh tests against a time the caller supplies. httpsUrl and origin normalise URLs so
 * that comparisons work on canonical strings.
 */
package com.velvavia.app;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class EntryConfig {
  /**
   * 2^53−1, the largest integer a double holds exactly, so accepted numbers survive a round trip
   * through a double.
   */
  static final long MAX_INTEGER = 9007199254740991L;
  /**
   * Limit on the document's size in UTF-8 bytes; the recovery screen also uses it as a character
   * cap.
   */
  static final int MAX_DOCUMENT_BYTES = 32768;
  /**
   * Upper bound on the length of each URL list.
   */
  static final int MAX_URLS = 8;
  final int schemaVersion;
  final long version;
  final String entryUrl;
  final List<String> entryUrls;
  final List<String> configUrls;
  final List<String> trustedOrigins;
  final long issuedAt;
  final long expiresAt;
  /**
   * Holds the payload as the base64 text received, not the decoded JSON.
   */
  final String payload;

  private EntryConfig(int schemaVersion, long version, String entryUrl, List<String> entryUrls,
    List<String> configUrls, List<String> trustedOrigins, long issuedAt, long expiresAt,
    String payload) {
    this.schemaVersion = schemaVersion;
    this.version = version;
    this.entryUrl = entryUrl;
    // The lists are fresh ArrayLists built in verify, wrapped here so callers cannot modify them.
    this.entryUrls = Collections.unmodifiableList(entryUrls);
    this.configUrls = Collections.unmodifiableList(configUrls);
    this.trustedOrigins = Collections.unmodifiableList(trustedOrigins);
    this.issuedAt = issuedAt;
    this.expiresAt = expiresAt;
    this.payload = payload;
  }

  static EntryConfig verify(String document, String publicKey, String applicationId)
    throws Exception {
    // Size is measured in UTF-8 bytes before parsing, so an oversized input is rejected without
    // being tokenised.
    if (document.getBytes(StandardCharsets.UTF_8).length > MAX_DOCUMENT_BYTES) {
      throw new IllegalArgumentException("Entry document is too large");
    }
    JSONObject root = object(document);
    fields(root, "payload", "signature");
    String encodedPayload = string(root, "payload");
    byte[] payloadBytes = base64(encodedPayload);
    // The signature is checked on the raw decoded bytes before they are parsed, so unsigned
    // content is never read as configuration.
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(KeyFactory.getInstance("RSA")
      .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
    verifier.update(payloadBytes);
    if (!verifier.verify(base64(string(root, "signature")))) {
      throw new IllegalArgumentException("Entry signature is invalid");
    }

    JSONObject payload = object(new String(payloadBytes, StandardCharsets.UTF_8));
    long schemaVersion = integer(payload, "schemaVersion");
    // Schema is checked before the field sets, so schema 3 fails here; the application id must
    // match exactly.
    if ((schemaVersion != 1 && schemaVersion != 2)
      || !applicationId.equals(string(payload, "applicationId"))) {
      throw new IllegalArgumentException("Entry schema or application does not match");
    }
    // Schema 1 expects seven fields; schema 2 adds entryUrls and configUrls, for nine. Any extra
    // or missing key is rejected.
    if (schemaVersion == 1) {
      fields(
        payload,
        "schemaVersion",
        "applicationId",
        "configVersion",
        "entryUrl",
        "trustedOrigins",
        "issuedAt",
        "expiresAt");
    } else {
      fields(
        payload,
        "schemaVersion",
        "applicationId",
        "configVersion",
        "entryUrl",
        "entryUrls",
        "configUrls",
        "trustedOrigins",
        "issuedAt",
        "expiresAt");
    }
    long version = integer(payload, "configVersion");
    long issued = integer(payload, "issuedAt");
    long expires = integer(payload, "expiresAt");
    // The version must be at least 1 and the lifetime non-empty: issuedAt 1000 with expiresAt 1000
    // is rejected.
    if (version < 1 || expires <= issued) {
      throw new IllegalArgumentException("Invalid entry version or lifetime");
    }
    String entryUrl = httpsUrl(string(payload, "entryUrl"));
    // Schema 1 derives a one-element entryUrls list from entryUrl and has no config URLs.
    List<String> entryUrls = schemaVersion == 1
      ? new ArrayList<>(Collections.singletonList(entryUrl))
      : urls(payload, "entryUrls");
    List<String> configUrls = schemaVersion == 1
      ? new ArrayList<>()
      : urls(payload, "configUrls");
    // For schema 2 the list must begin with entryUrl after normalisation; for schema 1 this holds
    // by construction.
    if (!entryUrl.equals(entryUrls.get(0))) {
      throw new IllegalArgumentException("entryUrls must start with entryUrl");
    }
    Object originsValue = payload.get("trustedOrigins");
    if (!(originsValue instanceof JSONArray)) {
      throw new IllegalArgumentException("Origins must be an array");
    }
    JSONArray origins = (JSONArray) originsValue;
    if (origins.length() < 1 || origins.length() > MAX_URLS) {
      throw new IllegalArgumentException("Invalid origin count");
    }
    List<String> trustedOrigins = new ArrayList<>();
    for (int index = 0; index < origins.length(); index++) {
      Object value = origins.get(index);
      if (!(value instanceof String)) {
        throw new IllegalArgumentException("Origin must be a string");
      }
      String url = httpsUrl((String) value);
      URI uri = URI.create(url);
      if (uri.getRawPath() != null && !uri.getRawPath().isEmpty()
        && !"/".equals(uri.getRawPath())) {
        throw new IllegalArgumentException("Origin cannot contain a path");
      }
      String origin = origin(url);
      if (trustedOrigins.contains(origin)) {
        throw new IllegalArgumentException("Duplicate origin");
      }
      trustedOrigins.add(origin);
    }
    // Every entry URL's origin must be trusted; config URLs are not checked against the origins.
    for (String url : entryUrls) {
      if (!trustedOrigins.contains(origin(url))) {
        throw new IllegalArgumentException("Entry origin is missing");
      }
    }
    return new EntryConfig(
      (int) schemaVersion,
      version,
      entryUrl,
      entryUrls,
      configUrls,
      trustedOrigins,
      issued,
      expires,
      encodedPayload);
  }

  // Tolerates a small clock skew before issuedAt.
  boolean isFresh(long now) {
    // issuedAt may be up to 300 units ahead of now, in the payload's own time unit: issued 1300 is
    // fresh at now 1000. Expiry is exclusive, so expiresAt equal to now is stale.
    return issuedAt <= now + 300 && expiresAt > now;
  }

  static String httpsUrl(String value) {
    if (value.isEmpty() || value.length() > 2048) {
      throw new IllegalArgumentException("Invalid URL size");
    }
    URI uri = URI.create(value);
    String host = uri.getHost();
    // Rejects a non-https scheme, a missing host, a trailing-dot host, '%' in the host, user info,
    // a query, a fragment, port 0 or above 65535, and any backslash. URI.create throws on
    // malformed syntax.
    if (!"https".equals(uri.getScheme()) || host == null || host.endsWith(".")
      || host.indexOf('%') >= 0 || uri.getRawUserInfo() != null
      || uri.getRawQuery() != null || uri.getRawFragment() != null
      || uri.getPort() == 0 || uri.getPort() > 65535 || value.indexOf('\\') >= 0) {
      throw new IllegalArgumentException("Use an HTTPS URL without credentials, query or fragment");
    }
    // Re-parses the ASCII form so that non-ASCII characters in the returned path are
    // percent-encoded.
    URI normalized = URI.create(uri.toASCIIString());
    String path = normalized.getRawPath();
    return uriOrigin(normalized) + (path == null || path.isEmpty() ? "/" : path);
  }

  static String origin(String url) {
    // Runs the input through httpsUrl first, so origins get the same validation and normalisation
    // as URLs.
    URI uri = URI.create(httpsUrl(url));
    return uriOrigin(uri);
  }

  private static String uriOrigin(URI uri) {
    int port = uri.getPort();
    return "https://" + uri.getHost().toLowerCase(Locale.ROOT)
      + (port == -1 || port == 443 ? "" : ":" + port);
  }

  private static List<String> urls(JSONObject object, String name) throws Exception {
    Object value = object.get(name);
    if (!(value instanceof JSONArray)) {
      throw new IllegalArgumentException(name + " must be an array");
    }
    JSONArray array = (JSONArray) value;
    if (array.length() < 1 || array.length() > MAX_URLS) {
      throw new IllegalArgumentException("Invalid " + name + " count");
    }
    List<String> result = new ArrayList<>();
    for (int index = 0; index < array.length(); index++) {
      Object item = array.get(index);
      if (!(item instanceof String)) {
        throw new IllegalArgumentException(name + " must contain strings");
      }
      String url = httpsUrl((String) item);
      if (result.contains(url)) {
        throw new IllegalArgumentException("Duplicate " + name);
      }
      result.add(url);
    }
    return result;
  }

  /**
   * An equal key count plus every expected key being present means the object has exactly these
   * keys.
   */
  private static void fields(JSONObject object, String... expected) {
    if (object.length() != expected.length) {
      throw new IllegalArgumentException("Unexpected entry fields");
    }
    for (String field : expected) {
      if (!object.has(field)) {
        throw new IllegalArgumentException("Missing entry field: " + field);
      }
    }
  }

  private static byte[] base64(String value) {
    byte[] decoded = Base64.getDecoder().decode(value);
    // Re-encoding must reproduce the input, so non-canonical forms fail: "QQ" decodes to one byte
    // but re-encodes as "QQ==". An empty result is also rejected.
    if (decoded.length == 0 || !Base64.getEncoder().encodeToString(decoded).equals(value)) {
      throw new IllegalArgumentException("Expected canonical base64");
    }
    return decoded;
  }

  private static JSONObject object(String value) throws Exception {
    JSONTokener tokener = new JSONTokener(value);
    Object parsed = tokener.nextValue();
    // nextClean returns 0 only at the end of input, so trailing text such as "{} x" is rejected.
    if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) {
      throw new IllegalArgumentException("Expected a JSON object");
    }
    return (JSONObject) parsed;
  }

  private static String string(JSONObject object, String field) throws Exception {
    Object value = object.get(field);
    if (!(value instanceof String)) {
      throw new IllegalArgumentException("Expected string: " + field);
    }
    return (String) value;
  }

  private static long integer(JSONObject object, String field) throws Exception {
    Object value = object.get(field);
    // Only Integer or Long values pass, so numbers that parse as decimals are refused.
    if (!(value instanceof Integer) && !(value instanceof Long)) {
      throw new IllegalArgumentException("Expected integer: " + field);
    }
    Number number = (Number) value;
    long result = number.longValue();
    // Rejects negative numbers and anything above 2^53−1, and requires the double form to equal
    // the long exactly.
    if (result < 0 || result > MAX_INTEGER || number.doubleValue() != result) {
      throw new IllegalArgumentException("Invalid integer: " + field);
    }
    return result;
  }
}
