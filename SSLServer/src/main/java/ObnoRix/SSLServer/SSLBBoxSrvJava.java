/*
 * Final class with no members; it declares nothing beyond its name.
 */
package ObnoRix.SSLServer;

public final class SSLBBoxSrvJava 
{
}
