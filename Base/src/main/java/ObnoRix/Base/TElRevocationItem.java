package ObnoRix.Base;

import java.util.Date;

/**
 * One entry of a CRL: the serial number of the revoked certificate (the content of its INTEGER), the
 * revocation date and the entry's extensions.
 */
public class TElRevocationItem extends TSBBaseObject
{
	protected byte[] FSerialNumber = new byte[0];
	protected Date FRevocationDate = new Date(0);
	protected TElCRLEntryExtensions FExtensions = new TElCRLEntryExtensions();

	public TElRevocationItem()
	{
		super();
	}

	public byte[] getSerialNumber()
	{
		return FSerialNumber;
	}

	public Date getRevocationDate()
	{
		return FRevocationDate;
	}

	public TElCRLEntryExtensions getExtensions()
	{
		return FExtensions;
	}
}
