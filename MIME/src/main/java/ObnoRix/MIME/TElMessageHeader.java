/*
 * Holds a mail header as two owned, ordered collections: raw header fields and parsed address
 * lists. The header frees any item it deletes or clears. parse reads fields from an ANSI string up
 * to the first empty CRLF line and picks up the charset from the first Content-Type field. It then
 * runs postProcessFields, which moves address fields that parse into the address-list collection
 * and converts or combines the parameters of the rest. assemble writes the address lists first and
 * the remaining fields after them, letting an optional handler take over or stop each group or
 * item. Name lookups compare with SBMIME.wideSameText and take an Index that counts among
 * same-named matches.
 */
package ObnoRix.MIME;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

public class TElMessageHeader extends TSBBaseObject
{
	
	/**
	 * Copied into every field this class creates or parses, and passed to each address list's
	 * assemble.
	 */
	protected boolean fAllowLongHeaderLines;
	
	/**
	 * Both start at -1 in the constructor; clone_2 copies them, assign does not.
	 */
	protected int fBodyLen, fStreamPosBegin;
	
	/**
	 * Holds address lists produced by postProcessFields or getMailAddressList, or added through
	 * addMailAddressList; clear frees them.
	 */
	protected ArrayList fAddressList;
	
	/**
	 * Fields in header order; the header owns them, so removing one through this class also frees
	 * it.
	 */
	protected ArrayList fHeaderFields;
	
	/**
	 * When true (the default), postProcessFields tries to parse address-list fields and move them
	 * out of fHeaderFields.
	 */
	protected boolean fParseAddresses; 
	
	/**
	 * When true (the default), structured fields that are not address or unstructured fields get
	 * combineParameters instead of convertNonAsciiValues.
	 */
	protected boolean FCombineParameters;
	
	
	public final int getFieldsCount()
	{
		int result = 0;
		result = fHeaderFields.getCount();
		return result;
	}
	
	public final int getMailAddressListCount()
	{
		int result = 0;
		result = fAddressList.getCount();
		return result;
	}
	
	
	/**
	 * Ensures Field is the only entry with its name by deleting every same-named field and then
	 * appending Field at the end.
	 */
	protected final void setField(TElMessageHeaderField Field)
	{
		int I = 0;
		I = fHeaderFields.getCount() - 1;
		if (I >= 0)
		{
			I++;
			do
			{
				I--;
				if (SBMIME.wideSameText(((TElMessageHeaderField)(fHeaderFields.getItem(I))).getName(), Field.getName()))
					deleteField(I);
			}
			while (!(I == 0));
		}
		fHeaderFields.add(Field);
	}
	
	
	// Address list fields that parse successfully are moved from the header fields into the address list
	protected final void postProcessFields(String Charset, boolean IgnoreEmbeddedCharset)
	{
		int I = 0;
		TElMessageHeaderField F = null;
		I = 0;
		while (fHeaderFields.getCount() > I)
		{
			F = (TElMessageHeaderField)(fHeaderFields.getItem(I));
			// With the defaults, an address field such as "To" goes to the else branch. "Subject",
			// as an unstructured field, gets convertNonAsciiValues, and any other field gets
			// combineParameters.
			if (!fParseAddresses || !SBMIME.isAddressListField(F.getName(), false))
			{
				if (!FCombineParameters || SBMIME.isAddressListField(F.getName(), false) || SBMIME.isUnstructuredField(F.getName()))
				{
					F.convertNonAsciiValues(Charset, IgnoreEmbeddedCharset);
					I++;
				}
				else
				{
					F.combineParameters(Charset, IgnoreEmbeddedCharset);
					I++;
				}
			}
			else
			{
				// A field whose address parse fails stays in the list unchanged; it gets neither
				// conversion.
				if (!parseAddressListField(F, Charset, IgnoreEmbeddedCharset))
					I++;
				else
				{
					fHeaderFields.removeAt(I);
					Object[] os = new Object[1];
					os[0] = F;
					SBUtils.freeAndNil(os);
					F = (TElMessageHeaderField) os[0];
				}
			}
		}
	}
	
	
	/**
	 * Parses Field's value into a new list named after the field and appends it on success. On an
	 * exception, defaultExceptionHandler decides whether to rethrow; otherwise the list is freed
	 * and false returned. The caller frees Field only when true comes back.
	 */
	protected final boolean parseAddressListField(TElMessageHeaderField Field, String Charset, boolean IgnoreNativeCharset)
	{
		boolean result = false;
		TElMailAddressList List = null;
		result = false;
		List = new TElMailAddressList();
		try
		{
			List.setFieldName(Field.getName());
			List.parse(Field.getValue(), Charset, IgnoreNativeCharset);
			fAddressList.add(List);
			result = true;
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e))
				throw e;
			Object[] os = new Object[1];
			os[0] = List;
			SBUtils.freeAndNil(os);
			List = (TElMailAddressList) os[0];
		}
		return result;
	}
	
	
	/**
	 * Returns the live internal list, so changes through it act on this header's owned items.
	 */
	public ArrayList getAddressList()
	{
		ArrayList result = null;
		result = fAddressList;
		return result;
	}
	
	public boolean getAllowLongLines()
	{
		boolean result = false;
		result = fAllowLongHeaderLines;
		return result;
	}
	
	public void setAllowLongLines(boolean newValue)
	{
		fAllowLongHeaderLines = newValue;
	}
	
	public int getBodyLen()
	{
		int result = 0;
		result = fBodyLen;
		return result;
	}
	
	public void setBodyLen(int newValue)
	{
		fBodyLen = newValue;
	}
	
	/**
	 * Returns the live internal list rather than a copy.
	 */
	public ArrayList getHeaderFields()
	{
		ArrayList result = null;
		result = fHeaderFields;
		return result;
	}
	
	public int getStreamPosBegin()
	{
		int result = 0;
		result = fStreamPosBegin;
		return result;
	}
	
	public void setStreamPosBegin(int newValue)
	{
		fStreamPosBegin = newValue;
	}
	
	public boolean getParseAddresses()
	{
		boolean result = false;
		result = fParseAddresses;
		return result;
	}
	
	public void setParseAddresses(boolean newValue)
	{
		fParseAddresses = newValue;
	}
	
	public boolean getCombineParameters()
	{
		boolean result = false;
		result = FCombineParameters;
		return result;
	}
	
	public void setCombineParameters(boolean newValue)
	{
		FCombineParameters = newValue;
	}
	
	
	
	
	/**
	 * Defaults: no long lines, address parsing and parameter combining on, and -1 for both stream
	 * position and body length.
	 */
	public TElMessageHeader()
	{
		super();
		fBodyLen =  -1;
		fStreamPosBegin =  -1;
		fHeaderFields = new ArrayList();
		fAddressList = new ArrayList();
		fAllowLongHeaderLines = false;
		fParseAddresses = true;
		FCombineParameters = true;
	}
	
	@Override
	public void Destroy()
	{
		// Frees every item while both lists still exist, before the lists themselves are freed.
		clear();
		Object[] os = new Object[1];
		os[0] = fHeaderFields;
		SBUtils.freeAndNil(os);
		fHeaderFields = (ArrayList) os[0];
		Object[] os1 = new Object[1];
		os1[0] = fAddressList;
		SBUtils.freeAndNil(os1);
		fAddressList = (ArrayList) os1[0];
		super.Destroy();
	}
	
	
	/**
	 * Deep-clones every field and address list from Source after clearing this header. fBodyLen
	 * and fStreamPosBegin keep their current values.
	 */
	public final void assign(TElMessageHeader Source)
	{
		int i = 0;
		clear();
		fAllowLongHeaderLines = Source.fAllowLongHeaderLines;
		fParseAddresses = Source.fParseAddresses;
		FCombineParameters = Source.FCombineParameters;
		int last = Source.fHeaderFields.getCount() - 1;
		for (i = 0; i <= last; i++)
			fHeaderFields.add(((TElMessageHeaderField)(Source.fHeaderFields.getItem(i))).clone_2());
		last = Source.fAddressList.getCount() - 1;
		for (i = 0; i <= last; i++)
			fAddressList.add(((TElMailAddressList)(Source.fAddressList.getItem(i))).clone_2());
	}
	
	
	public final void clear()
	{
		int I = 0;
		TElMessageHeaderField Field = null;
		TElMailAddressList List = null;
		// The null checks let clear run after the lists have been freed.
		if (fHeaderFields != null)
		{
			int last = fHeaderFields.getCount() - 1;
			for (I = 0; I <= last; I++)
			{
				Field = (TElMessageHeaderField)(fHeaderFields.getItem(I));
				// Each slot is set to null before its item is freed, so the list never holds a
				// freed object while the loop runs.
				fHeaderFields.setItem(I, null);
				Object[] os = new Object[1];
				os[0] = Field;
				SBUtils.freeAndNil(os);
				Field = (TElMessageHeaderField) os[0];
			}
			((java.util.ArrayList) fHeaderFields).clear();
		}
		if (fAddressList != null)
		{
			int last = fAddressList.getCount() - 1;
			for (I = 0; I <= last; I++)
			{
				List = (TElMailAddressList)(fAddressList.getItem(I));
				fAddressList.setItem(I, null);
				Object[] os = new Object[1];
				os[0] = List;
				SBUtils.freeAndNil(os);
				List = (TElMailAddressList) os[0];
			}
			((java.util.ArrayList) fAddressList).clear();
		}
	}
	
	
	/**
	 * Makes a deep copy including stream position and body length. If any field or address-list
	 * clone returns null, the partial copy is freed and null is returned. On an exception it is
	 * freed and the exception rethrown.
	 */
	public final TElMessageHeader clone_2()
	{
		TElMessageHeader result = null;
		TElMessageHeaderField f = null;
		TElMessageHeaderField fNew = null;
		int i = 0;
		TElMailAddressList a = null;
		result = new TElMessageHeader();
		try
		{
			result.fAllowLongHeaderLines = fAllowLongHeaderLines;
			result.fStreamPosBegin = fStreamPosBegin;
			result.fBodyLen = fBodyLen;
			result.fParseAddresses = fParseAddresses;
			result.FCombineParameters = FCombineParameters;
			int last = fHeaderFields.getCount() - 1;
			for (i = 0; i <= last; i++)
			{
				f = (TElMessageHeaderField)(fHeaderFields.getItem(i));
				fNew = f.clone_2();
				if (fNew == null)
				{
					Object[] os = new Object[1];
					os[0] = result;
					SBUtils.freeAndNil(os);
					result = (TElMessageHeader) os[0];
					return result;
				}
				result.fHeaderFields.add(fNew);
			}
			last = fAddressList.getCount() - 1;
			for (i = 0; i <= last; i++)
			{
				a = ((TElMailAddressList)(fAddressList.getItem(i))).clone_2();
				if (a == null)
				{
					Object[] os = new Object[1];
					os[0] = result;
					SBUtils.freeAndNil(os);
					result = (TElMessageHeader) os[0];
					return result;
				}
				result.fAddressList.add(a);
			}
		}
		catch (Throwable e)
		{
			Object[] os = new Object[1];
			os[0] = result;
			SBUtils.freeAndNil(os);
			result = (TElMessageHeader) os[0];
			throw e;
		}
		return result;
	}
	
	
	/**
	 * Without bOverride, a new field is always appended, even when the name already exists. With
	 * bOverride, the first field of that name is cleared, renamed to Name's spelling and given
	 * Value in place, keeping its position. A new field is appended only when none matches.
	 */
	public final TElMessageHeaderField addField(String Name, String Value, boolean bOverride)
	{
		TElMessageHeaderField result = null;
		if (!bOverride)
		{
			result = new TElMessageHeaderField(Name, Value);
			result.fAllowLongHeaderLines = fAllowLongHeaderLines;
			fHeaderFields.add(result);
		}
		else
		{
			result = getField(Name, 0);
			if (result != null)
			{
				result.clear();
				result.fName = Name;
				result.setValue(Value);
			}
			else
				result = addField(Name, Value, false);
		}
		return result;
	}
	
	
	/**
	 * Removes the entry first and then frees it; Index is not range-checked here.
	 */
	public final void deleteField(int Index)
	{
		TElMessageHeaderField f = null;
		f = (TElMessageHeaderField)(fHeaderFields.getItem(Index));
		fHeaderFields.removeAt(Index);
		Object[] os = new Object[1];
		os[0] = f;
		SBUtils.freeAndNil(os);
		f = (TElMessageHeaderField) os[0];
	}
	
	
	/**
	 * Deletes only the Index-th field named Name: Index 1 removes the second match. Nothing
	 * happens when Name is null or empty, or when there are Index or fewer matches.
	 */
	public final void deleteField(String Name, int Index)
	{
		int i = 0;
		TElMessageHeaderField f = null;
		int nameLength;
		if (Name == null) nameLength = 0; else nameLength = Name.length();
		if (nameLength == 0)
			return;
		for (i = 0; fHeaderFields.getCount() > i; i++)
		{
			f = (TElMessageHeaderField)(fHeaderFields.getItem(i));
			if (SBMIME.wideSameText(f.getName(), Name))
			{
				if (Index == 0)
				{
					fHeaderFields.removeAt(i);
					Object[] os = new Object[1];
					os[0] = f;
					SBUtils.freeAndNil(os);
					f = (TElMessageHeaderField) os[0];
					// Stops after one deletion, which also avoids reading shifted indices.
					break;
				}
				else
					Index--;
			}
		}
	}
	
	
	/**
	 * Returns null when Index is at or past the field count.
	 */
	public final TElMessageHeaderField getField(int Index)
	{
		TElMessageHeaderField result = null;
		if (fHeaderFields.getCount() <= Index)
			result = null;
		else
			result = (TElMessageHeaderField)(fHeaderFields.getItem(Index));
		return result;
	}
	
	
	/**
	 * Walks the fields in order, counting Index down on each name match. The first match is
	 * returned at Index 0, and null when there are fewer matches. Null entries are skipped.
	 */
	public final TElMessageHeaderField getField(String Name, int Index)
	{
		TElMessageHeaderField result = null;
		int i = 0;
		for (i = 0; fHeaderFields.getCount() - 1 >= i; i++)
		{
			result = (TElMessageHeaderField)(fHeaderFields.getItem(i));
			if (result != null && SBMIME.wideSameText(result.getName(), Name))
			{
				if (Index == 0)
					return result;
				else
					Index--;
			}
		}
		result = null;
		return result;
	}
	
	
	/**
	 * Stops at the first field whose name matches; false for an empty header.
	 */
	public final boolean fieldExists(String Name)
	{
		boolean result = false;
		int i = 0;
		result = false;
		for (i = 0; fHeaderFields.getCount() - 1 >= i; i++)
		{
			result = SBMIME.wideSameText(((TElMessageHeaderField)(fHeaderFields.getItem(i))).getName(), Name);
			if (result)
				return result;
		}
		return result;
	}
	
	
	/**
	 * Sets the value of the Index-th field named Name and, if ClearParams, deletes its parameters
	 * from last to first. With fewer than Index+1 matches, a new field is appended instead. For
	 * example, Index 2 with one existing match adds a second field of that name.
	 */
	public final TElMessageHeaderField setField(String Name, String Value, int Index, boolean ClearParams)
	{
		TElMessageHeaderField result = null;
		int i = 0;
		int j = 0;
		for (i = 0; fHeaderFields.getCount() - 1 >= i; i++)
		{
			result = (TElMessageHeaderField)(fHeaderFields.getItem(i));
			if (SBMIME.wideSameText(result.getName(), Name))
			{
				if (Index == 0)
				{
					result.setValue(Value);
					if (!ClearParams)
						return result;
					for (j = result.getParamsCount() - 1; j >= 0; j--)
						result.deleteParam(j);
					return result;
				}
				else
					Index--;
			}
		}
		result = new TElMessageHeaderField(Name, Value);
		result.fAllowLongHeaderLines = fAllowLongHeaderLines;
		fHeaderFields.add(result);
		return result;
	}
	
	
	/**
	 * A null Value is ignored; otherwise the header takes ownership and frees it in clear.
	 */
	public final void addMailAddressList(TElMailAddressList Value)
	{
		if (Value != null)
			fAddressList.add(Value);
	}
	
	
	/**
	 * Removes the list first and then frees it; Index is not range-checked here.
	 */
	public final void deleteMailAddressList(int Index)
	{
		TElMailAddressList a = null;
		a = (TElMailAddressList)(fAddressList.getItem(Index));
		fAddressList.removeAt(Index);
		Object[] os = new Object[1];
		os[0] = a;
		SBUtils.freeAndNil(os);
		a = (TElMailAddressList) os[0];
	}
	
	
	/**
	 * Deletes only the Index-th list whose field name matches Name, then stops.
	 */
	public final void deleteMailAddressList(String Name, int Index)
	{
		int i = 0;
		TElMailAddressList a = null;
		for (i = 0; fAddressList.getCount() > i; i++)
		{
			a = (TElMailAddressList)(fAddressList.getItem(i));
			if (SBMIME.wideSameText(a.getFieldName(), Name))
			{
				if (Index == 0)
				{
					fAddressList.removeAt(i);
					Object[] os = new Object[1];
					os[0] = a;
					SBUtils.freeAndNil(os);
					a = (TElMailAddressList) os[0];
					break;
				}
				else
					Index--;
			}
		}
	}
	
	
	/**
	 * Returns null for a negative Index or one at or past the list count.
	 */
	public final TElMailAddressList getMailAddressList(int Index)
	{
		TElMailAddressList result = null;
		if ((Index < 0) || (fAddressList.getCount() <= Index))
			result = null;
		else
			result = (TElMailAddressList)(fAddressList.getItem(Index));
		return result;
	}
	
	
	/**
	 * Searches parsed lists first; any leftover Index then counts among raw fields of that name.
	 * With one "To" list and two "To" fields, Index 1 returns the first field, parsed on demand.
	 */
	public final TElMailAddressList getMailAddressList(String Name, int Index)
	{
		TElMailAddressList result = null;
		int I = 0;
		TElMessageHeaderField Field = null;
		I = 0;
		while (fAddressList.getCount() - 1 >= I)
		{
			result = (TElMailAddressList)(fAddressList.getItem(I));
			if (SBMIME.wideSameText(result.getFieldName(), Name))
			{
				if (Index == 0)
					return result;
				else
					Index--;
			}
			I++;
		}
		result = null;
		Field = getField(Name, Index);
		if (Field != null)
		{
			result = new TElMailAddressList();
			try
			{
				// On a successful parse of the body, the raw field is removed and freed and the
				// new list takes its name. If parsing throws, the list is freed and null returned,
				// unless defaultExceptionHandler rethrows.
				result.parse(Field.getBody());
				((java.util.ArrayList) fHeaderFields).remove(Field);
				Object[] os = new Object[1];
				os[0] = Field;
				SBUtils.freeAndNil(os);
				Field = (TElMessageHeaderField) os[0];
				result.setFieldName(Name);
				fAddressList.add(result);
			}
			catch (Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				Object[] os = new Object[1];
				os[0] = result;
				SBUtils.freeAndNil(os);
				result = (TElMailAddressList) os[0];
			}
		}
		return result;
	}
	
	 
	/**
	 * Handler hooks run in this order: address Before, each address item, address After, fields
	 * Before, each field item, fields After. A set bIsHandled skips the group (on Before) or the
	 * item. A set bStopAssemble returns the handler's result at once, with nothing appended to
	 * sResult. Each handler call overwrites result; an item's own assemble result fills it only
	 * while it is still 0.
	 */
	public final int assemble(AnsistringClass[] sResult, String Charset, TElHeaderEncoding Encoding, TElMessagePartHandler MessagePartHandler)
	{
		TSBBoolean bIsHandled = new TSBBoolean();
		TSBBoolean bStopAssemble = new TSBBoolean();
		AnsistringClass sTmp = null;
		int result = 0;
		int i = 0;
		int rTmp = 0;
		TElMailAddressList ma = null;
		TElMessageHeaderField f = null;
		TAnsiStringMIMEStream smDestination = null;
		result = 0;
		TSBBoolean.assign(false).fpcDeepCopy(bStopAssemble);
		smDestination = new TAnsiStringMIMEStream();
		try
		{
			// bIsHandled is reset before every hook so one hook's choice never carries over to the
			// next group or item.
			TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
			if (MessagePartHandler != null)
			{
				result = MessagePartHandler.onAssemble(smDestination, Charset, Encoding, "", "", TElOnAssembleState.astAddressFieldBefore, -1, "", bIsHandled, bStopAssemble);
				if (TSBBoolean.assign(bStopAssemble))
					return result;
			}
			if (TSBBoolean.not(bIsHandled))
			{
				int last = fAddressList.getCount() - 1;
				for (i = 0; i <= last; i++)
				{
					TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
					if (MessagePartHandler != null)
					{
						result = MessagePartHandler.onAssemble(smDestination, Charset, Encoding, "", "", TElOnAssembleState.astAddressFieldItem, i, "", bIsHandled, bStopAssemble);
						if (TSBBoolean.assign(bStopAssemble))
							return result;
					}
					if (TSBBoolean.not(bIsHandled))
					{
						ma = (TElMailAddressList)(fAddressList.getItem(i));
						// A list with neither addresses nor groups produces no output.
						if (!(ma.getCount() == 0 && ma.getGroupsCount() == 0))
						{
							sTmp = SBUtils.emptyAnsiString();
							String fieldName = ma.getFieldName();
							AnsistringClass[] strArr =
									new AnsistringClass[1];
							system.fpc_initialize_array_ansistring(
									strArr, 0);
							AnsistringClass[] strArr1 =
									strArr;
							strArr1[0] = sTmp;
							int assemble = ma.assemble(
									fieldName,
									strArr1,
									Charset,
									Encoding, fAllowLongHeaderLines);
							sTmp = strArr1[0];
							rTmp = assemble;
							if (result == 0)
								result = rTmp;
							SBMIMEStream.writeStringToStream(sTmp, smDestination, 1L, -1L);
							AnsistringClass[] strArr2 =
									new AnsistringClass[1];
							system.fpc_initialize_array_ansistring(
									strArr2, 0);
							AnsistringClass[] strArr3 =
									strArr2;
							strArr3[0] = sTmp;
							SBUtils.releaseString(strArr3);
							sTmp = strArr3[0];
						}
					}
				}
			}
			// The After hook runs even when the Before hook handled the group.
			if (MessagePartHandler != null)
			{
				TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
				result = MessagePartHandler.onAssemble(smDestination, Charset, Encoding, "", "", TElOnAssembleState.astAddressFieldAfter, -1, "", bIsHandled, bStopAssemble);
				if (TSBBoolean.assign(bStopAssemble))
					return result;
			}
			TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
			if (MessagePartHandler != null)
			{
				result = MessagePartHandler.onAssemble(smDestination, Charset, Encoding, "", "", TElOnAssembleState.astHeaderFieldsBefore, -1, "", bIsHandled, bStopAssemble);
				if (TSBBoolean.assign(bStopAssemble))
					return result;
			}
			if (TSBBoolean.not(bIsHandled))
			{
				int last = fHeaderFields.getCount() - 1;
				for (i = 0; i <= last; i++)
				{
					TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
					if (MessagePartHandler != null)
					{
						result = MessagePartHandler.onAssemble(smDestination, Charset, Encoding, "", "", TElOnAssembleState.astHeaderFieldItem, i, "", bIsHandled, bStopAssemble);
						if (TSBBoolean.assign(bStopAssemble))
							return result;
					}
					if (TSBBoolean.not(bIsHandled))
					{
						f = (TElMessageHeaderField)(fHeaderFields.getItem(i));
						if (f != null)
						{
							AnsistringClass[] strArr =
									new AnsistringClass[1];
							system.fpc_initialize_array_ansistring(
									strArr, 0);
							AnsistringClass[] strArr1 =
									strArr;
							strArr1[0] = sTmp;
							int assemble = f.assemble(
									strArr1,
									Charset,
									Encoding);
							sTmp = strArr1[0];
							rTmp = assemble;
							if (result == 0)
								result = rTmp;
							SBMIMEStream.writeStringToStream(sTmp, smDestination, 1L, -1L);
							AnsistringClass[] strArr2 =
									new AnsistringClass[1];
							system.fpc_initialize_array_ansistring(
									strArr2, 0);
							AnsistringClass[] strArr3 =
									strArr2;
							strArr3[0] = sTmp;
							SBUtils.releaseString(strArr3);
							sTmp = strArr3[0];
						}
					}
				}
			}
			if (MessagePartHandler != null)
			{
				TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
				result = MessagePartHandler.onAssemble(smDestination, Charset, Encoding, "", "", TElOnAssembleState.astHeaderFieldsAfter, -1, "", bIsHandled, bStopAssemble);
				if (TSBBoolean.assign(bStopAssemble))
					return result;
			}
			// Output is appended to the caller's existing sResult[0] only if something was
			// written. The old string is released after the concatenation.
			if (((TElStream) smDestination).getSize() != 0L)
			{
				sTmp = sResult[0];
				sResult[0] = SBStrUtils.sbConcatAnsiStrings(sTmp, smDestination.getAnsiData());
				AnsistringClass[] strArr =
						new AnsistringClass[1];
				system.fpc_initialize_array_ansistring(
						strArr, 0);
				AnsistringClass[] strArr1 =
						strArr;
				strArr1[0] = sTmp;
				SBUtils.releaseString(strArr1);
				sTmp = strArr1[0];
			}
		}
		finally
		{
			Object[] os = new Object[1];
			os[0] = smDestination;
			SBUtils.freeAndNil(os);
			smDestination = (TAnsiStringMIMEStream) os[0];
		}
		return result;
	}
	
	
	/**
	 * Returns 0 unless a field parse reports something. A 1 is kept only while result is 0, and a
	 * value above 1 replaces a result of at most 1. For example, field results 1, 3, 2 give 1,
	 * then 3, then stay at 3.
	 */
	public final int parse(AnsistringClass ASource, String[] Charset, boolean IgnoreNativeCharset)
	{
		String AutoCharset = "";
		int result = 0;
		boolean AutoCharsetFound = false;
		int Offset = 0;
		int I1 = 0;
		TElMessageHeaderField Field = null;
		int FieldResult = 0;
		AutoCharset = Charset[0];
		AutoCharsetFound = false;
		result = 0;
		Offset = 1;
		// Offset is 1-based: charAt(Offset - 1) is the current character. The loop needs at least
		// two characters from there to test for CRLF.
		while ((ASource == null ? 0 : ASource.length()) > Offset)
		{
			// an empty line (CRLF) terminates the header
			if ((ASource.charAt(Offset - 1) & 0xff) == 13 && (ASource.charAt(Offset) & 0xff) == 10)
			{
				Offset = Offset + 2;
				break;
			}
			Field = new TElMessageHeaderField();
			try
			{
				Field.fAllowLongHeaderLines = getAllowLongLines();
				int[] offsetRef =
						new int[1];
				offsetRef[0] = Offset;
				// Field.parse advances Offset through offsetRef past the text it consumed.
				int parse = Field.parse(ASource, offsetRef, AutoCharset, IgnoreNativeCharset);
				Offset = offsetRef[0];
				FieldResult = parse;
				// A field with an empty name is discarded, and parsing resumes at the updated
				// Offset.
				if (SBStrUtils.stringIsEmpty(Field.getName()))
				{
					Object[] os = new Object[1];
					os[0] = Field;
					SBUtils.freeAndNil(os);
					Field = (TElMessageHeaderField) os[0];
					continue;
				}
			}
			catch (Throwable e)
			{
				Object[] os = new Object[1];
				os[0] = Field;
				SBUtils.freeAndNil(os);
				Field = (TElMessageHeaderField) os[0];
				throw e;
			}
			fHeaderFields.add(Field);
			// Only the first Content-Type field is examined. If it has a charset parameter, fields
			// after it are parsed with that charset, while earlier fields used the caller's.
			if (!AutoCharsetFound && SBMIME.wideSameText(Field.getName(), SBMIME.cwsContentType))
			{
				AutoCharsetFound = true;
				I1 = Field.getParamIndexByName(SBMIME.cwsCharset);
				if (I1 >= 0)
					AutoCharset = Field.getParamValue(I1);
			}
			if (FieldResult == 1 && result == 0)
				result = 1;
			else
				if (FieldResult > 1 && result <= 1)
					result = FieldResult;
		}
		// Charset[0] is overwritten only with a non-empty charset found in Content-Type.
		// postProcessFields then uses whichever charset results.
		if (AutoCharsetFound && !SBStrUtils.stringIsEmpty(AutoCharset))
			Charset[0] = AutoCharset;
		postProcessFields(Charset[0], IgnoreNativeCharset);
		return result;
	}
	
	
}
