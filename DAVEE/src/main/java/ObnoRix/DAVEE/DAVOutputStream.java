package ObnoRix.DAVEE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

//////////////////////////////////////////////////////////////////////////////
// Parses the HTTP response header written to this stream and redirects the
// rest of the data to the servlet response stream.
public class DAVOutputStream extends OutputStream
{
	//////////////////////////////////////////////////////////////////////////
	private static class ByteArrayRef
	{
		byte []value;
		public byte[] get() { return value; }
		public void set( byte []val ) { value = val; }
	};
	
	/**
	 * Writes are buffered in firstChunk until an empty line ends the header block; after that they
	 * go straight to resp.
	 */
	HttpServletResponse resp;
	ByteArrayOutputStream firstChunk = new ByteArrayOutputStream( Consts.ALLOC_LEN );
	/**
	 * Set once, when the header end is found; from then on firstChunk is no longer used.
	 */
	boolean headersSent = false;
	boolean closed = false;
	
	//////////////////////////////////////////////////////////////////////////
	public DAVOutputStream( HttpServletResponse resp )
	{
		this.resp = resp;
	}

	//////////////////////////////////////////////////////////////////////////
	@Override
	public void close()
	{
		// Later writes throw; the servlet output stream is not closed or flushed here.
		resp = null;
		firstChunk = null;
		closed = true;
	}

	//////////////////////////////////////////////////////////////////////////
	// Actually it is assumed that only functions write( byte[], int, int ) and
	// this method are called. 
	@Override
	public void write( int b ) throws IOException
	{
		if ( closed )
			throw new IOException();
		
		// detect possible HTTP header
		
		if ( !headersSent )
		{
			firstChunk.write( b );

			ByteArrayRef delim = new ByteArrayRef();
			// The whole buffer is copied and rescanned on every byte until the header end appears.
			byte []chunkAsBytes = firstChunk.toByteArray();
			
			try
			{
				int headerStart = headerGetDelimiter( delim, chunkAsBytes, 0, chunkAsBytes.length );
				
				if ( headerStart != -1 )
				{
					// The header end is two delimiters, e.g. CRLFCRLF at index 40 gives bodyStart
					// 44.
					int bodyStart = headerStart + delim.get().length * 2;
					
					int sz = chunkAsBytes.length - bodyStart;
					
					// parse response header and setup servlet response object; this comes first,
					// as writing the body may commit the response
					
					setupResponseHeaders( copy( chunkAsBytes, 0, headerStart + delim.get().length ), delim.get() );
					
					headersSent = true;
					
					if ( sz > 0 )
						resp.getOutputStream().write( chunkAsBytes, bodyStart, sz );
				}
			}
			catch ( Exception e )
			{
				throw new IOException( e );
			}
			
		}
		else
			resp.getOutputStream().write( b );
	}

	//////////////////////////////////////////////////////////////////////////
	@Override
	public void write( byte[] buffer, int off, int len ) throws IOException
	{
		if ( closed )
			throw new IOException();
		
		if ( !headersSent )
		{
			firstChunk.write( buffer, off, len );
	
			ByteArrayRef delim = new ByteArrayRef();
			byte []chunkAsBytes = firstChunk.toByteArray();
			
			try
			{
				int headerStart = headerGetDelimiter( delim, chunkAsBytes, 0, chunkAsBytes.length );
				
				if ( headerStart != -1 )
				{
					// Same split as in write( int ): the header part is parsed, then body bytes
					// already buffered are forwarded.
					int bodyStart = headerStart + delim.get().length * 2;
					
					int sz = chunkAsBytes.length - bodyStart;
					
					// parse response header and setup servlet response object; this comes first,
					// as writing the body may commit the response
					
					setupResponseHeaders( copy( chunkAsBytes, 0, headerStart + delim.get().length ), delim.get() );
					
					headersSent = true;
					
					if ( sz > 0 )
						resp.getOutputStream().write( chunkAsBytes, bodyStart, sz );
				}
			}
			catch ( Exception e )
			{
				throw new IOException( e );
			}
		}
		else
			resp.getOutputStream().write( buffer, off, len );
	}

	//////////////////////////////////////////////////////////////////////////
	private void setupResponseHeaders( byte []headers, byte []delim ) throws ServletException
	{
		// find the first delim chunk

		int headersStart, headersEnd;

		// The header copy keeps one trailing delimiter, so every line, the last included, ends
		// with one.
		headersEnd = headersStart = pos( delim, headers, 0 );

		if ( headersStart == -1 )
			throw new ServletException();

		// get status line

		byte []statusStr = copy( headers, 0, headersStart );

		// find the end of the protocol version
		
		headersEnd = pos( Consts.SpaceBytes, statusStr, 0 );

		if ( headersEnd == -1 )
			throw new ServletException();

		// protocol version, not used
		byte []httpFolioStr = copy( statusStr, 0, headersEnd ); 

		// get status code as an integer
		
		int pos1 = headersEnd + 1;

		// Takes the rest of the status line, e.g. "207 Multi-Status" from "HTTP/1.1 207
		// Multi-Status".
		byte []statusCodeStr = copy( statusStr, pos1, statusStr.length ); 

		headersEnd = pos( Consts.SpaceBytes, statusCodeStr, 0 );

		if ( headersEnd == -1 )
			headersEnd = statusCodeStr.length; // accept response like "HTTP/1.1 200"

		// we do not parse text part of response

		try
		{
			// convert to string and then to an integer
			
			String statusCodeString = new String( statusCodeStr, 0, headersEnd, "US-ASCII" );
		
			// A non-numeric code throws NumberFormatException, which is wrapped as
			// ServletException below.
			int statusCode = Integer.parseInt( statusCodeString );

			// write to servlet response object
			
			resp.setStatus( statusCode );

			// get additional headers

			headersStart += delim.length;
			
			do
			{
				headersEnd = pos( delim, headers, headersStart );

				// The loop ends when no further delimiter follows headersStart.
				if ( headersEnd >= 0 )
				{
					byte []headerStr = copy( headers, headersStart, headersEnd - headersStart );
					
					String header = new String( headerStr, "US-ASCII" );

					int i = header.indexOf( ":" );
					
					// A line with no colon, or starting with one, rejects the whole header block.
					if ( i > 0 )
					{
						String headerName = header.substring( 0, i );

						// Skips the colon and one more character, expected to be a space; a line
						// ending at the colon throws.
						String headerValue = header.substring( i + 2 );
						
						resp.addHeader( headerName, headerValue );
					}
					else
						throw new ServletException();

					headersStart = headersEnd + delim.length;
				}
			} while ( headersEnd >= 0 );
		}
		catch ( Exception e )
		{
			throw new ServletException( e);
		}

	}

	//////////////////////////////////////////////////////////////////////////
	private int headerGetDelimiter( ByteArrayRef del, byte []data, int offset, int dataLen ) 
	{
		int headersStart;

		// find the end of the header, trying CRLF delimiters first and LF delimiters next

		headersStart = pos( Consts.CRLFCRLFBytes, data, offset );
		
		// Both callers pass offset 0 and the full length, so any match passes this check.
		if ( headersStart >= 0 && headersStart <= offset + dataLen - Consts.CRLFCRLFBytes.length )
			del.set( Consts.CRLFBytes );
		else
		{
			// LF-only endings are used only when no CRLFCRLF occurs anywhere in the buffer.
			headersStart = pos( Consts.LFLFBytes, data, offset );

			if ( headersStart >= 0 && headersStart <= offset + dataLen - Consts.LFLFBytes.length )
				del.set( Consts.LFBytes );
			else
				return -1;
		}

		return headersStart;
	}

	//////////////////////////////////////////////////////////////////////////
	private int pos( byte []src, byte []set, int offset )
	{
		int start = 0;

		// Returns the first index at or after offset where src occurs, or -1; no iteration runs if
		// src is longer.
		for ( int i = offset; i < set.length - src.length + 1; ++i )
		{
			boolean isSrc = true;
			
			for ( int j = 0; j < src.length; ++j )
				if ( set[ i + j ] != src[ j ] ) 
				{
					isSrc = false;
					break;
				}
			
			if ( isSrc )
				return i;
		}
		
		return -1;
	}

	//////////////////////////////////////////////////////////////////////////
	private byte []copy( byte []data, int start, int len )
	{
		// Negative start or non-positive len gives an empty array; len is clipped, e.g. start 5,
		// len 10, length 8 copies 3.
		if ( start < 0 || len <= 0 )
			return new byte[0];
		
		if ( start + len > data.length )
			if ( ( len = data.length - start ) <= 0 )
				return new byte[0];
		
		byte []res = new byte[ len ];
		
		System.arraycopy( data, start, res, 0, len );
		
		return res;
	}
	
}
