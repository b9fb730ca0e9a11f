package ObnoRix.Example;

import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TSBString;
import com.obnorix.ElBase64;
import com.obnorix.dc.applet.ElDCServerApplet;
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.JFrame;

/**
 * The host of ElDCServerApplet, in place of a browser's applet runtime: shows the applet in a
 * window and answers its parameters from name=value arguments. As the web page's server would, it
 * makes the Data parameter: a PKCS#1 signing request over the SHA-256 hash of FILE.
 *
 *   ElDCAppletHost FILE [Name=Value ...]
 */
public class ElDCAppletHost implements AppletStub, AppletContext
{
	/** The applet's parameters; their names are not case-sensitive, as in a web page. */
	protected final Map<String, String> FParameters = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public ElDCAppletHost(String[] Args) throws IOException
	{
		byte[] Data = Files.readAllBytes(Paths.get(Args[0]));
		byte[] Hash = TElHashFunction.hash(TElHashFunction.class, 28932, Data, 0, Data.length); // SHA-256
		FParameters.put("Data", ElBase64.encodeString(SBDCDef.defaultDCRequestFactory()
			.createPKCS1SignRequest("MainOperation", Hash, 28932, true, null, null, new TSBString()).saveToBuffer()));
		for (int I = 1; I < Args.length; I++)
		{
			int Eq = Args[I].indexOf('=');
			if (Eq > 0)
				FParameters.put(Args[I].substring(0, Eq), Args[I].substring(Eq + 1));
		}
	}

	public static void main(String[] Args) throws IOException
	{
		if (Args.length < 1)
		{
			System.out.println("usage: ElDCAppletHost FILE [Name=Value ...]");
			return;
		}
		ElDCAppletHost Host;
		try
		{
			Host = new ElDCAppletHost(Args);
		}
		catch (NoSuchFileException E)
		{
			System.out.println(Args[0] + ": no such file");
			return;
		}
		ElDCServerApplet Applet = new ElDCServerApplet();
		Applet.setStub(Host);
		JFrame Frame = new JFrame("ElDCServerApplet");
		Frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Frame.add(Applet);
		Frame.setSize(640, 480);
		Applet.init();
		Frame.setVisible(true);
		Applet.start();
	}

	// ---- AppletStub

	public boolean isActive()
	{
		return true;
	}

	/** The folder the host was started in. */
	public URL getDocumentBase()
	{
		try
		{
			return new File("").getAbsoluteFile().toURI().toURL();
		}
		catch (MalformedURLException E)
		{
			return null;
		}
	}

	public URL getCodeBase()
	{
		return getDocumentBase();
	}

	public String getParameter(String Name)
	{
		return FParameters.get(Name);
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int Width, int Height)
	{
	}

	// ---- AppletContext

	public AudioClip getAudioClip(URL Url)
	{
		return null;
	}

	public Image getImage(URL Url)
	{
		return null;
	}

	public Applet getApplet(String Name)
	{
		return null;
	}

	public Enumeration<Applet> getApplets()
	{
		return Collections.emptyEnumeration();
	}

	/** A browser would open Url; the host prints it. */
	public void showDocument(URL Url)
	{
		System.out.println("showDocument: " + Url);
	}

	public void showDocument(URL Url, String Target)
	{
		showDocument(Url);
	}

	public void showStatus(String Status)
	{
		System.out.println(Status);
	}

	public void setStream(String Key, InputStream Stream)
	{
	}

	public InputStream getStream(String Key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return Collections.emptyIterator();
	}
}
