/*
 * Splits a list of landmarks into fixed-width rows for a grid. For example, five landmarks in
 * three columns give two rows, [a,b,c] and [d,e,null]. An empty list gives no rows.
 */
package pt.pritedor.unicorn.services;

import java.util.ArrayList;
import java.util.List;

public class LandmarkMosaicData {

	private LandmarkData[] row;

	public static List<LandmarkMosaicData> getRows(List<LandmarkData> data,
			int columns) {
		List<LandmarkMosaicData> vRows = new ArrayList<LandmarkMosaicData>();
		LandmarkMosaicData vRow = null;
		int col = 0;
		for (LandmarkData landmark : data) {
			if (vRow == null) {
				// A new row is started only when the next landmark arrives, so no empty trailing
				// row is ever added. columns must be at least 1.
				vRow = new LandmarkMosaicData(columns);
				vRows.add(vRow);
			}
			vRow.getRow()[col] = landmark;
			col++;
			if (col >= columns) {
				col = 0;
				vRow = null;
			}
		}
		return vRows;
	}

	public LandmarkMosaicData(int columns) {
		setRow(new LandmarkData[columns]);
	}

	public LandmarkData[] getRow() {
		return row;
	}

	public void setRow(LandmarkData[] row) {
		this.row = row;
	}

}
