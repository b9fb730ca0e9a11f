package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.XML.TElXMLCustomFormatter;

import org.freepascal.rtl.TObject;

/**
 * Reads the XAdES qualifying properties of a signature that TElXMLVerifier loads (the verifier
 * hands the signature over): the version and form, the signed properties, and the parts of the
 * signature the unsigned properties cover, so that the signature can be extended.
 */
public class TElXAdESVerifier extends TElXAdESProcessor
{
	public TElXAdESVerifier()
	{
		this(null);
	}

	public TElXAdESVerifier(TObject AOwner)
	{
		super(AOwner);
	}

	/**
	 * Takes the qualifying properties (they stay the signature's) and the parts of Sig; the form
	 * follows from the properties present.
	 */
	protected void loadFromSignature(TElXMLSignature Sig)
	{
		clearPKICache();
		FQualifyingProperties = Sig.getQualifyingProperties();
		FOwnQualifyingProperties = false;
		FQualifyingPropertiesReferences = Sig.getQualifyingPropertiesReferences();
		FSignedInfoElement = Sig.getSignedInfo().getXMLElement();
		FSignatureValueElement = Sig.getSignatureValue().getXMLElement();
		FKeyInfo = Sig.getKeyInfo();
		FReferences = Sig.getSignedInfo().getReferences();
		FObjects = Sig.getObjects();
		if (FQualifyingProperties == null)
		{
			FPolicyId = null;
			FProductionPlace = null;
			FProductionPlaceV2 = null;
			FSignerRole = null;
			FSignerRoleV2 = null;
			FXAdESForm = 0;
			return;
		}
		FXAdESVersion = FQualifyingProperties.getXAdESVersion();
		TElXMLSignedSignatureProperties SigProps = FQualifyingProperties.getSignedProperties().getSignedSignatureProperties();
		FSigningTime = SigProps.getSigningTime();
		FPolicyId = SigProps.getSignaturePolicyIdentifier();
		FProductionPlace = SigProps.getSignatureProductionPlace();
		FProductionPlaceV2 = SigProps.getSignatureProductionPlaceV2();
		FSignerRole = SigProps.getSignerRole();
		FSignerRoleV2 = SigProps.getSignerRoleV2();
		if (FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getXMLElement() != null)
			reloadUnsignedSignatureProperties();
		else
		{
			FXAdESForm = 2;
			if (!SigProps.getSigningCertificateV2().isEmpty() || !FProductionPlaceV2.isEmpty() || !FSignerRoleV2.isEmpty())
				FXAdESForm = SBXMLAdES.xAdESFormToExtendedForm(FXAdESForm);
		}
		if (!FPolicyId.isEmpty() && (FXAdESForm == 2 || FXAdESForm == 9))
			FXAdESForm++;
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
}
