/*
 * Runs the server side of an SSH2 RSA key exchange and the steps that follow it.
 * ssh2ParseKexRSASecret decrypts the client's encrypted secret K with the transient RSA key and
 * hashes the handshake values into an exchange hash. It signs that hash with the key at
 * FAuthKeyIndex, may store it as the session ID, derives six key values into FPendingKeys through
 * ssh2GenerateKeys and ssh2ProduceKeyData, and replies. ssh2ParseClientNewkeys then sends its own
 * NEWKEYS, puts the pending keys in use and flips the state, while ssh2ParseClientServiceRequest
 * admits only the user-auth service. State is shared through the inherited FSSH2Params,
 * FHandshakeParams and FSSH2State.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TSBSSHKeyFormat;
import ObnoRix.SSHCommon.TSSH1State;
import org.freepascal.rtl.TObject;

public class TElSSHServer extends TElSSHClass
{
	/**
	 * Gates service requests: a request is accepted only while this field's ordinal is below 1,
	 * and acceptance sets it to spsAuth.
	 */
	protected TSSHServerProtService FActiveService;

	/**
	 * Index into getKexKeyStorage() of the transient RSA key. Its private part decrypts the
	 * client's secret and its public blob goes into the exchange hash.
	 */
	protected int FKexKeyIndex;

	/**
	 * Index of the key that ssh2CalculateSignature uses to sign the exchange hash.
	 */
	protected int FAuthKeyIndex;

	/**
	 * Cleared by ssh2ParseClientNewkeys once the new keys are in use.
	 */
	protected boolean FNegotiationInProgress;

	/**
	 * Must hold a TElSSHPendingKeys, because ssh2GenerateKeys casts it and writes into it; null or
	 * any other type there makes that method throw.
	 */
	protected TObject FPendingKeys;

	protected final void ssh2ParseKexRSASecret(byte[] Buffer, int Size)
	{
		TSBInteger BlobSize = new TSBInteger();
		byte[] EncK, K, Tmp, TransientPubKey, Hash, Signature, Blob;
		// single-element holder so SBUtils can resize or release an array in place
		byte[][] Ref;
		TElRSAPublicKeyCrypto Crypto;
		TElRSAKeyMaterial KeyMaterial;
		int HashAlg, KLen;
		TElHashFunction HashFunc;
		TElSSHKey Key;
		TSBSSHKeyFormat OldKeyFormat;
		EncK = new byte[0];
		K = new byte[0];
		Tmp = new byte[0];
		TransientPubKey = new byte[0];
		Hash = new byte[0];
		Signature = new byte[0];
		Blob = new byte[0];
		Crypto = null;
		KeyMaterial = null;
		HashFunc = null;
		Key = null;
		OldKeyFormat = TSBSSHKeyFormat.kfOpenSSH;
		try
		{
			// The encrypted secret is read as a length-prefixed string starting at offset 1, just
			// after the message type byte.
			EncK = SBSSHUtils.readBuffer(Buffer, 1, Size);
			Key = getKexKeyStorage().getKey(FKexKeyIndex);
			OldKeyFormat = Key.getKeyFormat();
			try
			{
				// savePrivateKey runs twice: with an empty Blob and size 0 it reports the needed
				// size in BlobSize, then Blob is resized and filled. The format is forced to
				// kfOpenSSH so the blob has one known layout for loadSecret, and the finally
				// restores the key's own format even if saving throws.
				Key.setKeyFormat(TSBSSHKeyFormat.kfOpenSSH);
				TSBInteger.assign(0).fpcDeepCopy(BlobSize);
				Key.savePrivateKey(Blob, BlobSize, "");
				Ref = new byte[][] { Blob };
				SBUtils.setLength(Ref, TSBInteger.assign(BlobSize));
				Blob = Ref[0];
				Key.savePrivateKey(Blob, BlobSize, "");
			} finally {Key.setKeyFormat(OldKeyFormat); }
			// The public blob of this same transient key is hashed further down.
			TransientPubKey = getKeyBlob(Key);
			Crypto = new TElRSAPublicKeyCrypto();
			try
			{
				KeyMaterial = new TElRSAKeyMaterial();
				try
				{
					KeyMaterial.loadSecret(Blob, 0, TSBInteger.assign(BlobSize));
					// HashAlg, chosen here from KexAlgorithm, serves both as the OAEP hash and as
					// the exchange hash algorithm, so the two always match.
					Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktOAEP);
					if (super.FSSH2Params.KexAlgorithm != 4)
						HashAlg = 28932;
					else
						HashAlg = 28929;
					((TElPublicKeyCrypto)(Crypto)).setHashAlgorithm(HashAlg);
					((TElPublicKeyCrypto)(Crypto)).setKeyMaterial(KeyMaterial);
					// Decryption also runs in two passes. With output length 0 the first call
					// returns the needed length and K is sized to it; the second call fills K and
					// returns the real length, which trims K.
					KLen = 0;
					KLen = ((TElPublicKeyCrypto)(Crypto)).decrypt(EncK, 0, EncK != null ? EncK.length : 0, K, 0, KLen);
					Ref = new byte[][] { K };
					SBUtils.setLength(Ref, KLen);
					K = Ref[0];
					KLen = ((TElPublicKeyCrypto)(Crypto)).decrypt(EncK, 0, EncK != null ? EncK.length : 0, K, 0, KLen);
					Ref = new byte[][] { K };
					SBUtils.setLength(Ref, KLen);
					K = Ref[0];
				} finally {Object[] objRef = new Object[1];
					objRef[0] = KeyMaterial;
					SBUtils.freeAndNil(objRef);
					KeyMaterial = (TElRSAKeyMaterial) objRef[0]; }
			} finally {Object[] objRef = new Object[1];
				objRef[0] = Crypto;
				SBUtils.freeAndNil(objRef);
				Crypto = (TElRSAPublicKeyCrypto) objRef[0]; }
			HashFunc = new TElHashFunction(HashAlg, (TElCustomCryptoProvider)null);
			try
			{
				// Each value goes in as a 4-byte length from getBytes32 followed by its bytes, in
				// this order: client version, server version, client KEXINIT, server KEXINIT, host
				// key, transient key, encrypted secret, then K. Changing the order or the framing
				// changes the hash.
				Tmp = SBUtils.getBytes32(super.FHandshakeParams.ClientVersionString != null ? super.FHandshakeParams.ClientVersionString.length : 0);
				HashFunc.update(Tmp, 0, 4);
				HashFunc.update(super.FHandshakeParams.ClientVersionString, 0, super.FHandshakeParams.ClientVersionString != null ? super.FHandshakeParams.ClientVersionString.length : 0);
				Ref = new byte[][] { Tmp };
				SBUtils.releaseArray(Ref);
				Tmp = Ref[0];
				Tmp = SBUtils.getBytes32(super.FHandshakeParams.ServerVersionString != null ? super.FHandshakeParams.ServerVersionString.length : 0);
				HashFunc.update(Tmp, 0, 4);
				HashFunc.update(super.FHandshakeParams.ServerVersionString, 0, super.FHandshakeParams.ServerVersionString != null ? super.FHandshakeParams.ServerVersionString.length : 0);
				Ref = new byte[][] { Tmp };
				SBUtils.releaseArray(Ref);
				Tmp = Ref[0];
				Tmp = SBUtils.getBytes32(super.FHandshakeParams.ClientKexInit != null ? super.FHandshakeParams.ClientKexInit.length : 0);
				HashFunc.update(Tmp, 0, 4);
				HashFunc.update(super.FHandshakeParams.ClientKexInit, 0, super.FHandshakeParams.ClientKexInit != null ? super.FHandshakeParams.ClientKexInit.length : 0);
				Ref = new byte[][] { Tmp };
				SBUtils.releaseArray(Ref);
				Tmp = Ref[0];
				Tmp = SBUtils.getBytes32(super.FHandshakeParams.ServerKexInit != null ? super.FHandshakeParams.ServerKexInit.length : 0);
				HashFunc.update(Tmp, 0, 4);
				HashFunc.update(super.FHandshakeParams.ServerKexInit, 0, super.FHandshakeParams.ServerKexInit != null ? super.FHandshakeParams.ServerKexInit.length : 0);
				// PubHostKey here, and K below, are fed as they are, with no length prefix added
				// in this method.
				HashFunc.update(super.FHandshakeParams.PubHostKey, 0, super.FHandshakeParams.PubHostKey != null ? super.FHandshakeParams.PubHostKey.length : 0);
				Ref = new byte[][] { Tmp };
				SBUtils.releaseArray(Ref);
				Tmp = Ref[0];
				Tmp = SBUtils.getBytes32(TransientPubKey != null ? TransientPubKey.length : 0);
				HashFunc.update(Tmp, 0, 4);
				HashFunc.update(TransientPubKey, 0, TransientPubKey != null ? TransientPubKey.length : 0);
				Ref = new byte[][] { Tmp };
				SBUtils.releaseArray(Ref);
				Tmp = Ref[0];
				Tmp = SBUtils.getBytes32(EncK != null ? EncK.length : 0);
				HashFunc.update(Tmp, 0, 4);
				HashFunc.update(EncK, 0, EncK != null ? EncK.length : 0);
				HashFunc.update(K, 0, K != null ? K.length : 0);
				Ref = new byte[][] { Tmp };
				SBUtils.releaseArray(Ref);
				Tmp = Ref[0];
				Hash = HashFunc.finish();
			} finally {Object[] objRef = new Object[1];
				objRef[0] = HashFunc;
				SBUtils.freeAndNil(objRef);
				HashFunc = (TElHashFunction) objRef[0]; }
			// The signature comes from the finished hash, so it can only be made after HashFunc
			// completes; it is sent in the done message below.
			Signature = ssh2CalculateSignature(Hash, FAuthKeyIndex);
			// The session ID is replaced by this hash only when the state ordinal is not 1;
			// otherwise the earlier session ID is kept, and ssh2ProduceKeyData mixes in whichever
			// one is stored.
			if (super.FSSH2State.fpcOrdinal() != 1)
			{
				Ref = new byte[][] { super.FSSH2Params.SessionID };
				SBUtils.setLength(Ref, Hash != null ? Hash.length : 0);
				super.FSSH2Params.SessionID = Ref[0];
			}
			if (super.FSSH2State.fpcOrdinal() != 1)
				SBUtils.sbMove(Hash, 0, super.FSSH2Params.SessionID, 0, Hash != null ? Hash.length : 0);
			// Derived keys go only into the pending holder; ssh2ParseClientNewkeys puts them in
			// use later.
			ssh2GenerateKeys(K, Hash, Hash != null ? Hash.length : 0);
			ssh2SendKexRSADone(Signature);
		}
		catch (Exception __exception__)
		{
			// defaultExceptionHandler decides whether to rethrow; otherwise the failure is
			// reported as error 6 and the connection is closed with code 3.
			if (SBUtils.defaultExceptionHandler(__exception__))
				throw __exception__;
			
			((TElSSHClass)(this)).doError(6);
			closeByError(3, "Key exchange failed");
		}
		finally
		{
			// Every temporary, including K and the private key Blob, is released on success and on
			// failure alike.
			Ref = new byte[][] { EncK };
			SBUtils.releaseArray(Ref);
			EncK = Ref[0];
			Ref = new byte[][] { K };
			SBUtils.releaseArray(Ref);
			K = Ref[0];
			Ref = new byte[][] { Tmp };
			SBUtils.releaseArray(Ref);
			Tmp = Ref[0];
			Ref = new byte[][] { TransientPubKey };
			SBUtils.releaseArray(Ref);
			TransientPubKey = Ref[0];
			Ref = new byte[][] { Hash };
			SBUtils.releaseArray(Ref);
			Hash = Ref[0];
			Ref = new byte[][] { Signature };
			SBUtils.releaseArray(Ref);
			Signature = Ref[0];
			Ref = new byte[][] { Blob };
			SBUtils.releaseArray(Ref);
			Blob = Ref[0];
		}
	}

	/**
	 * Builds exactly Needed bytes. The first block hashes K, the first HSize bytes of H, Salt and
	 * SessionID; each later block hashes K, H and all bytes produced so far and is appended, until
	 * the total reaches Needed, then the result is cut. Example: with a 20-byte hash and Needed
	 * 32, the loop runs once for 40 bytes and they are trimmed to 32; a Needed of 0 still hashes
	 * once and returns an empty array.
	 */
	protected final byte[] ssh2ProduceKeyData(byte[] K, byte[] H, int HSize, byte[] Salt, int Needed)
	{
		byte[] result;
		byte[] HashResult, Tmp1, Tmp2;
		byte[][] Ref;
		TElHashFunction HashFunc;
		result = new byte[0];
		HashResult = new byte[0];
		Tmp1 = new byte[0];
		Tmp2 = new byte[0];
		HashFunc = null;
		HashFunc = new TElHashFunction(super.FSSH2Params.HashAlgorithm, (TElCustomCryptoProvider)null);
		try
		{
			HashFunc.update(K, 0, K != null ? K.length : 0);
			HashFunc.update(H, 0, HSize);
			HashFunc.update(Salt, 0, Salt != null ? Salt.length : 0);
			HashFunc.update(super.FSSH2Params.SessionID, 0, super.FSSH2Params.SessionID != null ? super.FSSH2Params.SessionID.length : 0);
			HashResult = HashFunc.finish();
		} finally {Object[] objRef = new Object[1];
			objRef[0] = HashFunc;
			SBUtils.freeAndNil(objRef);
			HashFunc = (TElHashFunction) objRef[0]; }
		Ref = new byte[][] { result };
		SBUtils.setLength(Ref, HashResult != null ? HashResult.length : 0);
		result = Ref[0];
		SBUtils.sbMove(HashResult, 0, result, 0, result != null ? result.length : 0);
		Ref = new byte[][] { HashResult };
		SBUtils.releaseArray(Ref);
		HashResult = Ref[0];
		// Only the first block uses Salt and SessionID; extension blocks chain on the accumulated
		// output instead.
		while ((result != null ? result.length : 0) < Needed)
		{
			HashFunc = new TElHashFunction(super.FSSH2Params.HashAlgorithm, (TElCustomCryptoProvider)null);
			try
			{
				HashFunc.update(K, 0, K != null ? K.length : 0);
				HashFunc.update(H, 0, HSize);
				HashFunc.update(result, 0, result != null ? result.length : 0);
				HashResult = HashFunc.finish();
			} finally {Object[] objRef = new Object[1];
				objRef[0] = HashFunc;
				SBUtils.freeAndNil(objRef);
				HashFunc = (TElHashFunction) objRef[0]; }
			Tmp1 = result;
			Tmp2 = HashResult;
			result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
			Ref = new byte[][] { Tmp1 };
			SBUtils.releaseArray(Ref);
			Tmp1 = Ref[0];
			Ref = new byte[][] { Tmp2 };
			SBUtils.releaseArray(Ref);
			Tmp2 = Ref[0];
		}
		Ref = new byte[][] { result };
		SBUtils.setLength(Ref, Needed);
		result = Ref[0];
		return result;
	}

	/**
	 * Calls ssh2ProduceKeyData six times with one reused one-byte salt, 'A' through 'F'. Each call
	 * reads the salt before the next line changes it. IVs are sized by the cipher block-size
	 * table, encryption keys by the cipher key-length table and integrity keys by the MAC key-size
	 * table, each indexed by the negotiated algorithm for that direction (CS or SC).
	 */
	protected final void ssh2GenerateKeys(byte[] K, byte[] H, int HSize)
	{
		byte[] IVCS, IVSC, EKCS, EKSC, IKCS, IKSC, LTemp;
		byte[][] Ref;
		TElSSHPendingKeys PK;
		IVCS = new byte[0];
		IVSC = new byte[0];
		EKCS = new byte[0];
		EKSC = new byte[0];
		IKCS = new byte[0];
		IKSC = new byte[0];
		LTemp = new byte[0];
		PK = null;
		Ref = new byte[][] { LTemp };
		SBUtils.setLength(Ref, 1);
		LTemp = Ref[0];
		LTemp[0] = (byte) 'A';
		IVCS = ssh2ProduceKeyData(K, H, HSize, LTemp, SBSSHConstants.SSH2CipherBlockSizes[super.FSSH2Params.EncryptionAlgorithmCS]);
		LTemp[0] = (byte) 'B';
		IVSC = ssh2ProduceKeyData(K, H, HSize, LTemp, SBSSHConstants.SSH2CipherBlockSizes[super.FSSH2Params.EncryptionAlgorithmSC]);
		LTemp[0] = (byte) 'C';
		EKCS = ssh2ProduceKeyData(K, H, HSize, LTemp, SBSSHConstants.SSH2CipherKeyLengths[super.FSSH2Params.EncryptionAlgorithmCS]);
		LTemp[0] = (byte) 'D';
		EKSC = ssh2ProduceKeyData(K, H, HSize, LTemp, SBSSHConstants.SSH2CipherKeyLengths[super.FSSH2Params.EncryptionAlgorithmSC]);
		LTemp[0] = (byte) 'E';
		IKCS = ssh2ProduceKeyData(K, H, HSize, LTemp, SBSSHConstants.SSH2MacKeySizes[super.FSSH2Params.MacAlgorithmCS]);
		LTemp[0] = (byte) 'F';
		IKSC = ssh2ProduceKeyData(K, H, HSize, LTemp, SBSSHConstants.SSH2MacKeySizes[super.FSSH2Params.MacAlgorithmSC]);
		// The values are only stored here; they are not in use until ssh2ParseClientNewkeys calls
		// ssh2ActualizeKeys.
		PK = (TElSSHPendingKeys) FPendingKeys;
		PK.IVCS = IVCS;
		PK.IVSC = IVSC;
		PK.EKCS = EKCS;
		PK.EKSC = EKSC;
		PK.IKCS = IKCS;
		PK.IKSC = IKSC;
	}

	protected final void ssh2ParseClientNewkeys(byte[] Buffer, int Size)
	{
		int i;
		TElSSHServerTunnelConnection Conn;
		// The server's own NEWKEYS is sent before the pending keys are put in use.
		ssh2SendNewKeys();
		ssh2ActualizeKeys();
		FNegotiationInProgress = false;
		// When the state ordinal is 1, doCiphersNegotiated fires. Each channel with
		// FAppDataCachedDuringKeyRenegotiation set has the flag cleared before sendExtendedData
		// and sendData are called with empty arrays, so those calls see it unset.
		if (super.FSSH2State.fpcOrdinal() == 1)
		{
			((TElSSHClass)(this)).doCiphersNegotiated();
			int cnt = super.FChannels.getCount();
			for (i = 0; i < cnt; i++)
			{
				if (((TElSSHServerTunnelConnection)(super.FChannels.getItem(i))).FAppDataCachedDuringKeyRenegotiation)
				{
					Conn = (TElSSHServerTunnelConnection) super.FChannels.getItem(i);
					Conn.FAppDataCachedDuringKeyRenegotiation = false;
					Conn.sendExtendedData(SBUtils.emptyArray());
					Conn.sendData(SBUtils.emptyArray());
				}
			}
		}
		// The state is set only after the check above, so that check sees the state from before
		// this message.
		super.FSSH2State = TSSH1State.stEncrypted;
		if (super.FObfuscatePackets)
			((TElSSHClass)(this)).finalizeObfuscation();
	}

	protected final void ssh2ParseClientServiceRequest(byte[] Buffer, int Size)
	{
		byte[] Svc;
		byte[][] Ref;
		Svc = new byte[0];
		try
		{
			try
			{
				// A packet that cannot be parsed is reported as error 6 and closed with code 2;
				// the return still passes through the finally that releases Svc.
				Svc = SBSSHUtils.readBuffer(Buffer, 1, Size);
			}
			catch (Exception __exception__)
			{
				if (SBUtils.defaultExceptionHandler(__exception__))
					throw __exception__;
				
				((TElSSHClass)(this)).doError(6);
				closeByError(2, "Invalid packet");
				return;
			}
			// The request is refused with error 107 and close code 7 when the name differs from
			// SSH_CONST_BUF_SSH_USERAUTH or when FActiveService's ordinal is already 1 or more.
			if (!SBUtils.compareContent(Svc, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_SSH_USERAUTH)) || (FActiveService.fpcOrdinal() >= 1))
			{
				((TElSSHClass)(this)).doError(107);
				closeByError(7, "Bad service id");
			}
			else
			{
				// The active service is recorded before the accept message is sent.
				FActiveService = TSSHServerProtService.spsAuth;
				ssh2SendClientServiceAccept(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_SSH_USERAUTH));
			}
		}
		finally
		{
			Ref = new byte[][] { Svc };
			SBUtils.releaseArray(Ref);
			Svc = Ref[0];
		}
	}

}
