/*
 * Builds a public-key message signature over an already computed hash and then reports the
 * certificates it used back through the Keys parameter list. sign configures a message signer from
 * parameters parsed out of InputPars. It lets two optional event handlers supply a timestamping
 * client and adjust the prepared signer, then runs the signer twice: once to learn the output size
 * and once to fill it. SigningVars carries the input parameters and the live signer between sign
 * and the static helpers, so checkSigningOption works only while sign holds a signer in it. The
 * certificate storage must be assigned before sign is called.
 */
package ObnoRix.DC;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBDC;
import ObnoRix.Base.SBDCPKIConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElDCPKCS7SignParameters;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMessageSigner;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDCOperation;
import ObnoRix.Base.TSBDCRequestedCertificatesOption;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBMessageSignatureType;

import java.util.Arrays;

public class TElDCPKCS7SignOperationHandler extends TElDCSignOperationHandler 
{
	/**
	 * Source of the signing certificate and its companions. sign fails while it is null, and this
	 * class only holds the reference; Destroy clears it without freeing it.
	 */
	protected TElCustomCertStorage FCertStorage;
	protected TSBDCPKCS7SignerPreparedEvent FOnSignerPrepared;
	protected TSBDCPKCS7TSPClientNeededEvent FOnTSPClientNeeded;

	// State shared between sign() and its helper routines
	static final class SigningVars
	{
		/**
		 * List searched by readParameter; the first entry whose OID matches wins.
		 */
		TElRelativeDistinguishedName InputPars;
		/**
		 * Non-null only inside sign's inner try block and nulled in its finally, so helpers that
		 * touch it must run during sign.
		 */
		TElMessageSigner Signer;
	}

	/**
	 * Data is the hash to sign and HashAlg is the OID of its algorithm. The result is trimmed to
	 * exactly the size the signer reports, and the certificates used are appended to Keys
	 * afterwards.
	 */
	@Override
	protected byte[] sign(byte[] Data, byte[] HashAlg, TSBDCRequestedCertificatesOption RequestedCertificates,
		TElRelativeDistinguishedName SigningCertInfo, TElRelativeDistinguishedName InputPars, TElRelativeDistinguishedName Keys,
		TElRelativeDistinguishedName OutputPars)
	{
		byte[] Result = new byte[0];
		SigningVars Vars = new SigningVars();

		Vars.InputPars = InputPars;
       
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltDC))
        	throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

		if (FCertStorage == null)
			throw new EElDCPKCS7SignOperationHandlerError("No signing certificate");

		TElX509Certificate SigningCert = null;
		byte[] TSPServiceID = new byte[0];

		TElMemoryCertStorage OtherCerts = new TElMemoryCertStorage(null);
		try
		{
			// A one-element array serves as an out parameter: prepareCertificates stores the
			// chosen signing certificate in slot 0 and adds any further certificates to
			// OtherCerts.
			TElX509Certificate[] Certificates = new TElX509Certificate[] {SigningCert};
			prepareCertificates(RequestedCertificates, SigningCertInfo, FCertStorage, Certificates, OtherCerts);
			SigningCert = Certificates[0];
			if (SigningCert == null)
				throw new EElDCPKCS7SignOperationHandlerError("No signing certificate");

			TElDCPKCS7SignParameters P7Pars = new TElDCPKCS7SignParameters();
			try
			{
				// Every later signer setting derives from these parsed parameters, so they must be
				// loaded first.
				P7Pars.loadFromRDN(Vars.InputPars);
				Vars.Signer = new TElMessageSigner(null);
				try
				{
					// The signer treats Data as a finished digest rather than hashing it again.
					Vars.Signer.setInputIsHash(true);
					Vars.Signer.setSignatureType(TSBMessageSignatureType.mstPublicKey);
					Vars.Signer.setCertStorage(FCertStorage);
					Vars.Signer.setHashAlgorithm(SBConstants.getHashAlgorithmByOID(HashAlg));

					P7Pars.getCustomSignedAttributes().copy(Vars.Signer.getAuthenticatedAttributes());
					P7Pars.getCustomUnsignedAttributes().copy(Vars.Signer.getUnauthenticatedAttributes());

					Vars.Signer.setContentType(SBUtils.cloneArray(P7Pars.getContentType()));
                    Vars.Signer.setSigningTime(P7Pars.getSigningTime());

                    Vars.Signer.setIncludeCertificates( P7Pars.getIncludeCertsToSgnData());

                    Vars.Signer.setIncludeChain(P7Pars.getIncludeCertChain());

                    Vars.Signer.setUseUndefSize( P7Pars.getUseUndefSize());

                    // Each call sets or clears one bit of the signer's option mask to match the
                    // paired parameter; bits not named here keep the signer's defaults.
                    checkSigningOption(Vars, (short)32, P7Pars.getUseGeneralizedTimeFormat());
                    checkSigningOption(Vars, (short)1, P7Pars.getInsertMessageDigests());
                    checkSigningOption(Vars, (short)2, P7Pars.getIgnoreTimestampFailure());
		            checkSigningOption(Vars, (short)16, P7Pars.getInsertSigningTime());

		            boolean Timestamp = P7Pars.getTimestamp();
		            if (Timestamp)
		            {
		            	TSPServiceID = P7Pars.getTimestampServiceID();
		            	// Success starts true, so a handler that leaves it alone counts as
		            	// success. With no handler, TSPClient stays null and no timestamping
		            	// client is attached.
		            	TSBBoolean Success = new TSBBoolean();
		            	TSBBoolean.assign(true).fpcDeepCopy(Success);
		            	TElCustomTSPClient TSPClient = null;
		            	if (FOnTSPClientNeeded.method.code != null)
		            	{
		            		TElCustomTSPClient[] Clients = new TElCustomTSPClient[] {TSPClient};
		                    FOnTSPClientNeeded.invoke(this, TSPServiceID, Clients, Success);
		                    TSPClient = Clients[0];
		            	}
		                if (!TSBBoolean.assign(Success))
		                    throw new EElDCPKCS7SignOperationHandlerError("Failed to acquire a TSP client object");

		                if (TSPClient != null)
		                {
		                    TSPClient.setHashAlgorithm(P7Pars.getTimestampHashAlgorithm());
		                    Vars.Signer.setTSPClient(TSPClient);
		                }
		            }

		            // Runs after every setting above, so the handler sees the final configuration
		            // and may still change it.
		            if (FOnSignerPrepared.method.code != null)
                    	FOnSignerPrepared.invoke(this, Vars.Signer);

		            // The first call only reports the required buffer size
		            TSBInteger SigSize = new TSBInteger();
		            TSBInteger.assign(0).fpcDeepCopy(SigSize);
		            Vars.Signer.sign(Data, 0, (Data == null) ? 0 : Data.length, Result, 0, SigSize, true);
		            Result = new byte[TSBInteger.assign(SigSize)];
		            // Second pass writes into a buffer of the reported size; any nonzero return is
		            // raised as an error carrying that code.
		            int R = Vars.Signer.sign(Data, 0, (Data == null) ? 0 : Data.length, Result, 0, SigSize, true);
		            if (R != 0)
		            {
		            	throw new EElDCPKCS7SignOperationHandlerError(SBStrUtils.format("Signing failed (error code: {0})",
		                		new Object[] {R}));
		            }
		            // Trims the buffer in case the final signature is shorter than the size
		            // estimate.
		            Result = Arrays.copyOf(Result, TSBInteger.assign(SigSize));
		        }
				finally
				{
					// The signer is released even when signing throws, and the field is nulled so
					// no helper can reach a freed signer.
					SBUtils.freeAndNil(new Object[] {Vars.Signer});
					Vars.Signer = null;
				}
	        }
			finally
			{
				SBUtils.freeAndNil(new Object[] {P7Pars});
	        }

			// The signing certificate goes into Keys only when RequestedCertificates has a nonzero
			// ordinal. The certificates in OtherCerts are added under a separate OID in every
			// case.
			if (RequestedCertificates.fpcOrdinal() != 0)
				addCertToRDN(SigningCert, Keys, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_SIGNING_CERTIFICATE));

			for (int I = 0; I < OtherCerts.getCount(); I++)
				addCertToRDN(OtherCerts.getCertificate(I), Keys, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_CERTIFICATE));
	    }
		finally
		{
			SBUtils.freeAndNil(new Object[] {OtherCerts});
		}
	    return Result;
	}

	/**
	 * Returns a copy of the value of the first InputPars entry whose OID equals ParamID, or a copy
	 * of Def when none matches.
	 */
	public static final byte[] readParameter(SigningVars Vars, byte[] ParamID, byte[] Def)
	{
		byte[] Result = new byte[0];

		for (int I = 0; I < Vars.InputPars.getCount(); I++)
		    if (SBUtils.compareContent(ParamID, Vars.InputPars.getOID(I)))
		    {
		    	Result = SBUtils.cloneArray(Vars.InputPars.getValue(I));
		        return Result;
		    }

		Result = SBUtils.cloneArray(Def);
		return Result;
	}

	/**
	 * A missing parameter reaches the conversion as an empty array, together with Def.
	 */
	public static final boolean readBooleanParameter(SigningVars Vars, byte[] ParamID, boolean Def)
	{
		boolean Result = false;

		Result = SBDC.dcByteArrayToBool(readParameter(Vars, ParamID, SBUtils.emptyArray()), Def);
		return Result;
	}

	/**
	 * Attrs is left untouched when the parameter is absent or empty.
	 */
	public static final void readAttributesParameter(SigningVars Vars, byte[] ParamID, TElPKCS7Attributes Attrs)
	{
		byte[] Buf = new byte[0];

		Buf = readParameter(Vars, ParamID, SBUtils.emptyArray());
		if ((Buf == null ? 0 : Buf.length) > 0)
			Attrs.loadFromBuffer(Buf, 0, (Buf == null) ? 0 : Buf.length);
	}

	/**
	 * Sets or clears Option in the signer's mask. For example, a mask of 33 with Option 16 and
	 * Value true becomes 49, while Option 32 and Value false turns 33 into 1.
	 */
	public static final void checkSigningOption(SigningVars Vars, short Option, boolean Value)
	{
		if (!Value)
			Vars.Signer.setSigningOptions((short)(Vars.Signer.getSigningOptions() & (~Option)));
		else
			Vars.Signer.setSigningOptions((short)(Vars.Signer.getSigningOptions() | Option));
	}

	/**
	 * Only the operation with ordinal 2 qualifies. A non-empty OperationID must then appear in
	 * FAcceptedOperationIDs. An empty one is accepted when the list is empty or contains it, so
	 * with an empty list any empty ID passes and every non-empty ID fails.
	 */
	@Override
	protected boolean isOperationSupported(TSBDCOperation Operation, String OperationID)
	{
		boolean Result = false;

		if (Operation.fpcOrdinal() != 2)
			Result = false;
		else
			Result = true;

		if (Result)
		{
	        if (((OperationID == null) ? 0 : OperationID.length()) <= 0)
	        	if ((FAcceptedOperationIDs.getCount() != 0) && (FAcceptedOperationIDs.indexOf(OperationID) < 0))
	        		Result = false;
	            else
	            	Result = true;
	        else if ((FAcceptedOperationIDs.indexOf(OperationID) < 0))
	        		Result = false;
	        	else
	        		Result = true;
		}

		return Result;
	}

	/**
	 * Both event holders are created here and never replaced, since the setters copy into them.
	 * This keeps the method.code checks in sign working on non-null objects.
	 */
	public TElDCPKCS7SignOperationHandler()
	{
		super();
		FOnSignerPrepared = new TSBDCPKCS7SignerPreparedEvent();
		FOnTSPClientNeeded = new TSBDCPKCS7TSPClientNeededEvent();
		FCertStorage = null;
	}

	public void Destroy()
	{
		FCertStorage = null;
		super.Destroy();
	}

	public TElCustomCertStorage getCertStorage()
	{
		TElCustomCertStorage result;

		result = FCertStorage;
		return result;
	}

	public void setCertStorage(TElCustomCertStorage Value)
	{
		FCertStorage = Value;
	}

	/**
	 * Returns a copy; changing it does not affect the handler until it is passed back through the
	 * setter.
	 */
	public TSBDCPKCS7TSPClientNeededEvent getOnTSPClientNeeded()
	{
		TSBDCPKCS7TSPClientNeededEvent result = new TSBDCPKCS7TSPClientNeededEvent();

		FOnTSPClientNeeded.fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies Value into the existing holder rather than storing Value itself.
	 */
	public void setOnTSPClientNeeded(TSBDCPKCS7TSPClientNeededEvent Value)
	{
		Value.fpcDeepCopy(FOnTSPClientNeeded);
	}

	public TSBDCPKCS7SignerPreparedEvent getOnSignerPrepared()
	{
		TSBDCPKCS7SignerPreparedEvent result = new TSBDCPKCS7SignerPreparedEvent();

		FOnSignerPrepared.fpcDeepCopy(result);
		return result;
	}

	public void setOnSignerPrepared(TSBDCPKCS7SignerPreparedEvent Value)
	{
		Value.fpcDeepCopy(FOnSignerPrepared);
	}

}
