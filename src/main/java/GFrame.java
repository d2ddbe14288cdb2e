import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * The main window: the table of one GModel with the stats of the selected
 * column beside it, and the File and Edit menus that run the model's commands.
 */
public class GFrame extends JFrame
	{
	GModel model;
	FocussedTable table;
	TableSelectionMonitor monitor;
	JLabel statLabel;

	/** Opens the given grades file, titled with its name. */
	public GFrame(File f)
		{
		this(f.getName(), new GModel(f.getPath()));
		}

	/** Shows the given model, or a new empty one when it is null. */
	public GFrame(String title, GModel model_)
		{
		super(title);
		model = model_;
		if (model == null) {model = new GModel(null);}

		table = new FocussedTable(model);
		table.setCellSelectionEnabled(true);
		statLabel = new JLabel();
		statLabel.setVerticalAlignment(JLabel.TOP);
		statLabel.setPreferredSize(new Dimension(200, 0));
		monitor = new TableSelectionMonitor(table);
		monitor.setActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				if (monitor.col == -1) {statLabel.setText("");}
				else {statLabel.setText(new Stat(model, monitor.col).getSummary());}
				}
			});
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(statLabel, BorderLayout.EAST);

		JMenuBar bar = new JMenuBar();
		JMenu menu = new JMenu("File");
		menu.add(new ActionAdapter(this, "open", "Open..."));
		menu.add(new ActionAdapter(this, "merge", "Merge..."));
		menu.add(new ActionAdapter(this, "save", "Save"));
		menu.add(new ActionAdapter(this, "saveAs", "Save As..."));
		menu.addSeparator();
		menu.add(new ActionAdapter(this, "webPublish", "Web Publish..."));
		menu.add(new ActionAdapter(this, "emailPublish", "Email Publish..."));
		menu.addSeparator();
		menu.add(new ActionAdapter(this, "quit", "Quit"));
		bar.add(menu);
		menu = new JMenu("Edit");
		menu.add(new ActionAdapter(this, "addRow", "Add Row"));
		menu.add(new ActionAdapter(this, "addColumn", "Add Column..."));
		menu.add(new ActionAdapter(this, "deleteRow", "Delete Row"));
		menu.add(new ActionAdapter(this, "deleteColumn", "Delete Column"));
		menu.add(new ActionAdapter(this, "renameColumn", "Rename Column..."));
		menu.addSeparator();
		menu.add(new ActionAdapter(this, "sortAscending", "Sort Ascending"));
		menu.add(new ActionAdapter(this, "sortDescending", "Sort Descending"));
		menu.add(new ActionAdapter(this, "columnStats", "Column Stats"));
		bar.add(menu);
		setJMenuBar(bar);

		// Closing the window is a Quit, so a dirty table is offered for saving first.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
			{
			public void windowClosing(WindowEvent event)
				{
				quit();
				}
			});

		pack();
		setVisible(true);
		}

	/**
	 * Offers to save a dirty model. Returns false when the user cancels,
	 * or when the save does not happen.
	 */
	boolean saveIfDirty()
		{
		if (!model.dirty) return true;
		int result = JOptionPane.showConfirmDialog(this, "Save changes?", "Save",
			JOptionPane.YES_NO_CANCEL_OPTION);
		if (result == JOptionPane.YES_OPTION) return model.saveToFile(this, false);
		return result == JOptionPane.NO_OPTION;
		}

	/** The title follows the file the model reads and writes. */
	void fileTitle()
		{
		if (model.loadedFile != null) {setTitle(model.loadedFile.getName());}
		else {setTitle(Marge.NAME);}
		}

	/** Returns the selected file, or null when the chooser is cancelled. */
	File chooseFile()
		{
		JFileChooser chooser = new JFileChooser(".");
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return null;
		return chooser.getSelectedFile();
		}

	/** Shows a message and returns false when no column is selected. */
	boolean columnSelected()
		{
		if (monitor.col != -1) return true;
		JOptionPane.showMessageDialog(this, "Select a column first");
		return false;
		}

	/**
	 * The selected columns as Integer model indexes, less the standard and
	 * private columns, or null with a message when no row is selected.
	 */
	ArrayList publishColumns()
		{
		if (table.getSelectedRowCount() == 0)
			{
			JOptionPane.showMessageDialog(this, "Select the rows to publish first");
			return null;
			}
		ArrayList cols = new ArrayList();
		int[] selected = table.getSelectedColumns();
		for (int i=0; i<selected.length; i++)
			{
			cols.add(Integer.valueOf(table.convertColumnIndexToModel(selected[i])));
			}
		model.trimColumns(cols);
		return cols;
		}

	public void open()
		{
		if (!saveIfDirty()) return;
		File f = chooseFile();
		if (f == null) return;
		model.loadFile(f);
		fileTitle();
		}

	public void merge()
		{
		File f = chooseFile();
		if (f == null) return;
		GModel other = new GModel(f.getPath());
		model.assimilate(other);
		other.clearLock();
		}

	public void save()
		{
		model.saveToFile(this, false);
		fileTitle();
		}

	public void saveAs()
		{
		model.saveToFile(this, true);
		fileTitle();
		}

	public void webPublish()
		{
		ArrayList cols = publishColumns();
		if (cols != null) {new WebDialog(this, model, table.getSelectedRows(), cols);}
		}

	public void emailPublish()
		{
		ArrayList cols = publishColumns();
		if (cols != null) {new MailDialog(this, model, table.getSelectedRows(), cols);}
		}

	public void quit()
		{
		if (!saveIfDirty()) return;
		model.clearLock();
		dispose();
		System.exit(0);
		}

	public void addRow()
		{
		model.addRow();
		}

	public void addColumn()
		{
		String name = JOptionPane.showInputDialog(this, "Name of the new column:");
		if (name != null) {model.addColumn(name);}
		}

	public void deleteRow()
		{
		model.deleteRow(monitor.row);
		}

	public void deleteColumn()
		{
		if (!columnSelected()) return;
		int col = monitor.col;
		if (JOptionPane.showConfirmDialog(this, "Delete column " + new Stat(model, col).textSummary() + "?",
			"Delete Column", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
			{
			model.deleteColumn(col);
			}
		}

	public void renameColumn()
		{
		if (!columnSelected()) return;
		int col = monitor.col;
		String name = JOptionPane.showInputDialog(this, "New name of the column:", model.getColumnName(col));
		if (name != null) {model.renameColumn(col, name);}
		}

	public void sortAscending()
		{
		if (columnSelected()) {model.sort(monitor.col, false);}
		}

	public void sortDescending()
		{
		if (columnSelected()) {model.sort(monitor.col, true);}
		}

	public void columnStats()
		{
		if (columnSelected()) {new Stat(model, monitor.col).statDialog();}
		}
	}
