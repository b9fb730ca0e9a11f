package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Frame of the SBPGPKeys routine enclosing the one SBPGPKeysNestedVars1339 belongs to; it shares
 * no variables of its own.
 */
final class SBPGPKeysNestedVars86 extends FpcBaseRecordType
{
}
