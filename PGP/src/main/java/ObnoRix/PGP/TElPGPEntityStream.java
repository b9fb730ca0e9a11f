/*
 * Wraps one PGP entity so that it runs inside the stream pipeline. initialize points the entity's
 * read, write and finish events at this object's handlers, puts the entity in async mode, empties
 * the internal buffer and starts the load. From then on, the entity pulls input through
 * onEntityRead and pushes its output through onEntityWrite to the stream output. dataAvailable
 * passes notifications on to the entity, and onEntityFinish calls any onFinish listener.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.TObject;

public class TElPGPEntityStream extends TElPGPStream {

	
	TElPGPEntity FEntity;
	
	/**
	 * Buffer is a one-element holder, so readFromInput may replace the array itself. Written and
	 * Last hand the results back to the entity, and FProcessedLength grows by each count that is
	 * delivered.
	 */
	final void onEntityRead( TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int [] Written, TSBBoolean Last ) {
		byte[][] Buf = new byte[1][];
		Buf[0] = Buffer[0];
		int I = readFromInput(Buf, MaxSize, Last);
		Buffer[0] = Buf[0];
		Written[0] = I;
		FProcessedLength += Written[0];
	}
	
	final void onEntityWrite( TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size ) {
	
		writeToOutput(Buffer, Index, Size);
	}
	
	final void onEntityFinish(TObject Sender) {
		nFinalize();
		if (FOnFinish.method.code != null) FOnFinish.invoke(this);
   	}
	
	@Override
	protected void initialize() {
		try {
			FProcessedLength = 0;
			
			// An entity exists only when the byte constructor was used, so without one the stream
			// finishes at once.
			if (FEntity == null) {
				nFinalize();
				if (FOnFinish.method.code != null) FOnFinish.invoke(this);
			}
			else {
				// The descriptors "[[B" and "[I" name byte[][] and int[], so that the handler
				// signatures can be matched by reflection.
				FEntity.setOnRead(  new TSBPGPReadEvent (this, "onEntityRead", new Class[] { TObject.class, TObject.class, Class.forName("[[B"),  int.class, Class.forName("[I"),  TSBBoolean.class }) );
				FEntity.setOnWrite( new TSBPGPWriteEvent(this, "onEntityWrite",new Class[] { TObject.class, TObject.class, Class.forName("[B"),   int.class,  int.class }) );
				FEntity.setOnFinish(new TNotifyEvent	(this, "onEntityFinish", new Class[] { TObject.class }) );
	   			FEntity.setAsyncMode(true);
	   			byte [][]Buf = new byte[1][];
	   			Buf[0] = FBuffer;
	   			// Empties FBuffer before the load, so the entity never reads stale bytes.
	   			SBUtils.setLength(Buf, 0);
	   			FBuffer = Buf[0];
				FEntity.load(null, null);
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
		
	}
	
	@Override
	protected void processBlock(byte [] Buffer, int Index, int Size) {}
	
	@Override
	protected void nFinalize() {}
	
	
	public TElPGPEntityStream() {
		super();
	}
	
	public TElPGPEntityStream(byte PktType) {
		super();
		
		FEntity = SBPGPEntities.createEntity((byte)(PktType & 255));
	}
	
	
	@Override
	public void Destroy() {
		Object[] os = new Object[] { FEntity };
		SBUtils.freeAndNil(os);
		FEntity = (TElPGPEntity)os[0];
		super.Destroy();
	}
	
	@Override
	public void dataAvailable() {
		FEntity.dataAvailable();
	}
	
	
	//  Returns an inner entity 
	public TElPGPEntity getEntity() {
		TElPGPEntity result = null;
		
		result = FEntity;
		
		return result;
	}
	
	
	
	/**
	 * Throws any Throwable, including checked ones such as ClassNotFoundException from
	 * Class.forName, without declaring it, because the generic cast is unchecked.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
