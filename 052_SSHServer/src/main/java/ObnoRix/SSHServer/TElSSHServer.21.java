/*
 * Rebuilds and hashes the data an SSH-2 client signs in a publickey or hostbased userauth request,
 * and switches newly negotiated keys into use on the server side. The nested signature helpers
 * read every input from a shared frame object: username, service, algorithm name, key blob, client
 * host and user, and the PublicKeyAuth flag. They leave the assembled signed bytes in frame.Src
 * and also return their digest. ssh2ActualizeKeys moves keys from FPendingKeys into FSSH2Params
 * and the cipher setters, restarts zlib when compression is in force, and refreshes the block size
 * for each direction.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.SSHCommon.EElSSHError;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;
import org.freepascal.rtl.TObject;

public class TElSSHServer extends TElSSHClass 
{
	/**
	 * Records whether the compression and decompression contexts have been initialized, so the
	 * next key activation finalizes them before initializing them again.
	 */
	protected boolean FZlibInitialized;
	/**
	 * Holds a TElSSHPendingKeys; ssh2ActualizeKeys casts it unchecked, so any other type or null
	 * makes that call throw.
	 */
	protected TObject FPendingKeys;

	/**
	 * Raised when the algorithm named in the request does not match the supplied key; the frame
	 * argument is not read.
	 */
	public static final void $ssh2ValidateUserauthSignature$1784$raiseInvalidKeyException($SBSSHServer$$_fpc_nestedvars$488 frame)
	{
		throw new EElSSHError("Algorithm does not match key");
	}
	
	/**
	 * Raised when signature verification fails; the frame argument is not read.
	 */
	public static final void $ssh2ValidateUserauthSignature$1784$raiseInvalidSignatureException($SBSSHServer$$_fpc_nestedvars$488 frame)
	{
		throw new EElSSHError("Invalid signature");
	}
	
	// Hashes (SHA-1) the data the client signed in its userauth request, optionally prefixed for OAEP.
	public static final byte[] $ssh2ValidateUserauthSignature$1784$calculateHash($SBSSHServer$$_fpc_nestedvars$488 frame, boolean AddOAEPPrefix)
	{
		byte[] result = new byte[0];
		
		byte[] Tmp = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] Tmp3 = new byte[0];
		byte[] Tmp4 = new byte[0];
		byte[] Tmp5 = new byte[0];
		byte[] Tmp6 = new byte[0];
		TElHashFunction HashFunc = null;
		
		byte[] sessionID = ((TElSSHClass) frame.$self).FSSH2Params.SessionID;
		// Src starts as the 32-bit length of the session ID, and the ID itself is appended later,
		// so together they form an SSH string. A 20-byte ID gives a prefix encoding 20, and a null
		// ID gives a prefix of 0.
		frame.Src = SBUtils.getBytes32(sessionID != null ? sessionID.length : 0);
		Tmp1 = SBSSHUtils.writeString(frame.Username, false);
		Tmp2 = SBSSHUtils.writeString(frame.ServiceName, false);
	
		// 50 = SSH_MSG_USERAUTH_REQUEST
		Tmp = SBUtils.sbConcatArrays((byte) 50, Tmp1, Tmp2);
	
		{
			byte[][] ref = new byte[][] { Tmp1 };
			SBUtils.releaseArray(ref);
			Tmp1 = ref[0];
		}
		{
			byte[][] ref = new byte[][] { Tmp2 };
			SBUtils.releaseArray(ref);
			Tmp2 = ref[0];
		}
	
		// The hostbased layout follows the common header with the method name, algorithm, key
		// blob, client hostname and client username, each written as an SSH string, with no
		// boolean flag.
		if (!(frame.PublicKeyAuth))
		{
			// Tmp1 takes over the header so that it becomes the first part and is released
			// together with the other parts.
			Tmp1 = Tmp;
			Tmp2 = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED), false);
			Tmp3 = SBSSHUtils.writeString(frame.AlgName, false);
			Tmp4 = SBSSHUtils.writeString(frame.KeyBlob, false);
			Tmp5 = SBSSHUtils.writeString(frame.ClientHostname, false);
			Tmp6 = SBSSHUtils.writeString(frame.ClientUsername, false);
	
			{
				byte[][] parts = new byte[6][];
				parts[0] = Tmp1;
				parts[1] = Tmp2;
				parts[2] = Tmp3;
				parts[3] = Tmp4;
				parts[4] = Tmp5;
				parts[5] = Tmp6;
				Tmp = SBUtils.sbConcatMultipleArrays(parts);
			}
	
			{
				byte[][] ref = new byte[][] { Tmp1 };
				SBUtils.releaseArray(ref);
				Tmp1 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp2 };
				SBUtils.releaseArray(ref);
				Tmp2 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp3 };
				SBUtils.releaseArray(ref);
				Tmp3 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp4 };
				SBUtils.releaseArray(ref);
				Tmp4 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp5 };
				SBUtils.releaseArray(ref);
				Tmp5 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp6 };
				SBUtils.releaseArray(ref);
				Tmp6 = ref[0];
			}
		}
		else
		{
			// The publickey layout follows the header with the method name, a TRUE boolean marking
			// that a signature is present, the algorithm name and the key blob.
			Tmp1 = Tmp;
			Tmp2 = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY), false);
			Tmp3 = SBSSHUtils.writeBoolean(true);
			Tmp4 = SBSSHUtils.writeString(frame.AlgName, false);
			Tmp5 = SBSSHUtils.writeString(frame.KeyBlob, false);
	
			{
				byte[][] parts = new byte[5][];
				parts[0] = Tmp1;
				parts[1] = Tmp2;
				parts[2] = Tmp3;
				parts[3] = Tmp4;
				parts[4] = Tmp5;
				Tmp = SBUtils.sbConcatMultipleArrays(parts);
			}
	
			{
				byte[][] ref = new byte[][] { Tmp1 };
				SBUtils.releaseArray(ref);
				Tmp1 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp2 };
				SBUtils.releaseArray(ref);
				Tmp2 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp3 };
				SBUtils.releaseArray(ref);
				Tmp3 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp4 };
				SBUtils.releaseArray(ref);
				Tmp4 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp5 };
				SBUtils.releaseArray(ref);
				Tmp5 = ref[0];
			}
		}
	
		Tmp1 = frame.Src;
		Tmp2 = ((TElSSHClass) frame.$self).FSSH2Params.SessionID;
		// The signed data is the length-prefixed session ID followed by the request body. It
		// replaces frame.Src, so the caller can see exactly which bytes were hashed.
		frame.Src = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp);
	
		{
			byte[][] ref = new byte[][] { Tmp2 };
			SBUtils.releaseArray(ref);
			Tmp2 = ref[0];
		}
		{
			byte[][] ref = new byte[][] { Tmp1 };
			SBUtils.releaseArray(ref);
			Tmp1 = ref[0];
		}
		{
			byte[][] ref = new byte[][] { Tmp };
			SBUtils.releaseArray(ref);
			Tmp = ref[0];
		}
	
		// 28929 = SHA-1
		HashFunc = new TElHashFunction(28929, null, ((TElSSHClass) frame.$self).FCryptoProviderManager, null);
		// The finally block frees the hash object even when update or finish throws.
		try
		{
			HashFunc.update(frame.Src, 0, frame.Src != null ? frame.Src.length : 0);
			result = HashFunc.finish();
		}
		finally
		{
			Object[] r0 = new Object[] { HashFunc };
			SBUtils.freeAndNil(r0);
			HashFunc = (TElHashFunction) r0[0];
		}
	
		// With AddOAEPPrefix, SSH_CONST_BUF_OAEP_PREFIX is placed in front of the digest, so the
		// 20-byte SHA-1 result ends up after that prefix.
		if (AddOAEPPrefix)
		{
			Tmp1 = result;
	
			result = SBUtils.sbConcatArrays(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_OAEP_PREFIX), 
									   Tmp1);
	
			{
				byte[][] ref = new byte[][] { Tmp1 };
				SBUtils.releaseArray(ref);
				Tmp1 = ref[0];
			}
		}
	
		return result;
	}

	// Same as calculateHash, but with the given hash algorithm and without OAEP prefix.
	public static final byte[] $ssh2ValidateUserauthSignature$1784$calculateHash2($SBSSHServer$$_fpc_nestedvars$488 frame, int HashAlg)
	{
		byte[] result = new byte[0];
		
		byte[] Tmp = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		byte[] Tmp3 = new byte[0];
		byte[] Tmp4 = new byte[0];
		byte[] Tmp5 = new byte[0];
		byte[] Tmp6 = new byte[0];
		TElHashFunction HashFunc = null;
	
		byte[] sessionID = ((TElSSHClass) frame.$self).FSSH2Params.SessionID;
		// The same length prefix as in calculateHash; the two methods build byte-identical signed
		// data and differ only in the digest step.
		frame.Src = SBUtils.getBytes32(sessionID != null ? sessionID.length : 0);
		Tmp1 = SBSSHUtils.writeString(frame.Username, false);
		Tmp2 = SBSSHUtils.writeString(frame.ServiceName, false);
	
		// 50 = SSH_MSG_USERAUTH_REQUEST
		Tmp = SBUtils.sbConcatArrays((byte) 50, Tmp1, Tmp2);
	
		{
			byte[][] ref = new byte[][] { Tmp1 };
			SBUtils.releaseArray(ref);
			Tmp1 = ref[0];
		}
		{
			byte[][] ref = new byte[][] { Tmp2 };
			SBUtils.releaseArray(ref);
			Tmp2 = ref[0];
		}
	
		if (!(frame.PublicKeyAuth))
		{
			Tmp1 = Tmp;
			Tmp2 = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED), false);
			Tmp3 = SBSSHUtils.writeString(frame.AlgName, false);
			Tmp4 = SBSSHUtils.writeString(frame.KeyBlob, false);
			Tmp5 = SBSSHUtils.writeString(frame.ClientHostname, false);
			Tmp6 = SBSSHUtils.writeString(frame.ClientUsername, false);
	
			{
				byte[][] parts = new byte[6][];
				parts[0] = Tmp1;
				parts[1] = Tmp2;
				parts[2] = Tmp3;
				parts[3] = Tmp4;
				parts[4] = Tmp5;
				parts[5] = Tmp6;
				Tmp = SBUtils.sbConcatMultipleArrays(parts);
			}
	
			{
				byte[][] ref = new byte[][] { Tmp1 };
				SBUtils.releaseArray(ref);
				Tmp1 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp2 };
				SBUtils.releaseArray(ref);
				Tmp2 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp3 };
				SBUtils.releaseArray(ref);
				Tmp3 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp4 };
				SBUtils.releaseArray(ref);
				Tmp4 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp5 };
				SBUtils.releaseArray(ref);
				Tmp5 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp6 };
				SBUtils.releaseArray(ref);
				Tmp6 = ref[0];
			}
		}
		else
		{
			Tmp1 = Tmp;
			Tmp2 = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY), false);
			Tmp3 = SBSSHUtils.writeBoolean(true);
			Tmp4 = SBSSHUtils.writeString(frame.AlgName, false);
			Tmp5 = SBSSHUtils.writeString(frame.KeyBlob, false);
	
			{
				byte[][] parts = new byte[5][];
				parts[0] = Tmp1;
				parts[1] = Tmp2;
				parts[2] = Tmp3;
				parts[3] = Tmp4;
				parts[4] = Tmp5;
				Tmp = SBUtils.sbConcatMultipleArrays(parts);
			}
	
			{
				byte[][] ref = new byte[][] { Tmp1 };
				SBUtils.releaseArray(ref);
				Tmp1 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp2 };
				SBUtils.releaseArray(ref);
				Tmp2 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp3 };
				SBUtils.releaseArray(ref);
				Tmp3 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp4 };
				SBUtils.releaseArray(ref);
				Tmp4 = ref[0];
			}
			{
				byte[][] ref = new byte[][] { Tmp5 };
				SBUtils.releaseArray(ref);
				Tmp5 = ref[0];
			}
		}
	
		Tmp1 = frame.Src;
		Tmp2 = ((TElSSHClass) frame.$self).FSSH2Params.SessionID;
		frame.Src = SBUtils.sbConcatArrays(Tmp1, Tmp2, Tmp);
	
		{
			byte[][] ref = new byte[][] { Tmp2 };
			SBUtils.releaseArray(ref);
			Tmp2 = ref[0];
		}
		{
			byte[][] ref = new byte[][] { Tmp1 };
			SBUtils.releaseArray(ref);
			Tmp1 = ref[0];
		}
		{
			byte[][] ref = new byte[][] { Tmp };
			SBUtils.releaseArray(ref);
			Tmp = ref[0];
		}
	
		// HashAlg goes straight to TElHashFunction, so the caller picks the digest that matches
		// the signature algorithm. The bare digest is returned with no prefix.
		HashFunc = new TElHashFunction(HashAlg, null, ((TElSSHClass) frame.$self).FCryptoProviderManager, null);
		try
		{
			HashFunc.update(frame.Src, 0, frame.Src != null ? frame.Src.length : 0);
			result = HashFunc.finish();
		}
		finally
		{
			Object[] r0 = new Object[] { HashFunc };
			SBUtils.freeAndNil(r0);
			HashFunc = (TElHashFunction) r0[0];
		}
	
		return result;
	}

	/**
	 * Precondition: FPendingKeys must already hold the negotiated keys. Each MAC key buffer is
	 * first resized to the pending key's length (0 when that key is null) and then overwritten, so
	 * a stale key that was longer leaves no tail bytes behind.
	 */
	protected final void ssh2ActualizeKeys()
	{
		{
			byte[][] ref0 = new byte[][] { this.FSSH2Params.MacKeyCS };
			SBUtils.setLength(ref0, ((TElSSHPendingKeys)(FPendingKeys)).IKCS != null ? ((TElSSHPendingKeys)(FPendingKeys)).IKCS.length : 0);
			this.FSSH2Params.MacKeyCS = ref0[0];
		}
	
		SBUtils.sbMove(((TElSSHPendingKeys)(FPendingKeys)).IKCS, 0, this.FSSH2Params.MacKeyCS, 0, ((TElSSHPendingKeys)(FPendingKeys)).IKCS != null ? ((TElSSHPendingKeys)(FPendingKeys)).IKCS.length : 0);
	
		{
			byte[][] ref0 = new byte[][] { this.FSSH2Params.MacKeySC };
			SBUtils.setLength(ref0, ((TElSSHPendingKeys)(FPendingKeys)).IKSC != null ? ((TElSSHPendingKeys)(FPendingKeys)).IKSC.length : 0);
			this.FSSH2Params.MacKeySC = ref0[0];
		}
	
		SBUtils.sbMove(((TElSSHPendingKeys)(FPendingKeys)).IKSC, 0, this.FSSH2Params.MacKeySC, 0, ((TElSSHPendingKeys)(FPendingKeys)).IKSC != null ? ((TElSSHPendingKeys)(FPendingKeys)).IKSC.length : 0);
	
		// The server sends with the server-to-client keys and IV and receives with the
		// client-to-server ones; swapping them would make both directions unreadable.
		ssh2SetEncryptionKeys(((TElSSHPendingKeys)(FPendingKeys)).EKSC, ((TElSSHPendingKeys)(FPendingKeys)).IVSC);
	
		ssh2SetDecryptionKeys(((TElSSHPendingKeys)(FPendingKeys)).EKCS, ((TElSSHPendingKeys)(FPendingKeys)).IVCS);
	
		// 1 = zlib, 2 = delayed zlib (enabled only after authentication)
		if ((this.FSSH2Params.CompAlgorithmCS == 1) || (this.FSSH2Params.CompAlgorithmSC == 1) || (this.FSSH2AuthenticationPassed && ((this.FSSH2Params.CompAlgorithmCS == 2) || (this.FSSH2Params.CompAlgorithmSC == 2))))
		{
			// Contexts that already exist are finalized before being reinitialized, so both
			// directions always restart with fresh zlib state. Both are reset even if only one
			// direction negotiated compression. For example, CS=2 and SC=0 before authentication
			// skip this block, while the same call after FSSH2AuthenticationPassed is set enters
			// it.
			if (this.FZlibInitialized)
			{
				finalizeZlib();
			}
	
			SBZlib.initializeCompression(this.FSSH2CompressionCtx, this.FCompressionLevel);
	
			SBZlib.initializeDecompression(this.FSSH2DecompressionCtx);
	
			this.FZlibInitialized = true;
		}
	
		// Block sizes are looked up by algorithm index, so each EncryptionAlgorithm value must be
		// a valid index into SSH2CipherBlockSizes, or an index exception is thrown after the keys
		// have already been installed.
		this.FSSH2Params.EncCSBlockSize = SBSSHConstants.SSH2CipherBlockSizes[this.FSSH2Params.EncryptionAlgorithmCS];
	
		this.FSSH2Params.EncSCBlockSize = SBSSHConstants.SSH2CipherBlockSizes[this.FSSH2Params.EncryptionAlgorithmSC];
	}
}
