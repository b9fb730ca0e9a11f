package ObnoRix.DAVClient;

import ObnoRix.DAVCommon.TElVCard;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSBVCardReference extends org.freepascal.rtl.FpcBaseRecordType
{
    public TElVCard Value;
    
    
    static
    {
        fpc_init_typed_consts_helper();
    }
    
    /**
     * Only the reference is copied, so both records share the same TElVCard instance.
     */
    public final void fpcDeepCopy(FpcBaseRecordType result)
    {
        TSBVCardReference copy = null;
        copy = (TSBVCardReference)result;
        copy.Value = Value;
    }
    
    
    public static void fpc_init_typed_consts_helper()
    {
    }
}
