package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Buffer settings of a socket: the sizes of the system send and receive buffers (0 keeps the
 * system's), and whether the receive buffer grows by BuffersAdjustStep, within MinBufferSize and
 * MaxBufferSize, while reads keep filling it. Settings made with an owner are applied to the owner
 * at once; others are applied to a socket through TElSocket.applySettings.
 */
public class TElSocketSettings extends TObject
{
	protected TElSocket FOwner;
	protected boolean FAutoAdjustBuffersSize = false;
	protected double FBuffersAdjustStep = 1.5;
	protected int FMaxBufferSize = 1048576;
	protected int FMinBufferSize = 16384;
	protected int FRecvBufferSize = 0;
	protected int FSendBufferSize = 0;

	public TElSocketSettings(TElSocket Owner)
	{
		super();
		FOwner = Owner;
	}

	public void assign(TElSocketSettings Source)
	{
		FAutoAdjustBuffersSize = Source.FAutoAdjustBuffersSize;
		FBuffersAdjustStep = Source.FBuffersAdjustStep;
		FMaxBufferSize = Source.FMaxBufferSize;
		FMinBufferSize = Source.FMinBufferSize;
		FRecvBufferSize = Source.FRecvBufferSize;
		FSendBufferSize = Source.FSendBufferSize;
		changed();
	}

	protected final void changed()
	{
		if (FOwner != null)
			FOwner.applySettings(this);
	}

	public boolean getAutoAdjustBuffersSize()
	{
		return FAutoAdjustBuffersSize;
	}

	public void setAutoAdjustBuffersSize(boolean Value)
	{
		FAutoAdjustBuffersSize = Value;
		changed();
	}

	public double getBuffersAdjustStep()
	{
		return FBuffersAdjustStep;
	}

	public void setBuffersAdjustStep(double Value)
	{
		FBuffersAdjustStep = Value;
		changed();
	}

	public int getMaxBufferSize()
	{
		return FMaxBufferSize;
	}

	public void setMaxBufferSize(int Value)
	{
		FMaxBufferSize = Value;
		changed();
	}

	public int getMinBufferSize()
	{
		return FMinBufferSize;
	}

	public void setMinBufferSize(int Value)
	{
		FMinBufferSize = Value;
		changed();
	}

	public int getRecvBufferSize()
	{
		return FRecvBufferSize;
	}

	public void setRecvBufferSize(int Value)
	{
		FRecvBufferSize = Value;
		changed();
	}

	public int getSendBufferSize()
	{
		return FSendBufferSize;
	}

	public void setSendBufferSize(int Value)
	{
		FSendBufferSize = Value;
		changed();
	}
}
