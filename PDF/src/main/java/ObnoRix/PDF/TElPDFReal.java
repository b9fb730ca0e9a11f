package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.system;

/**
 *   TElPDFReal class represents a PDF number object.
 *   The number objects are real numbers by nature, but can contain integer values.
 */
public class TElPDFReal extends TElPDFObject
{
	/**
	 * Parses the stored text as a real number; any parse error position it reports is ignored
	 * here.
	 */
	protected final double rReal()
{
	double result = 0;
	int err = 0;
	result = 0;
	double x = 0.0;
	err = 0;
	String s = SBUtils.stringOfBytes(super.FData);
	int[] errPos = new int[1];
	double value = system.fpc_val_real_unicodestr(s,errPos);
	x = value;
	err = errPos[0];
	result = x;
	return result;
}

	/**
	 * Replaces the stored text with the "%f" formatting of v.
	 */
	protected final void wReal(double v)
{
	Object[] args = new Object[1];
	args[0] = new Double(v);
	super.FData = SBUtils.bytesOfString(SBStrUtils.format("%f",args));
	// Notifies the owning object, if any, that this number's text changed.
	if(super.FParent != null)
	{
		super.FParent.refresh();
	}
}

	/**
	 * Rounds the real value rather than truncating it, so a stored real such as "3.0" still reads
	 * back as an integer.
	 */
	protected final int e2i()
{
	int result = 0;
	result = 0;
	result = (int)(SBPDFCore.correctRound(getRealValue()));
	return result;
}

	protected final void i2e(int v)
{
	super.FData = SBUtils.bytesOfString(SBStrUtils.intToStr(v));
	if(super.FParent != null)
	{
		super.FParent.refresh();
	}
}

/**
 * Keeps the raw bytes as given and sets ftypeerr only when they do not parse as a real number,
 * e.g. "12.5" parses and "abc" sets it.
 */
public /*override*/ void setData(byte[] d)
{
	double x = 0;
	int err = 0;
	super.setData(d);
	x = 0;
	err = 0;
	String s = SBUtils.stringOfBytes(d);
	int[] errPos = new int[1];
	double value = system.fpc_val_real_unicodestr(s,errPos);
	x = value;
	err = errPos[0];
	if(err == 0)
	{
		super.ftypeerr = false;
	}
	else super.ftypeerr = true;
}

	/**
	 * Decides from the stored text alone. Accepted: optional blanks, at most one sign (blanks
	 * allowed around it), 1 to 10 digits, then optional blanks. Anything else, such as a '.',
	 * leaves k short of the end and gives false.
	 */
	protected final boolean fIsInt()
{
	boolean result = false;
	int R = 0;
	int E = 0;
	int k = 0;
	int n = 0;
	boolean Sgn = false;
	result = false;
	Sgn = false;
	k = 0;
	// lets skip preceding white spaces if any
	while(((super.FData != null) ? super.FData.length : 0) > k && SBPDFCore.cndSps((byte)(super.FData[k]&0xff))) k++;
	// TODO: should we include spaces after sign?
	// lets process the sign
	while(((super.FData != null) ? super.FData.length : 0) > k)
	{
		if((super.FData[k]&0xff) == '+' || (super.FData[k]&0xff) == '-')
		{
			// A second sign means this is not a valid integer.
			if(Sgn) return result;
			Sgn = true;
			k++;
		}
		else if(SBPDFCore.cndSps((byte)(super.FData[k]&0xff))) k++;
		else break;
	}
	n = 0;
	// let's check the digits
	while(((super.FData != null) ? super.FData.length : 0) > k && SBPDFCore.isdigit((byte)(super.FData[k]&0xff)))
	{
		k++;
		n++;
	}
	// we're done after all the white spaces
	while(((super.FData != null) ? super.FData.length : 0) > k && SBPDFCore.cndSps((byte)(super.FData[k]&0xff))) k++;
	// Only reached as true when every byte was consumed by the pattern above.
	if(((super.FData != null) ? super.FData.length : 0) <= k)
	{
		// the number should contain at least 1 digit and at most 10 (which fit in UINT32)
		if(n <= 0 || n > 10) 
		{
			result = false;
		}
		else if(n != 10) 
		{
			result = true;
		}
		else
		{
			// if the number consists of exactly 10 symbols, it's better to generate an error here and now, 
			//  rather than in the byte conversion functions. It's common to have 10-digitg numbers that are outside 
			//  the allowed range, such as 4,000,000,000; and in that case it's better to have everything going fine
			//  so that the user can process the value somehow up next rather than receive an exception
			try 
			{
				String s = SBUtils.stringOfBytes(super.FData);
				int[] errPos = new int[1];
				// Ten digits may still overflow, so they are parsed as a 4-byte signed integer.
				// "2147483647" passes and "4000000000" fails, returning false instead of raising
				// later.
				int value = system.fpc_val_sint_unicodestr(4,s,errPos);
				R = value;
				E = errPos[0];
				if(E != 0) result = false;
				else result = true;
			}	
            catch (Exception e) 
			{
				// The default handler decides whether to rethrow; otherwise the text is simply
				// treated as not an integer.
				if(SBUtils.defaultExceptionHandler(e)) throw e;
				result = false;
			}
		}
	}
	return result;
}

/**
 *  Creates a copy of this object.
 *  
 *  @return copy of this object
 */
public /*override*/ TElPDFObject createCopy()
{
	TElPDFObject result = null;
	result = new TElPDFReal(super.FFile);
	copyBaseProps(result);
	// Copies through the int or real setter matching the current form, so integer text stays
	// integer text in the copy.
	if(fIsInt()) {
		((TElPDFReal)(result)).setIntValue(getIntValue());
	}
	else{
		((TElPDFReal)(result)).setRealValue(getRealValue());
	}
	return result;
}

	/**
	 *  Returns the real value of this object.
	 *  The method always returns a real value, even if the type of object is int.
	 *  <p>
	 *  
	 */
	public final double getRealValue()
{
	double result = 0;
	result = rReal();
	return result;
}

	/**
	 *  Sets the real value of this object.
	 *  <p>
	 *  
	 */
	public final void setRealValue(double v)
{
	wReal(v);
}

	/**
	 *  Returns the int value of this object.
	 *  The method returns an integer value even for the real number objects (round is applied to the
	 *  real value of the numeric object).
	 *  <p>
	 *  
	 */
	public final int getIntValue()
{
	int result = 0;
	result = e2i();
	return result;
}

	/**
	 *  Sets the int value of this object.
	 *  <p>
	 *  
	 */
	public final void setIntValue(int v)
{
	i2e(v);
}

	/**
	 *  Returns true if the object is a number with an integer value.
	 *  Returns false if the object is a number with a real value.
	 *  <p>
	 *  
	 */
	public final boolean getIsInt()
{
	boolean result = false;
	result = fIsInt();
	return result;
}

/**
 *  Creates a new PDF number object (real) and associates it with the file specified.
 */
public TElPDFReal(TElPDFFile Owner) 
{
	super(Owner);
}

/**
 *  Creates a new PDF number object without association with any PDF file.
 */
public TElPDFReal() 
{
	super();
}

}
