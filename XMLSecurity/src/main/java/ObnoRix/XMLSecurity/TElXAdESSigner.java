package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * Makes the XAdES qualifying properties of a signature that TElXMLSigner creates: generate
 * builds the signed properties (signing time, signing certificates), and once the signature is
 * saved, the signer hands over its parts to add the unsigned ones (the signature time-stamp of
 * form T and later, with a TSP client).
 */
public class TElXAdESSigner extends TElXAdESProcessor
{
	protected TElCustomTSPClient FTSPClient;
	protected boolean FIgnoreTimestampFailure;
	protected short FSignedPropertiesReferenceDigestMethod = 1;
	protected short FSigningCertificatesDigestMethod = 1;

	public TElXAdESSigner()
	{
		this(null);
	}

	public TElXAdESSigner(TObject AOwner)
	{
		super(AOwner);
		FPolicyId = new TElXMLSignaturePolicyId(FXAdESVersion);
		FProductionPlace = new TElXMLSignatureProductionPlace(FXAdESVersion);
		FProductionPlaceV2 = new TElXMLSignatureProductionPlaceV2(FXAdESVersion);
		FSignerRole = new TElXMLSignerRole(FXAdESVersion);
		FSignerRoleV2 = new TElXMLSignerRoleV2(FXAdESVersion);
	}

	@Override
	public void Destroy()
	{
		Object[] os = new Object[] { FPolicyId };
		SBUtils.freeAndNil(os);
		FPolicyId = null;
		FProductionPlace.Free();
		FProductionPlaceV2.Free();
		FSignerRole.Free();
		FSignerRoleV2.Free();
		super.Destroy();
	}

	public final void generate()
	{
		generate(FXAdESForm);
	}

	/**
	 * Builds new qualifying properties of the XAdES version for form XAdESForm: the signing time
	 * (when set) and the identifiers of the signing certificates (SigningCertificateV2 for the
	 * extended forms).
	 */
	public void generate(short XAdESForm)
	{
		FXAdESForm = XAdESForm;
		TElXMLQualifyingProperties QP = new TElXMLQualifyingProperties(FXAdESVersion);
		setQualifyingProperties(QP);
		FOwnQualifyingProperties = true;
		FCachedSignerCertificate = null;
		TElXMLSignedSignatureProperties SigProps = QP.getSignedProperties().getSignedSignatureProperties();
		if (!SBUtils.dateTimeEquals(FSigningTime, SBUtils.emptyDateTime()))
			SigProps.setSigningTime(FSigningTime);
		if (FSigningCertificates != null)
			for (int i = 0; i < FSigningCertificates.getCount(); i++)
				if (SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
					SigProps.getSigningCertificateV2().addCertificate(FSigningCertificates.getCertificate(i), FSigningCertificatesDigestMethod,
						FXAdESVersion);
				else
					SigProps.getSigningCertificate().addCertificate(FSigningCertificates.getCertificate(i), FSigningCertificatesDigestMethod,
						(FXAdESOptions & 1) == 1, FXAdESVersion);
	}

	/**
	 * Time-stamps the AllDataObjectsTimeStamp elements of the signed properties that have no
	 * token yet, over the data of References, and writes them again; returns 0, or the result of
	 * the first time-stamp that failed.
	 */
	public int timestampDataObjects(TElXMLReferenceList References, TElXMLCustomFormatter Formatter)
	{
		if (FQualifyingProperties == null || References == null)
			return 0;
		TElXMLCustomTimestampList Timestamps = FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()
			.getAllDataObjectsTimestamps();
		if (!(Timestamps instanceof TElXMLGenericTimestampList))
			return 0;
		for (int i = 0; i < Timestamps.getCount(); i++)
		{
			TElXMLGenericTimestamp Timestamp = ((TElXMLGenericTimestampList) Timestamps).getTimestamp_2(i);
			if (Timestamp.getTimestampInfoCount() > 0)
				continue;
			if (FTSPClient != null && Timestamp.getTSPClients().getCount() == 0)
				Timestamp.getTSPClients().add(FTSPClient);
			for (int j = 0; j < References.getCount(); j++)
				Timestamp.addTimestampData(References.getReference(j));
			int result = Timestamp.timestamp();
			if (result != 0)
			{
				if (FIgnoreTimestampFailure)
					continue;
				return result;
			}
			TElXMLDOMElement Old = Timestamp.getXMLElement();
			if (Old != null && Old.getParentNode() != null)
			{
				TElXMLDOMNode Parent = Old.getParentNode();
				Parent.replaceChild(Timestamp.saveToXML(Old.getOwnerDocument(), Formatter), Old);
			}
		}
		return 0;
	}

	/**
	 * Takes the parts of the saved signature (for the time-stamps that cover them) and, for form
	 * T and later with a TSP client, adds the signature time-stamp; returns 0 or the time-stamp's
	 * failure (0 when failures are ignored).
	 */
	public int addUnsignedObjects(TElXMLDOMElement SignedInfoElement, TElXMLDOMElement SignatureValueElement, TElXMLKeyInfo KeyInfo,
		TElXMLReferenceList References, TElXMLObjectList Objects, TElXMLCustomFormatter Formatter)
	{
		FSignedInfoElement = SignedInfoElement;
		FSignatureValueElement = SignatureValueElement;
		FKeyInfo = KeyInfo;
		FReferences = References;
		FObjects = Objects;
		if (FTSPClient == null || !SBXMLAdES.xAdESFormGreaterOrEqual(FXAdESForm, (short) 4))
			return 0;
		int result;
		try
		{
			result = addSignatureTimestamp(FTSPClient, Formatter);
		}
		catch (EElXMLAdESError e)
		{
			if (!FIgnoreTimestampFailure)
				throw e;
			result = 0;
		}
		return FIgnoreTimestampFailure ? 0 : result;
	}

	@Override
	public int addSignatureTimestamp(TElCustomTSPClient TSPClient, TElXMLCustomFormatter Formatter)
	{
		return addUnsignedPropertiesTimestamp(TSPClient, 1, Formatter);
	}

	@Override
	public int addRefsOnlyTimestamp(TElCustomTSPClient TSPClient, TElXMLCustomFormatter Formatter)
	{
		return addUnsignedPropertiesTimestamp(TSPClient, 2, Formatter);
	}

	@Override
	public int addSigAndRefsTimestamp(TElCustomTSPClient TSPClient, TElXMLCustomFormatter Formatter)
	{
		return addUnsignedPropertiesTimestamp(TSPClient, 3, Formatter);
	}

	@Override
	public int addArchiveTimestamp(TElCustomTSPClient TSPClient, TElXMLCustomFormatter Formatter)
	{
		return addUnsignedPropertiesTimestamp(TSPClient, 7, Formatter);
	}

	public TElXMLQualifyingProperties getQualifyingProperties()
	{
		return FQualifyingProperties;
	}

	/**
	 * Properties set here stay the caller's; those generate made are freed.
	 */
	public void setQualifyingProperties(TElXMLQualifyingProperties Value)
	{
		if (FQualifyingProperties != Value && FOwnQualifyingProperties && FQualifyingProperties != null)
			FQualifyingProperties.Free();
		FQualifyingProperties = Value;
		FOwnQualifyingProperties = false;
	}

	public TElXMLQualifyingPropertiesReferenceList getQualifyingPropertiesReferences()
	{
		return FQualifyingPropertiesReferences;
	}

	public TElCustomCertStorage getSigningCertificates()
	{
		return FSigningCertificates;
	}

	public void setSigningCertificates(TElCustomCertStorage Value)
	{
		FSigningCertificates = Value;
	}

	public void setOwnSigningCertificates(boolean Value)
	{
		FOwnSigningCertificates = Value;
	}

	public void setSigningTime(Date Value)
	{
		FSigningTime = Value;
	}

	public void setXAdESForm(short Value)
	{
		FXAdESForm = Value;
	}

	public void setXAdESVersion(short Value)
	{
		FXAdESVersion = Value;
	}

	public short getSignedPropertiesReferenceDigestMethod()
	{
		return FSignedPropertiesReferenceDigestMethod;
	}

	public void setSignedPropertiesReferenceDigestMethod(short Value)
	{
		FSignedPropertiesReferenceDigestMethod = Value;
	}

	public void setSigningCertificatesDigestMethod(short Value)
	{
		FSigningCertificatesDigestMethod = Value;
	}

	public void setIgnoreTimestampFailure(boolean Value)
	{
		FIgnoreTimestampFailure = Value;
	}

	public TElCustomTSPClient getTSPClient()
	{
		return FTSPClient;
	}

	public void setTSPClient(TElCustomTSPClient Value)
	{
		FTSPClient = Value;
	}
}
