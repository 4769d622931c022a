/*
 * Stand-in for the maker's PKCS#12 file, which is outside code that is not had
 * here. Written from its callers: a PKCS#12 PFX built, protected, read and
 * opened by BouncyCastle's PKIX classes.
 */
package com.ibm.security.pkcs12;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

public class PFX {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private record KeyBag(byte[] pkcs8, String friendlyName, byte[] localKeyId) {
    }

    private final List<KeyBag> keys = new ArrayList<>();

    private final List<PKCS12SafeBag> certificates = new ArrayList<>();

    private PKCS12PfxPdu pdu;

    public PFX() {
    }

    public PFX(byte[] encoding) throws IOException {
        try {
            pdu = new PKCS12PfxPdu(encoding);
        } catch (RuntimeException e) {
            throw new IOException("Not a PKCS#12 file", e);
        }
    }

    public void addPrivateKey(PrivateKey key, String friendlyName, byte[] localKeyId) {
        keys.add(new KeyBag(key.getEncoded(), friendlyName, localKeyId));
    }

    public void addCertificate(Certificate certificate, String friendlyName, byte[] localKeyId)
            throws IOException, CertificateEncodingException {
        certificates.add(attributes(new PKCS12SafeBagBuilder(new X509CertificateHolder(certificate.getEncoded())),
                friendlyName, localKeyId).build());
    }

    /**
     * Shrouds the keys and encrypts the certificates with the PBE algorithm named by
     * its object identifier (PKCS#12's usual one, with SHA-1 and triple DES, when the
     * name is empty), and adds a MAC made with the password.
     */
    public void protect(String algorithm, char[] password)
            throws IOException, OperatorCreationException, PKCSException {
        ASN1ObjectIdentifier pbe = algorithm.isEmpty()
                ? PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC : new ASN1ObjectIdentifier(algorithm);
        OutputEncryptor encryptor = new JcePKCSPBEOutputEncryptorBuilder(pbe).setProvider(BC).build(password);
        PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
        for (KeyBag key : keys) {
            builder.addData(attributes(new PKCS12SafeBagBuilder(
                    org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(key.pkcs8()), encryptor),
                    key.friendlyName(), key.localKeyId()).build());
        }
        if (!certificates.isEmpty()) {
            builder.addEncryptedData(encryptor, certificates.toArray(new PKCS12SafeBag[0]));
        }
        pdu = builder.build(new JcePKCS12MacCalculatorBuilder().setProvider(BC), password);
    }

    public void encode(OutputStream out) throws IOException {
        out.write(pdu.getEncoded(ASN1Encoding.DER));
    }

    public boolean verifyMac(char[] password) {
        try {
            return !pdu.hasMac()
                    || pdu.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(BC), password);
        } catch (PKCSException e) {
            return false;
        }
    }

    public String[] getFriendlyNames(char[] password) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (PKCS12SafeBag bag : bags(password)) {
            String name = friendlyName(bag);
            if (name != null) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    public Certificate[] getCertificates(char[] password) throws IOException {
        return getCertificatesByFriendlyName(password, null);
    }

    public PrivateKeyInfo[] getPrivateKeys(char[] password) throws IOException {
        return getPrivateKeysByFriendlyName(password, null);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password) throws IOException {
        return getShroudedKeysByFriendlyName(password, null);
    }

    public Certificate[] getCertificatesByFriendlyName(char[] password, String name) throws IOException {
        return values(password, PKCSObjectIdentifiers.certBag, name).toArray(new Certificate[0]);
    }

    public PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String name) throws IOException {
        return values(password, PKCSObjectIdentifiers.keyBag, name).toArray(new PrivateKeyInfo[0]);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password, String name) throws IOException {
        return values(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, name).toArray(new EncryptedPrivateKeyInfo[0]);
    }

    private static PKCS12SafeBagBuilder attributes(PKCS12SafeBagBuilder bag, String friendlyName, byte[] localKeyId) {
        if (friendlyName != null) {
            bag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(friendlyName));
        }
        if (localKeyId != null) {
            bag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(localKeyId));
        }
        return bag;
    }

    private static String friendlyName(PKCS12SafeBag bag) {
        for (Attribute attribute : bag.getAttributes()) {
            if (PKCSObjectIdentifiers.pkcs_9_at_friendlyName.equals(attribute.getAttrType())) {
                return ((ASN1String) attribute.getAttrValues().getObjectAt(0)).getString();
            }
        }
        return null;
    }

    /** All the safe bags, the encrypted contents opened with the password. */
    private List<PKCS12SafeBag> bags(char[] password) throws IOException {
        List<PKCS12SafeBag> bags = new ArrayList<>();
        try {
            for (ContentInfo info : pdu.getContentInfos()) {
                PKCS12SafeBagFactory factory = PKCSObjectIdentifiers.encryptedData.equals(info.getContentType())
                        ? new PKCS12SafeBagFactory(info,
                                new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password))
                        : new PKCS12SafeBagFactory(info);
                bags.addAll(Arrays.asList(factory.getSafeBags()));
            }
        } catch (PKCSException | RuntimeException e) {
            throw new IOException("Cannot open the PKCS#12 contents", e);
        }
        return bags;
    }

    /** The values of the bags of one type, of those with the friendly name when it is not null. */
    private List<Object> values(char[] password, ASN1ObjectIdentifier type, String name) throws IOException {
        List<Object> values = new ArrayList<>();
        try {
            for (PKCS12SafeBag bag : bags(password)) {
                if (!type.equals(bag.getType()) || (name != null && !name.equals(friendlyName(bag)))) {
                    continue;
                }
                Object value = bag.getBagValue();
                if (value instanceof X509CertificateHolder) {
                    values.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) value));
                } else if (value instanceof org.bouncycastle.asn1.pkcs.PrivateKeyInfo) {
                    values.add(new PrivateKeyInfo(((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) value).getEncoded()));
                } else {
                    values.add(new EncryptedPrivateKeyInfo(
                            ((PKCS8EncryptedPrivateKeyInfo) value).getEncoded()));
                }
            }
        } catch (CertificateException e) {
            throw new IOException(e);
        }
        return values;
    }
}
