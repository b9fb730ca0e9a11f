/*
 * Declares an empty final class with no fields or methods.
 */
package ObnoRix.PGPLDAP;

public final class PGPLDAPBBoxJava
{
}
