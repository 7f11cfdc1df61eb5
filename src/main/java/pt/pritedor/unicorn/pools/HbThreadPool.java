package pt.pritedor.unicorn.pools;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This object will run <code>Tasks</code> using Threads<br/>
 * Depending on its size, the <code>Pool</code> will create and execute <code>HbExecutionThread</code> objects running any <code>HbTask</code>.
 * 
 * @see HbExecutionThread
 * @see HbTask
 * 
 */
public class HbThreadPool {

	/**
	 * Ten priority levels. Index 0 is polled first, and tasks within a level run in FIFO order.
	 * Valid importance is 0 to 9.
	 */
	private ConcurrentLinkedQueue<HbTask>[] queue = new ConcurrentLinkedQueue[10];
	private HbExecutionThread []threads = null;
	private int maxTasks;

	public HbThreadPool(int maxNumber) {
		maxTasks = maxNumber;
		// One slot per concurrent task. The array length is fixed here, so setMaxTasks does not
		// resize it.
		threads = new HbExecutionThread[maxTasks];
		for(int i=0; i<queue.length; i++) queue[i] = new ConcurrentLinkedQueue<HbTask>();
	}
	
	/**
	 * Adds a <code>Task</code> to the pool and signals to run the queue
	 * @param task				The <code>Task</code> to run
	 * @param importance		The <code>Task</code> importance (0-9, 0 runs first)
	 * @return					The status of the <code>Task</code> addition to the queue
	 */
	public synchronized boolean addTask(HbTask task, int importance) {
		// Out-of-range importance returns false and the task is not queued.
		if(importance<0 || importance >=queue.length) return false;
		queue[importance].add(task);
		signalNextTask();
		return true;
	}
	

	/**
	 * Changes the queue position of the desired <code>Task</code>
	 * @param task				The <code>Task</code> to change
	 * @param importance		The new <code>Task</code> importance (0-9, 0 runs first)
	 * @return					The operation status
	 */
	public synchronized boolean changePriority(HbTask task, int importance) {
		if(importance<0 || importance >=queue.length) return false;
		// Tasks are matched with contains/remove, that is, by equals. A moved task goes to the end
		// of its new level.
		for(int i = 0; i<queue.length; i++) {
			if(queue[i].contains(task)) {
				if(i==importance) return true;
				queue[i].remove(task);
				queue[importance].add(task);
				return true;
			}
		}
		// A task that is not queued is left in place.
		return false; // not queued (running or done): running it again would strand its thread
	}
	
	/**
	 * Checks if there is needed to execute something<br/>
	 * If yes, then the pool will start the corresponding <code>Task</code> (<code>execute</code> method)
	 */
	public synchronized void signalNextTask() {
		boolean bRun = false;
		// First check whether any work exists, so no thread slot is claimed when all queues are
		// empty.
		for(int i = 0; i<queue.length && !bRun; i++) {
			if(!queue[i].isEmpty()) bRun = true;
		}
		if(!bRun) return;
		// getAvailableThread has already marked the slot as working, under this method's lock.
		HbExecutionThread th = getAvailableThread();
		if(th == null) return;
		HbTask task = null;
		for(int i = 0; i<queue.length; i++) {
			task = queue[i].poll();
			if(task != null) break;
		}
		th.setTask(task);
		// A new thread is used for each task, since a Java Thread can only be started once.
		th.start();
	}
	
	/**
	 * Gets the available <code>Thread</code> to execute, if any<br/>
	 * This will verify the thread is available for the current pool maximum number or not
	 * @return					The available <code>HbExecutionThread</code> to run, null otherwise
	 */
	private HbExecutionThread getAvailableThread() {
		// A slot is free when it is empty or its thread has stopped working. The caller holds the
		// pool lock, so two signals cannot claim the same slot.
		for(int i = 0; i<threads.length; i++) {
			if(threads[i] != null && threads[i].isWorking()) continue;
			threads[i] = new HbExecutionThread(this);
			threads[i].setWorking(true);
			return threads[i];
		}
		return null;
	}
	
	/**
	 * Empties the execution queue
	 */
	public synchronized void emptyQueue() {
		// Only waiting tasks are dropped. Running tasks continue.
		for(int i = 0; i<queue.length; i++) 
			queue[i].clear();
	}

    /**
     * Gets the <code>Tasks</code> queue
     * @return      The task execution queue. Ordered by priority level [0-9]
     */
    public ConcurrentLinkedQueue<HbTask>[] getQueue() {
        // Returns the internal array itself. Changes made through it bypass the pool lock.
        return queue;
    }

    public int getMaxTasks() {
        return maxTasks;
    }

    public void setMaxTasks(int maxTasks) {
        this.maxTasks = maxTasks;
    }
}
