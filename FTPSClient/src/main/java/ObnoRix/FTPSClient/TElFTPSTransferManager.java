package ObnoRix.FTPSClient;

import ObnoRix.Base.EElOperationCancelledError;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElThread;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBProgressEvent;

import org.freepascal.rtl.TObject;

/**
 * Downloads one file over several connections at once for TElSimpleFTPSClient.receive when
 * ConcurrentConnections is above 1. The byte range is cut into one part per connection; each
 * part is fetched by an inner client (a copy of the owner's settings made with assign) that logs
 * in, changes to the owner's directory and receives its range (REST + RETR) into its own window
 * of the target stream (TElMultipartStreamAccess). The owner raises OnInnerClientCreated,
 * OnInnerClientLoggedIn and OnInnerClientDestroyed for each inner client, and reports the parts'
 * progress summed through its OnProgress.
 * A text-mode transfer, a download without a target stream, a file whose size is unknown or
 * smaller than MinSizeForConcurrentDownload goes over the owner's own connection instead.
 */
public class TElFTPSTransferManager extends TSBBaseObject
{
	protected TElSimpleFTPSClient FOwner;
	protected String FFileName;
	protected String FDir;
	protected TElStream FStream;
	protected long FStartPos;
	protected long FEndPos;
	/** bytes of the whole range; 0 until the parts are set up */
	protected long FTotal;
	/** bytes each part has received */
	protected long[] FPartCurrent;
	protected volatile boolean FCancelled;
	protected final Object FLock = new Object();

	public TElFTPSTransferManager(TElSimpleFTPSClient Owner, String FileName, String Dir, TElStream Stream, long StartPos, long EndPos)
	{
		super();
		FOwner = Owner;
		FFileName = FileName;
		FDir = Dir;
		FStream = Stream;
		FStartPos = StartPos;
		FEndPos = EndPos;
		FTotal = 0;
		FPartCurrent = new long[0];
		FCancelled = false;
	}

	/**
	 * Runs the download and returns once every part is done. The first error of a part (or the
	 * cancellation by a progress handler) is raised after all parts have stopped.
	 */
	public void execute()
	{
		long Base = Math.max(FStartPos, 0);
		long Size = -1;
		if (FEndPos > 0 && FEndPos >= Base)
			Size = FEndPos - Base;
		else if ((FStream != null) && (FOwner.getTransferType() != 0))
		{
			long FileSize = FOwner.getFileSize(FFileName);
			if (FileSize > Base)
				Size = FileSize - Base;
		}
		if ((FStream == null) || (FOwner.getTransferType() == 0) || (Size <= 0) || (Size < FOwner.getMinSizeForConcurrentDownload()))
		{
			singleConnectionReceive();
			return;
		}

		int Count = (int)Math.min((long)FOwner.getConcurrentConnections(), Size);
		long PartSize = Size / Count;
		TElMultipartStreamAccess Access = new TElMultipartStreamAccess(FStream, Size);
		TransferThread[] Threads = new TransferThread[Count];
		synchronized (FLock)
		{
			FTotal = Size;
			FPartCurrent = new long[Count];
		}
		try
		{
			for (int i = 0; i < Count; i++)
			{
				long From = i * PartSize;
				long To = (i == Count - 1) ? Size : From + PartSize;
				TElSimpleFTPSClient Client = new TElSimpleFTPSClient();
				Client.assign(FOwner);
				// the inner client fetches its own range over one connection
				Client.FForceSingleConnection = true;
				Client.setOnProgressInternal(new TSBProgressEvent(new PartProgress(i)));
				Threads[i] = new TransferThread(Client, Base + From, Base + To, Access.acquirePart(From, To - From));
				FOwner.doInnerClientCreated(Client);
			}
			for (int i = 0; i < Count; i++)
				Threads[i].resume();
			for (int i = 0; i < Count; i++)
				Threads[i].waitFor();
		}
		finally
		{
			for (int i = 0; i < Count; i++)
			{
				if (Threads[i] == null)
					continue;
				Access.releasePart(Threads[i].FPart);
				FOwner.doInnerClientDestroyed(Threads[i].FClient);
				Threads[i].FClient.Free();
			}
			Access.Free();
		}

		RuntimeException Error = null;
		for (int i = 0; i < Count; i++)
		{
			Throwable E = Threads[i].FError;
			if (E == null)
				continue;
			// a part's own failure goes before the cancellations it caused in the others
			if ((Error == null) || ((Error instanceof EElOperationCancelledError) && !(E instanceof EElOperationCancelledError)))
				Error = (E instanceof RuntimeException) ? (RuntimeException)E : new EObnoRixError(E);
		}
		if (Error != null)
			throw Error;
	}

	/**
	 * Bytes received so far by all parts and the size of the whole range; both 0 while the
	 * download goes over the owner's connection.
	 */
	public void getProgress(long[] Current, long[] Total)
	{
		synchronized (FLock)
		{
			long Sum = 0;
			for (long C : FPartCurrent)
				Sum += C;
			Current[0] = Sum;
			Total[0] = FTotal;
		}
	}

	protected void singleConnectionReceive()
	{
		FOwner.FForceSingleConnection = true;
		try
		{
			if (FStream != null)
				FOwner.receive(FFileName, FStream, FStartPos, FEndPos);
			else
				FOwner.receive(FFileName, FStartPos, FEndPos);
		}
		finally
		{
			FOwner.FForceSingleConnection = false;
		}
	}

	@Override
	public void Destroy()
	{
		FOwner = null;
		FStream = null;
		super.Destroy();
	}

	/** Receives a part's progress reports from its inner client. */
	class PartProgress implements TSBProgressEvent.Callback
	{
		final int FIndex;

		PartProgress(int Index)
		{
			FIndex = Index;
		}

		public void tsbProgressEventCallback(TObject Sender, long Total, long Current, TSBBoolean Cancel)
		{
			synchronized (FLock)
			{
				FPartCurrent[FIndex] = Current;
				if (!FCancelled)
				{
					// the owner adds the parts' progress (getProgress) to its own, which is none here
					FOwner.doProgress(0, 0, Cancel);
					if (TSBBoolean.assign(Cancel))
						FCancelled = true;
				}
				if (FCancelled)
					TSBBoolean.assign(true).fpcDeepCopy(Cancel);
			}
		}
	}

	/** Connects one inner client, logs it in and receives its part. */
	class TransferThread extends TElThread
	{
		final TElSimpleFTPSClient FClient;
		final long FFrom;
		final long FTo;
		final TElStream FPart;
		volatile Throwable FError;

		TransferThread(TElSimpleFTPSClient Client, long From, long To, TElStream Part)
		{
			super(true);
			FClient = Client;
			FFrom = From;
			FTo = To;
			FPart = Part;
		}

		@Override
		protected void execute()
		{
			try
			{
				FClient.open();
				FClient.login();
				synchronized (FLock)
				{
					FOwner.doInnerClientLoggedIn(FClient);
				}
				if ((FDir != null) && (FDir.length() > 0))
					FClient.cwd(FDir);
				FClient.receive(FFileName, FPart, FFrom, FTo);
				FClient.close(false);
			}
			catch (Throwable E)
			{
				FError = E;
				synchronized (FLock)
				{
					// the other parts stop at their next progress report
					FCancelled = true;
				}
				try
				{
					if (FClient.getActive())
						FClient.close(true);
				}
				catch (Exception E2)
				{
					if (SBUtils.defaultExceptionHandler(E2))
						throw E2;
				}
			}
		}
	}
}
