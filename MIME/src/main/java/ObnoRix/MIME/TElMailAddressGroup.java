/*
 * Holds a named list of TElMailAddress objects that the group owns. Deleting an entry, clearing
 * the group or destroying it passes each removed address to SBUtils.freeAndNil. clone_2 builds a
 * new group with the same name and a clone of each non-null entry.
 */
package ObnoRix.MIME;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElMailAddressGroup extends TSBBaseObject
{
	/**
	 * A null argument is ignored.
	 */
	protected final void addAddress(TElMailAddress AAddress)  
	{
		if (AAddress != null)  
			{
				fAddresses.add(AAddress);
			}
	}
	
	protected ArrayList fAddresses;
	
	protected String fName = "";
	
	public final int getAddressesCount()  
	{
		int result = 0;
		result = fAddresses.getCount();
		return result;
	}
	
	public final TElMailAddress getAddress(int Index)  
	{
		TElMailAddress result = null;
		// An index outside 0 to count-1 gives null.
		if (Index < 0 || fAddresses.getCount() <= Index)  
			{
				result = null;
			}
		else
		{
			result = (TElMailAddress)(fAddresses.getItem(Index));
		}
		return result;
	}
	
	public  TElMailAddressGroup()  
	{
		super();
		fAddresses = new ArrayList();
	}
	
	@Override
	public void  Destroy()  
	{
		// clear runs first because it reads fAddresses to free each entry; only then is the list
		// itself freed.
		clear();
		Object[] t = new Object[]{ fAddresses };
		SBUtils.freeAndNil(t);
		fAddresses = (ArrayList)(t[0]);
		String[] t_1 = new String[]{ fName };
		SBUtils.releaseString(t_1);
		fName = t_1[0];
		super.Destroy();
	}
	
	public final void clear()  
	{
		int i = 0;
		TElMailAddress ma = null;
		// The group name is reset along with the entries.
		fName = "";
		if (fAddresses != null)  
			{
				{
					// Entries are freed from last to first, and each slot is set to null before
					// its address is freed.
					i = fAddresses.getCount() - 1;
					if (i >= 0)  
						{
							do
							{
								ma = (TElMailAddress)(fAddresses.getItem(i));
								fAddresses.setItem(i,null);
								Object[] t = new Object[]{ ma };
								SBUtils.freeAndNil(t);
								ma = (TElMailAddress)(t[0]);
								i--;
							}
							while (!(i < 0));
						}
				}
				fAddresses.clear();
			}
	}
	
	public final TElMailAddressGroup clone_2()  
	{
		TElMailAddressGroup result = null;
		int i = 0;
		TElMailAddress ma = null;
		result = new TElMailAddressGroup();
		result.setName(getName());
		{
			int stop_4 = fAddresses.getCount();
			i = 0;
			while (i < stop_4)  
				{
					ma = (TElMailAddress)(fAddresses.getItem(i));
					if (ma != null)  
						{
							ma = ma.clone_2();
							result.addAddress(ma);
						}
					i++;
				}
		}
		return result;
	}
	
	public final TElMailAddress addAddress(String AAlias, String AAddress)  
	{
		TElMailAddress result = null;
		// The entry is added even when its string failed to parse, in which case it holds an empty
		// address.
		result = new TElMailAddress(AAlias,AAddress);
		fAddresses.add(result);
		return result;
	}
	
	public final void deleteAddress(int Index)  
	{
		TElMailAddress ma = null;
		ma = (TElMailAddress)(fAddresses.getItem(Index));
		// The entry is taken out of the list before it is freed.
		fAddresses.removeAt(Index);
		Object[] t = new Object[]{ ma };
		SBUtils.freeAndNil(t);
		ma = (TElMailAddress)(t[0]);
	}
	
	public final int indexOfAddress(TElMailAddress AAddress)  
	{
		int result = 0;
		result = fAddresses.indexOf(AAddress);
		return result;
	}
	
	public String getName()  
	{
		String result = "";
		result = fName;
		return result;
	}
	
	public void setName(String Value)  
	{
		fName = Value;
	}
	
}
