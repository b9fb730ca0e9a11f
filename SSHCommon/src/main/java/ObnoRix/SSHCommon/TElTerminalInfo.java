/*
 * Keeps a terminal description: column and row counts, pixel width and height, a 159-entry table
 * of 16-bit opcode values, and a terminal type name. The defaults are 80 by 24 and "vt100".
 * Listeners are stored as event wrappers in a list. The four size setters call notifyChange unless
 * beginUpdate is in effect, and endUpdate clears that flag and notifies once. Opcodes are
 * addressed by a 1-based byte index, and changing them fires no notification. Destroy frees every
 * wrapper before the inherited cleanup.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.TMethod;

public class TElTerminalInfo extends TSBBaseObject 
{

	int FCols;

	int FRows;

	int FWidth;

	int FHeight;

	/**
	 * Slot k holds the opcode with index k+1, so the indices run from 1 to 159.
	 */
	short[] FOpcodes = new short[159];

	/**
	 * A single flag, not a counter: nested beginUpdate calls are undone by the first endUpdate.
	 */
	boolean FUpdating;

	boolean FParentIsClient;

	byte[] FTerminalType;

	ArrayList FChangeNotifications;

	/**
	 * Calls each registered event in list order, passing this object as sender. A null entry fails
	 * the instanceof test and is skipped.
	 */
	protected final void notifyChange()
	{
		int I = 0;
		TSBChangeNotification P = null;
		for (I = 0; I <= FChangeNotifications.getCount() - 1; ++I)
		{
			P = (TSBChangeNotification)FChangeNotifications.getItem(I);
			if (P instanceof TSBChangeNotification)
				P.E.invoke(this);
		}
	}

	/**
	 * Frees the wrappers before emptying the list; clearing alone would leave them unfreed.
	 */
	protected final void clearNotifications()
	{
		int I = 0;
		for (I = 0; I <= FChangeNotifications.getCount() - 1; ++I)
			((TSBChangeNotification)FChangeNotifications.getItem(I)).Free();
		FChangeNotifications.clear();
	}

	/**
	 * Throws EElTerminalException through rethrow, so this method needs no throws clause whatever
	 * kind of exception that is.
	 */
	protected final void raiseInvalidOpcodeException()
	{
		try
		{
			throw new EElTerminalException("Invalid OPCODE index");
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	final public void setCols(int Cols)
	{
		FCols = Cols;
		if (!FUpdating)
			notifyChange();
	}

	final public void setWidth(int Width)
	{
		FWidth = Width;
		if (!FUpdating)
			notifyChange();
	}

	final public void setRows(int Rows)
	{
		FRows = Rows;
		if (!FUpdating)
			notifyChange();
	}

	final public void setHeight(int Height)
	{
		FHeight = Height;
		if (!FUpdating)
			notifyChange();
	}

	final public short getOpcode(byte Index)
	{
		short result = 0;
		// The byte is read unsigned and shifted to a zero base. Index 1 reads slot 0, and
		// (byte)159, which is -97 as a signed byte, reads slot 158. Index 0, or any index from 160
		// to 255, falls outside the array and throws ArrayIndexOutOfBoundsException.
		result = FOpcodes[(Index & 0xff) - 1];
		return result;
	}

	final public void setOpcode(byte Index, short Value)
	{
		FOpcodes[(Index & 0xff) - 1] = Value;
	}

	final public String getTerminalType()
	{
		String result = "";
		result = SBUtils.stringOfBytes(FTerminalType);
		return result;
	}

	final public void setTerminalType(String AValue)
	{
		// Unlike the size setters, this notifies even between beginUpdate and endUpdate.
		FTerminalType = SBUtils.bytesOfString(AValue);
		notifyChange();
	}

	public TElTerminalInfo()
	{
		super();
		FCols = 80;
		FRows = 24;
		FWidth = 0;
		FHeight = 0;
		// The opcode table is filled before the listener list is created, which is fine because
		// setDefaultOpcodes sends no notification.
		setDefaultOpcodes();
		FParentIsClient = false;
		FTerminalType = SBUtils.bytesOfString("vt100");
		FChangeNotifications = new ArrayList();
	}

	@Override
	public void Destroy() 
	{
		clearNotifications();
		super.Destroy();
	}

	final public void setDefaultOpcodes()
	{
		int I = 0;
		// -32768 marks an opcode as not set
		for (I = 1; I <= 159; ++I)
			FOpcodes[I - 1] = -32768;
		FOpcodes[0] = 3;
		FOpcodes[1] = 28;
		FOpcodes[2] = 8;
		FOpcodes[3] = 21;
		FOpcodes[4] = 4;
		FOpcodes[5] = 0;
		FOpcodes[6] = 0;
		FOpcodes[7] = 17;
		FOpcodes[8] = 19;
		FOpcodes[9] = 26;
		FOpcodes[10] = -32768;
		FOpcodes[11] = 18;
		FOpcodes[12] = 23;
		FOpcodes[13] = 22;
		FOpcodes[14] = -32768;
		FOpcodes[15] = -32768;
		FOpcodes[16] = -32768;
		FOpcodes[17] = 15;
		FOpcodes[29] = 0;
		FOpcodes[30] = 0;
		FOpcodes[31] = 0;
		FOpcodes[32] = 0;
		FOpcodes[33] = 0;
		FOpcodes[34] = 0;
		FOpcodes[35] = 1;
		FOpcodes[36] = 0;
		FOpcodes[37] = 1;
		FOpcodes[38] = 0;
		FOpcodes[39] = 0;
		FOpcodes[40] = 0;
		FOpcodes[49] = 1;
		FOpcodes[50] = 1;
		FOpcodes[51] = -32768;
		FOpcodes[52] = 1;
		FOpcodes[53] = 0;
		FOpcodes[54] = 0;
		FOpcodes[55] = 0;
		FOpcodes[56] = 0;
		FOpcodes[57] = 0;
		FOpcodes[58] = 1;
		FOpcodes[59] = 0;
		FOpcodes[60] = 0;
		FOpcodes[61] = -32768;
		FOpcodes[69] = 1;
		FOpcodes[70] = 0;
		FOpcodes[71] = 1;
		FOpcodes[72] = 0;
		FOpcodes[73] = 0;
		FOpcodes[74] = 0;
		FOpcodes[89] = 1;
		FOpcodes[90] = 1;
		FOpcodes[91] = 0;
		FOpcodes[92] = 0;
	}

	final public void addChangeNotification(TSBTerminalChangeNotificationEvent Value)
	{
		TSBChangeNotification P = null;
		P = new TSBChangeNotification();
		P.E = Value;
		FChangeNotifications.add(P);
	}

	/**
	 * Entries match on an equal method and the same data object, so a newly built event for the
	 * same object and method finds its entry; only the first match is removed.
	 */
	final public void removeChangeNotification(TSBTerminalChangeNotificationEvent _Value)
	{
		final TElTerminalInfoRemoveChangeNotificationVars parentFp = new TElTerminalInfoRemoveChangeNotificationVars();
		TSBTerminalChangeNotificationEvent Value = new TSBTerminalChangeNotificationEvent();
		_Value.fpcDeepCopy(Value);
		int I = 0;
		for (I = 0; I <= FChangeNotifications.getCount() - 1; ++I)
			if (compareMethods(parentFp, ((TSBChangeNotification)FChangeNotifications.getItem(I)).E.method, Value.method))
			{
				FChangeNotifications.remove(I);
				break;
			}
	}

	public static final boolean compareMethods(TElTerminalInfoRemoveChangeNotificationVars parentFp, TMethod M1, TMethod M2)
	{
		boolean result = false;
		// Code is compared by equals, but data must be the very same object, so two equal but
		// distinct targets do not match.
		if (java.util.Objects.equals(M2.code, M1.code) && (M2.data == M1.data))
			result = true;
		else
			result = false;
		return result;
	}

	final public void beginUpdate()
	{
		FUpdating = true;
	}

	final public void endUpdate()
	{
		FUpdating = false;
		// Notifies even if no setter ran during the update.
		notifyChange();
	}

	final public void clearOpcodes()
	{
		int I = 0;
		for (I = 1; I <= 159; ++I)
			setOpcode((byte)I, (short)-32768);
	}

	public int getCols() { return FCols; }

	public int getWidth() { return FWidth; }

	public int getRows() { return FRows; }

	public int getHeight() { return FHeight; }

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
