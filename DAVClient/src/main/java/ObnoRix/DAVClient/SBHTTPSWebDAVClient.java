/*
 * Declares an empty final class that holds no members or state.
 */
package ObnoRix.DAVClient;

public final class SBHTTPSWebDAVClient
{
}
