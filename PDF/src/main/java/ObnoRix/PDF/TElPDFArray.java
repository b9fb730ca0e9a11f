/*
 * Keeps an ordered list of PDF objects and, while rendering is on, rebuilds its serialized bytes
 * in FData as '[', sp_before, the children, ']'. The mutators set or clear each child's FParent
 * and then call refresh, which does nothing until setRender(true), so a large array can be filled
 * first and rendered once. refresh gets the children's bytes from writeChildren through a memory
 * stream.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;

public class TElPDFArray extends TElPDFCpxObj
{
	/**
	 * Children in order; every one is stored under an empty key, so only position and object
	 * identity matter.
	 */
	protected TElStringList flist;
	/**
	 * While false, refresh leaves FData as it is; the owner constructor starts it false.
	 */
	protected boolean fRender;
	/**
	 * Index is narrowed to int; any exception from the lookup goes to
	 * SBUtils.defaultExceptionHandler, which decides whether it is rethrown or the method returns
	 * null.
	 */
	public TElPDFObject getItems(long Index) 
		{
			TElPDFObject result = null;
			try
			{
				result = 
					(TElPDFObject)flist.getObject((int)Index);
			}
			catch(Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				else
					result = null;
			}
	
			return result;
		}
		/**
		 * Replaces the child at Index and adopts v; a failure is rethrown only if
		 * defaultExceptionHandler says so, otherwise it is dropped and no refresh happens.
		 */
		public void setItems(long Index, TElPDFObject v)
		{
			try
			{
				flist.setObject((int)Index,v);
				v.FParent = this;
				refresh();
			}
			catch(Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
			}
		}


	public void setRender(boolean v)
	{
		fRender = v;
		if (v)
		{
			refresh();
		}
	}

	public TElPDFArray()
	{
		super();
	}

	/**
	 * Before child i (i > 0) a single space is written only when sp_between is empty, the previous
	 * child has no sp_after, child i is not a name, and neither neighbour is an array or a string
	 * whose encoding ordinal is 1. Example: integers 1 and 2 give "1 2", but 1 followed by a name
	 * or a nested array gets no space.
	 */
	protected void writeChildren(TElStream s, boolean Assemble)
	{
		byte sep[] = new byte[0];
		boolean sp;
		int i = 0;
		int last = 0;
		last = flist.getCount() - 1;
		for (i = 0; i <= last; i++)
		{
			if (i > 0)
			{
				if ( (sp_between!= null ? sp_between.length : 0) == 0)
				{
					if ( (((TElPDFObject)flist.getObject(i - 1)).sp_after!= null ? ((TElPDFObject)flist.getObject(i-  1)).sp_after.length : 0) == 0)
					{
						if (!(((TElPDFObject)flist.getObject(i)) instanceof TElPDFName))
						{
							// sp is set when the neighbouring items are already delimited by their own syntax
							sp = false;
							if (((TElPDFObject)flist.getObject(i - 1)) instanceof TElPDFString)
							{
								sp = sp || ((TElPDFString)flist.getObject(i - 1)).getEncoding().fpcOrdinal() == 1;
							}
							if (((TElPDFObject)flist.getObject(i)) instanceof TElPDFString)
							{
								sp = sp || ((TElPDFString)flist.getObject(i)).getEncoding().fpcOrdinal() == 1;
							}
							sp = sp || ((TElPDFObject)flist.getObject(i - 1)) instanceof TElPDFArray;
							sp = sp || ((TElPDFObject)flist.getObject(i)) instanceof TElPDFArray;
							if (!sp)
							{
								sep = SBUtils.bytesOfString(" ");
								s.write(sep, 0, (sep!= null ? sep.length : 0));
								byte[][] sep_ = new byte[][] {sep};
								SBUtils.releaseArray(sep_);
								sep = sep_[0];
							}
						}
					}
				}
			}
			((TElPDFObject)flist.getObject(i)).write(s, Assemble);
			// A non-empty sp_between replaces the automatic spaces and is written after every
			// child except the last.
			if ( (sp_between!= null ? sp_between.length : 0) > 0 && flist.getCount() - 1 > i)
			{
				s.write(sp_between, 0, (sp_between!= null ? sp_between.length : 0));
			}
		}
	}


	/**
	 * The temporary stream is freed and children released in finally blocks, even when writing the
	 * children throws.
	 */
	@Override
	protected void refresh()
	{
		byte children[] = new byte[0];
		TElMemoryStream ms = null;
		int len = 0;
		int j = 0;
		int last = 0;
		if (fRender)
		{
			try
			{
				do
				{
					ms = new TElMemoryStream();
					try
					{
						writeChildren(ms, true);
						byte[][] children_ = new byte[][] {children};
						SBUtils.setLength(children_, (int)ms.getLength());
						children = children_[0];
						ms.setPosition(0);
						children_ = new byte[][] {children};
						SBPDFCore.readArr(ms, children_);
						children = children_[0];
					}
					finally
					{
						Object[] m_ = new Object[] {ms};
						SBUtils.freeAndNil(m_);
						ms= (TElMemoryStream)m_[0];
					}
					/*
					 * 
					 * '[', sp_before, children, ']' 
					 */
					{
						byte[][] data_ = new byte[][] {FData};
						// FData starts at 128 bytes and each addB appends at len, carrying the new
						// len back through the one-element array; the final setLength trims FData
						// to exactly len.
						SBUtils.setLength(data_, 128);
						FData = data_[0];
					}
					len = 0;
					{
						byte[][] data_ = new byte[][] {FData};
						int[] len_ = new int[] {len};
						SBPDFCore.addB(data_, len_, (byte)('['));
						FData = data_[0];
						len = len_[0];
					}
					{
						byte[][] data_ = new byte[][] {FData};
						int[] len_ = new int[] {len};
						SBPDFCore.addB(data_, len_, sp_before);
						FData = data_[0];
						len = len_[0];
					}
					// By now len is the header length; with an empty sp_before it is 1, so each
					// child's FOffset grows by 1 for the leading '['.
					last = flist.getCount() - 1;
					for (j = 0; j <= last; j++)
					{
						
						((TElPDFObject)flist.getObject(j)).FOffset += len;
					}
					{
						byte[][] data_ = new byte[][] {FData};
						int[] len_ = new int[] {len};
						SBPDFCore.addB(data_, len_, children);
						FData = data_[0];
						len = len_[0];
					}
					{
						byte[][] data_ = new byte[][] {FData};
						int[] len_ = new int[] {len};
						SBPDFCore.addB(data_, len_, (byte)(']'));
						FData = data_[0];
						len = len_[0];
					}
					{
						byte[][] data_ = new byte[][] {FData};
						SBUtils.setLength(data_, len);
						FData = data_[0];
					}
				}
				while(false);
			}
			finally
			{
				byte[][] children_ = new byte[][] {children};
				SBUtils.releaseArray(children_);
				children = children_[0];
			}
		}
	}


	

	/**
	 * Deep copy: each child is copied with createCopy and parented to the new array, which is then
	 * rendered whatever this array's render setting is.
	 */
	@Override
	public TElPDFObject createCopy()
	{
		TElPDFObject result = null;
		int I = 0;
		TElPDFObject NewObj = null;
		TElPDFObject Obj = null;
		int last = 0;
		result = new TElPDFArray(FFile);
		copyBaseProps(result);
		last = (int)(getCount() - 1);
		for (I = 0; I <= last; I++)
		{
			Obj = getItems(I);
			NewObj = Obj.createCopy();
			((TElPDFArray)result).flist.addObject("", NewObj);
			NewObj.FParent = result;
		}
		((TElPDFArray)result).fRender = true;
		((TElPDFArray)result).refresh();
		return result;
	}

	public void add(TElPDFObject v)
	{
		
		flist.addObject("", v);
		v.FParent = this;
		refresh();
	}


	public void insert(TElPDFObject v, int Position)
	{
		
		flist.insertObject(Position, "", v);
		v.FParent = this;
		refresh();
	}


	public void remove(TElPDFObject v)
	{
		
		flist.removeAt(flist.indexOfObject(v));
		v.FParent = null;
		refresh();
	}


	public void clear()
	{	
		int i = 0;
		int last = 0;
		last = flist.getCount() - 1;
		for (i = 0; i <= last; i++)
		{
			
			((TElPDFObject)flist.getObject(i)).FParent = null;
		}
		
		flist.clear();
		refresh();
	}

	public final long getCount() 
		{
			long result = 0;
			result = flist.getCount();
			return result;
		}




	public boolean getRender() 
		{
			boolean result = false;
			result = fRender;
			return result;
		}




	public TElPDFArray(TElPDFFile Owner)
	{
		super(Owner);
		{
			byte[][] after_ = new byte[][] {sp_after};
			SBUtils.setLength(after_, 0);
			sp_after = after_[0];
		}
		sp_between = SBUtils.emptyArray();
		flist = new TElStringList();
		flist.setCaseSensitive(true);
		fRender = false;
	}

	@Override
	public void Destroy()
	{
		Object[] list_ = new Object[] {flist};
		SBUtils.freeAndNil(list_);
		flist = (TElStringList)list_[0];
		super.Destroy();
	}
}
