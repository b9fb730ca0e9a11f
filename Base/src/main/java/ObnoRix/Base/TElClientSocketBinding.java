package ObnoRix.Base;

/**
 * The local end of an outgoing connection. When Port is 0 and a port range is set, the first
 * free port of PortRangeFrom..PortRangeTo is taken.
 */
public class TElClientSocketBinding extends TElCustomSocketBinding
{
	protected int FPortRangeFrom;
	protected int FPortRangeTo;

	public TElClientSocketBinding()
	{
		super();
	}

	@Override
	public void assign(TElCustomSocketBinding Source)
	{
		super.assign(Source);
		if (Source instanceof TElClientSocketBinding)
		{
			FPortRangeFrom = ((TElClientSocketBinding) Source).FPortRangeFrom;
			FPortRangeTo = ((TElClientSocketBinding) Source).FPortRangeTo;
		}
	}

	public int getPortRangeFrom()
	{
		return FPortRangeFrom;
	}

	public void setPortRangeFrom(int Value)
	{
		FPortRangeFrom = Value;
	}

	public int getPortRangeTo()
	{
		return FPortRangeTo;
	}

	public void setPortRangeTo(int Value)
	{
		FPortRangeTo = Value;
	}
}
