/*
 * Holds an RSA private key together with its Chinese Remainder Theorem values, as a PKCS#8 private
 * key info whose key bits are a DER sequence of nine integers. A key is built either from an
 * encoded byte array or from separate integers. In the second case initKey fills in zero values
 * through completeCrtParameters, stores the result and builds the DER bytes. parseKeyBits reads
 * those bytes back into the fields. The newKey factories choose between this class and the plain
 * RSAPrivateKey. Error messages and the hex digit table come from decodedStrings, which the static
 * initializer fills once.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.rsa.RSAUtil;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

import javax.security.auth.DestroyFailedException;

final class RSAPrivateCrtKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateCrtKey, Serializable
{
	static final long serialVersionUID = 4979297236007557055L;

	/**
	 * Stays zero when a key is built from integers, so initKey always writes version 0;
	 * parseKeyBits rejects any other value on reading.
	 */
	private BigInteger version = BigInteger.ZERO;

	private BigInteger modulus;

	private BigInteger publicExponent;

	private BigInteger privateExponent;

	private BigInteger primeP;

	private BigInteger primeQ;

	private BigInteger primeExponentP;

	private BigInteger primeExponentQ;

	private BigInteger crtCoefficient;

	private AlgorithmParameterSpec keyParams;

	private RSAUtil.KeyType type;

	public static RSAPrivateCrtKey newKey(byte[] encoded) throws InvalidKeyException
	{
		return new RSAPrivateCrtKey(encoded);
	}

	/**
	 * The return type is the interface, because the result is either this class or RSAPrivateKey.
	 * The algorithm id is built once from ktype and params and used by both branches.
	 */
	public static java.security.interfaces.RSAPrivateKey newKey(RSAUtil.KeyType ktype, AlgorithmParameterSpec params, BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient) throws InvalidKeyException
	{
		AlgorithmId algid = RSAUtil.createAlgorithmId(ktype, params);
		// Without a complete set of CRT values only a plain private key is built
		if ((publicExponent.signum() == 0)
			|| (primeP.signum() == 0) || (primeQ.signum() == 0)
			|| (primeExponentP.signum() == 0) || (primeExponentQ.signum() == 0) || (crtCoefficient.signum() == 0))
		{
			return new RSAPrivateKey(algid, modulus, privateExponent);
		}
		return new RSAPrivateCrtKey(algid, modulus, privateExponent, publicExponent, primeP,
				primeQ, primeExponentP, primeExponentQ, crtCoefficient);
	}

	RSAPrivateCrtKey(byte[] encoded) throws InvalidKeyException
	{
		// A null or empty array is rejected before decoding. Every later failure, including a key
		// length check failure, is rethrown as InvalidKeyException with the original exception as
		// its cause.
		if ((encoded == null) || (encoded.length == 0))
		{
			throw new InvalidKeyException(decodedStrings[8]);
		}
		try
		{
			decode(encoded);
			RSAKeyFactory.checkKeyLengths(modulus.bitLength(), publicExponent);
			// keyParams is taken from the algid set while decoding, so it must run after decode.
			this.keyParams = RSAUtil.getParamSpec(this.algid);
		}
		catch (Exception e)
		{
			throw new InvalidKeyException(e);
		}
	}

	public RSAPrivateCrtKey(BigInteger modulus, BigInteger privateExponent, BigInteger publicExponent, BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient) throws InvalidKeyException
	{
		AlgorithmId algid = RSAUtil.createAlgorithmId(this.type, this.keyParams);
		initKey(algid, modulus, privateExponent, publicExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);
	}

	public RSAPrivateCrtKey(AlgorithmId algid, BigInteger modulus, BigInteger privateExponent, BigInteger publicExponent, BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient) throws InvalidKeyException
	{
		initKey(algid, modulus, privateExponent, publicExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);
	}

	/**
	 * Takes the same integers as the public constructors, completes them, then checks the key
	 * lengths before the encoding is built. A failure while completing the values is reported with
	 * the message of the underlying exception added.
	 */
	private void initKey(AlgorithmId algid, BigInteger modulus, BigInteger privateExponent, BigInteger publicExponent, BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient) throws InvalidKeyException
	{
		// Zero values are treated as missing and computed from the others
		byte[] modulusB = modulus.compareTo(BigInteger.ZERO) == 0 ? null : modulus.toByteArray();
		byte[] privateExponentB = privateExponent.compareTo(BigInteger.ZERO) == 0 ? null : privateExponent.toByteArray();
		byte[] publicExponentB = publicExponent.compareTo(BigInteger.ZERO) == 0 ? null : publicExponent.toByteArray();
		byte[] primePB = primeP.compareTo(BigInteger.ZERO) == 0 ? null : primeP.toByteArray();
		byte[] primeQB = primeQ.compareTo(BigInteger.ZERO) == 0 ? null : primeQ.toByteArray();
		byte[] primeExponentPB = primeExponentP.compareTo(BigInteger.ZERO) == 0 ? null : primeExponentP.toByteArray();
		byte[] primeExponentQB = primeExponentQ.compareTo(BigInteger.ZERO) == 0 ? null : primeExponentQ.toByteArray();
		byte[] crtCoefficientB = crtCoefficient.compareTo(BigInteger.ZERO) == 0 ? null : crtCoefficient.toByteArray();
		// The order here is n, d, e, p, q, dP, dQ, qInv, which is not the DER order;
		// completeCrtParameters relies on these positions.
		byte[][] coeff = new byte[][] { modulusB, privateExponentB, publicExponentB, primePB, primeQB, primeExponentPB, primeExponentQB, crtCoefficientB };
		try
		{
			completeCrtParameters(coeff);
		}
		catch (Exception e)
		{
			throw new InvalidKeyException(decodedStrings[0] + e.getMessage());
		}
		// Each value comes back as a non-negative two's complement array, so the signed
		// constructor gives the same positive number.
		this.modulus = new BigInteger(coeff[0]);
		this.privateExponent = new BigInteger(coeff[1]);
		this.publicExponent = new BigInteger(coeff[2]);
		this.primeP = new BigInteger(coeff[3]);
		this.primeQ = new BigInteger(coeff[4]);
		this.primeExponentP = new BigInteger(coeff[5]);
		this.primeExponentQ = new BigInteger(coeff[6]);
		this.crtCoefficient = new BigInteger(coeff[7]);

		this.keyParams = RSAUtil.getParamSpec(algid);
		RSAKeyFactory.checkKeyLengths(this.modulus.bitLength(), this.publicExponent);
		// algid and key are both assigned before the inherited encode() is called.
		this.algid = algid;
		try
		{
			DerValue[] derValues = new DerValue[9];
			// Tag 2 is the DER INTEGER tag. The sequence follows the PKCS#1 order: version, n, e,
			// d, p, q, dP, dQ, qInv.
			derValues[0] = new DerValue((byte) 2, this.version.toByteArray());
			derValues[1] = new DerValue((byte) 2, this.modulus.toByteArray());
			derValues[2] = new DerValue((byte) 2, this.publicExponent.toByteArray());
			derValues[3] = new DerValue((byte) 2, this.privateExponent.toByteArray());
			derValues[4] = new DerValue((byte) 2, this.primeP.toByteArray());
			derValues[5] = new DerValue((byte) 2, this.primeQ.toByteArray());
			derValues[6] = new DerValue((byte) 2, this.primeExponentP.toByteArray());
			derValues[7] = new DerValue((byte) 2, this.primeExponentQ.toByteArray());
			derValues[8] = new DerValue((byte) 2, this.crtCoefficient.toByteArray());

			DerOutputStream derValueForPKey = new DerOutputStream();
			derValueForPKey.putSequence(derValues);

			this.key = derValueForPKey.toByteArray();
			encode();
		}
		catch (IOException e)
		{
			throw new InvalidKeyException(decodedStrings[1] + e.getMessage());
		}
	}

	@Override
	public String getAlgorithm()
	{
		return this.algid.getName();
	}

	@Override
	public BigInteger getModulus()
	{
		return this.modulus;
	}

	@Override
	public BigInteger getPrivateExponent()
	{
		return this.privateExponent;
	}

	@Override
	public BigInteger getPublicExponent()
	{
		return this.publicExponent;
	}

	@Override
	public BigInteger getPrimeP()
	{
		return this.primeP;
	}

	@Override
	public BigInteger getPrimeQ()
	{
		return this.primeQ;
	}

	@Override
	public BigInteger getPrimeExponentP()
	{
		return this.primeExponentP;
	}

	@Override
	public BigInteger getPrimeExponentQ()
	{
		return this.primeExponentQ;
	}

	@Override
	public BigInteger getCrtCoefficient()
	{
		return this.crtCoefficient;
	}

	@Override
	public AlgorithmParameterSpec getParams()
	{
		return this.keyParams;
	}

	@Override
	protected void parseKeyBits() throws IOException
	{
		try
		{
			// Reads the PKCS#1 sequence from the key bits in the same order that initKey writes
			// it.
			DerValue val = new DerValue(this.key);
			this.version = val.getData().getInteger();

			if (this.version.intValue() != 0)
			{
				throw new IOException(decodedStrings[6]);
			}
			this.modulus = val.getData().getPositiveBigInteger();
			this.publicExponent = val.getData().getPositiveBigInteger();
			this.privateExponent = val.getData().getPositiveBigInteger();
			this.primeP = val.getData().getPositiveBigInteger();
			this.primeQ = val.getData().getPositiveBigInteger();
			this.primeExponentP = val.getData().getPositiveBigInteger();
			this.primeExponentQ = val.getData().getPositiveBigInteger();
			this.crtCoefficient = val.getData().getPositiveBigInteger();

			// Bytes left over after the ninth integer make the key invalid.
			if (val.getData().available() != 0)
			{
				System.out.println(decodedStrings[4]);
				throw new IOException(decodedStrings[3]);
			}
		}
		catch (Exception e)
		{
			System.out.println(decodedStrings[2]);
			e.printStackTrace();
			// Every failure, including a wrong version or trailing data, reaches the caller as an
			// IOException that carries the original message.
			throw new IOException(decodedStrings[5] + e.getMessage());
		}
	}

	// Orders the primes so that p > q and computes any missing CRT values in place
	private static void completeCrtParameters(byte[][] coeff)
	{
		// Entries that were null stay null. Others are read as unsigned magnitudes.
		BigInteger[] values = new BigInteger[coeff.length];
		for (int i = 0; i < values.length; i++)
		{
			if (coeff[i] != null)
			{
				values[i] = new BigInteger(1, coeff[i]);
			}
		}
		// When q > p, the primes are swapped and dP and dQ move with them. qInv is cleared because
		// it was computed for the old order, and it is rebuilt as q⁻¹ mod p. For example, p=5,
		// q=11 becomes p=11, q=5, and qInv=9 because 5·9=45≡1 mod 11.
		if (values[3].compareTo(values[4]) < 0)
		{
			BigInteger temp = values[3];
			values[3] = values[4];
			values[4] = temp;

			temp = values[5];
			values[5] = values[6];
			values[6] = temp;
			values[7] = null;
		}
		if (values[7] == null)
		{
			values[7] = values[4].modInverse(values[3]);
		}
		if (values[0] == null)
		{
			// Continuing the example, n = 11·5 = 55.
			values[0] = values[3].multiply(values[4]);
		}
		if (values[1] == null)
		{
			// d = e⁻¹ mod (p−1)(q−1). With e=3 and (10)(4)=40, d=27, since 3·27=81≡1 mod 40.
			// modInverse throws when e and that product share a factor, and initKey turns this
			// into InvalidKeyException.
			values[1] = values[2].modInverse(
							values[3].subtract(BigInteger.ONE)
							.multiply(values[4].subtract(BigInteger.ONE)));
		}
		if (values[5] == null)
		{
			// dP = d mod (p−1) and dQ = d mod (q−1), here 27 mod 10 = 7 and 27 mod 4 = 3. They use
			// d, so they are computed after d.
			values[5] = values[1].mod(values[3].subtract(BigInteger.ONE));
		}
		if (values[6] == null)
		{
			values[6] = values[1].mod(values[4].subtract(BigInteger.ONE));
		}
		// Writes every value back into the caller's array. Entries not listed above are expected
		// to be present by now.
		for (int i = 0; i < values.length; i++)
		{
			coeff[i] = values[i].toByteArray();
		}
	}

	@Override
	public void destroy() throws DestroyFailedException {}

	@Override
	public boolean isDestroyed()
	{
		return false;
	}

	/**
	 * Each byte becomes two characters, high nibble first. Both nibbles index into
	 * decodedStrings[7], so it is read as a 16-character digit table.
	 */
	String toHex(byte[] b)
	{
		String chars = decodedStrings[7];
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < b.length; i++)
		{
			int v = b[i] & 0xFF;
			buf.append(chars.charAt(v >> 4)).append(chars.charAt(v & 0xF));
		}
		return buf.toString();
	}

	/**
	 * Filled only by the static initializer and indexed 0 to 8 by the rest of the class.
	 */
	private static final String[] decodedStrings;

	static
	{
		// Each pass through the loop XORs the characters of data with a key that repeats every
		// five positions. It then stores the result at the current index and moves to the next
		// state. State −1 fills index 0, and states 0 to 7 fill indices 1 to 8. State 7 publishes
		// the array and leaves the loop.
		String[] decodeStrings = new String[9];

		String data = "";

		String[] strings = decodeStrings;
		int index = 0;
		int state = -1;

		decode:
		while (true)
		{
			int currentState = state;
			char[] charArray = data.toCharArray();

			for (int i = 0; i < (charArray).length; i++)
			{
				// The key value depends only on i % 5, so position 5 uses the same value as
				// position 0.
				charArray[i] = (char) (charArray[i] ^ (i % 5 == 0 ? 111 : (i % 5 == 1 ? 21 : (i % 5 == 2 ? 25 : (i % 5 == 3 ? 10 : 91)))));
			}

			String s = new String(charArray).intern();

			switch (currentState)
			{
			case 0:
				strings[index] = s;
				strings = decodeStrings;
				index = 2;
				data = "";
				state = 1;
				break;
			case 1:
				strings[index] = s;
				strings = decodeStrings;
				index = 3;
				data = "";
				state = 2;
				break;
			case 2:
				strings[index] = s;
				strings = decodeStrings;
				index = 4;
				data = "";
				state = 3;
				break;
			case 3:
				strings[index] = s;
				strings = decodeStrings;
				index = 5;
				data = "";
				state = 4;
				break;
			case 4:
				strings[index] = s;
				strings = decodeStrings;
				index = 6;
				data = "";
				state = 5;
				break;
			case 5:
				strings[index] = s;
				strings = decodeStrings;
				index = 7;
				data = "";
				state = 6;
				break;
			case 6:
				strings[index] = s;
				strings = decodeStrings;
				index = 8;
				data = "";
				state = 7;
				break;
			case 7:
				strings[index] = s;
				// decodedStrings is assigned once, after all nine entries are set, as a final
				// static field requires.
				decodedStrings = decodeStrings;
				break decode;
			case -1:
				strings[index] = s;
				strings = decodeStrings;
				index = 1;
				data = "";
				state = 0;
				break;
			}
		}

	}
}
