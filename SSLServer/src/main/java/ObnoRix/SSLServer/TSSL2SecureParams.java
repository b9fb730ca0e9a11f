/*
 * Groups eleven byte-array values (session ID, challenge, connection ID, master key, per-direction
 * MAC secrets, keys and IVs, and a certificate challenge) with a cipher suite record.
 * fpcInitializeRec sets every array to empty, and cleanup hands each array to SBUtils.releaseArray
 * and keeps what it leaves. clone and fpcDeepCopy copy the record into another instance. The
 * cipher suite is copied through its own fpcDeepCopy, while the arrays are shared by reference, so
 * two copies point at the same byte arrays.
 */
package ObnoRix.SSLServer;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseRecordType;
import org.freepascal.rtl.system;

public final class TSSL2SecureParams extends FpcBaseRecordType {
	public byte[] SessionID;

	public byte[] Challenge;

	public byte[] ConnectionID;

	/**
	 * Created along with the record and touched by neither fpcInitializeRec nor cleanup, so its
	 * contents survive a cleanup.
	 */
	public TSSLCipherSuite CipherSuite = new TSSLCipherSuite();

	public byte[] MasterKey;

	public byte[] ClientWriteMACSecret;

	public byte[] ServerWriteMACSecret;

	public byte[] ClientWriteKey;

	public byte[] ServerWriteKey;

	public byte[] ClientWriteIV;

	public byte[] ServerWriteIV;

	public byte[] CertificateChallenge;

	/**
	 * Empty arrays rather than null let later code read lengths without a null check; CipherSuite
	 * is not reset here.
	 */
	public final void fpcInitializeRec() {
		SessionID = new byte[0];
		Challenge = new byte[0];
		ConnectionID = new byte[0];
		MasterKey = new byte[0];
		ClientWriteMACSecret = new byte[0];
		ServerWriteMACSecret = new byte[0];
		ClientWriteKey = new byte[0];
		ServerWriteKey = new byte[0];
		ClientWriteIV = new byte[0];
		ServerWriteIV = new byte[0];
		CertificateChallenge = new byte[0];
	}

	public final void cleanup() {
		// each array is wiped through a one-element holder and the released value written back
		byte[][] sessionIDRef = new byte[1][];
		system.fpc_initialize_array_dynarr(sessionIDRef, 0);
		// The field is loaded into the holder only after the holder is initialized, so
		// releaseArray sees the current array. The line after the call copies back whatever the
		// holder then contains, keeping the field equal to what releaseArray left.
		sessionIDRef[0] = SessionID;
		SBUtils.releaseArray(sessionIDRef);
		SessionID = sessionIDRef[0];

		byte[][] challengeRef = new byte[1][];
		system.fpc_initialize_array_dynarr(challengeRef, 0);
		challengeRef[0] = Challenge;
		SBUtils.releaseArray(challengeRef);
		Challenge = challengeRef[0];

		byte[][] connectionIDRef = new byte[1][];
		system.fpc_initialize_array_dynarr(connectionIDRef, 0);
		connectionIDRef[0] = ConnectionID;
		SBUtils.releaseArray(connectionIDRef);
		ConnectionID = connectionIDRef[0];

		byte[][] masterKeyRef = new byte[1][];
		system.fpc_initialize_array_dynarr(masterKeyRef, 0);
		masterKeyRef[0] = MasterKey;
		SBUtils.releaseArray(masterKeyRef);
		MasterKey = masterKeyRef[0];

		byte[][] clientWriteMACSecretRef = new byte[1][];
		system.fpc_initialize_array_dynarr(clientWriteMACSecretRef, 0);
		clientWriteMACSecretRef[0] = ClientWriteMACSecret;
		SBUtils.releaseArray(clientWriteMACSecretRef);
		ClientWriteMACSecret = clientWriteMACSecretRef[0];

		byte[][] serverWriteMACSecretRef = new byte[1][];
		system.fpc_initialize_array_dynarr(serverWriteMACSecretRef, 0);
		serverWriteMACSecretRef[0] = ServerWriteMACSecret;
		SBUtils.releaseArray(serverWriteMACSecretRef);
		ServerWriteMACSecret = serverWriteMACSecretRef[0];

		byte[][] clientWriteKeyRef = new byte[1][];
		system.fpc_initialize_array_dynarr(clientWriteKeyRef, 0);
		clientWriteKeyRef[0] = ClientWriteKey;
		SBUtils.releaseArray(clientWriteKeyRef);
		ClientWriteKey = clientWriteKeyRef[0];

		byte[][] serverWriteKeyRef = new byte[1][];
		system.fpc_initialize_array_dynarr(serverWriteKeyRef, 0);
		serverWriteKeyRef[0] = ServerWriteKey;
		SBUtils.releaseArray(serverWriteKeyRef);
		ServerWriteKey = serverWriteKeyRef[0];

		byte[][] clientWriteIVRef = new byte[1][];
		system.fpc_initialize_array_dynarr(clientWriteIVRef, 0);
		clientWriteIVRef[0] = ClientWriteIV;
		SBUtils.releaseArray(clientWriteIVRef);
		ClientWriteIV = clientWriteIVRef[0];

		byte[][] serverWriteIVRef = new byte[1][];
		system.fpc_initialize_array_dynarr(serverWriteIVRef, 0);
		serverWriteIVRef[0] = ServerWriteIV;
		SBUtils.releaseArray(serverWriteIVRef);
		ServerWriteIV = serverWriteIVRef[0];

		byte[][] certificateChallengeRef = new byte[1][];
		system.fpc_initialize_array_dynarr(certificateChallengeRef, 0);
		certificateChallengeRef[0] = CertificateChallenge;
		SBUtils.releaseArray(certificateChallengeRef);
		CertificateChallenge = certificateChallengeRef[0];

	}

	@Override
	public final Object clone() {
		TSSL2SecureParams tmp = new TSSL2SecureParams();
		// result and tmp name the same new record; result is returned as Object to match the clone
		// signature.
		Object result = null;
		result = tmp;
		tmp.SessionID = SessionID;
		tmp.Challenge = Challenge;
		tmp.ConnectionID = ConnectionID;
		// Only the cipher suite is copied into tmp's own CipherSuite. The arrays around it are
		// assigned by reference, so changing bytes in one record shows in the clone.
		CipherSuite.fpcDeepCopy(tmp.CipherSuite);
		tmp.MasterKey = MasterKey;
		tmp.ClientWriteMACSecret = ClientWriteMACSecret;
		tmp.ServerWriteMACSecret = ServerWriteMACSecret;
		tmp.ClientWriteKey = ClientWriteKey;
		tmp.ServerWriteKey = ServerWriteKey;
		tmp.ClientWriteIV = ClientWriteIV;
		tmp.ServerWriteIV = ServerWriteIV;
		tmp.CertificateChallenge = CertificateChallenge;
		return result;
	}

	public final void fpcDeepCopy(FpcBaseRecordType result) {
		TSSL2SecureParams res = null;
		// The cast throws ClassCastException unless result is a TSSL2SecureParams, and every field
		// of res is then overwritten.
		res = (TSSL2SecureParams)result;
		res.SessionID = SessionID;
		res.Challenge = Challenge;
		res.ConnectionID = ConnectionID;
		// res keeps its own CipherSuite object, which takes on this one's contents; the arrays are
		// shared, as in clone.
		CipherSuite.fpcDeepCopy(res.CipherSuite);
		res.MasterKey = MasterKey;
		res.ClientWriteMACSecret = ClientWriteMACSecret;
		res.ServerWriteMACSecret = ServerWriteMACSecret;
		res.ClientWriteKey = ClientWriteKey;
		res.ServerWriteKey = ServerWriteKey;
		res.ClientWriteIV = ClientWriteIV;
		res.ServerWriteIV = ServerWriteIV;
		res.CertificateChallenge = CertificateChallenge;
	}

}
