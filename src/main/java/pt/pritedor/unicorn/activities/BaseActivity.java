/*
 * Counts outstanding calls, and hasPendingTasks is true only while that count is above zero.
 */
package pt.pritedor.unicorn.activities;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
 
	public  int calls=0;
	public void setCalls(int number){
		this.calls=number;
	}
	
	protected void decreaseCalls(){
		calls--;
	}
	
	protected void increaseCalls(){
		calls++;
	}
	
	protected boolean hasPendingTasks(){
		return (calls>0);
	}

}
