import java.awt.event.ActionListener;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Monitors the current selection state of a JTable, keeping
 * track of the currently selected row/col.
 */
class TableSelectionMonitor implements ListSelectionListener
	{
	// The row selection model comes from the JTable itself, the col
	// selection model from its TableColumnModel.
	public JTable table;
	public ListSelectionModel rsm;
	public ListSelectionModel csm;
	
		// current selected row/col -1 if there is no row/col selection
	public int row;
	public int col;
	
		// notified when the selected row/col changes.
	public ActionListener listener;
	
	/** Watch for table selection changes here */
	public TableSelectionMonitor(JTable table_)
		{
		table = table_;
		rsm = table.getSelectionModel();
		// Column selection lives on the column model, not on the table's own selection model.
		csm = table.getColumnModel().getSelectionModel();
		listener = null;

		rsm.addListSelectionListener(this);
		csm.addListSelectionListener(this);
		// Starts at -1/-1 whatever the table already has selected.
		clear();
		}
	
	/**
	 * Clear the tracked selection to row=col=-1 (no selection)
	 */
	public void clear()
		{
		row = -1;
		col = -1;
		}
	
	/** 
	 * Set an object to listen to difference in the selection.
	 */
	public void setActionListener(ActionListener l)
		{ listener = l; }
			
	/** 
	 * ListSelectionListener interface method. 
	 * Called whenever any change in selection happens.
     * Records the current row/col selection in this object's row/col vars
     * and notifies the listener if they changed.
	 */
	public void valueChanged(ListSelectionEvent event) 
		{
		// Intermediate events during a drag are ignored; only the final state is recorded.
		if (event.getValueIsAdjusting()) {return;}

			// Track the prev row/col so we can see if the selection actually
			// changed with the next update.
		int oldRow = row;
		int oldCol = col;
		
		ListSelectionModel lsm = (ListSelectionModel)event.getSource();
		
		// An empty selection in whichever model fired clears both row and col.
		if (lsm.isSelectionEmpty()) 
			{
			clear();
			}
		else
			{
			// With a multiple selection, the lowest row and column are reported.
			int minRow = rsm.getMinSelectionIndex();
			int minCol = csm.getMinSelectionIndex();
			// Converts the view index to the model index, so reordered columns still report model
			// columns. A -1 index stays -1.
			int minColModel = table.convertColumnIndexToModel(minCol);
			if (minRow!=row || minColModel!=col)
			    {
				row = minRow;
				col = minColModel;
				}
			}

		if (listener != null && (oldRow!=row || oldCol!=col)) 
			{
			// The listener receives a null event and must read row/col from this object.
			listener.actionPerformed(null);
			}
		}
	}
