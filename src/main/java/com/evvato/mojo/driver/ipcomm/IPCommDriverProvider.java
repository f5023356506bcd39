/*
 * Registers an OSGi component that acts as both driver provider and documentation provider for the
 * IP communication drivers, and turns each driver id string into a new adapter instance. The
 * container must bind the mandatory security manager through setSecurityManager before the
 * component is activated. The TCP client, WS client and HTTP client adapters receive that manager
 * when they are constructed. The other adapters get only the driver context. Each createAdapter
 * call builds a fresh adapter, so adapters never share state through the provider. The
 * constructor's metadata and a bundled markdown readme are exposed through the documentation
 * methods.
 */
package com.evvato.mojo.driver.ipcomm;

import com.evvato.mojo.api.doc.DocProvider;
import com.evvato.mojo.api.driver.DriverContext;
import com.evvato.mojo.api.driver.DriverProvider;
import com.evvato.mojo.api.thing.exception.ThingException;
import com.evvato.mojo.driver.ipcomm.http.client.HTTPClientDriverAdapter;
import com.evvato.mojo.driver.ipcomm.ssh.client.SSHClientDriverAdapter;
import com.evvato.mojo.driver.ipcomm.ssh.client.SSHClientPersistentDriverAdapter;
import com.evvato.mojo.driver.ipcomm.tcp.client.TCPClientDriverAdapter;
import com.evvato.mojo.driver.ipcomm.tcp.client.TCPClientPersistentDriverAdapter;
import com.evvato.mojo.driver.ipcomm.tcp.client.TLSClientPersistentDriverAdapter;
import com.evvato.mojo.driver.ipcomm.udp.client.UDPClientDriverAdapter;
import com.evvato.mojo.driver.ipcomm.udp.client.UDPTransmitterDriverAdapter;
import com.evvato.mojo.driver.ipcomm.udp.server.UDPReceiverDriverAdapter;
import com.evvato.mojo.driver.ipcomm.ws.client.WSClientDriverAdapter;
import com.evvato.mojo.driver.ipcomm.ws.client.WSClientPersistentDriverAdapter;
import com.evvato.mojo.driver.ipcomm.ws.client.WSSClientPersistentDriverAdapter;
import com.evvato.mojo.thing.driver.AbstractDriverProvider;
import com.evvato.mojo.thing.driver.adapter.Adapter;

import java.io.IOException;
import java.io.InputStream;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <div class='tag-line'><p>Connection Manager for IP Communication driver</p></div>
 */
@Component(service = { DriverProvider.class, DocProvider.class }, immediate = true)
public class IPCommDriverProvider extends AbstractDriverProvider 
                                  implements DriverProvider, DocProvider {
    
    private final static Logger log = LoggerFactory.getLogger(IPCommDriverProvider.class);
    
    // Stays null until the container binds it, then is passed unchanged to the three adapters that
    // take it.
    private com.evvato.mojo.api.security.SecurityManager securityMgr;
    
    // The reference is mandatory, so Declarative Services does not activate the component without
    // it, and each bind replaces the stored manager.
    @Reference(cardinality = ReferenceCardinality.MANDATORY)
    public void setSecurityManager(com.evvato.mojo.api.security.SecurityManager sm) {
        this.securityMgr = sm;
    }
    
    /**
     * Creates the provider and sets its metadata.
     * 
     * @throws IOException 
     * @throws ThingException 
     */
    public IPCommDriverProvider() throws IOException, ThingException {
        // The provider identifier goes to the base class; the metadata fields assigned next are
        // not declared here, so they come from the superclass.
        super("AMX-IPComm");
        version = "1.0.4";
        name = "IP Communications Provider";
        manufacturer = "Harman AMX";
        description = "IP Communication Drivers.";
    }
    
    /**
     * Returns the Adapter implementation for the given driver id, or null if none matches.
     * 
     * @return the adapter
     */
    public Adapter createAdapter(String driverId, DriverContext context) {
        // Ids are matched exactly and case-sensitively; a null id makes the string switch throw
        // NullPointerException instead of reaching default.
        switch (driverId) {
        // TCP
            case "ipcomm.tcp.client.persistent" :
                return new TCPClientPersistentDriverAdapter(context);
            case "ipcomm.tls.client.persistent" :
                return new TLSClientPersistentDriverAdapter(context);

        // UDP    
            case "ipcomm.udp.client.transmit" :
                return new UDPTransmitterDriverAdapter(context);
            case "ipcomm.udp.server" :
                return new UDPReceiverDriverAdapter(context);
            
        // SSH
            case "ipcomm.ssh.client.persistent" :
                return new SSHClientPersistentDriverAdapter(context);
                
        // TCP       
            case "ipcomm.tcp.client":
                // The non-persistent TCP client, the WS client and the HTTP client are the only
                // adapters built with the security manager as a second argument.
                return new TCPClientDriverAdapter(context, securityMgr);
            
        // SSH    
            case "ipcomm.ssh.client":
                return new SSHClientDriverAdapter(context);
                
        // UDP 
            case "ipcomm.udp.client":
                return new UDPClientDriverAdapter(context);
            
        // WS    
            case "ipcomm.ws.client":
                return new WSClientDriverAdapter(context, securityMgr);

        // WS Persistent 
            case "ipcomm.ws.client.persistent":
                return new WSClientPersistentDriverAdapter(context);
                
        // WSS Persistent 
            case "ipcomm.wss.client.persistent":
                return new WSSClientPersistentDriverAdapter(context);

        // HTTP
            case "ipcomm.http.client":
                return new HTTPClientDriverAdapter(context, securityMgr);
                
        
            // Unknown ids log an error and return null, so callers must check the result before
            // using it.
            default:
                log.error("unable to find adapter for {}", driverId);
                return null;
        }
    }

    public String scope() {
        return "driver";
    }

    @Override
    public InputStream readme() {
       // The resource is looked up from the class loader root; the stream is null when the
       // markdown file is not packaged.
       return this.getClass().getClassLoader().getResourceAsStream("amxipcomm.md");
    }
    
    @Override
    public String description() {
        return this.description;
        
    }

    @Override
    public String id() {
        // This documentation id is lower case, while the identifier passed to the superclass
        // constructor is upper case.
        return "amx-ipcomm";
    }
}
