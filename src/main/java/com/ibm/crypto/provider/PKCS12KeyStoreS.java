/*
 * Implements a PKCS#12 KeyStoreSpi over a Hashtable of entry objects keyed by lowercased alias,
 * where each private key is kept as bytes from KeyEncryptor.encrypt and read back as an
 * EncryptedPrivateKeyInfo. engineLoad checks the PFX MAC and turns friendly-named keys and
 * certificates into entries under those names. It then gives the remaining keys and certificates
 * aliases built from serial number and distinguished names, pairing each key with a chain found by
 * buildCertificateChain. engineStore walks the same table, decrypts each key with the store
 * password and adds keys and certificates to a new PFX, which is protected and encoded to the
 * stream. Getters read the table and, once engineLoad has set certificateFactory, may hand back
 * certificates re-parsed through it.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

public class PKCS12KeyStoreS extends KeyStoreSpi{
    /**
     * Message texts and algorithm or provider names, picked by fixed index throughout the class;
     * the index chosen at each use is what selects the text.
     */
    private static final String[] strings;
    /**
     * Test bytes that buildCertificateChain signs with a private key and verifies with each
     * candidate public key to find the certificate that matches the key.
     */
    private static final byte[] verificationData;
	/**
	 * Stays null until engineLoad sets it, and engineLoad can set it back to null; while it is
	 * null the getters return stored certificates unchanged.
	 */
	private CertificateFactory certificateFactory = null;
	/**
	 * Alias, lowercased on every put and get, mapped to one entry object. The Hashtable
	 * synchronizes single calls; multi-step writes also lock on this table.
	 */
	private Hashtable entries = new Hashtable();
	/**
	 * One static Date at the epoch, returned as the creation date of every alias, so all callers
	 * share the same object.
	 */
	private static Date creationDate = new Date(0);
	/**
	 * Stays null if the class lookup in the static block fails, which turns off the re-parsing
	 * step in both certificate getters.
	 */
	private static Class certificateClass;

    // Message texts, the signing test data and the certificate class name are kept masked and unmasked at class load.
    static{
        strings = new String[]{
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
        };
        verificationData = decode("").getBytes();
        try{
            // A lookup failure is swallowed so the class still loads; certificateClass then stays
            // null.
            certificateClass = Class.forName(decode(""));
        }catch(Exception e){
        }
    }

    /**
     * XORs each char with one of five masks chosen by its position modulo 5, so a char at position
     * 7 uses 7 % 5 = 2 and mask 77. Because XOR undoes itself, running the result through again
     * gives back the input. The result is interned, so equal outputs are the same String instance.
     */
    private static String decode(String str){
        char[] cs = str.toCharArray();
        for(int i=0;i<cs.length;i++){
            int mask;
            switch(i % 5){
                case 0:
                    mask = 30;
                    break;
                case 1:
                    mask = 22;
                    break;
                case 2:
                    mask = 77;
                    break;
                case 3:
                    mask = 122;
                    break;
                default:
                    mask = 52;
                    break;
            }
            cs[i] = (char)(cs[i] ^ mask);
        }
        return new String(cs).intern();
    }

	/**
	 * Returns null for an unknown alias or a certificate-only entry. Both key entry types hold
	 * encrypted bytes that are parsed and then decrypted with the given password. A null alias
	 * throws NullPointerException from toLowerCase.
	 */
	public Key engineGetKey(String str,char[] password) throws NoSuchAlgorithmException,UnrecoverableKeyException{
        Key key = null;
        Object entry = entries.get(str.toLowerCase());
            if((entry == null)||(entry instanceof TrustedCertificateEntry)||(entry instanceof CertificateEntry))
            return null;
            // The encryptor is built from the caller's password, so decryption depends on the
            // password the key was protected with when it was set or loaded.
            KeyEncryptor keyEncryptor = new KeyEncryptor(password);
            if(entry instanceof PrivateKeyEntry){
            byte[] bs = ((PrivateKeyEntry)entry).protectedKey;
            EncryptedPrivateKeyInfo encryptedPrivateKeyInfo;
            try{
                encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(bs);
            }catch(IOException e){
                // A malformed stored blob is reported as an unrecoverable key rather than an I/O
                // error, with a different message index for each entry type.
                throw new UnrecoverableKeyException(strings[12]);
            }
            key = keyEncryptor.decrypt(encryptedPrivateKeyInfo);
            }else if(entry instanceof ShroudedKeyEntry){
            byte[] bs = ((ShroudedKeyEntry)entry).protectedKey;
            EncryptedPrivateKeyInfo encryptedPrivateKeyInfo;
            try{
                encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(bs);
            }catch(IOException e){
                throw new UnrecoverableKeyException(strings[11]);
            }
            key = keyEncryptor.decrypt(encryptedPrivateKeyInfo);
            }
        return key;
    }
	/**
	 * Returns a clone of the stored chain, so a caller can replace array slots without changing
	 * the entry. The certificates themselves are shared, not copied.
	 */
	public Certificate[] engineGetCertificateChain(String str){
        Certificate[] certificate2 = null;
        Object object1 = entries.get(str.toLowerCase());
            if(object1==null)
            return null;
            if((object1 instanceof PrivateKeyEntry)&&(((PrivateKeyEntry)object1).chain!=null)){
                certificate2 = ((PrivateKeyEntry)object1).chain.clone();
            }else if((object1 instanceof ShroudedKeyEntry)&&(((ShroudedKeyEntry)object1).chain!=null)){
                certificate2 = ((ShroudedKeyEntry)object1).chain.clone();
            }
            // Re-parsing runs only when a factory and certificateClass are both present and the
            // leaf is not an instance of certificateClass. Each non-null element is re-encoded and
            // regenerated, and an element that fails keeps its original object.
            if((certificate2 != null)&&(certificateFactory != null)&&(certificate2[0] != null)&&(certificateClass != null)&&(!certificateClass.isInstance(certificate2[0]))){
                for(int i=0;i<certificate2.length;i++){
                    if(certificate2[i]==null)
                    continue;
                    Certificate certificate3 = certificate2[i];
                    try{
                        byte[] bs = certificate2[i].getEncoded();
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bs);
                        certificate2[i] = certificateFactory.generateCertificate(byteArrayInputStream);
                    }catch(Exception e){
                        certificate2[i] = certificate3;
                    }
                }
            }
        return certificate2;
    }
	/**
	 * Trusted and plain certificate entries return their certificate; key entries return chain[0],
	 * the leaf; a key entry with no chain gives null.
	 */
	public Certificate engineGetCertificate(String str){
        Certificate certificate1 = null;
        Object object1 = entries.get(str.toLowerCase());
            if(object1==null)
            return null;
            if(object1 instanceof TrustedCertificateEntry){
                certificate1 = ((TrustedCertificateEntry)object1).certificate;
            }else if(object1 instanceof CertificateEntry){
                certificate1 = ((CertificateEntry)object1).certificate;
            }else if((object1 instanceof PrivateKeyEntry)&&(((PrivateKeyEntry)object1).chain!=null)){
                certificate1 = ((PrivateKeyEntry)object1).chain[0];
            }else if((object1 instanceof ShroudedKeyEntry)&&(((ShroudedKeyEntry)object1).chain!=null)){
                certificate1 = ((ShroudedKeyEntry)object1).chain[0];
            }
            // Here the re-parse runs when the certificate is an instance of certificateClass. On
            // any failure the original certificate is returned.
            if((certificate1 != null)&&(certificateFactory != null)&&(certificateClass != null)&&(certificateClass.isInstance(certificate1))){
                Certificate certificate2 = certificate1;
                try{
                    byte[] bs = certificate1.getEncoded();
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bs);
                    certificate1 = certificateFactory.generateCertificate(byteArrayInputStream);
                }catch(Exception e){
                    certificate1 = certificate2;
                }
            }
        return certificate1;
    }
	/**
	 * The alias is ignored, so unknown aliases get the same static date.
	 */
	public Date engineGetCreationDate(String str){
        return creationDate;
    }
	/**
	 * Only PrivateKey values are accepted. The key is encrypted with the given password and stored
	 * under the lowercased alias, replacing any earlier entry of any type.
	 */
	public void engineSetKeyEntry(String str,Key keyPart,char[] password,Certificate[] certificate) throws KeyStoreException{
        synchronized(entries){
        try{
            KeyEncryptor keyEncryptor = new KeyEncryptor(password);
            if(keyPart instanceof PrivateKey){
            PrivateKeyEntry privateKeyEntry = new PrivateKeyEntry(this);
            privateKeyEntry.protectedKey = keyEncryptor.encrypt((PrivateKey)keyPart);
            if(certificate != null){
            // A chain of one certificate is accepted unchecked; longer chains must link issuer to
            // subject with no repeats. A null chain leaves the entry without one, so
            // engineGetCertificate returns null for it.
            if((certificate.length > 1) && (!isValidChain(certificate)))
            throw new KeyStoreException(strings[3]);
            // The array is cloned so later changes to the caller's array do not reach the entry.
            privateKeyEntry.chain = certificate.clone();
            }
            entries.put(str.toLowerCase(), privateKeyEntry);
            }else throw new KeyStoreException(strings[22]);
        }catch(Exception exception){throw new KeyStoreException(exception.getMessage());}
        }
    }
	/**
	 * Keys given as already-protected bytes are refused for every input.
	 */
	public void engineSetKeyEntry(String str,byte[] bs,Certificate[] certificate) throws KeyStoreException{
        throw new KeyStoreException(strings[22]);
    }
	/**
	 * A key entry under the alias blocks the call; an existing certificate entry is replaced by a
	 * new trusted certificate entry.
	 */
	public void engineSetCertificateEntry(String str,Certificate certificate) throws KeyStoreException{
        synchronized(entries){
        Object object1 = entries.get(str.toLowerCase());
        if((object1 != null)&&((object1 instanceof PrivateKeyEntry)||(object1 instanceof ShroudedKeyEntry)))
        throw new KeyStoreException(strings[21]);
        TrustedCertificateEntry trustedCert = new TrustedCertificateEntry(this);
        trustedCert.certificate = certificate;
        entries.put(str.toLowerCase(), trustedCert);
        }
    }
	public void engineDeleteEntry(String str) throws KeyStoreException{
        synchronized(entries){
        // Removing an alias that is not present does nothing.
        entries.remove(str.toLowerCase());
        }
    }
	/**
	 * Enumerates aliases in their stored lowercased form, not in the case the caller used when
	 * setting them.
	 */
	public Enumeration engineAliases(){
        return entries.keys();
    }
	public boolean engineContainsAlias(String str){
            return entries.containsKey(str.toLowerCase());
    }
	public int engineSize(){
        return entries.size();
    }
	public boolean engineIsKeyEntry(String str){
        Object object1 = entries.get(str.toLowerCase());
        if(object1==null)
        return false;
        if(object1 instanceof PrivateKeyEntry)
        return true;
        if(object1 instanceof ShroudedKeyEntry)
        return true;
        else
        return false;
    }
	public boolean engineIsCertificateEntry(String str){
        Object object1 = entries.get(str.toLowerCase());
        if(object1==null)
        return false;
        if(object1 instanceof TrustedCertificateEntry)
        return true;
        if(object1 instanceof CertificateEntry)
        return true;
        else
        return false;
    }
	/**
	 * Scans aliases in Hashtable order and returns the first whose certificate, or chain leaf for
	 * key entries, is equal to the argument; key entries without a chain are skipped. When several
	 * aliases hold equal certificates, which one is returned depends on that order.
	 */
	public String engineGetCertificateAlias(Certificate certificate){
        Enumeration enumeration=entries.keys();
        while(enumeration.hasMoreElements()){
            final String obj=(String)enumeration.nextElement();
            Object object1 = entries.get(obj);
            Object object2 = null;
            if(object1 instanceof TrustedCertificateEntry)
            object2 = ((TrustedCertificateEntry)object1).certificate;
            else if(object1 instanceof CertificateEntry)
                object2 = ((CertificateEntry)object1).certificate;
            else if((object1 instanceof PrivateKeyEntry)&&(((PrivateKeyEntry)object1).chain!=null))
                object2 = ((PrivateKeyEntry)object1).chain[0];
            else if((object1 instanceof ShroudedKeyEntry)&&(((ShroudedKeyEntry)object1).chain!=null))
                object2 = ((ShroudedKeyEntry)object1).chain[0];
            else
                continue;
            // object2 is non-null for the listed entry types only if their certificate field was
            // set; the four branches above are the only way to reach this test.
            if(object2.equals(certificate)){
                return obj;
            }
        }
        return null;
    }
	/**
	 * A null password fails at once with IllegalArgumentException, outside the try. Any later
	 * failure becomes an IOException whose message is strings[1] followed by the cause's message.
	 */
	public void engineStore(OutputStream outputStream,char[] password) throws IOException,NoSuchAlgorithmException,CertificateException{
        synchronized(entries){
        if(password==null)
        throw new IllegalArgumentException(strings[0]);
        Object obj;
        // Local key IDs are the decimal text of an increasing counter that starts at the current
        // time in milliseconds. A key shares its ID with the first certificate of its chain.
        long tempTime=new Date().getTime();
        try{
            PFX protectedObject=new PFX();
            Enumeration enumeration=entries.keys();
            while(enumeration.hasMoreElements()){
                final String str=(String)enumeration.nextElement();
                obj=entries.get(str);
                if(obj instanceof PrivateKeyEntry){
                    // Trace for a chain of two starting at T: the key and chain[0] get T, chain[1]
                    // gets T+1, and the counter ends at T+3, so the next entry gets T+3.
                    byte[] bs=(String.valueOf(tempTime++)).getBytes();
                    KeyEncryptor keyEncryptor=new KeyEncryptor(password);
                    byte[] bs2=((PrivateKeyEntry)obj).protectedKey;
                    // Stored keys are decrypted with the store password, so they must have been
                    // protected with that same password for this call to pass.
                    protectedObject.addPrivateKey((PrivateKey)keyEncryptor.decrypt(new EncryptedPrivateKeyInfo(bs2)),str,bs);
                    Certificate[] certificate=((PrivateKeyEntry)obj).chain;
                    if(certificate!=null)
                        for(int i1=0;i1<certificate.length;i1++){
                            protectedObject.addCertificate(certificate[i1],str,bs);
                            bs=(String.valueOf(tempTime++)).getBytes();
                        }
                }
                else if(obj instanceof ShroudedKeyEntry){
                    byte[] bs=(String.valueOf(tempTime++)).getBytes();
                    KeyEncryptor keyEncryptor = new KeyEncryptor(password);
                    byte[] bs1=((ShroudedKeyEntry)obj).protectedKey;
                    // Keys that were loaded without a friendly name are written back without one,
                    // as are their certificates, so reloading gives them generated aliases again.
                    protectedObject.addPrivateKey((PrivateKey)keyEncryptor.decrypt(new EncryptedPrivateKeyInfo(bs1)),null,bs);
                    Certificate[] certificate=((ShroudedKeyEntry)obj).chain;
                    if(certificate!=null)
                    for(int i1=0;i1<certificate.length;i1++){
                        protectedObject.addCertificate(certificate[i1],null,bs);
                        bs=(String.valueOf(tempTime++)).getBytes();
                    }
                }else if(obj instanceof TrustedCertificateEntry){
                    byte[] bs=(String.valueOf(tempTime++)).getBytes();
                    protectedObject.addCertificate(((TrustedCertificateEntry)obj).certificate,str,bs);
                }
                else if(obj instanceof CertificateEntry){
                    byte[] bs=(String.valueOf(tempTime++)).getBytes();
                    // Plain certificate entries are also written without a name, while trusted
                    // entries keep their alias.
                    protectedObject.addCertificate(((CertificateEntry)obj).certificate,null,bs);
                }
            }
            // The whole PFX is built in memory first; nothing reaches outputStream until encode is
            // called.
            protectedObject.protect(strings[2],password);
            protectedObject.encode(outputStream);
        }catch(Exception e){throw new IOException(strings[1]+e.getMessage());}
        }
    }
	/**
	 * Factory setup runs before the lock and before the null checks, so even a call with a null
	 * stream can change certificateFactory.
	 */
	public void engineLoad(InputStream inputStream,char[] password) throws IOException,NoSuchAlgorithmException,CertificateException{
        boolean KeyManagement=false;
        try{
        String versionString = System.getProperty(strings[13]);
        // The property value is compared to strings[18] with String.compareTo, character by
        // character. When the value is not lower, certificateFactory keeps whatever value it
        // already had.
        if (versionString.compareTo(strings[18])<0){
            KeyManagement = true;
        }else{
            KeyManagement = false;
        }
        if (KeyManagement) {
            try {
                certificateFactory = CertificateFactory.getInstance(strings[20], strings[17]);
            } catch (NoSuchProviderException e) {
                certificateFactory = null;
            }
        }
        }catch(SecurityException e){
            certificateFactory = null;
        }
        synchronized(entries){
        // A null stream or password returns without reading anything. Existing entries are never
        // cleared here; loaded entries are added and replace those with the same alias.
        if(inputStream==null)return;
        if(password==null)return;
        // Reads the stream to its end and parses the PFX from those bytes.
        byte[] bs = inputStream.readAllBytes();
        PFX protectedObject=null;
        try{
            protectedObject = new PFX(bs);
        }catch(IOException e){
            throw new IOException(strings[14],e);
        }
        // The MAC is checked before any keys or certificates are read, so a wrong password stops
        // the load here.
        if(!protectedObject.verifyMac(password))
            throw new IOException(strings[19]);
        String[] friendlyNames=null;
        try{
            friendlyNames=protectedObject.getFriendlyNames(password);
        }catch(Exception e){
            // A failure to list friendly names is treated as having none, so all content falls
            // through to the generated-alias paths below.
            friendlyNames=null;
        }
        PrivateKeyInfo[] privateKeys=null;
        EncryptedPrivateKeyInfo[] shroudedKeys=null;
        Certificate[] certificates=null;
        PrivateKeyInfo[] privateKeydata=null;
        EncryptedPrivateKeyInfo[] shroudedKeydata=null;
        Certificate[] certdata=null;
        // certificates, private keys and shrouded keys found under a friendly name, and the leaf certificates of the key chains built
        Vector vector1 = new Vector();
        Vector vector2 = new Vector();
        Vector vector3 = new Vector();
        Vector vector4 = new Vector();
        try{
            // The full lists are read once and used later both for building chains and for working
            // out what the named pass left behind.
            certificates = protectedObject.getCertificates(password);
            privateKeys = protectedObject.getPrivateKeys(password);
            shroudedKeys = protectedObject.getShroudedKeys(password);
        }catch(Exception e){
            throw new IOException(strings[15] + e.getMessage());
        }
        // For each name, one entry is made: a plain private key first, then a shrouded key, then a
        // certificate. Only the first key of each kind under the name is used.
        if(friendlyNames!=null){
            try{
            for(int i=0;i<friendlyNames.length;i++){
                privateKeydata = protectedObject.getPrivateKeysByFriendlyName(password,friendlyNames[i]);
                shroudedKeydata = protectedObject.getShroudedKeysByFriendlyName(password,friendlyNames[i]);
                certdata = protectedObject.getCertificatesByFriendlyName(password,friendlyNames[i]);
                if(certdata!=null)
                    for(int i1=0;i1<certdata.length;i1++)
                        vector1.add(certdata[i1]);
                if(privateKeydata!=null)
                    for(int i2=0;i2<privateKeydata.length;i2++)
                        vector2.add(privateKeydata[i2]);
                if(shroudedKeydata!=null)
                    for(int i3=0;i3<shroudedKeydata.length;i3++){
                        vector3.add(shroudedKeydata[i3]);
                    }
                if(privateKeydata!=null&&privateKeydata.length!=0){
                    // The chain is searched among all certificates in the file, not only those
                    // under this name.
                    certdata=buildCertificateChain(convertPrivateKey(privateKeydata[0]),certificates);
                    PrivateKeyEntry privateKeyEntry = new PrivateKeyEntry(this);
                    if(certdata!=null){
                        privateKeyEntry.chain = certdata.clone();
                        // The leaf is recorded so the certificate pass below does not also store
                        // it as a separate entry.
                        vector4.add(privateKeyEntry.chain[0]);
                    }
                    KeyEncryptor keyEncryptor = new KeyEncryptor(password);
                    privateKeyEntry.protectedKey = keyEncryptor.encrypt(privateKeydata[0]);
                    entries.put(friendlyNames[i].toLowerCase(), privateKeyEntry);
                    // Keys found under a name are stored as PrivateKeyEntry, which engineStore
                    // writes back with that name.
                    continue;
                }
                if(shroudedKeydata!=null&&shroudedKeydata.length!=0){
                     // The shrouded key is decrypted with the store password and rebuilt through
                     // the provider's KeyFactory before it is matched to a certificate.
                     PrivateKey privateKey = convertPrivateKey(new PrivateKeyInfo(shroudedKeydata[0].decrypt(password)));
                     certdata=buildCertificateChain(privateKey,protectedObject.getCertificates(password));
                     PrivateKeyEntry privateKeyEntry = new PrivateKeyEntry(this);
                    if(certdata!=null){
                        privateKeyEntry.chain = certdata.clone();
                        vector4.add(privateKeyEntry.chain[0]);
                    }
                    KeyEncryptor keyEncryptor = new KeyEncryptor(password);
                    privateKeyEntry.protectedKey = keyEncryptor.encrypt(privateKey);
                    entries.put(friendlyNames[i].toLowerCase(), privateKeyEntry);
                     continue;
                }
                // Reached only when the name has no keys, so certdata still holds this name's
                // certificates. With two certificates the entry keeps certdata[1], the last one.
                if(certdata!=null&&certdata.length!=0){
                    TrustedCertificateEntry trustedCertificateEntry = new TrustedCertificateEntry(this);
                    trustedCertificateEntry.certificate = certdata[certdata.length-1];
                    entries.put(friendlyNames[i].toLowerCase(),trustedCertificateEntry);
                }
            }
            }catch(Exception e){
                // Any failure in the named pass aborts the load, while entries already put in this
                // loop stay in the table.
                throw new IOException(strings[16] + e.getMessage());
            }
        }
        if(privateKeys!=null&&privateKeys.length!=0){
            // With no named keys, every private key in the file is stored as a ShroudedKeyEntry. A
            // key with no matching certificate is skipped, and any other failure aborts the load.
            if(vector2.size()==0){
                for(int i=0;i<privateKeys.length;i++)
                try{
                    certdata=buildCertificateChain(convertPrivateKey(privateKeys[i]),certificates);
                    ShroudedKeyEntry shroudedKeyEntry = new ShroudedKeyEntry(this);
                    if(certdata!=null){
                        shroudedKeyEntry.chain = certdata.clone();
                        vector4.add(shroudedKeyEntry.chain[0]);
                    }else continue;
                    KeyEncryptor keyEncryptor = new KeyEncryptor(password);
                    shroudedKeyEntry.protectedKey = keyEncryptor.encrypt(privateKeys[i]);
                    // The generated alias is serial number, then subject DN, then issuer DN of the
                    // leaf, lowercased before the put.
                    String str=((X509Certificate)shroudedKeyEntry.chain[0]).getSerialNumber().toString()+((X509Certificate)shroudedKeyEntry.chain[0]).getSubjectDN().toString()+((X509Certificate)shroudedKeyEntry.chain[0]).getIssuerDN().toString();
                    entries.put(str.toLowerCase(),shroudedKeyEntry);
                }catch(Exception e){
                    throw new IOException(e.getMessage());
                }
            }else
            if(vector2.size()<privateKeys.length){
                // keys not already stored under a friendly name
                Vector vectorKeys=new Vector();
                for(int i=0;i<privateKeys.length;i++){
                    vectorKeys.add(privateKeys[i]);
                }
                for(Enumeration k=vector2.elements();k.hasMoreElements();){
                    // Elements are PrivateKeyInfo objects from the file; they are used here as
                    // PrivateKey, as convertPrivateKey also does.
                    PrivateKey privateKey = (PrivateKey)k.nextElement();
                    for(int k1=0;k1<vectorKeys.size();k1++)
                        if(bytesEqual(privateKey.getEncoded(),((PrivateKey)vectorKeys.elementAt(k1)).getEncoded())){
                            vectorKeys.remove(k1);
                            // Setting k1 to the size ends the inner scan, so each named key
                            // removes at most one copy. Keys A, B, A with A named leave B and the
                            // second A.
                            k1=vectorKeys.size();
                        }
                }
                if(vectorKeys.size()!=0){
                    for(int i=0;i<vectorKeys.size();i++){
                        try{
                            PrivateKey privateKey = convertPrivateKey((PrivateKey)vectorKeys.elementAt(i));
                            certdata = buildCertificateChain(privateKey,certificates);
                            ShroudedKeyEntry shroudedKeyEntry = new ShroudedKeyEntry(this);
                            if(certdata!=null){
                                shroudedKeyEntry.chain = certdata.clone();
                                vector4.add(shroudedKeyEntry.chain[0]);
                            }else continue;
                            KeyEncryptor keyEncryptor = new KeyEncryptor(password);
                            shroudedKeyEntry.protectedKey = keyEncryptor.encrypt(privateKey);
                            String str = ((X509Certificate)shroudedKeyEntry.chain[0]).getSerialNumber().toString()+((X509Certificate)shroudedKeyEntry.chain[0]).getSubjectDN().toString()+((X509Certificate)shroudedKeyEntry.chain[0]).getIssuerDN().toString();
                            entries.put(str.toLowerCase(),shroudedKeyEntry);
                        }catch(Exception ex){}
                    }
                }
            }
        }
        if(shroudedKeys!=null&&shroudedKeys.length!=0){
            // Same scheme as for plain keys: every shrouded key is decrypted with the store
            // password and stored under a generated alias when a chain is found.
            if(vector3.size()==0){
                for(int i=0;i<shroudedKeys.length;i++)
                try{
                    PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(shroudedKeys[i].decrypt(password));
                    certdata=buildCertificateChain(convertPrivateKey(privateKeyInfo),certificates);
                    ShroudedKeyEntry shroudedKeyEntry = new ShroudedKeyEntry(this);
                    if(certdata!=null){
                        shroudedKeyEntry.chain = certdata.clone();
                        vector4.add(shroudedKeyEntry.chain[0]);
                    }else continue;
                    KeyEncryptor keyEncryptor = new KeyEncryptor(password);
                    shroudedKeyEntry.protectedKey = keyEncryptor.encrypt(privateKeyInfo);
                    String str=((X509Certificate)shroudedKeyEntry.chain[0]).getSerialNumber().toString()+((X509Certificate)shroudedKeyEntry.chain[0]).getSubjectDN().toString()+((X509Certificate)shroudedKeyEntry.chain[0]).getIssuerDN().toString();
                    entries.put(str.toLowerCase(),shroudedKeyEntry);
                }catch(Exception e){
                    throw new IOException(e.getMessage());
                }
            }else
            if(vector3.size()<shroudedKeys.length){
                // shrouded keys not already stored under a friendly name
                Vector vectorShrouded = new Vector();
                for(int i=0;i<shroudedKeys.length;i++){
                    vectorShrouded.add(shroudedKeys[i]);
                }
                for(Enumeration k=vector3.elements();k.hasMoreElements();){
                    EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = (EncryptedPrivateKeyInfo)k.nextElement();
                    for(int k1=0;k1<vectorShrouded.size();k1++)
                        if(bytesEqual(encryptedPrivateKeyInfo.encode(),((EncryptedPrivateKeyInfo)vectorShrouded.elementAt(k1)).encode())){
                            vectorShrouded.remove(k1);
                            k1=vectorShrouded.size();
                        }
                }
                if(vectorShrouded.size()!=0)
                    for(int i=0;i<vectorShrouded.size();i++){
                        try{
                            PrivateKey privateKey = convertPrivateKey(new PrivateKeyInfo(((EncryptedPrivateKeyInfo)vectorShrouded.elementAt(i)).decrypt(password)));
                            certdata=buildCertificateChain(privateKey,certificates);
                            ShroudedKeyEntry shroudedKeyEntry = new ShroudedKeyEntry(this);
                            if(certdata!=null){
                                shroudedKeyEntry.chain = certdata.clone();
                                vector4.add(shroudedKeyEntry.chain[0]);
                            }else continue;
                            KeyEncryptor keyEncryptor = new KeyEncryptor(password);
                            shroudedKeyEntry.protectedKey = keyEncryptor.encrypt(privateKey);
                            String str=((X509Certificate)shroudedKeyEntry.chain[0]).getSerialNumber().toString()+((X509Certificate)shroudedKeyEntry.chain[0]).getSubjectDN().toString()+((X509Certificate)shroudedKeyEntry.chain[0]).getIssuerDN().toString();
                            entries.put(str.toLowerCase(),shroudedKeyEntry);
                        }catch(Exception e){}
                    }
            }
        }
        // Returning here inside the synchronized block still releases the lock.
        if(certificates==null||certificates.length==0)
            return;
        // With no named certificates and no key chains, every certificate gets its own entry; a
        // non-X509 certificate throws and aborts the load.
        if(vector1.size()==0&&vector4.size()==0){
            for(int i=0; i<certificates.length; i++){
                try{
                    CertificateEntry certificateEntry = new CertificateEntry(this);
                    certificateEntry.certificate = certificates[i];
                    String str=((X509Certificate)certificateEntry.certificate).getSerialNumber().toString()+((X509Certificate)certificateEntry.certificate).getSubjectDN().toString()+((X509Certificate)certificateEntry.certificate).getIssuerDN().toString();
                    entries.put(str.toLowerCase(),certificateEntry);
                }catch(Exception e){throw new IOException(e.getMessage());}
            }
        }
        else{
        // Runs only when fewer certificates were named than the file holds. Named certificates and
        // key-chain leaves are removed, matched by serial number first and then by full encoding.
        if(vector1.size()<certificates.length){
            // certificates neither stored under a friendly name nor part of a key chain
            Vector vectorCert = new Vector();
            for(int i=0;i<certificates.length;i++){
                vectorCert.add(certificates[i]);
            }
            for(Enumeration k=vector1.elements();k.hasMoreElements();){
                Certificate certificate =(Certificate)k.nextElement();
                for(int k1=0;k1<vectorCert.size();k1++)
                    if(((X509Certificate)certificate).getSerialNumber().compareTo(((X509Certificate)vectorCert.elementAt(k1)).getSerialNumber())==0)
                        if(bytesEqual(certificate.getEncoded(),((X509Certificate)vectorCert.elementAt(k1)).getEncoded())){
                            vectorCert.remove(k1);
                        }
            }
            // Only leaves were collected, so intermediate and root certificates of key chains are
            // left in vectorCert and become certificate entries below.
            if(vector4.size()!=0){
                for(Enumeration k=vector4.elements();k.hasMoreElements();){
                    Certificate certificate =(Certificate)k.nextElement();
                    for(int k1=0;k1<vectorCert.size();k1++)
                        if(((X509Certificate)certificate).getSerialNumber().compareTo(((X509Certificate)vectorCert.elementAt(k1)).getSerialNumber())==0)
                            if(bytesEqual(certificate.getEncoded(),((X509Certificate)vectorCert.elementAt(k1)).getEncoded())){
                                vectorCert.remove(k1);
                            }
                }
            }
            if(vectorCert.size()!=0){
                for(int i=0; i<vectorCert.size(); i++){
                    CertificateEntry certificateEntry = new CertificateEntry(this);
                    certificateEntry.certificate = (Certificate)vectorCert.elementAt(i);
                    // This alias is serial number plus issuer DN only, unlike the serial, subject
                    // and issuer alias used for certificates at 521.
                    String str=((X509Certificate)certificateEntry.certificate).getSerialNumber().toString()+((X509Certificate)certificateEntry.certificate).getIssuerDN().toString();
                    entries.put(str.toLowerCase(),certificateEntry);
                }
            }
        }
        }
        }
    }
    /**
     * Re-encodes the key as PKCS#8 and regenerates it with the IBMJCE KeyFactory for its
     * algorithm, giving that provider's key class. An unsupported algorithm throws.
     */
    private PrivateKey convertPrivateKey(PrivateKey key) throws Exception{
        PKCS8EncodedKeySpec pKCS8EncodedKeySpec=new PKCS8EncodedKeySpec(key.getEncoded());
        return(KeyFactory.getInstance(key.getAlgorithm(),IBMJCE.getInstance()).generatePrivate(pKCS8EncodedKeySpec));
    }
    /**
     * Checks length first and then compares byte by byte; a null array throws
     * NullPointerException.
     */
    private boolean bytesEqual(byte[] obj1,byte[] b){
        if(obj1.length!=b.length)return false;
        for(int i=0;i<obj1.length;i++)
            if(obj1[i]!=b[i])
                return false;
        return true;
    }
    // Finds the certificate whose public key verifies a signature made with the private key, then follows issuers up the chain.
    private Certificate[] buildCertificateChain(PrivateKey prkey,Certificate[] certificates) throws Exception{
        boolean found = false;
        Certificate certificate2=null;
        Signature signature;
        // The key's algorithm name picks the signature algorithm; the strings[10] and strings[4]
        // names both map to strings[8]. An unmatched name leaves signature null, the call below
        // throws, and no certificate matches.
        String str=prkey.getAlgorithm();
        for(int i=0;(!found&&i<certificates.length);i++){
            if(str.equalsIgnoreCase(strings[10])){
                signature=Signature.getInstance(strings[8], IBMJCE.getInstance());
            }else if(str.equalsIgnoreCase(strings[4])){
            signature=Signature.getInstance(strings[8], IBMJCE.getInstance());
            }else if(str.equalsIgnoreCase(strings[5])){
            signature=Signature.getInstance(strings[6], IBMJCE.getInstance());
            }else if(str.equalsIgnoreCase(strings[7])){
            signature=Signature.getInstance(strings[9], IBMJCE.getInstance());
            }else
            signature=null;
            try{
            // Each certificate gets a fresh signature over the test data, checked with that
            // certificate's public key. Exceptions such as a key type mismatch just move on to the
            // next certificate.
            signature.initSign(prkey);
            signature.update(verificationData);
            byte[] res=signature.sign();
            signature.initVerify(certificates[i].getPublicKey());
            signature.update(verificationData);
            // The first certificate whose key verifies becomes the leaf and ends the search.
            if(signature.verify(res)){
                found=true;
                certificate2=certificates[i];
            }
            }catch(Exception e){
            }
        }
        // Null tells callers the key has no certificate, so the generated-alias paths skip that
        // key.
        if(!found)
        return null;
        try{
            // A leaf that verifies with its own public key is treated as self-signed, and the
            // chain is that single certificate.
            certificate2.verify(certificate2.getPublicKey());
            return new Certificate[]{certificate2};
        }catch(Exception e){
            // Otherwise the walk follows issuer DNs: it finds a certificate whose subject equals
            // the current issuer, appends it and moves to its issuer. Setting i to -1 restarts the
            // scan at 0 after the loop's increment.
            Principal principal;
            boolean issuerfound=false;
            Vector vector=new Vector();
            vector.addElement(certificate2);
            principal=((X509Certificate)certificate2).getIssuerDN();
            for(int i=0;(!issuerfound&&(i<certificates.length));i++){
            Principal principal2=((X509Certificate)certificates[i]).getSubjectDN();
            // Example: leaf L issued by B, B by R, R self-issued. The walk gives [L], then [L, B],
            // then [L, B, R], and stops because R's subject equals its issuer.
            if(principal2.equals(principal)){
            // A certificate already in the chain ends the walk, which stops loops; a scan that
            // finds no issuer also ends it with the chain so far.
            if((!vector.isEmpty())&&(vector.contains(certificates[i])))
            break;
            vector.addElement(certificates[i]);
            principal=((X509Certificate)certificates[i]).getIssuerDN();
            if(principal2.equals(principal))
            issuerfound=true;
            i=-1;
            }
            }
            Certificate[] temp=new Certificate[vector.size()];
            for(int i=0;i<temp.length;i++)
            temp[i]=(Certificate)vector.elementAt(i);
            vector.removeAllElements();
            return temp;
        }
    }
    /**
     * Each certificate's issuer must equal the next one's subject, so [leaf, CA] passes when the
     * leaf's issuer is the CA's subject. Non-X509 elements throw ClassCastException, which
     * engineSetKeyEntry turns into a KeyStoreException.
     */
    private boolean isValidChain(Certificate[] certs) {
        X500Principal in, out;
        for (int i = 0; i < certs.length - 1; i++)  {
            in = ((X509Certificate)certs[i]).getIssuerX500Principal();
            out = ((X509Certificate)certs[i + 1]).getSubjectX500Principal();
            if (!in.equals(out)) return false;
        }
        // The set removes certificates that are equal to one another, so a smaller size means the
        // chain repeats one.
        Set set = new HashSet(Arrays.asList(certs));
        if (set.size() != certs.length) return false;
        return true;
    }
}
