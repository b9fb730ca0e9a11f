/*
 * Brings one loaded PKCS#11 library up through C_Initialize and keeps the slot and session objects
 * built on it. initModule must run before slots or sessions are used. It initializes the library,
 * stepping through a series of fallback argument sets, reads the library info, then fills
 * FSlotList with one TElPKCS11SlotInfo per slot, reusing those objects on repeated calls.
 * openSession and openSessionEx check the licence, then internalOpenSession adds a
 * TElPKCS11SessionInfo to FSessionList, and closeSession removes and frees it. The platform
 * pointer, long and alignment settings are read each time a native structure is built, and
 * finalModule undoes initialization only while FInit is set.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.JNI$CK_C_INITIALIZE_ARGS;
import ObnoRix.Base.JNI$CK_C_INITIALIZE_ARGS_NSS;
import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;
import ObnoRix.Base.TSBLicenseType;

import org.freepascal.rtl.TObject;

public class TElPKCS11Module extends TObject
{
	/**
	 * Library handle passed as the first argument of every SBPKCS11Base call in this class, read
	 * through getHLib.
	 */
	long FHLib;
	int UseCount;
	String Name;
	/**
	 * Set once C_Initialize reports success or prior initialization. finalModule calls C_Finalize
	 * only while it is true, so a library whose initialization failed is not finalized.
	 */
	boolean FInit;
	/**
	 * Owned session objects; an entry is removed and freed by closeSession or by a failed
	 * internalOpenSession.
	 */
	ArrayList FSessionList;
	/**
	 * Owned slot objects in the order the library reports its slots; that order must stay stable
	 * because initModule reassigns slot IDs by index on later calls.
	 */
	ArrayList FSlotList;
	byte[] FUniqueID;
	boolean FAutoRefreshSlotInfo;
	/**
	 * When true, initModule only records slot IDs and skips SlotInfo.refresh.
	 */
	boolean FNoImplicitSlotInfoUpdates;
	/**
	 * In on-demand mode internalOpenSession opens no native session, allows at most one session
	 * object and rejects requests that are not read-only.
	 */
	boolean FOnDemandMode;
	boolean FUseGetFunctionList;
	TSBPKCS11ProcAccess FProcAccess;
	JNI$CK_C_INITIALIZE_ARGS FInitArgs;
	JNI$CK_C_INITIALIZE_ARGS_NSS FInitArgsNSS;
	/**
	 * The argument block actually given to C_Initialize; null means no arguments. initModule may
	 * set it to null during fallback, so later calls pass null straight away.
	 */
	JNI$CK_C_INITIALIZE_ARGS FActualInitArgs;
	byte[] FNSSLibraryParams;
	boolean FAutoDetectStructAlignment;
	/**
	 * Pointer size, long size and alignment are passed to each TPKCS11Info and TPKCS11SessionInfo
	 * constructor to lay out native structures.
	 */
	int FPlatformPointerSize;
	int FPlatformLongIntSize;
	int FPlatformAlignment;
	protected String FProviderDescription;
	
	
	/**
	 * Frees slot objects from the front until the list is empty; the list itself stays allocated,
	 * which is why Destroy calls this before freeing FSlotList.
	 */
	protected final void releaseSlots()
	{
		TElPKCS11SlotInfo SlotInfo = null;
		while (FSlotList.getCount() > 0)
		{
			SlotInfo = ((TElPKCS11SlotInfo)FSlotList.getItem(0));
			SlotInfo.Free();
			FSlotList.removeAt(0);
		}
	}
	
	
	protected final void initModule()
	{
		long[] pSlotList = new long[0];
		int i = 0;
		int status = 0;
		TPKCS11Info Info = null;
		long pulCount = 0;
		JNI$Pointer pSlotListPin = null;
		TElPKCS11SlotInfo SlotInfo = null;
		boolean FirstCall = false;
		
		JNI$Pointer PInitArgs = null;
		JNI$Pointer PInfo = null;
		
		try {
		
		Info = null;

		// First attempt uses the richest setting: application mutexes plus the OS locking flag.
		if (FActualInitArgs != null)
		{
			FActualInitArgs.useMutexes = true;
			FActualInitArgs.pReserved = 0;
			FActualInitArgs.flags = 2L; // CKF_OS_LOCKING_OK
		}

		// Only the low 16 bits of the return value are kept, so every status comparison below
		// works on the masked value.
		status = (int)(SBPKCS11Base.c_Initialize(getHLib(), FActualInitArgs)) & 0xFFFF;
		
		// Each fallback step runs only if the previous attempt returned one of these two codes;
		// any other status ends the chain at once.
		if ((status == 10) || (status == 7))
		{
			//try to re-init without re-specifying mutex functions
			if (FActualInitArgs != null)
			{
				FActualInitArgs.useMutexes = false;
				FActualInitArgs.flags = 2L; // CKF_OS_LOCKING_OK
			}

			status = (int)(SBPKCS11Base.c_Initialize(getHLib(), FActualInitArgs)) & 0xFFFF;
			
			if ((status == 10) || (status == 7))
			{
				//Try again, this time without the OS locking flag
				if (FActualInitArgs != null)
				{
					FActualInitArgs.useMutexes = false;
					FActualInitArgs.pReserved = 0;
					FActualInitArgs.flags = 0;
				}

				status = (int)(SBPKCS11Base.c_Initialize(getHLib(), FActualInitArgs)) & 0xFFFF;
				
				if ((status == 10) || (status == 7))
				{
					// Try again, passing no arguments at all
					FActualInitArgs = null;
					// After this last fallback FActualInitArgs stays null, so the argument-free
					// setting is kept for any later initModule call.
					status = (int)(SBPKCS11Base.c_Initialize(getHLib(), null)) & 0xFFFF;
				}
			}
		}
		
		// Built with the current platform layout whatever the status; the finally block frees it
		// even when an exception is thrown.
		Info = new TPKCS11Info(getPlatformAlignment(), getPlatformPointerSize(), getPlatformLongIntSize());
		
		// Success and the already-initialized status both mark the module as initialized. status
		// is then replaced by the C_GetInfo result, so the checks below see the info call's
		// outcome.
		if (status == 0 || status == 0x191) // Cryptoki Already Initialized
		{
			FInit = true;
			
			PInfo = ((TElDynStruct)Info).getPointer();
			
			status = (int)(SBPKCS11Base.c_GetInfo(getHLib(), PInfo));
			
			((TElDynStruct)Info).deserialize();
		}
		
		// A library reporting a Cryptoki major version below 2 is rejected with a substitute
		// nonzero status even though C_GetInfo succeeded. For example, version 1.x gives status
		// 0x54 and the exception below.
		if (status == 0 && (Info.cryptokiVersion.Major & 0xFF) < 2)
			status = 0x54;
		
		// Any remaining nonzero status runs finalModule, which calls C_Finalize only if FInit was
		// set, and then throws, so slot enumeration is never reached.
		if (status != 0)
		{
			finalModule();
			throw new EElPKCS11ModuleError("PKCS#11 provider DLL function returned fatal error", status);
		}
		
		// libraryDescription is a fixed 32-character field, converted here to the String returned
		// by getProviderDescription.
		FProviderDescription = SBPKCS11Base.getPKCS11String(Info.libraryDescription, 32);
		
		}
		finally
		{
			Object[] InfoRef = new Object[] { Info };
			SBUtils.freeAndNil(InfoRef);
			Info = (TPKCS11Info)InfoRef[0];
		}
		
		// get slot list, reusing existing slot objects on later calls
		pulCount = 0;
		
		
		
		pSlotList = new long[0];
		
		try {
		
		// request all slots, not only those with a token present
		
		
		
		long[] pulCountRef = new long[] { pulCount };
		// Two-call pattern. The first call passes a null buffer so the library writes only the
		// slot count; the second fills a native array of that size, and the count it returns is
		// the one used. A count of 0 skips the whole block and leaves existing slots untouched.
		SBPKCS11Base.pkcs11CheckError(getHLib(), 4, SBPKCS11Base.c_GetSlotList(getHLib(), false, JNI$Pointer.getNull(), pulCountRef));
		pulCount = pulCountRef[0];
		
		// check if there are any slots at all
		if (pulCount > 0)
		{
			// The native array is freed in the finally block even if the second C_GetSlotList call
			// fails.
			pSlotListPin = JNI$Pointer.allocateNativeArray((int)pulCount);
			
			try {
			pulCountRef = new long[] { pulCount };
			SBPKCS11Base.pkcs11CheckError(getHLib(), 4, SBPKCS11Base.c_GetSlotList(getHLib(), false, pSlotListPin, pulCountRef));
			pulCount = pulCountRef[0];
			
			pSlotList = pSlotListPin.getNativeArrayAsLongs();
			
			}
			finally
			{
				pSlotListPin.free();
			}
			
			// On a repeat call existing slot objects are updated in place, so the count must match
			// exactly. For example, 3 stored slots with 4 reported throws instead of growing the
			// list.
			if (FSlotList.getCount() != 0)
			{
				if ((int)pulCount != FSlotList.getCount())
					throw new EElPKCS11Error("Number of available slots changed");
			}
			
			// An empty list marks the first call: each ID gets a new slot object that is added to
			// the list and linked to this module.
			FirstCall = (FSlotList.getCount() == 0);
			
			
			for (i = 0; i <= (int)(pulCount - 1); i++)
			{
				if (!FirstCall)
					SlotInfo = (TElPKCS11SlotInfo)FSlotList.getItem(i);
				else
				{
					SlotInfo = new TElPKCS11SlotInfo();
					FSlotList.add(SlotInfo);
					SlotInfo.FModule = this;
				}
				
				// The slot ID is overwritten in both branches, and algorithm auto-refresh is
				// switched back on for every slot.
				SlotInfo.FSlotID = pSlotList[i];
				SlotInfo.FAutoRefreshSupportedAlgorithms = true;
				
				if (!FNoImplicitSlotInfoUpdates)
					SlotInfo.refresh();
			}
		}
		}
		finally
		{
			pSlotList = new long[0];
		}
	}
	
	
	/**
	 * Clearing FInit makes a second call do nothing until initModule succeeds again.
	 */
	protected final void finalModule()
	{
		if (FInit)
		{
			SBPKCS11Base.c_Finalize(getHLib(), 0L);
			FInit = false;
		}
	}
	
	/**
	 * Index goes straight to the list with no range check here.
	 */
	public final TElPKCS11SessionInfo getSession(int Index)
	{
		TElPKCS11SessionInfo result = null;
		result = (TElPKCS11SessionInfo)FSessionList.getItem(Index);
		return result;
	}
	
	
	public final int getSessionCount()
	{
		int result = 0;
		result = FSessionList.getCount();
		return result;
	}
	
	
	public final TElPKCS11SlotInfo getSlot(int Index)
	{
		TElPKCS11SlotInfo result = null;
		result = (TElPKCS11SlotInfo)FSlotList.getItem(Index);
		return result;
	}
	
	
	public final int getSlotCount()
	{
		int result = 0;
		result = FSlotList.getCount();
		return result;
	}
	
	
	/**
	 * Sizes default to those of the running platform and alignment to 1. FUniqueID is filled with
	 * 16 random bytes. FActualInitArgs starts null, so initModule passes null to C_Initialize
	 * while it stays null.
	 */
	public TElPKCS11Module()
	{	
		FSlotList = new ArrayList();
		FSessionList = new ArrayList();
		
		FAutoDetectStructAlignment = false;
		FPlatformAlignment = 1;
		FPlatformPointerSize = JNI$Pointer.getPlatformSize();
		FPlatformLongIntSize = JNI$Pointer.getPlatformLongIntSize();
		
		byte[][] UniqueIDRef = new byte[][] { FUniqueID };
		SBUtils.setLength(UniqueIDRef, 16);
		FUniqueID = UniqueIDRef[0];
		SBRandom.sbRndGenerate(FUniqueID, (FUniqueID != null) ? FUniqueID.length : 0);
		
		FAutoRefreshSlotInfo = true;
		FNoImplicitSlotInfoUpdates = false;
		
		FUseGetFunctionList = true;
		FProcAccess = TSBPKCS11ProcAccess.ppaAuto;
		
		FInitArgs = new JNI$CK_C_INITIALIZE_ARGS();
		FInitArgsNSS = new JNI$CK_C_INITIALIZE_ARGS_NSS();
		FActualInitArgs = null;
	}
	
	
	/**
	 * Releases the slot objects first, then frees both lists, the two init-argument blocks and the
	 * unique-ID array before calling the base destructor.
	 */
	public void Destroy()
	{
		releaseSlots();
		Object[] SlotListRef = new Object[] { FSlotList };
		SBUtils.freeAndNil(SlotListRef);
		FSlotList = (ArrayList)SlotListRef[0];
		Object[] SessionListRef = new Object[] { FSessionList };
		SBUtils.freeAndNil(SessionListRef);
		FSessionList = (ArrayList)SessionListRef[0];
		
		Object[] InitArgsRef = new Object[] { FInitArgs };
		SBUtils.freeAndNil(InitArgsRef);
		FInitArgs = (JNI$CK_C_INITIALIZE_ARGS)InitArgsRef[0];
		Object[] InitArgsNSSRef = new Object[] { FInitArgsNSS };
		SBUtils.freeAndNil(InitArgsNSSRef);
		FInitArgsNSS = (JNI$CK_C_INITIALIZE_ARGS_NSS)InitArgsNSSRef[0];
		
		byte[][] UniqueIDRef = new byte[][] { FUniqueID };
		SBUtils.releaseArray(UniqueIDRef);
		FUniqueID = UniqueIDRef[0];
		
		super.Destroy();
	}
	
	
	
	
	/**
	Closes PKCS#11 session represented by the TElPKCS11SessionInfo object passed to the function. 
	*/
	public final boolean closeSession(TElPKCS11SessionInfo SessionInfo)
	{
		// The close result is returned, but the object is removed from FSessionList and freed
		// whatever close returns, so the caller's reference must not be used afterwards.
		boolean result = false;
		result = SessionInfo.close();
		
		FSessionList.remove(SessionInfo);
		Object[] SessionInfoRef = new Object[] { SessionInfo };
		SBUtils.freeAndNil(SessionInfoRef);
		SessionInfo = (TElPKCS11SessionInfo)SessionInfoRef[0];
		return result;
	}
	
	/**
	Opens PKCS#11 session to the token in the slot specified by SlotIndex. 
	*/
	
	public final TElPKCS11SessionInfo openSession(int SlotIndex, boolean ReadOnly, TElPKCS11Consumer Consumer)
	{
		TElPKCS11SessionInfo result = null;
		result = openSessionEx(SlotIndex, ReadOnly, Consumer, true);
		return result;
	}
	
	/**
	Opens PKCS#11 session to the token in the slot specified by SlotIndex. 
	*/
	public final TElPKCS11SessionInfo openSessionEx(int SlotIndex, boolean ReadOnly, 
    TElPKCS11Consumer Consumer, boolean RequestNotifications)
	{
		// The licence is checked before any session state changes.
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltPKI))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		
		return internalOpenSession(SlotIndex, ReadOnly, Consumer, RequestNotifications);
	}
	
	/**
	 * openSessionEx past its licence check.
	 */
	protected final TElPKCS11SessionInfo internalOpenSession(int SlotIndex, boolean ReadOnly, 
    TElPKCS11Consumer Consumer, boolean RequestNotifications)
	{
		TElPKCS11SessionInfo result = null;
		TElPKCS11SlotInfo SlotInfo = null;
		TPKCS11SessionInfo RSessionInfo = null;
		TElPKCS11SessionInfo FSessionInfo = null;
		long Flags = 0;
		JNI$Pointer PSessionInfo = null;
		
		// Valid indices run from 0 to count-1. With 2 slots, index 2 gives count-1 = 1 < 2 and
		// throws.
		if ((SlotIndex < 0) || (FSlotList.getCount() - 1 < SlotIndex))
			throw new EElPKCS11Error("Index out of bounds", -1);
		
		if (FOnDemandMode && FSessionList.getCount() > 0)
			throw new EElPKCS11Error("Only one session is allowed in on-demand mode");
		
		if (FOnDemandMode && !ReadOnly)
			throw new EElPKCS11Error("Read-only sessions are only allowed in on-demand mode");
		
		SlotInfo = (TElPKCS11SlotInfo)FSlotList.getItem(SlotIndex);
		// The serial-session flag is always set, and the read-write flag is added unless ReadOnly,
		// giving 4 or 6.
		Flags = 4L; // CKF_SERIAL_SESSION
		if (!ReadOnly)
			Flags = Flags | 2L; // CKF_RW_SESSION
		
		FSessionInfo = new TElPKCS11SessionInfo();
		try
		{
			// The session is added to the list before the native open so the catch block below can
			// remove it on any failure. FModule is set only after success.
			FSessionList.add(FSessionInfo);
			FSessionInfo.FSlot = SlotInfo;
			FSessionInfo.updateTokenInfo();
			SlotInfo.FReadOnly = ReadOnly;
			FSessionInfo.FOnDemandMode = FOnDemandMode;
			
			if (!FOnDemandMode)
			{
				try
				{
					long[] HandleRef = new long[] { FSessionInfo.FHandle };
					// Without notifications no callback is registered. With them, this module is
					// passed as the application argument together with the shared notify callback.
					if (!RequestNotifications)
					{
						long OpenResult = SBPKCS11Base.c_OpenSession(getHLib(), SlotInfo.FSlotID, Flags, JNI$Pointer.getNull(), 
							null, HandleRef);
						// The handle is stored before the status check, so it holds whatever the
						// library wrote even when the check throws.
						FSessionInfo.FHandle = HandleRef[0];
						SBPKCS11Base.pkcs11CheckError(getHLib(), 12, OpenResult);
					}
					else
					{
						long OpenResult = SBPKCS11Base.c_OpenSession(getHLib(), SlotInfo.FSlotID, Flags, this, 
							SBPKCS11Base.PKCS11NotifyCallbackEvent, HandleRef);
						FSessionInfo.FHandle = HandleRef[0];
						SBPKCS11Base.pkcs11CheckError(getHLib(), 12, OpenResult);
					}
				}
				catch (EObnoRixError E) 
				{
					// CKR_TOKEN_WRITE_PROTECTED
					if (E.getErrorCode() == 0xE2)
						SlotInfo.FReadOnly = true;
					// Before rethrowing, a write-protection error from the open marks the slot
					// read-only.
					throw ((EObnoRixError)E);
				}
				
				// get session info
				RSessionInfo = new TPKCS11SessionInfo(getPlatformAlignment(), getPlatformPointerSize(), getPlatformLongIntSize());
				try
				{
					PSessionInfo = ((TElDynStruct)RSessionInfo).getPointer();
					
					SBPKCS11Base.pkcs11CheckError(getHLib(), 15, SBPKCS11Base.c_GetSessionInfo(getHLib(), FSessionInfo.getHandle(), PSessionInfo));
					
					((TElDynStruct)RSessionInfo).deserialize();
				}
				finally
				{
					Object[] RSessionInfoRef = new Object[] { RSessionInfo };
					SBUtils.freeAndNil(RSessionInfoRef);
					RSessionInfo = (TPKCS11SessionInfo)RSessionInfoRef[0];
				}
			}
			else
			{
				// On-demand mode makes no native call here: the flags and notification choice are
				// saved, and the handle is set to 1 instead of a library handle.
				FSessionInfo.FOpenFlags = Flags;
				FSessionInfo.FHandle = 1;
				FSessionInfo.FRequestNotifications = RequestNotifications;
			}
			
			FSessionInfo.FConsumer = Consumer;
		
		}
		catch (Throwable Ex) 
		{
			// Catches everything, including failures from updateTokenInfo, then removes the list
			// entry and frees the object before rethrowing.
			FSessionList.remove(FSessionInfo);
			Object[] SessionInfoRef = new Object[] { FSessionInfo };
			SBUtils.freeAndNil(SessionInfoRef);
			FSessionInfo = (TElPKCS11SessionInfo)SessionInfoRef[0];
			throw Ex;
		}
		
		FSessionInfo.FModule = this;
		result = FSessionInfo;
		return result;
	}
	
	/**
	Locates an open PKCS#11 session of this module with the session handle value supplied. 
	*/
	public final TElPKCS11SessionInfo getSessionByHandle(long Handle)
	{
		TElPKCS11SessionInfo result = null;
		int i = 0;
		result = null;
		// Linear search that returns the first session with a matching handle, or null; with no
		// sessions the loop does not run.
		for (i = 0; i <= (int)(getSessionCount() - 1); i++)
		{
			if (getSession(i).getHandle() == Handle)
			{
				result = getSession(i);
				break;
			}
		}
		return result;
	}

	
	/**
	Initializes token in the slot specified by SlotIndex and sets its label to TokenLabel. 
	*/
	public final void initToken(int SlotIndex, 
    String Pin, String TokenLabel)
	{
		byte[] PinBuf = new byte[0];
		byte[] LabelBuf = new byte[0];
		TElPKCS11SlotInfo SlotInfo = null;
		
		JNI$Pointer PinPin = null;
		JNI$Pointer LabelPin = null;
		
		if ((SlotIndex < 0) || (FSlotList.getCount() - 1 < SlotIndex))
		throw new EElPKCS11Error("Index out of bounds", -1);
		
		SlotInfo = (TElPKCS11SlotInfo)FSlotList.getItem(SlotIndex);
		
		// Both strings become UTF-8 bytes, and the PIN is passed with its byte length rather than
		// its character count.
		PinBuf = SBStrUtils.strToUTF8(Pin);
		LabelBuf = SBStrUtils.strToUTF8(TokenLabel);
		
		// The label is normalized to exactly 32 bytes. For example, "Test" (4 bytes) gets 28
		// spaces appended, and a 40-byte label is cut to its first 32 bytes.
		if ((LabelBuf != null ? LabelBuf.length : 0) < 32)
			LabelBuf = SBUtils.suffixByteArray(LabelBuf, 32 - (LabelBuf != null ? LabelBuf.length : 0), (byte)' ');
		
		if ((LabelBuf != null ? LabelBuf.length : 0) > 32)
		{
			byte[][] LabelBufRef = new byte[][] { LabelBuf };
			SBUtils.setLength(LabelBufRef, 32);
			LabelBuf = LabelBufRef[0];
		}
		
		// The pinned buffers are released in reverse order through nested finally blocks, even
		// when C_InitToken fails.
		PinPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(PinBuf));
		try
		{
			LabelPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(LabelBuf));
			try
			{
				SBPKCS11Base.pkcs11CheckError(getHLib(), 9, SBPKCS11Base.c_InitToken(getHLib(), SlotInfo.FSlotID, PinPin, 
				(PinBuf != null ? PinBuf.length : 0), LabelPin));
			}
			finally
			{
				LabelPin.free();
			}
		}
		finally
		{
			PinPin.free();
		}
	}
	
	public String getProviderDescription()
    {
        String result = "";
        result = FProviderDescription;
        return result;
    }
	
	public void setProviderDescription(String Value)
    {
        FProviderDescription = Value;
    }

	/**
	 * Returns the internal array itself, so writing to it changes this module's ID.
	 */
	public byte[] getUniqueID()
	{
		byte[] result = new byte[0];
		result = FUniqueID;
		return result;
	}
	
	public long getHLib()
	{
		long result = 0;
		result = FHLib;
		return result;
	}
	
	public boolean getUseGetFunctionList()
	{
		boolean result = false;
		result = FUseGetFunctionList;
		return result;
	}
	
	
	
	public void setUseGetFunctionList(boolean Value)
	{
		FUseGetFunctionList = Value;
	}
	
	public TSBPKCS11ProcAccess getProcAccess()
	{
		TSBPKCS11ProcAccess result = TSBPKCS11ProcAccess.ppaAuto;
		result = FProcAccess;
		return result;
	}
	
	
	
	public void setProcAccess(TSBPKCS11ProcAccess Value)
	{
		FProcAccess = Value;
	}
	
	public boolean getAutoDetectStructAlignment()
	{
		boolean result = false;
		result = FAutoDetectStructAlignment;
		return result;
	}
	
	
	
	public void setAutoDetectStructAlignment(boolean Value)
	{
		FAutoDetectStructAlignment = Value;
	}
	
	public int getPlatformPointerSize()
	{
		int result = 0;
		result = FPlatformPointerSize;
		return result;
	}
	
	
	
	/**
	 * The platform setters affect only structures built after the call, since each structure reads
	 * the sizes when it is constructed.
	 */
	public void setPlatformPointerSize(int Value)
	{
		FPlatformPointerSize = Value;
	}
	
	public int getPlatformLongIntSize()
	{
		int result = 0;
		result = FPlatformLongIntSize;
		return result;
	}
	
	
	
	public void setPlatformLongIntSize(int Value)
	{
		FPlatformLongIntSize = Value;
	}
	
	public int getPlatformAlignment()
	{
		int result = 0;
		result = FPlatformAlignment;
		return result;
	}
	
	
	
	public void setPlatformAlignment(int Value)
	{
		FPlatformAlignment = Value;
	}

}
