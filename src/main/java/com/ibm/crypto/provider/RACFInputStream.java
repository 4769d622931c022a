/*
 * Builds a complete keystore image in memory from the key ring records that RACF returns for one
 * user, then serves that image through the InputStream read methods. The constructor calls
 * loadEntries, which fetches the records, turns each alias into a key entry or a trusted
 * certificate entry through getEntry, and extends each key entry's certificate chain. The
 * constructor then writes a header and one record per entry into a byte buffer and appends a
 * digest. The digest is seeded by createDigest with the key password and covers every byte
 * written. The finished bytes are kept in ba, and the read methods move the forward-only cursor
 * current through them.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class creates the RACF keyring format from cert and keys in RACF.
 */
public class RACFInputStream extends InputStream
{
    /**
     * First int of the generated image, written before the version and the entry count.
     */
    private static final int JCERACFKS_MAGIC = -825308465;
    /**
     * Second int of the header. It identifies the record layout that follows, in which every entry
     * carries an alias, an owner string and a timestamp.
     */
    private static final int VERSION_2 = 0x00000002;

    /**
     * Entries returned by loadEntries, holding only HWKeyEntry and TrustedCertEntry objects. The
     * constructor serializes them in this order.
     */
    Vector entries = null;

    /**
     * Collects the image bytes. When a key password is present, dos writes into it through a
     * DigestOutputStream, so every byte of the header and records also updates the digest.
     */
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    /**
     * Snapshot of baos taken at the end of the constructor. All reads come from this array, not
     * from baos.
     */
    byte[] ba = null;
    /**
     * Read cursor into ba. It only moves forward, because mark and reset are not supported.
     */
    int current = 0;

    /**
     * RACF helper created in the constructor, which sets its debug flag. loadEntries works with
     * its own separate RACF instance.
     */
    RACF racf = null;
    /**
     * Certificate factory from the IBMJCE provider. getEntry uses it to parse each record's
     * certificate bytes, so it must be assigned before loadEntries runs.
     */
    CertificateFactory cf = null;
    
    /**
     * Creates a RACF input stream for a RACF user specified by the 
     * <code>user</code> argument, using the password specified by the
     * <code>password</code> argument, and keys protected by the specified
     * <code>keyPass</code>.
     * @param user The RACF user.
     * @param password The RACF password.
     * @param keyPass The password for encrypting private key entries.
     * @throws IOException if something goes wrong.
     */
    public RACFInputStream(String user, String password, 
                            char[] keyPass) throws IOException 
    {
    	// The password and key password are logged only as a mask, never as their values.
    	if (debug != null) {
    		Object[] parms = new Object[3]; parms[0] = user;
    		parms[1] = (password == null) ? null : "********";
    		parms[2] = (keyPass == null) ? null : "********";
    		debug.entry(16384L, className, strings[48], parms);
    	}
        // Construction goes ahead only when this system property equals the expected value.
        // Otherwise it fails at once with UnsupportedOperationException, before any RACF access.
        if(!System.getProperty(strings[51]).equals(strings[49])){
            throw new UnsupportedOperationException(strings[54]); 
        }
        MessageDigest md = null;
        char[] keyPassChars = null;
        // A null key password is replaced by a built-in default, so keyPassChars is non-null from
        // here on. A supplied array is cloned, so later changes the caller makes to it do not
        // affect the digest or the key encryption.
        if (keyPass == null) {
        keyPassChars = strings[57].toCharArray();
        } else {
          keyPassChars = keyPass.clone();
        }
        // The user ID is upper-cased before the RACF lookup. A null user is passed through
        // unchanged.
        if(null != user) {
           user = user.toUpperCase();
        }
        // With a null password nothing is loaded and ba stays null, so the check after this block
        // throws IOException.
        if (null != password)
        {
            baos = new ByteArrayOutputStream();
            /* Create the wrapping digestStream and digester. */
            if (keyPassChars != null) {
              // The digest is created and seeded with the password before any image bytes are
              // written. Any failure is rethrown as IOException carrying only the message.
              try {
                md = createDigest(keyPassChars);
              }
              catch (Exception e) {
                if (debug != null) {
                  debug.exception(16384L, className, strings[50], e);
                }
                throw new IOException(e.getMessage());
	      }
            }
            //Get the certificate factory
            try {
                // The factory has to exist before loadEntries, because getEntry parses each
                // certificate with cf.
                cf = CertificateFactory.getInstance(strings[47], IBMJCE.getInstance());
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[52], e);
                }
                throw new IOException(e.getMessage(), e);
            }

            // Because keyPassChars is non-null at this point, dos wraps the digest stream, and
            // every writeInt, writeUTF and write below also updates md.
            if (keyPassChars != null) {
              dos = new DataOutputStream(new DigestOutputStream(baos,md));
            } else {
              dos = new DataOutputStream(baos);
            }

            // The debug flag is passed on to the helper only when tracing is enabled for this
            // class.
            racf = new RACF();
            if (debug != null) {
                racf.setDebug(true);
            }

            //Load the entries from RACF...
            entries = loadEntries(user, password, keyPassChars);

            //Write the header and the entries.
            dos.writeInt(JCERACFKS_MAGIC);
            // The header is three big-endian ints (magic, version, entry count), 12 bytes in all.
            dos.writeInt(VERSION_2);
            // The count is taken from entries before the loop. loadEntries returns only the two
            // entry types handled below, so the count matches the number of records written.
            dos.writeInt(entries.size());

            try {
                // Each record starts with an int tag: 1 for a key entry, 2 for a trusted
                // certificate entry.
                for (int i=0; i<entries.size(); i++) {
                    Object entry = entries.elementAt(i);
                    if (entry instanceof HWKeyEntry) {

                        HWKeyEntry hwke = (HWKeyEntry)entry;
                        String name = hwke.alias;
                        String certOwner = hwke.certOwner;

                        // A key record holds the tag, then the alias and owner as length-prefixed
                        // modified UTF-8, then the creation time in milliseconds as a long, then
                        // the encrypted key token with an int length, then the chain.
                        dos.writeInt(1);
                        dos.writeUTF(name);
                        dos.writeUTF(certOwner);
                        dos.writeLong(hwke.date.getTime());

                        /* Write the protected key itself. */
                        dos.writeInt(hwke.encToken.length);
                        // The token is the private key already encrypted by KeyEncryptor in
                        // getEntry. The image never holds the key in plain form.
                        dos.write(hwke.encToken);

                        /* Now the certificate chain. */
                        int numCerts = (hwke.chain == null)?0:hwke.chain.length;
                        dos.writeInt(numCerts);
                        for (int j=0; j<numCerts; j++) {
                            byte[] encCert = hwke.chain[j].getEncoded();
                            dos.writeUTF(hwke.chain[j].getType());
                            dos.writeInt(encCert.length);
                            dos.write(encCert);
                        }
                    } else if (entry instanceof TrustedCertEntry) {
                        TrustedCertEntry tce = (TrustedCertEntry)entry;
                        String name = tce.alias;
                        String certOwner = tce.certOwner;

                        // A trusted record uses the same tag, alias, owner and time prefix,
                        // followed by exactly one certificate with no count field.
                        dos.writeInt(2);
                        dos.writeUTF(name);
                        dos.writeUTF(certOwner);
                        dos.writeLong(tce.date.getTime());

                        /* Now the certificate. */
                        byte[] encCert = tce.cert.getEncoded();
                        dos.writeUTF(tce.cert.getType());
                        dos.writeInt(encCert.length);
                        dos.write(encCert);
                    }
                }

                //Write the digest.
                if (keyPassChars != null) {
                  // The digest is computed after every record, so it covers the header and all
                  // entries. It is appended with no length prefix, and its size is fixed by the
                  // digest algorithm.
                  byte[] digest = md.digest();
                  dos.write(digest);
                }

                // Everything is flushed down to baos before the byte snapshot is taken.
                dos.flush();
                ba = baos.toByteArray();
            } catch (Exception e) {
                // Any failure while encoding certificates or writing is printed and rethrown as
                // IOException with the original cause.
                e.printStackTrace();
                if (debug != null) {
                    debug.text(16384L, className, strings[53],
                        strings[56] + e.toString() + strings[58]);
                }
		throw new IOException(e.toString(),e);
            }
        }
	
        //Fail if nothing was loaded.
        if (ba == null) {
            if (debug != null) 
                debug.text(16384L, className, strings[60],
                            strings[55]);
            throw new IOException(strings[61]);
        }
        if (debug != null) {
            debug.exit(16384L, className, strings[59]);
        }
    }

    /**
     * Reads up to b.length bytes of data from the input stream into an array 
     * of bytes.
     * @param buf The buffer read into.
     * @return The number of bytes read, or -1 if the end of the stream has 
     *  been reached.
     * @exception java.io.IOException If there is an I/O error.
     */
    public int read(byte buf[]) throws IOException {
        if (debug != null) {
            Object[] parms = new Object[1]; parms[0] = buf;
            debug.entry(16384L, className, strings[141], parms);
        }
        // Reads into the whole buffer, starting at offset 0.
        return read(buf, 0, buf.length);
    }
    /**
     * Copies <code>len</code> bytes of data from the input stream into an
     * array of bytes.
     * @param buf The buffer read into.
     * @param off The start offset in array <code>b</code> at which the data
     * is written.
     * @param len The number of bytes to read.
     * @return The number of bytes read, or -1 if the buffer is shorter than
     * <code>len</code> or the end of the stream has been reached.
     * @exception java.io.IOException If there is an I/O error.
     */
    public int read(byte buf[], int off, int len) throws IOException {
        if (debug != null) {
            Object[] parms = new Object[3];
            parms[0] = buf; parms[1] = off;
            parms[2] = len;
            debug.entry(16384L, className, strings[37], parms);
        }
        // Returns -1 in two cases: when the requested length is longer than the buffer, and when
        // the cursor is at or past the end of ba.
        if (buf.length < len || ba.length <= current)
          return -1;
        // Copies no more than what remains. With a 100-byte ba, current at 90 and len 64, it
        // copies 10 bytes and current becomes 100; the next call returns -1.
        len = Math.min(len, ba.length - current);
        System.arraycopy(ba, current, buf, off, len);
        current += len;
        if (debug != null) {
            debug.exit(16384L, className, strings[36], len);
        }
        return len;
    }
    /**
     * Reads the next byte of data from the input stream.
     * @return The next byte of data, or -1 is returned if the end of the
     * stream is reached.
     * @exception java.io.IOException If an I/O error has occurred.
     */
    public int read() throws IOException {
        if (debug != null) {
            debug.entry(16384L, className, strings[62]);
        }
        if (ba.length <= current)
            return -1;
        // Masking gives a value from 0 to 255, so a stored byte 0xFF comes back as 255 and is
        // never mistaken for the -1 end marker.
        int val = ba[current] & 0xFF;
        current++;
        if (debug != null) {
            debug.exit(16384L, className, strings[63], val);
        }
        return val;
    }
    /**
     * Returns the number of bytes that can be read from this input stream
     * without blocking.
     * @return The number of bytes available.
     */
    public int available() {
        // Everything is already in memory, so the whole remainder is available without blocking.
        return ba.length - current;
    }
    /**
     * Tests if this input stream supports mark/reset.
     * @return Always false.
     */
    public boolean markSupported() {
        // The cursor cannot be moved back, so mark and reset are reported as unsupported.
        return false;
    }
    /**
     * Closes the underlying stream.
     * @exception java.io.IOException If an I/O error has occurred.
     */
    public void close() throws IOException {
        // Closing a ByteArrayOutputStream has no effect, and ba stays readable after close.
        baos.close();
    }
    /**
     * Unsupported.
     */
    public synchronized void mark(int readlimit) {
        // Does nothing; markSupported reports false.
        return;                    
    }
    /**
     * Unsupported.
     */
    public synchronized void reset() throws IOException {
        // Always throws, because there is no saved position to return to.
        throw new IOException(strings[64]);
    }
    /**
     * Loads the entries of the RACF key ring for the given user.
     */
    private Vector loadEntries(String user, String password, 
                                    char[] keyPass) throws IOException {
        // entries holds the parsed entries. answers holds the same entries after chain building,
        // in the same order, and is what the method returns.
        Vector entries = new Vector();
        Vector answers = new Vector();
        if(debug != null) {
           Object parms[] = new Object[2];
           parms[0] = user; parms[1] = (password == null) ? null : "********";
           debug.entry(16384L, className, strings[29], parms);
        }
        // Uses a local RACF instance, not the racf field.
        RACF r = new RACF();

        int racfRC = 0;
        try {
            // Fetches the user's records with a fixed record selector and the password. The return
            // code decides whether anything is processed, and exceptions become IOException.
            racfRC = r.getRecords(user, strings[7], password);
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[16], e);
            }
            throw new IOException(e.getMessage());
        }
        //Return codes above 8 leave the entry list empty.
        if (racfRC <= 8) {
            // The hashtable is keyed by alias, and each value is the RACFObject for that alias.
            Hashtable h = r.getRACFHashtable();
            //Loop through all of the entries in the RACF hashtable. 
            Enumeration en = h.keys();
            String nextKey = null;
            while (en.hasMoreElements()) {
                nextKey = (String)en.nextElement();
                if (debug != null) {
                    debug.text(16384L, className, strings[26],
                                strings[2] + nextKey);
                }
                // getEntry returns null for an alias with no record, a record without a
                // certificate, or key types 2, 3 and 9. Such aliases are logged and skipped. An
                // exception from getEntry aborts the whole load.
                Object nextEntry = getEntry(h, nextKey, keyPass);
                if (nextEntry != null) {
                    entries.addElement(nextEntry);
                } else {
                    if (debug != null) {
                        debug.text(16384L, className, strings[27],
                                strings[22] + nextKey + strings[9]);
                    }
                }
            }

            //Collect the certificates of all entries as chain candidates.
            try {
                // The pool of certificates that chain building may draw on: the leaf certificate
                // of every key entry and every trusted certificate.
                ArrayList trustedCerts = new ArrayList();
                HashSet trustSet = new HashSet();
                en = entries.elements();
                Object entry = null;
                while (en.hasMoreElements()) {
                    entry = en.nextElement();
                    if (entry instanceof HWKeyEntry) {
                        if (debug != null) {
                            debug.text(16384L, className, strings[33],
                                strings[20] +
                                    ((HWKeyEntry)entry).chain[0].getClass().
                                        getName()
                            );

                            debug.text(16384L, className, strings[18],
                                        strings[25] + ((HWKeyEntry)entry).alias
                                      );
                        }
                        // chain[0] is the entry's own certificate, which getEntry always sets for
                        // key entries.
                        trustedCerts.add(((HWKeyEntry)entry).chain[0]);
                    } else if (entry instanceof TrustedCertEntry) {
                        if (debug != null) {
                            debug.text(16384L, className, strings[19],
                                strings[31] +
                                    ((TrustedCertEntry)entry).cert.getClass().
                                        getName()
                                );
                            debug.text(16384L, className, strings[5],
                                strings[8] + ((TrustedCertEntry)entry).alias
                                      );
                        }
                        trustSet.add(new TrustAnchor(((TrustedCertEntry)entry).cert, null));
                        trustedCerts.add(((TrustedCertEntry)entry).cert);
                    }
                }

                //Iterate through entries again, building chains for each
                //HWKeyEntry.
                en = entries.elements();
                while (en.hasMoreElements()) {
                    entry = en.nextElement();
                    try {
                        if (entry instanceof HWKeyEntry) {
                            if(debug != null) {
                               debug.text(16384L, className, strings[4],
                               strings[32] + ((HWKeyEntry)entry).alias);
                            }
                            // Chains are built from each key entry's leaf against the full pool,
                            // so the first pass must finish before any chain is built.
                            X509Certificate hwkeyEntryCert = ((HWKeyEntry)entry).chain[0];
                            CertChainBuilder ccb = new CertChainBuilder();
                            ccb.build(hwkeyEntryCert, trustedCerts);
                            
                            if (ccb != null) {
                                if(entry instanceof HWKeyEntry) {
                                    List l = ccb.getChain();
                                    int i=0;
                                    ((HWKeyEntry)entry).chain = new X509Certificate[l.size()+1];
                                    Iterator li = l.iterator();
                                    while(li.hasNext()) {
                                       ((HWKeyEntry)entry).chain[i++] = (X509Certificate)li.next();
                                    }
                                    //The builder's root certificate ends the chain.
                                    ((HWKeyEntry)entry).chain[i] = ccb.getRootCertificate();
                                }
                        
                                if(debug != null) {
                                   debug.text(16384L, className, strings[17],
                                              strings[28] + ((HWKeyEntry)entry).alias);
                                }
                                // The entry is added to answers after its chain has been rebuilt.
                                answers.addElement(entry);
                            } else {
                                if(debug != null) {
                                   debug.text(16384L, className, strings[34],
                                              strings[13] + ((HWKeyEntry)entry).alias);
                                }
                                answers.addElement(entry);
                            }
                        } else if (entry instanceof TrustedCertEntry) {
                            if(debug != null) {
                               debug.text(16384L, className, strings[6],
                                           strings[30] + ((TrustedCertEntry)entry).alias);
                            }
                            answers.addElement(entry);
                        }
                    } catch (CertificateException ce) {
                        if (debug != null) {
                            debug.exception(16384L, className, strings[1], ce);
                            debug.text(16384L, className, strings[10], 
                                       strings[14] + ce.getMessage());
                        }
                        if(debug != null) {
                           debug.text(16384L, className, strings[23],
                                      strings[0] + ((HWKeyEntry)entry).alias);
                        }
                        answers.addElement(entry);
                    }
                }
            } catch (InvalidAlgorithmParameterException ex) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[35], ex);
                    debug.text(16384L, className, strings[15],
                                strings[21]);
                }
                throw new IOException(strings[3], ex);
            } catch (Exception ex) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[24], ex);
                    debug.text(16384L, className, strings[11],
                                    ex.getMessage());
                }
                throw new IOException(ex.getMessage(), ex);
            }
        }
        if(debug != null) {
           debug.exit(16384L, className, strings[12], answers);
        }
        // When the RACF return code is above 8, answers is empty and the constructor writes a
        // header with an entry count of 0.
        return answers;
    }

    /**
    * Formats an array of bytes as a hex dump, with the decoded characters
    * of each line beside it.
    *
    * @param value byte array to convert
    * @return the formatted dump
    */
  public String x2c(byte[] value)
  {
    // Capacity estimate of one character per byte plus room for the header text.
    StringBuffer sbResult = new StringBuffer(value.length + 100);
    String space = strings[43];

    // The dump starts with the byte count.
    sbResult.append(strings[40] + value.length + strings[45]);

    for (int ii = 0; ii < value.length; ii++)
    {
      // Masking keeps negative bytes from printing as sign-extended hex.
      int intvalue = value[ii] & 0xff;
      if (intvalue < 16){ sbResult.append("");}
      sbResult.append(Integer.toHexString(intvalue));

      try {
        // Each sixteenth byte closes a line and appends those 16 bytes decoded as text. At ii =
        // 15, bytes 0 to 15 are decoded.
        if (ii % 16 == 15)
        {
          sbResult.append(strings[44]
                   + new String(value, ii - 15, 16
                   ,strings[41])
                   + strings[38]);
        }
        else if (ii + 1 == value.length)
        {
          // pad with enough spaces to line up right
          sbResult.append(space.substring( 2 *(ii % 16) + (ii % 16 / 4)));
          // Decodes only the partial last line, which is ii % 16 + 1 bytes from the start of that
          // line. For a 21-byte value the last index is 20, so 5 bytes from index 16 are decoded.
          sbResult.append(new String(value, ii - (ii % 16), (ii % 16 + 1),strings[42])
                               + strings[46]);
        }
        else if (ii % 4 == 3)
        {
          // after 4 characters a space
          sbResult.append(" ");
        }
      } catch( Exception e) {               if( debug != null) debug.exception(16384L, className, strings[39], e);              }
    }
    return sbResult.toString();
  }
    /**
     * Converts the RACF object stored under an alias into a keystore entry.
     * @param h Hashtable to extract RACF objects from.
     * @param alias Name of the object being referenced.
     * @param keyPass Password to encrypt the private key with.
     * @return The entry, or null if none is built for the alias.
     * @throws IOException This exception wraps any exception that may be thrown
     *  by this method.
     */
    public Object getEntry(Hashtable h, String alias, char[] keyPass) throws IOException {
        if(debug != null) {
           debug.entry(16384L, className,  strings[111], h, alias);
        }
        char[] keyPassChars = null;
        // A null key password is replaced by a built-in default. A supplied array is used
        // directly, not copied.
        if (keyPass == null) {
          keyPassChars = strings[105].toCharArray();
        } else {
          keyPassChars = keyPass;
        }
        // Returns null for an alias with no record.
        RACFObject alias0 = (RACFObject)h.get(alias);

        if (null == alias0) {
            if (debug != null)
            {
                debug.text(16384L, className,  strings[114], strings[65] + alias);

                debug.exit(16384L, className,  strings[135], null);
            }
            return null;
        }

        // Records without a certificate are skipped, because every entry built here needs one.
        if(alias0.getCert() == null) {
           if(debug != null) {
              debug.text(16384L, className,  strings[89], strings[131] + alias);
              debug.exit(16384L, className, strings[75], null);
           }
           return null;
        }

        X509Certificate x509Cert = null;
        //Try to generate the X509Certificate.
        try {
            // The certificate is parsed before usage is checked, so both entry kinds get a parsed
            // certificate. A parse failure throws instead of skipping the alias.
            x509Cert =  (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(alias0.getCert()));
        } catch (Exception ce) {
            if (debug != null) {
                debug.text(16384L, className, strings[126],
                           strings[107] + ce.toString() + strings[86]);
                debug.exception(16384L, className, strings[96], ce);
            }
            throw new IOException(ce.getMessage(),ce);
        }
        if(debug != null){
           debug.text(16384L, className, strings[102], strings[109] + alias + strings[134]);
           debug.text(16384L, className, strings[74], strings[110] + alias + strings[97] + alias0.getUsage());
        }
        // Usage 2 produces a trusted certificate entry, and usage 8 produces a private key entry.
        // Any other usage throws.
        if (alias0.getUsage() == 2) {
            if (debug != null) {
                debug.text(16384L, className, strings[121],
                           strings[94] + alias + strings[128]);
            }
            TrustedCertEntry tce = new TrustedCertEntry();
            tce.alias = new String(alias);
            tce.certOwner = alias0.getCertOwner();
            // The entry date is the time of loading, not a value read from RACF.
            tce.date = new Date();
            tce.cert = x509Cert;

            if (debug != null)
            {
                debug.exit(16384L, className,  strings[130], tce);
            }

            return tce;

        } else if (alias0.getUsage() == 8) {
            //Void entry encountered.
            if (0 == alias0.getKeyLength()) {
                if (debug != null)
                {
                    debug.text(16384L, className, strings[116],
                               strings[72] + alias + strings[127]);
                }
                throw new IOException(strings[136]
                                          +alias+strings[85]);
            }
            if (debug != null)
            {
                debug.text(16384L, className,  strings[133],
                           strings[132] + alias + strings[106]);
            }

            HWKeyEntry hwEntry = null;
            // For key types 2, 3 and 9, hwEntry stays null and null is returned, so loadEntries
            // leaves the alias out without failing.
            if ((alias0.getKeyType() == 2)
                || (alias0.getKeyType() == 3)
                || (alias0.getKeyType() == 9))
            {
                //These key types are only logged; no entry is built.
                if (debug != null)
                {
                    debug.text(16384L, className, strings[122],
                               strings[104] + alias + strings[113] + alias0.getKeyType() + strings[70]);
                    debug.text(16384L, className, strings[87], strings[69] + alias);
                }
            } else if (alias0.getKeyType() == 1) {
                if (debug != null)
                {
                    debug.text(16384L, className,  strings[118],
                               strings[119] + alias + strings[93]);
                }

                try {
                    hwEntry = new HWKeyEntry();
                    hwEntry.date = new Date();
                    hwEntry.alias = new String(alias);
                    hwEntry.certOwner = alias0.getCertOwner();

                    hwEntry.chain = new X509Certificate[1];
                    hwEntry.chain[0] = x509Cert;

                    hwEntry.keyType = alias0.getKeyType();
                    KeyEncryptor encryptor = new KeyEncryptor(keyPassChars);

                    PKCS8EncodedKeySpec spec =
                            new PKCS8EncodedKeySpec(alias0.getKey());
                    KeyFactory keyFac = KeyFactory.getInstance(strings[66], IBMJCE.getInstance());
                    PrivateKey privKey = keyFac.generatePrivate(spec);
                    //Keystore entries encrypt the key here.
                    hwEntry.encToken = encryptor.encrypt(privKey);
                } catch (Exception ke) {
                    if(debug != null) {
                        debug.text(16384L, className, strings[112],
                                   strings[95] + ke.toString() + strings[90]);
                        debug.exception(16384L, className, strings[120],ke);
                    }
                    throw new IOException(ke.getMessage(),ke);
                }

            } else if (alias0.getKeyType() == 7) {
                if(debug != null) {
                   debug.text(16384L, className, strings[67], 
                              strings[77] + alias + strings[103]);
                }

                try {
                    hwEntry = new HWKeyEntry();
                    hwEntry.date = new Date();
                    hwEntry.alias = new String(alias);
                    hwEntry.certOwner = alias0.getCertOwner();

                    hwEntry.chain = new X509Certificate[1];
                    hwEntry.chain[0] = x509Cert;

                    hwEntry.keyType = alias0.getKeyType();
                    KeyEncryptor encryptor = new KeyEncryptor(keyPassChars);

                    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(alias0.getKey());
                    KeyFactory keyFac = KeyFactory.getInstance(strings[82],IBMJCE.getInstance());
                    PrivateKey privKey = keyFac.generatePrivate(spec);
                    //Keystore entries encrypt the key here.
                    hwEntry.encToken = encryptor.encrypt(privKey);
                } catch (Exception ke) {
                    IOException ioe = new IOException(ke.getMessage(),ke);
                    if(debug != null) {
                        debug.text(16384L, className, strings[71],
                                   strings[88] + ke.toString() + strings[100]);
                        debug.exception(16384L, className, strings[115], ke);
                        debug.exception(16384L, className, strings[76], ioe);
                        debug.exit(16384L, className, strings[117]);
                    }
                    throw ioe;
                }
            } else if (alias0.getKeyType() == 4 || alias0.getKeyType() == 6) {
              IOException ioe = new IOException(strings[101]+alias+strings[125]);
              if (debug != null) {
                  debug.exception(16384L, className, strings[83], ioe);
                  debug.exit(16384L, className, strings[91]);
              }
              throw ioe;

            } else if (alias0.getKeyType() == 14
                       || alias0.getKeyType() == 11 || alias0.getKeyType() == 13) {
              IOException ioe = new IOException(strings[84]+alias+strings[99]);
              if (debug != null) {
                  debug.exception(16384L, className, strings[129], ioe);
                  debug.exit(16384L, className, strings[81]);
              }
              throw ioe;

            } else {
                //Unknown key type.
                if (debug != null)
                {
                    debug.text(16384L, className, strings[92],
                               strings[137] + alias + strings[73]);
                }
                throw new IOException(strings[78] + alias + strings[79]);
            }

            if (debug != null)
            {
                debug.exit(16384L, className, strings[80], hwEntry);
            }

            // Non-null here only for key types 1 and 7. Types 2, 3 and 9 reach this line with
            // null.
            return hwEntry;
        } else {
            //Not known usage...
            if (debug != null) {
                debug.text(16384L, className, strings[98],
                           strings[108] + alias + strings[124]);
            }
            throw new IOException(strings[123] + alias + strings[68]);
        }
    }

    private MessageDigest createDigest(char[] keyPassChars) 
          throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The digest algorithm comes from the IBMJCE provider.
        MessageDigest md = MessageDigest.
                getInstance(strings[139],
                IBMJCE.getInstance());
        // Each char becomes two bytes, high byte first, so 'A' (0x0041) becomes 0x00 0x41 and the
        // buffer is twice the password length.
        byte[] b = new byte[keyPassChars.length*2];
        for (int i=0,j=0; i<keyPassChars.length; i++) {
          b[j++] = (byte)(keyPassChars[i]>>8);
          b[j++] = (byte)keyPassChars[i];
        }
        md.update(b);
        // The temporary byte copy of the password is zeroed once the digest has absorbed it.
        for (int i=0; i<b.length; i++) {
          b[i] = (byte)0; /* clean up */
        }
        // A fixed string, encoded with a named charset, follows the password. The image bytes
        // written later then follow both, so the final digest covers the password bytes, this
        // string and the whole image, in that order.
        md.update(strings[140].getBytes
                       (strings[138]));
        return md;
    }

    /**
     * Stays null unless tracing is enabled. Every logging call in this class is guarded by a null
     * check on it.
     */
    private static Debug debug;
    private static String className;
    /**
     * Table of 142 message and parameter constants, indexed by position throughout the class.
     */
    private static final String strings[] = new String[142];
static {
	// Every slot is filled through decode while the class is initialized, before any instance can
	// index it.
	for (int i = 0; i < strings.length; ++ i) {
		strings[i] = decode("");
	} // for all strings for this class
	debug = Debug.getInstance(decode(""));
	className = decode("");
}

    /**
     * Removes the XOR mask from a stored string constant.
     */
    private static String decode(String masked) {
		// Each char is XORed with one of five fixed values chosen by its position modulo 5. For
		// example, index 7 uses the value for 7 % 5 = 2. The result is interned.
		char[] a5 = masked.toCharArray();
		for (int k = 0; k < a5.length; ++ k) {
			int c2;
			switch (k % 5) {
			case 0:
				c2 = 41;
				break;
			case 1:
				c2 = 7;
				break;
			case 2:
				c2 = 33;
				break;
			case 3:
				c2 = 74;
				break;
			default:
				c2 = 96;
			}
			a5[k] = (char)(a5[k] ^ c2);
		} // for all chars in array
		return new String(a5).intern();
    }
}
