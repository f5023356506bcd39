/*
 * Stand-in for the Mojo host, which is not to be had: the console that plays its part for one
 * driver instance of AMX-IPComm. Not the maker's code.
 */
package com.evvato.mojo.console;

import com.evvato.mojo.api.security.SecurityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The host's CA-cert domain: the PEM files of one folder, each under its file name less the extension. */
public class FolderSecurityManager implements SecurityManager {
    private final File folder;

    public FolderSecurityManager(File folder) {
        this.folder = folder;
    }

    @Override
    public List<String> getCertificateList() {
        List<String> aliases = new ArrayList<>();
        File[] files = folder.listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            aliases.add(alias(file));
        }
        return aliases;
    }

    @Override
    public SSLContext getSSLContext(String alias) {
        File[] files = folder.listFiles(file -> file.isFile() && alias(file).equals(alias));
        if (files == null || files.length == 0) {
            return null;
        }
        try (InputStream in = new FileInputStream(files[0])) {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry(alias, CertificateFactory.getInstance("X.509").generateCertificate(in));
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("Certificate " + alias + " not loaded", e);
        }
    }

    private static String alias(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name).toLowerCase();
    }
}
