/*
 * Localized-name element whose constructor sets the element name to ServiceDescription; everything
 * else is inherited.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLServiceDescriptionElement extends TElSAMLLocalizedNameType {

    public TElSAMLServiceDescriptionElement() {
        super();
        super.FElementName = "ServiceDescription";
    }

    @Override
    public void Destroy() {
        super.Destroy();
    }
}
