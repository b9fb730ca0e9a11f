package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The frame TElPGPHashingPool.updateText shares with its nested routine getEndOfLineIndex, which
 * uses none of its variables.
 */
final class TSBPGPMDUpdateTextVars extends FpcBaseRecordType
{
}
