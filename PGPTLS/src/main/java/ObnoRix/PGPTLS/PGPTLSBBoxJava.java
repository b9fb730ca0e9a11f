/*
 * Empty final class in this package that declares no fields or methods.
 */
package ObnoRix.PGPTLS;

public final class PGPTLSBBoxJava {}
