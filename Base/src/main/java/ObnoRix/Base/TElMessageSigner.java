package ObnoRix.Base;

import ObnoRix.DC.TElDCParameters;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElMessageSigner extends TElMessageProcessor
{
	protected boolean FUsePSS;
	protected TElCustomCertStorage FCertStorage;
	protected TElCustomCertStorage FRecipientCerts;
	protected TElPKCS7Attributes FAAttributes;
	protected TElPKCS7Attributes FUAttributes;
	protected int FAlgorithm;
	protected int FMacAlgorithm;
	protected boolean FIncludeCertificates;
	protected boolean FIncludeChain;
	protected TSBMessageSignatureType FSignatureType;
	protected byte[] FContentType;
	protected boolean FUseUndefSize;
	protected short FSigningOptions;
	protected byte[] FDigestEncryptionAlgorithm;
	protected Date FSigningTime;
	// DC support
	protected TSBSignOperationType FOperationType;
	protected TElDCParameters FAsyncPars;
	protected TSBDCAsyncSignMethod FAsyncSignMethod;
	protected TElDCAsyncState FAsyncState;
	protected byte[] FAsyncData;
	protected TSBString FDCTransactionID = new TSBString();
	// timestamping support
	protected TElCustomTSPClient FTSPClient;
	protected boolean FInputIsHash;
	protected int FExtraSpace;
	protected byte[] FDataHash;

	protected final int fillSigner(TElPKCS7Signer Signer, TElX509Certificate Certificate, byte[] DigestAlgorithm, byte[] Hash)
	{
		int result;
		byte[] EncryptedDigest;
		byte[] Serial;
		byte[][] EncryptedDigestRef;
		boolean Signed;
		TElAlgorithmIdentifier AlgID;
		int SigAlg;
		int I;
		
		EncryptedDigest = new byte[0];
		Serial = new byte[0];
		result = 0;
		AlgID = null;
		SigAlg = 0;
		Signer.setVersion(1);
		if (FOperationType == TSBSignOperationType.sotAsyncPrepare)
		{
			FAAttributes.copy(Signer.getAuthenticatedAttributes());
			FUAttributes.copy(Signer.getUnauthenticatedAttributes());
			return result;
		}
		Serial = SBX509.getOriginalSerialNumber(Certificate);
		Signer.getIssuer().setSerialNumber(Serial);
		Signer.getIssuer().getIssuer().setCount(Certificate.getIssuerRDN().getCount());
		for(I = 0; I <= Certificate.getIssuerRDN().getCount() - 1; I++)
		{
			Signer.getIssuer().getIssuer().setValue(I, SBUtils.cloneArray(Certificate.getIssuerRDN().getValue(I)));
			Signer.getIssuer().getIssuer().setOID(I, SBUtils.cloneArray(Certificate.getIssuerRDN().getOID(I)));
			Signer.getIssuer().getIssuer().setTag(I, (byte)Certificate.getIssuerRDN().getTag(I));
			Signer.getIssuer().getIssuer().setGroup(I, Certificate.getIssuerRDN().getGroup(I));
		}
		Signer.setDigestAlgorithm(SBUtils.cloneArray(DigestAlgorithm));
		Signer.setDigestAlgorithmParams(SBUtils.emptyArray());
		if (((Certificate.getPublicKeyAlgorithm() == 0) && !(getUsePSS())) || (Certificate.getPublicKeyAlgorithm() == 11) || ((Certificate.getPublicKeyAlgorithm() == 0) && getUsePSS()))
		{
			if ((Certificate.getPublicKeyAlgorithm() == 0) && !(getUsePSS()))
			{
				if (((FDigestEncryptionAlgorithm != null) ? FDigestEncryptionAlgorithm.length : 0) != 0)
					Signer.setDigestEncryptionAlgorithm(FDigestEncryptionAlgorithm);
				else
					Signer.setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION));
				Signer.setDigestEncryptionAlgorithmParams(SBUtils.emptyArray());
				if (FOperationType == TSBSignOperationType.sotGeneric)
				{
					EncryptedDigestRef = new byte[][]{EncryptedDigest};
					Signed = signRSA(Certificate, Hash, DigestAlgorithm, EncryptedDigestRef);
					EncryptedDigest = EncryptedDigestRef[0];
					if (!Signed)
					{
						result = 8219;
						return result;
					}
				}
				else if (FOperationType == TSBSignOperationType.sotAsyncComplete)
					EncryptedDigest = SBUtils.cloneArray(Hash);
				else
					EncryptedDigest = SBUtils.emptyArray();
				Signer.setEncryptedDigest(EncryptedDigest);
				FAAttributes.copy(Signer.getAuthenticatedAttributes());
				FUAttributes.copy(Signer.getUnauthenticatedAttributes());
			}
			else
			{
				if (((FDigestEncryptionAlgorithm != null) ? FDigestEncryptionAlgorithm.length : 0) != 0)
					Signer.setDigestEncryptionAlgorithm(FDigestEncryptionAlgorithm);
				else
					Signer.setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_RSAPSS));
				if (FOperationType == TSBSignOperationType.sotGeneric)
				{
					AlgID = new TElRSAPSSAlgorithmIdentifier();
					try
					{
						AlgID.assign(Certificate.getPublicKeyAlgorithmIdentifier());
						((TElRSAPSSAlgorithmIdentifier)AlgID).setHashAlgorithm(FAlgorithm);
						Signer.setDigestEncryptionAlgorithmParams(AlgID.writeParameters());
					}
					finally
					{
						Object[] handleObject = new Object[]{AlgID};
						SBUtils.freeAndNil(handleObject);
						AlgID = (TElAlgorithmIdentifier)handleObject[0];
					}
					EncryptedDigestRef = new byte[][]{EncryptedDigest};
					Signed = signRSAPSS(Certificate, Hash, EncryptedDigestRef);
					EncryptedDigest = EncryptedDigestRef[0];
					if (!Signed)
					{
						result = 8221;
						return result;
					}
				}
				else if (FOperationType == TSBSignOperationType.sotAsyncComplete)
					EncryptedDigest = SBUtils.cloneArray(Hash);
				else
					EncryptedDigest = SBUtils.emptyArray();
				Signer.setEncryptedDigest(EncryptedDigest);
				FAAttributes.copy(Signer.getAuthenticatedAttributes());
				FUAttributes.copy(Signer.getUnauthenticatedAttributes());
			}
		}
		else if (Certificate.getPublicKeyAlgorithm() == 4)
		{
			if (((FDigestEncryptionAlgorithm != null) ? FDigestEncryptionAlgorithm.length : 0) != 0)
				Signer.setDigestEncryptionAlgorithm(FDigestEncryptionAlgorithm);
			else
				Signer.setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_DSA));
			Signer.setDigestEncryptionAlgorithmParams(SBUtils.emptyArray());
			if (FOperationType == TSBSignOperationType.sotGeneric)
			{
				EncryptedDigestRef = new byte[][]{EncryptedDigest};
				Signed = signDSA(Certificate, Hash, EncryptedDigestRef);
				EncryptedDigest = EncryptedDigestRef[0];
				if (!Signed)
				{
					result = 8220;
					return result;
				}
			}
			else if (FOperationType == TSBSignOperationType.sotAsyncComplete)
				EncryptedDigest = SBUtils.cloneArray(Hash);
			else
				EncryptedDigest = SBUtils.emptyArray();
			Signer.setEncryptedDigest(EncryptedDigest);
			FAAttributes.copy(Signer.getAuthenticatedAttributes());
			FUAttributes.copy(Signer.getUnauthenticatedAttributes());
		}
		else if (Certificate.getPublicKeyAlgorithm() == 21)
		{
			SigAlg = SBConstants.getSigAlgorithmByHashAlgorithm(21, SBConstants.getAlgorithmByOID(DigestAlgorithm, false));
			if (((FDigestEncryptionAlgorithm != null) ? FDigestEncryptionAlgorithm.length : 0) != 0)
				Signer.setDigestEncryptionAlgorithm(FDigestEncryptionAlgorithm);
			else
			{
				// 32767: no ECDSA algorithm matches the digest algorithm
				if (SigAlg == 32767)
					Signer.setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_ECDSA_SHA1));
				else
					Signer.setDigestEncryptionAlgorithm(SBConstants.getOIDByAlgorithm(SigAlg));
			}
			Signer.setDigestEncryptionAlgorithmParams(SBUtils.emptyArray());
			if (FOperationType == TSBSignOperationType.sotGeneric)
			{
				EncryptedDigestRef = new byte[][]{EncryptedDigest};
				Signed = signEC(Signer, Certificate, Hash, EncryptedDigestRef);
				EncryptedDigest = EncryptedDigestRef[0];
				if (!Signed)
				{
					result = 8223;
					return result;
				}
			}
			else if (FOperationType == TSBSignOperationType.sotAsyncComplete)
				EncryptedDigest = SBUtils.cloneArray(Hash);
			else
				EncryptedDigest = SBUtils.emptyArray();
			Signer.setEncryptedDigest(EncryptedDigest);
			FAAttributes.copy(Signer.getAuthenticatedAttributes());
			FUAttributes.copy(Signer.getUnauthenticatedAttributes());
		}
		else if (Certificate.getPublicKeyAlgorithm() == 24)
		{
			if (((FDigestEncryptionAlgorithm != null) ? FDigestEncryptionAlgorithm.length : 0) != 0)
				Signer.setDigestEncryptionAlgorithm(FDigestEncryptionAlgorithm);
			else
				Signer.setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_GOST_R3410_2001));
			Signer.setDigestEncryptionAlgorithmParams(SBUtils.emptyArray());
			if (FOperationType == TSBSignOperationType.sotGeneric)
			{
				EncryptedDigestRef = new byte[][]{EncryptedDigest};
				Signed = signGOST2001(Signer, Certificate, Hash, EncryptedDigestRef);
				EncryptedDigest = EncryptedDigestRef[0];
				if (!Signed)
				{
					result = 8227;
					return result;
				}
			}
			else if (FOperationType == TSBSignOperationType.sotAsyncComplete)
				EncryptedDigest = SBUtils.cloneArray(Hash);
			else
				EncryptedDigest = SBUtils.emptyArray();
			Signer.setEncryptedDigest(EncryptedDigest);
			FAAttributes.copy(Signer.getAuthenticatedAttributes());
			FUAttributes.copy(Signer.getUnauthenticatedAttributes());
		}
		else
		{
			result = SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_ALGORITHM;
			return result;
		}
		result = 0;
		return result;
	}

	protected final boolean signDSA(TElX509Certificate Certificate, byte[] Digest, byte[][] Signature)
	{
		boolean result;
		TElDSAPublicKeyCrypto Crypto;
		TElDSAKeyMaterial KeyMaterial;
		int Sz;
		
		result = false;
		Crypto = null;
		KeyMaterial = null;
		Sz = 0;
		try
		{
			Crypto = new TElDSAPublicKeyCrypto(FCryptoProviderManager, null);
			try
			{
				KeyMaterial = new TElDSAKeyMaterial(FCryptoProviderManager, null);
				try
				{
					KeyMaterial.assign(Certificate.getKeyMaterial());
					Crypto.setKeyMaterial(KeyMaterial);
					Sz = 0;
					Crypto.setInputIsHash(true);
					Sz = Crypto.signDetached(Digest, 0, (Digest != null) ? Digest.length : 0, Signature[0], 0, Sz);
					Signature[0] = (byte[])system.fpc_setlength_dynarr_generic(Signature[0], new byte[Sz], false, true);
					Sz = Crypto.signDetached(Digest, 0, (Digest != null) ? Digest.length : 0, Signature[0], 0, Sz);
					Signature[0] = (byte[])system.fpc_setlength_dynarr_generic(Signature[0], new byte[Sz], false, true);
					result = true;
				}
				finally
				{
					Object[] handleObject = new Object[]{KeyMaterial};
					SBUtils.freeAndNil(handleObject);
					KeyMaterial = (TElDSAKeyMaterial)handleObject[0];
				}
			}
			finally
			{
				Object[] handleObject = new Object[]{Crypto};
				SBUtils.freeAndNil(handleObject);
				Crypto = (TElDSAPublicKeyCrypto)handleObject[0];
			}
		}
		catch (Exception exception)
		{
			if (SBUtils.defaultExceptionHandler(exception))
				throw exception;
			else
				result = false;
		}
		return result;
	}

	protected final boolean signRSAPSS(TElX509Certificate Certificate, byte[] Digest, byte[][] Signature)
	{
		boolean result;
		int SigSize;
		TElRSAPublicKeyCrypto Crypto;
		TElRSAKeyMaterial KeyMaterial;
		
		result = false;
		SigSize = 0;
		Crypto = null;
		KeyMaterial = null;
		try
		{
			Crypto = new TElRSAPublicKeyCrypto(FCryptoProviderManager, null);
			try
			{
				KeyMaterial = new TElRSAKeyMaterial(FCryptoProviderManager, null);
				try
				{
					KeyMaterial.assign(Certificate.getKeyMaterial());
					KeyMaterial.setHashAlgorithm(FAlgorithm);
					Crypto.setKeyMaterial(KeyMaterial);
					Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPSS);
					SigSize = 0;
					Crypto.setInputIsHash(true);
					SigSize = Crypto.signDetached(Digest, 0, (Digest != null) ? Digest.length : 0, Signature[0], 0, SigSize);
					Signature[0] = (byte[])system.fpc_setlength_dynarr_generic(Signature[0], new byte[SigSize], false, true);
					SigSize = Crypto.signDetached(Digest, 0, (Digest != null) ? Digest.length : 0, Signature[0], 0, SigSize);
					Signature[0] = (byte[])system.fpc_setlength_dynarr_generic(Signature[0], new byte[SigSize], false, true);
					result = true;
				}
				finally
				{
					Object[] handleObject = new Object[]{KeyMaterial};
					SBUtils.freeAndNil(handleObject);
					KeyMaterial = (TElRSAKeyMaterial)handleObject[0];
				}
			}
			finally
			{
				Object[] handleObject = new Object[]{Crypto};
				SBUtils.freeAndNil(handleObject);
				Crypto = (TElRSAPublicKeyCrypto)handleObject[0];
			}
		}
		catch (Exception exception)
		{
			if (SBUtils.defaultExceptionHandler(exception))
				throw exception;
			else
				result = false;
		}
		return result;
	}

	protected final boolean signEC(TElPKCS7Signer Signer, TElX509Certificate Certificate, byte[] Digest, byte[][] Signature)
	{
		boolean result;
		TElECDSAPublicKeyCrypto Crypto;
		TElECKeyMaterial KeyMaterial;
		int Sz;
		
		result = false;
		Crypto = null;
		KeyMaterial = null;
		Sz = 0;
		try
		{
			Crypto = new TElECDSAPublicKeyCrypto(Signer.getDigestEncryptionAlgorithm(), FCryptoProviderManager, null);
			try
			{
				KeyMaterial = new TElECKeyMaterial(FCryptoProviderManager, null);
				try
				{
					KeyMaterial.assign(Certificate.getKeyMaterial());
					Crypto.setKeyMaterial(KeyMaterial);
					Sz = 0;
					Crypto.setInputIsHash(true);
					Sz = Crypto.signDetached(Digest, 0, (Digest != null) ? Digest.length : 0, Signature[0], 0, Sz);
					Signature[0] = (byte[])system.fpc_setlength_dynarr_generic(Signature[0], new byte[Sz], false, true);
					Sz = Crypto.signDetached(Digest, 0, (Digest != null) ? Digest.length : 0, Signature[0], 0, Sz);
					Signature[0] = (byte[])system.fpc_setlength_dynarr_generic(Signature[0], new byte[Sz], false, true);
					result = true;
				}
				finally
				{
					Object[] handleObject = new Object[]{KeyMaterial};
					SBUtils.freeAndNil(handleObject);
					KeyMaterial = (TElECKeyMaterial)handleObject[0];
				}
			}
			finally
			{
				Object[] handleObject = new Object[]{Crypto};
				SBUtils.freeAndNil(handleObject);
				Crypto = (TElECDSAPublicKeyCrypto)handleObject[0];
			}
		}
		catch (Exception exception)
		{
			if (SBUtils.defaultExceptionHandler(exception))
				throw exception;
			else
				result = false;
		}
		return result;
	}

	protected final boolean signGOST2001(TElPKCS7Signer Signer, TElX509Certificate Certificate, byte[] Digest, byte[][] Signature)
	{
		boolean result;
		TElGOST2001PublicKeyCrypto Crypto;
		TElGOST2001KeyMaterial KeyMaterial;
		int Sz;
		
		result = false;
		Crypto = null;
		KeyMaterial = null;
		Sz = 0;
		try
		{
			Crypto = new TElGOST2001PublicKeyCrypto(Signer.getDigestEncryptionAlgorithm(), FCryptoProviderManager, null);
			try
			{
				KeyMaterial = new TElGOST2001KeyMaterial(FCryptoProviderManager, null);
				try
				{
					KeyMaterial.assign(Certificate.getKeyMaterial());
					Crypto.setKeyMaterial(KeyMaterial);
					Sz = 0;
					Crypto.setInputIsHash(true);
					Sz = Crypto.signDetached(Digest, 0, (Digest != null) ? Digest.length : 0, Signature[0], 0, Sz);
					Signature[0] = (byte[])system.fpc_setlength_dynarr_generic(Signature[0], new byte[Sz], false, true);
					Sz = Crypto.signDetached(Digest, 0, (Digest != null) ? Digest.length : 0, Signature[0], 0, Sz);
					Signature[0] = (byte[])system.fpc_setlength_dynarr_generic(Signature[0], new byte[Sz], false, true);
					result = true;
				}
				finally
				{
					Object[] handleObject = new Object[]{KeyMaterial};
					SBUtils.freeAndNil(handleObject);
					KeyMaterial = (TElGOST2001KeyMaterial)handleObject[0];
				}
			}
			finally
			{
				Object[] handleObject = new Object[]{Crypto};
				SBUtils.freeAndNil(handleObject);
				Crypto = (TElGOST2001PublicKeyCrypto)handleObject[0];
			}
		}
		catch (Exception exception)
		{
			if (SBUtils.defaultExceptionHandler(exception))
				throw exception;
			else
				result = false;
		}
		return result;
	}

	protected final int calculateEstimatedSize(int InputSize, boolean Detached)
	{
		int result;
		byte[] Cnt;
		TElPKCS7Message DumbMessage;
		byte[][] CntRef;
		int[] SzARef;
		byte[][] ExponentRef;
		int[] SzBRef;
		int I;
		int K;
		int SzA;
		int SzB;
		int J;
		
		result = 0;
		Cnt = new byte[0];
		DumbMessage = null;
		SzA = 0;
		SzB = 0;
		
		result = 0;
		if ((FOperationType != TSBSignOperationType.sotGeneric) || (((FCertStorage != null) || (getSignatureType().fpcOrdinal() != 0)) && ((FRecipientCerts != null) || (getSignatureType().fpcOrdinal() != 1))))
		{
			DumbMessage = new TElPKCS7Message();
			try
			{
				switch (getSignatureType().fpcOrdinal())
				{
					case 0:
					{
						DumbMessage.setContentType(TSBPKCS7ContentType.ctSignedData);
						if (FCertStorage != null)
						{
							FCertStorage.exportTo(DumbMessage.getSignedData().getCertificates());
							if ((FIncludeChain) && (FCertStorage.getCount() == 1) && (FCertStorage.getCertificate(0).getChain() != null))
							{
								for(I = 0; I <= FCertStorage.getCertificate(0).getChain().getCount() - 1; I++)
								{
									if (!FCertStorage.getCertificate(0).getChain().getCertificate(I).equals(FCertStorage.getCertificate(0)))
										DumbMessage.getSignedData().getCertificates().add(FCertStorage.getCertificate(0).getChain().getCertificate(I), true);
								}
							}
						}
						if (!Detached)
							Cnt = (byte[])system.fpc_setlength_dynarr_generic(Cnt, new byte[InputSize], false, true);
						else
							Cnt = new byte[0];
						DumbMessage.getSignedData().setContent(SBUtils.cloneArray(Cnt));
						DumbMessage.getSignedData().setContentType(FContentType);
						if (FCertStorage != null)
						{
							for(I = 0; I <= FCertStorage.getCount() - 1; I++)
							{
								if (FCertStorage.getCertificate(I).getPrivateKeyExists() || ((I == 0) && (FOperationType == TSBSignOperationType.sotAsyncPrepare)))
								{
									K = DumbMessage.getSignedData().addSigner();
									DumbMessage.getSignedData().getSigner(K).getIssuer().setSerialNumber(FCertStorage.getCertificate(I).getSerialNumber());
									DumbMessage.getSignedData().getSigner(K).getIssuer().getIssuer().setCount(FCertStorage.getCertificate(I).getIssuerRDN().getCount());
									for(J = 0; J <= FCertStorage.getCertificate(I).getIssuerRDN().getCount() - 1; J++)
									{
										DumbMessage.getSignedData().getSigner(K).getIssuer().getIssuer().setValue(J, FCertStorage.getCertificate(I).getIssuerRDN().getValue(J));
										DumbMessage.getSignedData().getSigner(K).getIssuer().getIssuer().setOID(J, FCertStorage.getCertificate(I).getIssuerRDN().getOID(J));
									}
									DumbMessage.getSignedData().getSigner(K).setDigestAlgorithm(SBUtils.bytesOfString(""));
									DumbMessage.getSignedData().getSigner(K).setDigestAlgorithmParams(SBUtils.emptyArray());
									FAAttributes.copy(DumbMessage.getSignedData().getSigner(K).getAuthenticatedAttributes());
									FUAttributes.copy(DumbMessage.getSignedData().getSigner(K).getUnauthenticatedAttributes());
									if (((FCertStorage.getCertificate(I).getPublicKeyAlgorithm() == 0) && !(getUsePSS())) || (FCertStorage.getCertificate(I).getPublicKeyAlgorithm() == 11) || ((FCertStorage.getCertificate(I).getPublicKeyAlgorithm() == 0) && getUsePSS()))
									{
										if ((FCertStorage.getCertificate(I).getPublicKeyAlgorithm() == 0) && !(getUsePSS()))
										{
											DumbMessage.getSignedData().getSigner(K).setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION));
											DumbMessage.getSignedData().getSigner(K).setDigestEncryptionAlgorithmParams(SBUtils.emptyArray());
										}
										else
										{
											DumbMessage.getSignedData().getSigner(K).setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_RSAPSS));
											DumbMessage.getSignedData().getSigner(K).setDigestEncryptionAlgorithmParams(TElRSAKeyMaterial.writePSSParams(TElRSAKeyMaterial.class, 28929, 20, 513, 1));
										}
										SzA = 0;
										SzB = 0;
										Cnt = (byte[])system.fpc_setlength_dynarr_generic(Cnt, new byte[SzA], false, true);
										// the signature is as long as the RSA modulus
										CntRef = new byte[][]{Cnt};
										SzARef = new int[]{SzA};
										ExponentRef = new byte[][]{Cnt};
										SzBRef = new int[]{SzB};
										FCertStorage.getCertificate(I).getRSAParams(CntRef, SzARef, ExponentRef, SzBRef);
										Cnt = CntRef[0];
										SzA = SzARef[0];
										Cnt = ExponentRef[0];
										SzB = SzBRef[0];
										Cnt = (byte[])system.fpc_setlength_dynarr_generic(Cnt, new byte[SzA], false, true);
										DumbMessage.getSignedData().getSigner(K).setEncryptedDigest(SBUtils.cloneArray(Cnt));
									}
									else if (FCertStorage.getCertificate(I).getPublicKeyAlgorithm() == 4)
									{
										DumbMessage.getSignedData().getSigner(K).setDigestEncryptionAlgorithm(TByteArrayConst.assign(SBConstants.SB_OID_DSA));
										DumbMessage.getSignedData().getSigner(K).setDigestEncryptionAlgorithmParams(SBUtils.emptyArray());
										Cnt = (byte[])system.fpc_setlength_dynarr_generic(Cnt, new byte[FCertStorage.getCertificate(I).getPublicKeySize() >>> 3], false, true);
										DumbMessage.getSignedData().getSigner(K).setEncryptedDigest(SBUtils.cloneArray(Cnt));
									}
								}
							}
						}
						break;
					}
					case 1:
					{
						DumbMessage.setContentType(TSBPKCS7ContentType.ctAuthenticatedData);
						if (FRecipientCerts != null)
							FRecipientCerts.exportTo(DumbMessage.getAuthenticatedData().getOriginatorCerts());
						if (!Detached)
							Cnt = (byte[])system.fpc_setlength_dynarr_generic(Cnt, new byte[InputSize], false, true);
						else
							Cnt = new byte[0];
						DumbMessage.getAuthenticatedData().setContent(SBUtils.cloneArray(Cnt));
						DumbMessage.getAuthenticatedData().setContentType(FContentType);
						if (FRecipientCerts != null)
						{
							for(I = 0; I <= FRecipientCerts.getCount() - 1; I++)
							{
								K = DumbMessage.getAuthenticatedData().addRecipient();
								DumbMessage.getAuthenticatedData().getRecipient(K).getIssuer().setSerialNumber(FRecipientCerts.getCertificate(I).getSerialNumber());
								DumbMessage.getAuthenticatedData().getRecipient(K).getIssuer().getIssuer().setCount(FRecipientCerts.getCertificate(I).getIssuerRDN().getCount());
								for(J = 0; J <= FRecipientCerts.getCertificate(I).getIssuerRDN().getCount() - 1; J++)
								{
									DumbMessage.getAuthenticatedData().getRecipient(K).getIssuer().getIssuer().setValue(J, FRecipientCerts.getCertificate(I).getIssuerRDN().getValue(J));
									DumbMessage.getAuthenticatedData().getRecipient(K).getIssuer().getIssuer().setOID(J, FRecipientCerts.getCertificate(I).getIssuerRDN().getOID(J));
								}
								DumbMessage.getAuthenticatedData().getRecipient(K).setKeyEncryptionAlgorithm(SBUtils.bytesOfString(""));
								DumbMessage.getAuthenticatedData().getRecipient(K).setKeyEncryptionAlgorithmParams(SBUtils.emptyArray());
								SzA = (FRecipientCerts.getCertificate(I).getPublicKeySize() >>> 3) + 4;
								Cnt = (byte[])system.fpc_setlength_dynarr_generic(Cnt, new byte[SzA], false, true);
								DumbMessage.getAuthenticatedData().getRecipient(K).setEncryptedKey(SBUtils.cloneArray(Cnt));
							}
						}
						DumbMessage.getAuthenticatedData().setMacAlgorithm(SBUtils.bytesOfString(""));
						DumbMessage.getAuthenticatedData().setDigestAlgorithm(SBUtils.bytesOfString(""));
						Cnt = (byte[])system.fpc_setlength_dynarr_generic(Cnt, new byte[64], false, true);
						DumbMessage.getAuthenticatedData().setMac(SBUtils.cloneArray(Cnt));
						FAAttributes.copy(DumbMessage.getAuthenticatedData().getAuthenticatedAttributes());
						FUAttributes.copy(DumbMessage.getAuthenticatedData().getUnauthenticatedAttributes());
						break;
					}
				}
				SzA = 0;
				Cnt = (byte[])system.fpc_setlength_dynarr_generic(Cnt, new byte[SzA], false, true);
				CntRef = new byte[][]{Cnt};
				SzARef = new int[]{SzA};
				DumbMessage.saveToBuffer(CntRef, SzARef);
				Cnt = CntRef[0];
				SzA = SzARef[0];
				if ((FTSPClient != null) && (DumbMessage.getContentType().fpcOrdinal() == 1))
				{
					// reserve room for a timestamp token per signer
					SzA += (DumbMessage.getSignedData().getSignerCount() << 12) + 2048;
				}
			}
			finally
			{
				Object[] handleObject = new Object[]{DumbMessage};
				SBUtils.freeAndNil(handleObject);
				DumbMessage = (TElPKCS7Message)handleObject[0];
			}
			result = SzA;
			// extra room for asynchronous signing
			if ((FOperationType == TSBSignOperationType.sotAsyncPrepare) || (FOperationType == TSBSignOperationType.sotAsyncComplete))
			{
				if ((FCertStorage == null) || (FCertStorage.getCount() == 0))
					result += 4096;
				result += 2048;
			}
			result += FExtraSpace;
		}
		
		return result;
	}

	protected final int timestampMessage(TElPKCS7Message Msg)
	{
		int result;
		TElTSPReply Reply;
		byte[] Buf;
		byte[] Hash;
		int OldCount;
		TElHashFunction Func;
		int I;
		
		Reply = new TElTSPReply();
		Buf = new byte[0];
		Hash = new byte[0];
		result = 0;
		OldCount = 0;
		Func = null;
		
		result = 0;
		if ((FTSPClient != null) && (Msg.getContentType().fpcOrdinal() == 1))
		{
			for(I = 0; I <= Msg.getSignedData().getSignerCount() - 1; I++)
			{
				Hash = new byte[0];
				try
				{
					Func = new TElHashFunction(FTSPClient.getHashAlgorithm(), (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
					try
					{
						Buf = SBUtils.cloneArray(Msg.getSignedData().getSigner(I).getEncryptedDigest());
						Func.update(Buf);
						Hash = Func.finish();
					}
					finally
					{
						Object[] handleObject = new Object[]{Func};
						SBUtils.freeAndNil(handleObject);
						Func = (TElHashFunction)handleObject[0];
					}
				}
				catch (EElHashFunctionUnsupportedError e)
				{
					result = SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_DIGEST_ALGORITHM;
					return result;
				}
				result = FTSPClient.timestamp(Hash, Reply);
				if (result != 0)
				{
					if ((getSigningOptions() & 2) == 2)
						// ignore timestamping failures
						result = 0;
					return result;
				}
				if ((Reply.ReplyCMS != null ? Reply.ReplyCMS.length : 0) > 0)
				{
					OldCount = Msg.getSignedData().getSigner(I).getUnauthenticatedAttributes().getCount();
					Msg.getSignedData().getSigner(I).getUnauthenticatedAttributes().setCount(OldCount + 1);
					Msg.getSignedData().getSigner(I).getUnauthenticatedAttributes().setAttribute(OldCount, TByteArrayConst.assign(SBConstants.SB_OID_TIMESTAMP_TOKEN));
					Msg.getSignedData().getSigner(I).getUnauthenticatedAttributes().getValue(OldCount).add(Reply.ReplyCMS);
				}
			}
		}
		return result;
	}

	protected final int timestampCountersignatures(TElPKCS7Message Msg, int[] SigIndexes)
	{
		int result;
		byte[] Countersignature;
		TElPKCS7Signer Signer;
		TElPKCS7Signer Info;
		TElASN1ConstrainedTag Tag;
		int CurrSigIndex;
		boolean B1;
		int I;
		int J;
		int K;
		int L;
		int R;
		TElASN1ConstrainedTag DestTag;
		int Sz;
		byte[][] CountersignatureRef;
		int[] SzRef;
		
		Countersignature = new byte[0];
		result = 0;
		Signer = null;
		Info = null;
		B1 = false;
		Tag = null;
		DestTag = null;
		R = 0;
		Sz = 0;
		
		result = 0;
		if ((FTSPClient != null) && (Msg.getContentType().fpcOrdinal() == 1))
		{
			// countersignatures are numbered across all signers
			CurrSigIndex = 0;
			for(I = 0; I <= Msg.getSignedData().getSignerCount() - 1; I++)
			{
				Signer = Msg.getSignedData().getSigner(I);
				for(K = 0; K <= Signer.getUnauthenticatedAttributes().getCount() - 1; K++)
				{
					if (SBUtils.compareContent(Signer.getUnauthenticatedAttributes().getAttribute(K), TByteArrayConst.assign_2(SBConstants.SB_OID_COUNTER_SIGNATURE)))
						for(L = 0; L <= Signer.getUnauthenticatedAttributes().getValue(K).getCount() - 1; L++)
						{
							B1 = false;
							for(J = 0; J <= (SigIndexes != null ? SigIndexes.length : 0) - 1; J++)
							{
								if (SigIndexes[J] == CurrSigIndex)
								{
									B1 = true;
									break;
								}
							}
							try
							{
								if (!B1)
									continue;
								Countersignature = Signer.getUnauthenticatedAttributes().getValue(K).getItem(L);
								Tag = TElASN1ConstrainedTag.createInstance();
								try
								{
									if (!Tag.loadFromBuffer(Countersignature))
									{
										if ((getSigningOptions() & 64) == 0)
											// malformed countersignatures are not ignored
											result = SBMessages.SB_MESSAGE_ERROR_INVALID_COUNTERSIGNATURE;
										break;
									}
									if ((Tag.getCount() != 1) || !Tag.getField(0).checkType((byte)48/*SB_ASN1_SEQ*/, true))
									{
										if ((getSigningOptions() & 64) == 0)
											// malformed countersignatures are not ignored
											result = SBMessages.SB_MESSAGE_ERROR_INVALID_COUNTERSIGNATURE;
										break;
									}
									Info = new TElPKCS7Signer();
									try
									{
										if (SBPKCS7.processSignerInfo(Tag.getField(0), Info) != 0)
										{
											if ((getSigningOptions() & 64) == 0)
												// malformed countersignatures are not ignored
												result = SBMessages.SB_MESSAGE_ERROR_INVALID_COUNTERSIGNATURE;
											break;
										}
										R = timestampSignerInfo(Info);
										if (result == 0)
										{
											result = R;
											DestTag = TElASN1ConstrainedTag.createInstance();
											try
											{
												SBPKCS7.saveSignerInfo(DestTag, Info);
												Sz = 0;
												CountersignatureRef = new byte[][]{Countersignature};
												SzRef = new int[]{Sz};
												DestTag.saveToBuffer(CountersignatureRef, SzRef);
												Countersignature = CountersignatureRef[0];
												Sz = SzRef[0];
												Countersignature = (byte[])system.fpc_setlength_dynarr_generic(Countersignature, new byte[Sz], false, true);
												CountersignatureRef = new byte[][]{Countersignature};
												SzRef = new int[]{Sz};
												DestTag.saveToBuffer(CountersignatureRef, SzRef);
												Countersignature = CountersignatureRef[0];
												Sz = SzRef[0];
												Countersignature = (byte[])system.fpc_setlength_dynarr_generic(Countersignature, new byte[Sz], false, true);
												Signer.getUnauthenticatedAttributes().getValue(K).setItem(L, Countersignature);
											}
											finally
											{
												Object[] handleObject = new Object[]{DestTag};
												SBUtils.freeAndNil(handleObject);
												DestTag = (TElASN1ConstrainedTag)handleObject[0];
											}
										}
									}
									finally
									{
										Object[] handleObject = new Object[]{Info};
										SBUtils.freeAndNil(handleObject);
										Info = (TElPKCS7Signer)handleObject[0];
									}
								}
								finally
								{
									Object[] handleObject = new Object[]{Tag};
									SBUtils.freeAndNil(handleObject);
									Tag = (TElASN1ConstrainedTag)handleObject[0];
								}
							}
							finally
							{
								CurrSigIndex++;
							}
						}
				}
			}  // for I
		}
		return result;
	}

	protected final int timestampSignerInfo(TElPKCS7Signer SignerInfo)
	{
		int result;
		TElTSPReply Reply;
		byte[] Hash;
		byte[] Buf;
		TElHashFunction Func;
		int OldCount;
		
		Reply = new TElTSPReply();
		Hash = new byte[0];
		Buf = new byte[0];
		result = 0;
		Func = null;
		OldCount = 0;
		Hash = new byte[0];
		try
		{
			Func = new TElHashFunction(FTSPClient.getHashAlgorithm(), (TElCustomCryptoProvider)null);
			try
			{
				Buf = SBUtils.cloneArray(SignerInfo.getEncryptedDigest());
				Func.update(Buf);
				Hash = Func.finish();
			}
			finally
			{
				Object[] handleObject = new Object[]{Func};
				SBUtils.freeAndNil(handleObject);
				Func = (TElHashFunction)handleObject[0];
			}
		}
		catch (EElHashFunctionUnsupportedError e)
		{
			result = SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_DIGEST_ALGORITHM;
			return result;
		}
		result = FTSPClient.timestamp(Hash, Reply);
		if (result == 0)
		{
			if ((Reply.ReplyCMS != null ? Reply.ReplyCMS.length : 0) > 0)
			{
				OldCount = SignerInfo.getUnauthenticatedAttributes().getCount();
				SignerInfo.getUnauthenticatedAttributes().setCount(OldCount + 1);
				SignerInfo.getUnauthenticatedAttributes().setAttribute(OldCount, TByteArrayConst.assign(SBConstants.SB_OID_TIMESTAMP_TOKEN));
				SignerInfo.getUnauthenticatedAttributes().getValue(OldCount).add(Reply.ReplyCMS);
			}
		}
		else if ((getSigningOptions() & 2) == 2)
			// ignore timestamping failures
			result = 0;
		return result;
	}

	protected final int signPublicKey(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, TElStream InStream, TElStream OutStream, long InCount, boolean Detached)
	{
		int result;
		TElPKCS7Message FMessage;
		TElPKCS7SignedData SgnData;
		boolean PrivateKeyFound;
		TElASN1DataSource TmpDataSource;
		long OriginalPos;
		boolean DigestAttrFound;
		TElHashFunction HashFunc;
		ArrayList HashFuncList;
		TElByteArrayList HashResults;
		Date SgnTime;
		TElDCPKCS7SignParameters P7Pars;
		TSBDCAsyncSignMethod AsyncSignMethod;
		byte[] TmpS;
		byte[] DAlg;
		byte[] AttrHash;
		int[] SizeRef;
		int I;
		int SzInt;
		int TSResult;
		byte[] SgnTimeValue;
		byte[] Prefix;
		int PrefixLen;
		
		result = 0;
		FMessage = null;
		SgnData = null;
		TmpS = new byte[0];
		DAlg = new byte[0];
		AttrHash = new byte[0];
		I = 0;
		SzInt = 0;
		DigestAttrFound = false;
		PrivateKeyFound = false;
		TSResult = 0;
		TmpDataSource = null;
		SgnTimeValue = new byte[0];
		OriginalPos = 0;
		Prefix = new byte[0];
		PrefixLen = 0;
		HashFunc = null;
		HashFuncList = null;
		HashResults = null;
		SgnTime = null;
		P7Pars = null;
		AsyncSignMethod = TSBDCAsyncSignMethod.asmPKCS1;
		
		result = 0;
		if ((FOperationType == TSBSignOperationType.sotGeneric) && ((FCertStorage == null) || (FCertStorage.getCount() == 0)))
		{
			result = SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE;
			return result;
		}
		PrivateKeyFound = false;
		if (FOperationType == TSBSignOperationType.sotGeneric)
		{
			for(I = 0; I <= FCertStorage.getCount() - 1; I++)
			{
				if (FCertStorage.getCertificate(I).getPrivateKeyExists())
				{
					PrivateKeyFound = true;
					break;
				}
			}
			if (!PrivateKeyFound)
			{
				result = SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE;
				return result;
			}
		}
		if (OutStream == null)
		{
			SzInt = calculateEstimatedSize((InBuffer != null) ? InBuffer.length : 0, Detached) + 128;
			if (TSBInteger.lower(OutSize, SzInt))
			{
				TSBInteger.assign(SzInt).fpcDeepCopy(OutSize);
				result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
				return result;
			}
		}
		if (!FInputIsHash)
		{
			try
			{
				if (InStream == null)
				{
					FDataHash = calculateDigest(InBuffer, InStartIndex, InSize, FAlgorithm, null, null, true);
					if ((getDataHash() != null ? getDataHash().length : 0) == 0)
						throw new EElMessageError(SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_ALGORITHM, FAlgorithm, "Unsupported algorithm: %d", FAlgorithm);
					OriginalPos = 0;
				}
				else
				{
					OriginalPos = InStream.getPosition();
					HashFunc = new TElHashFunction(FAlgorithm, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
					try
					{
						HashFuncList = new ArrayList();
						HashResults = new TElByteArrayList();
						try
						{
							HashFuncList.add_2(HashFunc);
							TmpDataSource = new TElASN1DataSource();
							try
							{
								TmpDataSource.init(InStream, InStream.getPosition(), InCount);
								calculateDigests(null, 0, 0, HashFuncList, HashResults, null, TmpDataSource, true);
								FDataHash = SBUtils.cloneArray(HashResults.getItem(0));
							}
							finally
							{
								Object[] handleObject = new Object[]{TmpDataSource};
								SBUtils.freeAndNil(handleObject);
								TmpDataSource = (TElASN1DataSource)handleObject[0];
							}
						}
						finally
						{
							Object[] handleObject = new Object[]{HashFuncList};
							SBUtils.freeAndNil(handleObject);
							HashFuncList = (ArrayList)handleObject[0];
							handleObject = new Object[]{HashResults};
							SBUtils.freeAndNil(handleObject);
							HashResults = (TElByteArrayList)handleObject[0];
						}
					}
					finally
					{
						Object[] handleObject = new Object[]{HashFunc};
						SBUtils.freeAndNil(handleObject);
						HashFunc = (TElHashFunction)handleObject[0];
					}
				}
			}
			catch (Exception exception)
			{
				if (SBUtils.defaultExceptionHandler(exception))
					throw exception;
				else
				{
					FErrorInfo = exception.getMessage();
					result = SBMessages.SB_MESSAGE_ERROR_DIGEST_CALCULATION_FAILED;
					return result;
				}
			}
		}
		else
		{
			if (!(Detached))
			{
				result = 8232;
				return result;
			}
			FDataHash = SBUtils.cloneArray(InBuffer, InStartIndex, InSize);
		}
		if (FAsyncPars != null)
			AsyncSignMethod = FAsyncPars.getAsyncSignMethod();
		else
			AsyncSignMethod = FAsyncSignMethod;
		if ((FOperationType == TSBSignOperationType.sotGeneric) || (AsyncSignMethod.fpcOrdinal() == 0))
		{ // regular signing, or generic async signing
			FMessage = new TElPKCS7Message();
			try
			{
				FMessage.setUseUndefSize(FUseUndefSize);
				FMessage.setContentType(TSBPKCS7ContentType.ctSignedData);
				SgnData = FMessage.getSignedData();
				SgnData.setVersion(1);
				if (FIncludeCertificates && (FCertStorage != null))
				{
					FCertStorage.exportTo(SgnData.getCertificates());
					if (FIncludeChain && (FCertStorage.getCount() == 1) && (FCertStorage.getCertificate(0).getChain() != null))
					{
						for(I = 0; I <= FCertStorage.getCertificate(0).getChain().getCount() - 1; I++)
						{
							if (!FCertStorage.getCertificate(0).getChain().getCertificate(I).equals(FCertStorage.getCertificate(0)))
								SgnData.getCertificates().add(FCertStorage.getCertificate(0).getChain().getCertificate(I), false);
						}
					}
				}
				SgnData.setContentType(FContentType);
				if (!Detached)
				{
					if (InStream == null)
						SgnData.getDataSource().init(InBuffer, InStartIndex, InSize);
					else
						SgnData.getDataSource().init(InStream, OriginalPos, InCount);
				}
				else
					SgnData.getDataSource().init(SBUtils.emptyArray());
				if ((FSigningOptions & 16) == 16) // insert signing time
				{
					if (SBUtils.dateTimeToOADate(FSigningTime) == 0.0)
					{ // use current time:
						SgnTime = new Date();
						SgnTime = SBUtils.localTimeToUTCTime(SgnTime);
					}
					else
						SgnTime = FSigningTime;
					
					FAAttributes.setCount(FAAttributes.getCount() + 1);
					FAAttributes.setAttribute(FAAttributes.getCount() - 1, TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_TIME)/*id-signingTime*/);
					if ((FSigningOptions & 32) != 32) // generalized time format
						SgnTimeValue = SBASN1Tree.formatAttributeValue(23 /*SB_ASN1_UTCTIME*/, SBUtils.bytesOfString(SBUtils.dateTimeToUTCTime(SgnTime, false)));
					else
						SgnTimeValue = SBASN1Tree.formatAttributeValue(24 /*SB_ASN1_GENERALIZEDTIME*/, SBUtils.bytesOfString(SBUtils.dateTimeToGeneralizedTime(SgnTime)));
					FAAttributes.getValue(FAAttributes.getCount() - 1).add(SgnTimeValue);
				}
				if (FAAttributes.getCount() <= 0)
					AttrHash = getDataHash();
				else
				{
					if ((FSigningOptions & 1) == 1)
					{ // insert message digests
						DigestAttrFound = false;
						for(I = 0; I <= FAAttributes.getCount() - 1; I++)
						{
							if (!DigestAttrFound)
							{
								if (SBUtils.compareContent(FAAttributes.getAttribute(I), TByteArrayConst.assign_2(SBConstants.SB_OID_MESSAGE_DIGEST)))
								{
									FAAttributes.getValue(I).clear();
									FAAttributes.getValue(I).add(SBASN1Tree.formatAttributeValue(4 /*SB_ASN1_OCTETSTRING*/, getDataHash()));
									DigestAttrFound = true;
									break;
								}
							}
						}
						if (!DigestAttrFound)
						{
							I = FAAttributes.getCount();
							FAAttributes.setCount(I + 1);
							FAAttributes.setAttribute(I, TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST));
							FAAttributes.getValue(I).add(SBASN1Tree.formatAttributeValue(4 /*SB_ASN1_OCTETSTRING*/, getDataHash()));
						}
					}
					FAAttributes.sortLexicographically();
					I = 0;
					TmpS = (byte[])system.fpc_setlength_dynarr_generic(TmpS, new byte[I], false, true);
					// the first call only reports the required size
					SizeRef = new int[]{I};
					FAAttributes.saveToBuffer(TmpS, SizeRef);
					I = SizeRef[0];
					TmpS = (byte[])system.fpc_setlength_dynarr_generic(TmpS, new byte[I], false, true);
					SizeRef = new int[]{I};
					if (!FAAttributes.saveToBuffer(TmpS, SizeRef))
					{
						result = SBMessages.SB_MESSAGE_ERROR_INTERNAL_ERROR;
						return result;
					}
					I = SizeRef[0];
					AttrHash = calculateDigest(TmpS, 0, (TmpS != null) ? TmpS.length : 0, FAlgorithm, null, null, false);
				}
				if ((AttrHash != null ? AttrHash.length : 0) == 0)
				{
					result = SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_ALGORITHM;
					return result;
				}
				DAlg = SBConstants.getOIDByHashAlgorithm(FAlgorithm);
				if (FOperationType != TSBSignOperationType.sotGeneric)
				{ // generic async signing
					fillSigner(SgnData.getSigner(SgnData.addSigner()), null, DAlg, AttrHash);
					FAsyncState = SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest("MainOperation", AttrHash, FAlgorithm, getIncludeCertificates(), FAsyncData, FAsyncPars, FDCTransactionID);
				}
				else
				{
					if (FCertStorage != null)
					{
						for(I = 0; I <= FCertStorage.getCount() - 1; I++)
						{
							if (FCertStorage.getCertificate(I).getPrivateKeyExists())
							{
								result = fillSigner(SgnData.getSigner(SgnData.addSigner()), FCertStorage.getCertificate(I), DAlg, AttrHash);
								if (result != 0)
									return result;
							}
						}
					}
				}
				
				if (FOperationType != TSBSignOperationType.sotGeneric)
					TSResult = 0;
				else if (FTSPClient == null)
					TSResult = 0;
				else
					TSResult = timestampMessage(FMessage);
				
				if (TSResult != 0)
				{
					result = TSResult;
					return result;
				}
				
				if (OutStream != null)
				{
					if ((getSigningOptions() & 4) != 0) // save SignedData only
						FMessage.getSignedData().saveToStream(OutStream);
					else
						FMessage.saveToStream(OutStream);
					result = 0;
				}
				else
				{
					if ((getSigningOptions() & 4) != 0)
					{ // save SignedData only
						if (!FMessage.getSignedData().saveToBuffer(OutBuffer, OutStartIndex, OutSize))
							result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
						else
							result = 0;
					}
					else
					{
						FMessage.setUseImplicitContent((getSigningOptions() & 128) == 128); // implicit content
						if (!FMessage.saveToBuffer(OutBuffer, OutSize))
							result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
						else
							result = 0;
					}
				}
			}
			finally
			{
				Object[] handleObject = new Object[]{FMessage};
				SBUtils.freeAndNil(handleObject);
				FMessage = (TElPKCS7Message)handleObject[0];
			}
		}
		else if ((FOperationType == TSBSignOperationType.sotAsyncPrepare) && (AsyncSignMethod.fpcOrdinal() == 1))
		{  // presign for a PKCS#7 signature built by the signing service
			P7Pars = new TElDCPKCS7SignParameters();
			try
			{
				P7Pars.setInsertMessageDigests((FSigningOptions & 1) == 1);
				P7Pars.setIgnoreTimestampFailure((FSigningOptions & 2) == 2);
				P7Pars.setInsertSigningTime((FSigningOptions & 16) == 16);
				P7Pars.setSgnDataVersion(0);
				P7Pars.setSigningTime(FSigningTime);
				P7Pars.setContentType(SBUtils.cloneArray(FContentType));
				P7Pars.setTimestamp(FTSPClient != null);
				if (FTSPClient != null)
					P7Pars.setTimestampHashAlgorithm(FTSPClient.getHashAlgorithm());
				P7Pars.setInsertContentType(true);
				P7Pars.setInsertSigningCertificateAttr(true);
				P7Pars.setIncludeCertsToSgnData(FIncludeCertificates);
				P7Pars.setIncludeCertChain(FIncludeChain);
				P7Pars.setUseGeneralizedTimeFormat((FSigningOptions & 32) == 32);
				P7Pars.setForceSigningCertificateV2Usage(true); // force SigningCertificateV2 attribute
				P7Pars.setUseUndefSize(FUseUndefSize);
				FAAttributes.copy(P7Pars.getCustomSignedAttributes());
				FUAttributes.copy(P7Pars.getCustomUnsignedAttributes());
				FAsyncState = SBDCDef.defaultDCRequestFactory().createPKCS7SignRequest("MainOperation", FDataHash, FAlgorithm, P7Pars, FAsyncData, FAsyncPars, FDCTransactionID);
			}
			finally
			{
				Object[] handleObject = new Object[]{P7Pars};
				SBUtils.freeAndNil(handleObject);
				P7Pars = (TElDCPKCS7SignParameters)handleObject[0];
			}
			if (!Detached)
			{
				if (OutStream != null)
				{
					if (InCount == 0)
						InCount = (InStream.getLength() - OriginalPos);
					Prefix = SBUtils.sbConcatArrays((byte)(SBMessages.SB_DC_PKCS7_PRESIGNED_BLOB_VERSION_NUMBER & 255), (byte)(SBMessages.SB_DC_PKCS7_PRESIGNED_BLOB_DATA_TYPE_CONTENT & 255), SBUtils.getByteArrayFromInt64BE(InCount));
					PrefixLen = (Prefix != null) ? Prefix.length : 0;
					OutStream.write(Prefix, 0, PrefixLen);
					SBStreams.copyStream(InStream, OutStream, OriginalPos, InCount, true);
					result = 0;
				}
				else
				{
					Prefix = SBUtils.sbConcatArrays((byte)(SBMessages.SB_DC_PKCS7_PRESIGNED_BLOB_VERSION_NUMBER & 255), (byte)(SBMessages.SB_DC_PKCS7_PRESIGNED_BLOB_DATA_TYPE_CONTENT & 255), SBUtils.getByteArrayFromInt64BE(InSize));
					PrefixLen = (Prefix != null) ? Prefix.length : 0;
					if (!TSBInteger.lower(OutSize, InSize + PrefixLen))
					{
						SBUtils.sbMove(Prefix, 0, OutBuffer, OutStartIndex, PrefixLen);
						SBUtils.sbMove(InBuffer, InStartIndex, OutBuffer, OutStartIndex + PrefixLen, InSize);
						TSBInteger.assign(PrefixLen + InSize).fpcDeepCopy(OutSize);
					}
					else
						result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
				}
			}
		}
		else
			result = SBMessages.SB_MESSAGE_ERROR_INTERNAL_ERROR;
		return result;
	}

	protected final int signMAC(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, TElStream InStream, TElStream OutStream, long InCount, boolean Detached)
	{
		int result;
		TElPKCS7Message FMessage;
		TElPKCS7AuthenticatedData AuthData;
		byte[] TmpS;
		byte[] Hash;
		byte[] Key;
		byte[][] HashRef;
		int I;
		int MinKeyLen;
		int SzInt;
		boolean Err;
		boolean DigestAttrFound;
		boolean ContentAttrFound;
		int Index;
		int TSResult;
		TElASN1DataSource TmpDataSource;
		Date SgnTime;
		long OriginalPos;
		byte[] SgnTimeValue;
		TElHashFunction HashFunc;
		ArrayList HashFuncList;
		TElByteArrayList HashResults;
		
		result = 0;
		FMessage = null;
		AuthData = null;
		TmpS = new byte[0];
		Hash = new byte[0];
		Key = new byte[0];
		MinKeyLen = 0;
		SzInt = 0;
		Err = false;
		DigestAttrFound = false;
		ContentAttrFound = false;
		Index = 0;
		TSResult = 0;
		TmpDataSource = null;
		I = 0;
		SgnTime = null;
		SgnTimeValue = new byte[0];
		OriginalPos = 0;
		HashFunc = null;
		HashFuncList = null;
		HashResults = null;
		
		result = 0;
		FDataHash = new byte[0];
		if ((FRecipientCerts == null) || (FRecipientCerts.getCount() == 0))
		{
			result = SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE;
			return result;
		}
		if (OutStream == null)
		{
			SzInt = calculateEstimatedSize((InBuffer != null) ? InBuffer.length : 0, Detached) + 128;
			if (TSBInteger.lower(OutSize, SzInt))
			{
				TSBInteger.assign(SzInt).fpcDeepCopy(OutSize);
				result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
				return result;
			}
		}
		FMessage = new TElPKCS7Message();
		try
		{
			FMessage.setUseUndefSize(FUseUndefSize);
			FMessage.setContentType(TSBPKCS7ContentType.ctAuthenticatedData);
			AuthData = FMessage.getAuthenticatedData();
			AuthData.setVersion(0);
			AuthData.setContentType(FContentType);
			MinKeyLen = 64; //max
			for(I = 0; I <= FRecipientCerts.getCount() - 1; I++)
			{
				if (FRecipientCerts.getCertificate(I).getCanEncrypt())
				{
					MinKeyLen = (int)SBUtils.min((long)MinKeyLen, (long)((FRecipientCerts.getCertificate(I).getPublicKeySize() >>> 3) - 16));
				}
			}
			Key = (byte[])system.fpc_setlength_dynarr_generic(Key, new byte[MinKeyLen], false, true);
			SBRandom.sbRndGenerate(Key, 0, (Key != null) ? Key.length : 0);
			Err = true;
			if (FRecipientCerts != null)
			{
				for(I = 0; I <= FRecipientCerts.getCount() - 1; I++)
				{
					if (FRecipientCerts.getCertificate(I).getCanEncrypt())
					{
						Index = AuthData.addRecipient();
						if (!fillRecipient(AuthData.getRecipient(Index), FRecipientCerts.getCertificate(I), Key))
							AuthData.removeRecipient(Index);
						else
							Err = false;
					}
				}
			}
			if (Err)
			{
				result = SBMessages.SB_MESSAGE_ERROR_NO_RECIPIENTS;
				return result;
			}
			if (InStream == null)
				OriginalPos = 0;
			else
				OriginalPos = InStream.getPosition();
			if (!Detached)
			{
				if (InStream == null)
					AuthData.getDataSource().init(InBuffer, InStartIndex, InSize);
				else
					AuthData.getDataSource().init(InStream, OriginalPos, InCount);
			}
			else
				AuthData.getDataSource().init(SBUtils.emptyArray());
			if ((FSigningOptions & 16) == 16) // insert signing time
			{
				if (SBUtils.dateTimeToOADate(FSigningTime) == 0.0)
				{ // use current time:
					SgnTime = new Date();
					SgnTime = SBUtils.localTimeToUTCTime(SgnTime);
				}
				else
					SgnTime = FSigningTime;
				
				FAAttributes.setCount(FAAttributes.getCount() + 1);
				FAAttributes.setAttribute(FAAttributes.getCount() - 1, TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_TIME)/*id-signingTime*/);
				if ((FSigningOptions & 32) != 32) // generalized time format
					SgnTimeValue = SBASN1Tree.formatAttributeValue(23 /*SB_ASN1_UTCTIME*/, SBUtils.bytesOfString(SBUtils.dateTimeToUTCTime(SgnTime, false)));
				else
					SgnTimeValue = SBASN1Tree.formatAttributeValue(24 /*SB_ASN1_GENERALIZEDTIME*/, SBUtils.bytesOfString(SBUtils.dateTimeToGeneralizedTime(SgnTime)));
				FAAttributes.getValue(FAAttributes.getCount() - 1).add(SgnTimeValue);
			}
			if (FAAttributes.getCount() <= 0)
			{
				try
				{
					if (InStream == null)
					{
						HashRef = new byte[][]{Hash};
						Err = calculateMAC(InBuffer, 0, InSize, Key, HashRef, FMacAlgorithm, null, null, true);
						Hash = HashRef[0];
					}
					else
					{
						TmpDataSource = new TElASN1DataSource();
						try
						{
							TmpDataSource.init(InStream, OriginalPos, InCount);
							HashRef = new byte[][]{Hash};
							Err = calculateMAC(null, 0, 0, Key, HashRef, FMacAlgorithm, null, TmpDataSource, true);
							Hash = HashRef[0];
						}
						finally
						{
							Object[] handleObject = new Object[]{TmpDataSource};
							SBUtils.freeAndNil(handleObject);
							TmpDataSource = (TElASN1DataSource)handleObject[0];
						}
					}
				}
				catch (Exception exception)
				{
					if (SBUtils.defaultExceptionHandler(exception))
						throw exception;
					else
					{
						FErrorInfo = exception.getMessage();
						result = SBMessages.SB_MESSAGE_ERROR_MAC_CALCULATION_FAILED;
						return result;
					}
				}
				if (!Err)
				{
					result = SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_ALGORITHM;
					return result;
				}
				AuthData.setMacAlgorithm(SBConstants.getOIDByAlgorithm(FMacAlgorithm));
				AuthData.setDigestAlgorithm(SBUtils.emptyArray());
				AuthData.setMac(Hash);
			}
			else
			{
				try
				{
					if (InStream == null)
					{
						FDataHash = calculateDigest(InBuffer, InStartIndex, InSize, FAlgorithm, null, null, true);
						if ((getDataHash() != null ? getDataHash().length : 0) == 0)
							throw new EElMessageError(SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_ALGORITHM, FAlgorithm, "Unsupported algorithm: %d", FAlgorithm);
					}
					else
					{
						HashFunc = new TElHashFunction(FAlgorithm, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
						try
						{
							HashFuncList = new ArrayList();
							HashResults = new TElByteArrayList();
							try
							{
								HashFuncList.add_2(HashFunc);
								TmpDataSource = new TElASN1DataSource();
								try
								{
									TmpDataSource.init(InStream, InStream.getPosition(), InCount);
									calculateDigests(null, 0, 0, HashFuncList, HashResults, null, TmpDataSource, true);
									FDataHash = SBUtils.cloneArray(HashResults.getItem(0));
								}
								finally
								{
									Object[] handleObject = new Object[]{TmpDataSource};
									SBUtils.freeAndNil(handleObject);
									TmpDataSource = (TElASN1DataSource)handleObject[0];
								}
							}
							finally
							{
								Object[] handleObject = new Object[]{HashFuncList};
								SBUtils.freeAndNil(handleObject);
								HashFuncList = (ArrayList)handleObject[0];
								handleObject = new Object[]{HashResults};
								SBUtils.freeAndNil(handleObject);
								HashResults = (TElByteArrayList)handleObject[0];
							}
						}
						finally
						{
							Object[] handleObject = new Object[]{HashFunc};
							SBUtils.freeAndNil(handleObject);
							HashFunc = (TElHashFunction)handleObject[0];
						}
					}
				}
				catch (Exception exception)
				{
					if (SBUtils.defaultExceptionHandler(exception))
						throw exception;
					else
					{
						FErrorInfo = exception.getMessage();
						result = SBMessages.SB_MESSAGE_ERROR_DIGEST_CALCULATION_FAILED;
						return result;
					}
				}
				for(I = 0; I <= FAAttributes.getCount() - 1; I++)
				{
					if ((DigestAttrFound) && (ContentAttrFound))
						break;
					if (!DigestAttrFound)
					{
						if (SBUtils.compareContent(FAAttributes.getAttribute(I), TByteArrayConst.assign_2(SBConstants.SB_OID_MESSAGE_DIGEST)))
						{
							if ((FSigningOptions & 1) == 1)
							{ // insert message digests
								FAAttributes.getValue(I).clear();
								FAAttributes.getValue(I).add(SBASN1Tree.formatAttributeValue(4 /*SB_ASN1_OCTETSTRING*/, getDataHash()));
								DigestAttrFound = true;
							}
						}
					}
					if (SBUtils.compareContent(FAAttributes.getAttribute(I), TByteArrayConst.assign_2(SBConstants.SB_OID_CONTENT_TYPE)))
						ContentAttrFound = true;
				}
				if (!DigestAttrFound)
				{
					if ((FSigningOptions & 1) == 1)
					{
						I = FAAttributes.getCount();
						FAAttributes.setCount(I + 1);
						FAAttributes.setAttribute(I, TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST));
						FAAttributes.getValue(I).add(SBASN1Tree.formatAttributeValue(4 /*SB_ASN1_OCTETSTRING*/, getDataHash()));
					}
				}
				if (!ContentAttrFound)
				{
					I = FAAttributes.getCount();
					FAAttributes.setCount(I + 1);
					FAAttributes.setAttribute(I, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TYPE));
					FAAttributes.getValue(I).add(SBASN1Tree.formatAttributeValue(6 /*SB_ASN1_OBJECT*/, TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA)));
				}
				FAAttributes.copy(AuthData.getAuthenticatedAttributes());
				FUAttributes.copy(AuthData.getUnauthenticatedAttributes());
				AuthData.recalculateAuthenticatedAttributes();
				TmpS = AuthData.getAuthenticatedAttributesPlain();
				HashRef = new byte[][]{Hash};
				Err = calculateMAC(TmpS, 0, (TmpS != null) ? TmpS.length : 0, Key, HashRef, FMacAlgorithm, null, null, false);
				Hash = HashRef[0];
				if (!Err)
				{
					result = SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_ALGORITHM;
					return result;
				}
				AuthData.setMacAlgorithm(SBConstants.getOIDByAlgorithm(FMacAlgorithm));
				AuthData.setDigestAlgorithm(SBConstants.getOIDByHashAlgorithm(FAlgorithm));
				AuthData.setMac(Hash);
			}
			if (FTSPClient == null)
				TSResult = 0;
			else
				TSResult = timestampMessage(FMessage);
			
			if (TSResult != 0)
				result = TSResult;
			else
			{
				if (((OutBuffer != null) ? OutBuffer.length : 0) != 0 && (TSBInteger.not_equal(OutSize, 0)))
				{
					if (!FMessage.saveToBuffer(OutBuffer, OutSize))
						result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
					else
						result = 0;
				}
				else
				{
					if (OutStream == null)
						result = 0;
					else
					{
						FMessage.saveToStream(OutStream);
						result = 0;
					}
				}
			}
		}
		finally
		{
			Object[] handleObject = new Object[]{FMessage};
			SBUtils.freeAndNil(handleObject);
			FMessage = (TElPKCS7Message)handleObject[0];
		}
		return result;
	}

	protected final int internalCountersign(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, TElStream InStream, TElStream OutStream, long InCount)
	{
		int result;
		byte[] Hash;
		byte[] HashSource;
		byte[] DAlg;
		byte[] Buf;
		byte[][] BufRef;
		int[] BufSizeRef;
		TElPKCS7Message Msg;
		TElPKCS7SignedData SgnData;
		TElPKCS7Signer Countersignature;
		int I;
		int J;
		int K;
		int Index;
		int Cnt;
		int BufSize;
		TElASN1ConstrainedTag Tag;
		boolean BufferSource;
		TElASN1DataSource DataSource;
		long OrigOffset;
		long Total;
		
		Hash = new byte[0];
		HashSource = new byte[0];
		DAlg = new byte[0];
		Buf = new byte[0];
		result = 0;
		Msg = null;
		SgnData = null;
		I = 0;
		J = 0;
		K = 0;
		Countersignature = null;
		Index = 0;
		Cnt = 0;
		BufSize = 0;
		Tag = null;
		DataSource = null;
		BufferSource = false;
		OrigOffset = 0;
		Total = 0;
		
		if (FSignatureType.fpcOrdinal() != 0)
		{
			result = SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_SIGNATURE_TYPE;
			return result;
		}
		if ((FCertStorage == null) || (FCertStorage.getCount() == 0))
		{
			result = SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE;
			return result;
		}
		
		result = SBMessages.SB_MESSAGE_ERROR_SIGNING_FAILED;
		DataSource = null;
		if (InStream == null)
			OrigOffset = 0;
		else
			OrigOffset = InStream.getPosition();
		if (InStream == null)
			Total = InSize;
		else
		{
			if (InCount != 0)
				Total = InCount;
			else
				Total = (InStream.getLength() - InStream.getPosition());
		}
		if (!doProgress(Total, 0))
		{
			raiseCancelledByUserError();
		}
		try
		{
			Msg = new TElPKCS7Message();
			try
			{
				if ((getSigningOptions() & 8) != 0) // external countersignature
					SgnData = null;
				else
				{
					if (InStream == null)
						result = Msg.loadFromBuffer(SBUtils.cloneArray(InBuffer, InStartIndex, InSize));
					else
						result = Msg.loadFromStream(InStream, (int)InCount);
					if (result != 0)
						return result;
					if (Msg.getContentType().fpcOrdinal() != 1)
					{
						result = SBMessages.SB_MESSAGE_ERROR_NO_SIGNED_DATA;
						return result;
					}
					SgnData = Msg.getSignedData();
					if (getIncludeCertificates())
					{
						for(I = 0; I <= FCertStorage.getCount() - 1; I++)
							SgnData.getCertificates().add(FCertStorage.getCertificate(I), false);
						if (FIncludeChain && (FCertStorage.getCount() == 1) && (FCertStorage.getCertificate(0).getChain() != null))
						{
							for(I = 0; I <= FCertStorage.getCertificate(0).getChain().getCount() - 1; I++)
							{
								if (!FCertStorage.getCertificate(0).getChain().getCertificate(I).equals(FCertStorage.getCertificate(0)))
									SgnData.getCertificates().add(FCertStorage.getCertificate(0).getChain().getCertificate(I), false);
							}
						}
					}
				}
				I = 0;
				while (I <= FAAttributes.getCount() - 1)
				{
					if (SBUtils.compareContent(FAAttributes.getAttribute(I), TByteArrayConst.assign_2(SBConstants.SB_OID_CONTENT_TYPE)))
						FAAttributes.remove(I);
					else
						I++;
				}
				for(I = 0; I <= FCertStorage.getCount() - 1; I++)
				{
					if (FCertStorage.getCertificate(I).getPrivateKeyExists())
					{
						Cnt = ((getSigningOptions() & 8) != 8) ? SgnData.getSignerCount() : 1;
						for(J = 0; J <= Cnt - 1; J++)
						{
							if ((getSigningOptions() & 8) != 0) // external countersignature
							{
								if (InStream == null)
								{
									HashSource = SBUtils.cloneArray(InBuffer);
									BufferSource = true;
								}
								else
								{
									DataSource = new TElASN1DataSource();
									DataSource.init(InStream, OrigOffset, InCount);
									BufferSource = false;
								}
							}
							else
							{
								HashSource = SgnData.getSigner(J).getEncryptedDigest();
								BufferSource = true;
							}
							if (!BufferSource)
							{
								Hash = calculateDigest(null, 0, 0, FAlgorithm, null, DataSource, false);
								InStream.setPosition(OrigOffset);
							}
							else
								Hash = calculateDigest(HashSource, 0, (HashSource != null) ? HashSource.length : 0, FAlgorithm, null, null, false);
							if ((Hash != null ? Hash.length : 0) == 0)
							{
								result = SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_ALGORITHM;
								return result;
							}
							DAlg = SBConstants.getOIDByHashAlgorithm(FAlgorithm);
							if (FAAttributes.getCount() > 0)
							{
								Index = -1;
								for(K = 0; K <= FAAttributes.getCount() - 1; K++)
								{
									if (SBUtils.compareContent(FAAttributes.getAttribute(K), TByteArrayConst.assign_2(SBConstants.SB_OID_MESSAGE_DIGEST)))
									{
										Index = K;
										break;
									}
								}
								if (Index == -1)
								{
									Index = FAAttributes.getCount();
									FAAttributes.setCount(FAAttributes.getCount() + 1);
									FAAttributes.setAttribute(Index, TByteArrayConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST));
								}
								FAAttributes.getValue(Index).clear();
								FAAttributes.getValue(Index).add(SBASN1Tree.formatAttributeValue(4 /*SB_ASN1_OCTETSTRING*/, Hash));
								BufSize = 0;
								BufSizeRef = new int[]{BufSize};
								FAAttributes.saveToBuffer(Buf, BufSizeRef);
								BufSize = BufSizeRef[0];
								Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[BufSize], false, true);
								BufSizeRef = new int[]{BufSize};
								FAAttributes.saveToBuffer(Buf, BufSizeRef);
								BufSize = BufSizeRef[0];
								Hash = calculateDigest(Buf, 0, BufSize, FAlgorithm, null, null, false);
							}
							Countersignature = new TElPKCS7Signer();
							try
							{
								result = fillSigner(Countersignature, FCertStorage.getCertificate(I), DAlg, Hash);
								if (result != 0)
									return result;
								Tag = TElASN1ConstrainedTag.createInstance();
								try
								{
									SBPKCS7.saveSignerInfo(Tag, Countersignature);
									BufSize = 0;
									BufRef = new byte[][]{Buf};
									BufSizeRef = new int[]{BufSize};
									Tag.saveToBuffer(BufRef, BufSizeRef);
									Buf = BufRef[0];
									BufSize = BufSizeRef[0];
									Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[BufSize], false, true);
									BufRef = new byte[][]{Buf};
									BufSizeRef = new int[]{BufSize};
									Tag.saveToBuffer(BufRef, BufSizeRef);
									Buf = BufRef[0];
									BufSize = BufSizeRef[0];
									Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[BufSize], false, true);
								}
								finally
								{
									Object[] handleObject = new Object[]{Tag};
									SBUtils.freeAndNil(handleObject);
									Tag = (TElASN1ConstrainedTag)handleObject[0];
								}
								if ((getSigningOptions() & 8) != 0)
								{
									if (OutStream != null)
										OutStream.write(Buf, 0, BufSize);
									else if (!TSBInteger.greater(TSBInteger.assign(BufSize), OutSize))
									{
										SBUtils.sbMove(Buf, 0, OutBuffer, 0, BufSize);
										TSBInteger.assign(BufSize).fpcDeepCopy(OutSize);
										result = 0;
									}
									else
									{
										result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
										TSBInteger.assign(BufSize).fpcDeepCopy(OutSize);
									}
								}
								else
								{
									Index = SgnData.getSigner(J).getUnauthenticatedAttributes().getCount();
									SgnData.getSigner(J).getUnauthenticatedAttributes().setCount(Index + 1);
									SgnData.getSigner(J).getUnauthenticatedAttributes().setAttribute(Index, TByteArrayConst.assign(SBConstants.SB_OID_COUNTER_SIGNATURE)/*id-countersignature*/);
									SgnData.getSigner(J).getUnauthenticatedAttributes().getValue(Index).add(Buf);
								}
							}
							finally
							{
								Object[] handleObject = new Object[]{Countersignature};
								SBUtils.freeAndNil(handleObject);
								Countersignature = (TElPKCS7Signer)handleObject[0];
							}
						}
						if ((getSigningOptions() & 8) == 8) // external countersignature
							break;
					}
				}
				if ((getSigningOptions() & 8) != 0) // external countersignature
					return result;
				if (OutStream != null)
				{
					Msg.saveToStream(OutStream);
					result = 0;
				}
				else
				{
					if (!Msg.saveToBuffer(OutBuffer, OutSize))
						result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
					else
						result = 0;
				}
			}
			finally
			{
				Object[] handleObject = new Object[]{Msg};
				SBUtils.freeAndNil(handleObject);
				Msg = (TElPKCS7Message)handleObject[0];
				if (DataSource != null)
				{
					handleObject = new Object[]{DataSource};
					SBUtils.freeAndNil(handleObject);
					DataSource = (TElASN1DataSource)handleObject[0];
				}
				if (!doProgress(Total, Total))
				{
					raiseCancelledByUserError();
				}
			}
		}
		catch (Exception exception)
		{
			if (SBUtils.defaultExceptionHandler(exception))
				throw exception;
			FErrorInfo = exception.getMessage();
			result = SBMessages.SB_MESSAGE_ERROR_SIGNING_FAILED;
		}
		return result;
	}

	protected final int internalInitiateAsyncSign(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, boolean Detached, TElDCParameters Pars, TSBDCAsyncSignMethod AsyncSignMethod, byte[] AdditionalData, TSBObject State)
	{
		int result;
		byte[][] AsyncDataRef;
		
		result = 0;
		if (FSignatureType.fpcOrdinal() != 0)
		{
			result = SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_SIGNATURE_TYPE;
			return result;
		}
		FOperationType = TSBSignOperationType.sotAsyncPrepare;
		try
		{
			FAsyncPars = Pars;
			FAsyncData = SBUtils.cloneArray(AdditionalData);
			if (Pars == null)
				FAsyncSignMethod = AsyncSignMethod;
			else
				FAsyncSignMethod = Pars.getAsyncSignMethod();
			result = sign(InBuffer, InStartIndex, InSize, OutBuffer, OutStartIndex, OutSize, Detached);
			if (result == 0)
				TSBObject.assign((Object)FAsyncState).fpcDeepCopy(State);
		}
		finally
		{
			FOperationType = TSBSignOperationType.sotGeneric;
			FAsyncState = null;
			AsyncDataRef = new byte[][]{FAsyncData};
			SBUtils.releaseArray(AsyncDataRef);
			FAsyncData = AsyncDataRef[0];
		}
		return result;
	}

	protected final int internalInitiateAsyncSign(byte[] InBuffer, int InStartIndex, int InSize, boolean Detached, TElDCParameters Pars, TSBDCAsyncSignMethod AsyncSignMethod, byte[] AdditionalData, TSBObject State)
	{
		int result;
		TSBInteger OutSize;
		byte[] OutBuf;
		TElStream ResStm;
		
		OutSize = new TSBInteger();
		OutBuf = new byte[0];
		result = 0;
		ResStm = null;
		if (SBDCDef.defaultDCRequestFactory().getStateStorage() == null)
		{
			result = 8234;
			return result;
		}
		try
		{
			ResStm = SBDCDef.defaultDCRequestFactory().getStateStorage().createStreamForPreSignedData();
		}
		catch (Exception exception)
		{
			if (SBUtils.defaultExceptionHandler(exception))
				throw exception;
			else
			{
				result = 8235;
				return result;
			}
		}
		TSBInteger.assign(0).fpcDeepCopy(OutSize);
		// the first call only reports the required output size
		if (Pars != null)
			initiateAsyncSign(InBuffer, InStartIndex, InSize, OutBuf, 0, OutSize, Detached, Pars, AdditionalData, State);
		else
			initiateAsyncSign(InBuffer, InStartIndex, InSize, OutBuf, 0, OutSize, Detached, AsyncSignMethod, State);
		OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[TSBInteger.assign(OutSize)], false, true);
		if (Pars != null)
			result = initiateAsyncSign(InBuffer, InStartIndex, InSize, OutBuf, 0, OutSize, Detached, Pars, AdditionalData, State);
		else
			result = initiateAsyncSign(InBuffer, InStartIndex, InSize, OutBuf, 0, OutSize, Detached, AsyncSignMethod, State);
		if (result != 0)
			SBDCDef.defaultDCRequestFactory().getStateStorage().discardPreSignedStream(ResStm);
		else
		{
			ResStm.write(OutBuf, 0, (OutBuf != null) ? OutBuf.length : 0);
			SBDCDef.defaultDCRequestFactory().getStateStorage().closePreSignedStream(ResStm, TSBString.assign(FDCTransactionID));
		}
		return result;
	}

	protected final int internalCompleteAsyncSign(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, TElStream InStream, TElStream OutStream, long InCount, TElDCAsyncState AsyncState)
	{
		int result;
		byte[] ActualInBuffer;
		TElStream PreSignedStream;
		TElStream ActualInStream;
		String TransactionID;
		int I;
		int ActualInCount;
		int ActualInSize;
		int ActualInStartIndex;
		byte[] PreSignedBuf;
		boolean ExtnPreSignedDataCall;
		boolean BufferBasedCall;
		boolean DataCall;
		
		result = 0;
		ActualInBuffer = new byte[0];
		PreSignedStream = null;
		ActualInStream = null;
		TransactionID = "";
		I = 0;
		ActualInCount = 0;
		ActualInSize = 0;
		ActualInStartIndex = 0;
		PreSignedBuf = new byte[0];
		ExtnPreSignedDataCall = false;
		BufferBasedCall = false;
		DataCall = false;
		
		if (SBUtils.compareStr(SBStrUtils.lowerCase(AsyncState.getStateType()), SBStrUtils.lowerCase("standard")) != 0)
		{
			result = 8224;
			return result;
		}
		
		if (SBDCDef.defaultDCRequestFactory().verifyResponseMDC(AsyncState).fpcOrdinal() != 0)
		{
			result = 8233;
			return result;
		}
		BufferBasedCall = OutStream == null;
		// no input given: the pre-signed data is taken from the state storage
		ExtnPreSignedDataCall = (InStream == null) && (InSize == 0);
		DataCall = (OutStream != null) || (TSBInteger.greater(OutSize, 0));
		PreSignedStream = null;
		if (ExtnPreSignedDataCall)
		{
			if (SBDCDef.defaultDCRequestFactory().getStateStorage() == null)
			{
				result = 8234;
				return result;
			}
			TransactionID = "";
			for(I = 0; I <= AsyncState.getMessages().getCount() - 1; I++)
			{
				if (AsyncState.getMessages().getMessage(I) instanceof TElDCOperationResponseMessage)
				{
					if (((TElDCOperationResponseMessage)AsyncState.getMessages().getMessage(I)).getOriginalMessage() instanceof TElDCOperationRequestMessage)
					{
						TransactionID = ((TElDCOperationRequestMessage)((TElDCOperationResponseMessage)AsyncState.getMessages().getMessage(I)).getOriginalMessage()).getTransactionID();
						break;
					}
				}
			}
			if (((TransactionID == null) ? 0 : TransactionID.length()) == 0)
			{
				result = 8236;
				return result;
			}
			PreSignedStream = SBDCDef.defaultDCRequestFactory().getStateStorage().openPreSignedStream(TransactionID);
			if (PreSignedStream == null)
			{
				result = 8236;
				return result;
			}
			if (!BufferBasedCall)
			{
				ActualInBuffer = SBUtils.emptyArray();
				ActualInStartIndex = 0;
				ActualInSize = 0;
				ActualInStream = PreSignedStream;
				ActualInCount = 0;
			}
			else
			{
				PreSignedBuf = (byte[])system.fpc_setlength_dynarr_generic(PreSignedBuf, new byte[(int)PreSignedStream.getLength()], false, true);
				PreSignedStream.read(PreSignedBuf, 0, (PreSignedBuf != null) ? PreSignedBuf.length : 0);
				ActualInBuffer = PreSignedBuf;
				ActualInStartIndex = 0;
				ActualInSize = (PreSignedBuf != null) ? PreSignedBuf.length : 0;
				ActualInStream = null;
				ActualInCount = 0;
			}
		}
		else
		{
			if (!BufferBasedCall)
			{
				ActualInStream = InStream;
				ActualInCount = (int)InCount;
				ActualInBuffer = SBUtils.emptyArray();
				ActualInStartIndex = 0;
				ActualInSize = 0;
			}
			else
			{
				ActualInBuffer = InBuffer;
				ActualInStartIndex = InStartIndex;
				ActualInSize = InSize;
				ActualInStream = null;
				ActualInCount = 0;
			}
		}
		try
		{
			if (AsyncState.subtypePresent(""))
				result = internalCompleteAsyncSignPKCS1(ActualInBuffer, ActualInStartIndex, ActualInSize, OutBuffer, OutStartIndex, OutSize, ActualInStream, OutStream, ActualInCount, AsyncState);
			else if (AsyncState.subtypePresent(""))
				result = internalCompleteAsyncSignPKCS7(ActualInBuffer, ActualInStartIndex, ActualInSize, OutBuffer, OutStartIndex, OutSize, ActualInStream, OutStream, ActualInCount, AsyncState);
			else
				result = 8224;
		}
		finally
		{
			if (PreSignedStream != null)
			{
				Object[] handleObject = new Object[]{PreSignedStream};
				SBUtils.freeAndNil(handleObject);
				PreSignedStream = (TElStream)handleObject[0];
			}
			// if it was processed successfully, then remove pre-signed data
			if ((ExtnPreSignedDataCall) && (DataCall) && (result == 0))
				SBDCDef.defaultDCRequestFactory().getStateStorage().deletePreSignedStream(TransactionID);
		}
		return result;
	}

	protected final int internalCompleteAsyncSignPKCS1(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, TElStream InStream, TElStream OutStream, long InCount, TElDCAsyncState AsyncState)
	{
		int result;
		TElPKCS7SignedData SgnData;
		byte[] Buf;
		byte[] DAlg;
		byte[] Res;
		TElDCOperationResponseMessage RespMsg;
		TElX509Certificate Cert;
		TElX509Certificate SigningCert;
		int I;
		int K;
		int EstSize;
		TElPKCS7Message Msg;
		int TSResult;
		
		result = 0;
		Msg = null;
		SgnData = null;
		Buf = new byte[0];
		DAlg = new byte[0];
		Res = new byte[0];
		I = 0;
		K = 0;
		RespMsg = null;
		Cert = null;
		SigningCert = null;
		TSResult = 0;
		EstSize = 0;
		
		Msg = null;
		RespMsg = null;
		Buf = new byte[0];
		for(I = 0; I <= AsyncState.getMessages().getCount() - 1; I++)
		{
			if (AsyncState.getMessages().getMessage(I) instanceof TElDCOperationResponseMessage)
			{
				if (((TElDCOperationResponseMessage)AsyncState.getMessages().getMessage(I)).getOperation().fpcOrdinal() == 1)
				{
					RespMsg = (TElDCOperationResponseMessage)AsyncState.getMessages().getMessage(I);
					break;
				}
			}
			else if (AsyncState.getMessages().getMessage(I) instanceof TElDCErrorMessage)
			{
				this.FErrorInfo = (((TElDCErrorMessage)AsyncState.getMessages().getMessage(I)).getErrorMessage());
				result = ((TElDCErrorMessage)AsyncState.getMessages().getMessage(I)).getCode();
				if (result != 0)
					return result;
				result = 8225;
				return result;
			}
		}
		if (RespMsg == null)
		{
			result = 8224;
			return result;
		}
		
		if (RespMsg.getOriginalMessage() == null)
		{
			result = 8224;
			return result;
		}
		if (!(RespMsg.getOriginalMessage() instanceof TElDCOperationRequestMessage))
		{
			result = 8224;
			return result;
		}
		if (InStream == null)
		{
			EstSize = InSize;
			if (getIncludeCertificates())
			{
				for(I = 0; I <= RespMsg.getKeysRDN().getCount() - 1; I++)
					EstSize += ((RespMsg.getKeysRDN().getValue(I) != null) ? RespMsg.getKeysRDN().getValue(I).length : 0) + 32;
				if (FCertStorage != null)
				{
					for(I = 0; I <= FCertStorage.getCount() - 1; I++)
						EstSize += FCertStorage.getCertificate(I).getCertificateSize() + 20;
					if ((FIncludeChain) && (FCertStorage.getCount() == 1) && (FCertStorage.getCertificate(0).getChain() != null))
					{
						for(I = 0; I <= FCertStorage.getCertificate(0).getChain().getCount() - 1; I++)
						{
							if (!FCertStorage.getCertificate(0).getChain().getCertificate(I).equals(FCertStorage.getCertificate(0)))
								EstSize += FCertStorage.getCertificate(0).getChain().getCertificate(I).getCertificateSize() + 20;
						}
					}
				}
			}
			EstSize += 1024;
			EstSize += ((RespMsg.getOperationResult() != null) ? RespMsg.getOperationResult().length : 0) + 16;
			EstSize += 2048;
			if (FTSPClient != null)
				EstSize += 6*1024;
			for(I = 0; I <= FUAttributes.getCount() - 1; I++)
			{
				EstSize += 32;
				EstSize += (FUAttributes.getAttribute(I) != null) ? FUAttributes.getAttribute(I).length : 0;
				for(K = 0; K <= FUAttributes.getValue(I).getCount() - 1; K++)
					EstSize += ((FUAttributes.getValue(I).getItem(K) != null) ? FUAttributes.getValue(I).getItem(K).length : 0) + 8;
			}
			if (TSBInteger.lower(OutSize, EstSize))
			{
				result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
				TSBInteger.assign(EstSize).fpcDeepCopy(OutSize);
				return result;
			}
		}
		DAlg = ((TElDCOperationRequestMessage)RespMsg.getOriginalMessage()).getHashAlgorithm();
		Res = RespMsg.getOperationResult();
		FOperationType = TSBSignOperationType.sotAsyncComplete;
		// perform response processing
		try
		{
			Msg = new TElPKCS7Message();
			try
			{
				if (InStream != null)
					result = Msg.loadFromStream(InStream, (int)InCount);
				else
					result = Msg.loadFromBuffer(SBUtils.cloneArray(InBuffer, InStartIndex, InSize));
				if (result != 0)
					return result;
				if (Msg.getContentType().fpcOrdinal() != 1)
				{
					result = SBMessages.SB_MESSAGE_ERROR_NO_SIGNED_DATA;
					return result;
				}
				SgnData = Msg.getSignedData();
				if (FIncludeCertificates && (FCertStorage != null))
				{
					FCertStorage.exportTo(SgnData.getCertificates());
					if (FIncludeChain && (FCertStorage.getCount() == 1) && (FCertStorage.getCertificate(0).getChain() != null))
					{
						for(I = 0; I <= FCertStorage.getCertificate(0).getChain().getCount() - 1; I++)
						{
							if (!FCertStorage.getCertificate(0).getChain().getCertificate(I).equals(FCertStorage.getCertificate(0)))
								SgnData.getCertificates().add(FCertStorage.getCertificate(0).getChain().getCertificate(I), false);
						}
					}
				}
				SigningCert = null;
				Cert = new TElX509Certificate(null);
				try
				{
					for(I = 0; I <= RespMsg.getKeysRDN().getCount() - 1; I++)
					{
						Buf = RespMsg.getKeysRDN().getValue(I);
						if ((SigningCert == null) && SBUtils.compareContent(RespMsg.getKeysRDN().getOID(I), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_SIGNING_CERTIFICATE)))
						{
							SigningCert = new TElX509Certificate(null);
							SigningCert.loadFromBuffer(Buf);
							if (!getIncludeCertificates())
								break;
							SgnData.getCertificates().add(SigningCert, false);
						}
						else if (getIncludeCertificates() && SBUtils.compareContent(RespMsg.getKeysRDN().getOID(I), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_CERTIFICATE)))
						{
							Cert.loadFromBuffer(Buf);
							SgnData.getCertificates().add(Cert, false);
						}
					}
					if (SigningCert == null)
					{
						result = SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE;
						return result;
					}
					result = fillSigner(SgnData.getSigner(SgnData.getSignerCount() - 1), SigningCert, DAlg, Res);
					if (result != 0)
						return result;
				}
				finally
				{
					Object[] handleObject = new Object[]{Cert};
					SBUtils.freeAndNil(handleObject);
					Cert = (TElX509Certificate)handleObject[0];
					if (SigningCert != null)
					{
						handleObject = new Object[]{SigningCert};
						SBUtils.freeAndNil(handleObject);
						SigningCert = (TElX509Certificate)handleObject[0];
					}
				}
				if (FTSPClient == null)
					TSResult = 0;
				else
					TSResult = timestampMessage(Msg);
				
				if ((TSResult != 0) && ((getSigningOptions() & 2) == 0))
				{
					result = TSResult;
					return result;
				}
				if (InStream != null)
				{
					Msg.saveToStream(OutStream);
					result = 0;
				}
				else
				{
					if (!Msg.saveToBuffer(OutBuffer, OutSize))
						result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
					else
						result = 0;
				}
			}
			finally
			{
				Object[] handleObject = new Object[]{Msg};
				SBUtils.freeAndNil(handleObject);
				Msg = (TElPKCS7Message)handleObject[0];
			}
		}
		finally
		{
			FOperationType = TSBSignOperationType.sotGeneric;
		}
		return result;
	}

	protected final int internalCompleteAsyncSignPKCS7(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, TElStream InStream, TElStream OutStream, long InCount, TElDCAsyncState AsyncState)
	{
		TSBMessagesInternalCompleteAsyncSignPKCS7Vars NestedVars = new TSBMessagesInternalCompleteAsyncSignPKCS7Vars();
		int result;
		byte[] Buf;
		byte[] DAlg;
		byte[] Res;
		TElDCOperationResponseMessage RespMsg;
		int I;
		int K;
		int EstSize;
		TElPKCS7Message Msg;
		int TSResult;
		boolean MsgChanged;
		boolean EmbedData;
		
		result = 0;
		Msg = null;
		Buf = new byte[0];
		DAlg = new byte[0];
		Res = new byte[0];
		NestedVars.InBuffer = InBuffer;
		NestedVars.InSize = InSize;
		NestedVars.InStartIndex = InStartIndex;
		NestedVars.InStream = InStream;
		NestedVars.InCount = InCount;
		I = 0;
		K = 0;
		RespMsg = null;
		TSResult = 0;
		EstSize = 0;
		MsgChanged = false;
		EmbedData = false;
		
		for(I = 0; I <= AsyncState.getMessages().getCount() - 1; I++)
		{
			if (AsyncState.getMessages().getMessage(I) instanceof TElDCOperationResponseMessage)
			{
				if (((TElDCOperationResponseMessage)AsyncState.getMessages().getMessage(I)).getOperation().fpcOrdinal() == 2)
				{
					RespMsg = (TElDCOperationResponseMessage)AsyncState.getMessages().getMessage(I);
					break;
				}
			}
			else if (AsyncState.getMessages().getMessage(I) instanceof TElDCErrorMessage)
			{
				this.FErrorInfo = (((TElDCErrorMessage)AsyncState.getMessages().getMessage(I)).getErrorMessage());
				result = ((TElDCErrorMessage)AsyncState.getMessages().getMessage(I)).getCode();
				if (result != 0)
					return result;
				result = 8225;
				return result;
			}
		}
		if (RespMsg == null)
		{
			result = 8224;
			return result;
		}
		
		if (RespMsg.getOriginalMessage() == null)
		{
			result = 8224;
			return result;
		}
		if (!(RespMsg.getOriginalMessage() instanceof TElDCOperationRequestMessage))
		{
			result = 8224;
			return result;
		}
		Res = RespMsg.getOperationResult();
		// perform response processing
		Msg = new TElPKCS7Message();
		try
		{
			try
			{
				result = Msg.loadFromBuffer(Res);
				if (result != 0)
					return result;
				if (Msg.getContentType().fpcOrdinal() != 1)
				{
					result = SBMessages.SB_MESSAGE_ERROR_NO_SIGNED_DATA;
					return result;
				}
				EmbedData = processPreSignedBlob(NestedVars);
				if (NestedVars.InStream == null)
				{
					EstSize = (Res != null) ? Res.length : 0;
					if (EmbedData)
						EstSize += (int)(NestedVars.DataSize + 16);
					if (FTSPClient != null)
						EstSize += FExtraSpace + 6*1024;
					if (getIncludeCertificates() && (FCertStorage != null))
					{
						for(I = 0; I <= FCertStorage.getCount() - 1; I++)
							EstSize += FCertStorage.getCertificate(I).getCertificateSize() + 20;
						if ((FIncludeChain) && (FCertStorage.getCount() == 1) && (FCertStorage.getCertificate(0).getChain() != null))
						{
							for(I = 0; I <= FCertStorage.getCertificate(0).getChain().getCount() - 1; I++)
							{
								if (!FCertStorage.getCertificate(0).getChain().getCertificate(I).equals(FCertStorage.getCertificate(0)))
									EstSize += FCertStorage.getCertificate(0).getChain().getCertificate(I).getCertificateSize() + 20;
							}
						}
					}
					for(I = 0; I <= FUAttributes.getCount() - 1; I++)
					{
						EstSize += 32;
						EstSize += (FUAttributes.getAttribute(I) != null) ? FUAttributes.getAttribute(I).length : 0;
						for(K = 0; K <= FUAttributes.getValue(I).getCount() - 1; K++)
							EstSize += ((FUAttributes.getValue(I).getItem(K) != null) ? FUAttributes.getValue(I).getItem(K).length : 0) + 8;
					}
					if (TSBInteger.lower(OutSize, EstSize))
					{
						result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
						TSBInteger.assign(EstSize).fpcDeepCopy(OutSize);
						return result;
					}
				}
				MsgChanged = false;
				if (EmbedData)
				{
					if (NestedVars.InStream != null)
						Msg.getSignedData().getDataSource().init(NestedVars.InStream, NestedVars.DataOffset, NestedVars.DataSize);
					else
						Msg.getSignedData().getDataSource().init(NestedVars.InBuffer, (int)(NestedVars.DataOffset + NestedVars.InStartIndex), (int)NestedVars.DataSize);
					MsgChanged = true;
				}
				if (FCertStorage != null && FCertStorage.getCount() > 0)
				{
					FCertStorage.exportTo(Msg.getSignedData().getCertificates());
					MsgChanged = true;
				}
				if (FUAttributes.getCount() > 0)
				{
					FUAttributes.copy(Msg.getSignedData().getSigner(0).getUnauthenticatedAttributes());
					MsgChanged = true;
				}
				if (FTSPClient == null)
					TSResult = 0;
				else
				{
					TSResult = timestampMessage(Msg);
					MsgChanged = true;
				}
				
				if ((TSResult != 0) && ((getSigningOptions() & 2) == 0))
				{
					result = TSResult;
					return result;
				}
				if (!MsgChanged)
				{
					if (NestedVars.InStream != null)
					{
						OutStream.write(Res, 0, (Res != null) ? Res.length : 0);
						result = 0;
					}
					else
					{
						if (!TSBInteger.lower(OutSize, (Res != null) ? Res.length : 0))
						{
							TSBInteger.assign((Res != null) ? Res.length : 0).fpcDeepCopy(OutSize);
							SBUtils.sbMove(Res, 0, OutBuffer, OutStartIndex, TSBInteger.assign(OutSize));
							result = 0;
						}
						else
							result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
					}
				}
				else
				{
					if (NestedVars.InStream != null)
					{
						Msg.saveToStream(OutStream);
						result = 0;
					}
					else
					{
						if (!Msg.saveToBuffer(OutBuffer, OutSize))
							result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
						else
							result = 0;
					}
				}
			}
			finally
			{
				FOperationType = TSBSignOperationType.sotGeneric;
			}
		}
		finally
		{
			Object[] handleObject = new Object[]{Msg};
			SBUtils.freeAndNil(handleObject);
			Msg = (TElPKCS7Message)handleObject[0];
		}
		return result;
	}

	public static final boolean processPreSignedBlob(TSBMessagesInternalCompleteAsyncSignPKCS7Vars NestedVars)
	{
		byte[] Buf;
		boolean result;
		long OldPos;
		long InCnt;
		
		result = false;
		OldPos = 0;
		InCnt = 0;
		NestedVars.DataOffset = 0;
		NestedVars.DataSize = 0;
		Buf = new byte[0];
		if (NestedVars.InStream != null)
		{
			if (NestedVars.InCount != 0)
				InCnt = SBUtils.min(NestedVars.InCount, NestedVars.InStream.getLength() - NestedVars.InStream.getPosition());
			else
				InCnt = NestedVars.InStream.getLength() - NestedVars.InStream.getPosition();
			OldPos = NestedVars.InStream.getPosition();
			try
			{
				if (InCnt >= 10)
				{
					Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[10], false, true);
					NestedVars.InStream.read(Buf, 0, (Buf != null) ? Buf.length : 0);
				}
			}
			finally
			{
				NestedVars.InStream.setPosition(OldPos);
			}
		}
		else if (NestedVars.InSize >= 10)
		{
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[10], false, true);
			SBUtils.sbMove(NestedVars.InBuffer, NestedVars.InStartIndex, Buf, 0, (Buf != null) ? Buf.length : 0);
		}
		// header: version byte, data type byte, 64-bit big-endian data size
		if (((Buf != null) ? Buf.length : 0) >= 10)
		{
			if (((Buf[0] & 255) == SBMessages.SB_DC_PKCS7_PRESIGNED_BLOB_VERSION_NUMBER) && ((Buf[1] & 255) == SBMessages.SB_DC_PKCS7_PRESIGNED_BLOB_DATA_TYPE_CONTENT))
			{
				NestedVars.DataSize = SBUtils.getInt64BEFromByteArray(Buf, 2);
				NestedVars.DataOffset = 10;
				if (NestedVars.InStream != null)
				{
					if (InCnt - 10 < NestedVars.DataSize)
						result = false;
					else
						result = true;
				}
				else
				{
					if (NestedVars.InSize - 10 < NestedVars.DataSize)
						result = false;
					else
						result = true;
				}
			}
		}
		return result;
	}

	protected final int internalInitiateAsyncSign(TElStream InStream, TElStream OutStream, boolean Detached, TElDCParameters Pars, TSBDCAsyncSignMethod AsyncSignMethod, byte[] AdditionalData, TSBObject State, long InCount)
	{
		int result;
		byte[][] AsyncDataRef;
		
		result = 0;
		if (FSignatureType.fpcOrdinal() != 0)
		{
			result = SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_SIGNATURE_TYPE;
			return result;
		}
		FOperationType = TSBSignOperationType.sotAsyncPrepare;
		try
		{
			FAsyncPars = Pars;
			FAsyncData = SBUtils.cloneArray(AdditionalData);
			if (Pars == null)
				FAsyncSignMethod = AsyncSignMethod;
			else
				FAsyncSignMethod = Pars.getAsyncSignMethod();
			result = sign(InStream, OutStream, Detached, InCount);
			if (result == 0)
				TSBObject.assign((Object)FAsyncState).fpcDeepCopy(State);
		}
		finally
		{
			FOperationType = TSBSignOperationType.sotGeneric;
			FAsyncState = null;
			AsyncDataRef = new byte[][]{FAsyncData};
			SBUtils.releaseArray(AsyncDataRef);
			FAsyncData = AsyncDataRef[0];
		}
		return result;
	}

	protected final int internalInitiateAsyncSign(TElStream InStream, boolean Detached, TElDCParameters Pars, TSBDCAsyncSignMethod AsyncSignMethod, byte[] AdditionalData, TSBObject State, long InCount)
	{
		int result;
		TElStream ResStm;
		
		result = 0;
		ResStm = null;
		if (SBDCDef.defaultDCRequestFactory().getStateStorage() == null)
		{
			result = 8234;
			return result;
		}
		try
		{
			ResStm = SBDCDef.defaultDCRequestFactory().getStateStorage().createStreamForPreSignedData();
		}
		catch (Exception exception)
		{
			if (SBUtils.defaultExceptionHandler(exception))
				throw exception;
			else
			{
				result = 8235;
				return result;
			}
		}
		if (Pars != null)
			result = initiateAsyncSign(InStream, ResStm, Detached, Pars, AdditionalData, State, InCount);
		else
			result = initiateAsyncSign(InStream, ResStm, Detached, AsyncSignMethod, State, InCount);
		if (result != 0)
			SBDCDef.defaultDCRequestFactory().getStateStorage().discardPreSignedStream(ResStm);
		else
			SBDCDef.defaultDCRequestFactory().getStateStorage().closePreSignedStream(ResStm, TSBString.assign(FDCTransactionID));
		return result;
	}

	public final void setCertStorage(TElCustomCertStorage Value)
	{
		FCertStorage = Value;
	}

	public final void setRecipientCerts(TElCustomCertStorage Value)
	{
		FRecipientCerts = Value;
	}

	public final void setTSPClient(TElCustomTSPClient Value)
	{
		FTSPClient = Value;
	}

	public final void setContentType(byte[] V)
	{
		FContentType = SBUtils.cloneArray(V);
	}

	public final void setDigestEncryptionAlgorithm(byte[] V)
	{
		FDigestEncryptionAlgorithm = SBUtils.cloneArray(V);
	}

	public TElMessageSigner(TObject AOwner)
	{
		FAAttributes = new TElPKCS7Attributes();
		FUAttributes = new TElPKCS7Attributes();
		FIncludeCertificates = true;
		FIncludeChain = false;
		FAlgorithm = 28929;
		FMacAlgorithm = 29441;
		FUseUndefSize = true;
		FSignatureType = TSBMessageSignatureType.mstPublicKey; // by default we emit public-key signatures
		FUsePSS = false;
		FSigningOptions = 1; // insert message digests
		FContentType = TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA);
		FDigestEncryptionAlgorithm = new byte[0];
		FSigningTime = SBUtils.dateTimeFromOADate(0.0);
		FErrorInfo = "";
		// DC support
		FOperationType = TSBSignOperationType.sotGeneric;
		FAsyncState = null;
		FAsyncData = SBUtils.emptyArray();
		FExtraSpace = 0;
		FAsyncSignMethod = TSBDCAsyncSignMethod.asmPKCS1;
		FInputIsHash = false;
	}

	public TElMessageSigner()
	{
		FAAttributes = new TElPKCS7Attributes();
		FUAttributes = new TElPKCS7Attributes();
		FIncludeCertificates = true;
		FIncludeChain = false;
		FAlgorithm = 28929;
		FMacAlgorithm = 29441;
		FUseUndefSize = true;
		FSignatureType = TSBMessageSignatureType.mstPublicKey; // by default we emit public-key signatures
		FUsePSS = false;
		FSigningOptions = 1; // insert message digests
		FContentType = TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA);
		FDigestEncryptionAlgorithm = new byte[0];
		FSigningTime = SBUtils.dateTimeFromOADate(0.0);
		FErrorInfo = "";
		// DC support
		FOperationType = TSBSignOperationType.sotGeneric;
		FAsyncState = null;
		FExtraSpace = 0;
		FAsyncSignMethod = TSBDCAsyncSignMethod.asmPKCS1;
		FInputIsHash = false;
	}

	@Override
	public void Destroy()
	{
		Object[] handleObject = new Object[]{FAAttributes};
		SBUtils.freeAndNil(handleObject);
		FAAttributes = (TElPKCS7Attributes)handleObject[0];
		handleObject = new Object[]{FUAttributes};
		SBUtils.freeAndNil(handleObject);
		FUAttributes = (TElPKCS7Attributes)handleObject[0];
		FCertStorage = null;
		FRecipientCerts = null;
		FAsyncState = null;
		FTSPClient = null;
		super.Destroy();
	}

	/**
	 * <p>Signs the data in {@code InBuffer} and stores the result in {@code OutBuffer}.
	 * @param InBuffer Input data.
	 * @param OutBuffer Buffer receiving the signed message.
	 * @param OutSize Size of the output data.
	 * If {@code OutSize} is smaller than the estimated output size, the method returns 8196
	 * and stores the estimated size in {@code OutSize}.
	 * Otherwise, this parameter receives the actual size of the output data.
	 * @param Detached Indicates whether a detached signature is created.
	 * @return Returns non-zero when an error occurs.
	 */
	public int sign(byte[] InBuffer, byte[] OutBuffer, TSBInteger OutSize, boolean Detached)
	{
		int result;
		
		SBUtils.checkLicenseKey();
		if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
			SBMessages.tickCounter();
		FErrorInfo = "";
		result = 0;
		if (FSignatureType.fpcOrdinal() == 0)
			result = signPublicKey(InBuffer, 0, (InBuffer != null) ? InBuffer.length : 0, OutBuffer, 0, OutSize, null, null, 0, Detached);
		else if (FSignatureType.fpcOrdinal() == 1)
			result = signMAC(InBuffer, 0, (InBuffer != null) ? InBuffer.length : 0, OutBuffer, 0, OutSize, null, null, 0, Detached);
		else
			result = SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_SIGNATURE_TYPE;
		
		return result;
	}

	/**
	 * <p>Signs a part of {@code InBuffer} and stores the result in {@code OutBuffer}.
	 * @param InBuffer Input data.
	 * @param InStartIndex Start index of the data to be read from {@code InBuffer}.
	 * @param InSize Size of the data to be read from {@code InBuffer}.
	 * @param OutBuffer Buffer receiving the signed message.
	 * @param OutStartIndex Start index of the data to be written to {@code OutBuffer}.
	 * @param OutSize Size of the output data.
	 * If {@code OutSize} is smaller than the estimated output size, the method returns 8196
	 * and stores the estimated size in {@code OutSize}.
	 * Otherwise, this parameter receives the actual size of the output data.
	 * @param Detached Indicates whether a detached signature is created.
	 * @return Returns non-zero when an error occurs.
	 */
	public final int sign(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, boolean Detached)
	{
		int result;
		byte[] TmpBufIn;
		byte[] TmpBufOut;
		
		TmpBufIn = new byte[0];
		TmpBufOut = new byte[0];
		result = 0;
		
		TmpBufIn = SBUtils.cloneArray(InBuffer, InStartIndex, InSize);
		try
		{
			TmpBufOut = (byte[])system.fpc_setlength_dynarr_generic(TmpBufOut, new byte[TSBInteger.assign(OutSize)], false, true);
			result = sign(TmpBufIn, TmpBufOut, OutSize, Detached);
			if (result == 0)
				SBUtils.sbMove(TmpBufOut, 0, OutBuffer, OutStartIndex, TSBInteger.assign(OutSize));
		}
		finally
		{
			SBUtils.releaseArrays(new byte[][]{TmpBufIn}, new byte[][]{TmpBufOut});
		}
		return result;
	}

	/**
	 * <p>Signs the data read from {@code InStream} and writes the result to {@code OutStream}.
	 * @param InStream Input data stream.
	 * @param OutStream Output data stream.
	 * @param Detached Indicates whether a detached signature is created.
	 * @param InCount Number of input bytes to read from {@code InStream}, starting from the current position.
	 * Zero means the stream content from the current position onwards.
	 * @return Returns non-zero when an error occurs.
	 */
	public int sign(TElStream InStream, TElStream OutStream, boolean Detached, long InCount)
	{
		int result;
		TSBInteger Fake;
		byte[] FakeBuf;
		
		Fake = new TSBInteger();
		FakeBuf = new byte[0];
		result = 0;
		SBUtils.checkLicenseKey();
		if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
			SBMessages.tickCounter();
		FErrorInfo = "";
		TSBInteger.assign(0).fpcDeepCopy(Fake);
		result = 0;
		if (FSignatureType.fpcOrdinal() == 0)
			result = signPublicKey(null, 0, 0, FakeBuf, 0, Fake, InStream, OutStream, InCount, Detached);
		else if (FSignatureType.fpcOrdinal() == 1)
			result = signMAC(null, 0, 0, FakeBuf, 0, Fake, InStream, OutStream, InCount, Detached);
		else
			result = SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_SIGNATURE_TYPE;
		
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and stores the pre-signed data in {@code OutBuffer}.
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @return Returns non-zero when an error occurs; 8209 if the signature type is not a public-key one.
	 */
	public final int initiateAsyncSign(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, boolean Detached, TSBObject State)
	{
		int result;
		
		result = internalInitiateAsyncSign(InBuffer, InStartIndex, InSize, OutBuffer, OutStartIndex, OutSize, Detached, null, TSBDCAsyncSignMethod.asmPKCS1, SBUtils.emptyArray(), State);
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and stores the pre-signed data in {@code OutBuffer}.
	 * @param AsyncSignMethod Specifies whether the signing service computes a raw signature or a complete PKCS#7 signature.
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @return Returns non-zero when an error occurs; 8209 if the signature type is not a public-key one.
	 */
	public final int initiateAsyncSign(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, boolean Detached, TSBDCAsyncSignMethod AsyncSignMethod, TSBObject State)
	{
		int result;
		
		result = internalInitiateAsyncSign(InBuffer, InStartIndex, InSize, OutBuffer, OutStartIndex, OutSize, Detached, null, AsyncSignMethod, SBUtils.emptyArray(), State);
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and stores the pre-signed data in {@code OutBuffer}.
	 * @param Pars Parameters of the signing service; the signing method is taken from them.
	 * @param AdditionalData Custom data passed to the signing service (see {@link #extractAdditionalDataFromAsyncState extractAdditionalDataFromAsyncState}()).
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @return Returns non-zero when an error occurs; 8209 if the signature type is not a public-key one.
	 */
	public final int initiateAsyncSign(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, boolean Detached, TElDCParameters Pars, byte[] AdditionalData, TSBObject State)
	{
		int result;
		
		result = internalInitiateAsyncSign(InBuffer, InStartIndex, InSize, OutBuffer, OutStartIndex, OutSize, Detached, Pars, TSBDCAsyncSignMethod.asmPKCS1, AdditionalData, State);
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and stores the pre-signed data in {@code OutBuffer}.
	 * @param Pars Parameters of the signing service; if assigned, the signing method is taken from them.
	 * @param AsyncSignMethod Signing method used when {@code Pars} is {@code null}.
	 * @param AdditionalData Custom data passed to the signing service (see {@link #extractAdditionalDataFromAsyncState extractAdditionalDataFromAsyncState}()).
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @return Returns non-zero when an error occurs; 8209 if the signature type is not a public-key one.
	 */
	public final int initiateAsyncSign(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, boolean Detached, TElDCParameters Pars, TSBDCAsyncSignMethod AsyncSignMethod, byte[] AdditionalData, TSBObject State)
	{
		int result;
		
		result = internalInitiateAsyncSign(InBuffer, InStartIndex, InSize, OutBuffer, OutStartIndex, OutSize, Detached, Pars, AsyncSignMethod, AdditionalData, State);
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and stores the pre-signed data in a stream
	 * provided by the state storage of the default DC request factory.
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @return Returns non-zero when an error occurs.
	 */
	public final int initiateAsyncSign(byte[] InBuffer, int InStartIndex, int InSize, boolean Detached, TSBObject State)
	{
		int result;
		
		result = initiateAsyncSign(InBuffer, InStartIndex, InSize, Detached, TSBDCAsyncSignMethod.asmPKCS1, State);
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and stores the pre-signed data in a stream
	 * provided by the state storage of the default DC request factory.
	 * @param AsyncSignMethod Specifies whether the signing service computes a raw signature or a complete PKCS#7 signature.
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @return Returns non-zero when an error occurs.
	 */
	public final int initiateAsyncSign(byte[] InBuffer, int InStartIndex, int InSize, boolean Detached, TSBDCAsyncSignMethod AsyncSignMethod, TSBObject State)
	{
		int result;
		
		result = internalInitiateAsyncSign(InBuffer, InStartIndex, InSize, Detached, null, AsyncSignMethod, SBUtils.emptyArray(), State);
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and stores the pre-signed data in a stream
	 * provided by the state storage of the default DC request factory.
	 * @param Pars Parameters of the signing service; the signing method is taken from them.
	 * @param AdditionalData Custom data passed to the signing service.
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @return Returns non-zero when an error occurs.
	 */
	public final int initiateAsyncSign(byte[] InBuffer, int InStartIndex, int InSize, boolean Detached, TElDCParameters Pars, byte[] AdditionalData, TSBObject State)
	{
		int result;
		
		result = internalInitiateAsyncSign(InBuffer, InStartIndex, InSize, Detached, Pars, TSBDCAsyncSignMethod.asmPKCS1, AdditionalData, State);
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and stores the pre-signed data in a stream
	 * provided by the state storage of the default DC request factory.
	 * @param Pars Parameters of the signing service; if assigned, the signing method is taken from them.
	 * @param AsyncSignMethod Signing method used when {@code Pars} is {@code null}.
	 * @param AdditionalData Custom data passed to the signing service.
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @return Returns non-zero when an error occurs.
	 */
	public final int initiateAsyncSign(byte[] InBuffer, int InStartIndex, int InSize, boolean Detached, TElDCParameters Pars, TSBDCAsyncSignMethod AsyncSignMethod, byte[] AdditionalData, TSBObject State)
	{
		int result;
		
		result = internalInitiateAsyncSign(InBuffer, InStartIndex, InSize, Detached, Pars, AsyncSignMethod, AdditionalData, State);
		return result;
	}

	/**
	 * <p>Completes an asynchronous signing operation using the responses contained in {@code AsyncState}.
	 * @param InBuffer Pre-signed data; if {@code InSize} is zero, the pre-signed data is read from the state storage.
	 * @param OutBuffer Buffer receiving the signed message.
	 * @param OutSize Size of the output data. If it is too small, the method returns 8196 and stores the estimated size.
	 * @param AsyncState State of the pre-signing operation with the responses of the signing service.
	 * @return Returns non-zero when an error occurs.
	 */
	public final int completeAsyncSign(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, TElDCAsyncState AsyncState)
	{
		int result;
		
		result = internalCompleteAsyncSign(InBuffer, InStartIndex, InSize, OutBuffer, OutStartIndex, OutSize, null, null, 0, AsyncState);
		return result;
	}

	/**
	 * <p>Completes an asynchronous signing operation, reading the pre-signed data from the state storage.
	 * @param OutBuffer Buffer receiving the signed message.
	 * @param OutSize Size of the output data. If it is too small, the method returns 8196 and stores the estimated size.
	 * @param AsyncState State of the pre-signing operation with the responses of the signing service.
	 * @return Returns non-zero when an error occurs.
	 */
	public final int completeAsyncSign(byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, TElDCAsyncState AsyncState)
	{
		int result;
		
		result = internalCompleteAsyncSign(null, 0, 0, OutBuffer, OutStartIndex, OutSize, null, null, 0, AsyncState);
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and writes the pre-signed data to {@code OutStream}.
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @param InCount Number of input bytes to read from {@code InStream}; zero means up to the end of the stream.
	 * @return Returns non-zero when an error occurs; 8209 if the signature type is not a public-key one.
	 */
	public final int initiateAsyncSign(TElStream InStream, TElStream OutStream, boolean Detached, TSBObject State, long InCount)
	{
		int result;
		
		result = internalInitiateAsyncSign(InStream, OutStream, Detached, null, TSBDCAsyncSignMethod.asmPKCS1, SBUtils.emptyArray(), State, InCount);
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and writes the pre-signed data to {@code OutStream}.
	 * @param AsyncSignMethod Specifies whether the signing service computes a raw signature or a complete PKCS#7 signature.
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @param InCount Number of input bytes to read from {@code InStream}; zero means up to the end of the stream.
	 * @return Returns non-zero when an error occurs; 8209 if the signature type is not a public-key one.
	 */
	public final int initiateAsyncSign(TElStream InStream, TElStream OutStream, boolean Detached, TSBDCAsyncSignMethod AsyncSignMethod, TSBObject State, long InCount)
	{
		int result;
		
		result = internalInitiateAsyncSign(InStream, OutStream, Detached, null, AsyncSignMethod, SBUtils.emptyArray(), State, InCount);
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and writes the pre-signed data to {@code OutStream}.
	 * @param Pars Parameters of the signing service; the signing method is taken from them.
	 * @param AdditionalData Custom data passed to the signing service.
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @param InCount Number of input bytes to read from {@code InStream}; zero means up to the end of the stream.
	 * @return Returns non-zero when an error occurs; 8209 if the signature type is not a public-key one.
	 */
	public final int initiateAsyncSign(TElStream InStream, TElStream OutStream, boolean Detached, TElDCParameters Pars, byte[] AdditionalData, TSBObject State, long InCount)
	{
		int result;
		
		result = internalInitiateAsyncSign(InStream, OutStream, Detached, Pars, TSBDCAsyncSignMethod.asmPKCS1, AdditionalData, State, InCount);
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and writes the pre-signed data to {@code OutStream}.
	 * @param Pars Parameters of the signing service; if assigned, the signing method is taken from them.
	 * @param AsyncSignMethod Signing method used when {@code Pars} is {@code null}.
	 * @param AdditionalData Custom data passed to the signing service.
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @param InCount Number of input bytes to read from {@code InStream}; zero means up to the end of the stream.
	 * @return Returns non-zero when an error occurs; 8209 if the signature type is not a public-key one.
	 */
	public final int initiateAsyncSign(TElStream InStream, TElStream OutStream, boolean Detached, TElDCParameters Pars, TSBDCAsyncSignMethod AsyncSignMethod, byte[] AdditionalData, TSBObject State, long InCount)
	{
		int result;
		
		result = internalInitiateAsyncSign(InStream, OutStream, Detached, Pars, AsyncSignMethod, AdditionalData, State, InCount);
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and stores the pre-signed data in a stream
	 * provided by the state storage of the default DC request factory.
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @param InCount Number of input bytes to read from {@code InStream}; zero means up to the end of the stream.
	 * @return Returns non-zero when an error occurs.
	 */
	public final int initiateAsyncSign(TElStream InStream, boolean Detached, TSBObject State, long InCount)
	{
		int result;
		
		result = internalInitiateAsyncSign(InStream, Detached, null, TSBDCAsyncSignMethod.asmPKCS1, SBUtils.emptyArray(), State, InCount);
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and stores the pre-signed data in a stream
	 * provided by the state storage of the default DC request factory.
	 * @param AsyncSignMethod Specifies whether the signing service computes a raw signature or a complete PKCS#7 signature.
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @param InCount Number of input bytes to read from {@code InStream}; zero means up to the end of the stream.
	 * @return Returns non-zero when an error occurs.
	 */
	public final int initiateAsyncSign(TElStream InStream, boolean Detached, TSBDCAsyncSignMethod AsyncSignMethod, TSBObject State, long InCount)
	{
		int result;
		
		result = internalInitiateAsyncSign(InStream, Detached, null, AsyncSignMethod, SBUtils.emptyArray(), State, InCount);
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and stores the pre-signed data in a stream
	 * provided by the state storage of the default DC request factory.
	 * @param Pars Parameters of the signing service; the signing method is taken from them.
	 * @param AdditionalData Custom data passed to the signing service.
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @param InCount Number of input bytes to read from {@code InStream}; zero means up to the end of the stream.
	 * @return Returns non-zero when an error occurs.
	 */
	public final int initiateAsyncSign(TElStream InStream, boolean Detached, TElDCParameters Pars, byte[] AdditionalData, TSBObject State, long InCount)
	{
		int result;
		
		result = internalInitiateAsyncSign(InStream, Detached, Pars, TSBDCAsyncSignMethod.asmPKCS1, AdditionalData, State, InCount);
		return result;
	}

	/**
	 * <p>Initiates an asynchronous signing operation and stores the pre-signed data in a stream
	 * provided by the state storage of the default DC request factory.
	 * @param Pars Parameters of the signing service; if assigned, the signing method is taken from them.
	 * @param AsyncSignMethod Signing method used when {@code Pars} is {@code null}.
	 * @param AdditionalData Custom data passed to the signing service.
	 * @param State Receives the state of the pre-signing operation, to be passed on to {@link #completeAsyncSign completeAsyncSign}().
	 * @param InCount Number of input bytes to read from {@code InStream}; zero means up to the end of the stream.
	 * @return Returns non-zero when an error occurs.
	 */
	public final int initiateAsyncSign(TElStream InStream, boolean Detached, TElDCParameters Pars, TSBDCAsyncSignMethod AsyncSignMethod, byte[] AdditionalData, TSBObject State, long InCount)
	{
		int result;
		
		result = internalInitiateAsyncSign(InStream, Detached, Pars, AsyncSignMethod, AdditionalData, State, InCount);
		return result;
	}

	/**
	 * <p>Completes an asynchronous signing operation and writes the signed message to {@code OutStream}.
	 * @param InStream Stream containing the pre-signed data.
	 * @param OutStream Output stream.
	 * @param AsyncState State of the pre-signing operation with the responses of the signing service.
	 * @param InCount Number of bytes to read from {@code InStream}.
	 * @return Returns non-zero when an error occurs.
	 */
	public final int completeAsyncSign(TElStream InStream, TElStream OutStream, TElDCAsyncState AsyncState, long InCount)
	{
		int result;
		TSBInteger Dummy;
		byte[] DummyArr;
		
		Dummy = new TSBInteger();
		DummyArr = new byte[0];
		
		TSBInteger.assign(0).fpcDeepCopy(Dummy);
		result = internalCompleteAsyncSign(SBUtils.emptyArray(), 0, 0, DummyArr, 0, Dummy, InStream, OutStream, InCount, AsyncState);
		return result;
	}

	/**
	 * <p>Completes an asynchronous signing operation, reading the pre-signed data from the state storage,
	 * and writes the signed message to {@code OutStream}.
	 * @param OutStream Output stream.
	 * @param AsyncState State of the pre-signing operation with the responses of the signing service.
	 * @return Returns non-zero when an error occurs.
	 */
	public final int completeAsyncSign(TElStream OutStream, TElDCAsyncState AsyncState)
	{
		int result;
		TSBInteger Dummy;
		byte[] DummyBuf;
		
		Dummy = new TSBInteger();
		DummyBuf = new byte[0];
		
		TSBInteger.assign(0).fpcDeepCopy(Dummy);
		result = internalCompleteAsyncSign(SBUtils.emptyArray(), 0, 0, DummyBuf, 0, Dummy, null, OutStream, 0, AsyncState);
		return result;
	}

	public static byte[] extractAdditionalDataFromAsyncState(Class <? extends TElMessageSigner> c, TElDCAsyncState State)
	{
		byte[] result;
		
		result = new byte[0];
		result = SBDCDef.defaultDCRequestFactory().extractAdditionalData(State);
		return result;
	}

	/**
	 * <p>Call this method to add a countersignature to an existing message.
	 * The countersigning certificates are taken from {@link #setCertStorage CertStorage}.
	 * @param InBuffer Buffer containing the original signed message.
	 * @param OutBuffer Buffer receiving the countersigned message.
	 * @param OutSize Size of the output data.
	 * @return Returns non-zero when an error occurs.
	 */
	public int countersign(byte[] InBuffer, byte[] OutBuffer, TSBInteger OutSize)
	{
		int result;
		
		FErrorInfo = "";
		result = internalCountersign(InBuffer, 0, (InBuffer != null) ? InBuffer.length : 0, OutBuffer, 0, OutSize, null, null, 0);
		return result;
	}

	/**
	 * <p>Call this method to add a countersignature to an existing message.
	 * The countersigning certificates are taken from {@link #setCertStorage CertStorage}.
	 * @param InStream Stream containing the original signed message.
	 * @param OutStream Stream receiving the countersigned message.
	 * @param InCount Number of bytes to read from the input stream.
	 * @return Returns non-zero when an error occurs.
	 */
	public int countersign(TElStream InStream, TElStream OutStream, long InCount)
	{
		int result;
		TSBInteger OutSize;
		byte[] OutBuf;
		
		OutSize = new TSBInteger();
		OutBuf = new byte[0];
		
		FErrorInfo = "";
		TSBInteger.assign(0).fpcDeepCopy(OutSize);
		OutBuf = new byte[0];
		result = internalCountersign(null, 0, 0, OutBuf, 0, OutSize, InStream, OutStream, InCount);
		return result;
	}

	/**
	 * <p>Call this method to add a timestamp to an existing message.
	 * The function uses the timestamping client assigned to the {@link #setTSPClient TSPClient} property.
	 * @param InBuffer Buffer containing the original signed message.
	 * @param OutBuffer Buffer receiving the timestamped message.
	 * @param OutSize Size of the output data.
	 * If it is smaller than {@code InSize} + 8192, the method returns 8196 and stores that size in {@code OutSize}.
	 * @return Returns non-zero when an error occurs.
	 */
	public final int timestamp(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize)
	{
		int result;
		byte[] Buf;
		TElPKCS7Message Msg;
		
		Buf = new byte[0];
		result = 0;
		Msg = null;
		
		if (FTSPClient == null)
		{
			result = 8217;
			return result;
		}
		if (TSBInteger.lower(OutSize, InSize + 8192))
		{
			TSBInteger.assign(InSize + 8192).fpcDeepCopy(OutSize);
			result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
			return result;
		}
		Msg = new TElPKCS7Message();
		try
		{
			result = Msg.loadFromBuffer(SBUtils.cloneArray(InBuffer, InStartIndex, InSize));
			if (result != 0)
				return result;
			if (Msg.getContentType().fpcOrdinal() != 1)
			{
				result = SBMessages.SB_MESSAGE_ERROR_NO_SIGNED_DATA;
				return result;
			}
			result = timestampMessage(Msg);
			if (result != 0)
				return result;
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(OutSize)], false, true);
			if (!Msg.saveToBuffer(Buf, OutSize))
			{
				result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
				return result;
			}
			SBUtils.sbMove(Buf, 0, OutBuffer, OutStartIndex, TSBInteger.assign(OutSize));
			result = 0;
		}
		finally
		{
			Object[] handleObject = new Object[]{Msg};
			SBUtils.freeAndNil(handleObject);
			Msg = (TElPKCS7Message)handleObject[0];
		}
		return result;
	}

	/**
	 * <p>Call this method to add a timestamp to an existing message.
	 * The function uses the timestamping client assigned to the {@link #setTSPClient TSPClient} property.
	 * @param InStream Stream containing the original signed message.
	 * @param OutStream Stream receiving the timestamped message.
	 * @param InCount Number of bytes to read from the input stream.
	 * @return Returns non-zero when an error occurs.
	 */
	public final int timestamp(TElStream InStream, TElStream OutStream, long InCount)
	{
		int result;
		TElPKCS7Message Msg;
		
		result = 0;
		Msg = null;
		
		if (FTSPClient == null)
		{
			result = 8217;
			return result;
		}
		Msg = new TElPKCS7Message();
		try
		{
			result = Msg.loadFromStream(InStream, (int)InCount);
			if (result != 0)
				return result;
			if (Msg.getContentType().fpcOrdinal() != 1)
			{
				result = SBMessages.SB_MESSAGE_ERROR_NO_SIGNED_DATA;
				return result;
			}
			result = timestampMessage(Msg);
			if (result != 0)
				return result;
			Msg.saveToStream(OutStream);
		}
		finally
		{
			Object[] handleObject = new Object[]{Msg};
			SBUtils.freeAndNil(handleObject);
			Msg = (TElPKCS7Message)handleObject[0];
		}
		return result;
	}

	/**
	 * <p>Call this method to add a timestamp to a countersignature of an existing message.
	 * The function uses the timestamping client assigned to the {@link #setTSPClient TSPClient} property.
	 * @param InBuffer Buffer containing the original signed message.
	 * @param OutBuffer Buffer receiving the timestamped message.
	 * @param OutSize Size of the output data.
	 * If it is smaller than {@code InSize} + 8192, the method returns 8196 and stores that size in {@code OutSize}.
	 * @param SigIndex Zero-based index of the countersignature to timestamp.
	 * @return Returns non-zero when an error occurs.
	 */
	public final int timestampCountersignature(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize, int SigIndex)
	{
		int result;
		byte[] Buf;
		TElPKCS7Message Msg;
		int[] SigIndexes;
		
		Buf = new byte[0];
		SigIndexes = new int[0];
		result = 0;
		Msg = null;
		
		if (FTSPClient == null)
		{
			result = 8217;
			return result;
		}
		if (TSBInteger.lower(OutSize, InSize + 8192))
		{
			TSBInteger.assign(InSize + 8192).fpcDeepCopy(OutSize);
			result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
			return result;
		}
		Msg = new TElPKCS7Message();
		try
		{
			result = Msg.loadFromBuffer(SBUtils.cloneArray(InBuffer, InStartIndex, InSize));
			if (result != 0)
				return result;
			if (Msg.getContentType().fpcOrdinal() != 1)
			{
				result = SBMessages.SB_MESSAGE_ERROR_NO_SIGNED_DATA;
				return result;
			}
			SigIndexes = (int[])system.fpc_setlength_dynarr_generic(SigIndexes, new int[1], false, true);
			SigIndexes[0] = SigIndex;
			result = timestampCountersignatures(Msg, SigIndexes);
			if (result != 0)
				return result;
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[TSBInteger.assign(OutSize)], false, true);
			if (!Msg.saveToBuffer(Buf, OutSize))
			{
				result = SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL;
				return result;
			}
			SBUtils.sbMove(Buf, 0, OutBuffer, OutStartIndex, TSBInteger.assign(OutSize));
			result = 0;
		}
		finally
		{
			Object[] handleObject = new Object[]{Msg};
			SBUtils.freeAndNil(handleObject);
			Msg = (TElPKCS7Message)handleObject[0];
		}
		return result;
	}

	/**
	 * <p>Call this method to add a timestamp to a countersignature of an existing message.
	 * The function uses the timestamping client assigned to the {@link #setTSPClient TSPClient} property.
	 * @param InStream Stream containing the original signed message.
	 * @param OutStream Stream receiving the timestamped message.
	 * @param SigIndex Zero-based index of the countersignature to timestamp.
	 * @param InCount Number of bytes to read from the input stream.
	 * @return Returns non-zero when an error occurs.
	 */
	public final int timestampCountersignature(TElStream InStream, TElStream OutStream, int SigIndex, long InCount)
	{
		int result;
		TElPKCS7Message Msg;
		int[] SigIndexes;
		
		result = 0;
		Msg = null;
		SigIndexes = new int[0];
		
		if (FTSPClient == null)
		{
			result = 8217;
			return result;
		}
		Msg = new TElPKCS7Message();
		try
		{
			result = Msg.loadFromStream(InStream, (int)InCount);
			if (result != 0)
				return result;
			if (Msg.getContentType().fpcOrdinal() != 1)
			{
				result = SBMessages.SB_MESSAGE_ERROR_NO_SIGNED_DATA;
				return result;
			}
			SigIndexes = (int[])system.fpc_setlength_dynarr_generic(SigIndexes, new int[1], false, true);
			SigIndexes[0] = SigIndex;
			result = timestampCountersignatures(Msg, SigIndexes);
			if (result != 0)
				return result;
			Msg.saveToStream(OutStream);
		}
		finally
		{
			Object[] handleObject = new Object[]{Msg};
			SBUtils.freeAndNil(handleObject);
			Msg = (TElPKCS7Message)handleObject[0];
		}
		return result;
	}

	/**
	 * <p>This property contains authenticated attributes for message signing.
	 */
	public TElPKCS7Attributes getAuthenticatedAttributes()
	{
		TElPKCS7Attributes result;
		
		result = null;
		result = FAAttributes;
		return result;
	}

	/**
	 * <p>This property contains unauthenticated attributes for message signing.
	 */
	public TElPKCS7Attributes getUnauthenticatedAttributes()
	{
		TElPKCS7Attributes result;
		
		result = null;
		result = FUAttributes;
		return result;
	}

	/**
	 * <p>This property specifies the hash algorithm used by signature digest generation.
	 */
	public int getHashAlgorithm()
	{
		int result;
		
		result = 0;
		result = FAlgorithm;
		return result;
	}

	public void setHashAlgorithm(int Value)
	{
		FAlgorithm = Value;
	}

	/**
	 * <p>This property specifies the MAC algorithm used by signature generation.
	 */
	public int getMacAlgorithm()
	{
		int result;
		
		result = 0;
		result = FMacAlgorithm;
		return result;
	}

	public void setMacAlgorithm(int Value)
	{
		FMacAlgorithm = Value;
	}

	/**
	 * <p>This property contains PKCS#7 message content type.
	 */
	public byte[] getContentType()
	{
		byte[] result;
		
		result = new byte[0];
		result = FContentType;
		return result;
	}

	/**
	 * <p>This property contains hash of data for which signature would be created.
	 */
	public byte[] getDataHash()
	{
		byte[] result;
		
		result = new byte[0];
		result = FDataHash;
		return result;
	}

	/**
	 * <p>This property specifies the encryption algorithm OID. Leave this property empty to generate this data automatically
	 * from the certificate's encryption algorithm.
	 */
	public byte[] getDigestEncryptionAlgorithm()
	{
		byte[] result;
		
		result = new byte[0];
		result = FDigestEncryptionAlgorithm;
		return result;
	}

	/**
	 * <p>This property contains signing time to be inserted in a signature.
	 * If the value of this property is 0, a signature will be created with the creation time set to the current date and time.
	 */
	public Date getSigningTime()
	{
		Date result;
		
		result = null;
		result = FSigningTime;
		return result;
	}

	public void setSigningTime(Date Value)
	{
		FSigningTime = Value;
	}

	/**
	 * <p>This property specifies the type of signature this class creates: Regular or MAC signature.
	 */
	public TSBMessageSignatureType getSignatureType()
	{
		TSBMessageSignatureType result;
		
		result = TSBMessageSignatureType.mstPublicKey;
		result = FSignatureType;
		return result;
	}

	public void setSignatureType(TSBMessageSignatureType Value)
	{
		FSignatureType = Value;
	}

	/**
	 * <p>Assign this property to a certificate storage object to make this component generate a public-key signature.
	 */
	public TElCustomCertStorage getCertStorage()
	{
		TElCustomCertStorage result;
		
		result = null;
		result = FCertStorage;
		return result;
	}

	/**
	 * <p>If the value of this property is {@code true}, the signature will include signer's certificate.
	 */
	public boolean getIncludeCertificates()
	{
		boolean result;
		
		result = false;
		result = FIncludeCertificates;
		return result;
	}

	public void setIncludeCertificates(boolean Value)
	{
		FIncludeCertificates = Value;
	}

	/**
	 * <p>If the value of this property is {@code true}, the certificate chain of the signing certificate will be embedded in the signature
	 * (if {@link #setIncludeCertificates IncludeCertificates} is {@code true} and the certificate storage contains a single certificate).
	 */
	public boolean getIncludeChain()
	{
		boolean result;
		
		result = false;
		result = FIncludeChain;
		return result;
	}

	public void setIncludeChain(boolean Value)
	{
		FIncludeChain = Value;
	}

	/**
	 * <p>Assign this property to a certificate storage object to make this component generate a MAC signature.
	 */
	public TElCustomCertStorage getRecipientCerts()
	{
		TElCustomCertStorage result;
		
		result = null;
		result = FRecipientCerts;
		return result;
	}

	/**
	 * <p>If the value of this property is {@code true}, the signature will be an indefinitely-sized BER-encoded signature.
	 */
	public boolean getUseUndefSize()
	{
		boolean result;
		
		result = false;
		result = FUseUndefSize;
		return result;
	}

	public void setUseUndefSize(boolean Value)
	{
		FUseUndefSize = Value;
	}

	/**
	 * <p>Specifies if RSA-PSS signature type should be used to sign/countersign documents.
	 */
	public boolean getUsePSS()
	{
		boolean result;
		
		result = false;
		result = FUsePSS;
		return result;
	}

	public void setUsePSS(boolean Value)
	{
		FUsePSS = Value;
	}

	/**
	 * <p>Signing options determine various signature creation parameters.
	 */
	public short getSigningOptions()
	{
		short result;
		
		result = 0;
		result = FSigningOptions;
		return result;
	}

	public void setSigningOptions(short Value)
	{
		FSigningOptions = Value;
	}

	/**
	 * <p>The value of this property specifies extra space to be reserved during the size estimation phase of signing.
	 */
	public int getExtraSpace()
	{
		int result;
		
		result = 0;
		result = FExtraSpace;
		return result;
	}

	public void setExtraSpace(int Value)
	{
		FExtraSpace = Value;
	}

	public boolean getInputIsHash()
	{
		boolean result;
		
		result = false;
		result = FInputIsHash;
		return result;
	}

	public void setInputIsHash(boolean Value)
	{
		FInputIsHash = Value;
	}

	/**
	 * <p>Assign this property to a timestamping client to make this component add timestamps to signatures.
	 */
	public TElCustomTSPClient getTSPClient()
	{
		TElCustomTSPClient result;
		
		result = null;
		result = FTSPClient;
		return result;
	}
}
