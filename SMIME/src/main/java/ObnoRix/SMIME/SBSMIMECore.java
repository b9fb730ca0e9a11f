/*
 * Holds the S/MIME constants shared across the package, plus the routines that register the S/MIME
 * part handler and gather certificates. Loading the class runs initialize, which scans the global
 * MIME handler registry and adds TElMessagePartHandlerSMime unless a handler described as
 * SMIMECAdES is already present. bIsInit stops repeat scans. The header templates and messages
 * carry %s or %d slots for formatting. addCertificate and mergeCertStorages fill a destination
 * storage passed through a one-element array, creating a TElMemoryCertStorage in slot 0 when it is
 * still null, so the caller sees that storage after the call.
 */
package ObnoRix.SMIME;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.TElMessagePartHandler;

public final class SBSMIMECore
{
	/**
	 * Registration runs as soon as the class loads, so touching any member of this class is enough
	 * to register the handler.
	 */
	static
	{
		initialize  ();
	}


	/**
	 * Each flag is a distinct power of two, so several can be combined into one bit set; for
	 * example, smeInvalidSignature | smeNoData gives 0x48.
	 */
	public static final int smeUnknown = 0x0001;
	public static final int smeSignaturePartNotFound = 0x0002;
	public static final int smeBodyPartNotFound = 0x0004;
	public static final int smeInvalidSignature = 0x0008;
	public static final int smeSigningCertificateMismatch = 0x0010;
	public static final int smeEncryptingCertificateMismatch = 0x0020;
	public static final int smeNoData = 0x0040;
	public static final int smeInvalidMessageDigest = 0x0080;
	public static final int smeOmittedMessageDigest = 0x0100;

	public static final java.lang.String SMIME_STR_ALG_MD5 = "md5";
	public static final java.lang.String SMIME_STR_ALG_SHA1 = "sha1";
	public static final java.lang.String SMIME_STR_ALG_SHA256 = "sha256";
	public static final java.lang.String SMIME_STR_ALG_SHA384 = "sha384";
	public static final java.lang.String SMIME_STR_ALG_SHA512 = "sha512";
	public static final java.lang.String SMIME_STR_ALG_SHA3_256 = "sha3-256";
	public static final java.lang.String SMIME_STR_ALG_SHA3_384 = "sha3-384";
	public static final java.lang.String SMIME_STR_ALG_SHA3_512 = "sha3-512";
	public static final java.lang.String SMIME_STR_ALG_BLAKE2S_128 = "blake2s-128";
	public static final java.lang.String SMIME_STR_ALG_BLAKE2S_160 = "blake2s-160";
	public static final java.lang.String SMIME_STR_ALG_BLAKE2S_224 = "blake2s-224";
	public static final java.lang.String SMIME_STR_ALG_BLAKE2S_256 = "blake2s-256";
	public static final java.lang.String SMIME_STR_ALG_BLAKE2B_160 = "blake2b-160";
	public static final java.lang.String SMIME_STR_ALG_BLAKE2B_256 = "blake2b-256";
	public static final java.lang.String SMIME_STR_ALG_BLAKE2B_384 = "blake2b-384";
	public static final java.lang.String SMIME_STR_ALG_BLAKE2B_512 = "blake2b-512";

	/**
	 * The error codes sit just above the 0x14000 base and run consecutively from 0x14001 to
	 * 0x14008.
	 */
	public static final int SB_SMIME_ERROR_BASE = 0x14000;
	public static final int SB_SMIME_ERROR_NO_SIGNING_CERTIFICATE_STORAGE = 0x14001;
	public static final int SB_SMIME_ERROR_NO_SIGNING_CERTIFICATE = 0x14002;
	public static final int SB_SMIME_ERROR_HEADER_ASSEMBLING_FAILED = 0x14003;
	public static final int SB_SMIME_ERROR_NO_ENCRYPTION_CERTIFICATE_STORAGE = 0x14004;
	public static final int SB_SMIME_ERROR_NO_ENCRYPTION_CERTIFICATE = 0x14005;
	public static final int SB_SMIME_ERROR_ENCRYPTION_FAILED = 0x14006;
	public static final int SB_SMIME_ERROR_UNKNOWN_DIGEST_ALGORITHM = 0x14007;
	public static final int SB_SMIME_ERROR_SIGNING_FAILED = 0x14008;

	/**
	 * The single %s fills the charset parameter. Every header line ends in CRLF, and the tab-led
	 * line continues the folded Content-Type field.
	 */
	public static final java.lang.String CEnvelopedHeader = "Content-Type: application/pkcs7-mime; smime-type=enveloped-data;\r\n"+
		"\tname=smime.p7m; charset=\"%s\"\r\n"+
		"Content-Transfer-Encoding: base64\r\n"+
		"Content-Disposition: attachment; filename=smime.p7m\r\n";
	public static final java.lang.String CSignedHeader = "Content-Type: application/pkcs7-mime; smime-type=signed-data;\r\n"+
		"\tname=smime.p7m; charset=\"%s\"\r\n"+
		"Content-Transfer-Encoding: base64\r\n"+
		"Content-Disposition: attachment; filename=smime.p7m\r\n";
	/**
	 * Unlike the two templates above, this one has no format slot and can be written as is.
	 */
	public static final java.lang.String CSignatureHeader = "Content-Type: application/pkcs7-signature; name=smime.p7s\r\n"+
		"Content-Transfer-Encoding: base64\r\n"+
		"Content-Disposition: attachment; filename=smime.p7s\r\n";
	public static final java.lang.String SDefaultMIMEPrefix = "This is a multi-part message in MIME format";
	public static final java.lang.String SNoSigningCertificateStorage = "No signing certificate storage";
	public static final java.lang.String SNoSigningCertificate = "No signing certificate with private key "+
		"available in the storage";
	public static final java.lang.String SFailedToAssembleOriginalPartHeader = "Failed to assemble the original part header";
	public static final java.lang.String SNoEncryptionCertificateStorage = "No encryption certificate storage";
	public static final java.lang.String SNoEncryptionCertificate = "No encryption certificate available in the "+
		"storage";
	public static final java.lang.String SEncryptionFailed = "Failed to encrypt data";
	public static final java.lang.String SSigningFailed = "Failed to sign data";
	/**
	 * The %s receives the digest algorithm name that was not recognised.
	 */
	public static final java.lang.String SUnknownDigestAlgorithm = "Unknown digest algorithm specified: %s";
	/**
	 * Three %s slots are filled in order: charset, micalg value, then boundary. The boundary is
	 * quoted; micalg is not.
	 */
	static final java.lang.String CMultipartSignedHeader = "Content-Type: multipart/signed; charset=\"%s\";\r\n"+
		"\tprotocol=\"application/pkcs7-signature\"; micalg=%s;\r\n"+
		"\tboundary=\"%s\"\r\n";
	static final java.lang.String rsNotDefinedField = "Field \"%s\" not defined.";
	static final java.lang.String rsNotDefinedCertStorage = "Certificate storage not specified or the storage "+
		"is empty.";
	static final java.lang.String rsNotFindCertForSender = "Certificate needed to sign the message was not found.";
	static final java.lang.String rsDecodeNotFindCertificate = "Certificate needed to decode the message was not found.";
	static final java.lang.String rsUnsupportedValueForPropertyName = "Value \"%s\" for %s not supported";
	/**
	 * The %d slots in these messages take an integer. In rsUnsupportedCryptAlgorithm that integer
	 * is an algorithm number rather than a name.
	 */
	static final java.lang.String rsSignMessageErrorCode = "Sign message error code: %d";
	static final java.lang.String rsSignMessageErrOutSize = "Sign message error: can not calculate destination buffer "+
		"size.";
	static final java.lang.String rsUnsupportedCryptAlgorithm = "Unsupported encryption algorithm \"%d\"";
	static final java.lang.String rsCryptMessageErrorCode = "Encrypt message error code: %d";
	static final java.lang.String rsCryptMessageErrOutSize = "Encrypt message error: can not calculate destination buffer "+
		"size.";
	static final java.lang.String rsUnSignMessageErrorCode = "Verify message error code: %d";
	static final java.lang.String rsDecodeMessageErrorCode = "Decrypt message error code: %d";
	static final java.lang.String rsUnSignMessageErrOutSize = "Verify message error: can not calculate destination buffer "+
		"size.";
	static final java.lang.String rsDecodeMessageErrOutSize = "Decrypt message error: can not calculate destination buffer "+
		"size.";
	/**
	 * This flag limits registration to one pass. It is set on both exits of initialize. It has no
	 * initializer: the static block at the top has already run initialize when this line is reached.
	 */
	static boolean bIsInit;


	/**
	 * Removes the S/MIME handler class from the global registry. bIsInit is left as it is, so a
	 * later initialize call would not add the handler back.
	 */
	private static final void finalizeCore ()
	{
		SBMIME.RegisteredMessagePartHandlers.removeHandler(TElMessagePartHandlerSMime.class);
	}

	// Registers the S/MIME part handler unless a handler described as "SMIMECAdES" is already registered
	public static final void initialize ()
	{
		int I = 0;
		int Count = 0;
		java.lang.Class<? extends TElMessagePartHandler> Handler=null;
		if (!bIsInit)
		{
					// The count is read once before the loop, and each registered class is then
					// checked by its description.
					Count = SBMIME.RegisteredMessagePartHandlers.getHandlersCount();
                    for (I = 0; I <= Count - 1; I ++)
                    {
                            Handler = SBMIME.RegisteredMessagePartHandlers.getHandlerClass(I);
                            if (SBStrUtils.sameText(TElMessagePartHandler.getDescription(Handler), "SMIMECAdES"))
                            {
                                    // The flag is set before this early return, so later calls
                                    // skip the scan once a SMIMECAdES handler has been found.
                                    bIsInit = true;
                                    return;
                            }
                    }
                    // Reached only when no registered handler matched, so this path adds at most
                    // one S/MIME handler per load.
                    SBMIME.RegisteredMessagePartHandlers.addHandler(TElMessagePartHandlerSMime.class);
                    bIsInit = true;
		}
	}

	/**
	 * DestCertStorage works as an in-out reference: slot 0 may be null on entry and holds the
	 * created storage afterwards. Nothing happens, and no storage is created, when the source is
	 * null or the index lies outside 0..Count-1. For a source of 3 certificates, index 3 is
	 * ignored.
	 */
	static final void addCertificate (TElCustomCertStorage[] DestCertStorage, TElCustomCertStorage SrcCertStorage, int SrcCertIndex)
	{
		if (SrcCertStorage != null && SrcCertIndex >= 0 && SrcCertStorage.getCount() > SrcCertIndex)
		{
			if (DestCertStorage[0] == null)
			{
				DestCertStorage[0] = new TElMemoryCertStorage(null);
			}
			DestCertStorage[0].add(SrcCertStorage.getCertificate(SrcCertIndex), true);
		}
	}

	/**
	 * Copies the source certificates into the destination held in slot 0, creating that storage
	 * first when needed. A null or empty source leaves slot 0 untouched, even when slot 0 is null.
	 */
	static final void mergeCertStorages (TElCustomCertStorage[] DestCertStorage, TElCustomCertStorage SrcCertStorage, boolean bMergePubCert)
	{
		int i = 0;
                int j = 0;
                boolean bIsPKSrc = false;
                TElX509Certificate cerSrc=null;
                if (SrcCertStorage != null && SrcCertStorage.getCount() != 0)
		{
			if (DestCertStorage[0] == null)
			{
				DestCertStorage[0] = new TElMemoryCertStorage(null);
			}
                        // The source count is read once, so the loop bounds do not follow later
                        // changes to the source.
                        int lastIndex = SrcCertStorage.getCount() - 1;
                        for (i = 0; i <= lastIndex; i ++)
                        {
                                cerSrc = SrcCertStorage.getCertificate(i);
                                bIsPKSrc = cerSrc.getPrivateKeyExists();
                                bMergePubCert  = true;
                                if (bMergePubCert || bIsPKSrc)
                                {
                                        // a certificate with a private key replaces the same certificate without one
                                        if (bIsPKSrc)
                                        {
                                                // Example: if the destination holds certificate C
                                                // without a key and the source holds C with its key,
                                                // the keyless entry at index j is removed and the
                                                // keyed one is added next. If the destination copy
                                                // already has a key, nothing is removed before the
                                                // add.
                                                j = DestCertStorage[0].indexOf(cerSrc);
                                                if ((j >= 0) && !DestCertStorage[0].getCertificate(j).getPrivateKeyExists())
                                                {
                                                        DestCertStorage[0].remove(j);
                                                }
                                        }
                                        DestCertStorage[0].add(SrcCertStorage.getCertificate(i), true);
                                }
                        }
		}
	}
}
