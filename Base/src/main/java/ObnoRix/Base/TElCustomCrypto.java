package ObnoRix.Base;

/** The base of the crypto classes (symmetric, public key, ECIES). */
public class TElCustomCrypto extends TSBBaseObject {
}
