/*
 * Holds one certificate request in one of three forms: a tagged request object, raw CRMF message
 * bytes, or an externally defined request object. It moves that request to and from an ASN.1
 * context tag. loadFromTag picks the form from the tag id and fills only that form. saveToTag and
 * getType check the forms in the same order: tagged request first, then a non-empty CertReqMsg,
 * then the external request. Loading never clears the other forms, so a form set earlier can still
 * take precedence afterwards.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElTaggedRequest extends TSBBaseObject 
{
	TElTaggedCertificationRequest FTaggedCertificationRequest = null;
	byte[] FCertReqMsg;
	TElExternallyDefinedCertificationRequest FExternallyDefinedCertificationRequest = null;

	/**
	 * The order of the checks sets the precedence. If FTaggedCertificationRequest is set and
	 * FCertReqMsg holds 10 bytes, the result is trtPKCS10. trtUnknown comes back only when all
	 * three forms are absent or empty.
	 */
	final TSBTaggedRequestType getType()
	{
		TSBTaggedRequestType result = TSBTaggedRequestType.trtUnknown;
		if (FTaggedCertificationRequest == null)
		{
			// A null array counts as length 0, so null and empty both fall through to the
			// external-request check.
			if ((FCertReqMsg != null ? FCertReqMsg.length : 0) <= 0)
			{
				if (getExternallyDefinedCertificationRequest() == null)
				{
					result = TSBTaggedRequestType.trtUnknown;
				}
				else
				{
					result = TSBTaggedRequestType.trtExternal;
				}
			}
			else
			{
				result = TSBTaggedRequestType.trtCRMF;
			}
		}
		else
		{
			result = TSBTaggedRequestType.trtPKCS10;
		}
		return result;
	}
	
	public final TElTaggedCertificationRequest getTaggedCertificationRequest()
	{
		TElTaggedCertificationRequest result = null;
		try
		{
			result = FTaggedCertificationRequest;
		}
		finally
		{
		}
		return result;
	}
	
	public final void setTaggedCertificationRequest(TElTaggedCertificationRequest Value)
	{
		FTaggedCertificationRequest = Value;
	}
	
	/**
	 * Returns the stored array reference itself, not a new array.
	 */
	public final byte[] getCertReqMsg()
	{
		byte[] result = new byte[0];
		try
		{
			result = FCertReqMsg;
		}
		finally
		{
		}
		return result;
	}
	
	public final void setCertReqMsg(byte[] Value)
	{
		FCertReqMsg = SBUtils.cloneArray(Value);
	}
	
	public final TElExternallyDefinedCertificationRequest getExternallyDefinedCertificationRequest()
	{
		TElExternallyDefinedCertificationRequest result = null;
		try
		{
			result = FExternallyDefinedCertificationRequest;
		}
		finally
		{
		}
		return result;
	}
	
	public final void setExternallyDefinedCertificationRequest(TElExternallyDefinedCertificationRequest Value)
	{
		FExternallyDefinedCertificationRequest = Value;
	}
	
	protected final void loadFromTag(TElASN1ConstrainedTag Tag)
	{
		// Sz carries the CRMF encoding size from the sizing call to the allocation and then to the
		// final trim.
		int Sz = 0;
		// [0] = PKCS#10, [1] = CRMF, [2] = externally defined request
		if (!((TElASN1CustomTag)Tag).checkType((byte)-96, true))
		{
			if (!((TElASN1CustomTag)Tag).checkType((byte)-95, true))
			{
				if (!((TElASN1CustomTag)Tag).checkType((byte)-94, true))
				{
					throw new EElCertificateRequestError("Invalid full PKI request data");
				}
				else
				{
					// Loads into the object that is already assigned, or into a new one when none is.
					if (FExternallyDefinedCertificationRequest == null)
						FExternallyDefinedCertificationRequest = new TElExternallyDefinedCertificationRequest();
					FExternallyDefinedCertificationRequest.loadFromTag(Tag);
				}
			}
			else
			{
				// Clears FCertReqMsg first. Each single-element holder lets the SBUtils or Tag
				// call replace the array reference, which is then copied back to the field.
				byte[][] msgRef = new byte[1][];
				system.fpc_initialize_array_dynarr(msgRef, 0);
				byte[][] msg = msgRef;
				msg[0] = FCertReqMsg;
				SBUtils.setLength(msg, 0);
				FCertReqMsg = msg[0];
				Sz = 0;
				// the first call only obtains the required size, the second one writes the data
				byte[][] msgRef1 = new byte[1][];
				system.fpc_initialize_array_dynarr(msgRef1, 0);
				byte[][] msg1 = msgRef1;
				msg1[0] = FCertReqMsg;
				int[] sz = new int[1];
				sz[0] = Sz;
				Tag.saveToBuffer(msg1, 0, sz);
				FCertReqMsg = msg1[0];
				Sz = sz[0];
				byte[][] msgRef2 = new byte[1][];
				system.fpc_initialize_array_dynarr(msgRef2, 0);
				byte[][] msg2 = msgRef2;
				msg2[0] = FCertReqMsg;
				// Allocates exactly the size reported by the sizing call, for example 300 bytes,
				// before the real write.
				SBUtils.setLength(msg2, Sz);
				FCertReqMsg = msg2[0];
				byte[][] msgRef3 = new byte[1][];
				system.fpc_initialize_array_dynarr(msgRef3, 0);
				byte[][] msg3 = msgRef3;
				msg3[0] = FCertReqMsg;
				int[] sz1 = new int[1];
				sz1[0] = Sz;
				Tag.saveToBuffer(msg3, 0, sz1);
				FCertReqMsg = msg3[0];
				Sz = sz1[0];
				// Trims the array to the count reported by the second write, so FCertReqMsg holds
				// only the written bytes.
				byte[][] msgRef4 = new byte[1][];
				system.fpc_initialize_array_dynarr(msgRef4, 0);
				byte[][] msg4 = msgRef4;
				msg4[0] = FCertReqMsg;
				SBUtils.setLength(msg4, Sz);
				FCertReqMsg = msg4[0];
			}
		}
		else
		{
			// Always creates a new object here, replacing any previous reference, unlike the
			// external branch, which reuses an assigned one.
			FTaggedCertificationRequest = new TElTaggedCertificationRequest();
			FTaggedCertificationRequest.loadFromTag(Tag);
		}
	}
	
	protected final void saveToTag(TElASN1ConstrainedTag Tag)
	{
		if (FTaggedCertificationRequest == null)
		{
			// Both tests reduce to "the array is non-empty". A null or 0-length FCertReqMsg goes
			// on to the external branch.
			if (((FCertReqMsg != null ? FCertReqMsg.length : 0) != 0) && ((FCertReqMsg != null ? FCertReqMsg.length : 0) > 0))
			{
				// The stored CRMF bytes must parse as an ASN.1 tag or "Wrong parameters set" is
				// raised. On success the tag is renumbered to the CRMF id that loadFromTag
				// accepts.
				if (!Tag.loadFromBuffer(FCertReqMsg, 0, FCertReqMsg != null ? FCertReqMsg.length : 0))
				{
					throw new EElCertificateRequestError("Wrong parameters set");
				}
				else
				{
					((TElASN1CustomTag)Tag).setTagId((byte)-95);
				}
			}
			else
			{
				if (FExternallyDefinedCertificationRequest != null)
				{
					FExternallyDefinedCertificationRequest.saveToTag(Tag);
				}
				else
				{
					// Reached when no form is set, so saving an empty request fails.
					throw new EElCertificateRequestError("Wrong parameters set");
				}
			}
		}
		else
		{
			FTaggedCertificationRequest.saveToTag(Tag);
		}
	}
	
	public TElTaggedRequest()
	{
		super();
		FCertReqMsg = SBUtils.emptyArray();
	}
	
	@Override
	public void Destroy()
	{
		// Only the two object forms are freed here, and each freeAndNil call leaves its field with
		// whatever value the holder returns.
		if (FTaggedCertificationRequest != null)
		{
			Object[] FTmp0 = new Object[1];
			FTmp0[0] = FTaggedCertificationRequest;
			SBUtils.freeAndNil(FTmp0);
			FTaggedCertificationRequest = (TElTaggedCertificationRequest) FTmp0[0];
		}
		if (FExternallyDefinedCertificationRequest != null)
		{
			Object[] FTmp1 = new Object[1];
			FTmp1[0] = FExternallyDefinedCertificationRequest;
			SBUtils.freeAndNil(FTmp1);
			FExternallyDefinedCertificationRequest = (TElExternallyDefinedCertificationRequest) FTmp1[0];
		}
		super.Destroy();
	}
	
	public final TSBTaggedRequestType getRequestType()
	{
		TSBTaggedRequestType result = TSBTaggedRequestType.trtUnknown;
		try
		{
			result = getType();
		}
		finally
		{
		}
		return result;
	}

	
}
