import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JTextArea;

/**
 * Describes the statistics for one column of a GModel.
 * Does not maintain the actual data vector of values which must be asked
 * from the model with extractColumn().
 */
public class Stat
	{
	public GModel model;
	public int col;
	
	public double median;
	public double mean;
	
	public String medianErr;
	public String title;
	public String medianString;
	public String meanString;
	
	int rows;
	int nonBlank;
	int parsable;
	
	static DecimalFormat form = new DecimalFormat();

	Stat(GModel model_, int col_)
		{
		model = model_;
		col = col_;
		title = model.getColumnName(col_);
		computeStats();
		}

	/**
	 * Compute the mean and median stats for the given data, also updates
	 * the summary fields like parsable & rows.
	 */
	public void computeStats ()
		{
			// Analyze the data
		parsable = -1;
		nonBlank = -1;
		rows = -1;
		median = -1;
		
		ArrayList data = model.extractColumn(col);
		// Skipped rows are left out of the row count.
		rows = model.getRowCount() - model.skipCount();
				
			// Look at the Strings for # non-blank
		nonBlank = data.size();

			// Extract the Strings that parse as real numbers
		ArrayList scores = new ArrayList();
		for (int i=0; i<data.size(); i++)
			{
			String val = (String)data.get(i);
			try
				{
				// Double.valueOf trims surrounding whitespace. Text that fails to parse is dropped
				// from the scores.
				scores.add(Double.valueOf(val));
				}
			catch(Exception e) {/* squelch if it is not a number */}
			}
		parsable = scores.size();
	
			// Extract doubles from the parsed scores
		double[] vals = new double[parsable];
		double sum = 0;
		for (int i=0; i<parsable; i++)
			{
			vals[i] = ((Double)scores.get(i)).doubleValue();
			sum += vals[i];
			}
		Arrays.sort(vals);

			// Calculate the stats. Set to -1 if there are no numbers.
		mean = -1; median = -1;
		int N = vals.length;
		if (N>0)
			{
			mean = sum / N;
			// Odd count: sorted {1,3,4} gives 3. Even count: {1,3,4,8} gives (3+4)/2 = 3.5.
			if (N%2 == 1)
				median = vals[N/2];
			else
				median = (vals[N/2] + vals[N/2 -1])/2;
			medianErr = "";
			}
		// form is shared by all Stats. At most two decimals, so 3.14159 formats as "3.14".
		form.setMaximumFractionDigits(2);
		meanString = form.format(mean);
		medianString = form.format(median);
		}
	
	/**
	 * Returns an HTML description of the Stat.
	 */
	public String getLabelHTML()
		{
		StringBuffer buf = new StringBuffer();
		
		buf.append(title);
		if (numericOk()) 
			{
			buf.append("<br>" + parsable + " scores:");
			if (mean != -1) {buf.append("<br>mean="); buf.append(meanString);}
			if (median != -1) {buf.append("<br>median="); buf.append(medianString);}
			}
		
		return buf.toString();
		}
	
	/**
	 * Returns a plain text description of the Stat.
	 * @param withDetails If true, prints the # rows, num non-blank, etc. If
	 *	false keeps only the main title, count, median, mean descriptive parts.
	 */
	public String getLabelText(boolean withDetails)
		{
		StringBuffer buf = new StringBuffer();
		
		buf.append(title);
		if (withDetails) 
			{
			buf.append("\nRows:" + rows);
			buf.append("\nNon-blank:" + nonBlank + "\n");
			}
			
		if (numericOk()) 
			{
			if (!withDetails) {buf.append("\t");}
			buf.append("(count=" + parsable);
			if (mean != -1) {buf.append("  mean="); buf.append(meanString);}
			if (median != -1) {buf.append("  median="); buf.append(medianString);}
			buf.append(")");
			}
			
		return buf.toString();
		}
	
	/**
	 * Returns an HTML string describing the stats.
	 */
	public String getSummary()
		{
		StringBuffer buf = new StringBuffer();
		buf.append("<html>\n");
		buf.append("<h2>" + title + "</h2>\n");
		buf.append("<ul><li>Column number:" + col);
		buf.append("<li>Rows:" + rows);
		buf.append("<li>Non-blank rows:" + nonBlank);
		buf.append("<li>Numeric rows:" + parsable);
		
		if (numericOk()) 
			{
			buf.append("<li><b>Median:" + medianString + "</b>");
			buf.append("<li><b>Mean:" + meanString + "</b>");
			}
			
		buf.append("</ul></html>");
	
		return buf.toString();
		}

	/**
	 * True if more than half of the rows are numeric and there is
	 * more than one row, so the numbers are worth showing.
	 */
	public boolean numericOk()
		{
		// rows/2 is integer division. With rows = 5, at least 3 values must parse. With one row or
		// none, this is never true.
		if (parsable > (rows/2) && rows>1)
			{return true;}
		else
			{return false;}
		}
	
	/**
	 * Creates, shows and returns a Dialog which displays our Stat.
	 */
	public JDialog statDialog()
		{
		JDialog dialog = new JDialog((Frame)null, "Stat:" + title);
		JTextArea label = new JTextArea(getLabelText(true));
		dialog.getContentPane().add(label);
		dialog.pack();
		dialog.setVisible(true);
		return dialog;
		}

    /**
     * One-line summary of this Stat
     */
    public String textSummary()
        {
        // The median is shown only when at least 75% of the non-blank values parse. For example, 8
        // non-blank values need 6 numbers.
        if (median==-1 || mean==-1 || parsable < 0.75 * nonBlank)
            {
            return "'" + title + "'";
            }
        else
            {
            return "'" + title + "' (median:" + median + ")";
            }
        }
	
	}
