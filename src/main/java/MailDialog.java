import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * The dialog for doing the email publishing. Obtains various strings from the
 * user and uses them to send out the email.
 */
public class MailDialog extends JDialog
	{
	GFrame gframe;
	GModel model;
	int[] rows;
	ArrayList cols;
	
	JTextField smtp;
	JTextField from;
	JTextField subject;
	JTextArea header;

    JLabel status; // summary of action status
    JProgressBar progress;

	String smtpStr;
	String fromStr;
	String subjectStr;
	String headerStr;
	
	public MailDialog(GFrame gframe_, GModel model_, int[] rows_, ArrayList cols_)
		{
		// Modal with no owner frame, so the setVisible(true) at the end of this constructor blocks
		// until the dialog is disposed.
		super((Frame)null,"Grademail Out", true);
		gframe = gframe_;
		model = model_;
		rows = rows_;
		cols = cols_;		
		
			// describe the cols to be exported
		StringBuffer buf = new StringBuffer();
		ArrayList standard = model.standardColumns();
		// The description must see the standard columns and the chosen columns as separate lists,
		// so it runs before they are merged.
		model.describeSelection(rows,standard,cols,buf);
		// The standard columns are put in front of the caller's list, and that list is changed in
		// place. The report later walks this merged list in this order.
		cols.addAll(0,standard);
		
			// layout components top to bottom
		Container panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		setContentPane(panel);
		
		JTextArea describe = new JTextArea(buf.toString());
		describe.setEditable(false);
		describe.setAlignmentX(0.25f);
		describe.setMinimumSize(new Dimension(200,50));
		panel.add(new JScrollPane(describe));
		panel.add(Box.createVerticalStrut(12));
        JLabel label;
        
		panel.add(label = new JLabel("Smtp server (e.g. smtp.school.example):"));
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		smtp = new JTextField(40);
		smtp.setText(Marge.prefs.get("smtp"));
		smtp.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(smtp);
		
		panel.add(label = new JLabel("From email (e.g. teacher@school.example):"));
		label.setAlignmentX(Component.LEFT_ALIGNMENT);

		from = new JTextField(40);
		from.setText(Marge.prefs.get("from"));
		from.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(from);
		
		panel.add(label = new JLabel("Subject (e.g. CS108 Grade Update):"));
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		subject = new JTextField(40);
		subject.setText(Marge.prefs.get("subject"));
		subject.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(subject);
		
		panel.add(label = new JLabel("Header (e.g. Here's your scores -- please see the criteria at <url>):"));
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		header = new JTextArea(4, 40);
		header.setText(Marge.prefs.get("emailheader"));
		header.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(header);
		panel.add(Box.createVerticalStrut(12));

        status = new JLabel("Ready");
        status.setMinimumSize(new Dimension(200,20));
		panel.add(status);
		status.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // The maximum of 10 is only a starting value; publish() resets it to the number of rows
        // being sent.
        progress = new JProgressBar(JProgressBar.HORIZONTAL,0,10);
		progress.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(progress);

		JButton button = new JButton("Send");
		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(button);
		button.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				extractStrings();
				publish();
				}
			});
			
		button = new JButton("Close");
		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(button);
		
		button.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				doClose();
				}
			});

		// Closing the window goes through doClose() instead of a plain dispose, so the typed
		// fields are still saved to prefs.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event)
				{
				doClose();
				}
			});
			
		pack();
		setVisible(true);
		}

	/**
	 * Returns a text written with one column name/value per line.
	 */
	public String createReport(String header, int row)
		{
		StringBuffer buf = new StringBuffer();
		buf.append(header);
		buf.append("\n\n");
		
		Iterator iter = cols.iterator();
		while (iter.hasNext())
			{
			// cols must hold Integer model column indexes.
			int col = ((Integer) iter.next()).intValue(); 
			buf.append(model.getStats()[col].getLabelText(false));
			buf.append(" --> ");
			String val = (String)model.getValueAt(row,col);
			// A null cell leaves nothing after the arrow.
			if (val != null) {buf.append(val);}
			buf.append("\n-----\n");
			}
		buf.append(Marge.versionString());
		buf.append("\n");
			
			// word wrap the text to avoid extra long lines
		wordWrap(buf);
		return buf.toString();
		}

	/**
	 * When closing, go copy the strings out so they are saved for
	 * the next dialog
	 */
	public void doClose()
		{
		extractStrings();
		dispose();
		}

	private void extractStrings()
		{
		smtpStr = smtp.getText().trim();
		fromStr = from.getText().trim();
		subjectStr = subject.getText().trim();
		headerStr = header.getText().trim();
		
			// Save strings to file via global prefs
		Marge.prefs.set("smtp", smtpStr);
		Marge.prefs.set("from", fromStr);
		Marge.prefs.set("subject", subjectStr);
		Marge.prefs.set("emailheader", headerStr);
		}
	
	/**
	 * Publishes the model rows using the global fields which specify the
	 * email communication parameters.
	 */
	public void publish()
		{
		model.computeStats();
		int emailCol = model.locateColumn(GModel.EMAIL);
		int userCol = model.locateColumn(GModel.USER);
		// locateColumn gives -1 for a missing column. At least one address column is required.
		if (emailCol==-1 && userCol==-1) 
			{
			JOptionPane.showMessageDialog(null,"Need an 'email' or a 'user' column to do email publishing");
			return;
			}
		
		extractStrings();
		
		// Gather the data
		if (smtpStr.equals("")) 
		    {
		    JOptionPane.showMessageDialog(null,"Need an SMTP server");
		    return;
		    }
			
		if (fromStr.equals("")) 
		    {
		    JOptionPane.showMessageDialog(null,"Need a 'from' address");
		    return;
		    }
		
		String subject = subjectStr;
		// An empty subject is replaced, never sent blank.
		if (subject.equals("")) 
		    {subject = "grade report";}
		
			// Prep progress bar and status label
		progress.setMaximum(rows.length);
		
			// Send the email
		for (int i=0; i<rows.length; i++)
			{
			int row = rows[i];
			String to = "";
			if (emailCol != -1) {to = (String)model.getValueAt(row,emailCol);}
			// The 'user' column is used only when the email cell is null or empty.
			if ((to==null || to.equals("")) && userCol != -1) {to = (String)model.getValueAt(row,userCol);}
			
			status.setText(i + " " + to);
			// This loop runs inside the button's action, on the event thread. A normal repaint
			// would wait until the whole loop ends, so the label is painted at once.
			status.paintImmediately(0,0,status.getWidth(),status.getHeight());
			
			// The bar advances before the skip check, so skipped rows still count toward the
			// maximum.
			progress.setValue(i+1);
			progress.paintImmediately(0,0,progress.getWidth(),progress.getHeight());
				
			if (model.skippable(row)) continue;
				
			if (to==null || to.equals("")) 
				{
				JOptionPane.showMessageDialog(null,"Unable to email because the email addr is empty. Row:" + row);
				continue;
				}
				
			try {
				writeRow(smtpStr, fromStr, subject, headerStr, to, row);
				} 
			catch(Exception e)
				{
				// OK moves on to the next row. Closing the box also continues; only Cancel stops
				// the run.
				int result = JOptionPane.showConfirmDialog(null,
				  "Unable to send to '"+to+"' because:" + e.getMessage(), 
				  "Email Send Error", JOptionPane.OK_CANCEL_OPTION);
				if (result == JOptionPane.CANCEL_OPTION)
					{
					status.setText("interrupted");
					return;
					}
				}
			}
		
		status.setText("All done");
		}
		
	/**
	 * Takes a long string and word wraps it so each line is
	 * within the max chars. A line will have to break in the
	 * middle of a word if it is a really long word.
	 */
	private void wordWrap(StringBuffer buf)
		{
		// A line is broken only at a space or tab reached once it holds 70 or more characters. A
		// 90-character run with no space or tab stays on one line.
		final int MAX_LINE_LEN = 70;
		int lineCount = 0;
		for (int i=0; i<buf.length(); i++)
			{
			char c = buf.charAt(i);
			if (lineCount>=MAX_LINE_LEN &&
				(c==' ' || c=='\t'))
				{
				// The character is replaced in place, so the buffer length and loop index stay
				// valid.
				buf.setCharAt(i, '\n');
				c = '\n';
				}
			
			if (c=='\n') {lineCount=0;}
			else {lineCount++;}
			}
		}

	/**
	 * Write a single row with a Email RFC 822 / SMTP wrapper.
	 */
	public void writeRow(String smtpServer, String from, String subject, 
							   String header, String to, int row) throws Exception
		{
    	// Create a smtp connection
		Smtp smtp = new Smtp(smtpServer);
		smtp.from(from);
		smtp.to(to);
		
	  	// Emit the email headers
	  	PrintWriter writer = smtp.getOutputStream();
		writer.print("Subject:");
		writer.print(subject);
		// The empty CRLF line ends the headers; everything after it is body.
		writer.print("\r\n");
		writer.print("\r\n");
		
		// Write the body
		writer.print(createReport(header,row));
		
		// Finish off
		smtp.sendMessage();
		smtp.close();
		}
	}
