/*
 * An empty final class with no fields, methods or behaviour.
 */
package ObnoRix.FTPSClient;

public final class FTPSBBoxCliJava
{
}
