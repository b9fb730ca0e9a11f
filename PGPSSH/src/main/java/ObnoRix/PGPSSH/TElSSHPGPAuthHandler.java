/*
 * Lets the generic SSH auth handler use PGP keys for host and user authentication. A client maps
 * the negotiated host algorithm name to an internal number with getAlgorithmFromClientKexDHReply.
 * validateServerSignature then parses the server's PGP key and signature, verifies them over the
 * hash, and passes an equivalent SSH key to doKeyValidate. A server picks a stored PGP key with
 * findKeyByAlgorithm, publishes it with getKeyBlob and signs with calculateServerSignature, while
 * serverValidateClientSignature checks a client's signature the same way. Temporary streams, keys,
 * signatures and hash objects are released in finally blocks through SBUtils.freeAndNil.
 */
package ObnoRix.PGPSSH;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.PGP.SBPGPConstants;
import ObnoRix.PGP.TElPGPCustomPublicKey;
import ObnoRix.PGP.TElPGPCustomSecretKey;
import ObnoRix.PGP.TElPGPPublicKey;
import ObnoRix.PGP.TElPGPSignature;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHAuthHandler;
import ObnoRix.SSHCommon.TElSSHCustomKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TSSH2Params;

public class TElSSHPGPAuthHandler extends TElSSHAuthHandler
{
	/**
	 * Returns 5 when HostAlg equals C_PGP_SIGN_RSA and the negotiated ServerHostKeyAlgorithm is 6,
	 * and 6 when HostAlg equals C_PGP_SIGN_DSS and it is 7. Otherwise it returns -1, including
	 * when the name matches but the negotiated number differs.
	 */
	public int getAlgorithmFromClientKexDHReply(byte[/* _DYN_ARRAY */] HostAlg)
	{
		int result = 0;
		TSSH2Params Params;
		result = -1;
		if (SBUtils.compareContent(HostAlg, TByteArrayConst.assign(SBPGPConstants.C_PGP_SIGN_RSA)))
		{
			Params = new TSSH2Params();
			// Deep-copies the current SSH2 parameters into a fresh object and inspects only that
			// copy.
			getSSH2Params().fpcDeepCopy(Params);
			if (Params.ServerHostKeyAlgorithm == 6)
				result = 5;
		}
		if (SBUtils.compareContent(HostAlg, TByteArrayConst.assign(SBPGPConstants.C_PGP_SIGN_DSS)))
		{
			Params = new TSSH2Params();
			getSSH2Params().fpcDeepCopy(Params);
			if (Params.ServerHostKeyAlgorithm == 7)
				result = 6;
		}
		return result;
	}
	
	/**
	 * Returns false only when Algorithm is neither 5 nor 6. Otherwise it returns true and reports
	 * problems through ErrCode and ErrMessage: 6 ("Invalid packet") when the key or signature
	 * fails to parse, and 109 when verification fails or doKeyValidate rejects the key.
	 */
	public boolean validateServerSignature(int Algorithm, byte[/* _DYN_ARRAY */] PubKeyStr, byte[/* _DYN_ARRAY */] Signature, byte[/* _DYN_ARRAY */] Hash, int HashAlg, int[] ErrCode, String[] ErrMessage)
	{
		TSBBoolean valid = new TSBBoolean();
		boolean result = false;
		TElMemoryStream Stream = null;
		TElPGPPublicKey pubKey = null;
		TElPGPSignature sig = null;
		TElDSAKeyMaterial DSSKey = null;
		TElRSAKeyMaterial RSAKey = null;
		TElHashFunction hf = null;
		int i = 0;
		TElSSHPGPKey key = null;
		// valid starts false; the signature check sets it, and it is set again before
		// doKeyValidate.
		TSBBoolean.assign(false).fpcDeepCopy(valid);
		// only algorithms 5 (PGP RSA) and 6 (PGP DSS) are handled here
		if ((Algorithm - 5 ^ 0x80000000) >= (0x80000000 ^ 2))
			return result;
		else
		{
			// Getting here means (Algorithm - 5) is below 2 when read as unsigned, because XOR
			// with 0x80000000 turns the signed comparison into an unsigned one. Algorithm 4 gives
			// -1, a huge unsigned value, and returns false; Algorithm 6 gives 1 and continues.
			// result is set to true first so that every later early return reports the algorithm
			// as handled.
			result = true;
			pubKey = new TElPGPPublicKey();
			try 
			{
				sig = new TElPGPSignature();
				try 
				{
					Stream = new TElMemoryStream();
					try 
					{
						try
						{
							//skip the leading algorithm name prefix, which is not a part of the key data
							i = 16;
							// Copies from byte 16 to the end, so after the seek back to 0 the
							// stream holds only the data that loadFromStream parses.
							Stream.write(PubKeyStr, i, (PubKeyStr != null ? PubKeyStr.length : 0) - i);
							Stream.seek(0, TSBSeekOrigin.soFromBeginning);
							pubKey.loadFromStream(Stream);
						}
						catch (java.lang.Exception e)
						{
							// An exception that defaultExceptionHandler does not rethrow becomes
							// error code 6 and an early return of true; the enclosing finally
							// blocks still free the stream, the signature and the key.
							if (!SBUtils.defaultExceptionHandler(e))
							{
								ErrCode[0] = 6;
								ErrMessage[0] = "Invalid packet";
								return result;
							}
							else
								throw e;
						}
						// Truncates and rewinds the same stream so the signature bytes do not land
						// after the key data.
						Stream.setLength(0);
						Stream.setPosition(0);
						try
						{
							//skip the leading algorithm name prefix, which is not a part of the signature data
							i = 16;
							Stream.write(Signature, i, (Signature != null ? Signature.length : 0) - i);
							Stream.seek(0, TSBSeekOrigin.soFromBeginning);
							sig.loadFromStream(Stream);
						}
						catch (java.lang.Exception e)
						{
							if (!SBUtils.defaultExceptionHandler(e))
							{
								ErrCode[0] = 6;
								ErrMessage[0] = "Invalid packet";
								return result;
							}
							else
								throw e;
						}
					}
					finally
					{
						// freeAndNil takes a one-element array so it can null the slot, and
						// copying the slot back leaves the local null. The stream is released
						// before hashing because both objects are already parsed by then.
						Object[] streamRef = new Object[1];
						streamRef[0] = Stream;
						SBUtils.freeAndNil(streamRef);
						Stream = (TElMemoryStream) streamRef[0];
					}
					// The caller chooses HashAlg. The hash object is fed the bytes of Hash, and
					// verify checks sig against that hash state.
					hf = new TElHashFunction(HashAlg, null);
					try 
					{
						hf.update(Hash, 0, Hash != null ? Hash.length : 0);
						TSBBoolean.assign(((TElPGPCustomPublicKey) pubKey).verify(hf, sig)).fpcDeepCopy(valid);
					}
					finally
					{
						Object[] hfRef = new Object[1];
						hfRef[0] = hf;
						SBUtils.freeAndNil(hfRef);
						hf = (TElHashFunction) hfRef[0];
					}
				}
				finally
				{
					Object[] sigRef = new Object[1];
					sigRef[0] = sig;
					SBUtils.freeAndNil(sigRef);
					sig = (TElPGPSignature) sigRef[0];
				}
				// A failed check records 109 but does not return, so the key still reaches
				// doKeyValidate below.
				if (TSBBoolean.not(valid))
				{
					ErrCode[0] = 109;
					ErrMessage[0] = "Host key not verifiable";
				}
				// Builds an SSH key that mirrors the PGP key: import_ stores the PGP form, then
				// the RSA or DSS numbers from the exported key material are copied into the plain
				// SSH key fields.
				key = new TElSSHPGPKey();
				try 
				{
					key.import_(pubKey);
					// Algorithm 5 takes the RSA branch and sets SSH algorithm 0; Algorithm 6 takes
					// the DSS branch and sets SSH algorithm 1.
					if (Algorithm != 6)
					{
						RSAKey = (TElRSAKeyMaterial)(Object) ((TElPGPCustomPublicKey) pubKey).exportKeyMaterial();
						((TElSSHKey) key).setAlgorithm(0);
						((TElSSHKey) key).setRSAPublicExponent(RSAKey.getPublicExponent());
						((TElSSHKey) key).setRSAPublicModulus(RSAKey.getPublicModulus());
					}
					else
					{
						DSSKey = (TElDSAKeyMaterial)(Object) ((TElPGPCustomPublicKey) pubKey).exportKeyMaterial();
						((TElSSHKey) key).setAlgorithm(1);
						((TElSSHKey) key).setDSSP(DSSKey.getP());
						((TElSSHKey) key).setDSSQ(DSSKey.getQ());
						((TElSSHKey) key).setDSSG(DSSKey.getG());
						((TElSSHKey) key).setDSSY(DSSKey.getY());
					}
					// valid is reset to true so that doKeyValidate alone decides acceptance. An
					// ErrCode of 109 set by the signature check above is not cleared here.
					TSBBoolean.assign(true).fpcDeepCopy(valid);
					doKeyValidate(key, valid);
				}
				finally
				{
					Object[] keyRef = new Object[1];
					keyRef[0] = key;
					SBUtils.freeAndNil(keyRef);
					key = (TElSSHPGPKey) keyRef[0];
				}
				// Only a rejection by doKeyValidate sets valid false at this point, since valid
				// was reset to true before the call.
				if (TSBBoolean.not(valid))
				{
					ErrCode[0] = 109;
					ErrMessage[0] = "Host key not verifiable";
				}
			}
			finally
			{
				Object[] pubKeyRef = new Object[1];
				pubKeyRef[0] = pubKey;
				SBUtils.freeAndNil(pubKeyRef);
				pubKey = (TElPGPPublicKey) pubKeyRef[0];
			}
		}
		return result;
	}
	
	/**
	 * Returns the index of the first TElSSHPGPKey in Storage whose key format ordinal is 6 and
	 * whose PGP public key algorithm fits Algorithm. It returns -1 for a null Storage, an
	 * Algorithm other than 6 or 7, or no match.
	 */
	public int findKeyByAlgorithm(TElSSHCustomKeyStorage Storage, int Algorithm)
	{
		int result = 0;
		int i = 0;
		TElSSHPGPKey key = null;
		result = -1;
		if (Storage == null)
			return result;
		// only algorithms 6 and 7 are handled here
		if ((Algorithm - 6 ^ 0x80000000) >= (0x80000000 ^ 2))
			return result;
		// Only Algorithm 6 or 7 gets here: (Algorithm - 6) is compared as unsigned against 2, so
		// Algorithm 5 becomes -1 and is rejected.
		i = 0;
		for (int stop = Storage.getCount() - 1; i <= stop; i++)
		{
			// Keys of other classes, and PGP keys in another format, are skipped rather than
			// ending the search.
			if (!(Storage.getKey(i) instanceof TElSSHPGPKey))
				continue;
			key = (TElSSHPGPKey) Storage.getKey(i);
			if (((TElSSHKey) key).getKeyFormat().fpcOrdinal() != 6)
				continue;
			// public key algorithms 1..3 pair with algorithm 6, public key algorithm 17 with algorithm 7
			if (((((TElPGPCustomPublicKey) key.getPGPPublicKey()).getPublicKeyAlgorithm() - 1 ^ 0x80000000) < (0x80000000 ^ 3)) && (Algorithm == 6) || (((TElPGPCustomPublicKey) key.getPGPPublicKey()).getPublicKeyAlgorithm() == 17) && (Algorithm == 7))
			{
				// && binds tighter than ||, and (algorithm - 1) read as unsigned below 3 means 1
				// to 3. So a key with PGP algorithm 2 matches only Algorithm 6, and one with
				// algorithm 17 matches only Algorithm 7.
				result = i;
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Serializes a PGP-format key as a header followed by the PGP public key written by
	 * saveToStream: the prefixed RSA header when the SSH algorithm is 0, otherwise the prefixed
	 * DSS header. Other formats give an empty array. Key must be a TElSSHPGPKey that holds a
	 * public key, because it is cast and dereferenced.
	 */
	public byte[/* _DYN_ARRAY */] getKeyBlob(TElSSHKey Key)
	{
		byte[/* _DYN_ARRAY */] result = new byte[0];
		byte[/* _DYN_ARRAY */] hdr = new byte[0];
		TElMemoryStream Stream = null;
		result = SBUtils.emptyArray();
		if (Key.getKeyFormat().fpcOrdinal() != 6)
			return result;
		if (Key.getAlgorithm() == 0)
			hdr = TByteArrayConst.assign(SBPGPConstants.C_PGP_SIGN_RSA_PREFIXED);
		else
			hdr = TByteArrayConst.assign(SBPGPConstants.C_PGP_SIGN_DSS_PREFIXED);
		Stream = new TElMemoryStream();
		try 
		{
			Stream.write(hdr, 0, hdr != null ? hdr.length : 0);
			((TElSSHPGPKey) Key).getPGPPublicKey().saveToStream(Stream, false);
			byte[][] resultHolder = new byte[][] { result };
			// Sizes result to the whole stream (header plus key), then rewinds so that read copies
			// from the first byte.
			SBUtils.setLength(resultHolder, (int)Stream.getLength());
			result = resultHolder[0];
			Stream.seek(0, TSBSeekOrigin.soFromBeginning);
			Stream.read(result, 0, (int)Stream.getLength());
		}
		finally
		{
			Object[] streamRef = new Object[1];
			streamRef[0] = Stream;
			SBUtils.freeAndNil(streamRef);
			Stream = (TElMemoryStream) streamRef[0];
		}
		return result;
	}
	
	/**
	 * Parses Blob, the algorithm name string followed by the PGP public key (as getKeyBlob makes
	 * it), and wraps the key in an SSH key. Returns null for
	 * other algorithm names, or on a failure that defaultExceptionHandler does not rethrow.
	 */
	public TElSSHKey keyBlobToKey(String AlgName, byte[/* _DYN_ARRAY */] Blob)
	{
		TElSSHKey result = null;
		TElPGPPublicKey pubKey = null;
		TElMemoryStream Stream = null;
		result = null;
		try 
		{
			if ((SBUtils.compareStr(AlgName, SBUtils.stringOfBytes(SBPGPConstants.C_PGP_SIGN_RSA)) == 0) || (SBUtils.compareStr(AlgName, SBUtils.stringOfBytes(SBPGPConstants.C_PGP_SIGN_DSS)) == 0))
			{
				pubKey = new TElPGPPublicKey();
				try 
				{
					Stream = new TElMemoryStream();
					try 
					{
						// Skips 4 bytes plus one byte per character of AlgName; for a 12-character
						// name the key data starts at byte 16.
						Stream.write(Blob, 4 + AlgName.length(), (Blob != null ? Blob.length : 0) - 4 - AlgName.length());
						Stream.seek(0, TSBSeekOrigin.soFromBeginning);
						pubKey.loadFromStream(Stream);
					}
					finally
					{
						Object[] streamRef = new Object[1];
						streamRef[0] = Stream;
						SBUtils.freeAndNil(streamRef);
						Stream = (TElMemoryStream) streamRef[0];
					}
					// If import_ throws an exception that is not rethrown, the new key is freed
					// and result becomes null; the finally below still frees pubKey.
					result = new TElSSHPGPKey();
					try 
					{
						((TElSSHPGPKey) result).import_(pubKey);
					}
					catch (java.lang.Exception e)
					{
						if (SBUtils.defaultExceptionHandler(e))
							throw e;
						else
						{
							Object[] resultRef = new Object[1];
							resultRef[0] = result;
							SBUtils.freeAndNil(resultRef);
							result = (TElSSHKey) resultRef[0];
						}
					}
				}
				finally
				{
					Object[] pubKeyRef = new Object[1];
					pubKeyRef[0] = pubKey;
					SBUtils.freeAndNil(pubKeyRef);
					pubKey = (TElPGPPublicKey) pubKeyRef[0];
				}
			}
		}
		catch (java.lang.Exception e)
		{
			// Any failure above that defaultExceptionHandler does not rethrow, including a parse
			// error in loadFromStream, ends as a null result.
			if (SBUtils.defaultExceptionHandler(e))
				throw e;
			else
				result = null;
		}
		return result;
	}
	
	/**
	 * Returns hash algorithm 28929 only for a TElSSHPGPKey with format ordinal 6 whose PGP public
	 * key algorithm is 17, and -1 for every other key. The instanceof test runs first, so a
	 * non-PGP key is never cast.
	 */
	public int hashAlgFromKey(TElSSHKey Key)
	{
		int result = 0;
		result = -1;
		if ((Key instanceof TElSSHPGPKey) && (Key.getKeyFormat().fpcOrdinal() == 6) && (((TElPGPCustomPublicKey) ((TElSSHPGPKey) Key).getPGPPublicKey()).getPublicKeyAlgorithm() == 17))
			result = 28929;
		return result;
	}
	
	/**
	 * Signs aHash with the key's PGP secret key and returns the SSH string of C_PGP_SIGN_RSA or
	 * C_PGP_SIGN_DSS followed by the serialized PGP signature; non-PGP formats give an empty
	 * array. The key must hold a secret key, which import__2 sets; otherwise the sign call throws
	 * a NullPointerException.
	 */
	public byte[/* _DYN_ARRAY */] calculateServerSignature(TElSSHKey Key, byte[/* _DYN_ARRAY */] aHash)
	{
		byte[/* _DYN_ARRAY */] result = new byte[0];
		byte[/* _DYN_ARRAY */] prefix = new byte[0];
		TElMemoryStream Stream = null;
		TElPGPSignature sig = null;
		TElHashFunction hf = null;
		result = SBUtils.emptyArray();
		if (Key.getKeyFormat().fpcOrdinal() != 6)
			return result;
		// Uses hash algorithm 28929 whatever the key type, whereas in validateServerSignature the
		// caller supplies HashAlg.
		hf = new TElHashFunction(28929, null);
		try 
		{
			hf.update(aHash, 0, aHash != null ? aHash.length : 0);
			sig = new TElPGPSignature();
			try 
			{
				Stream = new TElMemoryStream();
				try 
				{
					((TElPGPCustomSecretKey) ((TElSSHPGPKey) Key).getPGPSecretKey()).sign(hf, sig, 255);
					sig.saveToStream(Stream);
					byte[][] resultHolder = new byte[][] { result };
					SBUtils.setLength(resultHolder, (int)Stream.getLength());
					result = resultHolder[0];
					Stream.seek(0, TSBSeekOrigin.soFromBeginning);
					Stream.read(result, 0, (int)Stream.getLength());
					// SSH algorithm 1 selects the DSS name; any other value, including 0, selects
					// the RSA name.
					if (((TElSSHPGPKey) Key).getAlgorithm() != 1)
						prefix = TByteArrayConst.assign(SBPGPConstants.C_PGP_SIGN_RSA);
					else
						prefix = TByteArrayConst.assign(SBPGPConstants.C_PGP_SIGN_DSS);
					// writeString encodes the name and the raw signature bytes follow it, so a
					// reader must strip that string before parsing the signature.
					result = SBUtils.sbConcatArrays(SBSSHUtils.writeString(prefix, false), result);
				}
				finally
				{
					Object[] streamRef = new Object[1];
					streamRef[0] = Stream;
					SBUtils.freeAndNil(streamRef);
					Stream = (TElMemoryStream) streamRef[0];
				}
			}
			finally
			{
				Object[] sigRef = new Object[1];
				sigRef[0] = sig;
				SBUtils.freeAndNil(sigRef);
				sig = (TElPGPSignature) sigRef[0];
			}
		}
		finally
		{
			Object[] hfRef = new Object[1];
			hfRef[0] = hf;
			SBUtils.freeAndNil(hfRef);
			hf = (TElHashFunction) hfRef[0];
		}
		return result;
	}
	
	/**
	 * Sets Valid to false and returns false when AlgName matches neither PGP name; otherwise it
	 * returns true. Valid becomes true only when the key and signature both parse and verify
	 * succeeds over Hash with hash algorithm 28929; any parse or verify failure returns true with
	 * Valid still false.
	 */
	public boolean serverValidateClientSignature(byte[/* _DYN_ARRAY */] AlgName, byte[/* _DYN_ARRAY */] KeyBlob, byte[/* _DYN_ARRAY */] Signature, byte[/* _DYN_ARRAY */] Hash, TSBBoolean Valid)
	{
		boolean result = false;
		TElMemoryStream Stream = null;
		TElPGPPublicKey pubKey = null;
		TElPGPSignature sig = null;
		TElHashFunction hf = null;
		int i = 0;
		result = false;
		TSBBoolean.assign(false).fpcDeepCopy(Valid);
		if (!(SBUtils.compareContent(AlgName, TByteArrayConst.assign(SBPGPConstants.C_PGP_SIGN_DSS))) && !(SBUtils.compareContent(AlgName, TByteArrayConst.assign(SBPGPConstants.C_PGP_SIGN_RSA))))
			return result;
		result = true;
		pubKey = new TElPGPPublicKey();
		try 
		{
			sig = new TElPGPSignature();
			try 
			{
				Stream = new TElMemoryStream();
				try 
				{
					try
					{
						//skip the leading algorithm name prefix, which is not a part of the key data
						i = 16;
						Stream.write(KeyBlob, i, (KeyBlob != null ? KeyBlob.length : 0) - i);
						Stream.seek(0, TSBSeekOrigin.soFromBeginning);
						pubKey.loadFromStream(Stream);
					}
					catch (java.lang.Exception e)
					{
						// A return inside the try still runs the enclosing finally blocks, so the
						// stream, the signature and the key are freed on every early exit.
						if (!SBUtils.defaultExceptionHandler(e))
							return result;
						else
							throw e;
					}
					Stream.setLength(0);
					Stream.setPosition(0);
					// This outer catch also covers the write and seek of the signature bytes,
					// which the inner catch around loadFromStream does not.
					try
					{
						//skip the leading algorithm name prefix, which is not a part of the signature data
						i = 16;
						Stream.write(Signature, i, (Signature != null ? Signature.length : 0) - i);
						Stream.seek(0, TSBSeekOrigin.soFromBeginning);
						try
						{
							sig.loadFromStream(Stream);
						}
						catch (java.lang.Exception e)
						{
							if (!SBUtils.defaultExceptionHandler(e))
								return result;
							else
								throw e;
						}
					}
					catch (java.lang.Exception e)
					{
						if (!SBUtils.defaultExceptionHandler(e))
							return result;
						else
							throw e;
					}
					hf = new TElHashFunction(28929, null);
					try 
					{
						hf.update(Hash, 0, Hash != null ? Hash.length : 0);
						// A failed verify returns here with Valid still false.
						if (pubKey == null || sig == null || !((TElPGPCustomPublicKey) pubKey).verify(hf, sig))
							return result;
					}
					finally
					{
						Object[] hfRef = new Object[1];
						hfRef[0] = hf;
						SBUtils.freeAndNil(hfRef);
						hf = (TElHashFunction) hfRef[0];
					}
				}
				finally
				{
					Object[] streamRef = new Object[1];
					streamRef[0] = Stream;
					SBUtils.freeAndNil(streamRef);
					Stream = (TElMemoryStream) streamRef[0];
				}
			}
			finally
			{
				Object[] sigRef = new Object[1];
				sigRef[0] = sig;
				SBUtils.freeAndNil(sigRef);
				sig = (TElPGPSignature) sigRef[0];
			}
		}
		finally
		{
			Object[] pubKeyRef = new Object[1];
			pubKeyRef[0] = pubKey;
			SBUtils.freeAndNil(pubKeyRef);
			pubKey = (TElPGPPublicKey) pubKeyRef[0];
		}
		// Reached only when both parts parsed and verify returned true.
		TSBBoolean.assign(true).fpcDeepCopy(Valid);
		return result;
	}
	
	
}
