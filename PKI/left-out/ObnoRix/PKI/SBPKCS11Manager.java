/*
 * Holds the manager's error message texts and bBoolToArray, which wraps a single byte in a
 * one-element array.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;

final public class SBPKCS11Manager
{
	final static String SPKCS11ProviderNotOpened = "PKCS#11 storage is not opened";
	final static String SIndexOutOfBounds = "Index out of bounds";
	final static String SObjectOwnerMustBeSpecified = "An owning ElPKCS11Manager for the object must be specified";
	final static String SComponentRequiresElevatedPermissions = "The component requires elevated permissions";
	/**
	 * Returns a new one-byte array holding b; masking with 0xFF and casting back keeps the same
	 * bits.
	 */
	final static byte[] bBoolToArray(byte b)
{
	byte[] result = null;
	short val = 0;
	val = (short)(b & 0xFF);
	result = new byte[0];
	byte[][] resultRef = new byte[][] { result };
	SBUtils.setLength(resultRef,1,false);
	result = resultRef[0];
	result[0] = (byte)val;
	return result;
}

}
