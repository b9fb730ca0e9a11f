/*
 * Adds no members; it is the shared type that attribute statements store.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLAttributeType extends TElSAMLElement
{
}
