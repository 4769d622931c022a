/*
 * Fills the requested array from successive generateSeedBytes results, copying only what still
 * fits from the last one. For example, 20-byte seeds fill a 50-byte array as 20, 20 and 10 bytes.
 */
package com.ibm.crypto.provider;

/**
 * Seed bytes from digests of the machine's state, when no seed source is had.
 */
final class FallbackSeedGenerator extends SeedGenerator {

  @Override
  void fillBytes(byte[] result) {
    for (int filled = 0; filled < result.length;) {
      byte[] seed = generateSeedBytes();
      int count = Math.min(seed.length, result.length - filled);
      System.arraycopy(seed, 0, result, filled, count);
      filled += count;
    }
  }
}
