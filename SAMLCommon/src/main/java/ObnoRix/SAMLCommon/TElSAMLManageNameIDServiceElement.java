package ObnoRix.SAMLCommon;

public class TElSAMLManageNameIDServiceElement extends TElSAMLEndpointType
{
    public TElSAMLManageNameIDServiceElement()
    {
        super();
        // Fixes the element name to ManageNameIDService; everything else comes from
        // TElSAMLEndpointType.
        super.FElementName = "ManageNameIDService";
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
