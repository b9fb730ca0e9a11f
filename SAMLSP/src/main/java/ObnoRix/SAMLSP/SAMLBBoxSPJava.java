/*
 * Declares an empty final class with no fields, methods or explicit constructor.
 */
package ObnoRix.SAMLSP;

public final class SAMLBBoxSPJava {
}
