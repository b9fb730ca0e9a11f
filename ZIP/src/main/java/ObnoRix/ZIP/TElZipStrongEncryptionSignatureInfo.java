/*
 * Holds the signer details of a ZIP strong-encryption signature. loadFromExtension fills the
 * issuer name, serial number, signature bytes and hash algorithm from FSignatureExtension, so that
 * extension must be filled before the call. Callers set the content hash and the signing
 * certificate themselves. Destroy frees the extension and the issuer and releases the byte arrays.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Represents the type encapsulation of the ZIP Strong Encryption Signature extension.
 */
public class TElZipStrongEncryptionSignatureInfo extends TObject
{
	protected TElZipEntitySignatureExtension FSignatureExtension;

	protected TElRelativeDistinguishedName FIssuer = new TElRelativeDistinguishedName();
	protected byte[] FSerialNumber;
	protected byte[] FSignatureData;
	protected int FHashAlgorithm;
	protected byte[] FContentHash;
	protected TElX509Certificate FSigningCertificate;
	/**
	 * Throws EElZipError with the invalid-signature code in three cases: the issuer bytes fail to
	 * parse, they do not hold exactly one constructed field, or that field cannot be loaded as a
	 * distinguished name.
	 */
	protected final void loadFromExtension()
	{
		byte[] Buf = new byte[0];
		TElASN1ConstrainedTag Tag = null;
		Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			Buf = FSignatureExtension.getIssuerName();

			// A null issuer buffer is passed with length 0 instead of being dereferenced.
			if (!Tag.loadFromBuffer(Buf, 0, (Buf != null) ? Buf.length : 0))
				throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_SIGNATURE_DATA, "Invalid signature data");
			else
			{
				if ((Tag.getCount() != 1) || (Tag.getField(0).getIsConstrained() == false))
					throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_SIGNATURE_DATA, "Invalid signature data");

				if (!FIssuer.loadFromTag((TElASN1ConstrainedTag)(Object)Tag.getField(0), false))
					throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_SIGNATURE_DATA, "Invalid signature data");
			}

			FSerialNumber = SBZipUtils.reverseBuffer(FSignatureExtension.getSerialNumber());
			FSignatureData = SBZipUtils.reverseBuffer(FSignatureExtension.getSignature());
			FHashAlgorithm = FSignatureExtension.getHashAlgorithm();
			// Clearing the certificate keeps one chosen for an earlier signature from being paired
			// with the newly loaded signer data.
			FSigningCertificate = null;
		}
		finally
		{
			// Freeing the tag in finally releases it even when a parse error is thrown above.
			Object[] tagRef = new Object[]{Tag};
			SBUtils.freeAndNil(tagRef);
			Tag = (TElASN1ConstrainedTag)tagRef[0];
		}
	}


	public TElZipStrongEncryptionSignatureInfo()
	{
		super();
		FSignatureExtension = new TElZipEntitySignatureExtension();
		// Starting with empty arrays means the getters return empty data before a load.
		// FContentHash stays null until setContentHash is called.
		FSerialNumber = SBUtils.emptyArray();
		FSignatureData = SBUtils.emptyArray();
		FHashAlgorithm = 0;
		FSigningCertificate = null;
	}

	@Override
	public void Destroy()
	{
		Object[] issuerRef = new Object[]{FIssuer};
		SBUtils.freeAndNil(issuerRef);
		FIssuer = (TElRelativeDistinguishedName)issuerRef[0];
		Object[] extensionRef = new Object[]{FSignatureExtension};
		SBUtils.freeAndNil(extensionRef);
		FSignatureExtension = (TElZipEntitySignatureExtension)extensionRef[0];
		// Each array goes into a one-element holder so releaseArray can replace the reference, and
		// the result is written back to the field.
		byte[][] serialArray = new byte[1][];
		system.fpc_initialize_array_dynarr(serialArray, 0);
		byte[][] serialRef = serialArray;
		serialRef[0] = FSerialNumber;
		SBUtils.releaseArray(serialRef);
		FSerialNumber = serialRef[0];
		byte[][] signatureArray = new byte[1][];
		system.fpc_initialize_array_dynarr(signatureArray, 0);
		byte[][] signatureRef = signatureArray;
		signatureRef[0] = FSignatureData;
		SBUtils.releaseArray(signatureRef);
		FSignatureData = signatureRef[0];
		byte[][] hashArray = new byte[1][];
		system.fpc_initialize_array_dynarr(hashArray, 0);
		byte[][] hashRef = hashArray;
		hashRef[0] = FContentHash;
		SBUtils.releaseArray(hashRef);
		FContentHash = hashRef[0];
		// The certificate reference is only dropped here, not freed.
		FSigningCertificate = null;
		super.Destroy();
	}

	public TElRelativeDistinguishedName getIssuer()
	{
		return FIssuer;
	}

	public byte[] getSerialNumber()
	{
		byte[] result = new byte[0];
		// The stored array itself is returned, not a copy, so changes made by a caller alter this
		// object's serial number.
		result = FSerialNumber;
		return result;
	}

	public byte[] getSignatureData()
	{
		return FSignatureData;
	}

	public int getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	public byte[] getContentHash(){
		return FContentHash;
	}

	public void setContentHash(byte[] Value){
		FContentHash = Value;
	}

	public TElX509Certificate getSigningCertificate(){
		return FSigningCertificate;
	}

	public void setSigningCertificate(TElX509Certificate Value){
		FSigningCertificate = Value;
	}

}
