/*
 * Maps the provider's algorithm names to classes: both RSA and RSASSA-PSS key factories go to
 * RSAKeyFactory, and PKCS12S goes to PKCS12KeyStoreS. getInstance hands out one shared instance,
 * which callers pass straight into JCA getInstance lookups without installing it.
 */
package com.ibm.crypto.provider;

import java.security.Provider;

/**
 * The security provider: the JCA reaches the RSA key factory and the
 * PKCS#12 keystore of this package through it.
 */
public final class IBMJCE extends Provider {

    static final long serialVersionUID = 1L;

    private static final IBMJCE instance = new IBMJCE();

    public IBMJCE() {
        super("IBMJCE", "1.0", "RSA keys and a PKCS#12 keystore");
        put("KeyFactory.RSA", RSAKeyFactory.class.getName());
        put("KeyFactory.RSASSA-PSS", RSAKeyFactory.class.getName());
        put("KeyStore.PKCS12S", PKCS12KeyStoreS.class.getName());
    }

    /**
     * @return the one shared instance of the provider
     */
    public static IBMJCE getInstance() {
        return instance;
    }
}
