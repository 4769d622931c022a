/*
 * Reads seed bytes from a URL stream opened once, at construction. Fills are synchronized so
 * concurrent callers take separate bytes. readFully blocks until the array is full, and end of
 * stream or a read error becomes InternalError.
 */
package com.ibm.crypto.provider;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Seed bytes read from a URL, such as a random device.
 */
final class SourceSeedGenerator extends SeedGenerator {

  private final DataInputStream source;

  SourceSeedGenerator(String url) throws IOException {
    this.source = new DataInputStream(new URL(url).openStream());
  }

  @Override
  synchronized void fillBytes(byte[] result) {
    try {
      source.readFully(result);
    } catch (IOException e) {
      throw new InternalError("Cannot read the seed source", e);
    }
  }
}
