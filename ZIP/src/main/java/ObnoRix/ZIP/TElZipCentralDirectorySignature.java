/*
 * Reads a signature record whose body is a 16-bit length followed by that many bytes. load
 * requests the 2-byte length, and dataAvailable adds the length to FBytesNeeded once it arrives.
 * bodyLoaded then parses the bytes after the length with a temporary
 * TElZipEntitySignatureExtension. It copies the version, hash algorithm, issuer name, serial
 * number and signature into this object's fields, which the getters, the setters and assign then
 * work on.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElZipCentralDirectorySignature extends TElZipEntity 
{
	protected int FVersion = 1;

	protected int FHashAlgorithm = 32772;

	protected byte[] FIssuerName = SBUtils.emptyArray();

	protected byte[] FSerialNumber = SBUtils.emptyArray();

	protected byte[] FSignature = SBUtils.emptyArray();

	/**
	 * Reports 0 whatever has been loaded.
	 */
	public int getBodySize() 
	{
		int result = 0;
		result = 0;
		return result;
	}

	protected void bodyLoaded() 
	{
		TElZipEntitySignatureExtension Ext = null;
		Ext = new TElZipEntitySignatureExtension();

		try
		{
			// The length passed is FBytesNeeded - 2, which is the value read from the 2-byte
			// prefix, so a zero prefix passes an empty range.
			Ext.loadFromBuffer(super.FInputSpool, 2, super.FBytesNeeded - 2);
			FVersion = Ext.getVersion();
			FHashAlgorithm = Ext.getHashAlgorithm();
			// Ext is freed in the finally block below, so only the values taken here through
			// cloneArray remain on this object. The finally also frees Ext when parsing throws,
			// and in that case the base bodyLoaded is not reached.
			FIssuerName = SBUtils.cloneArray(Ext.getIssuerName());
			FSerialNumber = SBUtils.cloneArray(Ext.getSerialNumber());
			FSignature = SBUtils.cloneArray(Ext.getSignature());

		}
		finally
		{
			{
				Object[] objRef = new Object[1];
				objRef[0] = Ext;
				SBUtils.freeAndNil(objRef);
				Ext = (TElZipEntitySignatureExtension)objRef[0];
			}

		}
		super.bodyLoaded();
		return;
	}

	public final byte[] getCentralSignature() 
	{
		byte[] result = null;
		result = FSignature;
		return result;
	}

	public final void setCentralSignature(byte[] Value) 
	{
		// Unlike assign, this stores the caller's array reference as given, without going through
		// cloneArray.
		FSignature = Value;
	}

	public void Destroy() 
	{
		{
			// Each array field is passed to releaseArray in a one-element holder, and whatever the
			// helper leaves in it is stored back into the field.
			byte[][] issuerRef = new byte[1][];
			system.fpc_initialize_array_dynarr(issuerRef, 0);
			issuerRef[0] = FIssuerName;
			SBUtils.releaseArray(issuerRef);
			FIssuerName = issuerRef[0];
		}
		{
			byte[][] serialRef = new byte[1][];
			system.fpc_initialize_array_dynarr(serialRef, 0);
			serialRef[0] = FSerialNumber;
			SBUtils.releaseArray(serialRef);
			FSerialNumber = serialRef[0];
		}
		{
			byte[][] signatureRef = new byte[1][];
			system.fpc_initialize_array_dynarr(signatureRef, 0);
			signatureRef[0] = FSignature;
			SBUtils.releaseArray(signatureRef);
			FSignature = signatureRef[0];
		}
		super.Destroy();
		return;
	}

	public void assign(TElZipEntity Source) 
	{
		super.assign(Source);
		if(!(Source instanceof TElZipCentralDirectorySignature))
			throw new EElZipError("Invalid type cast");
		FVersion = ((TElZipCentralDirectorySignature)Source).FVersion;
		FHashAlgorithm = ((TElZipCentralDirectorySignature)Source).FHashAlgorithm;
		// The array fields are taken through cloneArray here, while the setters store the given
		// reference directly.
		FIssuerName = SBUtils.cloneArray(((TElZipCentralDirectorySignature)Source).FIssuerName);
		FSerialNumber = SBUtils.cloneArray(((TElZipCentralDirectorySignature)Source).FSerialNumber);
		FSignature = SBUtils.cloneArray(((TElZipCentralDirectorySignature)Source).FSignature);
		return;
	}

	public void assignTo(TElZipEntity Dest) 
	{
		if(!(Dest instanceof TElZipCentralDirectorySignature))
			throw new EElZipError("Invalid type cast");
		((TElZipCentralDirectorySignature)Dest).assign(this);
		return;
	}

	public void load(TObject UserData) 
	{
		super.load(UserData);
		super.FBytesNeeded = 2;
	}

	public void save(TObject UserData) 
	{
		throw new EElZipError("Not implemented");
	}

	public void dataAvailable() 
	{
		super.dataAvailable();
		if(this.FBytesNeeded == this.FDataInSpool)
		{
			if(super.FBytesNeeded == 2)
				super.FBytesNeeded += SBZipUtils.bufferToUINT16(super.FInputSpool, 0);
			if(this.FDataInSpool == this.FBytesNeeded)
				bodyLoaded();
		}
	}

	public int getVersion() 
	{
		int result = 0;
		result = FVersion;
		return result;
	}

	public int getHashAlgorithm() 
	{
		int result = 0;
		result = FHashAlgorithm;
		return result;
	}

	public void setHashAlgorithm(int value) 
	{
		FHashAlgorithm = value;
	}

	public byte[] getIssuerName() 
	{
		byte[] result = null;
		result = FIssuerName;
		return result;
	}

	public void setIssuerName(byte[] value) 
	{
		FIssuerName = value;
	}

	public byte[] getSerialNumber() 
	{
		byte[] result = null;
		result = FSerialNumber;
		return result;
	}

	public void setSerialNumber(byte[] value) 
	{
		FSerialNumber = value;
	}

}
