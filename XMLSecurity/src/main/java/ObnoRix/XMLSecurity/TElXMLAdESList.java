/*
 * Holds XAdES elements in an ArrayList that the list owns: clear frees each element before
 * emptying the list, and Destroy calls clear, so an element added here must not be freed anywhere
 * else.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomElement;

import org.freepascal.rtl.TObject;

/**
 * Base of the lists of XAdES elements; the list frees its elements.
 */
public class TElXMLAdESList extends TObject
{
	protected ArrayList FItems = new ArrayList();

	@Override
	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	public final int getCount()
	{
		return FItems.getCount();
	}

	protected final TElXMLCustomElement item(int Index)
	{
		// A negative or past-the-end index raises an error instead of reaching the ArrayList.
		if (Index < 0 || Index >= FItems.getCount())
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		return (TElXMLCustomElement) FItems.getItem(Index);
	}

	public void clear()
	{
		for (int i = 0; i < FItems.getCount(); i++)
			((TElXMLCustomElement) FItems.getItem(i)).Free();
		FItems.clear();
	}
}
