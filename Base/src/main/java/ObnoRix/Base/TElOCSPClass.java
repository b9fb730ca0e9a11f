package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * The base of the OCSP client and responder (RFC 6960): the certificates that sign requests or
 * responses, whether certificates are included, the requestor name, and the event that supplies a
 * certificate.
 */
public class TElOCSPClass extends TSBBaseObject
{
	protected TElCustomCertStorage FSigningCertStorage;
	protected boolean FIncludeCertificates = true;
	protected TElGeneralName FRequestorName = new TElGeneralName();
	protected TSBOCSPCertificateNeededEvent FOnCertificateNeeded = new TSBOCSPCertificateNeededEvent();
	protected TObject FOwner;

	public TElOCSPClass(TObject Owner)
	{
		super();
		FOwner = Owner;
	}

	public TElOCSPClass()
	{
		this(null);
	}

	@Override
	public void Destroy()
	{
		FRequestorName.Free();
		FSigningCertStorage = null;
		super.Destroy();
	}

	public TElCustomCertStorage getSigningCertStorage()
	{
		return FSigningCertStorage;
	}

	public void setSigningCertStorage(TElCustomCertStorage Value)
	{
		FSigningCertStorage = Value;
	}

	public boolean getIncludeCertificates()
	{
		return FIncludeCertificates;
	}

	public void setIncludeCertificates(boolean Value)
	{
		FIncludeCertificates = Value;
	}

	public TSBOCSPCertificateNeededEvent getOnCertificateNeeded()
	{
		TSBOCSPCertificateNeededEvent result = new TSBOCSPCertificateNeededEvent();
		FOnCertificateNeeded.fpcDeepCopy(result);
		return result;
	}

	public void setOnCertificateNeeded(TSBOCSPCertificateNeededEvent Value)
	{
		Value.fpcDeepCopy(FOnCertificateNeeded);
	}
}
