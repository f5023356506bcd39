package com.evvato.mojo.driver.ipcomm.ssh.client;

import com.evvato.mojo.api.driver.DriverContext;

public class SSHClientPersistentDriverAdapter extends SSHClientDriverAdapter
{
    public SSHClientPersistentDriverAdapter(DriverContext clientDriverContext)
    {
        super(clientDriverContext);
        //A session idle of 0 keeps the session open with no idle timeout
        setSessionIdle(0);
    }
    
}
