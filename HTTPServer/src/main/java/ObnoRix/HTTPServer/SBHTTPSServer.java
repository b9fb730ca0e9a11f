/*
 * Static helpers and text for the HTTPS server code: reason phrases for status codes, random byte
 * buffers, a test for multipart boundary characters, and message, JSON and HTML template
 * constants. Every member is static, and the methods keep no state between calls; each one works
 * only from its argument.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

public final class SBHTTPSServer {
  
  static final String SNotImplemented = "Not implemented";
  static final String SInvalidRequest = "Invalid client request.";
  static final String SInvalidMultipartFormContent = "Error parsing multipart/form-data content.";
  static final String SOnGetPasswordNotSet = "Unable to authorize the user: no OnGetUserPassword event handler available";
  static final String SAuthRealmNotSet = "Unable to authorize the user: AuthRealm property value not set";
  static final String SNoSessionCreated = "No session exists for current user to initialize OAuth2";
  static final String SJsonInvalidRequest = "{\"error\":\"invalid_request\"}";
  /**
   * Format string for a token response. Its specifiers take, in order, a string access token, an
   * integer lifetime, a string refresh token and a string token type, so the arguments given to a
   * formatter must follow that order and those types.
   */
  static
  final String 
    SJsonAccessToken = "{\"access_token\":\"%s\", \"expires_in\":%d, \"refresh_token\":\"%s\", \"token_type\":\"%s\"}";
  /**
   * The %NAME% markers are not formatter specifiers. They are literal tokens that must be replaced
   * by text substitution, filling in the form target, the names of the two input fields, and the
   * name and value of the hidden CSRF field.
   */
  static
  final String 
    SAuthFormTemplate = "<html><head><title>Example HTTP Login Page</title></head><body><center><h1>Enter login credentials</h2><form action=\"%URL%\" method=\"POST\">Login:<br/><input type=\"text\" name=\"%LOGIN%\"/><br/>Password:<br/><input type=\"password\" name=\"%PASSWORD%\"/><br/><input type=\"hidden\" name=\"%CSRF%\" value=\"%CSRF_TOKEN%\"/><input type=\"submit\" value=\"Login\"/></form></center></body></html>";
  /**
   * This template also uses literal %NAME% tokens. The application name and scope are shown as
   * text, and the inline script makes the Yes and No buttons set window.location to the allow or
   * deny URL.
   */
  static
  final String 
    SConfirmPageTemplate = "<html><head><title>Example OAuth2 Confirmation Page</title></head><body><center><h1>An application would like to connect to your account!</h1><h2>The application %APPNAME% would like the ability to access:</h2><h3>%SCOPE%</h3><button type=\"button\" id=\"yes\">Yes</button><button type=\"button\" id=\"no\">No</button></center><script>document.getElementById('yes').onclick = function() {window.location = \"%ALLOW_URL%\";};document.getElementById('no').onclick = function() {window.location = \"%DENY_URL%\";};</script></body></html>";
  static
  final String 
    SUnknownOAuth2Client = "Unknown OAuth2 client request";
  
  /**
   * Codes below 100 skip the switch, and any code with no case, such as 306 or 418, also keeps the
   * initial empty string; 404 gives "Not Found".
   */
  public static final String getDefaultReasonPhrase(int ResponseCode) {
    String result = "";
    if (ResponseCode >= 100) {
      switch (ResponseCode) {
        case 100: result = "Continue"; break; 
        case 101: result = "Switching Protocols"; break; 
        case 200: result = "OK"; break; 
        case 201: result = "Created"; break; 
        case 202: result = "Accepted"; break; 
        case 203: result = "Non-Authoritative Information"; break; 
        case 204: result = "No Content"; break; 
        case 205: result = "Reset Content"; break; 
        case 206: result = "Partial Content"; break; 
        case 207: result = "Multi-Status"; break; 
        case 300: result = "Multiple Choices"; break; 
        case 301: result = "Moved Permanently"; break; 
        case 302: result = "Found"; break; 
        case 303: result = "See Other"; break; 
        case 304: result = "Not Modified"; break; 
        case 305: result = "Use Proxy"; break; 
        case 307: result = "Temporary Redirect"; break; 
        case 400: result = "Bad Request"; break; 
        case 401: result = "Unauthorized"; break; 
        case 402: result = "Payment Required"; break; 
        case 403: result = "Forbidden"; break; 
        case 404: result = "Not Found"; break; 
        case 405: result = "Method Not Allowed"; break; 
        case 406: result = "Not Acceptable"; break; 
        case 407: result = "Proxy Authentication Required"; break; 
        case 408: result = "Request Time-out"; break; 
        case 409: result = "Conflict"; break; 
        case 410: result = "Gone"; break; 
        case 411: result = "Length Required"; break; 
        case 412: result = "Precondition Failed"; break; 
        case 413: result = "Request Entity Too Large"; break; 
        case 414: result = "Request-URI Too Large"; break; 
        case 415: result = "Unsupported Media Type"; break; 
        case 416: result = "Requested range not satisfiable"; break; 
        case 417: result = "Expectation Failed"; break; 
        case 423: result = "Locked"; break; 
        case 500: result = "Internal Server Error"; break; 
        case 501: result = "Not Implemented"; break; 
        case 502: result = "Bad Gateway"; break; 
        case 503: result = "Service Unavailable"; break; 
        case 504: result = "Gateway Time-out"; break; 
        case 505: result = "HTTP Version not supported"; break; 
      }
    }
    return result;
  }
  
  /**
   * SBUtils.setLength works on a one-element holder array, and the resized array is read back from
   * slot 0, which is why result is reassigned after the call. SBRandom.sbRndGenerate then fills
   * the first Size bytes, starting at offset 0.
   */
  static final byte[] generateRandomArray(int Size) {
    byte[] result = new byte[0];
    byte[][] resultHolder = new byte[1][];
    system.fpc_initialize_array_dynarr(resultHolder, 0);
    byte[][]
      resultRef = resultHolder;
    resultRef[0] = result;
    SBUtils.setLength(resultRef, Size);
    result = resultRef[0];
    SBRandom.sbRndGenerate(result, 0, Size);
    return result;
  }
  
  // Returns true for characters allowed in a multipart boundary
  static final boolean isBoundaryChar(char Ch) {
    boolean result;
    // The do-while(false) runs once, and break serves as an early exit after result is set.
    do {
      char current = Ch;
      // Accepted characters are ASCII letters a-z and A-Z, digits 0-9, space, and the punctuation
      // ' ( ) + _ , - . / : = ?; for example, '-' (45) is accepted and '"' (34) is not.
      if ((current >= (char)97 && current <= (char)122) || 
            (current >= (char)65 && current <= (char)90) || 
            (current >= (char)48 && current <= (char)57) || 
            (current == (char)32) || 
            (current == (char)39) || 
            (current == (char)40) || 
            (current == (char)41) || 
            (current == (char)43) || 
            (current == (char)95) || 
            (current == (char)44) || 
            (current == (char)45) || 
            (current == (char)46) || 
            (current == (char)47) || 
            (current == (char)58) || 
            (current == (char)61) || 
            (current == (char)63)) {result = true;
        break;}
      // Reached for every other character, including control characters and non-ASCII characters.
      result = false;
      break;
    } while (false);
    return result;
  }
}
