/*
 * Removes a list of remote files in batches. The constructor wraps each filename in a target with
 * id -1. run issues the first batch, and processStatus is then fed each server reply by id. Each
 * reply drops the matching target, reports progress and, once no request is active, issues the
 * next batch. The removal-request handler's return value becomes the target id that replies are
 * matched against. Failures build up in two parallel lists, one of messages and one of filenames.
 * A progress handler that sets Cancel discards all unsent targets. Finish fires when a flush finds
 * the list empty.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBProgressEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public class TElSftpRemovalManager extends TObject
{
	ArrayList FFiles;
	TNotifyEvent FOnFinish;
	TSBProgressEvent FOnProgress;
	TSBSftpRemovalRequestEvent FOnRemovalRequest;
	int FActiveCount;
	int FMaxActiveCount;
	int FProcessed;
	int FTotal;
	TElStringList FErrorList;
	TElStringList FErrorFilenames;
	/**
	 * Walks the list in order and sends each target whose state has ordinal 1 through the
	 * removal-request handler. It marks that target requested and counts it active, and returns
	 * once FActiveCount reaches FMaxActiveCount. Example: with max 2, five unsent files and none
	 * active, the first two get ids and FActiveCount becomes 2. Without a handler the id stays -1,
	 * but the target is still counted active. An empty list raises the finish event instead.
	 */
	final void flushNextRequestSet()
	{
		int I = 0;
		TElSftpRemovalTarget Target = null;
		if ((FFiles.getCount() == 0))
		{
			if (FOnFinish.method.code != null)
			{
				FOnFinish.invoke(this);
			}
		}
		else
		{
			for (I = 0; I < FFiles.getCount(); ++I)
			{
				if (FMaxActiveCount <= FActiveCount)
				{
					return;
				}
				Target = (TElSftpRemovalTarget)FFiles.getItem(I);
				if (Target.FState.fpcOrdinal() == 1)
				{
					if (FOnRemovalRequest.method.code != null)
					{
						Target.FId = FOnRemovalRequest.invoke(this, Target.FName);
					}
					Target.FState = TSBSftpTransferBlockState.bsRequested;
					++FActiveCount;
				}
			}
		}
	}
	
	final void cancelAllRequests()
	{
		int I = 0;
		I = 0;
		while (I < FFiles.getCount())
		{
			if (((TElSftpRemovalTarget)FFiles.getItem(I)).FState.fpcOrdinal() != 1)
			{
				++I;
			}
			else
			{
				((TElSftpRemovalTarget)FFiles.getItem(I)).Free();
				FFiles.removeAt(I);
			}
		}
	}
	
	/**
	 * Returns true (continue) when no handler is set. Otherwise it resets Cancel to false, lets
	 * the handler set it, and returns its negation.
	 */
	final boolean doProgress(long Total, long Current)
	{
		TSBBoolean Cancel = new TSBBoolean();
		boolean result = false;
		if (FOnProgress.method.code == null)
		{
			result = true;
		}
		else
		{
			TSBBoolean.assign(false).fpcDeepCopy(Cancel);
			FOnProgress.invoke(this, Total, Current, Cancel);
			result = TSBBoolean.not(Cancel);
		}
		return result;
	}
	
	/**
	 * FTotal is fixed here at the filename count and serves as the progress total for every later
	 * reply.
	 */
	public TElSftpRemovalManager(TElStringList Filenames, int MaxActiveCount)
	{
		super();
		FOnFinish = new TNotifyEvent();
		FOnProgress = new TSBProgressEvent();
		FOnRemovalRequest = new TSBSftpRemovalRequestEvent();

		TElSftpRemovalTarget Target = null;
		int I = 0;
		FFiles = new ArrayList();
		for (I = 0; I <= Filenames.getCount() - 1; ++I)
		{
			Target = new TElSftpRemovalTarget();
			Target.FId = -1;
			Target.FName = Filenames.getString(I);
			Target.FState = TSBSftpTransferBlockState.bsPostponed;
			FFiles.add(Target);
		}
		FProcessed = 0;
		FMaxActiveCount = MaxActiveCount;
		FTotal = Filenames.getCount();
		FErrorList = new TElStringList();
		FErrorFilenames = new TElStringList();
	}
	
	public void Destroy()
	{
		Object[] filesHolder = new Object[1];
		filesHolder[0] = FFiles;
		SBUtils.freeAndNil(filesHolder);
		FFiles = (ArrayList) filesHolder[0];
		Object[] errorListHolder = new Object[1];
		errorListHolder[0] = FErrorList;
		SBUtils.freeAndNil(errorListHolder);
		FErrorList = (TElStringList) errorListHolder[0];
		Object[] errorFilenamesHolder = new Object[1];
		errorFilenamesHolder[0] = FErrorFilenames;
		SBUtils.freeAndNil(errorFilenamesHolder);
		FErrorFilenames = (TElStringList) errorFilenamesHolder[0];
		super.Destroy();
	}
	
	public final void run()
	{
		flushNextRequestSet();
	}
	
	/**
	 * Matches the first target whose id equals Id, then frees and removes it, counts it processed,
	 * releases one active slot and reports progress. A cancel from the progress handler drops all
	 * unsent targets. A nonzero StatusCode is recorded even when no target matched, with an empty
	 * filename. Returns whether a match was found.
	 */
	public final boolean processStatus(int Id, int StatusCode, String ErrorMsg)
	{
		String Filename = "";
		boolean result = false;
		int I = 0;
		TElSftpRemovalTarget Target = null;
		result = false;
		for (I = 0; I < FFiles.getCount(); ++I)
		{
			if (((TElSftpRemovalTarget)FFiles.getItem(I)).FId == Id)
			{
				Target = (TElSftpRemovalTarget)FFiles.getItem(I);
				Filename = Target.FName;
				++FProcessed;
				Object[] targetHolder = new Object[1];
				targetHolder[0] = Target;
				SBUtils.freeAndNil(targetHolder);
				Target = (TElSftpRemovalTarget) targetHolder[0];
				FFiles.removeAt(I);
				--FActiveCount;
				if (!doProgress(FTotal, FProcessed))
				{
					cancelAllRequests();
				}
				result = true;
				break;
			}
		}
		if (StatusCode != 0)
		{
			FErrorList.addObject(ErrorMsg, StatusCode);
			FErrorFilenames.add(Filename);
		}
		// New requests wait until the whole batch is answered, not just one slot; with max 2, only
		// the second reply triggers the next two. If the list is empty by then, this raises
		// finish.
		if (FActiveCount == 0)
		{
			flushNextRequestSet();
		}
		return result;
	}
	
	/**
	 * Becomes true once every target has been removed, whether by replies, cancellation or
	 * terminate.
	 */
	public final boolean operationFinished()
	{
		boolean result = false;
		if ((FFiles.getCount() == 0))
		{
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}
	
	/**
	 * Frees and removes targets in any state, without raising finish or resetting FActiveCount.
	 */
	public final void terminate()
	{
		while (FFiles.getCount() > 0)
		{
			((TElSftpRemovalTarget)FFiles.getItem(0)).Free();
			FFiles.removeAt(0);
		}
	}
	
	public TElStringList getErrorList()
	{
		TElStringList result = null;
		result = FErrorList;
		return result;
	}
	
	public TElStringList getErrorFilenames()
	{
		TElStringList result = null;
		result = FErrorFilenames;
		return result;
	}
	
	/**
	 * Each getter and setter copies the callback with fpcDeepCopy, so the caller's holder and the
	 * field stay separate objects.
	 */
	public TNotifyEvent getOnFinish()
	{
		TNotifyEvent result = new TNotifyEvent();
		((FpcBaseProcVarType)FOnFinish).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnFinish(TNotifyEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOnFinish);
	}
	
	public TSBProgressEvent getOnProgress()
	{
		TSBProgressEvent result = new TSBProgressEvent();
		((FpcBaseProcVarType)FOnProgress).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnProgress(TSBProgressEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOnProgress);
	}
	
	public TSBSftpRemovalRequestEvent getOnRemovalRequest()
	{
		TSBSftpRemovalRequestEvent result = new TSBSftpRemovalRequestEvent();
		((FpcBaseProcVarType)FOnRemovalRequest).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnRemovalRequest(TSBSftpRemovalRequestEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOnRemovalRequest);
	}
	
	/**
	 * Creates only the event holders; FFiles and both error lists are left unset.
	 */
	public TElSftpRemovalManager()
	{
		FOnFinish = new TNotifyEvent();
		FOnProgress = new TSBProgressEvent();
		FOnRemovalRequest = new TSBSftpRemovalRequestEvent();

	}
	
}
