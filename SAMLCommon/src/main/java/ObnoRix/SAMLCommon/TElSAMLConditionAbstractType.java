/*
 * Common base type for the SAML condition elements held by a Conditions element.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLConditionAbstractType extends TElSAMLElement {
}
