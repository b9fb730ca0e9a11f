package ObnoRix.Base;

/**
 * One access description of the authority information access extension: the access method OID
 * (e.g. OCSP, CA issuers) and the location.
 */
public class TElAccessDescription extends TSBBaseObject
{
	protected byte[] FAccessMethod = new byte[0];
	protected TElGeneralName FAccessLocation = new TElGeneralName();

	public TElAccessDescription()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		FAccessLocation.Free();
		super.Destroy();
	}

	public byte[] getAccessMethod()
	{
		return FAccessMethod;
	}

	public void setAccessMethod(byte[] Value)
	{
		FAccessMethod = SBUtils.cloneArray(Value);
	}

	public TElGeneralName getAccessLocation()
	{
		return FAccessLocation;
	}
}
