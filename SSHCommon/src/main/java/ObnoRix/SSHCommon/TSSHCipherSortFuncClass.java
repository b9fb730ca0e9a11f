/*
 * Orders TElSSHCipherSortHelper items by FPriority, highest first, for use as a Comparator.
 */
package ObnoRix.SSHCommon;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

class TSSHCipherSortFuncClass extends TObject implements Comparator {

    /**
     * Priorities 5 and 2 give 2 - 5 = -3, so the item with 5 sorts first. Any other argument type
     * throws ClassCastException.
     */
    public final int compare(java.lang.Object X,java.lang.Object Y){
        int result = 0;
        TElSSHCipherSortHelper h1 = (TElSSHCipherSortHelper) (X);
        TElSSHCipherSortHelper h2 = (TElSSHCipherSortHelper) (Y);

        // higher priority sorts first
        result = h2.FPriority - h1.FPriority;

        return result;
    }

    public TSSHCipherSortFuncClass() {
    }
}
