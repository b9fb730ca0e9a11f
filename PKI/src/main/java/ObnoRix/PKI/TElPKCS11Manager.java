/*
 * Wraps one PKCS#11 module and at most one open session on it, keeping a local list of wrapper
 * objects for the token objects found in that session. open checks the licence and loads the
 * module named by the DLL name; openSession opens a session on a slot and calls refreshObjects,
 * which searches the token in batches and wraps each handle in a manager object chosen by its
 * CKA_CLASS value. getObjectAttribute, getObjectByID and getObjectBySubjectID build native
 * attribute templates sized by the module's platform settings and free them in finally blocks.
 * close ends the session and unloads the module, and Destroy calls close before freeing the
 * consumer and the object list.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBDynStruct;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBLicenseType;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPKCS11Manager extends TSBBaseObject
{
	/**
	 * Same as the owner constructor with a null owner.
	 */
	public TElPKCS11Manager() 
	{
		this(null);
	}

	@Override
	public void Destroy()
	{
		// close runs first because closeSession detaches FPKCS11Consumer from the slot, so the
		// consumer must still exist at that point.
		close();
		// freeAndNil takes a one-element holder so it can clear the reference; the field is then
		// read back from the holder, and the same pattern recurs throughout this class.
		Object[] consumerHolder = new Object[1];
		consumerHolder[0] = FPKCS11Consumer;
		SBUtils.freeAndNil(consumerHolder);
		FPKCS11Consumer = (TElPKCS11ConsumerManager) consumerHolder[0];
		// The list items are freed before the list itself, because clearObjects walks FObjects.
		clearObjects();
		Object[] objectsHolder = new Object[1];
		objectsHolder[0] = FObjects;
		SBUtils.freeAndNil(objectsHolder);
		FObjects = (ArrayList) objectsHolder[0];
		super.Destroy();
	}

	/**
	 * Returns 1 when the notification handler asked to abort and 0 otherwise; events for any
	 * session handle other than FSession's are ignored and return 0.
	 */
	protected final long handleNotification(long hSession, long aEvent)
	{
		long result;
		TSBBoolean AbortOperation = new TSBBoolean();
		long elevent;
		result = 0L;
		if (FSession.getHandle() == hSession)
		{
			// 0 = CKN_SURRENDER
			if ((aEvent >= 0L) && (aEvent == 0L))
				elevent = 1L;
			else
				elevent = 0L;
			// AbortOperation is reset to false so that a handler that leaves it untouched, or a
			// missing handler, yields 0.
			TSBBoolean.assign(false).fpcDeepCopy(AbortOperation);
			doNotification(FSession, elevent, /*var*/ AbortOperation);
			if (TSBBoolean.assign(AbortOperation))
				result = 1L;
		}
		return result;
	}

	/**
	 * Calls the handler only when one has been assigned; otherwise AbortOperation keeps the value
	 * the caller set.
	 */
	protected void doNotification(TElPKCS11SessionInfo SessionInfo, long NotificationFlag, TSBBoolean AbortOperation)
	{
		if (FOnNotification.method.code != null)
			FOnNotification.invoke(this, SessionInfo, NotificationFlag, /*var*/ AbortOperation);
	}

	/**
	 * Reads one attribute of an object with the usual two-call pattern: the first call learns the
	 * length, a buffer of that size is made, and the second call fills it. Returns an empty array
	 * when the value length is 0.
	 */
	protected final byte[] getObjectAttribute(long hSession, long hObject, long Attribute)
	{
		byte[] result = new byte[0];
		long CKRes;
		JNI$Pointer pAttribs;
		JNI$Pointer Ptr;
		TPKCS11Attribute Attribs = new TPKCS11Attribute(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
		pAttribs = null;
		TPKCS11Attribute Attribs2 = null;
		JNI$Pointer pAttribs2;
		pAttribs2 = null;
		Ptr = null;
		try
		{
			// first call only queries the value length
			Attribs._type = Attribute;
			Attribs.ulValueLen = 0L;
			Attribs.pValue = SBDynStruct.nullPtr();
			pAttribs = ((TElDynStruct) Attribs).getPointer();
			CKRes = SBPKCS11Base.c_GetAttributeValue(FModule.getHLib(), hSession, hObject, pAttribs, 1L);

			// On a failed length query the error goes to pkcs11CheckError; if that returns
			// normally, the empty result is returned.
			if (CKRes != 0L)
				SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 24, CKRes);
			else
			{
				((TElDynStruct)Attribs).deserialize();
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[(int)(Attribs.ulValueLen)], false, true);

				// A zero-length value skips the second call entirely.
				if ((result != null ? result.length : 0) > 0)
				{
					// A second attribute struct carries the same type and length, and points at
					// the memory obtained for result.
					Attribs2 = new TPKCS11Attribute(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
					try
					{
						Ptr = SBDynStruct.getArrayPtr(result);
						Attribs2._type = Attribute;
						Attribs2.ulValueLen = Attribs.ulValueLen;
						Attribs2.pValue = Ptr;
						pAttribs2 = ((TElDynStruct) Attribs2).getPointer();
						SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 24, SBPKCS11Base.c_GetAttributeValue(FModule.getHLib(), hSession, hObject, pAttribs2, 1L));
					}
					finally
					{
						// Runs even when the second call raises, so the second struct and the
						// buffer pointer are always released.
						Object[] objHolder0 = new Object[1];
						objHolder0[0] = Attribs2;
						SBUtils.freeAndNil(objHolder0);
						Attribs2 = (TPKCS11Attribute) objHolder0[0];
						JNI$Pointer[] freePtr = new JNI$Pointer[1];
						freePtr[0] = Ptr;
						SBDynStruct.freePointer(freePtr);
						Ptr = freePtr[0];
					}
				}
			}
		}
		finally
		{
			// The first struct is freed on every path, including the failed length query.
			Object[] objHolder1 = new Object[1];
			objHolder1[0] = Attribs;
			SBUtils.freeAndNil(objHolder1);
			Attribs = (TPKCS11Attribute) objHolder1[0];
		}
		return result;
	}

	/**
	 * Finds the handle of the first object whose class and CKA_ID both equal the arguments,
	 * returning 0 when nothing matches or when the search cannot start with an attribute error.
	 */
	protected final long getObjectByID(long hSession, long ObjectClass, byte[] ID)
	{
		TPKCS11Attribute[] Attribs = new TPKCS11Attribute[0];
		long result;
		long CKRes;
		JNI$Pointer pClass;
		JNI$Pointer Ptr;
		TElAttributes AttribsStruct;
		long ReadBuf;
		long Read;
		JNI$Pointer pAttribs2;
		JNI$Pointer pRead;
		result = 0L;
		CKRes = 0L;
		pClass = null;
		Ptr = null;
		AttribsStruct = null;
		ReadBuf = 0L;
		Read = 0L;
		pAttribs2 = null;
		pRead = null;

		Attribs = (TPKCS11Attribute[]) system.fpc_setlength_dynarr_generic(Attribs, new TPKCS11Attribute[2], false, true);

		// CKA_CLASS
		Attribs[0] = new TPKCS11Attribute(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
		Attribs[0]._type = 0L;
		Attribs[0].ulValueLen = 8L;
		// The class is written as four little-endian bytes into native memory held by pClass,
		// which is freed in the finally block below.
		pClass = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(SBUtils.getByteArrayFromDWordLE((int)ObjectClass)));
		Attribs[0].pValue = pClass;

		// CKA_ID
		Ptr = SBDynStruct.getArrayPtr(ID);
		Attribs[1] = new TPKCS11Attribute(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
		Attribs[1]._type = 258L;
		// A null ID becomes a zero-length value.
		Attribs[1].ulValueLen = ID != null ? ID.length : 0;
		Attribs[1].pValue = Ptr;

		AttribsStruct = new TElAttributes(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize(), Attribs);
		try
		{
			pAttribs2 = ((TElDynStruct) AttribsStruct).getPointer();
			CKRes = SBPKCS11Base.c_FindObjectsInit(FModule.getHLib(), hSession, pAttribs2, 2L);
		}
		finally
		{
			// The template, the ID pointer and the class buffer are freed straight after
			// FindObjectsInit, so the find steps below use only the session handle.
			Object[] objHolderAttrs = new Object[1];
			objHolderAttrs[0] = AttribsStruct;
			SBUtils.freeAndNil(objHolderAttrs);
			AttribsStruct = (TElAttributes) objHolderAttrs[0];
			JNI$Pointer[] freeAttr = new JNI$Pointer[1];
			freeAttr[0] = Ptr;
			SBDynStruct.freePointer(freeAttr);
			Ptr = freeAttr[0];
			pClass.free();
		}

		if (CKRes != 0L)
		{
			// CKR_ATTRIBUTE_TYPE_INVALID and CKR_ATTRIBUTE_VALUE_INVALID mean "not found"
			switch ((int)(CKRes))
			{
				case 18:
				case 19:
					break;

				// Any other init error goes to pkcs11CheckError; if that returns normally, 0 is
				// returned.
				default:
					SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 26, CKRes);
					break;
			}

			result = 0L;
		}
		else
		{
			// pRead is a native buffer for one handle, seeded with ReadBuf's starting value of 0.
			pRead = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(SBUtils.getByteArrayFromDWordLE((int)ReadBuf)));
			try
			{
				long[] readHolder = new long[1];
				readHolder[0] = Read;
				// Asks for at most one handle; Read receives how many were actually returned.
				CKRes = SBPKCS11Base.c_FindObjects(FModule.getHLib(), hSession, pRead, 1L, readHolder);
				Read = readHolder[0];
				// The handle is read back from the buffer as a 32-bit integer.
				ReadBuf = SBUtils.getInt32(SBUtils.jByteArrayToByteArray(pRead.getContent()), pRead.getSize());
			}
			finally
			{
				pRead.free();
			}

			// A find error or zero hits both give 0, so callers cannot tell those two apart from
			// the return value.
			if ((CKRes != 0L) || (Read <= 0L))
				result = 0L;
			else
				result = ReadBuf;

			// FindObjectsFinal is reached only on this path, where init succeeded, and it ends the
			// search whether or not a handle was found.
			SBPKCS11Base.c_FindObjectsFinal(FModule.getHLib(), hSession);
		}
		return result;
	}

	/**
	 * Works like getObjectByID but adds a CKA_SUBJECT entry, so class, ID and subject must all
	 * match; its three-entry count must stay equal to the template size.
	 */
	protected final long getObjectBySubjectID(long hSession, long ObjectClass, byte[] Subject, byte[] ID)
	{
		TPKCS11Attribute[] Attribs = new TPKCS11Attribute[0];
		long result;
		long CKRes;
		JNI$Pointer pClass;
		JNI$Pointer Ptr1;
		JNI$Pointer Ptr2;
		TElAttributes AttribsStruct;
		long ReadBuf;
		long Read;
		JNI$Pointer pAttribs2;
		JNI$Pointer pRead;
		result = 0L;
		CKRes = 0L;
		pClass = null;
		Ptr1 = null;
		Ptr2 = null;
		AttribsStruct = null;
		ReadBuf = 0L;
		Read = 0L;
		pAttribs2 = null;
		pRead = null;

		Attribs = (TPKCS11Attribute[]) system.fpc_setlength_dynarr_generic(Attribs, new TPKCS11Attribute[3], false, true);

		// CKA_CLASS
		Attribs[0] = new TPKCS11Attribute(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
		Attribs[0]._type = 0L;
		Attribs[0].ulValueLen = 8L;
		pClass = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(SBUtils.getByteArrayFromDWordLE((int)ObjectClass)));
		Attribs[0].pValue = pClass;

		// CKA_ID
		Attribs[1] = new TPKCS11Attribute(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
		Attribs[1]._type = 258L;
		Attribs[1].ulValueLen = ID != null ? ID.length : 0;
		Ptr1 = SBDynStruct.getArrayPtr(ID);
		Attribs[1].pValue = Ptr1;

		// CKA_SUBJECT
		Attribs[2] = new TPKCS11Attribute(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
		Attribs[2]._type = 257L;
		Attribs[2].ulValueLen = Subject != null ? Subject.length : 0;
		Ptr2 = SBDynStruct.getArrayPtr(Subject);
		Attribs[2].pValue = Ptr2;

		AttribsStruct = new TElAttributes(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize(), Attribs);
		try
		{
			pAttribs2 = ((TElDynStruct) AttribsStruct).getPointer();
			CKRes = SBPKCS11Base.c_FindObjectsInit(FModule.getHLib(), hSession, pAttribs2, 3L);
		}
		finally
		{
			Object[] objHolderAttrs = new Object[1];
			objHolderAttrs[0] = AttribsStruct;
			SBUtils.freeAndNil(objHolderAttrs);
			AttribsStruct = (TElAttributes) objHolderAttrs[0];
			// Both value pointers and the class buffer are released once init has returned.
			JNI$Pointer[] freeAttr1 = new JNI$Pointer[1];
			freeAttr1[0] = Ptr1;
			SBDynStruct.freePointer(freeAttr1);
			Ptr1 = freeAttr1[0];
			JNI$Pointer[] freeAttr2 = new JNI$Pointer[1];
			freeAttr2[0] = Ptr2;
			SBDynStruct.freePointer(freeAttr2);
			Ptr2 = freeAttr2[0];
			pClass.free();
		}

		if (CKRes != 0L)
		{
			// CKR_ATTRIBUTE_TYPE_INVALID and CKR_ATTRIBUTE_VALUE_INVALID mean "not found"
			switch ((int)(CKRes))
			{
				case 18:
				case 19:
					break;

				default:
					SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 26, CKRes);
					break;
			}

			result = 0L;
		}
		else
		{
			pRead = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(SBUtils.getByteArrayFromDWordLE((int)ReadBuf)));
			try
			{
				long[] readHolder = new long[1];
				readHolder[0] = Read;
				CKRes = SBPKCS11Base.c_FindObjects(FModule.getHLib(), hSession, pRead, 1L, readHolder);
				Read = readHolder[0];
				ReadBuf = SBUtils.getInt32(SBUtils.jByteArrayToByteArray(pRead.getContent()), pRead.getSize());
			}
			finally
			{
				pRead.free();
			}

			if ((CKRes != 0L) || (Read <= 0L))
				result = 0L;
			else
				result = ReadBuf;

			SBPKCS11Base.c_FindObjectsFinal(FModule.getHLib(), hSession);
		}
		return result;
	}

	/**
	 * Returns the object's CKA_ID bytes, or an empty array when the value has zero length.
	 */
	protected final byte[] getObjectID(long hSession, long hObject)
	{
		byte[] result = new byte[0];
		// CKA_ID
		result = getObjectAttribute(hSession, hObject, 258L);
		return result;
	}

	/**
	 * Frees each wrapper from the last to the first, removing it from FObjects after freeing it,
	 * until the list is empty; no token object is touched.
	 */
	protected final void clearObjects()
	{
		TElPKCS11ManagerObject AnObject;
		AnObject = null;
		while (FObjects.getCount() > 0)
		{
			AnObject = (TElPKCS11ManagerObject) FObjects.getItem(FObjects.getCount() - 1);
			{
				Object[] objHolder2 = new Object[1];
				objHolder2[0] = AnObject;
				SBUtils.freeAndNil(objHolder2);
				AnObject = (TElPKCS11ManagerObject) objHolder2[0];
			}
			FObjects.removeAt(FObjects.getCount() - 1);
		}
	}

	/**
	 * Changing the name while the module is open closes it first; open must be called again to
	 * load the new module. If the comparison reports no difference, nothing happens.
	 */
	public final void setDLLName(String Value)
	{
		if (system.fpc_unicodestr_compare_equal(FDLLName, Value) != 0)
		{
			if (FOpened)
				close();
			FDLLName = Value;
		}
	}

	public final int getCount()
	{
		int result;
		result = FObjects.getCount();
		return result;
	}

	/**
	 * The index is passed straight to FObjects, so its range rules apply.
	 */
	public final TElPKCS11ManagerObject getObject(int Index)
	{
		TElPKCS11ManagerObject result;
		result = null;
		result = (TElPKCS11ManagerObject) FObjects.getItem(Index);
		return result;
	}

	public TElPKCS11Manager(TObject Owner)
	{
		// The list and the consumer exist for the manager's whole life and are freed only in
		// Destroy.
		FObjects = new ArrayList();
		FPKCS11Consumer = new TElPKCS11ConsumerManager();
		TElPKCS11Manager self = this;
		{
			// Links the consumer back to this manager through its FOwner field.
			self.FPKCS11Consumer.FOwner = self;
		}
		FPKCS11Options = 0;
		FDLLName = "";
		FTrySingleThreadedMode = true;
		// These platform values are handed to loadModule on the next open; changing them later
		// does not affect a module that is already loaded.
		FPlatformAlignment = 1;
		FPlatformPointerSize = JNI$Pointer.getPlatformSize();
		FPlatformLongIntSize = JNI$Pointer.getPlatformLongIntSize();
	}

	/**
	 * Does nothing when not opened, which lets Destroy call it on any state.
	 */
	public final void close()
	{
		if (FOpened)
		{
			closeSession();
			// closeSession must come before unloading, because it still calls into FModule.
			SBPKCS11Base.ModuleList.unloadModule(FModule);
			FModule = null;
			FOpened = false;
		}
	}

	/**
	 * Fails with EElLicenseError when the licence lacks the PKI type; otherwise it behaves as
	 * internalOpen.
	 */
	public final void open()
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltPKI))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		
		internalOpen();
	}

	/**
	 * open past its licence check.
	 */
	protected final void internalOpen()
	{
		TSBPKCS11ProcAccess ProcAccess;
		ProcAccess = TSBPKCS11ProcAccess.ppaAuto;
		// Calling it again while opened is a no-op, even if the DLL name or options have changed
		// since.
		if (!FOpened)
		{
			if ((FDLLName == null ? 0 : FDLLName.length()) == 0)
				throw new EPKCS11ManagerError("No PKCS#11 provider DLL has been specified");

			// With pcsoUseSystemProcAddresses set, ppaGetProcAddress is used; without it, ppaAuto.
			if (SBPKCS11Base.pcsoUseSystemProcAddresses != (getPKCS11Options() & SBPKCS11Base.pcsoUseSystemProcAddresses))
				ProcAccess = TSBPKCS11ProcAccess.ppaAuto;
			else
				ProcAccess = TSBPKCS11ProcAccess.ppaGetProcAddress;
			
			// Each option flag becomes a boolean that is true only when that bit is set in
			// getPKCS11Options; for example, options equal to just pcsoOnDemandMode pass true only
			// at that position.
			FModule = SBPKCS11Base.ModuleList.loadModule(FDLLName, ProcAccess, FTrySingleThreadedMode, SBPKCS11Base.pcsoAutoRefreshSlotInfo == (getPKCS11Options() & SBPKCS11Base.pcsoAutoRefreshSlotInfo), false, SBPKCS11Base.pcsoOnDemandMode == (getPKCS11Options() & SBPKCS11Base.pcsoOnDemandMode), null, SBPKCS11Base.pcsoNoImplicitSlotInfoUpdates == (getPKCS11Options() & SBPKCS11Base.pcsoNoImplicitSlotInfoUpdates), FPlatformPointerSize, FPlatformLongIntSize, FPlatformAlignment, SBPKCS11Base.pcsoAutoDetectStructAlignment == (getPKCS11Options() & SBPKCS11Base.pcsoAutoDetectStructAlignment));
			FOpened = true;
		}
	}

	/**
	 * Requires an opened module. The new session replaces the current one only when the module
	 * returns a non-null session, and the object list is rebuilt afterwards.
	 */
	public final TElPKCS11SessionInfo openSession(int SlotIndex, boolean ReadOnly)
	{
		TElPKCS11SessionInfo result;
		TElPKCS11SessionInfo FSessionInfo;
		result = null;
		FSessionInfo = null;
		if (!FOpened)
			throw new EPKCS11ManagerError("PKCS#11 storage is not opened", -1);

		FSessionInfo = FModule.openSession(SlotIndex, ReadOnly, FPKCS11Consumer);
		if (FSessionInfo != null)
		{
			// The old session is closed only after the new one exists, so a failed open leaves the
			// current session in place.
			closeSession();
			FSession = FSessionInfo;
			// The consumer is added to the new slot, which closeSession later removes.
			FSessionInfo.getSlot().addConsumer(FPKCS11Consumer);
		}
		try
		{
			// Errors from the refresh are passed to defaultExceptionHandler and rethrown only when
			// it returns true; otherwise the session is still returned with a partial or empty
			// list.
			refreshObjects();
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e))
				throw (e);
		}
			
		result = FSessionInfo;
		return result;
	}

	/**
	 * Throws when not opened; with no session it does nothing.
	 */
	public final void closeSession()
	{
		if (!FOpened)
			throw new EPKCS11ManagerError("PKCS#11 storage is not opened", -1);

		if (FSession != null)
		{
			// The consumer is removed from the slot before the module closes the session.
			FSession.getSlot().removeConsumer(FPKCS11Consumer);
			FModule.closeSession(FSession);
			FSession = null;
		}
	}

	/**
	 * Linear scan for the first wrapper with that handle; returns -1 when none matches.
	 */
	public final int indexOfObject(long Handle)
	{
		int result;
		int i;
		result = -1;
		i = 0;
		for (int stop = FObjects.getCount() - 1, i_ = i; i_ <= stop; i_++)
		{
			i = i_;
			if (((TElPKCS11ManagerObject) FObjects.getItem(i)).getHandle() == Handle)
			{
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Matches by reference, not by handle; returns -1 when the object is not in the list.
	 */
	public final int indexOfObject(TElPKCS11ManagerObject AnObject)
	{
		int result;
		int i;
		result = -1;
		i = 0;
		for (int stop = FObjects.getCount() - 1, i_ = i; i_ <= stop; i_++)
		{
			i = i_;
			if (FObjects.getItem(i) == AnObject)
			{
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Destroys the token object through the current session. FObjects is not changed here, so its
	 * entry stays until refreshObjects or clearObjects.
	 */
	public final void removeObject(long Handle)
	{
		SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 22, SBPKCS11Base.c_DestroyObject(FModule.getHLib(), FSession.getHandle(), Handle));
	}

	public final void removeObject(TElPKCS11ManagerObject AnObject)
	{
		// A null object or handle 0 is skipped without calling the module.
		if ((AnObject != null) && (AnObject.getHandle() != 0L))
			removeObject(AnObject.getHandle());
	}

	/**
	 * Rebuilds FObjects from every object visible in the current session. The existing wrappers
	 * are freed first, so references obtained earlier through getObject must not be used
	 * afterwards.
	 */
	public final void refreshObjects()
	{
		long[] ReadBuf = new long[16];
		byte[] pBuf = new byte[0];
		TPKCS11Attribute[] Attribs = new TPKCS11Attribute[0];
		long CKRes;
		long Read;
		int i = 0;
		JNI$Pointer ReadBufPin;
		long FType;
		TElPKCS11ManagerObject FObject = null;
		TElAttributes AttribsStruct = null;
		JNI$Pointer pAttribs;
		CKRes = 0L;
		Read = 0L;
		ReadBufPin = null;
		FType = 0L;
		FObject = null;
		AttribsStruct = null;
		pAttribs = null;
		if (!FOpened)
			throw new EElPKCS11ModuleError("PKCS#11 storage is not opened", -1);

		clearObjects();
		// Without pcsoInitTemplateForFind, the search starts with a null template; with it, a
		// one-entry CKA_CLASS template with an empty value is built.
		if (SBPKCS11Base.pcsoInitTemplateForFind != (getPKCS11Options() & SBPKCS11Base.pcsoInitTemplateForFind))
			CKRes = SBPKCS11Base.c_FindObjectsInit(FModule.getHLib(), FSession.getHandle(), SBDynStruct.nullPtr(), 0L);
		else
		{
			Attribs = (TPKCS11Attribute[]) system.fpc_setlength_dynarr_generic(Attribs, new TPKCS11Attribute[1], false, true);
			
			// CKA_CLASS with an empty value
			Attribs[0] = new TPKCS11Attribute(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
			Attribs[0]._type = 0L;
			Attribs[0].ulValueLen = 0L;
			pAttribs = SBDynStruct.nullPtr();
			Attribs[0].pValue = pAttribs;
			AttribsStruct = new TElAttributes(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize(), Attribs);
			try
			{
				pAttribs = ((TElDynStruct) AttribsStruct).getPointer();
				CKRes = SBPKCS11Base.c_FindObjectsInit(FModule.getHLib(), FSession.getHandle(), pAttribs, 0L);
			}
			finally
			{
				// The template is freed right after init, since the find calls use only the
				// session handle.
				Object[] objHolderAttrsFinal = new Object[1];
				objHolderAttrsFinal[0] = AttribsStruct;
				SBUtils.freeAndNil(objHolderAttrsFinal);
				AttribsStruct = (TElAttributes) objHolderAttrsFinal[0];
			}
		}

		if (CKRes == 0L)
		{
			// Reads up to 16 handles per call. For example, 20 objects take two calls returning 16
			// and then 4, and 32 objects take three calls returning 16, 16 and then 0.
			do {
				// ReadBuf is wrapped fresh for each call, and its first Read entries are then used
				// as handles.
				ReadBufPin = JNI$Pointer.getInstance(ReadBuf);
				long[] readHolder = new long[1];
				readHolder[0] = Read;
				CKRes = SBPKCS11Base.c_FindObjects(FModule.getHLib(), FSession.getHandle(), ReadBufPin, 16L, readHolder);
				Read = readHolder[0];
				ReadBufPin.free();

				if ((CKRes == 0L) && (Read != 0))
					for (int stop = (int)(Read - 1), i_ = 0; i_ <= stop; i_++)
					{
						i = i_;
						// CKA_CLASS
						pBuf = getObjectAttribute(FSession.getHandle(), ReadBuf[i], 0L);
						// A class value that is not 8 bytes long gives a plain
						// TElPKCS11ManagerObject.
						if ((pBuf != null ? pBuf.length : 0) != 8)
							FObject = new TElPKCS11ManagerObject(this);
						else
						{
							// The class is decoded little-endian from the first four bytes; for
							// example, bytes 03 00 00 00 give 3 and a private-key wrapper.
							FType = ((pBuf[0] & 0xFF) | ((pBuf[1] & 0xFF) << 8) | ((pBuf[2] & 0xFF) << 16) | ((pBuf[3] & 0xFF) << 24)) & 0xFFFFFFFFL;
							// Any class outside 0 to 4 also falls back to the plain wrapper.
							switch ((int)(FType))
							{
								case 0: // CKO_DATA
									FObject = new TElPKCS11ManagerDataObject(this);
									break;

								case 1: // CKO_CERTIFICATE
									FObject = new TElPKCS11ManagerCertificateObject(this);
									break;

								case 2: // CKO_PUBLIC_KEY
									FObject = new TElPKCS11ManagerPublicKeyObject(this);
									break;

								case 3: // CKO_PRIVATE_KEY
									FObject = new TElPKCS11ManagerPrivateKeyObject(this);
									break;

								case 4: // CKO_SECRET_KEY
									FObject = new TElPKCS11ManagerSecretKeyObject(this);
									break;

								default:
									FObject = new TElPKCS11ManagerObject(this);
									break;
							}
						}
						// The wrapper gets its handle before loadProperties runs, and the list
						// then owns it until clearObjects.
						FObject.FHandle = ReadBuf[i];
						FObject.loadProperties();
						FObjects.add(FObject);
					}
			} while (!((CKRes != 0L) || (Read < 16L)));

			// Ends the search only when init succeeded.
			SBPKCS11Base.c_FindObjectsFinal(FModule.getHLib(), FSession.getHandle());
		}
		else
		{
			// CKR_ATTRIBUTE_TYPE_INVALID and CKR_ATTRIBUTE_VALUE_INVALID are ignored
			switch ((int)(CKRes))
			{
				// These two init errors leave the list empty without raising; others go to
				// pkcs11CheckError.
				case 18:
				case 19:
					break;

				default:
					SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 26, CKRes);
					break;
			}

		}

		{
			// The last attribute buffer read in the loop is released on the normal path.
			byte[][] bufHolder2Final = new byte[1][];
			system.fpc_initialize_array_dynarr(bufHolder2Final, 0);
			bufHolder2Final[0] = pBuf;
			SBUtils.releaseArray(bufHolder2Final);
			pBuf = bufHolder2Final[0];
		}
			
	}

	/**
	 * Checks that the module is open and that the index lies in 0 to count minus 1 before
	 * destroying that wrapper's token object; the wrapper itself stays in the list.
	 */
	public final void removeObjectAt(int Index)
	{
		if (!FOpened)
			throw new EPKCS11ManagerError("PKCS#11 storage is not opened", -1);

		if ((Index < 0) || ((FObjects.getCount() - 1) < Index))
			throw new EPKCS11ManagerError("Index out of bounds", -1);

		removeObject(((TElPKCS11ManagerObject) FObjects.getItem(Index)).getHandle());
	}

	/**
	 * Creates a token object from a wrapper and, on success, adds the wrapper to FObjects and
	 * returns true. Any wrapper that is not a TElPKCS11ManagerDataObject returns false without
	 * calling the module.
	 */
	public final boolean addObject(TElPKCS11ManagerObject AnObject)
	{
		TPKCS11Attribute[] Attribs = new TPKCS11Attribute[0];
		boolean result;
		short bTrue;
		int lVL;
		long dataClass;
		long hObj;
		byte[] sLabel = new byte[0];
		byte[] sApp = new byte[0];
		byte[] sValue = new byte[0];
		byte[] sAppBuf = new byte[0];			
		JNI$Pointer pAttribs;
		result = false;
		Attribs = null;
		TElAttributes AttribsStruct = null;
		bTrue = 0;
		lVL = 0;
		dataClass = 0L;
		hObj = 0L;
		pAttribs = null;
		JNI$Pointer pData1;
		JNI$Pointer pData2;
		JNI$Pointer pData3;
		JNI$Pointer pData4;
		JNI$Pointer pData5;
		pData1 = null;
		pData2 = null;
		pData3 = null;
		pData4 = null;
		pData5 = null;
		try
		{
			result = false;
			if (AnObject instanceof TElPKCS11ManagerDataObject)
			{
				Attribs = new TPKCS11Attribute[0];
				bTrue = 1;
				// CKO_DATA
				dataClass = 0L;
				// pkcs11AddAttribute appends through this holder, so Attribs is reloaded from it
				// after each add.
				TPKCS11Attribute[][] holder3 = new TPKCS11Attribute[1][];
				system.fpc_initialize_array_dynarr(holder3, 0);
				holder3[0] = Attribs;
				
				// CKA_CLASS
				pData1 = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(SBUtils.getByteArrayFromDWordLE((int)dataClass)));
				SBPKCS11Base.pkcs11AddAttribute(holder3, 0L, pData1, 8L, FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
				Attribs = holder3[0];
				
				// CKA_TOKEN
				pData2 = JNI$Pointer.getInstance(SBPKCS11Manager.bBoolToArray((byte)bTrue));
				SBPKCS11Base.pkcs11AddAttribute(holder3, 1L, pData2, 1L, FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
				Attribs = holder3[0];
				
				// CKA_LABEL
				sLabel = SBUtils.bytesOfString(((TElPKCS11ManagerDataObject) AnObject).getLabel_());
				pData3 = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(sLabel));
				// Label and application bytes come from bytesOfString and are passed with their
				// exact lengths; a null array gives length 0.
				SBPKCS11Base.pkcs11AddAttribute(holder3, 3L, pData3, sLabel != null ? sLabel.length : 0, FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
				Attribs = holder3[0];
				
				// CKA_APPLICATION
				sApp = SBUtils.bytesOfString(((TElPKCS11ManagerDataObject) AnObject).getApplication());
				pData4 = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(sApp));
				SBPKCS11Base.pkcs11AddAttribute(holder3, 16L, pData4, sApp != null ? sApp.length : 0, FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
				Attribs = holder3[0];
				
				// CKA_VALUE
				byte[] value = ((TElPKCS11ManagerDataObject) AnObject).getValue();
				// The value is copied into a fresh array of the same length; a null value gives a
				// zero-length CKA_VALUE.
				lVL = value != null ? value.length : 0;
				sValue = (byte[]) system.fpc_setlength_dynarr_generic(sValue, new byte[lVL], false, true);
				SBUtils.sbMove(((TElPKCS11ManagerDataObject)AnObject).getValue(), 0, sValue, 0, lVL);
										
				pData5 = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(sValue));
				SBPKCS11Base.pkcs11AddAttribute(holder3, 17L, pData5, lVL, FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
				Attribs = holder3[0];
				
				AttribsStruct = new TElAttributes(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize(), Attribs);
				{
					try
					{
						pAttribs = ((TElDynStruct) AttribsStruct).getPointer();
						long[] hObjHolder = new long[1];
						hObjHolder[0] = hObj;
						// The count comes from the built template, which holds five entries here:
						// class, token, label, application and value.
						long createRes = SBPKCS11Base.c_CreateObject(FModule.getHLib(), FSession.getHandle(), pAttribs, (Attribs != null ? Attribs.length : 0), hObjHolder);
						hObj = hObjHolder[0];
						// A failed create raises from pkcs11CheckError, so the wrapper is never
						// added to the list.
						SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 20, createRes);
					}
					finally
					{
						Object[] objHolderAttrsF = new Object[1];
						objHolderAttrsF[0] = AttribsStruct;
						SBUtils.freeAndNil(objHolderAttrsF);
						AttribsStruct = (TElAttributes) objHolderAttrsF[0];
					}
				}

				((TElPKCS11ManagerDataObject) AnObject).FHandle = hObj;
				AnObject.loadProperties();
				FObjects.add(AnObject);
				result = true;
			}
		}
		finally
		{
			{
				byte[][] bufHolder2FinalAppBuf = new byte[1][];
				system.fpc_initialize_array_dynarr(bufHolder2FinalAppBuf, 0);
				bufHolder2FinalAppBuf[0] = sAppBuf;
				SBUtils.releaseArray(bufHolder2FinalAppBuf);
				sAppBuf = bufHolder2FinalAppBuf[0];
			}
			// Runs on every path, so each native value buffer that was allocated is released,
			// including after a failed create.
			if (pData1 != null)
				pData1.free();
			if (pData2 != null)
				pData2.free();
			if (pData3 != null)
				pData3.free();
			if (pData4 != null)
				pData4.free();
			if (pData5 != null)
				pData5.free();
			
		}
		return result;
	}

	public TElPKCS11Module getModule()
	{
		TElPKCS11Module result = null;
		result = FModule;
		return result;
	}

	public String getDLLName()
	{
		String result = "";
		result = FDLLName;
		return result;
	}

	/**
	 * The bits are read by internalOpen at load time and by refreshObjects on each call, so a
	 * change to pcsoInitTemplateForFind takes effect at the next refresh, while the others wait
	 * for the next open.
	 */
	public int getPKCS11Options()
	{
		int result = 0;
		result = FPKCS11Options;
		return result;
	}

	public void setPKCS11Options(int value)
	{
		FPKCS11Options = value;
	}

	public boolean getTrySingleThreadedMode()
	{
		boolean result = false;
		result = FTrySingleThreadedMode;
		return result;
	}

	public void setTrySingleThreadedMode(boolean value)
	{
		FTrySingleThreadedMode = value;
	}

	public int getPlatformPointerSize()
	{
		int result = 0;
		result = FPlatformPointerSize;
		return result;
	}

	public void setPlatformPointerSize(int value)
	{
		FPlatformPointerSize = value;
	}

	public int getPlatformLongIntSize()
	{
		int result = 0;
		result = FPlatformLongIntSize;
		return result;
	}

	public void setPlatformLongIntSize(int value)
	{
		FPlatformLongIntSize = value;
	}

	public int getPlatformAlignment()
	{
		int result = 0;
		result = FPlatformAlignment;
		return result;
	}

	public void setPlatformAlignment(int value)
	{
		FPlatformAlignment = value;
	}

	/**
	 * Returns a copy; changing it does not alter the stored handler.
	 */
	public TElPKCSNotifyEvent getOnNotification()
	{
		TElPKCSNotifyEvent result = new TElPKCSNotifyEvent();
		FOnNotification.fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies the given handler into the stored one; a null Value throws.
	 */
	public void setOnNotification(TElPKCSNotifyEvent Value)
	{
		Value.fpcDeepCopy(FOnNotification);
	}

	/**
	 * Null until open succeeds and set back to null by close; the other PKCS#11 calls dereference
	 * it without checks.
	 */
	protected TElPKCS11Module FModule;
	/**
	 * The single current session, or null before openSession and after closeSession.
	 */
	protected TElPKCS11SessionInfo FSession;
	protected boolean FOpened;
	protected String FDLLName;
	protected int FPKCS11Options;
	protected boolean FTrySingleThreadedMode;
	protected int FPlatformPointerSize;
	protected int FPlatformLongIntSize;
	protected int FPlatformAlignment;
	/**
	 * Holds TElPKCS11ManagerObject wrappers owned by this manager and freed by clearObjects.
	 */
	protected ArrayList FObjects;
	protected TElPKCS11ConsumerManager FPKCS11Consumer;
	protected TElPKCSNotifyEvent FOnNotification = new TElPKCSNotifyEvent();



}
