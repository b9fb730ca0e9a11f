/*
 * Empty final class that holds no state and no behaviour.
 */
package ObnoRix.SMIMECAdES;

public final class SMIMECAdESBBoxJava
{
}
