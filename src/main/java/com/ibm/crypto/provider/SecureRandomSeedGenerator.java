/*
 * Passes each fill straight to the SecureRandom it was given, which fills the whole array in one
 * call.
 */
package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * Seed bytes from a provider's SecureRandom.
 */
final class SecureRandomSeedGenerator extends SeedGenerator {

  private final SecureRandom random;

  SecureRandomSeedGenerator(SecureRandom random) {
    this.random = random;
  }

  @Override
  void fillBytes(byte[] result) {
    random.nextBytes(result);
  }
}
