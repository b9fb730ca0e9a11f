/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package ObnoRix.SMIME;

final public class SMIMEBBoxJava
{
}
