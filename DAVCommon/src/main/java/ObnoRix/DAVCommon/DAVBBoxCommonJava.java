/*
 * Declares a public final class that has no members of its own.
 */
package ObnoRix.DAVCommon;

public final class DAVBBoxCommonJava
{
}
