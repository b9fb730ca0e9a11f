/*
 * Record holding one TElVCard reference; fpcDeepCopy copies that reference into the target, so
 * both records share the same card object.
 */
package ObnoRix.DAVClient;

import ObnoRix.DAVCommon.TElVCard;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSBVCardReference extends org.freepascal.rtl.FpcBaseRecordType
{
    public TElVCard Value;
    
    
    public final void fpcDeepCopy(FpcBaseRecordType result)
    {
        TSBVCardReference copy = null;
        copy = (TSBVCardReference)result;
        copy.Value = Value;
    }
    
}
