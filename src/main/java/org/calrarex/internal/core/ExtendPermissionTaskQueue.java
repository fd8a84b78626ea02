/*
 * A TaskQueue subclass that exposes the inherited task list to this package through getTasks,
 * returning the list itself rather than a copy.
 */
package org.calrarex.internal.core;

import java.util.List;

import org.calrarex.internal.util.TaskQueue;
import org.calrarex.internal.util.ThreadPool;

public class ExtendPermissionTaskQueue extends TaskQueue
{
	public ExtendPermissionTaskQueue(ThreadPool threadPool) { super(threadPool); }

	public ExtendPermissionTaskQueue(String name) { super(name); }
	
	List<Runnable> getTasks()
	{
		return tasks;
	}
}
