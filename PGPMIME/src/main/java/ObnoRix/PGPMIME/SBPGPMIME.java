package ObnoRix.PGPMIME;

import ObnoRix.MIME.SBMIME;

/**
 * A base unit for PGP/MIME implementation
 */
public final class SBPGPMIME
{
	/**
	 * Java inlines constant fields, so reading only pmt, pme or pke values never runs this.
	 * Handlers register only when initialize() or another member is touched.
	 */
	static
	{
		initialize();
	}

	/*  PGPMIME part type flags */
	public static final byte pmtUnknown = (byte)1;

	/**
	 * Message is signed
	 */
	public static final byte pmtSigned = (byte)2;

	/**
	 * Message is encrypted
	 */
	public static final byte pmtEncrypted = (byte)4;

	/**
	 * Message is signed and encrypted
	 */
	public static final byte pmtSignedEncrypted = (byte)8;

	/**
	 * First PGPMIME-specific error code
	 */
	public static final byte pmeFirst = (byte)1;

	/**
	 * Codes are single bits from 1 to 0x100. pmeUnknown shares 1 with pmeFirst. pmeNoSigners is a
	 * byte, so it widens to -128, not 128.
	 */
	public static final byte pmeUnknown = (byte)1;

	/**
	 * Actual signed/encrypted part not found
	 */
	public static final byte pmePGPPartNotFound = (byte)2;

	/**
	 * Supplied signatures are invalid
	 */
	public static final byte pmeInvalidSignature = (byte)4;

	/**
	 * Signatures supplied cannot be verified
	 */
	public static final byte pmeUnverifiableSignature = (byte)8;

	/**
	 * No key for a supplied recipient found
	 */
	public static final byte pmeRecipientKeyNotFound = (byte)16;

	public static final byte pmeSenderKeyNotFound = (byte)32;

	/**
	 * No recipient keys supplied prior to encryption
	 */
	public static final byte pmeNoRecipients = (byte)64;

	/**
	 * No signers supplied prior to signing
	 */
	public static final byte pmeNoSigners = (byte)0x80;

	/**
	 * Neither Sign or Encrypt operation selected 
	 */
	public static final short pmeActionNotSelected = (short)0x100;

	/**
	 * Last PGPMIME-specific error code
	 */
	public static final short pmeLast = (short)0x100;

	/**
	 * First PGPKEYS-specific error code
	 */
	public static final byte pkeFirst = (byte)1;

	/**
	 * pkeUnknown shares 1 with pkeFirst, and pkeLast equals pkeNoPublicKeys (4).
	 */
	public static final byte pkeUnknown = (byte)1;

	/**
	 * Keys part not found
	 */
	public static final byte pkeKeysPartNotFound = (byte)2;

	/**
	 * No public key blocks supplied
	 */
	public static final byte pkeNoPublicKeys = (byte)4;

	/**
	 * Last PGPKEYS-specific error code
	 */
	public static final byte pkeLast = (byte)4;

	/**
	 * The static block already calls this once at class load.
	 */
	public static final void initialize()
	{
		SBMIME.RegisteredMessagePartHandlers.addHandler(TElMessagePartHandlerPGPMime.class);
		SBMIME.RegisteredMessagePartHandlers.addHandler(TElMessagePartHandlerPGPKeys.class);
	}

	/**
	 * Removes the same two handler classes initialize() adds.
	 */
	private static final void unregisterHandlers()
	{
		SBMIME.RegisteredMessagePartHandlers.removeHandler(TElMessagePartHandlerPGPMime.class);
		SBMIME.RegisteredMessagePartHandlers.removeHandler(TElMessagePartHandlerPGPKeys.class);
	}

}
