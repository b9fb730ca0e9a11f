/*
 * Presents a window of the owner's base stream as a stream of its own: position 0 maps to base
 * offset BaseSize + StartPos, and the length stays at Size. Read and write take the owner's lock
 * and seek the shared base stream to the absolute offset on every call, because other parts move
 * the same base position. They then cut the count to the bytes left in the window. Seek and
 * setPosition keep the position within 0 to Size.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;

public class TElMultipartStreamPart extends TElStream
{
protected TElMultipartStreamAccess FOwner;
protected TElStream FBaseStream;
protected long FStartPos;
protected long FSize;
protected long FBaseSize;
protected long FCurrOffset;

public TElMultipartStreamPart(TElMultipartStreamAccess Owner, TElStream BaseStream, long BaseSize, long StartPos, long Size){
	super();
	FOwner = Owner;
	FBaseStream = BaseStream;
	FStartPos = StartPos;
	FBaseSize = BaseSize;
	FSize = Size;
	FCurrOffset = 0;
	return;
}

public void Destroy(){
	FOwner = null;
	FBaseStream = null;
	super.Destroy();
}


public int read(byte [] Buffer, int Offset, int Count){
	int result = 0;
	
	FOwner.FCS.waitToWrite();
	try{
		// With BaseSize 100, StartPos 20 and FCurrOffset 5, this seeks to base offset 125.
		FBaseStream.seek((FStartPos + FCurrOffset) + FBaseSize,TSBSeekOrigin.soFromBeginning);
		// With Size 30 and offset 25, a request for 10 bytes becomes 5; at the end of the window
		// it becomes 0.
		result = (int)SBUtils.min(Count,FSize - FCurrOffset);
		result = FBaseStream.read(Buffer,Offset,result);
		// Advances by the bytes the base actually returned, which may be fewer than requested.
		FCurrOffset += result;
	}
	finally{
		FOwner.FCS.done();
	}
	return result;
}

public void write(byte [] Buffer, int Offset, int Count){
	long Cnt = 0;
	
	FOwner.FCS.waitToWrite();
	try{
		FBaseStream.seek((FStartPos + FCurrOffset) + FBaseSize,TSBSeekOrigin.soFromBeginning);
		Cnt = SBUtils.min(Count,FSize - FCurrOffset);
		FBaseStream.write(Buffer,Offset,(int)Cnt);
		// Advances by the clamped count, not by any figure reported back from the base write.
		FCurrOffset += Cnt;
	}
	finally{
		FOwner.FCS.done();
	}
}


public long seek(long Offset, TSBSeekOrigin Origin){
	long result = 0;
	
	// 0 = from beginning, 1 = from current, 2 = from end
	switch(Origin.fpcOrdinal())
	{
		case 0:
		{
			FCurrOffset = SBUtils.max(SBUtils.min(Offset,FSize),0);
			break;
		}

		case 1:
		{
			// Relative moves are clamped too: offset 25 plus 10 with Size 30 gives 30.
			FCurrOffset = SBUtils.max(SBUtils.min(Offset + FCurrOffset,FSize),0);
			break;
		}

		case 2:
		{
			// Offset is measured back from Size, so -5 with Size 30 gives 25; any positive offset
			// gives Size.
			FCurrOffset = SBUtils.max(SBUtils.min(Offset + FSize,FSize),0);
			break;
		}

	}
	result = FCurrOffset;
	return result;
}

public long getLength(){
	long result = 0;
	
	result = FSize;
	return result;
}

public void setLength(long NewSize){
	// The window size is set at construction, and this call leaves it unchanged.
	return;
}

public long getPosition(){
	long result = 0;
	
	result = FCurrOffset;
	return result;
}

public void setPosition(long Pos){
	FCurrOffset = SBUtils.max(SBUtils.min(Pos,FSize),0);
}

public TElMultipartStreamPart(){
}

}
