/*
 * Picks one process-wide seed source when the class is first initialised and hands every later
 * request for seed bytes to it. The static initialiser reads the configured source name under
 * privilege. Two special names lead to either a SourceSeedGenerator or a provider-backed
 * SecureRandom, and any other non-empty name leads to a SourceSeedGenerator. If none of these is
 * built, a FallbackSeedGenerator is used. Static helpers build a digest-based seed, add network
 * details to a digest, turn a long into bytes and map a URL to a File, all for use within the
 * package.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Enumeration;

/**
 * Subclasses supply fillBytes, and the static generator field holds the single instance that
 * generateSeed delegates to.
 */
abstract class SeedGenerator {
    /**
     * Non-null only when its own debug lookup succeeds, and then it also turns on the elapsed-time
     * reports.
     */
    private static Debug seedDebug;
    /**
     * Used for entry, text and exit tracing, and equals seedDebug whenever that is non-null.
     */
    private static Debug debug;
    private static String debugTag;
    private static final String randomDevicePath;
    private static final String urandomDevicePath;
    static final String seedSourceName;
    static final String fallbackSourceName;
    /**
     * Assigned only in the static initialiser, which ends by installing a FallbackSeedGenerator if
     * every other choice left it null, so it is never null afterwards.
     */
    private static SeedGenerator generator;
    private static final String seedSource;
    /**
     * Decoded constants that later methods use by index, for example index 5 for the digest
     * algorithm and index 9 for the SecureRandom algorithm.
     */
    private static final String[] strings;

    static {
        // Every constant is decoded once here at class load by passing its literal through
        // decryptToChars and then decryptToString.
        urandomDevicePath = decryptToString(decryptToChars(""));
        randomDevicePath = decryptToString(decryptToChars(""));
        seedSourceName = decryptToString(decryptToChars(""));
        fallbackSourceName = decryptToString(decryptToChars(""));
        strings = new String[] {
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars(""))
        };
        SeedGenerator.seedDebug = Debug.getInstance(decryptToString(decryptToChars("")));
        // The general debug instance falls back to its own lookup when no seed debug is configured
        if (SeedGenerator.seedDebug != null) {
            SeedGenerator.debug = SeedGenerator.seedDebug;
        }
        else {
            SeedGenerator.debug = Debug.getInstance(decryptToString(decryptToChars("")));
        }
        SeedGenerator.debugTag = decryptToString(decryptToChars(""));
        // The start time is only taken when seedDebug is set, so timing costs nothing when tracing
        // is off.
        final long start = (SeedGenerator.seedDebug == null) ? 0L : System.nanoTime();
        if (SeedGenerator.debug != null) {
            SeedGenerator.debug.entry(16384L, SeedGenerator.debugTag, decryptToString(decryptToChars("")));
        }
        // The source name is looked up inside doPrivileged, so the lookup runs with this class's
        // permissions rather than the caller's.
        seedSource = AccessController.doPrivileged(new GetSeedSourceAction());
        final String src = SeedGenerator.seedSource;
        if (SeedGenerator.debug != null) {
            SeedGenerator.debug.text(16384L, SeedGenerator.debugTag, decryptToString(decryptToChars("")), decryptToString(decryptToChars("")) + src);
        }
        if (src.equals(decryptToString(decryptToChars(""))) || src.equals(decryptToString(decryptToChars("")))) {
            // Special sources: either a provider-backed SecureRandom or the source itself
            try {
                // The boolean from UseProviderAction decides between reading the named source
                // directly and wrapping a SecureRandom from a reflectively loaded provider.
                if (!AccessController.doPrivileged(new UseProviderAction())) {
                    SeedGenerator.generator = new SourceSeedGenerator(src);
                    if (SeedGenerator.debug != null) {
                        SeedGenerator.debug.text(16384L, SeedGenerator.debugTag, decryptToString(decryptToChars("")), decryptToString(decryptToChars("")) + src);
                    }
                }
                else {
                    // The provider is created by reflection with newInstance, and any failure
                    // there is caught by the Throwable handler below.
                    final Provider provider = (Provider)Class.forName(decryptToString(decryptToChars(""))).newInstance();
                    SeedGenerator.generator = new SecureRandomSeedGenerator(SecureRandom.getInstance(SeedGenerator.strings[9], provider));
                    if (SeedGenerator.debug != null) {
                        SeedGenerator.debug.text(16384L, SeedGenerator.debugTag, decryptToString(decryptToChars("")), decryptToString(decryptToChars("")));
                    }
                }
            }
            catch (Throwable t) {
                if (SeedGenerator.debug != null) {
                    SeedGenerator.debug.text(16384L, SeedGenerator.debugTag, decryptToString(decryptToChars("")), decryptToString(decryptToChars("")) + t);
                }
            }
        }
        else if (src.length() != 0) {
            try {
                SeedGenerator.generator = new SourceSeedGenerator(src);
                if (SeedGenerator.debug != null) {
                    SeedGenerator.debug.text(16384L, SeedGenerator.debugTag, decryptToString(decryptToChars("")), decryptToString(decryptToChars("")) + src);
                }
            }
            catch (IOException ioException) {
                if (SeedGenerator.debug != null) {
                    SeedGenerator.debug.text(16384L, SeedGenerator.debugTag, decryptToString(decryptToChars("")), decryptToString(decryptToChars("")) + src + decryptToString(decryptToChars("")) + ioException);
                }
            }
        }
        if (SeedGenerator.generator == null) {
            if (SeedGenerator.debug != null) {
                SeedGenerator.debug.text(16384L, SeedGenerator.debugTag, decryptToString(decryptToChars("")), decryptToString(decryptToChars("")));
            }
            SeedGenerator.generator = new FallbackSeedGenerator();
        }
        if (SeedGenerator.seedDebug != null) {
            // The nanosecond difference is divided by 100000.0f, so for example 2,500,000 ns is
            // reported as 25.0.
            SeedGenerator.seedDebug.text(16384L, SeedGenerator.debugTag, decryptToString(decryptToChars("")), decryptToString(decryptToChars("")) + (System.nanoTime() - start) / 100000.0f);
        }
        if (SeedGenerator.debug != null) {
            SeedGenerator.debug.exit(16384L, SeedGenerator.debugTag, decryptToString(decryptToChars("")));
        }
    }
    
    /**
     * Delegates to whichever generator the static initialiser chose, which fills the caller's
     * array in place.
     */
    public static void generateSeed(final byte[] result) {
        SeedGenerator.generator.fillBytes(result);
    }
    
    abstract void fillBytes(final byte[] result);
    
    /**
     * Builds a seed by digesting one time-derived byte and then whatever DigestUpdateAction adds,
     * and returns the digest, whose length is set by the algorithm.
     */
    static byte[] generateSeedBytes() {
        final long start = (SeedGenerator.seedDebug == null) ? 0L : System.nanoTime();
        if (SeedGenerator.debug != null) {
            SeedGenerator.debug.entry(16384L, SeedGenerator.debugTag, SeedGenerator.strings[3]);
        }
        MessageDigest messagedigest;
        try {
            messagedigest = MessageDigest.getInstance(SeedGenerator.strings[5], IBMJCE.getInstance());
        }
        catch (NoSuchAlgorithmException nosuchalgorithmexception) {
            // A missing digest algorithm is turned into an unchecked InternalError that keeps the
            // original cause, so callers need not declare it.
            throw new InternalError(SeedGenerator.strings[1], nosuchalgorithmexception);
        }
        // The cast keeps only the low 8 bits of the time, for example 1000 ms (0x3E8) gives 0xE8.
        messagedigest.update((byte)System.currentTimeMillis());
        // The remaining digest input is added under privilege, so it does not depend on the
        // caller's permissions.
        AccessController.doPrivileged(new DigestUpdateAction(messagedigest));
        final byte[] result = messagedigest.digest();
        if (SeedGenerator.seedDebug != null) {
            SeedGenerator.seedDebug.text(16384L, SeedGenerator.debugTag, SeedGenerator.strings[2], SeedGenerator.strings[4] + (System.nanoTime() - start) / 100000.0f);
        }
        if (SeedGenerator.debug != null) {
            SeedGenerator.debug.exit(16384L, SeedGenerator.debugTag, SeedGenerator.strings[0]);
        }
        return result;
    }
    
    /**
     * Adds each interface's toString bytes (platform default charset) until the first non-virtual
     * interface with a hardware address, adds that address and stops. Any later interfaces are not
     * digested, and an exception keeps whatever was added so far.
     */
    private static void addNetworkInterfaces(final MessageDigest messageDigest) {
        try {
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = networkInterfaces.nextElement();
                messageDigest.update(networkInterface.toString().getBytes());
                if (!networkInterface.isVirtual()) {
                    final byte[] hardwareAddress = networkInterface.getHardwareAddress();
                    if (hardwareAddress == null) {
                        continue;
                    }
                    messageDigest.update(hardwareAddress);
                    return;
                }
            }
        }
        catch (Exception exception) {}
    }
    
    /**
     * Writes little-endian: 0x0102 gives bytes 02, 01 and then six zeros. The arithmetic shift
     * makes -1 give eight 0xFF bytes.
     */
    private static byte[] longToBytes(long n) {
        final byte[] bytes = new byte[8];
        for (int i = 0; i < 8; ++i, n >>= 8) {
            bytes[i] = (byte)n;
        }
        return bytes;
    }
    
    /**
     * A hierarchical URL maps straight to a File. An opaque one has the first five characters of
     * its string dropped and the rest appended to the URI of the directory named by system
     * property strings[8]. For example, "file:seed" becomes that directory's URI followed by
     * "seed".
     */
    static File urlToFile(final URL url) throws IOException {
        File file;
        try {
            final URI uri = url.toURI();
            if (uri.isOpaque()) {
                String s = new File(System.getProperty(SeedGenerator.strings[8])).toURI().toString();
                s += uri.toString().substring(5);
                final URI uri2 = URI.create(s);
                file = new File(uri2);
            }
            else {
                file = new File(uri);
            }
        }
        catch (URISyntaxException ex) {
            // If the URL is not a valid URI, its raw path is used instead.
            file = new File(url.getPath());
        }
        return file;
    }
    
    static String getSeedSource() {
        return SeedGenerator.seedSource;
    }
    
    /**
     * Returns false when no source name was read, otherwise compares it with two decoded names.
     */
    static boolean isDevRandomSource() {
        if (SeedGenerator.seedSource != null) {
            return SeedGenerator.seedSource.equals(SeedGenerator.strings[7]) || SeedGenerator.seedSource.equals(SeedGenerator.strings[6]);
        }
        return false;
    }
    
    /**
     * A package-visible wrapper around the private network-interface digest helper.
     */
    static void addNetworkInfo(final MessageDigest messageDigest) {
        addNetworkInterfaces(messageDigest);
    }
    
    /**
     * A package-visible wrapper returning the 8-byte little-endian form of n.
     */
    static byte[] seedBytesFromLong(final long n) {
        return longToBytes(n);
    }
    
    static Debug getSeedDebug() {
        return SeedGenerator.seedDebug;
    }
    
    static Debug getDebug() {
        return SeedGenerator.debug;
    }
    
    /**
     * An input of two or more characters comes back as its char array unchanged, and a
     * one-character input also has its first character XORed with a tab.
     */
    private static char[] decryptToChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length < 2) {
            final char[] array = charArray;
            final int n = 0;
            array[n] ^= '\t';
        }
        return charArray;
    }
    
    /**
     * XORs each character in place with a repeating five-character key chosen by index mod 5
     * (index 7 uses the key at position 2, ')'). The result is interned, so equal results share
     * one instance.
     */
    private static String decryptToString(final char[] array) {
        final int length = array.length;
        for (int i = 0; i < length; ++i) {
            final char[] array2 = array;
            final int n = i;
            final char c = array2[n];
            char c2 = '\0';
            switch (i % 5) {
                case 0: {
                    c2 = 'y';
                    break;
                }
                case 1: {
                    c2 = 'a';
                    break;
                }
                case 2: {
                    c2 = ')';
                    break;
                }
                case 3: {
                    c2 = 'D';
                    break;
                }
                default: {
                    c2 = '\t';
                    break;
                }
            }
            final char c3 = c2;
            array2[n] = (char)(c ^ c3);
        }
        return new String(array).intern();
    }
}
