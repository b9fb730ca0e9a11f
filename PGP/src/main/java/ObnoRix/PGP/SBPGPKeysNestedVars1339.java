package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

// Local variables of a nested routine in SBPGPKeys
final class SBPGPKeysNestedVars1339 extends FpcBaseRecordType {
    /**
     * Frame of the enclosing routine, through which this nested routine reaches that routine's
     * variables.
     */
    public SBPGPKeysNestedVars86 parentFrame;
    public boolean Is4, hiddenIs4;

    public SBPGPKeysNestedVars1339() {
        super();
    }
}
