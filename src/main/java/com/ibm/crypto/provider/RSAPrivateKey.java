/*
 * Represents an RSA private key holding only a modulus and a private exponent. The constructor
 * keeps both values and derives the parameter spec from the algorithm id. It then fills the
 * inherited algid and key fields with a nine-integer DER sequence and calls encode. The JDK can
 * parse the result as PKCS#8.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.rsa.RSAUtil;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * RSA private key of a modulus and private exponent alone, without the CRT values.
 */
final class RSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateKey {

  static final long serialVersionUID = 1L;

  private final BigInteger modulus;

  private final BigInteger privateExponent;

  private final AlgorithmParameterSpec keyParams;

  /**
   * Encodes the key as PKCS#1 RSAPrivateKey, with zeros for the values it lacks.
   */
  RSAPrivateKey(AlgorithmId algid, BigInteger modulus, BigInteger privateExponent) throws InvalidKeyException {
    this.algid = algid;
    this.modulus = modulus;
    this.privateExponent = privateExponent;
    this.keyParams = RSAUtil.getParamSpec(algid);
    try {
      // The order follows PKCS#1 RSAPrivateKey: version, modulus, public exponent, private
      // exponent, the two primes, the two prime exponents and the coefficient. The version and
      // every value this key lacks are zero.
      BigInteger[] values = { BigInteger.ZERO, modulus, BigInteger.ZERO, privateExponent,
          BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO };
      DerValue[] seq = new DerValue[values.length];
      for (int i = 0; i < values.length; i++) {
        // Tag 2 is the DER INTEGER tag, and toByteArray already gives the big-endian two's
        // complement content it needs.
        seq[i] = new DerValue((byte) 2, values[i].toByteArray());
      }
      DerOutputStream out = new DerOutputStream();
      out.putSequence(seq);
      this.key = out.toByteArray();
      // Called only after algid and key are assigned, so the inherited encoding sees both.
      encode();
    } catch (IOException e) {
      throw new InvalidKeyException(e);
    }
  }

  @Override
  public BigInteger getModulus() {
    return modulus;
  }

  @Override
  public BigInteger getPrivateExponent() {
    return privateExponent;
  }

  @Override
  public AlgorithmParameterSpec getParams() {
    return keyParams;
  }
}
