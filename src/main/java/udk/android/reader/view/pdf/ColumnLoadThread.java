/*
 * Loads one page's text columns on a background thread and stores list, page and the column at the
 * given index in the TextSelectionService under its columnLock. It then fits the view to that
 * column, turning column fit on if fitting works and off if not.
 */
package udk.android.reader.view.pdf;

import java.util.List;

import udk.android.reader.pdf.TextColumn;
import udk.android.util.AssignChecker;

final class ColumnLoadThread extends Thread{
	private TextSelectionService tss;
	private int page, columnIndex;
	
	ColumnLoadThread(TextSelectionService tss, int page, int columnIndex){
		this.tss = tss;
		this.page = page;
		this.columnIndex = columnIndex;
	}
	
	public final void run(){
		synchronized(tss.columnLock) {
			List<TextColumn> columns = tss.pdf.getTextColumnListSL(page);
			tss.columns = columns;
			tss.columnPage = page;
			if(AssignChecker.isEmpty(columns))
				tss.currentColumn = null;
			else{
				// An index past the list clears the current column and keeps the old columnIndex,
				// so the fit below fails.
				if(columns.size() > columnIndex){
					tss.currentColumn = columns.get(columnIndex);
					tss.columnIndex = columnIndex;
				}else{
					tss.currentColumn = null;
				}
			}
		}
		
		tss.notifyLoadingEnd();
		
		if(tss.fitCurrentColumn(page)){
			if(!tss.isColumnFitActive())
				tss.setColumnFit(true);
		}else{
			tss.setColumnFit(false);
		}
			
	}
}
