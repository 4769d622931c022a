/*
 * Turns RSA key specs and encodings into this package's key classes and back. The params of a spec
 * decide the key type: none gives plain RSA, and any value gives RSASSA-PSS. The generate methods
 * rethrow InvalidKeyException from key construction as InvalidKeySpecException. translateKey goes
 * through getKeySpec and then the generate methods, so a foreign key is rebuilt from its numbers.
 */
package com.ibm.crypto.provider;

import com.ibm.security.rsa.RSAUtil;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Key factory for RSA keys: builds this package's RSA keys from key specs and encodings.
 */
public final class RSAKeyFactory extends KeyFactorySpi {

  private static final int MIN_MODULUS_BITS = 512;

  private static final int MAX_MODULUS_BITS = 16384;

  /**
   * Checks the RSA key length rule: a modulus of 512 to 16384 bits, and a public
   * exponent above 1 and shorter than the modulus.
   */
  static void checkKeyLengths(int modulusBits, BigInteger publicExponent) throws InvalidKeyException {
    // The modulus range is checked first, so a bad modulus is reported even when the exponent is
    // bad too.
    if (modulusBits < MIN_MODULUS_BITS || modulusBits > MAX_MODULUS_BITS) {
      throw new InvalidKeyException("RSA modulus of " + modulusBits + " bits is outside "
          + MIN_MODULUS_BITS + " to " + MAX_MODULUS_BITS + " bits");
    }
    // For a 512-bit modulus, exponent 65537 (17 bits) passes. Exponent 1 fails, and so does a
    // 512-bit exponent, since its bit length is not below 512.
    if (publicExponent.compareTo(BigInteger.ONE) <= 0 || publicExponent.bitLength() >= modulusBits) {
      throw new InvalidKeyException("RSA public exponent must be above 1 and shorter than the modulus");
    }
  }

  /**
   * Any non-null params, whatever their class, mark the key as PSS.
   */
  private static RSAUtil.KeyType typeOf(Object params) {
    return params == null ? RSAUtil.KeyType.RSA : RSAUtil.KeyType.PSS;
  }

  @Override
  protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
    try {
      // Only this spec and X509EncodedKeySpec are accepted. Any other spec, including null,
      // reaches the throw below.
      if (spec instanceof RSAPublicKeySpec) {
        RSAPublicKeySpec rsaSpec = (RSAPublicKeySpec) spec;
        return RSAPublicKey.newKey(typeOf(rsaSpec.getParams()), rsaSpec.getParams(),
            rsaSpec.getModulus(), rsaSpec.getPublicExponent());
      }
      if (spec instanceof X509EncodedKeySpec) {
        // The X.509 bytes are parsed by RSAPublicKey, so a truncated or malformed encoding comes
        // out of the catch as InvalidKeySpecException.
        return new RSAPublicKey(((X509EncodedKeySpec) spec).getEncoded());
      }
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e);
    }
    throw new InvalidKeySpecException("Unsupported key spec for RSA public keys: " + spec);
  }

  @Override
  protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
    try {
      // The CRT spec must be tested before RSAPrivateKeySpec because it is a subclass of it.
      // Otherwise it would be built as a key without CRT values.
      if (spec instanceof RSAPrivateCrtKeySpec) {
        RSAPrivateCrtKeySpec crt = (RSAPrivateCrtKeySpec) spec;
        return RSAPrivateCrtKey.newKey(typeOf(crt.getParams()), crt.getParams(), crt.getModulus(),
            crt.getPublicExponent(), crt.getPrivateExponent(), crt.getPrimeP(), crt.getPrimeQ(),
            crt.getPrimeExponentP(), crt.getPrimeExponentQ(), crt.getCrtCoefficient());
      }
      if (spec instanceof RSAPrivateKeySpec) {
        RSAPrivateKeySpec rsaSpec = (RSAPrivateKeySpec) spec;
        // A plain spec gives a key holding only the modulus and the private exponent, typed by the
        // same params rule as the other branches.
        return new RSAPrivateKey(RSAUtil.createAlgorithmId(typeOf(rsaSpec.getParams()), rsaSpec.getParams()),
            rsaSpec.getModulus(), rsaSpec.getPrivateExponent());
      }
      if (spec instanceof PKCS8EncodedKeySpec) {
        // The PKCS#8 bytes are parsed by RSAPrivateCrtKey.newKey, which decides the class of the
        // resulting key.
        return RSAPrivateCrtKey.newKey(((PKCS8EncodedKeySpec) spec).getEncoded());
      }
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e);
    }
    throw new InvalidKeySpecException("Unsupported key spec for RSA private keys: " + spec);
  }

  @Override
  protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> spec) throws InvalidKeySpecException {
    if (key instanceof java.security.interfaces.RSAPublicKey) {
      java.security.interfaces.RSAPublicKey rsa = (java.security.interfaces.RSAPublicKey) key;
      // isAssignableFrom accepts a request for a supertype such as KeySpec and still returns the
      // concrete spec.
      if (spec.isAssignableFrom(RSAPublicKeySpec.class)) {
        return spec.cast(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent(), rsa.getParams()));
      }
      if (spec.isAssignableFrom(X509EncodedKeySpec.class)) {
        return spec.cast(new X509EncodedKeySpec(key.getEncoded()));
      }
    } else if (key instanceof java.security.interfaces.RSAPrivateCrtKey
        && spec.isAssignableFrom(RSAPrivateCrtKeySpec.class)) {
      // A CRT key asked for RSAPrivateKeySpec also lands here, because that class is a supertype
      // of RSAPrivateCrtKeySpec. This keeps all CRT values in the returned spec.
      java.security.interfaces.RSAPrivateCrtKey crt = (java.security.interfaces.RSAPrivateCrtKey) key;
      return spec.cast(new RSAPrivateCrtKeySpec(crt.getModulus(), crt.getPublicExponent(),
          crt.getPrivateExponent(), crt.getPrimeP(), crt.getPrimeQ(), crt.getPrimeExponentP(),
          crt.getPrimeExponentQ(), crt.getCrtCoefficient(), crt.getParams()));
    } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
      // A CRT key asked for PKCS8EncodedKeySpec fails the branch above and the check here, then
      // falls through to the encoded branch below.
      java.security.interfaces.RSAPrivateKey rsa = (java.security.interfaces.RSAPrivateKey) key;
      if (spec.isAssignableFrom(RSAPrivateKeySpec.class)) {
        return spec.cast(new RSAPrivateKeySpec(rsa.getModulus(), rsa.getPrivateExponent(), rsa.getParams()));
      }
    }
    // Every private key can give its encoded form, but a public key asked for PKCS#8 reaches the
    // throw.
    if (key instanceof java.security.interfaces.RSAPrivateKey && spec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
      return spec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
    }
    throw new InvalidKeySpecException("Unsupported key spec " + spec.getName() + " for " + key);
  }

  @Override
  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    try {
      if (key instanceof java.security.interfaces.RSAPublicKey) {
        // RSAPublicKeySpec carries the params, so a PSS public key stays PSS after translation.
        return engineGeneratePublic(engineGetKeySpec(key, RSAPublicKeySpec.class));
      }
      if (key instanceof java.security.interfaces.RSAPrivateKey) {
        // Asking for RSAPrivateKeySpec returns an RSAPrivateCrtKeySpec for CRT keys, so translated
        // CRT keys keep all their values.
        return engineGeneratePrivate(engineGetKeySpec(key, RSAPrivateKeySpec.class));
      }
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException(e);
    }
    // Non-RSA keys, and null, end here.
    throw new InvalidKeyException("Not an RSA key: " + key);
  }
}
