package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * The Default entries of the package content types. The list owns its entries: clear and Destroy
 * free them.
 */
public class TElOfficeOpenXMLDefaultList extends TObject
{
	protected ArrayList FDefaults = new ArrayList();

	public final int getCount()
	{
		return FDefaults.getCount();
	}

	public final TElOfficeOpenXMLDefault getDefault(int Index)
	{
		if ((Index < 0) || (getCount() <= Index))
			throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
		return (TElOfficeOpenXMLDefault) FDefaults.getItem(Index);
	}

	/**
	 * A null entry is not stored and gives -1.
	 */
	public final int add(TElOfficeOpenXMLDefault ADefault)
	{
		if (ADefault == null)
			return -1;
		return FDefaults.add(ADefault);
	}

	public final void clear()
	{
		for (int i = 0; i < FDefaults.getCount(); i++)
		{
			((TElOfficeOpenXMLDefault) FDefaults.getItem(i)).Free();
			FDefaults.setItem(i, null);
		}
		FDefaults.clear();
	}

	@Override
	public void Destroy()
	{
		clear();
		Object[] objs = new Object[] { FDefaults };
		SBUtils.freeAndNil(objs);
		FDefaults = (ArrayList) objs[0];
		super.Destroy();
	}
}
