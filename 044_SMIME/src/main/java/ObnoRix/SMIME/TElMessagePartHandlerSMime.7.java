package ObnoRix.SMIME;

import ObnoRix.Base.SBChSUnicode;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElMessageProcessor;
import ObnoRix.Base.TElMessageVerifier;
import ObnoRix.Base.TElSMIMEMessageVerifier;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBInteger;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.TElCustomMemoryMIMEStream;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessagePart;
import ObnoRix.MIME.TElMessagePartHandler;

import java.util.Date;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

/**
 * A part handler for processing S/MIME parts inside a mail message.
 * 
 */
public class TElMessagePartHandlerSMime extends TElMessagePartHandler
{

	/**
	 * Checks the sender's e-mail address in the certificates 
	 * in the verifier's Certificates collection.
	 *
	 * @param frame the variables shared with the unsigning routine
	 * @param SenderMail an e-mail address to check
	 * @return true if the check is passed, false otherwise.
	 */
	public static final boolean $unSignPart$1157$$unSignPart$1157$checkSender($SBSMIMECore$$_fpc_nestedvars$635 frame, String SenderMail)
	{
		boolean result = false;
		TElStringList SL;
		TElByteArrayList ValueList = null;
		int n = 0;
		TElX509Certificate Cert;
		int CertIdx;
		int iSL = 0;
		boolean bFound;
		result = false;
		// With no certificates, the state becomes false unless its ordinal is 2. Nothing is added
		// to vCertStorage and the result is false.
		if (((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates() == null || ((TElCustomCertStorage)((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates()).getCount() == 0)
		{
			if (frame.$parentfp.$self.fDecoderSignIsCorrectly.fpcOrdinal() != 2)
				frame.$parentfp.$self.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsFalse;
			return result;
		}
		// The state is set to true only when the last verify returned 0; codes 8272 and 8273 leave
		// it as it was.
		if (frame.iErrCode == 0)
			frame.$parentfp.$self.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsTrue;

		if (SenderMail != null && SenderMail.length() != 0)
		{
			SL = new TElStringList();
			ValueList = new TElByteArrayList();
			CertIdx = -1;
			Cert = null;
			try
			{
				for (n = 0; n <= ((TElCustomCertStorage)((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates()).getCount() - 1; n++)
				{
					Cert = ((TElCustomCertStorage)((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates()).getCertificate(n);
					// Subject e-mail values are lowercased before being compared with SenderMail.
					Cert.getSubjectRDN().getValuesByOID(TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL), ValueList);
					for (iSL = 0; iSL <= ValueList.getCount() - 1; iSL++)
						SL.add(SBChSUnicode.wideLowerCase(SBUtils.stringOfBytes(ValueList.getItem(iSL))));
					if (SL.indexOf(SenderMail) >= 0)
					{
						CertIdx = n;
						break;
					}
					// The subject alternative name is consulted only when bit 0x40 of the
					// included-extensions mask is set.
					if ((Cert.getExtensions().getIncluded() & 0x40) != 0)
					{
						if (Cert.getExtensions().getSubjectAlternativeName().getContent().containsEmailAddress(SenderMail))
						{
							CertIdx = n;
							break;
						}
					}
					// The list is cleared per certificate so that an address from an earlier
					// certificate cannot match a later one.
					SL.clear();
				}

				if (CertIdx >= 0)
					bFound = true;
				else
				{
					// no certificate matches the sender: keep the signer's certificates
					if (frame.vCertStorage == null)
					{
						TElCustomCertStorage[] storages = new TElCustomCertStorage[1];
						storages[0] = frame.vCertStorage;
						SBSMIMECore.mergeCertStorages(storages, ((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates(), frame.$parentfp.RootHandler.getDecoderIncludeIssuerCertificates());
						frame.vCertStorage = storages[0];
						frame.vErrors |= 0x10;
					}
					bFound = false;
				}
			}
			finally
			{
				Object[] slRef = new Object[] { SL };
				SBUtils.freeAndNil(slRef);
				SL = (TElStringList)slRef[0];
				Object[] valueListRef = new Object[] { ValueList };
				SBUtils.freeAndNil(valueListRef);
				ValueList = (TElByteArrayList)valueListRef[0];
			}

			if (bFound)
			{
				TElCustomCertStorage[] storages = new TElCustomCertStorage[1];
				storages[0] = frame.vCertStorage;
				SBSMIMECore.addCertificate(storages, ((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates(), CertIdx);
				frame.vCertStorage = storages[0];
				if (frame.$parentfp.RootHandler.getDecoderIncludeIssuerCertificates() && ((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates() != null)
				{
					// Cert still holds the matched certificate after the break. The walk climbs
					// its issuers until getIssuerCertificate returns a negative index, and
					// isPresent prevents duplicates.
					for (n = ((TElCustomCertStorage)((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates()).getIssuerCertificate(Cert); n >= 0; n = ((TElCustomCertStorage)((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates()).getIssuerCertificate(Cert))
					{
						Cert = ((TElCustomCertStorage)((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates()).getCertificate(n);
						if (!frame.vCertStorage.isPresent(Cert))
							frame.vCertStorage.add(Cert, false);
					}
					if (((TElMessageVerifier)frame.sMimeMsgVerifier).getCertStorage() != null)
					{
						// Cert was moved up the chain by the previous loop, so the second walk,
						// through the verifier's CertStorage, restarts from the matched
						// certificate.
						Cert = ((TElCustomCertStorage)((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates()).getCertificate(CertIdx);
						for (n = ((TElMessageVerifier)frame.sMimeMsgVerifier).getCertStorage().getIssuerCertificate(Cert); n >= 0; n = ((TElMessageVerifier)frame.sMimeMsgVerifier).getCertStorage().getIssuerCertificate(Cert))
						{
							Cert = ((TElMessageVerifier)frame.sMimeMsgVerifier).getCertStorage().getCertificate(n);
							if (!frame.vCertStorage.isPresent(Cert))
								frame.vCertStorage.add(Cert, false);
						}
					}
				}
				// True only when some certificate carries the sender's address.
				result = true;
			}
		}
		else
		{
			// no sender address: keep the signer's certificates
			TElCustomCertStorage[] storages = new TElCustomCertStorage[1];
			storages[0] = frame.vCertStorage;
			SBSMIMECore.mergeCertStorages(storages, ((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates(), frame.$parentfp.RootHandler.getDecoderIncludeIssuerCertificates());
			frame.vCertStorage = storages[0];
			frame.vErrors |= 0x10;
		}

		return result;
	}

	/**
	 * Verifies the signed part mp into msgBody64, checks the signer against the sender address and
	 * parses the unsigned content into res_mp[0]. Throws ElSMimeException on verification errors.
	 */
	public static final boolean $decoderDecode$477$unSignPart($SBSMIMECore$$_fpc_nestedvars$96 parentFrame, TElMessagePart mp, TElMessagePart[] res_mp)
	{
		boolean result;
		$SBSMIMECore$$_fpc_nestedvars$635 nestedVars = new $SBSMIMECore$$_fpc_nestedvars$635();
		TElMessageHeader IH;
		TSBInteger OutSize = new TSBInteger();
		String SenderMail;
		AnsistringClass AStr;
		String Str;
		byte[] vBuff;
		boolean bBool;
		int n = 0;

		nestedVars.$parentfp = parentFrame;
		bBool = false;
		IH = null;
		result = false;

		SenderMail = "";

		parentFrame.$self.fDecoderSigned = true;

		SenderMail = parentFrame.$self.getSenderAddress();
		nestedVars.vErrors = 0;

		AStr = null;
		Str = "";
		nestedVars.vCertStorage = null;
		IH = null;

		nestedVars.sMimeMsgVerifier = new TElSMIMEMessageVerifier(null);
		try {
			((TElMessageProcessor)nestedVars.sMimeMsgVerifier).setCryptoProviderManager(parentFrame.$self.FCryptoProviderManager);
			((TElMessageVerifier)nestedVars.sMimeMsgVerifier).setVerificationOptions((short)(((TElMessageVerifier)nestedVars.sMimeMsgVerifier).getVerificationOptions() | 0x20));

			TSBInteger.assign(0).fpcDeepCopy(OutSize);
			vBuff = SBUtils.emptyArray();
			nestedVars.iErrCode = nestedVars.sMimeMsgVerifier.verify(mp.getData(), vBuff, OutSize);
			// The first verify call gets an empty buffer and is only expected to report the output
			// size. It must return 8196 with a positive OutSize; any other result aborts before
			// the stream is resized.
			if (nestedVars.iErrCode != 8196 || !TSBInteger.greater(OutSize, 0))
			{
				if (nestedVars.iErrCode != 8196)
					throw new ElSMimeException("Verify message error code: %d", new Object[] { nestedVars.iErrCode });
				if (TSBInteger.lower_or_equal(OutSize, 0))
					throw new ElSMimeException("Verify message error: can not calculate destination buffer size.");
			}

			((TElStream)parentFrame.msgBody64).setSize(TSBInteger.assign(OutSize));

			bBool = false;
			vBuff = ((TElCustomMemoryMIMEStream)parentFrame.msgBody64).getMemory();
			// The second call writes into the stream's own memory. The buffer is stored back
			// afterwards because verify may hand back a different array.
			nestedVars.iErrCode = nestedVars.sMimeMsgVerifier.verify(mp.getData(), vBuff, OutSize);
			((TElCustomMemoryMIMEStream)parentFrame.msgBody64).setMemory(vBuff);

			// Only codes 0, 8272 and 8273 lead to the sender check, and only if the message names
			// at least one signer certificate.
			switch (nestedVars.iErrCode)
			{
				case 0:
				case 8272:
				case 8273:
					if (((TElMessageVerifier)nestedVars.sMimeMsgVerifier).getCertIDCount() > 0)
						bBool = $unSignPart$1157$$unSignPart$1157$checkSender(nestedVars, SenderMail);
					break;
			}

			Date signiningTime = ((TElMessageVerifier)nestedVars.sMimeMsgVerifier).getSigningTime();
			parentFrame.$self.FDecoderSignTime = signiningTime;
			
			if (!bBool && parentFrame.bIsCertStorages)
			{
				// This loop runs for n = 0 only, so only the first storage in CertStorages is ever
				// tried.
				for (n = 0; n <= 0; n++)
				{
					if (parentFrame.CertStorages[n] != null)
					{
						((TElMessageVerifier)nestedVars.sMimeMsgVerifier).setCertStorage(parentFrame.CertStorages[n]);

						// OutSize is reset to the stream size because the previous verify call
						// changed it.
						TSBInteger.assign((int)((TElStream)parentFrame.msgBody64).getSize()).fpcDeepCopy(OutSize);
						vBuff = ((TElCustomMemoryMIMEStream)parentFrame.msgBody64).getMemory();
						nestedVars.iErrCode = nestedVars.sMimeMsgVerifier.verify(mp.getData(), vBuff, OutSize);
						((TElCustomMemoryMIMEStream)parentFrame.msgBody64).setMemory(vBuff);

						if (nestedVars.iErrCode == 0)
						{
							bBool = $unSignPart$1157$$unSignPart$1157$checkSender(nestedVars, SenderMail);
							if (bBool)
								break;
						}
					}
				}
			}

			// A state with ordinal 2 skips this whole block, so no exception is raised and no
			// 0x80/0x100 flag is set. Otherwise code 0 still throws here, and only 8272 and 8273
			// pass.
			if (parentFrame.$self.fDecoderSignIsCorrectly.fpcOrdinal() != 2)
			{
				if (nestedVars.iErrCode != 8272 && nestedVars.iErrCode != 8273)
				{
					if (nestedVars.iErrCode == 0)
						throw new ElSMimeException("Certificate storage not specified or the storage is empty.")
							;
					else if (nestedVars.iErrCode == 8194)
						throw new ElSMimeException("Certificate needed to sign the message was not found.");
					else
					{
						throw new ElSMimeException("Verify message error code: %d", new Object[] { nestedVars.iErrCode });
					}
				}
				else
				{
					result = true;
					if (nestedVars.iErrCode == 8272)
						parentFrame.RootHandler.fErrors |= 0x80;
					else if (nestedVars.iErrCode == 8273)
						parentFrame.RootHandler.fErrors |= 0x100;
				}
			}

			((TElStream)parentFrame.msgBody64).setSize(TSBInteger.assign(OutSize));

			//merge certificates from different storage
			if (parentFrame.RootHandler.fDecoderSignCertStorage != null)
			{
				TElCustomCertStorage[] fDecoderSignCertStorage = new TElCustomCertStorage[1];
				fDecoderSignCertStorage[0] = parentFrame.RootHandler.fDecoderSignCertStorage;
				SBSMIMECore.mergeCertStorages(fDecoderSignCertStorage, nestedVars.vCertStorage, true);
				parentFrame.RootHandler.fDecoderSignCertStorage = fDecoderSignCertStorage[0];
			}
			else
			{
				// The storage is handed over to the root handler. Clearing vCertStorage keeps the
				// finally block from freeing it.
				parentFrame.RootHandler.fDecoderSignCertStorage = nestedVars.vCertStorage;
				nestedVars.vCertStorage = null;
			}

			// The per-part flags, such as 0x10, reach the root handler only when no certificate
			// matched the sender.
			if (!bBool)
				parentFrame.RootHandler.fErrors += nestedVars.vErrors;
			((TElStream)parentFrame.msgBody64).setSize(TSBInteger.assign(OutSize));

			AStr = SBMIME.getHeaderFromStream(parentFrame.msgBody64);

			IH = new TElMessageHeader();
			parentFrame.ACharset = parentFrame.HeaderCharset;
			String[] ACharsetRef = new String[1];
			system.fpc_initialize_array_unicodestring(ACharsetRef,0);
			ACharsetRef[0] = parentFrame.ACharset;
			IH.parse(AStr, ACharsetRef, parentFrame.IgnoreHeaderNativeCharset);
			parentFrame.ACharset = ACharsetRef[0];
			AnsistringClass[] strhelper_0 = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(strhelper_0,0);
			strhelper_0[0] = AStr;
			SBUtils.releaseString(strhelper_0);
			AStr = strhelper_0[0];

			// With option bit 1, the header is taken as starting at 0, and the body length is the
			// stream position after the header was read.
			if ((parentFrame.AOptions & 1) == 1)
			{
				IH.setStreamPosBegin(0);
				IH.setBodyLen((int)((TElStream)parentFrame.msgBody64).getPosition());
			}

			// The new part gets the same parent message and parent as the handled part, and it is
			// parsed with option bit 2 added.
			res_mp[0] = TElMessagePart.createPartForHeader(IH, parentFrame.fElMessagePart.getParentMessage(), parentFrame.fElMessagePart.getParent());
			// The XOR with 0x80000000 turns the signed test into an unsigned one. 0 and 1 fall
			// below -2147483646, while 2 and up, and all negative codes, count as failure.
			Str = "";
			// only the parse results 0 and 1 count as success
			if ((res_mp[0].parse(IH, parentFrame.msgBody64, Str, parentFrame.HeaderCharset, parentFrame.BodyCharset, (short)(parentFrame.AOptions | 2), parentFrame.IgnoreHeaderNativeCharset, parentFrame.IgnoreBodyNativeCharset, parentFrame.bActivatePartHandlers) ^ 0x80000000) >= -2147483646)
				result = false;
			else
				result = true;

			// the header now belongs to the created part
			IH = null;
		}
		finally {
			// The verifier, an unconsumed header and any storage not handed to the root handler
			// are freed even when an exception was thrown.
			Object[] verifierRef = new Object[] { nestedVars.sMimeMsgVerifier };
			SBUtils.freeAndNil(verifierRef);
			nestedVars.sMimeMsgVerifier = (TElSMIMEMessageVerifier)verifierRef[0];
			Object[] headerRef = new Object[] { IH };
			SBUtils.freeAndNil(headerRef);
			IH = (TElMessageHeader)headerRef[0];
			Object[] certStorageRef = new Object[] { nestedVars.vCertStorage };
			SBUtils.freeAndNil(certStorageRef);
			nestedVars.vCertStorage = (TElCustomCertStorage)certStorageRef[0];
		}
		return result;
	}

	protected boolean mustStoreMultiPartSourceData()
	{
		boolean result;
		result = false;
		// Source data is kept only for a signed-only clear-format part whose handler has not yet
		// been activated.
		if (this.fElMessagePart != null && !this.fElMessagePart.getIsActivatedMessagePartHandler() && isSignedOnlyClearFormat(this.fElMessagePart))
			result = true;
		return result;
	}

	protected TElMessagePart getDecoderDecodedPart() 
	{
		TElMessagePart result = null;
		result = fDecoderDecodedPart;
		return result;
	}
	protected void setDecoderDecodedPart(TElMessagePart __fpc_newval__) 
	{
		fDecoderDecodedPart = __fpc_newval__;
	}


	public final void setEncoderCryptCertStorage(TElCustomCertStorage Value)
	{
		FEncoderCryptCertStorage = Value;
	}

	public final void setEncoderSignCertStorage(TElCustomCertStorage Value)
	{
		FEncoderSignCertStorage = Value;
	}

	/**
	 * Specifies whether to use system certificates.
	 */
	public boolean getUseSystemCertificates() 
	{
		boolean result = false;
		result = fUseSystemCertificates;
		return result;
	}
	public void setUseSystemCertificates(boolean __fpc_newval__) 
	{
		fUseSystemCertificates = __fpc_newval__;
	}

	/**
	 * Specifies the certificate storage of the handler.
	 */
	public TElCustomCertStorage getCertificatesStorage() 
	{
		TElCustomCertStorage result = null;
		result = fCertificatesStorage;
		return result;
	}
	public void setCertificatesStorage(TElCustomCertStorage __fpc_newval__) 
	{
		fCertificatesStorage = __fpc_newval__;
	}

	/**
	 * Specifies the provider manager which should be used for cryptographic operations.
	 */
	public TElCustomCryptoProviderManager getCryptoProviderManager() 
	{
		TElCustomCryptoProviderManager result = null;
		result = FCryptoProviderManager;
		return result;
	}

	/**
	 *	Accumulates various error flags of the process.
	 */
	public short getErrors() 
	{
		short result = 0;
		result = fErrors;
		return result;
	}

	protected short fErrors;
	protected boolean fUseSystemCertificates;
	protected TElCustomCertStorage fCertificatesStorage;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	protected boolean fDecoderSigned;
	protected TElSMimeBoolState fDecoderSignIsCorrectly;
	protected TElMessagePart fDecoderDecodedPart;
	protected TElCustomCertStorage fDecoderSignCertStorage;
	protected java.util.Date FDecoderSignTime;
	protected TElCustomCertStorage FEncoderCryptCertStorage;
	protected TElCustomCertStorage FEncoderSignCertStorage;

}
