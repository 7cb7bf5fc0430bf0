package im.common.io;

import im.common.ProgramError;

import java.io.IOException;
import java.net.ServerSocket;

public class Sockets
{
    /**
     * A port that nothing listens on at the moment, as the system hands it out.
     */
    public static int freePort()
    {
        // Port 0 lets the system pick; closing on return frees it, so others may take it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
        catch (IOException theException)
        {
            throw ProgramError.insteadOf(theException);
        }
    }
}
