package ObnoRix.SAMLCommon;

/*
*                   SAMLAuthzServiceElement 
*/
public class TElSAMLAuthzServiceElement extends TElSAMLEndpointType {
}
