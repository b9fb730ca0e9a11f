package ObnoRix.SSLServer;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
* <p>Stores session context information.</p>
*/
public class TSBSessionContext extends TObject {
	public byte[] SessionID;

	public byte[] MasterKey;

	public int Version;

	public int StartTime;

	public boolean AuthDone;

	public boolean FreeOnRelease;

	public TObject SessionInfo;

	/**
	 * Wipes SessionID and MasterKey through SBUtils.releaseArray. SessionInfo is only dropped from
	 * this object, not released, and Version, StartTime and the flags keep their values.
	 */
	public final void cleanup() {
		// each array is wiped through a one-element holder and the released value written back
		byte[][] sessionIDRef = new byte[1][];
		system.fpc_initialize_array_dynarr(sessionIDRef, 0);
		sessionIDRef[0] = SessionID;
		SBUtils.releaseArray(sessionIDRef);
		SessionID = sessionIDRef[0];
		byte[][] masterKeyRef = new byte[1][];
		system.fpc_initialize_array_dynarr(masterKeyRef, 0);
		masterKeyRef[0] = MasterKey;
		SBUtils.releaseArray(masterKeyRef);
		MasterKey = masterKeyRef[0];
		SessionInfo = null;
	}

}
