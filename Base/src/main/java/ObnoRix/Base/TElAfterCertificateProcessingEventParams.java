package ObnoRix.Base;

/**
 * What the handler of the validator's OnAfterCertificateProcessing event may change: the validity and
 * reason found so far, and whether the validation goes on.
 */
public class TElAfterCertificateProcessingEventParams extends TSBBaseObject
{
	public TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
	public int Reason;
	public boolean DoContinue;

	public TElAfterCertificateProcessingEventParams()
	{
		super();
	}
}
