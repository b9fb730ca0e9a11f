package ObnoRix.Base;

/** Raised by the symmetric ciphers: bad key or IV, wrong data length, bad padding, failed tag. */
public class EElSymmetricCryptoError extends EObnoRixError {
	public EElSymmetricCryptoError(String Message) {
		super(Message);
	}
}
