/*
 * Holds one message constant for the WebSocket server code.
 */
package ObnoRix.HTTPServer;

public final class SBWebSocketServer {
  
  static final String SWrongControl = "Wrong control type. Must be an instance of TElSSLServer.";
}
