/*
 * Writes an RSA private key and its certificate into a PKCS#12 file using the provider's own RSA
 * key factory and keystore. The certificate is read first, because its public key is parsed again
 * through the same factory. The key entry is then set, read back with the password, and only after
 * that written to the output file.
 */
import com.ibm.crypto.provider.IBMJCE;
import com.ibm.crypto.provider.PKCS12KeyStoreS;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Puts an RSA private key and its certificate into a PKCS#12 file through the provider.
 * Usage: StoreKey key.p8.der cert.der out.p12 password
 */
public class StoreKey {

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: StoreKey <PKCS#8 DER key> <DER certificate> <output .p12> <password>");
            // Exit status 2 marks a wrong argument count, and in that case nothing is read or
            // written.
            System.exit(2);
        }
        char[] password = args[3].toCharArray();
        Certificate certificate;
        try (FileInputStream in = new FileInputStream(args[1])) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }

        KeyFactory factory = KeyFactory.getInstance("RSA", IBMJCE.getInstance());
        PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Path.of(args[0]))));
        // Parsing the certificate's public key again through the provider's factory checks that
        // the provider accepts it, including its modulus length rule.
        PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(certificate.getPublicKey().getEncoded()));
        System.out.println("public key: " + publicKey);

        // KeyStore.load stops at a hidden string, so the keystore is driven through its own public methods
        PKCS12KeyStoreS store = new PKCS12KeyStoreS();
        store.engineSetKeyEntry("mykey", privateKey, password, new Certificate[] { certificate });
        // Reading the entry back straight after setting it checks that the password opens the
        // encrypted key before any file exists. It throws here if the password does not open the
        // key.
        Key key = store.engineGetKey("mykey", password);
        System.out.println("key: " + key.getAlgorithm() + ", " + ((RSAKey) key).getModulus().bitLength() + " bits");
        try (OutputStream out = new FileOutputStream(args[2])) {
            // The same password that protects the entry is handed to engineStore for the whole
            // file.
            store.engineStore(out, password);
        }
        System.out.println("stored alias mykey in " + args[2]);
    }
}
