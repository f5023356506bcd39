/*
 * Stand-in for the Mojo host's API, which is not to be had: written from the calls that
 * AMX-IPComm makes, with only the members that it calls. Not the maker's code.
 */
package com.evvato.mojo.api.security;

import java.util.List;

import javax.net.ssl.SSLContext;

public interface SecurityManager {
    /** The lower-case aliases of the certificates uploaded to the host's CA-cert domain. */
    List<String> getCertificateList();

    /** A context that trusts the certificate of that alias. */
    SSLContext getSSLContext(String alias);
}
