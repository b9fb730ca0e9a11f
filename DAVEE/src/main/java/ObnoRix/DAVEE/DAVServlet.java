package ObnoRix.DAVEE;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ObnoRix.Base.TElDiskFileSystemAdapter;
import ObnoRix.DAVServer.TElWebDAVServer;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBSendEvent;

//////////////////////////////////////////////////////////////////////////////
// Answers each request with a WebDAV server of its own over the folder named
// by the init parameter "Folder": the request is fed to it through
// DAVInputStream and its answer goes back through DAVOutputStream.
public class DAVServlet extends HttpServlet
{
	//////////////////////////////////////////////////////////////////////////
	@Override
	protected void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
	{
		DAVInputStream in = new DAVInputStream( req );
		DAVOutputStream out = new DAVOutputStream( resp );
		
		// [0] is set once the answer is sent, [1] once the request is read to its end
		boolean []done = new boolean[ 2 ];
		
		TElDiskFileSystemAdapter adapter = new TElDiskFileSystemAdapter();
		adapter.setBasePath( getInitParameter( "Folder" ) );
		
		TElWebDAVServer server = new TElWebDAVServer();
		server.setFileSystemAdapter( adapter );
		
		server.setOnReceive( new TSBReceiveEvent( (sender, buffer, maxSize, written) ->
		{
			try
			{
				int len = in.read( buffer, 0, maxSize );
				
				done[ 1 ] = len < 0;
				written.value = Math.max( len, 0 );
			}
			catch ( IOException e )
			{
				throw new UncheckedIOException( e );
			}
		} ) );
		
		server.setOnSend( new TSBSendEvent( (sender, buffer) ->
		{
			try
			{
				out.write( buffer, 0, buffer.length );
				
				done[ 0 ] = true;
			}
			catch ( IOException e )
			{
				throw new UncheckedIOException( e );
			}
		} ) );
		
		try
		{
			server.open();
			
			while ( !done[ 0 ] && !done[ 1 ] )
				server.dataAvailable();
		}
		catch ( RuntimeException e )
		{
			// passed on as the container does with any error, HTTP 500 with the
			// message, which it sends to GET, POST and HEAD requests only
			if ( resp.isCommitted() )
				throw e;
			
			log( e.toString() );
			
			resp.reset();
			resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			resp.setContentType( "text/plain; charset=UTF-8" );
			resp.getWriter().println( e );
		}
	}
}
