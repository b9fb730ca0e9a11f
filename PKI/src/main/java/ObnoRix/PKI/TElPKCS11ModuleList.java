package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * The PKCS#11 modules (libraries) loaded in the process. A library is loaded and initialized once;
 * each further loadModule of the same name counts a use of it, and unloadModule finalizes and
 * unloads it when the last use ends.
 */
public class TElPKCS11ModuleList extends TObject
{
	protected ArrayList FModules = new ArrayList();

	public TElPKCS11ModuleList()
	{
		super();
	}

	public void Destroy()
	{
		while (FModules.getCount() > 0)
		{
			TElPKCS11Module Module = (TElPKCS11Module)FModules.getItem(FModules.getCount() - 1);
			Module.UseCount = 1;
			unloadModule(Module);
		}
		Object[] ModulesRef = new Object[] { FModules };
		SBUtils.freeAndNil(ModulesRef);
		FModules = (ArrayList)ModulesRef[0];
		super.Destroy();
	}

	public final int getModuleCount()
	{
		return FModules.getCount();
	}

	public final TElPKCS11Module getModule(int Index)
	{
		return (TElPKCS11Module)FModules.getItem(Index);
	}

	/**
	 * Loads and initializes the library ModuleName, or counts one more use of it when it is loaded
	 * already; a library that can't be loaded throws EElPKCS11ModuleError. With
	 * TrySingleThreadedMode the library is first initialized without locking arguments, and with
	 * them if that fails. NSSParams (the NSS library parameters) are passed with the NSS form of the
	 * initialization arguments when UseNSSInitArgs is set.
	 */
	public final TElPKCS11Module loadModule(String ModuleName, TSBPKCS11ProcAccess ProcAccess, boolean TrySingleThreadedMode,
		boolean AutoRefreshSlotInfo, boolean UseNSSInitArgs, boolean OnDemandMode, byte[] NSSParams,
		boolean NoImplicitSlotInfoUpdates, int PointerSize, int LongIntSize, int Alignment, boolean AutoDetectStructAlignment)
	{
		for (int i = 0; i < FModules.getCount(); i++)
		{
			TElPKCS11Module Module = getModule(i);
			if (Module.Name.equals(ModuleName) && Module.FOnDemandMode == OnDemandMode)
			{
				Module.UseCount++;
				return Module;
			}
		}
		TElPKCS11Module Module = new TElPKCS11Module();
		Module.Name = ModuleName;
		Module.FProcAccess = ProcAccess;
		Module.FUseGetFunctionList = ProcAccess != TSBPKCS11ProcAccess.ppaGetProcAddress;
		Module.FAutoRefreshSlotInfo = AutoRefreshSlotInfo;
		Module.FOnDemandMode = OnDemandMode;
		Module.FNoImplicitSlotInfoUpdates = NoImplicitSlotInfoUpdates;
		Module.FNSSLibraryParams = SBUtils.cloneArray(NSSParams);
		Module.FPlatformPointerSize = PointerSize;
		Module.FPlatformLongIntSize = LongIntSize;
		Module.FPlatformAlignment = Alignment;
		Module.FAutoDetectStructAlignment = AutoDetectStructAlignment;
		Module.FHLib = SBPKCS11Base.loadExternalModule(ModuleName, ProcAccess == TSBPKCS11ProcAccess.ppaGetProcAddress, ProcAccess.fpcOrdinal());
		if (Module.FHLib == 0)
		{
			Module.Free();
			throw new EElPKCS11ModuleError(SBPKCS11Base.SPKCS11ProviderNotFound, -1);
		}
		try
		{
			if (TrySingleThreadedMode)
			{
				Module.FActualInitArgs = null;
				try
				{
					Module.initModule();
				}
				catch (EElPKCS11ModuleError E)
				{
					Module.FActualInitArgs = UseNSSInitArgs ? Module.FInitArgsNSS : Module.FInitArgs;
					Module.initModule();
				}
			}
			else
			{
				Module.FActualInitArgs = UseNSSInitArgs ? Module.FInitArgsNSS : Module.FInitArgs;
				Module.initModule();
			}
		}
		catch (RuntimeException E)
		{
			SBPKCS11Base.unloadExternalModule(Module.FHLib);
			Module.Free();
			throw E;
		}
		Module.UseCount = 1;
		FModules.add(Module);
		return Module;
	}

	/**
	 * Ends one use of Module; the last use finalizes the library, unloads it and frees Module.
	 */
	public final void unloadModule(TElPKCS11Module Module)
	{
		if (Module == null || FModules.indexOf(Module) < 0)
			return;
		Module.UseCount--;
		if (Module.UseCount > 0)
			return;
		FModules.remove(Module);
		Module.finalModule();
		SBPKCS11Base.unloadExternalModule(Module.FHLib);
		Module.Free();
	}
}
