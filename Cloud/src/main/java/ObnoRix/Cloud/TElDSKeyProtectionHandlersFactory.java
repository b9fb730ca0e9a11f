/*
 * Keeps a list of prototype key protection handlers, at most one per OID, and builds new handlers
 * from them on request. The constructor registers the enveloped, encrypted and plain handlers in
 * that order. createInstance scans the list for the first handler whose OID matches, and asks that
 * prototype for a fresh instance, which the caller then owns. The prototypes themselves stay owned
 * by the factory and are freed by Destroy or unregisterHandler.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElDSKeyProtectionHandlersFactory extends TSBBaseObject
{
	
	/**
	 * Holds the prototypes; their OIDs are distinct because registerHandler rejects duplicates.
	 */
	protected ArrayList FList;
	
	/**
	 * <p>Returns the count of registered handlers in the factory.</p>
	 */
	public final int getRegisteredHandlerCount()
	{
		int result = 0;
		result = FList.getCount();
		return result;
	}
	
	protected final void registerDefaultHandlers()
	{
		this.registerHandler(TElDSEnvelopedDataKeyProtectionHandler.class);
		this.registerHandler(TElDSEncryptedDataKeyProtectionHandler.class);
		this.registerHandler(TElDSPlainKeyProtectionHandler.class);
	}
	
	/**
	 * <p>Use this property to access the handlers list.</p>
	 */
	public final TElDSCustomKeyProtectionHandler getRegisteredHandler(int Index)
	{
		TElDSCustomKeyProtectionHandler result = null;
		result = (TElDSCustomKeyProtectionHandler) FList.getItem(Index);
		return result;
	}
	
	public TElDSKeyProtectionHandlersFactory()
	{
		super();
		FList = new ArrayList();
		registerDefaultHandlers();
	}
	
	/**
	 * Frees each prototype, then the list; handlers created through createInstance are not
	 * affected.
	 */
	public void Destroy()
	{
		int i = 0;
		int stop = 0;
		stop = this.FList.getCount() - 1;
		if (stop >= 0)
		{
			i = 0;
			i--;
			do
			{
				i++;
				((TElDSCustomKeyProtectionHandler) this.FList.getItem(i)).Free();
			} while (stop > i);
		}
		Object[] ListRef = new Object[] { this.FList };
		SBUtils.freeAndNil(ListRef);
		this.FList = (ArrayList) ListRef[0];
		super.Destroy();
	}
	
	/**
	 * On any failure, including the duplicate-OID error, the new prototype is freed before the
	 * exception is rethrown, so the list is left unchanged.
	 */
	public final void registerHandler(Class<? extends TElDSCustomKeyProtectionHandler> Cls)
	{
		int i = 0;
		int stop = 0;
		TElDSCustomKeyProtectionHandler Obj = null;
		Obj = TElDSCustomKeyProtectionHandler.create(Cls);
		try
		{
			stop = this.getRegisteredHandlerCount() - 1;
			if (stop >= 0)
			{
				i = 0;
				i--;
				do
				{
					i++;
					if (SBUtils.compareContent(this.getRegisteredHandler(i).getOID(), Obj.getOID()))
						throw new EElKeyProtectionHandlerError(SBStrUtils.format("The handler (%s) already registered", new Object[] { SBStrUtils.oidToStr(Obj.getOID()) }));
				} while (stop > i);
			}
			this.FList.add(Obj);
			return;
		}
		catch (Throwable e)
		{
			Object[] ObjRef = new Object[] { Obj };
			SBUtils.freeAndNil(ObjRef);
			Obj = (TElDSCustomKeyProtectionHandler) ObjRef[0];
			throw e;
		}
	}
	
	/**
	 * <p>Removes a specific object handler.</p>
	 */
	public final void unregisterHandler(int Index)
	{
		((TElDSCustomKeyProtectionHandler) FList.getItem(Index)).Free();
		// Later entries shift down one index, so the count and every later index change.
		FList.removeAt(Index);
	}
	
	/**
	 * <p>Creates a new key protection handler instance by the OID.</p>
	 */
	public final TElDSCustomKeyProtectionHandler createInstance(byte[] OID)
	{
		TElDSCustomKeyProtectionHandler result = null;
		int i = 0;
		int stop = 0;
		i = 0;
		stop = this.getRegisteredHandlerCount() - 1;
		if (stop >= 0)
		{
			i = 0;
			i--;
			do
			{
				i++;
				if (SBUtils.compareContent(this.getRegisteredHandler(i).getOID(), OID))
				{
					result = this.getRegisteredHandler(i).createInstance();
					return result;
				}
			} while (stop > i);
		}
		// Reached when the list is empty or no OID matches; the message shows the requested OID.
		throw new EElKeyProtectionHandlerError(SBStrUtils.format("The handler (%s) not found", new Object[] { SBStrUtils.oidToStr(OID) }));
	}

}
