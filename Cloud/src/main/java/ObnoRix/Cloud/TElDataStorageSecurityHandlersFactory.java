/*
 * Keeps a registry of security handler prototypes keyed by OID and builds handlers from it,
 * including from stored security metadata. The constructor registers the default handler.
 * registerHandler refuses a duplicate OID, and createInstance returns a fresh instance from the
 * first prototype whose OID bytes match. createInstanceFromMetadata parses the metadata as a
 * PKCS#7 message, takes the OID from its content type, creates the matching handler and lets it
 * load the same metadata. The factory owns and frees its prototypes.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElDataStorageSecurityHandlersFactory extends TSBBaseObject {
	protected ArrayList FList = new ArrayList();

	protected final void registerDefaultHandlers() {
		registerHandler(TElDefaultDataStorageSecurityHandler.class);
	}

	public final TElCustomDataStorageSecurityHandler getRegisteredHandler(
			int Index) {
		TElCustomDataStorageSecurityHandler result = null;
		result = (TElCustomDataStorageSecurityHandler) (FList.getItem(Index));
		return result;
	}

	public final int getRegisteredHandlerCount() {
		int count = 0;
		int result = FList.getCount();
		return result;
	}

	/**
	 * A new factory therefore starts with one registered handler, the default one, so
	 * getRegisteredHandlerCount starts at 1.
	 */
	public TElDataStorageSecurityHandlersFactory() {
		registerDefaultHandlers();
	}

	@Override
	public void Destroy() {
		// Frees each prototype in index order, then the list itself, before the base Destroy runs.
		int idx = 0;
		int last = FList.getCount() - 1;
		idx = 0;
		if (last >= idx) {
			idx -= 1;
			do {
				idx += 1;
				((TElCustomDataStorageSecurityHandler) (FList.getItem(idx)))
						.Free();
			} while (!(last == idx));
		}
		Object[] tempVar = new Object[1];
		tempVar[0] = FList;
		SBUtils.freeAndNil(tempVar);
		FList = (ArrayList) tempVar[0];
		super.Destroy();
	}

	public final void registerHandler(
			Class<? extends TElCustomDataStorageSecurityHandler> Cls) {

		int idx = 0;
		Object dummy = null;
		TElCustomDataStorageSecurityHandler Obj = TElCustomDataStorageSecurityHandler
				.create(Cls);
		try {
			int last = getRegisteredHandlerCount() - 1;
			idx = 0;
			if (last >= idx) {
				idx -= 1;
				do {
					idx += 1;
					// On a byte-equal OID the error is thrown inside the try, so the catch frees
					// the new instance before rethrowing and nothing is added to FList.
					if (SBUtils.compareContent(getRegisteredHandler(idx)
							.getOID(), Obj.getOID())) {
						Object[] tempVar = new Object[1];
						tempVar[0] = SBStrUtils.oidToStr(Obj.getOID());
						throw new EElDataStorageSecurityHandlerError(
								SBStrUtils.format(
										"The handler (%s) already registered",
										tempVar));
					}
				} while (!(last == idx));
			}
			FList.add(Obj);
		} catch (java.lang.Throwable e) {
			Object[] tempVar2 = new Object[1];
			tempVar2[0] = Obj;
			SBUtils.freeAndNil(tempVar2);
			Obj = (TElCustomDataStorageSecurityHandler) tempVar2[0];
			throw e;
		}
	}

	public final void unregisterHandler(int Index) {
		((TElCustomDataStorageSecurityHandler) (FList.getItem(Index))).Free();
		FList.removeAt(Index);
	}

	public final TElCustomDataStorageSecurityHandler createInstance(byte[] OID) {
		TElCustomDataStorageSecurityHandler result = null;
		int idx = 0;
		int last = getRegisteredHandlerCount() - 1;
		idx = 0;
		if (last >= idx) {
			idx -= 1;
			do {
				idx += 1;
				if (SBUtils.compareContent(getRegisteredHandler(idx).getOID(),
						OID)) {
					result = getRegisteredHandler(idx).createInstance();
					return result;
				}
			} while (!(last == idx));
		}
		Object[] tempVar = new Object[1];
		tempVar[0] = SBStrUtils.oidToStr(OID);
		throw new EElDataStorageSecurityHandlerError(SBStrUtils.format(
				"The handler (%s) not found", tempVar));
	}

	public final TElCustomDataStorageSecurityHandler createInstanceFromMetadata(
			byte[] SecMetadata) {
		byte[] OID = new byte[0];
		TElCustomDataStorageSecurityHandler result = null;
		Object dummy = null;
		int res = 0;
		result = (TElCustomDataStorageSecurityHandler) null;
		TElPKCS7Message Msg = new TElPKCS7Message();
		try {
			// Any nonzero result from loadFromBuffer aborts with its code in the message; the
			// finally block still frees Msg.
			res = Msg.loadFromBuffer(SecMetadata);
			if (res != 0) {
				Object[] tempVar = new Object[1];
				tempVar[0] = res;
				throw new EElDataStorageError(SBStrUtils.format(
						"Bad security info, error %d", tempVar));
			}
			// ordinal 1: signed data, ordinal 9: custom content type
			if (Msg.getContentType().fpcOrdinal() == 1) {
				OID = Msg.getSignedData().getContentType();
			} else if (Msg.getContentType().fpcOrdinal() == 9) {
				OID = Msg.getCustomContentType();
			} else {
				throw new EElDataStorageError("Bad content type");
			}
			// An OID with no registered handler throws from createInstance, and Msg is still freed
			// by the finally block. The OID array is released right after the lookup because only
			// the handler is needed from here on.
			result = createInstance(OID);
			byte[][] tempVar2 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar2, 0);
			byte[][] __p = tempVar2;
			__p[0] = OID;
			SBUtils.releaseArray(__p);
			OID = __p[0];
			try {
				result.load(SecMetadata);
			} catch (java.lang.Exception ex) {
				// Exceptions from load that defaultExceptionHandler flags are rethrown. The others
				// are swallowed: the handler is freed through freeAndNil, and whatever the holder
				// then contains becomes the result.
				if (SBUtils.defaultExceptionHandler(ex)) {
					throw ex;
				}
				Object[] tempVar3 = new Object[1];
				tempVar3[0] = result;
				SBUtils.freeAndNil(tempVar3);
				result = (TElCustomDataStorageSecurityHandler) tempVar3[0];
			}
		} finally {
			Object[] tempVar4 = new Object[1];
			tempVar4[0] = Msg;
			SBUtils.freeAndNil(tempVar4);
			Msg = (TElPKCS7Message) tempVar4[0];
		}
		return result;
	}
}
