/*
 * Checks the signature a client sends with an SSH user-authentication request against the public
 * key blob it offered, and returns whether it verifies. Registered auth handlers are asked first,
 * in index order. Only if none of them claims the request does the method parse the key blob
 * itself and verify with built-in DSS, RSA, X.509 RSA, X.509 DSS or ECDSA code. The request fields
 * are copied into a nested-variable holder so that the nested hash helpers can rebuild the signed
 * data. Parsed buffers and crypto objects are freed in finally blocks, and a failure becomes false
 * unless the default exception handler asks for it to be rethrown.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSHCommon.EElSSHError;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHAuthHandler;
import ObnoRix.SSHCommon.TElSSHClass;

public class TElSSHServer extends  TElSSHClass
{
  /**
   * Username, ServiceName, ClientUsername, ClientHostname and PublicKeyAuth are not read here
   * directly; they travel in the holder to the hash helpers. Returns true only when a handler or
   * the built-in check accepts the signature.
   */
  protected final boolean ssh2ValidateUserauthSignature(byte[] Username, byte[] ServiceName, byte[] AlgName, byte[] KeyBlob, byte[] Signature, byte[] ClientUsername, byte[] ClientHostname, boolean PublicKeyAuth)
{
	TSBBoolean Res = new TSBBoolean();
	// Shared state for the nested helpers: every calculateHash, calculateHash2 and raise call
	// receives this object rather than separate arguments.
	$SBSSHServer$$_fpc_nestedvars$488 s = new $SBSSHServer$$_fpc_nestedvars$488();
	s.$hiddenSrc = new byte[0];
	byte[] SP = new byte[0];
	byte[] SQ = new byte[0];
	byte[] SG = new byte[0];
	byte[] SY = new byte[0];
	byte[] SR = new byte[0];
	byte[] SS = new byte[0];
	byte[] SE = new byte[0];
	byte[] SN = new byte[0];
	byte[] H = new byte[0];
	byte[] Tmp = new byte[0];
	boolean result = false;
	int i = 0;
	TElSSHAuthHandler FAuthHandler = null;
	boolean Handled = false;
	TElPublicKeyCrypto Crypto = null;
	TElPublicKeyMaterial KeyMaterial = null;
	int Ptr = 0;
	int Len = 0;
	int HSz = 0;
	TElX509Certificate Cert = null;
	int CurveID = 0;
	int Sz = 0;
	int SigOffset = 0;
	// holders for by-reference arguments
	int[] IntRef = new int[1];
	// BufRef and IntRef are reused by every branch, so each call copies its result back out at
	// once before the holder is reused.
	byte[][] BufRef = new byte[1][];
	s.ClientUsername = ClientUsername;
	s.ClientHostname = ClientHostname;
	s.KeyBlob = KeyBlob;
	s.AlgName = AlgName;
	s.PublicKeyAuth = PublicKeyAuth;
	s.ServiceName = ServiceName;
	s.Username = Username;
	s.$self = this;
	result = false;
	HSz = 0;
	Ptr = 0;
	// A null blob gives Len 0, so the first read works on an empty range.
	Len = (s.KeyBlob != null?s.KeyBlob.length:0);
	try {
	try {
		// The blob begins with the key algorithm name, and that name must equal the AlgName sent
		// in the request, or the key is rejected before any handler is asked.
		Tmp = SBSSHUtils.readBuffer(s.KeyBlob, Ptr, Len);
		if(!SBUtils.compareContent(Tmp, s.AlgName))
			$ssh2ValidateUserauthSignature$1784$raiseInvalidKeyException(s);
		// Moves Ptr past the 4-byte length prefix and the name bytes, so it points at the first
		// key-specific field.
		Ptr = Ptr +4 +(Tmp != null?Tmp.length:0);
		i = 0;
		Handled = false;
		// Handlers are fetched by index until one returns null or one reports that it handled the
		// request. For example, if handler 0 declines and handler 1 handles it, the loop stops
		// with i at 2.
		do {
			FAuthHandler = ((TElSSHClass)s.$self).getAuthHandler(i);
			i++;
			if(FAuthHandler != null)
			{
				// The handler gets the algorithm name, the whole blob, the raw signature and the
				// signed-data hash. It writes its verdict into Res, which becomes the result only
				// for the handler that is used.
				Handled = FAuthHandler.serverValidateClientSignature(Tmp, s.KeyBlob, Signature, $ssh2ValidateUserauthSignature$1784$calculateHash(s, false), Res);
				result = TSBBoolean.assign(Res);
			}
		} while(!(FAuthHandler == null || Handled));
		// Built-in verification runs only when no handler claimed the request. A claimed request
		// that failed is turned into an invalid-signature error further down.
		if(!Handled)
		{
			if(SBUtils.compareContent(Tmp, SBSSHConstants.SSH_DSS_ID))
			{
				IntRef[0] = HSz;
				// A DSS key blob holds four mpints in order: P, Q, G, Y. HSz returns the size of
				// each length header, so Ptr advances by header plus value each time.
				SP = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				Ptr = Ptr +HSz +(SP != null?SP.length:0);
				IntRef[0] = HSz;
				SQ = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				Ptr = Ptr +HSz +(SQ != null?SQ.length:0);
				IntRef[0] = HSz;
				SG = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				Ptr = Ptr +HSz +(SG != null?SG.length:0);
				IntRef[0] = HSz;
				SY = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				// The signature blob must carry the same algorithm name as the key.
				Tmp = SBSSHUtils.readBuffer(Signature, 0, (Signature != null?Signature.length:0));
				if(!SBUtils.compareContent(Tmp, SBSSHConstants.SSH_DSS_ID))
					$ssh2ValidateUserauthSignature$1784$raiseInvalidSignatureException(s);
				Tmp = SBSSHUtils.readBuffer(Signature, 11, (Signature != null?Signature.length:0));
				// The DSS signature body must be exactly 40 bytes. It is split into two 20-byte
				// halves, R and S. Any other length is rejected.
				if((Tmp != null?Tmp.length:0) != 40)
					$ssh2ValidateUserauthSignature$1784$raiseInvalidSignatureException(s);
				BufRef[0] = SR;
				SBUtils.setLength(BufRef, 20);
				SR = BufRef[0];
				BufRef[0] = SS;
				SBUtils.setLength(BufRef, 20);
				SS = BufRef[0];
				SBUtils.sbMove(Tmp, 0, SR, 0, 20);
				SBUtils.sbMove(Tmp, 20, SS, 0, 20);
				H = $ssh2ValidateUserauthSignature$1784$calculateHash(s, false);
				Crypto = new TElDSAPublicKeyCrypto(5, null);
				KeyMaterial = new TElDSAKeyMaterial();
				try
				{
					((TElDSAKeyMaterial)KeyMaterial).setP(SP);
					((TElDSAKeyMaterial)KeyMaterial).setQ(SQ);
					((TElDSAKeyMaterial)KeyMaterial).setG(SG);
					((TElDSAKeyMaterial)KeyMaterial).setY(SY);
					Sz = 0;
					BufRef[0] = Tmp;
					IntRef[0] = Sz;
					// The first call, given a size of 0, is used to learn the size the encoded
					// signature needs. The buffer is then resized, and the second call writes the
					// encoding into it, which is trimmed to the length reported.
					SBUtils.encodeDSASignature(SR, SS, BufRef, IntRef);
					Tmp = BufRef[0];
					Sz = IntRef[0];
					BufRef[0] = Tmp;
					SBUtils.setLength(BufRef, Sz);
					Tmp = BufRef[0];
					BufRef[0] = Tmp;
					IntRef[0] = Sz;
					SBUtils.encodeDSASignature(SR, SS, BufRef, IntRef);
					Tmp = BufRef[0];
					Sz = IntRef[0];
					BufRef[0] = Tmp;
					SBUtils.setLength(BufRef, Sz);
					Tmp = BufRef[0];
					Crypto.setInputIsHash(true);
					Crypto.setKeyMaterial(KeyMaterial);
					// verifyDetached is given the precomputed hash, because InputIsHash is set,
					// and the encoded signature. Only an ordinal of 0 counts as success.
					if(Crypto.verifyDetached(H, 0, (H != null?H.length:0), Tmp, 0, (Tmp != null?Tmp.length:0)).fpcOrdinal() != 0)
						result = false;
					else
						result = true;
				}				
				finally 
				{
					// Both objects are freed even when verification throws. freeAndNil writes the
					// cleared reference back through the array.
					Object[] TempObject = new Object[1];
					TempObject[0] = Crypto;
					SBUtils.freeAndNil(TempObject);
					Crypto = (TElPublicKeyCrypto)TempObject[0];
					TempObject[0] = KeyMaterial;
					SBUtils.freeAndNil(TempObject);
					KeyMaterial = (TElPublicKeyMaterial)TempObject[0];
				}
			}
			else if(SBUtils.compareContent(Tmp, SBSSHConstants.SSH_RSA_ID))
			{
				IntRef[0] = HSz;
				// An RSA key blob holds the exponent E, then the modulus N.
				SE = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				Ptr = Ptr +HSz +(SE != null?SE.length:0);
				IntRef[0] = HSz;
				SN = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				Tmp = SBSSHUtils.readBuffer(Signature, 0, (Signature != null?Signature.length:0));
				if(!SBUtils.compareContent(Tmp, SBSSHConstants.SSH_RSA_ID))
					$ssh2ValidateUserauthSignature$1784$raiseInvalidSignatureException(s);
				Tmp = SBSSHUtils.readBuffer(Signature, 11, (Signature != null?Signature.length:0));
				// The signature may be at most one byte longer than the modulus bytes as read;
				// anything longer is rejected before verification. The RSA branches pass true to
				// calculateHash, while the DSS branches pass false.
				if((Tmp != null?Tmp.length:0) > (SN != null?SN.length:0) +1)
					$ssh2ValidateUserauthSignature$1784$raiseInvalidSignatureException(s);
				H = $ssh2ValidateUserauthSignature$1784$calculateHash(s, true);
				Crypto = new TElRSAPublicKeyCrypto(0, null);
				KeyMaterial = new TElRSAKeyMaterial();
				try
				{
					((TElRSAKeyMaterial)KeyMaterial).loadPublic(SN, 0, (SN != null?SN.length:0), SE, 0, (SE != null?SE.length:0));
					Crypto.setInputIsHash(true);
					Crypto.setKeyMaterial(KeyMaterial);
					((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(false);
					if(Crypto.verifyDetached(H, 0, (H != null?H.length:0), Tmp, 0, (Tmp != null?Tmp.length:0)).fpcOrdinal() != 0)
						result = false;
					else
						result = true;
				}				
				finally 
				{
					Object[] TempObject__ = new Object[1];
					TempObject__[0] = Crypto;
					SBUtils.freeAndNil(TempObject__);
					Crypto = (TElPublicKeyCrypto)TempObject__[0];
					TempObject__[0] = KeyMaterial;
					SBUtils.freeAndNil(TempObject__);
					KeyMaterial = (TElPublicKeyMaterial)TempObject__[0];
				}
			}
			else if(SBUtils.compareContent(Tmp, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_RSA)))
			{
				// In the X.509 forms, the certificate itself follows the name in the blob and runs
				// to its end, and its own key material is used for verification.
				Cert = new TElX509Certificate(null);
				try
				{
					Cert.loadFromBuffer(s.KeyBlob, Ptr, Len -Ptr);
					// The certificate's public-key algorithm must be the one this branch expects,
					// or the signature is rejected.
					if(Cert.getPublicKeyAlgorithm() != 0)
						$ssh2ValidateUserauthSignature$1784$raiseInvalidSignatureException(s);
					Tmp = SBSSHUtils.readBuffer(Signature, 0, (Signature != null?Signature.length:0));
					if(!SBUtils.compareContent(Tmp, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_RSA)))
						$ssh2ValidateUserauthSignature$1784$raiseInvalidSignatureException(s);
					Tmp = SBSSHUtils.readBuffer(Signature, 19, (Signature != null?Signature.length:0));
					byte[] PublicModulus = ((TElRSAKeyMaterial)Cert.getKeyMaterial()).getPublicModulus();
					// Here the signature may be no longer than the certificate's modulus, with no
					// extra byte allowed as in the plain RSA branch.
					if((Tmp != null?Tmp.length:0) > (PublicModulus != null?PublicModulus.length:0))
						$ssh2ValidateUserauthSignature$1784$raiseInvalidSignatureException(s);
					H = $ssh2ValidateUserauthSignature$1784$calculateHash(s, true);
					Crypto = new TElRSAPublicKeyCrypto(0, null);
					try
					{
						Crypto.setInputIsHash(true);
						((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(false);
						// The certificate owns this key material. For that reason only Crypto is
						// freed in the inner finally, and the certificate is freed in the outer
						// one, after verification is done.
						Crypto.setKeyMaterial(Cert.getKeyMaterial());
						if(Crypto.verifyDetached(H, 0, (H != null?H.length:0), Tmp, 0, (Tmp != null?Tmp.length:0)).fpcOrdinal() != 0)
							result = false;
						else
							result = true;
					}					
					finally 
					{
						Object[] TempObject___ = new Object[1];
						TempObject___[0] = Crypto;
						SBUtils.freeAndNil(TempObject___);
						Crypto = (TElPublicKeyCrypto)TempObject___[0];
					}
				}				
				finally 
				{
					Object[] TempObject____ = new Object[1];
					TempObject____[0] = Cert;
					SBUtils.freeAndNil(TempObject____);
					Cert = (TElX509Certificate)TempObject____[0];
				}
			}
			else if(SBUtils.compareContent(Tmp, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_DSS)))
			{
				Cert = new TElX509Certificate(null);
				try
				{
					// This branch follows the same blob layout as the X.509 RSA branch, but the
					// certificate must hold a DSA key and the signature is checked as a 40-byte R
					// and S pair, as in the plain DSS branch.
					Cert.loadFromBuffer(s.KeyBlob, Ptr, Len -Ptr);
					if(Cert.getPublicKeyAlgorithm() != 4)
						$ssh2ValidateUserauthSignature$1784$raiseInvalidSignatureException(s);
					Tmp = SBSSHUtils.readBuffer(Signature, 0, (Signature != null?Signature.length:0));
					if(!SBUtils.compareContent(Tmp, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_X509V3_SIGN_DSS)))
						$ssh2ValidateUserauthSignature$1784$raiseInvalidSignatureException(s);
					Tmp = SBSSHUtils.readBuffer(Signature, 19, (Signature != null?Signature.length:0));
					if((Tmp != null?Tmp.length:0) != 40)
						$ssh2ValidateUserauthSignature$1784$raiseInvalidSignatureException(s);
					BufRef[0] = SR;
					SBUtils.setLength(BufRef, 20);
					SR = BufRef[0];
					BufRef[0] = SS;
					SBUtils.setLength(BufRef, 20);
					SS = BufRef[0];
					SBUtils.sbMove(Tmp, 0, SR, 0, 20);
					SBUtils.sbMove(Tmp, 20, SS, 0, 20);
					H = $ssh2ValidateUserauthSignature$1784$calculateHash(s, false);
					Crypto = new TElDSAPublicKeyCrypto(5, null);
					try
					{
						Sz = 0;
						BufRef[0] = Tmp;
						IntRef[0] = Sz;
						SBUtils.encodeDSASignature(SR, SS, BufRef, IntRef);
						Tmp = BufRef[0];
						Sz = IntRef[0];
						BufRef[0] = Tmp;
						SBUtils.setLength(BufRef, Sz);
						Tmp = BufRef[0];
						BufRef[0] = Tmp;
						IntRef[0] = Sz;
						SBUtils.encodeDSASignature(SR, SS, BufRef, IntRef);
						Tmp = BufRef[0];
						Sz = IntRef[0];
						BufRef[0] = Tmp;
						SBUtils.setLength(BufRef, Sz);
						Tmp = BufRef[0];
						Crypto.setInputIsHash(true);
						Crypto.setKeyMaterial(Cert.getKeyMaterial());
						if(Crypto.verifyDetached(H, 0, (H != null?H.length:0), Tmp, 0, (Tmp != null?Tmp.length:0)).fpcOrdinal() != 0)
							result = false;
						else
							result = true;
					}					
					finally 
					{
						Object[] TempObject_____ = new Object[1];
						TempObject_____[0] = Crypto;
						SBUtils.freeAndNil(TempObject_____);
						Crypto = (TElPublicKeyCrypto)TempObject_____[0];
					}
				}				
				finally 
				{
					Object[] TempObject______ = new Object[1];
					TempObject______[0] = Cert;
					SBUtils.freeAndNil(TempObject______);
					Cert = (TElX509Certificate)TempObject______[0];
				}
			}
			else
			{
				byte[] EcdsaId = SBSSHConstants.SSH_ECDSA_ID;
				// A prefix match is used here rather than a full match, because each ECDSA
				// algorithm name carries its curve after a common prefix. A name that matches none
				// of the branches raises an unsupported-algorithm error, which the outer catch
				// also receives.
				if(!SBUtils.compareMem(Tmp, 0, EcdsaId, 0, (EcdsaId != null?EcdsaId.length:0)))
					throw new EElSSHError("Unsupported public key algorithm");
				IntRef[0] = HSz;
				SP = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				// The first field after the name is the curve identifier, read into SP. It is
				// matched by index against the identifier strings.
				CurveID = -1;
				i = 0;
				// i starts at -1, so the first increment tests entry 0. The loop tests entries 0
				// through 12 and stops at the first match. For example, a match on entry 2 gives
				// CurveID 2. With no match, CurveID stays -1 and the key is rejected.
				i--;
				do 
				{
					i++;
					if(SBUtils.compareContent(SP, SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[i])))
					{
						CurveID = i;
						break;
					}
				} while(i < 12);
				if(CurveID == -1)
					$ssh2ValidateUserauthSignature$1784$raiseInvalidKeyException(s);
				// The second field, the encoded public point, goes into SQ.
				Ptr = Ptr +HSz +(SP != null?SP.length:0);
				IntRef[0] = HSz;
				SQ = SBSSHUtils.readSSH2MPInt(s.KeyBlob, Ptr, Len, IntRef);
				HSz = IntRef[0];
				Tmp = SBSSHUtils.readBuffer(Signature, 0, (Signature != null?Signature.length:0));
				EcdsaId = SBSSHConstants.SSH_ECDSA_ID;
				if(!SBUtils.compareMem(Tmp, 0, EcdsaId, 0, (EcdsaId != null?EcdsaId.length:0)))
					$ssh2ValidateUserauthSignature$1784$raiseInvalidSignatureException(s);
				// The signature body starts at one of two fixed offsets, chosen by whether the
				// signature begins with the given prefix.
				SigOffset = (SBUtils.arrayStartsWith(TByteArrayConst.assign(SBSSHConstants.SSHKEY_PREFIX_ECDSA_CURVE25519), Signature)?25:23);
				Tmp = SBSSHUtils.readBuffer(Signature, SigOffset, (Signature != null?Signature.length:0));
				SR = SBSSHUtils.readBuffer(Tmp, 0, (Tmp != null?Tmp.length:0));
				// The body holds two length-prefixed values, R then S. S starts just after R's
				// 4-byte prefix and R's bytes.
				SS = SBSSHUtils.readBuffer(Tmp, (SR != null?SR.length:0) +4, (Tmp != null?Tmp.length:0));
				// signature type and hash algorithm depend on the curve
				if(CurveID == 1 || CurveID == 8)
				{
					// The curve index chooses both the crypto mode and the hash used over the
					// signed data. Indices outside both listed groups share the last case.
					Crypto = new TElECDSAPublicKeyCrypto(19, null);
					H = $ssh2ValidateUserauthSignature$1784$calculateHash2(s, 28933);
				}
				else if(CurveID == 2 || (CurveID >= 9 && CurveID <= 11))
				{
					Crypto = new TElECDSAPublicKeyCrypto(20, null);
					H = $ssh2ValidateUserauthSignature$1784$calculateHash2(s, 28934);
				}
				else
				{
					Crypto = new TElECDSAPublicKeyCrypto(18, null);
					H = $ssh2ValidateUserauthSignature$1784$calculateHash2(s, 28932);
				}
				KeyMaterial = new TElECKeyMaterial();
				try
				{
					// If the curve cannot be set, that error is reported as an invalid signature
					// instead of passing through as it is.
					try
					{
						((TElECKeyMaterial)KeyMaterial).setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[CurveID]);
					}
					catch(Throwable e_)
					{
						$ssh2ValidateUserauthSignature$1784$raiseInvalidSignatureException(s);
					}
					((TElECKeyMaterial)KeyMaterial).setQ(SQ);
					// As in the DSA branches, R and S are encoded with one call to learn the size
					// and a second call to fill the buffer.
					Sz = 0;
					BufRef[0] = Tmp;
					IntRef[0] = Sz;
					SBUtils.encodeDSASignature(SR, SS, BufRef, IntRef);
					Tmp = BufRef[0];
					Sz = IntRef[0];
					BufRef[0] = Tmp;
					SBUtils.setLength(BufRef, Sz);
					Tmp = BufRef[0];
					BufRef[0] = Tmp;
					IntRef[0] = Sz;
					SBUtils.encodeDSASignature(SR, SS, BufRef, IntRef);
					Tmp = BufRef[0];
					Sz = IntRef[0];
					BufRef[0] = Tmp;
					SBUtils.setLength(BufRef, Sz);
					Tmp = BufRef[0];
					Crypto.setInputIsHash(true);
					Crypto.setKeyMaterial(KeyMaterial);
					if(Crypto.verifyDetached(H, 0, (H != null?H.length:0), Tmp, 0, (Tmp != null?Tmp.length:0)).fpcOrdinal() != 0)
						result = false;
					else
						result = true;
				}					
				finally 
				{
					Object[] TempObject_______ = new Object[1];
					TempObject_______[0] = Crypto;
					SBUtils.freeAndNil(TempObject_______);
					Crypto = (TElPublicKeyCrypto)TempObject_______[0];
					TempObject_______[0] = KeyMaterial;
					SBUtils.freeAndNil(TempObject_______);
					KeyMaterial = (TElPublicKeyMaterial)TempObject_______[0];
				}
			}
		}
		else if(!result)
			$ssh2ValidateUserauthSignature$1784$raiseInvalidSignatureException(s);
	}	
	finally 
	{
		// Every working buffer is released, whichever branch ran or threw, including s.Src in the
		// shared holder.
		byte[][] TempArray = new byte[1][];
		TempArray[0] = Tmp;
		SBUtils.releaseArray(TempArray);
		Tmp = TempArray[0];
		TempArray[0] = s.Src;
		SBUtils.releaseArray(TempArray);
		s.Src = TempArray[0];
		TempArray[0] = SP;
		SBUtils.releaseArray(TempArray);
		SP = TempArray[0];
		TempArray[0] = SQ;
		SBUtils.releaseArray(TempArray);
		SQ = TempArray[0];
		TempArray[0] = SG;
		SBUtils.releaseArray(TempArray);
		SG = TempArray[0];
		TempArray[0] = SY;
		SBUtils.releaseArray(TempArray);
		SY = TempArray[0];
		TempArray[0] = SR;
		SBUtils.releaseArray(TempArray);
		SR = TempArray[0];
		TempArray[0] = SS;
		SBUtils.releaseArray(TempArray);
		SS = TempArray[0];
		TempArray[0] = SE;
		SBUtils.releaseArray(TempArray);
		SE = TempArray[0];
		TempArray[0] = SN;
		SBUtils.releaseArray(TempArray);
		SN = TempArray[0];
		TempArray[0] = H;
		SBUtils.releaseArray(TempArray);
		H = TempArray[0];
	}
	}
	catch(Exception e)
	{
		// Both raised validation errors and parsing errors land here. Rethrow happens only when
		// the default handler returns true; otherwise the failure just becomes a false result.
		if(SBUtils.defaultExceptionHandler(e))
			throw e;
		result = false;
	}
	return result;
}
}
