package ObnoRix.PKI;

import org.freepascal.rtl.TObject;

/**
 * A session opened by TElPKCS11Module.openSession on the token of a slot. In on-demand mode no
 * native session is held: the handle is a placeholder and the open flags are kept for later.
 */
public class TElPKCS11SessionInfo extends TObject
{
	protected TElPKCS11Module FModule;
	protected TElPKCS11SlotInfo FSlot;
	protected TElPKCS11Consumer FConsumer;
	protected long FHandle;
	protected boolean FOnDemandMode;
	protected long FOpenFlags;
	protected boolean FRequestNotifications;

	public TElPKCS11SessionInfo()
	{
		super();
	}

	/**
	 * Refreshes what the slot knows of its token before a session is opened on it, unless the
	 * module was loaded without automatic or implicit slot information updates.
	 */
	protected final void updateTokenInfo()
	{
		TElPKCS11Module Module = FSlot.FModule;
		if (Module.FAutoRefreshSlotInfo && !Module.FNoImplicitSlotInfoUpdates)
			FSlot.refresh();
	}

	/**
	 * Closes the native session; true when the module accepted the close (always true in on-demand
	 * mode, which holds none).
	 */
	public final boolean close()
	{
		if (FOnDemandMode)
			return true;
		return SBPKCS11Base.c_CloseSession(FModule.getHLib(), FHandle) == 0L;
	}

	public long getHandle()
	{
		return FHandle;
	}

	public TElPKCS11SlotInfo getSlot()
	{
		return FSlot;
	}
}
