/*
 * Declares an empty final class with no fields or methods.
 */
package ObnoRix.SFTPClient;

public final class SFTPBBoxCliJava 
{
}
