/*
 * Declares a public final class SBPGPSSH that has no fields, constructors or methods.
 */
package ObnoRix.PGPSSH;

public final class SBPGPSSH
{


}
