/*
 * Opens an SSH shell over Apache MINA SSHD and relays its traffic to and from a listener.
 * connect() starts a client that reports to this object's session and channel callbacks, then
 * connects, sets the idle timeout and credentials, authenticates, and opens a shell whose output
 * goes into an in-memory buffer. When the channel opens, channelOpenSuccess marks the state
 * CONNECTED and starts a thread running run(), which hands buffered bytes to the listener until
 * the run flag is cleared. send() writes to the shell's input, and disconnect() closes the
 * channel, buffer, session and client in that order. Settings come from a configuration object,
 * and built-in defaults apply once stop() clears it.
 */
package com.evvato.mojo.driver.ipcomm.ssh.client;

import com.evvato.mojo.driver.ipcomm.ssh.util.SSHAuthConfiguration;
import com.evvato.mojo.driver.ipcomm.ssh.util.SSHConnectionConfiguration;
import com.evvato.mojo.driver.ipcomm.util.ConnectionState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.ClientBuilder;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelListener;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KexProposalOption;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.core.CoreModuleProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * SSH shell connection. Received data is accumulated in a buffer and passed
 * to the listener by a polling thread.
 */
public class SSHConnection implements Runnable, ChannelListener, SessionListener
{
    
    private static final Logger log = LoggerFactory.getLogger(SSHConnection.class);
    
    /**
     * May be null; every call to it is guarded, so a connection without a listener still works but
     * reports nothing.
     */
    private ISSHConnectionListener listener = null;
    
    private SSHConnectionConfiguration connectionConfig = null;
    
    /**
     * The client, session and shell are created by connect() and set back to null by disconnect().
     */
    private SshClient sshClient = null;
    private ClientSession clientSession = null;
    private ChannelShell channelShell = null;
    
    /**
     * Null until connect() runs, which first sets FAILED_CONNECT; only channelOpenSuccess sets
     * CONNECTED.
     */
    private ConnectionState connectedStatus = null;
    
    /**
     * Receives everything the remote shell writes; the polling thread drains it.
     */
    private ByteArrayOutputStream outStream = null;
    
    /**
     * Volatile so that a disconnect on another thread is seen by the polling loop in run().
     */
    private volatile boolean continueRunning = true;
    
    /**
     * @param hostname
     * @param port
     * @param connectionConfig
     * @param listener
     */
    public SSHConnection(String hostname,
            int port,
            SSHConnectionConfiguration connectionConfig,
            ISSHConnectionListener listener)
    {
        log.debug("SSHConnection({}, {})", hostname, port);
        
        setListener(listener);
        setConnectionConfig(connectionConfig);
        
        try
        {
            // If setHostName throws, setPort is skipped and the error only goes to the listener;
            // the object is still built.
            this.getConnectionConfig().setHostName(hostname);
            this.getConnectionConfig().setPort(port);
        }
        catch(UnknownHostException e1)
        {
            log.error("Exception at setHostName() {} {}", e1.getClass().getSimpleName(), e1.getLocalizedMessage());
            
            if(this.getListener() != null)
                getListener().handleConnectionError(e1);
        }
    }
    
    public InetAddress getHost()
    {
        return getConnectionConfig() != null ? getConnectionConfig().getHost() : null;
    }
    
    /**
     * Used only when no configuration is set, as after stop().
     */
    public static final int DEFAULT_PORT = 22;
    
    public int getPort()
    {
        return getConnectionConfig() != null ? getConnectionConfig().getPort() : DEFAULT_PORT;
    }
    
    public static final int DEFAULT_BUFFER_SIZE = 1024;
    
    private int getBufferSize()
    {
        return getConnectionConfig() != null ? getConnectionConfig().getBufferSize() : DEFAULT_BUFFER_SIZE;
    }
    
    /**
     * Milliseconds, as connect() passes it with TimeUnit.MILLISECONDS: 5000 is 5 seconds.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 5000;
    
    private int getTimeout()
    {
        return getConnectionConfig() != null ? getConnectionConfig().getTimeout() : DEFAULT_CONNECT_TIMEOUT;
    }
    
    /**
     * Milliseconds: 600000 is 10 minutes of idle time.
     */
    public static final int DEFAULT_SESSION_TIMEOUT = 600000;
    
    private int getSessionIdle()
    {
        return getConnectionConfig() != null ? getConnectionConfig().getSessionIdle() : DEFAULT_SESSION_TIMEOUT;
    }
    
    /**
     * Milliseconds: 120000 is 2 minutes for authentication.
     */
    public static final int DEFAULT_AUTH_TIMEOUT = 120000;
    
    private int getAuthTimeout()
    {
        // Falls back to the default when either the configuration or its auth part is null.
        return getConnectionConfig() != null && getConnectionConfig().getAuth() != null ? getConnectionConfig().getAuth().getAuthTimeOut() : DEFAULT_AUTH_TIMEOUT;
    }
    
    private SSHAuthConfiguration getSshConfig()
    {
        // Has no null guard, so a configuration with auth settings must be present before
        // connect() runs.
        return getConnectionConfig().getAuth();
    }
    
    /**
     * Convenience
     * @return
     */
    public boolean isConnected()
    {
        // Needs both a live client and the CONNECTED state, so it turns false once disconnect()
        // has cleared the client.
        return (getSshClient() != null && ConnectionState.CONNECTED.equals(getConnectedStatus()));
    }
    
    /**
     * 
     * @param sshClient
     * @param c
     */
    private void setKeyExchange(SshClient sshClient, SSHConnectionConfiguration c)
    {
        //WARNING: Enables all built-in DH key exchanges and signatures, including weaker ones, for legacy compatibility
        if(c.isLegacyKex())
        {
            // The setters replace the default lists from setUpDefaultClient; without the legacy
            // flag those defaults stay in place.
            sshClient.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, BuiltinDHFactories.VALUES, ClientBuilder.DH2KEX));
            sshClient.setSignatureFactories(new ArrayList<>(BuiltinSignatures.VALUES));
        }        
    }
    
    /**
     * Long.MAX_VALUE milliseconds, used so that the idle timeout never fires in practice.
     */
    public static final Duration MAX_DURATION = Duration.ofMillis(Long.MAX_VALUE);
    
    /**
     * 
     * @param clientSession
     * @param sessionIdle
     */
    private void setSessionIdleTime(ClientSession clientSession, int sessionIdle)
    {
        log.debug("Setting session idle time...");
        
        // The value is set on the parent resolver, the client, not on the session alone. A
        // positive idle of 600000 gives a 10-minute timeout; zero or a negative value gives
        // MAX_DURATION.
        if(sessionIdle > 0)
            CoreModuleProperties.IDLE_TIMEOUT.set(clientSession.getParentPropertyResolver(), Duration.ofMillis(this.getSessionIdle()));
        else
            CoreModuleProperties.IDLE_TIMEOUT.set(clientSession.getParentPropertyResolver(), MAX_DURATION);
    }
    
    /**
     * 
     * @param clientSession
     * @param sshAuthConfig
     * @return
     */
    private boolean checkSessionAuthentication(ClientSession clientSession, SSHAuthConfiguration sshAuthConfig)
    {
        // Password is applied first, then PKI. If both are configured, PKI's outcome decides the
        // result. If neither is, the result is false.
        boolean authSet = false;
        
        if(this.getSshConfig().hasPassword())
        {
            log.debug("Setting Password Identity...");
            authSet = this.getSshConfig().setSessionPassword(clientSession);
            
            if(Boolean.FALSE.equals(authSet))
                log.warn("Password was not set for the session!");
        }
        
        if(this.getSshConfig().hasPKI())
        {
            log.debug("Setting PKI Identity...");
            // Overwrites the password outcome: a set password with a failed PKI still gives false.
            authSet = this.getSshConfig().setSessionPKI(clientSession);
            
            if(Boolean.FALSE.equals(authSet))
                log.warn("PKI was not set for the session!");
        }
        
        return authSet;
    }
    
    public void connect()
    {
        log.debug("connect() called...");
        
        //Default to failed connection
        setConnectedStatus(ConnectionState.FAILED_CONNECT);
        
        log.debug("Starting SSHClient...");
        // A new client is built on each call, and the previous one is not reused.
        setSshClient(SshClient.setUpDefaultClient());
        
        //Set the values as configured
        this.setKeyExchange(getSshClient(), getConnectionConfig());
        
        // The listeners are registered before start() so that this connection's session and
        // channel events reach the callbacks below.
        getSshClient().addChannelListener(this);
        getSshClient().addSessionListener(this);
        getSshClient().start();
        
        log.debug("getSSHClient: {}", getClientSession());
        try
        {
            ClientSession clientSession = null;
            log.debug("Connecting SSHSession...");
            
            // Requires a resolved host, since getHost() is dereferenced here; a null host throws
            // into the catch below.
            ConnectFuture cf = getSshClient().connect(this.getSshConfig().getUsername(), this.getHost().getHostAddress(), this.getPort());
            // verify throws if the connection is not complete within the connect timeout, which
            // lands in the catch below.
            clientSession = cf.verify(this.getTimeout(), TimeUnit.MILLISECONDS).getSession();
            
            setSessionIdleTime(clientSession, this.getSessionIdle());
            
            // The boolean result is boxed here, so this is true only when authentication material
            // was applied.
            if(Boolean.TRUE.equals(this.checkSessionAuthentication(clientSession, this.getSshConfig())))
            {
                this.setClientSession(clientSession);
            }
            else
            {
                //Invalid
                log.error("Session not set - Invalid Configuration authentication properties.");
                
                if(this.getListener() != null)
                   getListener().handleConnectionError("Invalid Configuration authentication properties.", null);
                
                // Returning here skips authentication, the channel, and the final status report to
                // the listener.
                clientSession.close();
                
                //Exit the method now
                return;
            }
        }
        catch (Exception e1)
        {
            
            log.error("Exception at getSession() {} {}", e1.getClass().getSimpleName(), e1.getLocalizedMessage());
            
            if(this.getListener() != null)
                getListener().handleConnectionError(e1);
        }
        log.debug("getSSHSession: {}", getClientSession());
        
        try
        {
            log.debug("Authenticating SSHSession credentials...");
            // Waits up to the auth timeout for the server to accept the credentials.
            getClientSession().auth().verify(this.getAuthTimeout(), TimeUnit.MILLISECONDS);
        }
        catch(Exception e1)
        {
            log.error("Exception at getSession().auth() {} {}", e1.getClass().getSimpleName(), e1.getLocalizedMessage());
            if(this.getListener() != null)
                getListener().handleConnectionError(e1);
        }
        
        try
        {
            log.debug("Opening SSHChannel...");
            setChannelShell(getClientSession().createShellChannel());
            // The buffer's initial capacity is the configured buffer size; it still grows as data
            // arrives.
            setOutStream(new ByteArrayOutputStream(this.getBufferSize()));
            // The output is attached before open() so that the first bytes from the shell are
            // captured.
            getChannelShell().setOut(getOutStream());
            //Blocking
            getChannelShell().open().verify(this.getTimeout(), TimeUnit.MILLISECONDS);
        }
        catch (Exception e)
        {
            log.error("Exception at channel.open() {} {}", e.getClass().getSimpleName(), e.getLocalizedMessage());
            
            if(this.getListener() != null)
                getListener().handleConnectionError(e);
        }
        
        // Reports the status that holds at this point, which is either what the callbacks have set
        // or the FAILED_CONNECT default.
        if(this.getListener() != null)
            getListener().handleSocketStatus(getConnectedStatus());
    }
    
    public synchronized void disconnect()
    {
        this.disconnect(false);
    }
    
    /**
     * Synchronized so that stop() and the channel callbacks cannot tear down at the same time. The
     * flag is cleared first so the polling thread leaves its loop. The immediately argument is
     * passed to SSHD's close(boolean).
     */
    public synchronized void disconnect(boolean immediately)
    {
        log.debug("disconnect()");
        setContinueRunning(false);
        
        try
        {
            if(getChannelShell() != null)
                getChannelShell().close(immediately);
            
            channelShell = null;
            
            if(this.getOutStream() != null)
                getOutStream().close();
            
            setOutStream(null);
            
            if(getClientSession() != null)
                getClientSession().close(immediately);
            
            clientSession = null;
            
            if(getSshClient() != null)
                getSshClient().close(immediately);
            
            sshClient = null;
        }
        catch(Exception e)
        {
            //Ignore the exception and set to null
            channelShell = null;
            setOutStream(null);
            clientSession = null;
            sshClient = null;
        }
    }    
    
    /**
     * 
     * @param data
     */
    public void send(byte[] data)
    {
        log.debug("send({})", data);
        
        try
        {
            // The inverted input is the stream whose writes reach the remote shell's stdin. An
            // open channel is required, and only an IOException is passed to the listener.
            OutputStream os = getChannelShell().getInvertedIn();
            os.write(data);
            os.flush();
        }
        catch(IOException e2)
        {
            log.error("Exception at send() {} {}", e2.getClass().getSimpleName(), e2.getLocalizedMessage());
            if(this.getListener() != null)
                getListener().handleConnectionError(e2);
        }
    }
    
    @Override
    public void sessionCreated(Session session)
    {
        log.debug("sessionCreated: {}", session);
    }

    @Override
    public void sessionEstablished(Session session)
    {
        log.debug("sessionEstablished: {}", session);
    }

    @Override
    public void sessionDisconnect(Session session, int reason, String msg, String language, boolean initiator)
    {
        log.debug("sessionDisconnect: {} {} {}", session, reason, msg);
    }

    @Override
    public void sessionClosed(Session session)
    {
        log.debug("sessionClosed: {}", session);
    }    
    
    @Override
    public void sessionNegotiationStart(Session session, Map<KexProposalOption, String> clientProposal, Map<KexProposalOption, String> serverProposal)
    {
        log.info("sessionNegotiationStart: {}", session);
    }

    @Override
    public void sessionNegotiationEnd(Session session, Map<KexProposalOption, String> clientProposal, Map<KexProposalOption, String> serverProposal, Map<KexProposalOption, String> negotiatedOptions, Throwable reason)
    {
        log.info("sessionNegotiationEnd: {} {}", session, reason);
    }
    
    @Override
    public void sessionException(Session session, Throwable reason)
    {
        log.error("sessionException: {} {}", session, reason);
        
        if(this.getListener() != null)
            getListener().handleConnectionError(reason.getLocalizedMessage(), reason.getClass().getSimpleName());
    }

    @Override
    public void channelOpenSuccess(Channel channel)
    {
        log.debug("channelOpenSuccess: {}", channel);
        // The status is set before the thread starts and before the listener is told, so both
        // already see CONNECTED.
        setConnectedStatus(ConnectionState.CONNECTED);
        
        start();
        
        if(getListener() != null)
            getListener().handleSocketStatus(getConnectedStatus());
    }

    @Override
    public void channelOpenFailure(Channel channel, Throwable reason)
    {
        log.error("channelOpenFailure: {} {}", channel, reason);
        
        // Teardown finishes before the listener is notified, so the listener gets FAILED_CONNECT
        // with all resources already released.
        setConnectedStatus(ConnectionState.FAILED_CONNECT);
        disconnect();
        
        if(getListener() != null)
        {
            getListener().handleConnectionError(reason.getLocalizedMessage(), reason.getClass().getSimpleName());
            getListener().handleSocketStatus(getConnectedStatus());
        }
    }
    
    @Override
    public void channelClosed(Channel channel, Throwable reason)
    {
        log.debug("channelClosed: {} {}", channel, reason);
        
        // CLOSED replaces CONNECTED here, and disconnect() stops the polling thread.
        setConnectedStatus(ConnectionState.CLOSED);
        disconnect();
        
        if(getListener() != null)
            getListener().handleSocketStatus(getConnectedStatus());
    }
    
    /**
     * Starts the thread polling the receive buffer.
     */
    private void start()
    {
        // The flag must be set again before the thread starts, because an earlier disconnect() may
        // have left it false, and then run() would exit at once.
        this.setContinueRunning(true);
        
        Thread checkForRxInputThread = new Thread(this);
        checkForRxInputThread.start();
        Thread.yield();
    }

    /**
     * 
     * @param immediate
     */
    public void stop(boolean immediate)
    {
        // The configuration is cleared after teardown, so later getters return the defaults and
        // getHost() returns null.
        disconnect(immediate);
        this.setConnectionConfig(null);
    }
    
    public void stop()
    {
        stop(false);
    }
    
    
    @Override
    public void run()
    {
        //Poll the receive buffer, pass its contents to the listener and clear it
        while(this.isContinueRunning())
        {
            // A local copy is used so that a concurrent disconnect() nulling the field cannot
            // affect this pass.
            ByteArrayOutputStream out = getOutStream();
            if(getChannelShell() == null || out == null)
            {
                //User had disconnected prior to receive cycle
            }
            else if(out.size() > 0)
            {
                byte[] rx;
                // ByteArrayOutputStream's write also locks this same object, so the shell cannot
                // add bytes between the copy and the reset.
                synchronized(out)
                {
                    //Take and clear in one step, so that no byte written in between is lost
                    rx = out.toByteArray();
                    out.reset();
                }
                log.debug("SSHChannel rx: {}", rx);
                
                if(getListener() != null)
                    getListener().handleReceive(rx.length, rx);
            }
        }
    }

    
    
    private void setListener(ISSHConnectionListener listener)
    {
        this.listener = listener;
    }
    
    private ISSHConnectionListener getListener()
    {
        return listener;
    }

    /**
     * Public so callers can swap settings; stop() passes null here.
     */
    public void setConnectionConfig(SSHConnectionConfiguration connectionConfig)
    {
        this.connectionConfig = connectionConfig;
    }

    private SSHConnectionConfiguration getConnectionConfig()
    {
        return connectionConfig;
    }
    
    private void setSshClient(SshClient sshClient)
    {
        this.sshClient = sshClient;
    }

    private SshClient getSshClient()
    {
        return sshClient;
    }
    
    private void setClientSession(ClientSession clientSession)
    {
        this.clientSession = clientSession;
    }

    private ClientSession getClientSession()
    {
        return clientSession;
    }
    
    private void setChannelShell(ChannelShell channelShell)
    {
        this.channelShell = channelShell;
    }
    
    private ChannelShell getChannelShell()
    {
        return channelShell;
    }

    /**
     * Written by connect() and by the SSHD channel callbacks.
     */
    private void setConnectedStatus(ConnectionState connectedStatus)
    {
        this.connectedStatus = connectedStatus;
    }

    public ConnectionState getConnectedStatus()
    {
        return connectedStatus;
    }

    private void setOutStream(ByteArrayOutputStream outStream)
    {
        this.outStream = outStream;
    }

    private ByteArrayOutputStream getOutStream()
    {
        return outStream;
    }
    
    /**
     * Set by start() and cleared by disconnect(); read by the polling loop in run().
     */
    private void setContinueRunning(boolean continueRunning)
    {
        this.continueRunning = continueRunning;
    }
    
    private boolean isContinueRunning()
    {
        return continueRunning;
    }

    
}
