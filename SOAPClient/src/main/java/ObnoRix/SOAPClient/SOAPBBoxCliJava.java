/*
 * Declares an empty final class with no members or behaviour.
 */
package ObnoRix.SOAPClient;

public final class SOAPBBoxCliJava
{
}
