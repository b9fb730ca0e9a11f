/*
 * Endpoint element whose only own behavior is to name itself AuthnQueryService when constructed.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLAuthnQueryServiceElement extends TElSAMLEndpointType {
  public TElSAMLAuthnQueryServiceElement()
  {
    super();
    FElementName = "AuthnQueryService";
  }

  public void Destroy()
  {
    super.Destroy();
  }
}
