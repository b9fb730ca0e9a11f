/*
 * Holds a shared link's download and preview flags, loaded from JSON by load and copied by assign
 * or clone_2. The owning link creates one on demand and passes itself as owner.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TElJsonObject;

import org.freepascal.rtl.TObject;

public class TElBoxSharedLinkPermissions extends TObject
{
	protected TElBoxSharedLink FOwner;
	
	protected boolean FCanDownload;
	protected boolean FCanPreview;
	
	protected final void clear()
	{
		FCanDownload = false;
		FCanPreview = false;
	}
	
	
	/**
	 * A full load resets both flags to false first, while an update keeps a flag's current value
	 * when its key is absent.
	 */
	protected final void load(TElJsonObject Data, boolean Update)
	{
		if (!Update)
			clear();
		FCanDownload = Data.getBooleanValue("can_download", FCanDownload);
		FCanPreview = Data.getBooleanValue("can_preview", FCanPreview);
	}
	
	
	public TElBoxSharedLinkPermissions(TElBoxSharedLink AOwner)
	{
		FOwner = AOwner;
		FCanDownload = false;
		FCanPreview = false;
	}
	
	
	/**
	 * A null Source resets both flags rather than leaving them unchanged.
	 */
	public final void assign(TElBoxSharedLinkPermissions Source)
	{
		if ((Source != null))
		{
			FCanDownload = Source.FCanDownload;
			FCanPreview = Source.FCanPreview;
		}
		else
			clear();
	}
	
	
	/**
	 * The copy keeps the same owning link as this object.
	 */
	public final TElBoxSharedLinkPermissions clone_2()
	{
		TElBoxSharedLinkPermissions result = null;
		result = new TElBoxSharedLinkPermissions(FOwner);
		result.assign(this);
		return result;
	}
	
	
	/**
	 *  whether file can be downloaded
	 */
	
	public boolean getCanDownload()
	{
		boolean result = false;
		result = FCanDownload;
		return result;
	}
	
	
	/**
	 *  whether file can be previewed
	 */
	
	public boolean getCanPreview()
	{
		boolean result = false;
		result = FCanPreview;
		return result;
	}
	
	
	/**
	 * Leaves the owner null and both flags false.
	 */
	public TElBoxSharedLinkPermissions()
	{
	}
	
	
}
