/*
 * Holds the credentials for one SSH client login and hands them to an Apache SSHD ClientSession.
 * The caller sets the fields, checks hasPassword or hasPKI, then calls setSessionPassword or
 * setSessionPKI to add that identity before authenticating. The fields are plain mutable state
 * with no locking.
 */
package com.evvato.mojo.driver.ipcomm.ssh.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import org.apache.commons.lang3.StringUtils;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The identities an SSH session logs in with: a password, or a private key (PEM) and, when it is encrypted, its passphrase.
 */
public class SSHAuthConfiguration {
    private static final Logger log = LoggerFactory.getLogger(SSHAuthConfiguration.class);

    private String username = null;
    private String password = null;
    private String privateKey = null;
    private String passphrase = null;
    /**
     * Defaults to 120000; this class only stores it, so the caller that authenticates must apply
     * it.
     */
    private int authTimeOut = 120000;

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public void setAuthTimeOut(int authTimeOut) {
        this.authTimeOut = authTimeOut;
    }

    public int getAuthTimeOut() {
        return authTimeOut;
    }

    public boolean hasPassword() {
        // StringUtils.isEmpty counts both null and "" as no password, while a string of spaces
        // still counts as one.
        return !StringUtils.isEmpty(password);
    }

    public boolean hasPKI() {
        return !StringUtils.isEmpty(privateKey);
    }

    /**
     * Adds the password identity to the session.
     */
    public boolean setSessionPassword(ClientSession session) {
        // Does not check hasPassword first, so a null password is passed on unchanged, and the
        // result is true in every case.
        session.addPasswordIdentity(password);
        return true;
    }

    /**
     * Loads the private key (decrypted with the passphrase when it is encrypted) and adds its key pairs to the session.
     */
    public boolean setSessionPKI(ClientSession session) {
        boolean added = false;
        try {
            // The PEM text becomes UTF-8 bytes, and the resource name only labels that source; the
            // provider supplies the passphrase when the key is encrypted.
            Iterable<KeyPair> keys = SecurityUtils.loadKeyPairIdentities(session, NamedResource.ofName("privatekey"),
                    new ByteArrayInputStream(privateKey.getBytes(StandardCharsets.UTF_8)),
                    FilePasswordProvider.of(passphrase));
            for (KeyPair key : keys) {
                session.addPublicKeyIdentity(key);
                // True once at least one key pair is added, so an empty result leaves it false.
                added = true;
            }
        } catch (Exception e) {
            // Any failure, such as a null privateKey or an unreadable key, is logged and returned
            // as false rather than thrown.
            log.error("Exception at setSessionPKI() {} {}", e.getClass().getSimpleName(), e.getLocalizedMessage());
        }
        return added;
    }
}
