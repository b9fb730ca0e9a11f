package ObnoRix.PKI;

import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBStrUtils;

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
	protected boolean FLoggedIn;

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
		setLoggedIn(false);
		if (FOnDemandMode)
			return true;
		return SBPKCS11Base.c_CloseSession(FModule.getHLib(), FHandle) == 0L;
	}

	/**
	 * Logs the user of UserType (SBPKCS11Base.utUser, utSecurityOfficer) in to the token with Pin;
	 * raises EElPKCS11Error when the module refuses, as with a wrong PIN.
	 */
	public final void login(long UserType, String Pin)
	{
		byte[] PinBuf = SBStrUtils.strToUTF8(Pin);
		JNI$Pointer PinPin = JNI$Pointer.getInstance(PinBuf);
		try
		{
			SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 18, SBPKCS11Base.c_Login(FModule.getHLib(), FHandle, UserType, PinPin, PinBuf.length));
		}
		finally
		{
			PinPin.free();
		}
		setLoggedIn(true);
	}

	public final void logout()
	{
		SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 19, SBPKCS11Base.c_Logout(FModule.getHLib(), FHandle));
		setLoggedIn(false);
	}

	/** Keeps the slot's count of its sessions that are logged in, which getLoggedIn reads. */
	private void setLoggedIn(boolean Value)
	{
		if (FLoggedIn != Value)
			FSlot.FLoggedIn += Value ? 1 : -1;
		FLoggedIn = Value;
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
