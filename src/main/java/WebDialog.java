import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

 /*
    Web publish dialog gets some info from the user and does the publishing of gradedata.
*/

public class WebDialog extends JDialog {
	GFrame gframe;
	GModel model;
	int []rows;
	ArrayList cols;
	
	JTextField path;		// destination base dir
	String pathString;
	JTextArea header;		// header text
	String headerString;
	JLabel status;			// status label
	JProgressBar progress;	// progress bar
	
	boolean writing;
	
	public WebDialog(GFrame gframe, GModel model, int []rows, ArrayList cols) {
		super(gframe, "Web Publish", true);
		this.gframe = gframe;
		this.model = model;
		this.rows = rows;
		this.cols = cols;	
		
		// First describe the selection in the top text area
		StringBuffer sb = new StringBuffer();
		ArrayList std = model.standardColumns();
		model.describeSelection(rows, std, cols, sb);
		// This changes the caller's list. The standard columns go in front only after
		// describeSelection has run, so the description covers just the selected columns while
		// every report lists the standard ones first.
		cols.addAll(0, std);	// the standard columns are output ahead of the selected ones
		
		Container content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		setContentPane(content);
		
		// top text area telling the selection
		JTextArea selection = new JTextArea(sb.toString());
		selection.setEditable(false);
		selection.setMinimumSize( new Dimension(200,50));
		content.add(new JScrollPane(selection));
		content.add(Box.createVerticalStrut(18));
		
		// destination path section
		JComponent label = new JLabel("Parent path for student report directories:");
		content.add(label);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		path = new JTextField(40);
		path.setAlignmentX(Component.LEFT_ALIGNMENT);
		path.setText(Marge.prefs.get("webpath"));
		content.add(path);
		
		// Choose button opens a directory chooser for the path
		JButton button;
		content.add(button = new JButton("Choose"));
		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JFileChooser chooser = new JFileChooser(".");
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if(chooser.showOpenDialog(WebDialog.this)== JFileChooser.APPROVE_OPTION) {
					File f = chooser.getSelectedFile();
					path.setText( f.getAbsolutePath());
				}
			}
		});
		
		// header section
		content.add(Box.createVerticalStrut(18));
		content.add(label = new JLabel("Header (e.g. CS108 grade records <criteria-url>):"));
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		header = new JTextArea(5, 40);
		header.setText(Marge.prefs.get("webheader"));
		header.setAlignmentX(Component.LEFT_ALIGNMENT);
		content.add(header);
		
		// Status section: label and progress bar
		content.add(Box.createVerticalStrut(18));
		status = new JLabel("Ready");
		status.setAlignmentX(Component.LEFT_ALIGNMENT);
		status.setMinimumSize( new Dimension(200,20));
		content.add(status);
		progress = new JProgressBar(JProgressBar.HORIZONTAL, 0, 10);
		progress.setAlignmentX(Component.LEFT_ALIGNMENT);
		content.add(progress);

		// "Publish To Web" button
		JButton b = new JButton("Publish To Web");
		b.setAlignmentX(Component.LEFT_ALIGNMENT);
		content.add(b);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				publish();
			}
		});
		
		// Close button
		content.add(Box.createVerticalStrut(10));
		b = new JButton("Close");
		b.setAlignmentX(Component.LEFT_ALIGNMENT);
		content.add(b);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doClose();
			}
		});
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				doClose();
			}
		});
		
		pack();
		// The dialog is modal, so this call blocks until the dialog is disposed and the
		// constructor returns only after that.
		setVisible(true);
	}
	
	/* Saves the strings from the widgets and closes the dialog.
	*/
	public void doClose() {
		// The strings are saved before dispose, so edited values persist even when nothing was
		// published.
		extractStrings();
		dispose();
	}
	
	// Extract some raw strings from the UI and save them for later use in publish/write
	private void extractStrings() {
		pathString = path.getText().trim();
		headerString = header.getText().trim();
		
		// Save the strings to prefs in case they have changed
		Marge.prefs.set("webpath", pathString);
		Marge.prefs.set("webheader", headerString);
	}
	
	/*
	 Loop over selected rows and write a directory tree under root dir with
	 the student info.
	*/
	public void publish() {
		// Stats are recomputed first because writeReport reads column labels from getStats.
		model.computeStats();
		int ucol = model.locateColumn(GModel.USER);
		if (ucol==-1) {
			JOptionPane.showMessageDialog(null, "Need a 'user' column in the data to do web publishing");
			return;
		}

		// The path and header are saved to prefs before they are checked, so an empty path is
		// stored as well.
		extractStrings();
		
		if (pathString.equals("")) {
			JOptionPane.showMessageDialog(null, "Need a destination path to do web publishing");
			return;
			}
		
		File parent;
		try {
			parent = new File(pathString);
		} catch(Exception e) {
			JOptionPane.showMessageDialog(null, "Unable to parse the path:" + 
											pathString);
			return;
		}
		
		// The bar runs from 0 to the row count and each row sets i+1, so with 10 rows the values
		// go 1 through 10 and the last row fills the bar. The maximum of 10 set at construction is
		// replaced here.
		progress.setMaximum(rows.length);
		for (int i=0; i<rows.length; i++) {
			int row = rows[i];
			String user = (String)model.getValueAt(row, ucol);
			
			// Update the status bar and progress bar 
			status.setText(i + " " + user);
			// Publishing runs on the event thread, so setText alone would not show until the loop
			// ends. Painting right away keeps the status and progress bar current while rows are
			// written.
			status.paintImmediately(0,0, status.getWidth(), status.getHeight());
			progress.setValue(i+1);
			progress.paintImmediately(0,0, progress.getWidth(), progress.getHeight());
				
			// Skipped rows still move the progress bar, because the update happens above this
			// check.
			if (model.skippable(row)) continue;
			if ( user == null || user.equals("")) {
				JOptionPane.showMessageDialog(null, "Unable to write row because the user string is empty. Row:" + row);
				continue;
			}
			try {
				writeRow(parent, user, headerString, row);
			} catch(Exception e) {
				int result = JOptionPane.showConfirmDialog(null, "Unable to write the '" + user + "' row because:" + e.getMessage(), "Web Publish Error",
															JOptionPane.OK_CANCEL_OPTION);
				// Only Cancel stops the remaining rows. OK, or closing the error dialog, goes on
				// to the next row.
				if (result==JOptionPane.CANCEL_OPTION) {
					status.setText("interrupted");
					return;
				}
				// For other problems keep going with the loop
			} // end catch
		} // end for
		status.setText("All done");
	}
	
	/*
	* Write the HTML file report
	*/
	public void writeReport(BufferedWriter	writer, String user, String header, int row) throws IOException {
		
		// start
		writer.write("<html><head><title>");
		writer.write(user);
		writer.write("</title></head><body>");
		writer.newLine();
		
		// header
		writer.write("<p>");
		writer.write(header);
		
		// simple table listing of the fields
		writer.write("<table border=1 width=\"50%\">\n");
		Iterator it = cols.iterator();
		while (it.hasNext()) {
			// Each entry in cols is an Integer column index, with the standard columns first.
			int col = ((Integer)it.next()).intValue();
			writer.write("<tr><td>");
			writer.write(model.getStats()[col].getLabelHTML());
			writer.write("</td><td>");
			String v = (String) model.getValueAt(row, col);
			if (v!=null) {
				writer.write(v);
			}
			writer.write("</td></tr>");
			writer.newLine();
		}
		writer.write("</table>");
		writer.write(Marge.versionString());
		writer.newLine();
		
		// final
		writer.write("</body></html>");
		writer.newLine();
	}
	
	/*
	 * Location comes from row passed in.
	 * Throws exception if any problems
	*/
	public void writeRow(File parent, String user, String header, int row) throws Exception {
		File dir = new File(parent, user);
		// The user string comes from the data. Names such as ".." or ones with separators that
		// resolve outside the parent are rejected here.
		if (!isInside(parent, dir)) {
			throw new Exception("User name does not name a directory under " + parent + ": " + user);
		}
		
		// OK if the directory already exists -- in that case we just re-write a new copy of each file
		if (!dir.exists() && !dir.mkdir()) {
			throw new Exception("Could not create directory:" + dir);
		}
		
		// dir is ready, now write a .htaccess file inside with the user name
		try {
			File file = new File(dir, ".htaccess");
			// FileWriter truncates any existing file, so each publish replaces the old contents.
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write("AuthType StanfordAuth");
			writer.newLine();
			writer.write("require user " + user);
			writer.newLine();
			writer.close();
		} catch(Exception e) {
			throw new Exception("could not write .htaccess file:" + e);
		}
		
		// write index.html file with contents of row
		try {
			File file =  new File(dir, "index.html");
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writeReport(writer, user, header, row);
			writer.close();
		} catch(Exception e) {
			throw new Exception("could not write index.html file:" + e);
		}
		
		// At this point the row is written
	}
	
	// True if f resolves to a location strictly below the base directory
	private static boolean isInside(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator keeps a sibling from matching. Base "/a/b" would otherwise accept
		// "/a/bc". Because the separator is added, a user of "." resolves to the base itself and
		// is rejected.
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return f.getCanonicalPath().startsWith(basePath);
	}
	
}
