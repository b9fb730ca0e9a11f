/*
 * Keeps a registry of encoding handler prototypes keyed by OID and builds new handlers from it.
 * registerHandler stores one instance per handler class and refuses a duplicate OID.
 * createInstance finds the first prototype whose OID bytes match and asks it for a fresh instance.
 * The factory owns the prototypes in FList and frees them on unregister and on Destroy.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElDataStorageEncodingHandlersFactory extends TSBBaseObject {
	protected ArrayList FList = new ArrayList();

	public final TElCustomDataStorageEncodingHandler getRegisteredHandler(int Index) {
		TElCustomDataStorageEncodingHandler result = null;
		result = (TElCustomDataStorageEncodingHandler) (FList.getItem(Index));
		return result;
	}

	public final int getRegisteredHandlerCount() {
		int count = 0;
		int result = FList.getCount();
		return result;
	}

	@Override
	public void Destroy() {
		// The index starts one below zero and is bumped before each use, so the loop visits 0 to
		// last; when the list is empty, last is -1 and the loop is skipped.
		int idx = 0;
		int last = FList.getCount() - 1;
		idx = 0;
		if (last >= idx) {
			idx -= 1;
			do {
				idx += 1;
				((TElCustomDataStorageEncodingHandler) (FList.getItem(idx)))
						.Free();
			} while (!(last == idx));
		}
		// The list goes through a one-element holder so freeAndNil can replace the field's value.
		Object[] tempVar = new Object[1];
		tempVar[0] = FList;
		SBUtils.freeAndNil(tempVar);
		FList = (ArrayList) tempVar[0];
		super.Destroy();
	}

	public final void registerHandler(Class<? extends TElCustomDataStorageEncodingHandler> Cls) {

		int idx = 0;
		Object dummy = null;
		TElCustomDataStorageEncodingHandler Obj = TElCustomDataStorageEncodingHandler
				.create(Cls);
		try {
			int last = getRegisteredHandlerCount() - 1;
			idx = 0;
			if (last >= idx) {
				idx -= 1;
				do {
					idx += 1;
					// A duplicate OID throws inside the try, so the catch below frees the new
					// prototype before the error escapes and nothing is added to FList.
					if (SBUtils.compareContent(getRegisteredHandler(idx)
							.getOID(), Obj.getOID())) {
						Object[] tempVar = new Object[1];
						tempVar[0] = SBStrUtils.oidToStr(Obj.getOID());
						throw new EElDataStorageEncodingHandlerError(
								SBStrUtils
										.format("The encoding handler (%s) already registered",
												tempVar));
					}
				} while (!(last == idx));
			}
			FList.add(Obj);
		} catch (java.lang.Throwable e) {
			Object[] tempVar2 = new Object[1];
			tempVar2[0] = Obj;
			SBUtils.freeAndNil(tempVar2);
			Obj = (TElCustomDataStorageEncodingHandler) tempVar2[0];
			throw e;
		}
	}

	public final void unregisterHandler(int Index) {
		((TElCustomDataStorageEncodingHandler) (FList.getItem(Index))).Free();
		FList.removeAt(Index);
	}

	/**
	 * With no registered handlers, or no match, control falls through to the not-found error.
	 */
	public final TElCustomDataStorageEncodingHandler createInstance(byte[] OID) {
		TElCustomDataStorageEncodingHandler result = null;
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
		throw new EElDataStorageEncodingHandlerError(SBStrUtils.format(
				"The encoding handler (%s) not found", tempVar));
	}

	public final TElCustomDataStorageEncodingHandler createInstance(byte[] OID,
			byte[] Params) {
		TElCustomDataStorageEncodingHandler result = null;
		Object dummy = null;
		result = createInstance(OID);
		try {
			// If loading the parameters fails, the new instance is freed and the error is
			// rethrown, so a half-loaded handler is not returned.
			result.internalLoad(Params);
		} catch (java.lang.Throwable e) {
			result.Free();
			throw e;
		}
		return result;
	}

	public TElDataStorageEncodingHandlersFactory() {
		registerHandler(TElZlibDataStorageEncodingHandler.class);
	}
}
