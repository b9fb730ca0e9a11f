/*
 * Static helpers build DER pieces for an OCSP responder: a nonce extension, an encoded
 * distinguished name, the outer response with its status and optional basic response, an algorithm
 * identifier whose parameters depend on the key type, and a SHA-1 hash of a certificate's public
 * key. Values that SBUtils helpers must resize or replace are passed in single-element arrays, and
 * the new reference is read back from slot 0 afterwards. The methods share no state and can be
 * called in any order.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBOCSPCommon;
import ObnoRix.Base.SBSHA;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TMessageDigest160;

public final class SBOCSPServer
{
	public static int osoIncludeVersion = 1;

	/* Writes a DER-encoded nonce extension. */
	final static byte[] writeNonce(byte[] value)
	{
		byte[] result = new byte[0];

		// The nonce OID and OCTET STRING form a SEQUENCE, which is enclosed in an outer SEQUENCE.
		
		byte[] seq = new byte[0];

		byte[][] items = new byte[0][];
		byte[][][] results;
		try
		{
			// Wrapping items lets setLength replace the array reference; reading results[0] back
			// picks up the two-slot array.
			results = new byte[][][] { items }; 
			SBUtils.setLength(results, 2);
			items = results[0];

			items[0] = SBASN1.writeOID(TByteArrayConst.assign(SBOCSPCommon.SB_OCSP_OID_NONCE));
			items[1] = SBASN1.writeOctetString(value);

			seq = SBASN1.writeArraySequence(items);

			// Shrinking items to one slot is harmless because the OID and OCTET STRING pair is
			// already encoded in seq.
			results = new byte[][][] { items }; 
			SBUtils.setLength(results, 1);
			items = results[0];
			items[0] = seq;
			result = SBASN1.writeArraySequence(items);
		}
		finally
		{
			seq = new byte[0];
			items = new byte[0][];
		}

		return result;
	}

	final static byte[] writeName(TElRelativeDistinguishedName n)
	{
		byte[] result = new byte[0];
		
		TElASN1ConstrainedTag tag = null;

		int length = 0;

		byte[][] results;
		int[] ints;

		tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			// The finally block frees tag even if saveToTag or saveToBuffer throws.
			n.saveToTag(tag);
			length = 0;

			// First call obtains the required size, second call writes the data.
			results = new byte[][] { result }; 
			ints = new int[] { length }; 
			((TElASN1CustomTag)(tag)).saveToBuffer(results, ints);
			result = results[0];
			length = ints[0];

			results = new byte[][] { result }; 
			SBUtils.setLength(results, length);
			result = results[0];

			results = new byte[][] { result }; 
			ints = new int[] { length }; 
			((TElASN1CustomTag)(tag)).saveToBuffer(results, ints);
			result = results[0];
			length = ints[0];

			// The last setLength trims result to the byte count that the second saveToBuffer call
			// reported.
			results = new byte[][] { result }; 
			SBUtils.setLength(results, length);
			result = results[0];
		}
		finally
		{
			// freeAndNil works on the array slot, so reading it back leaves the local tag cleared
			// as well.
			Object[] objects = new Object[] { tag };
			SBUtils.freeAndNil(objects);
			tag = (TElASN1ConstrainedTag)objects[0];
		}

		return result;
	}

	/* Writes a DER-encoded response. */
	final static byte[] writeResponse(int responseStatus, byte[] basicResponse)
	{
		byte[] result = new byte[0];
		
		byte[][] seq = new byte[0][];

		byte[] status = new byte[0];
		byte[] basicResp = new byte[0];

		byte[][][] lists;
		byte[][] results;
		byte[][] results2;
		
		try
		{
			lists = new byte[][][] { seq }; 
			SBUtils.setLength(lists, 2);
			seq = lists[0];

			results = new byte[][] { status }; 
			SBUtils.setLength(results, 3);
			status = results[0];
			// The three bytes form a complete ENUMERATED value; for example, status 6 gives 0A 01
			// 06. Only the low byte of responseStatus is kept.
			status[0] = 10; /* ENUMERATED tag */
			status[1] = 1; /* Length */
			status[2] = (byte)(responseStatus & 0xff);

			// A null or empty basicResponse skips this block, and the result is then a SEQUENCE
			// holding only the status.
			if ((basicResponse != null ? basicResponse.length : 0) > 0)
			{
				seq[0] = SBASN1.writeOID(TByteArrayConst.assign(SBOCSPCommon.SB_OCSP_OID_BASIC_RESPONSE));
				seq[1] = SBASN1.writeOctetString(basicResponse);
				// The basic-response OID and the OCTET STRING wrapping basicResponse are sequenced
				// and then placed under an explicit tag, producing the responseBytes element.
				basicResp = SBASN1.writeExplicit(SBASN1.writeArraySequence(seq));

				results = new byte[][] { seq[0] }; 
				results2 = new byte[][] { seq[1] }; 
				SBUtils.releaseArrays(results, results2);
				seq[0] = results[0];
				seq[1] = results2[0];
				
				lists = new byte[][][] { seq }; 
				// seq is emptied once its encodings are released, so the rebuild below starts from
				// a fresh array whose first slot receives the status.
				SBUtils.setLength(lists, 0);
				seq = lists[0];
			}

			lists = new byte[][][] { seq }; 
			SBUtils.setLength(lists, 1);
			seq = lists[0];
			seq[0] = status;

			if ((basicResponse != null ? basicResponse.length : 0) > 0)
			{
				lists = new byte[][][] { seq }; 
				SBUtils.setLength(lists, 2);
				seq = lists[0];
				
				seq[1] = basicResp;
			}

			result = SBASN1.writeArraySequence(seq);
			
			results = new byte[][] { seq[0] };
			SBUtils.releaseArray(results);
			seq[0] = results[0];
			// seq has a second element only when a basic response was appended, so that slot is
			// released just in that case.
			if ((seq != null ? seq.length : 0) == 2)
			{
				results = new byte[][] { seq[1] };
				SBUtils.releaseArray(results);
				seq[1] = results[0];
			}
		}
		finally
		{
			seq = new byte[0][];
			results = new byte[][] { status }; 
			results2 = new byte[][] { basicResp }; 
			SBUtils.releaseArrays(results, results2);
			status = results[0];
			basicResp = results2[0];
		}

		return result;
	}

	/* Calculates a SHA1 digest and returns it as a byte array. */
	final static byte[] sha1Digest(byte[] data)
	{
		TMessageDigest160 dg = new TMessageDigest160();
		byte[] result = new byte[0];

		// hashSHA1 returns a digest value that is deep-copied into dg and then turned into a
		// 20-byte array.
		SBSHA.hashSHA1(data).fpcDeepCopy(dg);
		result = SBUtils.digestToBinary160(dg);
		return result;
	}

	/* Writes DER-encoded hash algorithm. */
	final static byte[] writeHashAlgorithm(byte[] Hash_Oid, TElPublicKeyMaterial KeyMaterial)
	{
		byte[] result = new byte[0];
		
		byte[][] fields = new byte[0][];

		byte[][] dsaFields =  new byte[0][];

		byte[][][] lists;
		byte[][] results;
		byte[][] results2;

		try
		{
			lists = new byte[][][] { fields }; 
			SBUtils.setLength(lists, 2);
			fields = lists[0];

			fields[0] = SBASN1.writeOID(Hash_Oid);
			// Every key that is not DSA takes this branch, but the PSS and OAEP cases cast
			// KeyMaterial to TElRSAKeyMaterial, so the key must be an RSA key when the OID maps to
			// 11 or 12.
			if (!(KeyMaterial instanceof TElDSAKeyMaterial))
			{
				if (SBConstants.getSigAlgorithmByOID(Hash_Oid) == 11) /* RSA-PSS */
					fields[1] = TElRSAKeyMaterial.writePSSParams(((TElRSAKeyMaterial)(KeyMaterial)).getClass(), 
																 ((TElRSAKeyMaterial)(KeyMaterial)).getHashAlgorithm(), 
																 ((TElRSAKeyMaterial)(KeyMaterial)).getSaltSize(), 
																 ((TElRSAKeyMaterial)(KeyMaterial)).getMGFAlgorithm(), 
																 ((TElRSAKeyMaterial)(KeyMaterial)).getTrailerField());
				else if (SBConstants.getSigAlgorithmByOID(Hash_Oid) == 12) /* RSA-OAEP */
					fields[1] = TElRSAKeyMaterial.writeOAEPParams(((TElRSAKeyMaterial)(KeyMaterial)).getClass(), 
																  ((TElRSAKeyMaterial)(KeyMaterial)).getHashAlgorithm(), 
																  ((TElRSAKeyMaterial)(KeyMaterial)).getMGFAlgorithm(), 
																  ((TElRSAKeyMaterial)(KeyMaterial)).getStrLabel());
				else
					fields[1] = SBASN1.writeNULL();
			}
			else
			{
				lists = new byte[][][] { dsaFields }; 
				SBUtils.setLength(lists, 3);
				dsaFields = lists[0];

				// The DSA parameters are encoded as a SEQUENCE of the integers P, Q and G, in that
				// order.
				dsaFields[0] = SBASN1.writeInteger(((TElDSAKeyMaterial)(KeyMaterial)).getP(), (byte) 2);
				dsaFields[1] = SBASN1.writeInteger(((TElDSAKeyMaterial)(KeyMaterial)).getQ(), (byte) 2);
				dsaFields[2] = SBASN1.writeInteger(((TElDSAKeyMaterial)(KeyMaterial)).getG(), (byte) 2);
				fields[1] = SBASN1.writeArraySequence(dsaFields);
			}

			result = SBASN1.writeArraySequence(fields);
			
			results = new byte[][] { fields[0] };
			results2 = new byte[][] { fields[1] };
			SBUtils.releaseArrays(results, results2);
			fields[0] = results[0];
			fields[1] = results2[0];

			// dsaFields has three slots only after the DSA branch has run, so its encodings are
			// released only then; otherwise it is still empty.
			if ((dsaFields != null ? dsaFields.length : 0) == 3)
			{
				results = new byte[][] { dsaFields[0] };
				results2 = new byte[][] { dsaFields[1] };
				byte[][] results3 = new byte[][] { dsaFields[2] };
				SBUtils.releaseArrays(results, results2, results3);
				dsaFields[0] = results[0];
				dsaFields[1] = results2[0];
				dsaFields[2] = results3[0];
			}

		}
		finally
		{
			fields = new byte[0][];
			dsaFields = new byte[0][];
		}

		return result;
	}

	/* Returns a SHA-1 hash of the certificate's public key blob. */
	final static byte[] publicKeyHash(TElX509Certificate cert)
	{
		byte[] result = new byte[0];
		
		byte[] publicKeyBlob = new byte[0];
		
		byte[][] results;
		
		results = new byte[][] { publicKeyBlob }; 
		// getPublicKeyBlob fills the wrapped slot, which is read back before it is hashed.
		cert.getPublicKeyBlob(results);
		publicKeyBlob = results[0];

		result = sha1Digest(publicKeyBlob);
		results = new byte[][] { publicKeyBlob };
		// The blob is released after hashing because only the digest is returned.
		SBUtils.releaseArray(results);
		publicKeyBlob = results[0];
		
		return result;
	}

	public SBOCSPServer()
	{
		super();
	}
}
