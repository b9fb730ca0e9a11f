package ObnoRix.SSHClient;

import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;

/**
 * Describes a customizable entity, which is able to intercept
 * and modify incoming and outgoing data streams on a per-connection
 * basis.
 */
public class TElSSHForwardingIntercept extends TSBBaseObject {

	/**
	 * Fires when an incoming connection request is about to be accepted.
	 * Use this event to filter out the incoming connections to a limited set of trusted clients.
	 */
	protected TSBBoolean accept(TElSocket Socket){
		// The default answer is false; subclasses override this to decide for each socket.
		TSBBoolean result = TSBBoolean.assign(false);
		return result;
	}

	/**
	 * Fires when the forwarded channel is opened.
	 */
	protected void channelOpen(TElSSHForwardedConnection Conn){

	}

	/**
	 * Fires when there is some incoming data which may be intercepted and
	 * modified before being sent out to the client application.
	 *
	 * @param Conn forwarded channel
	 * @param Buffer data buffer
	 */
	protected void channelRead(TElSSHForwardedConnection Conn, byte[] Buffer){
		// By default the data passes to the client socket unchanged, and a null buffer becomes
		// zero bytes. An override replaces this forwarding, so it calls writeToSocket with
		// whatever should go out.
		writeToSocket(Conn, Buffer, 0, (Buffer != null) ? Buffer.length : 0);
	}

	/**
	 * Fires next to the forwarded channel being closed.
	 */
	protected void channelClose(TElSSHForwardedConnection Conn){

	}

	/**
	 * Fires when there is some incoming data which may be intercepted and
	 * modified before being sent to the SSH server over the secure channel.
	 *
	 * @param Conn forwarded channel
	 * @param Buffer data buffer
	 */
	protected void socketRead(TElSSHForwardedConnection Conn, byte[] Buffer){
		// By default the data goes to the SSH channel unchanged, and a null buffer becomes zero
		// bytes.
		writeToChannel(Conn, Buffer, 0, (Buffer != null) ? Buffer.length : 0);
	}

	/**
	 * Fires next to client socket being established.
	 *
	 * @param Conn forwarded channel
	 */
	protected void socketOpen(TElSSHForwardedConnection Conn){

	}

	/**
	 * Fires next to client socket being closed.
	 *
	 * @param Conn forwarded channel
	 */
	protected void socketClose(TElSSHForwardedConnection Conn){

	}

	/**
	 * Use this method to redirect the data to the forwarded SSH channel.
	 */
	protected final void writeToChannel(TElSSHForwardedConnection Conn, byte[] Buffer, int StartIndex, int Size){
		// This method is final, so subclasses cannot change how data is handed to the connection.
		Conn.writeToChannelBuffer(Buffer, StartIndex, Size);
	}

	/**
	 * Use this method to redirect the data to the client socket
	 * corresponding to the forwarded channel.
	 */
	protected final void writeToSocket(TElSSHForwardedConnection Conn, byte[] Buffer, int StartIndex, int Size){
		Conn.writeToSocketBuffer(Buffer, StartIndex, Size);
	}


	public TElSSHForwardingIntercept()  {
		super();
	}

	@Override
	public void Destroy(){
		super.Destroy();
	}


	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper() {
	}

}
