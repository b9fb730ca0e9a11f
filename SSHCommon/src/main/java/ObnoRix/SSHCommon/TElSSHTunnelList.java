/*
 * Keeps the tunnels registered with one SSH object in an ordered list, links each added tunnel
 * back to the list, and finds a tunnel by its kind. add and both remove methods are protected, so
 * only subclasses or package code change membership. Destroy clears every tunnel's back-link
 * before the list is freed.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElSSHTunnelList extends TSBBaseObject
{
	protected ArrayList FList = new ArrayList();
	protected TElSSHClass FSSHClass;
	
	public final int getCount()
	{
		int result = 0;
		result = FList.getCount();
		
        return result;
	}
	
	/**
	 * Returns the new index, or -1 when the same tunnel object is already present, so a tunnel is
	 * never listed twice. A null tunnel is stored without a back-link.
	 */
	protected final int add(TElCustomSSHTunnel Tunnel)
    {
		int result = 0;
		// search for tunnel in the list
		if (((java.util.ArrayList)FList).indexOf(Tunnel) < 0)
		{
			if (Tunnel !=null)
                Tunnel.FTunnelList = this;
            result = FList.add(Tunnel);
			return result;
		}
		else
			result = -1;

		return result;
    }
    
    protected final void remove(int Index)
    
    {
		FList.removeAt(Index);
	}
	
	protected final void remove(TElCustomSSHTunnel Tunnel)
	{
		((java.util.ArrayList)FList).remove(Tunnel);
	}
    
    public final TElCustomSSHTunnel getTunnel(int Index)
	{
		TElCustomSSHTunnel result = null;
		// An index at or past the count returns null instead of failing.
		if (FList.getCount() > Index)
			result = (TElCustomSSHTunnel) FList.getItem(Index);
		else
			result = null;

		return result;
	}
	
	public void Destroy()
	{
		int i = 0;
		int last = FList.getCount() - 1;
		for (i = 0; i <= last; i++)
			((TElCustomSSHTunnel)FList.getItem(i)).setTunnelList(null);

		super.Destroy();
		Object[] listRef = new Object[1];
		listRef[0] = FList;
		SBUtils.freeAndNil(listRef);
		FList = (ArrayList)listRef[0];
	}
	
	/**
	 * The type and name are lowercased first. "shell" and "command" return the first tunnel of the
	 * matching class, and "subsystem" also requires getSubsystem to equal the lowercased name. A
	 * zero compare result counts as a match, and no hit returns null.
	 */
	public final TElCustomSSHTunnel findTunnel(String SubSystemType, String SubSystemName)
	{
		String lowerType = "";
		String lowerName = "";
		TElCustomSSHTunnel result = null;
		int i = 0;
		result = null;
		lowerType = SBStrUtils.lowerCase(SubSystemType);
		lowerName = SBStrUtils.lowerCase(SubSystemName);
		for (i = 0; i <= FList.getCount() - 1; i++)
		{
			if (((system.fpc_unicodestr_compare_equal(lowerType, "shell") == 0) && FList.getItem(i) instanceof TElShellSSHTunnel) ||
			  ((system.fpc_unicodestr_compare_equal(lowerType, "command") == 0) && FList.getItem(i) instanceof TElCommandSSHTunnel) ||
			  ((system.fpc_unicodestr_compare_equal(lowerType, "subsystem") == 0) &&
			  (FList.getItem(i) instanceof TElSubsystemSSHTunnel) &&
			  (system.fpc_unicodestr_compare_equal(((TElSubsystemSSHTunnel)FList.getItem(i)).getSubsystem(), lowerName) == 0)
			  ))
			{
				result = (TElCustomSSHTunnel) (FList.getItem(i));
				return result;
			}
		}
		return result;
	}
	
	public TElSSHClass getSSHClass()
	{
		TElSSHClass result = null;
		result = FSSHClass;

		return result;
	}
	
}
