/*
 * Reads a recovery document stream into memory with a size cap and decodes it strictly as UTF-8,
 * so every failure is an exception and never a partial result.
 */
package com.velvavia.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

final class RecoveryDocument {
  private RecoveryDocument() {}

  /** Reads a non-empty, strictly decoded UTF-8 recovery document of at most 32 KiB. */
  static String read(InputStream source) throws IOException {
    if (source == null) throw new IOException("No recovery document");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[2048];
    int count;
    while ((count = source.read(buffer)) != -1) {
      // Checked before each write, so a total of 32,768 bytes is accepted and the chunk that would
      // pass that limit fails the whole read.
      if (bytes.size() + count > EntryConfig.MAX_DOCUMENT_BYTES) {
        throw new IOException("Recovery document too large");
      }
      bytes.write(buffer, 0, count);
    }
    if (bytes.size() == 0) throw new IOException("Empty recovery document");
    // With REPORT, invalid byte sequences throw CharacterCodingException, which is an IOException,
    // instead of becoming replacement characters.
    return StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes.toByteArray()))
        .toString();
  }
}
