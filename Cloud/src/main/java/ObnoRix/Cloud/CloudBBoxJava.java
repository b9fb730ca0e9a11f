/*
 * Empty public final class with no members, so it only names a type.
 */
package ObnoRix.Cloud;

public final class CloudBBoxJava
{
  
}


/* CloudBBoxJava */
