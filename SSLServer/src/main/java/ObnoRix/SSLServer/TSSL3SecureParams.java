/*
 * Holds the SSL3 state of one connection: client and server randoms, session ID, master secret,
 * the current and previous cipher suites, and the MAC secrets, keys and IVs for each direction.
 * The constructor creates both cipher-suite records, and fpcInitializeRec sets every byte-array
 * field to an empty array. cleanup passes each array to SBUtils.releaseArray and stores back
 * whatever that call leaves. clone and fpcDeepCopy copy the record, duplicating the two suites but
 * sharing the byte arrays.
 */
package ObnoRix.SSLServer;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseRecordType;
import org.freepascal.rtl.system;

public final class TSSL3SecureParams extends FpcBaseRecordType // Contains all connection-specific parameters required to handle SSL3 secured data
{
	public byte[] ClientRandom;
	public byte[] ServerRandom;
	public byte[] SessionID;
	public TSSLCipherSuite PrevCipherSuite;
	public TSSLCipherSuite CipherSuite;
	public byte[] MasterSecret;
	public byte[] ClientWriteMACSecret;
	public byte[] ServerWriteMACSecret;
	public byte[] PrevClientWriteMACSecret;
	public byte[] PrevServerWriteMACSecret;
	public byte[] ClientWriteKey;
	public byte[] ServerWriteKey;
	public byte[] ClientWriteIV;
	public byte[] ServerWriteIV;

	/**
	 * Each of the twelve byte-array fields goes through the same steps: it is wrapped in a
	 * one-slot holder, SBUtils.releaseArray acts on that slot, and the slot is written back to the
	 * field. The two cipher-suite records are left untouched.
	 */
	public final void cleanup()
	{
		var tempVar = new byte[1][];
		// Runs the runtime's array initialization on slot 0 of the holder. The field value is
		// stored there on the next step, replacing whatever this set.
		system.fpc_initialize_array_dynarr(tempVar, 0);
		var tempRefVar = tempVar;
		tempRefVar[0] = ClientRandom;
		SBUtils.releaseArray(tempRefVar);
		// Writing the slot back is what lets releaseArray change the field. Without it, the field
		// would keep its old reference.
		ClientRandom = tempRefVar[0];
		var tempVar2 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar2, 0);
		var tempRefVar2 = tempVar2;
		tempRefVar2[0] = ServerRandom;
		SBUtils.releaseArray(tempRefVar2);
		ServerRandom = tempRefVar2[0];
		var tempVar3 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar3, 0);
		var tempRefVar3 = tempVar3;
		tempRefVar3[0] = SessionID;
		SBUtils.releaseArray(tempRefVar3);
		SessionID = tempRefVar3[0];
		var tempVar4 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar4, 0);
		var tempRefVar4 = tempVar4;
		tempRefVar4[0] = MasterSecret;
		SBUtils.releaseArray(tempRefVar4);
		MasterSecret = tempRefVar4[0];
		var tempVar5 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar5, 0);
		var tempRefVar5 = tempVar5;
		tempRefVar5[0] = ClientWriteMACSecret;
		SBUtils.releaseArray(tempRefVar5);
		ClientWriteMACSecret = tempRefVar5[0];
		var tempVar6 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar6, 0);
		var tempRefVar6 = tempVar6;
		tempRefVar6[0] = ServerWriteMACSecret;
		SBUtils.releaseArray(tempRefVar6);
		ServerWriteMACSecret = tempRefVar6[0];
		var tempVar7 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar7, 0);
		var tempRefVar7 = tempVar7;
		tempRefVar7[0] = PrevClientWriteMACSecret;
		SBUtils.releaseArray(tempRefVar7);
		PrevClientWriteMACSecret = tempRefVar7[0];
		var tempVar8 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar8, 0);
		var tempRefVar8 = tempVar8;
		tempRefVar8[0] = PrevServerWriteMACSecret;
		SBUtils.releaseArray(tempRefVar8);
		PrevServerWriteMACSecret = tempRefVar8[0];
		var tempVar9 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar9, 0);
		var tempRefVar9 = tempVar9;
		tempRefVar9[0] = ClientWriteKey;
		SBUtils.releaseArray(tempRefVar9);
		ClientWriteKey = tempRefVar9[0];
		var tempVar10 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar10, 0);
		var tempRefVar10 = tempVar10;
		tempRefVar10[0] = ServerWriteKey;
		SBUtils.releaseArray(tempRefVar10);
		ServerWriteKey = tempRefVar10[0];
		var tempVar11 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar11, 0);
		var tempRefVar11 = tempVar11;
		tempRefVar11[0] = ClientWriteIV;
		SBUtils.releaseArray(tempRefVar11);
		ClientWriteIV = tempRefVar11[0];
		var tempVar12 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar12, 0);
		var tempRefVar12 = tempVar12;
		tempRefVar12[0] = ServerWriteIV;
		SBUtils.releaseArray(tempRefVar12);
		ServerWriteIV = tempRefVar12[0];
	}

	/**
	 * Builds a fresh record whose constructor already supplies the two suite objects that
	 * fpcDeepCopy copies into, then fills that record.
	 */
	@Override
	public final Object clone()
	{
		TSSL3SecureParams result = new TSSL3SecureParams();
		fpcDeepCopy(result);
		return result;
	}

	/**
	 * Both suite fields must be non-null in this record and in the destination, because suites are
	 * copied into the destination's existing objects. Byte arrays are assigned by reference, so
	 * the source and the copy share the same array objects, and a change to their contents through
	 * one shows through the other.
	 */
	public final void fpcDeepCopy(FpcBaseRecordType dest)
	{
		TSSL3SecureParams res = (TSSL3SecureParams) dest;
		res.ClientRandom = ClientRandom;
		res.ServerRandom = ServerRandom;
		res.SessionID = SessionID;
		PrevCipherSuite.fpcDeepCopy(res.PrevCipherSuite);
		CipherSuite.fpcDeepCopy(res.CipherSuite);
		res.MasterSecret = MasterSecret;
		res.ClientWriteMACSecret = ClientWriteMACSecret;
		res.ServerWriteMACSecret = ServerWriteMACSecret;
		res.PrevClientWriteMACSecret = PrevClientWriteMACSecret;
		res.PrevServerWriteMACSecret = PrevServerWriteMACSecret;
		res.ClientWriteKey = ClientWriteKey;
		res.ServerWriteKey = ServerWriteKey;
		res.ClientWriteIV = ClientWriteIV;
		res.ServerWriteIV = ServerWriteIV;
	}

	/**
	 * Byte-array fields are null after construction. This call gives each one an empty array, so
	 * their lengths read as 0 rather than failing on null. The suites stay as the constructor made
	 * them.
	 */
	public final void fpcInitializeRec()
	{
		ClientRandom = new byte[0];
		ServerRandom = new byte[0];
		SessionID = new byte[0];
		MasterSecret = new byte[0];
		ClientWriteMACSecret = new byte[0];
		ServerWriteMACSecret = new byte[0];
		PrevClientWriteMACSecret = new byte[0];
		PrevServerWriteMACSecret = new byte[0];
		ClientWriteKey = new byte[0];
		ServerWriteKey = new byte[0];
		ClientWriteIV = new byte[0];
		ServerWriteIV = new byte[0];
	}

	/**
	 * Only the suite records are created here. The byte arrays stay null until fpcInitializeRec
	 * runs or a caller assigns them.
	 */
	public TSSL3SecureParams()
	{
		TSSL3SecureParams tempRecord = this;
		tempRecord.PrevCipherSuite = new TSSLCipherSuite();
		tempRecord.CipherSuite = new TSSLCipherSuite();
	}
}
