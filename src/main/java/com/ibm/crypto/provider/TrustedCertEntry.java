/*
 * Plain holder of alias, owner, date and certificate, with no behaviour of its own.
 */
package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A certificate entry of a key ring read by RACFInputStream.
 */
final class TrustedCertEntry {

  String alias;

  String certOwner;

  Date date;

  X509Certificate cert;
}
