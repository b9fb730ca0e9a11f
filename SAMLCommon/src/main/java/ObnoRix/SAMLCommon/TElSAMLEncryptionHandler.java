/*
 * Encrypts and decrypts SAML XML elements with XML Encryption. Each protect call uses a fresh
 * symmetric key, which is itself encrypted for FCertificate. protect and unprotect each build a
 * TElXMLEncryptor or TElXMLDecryptor, attach key data, let the matching prepared event inspect or
 * replace the processor, and run it. Afterwards they detach and free the key data and, unless it
 * was replaced, the processor. unprotect records the processor's status in FDecryptionResult,
 * which the element classes report when decryption fails.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XMLSecurity.TElXMLDecryptor;
import ObnoRix.XMLSecurity.TElXMLEncProcessor;
import ObnoRix.XMLSecurity.TElXMLEncryptor;
import ObnoRix.XMLSecurity.TElXMLKeyInfoSymmetricData;
import ObnoRix.XMLSecurity.TElXMLKeyInfoX509Data;

/**
 * This class handles encryption (and decryption) in SAML elements.
 */
public class TElSAMLEncryptionHandler extends TElSAMLSecurityHandler
{

	/**
	 * Certificate whose key encrypts the per-call symmetric key in protect and is supplied for key
	 * decryption in unprotect.
	 */
	protected TElX509Certificate FCertificate;

	/**
	 * Status from the last decrypt run in unprotect; zero is the only value unprotect treats as
	 * success.
	 */
	protected int FDecryptionResult;

	protected TSBSAMLXMLEncryptorPreparedEvent FOnXMLEncryptorPrepared;

	protected TSBSAMLXMLDecryptorPreparedEvent FOnXMLDecryptorPrepared;

	public TElSAMLEncryptionHandler()
	{
		super();
		FOnXMLEncryptorPrepared = new TSBSAMLXMLEncryptorPreparedEvent();
		FOnXMLDecryptorPrepared = new TSBSAMLXMLDecryptorPreparedEvent();
	}

	@Override
	public void Destroy()
	{
		super.Destroy();
	}

	@Override
	public TElXMLDOMElement protect(TElXMLDOMDocument Document, TElXMLDOMElement Elem)
	{
		TElXMLDOMElement result = null;
		Object Res = null;
		TElXMLEncryptor Enc = null;
		TElXMLEncryptor Encryptor = null;
		TElXMLKeyInfoX509Data KeyData = null;
		TElXMLKeyInfoSymmetricData SymKeyData = null;
		boolean ReleaseEnc = false;
		result = null;
		ReleaseEnc = true;
		// The encryptor is freed in the outer finally unless the prepared event supplied a
		// different one.
		Encryptor = new TElXMLEncryptor();
		try
		{
			((TElXMLEncProcessor)Encryptor).setEncryptedDataType((short)0);
			((TElXMLEncProcessor)Encryptor).setEncryptKey(true);
			((TElXMLEncProcessor)Encryptor).setEncryptionMethod((short)1);
			((TElXMLEncProcessor)Encryptor).setKeyTransportMethod((short)1);
			((TElXMLEncProcessor)Encryptor).setKeyEncryptionType((short)0);
			SymKeyData = new TElXMLKeyInfoSymmetricData(true);
			try
			{
				// A new symmetric key and IV are generated on every call, so no key material is
				// shared between encrypted elements.
				SymKeyData.getKey().generate(256);
				SymKeyData.getKey().generateIV(128);
				((TElXMLEncProcessor)Encryptor).setKeyData(SymKeyData);
				KeyData = new TElXMLKeyInfoX509Data(false);
				try
				{
					KeyData.setCertificate(FCertificate);
					((TElXMLEncProcessor)Encryptor).setKeyEncryptionKeyData(KeyData);
					Enc = Encryptor;
					// The loop body runs exactly once; break gives the event block a single exit.
					while (true)
					{
						if (FOnXMLEncryptorPrepared.method.code != null)
						{
							Res = FOnXMLEncryptorPrepared.invoke(this, Enc);
							// If the event returns a different encryptor, the original is freed
							// and the returned one is used but not freed here, leaving its release
							// to whoever supplied it.
							if (Encryptor != Res)
							{
								{
									Object [] Ref = new Object [1];
									Ref[0] = Encryptor;
									SBUtils.freeAndNil(Ref);
									Encryptor = (TElXMLEncryptor)Ref[0];
								}
								Encryptor = (TElXMLEncryptor)Res;
								Enc = Encryptor;
								ReleaseEnc = false;
							}
						}
						break;
					}
					Enc.encrypt(Elem);
					result = Enc.save(Document);
				}
				finally
				{
					{
						Object [] Ref = new Object [1];
						Ref[0] = KeyData;
						SBUtils.freeAndNil(Ref);
						KeyData = (TElXMLKeyInfoX509Data)Ref[0];
					}
					// After a replacement, Encryptor names the returned object, so the key data is
					// detached from it; this keeps a processor that outlives the call from
					// pointing at the freed key objects.
					Encryptor.setKeyEncryptionKeyData(null);
				}
			}
			finally
			{
				{
					Object [] Ref = new Object [1];
					Ref[0] = SymKeyData;
					SBUtils.freeAndNil(Ref);
					SymKeyData = (TElXMLKeyInfoSymmetricData)Ref[0];
				}
				Encryptor.setKeyData(null);
			}
		}
		finally
		{
			if (ReleaseEnc)
				{
					Object [] Ref = new Object [1];
					Ref[0] = Encryptor;
					SBUtils.freeAndNil(Ref);
					Encryptor = (TElXMLEncryptor)Ref[0];
				}
		}
		return result;
	}

	@Override
	public boolean unprotect(TElXMLDOMDocument Document, TElXMLDOMElement Input, TElXMLDOMElement[] Output)
	{
		boolean result = false;
		int Res = 0;
		Object Res2 = null;
		TElXMLDecryptor Dec = null;
		TElXMLDecryptor Decryptor = null;
		TElXMLKeyInfoX509Data KeyData = null;
		boolean ReleaseDec = false;
		result = false;
		Output[0] = null;
		ReleaseDec = true;
		Decryptor = new TElXMLDecryptor();
		try
		{
			Decryptor.load(Input);
			// Only content with an encrypted key of the key-encryption type that protect writes is
			// accepted; anything else returns false with Output null and no status recorded.
			if ( ! Decryptor.getEncryptKey() || Decryptor.getKeyEncryptionType() != (short)0)
			{
				return result;
			}
			KeyData = new TElXMLKeyInfoX509Data(false);
			try
			{
				KeyData.setCertificate(FCertificate);
				((TElXMLEncProcessor)Decryptor).setKeyEncryptionKeyData(KeyData);
				Dec = Decryptor;
				while (true)
				{
					if (FOnXMLDecryptorPrepared.method.code != null)
					{
						Res2 = FOnXMLDecryptorPrepared.invoke(this, Dec);
						if (Decryptor != Res2)
						{
							{
								Object [] Ref = new Object [1];
								Ref[0] = Decryptor;
								SBUtils.freeAndNil(Ref);
								Decryptor = (TElXMLDecryptor)Ref[0];
							}
							Decryptor = (TElXMLDecryptor)Res2;
							Dec = Decryptor;
							ReleaseDec = false;
						}
					}
					break;
				}
				// The status is stored before any check, so getDecryptionResult reflects this call
				// even when it fails below.
				Res = Dec.decrypt(Document);
				FDecryptionResult = Res;
				// No decrypted node means failure with Output still null.
				if (Decryptor.getDecryptedNode() == null)
				{
					return result;
				}
				Output[0] = (TElXMLDOMElement)Decryptor.getDecryptedNode();
				((TElXMLDOMNode)Input).getParentNode().replaceChild(Decryptor.getDecryptedNode(), Input);
				Decryptor.setDecryptedNode(null);
				// Output is set even when the status is non-zero: with a non-zero status and a
				// node present, the result is false but the node is already swapped into the tree.
				if (Res != 0)
				{
					result = false;
				}
				else
				{
					result = true;
				}
			}
			finally
			{
				{
					Object [] Ref = new Object [1];
					Ref[0] = KeyData;
					SBUtils.freeAndNil(Ref);
					KeyData = (TElXMLKeyInfoX509Data)Ref[0];
				}
				Decryptor.setKeyEncryptionKeyData(null);
			}
		}
		finally
		{
			if (ReleaseDec)
				{
					Object [] Ref = new Object [1];
					Ref[0] = Decryptor;
					SBUtils.freeAndNil(Ref);
					Decryptor = (TElXMLDecryptor)Ref[0];
				}
		}
		return result;
	}

	public TElX509Certificate getCertificate()
	{
		return FCertificate;
	}

	public void setCertificate(TElX509Certificate Value)
	{
		FCertificate = Value;
	}

	public int getDecryptionResult()
	{
		return FDecryptionResult;
	}

	public void setDecryptionResult(int Value)
	{
		FDecryptionResult = Value;
	}

	public TSBSAMLXMLEncryptorPreparedEvent getOnXMLEncryptorPrepared()
	{
		// Returns a separate event object filled by fpcDeepCopy from the stored one, so changing
		// it does not change the handler; the setter likewise copies Value into the stored object
		// rather than keeping Value.
		TSBSAMLXMLEncryptorPreparedEvent result = new TSBSAMLXMLEncryptorPreparedEvent();
		FOnXMLEncryptorPrepared.fpcDeepCopy(result);
		return result;
	}

	public void setOnXMLEncryptorPrepared(TSBSAMLXMLEncryptorPreparedEvent Value)
	{
		Value.fpcDeepCopy(FOnXMLEncryptorPrepared);
	}

	public TSBSAMLXMLDecryptorPreparedEvent getOnXMLDecryptorPrepared()
	{
		// Same copying scheme as the encryptor event: the caller gets a separate object, and the
		// setter copies into the held event.
		TSBSAMLXMLDecryptorPreparedEvent result = new TSBSAMLXMLDecryptorPreparedEvent();
		FOnXMLDecryptorPrepared.fpcDeepCopy(result);
		return result;
	}

	public void setOnXMLDecryptorPrepared(TSBSAMLXMLDecryptorPreparedEvent Value)
	{
		Value.fpcDeepCopy(FOnXMLDecryptorPrepared);
	}

	static
	{
	}

}
