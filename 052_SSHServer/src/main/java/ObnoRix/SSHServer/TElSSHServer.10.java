/*
 * Handles the server's side of two SSH key-exchange messages: a C25519 init carrying the client's
 * ephemeral value, and group-exchange requests in a three-value form and a one-value form. The
 * C25519 path first finds the host key in getKeyStorage() and checks the client value. It then
 * derives the shared secret and hashes the handshake transcript into a 32-byte exchange hash, from
 * which it derives session keys; it signs that hash and sends the reply. The group-exchange
 * parsers only store the requested sizes in the shared fields and then call
 * ssh2ProcessKexDHGexRequest. A parse failure goes to doError and closeByError unless
 * defaultExceptionHandler says to rethrow it.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TMessageDigest256;
import ObnoRix.SSHCommon.EElSSHError;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHKey;
import org.freepascal.rtl.system;

/**
 * Implements a server-side of the SSH protocol.
 */
public class TElSSHServer extends TElSSHClass
{
	/**
	 * Size values from the last group-exchange request; the one-value form leaves dhNMi and dhNMa
	 * at 0.
	 */
	protected int dhNMi;
	protected int dhNMa;
	protected int dhN;
	/**
	 * True when the last request used the one-value form, so later processing can tell the two
	 * forms apart.
	 */
	protected boolean FOldGexUsed;

	/**
	 * Buffer holds the message, and the client value is read from it as a length-prefixed string
	 * from offset 1 up to Size. With no key storage, nothing is parsed and the exchange is closed
	 * as failed.
	 */
	protected final void ssh2ParseKexC25519Init(byte[] Buffer, int Size)
	{
		TMessageDigest256 Hash256 = new TMessageDigest256();
		byte[] PubKeyStr = new byte[0];
		byte[] QC = new byte[0];
		byte[] Tmp = new byte[0];
		byte[] FHostAlg = new byte[0];
		byte[] ArrBuf = new byte[0];
		byte[] HashBuf = new byte[0];
		byte[] M = new byte[0];
		byte[] Signature = new byte[0];
		TElHashFunction HashFunc = null;
		TElSSHKey Key = null;
		int KeyIndex = 0;
		if ((getKeyStorage()) != null)
		{
			try 
			{
				// The host key is chosen by the negotiated public key algorithm. KeyIndex is kept
				// because the signature below is made with the same index.
				KeyIndex = findKeyByAlgorithm(tElSSHClass$PublicKeyAlgorithm$public$getter$949());
				Key = (getKeyStorage().getKey(KeyIndex));
			}
			catch (Exception keyEx)
			{
				// Any lookup failure ends the exchange unless the default handler asks for the
				// exception to be rethrown; the same pattern guards each step below.
				if (!SBUtils.defaultExceptionHandler(keyEx))
				{
					doError(103);
					closeByError(3, "Key exchange failed");
					return;
				}
				else
					throw keyEx;
			}
			try 
			{
				try 
				{
					QC = SBSSHUtils.readBuffer(Buffer, 1, Size);
					// The client value must be exactly 32 bytes. For example, a 31-byte value
					// throws here and is caught just below, which closes the connection as an
					// invalid packet rather than as a key exchange failure.
					if (((QC != null) ? QC.length : 0) != 32)
					{
						throw new EElSSHError("Unsupported key type");
					}
				}
				catch (Exception readEx)
				{
					if (!SBUtils.defaultExceptionHandler(readEx))
					{
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}
					else
						throw readEx;
				}
				PubKeyStr = getKeyBlob(Key);
				try 
				{
					// Reads the first string of the host key blob, which checks that the blob is
					// well formed; a malformed blob is handled as an invalid packet.
					FHostAlg = SBSSHUtils.readBuffer(PubKeyStr, 0, ((PubKeyStr != null) ? PubKeyStr.length : 0));
				}
				catch (Exception blobEx)
				{
					if (!SBUtils.defaultExceptionHandler(blobEx))
					{
						doError(6);
						closeByError(2, "Invalid packet");
						return;
					}
					else
						throw blobEx;
				}
				// These calls run before hashing, which reads FC25519Params.PublicKey and
				// FC25519Params.K.
				ssh2KexC25519Generate();
				ssh2KexC25519Power(QC);
				try 
				{
					HashFunc = new TElHashFunction(28932, null, this.FCryptoProviderManager, null);
					try 
					{
						//hashing the concatenated string
						//adding the length
						Tmp = SBUtils.getBytes32(((super.FHandshakeParams.ClientVersionString != null) ? super.FHandshakeParams.ClientVersionString.length : 0));
						// Only the first 4 bytes of the length buffer are hashed, so a 20-byte
						// version string adds 4 length bytes followed by its 20 bytes.
						HashFunc.update(Tmp, 0, 4);
						//adding the string
						HashFunc.update(super.FHandshakeParams.ClientVersionString, 0, ((super.FHandshakeParams.ClientVersionString != null) ? super.FHandshakeParams.ClientVersionString.length : 0));
						// The one-element holder lets releaseArray replace the caller's reference;
						// Tmp is then overwritten by the next length prefix.
						byte[][] tmpHolder = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder, 0);
						tmpHolder[0] = Tmp;
						SBUtils.releaseArray(tmpHolder);
						Tmp = tmpHolder[0];
						// The transcript order is fixed: client version, server version, client
						// kexinit, server kexinit, host key blob, client value, server value,
						// shared secret. Reordering these steps changes the exchange hash and
						// therefore the signature.
						Tmp = SBUtils.getBytes32(((super.FHandshakeParams.ServerVersionString != null) ? super.FHandshakeParams.ServerVersionString.length : 0));
						HashFunc.update(Tmp, 0, 4);
						HashFunc.update(super.FHandshakeParams.ServerVersionString, 0, ((super.FHandshakeParams.ServerVersionString != null) ? super.FHandshakeParams.ServerVersionString.length : 0));
						byte[][] tmpHolder2 = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder2, 0);
						tmpHolder2[0] = Tmp;
						SBUtils.releaseArray(tmpHolder2);
						Tmp = tmpHolder2[0];
						Tmp = SBUtils.getBytes32(((super.FHandshakeParams.ClientKexInit != null) ? super.FHandshakeParams.ClientKexInit.length : 0));
						HashFunc.update(Tmp, 0, 4);
						HashFunc.update(super.FHandshakeParams.ClientKexInit, 0, ((super.FHandshakeParams.ClientKexInit != null) ? super.FHandshakeParams.ClientKexInit.length : 0));
						byte[][] tmpHolder3 = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder3, 0);
						tmpHolder3[0] = Tmp;
						SBUtils.releaseArray(tmpHolder3);
						Tmp = tmpHolder3[0];
						Tmp = SBUtils.getBytes32(((super.FHandshakeParams.ServerKexInit != null) ? super.FHandshakeParams.ServerKexInit.length : 0));
						HashFunc.update(Tmp, 0, 4);
						HashFunc.update(super.FHandshakeParams.ServerKexInit, 0, ((super.FHandshakeParams.ServerKexInit != null) ? super.FHandshakeParams.ServerKexInit.length : 0));
						byte[][] tmpHolder4 = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder4, 0);
						tmpHolder4[0] = Tmp;
						SBUtils.releaseArray(tmpHolder4);
						Tmp = tmpHolder4[0];
						//adding host's key
						Tmp = SBUtils.getBytes32(((PubKeyStr != null) ? PubKeyStr.length : 0));
						HashFunc.update(Tmp, 0, 4);
						HashFunc.update(PubKeyStr, 0, ((PubKeyStr != null) ? PubKeyStr.length : 0));
						byte[][] tmpHolder5 = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder5, 0);
						tmpHolder5[0] = Tmp;
						SBUtils.releaseArray(tmpHolder5);
						Tmp = tmpHolder5[0];
						//adding client's value
						Tmp = SBUtils.getBytes32(((QC != null) ? QC.length : 0));
						HashFunc.update(Tmp, 0, 4);
						HashFunc.update(QC, 0, ((QC != null) ? QC.length : 0));
						byte[][] tmpHolder6 = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder6, 0);
						tmpHolder6[0] = Tmp;
						SBUtils.releaseArray(tmpHolder6);
						Tmp = tmpHolder6[0];
						//adding host's value
						Tmp = SBUtils.getBytes32(((super.FC25519Params.PublicKey != null) ? super.FC25519Params.PublicKey.length : 0));
						HashFunc.update(Tmp, 0, 4);
						HashFunc.update(super.FC25519Params.PublicKey, 0, ((super.FC25519Params.PublicKey != null) ? super.FC25519Params.PublicKey.length : 0));
						byte[][] tmpHolder7 = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpHolder7, 0);
						tmpHolder7[0] = Tmp;
						SBUtils.releaseArray(tmpHolder7);
						Tmp = tmpHolder7[0];
						//adding shared value
						Tmp = SBSSHUtils.writeSSH2MPInt(super.FC25519Params.K, ((super.FC25519Params.K != null) ? super.FC25519Params.K.length : 0));
						HashFunc.update(Tmp, 0, ((Tmp != null) ? Tmp.length : 0));
						//calculating the digest
						HashBuf = HashFunc.finish();
						// Hash256 keeps the digest after HashFunc is freed in the finally block.
						SBUtils.byteArrayToDigest256(HashBuf, 0, Hash256);
					}
					finally
					{
						// HashFunc is freed whether hashing succeeds or throws.
						Object[] tmpObjHolder = new Object[1];
						tmpObjHolder[0] = HashFunc;
						SBUtils.freeAndNil(tmpObjHolder);
						HashFunc = (TElHashFunction)tmpObjHolder[0];
					}
				}
				catch (Exception hashEx)
				{
					if (!SBUtils.defaultExceptionHandler(hashEx))
					{
						doError(103);
						closeByError(3, "Key exchange failed");
						return;
					}
					else
						throw hashEx;
				}
				//the exchange hash is stored as the session ID unless FSSH2State is 1
				if ((super.FSSH2State.fpcOrdinal() != 1))
				{
					byte[][] tmpHolder8 = new byte[1][];
					system.fpc_initialize_array_dynarr(tmpHolder8, 0);
					tmpHolder8[0] = super.FSSH2Params.SessionID;
					// The session ID is sized to 32 bytes so it can take the full digest copied in
					// below.
					SBUtils.setLength(tmpHolder8, 32);
					super.FSSH2Params.SessionID = tmpHolder8[0];
				}
				byte[][] tmpHolder9 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder9, 0);
				tmpHolder9[0] = M;
				SBUtils.setLength(tmpHolder9, 32);
				M = tmpHolder9[0];
				if ((super.FSSH2State.fpcOrdinal() != 1))
				{
					SBUtils.sbMove(SBUtils.digestToByteArray256(Hash256), 0, super.FSSH2Params.SessionID, 0, 32);
				}
				// M is a separate copy of the digest, and it is the buffer that gets signed.
				SBUtils.sbMove(SBUtils.digestToByteArray256(Hash256), 0, M, 0, 32);
				// Tmp still holds the encoded shared secret from the last hashing step, so key
				// derivation receives that encoding together with the 32-byte exchange hash.
				ssh2GenerateKeys(Tmp, SBUtils.digestToByteArray256(Hash256), 32);
				Signature = ssh2CalculateSignature(M, KeyIndex);
				// The reply carries the host key blob, fetched again from getKeyBlob, and the
				// signature over M.
				ssh2SendKexC25519Reply(getKeyBlob(Key), Signature, 31);
			}
			finally
			{
				// Every working buffer is released on all exits, including the early returns from
				// the catch blocks above.
				byte[][] tmpHolder10 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder10, 0);
				tmpHolder10[0] = PubKeyStr;
				SBUtils.releaseArray(tmpHolder10);
				PubKeyStr = tmpHolder10[0];
				byte[][] tmpHolder11 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder11, 0);
				tmpHolder11[0] = QC;
				SBUtils.releaseArray(tmpHolder11);
				QC = tmpHolder11[0];
				byte[][] tmpHolder12 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder12, 0);
				tmpHolder12[0] = Tmp;
				SBUtils.releaseArray(tmpHolder12);
				Tmp = tmpHolder12[0];
				byte[][] tmpHolder13 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder13, 0);
				tmpHolder13[0] = FHostAlg;
				SBUtils.releaseArray(tmpHolder13);
				FHostAlg = tmpHolder13[0];
				byte[][] tmpHolder14 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder14, 0);
				tmpHolder14[0] = ArrBuf;
				SBUtils.releaseArray(tmpHolder14);
				ArrBuf = tmpHolder14[0];
				byte[][] tmpHolder15 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder15, 0);
				tmpHolder15[0] = M;
				SBUtils.releaseArray(tmpHolder15);
				M = tmpHolder15[0];
				byte[][] tmpHolder16 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpHolder16, 0);
				tmpHolder16[0] = Signature;
				SBUtils.releaseArray(tmpHolder16);
				Signature = tmpHolder16[0];
			}
		}
		else
		{
			// Without key storage there is no host key to sign with, so the exchange fails at
			// once.
			doError(103);
			closeByError(3, "Key exchange failed");
		}
	}

	/**
	 * Reads three 4-byte values at offsets 1, 5 and 9 into dhNMi, dhN and dhNMa, in that order. A
	 * read failure is reported as an invalid packet and returns before processing.
	 */
	protected final void ssh2ParseKexDHGexRequest(byte[] Buffer, int Size)
	{
		try 
		{
			dhNMi = SBSSHUtils.readLength(Buffer, 1, Size);
			dhN = SBSSHUtils.readLength(Buffer, 5, Size);
			dhNMa = SBSSHUtils.readLength(Buffer, 9, Size);
			FOldGexUsed = false;
		}
		catch (Exception ex)
		{
			if (!SBUtils.defaultExceptionHandler(ex))
			{
				this.doError(6);
				closeByError(2, "Invalid packet");
				return;
			}
			else
				throw ex;
		}
		// Runs only after all three fields and FOldGexUsed have been set.
		ssh2ProcessKexDHGexRequest();
	}

	/**
	 * Reads a single 4-byte value at offset 1 into dhN. Zeroing dhNMi and dhNMa stops values from
	 * an earlier request from carrying over.
	 */
	protected final void ssh2ParseKexDHGexRequestOld(byte[] Buffer, int Size)
	{
		try 
		{
			dhN = SBSSHUtils.readLength(Buffer, 1, Size);
			dhNMi = 0;
			dhNMa = 0;
			FOldGexUsed = true;
		}
		catch (Exception ex)
		{
			if (!SBUtils.defaultExceptionHandler(ex))
			{
				this.doError(6);
				closeByError(2, "Invalid packet");
				return;
			}
			else
				throw ex;
		}
		// Uses the same processing path as the three-value form; FOldGexUsed being true is what
		// tells the two apart.
		ssh2ProcessKexDHGexRequest();
	}

}
