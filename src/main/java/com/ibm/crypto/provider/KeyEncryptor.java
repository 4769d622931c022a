/*
 * Turns private keys into password-encrypted PKCS#8 bytes and back again. encrypt draws a fresh
 * salt for each key and stores the cipher's parameters next to the ciphertext. decrypt opens the
 * data with the same password and rebuilds the key through the provider's factory for the
 * algorithm named in the decrypted PKCS#8.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Protects private keys with a password: each key is kept as a password-based
 * PKCS#8 EncryptedPrivateKeyInfo.
 */
final class KeyEncryptor {

  private static final String ALGORITHM = "PBEWithSHA1AndDESede";

  private static final int ITERATIONS = 2048;

  /**
   * The caller's array is kept as it is, not copied, so it must stay unchanged while this
   * encryptor is in use.
   */
  private final char[] password;

  KeyEncryptor(char[] password) {
    this.password = password;
  }

  /**
   * @return the EncryptedPrivateKeyInfo encoding of the key
   */
  byte[] encrypt(PrivateKey key) throws GeneralSecurityException, IOException {
    byte[] salt = new byte[20];
    // A new random salt on each call means that encrypting the same key twice gives different
    // bytes.
    new SecureRandom().nextBytes(salt);
    Cipher cipher = Cipher.getInstance(ALGORITHM);
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(password)),
        new PBEParameterSpec(salt, ITERATIONS));
    // The cipher's parameters carry the salt and the iteration count into the encoding, which is
    // all that decryption needs besides the password.
    return new javax.crypto.EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(key.getEncoded()))
        .getEncoded();
  }

  /**
   * @return the key, built by the provider's key factory for its algorithm
   * @throws UnrecoverableKeyException when the password does not open the key
   */
  Key decrypt(EncryptedPrivateKeyInfo info) throws UnrecoverableKeyException {
    try {
      byte[] pkcs8 = info.decrypt(password);
      // Taking the algorithm from the decrypted PKCS#8 sends RSASSA-PSS keys to the PSS
      // registration and plain RSA keys to the RSA one.
      return KeyFactory.getInstance(new PrivateKeyInfo(pkcs8).getAlgorithm(), IBMJCE.getInstance())
          .generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    } catch (GeneralSecurityException | IOException e) {
      // A wrong password, damaged data and an unknown algorithm all end as the same
      // UnrecoverableKeyException, with the original error kept as its cause.
      UnrecoverableKeyException unrecoverable = new UnrecoverableKeyException("Cannot recover the private key");
      unrecoverable.initCause(e);
      throw unrecoverable;
    }
  }
}
