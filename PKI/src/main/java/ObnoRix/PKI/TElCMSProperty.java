package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayList;

import org.freepascal.rtl.TObject;

/**
 * A CMS attribute of a signature that the signature reads and writes through its own class
 * (commitment type, signing certificate, revocation values...). An included property is written as
 * a signed or an unsigned attribute of the signature; its values are the encoded elements of the
 * attribute's SET. FValue keeps the value as it was read, which subclasses hand back unchanged until
 * a change sets FRecalculateValue.
 */
public abstract class TElCMSProperty extends TObject
{
	protected boolean FIncluded;
	protected boolean FSigned = true;
	protected boolean FRecalculateValue = true;
	protected byte[] FValue = SBUtils.emptyArray();

	/** The OID (content bytes) of the attribute. */
	protected abstract byte[] getObjectID();

	/** The value (one encoded element) of the attribute: the value as read, by default. */
	protected byte[] getValue()
	{
		return SBUtils.cloneArray(FValue);
	}

	/** Takes the value as read; subclasses read their fields from it too. */
	protected void setValue(byte[] Value)
	{
		FValue = SBUtils.cloneArray(Value);
	}

	/** Appends the values of the attribute to Values; a single value by default. */
	protected void getValues(TElByteArrayList Values)
	{
		Values.add(getValue());
	}

	/** Takes the values of the attribute as read; the first one by default. */
	protected void setValues(TElByteArrayList Values)
	{
		if (Values.getCount() > 0)
			setValue(Values.getItem(0));
	}

	public boolean getIncluded()
	{
		return FIncluded;
	}

	public void setIncluded(boolean Value)
	{
		FIncluded = Value;
	}

	/** Whether the property is written as a signed (true) or an unsigned attribute. */
	public boolean getSigned()
	{
		return FSigned;
	}

	public void setSigned(boolean Value)
	{
		FSigned = Value;
	}
}
