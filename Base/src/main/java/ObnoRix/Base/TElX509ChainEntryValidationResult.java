/*
 * Holds one certificate's validation outcome as set at construction: its validity, its reason
 * bits, whether it is trusted and whether the walk continues above it. Only getters read it back.
 */
package ObnoRix.Base;

/**
 * One entry of TElX509ChainEntryValidationResultList.
 */
public class TElX509ChainEntryValidationResult extends TSBBaseObject
{
	/**
	 * These are protected, so code in this package or a subclass can change them after
	 * construction, even though the class itself has no setters.
	 */
	protected TElX509Certificate FCertificate;
	protected TSBCertificateValidity FValidity;
	protected int FReason;
	protected boolean FTrusted;
	protected boolean FDoContinue;

	public TElX509ChainEntryValidationResult(TElX509Certificate Certificate, TSBCertificateValidity Validity, int Reason, boolean Trusted, boolean DoContinue)
	{
		super();
		FCertificate = Certificate;
		FValidity = Validity;
		FReason = Reason;
		FTrusted = Trusted;
		FDoContinue = DoContinue;
	}

	public TElX509Certificate getCertificate()
	{
		return FCertificate;
	}

	public TSBCertificateValidity getValidity()
	{
		return FValidity;
	}

	public int getReason()
	{
		return FReason;
	}

	public boolean getTrusted()
	{
		return FTrusted;
	}

	public boolean getDoContinue()
	{
		return FDoContinue;
	}
}
