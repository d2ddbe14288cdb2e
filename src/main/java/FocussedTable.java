import java.awt.Component;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;

class FocussedTable extends JTable {
    public FocussedTable(TableModel dm) {
	super(dm);

	// Connect up text field so table analyzed when changes.

	JTextField editField = new JTextField();
	// Each keystroke is pushed into the model at once, so the model holds the typed text before
	// editing stops.
	editField.getDocument().addDocumentListener(new DocumentListener() {
		public void changedUpdate(DocumentEvent e) {textChanged();}
		public void insertUpdate(DocumentEvent e) {textChanged();}
		public void removeUpdate(DocumentEvent e) {textChanged();}
	    });

        DefaultCellEditor cellEditor = new DefaultCellEditor(editField);

	// Registering the editor under Object makes it the default for every column whose class is
	// Object.
	setDefaultEditor(Object.class, cellEditor);
    }

    public boolean editCellAt(int row, int column, EventObject e) {
        boolean result = super.editCellAt(row, column, e);
        // Moves keyboard focus into the editor, so typing goes there as soon as editing starts.
        if (result) editorComp.requestFocus();
        return result;
    }

    public void textChanged() {
	int row         = convertRowIndexToModel(getEditingRow());
	int column      = convertColumnIndexToModel(getEditingColumn());
	Component c = getEditorComponent();
	// Editing indexes are -1 when no cell is being edited. The value is written only while a text
	// editor is in use.
	if (row != -1 && column != -1 && c != null && c instanceof JTextField) {
	    String val = ((JTextField) c).getText();
	    getModel().setValueAt(val, row, column);
	}
    }
}
