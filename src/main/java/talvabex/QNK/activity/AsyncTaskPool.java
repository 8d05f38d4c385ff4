/*
 * Static registry, shared by the whole app, of at most 100 AsyncTasks keyed by their hashCode.
 * Callers add a task before executing it, which blocks duplicates, and call finishTask or
 * cancelTask when done to free its slot.
 */
package talvabex.QNK.activity;

import android.os.AsyncTask;

import java.util.HashMap;

import talvabex.QNK.util.Utility;

public class AsyncTaskPool
{
	private static final int max = 100;
	private static HashMap<Integer, AsyncTask> taskMap = new HashMap<Integer, AsyncTask>();
	
	public static AsyncTask addTask(AsyncTask task)
	{
		// A duplicate or a full pool returns null instead of the task, so callers must check for
		// null before execute.
		if( taskMap.containsKey(task.hashCode()) )
		{
			Utility.println("add task faild,<" + task + "> had exist.");
			task = null;
		}
		else if( taskMap.size() >= max )
		{
			Utility.println("add task faild, task pool is full(max=100)");
			task = null;
		}
		else
		{
			taskMap.put(task.hashCode(), task);
			Utility.println("add task <" + task + "> success, current pool size=" + getCount());
		}
		return task;
	}
	
	public static int getCount()
	{
		return taskMap.size();
	}
	
	/**
	 * 取消指定AsyncTask
	 * @param task
	 */
	public static boolean cancelTask(AsyncTask task)
	{
		boolean re = false;
		if(taskMap.containsKey(task.hashCode()))
		{
			// cancel(true) may interrupt the running thread; the entry is removed whether or not
			// the task was already cancelled.
			if( !task.isCancelled())
			{
				task.cancel(true);
				Utility.println("Canceled AsyncTask <" + task + ">");
			}
			taskMap.remove(task.hashCode());
			re = true;
		}
		return re;
	}
	
	/**
	 * Removes without cancelling; returns false when the task was never registered or was already
	 * removed.
	 */
	public static boolean finishTask(AsyncTask task)
	{
		boolean re = false;
		if(taskMap.containsKey(task.hashCode()))
		{
			Utility.println("AsyncTask <" + task + "> finish.");
			taskMap.remove(task.hashCode());
			re = true;
		}
		return re;
	}
	
	public static void clearAll()
	{
		taskMap.clear();
	}
}
