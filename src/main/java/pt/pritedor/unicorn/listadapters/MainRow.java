package pt.pritedor.unicorn.listadapters;

import java.util.ArrayList;
import java.util.List;

import pt.pritedor.unicorn.services.ServiceData;

/**
 * One row of the main grid, with left, middle and right slots; any slot may be null.
 */
public class MainRow
{
	private ServiceData left;
	private ServiceData right;

	private ServiceData middle;

	/**
	 * Populates rows, results can have 2 or 3 itens per row
	 * @param main list of service data
	 * @param columns 1 for two items per row (left and right), otherwise three
	 * @return the rows
	 */
	static public List<MainRow> build(List<ServiceData> main, int columns)
	{
		MainRow row=null;
		List<MainRow> res = new ArrayList<>();
		int s,c;

		if (main==null) return res;

		// The count of non-settings items decides whether the settings item is kept. getType must
		// not be null.
		s=0;
		for(ServiceData sd:main){
			if (!sd.getType().equals("settings"))
				s++;
		}

		c=0;
		for(ServiceData sd:main){
			// settings is left out when the count of the other items is even
			if ((sd.getType().equals("settings")) && (s%2==0))
				continue;

			if (row==null) {
				row = new MainRow();
				res.add(row);
			}

			if (c==0) {
				row.setLeft(sd);
				c=1;
				continue;
			}
			// With columns 1 the middle slot is skipped. A, B, C gives rows [A, B right] and [C].
			// With 3 columns, A to D gives [A, B, C] and [D].
			if ((c==1)&&(columns==1))
				c=2;

			if (c==1) {
				row.setMiddle(sd);
				c=2;
			}else{
				row.setRight(sd);
				row=null;
				c=0;
			}
		}
		return res;
	}

	public ServiceData getLeft()
	{
		return left;
	}

	public void setLeft(ServiceData left)
	{
		this.left = left;
	}

	public ServiceData getRight()
	{
		return right;
	}

	public void setRight(ServiceData right)
	{
		this.right = right;
	}

	public ServiceData getMiddle()
	{
		return middle;
	}

	public void setMiddle(ServiceData middle)
	{
		this.middle = middle;
	}
}
