/*
 * Declares an empty final class with no fields, methods or state.
 */
package ObnoRix.DAVClient;

public final class DAVBBoxCliJava
{
}
