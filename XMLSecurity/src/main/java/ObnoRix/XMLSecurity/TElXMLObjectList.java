package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.XML.EElXMLError;

import org.freepascal.rtl.TObject;

/**
 * The ds:Object elements of a signature; the list frees the objects it holds.
 */
public class TElXMLObjectList extends TObject
{
	protected ArrayList FList = new ArrayList();

	@Override
	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	public final int getCount()
	{
		return FList.getCount();
	}

	public final TElXMLObject getObject(int Index)
	{
		if (Index < 0 || Index >= FList.getCount())
			throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
		return (TElXMLObject) FList.getItem(Index);
	}

	public final int add(TElXMLObject AObject)
	{
		return FList.add(AObject);
	}

	/**
	 * Takes the object out of the list and frees it.
	 */
	public final void delete(int Index)
	{
		TElXMLObject Obj = getObject(Index);
		FList.removeAt(Index);
		Obj.Free();
	}

	public final void clear()
	{
		for (int i = 0; i < FList.getCount(); i++)
			((TElXMLObject) FList.getItem(i)).Free();
		FList.clear();
	}
}
