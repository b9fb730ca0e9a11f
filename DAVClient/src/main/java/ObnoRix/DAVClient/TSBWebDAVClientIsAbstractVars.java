/*
 * Declares an empty record-style class whose only member is a no-argument constructor.
 */
package ObnoRix.DAVClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBWebDAVClientIsAbstractVars extends FpcBaseRecordType
{
public TSBWebDAVClientIsAbstractVars () { }	
}
