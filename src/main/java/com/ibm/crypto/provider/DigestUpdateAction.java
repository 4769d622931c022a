/*
 * Mixes the machine's state into a caller's digest as a privileged action. It feeds in each system
 * property name and value, network information, both clocks and the free memory. It only updates
 * the digest and returns null, and the caller finishes the digest.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.util.Properties;

/**
 * Feeds a digest with the state of the machine: the system properties, the
 * network interfaces, the time and the free memory.
 */
final class DigestUpdateAction implements PrivilegedAction<Void> {

  private final MessageDigest digest;

  DigestUpdateAction(MessageDigest digest) {
    this.digest = digest;
  }

  @Override
  public Void run() {
    Properties properties = System.getProperties();
    for (String name : properties.stringPropertyNames()) {
      digest.update(name.getBytes());
      // String.valueOf turns a value removed since the name list was taken into the text "null"
      // instead of failing.
      digest.update(String.valueOf(properties.getProperty(name)).getBytes());
    }
    SeedGenerator.addNetworkInfo(digest);
    digest.update(SeedGenerator.seedBytesFromLong(System.nanoTime()));
    digest.update(SeedGenerator.seedBytesFromLong(System.currentTimeMillis()));
    digest.update(SeedGenerator.seedBytesFromLong(Runtime.getRuntime().freeMemory()));
    return null;
  }
}
