/*
 * Declares an empty final class with no fields or methods in ObnoRix.Mail.
 */
package ObnoRix.Mail;

public final class MAILBBoxJava {
}
