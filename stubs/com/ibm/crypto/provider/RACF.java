/*
 * Stand-in for the mainframe key ring service, a host that these machines
 * lack. It reads a key ring from a folder on this machine: the system property
 * racf.keyrings names a root, <root>/<user>/<ring>/<label>.der is a DER X.509
 * certificate, and <label>.p8 beside it (PKCS#8 DER) its private key. The
 * password is not checked: there is no user registry here.
 */
package com.ibm.crypto.provider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;

public class RACF {

    private final Hashtable records = new Hashtable();

    private boolean debug;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Reads the ring: 0 when it is read, 12 when there is no such ring. */
    public int getRecords(String user, String ringName, String password) throws IOException {
        records.clear();
        String root = System.getProperty("racf.keyrings");
        File ring = new File(new File(root == null ? "" : root, user), ringName);
        File[] certificates = root == null ? null : ring.listFiles((dir, name) -> name.endsWith(".der"));
        if (certificates == null) {
            return 12;
        }
        for (File certificate : certificates) {
            String label = certificate.getName().substring(0, certificate.getName().length() - 4);
            File key = new File(ring, label + ".p8");
            if (debug) {
                System.err.println("RACF: " + user + "/" + ringName + ": " + label + (key.isFile() ? " with key" : ""));
            }
            records.put(label, new RACFObject(Files.readAllBytes(certificate.toPath()),
                    key.isFile() ? Files.readAllBytes(key.toPath()) : null, user));
        }
        return 0;
    }

    /** The records read, label to RACFObject. */
    public Hashtable getRACFHashtable() {
        return records;
    }
}
