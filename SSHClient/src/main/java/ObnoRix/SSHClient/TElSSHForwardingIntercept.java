package ObnoRix.SSHClient;

import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;

/**
 * This class can be used to intercept the forwarding communication.
 */
public class TElSSHForwardingIntercept extends TSBBaseObject  {

    /**
     * The routine is triggered when an incoming connection arrives on the listening socket.
     * @param Socket A TElSocket instance representing incoming connection.
     * @return A boolean value; when TRUE, the listening thread closes the incoming socket.
     * The default implementation returns FALSE.
     */
    protected TSBBoolean accept(TElSocket Socket) {
        // A new holder is returned on each call; the listening thread copies it into its own
        // Reject flag, so a subclass may return any holder.
        TSBBoolean result = new TSBBoolean();

        TSBBoolean.assign(false).fpcDeepCopy(result);

        return result;
    }

    /**
     * The routine is triggered when the remote peer opens a channel.
     * @param Conn A TElSSHForwardedConnection instance representing the connection.
     */
    protected void channelOpen(TElSSHForwardedConnection Conn) {
        // do nothing
    }

    /**
     * The routine is triggered when there is some data received over the SSH channel. By default the data is written to the socket.
     * @param Conn A TElSSHForwardedConnection instance representing the connection.
     * @param Buffer Channel data.
     */
    protected void channelRead(TElSSHForwardedConnection Conn, byte [ ] Buffer) {
        // A null buffer is forwarded with a size of zero rather than read for its length.
        writeToSocket(Conn, Buffer, 0, (Buffer != null ? Buffer.length : 0));
    }

    /**
     * The routine is triggered when the connection has been closed on remote peer's side.
     * @param Conn A TElSSHForwardedConnection instance representing the connection.
     */
    protected void channelClose(TElSSHForwardedConnection Conn) {
        // do nothing
    }

    /**
     * The routine is triggered when some data is read from the socket. By default the data is written to the channel.
     * @param Conn A TElSSHForwardedConnection instance representing the connection.
     * @param Buffer Socket data.
     */
    protected void socketRead(TElSSHForwardedConnection Conn, byte [ ] Buffer) {
        // As in channelRead, a null buffer is forwarded to the channel with a size of zero.
        writeToChannel(Conn, Buffer, 0, (Buffer != null ? Buffer.length : 0));
    }

    /**
     * The method is called when the socket has been open.
     * @param Conn A TElSSHForwardedConnection instance representing the connection.
     */
    protected void socketOpen(TElSSHForwardedConnection Conn) {
        // do nothing
    }

    /**
     * The method is called when the socket has been closed.
     * @param Conn A TElSSHForwardedConnection instance representing the connection.
     */
    protected void socketClose(TElSSHForwardedConnection Conn) {
        // do nothing
    }

    /**
     * The method writes data to the SSH channel.
     * @param Conn A TElSSHForwardedConnection instance representing the connection.
     * @param Buffer Buffer to be written.
     */
    protected final void writeToChannel(TElSSHForwardedConnection Conn, byte []  Buffer, int StartIndex, int Size) {
        // Final, so an overridden read hook can still pass data through. StartIndex and Size are
        // handed on as given.
        Conn.writeToChannelBuffer(Buffer, StartIndex, Size);
    }

    /**
     * The method writes data to the socket.
     * @param Conn A TElSSHForwardedConnection instance representing the connection.
     * @param Buffer Buffer to be written.
     */
    protected final void writeToSocket(TElSSHForwardedConnection Conn, byte []  Buffer, int StartIndex, int Size) {
        // Overrides of channelRead that change or drop data should still call this to deliver what
        // the socket side expects.
        Conn.writeToSocketBuffer(Buffer, StartIndex, Size);
    }

    public void Destroy() {
        super.Destroy();
    }

}
