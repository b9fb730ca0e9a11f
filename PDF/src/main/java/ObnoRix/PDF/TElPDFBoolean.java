/*
 * Stores a PDF boolean as its token bytes in FData: reading compares FData with "true", so any
 * other content reads as false, and writing sets FData to BooleanStrings[1] for true or [0] for
 * false. createCopy copies the base properties and then the value.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;

public class TElPDFBoolean extends TElPDFObject
{
	protected final boolean rBool() {
		boolean result = false;
		result = SBPDFCore.arrCmp(FData, SBUtils.bytesOfString("true"));
		return result;
	}


	protected final void wBool(boolean v)
	{
		FData = SBUtils.bytesOfString(SBConstants.BooleanStrings[v ? 1: 0]);
	}

	@Override
	public TElPDFObject createCopy()
	{
		TElPDFObject result = null;
		result = new TElPDFBoolean(FFile);
		copyBaseProps(result);
		((TElPDFBoolean)result).setBool(getBool());
		return result;
	}


	public final boolean getBool() 
		{
			boolean result = false;
			result = rBool();
			return result;
		}
	public final void setBool(boolean v)
		{
			wBool(v);
		}

	public TElPDFBoolean(TElPDFFile Owner)
	{
		super(Owner);
	}

	public TElPDFBoolean()
	{
	}
}
