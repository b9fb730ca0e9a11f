/*
 * Holds one JSON object as an ordered list of names, each carrying a child entity that is a nested
 * object, an array or a scalar TElJsonValue, all kept in the shared FValues list. read parses text
 * into that list, moving a shared position cursor, and write turns it back into text by calling
 * each child's write in turn. Typed getters and setters look members up by name through
 * FValues.indexOf, and append merges in clones of another object's members. Member order in
 * FValues decides output order and index-based access.
 */
package ObnoRix.Base;

public class TElJsonObject extends TElJsonEntity
{
	public TElJsonObject()
	{
		super();
		// Starts unsorted, so members keep the order in which they were parsed or added.
		this.FValues.setSorted(false);
	}

	/**
	 * Copy constructor: runs the default constructor first so FValues is unsorted, then fills it
	 * through assign.
	 */
	public TElJsonObject(TElJsonObject other)
	{
		this();
		assign(other);

	}

	public void Destroy()
	{
		// Members are removed before the list itself is released; the base class is torn down
		// last.
		clear();
		Object[] os = new Object[] { this.FValues };
		SBUtils.freeAndNil(os);
		this.FValues = (TElStringList)os[0];
		super.Destroy();
	}

	/**
	 * Only another TElJsonObject is taken: its members replace this object's through assignDeep.
	 * Any other entity type leaves this object unchanged and raises no error.
	 */
	public void assign(TElJsonEntity other)
	{
		if ((other instanceof TElJsonObject))
		{
			clear();
			this.FValues.assignDeep(((TElJsonObject)other).FValues);
		}
	}

	public TElJsonEntity clone_2()
	{
		TElJsonEntity result = null;

		result = new TElJsonObject(this);
		return result;
	}

	/**
	 * Parses one object starting at the cursor. position is a one-element array shared with the
	 * child readers and holds a one-based index, so the current character is
	 * buffer.charAt(position[0] - 1). On return the cursor sits just past the closing brace. If
	 * skipWhitespaces reports no more input at the start, nothing is read and no error is raised.
	 */
	protected void read(String buffer, int[] position, int limit)
	{
		String name = "";
		TElJsonEntity value = null;

		if (SBJSON.skipWhitespaces(buffer, position, limit))
		{
			if (buffer.charAt(position[0] - 1) != '{')
				throw new EElJsonError(SBStrUtils.format("\"%s\" expected but \"%s\" found at position %d", new Object[] { '{', Character.valueOf(buffer.charAt(position[0] - 1)), position[0] }));
			// Steps past the opening brace.
			position[0] += 1;
			if (SBJSON.skipWhitespaces(buffer, position, limit))
			{
				// For "{}" the loop is skipped and the cursor moves past the '}' below.
				if (buffer.charAt(position[0] - 1) != '}')
				{
					do
					{
						name = SBJSON.extractQuotedString(buffer, position, limit);
						if (name == null || name.length() == 0)
							throw new EElJsonError("Empty value name not allowed");
						if (((SBJSON.skipWhitespaces(buffer, position, limit) ? 1 : 0)) == 0)
							throw new EElJsonError("Invalid JSON object format at position %d");
						if (((buffer.charAt(position[0] - 1) == ':' ? 1 : 0)) != 0)
							position[0] += 1;
						else
							throw new EElJsonError(SBStrUtils.format("\"%s\" expected but \"%s\" found at position %d", new Object[] { ':', Character.valueOf(buffer.charAt(position[0] - 1)), position[0] }));
						if (((SBJSON.skipWhitespaces(buffer, position, limit) ? 1 : 0)) == 0)
							throw new EElJsonError("Invalid JSON object format at position %d");

						// The first character of the value picks the child type: '[' gives an
						// array, '{' a nested object, and anything else is handed to TElJsonValue
						// to parse.
						switch (buffer.charAt(position[0] - 1))
						{
						case '[':
							value = new TElJsonArray();
							break;
						case '{':
							value = new TElJsonObject();
							break;
						default:
							value = new TElJsonValue();
						}
						// The child is added only after it has read without error; if reading
						// fails, the half-built child is freed before the exception goes on, so no
						// partial member is left in FValues.
						try
						{
							value.read(buffer, position, limit);
							this.FValues.addObject(name, value);
						}
						catch (Throwable e)
						{
							Object[] os = new Object[] { value };
							SBUtils.freeAndNil(os);
							value = (TElJsonEntity)os[0];
							throw e;
						}
						if (((SBJSON.skipWhitespaces(buffer, position, limit) ? 1 : 0)) == 0)
							throw new EElJsonError("Invalid JSON object format at position %d");

						// After each value, ',' continues with the next name and '}' ends the
						// object. For example, with {"a":1,"b":2} the loop runs twice and returns
						// on the '}'.
						switch (buffer.charAt(position[0] - 1))
						{
						case ',':
							position[0] += 1;
							// Input must go on after a comma, otherwise the object is reported as
							// malformed.
							if ((SBJSON.skipWhitespaces(buffer, position, limit) ? 1 : 0) == 0)
								throw new EElJsonError("Invalid JSON object format at position %d");
							break;
						case '}':
							position[0] += 1;
							return;
						default:
							throw new EElJsonError(SBStrUtils.format("\"%s\" expected but \"%s\" found at position %d", new Object[] { ",}", Character.valueOf(buffer.charAt(position[0] - 1)), position[0] }));
						}
					}while (true);
				}
				position[0] += 1;
			}
			else
				throw new EElJsonError("Invalid JSON object format at position %d");
		}
	}

	/**
	 * Serializes the members in FValues order. In compact mode no whitespace is added. In
	 * multiline mode lines end with CRLF, the braces are indented by level*indent characters and
	 * the member names one indent further.
	 */
	protected String write(boolean multiline, char indentChar, byte indent, short plevel)
	{
		String result = "";

		char localIndentChar = '\000';
		short localIndent = 0;
		int level = 0;
		int i = 0;
		int I = 0;
		String vname = "";
		TElJsonEntity vvalue = null;

		localIndentChar = indentChar;
		// The byte and short arguments are masked so they are read as unsigned: an indent of
		// (byte)-1 becomes 255 characters.
		localIndent = (short)(indent & 0xFF);
		level = plevel & 0xFFFF;
		result = "";
		if (multiline)
		{
			vname = SBUtils.stringOfChar(localIndentChar, level * localIndent);

			result = vname + "{" + "\r\n";
			vname = vname + SBUtils.stringOfChar(localIndentChar, localIndent);
		}
		else
		{
			result = "{";
		}

		I = this.FValues.getCount() - 1;
		for (i = 0; i <= I; i++)
		{
			vvalue = (TElJsonEntity)this.FValues.getObject(i);

			if (multiline)
			{
				result = result + vname + SBJSON.quoteString(this.FValues.getString(i)) + ":";

				// A scalar follows its colon on the same line after one space; a nested array or
				// object starts on a new line and indents itself.
				if (!(vvalue instanceof TElJsonValue))
					result = result + "\r\n";
				else
					result = result + " ";

				// Children are written at level + 2. With indent 2 at level 0, a member name sits
				// at column 2 and a nested object's brace at column 4.
				result = result + vvalue.write(true, localIndentChar, (byte)localIndent, (short)(level + 2 & 0xFFFF));

				// Only the last member (i equal to I) is written without a trailing comma.
				if (I <= i)
					result = result + "\r\n";
				else
					result = result + "," + "\r\n";
			}
			else
			{
				result = result + SBJSON.quoteString(this.FValues.getString(i)) + ":" + vvalue.write(false, '\000', (byte)0, (short)0);

				if (I > i)
				{
					result = result + ",";
				}
			}
		}
		if (multiline)
			result = result + SBUtils.stringOfChar(localIndentChar, level * localIndent) + "}";
		else
			result = result + "}";
		return result;
	}

	public final void append(TElJsonObject obj)
	{
		appendWithFilter(obj, null);
	}

	/**
	 * Copies members of obj into this object; when only is non-null, just names found in it are
	 * taken. The copies are clones, so the two objects share no child entities.
	 */
	public final void appendWithFilter(TElJsonObject obj, TElStringList only)
	{
		int i = 0;
		int I = 0;
		int idx = 0;

		I = obj.FValues.getCount() - 1;
		for (i = 0; i <= I; i++)
		{
			if (((only == null) || (only.indexOf(obj.FValues.getString(i)) >= 0)))
			{
				// A member whose name already exists is deleted and the clone inserted at the same
				// index, so it keeps its position; new names go to the end.
				idx = this.FValues.indexOf(obj.FValues.getString(i));
				if (idx >= 0)
				{
					delete(idx);
				}
				if (idx < 0)
				{
					this.FValues.addObject(obj.FValues.getString(i), ((TElJsonEntity)obj.FValues.getObject(i)).clone_2());
				}
				else
				{
					this.FValues.insertObject(idx, obj.FValues.getString(i), ((TElJsonEntity) obj.FValues.getObject(i)).clone_2());
				}
			}
		}
	}

	public final void clear()
	{
		this.FValues.clear();
	}

	/**
	 * Throws for any index outside 0..getCount()-1 instead of letting the list fail.
	 */
	public final void delete(int Index)
	{
		if ((Index >= 0) && (this.FValues.getCount() >  Index))
		{
			this.FValues.removeAt(Index);
		}
		else
		{
			throw new EElJsonError(SBStrUtils.format("Value index out of bounds: %d", new Object[] { Index }));
		}
	}

	/**
	 * A missing name is silently ignored here, unlike remove, which throws.
	 */
	public final void deleteValue(String name)
	{
		int i = 0;

		i = indexOf(name);
		if (i >= 0)
		{
			delete(i);
		}
	}

	/**
	 * Throws both when the name is missing (through getValue) and when the member is not an array.
	 */
	public final TElJsonArray getArray(String name)
	{
		TElJsonArray result = null;

		TElJsonEntity ent = null;
		ent = getValue(name);
		if ((ent instanceof TElJsonArray))
		{
			result = (TElJsonArray)ent;
		}
		else
		{
			throw new EElJsonError("Not expected type of the value");
		}
		return result;
	}

	/**
	 * Returns null for a missing name and also for a member that exists but is not an array.
	 */
	public final TElJsonArray getArrayIfExists(String name)
	{
		TElJsonArray result = null;

		int i = 0;
		Object ent = null;

		result = null;
		i = this.FValues.indexOf(name);
		if (i >= 0)
		{
			ent = this.FValues.getObject(i);
			if ((ent instanceof TElJsonArray))
			{
				result = (TElJsonArray)ent;
			}
		}
		return result;
	}

	/**
	 * A missing name or a non-scalar member raises EElJsonError; turning the scalar into a boolean
	 * is left to getAsBoolean.
	 */
	public final boolean getBooleanValue(String name)
	{
		boolean result = false;

		TElJsonEntity ent = null;

		if (SBStrUtils.stringIsEmpty(name))
			throw new EElJsonError("Empty value name not allowed");
		ent = getValue(name);
		if ((ent instanceof TElJsonValue))
		{
			result = ((TElJsonValue)ent).getAsBoolean();
		}
		else
		{
			throw new EElJsonError("Not expected type of the value");
		}
		return result;
	}

	/**
	 * Never throws for a missing name or for an array or object member: these give defaultValue. A
	 * scalar that already holds a boolean is read straight from its FBoolean field.
	 */
	public final boolean getBooleanValue(String name, boolean defaultValue)
	{
		boolean result = false;

		TElJsonEntity ent = null;

		if (SBStrUtils.stringIsEmpty(name))
			throw new EElJsonError("Empty value name not allowed");
		ent = getValueIfExists(name);
		if (ent == null)
		{
			result = defaultValue;
		}
		else
		{
			if ((ent instanceof TElJsonValue))
			{
				if (((TElJsonValue)ent).getIsBoolean())
				{
					result = ((TElJsonValue)ent).FBoolean;
				}
				else
				{
					try
					{
						// A conversion failure is passed to SBUtils.defaultExceptionHandler; if
						// that returns true the exception goes on, otherwise defaultValue is
						// returned.
						result = ((TElJsonValue)ent).getAsBoolean();
					}
					catch (java.lang.Exception e)
					{
						if (SBUtils.defaultExceptionHandler(e))
						{
							throw e;
						}
						result = defaultValue;
					}
				}
			}
			else
			{
				result = defaultValue;
			}
		}
		return result;
	}

	public final double getDoubleValue(String name)
	{
		double result = 0;

		TElJsonEntity ent = null;

		if (SBStrUtils.stringIsEmpty(name))
			throw new EElJsonError("Empty value name not allowed");
		ent = getValue(name);
		if ((ent instanceof TElJsonValue))
		{
			result = ((TElJsonValue)ent).getAsNumber();
		}
		else
		{
			throw new EElJsonError("Not expected type of the value");
		}
		return result;
	}

	/**
	 * Same lookup as the boolean variant: missing and non-scalar members give defaultValue, and
	 * only a scalar that is not already a number is converted under the handler check.
	 */
	public final double getDoubleValue(String name, double defaultValue)
	{
		double result = 0;

		TElJsonEntity ent = null;

		if (SBStrUtils.stringIsEmpty(name))
			throw new EElJsonError("Empty value name not allowed");
		ent = getValueIfExists(name);
		if (ent == null)
		{
			result = defaultValue;
		}
		else if (!(ent instanceof TElJsonValue))
			result = defaultValue;
		else
		{
			if (!((TElJsonValue)ent).getIsNumber())
			{
				try
				{
					result = ((TElJsonValue)ent).getAsNumber();
				}
				catch (java.lang.Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}
					result = defaultValue;
				}
			}
			else
				result = ((TElJsonValue)ent).getAsNumber();
		}
		return result;
	}

	public final long getIntegerValue(String name)
	{
		long result = 0;

		TElJsonEntity ent = null;

		if (SBStrUtils.stringIsEmpty(name))
			throw new EElJsonError("Empty value name not allowed");
		ent = getValue(name);
		if ((ent instanceof TElJsonValue))
		{
			result = ((TElJsonValue)ent).getAsInteger();
		}
		else
		{
			throw new EElJsonError("Not expected type of the value");
		}
		return result;
	}

	/**
	 * Numbers go straight to getAsInteger; other scalars are converted inside the try, where a
	 * failure yields defaultValue unless SBUtils.defaultExceptionHandler asks for the exception to
	 * go on.
	 */
	public final long getIntegerValue(String name, long defaultValue)
	{
		long result = 0;

		TElJsonEntity ent = null;

		if (SBStrUtils.stringIsEmpty(name))
			throw new EElJsonError("Empty value name not allowed");

		ent = getValueIfExists(name);
		if (ent == null)
		{
			result = defaultValue;
		}
		else if ((ent instanceof TElJsonValue))
		{
			if (!((TElJsonValue)ent).getIsNumber())
			{
				try
				{
					result = ((TElJsonValue)ent).getAsInteger();
				}
				catch (java.lang.Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}
					result = defaultValue;
				}
			}
			else
				result = ((TElJsonValue)ent).getAsInteger();
		}
		else
		{
			result = defaultValue;
		}
		return result;
	}

	public final TElJsonObject getObject(String name)
	{
		TElJsonObject result = null;

		TElJsonEntity ent = null;
		ent = getValue(name);
		if ((ent instanceof TElJsonObject))
		{
			result = (TElJsonObject)ent;
		}
		else
		{
			throw new EElJsonError("Not expected type of the value");
		}
		return result;
	}

	/**
	 * Unlike getArrayIfExists, an empty name throws here; a missing name or a non-object member
	 * gives null.
	 */
	public final TElJsonObject getObjectIfExists(String name)
	{
		TElJsonObject result = null;

		int i = 0;
		Object ent = null;

		if (SBStrUtils.stringIsEmpty(name))
			throw new EElJsonError("Empty value name not allowed");

		result = null;
		i = this.FValues.indexOf(name);
		if (i >= 0)
		{
			ent = this.FValues.getObject(i);
			if ((ent instanceof TElJsonObject))
			{
				result = (TElJsonObject)ent;
			}
		}
		return result;
	}

	/**
	 * The member is read as an integer Unix time and turned into a Date, so the same errors as
	 * getIntegerValue apply.
	 */
	public final java.util.Date getNumericDateValue(String name)
	{
		java.util.Date result = null;

		result = SBUtils.unixTimeToDateTime(getIntegerValue(name));
		return result;
	}

	public final java.util.Date getNumericDateValue(String name, java.util.Date defaultValue)
	{
		java.util.Date result = null;

		// The default is turned into Unix time first and the result is always rebuilt through
		// unixTimeToDateTime, whether the member exists or not.
		result = SBUtils.unixTimeToDateTime(getIntegerValue(name, (long)SBUtils.dateTimeToUnixTime(defaultValue)));
		return result;
	}

	public final String getStringValue(String name)
	{
		String result = "";

		TElJsonEntity ent = null;

		if (SBStrUtils.stringIsEmpty(name))
			throw new EElJsonError("Empty value name not allowed");
		ent = getValue(name);
		if ((ent instanceof TElJsonValue))
		{
			result = ((TElJsonValue)ent).getAsString();
		}
		else
		{
			throw new EElJsonError("Not expected type of the value");
		}
		return result;
	}

	/**
	 * No empty-name check is made here. Missing members, arrays, objects and JSON null all give
	 * defaultValue.
	 */
	public final String getStringValue(String name, String defaultValue)
	{
		String result = "";

		TElJsonEntity ent = null;

		ent = getValueIfExists(name);
		if (ent == null)
		{
			result = defaultValue;
		}
		else if ((ent instanceof TElJsonValue))
		{
			if (!((TElJsonValue)ent).getIsNull())
			{
				result = ((TElJsonValue)ent).getAsString();
			}
			else
			{
				result = defaultValue;
			}
		}
		else
		{
			result = defaultValue;
		}
		return result;
	}

	public final TElJsonEntity getValueIfExists(String name)
	{
		TElJsonEntity result = null;

		int i = 0;

		i = this.FValues.indexOf(name);
		if (i < 0)
			result = null;
		else
			result = (TElJsonEntity)this.FValues.getObject(i);
		return result;
	}

	public final int indexOf(String name)
	{
		int result = 0;

		result = this.FValues.indexOf(name);
		return result;
	}

	/**
	 * Gives true only for an existing scalar marked null; a missing name or an array or object
	 * gives false.
	 */
	public final boolean isNullValue(String name)
	{
		boolean result = false;

		TElJsonEntity ent = null;

		ent = getValueIfExists(name);
		if ((ent instanceof TElJsonValue))
		{
			result = ((TElJsonValue)ent).getIsNull();
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Returns the index the removed member had; throws when the name is missing.
	 */
	public final int remove(String name)
	{
		int result = 0;

		result = this.FValues.indexOf(name);
		if (result >= 0)
		{
			this.FValues.removeAt(result);
		}
		else
		{
			throw new EElJsonError(SBStrUtils.format("Name \"%s\" was not found", new Object[] { name }));
		}
		return result;
	}

	public final String nameAtIndex(int index)
	{
		String result = "";

		if ((index >= 0) && (this.FValues.getCount() >  index))
		{
			result = this.FValues.getString(index);
		}
		else
		{
			throw new EElJsonError(SBStrUtils.format("Value index out of bounds: %d", new Object[] { index }));
		}
		return result;
	}

	public final TElJsonEntity valueAtIndex(int index)
	{
		TElJsonEntity result = null;

		if ((index >= 0) && (this.FValues.getCount() >  index))
		{
			result = (TElJsonEntity)this.FValues.getObject(index);
		}
		else
		{
			throw new EElJsonError(SBStrUtils.format("Value index out of bounds: %d", new Object[] { index }));
		}
		return result;
	}

	public final boolean valueExists(String name)
	{
		boolean result = false;

		result = this.FValues.indexOf(name) >= 0;
		return result;
	}

	/**
	 * An existing array keeps its instance and takes value's contents through assign; a member of
	 * any other type makes this throw rather than be replaced. A missing name appends a new array
	 * built from value.
	 */
	public final void setArray(String name, TElJsonArray value)
	{
		TElJsonEntity ent = null;
		TElJsonArray arr = null;

		ent = getValueIfExists(name);
		if (ent != null)
		{
			if ((ent instanceof TElJsonArray))
			{
				((TElJsonArray)ent).assign(value);
			}
			else
			{
				throw new EElJsonError("Not expected type of the value");
			}
		}
		else
		{
			arr = new TElJsonArray(value);

			this.FValues.addObject(name, arr);
		}
	}

	/**
	 * Same rules as the array overload, filling the array from the strings in value.
	 */
	public final void setArray(String name, TElStringList value)
	{
		TElJsonEntity ent = null;
		TElJsonArray arr = null;

		ent = getValueIfExists(name);
		if (ent != null)
		{
			if ((ent instanceof TElJsonArray))
			{
				((TElJsonArray)ent).assignStringList(value);
			}
			else
			{
				throw new EElJsonError("Not expected type of the value");
			}
		}
		else
		{
			arr = new TElJsonArray(value);

			this.FValues.addObject(name, arr);
		}
	}

	/**
	 * An existing scalar is changed in place through setAsBoolean; an array or object under that
	 * name makes this throw. A new name appends a new scalar at the end.
	 */
	public final void setBooleanValue(String name, boolean value)
	{
		TElJsonEntity ent = null;

		ent = getValueIfExists(name);
		if (ent != null)
		{
			if ((ent instanceof TElJsonValue))
			{
				((TElJsonValue)ent).setAsBoolean(value);
			}
			else
			{
				throw new EElJsonError("Not expected type of the value");
			}
		}
		else
		{
			ent = new TElJsonValue(value);

			this.FValues.addObject(name, ent);
		}
	}

	public final void setDoubleValue(String name, double value)
	{
		TElJsonEntity ent = null;

		ent = getValueIfExists(name);
		if (ent != null)
		{
			if ((ent instanceof TElJsonValue))
			{
				((TElJsonValue)ent).setAsNumber(value);
			}
			else
			{
				throw new EElJsonError("Not expected type of the value");
			}
		}
		else
		{
			ent = new TElJsonValue(value);
			this.FValues.addObject(name, ent);
		}
	}

	/**
	 * Unlike the other setters, an array or object under this name is replaced by a new scalar at
	 * the same index instead of causing an error.
	 */
	public final void setNullValue(String name)
	{
		TElJsonEntity ent = null;
		int i = 0;

		i = this.FValues.indexOf(name);
		if (i < 0)
		{
			ent = new TElJsonValue();
			this.FValues.addObject(name, ent);
		}
		else
		{
			ent = (TElJsonEntity)this.FValues.getObject(i);
			if (!(ent instanceof TElJsonValue))
			{
				ent = new TElJsonValue();
				this.FValues.setObject(i, ent);
			}
		}
		((TElJsonValue)ent).setIsNull(true);
	}

	/**
	 * An existing scalar is updated in place; a non-scalar member throws; a new name appends a new
	 * scalar at the end.
	 */
	public final void setIntegerValue(String name, long value)
	{
		TElJsonEntity ent = null;

		ent = getValueIfExists(name);
		if (ent != null)
		{
			if ((ent instanceof TElJsonValue))
			{
				((TElJsonValue)ent).setAsInteger(value);
			}
			else
			{
				throw new EElJsonError("Not expected type of the value");
			}
		}
		else
		{
			ent = new TElJsonValue(value);
			this.FValues.addObject(name, ent);
		}
	}

	/**
	 * Stored as an integer Unix time, the form getNumericDateValue reads back.
	 */
	public final void setNumericDateValue(String name, java.util.Date value)
	{
		setIntegerValue(name, SBUtils.dateTimeToUnixTime(value));
	}

	/**
	 * An existing object is refilled through assign; a non-object member throws; a missing name
	 * appends a new object made with the copy constructor.
	 */
	public final void setObject(String name, TElJsonObject value)
	{
		TElJsonEntity ent = null;
		TElJsonObject obj = null;

		ent = getValueIfExists(name);
		if (ent != null)
		{
			if ((ent instanceof TElJsonObject))
			{
				((TElJsonObject)ent).assign(value);
			}
			else
			{
				throw new EElJsonError("Not expected type of the value");
			}
		}
		else
		{
			obj = new TElJsonObject(value);
			this.FValues.addObject(name, obj);
		}
	}

	/**
	 * Follows the same in-place, throw or append rules as the other scalar setters.
	 */
	public final void setStringValue(String name, String value)
	{
		TElJsonEntity ent = null;

		ent = getValueIfExists(name);
		if (ent != null)
		{
			if ((ent instanceof TElJsonValue))
			{
				((TElJsonValue)ent).setAsString(value);
			}
			else
			{
				throw new EElJsonError("Not expected type of the value");
			}
		}
		else
		{
			ent = new TElJsonValue(value);
			this.FValues.addObject(name, ent);
		}
	}

	/**
	 * Throws when the name is missing, so callers that can accept absence should use
	 * getValueIfExists.
	 */
	public final TElJsonEntity getValue(String name)
	{
		TElJsonEntity result = null;

		int i = 0;

		i = this.FValues.indexOf(name);
		if (i >= 0)
		{
			result = (TElJsonEntity)this.FValues.getObject(i);
		}
		else
		{
			throw new EElJsonError(SBStrUtils.format("Name \"%s\" was not found", new Object[] { name }));
		}
		return result;
	}

	/**
	 * Stores the given entity itself, not a clone, replacing an existing member at its index or
	 * appending a new one. Empty names and null entities are rejected before any change.
	 */
	public final void setValue(String name, TElJsonEntity value)
	{
		int i = 0;
		if (((name == null) ? 0 : name.length()) == 0)
			throw new EElJsonError("Empty value name not allowed");
		if (value == null)
			throw new EElJsonError("Nil values not allowed");
		i = this.FValues.indexOf(name);
		if (i >= 0)
		{
			this.FValues.setObject(i, value);
		}
		else
		{
			this.FValues.addObject(name, value);
		}
	}

	public final int getCount()
	{
		int result = 0;

		result = this.FValues.getCount();
		return result;
	}

	public final boolean getSortValues()
	{
		boolean result = false;

		result = this.FValues.getSorted();
		return result;
	}

	/**
	 * Turns sorting of FValues on or off; since write and the index-based accessors follow FValues
	 * order, this changes the order they see.
	 */
	public final void setSortValues(boolean value)
	{
		this.FValues.setSorted(value);
	}

	public final String getText()
	{
		String result = "";

		result = write();
		return result;
	}

	/**
	 * Parses value into a temporary entity that must be an object, copies its members into this
	 * object through assign, and frees the temporary in the finally block whether or not the type
	 * check passes.
	 */
	public final void setText(String value)
	{
		TElJsonEntity obj = null;
		obj = TElJsonEntity.read(TElJsonEntity.class, value);
		try
		{
			if ((obj instanceof TElJsonObject))
			{
				assign((TElJsonObject)obj);
			}
			else
			{
				throw new EElJsonError("Not expected type of the value");
			}
		}
		finally
		{
			Object[] os = new Object[] { obj };
			SBUtils.freeAndNil(os);
			obj = (TElJsonEntity)os[0];
		}
	}

	/**
	 * Member names in order, each name's attached object being its child TElJsonEntity.
	 */
	protected TElStringList FValues = new TElStringList();

}
