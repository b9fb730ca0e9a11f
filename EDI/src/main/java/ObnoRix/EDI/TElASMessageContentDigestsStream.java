/*
 * Passes written bytes on to a real stream while feeding them to a TElASMessageContentDigests. The
 * main constructor calls init on the digests, and each write hashes the bytes before forwarding
 * them. Destroy calls finish, so digest values are ready only after Destroy.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;

class TElASMessageContentDigestsStream extends TElMemoryStream 
{
	TElStream FRealStream;
	TElASMessageContentDigests FDigests;
	public TElASMessageContentDigestsStream(TElStream RealStream, TElASMessageContentDigests Digests) 
	{
		super();
		FRealStream = RealStream;
		FDigests = Digests;
		FDigests.init();
	}
	
	public void Destroy() 
	{
		// The digests object is finished here but not freed: the caller keeps it and reads the
		// values from it.
		if (FDigests != null)
		{
			FDigests.finish();
			FDigests = null;
		}
		
		FRealStream = null;
		super.Destroy();
	}
	
	public void write(byte[] Buffer, int Offset, int Count)
	{
		FDigests.update(Buffer, Offset, Count);
		FRealStream.write(Buffer, Offset, Count);
	}
	
	public TElASMessageContentDigestsStream() 
	{
		super();
	}
	
	public TElASMessageContentDigestsStream(byte[] Buffer, int Offset, int Count) 
	{
		super(Buffer, Offset, Count);
	}
	
	public TElASMessageContentDigestsStream(java.io.InputStream Stream) 
	{
		super(Stream);
	}
	
	public TElASMessageContentDigestsStream(java.io.InputStream InStream, java.io.OutputStream OutStream) 
	{
		super(InStream, OutStream);
	}
}
