package com.ibm.crypto.provider;

import com.ibm.security.rsa.RSAUtil;
import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * RSA Public Key
 */

final class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey, Serializable {

  // Serial version
  static final long serialVersionUID = -6195576206650062694L;

  private BigInteger modulus; // n
  
  private BigInteger publicExponent; // e
  
  /**
   * keyParams holds the key parameters as defined by PKCS#1
   */
  private AlgorithmParameterSpec keyParams;
  
  /**
   * Creates an RSA public key from the specified modulus and
   * public-exponent BigIntegers.
   *
   * @param modulus The RSA modulus
   * @param publicExponent The RSA public exponent.
   */
  public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException {
    this.algid = new AlgIdRSA();
    initKey(algid, modulus, publicExponent);
  }
  
  /**
   * Constructs a key from the given algorithm id, modulus and public exponent
   * @param algorithmId AlgorithmId that defines the key type
   * @param modulus The RSA modulus
   * @param publicExponent The RSA public exponent.
   */
  public RSAPublicKey(AlgorithmId algorithmId, BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException {
    initKey(algorithmId, modulus, publicExponent);
  }
  
  private void initKey(AlgorithmId algorithmId, BigInteger modulus, BigInteger publicExponent
      ) throws InvalidKeyException
  {
    this.modulus = modulus;
    this.publicExponent = publicExponent;
    this.keyParams = RSAUtil.getParamSpec(algorithmId);
    
    // Validate modulus and public exponent
    RSAKeyFactory.checkKeyLengths(this.modulus.bitLength(), this.publicExponent);
    
    try {
      this.algid = algorithmId;
      
      // Encode key bits
      DerValue[] seq = new DerValue[2];
      seq[0] = new DerValue((byte) 2, modulus.toByteArray());
      seq[1] = new DerValue((byte) 2, publicExponent.toByteArray());
      DerOutputStream out = new DerOutputStream();
      out.putSequence(seq);
      byte[] keybits = out.toByteArray();
      setKey(new BitArray(keybits.length * 8, keybits));
      encode();
    } catch (IOException e) {
      throw new InvalidKeyException(encodedStrings[3] + e.getMessage());
    }
  }

  /**
   * Creates an RSA Public key from its encoding, i.e.
   *   Sequence { Sequence { Oid RSA-Encryption
   *                         Params            },
   *              BitString { Key Value         }
   *            }
   *
   * @param encoded The RSA key encoding
   */
  public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
    decode(encoded);
    
    // Validate modulus and public exponent
    RSAKeyFactory.checkKeyLengths(this.modulus.bitLength(), this.publicExponent);
    
    // Construct the algorithm parameter specification object
    try {
      this.keyParams = RSAUtil.getParamSpec(this.algid);
    } catch (ProviderException e){
      throw new InvalidKeyException(e);
    }
  }
  
  /**
   * Constructs a RSA key as defined by PKCS#1
   * @param type The key type defined in RSAUtil class
   * @param keyParams The key parameters
   * @param modulus The RSA modulus
   * @param publicExponent The RSA public exponent.
   */
  public static RSAPublicKey newKey(RSAUtil.KeyType type, AlgorithmParameterSpec keyParams, BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException {
    AlgorithmId algorithmId = RSAUtil.createAlgorithmId(type, keyParams); 
    return new RSAPublicKey (algorithmId, modulus, publicExponent);
  }

  @Override
  public String getAlgorithm() {
    return algid.getName();
  }

  /**
   * @return The RSA modulus of the key
   */
  @Override
  public BigInteger getModulus() {
    return modulus;
  }

  /**
   * @return The RSA public exponent
   */
  @Override
  public BigInteger getPublicExponent() {
    return publicExponent;
  }
  
  /**
   * Returns the key parameters as defined in PKCS #1.
   */
  @Override
  public AlgorithmParameterSpec getParams() {
    return keyParams;
  }
  
  /**
   * Returns the modulus, public exponent and key parameters as a string
   */
  @Override
  public String toString() {
    return encodedStrings[0] + modulus.toString() +
      encodedStrings[1] + publicExponent.toString() +
      encodedStrings[2] + keyParams +
      "\n";
  }

  /**
   * Parse the key bits
   */
  @Override
  protected void parseKeyBits() throws InvalidKeyException {
    try {
      DerInputStream in = new DerInputStream(getKey().toByteArray());
      DerValue derValue = in.getDerValue();
      if (derValue.getTag() != 48)
        throw new IOException(encodedStrings[5]);
      DerInputStream data = derValue.getData();
      modulus = data.getPositiveBigInteger();
      publicExponent = data.getPositiveBigInteger();
      if (derValue.getData().available() != 0)
        throw new IOException(encodedStrings[4]);
    } catch (Exception e) {
        throw new InvalidKeyException(encodedStrings[6] + e.getMessage());
    }
  }

  // Encoding Strings 
  private static final String[] encodedStrings;

  // Decodes the strings by XOR with a repeating five-value key
  static {
    String[] encoded = new String[] { "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int key;
        switch (pos % 5) {
          case 0:
            key = 45;
            break;
          case 1:
            key = 73;
            break;
          case 2:
            key = 127;
            break;
          case 3:
            key = 62;
            break;
          default:
            key = 22;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
      }
      decoded[index] = new String(chars).intern();
    }
    encodedStrings = decoded;
  }
}
