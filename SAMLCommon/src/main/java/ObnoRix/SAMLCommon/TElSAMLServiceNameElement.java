/*
 * Localized-name element that its constructor names ServiceName; all other behavior comes from the
 * base type.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLServiceNameElement extends TElSAMLLocalizedNameType {

    public TElSAMLServiceNameElement() {
        super();
        super.FElementName = "ServiceName";
    }

    @Override
    public void Destroy() {
        super.Destroy();
    }
}
