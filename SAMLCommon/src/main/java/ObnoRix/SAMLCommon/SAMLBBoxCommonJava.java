/*
 * Empty final class with no members or behaviour.
 */
package ObnoRix.SAMLCommon;

public final class SAMLBBoxCommonJava {
}
