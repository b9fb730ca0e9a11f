/*
 * Grows a base stream by a fixed size when constructed and hands out part streams, each over a
 * window of that added region. Parts are created by acquirePart and freed one at a time by
 * releasePart, or all together by releaseAllParts, which Destroy runs before it frees the list and
 * the lock. The parts take the same FCS lock for each read and write, so one lock serializes both
 * list changes and all I/O on the shared base stream.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

public class TElMultipartStreamAccess extends TSBBaseObject
{
protected ArrayList FAcquiredParts;
protected TElSharedResource FCS;
protected TElStream FBaseStream;
protected long FSize;
/**
 * Base length before growth; parts add it to their positions, so a part's StartPos 0 maps to the
 * first appended byte.
 */
protected long FOrigSize;

protected final void releaseAllParts(){
	TElStream Stream = null;
	
	FCS.waitToWrite();
	try{
		for (int i = 0, stop = FAcquiredParts.getCount(); i < stop; i++){
			Stream = (TElStream)FAcquiredParts.getItem(i);
			// The slot is emptied before its stream is freed, so the list holds no freed object
			// while the loop runs.
			FAcquiredParts.setItem(i, null);
			Object[] os = new Object[]{ Stream };
			SBUtils.freeAndNil(os);
			Stream = (TElStream)os[0];
		}
		FAcquiredParts.clear();
	}
	finally{
		FCS.done();
	}
}

public TElMultipartStreamAccess(TElStream Stream, long Size){
	super();
	FAcquiredParts = new ArrayList();
	FCS = new TElSharedResource();
	FBaseStream = Stream;
	FSize = Size;
	FOrigSize = FBaseStream.getLength();
	// The base is extended now; with an original length of 100 and Size 50 it becomes 150, and
	// parts address bytes 100 to 149.
	FBaseStream.setLength(FOrigSize + Size);
}

public void Destroy(){
	releaseAllParts();
	Object[] os = new Object[]{ FAcquiredParts };
	SBUtils.freeAndNil(os);
	FAcquiredParts = (ArrayList)os[0];
	Object[] os1 = new Object[]{ FCS };
	SBUtils.freeAndNil(os1);
	FCS = (TElSharedResource)os1[0];
	FBaseStream = null;
	super.Destroy();
}


public final TElStream acquirePart(long StartPos, long Size){
	TElStream result = null;
	
	FCS.waitToWrite();
	try{
		result = new TElMultipartStreamPart(this,FBaseStream,FOrigSize,StartPos,Size);
		FAcquiredParts.add(result);
	}
	finally{
		FCS.done();
	}
	return result;
}

public final void releasePart(TElStream Stream){
	int Idx = 0;
	
	FCS.waitToWrite();
	try{
		Idx = FAcquiredParts.indexOf(Stream);
		// A stream not in the list, such as one already released, is skipped and not freed again.
		if (Idx >= 0){
			FAcquiredParts.removeAt(Idx);
			Object[] os = new Object[]{ Stream };
			SBUtils.freeAndNil(os);
			Stream = (TElStream)os[0];
		}
	}
	finally{
		FCS.done();
	}
}

public TElMultipartStreamAccess(){
}

}
