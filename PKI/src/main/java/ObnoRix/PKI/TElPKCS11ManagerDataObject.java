package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

/**
 * A data object (CKO_DATA): a label, the application it belongs to and a value. A new one is
 * filled in and written to the token by TElPKCS11Manager.addObject.
 */
public class TElPKCS11ManagerDataObject extends TElPKCS11ManagerObject
{
	protected String FLabel = "";
	protected String FApplication = "";
	protected byte[] FValue = new byte[0];

	public TElPKCS11ManagerDataObject(TElPKCS11Manager Owner)
	{
		super(Owner);
	}

	/** Reads CKA_LABEL, CKA_APPLICATION and CKA_VALUE. */
	protected void loadProperties()
	{
		FLabel = SBUtils.stringOfBytes(readAttribute(3L));
		FApplication = SBUtils.stringOfBytes(readAttribute(16L));
		FValue = readAttribute(17L);
	}

	public String getLabel_()
	{
		return FLabel;
	}

	public void setLabel_(String Value)
	{
		FLabel = Value;
	}

	public String getApplication()
	{
		return FApplication;
	}

	public void setApplication(String Value)
	{
		FApplication = Value;
	}

	public byte[] getValue()
	{
		return FValue;
	}

	public void setValue(byte[] Value)
	{
		FValue = SBUtils.cloneArray(Value);
	}
}
