/*
 * Stand-in for the maker's PKCS#8 encrypted private key, which is outside code
 * that is not had here. Written from its callers: an EncryptedPrivateKeyInfo
 * read and decrypted with a password by BouncyCastle.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class EncryptedPrivateKeyInfo {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final PKCS8EncryptedPrivateKeyInfo info;

    private final byte[] encoding;

    public EncryptedPrivateKeyInfo(byte[] encoding) throws IOException {
        try {
            this.info = new PKCS8EncryptedPrivateKeyInfo(encoding);
        } catch (RuntimeException e) {
            throw new IOException("Not a PKCS#8 encrypted private key", e);
        }
        this.encoding = encoding.clone();
    }

    /** The PKCS#8 encoding of the key; a wrong password gives GeneralSecurityException. */
    public byte[] decrypt(char[] password) throws GeneralSecurityException {
        try {
            return info.decryptPrivateKeyInfo(
                    new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password)).getEncoded();
        } catch (Exception e) {
            throw new GeneralSecurityException("Cannot decrypt the private key", e);
        }
    }

    public byte[] encode() {
        return encoding.clone();
    }
}
