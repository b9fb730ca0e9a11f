/*
 * Record type passed by parseSignature to trimWhitespace; it holds no fields.
 */
package ObnoRix.MIME;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBDomainKeysParseSignatureVars extends FpcBaseRecordType
{

    public TSBDomainKeysParseSignatureVars()
    {
    }
}
