package ObnoRix.SAMLCommon;

public class TElSAMLManageNameIDResponseElement extends TElSAMLStatusResponseType
{
    public TElSAMLManageNameIDResponseElement()
    {
        super();
        // Fixes the element name to ManageNameIDResponse; everything else comes from
        // TElSAMLStatusResponseType.
        super.FElementName = "ManageNameIDResponse";
    }

    public void Destroy()
    {
        super.Destroy();
    }

    static 
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }
}
