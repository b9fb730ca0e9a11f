/*
 * Rebuilds an incoming servlet request as raw HTTP bytes. The constructor renders the request line
 * and every header into one in-memory chunk. The read methods hand out that chunk first and then
 * fall through to the container's request body stream. A chunked request has its body read into
 * the chunk up front and is announced by a Content-Length header instead. After close, both read
 * methods throw IOException.
 */
package ObnoRix.DAVEE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

//////////////////////////////////////////////////////////////////////////////
public class DAVInputStream extends InputStream
{
	HttpServletRequest req;
        byte []firstChunk;
        /**
         * Next byte of firstChunk to hand out; once it equals firstChunk.length, reads go straight
         * to the request body.
         */
        int offset = 0;
        boolean closed = false;
	
	//////////////////////////////////////////////////////////////////////////
	public DAVInputStream( HttpServletRequest req ) throws ServletException
	{
		this.req = req;
		
		try
		{
			ByteArrayOutputStream firstChunkStream = new ByteArrayOutputStream( Consts.ALLOC_LEN );
			
			// write request line before headers
			String query = req.getQueryString();
			
			byte []ss = ( req.getMethod() + " " + req.getRequestURL() + ( query != null ? "?" + query : "" ) + " " + req.getProtocol() + Consts.CRLFStr ).getBytes( "US-ASCII" );
			
			firstChunkStream.write( ss );
			
			String headers = "";
			
			// The container hands the body of a chunked request on already de-chunked, so such a
			// request is replayed with the body's length instead, and the body after the headers.
			byte []body = null;

			// read and write headers
			Enumeration names = req.getHeaderNames();

			while ( names.hasMoreElements() )
			{
				String name = (String)names.nextElement();
				
				Enumeration values = req.getHeaders( name );
				
				while ( values.hasMoreElements() )
				{
					String v = (String)values.nextElement();
					
					if ( name.equalsIgnoreCase( "Transfer-Encoding" ) && v.toLowerCase().contains( "chunked" ) )
					{
						// Drains the request body stream, so later reads past firstChunk find that
						// stream already at its end.
						body = req.getInputStream().readAllBytes();
						
						headers += "Content-Length: " + body.length + Consts.CRLFStr;
						
						// Drops the original Transfer-Encoding value, so the replay carries only
						// Content-Length.
						continue;
					}
					
					headers += name + ": " + v + Consts.CRLFStr;
				}
			}

			// The extra LF ends the header block.
			ss = ( headers + Consts.CRLFStr ).getBytes( "US-ASCII" );

			firstChunkStream.write( ss );
			
			if ( body != null )
				firstChunkStream.write( body );
			
			firstChunk = firstChunkStream.toByteArray();
		}
		catch ( Exception e )
		{
			throw new ServletException( e );
		}
		
	}

	//////////////////////////////////////////////////////////////////////////
	@Override
	public void close()
	{
		req = null;
		firstChunk = null;
		closed = true;
	}

	//////////////////////////////////////////////////////////////////////////
	@Override
	public int read() throws IOException
	{
		if ( closed )
			throw new IOException();
		
		if ( offset == firstChunk.length )
			return req.getInputStream().read();

		// Masking keeps the result in 0..255, so a byte 0xFF returns 255 and not -1, which would
		// mean end of stream.
		return firstChunk[ offset++ ] & 0xFF;
	}

	//////////////////////////////////////////////////////////////////////////
	@Override
	public int read( byte[] buffer, int off, int len ) throws IOException
	{
		if ( closed )
			throw new IOException();
		
		if ( offset == firstChunk.length )
			return req.getInputStream().read( buffer, off, len );
		
		// With 10 bytes left and len 4096, this returns 10, and the next call moves on to the
		// body.
		int avail = Math.min( firstChunk.length - offset, len );
		
		System.arraycopy( firstChunk, offset, buffer, off, avail );
		
		offset += avail;
		
		return avail;
	}

}
