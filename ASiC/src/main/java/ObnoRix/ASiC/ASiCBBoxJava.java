/*
 * Package holder for an empty, final class with no members.
 */
package ObnoRix.ASiC;

public final class ASiCBBoxJava
{
}
