package pt.pritedor.unicorn.pools;

/**
 * Task Execution Thread<br/>
 * The thread that executes the <code>HbTask</code>
 * 
 * @see HbTask
 * 
 */
public class HbExecutionThread extends Thread {

	/**
	 * Current executing <code>HbTask</code>
	 */
	private HbTask task;
	
	/**
	 * Flag indicating if the task is working or not
	 */
	private boolean working;
	
	/**
	 * Pool to notify when this thread's task finishes, so the freed slot can take the next queued
	 * task.
	 */
	private HbThreadPool father;
	
	/**
	 * Public constructor<br/>
	 * Receives the <code>Task Execution Pool</code> that instantiated this 
	 * 
	 * @param father				The parent pool
	 */
	public HbExecutionThread(HbThreadPool father) {
		this.father = father;
	}
	
	/**
	 * Runs the <code>Thread</code> and the current <code>Task</code>
	 */
	@Override
	public void run() {
		// With no task set, nothing runs and finish is not called. A task that runs must end by
		// calling finish() on this thread, as ImageLoadingTask does from CommCall.
		if(task != null) {
			try {
				task.execute(this);
			} catch (Exception e) {
				e.printStackTrace();
				// A failing execute still frees the pool slot here.
				finish();
			}
		}
	}
	
	
	/**
	 * Finishes the <code>ExecutionThread</code>
	 */
	public void finish() {
		// Clear the flag before signalling, so this slot can be reused for the next queued task.
		// Then task.finish() runs, possibly while that next task has already started.
		setWorking(false);
		father.signalNextTask();
		task.finish();
	}
	
	/**
	 * Sets the current thread status<br/>
	 * true : In execution<br/>
	 * false : Finished
	 * @param working				Current execution status (true = is working, false = not working)
	 */
	public void setWorking(boolean working) {
		this.working = working;
	}
	
	/**
	 * Returns the current thread execution status
	 * 
	 * @return					Current execution status (true = is working, false = not working)
	 */
	public boolean isWorking() {
		return this.working;
	}
	
	/**
	 * Sets the current <code>Task</code> for this thread<br/>
	 * This is NOT executing the thread<br/>
	 * This is just setting the internal object for the thread execution
	 * 
	 * @param task				The task to set
	 */
	public void setTask(HbTask task) {
		this.task = task;
	}
}
