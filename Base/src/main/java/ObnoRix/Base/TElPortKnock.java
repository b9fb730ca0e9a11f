package ObnoRix.Base;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.freepascal.rtl.TObject;

/**
 * Port knocking: before a connection is made (and after it is closed) a sequence of connection
 * attempts (TCP) or datagrams (UDP) goes to the server's ports, which a knocking daemon watches to
 * open (or close) the real port for the knocking host. Each knock waits at most KnockTimeout
 * milliseconds; its outcome doesn't matter.
 */
public class TElPortKnock extends TObject
{
	protected static final int KnockTimeout = 200;

	protected final ArrayList<int[]> FOpenKnocks = new ArrayList<int[]>();
	protected final ArrayList<int[]> FCloseKnocks = new ArrayList<int[]>();

	public TElPortKnock()
	{
		super();
	}

	/**
	 * Adds a knock on Port, by UDP datagram or by TCP connection attempt, to the opening sequence,
	 * or to the closing one when Closing.
	 */
	public void add(int Port, boolean UseUDP, boolean Closing)
	{
		(Closing ? FCloseKnocks : FOpenKnocks).add(new int[] { Port, UseUDP ? 1 : 0 });
	}

	/**
	 * Knocks the opening sequence (or the closing one when Closing) at Address.
	 */
	public void knock(String Address, boolean Closing)
	{
		ArrayList<int[]> Knocks = Closing ? FCloseKnocks : FOpenKnocks;
		if (Knocks.isEmpty())
			return;
		InetAddress Host;
		try
		{
			Host = InetAddress.getByName(Address);
		}
		catch (IOException E)
		{
			return;
		}
		for (int[] K : Knocks)
		{
			if (K[1] == 1)
				try (DatagramSocket S = new DatagramSocket())
				{
					S.send(new DatagramPacket(new byte[1], 1, Host, K[0]));
				}
				catch (IOException E)
				{
					// a knock needs no answer
				}
			else
				try (Socket S = new Socket())
				{
					S.connect(new InetSocketAddress(Host, K[0]), KnockTimeout);
				}
				catch (IOException E)
				{
					// a knock needs no answer
				}
		}
	}
}
