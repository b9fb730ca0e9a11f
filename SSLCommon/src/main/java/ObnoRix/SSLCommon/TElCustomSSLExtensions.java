package ObnoRix.SSLCommon;

import java.util.ArrayList;

import ObnoRix.Base.TSBBaseObject;

/**
 * The hello extensions of one side of a TLS connection, one object a known extension and a list of
 * the others (in the order they came). StatelessTLS tells that session tickets (RFC 5077) are used.
 */
public class TElCustomSSLExtensions extends TSBBaseObject
{
	protected TElServerNameSSLExtension FServerName = new TElServerNameSSLExtension();
	protected TElMaxFragmentLengthSSLExtension FMaxFragmentLength = new TElMaxFragmentLengthSSLExtension();
	protected TElClientCertURLsSSLExtension FClientCertURLs = new TElClientCertURLsSSLExtension();
	/** trusted_ca_keys (RFC 6066 section 6), kept as its data. */
	protected TElCustomSSLExtension FTrustedCAs = new TElCustomSSLExtension(3);
	/** truncated_hmac (RFC 6066 section 7), without data. */
	protected TElCustomSSLExtension FTruncatedHMAC = new TElCustomSSLExtension(4);
	protected TElCertificateStatusSSLExtension FCertificateStatus = new TElCertificateStatusSSLExtension();
	/** user_mapping (RFC 4681), kept as its data. */
	protected TElCustomSSLExtension FUserName = new TElCustomSSLExtension(6);
	/** The certificate hash types extension, kept as its type and data (both as set). */
	protected TElCustomSSLExtension FCertHashTypes = new TElCustomSSLExtension();
	protected TElEllipticCurvesSSLExtension FECCurves = new TElEllipticCurvesSSLExtension();
	protected TElECPointsSSLExtension FECPoints = new TElECPointsSSLExtension();
	protected TElCertificateTypeSSLExtension FClientCertificateType = new TElCertificateTypeSSLExtension(19);
	protected TElCertificateTypeSSLExtension FServerCertificateType = new TElCertificateTypeSSLExtension(20);
	protected TElHeartbeatSSLExtension FHeartbeat = new TElHeartbeatSSLExtension();
	protected TElSignatureAlgorithmsSSLExtension FSignatureAlgorithms = new TElSignatureAlgorithmsSSLExtension();
	protected TElSRPSSLExtension FSRP = new TElSRPSSLExtension();
	/** extended_master_secret (RFC 7627), without data. */
	protected TElCustomSSLExtension FExtendedMasterSecret = new TElCustomSSLExtension(23);
	protected TElRenegotiationInfoSSLExtension FRenegotiationInfo = new TElRenegotiationInfoSSLExtension();
	protected ArrayList<TElCustomSSLExtension> FOtherExtensions = new ArrayList<TElCustomSSLExtension>();
	protected boolean FStatelessTLS;

	/** The known extensions, in the order they are sent. */
	protected TElCustomSSLExtension[] known()
	{
		return new TElCustomSSLExtension[] { FServerName, FMaxFragmentLength, FClientCertURLs, FTrustedCAs, FTruncatedHMAC,
			FCertificateStatus, FUserName, FCertHashTypes, FECCurves, FECPoints, FClientCertificateType, FServerCertificateType,
			FHeartbeat, FSignatureAlgorithms, FSRP, FExtendedMasterSecret, FRenegotiationInfo };
	}

	public TElServerNameSSLExtension getServerName()
	{
		return FServerName;
	}

	public TElMaxFragmentLengthSSLExtension getMaxFragmentLength()
	{
		return FMaxFragmentLength;
	}

	public TElClientCertURLsSSLExtension getClientCertURLs()
	{
		return FClientCertURLs;
	}

	public TElCustomSSLExtension getTrustedCAs()
	{
		return FTrustedCAs;
	}

	public TElCustomSSLExtension getTruncatedHMAC()
	{
		return FTruncatedHMAC;
	}

	public TElCertificateStatusSSLExtension getCertificateStatus()
	{
		return FCertificateStatus;
	}

	public TElCustomSSLExtension getUserName()
	{
		return FUserName;
	}

	public TElCustomSSLExtension getCertHashTypes()
	{
		return FCertHashTypes;
	}

	public TElEllipticCurvesSSLExtension getECCurves()
	{
		return FECCurves;
	}

	public TElECPointsSSLExtension getECPoints()
	{
		return FECPoints;
	}

	public TElCertificateTypeSSLExtension getClientCertificateType()
	{
		return FClientCertificateType;
	}

	public TElCertificateTypeSSLExtension getServerCertificateType()
	{
		return FServerCertificateType;
	}

	public TElHeartbeatSSLExtension getHeartbeat()
	{
		return FHeartbeat;
	}

	public TElSignatureAlgorithmsSSLExtension getSignatureAlgorithms()
	{
		return FSignatureAlgorithms;
	}

	public TElSRPSSLExtension getSRP()
	{
		return FSRP;
	}

	public TElCustomSSLExtension getExtendedMasterSecret()
	{
		return FExtendedMasterSecret;
	}

	public TElRenegotiationInfoSSLExtension getRenegotiationInfo()
	{
		return FRenegotiationInfo;
	}

	public int getOtherCount()
	{
		return FOtherExtensions.size();
	}

	/** Sets the number of other extensions, keeping the first ones; new ones are empty and not enabled. */
	public void setOtherCount(int Value)
	{
		while (FOtherExtensions.size() > Value)
			FOtherExtensions.remove(FOtherExtensions.size() - 1).Free();
		while (FOtherExtensions.size() < Value)
			FOtherExtensions.add(new TElCustomSSLExtension());
	}

	public TElCustomSSLExtension getOtherExtension(int Index)
	{
		return FOtherExtensions.get(Index);
	}

	public boolean getStatelessTLS()
	{
		return FStatelessTLS;
	}

	public void setStatelessTLS(boolean Value)
	{
		FStatelessTLS = Value;
	}

	/** Empties every extension (and the list of others), and turns session tickets off. */
	public void clear()
	{
		for (TElCustomSSLExtension e : known())
			e.clear();
		setOtherCount(0);
		FStatelessTLS = false;
	}

	/** Turns every extension off; their data stay. */
	public void disableAll()
	{
		for (TElCustomSSLExtension e : known())
			e.setEnabled(false);
		for (TElCustomSSLExtension e : FOtherExtensions)
			e.setEnabled(false);
	}

	/** Copies every extension of Source. */
	public void assign(TElCustomSSLExtensions Source)
	{
		TElCustomSSLExtension[] src = Source.known();
		TElCustomSSLExtension[] dst = known();
		for (int i = 0; i < dst.length; i++)
			dst[i].assign(src[i]);
		setOtherCount(Source.getOtherCount());
		for (int i = 0; i < Source.getOtherCount(); i++)
			getOtherExtension(i).assign(Source.getOtherExtension(i));
		FStatelessTLS = Source.FStatelessTLS;
	}

	@Override
	public void Destroy()
	{
		for (TElCustomSSLExtension e : known())
			e.Free();
		setOtherCount(0);
		super.Destroy();
	}
}
