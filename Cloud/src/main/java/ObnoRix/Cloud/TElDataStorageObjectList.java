/*
 * Items are added through the protected add, read by index, and freed by clear or Destroy, so the
 * list owns what it holds.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElDataStorageObjectList extends TSBBaseObject {
	protected ArrayList FList = new ArrayList();

	protected final void add(TElCustomDataStorageObject O) {
		FList.add(O);
	}

	public final TElCustomDataStorageObject getObject(int Index) {
		TElCustomDataStorageObject result = null;
		result = (TElCustomDataStorageObject) (FList.getItem(Index));
		return result;
	}

	public final int getCount() {
		int count = 0;
		int result = FList.getCount();
		return result;
	}

	@Override
	public void Destroy() {
		// clear runs first because it frees each stored object, which needs FList still alive.
		clear();
		Object[] tempVar = new Object[1];
		tempVar[0] = FList;
		SBUtils.freeAndNil(tempVar);
		FList = (ArrayList) tempVar[0];
		super.Destroy();
	}

	public final void clear() {
		int idx = 0;
		int last = FList.getCount() - 1;
		idx = 0;
		if (last >= idx) {
			idx -= 1;
			do {
				// Each object is freed here and the list is emptied afterwards, leaving getCount
				// at 0 and no references to freed objects.
				idx += 1;
				((TElCustomDataStorageObject) (FList.getItem(idx))).Free();
			} while (!(last == idx));
		}
		((java.util.ArrayList<Object>) (FList)).clear();
	}

	public TElDataStorageObjectList() {
		super();
	}
}
