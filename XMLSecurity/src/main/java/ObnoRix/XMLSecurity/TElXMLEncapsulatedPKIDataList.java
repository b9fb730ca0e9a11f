/*
 * Owns a list of encapsulated PKI data items. add stores one and returns its index, getPKIData
 * checks the index first, and clear or Destroy frees every item.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

/**
 * A list of encapsulated PKI data elements, which it frees.
 */
public class TElXMLEncapsulatedPKIDataList extends TObject
{
	protected ArrayList FItems = new ArrayList();

	@Override
	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	public int add(TElXMLEncapsulatedPKIData Item)
	{
		return FItems.add(Item);
	}

	public void clear()
	{
		// Each item is freed before the list is emptied.
		for (int i = 0; i < FItems.getCount(); i++)
			((TElXMLEncapsulatedPKIData) FItems.getItem(i)).Free();
		FItems.clear();
	}

	public final int getCount()
	{
		return FItems.getCount();
	}

	public final TElXMLEncapsulatedPKIData getPKIData(int Index)
	{
		// Index must run from 0 to getCount() minus 1.
		if (Index < 0 || Index >= FItems.getCount())
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		return (TElXMLEncapsulatedPKIData) FItems.getItem(Index);
	}
}
