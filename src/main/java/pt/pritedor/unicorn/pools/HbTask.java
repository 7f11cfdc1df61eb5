package pt.pritedor.unicorn.pools;

/**
 * Generic executable task<br/>
 * Generic <code>Task</code> interface that should be implemented in order to support the <code>HbThreadPool</code>
 * 
 * @see HbThreadPool
 * 
 */
public interface HbTask {

	/**
	 * Starts the <code>Task</code> execution
	 * @param thread			Current executing <code>ExecutionThread</code>
	 * @return					If the <code>Task</code> was correctly executed or not
	 */
	public boolean execute(HbExecutionThread thread);
	
	/**
	 * Called when the <code>Task</code> finishes execution (termination)
	 * @return				If the <code>Task</code> finished correctly or not
	 */
	public boolean finish();
}
