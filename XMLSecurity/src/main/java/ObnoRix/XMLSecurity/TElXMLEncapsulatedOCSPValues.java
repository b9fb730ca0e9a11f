package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TSBInteger;

import java.util.IdentityHashMap;

/**
 * The EncapsulatedOCSPValue elements of a XAdES OCSPValues element (each the DER of an
 * OCSPResponse), with the responses they hold (read on first use, freed with the list).
 */
public class TElXMLEncapsulatedOCSPValues extends TElXMLEncapsulatedPKIDataList
{
	protected IdentityHashMap<TElXMLEncapsulatedPKIData, TElOCSPResponse> FResponses =
		new IdentityHashMap<TElXMLEncapsulatedPKIData, TElOCSPResponse>();

	@Override
	public void clear()
	{
		for (TElOCSPResponse Response : FResponses.values())
			Response.Free();
		FResponses.clear();
		super.clear();
	}

	/**
	 * The DER of an OCSP response.
	 */
	static byte[] encode(TElOCSPResponse Response)
	{
		TSBInteger Size = new TSBInteger();
		Response.save(null, 0, Size);
		byte[] Buf = new byte[Size.value];
		Response.save(Buf, 0, Size);
		return java.util.Arrays.copyOf(Buf, Size.value);
	}

	public final int addOCSPResponse(TElOCSPResponse Response, short AVersion)
	{
		TElXMLEncapsulatedPKIData Data = new TElXMLEncapsulatedPKIData(AVersion, "EncapsulatedOCSPValue");
		Data.FData = encode(Response);
		return add(Data);
	}

	public final TElOCSPResponse getOCSPResponse(int Index)
	{
		TElXMLEncapsulatedPKIData Data = getPKIData(Index);
		TElOCSPResponse Response = FResponses.get(Data);
		if (Response == null)
		{
			Response = new TElOCSPResponse();
			byte[] Buf = Data.getData();
			Response.load(Buf, 0, Buf.length);
			FResponses.put(Data, Response);
		}
		return Response;
	}
}
