package ObnoRix.SAMLCommon;

/**
 * Endpoint element that only sets its name; all content and parsing come from TElSAMLEndpointType.
 */
public class TElSAMLNameIDMappingServiceElement extends TElSAMLEndpointType {

    static
    {
        fpc_init_typed_consts_helper();
    }
    
    public TElSAMLNameIDMappingServiceElement() 
    {
        super.FElementName = "NameIDMappingService";
    }

    public void Destroy() 
    {
        super.Destroy();
    }



    public static void fpc_init_typed_consts_helper() {}
}
