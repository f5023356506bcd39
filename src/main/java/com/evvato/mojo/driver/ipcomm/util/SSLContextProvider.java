/*
 * Builds TLS SSLContext objects for client connections. getTrustedContext picks one of three
 * sources: the platform default when no certificate is given, a context held by the
 * SecurityManager when it lists the certificate name, or a context that trusts a single
 * certificate parsed from PEM text. The PEM path runs parseCertificate, generateCertificate,
 * loadServerKeyStore and loadTrustManagerFactory in turn, each feeding the next. Each step catches
 * its own exceptions, logs them and returns null instead of throwing, so callers must check for a
 * null context.
 */
package com.evvato.mojo.driver.ipcomm.util;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLContextProvider
{
    private static final Logger log = LoggerFactory.getLogger(SSLContextProvider.class);

    public static final String CACERT_DOMAIN = "cacert";

    private SSLContextProvider() {
    }

    public static SSLContext getTrustedContext(String certificate, com.evvato.mojo.api.security.SecurityManager securityMgr)
    {
        log.debug("getTrustStore() {}", certificate);

        SSLContext sslContext = null;
        // StringUtils.isEmpty treats null and "" alike, so both of them fall back to the platform
        // default context.
        if (StringUtils.isEmpty(certificate)) {
            log.info("SSLContext is platform default!");
            sslContext = getDefaultContext();
        } else if (securityMgr != null && securityMgr.getCertificateList().contains(certificate.toLowerCase())) {
            log.info("SSLContext is from SecurityManager!");
            sslContext = securityMgr.getSSLContext(certificate.toLowerCase());
        } else {
            log.info("SSLContext is custom load!");
            sslContext = getTrustedContext(certificate);
        }
        return sslContext;
    }

    /**
     * Parses the certificate string
     * @param pem
     * @return
     */
    private static byte[] parseCertificate(String pem)
    {
        byte[] decodedCertificate = null;
        // Removes the PEM header and footer lines and every space, CR and LF, so that only Base64
        // text remains. The basic decoder rejects any other character, such as a tab; that
        // exception is caught and the method returns null.
        String cert = pem.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "").replace(" ", "").replace("\r", "").replace("\n", "");
        try {
            decodedCertificate = Base64.getDecoder().decode(cert.getBytes());
        } catch (Exception e) {
            log.error("Exception at parseCertificate() {} {}", e.getClass().getSimpleName(), e.getLocalizedMessage());
        }
        return decodedCertificate;
    }

    /**
     * Returns a Certificate, with specified string instance
     * @param cert
     * @return
     */
    private static Certificate generateCertificate(byte[] cert)
    {
        Certificate certificate = null;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // The decoded bytes are read as one X.509 certificate; a null or malformed input
            // throws, and the exception is logged and turned into a null result.
            certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(cert));
        } catch (Exception e) {
            log.error("Exception at generateCertificate() {} {}", e.getClass().getSimpleName(), e.getLocalizedMessage());
        }
        return certificate;
    }

    /**
     * Creates a KeyStore
     * @param alias
     * @param certificate
     * @return
     */
    private static KeyStore loadServerKeyStore(String alias, Certificate certificate)
    {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty keystore, which must happen before any entry
            // can be set; the single trusted certificate is then stored under the given alias.
            keyStore.load(null, null);
            keyStore.setCertificateEntry(alias, certificate);
        } catch (Exception e) {
            log.error("Exception at loadKeyStore() {} {}", e.getClass().getSimpleName(), e.getLocalizedMessage());
        }
        return keyStore;
    }

    /**
     * Loads TrustManagerFactory
     * @param keyStore
     * @return
     */
    private static TrustManagerFactory loadTrustManagerFactory(KeyStore keyStore)
    {
        TrustManagerFactory trustManagerFactory = null;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with this keystore makes its certificates the trust anchors, instead of
            // the platform trust store.
            trustManagerFactory.init(keyStore);
        } catch (Exception e) {
            log.error("Exception at loadTrustManagerFactory() {} {}", e.getClass().getSimpleName(), e.getLocalizedMessage());
        }
        return trustManagerFactory;
    }

    /**
     * Generates a SSLContext using the Certificate specified
     * @param pem
     * @return
     */
    private static SSLContext getTrustedContext(String pem)
    {
    	// Parse Cert
        byte[] decodedCertificate       = parseCertificate(pem);
        Certificate certificate         = generateCertificate(decodedCertificate);
        KeyStore keyStore               = loadServerKeyStore("server", certificate);
        TrustManagerFactory trustMgrFac = loadTrustManagerFactory(keyStore);

        // A null factory means the earlier steps failed; no context is built and null is returned.
        if(trustMgrFac != null)
        {
        	try {
	            SSLContext sslCntxt = SSLContext.getInstance("TLS");
	            // Null key managers mean that no client certificate is offered; a null
	            // SecureRandom lets the provider use its default.
	            sslCntxt.init(null, trustMgrFac.getTrustManagers(), null);
	            return sslCntxt;
	        } catch (Exception e) {
	            log.error("Exception at getTrustedContext() {} {}", e.getClass().getSimpleName(), e.getLocalizedMessage());
	        }
        }
        else
        	log.error("Unable to load TrustManagerFactory with \"server\" certificate.");

        return null;
    }

    /**
     * Creates a Default SSLContext with the platform's default TrustManager.
     * @return
     */
    public static SSLContext getDefaultContext(){

        try
        {
            SSLContext sscntxt = SSLContext.getInstance("TLS");
            // Null key and trust managers make JSSE use its default managers, so peers are checked
            // against the platform's default trust store.
            sscntxt.init(null, null, new SecureRandom());
            return sscntxt;
        }
        catch (Exception e)
        {
            log.error("Exception at getDefaultContext() {} {} ", e.getClass(), e.getLocalizedMessage());
        }

        return null;
    }
}
