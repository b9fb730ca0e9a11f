package ObnoRix.Base;

import java.nio.charset.StandardCharsets;

/**
 * The base of the JSON entities (TElJsonObject, TElJsonArray, TElJsonValue): each reads itself
 * from JSON text and writes itself back, in one line or indented over several.
 */
public abstract class TElJsonEntity extends TSBBaseObject
{
	public TElJsonEntity()
	{
		super();
	}

	/**
	 * Reads the entity starting at Position (1-based) up to Limit; Position ends just past it.
	 */
	protected abstract void read(String buffer, int[] position, int limit);

	/**
	 * The entity as JSON text, indented by plevel * indent indentChar characters when multiline.
	 */
	protected abstract String write(boolean multiline, char indentChar, byte indent, short plevel);

	public abstract void assign(TElJsonEntity other);

	/**
	 * A deep copy of the entity.
	 */
	public abstract TElJsonEntity clone_2();

	/**
	 * The entity as compact JSON text.
	 */
	public final String write()
	{
		return write(false, '\000', (byte)0, (short)0);
	}

	/**
	 * Writes the compact JSON text, UTF-8 encoded, into Buffer[0] from StartIndex on; the buffer
	 * is cut or grown to end with it.
	 */
	public final void write(byte[][] Buffer, int StartIndex)
	{
		byte[] Text = write().getBytes(StandardCharsets.UTF_8);
		byte[] Result = new byte[StartIndex + Text.length];
		if (Buffer[0] != null)
			System.arraycopy(Buffer[0], 0, Result, 0, Math.min(StartIndex, Buffer[0].length));
		System.arraycopy(Text, 0, Result, StartIndex, Text.length);
		Buffer[0] = Result;
	}

	/**
	 * Writes the compact JSON text, UTF-8 encoded, to Stream at its position.
	 */
	public final void write(TElStream Stream)
	{
		byte[] Text = write().getBytes(StandardCharsets.UTF_8);
		Stream.write(Text, 0, Text.length);
	}

	/**
	 * Makes the entity that the JSON text holds: an object, an array or a single value. Nothing
	 * but blanks may follow it.
	 */
	public static TElJsonEntity read(Class<? extends TElJsonEntity> Self, String Text)
	{
		int Limit = Text == null ? 0 : Text.length();
		int[] Position = new int[] { 1 };
		if (!SBJSON.skipWhitespaces(Text, Position, Limit))
			throw new EElJsonError("No JSON data");
		TElJsonEntity Result;
		switch (Text.charAt(Position[0] - 1))
		{
			case '{':
				Result = new TElJsonObject();
				break;
			case '[':
				Result = new TElJsonArray();
				break;
			default:
				Result = new TElJsonValue();
		}
		Result.read(Text, Position, Limit);
		if (SBJSON.skipWhitespaces(Text, Position, Limit))
			throw new EElJsonError(SBStrUtils.format("Unexpected data at position %d", new Object[] { Position[0] }));
		return Result;
	}

	/**
	 * The same as read on the UTF-8 text in Buffer.
	 */
	public static TElJsonEntity read(Class<? extends TElJsonEntity> Self, byte[] Buffer)
	{
		return read(Self, Buffer == null ? "" : new String(Buffer, StandardCharsets.UTF_8));
	}
}
