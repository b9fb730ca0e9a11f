/*
 * Gives the endpoint element the name NameIDMappingService; all other behaviour is inherited from
 * TElSAMLEndpointType.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLNameIDMappingServiceElement extends TElSAMLEndpointType {
    
    public TElSAMLNameIDMappingServiceElement() 
    {
        super.FElementName = "NameIDMappingService";
    }

    public void Destroy() 
    {
        super.Destroy();
    }


}
