/*
 * Empty final class with no members, so it holds no state and no behaviour.
 */
package ObnoRix.HTTPServer;

public final class HTTPBBoxSrvJava {
}
