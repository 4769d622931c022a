/*
 * Answers true, meaning the seed should come from a provider's SecureRandom, in three cases. These
 * are a malformed seed source URL, an IOException while turning the URL into a file, or a file
 * that cannot be read.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.net.URL;
import java.security.PrivilegedAction;

/**
 * Whether the seed comes from a provider's SecureRandom: true when the seed source
 * can't be read as a file.
 */
final class UseProviderAction implements PrivilegedAction<Boolean> {

  @Override
  public Boolean run() {
    try {
      return !SeedGenerator.urlToFile(new URL(SeedGenerator.getSeedSource())).canRead();
    } catch (IOException e) {
      return true;
    }
  }
}
