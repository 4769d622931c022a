/*
 * Returns the seed source setting. A non-empty java.security.egd system property wins over the
 * securerandom.source security property, and an empty string comes back when neither is set.
 */
package com.ibm.crypto.provider;

import java.security.PrivilegedAction;
import java.security.Security;

/**
 * The seed source URL: the system property java.security.egd, else the security
 * property securerandom.source, else none.
 */
final class GetSeedSourceAction implements PrivilegedAction<String> {

  @Override
  public String run() {
    String egd = System.getProperty("java.security.egd");
    if (egd != null && egd.length() != 0) {
      return egd;
    }
    String source = Security.getProperty("securerandom.source");
    return source == null ? "" : source;
  }
}
