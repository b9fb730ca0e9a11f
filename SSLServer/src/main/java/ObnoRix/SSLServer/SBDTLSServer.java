/*
 * Package-visible DTLS constants: a cookie salt expiration period of 300000, the handshake record
 * content type, codes for ClientHello and HelloVerifyRequest, and two pairs of version bytes.
 */
package ObnoRix.SSLServer;

public final class SBDTLSServer 
{
  final static int DTLS_COOKIE_SALT_EXPIRATION_PERIOD  = 300000;
  static final byte SSL3_CT_HANDSHAKE                  = 0x16;

  // 
  // DTLS message types 
  //

  static final byte SSL3_HT_CLIENT_HELLO               	= 0x01;
  static final byte SSL3_HT_HELLO_VERIFY_REQUEST		    = 0x03;

  // 
  // DTLS versions 
  //

  static final byte DTLS_VERSION_HIGH_GOOD          = (byte)0xFE;
  static final byte DTLS_VERSION_LOW_GOOD           = (byte)0xFF;
  static final byte DTLS_VERSION_HIGH_OPENSSL       = 0x01;
  static final byte DTLS_VERSION_LOW_OPENSSL        = 0x00;

}
