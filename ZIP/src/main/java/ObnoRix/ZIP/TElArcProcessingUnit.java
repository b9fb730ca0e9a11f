/*
 * Base unit of a processing chain: each unit takes blocks through processBlock and passes what it
 * produces to doOutputData, which forwards them to one sink. Callers run initializeProcessing,
 * then processBlock for each block, then finalizeProcessing. Subclasses extend these three and
 * call the base versions so the counters and the in-progress flag stay correct. The sink is the
 * next unit, the output stream or the output event, and FWrittenData totals the bytes handed on.
 * The base processBlock does nothing.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public class TElArcProcessingUnit extends TObject
{

	/*
	  Protected core methods
	*/
	protected void doOutputData(byte[] Buffer, int Index, int Size)
	{
		// A next unit takes precedence over the stream, and the stream over the event. With none
		// of them set, the data is dropped but still counted in FWrittenData.
		if (FOutputProcessingUnit == null)
		{
			if (FOutputStream == null)
			{
				// method.code is null when no handler has been set.
				if (FOutputEvent.method.code != null)
					FOutputEvent.invoke(this, Buffer, Index, Size);
			}
			else
				FOutputStream.write(Buffer, Index, Size);
		}
		else
		{
			// The size travels in a one-element array so the receiving unit can report a size
			// back, and that reported value is what is added to FWrittenData.
			int[] ref = new int[1];
			ref[0] = Size;
			FOutputProcessingUnit.processBlock(Buffer, Index, ref);
			Size = ref[0];
		}
		FWrittenData += Size;
	}

	/*
	  Properties
	*/
	protected TSBArcWriteEvent FOutputEvent = new TSBArcWriteEvent();
	protected TSBArcReadEvent FOnRead = new TSBArcReadEvent();
	protected TSBArcWriteEvent FOnWrite = new TSBArcWriteEvent();
	protected TElStream FOutputStream;
	protected TElArcProcessingUnit FOutputProcessingUnit;
	protected long FProcessedData;
	protected long FWrittenData;
	protected boolean FProcessingInProgress;

	/*
	  Constructor & destructor
	*/
	
	public TElArcProcessingUnit()
	{
		FOutputEvent = new TSBArcWriteEvent(); 
		FOnRead = new TSBArcReadEvent(); 
		FOnWrite = new TSBArcWriteEvent(); 
		(new TSBArcWriteEvent()).fpcDeepCopy(FOutputEvent);
		FOutputStream = null;
		FOutputProcessingUnit = null;
		FProcessedData = 0;
		FWrittenData = 0;
		FProcessingInProgress = false;
	}

	@Override
	public void Destroy()
	{
		// Only the references are dropped; the stream and the next unit are not destroyed here, so
		// whoever created them must release them.
		FOutputStream = null;
		FOutputProcessingUnit = null;
		super.Destroy();
	}
	
    public void initializeProcessing()
	{
		// Both counters restart for each run, so totals from an earlier run are lost once this is
		// called.
		FProcessedData = 0;
		FWrittenData = 0;
		FProcessingInProgress = true;
	}
	
    public void processBlock(byte[] Buffer, int Index, int[] Size)
    {
    }

    public void finalizeProcessing()
	{
		FProcessingInProgress = false;
	}

	//---------------------------------------------------------------------------
	public TSBArcWriteEvent getOutputEvent()
	{
		// Returns a separate holder filled by fpcDeepCopy, not the field itself.
		TSBArcWriteEvent result = new TSBArcWriteEvent();
		((FpcBaseProcVarType)FOutputEvent).fpcDeepCopy(result);
		return result;
	}

	//---------------------------------------------------------------------------
	public void setOutputEvent(TSBArcWriteEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOutputEvent);
	}

	//---------------------------------------------------------------------------
	public TElStream getOutputStream()
	{
		TElStream result = null;
		result = FOutputStream;
		return result;
	}

	//---------------------------------------------------------------------------
	public void setOutputStream(TElStream value)
	{
		FOutputStream = value;
	}

	//---------------------------------------------------------------------------
	public TElArcProcessingUnit getOutputProcessingUnit()
	{
		TElArcProcessingUnit result = null;
		result = FOutputProcessingUnit;
		return result;
	}

	//---------------------------------------------------------------------------
	public void setOutputProcessingUnit(TElArcProcessingUnit value)
	{
		FOutputProcessingUnit = value;
	}

	//---------------------------------------------------------------------------
	public long getProcessedData()
	{
		long result = 0;
		result = FProcessedData;
		return result;
	}

	//---------------------------------------------------------------------------
	public void setProcessedData(long value)
	{
		FProcessedData = value;
	}

	//---------------------------------------------------------------------------
	public long getWrittenData()
	{
		long result = 0;
		result = FWrittenData;
		return result;
	}

	//---------------------------------------------------------------------------
	public void setWrittenData(long value)
	{
		FWrittenData = value;
	}

	//---------------------------------------------------------------------------
	
}
