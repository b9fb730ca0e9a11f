package ObnoRix.PKI;

import ObnoRix.Base.TSBBaseObject;

/**
 * The state of one operation of the PKCS#11 crypto provider on a token.
 */
public class TElPKCS11CryptoContext extends TSBBaseObject
{
}
