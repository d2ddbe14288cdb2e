import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * Tab-separated table model. The first file line holds the column names and each further line is
 * one row. A row may be shorter than the header, and its missing cells read as null.
 */
class GModel extends AbstractTableModel
{   /** header columns */
    private ArrayList names;
    /** array of row cell string values */
    private ArrayList rows;
    /** if model has changed and needs to be written to disk */
    public boolean dirty;
    /** the file from which it was loaded */
    File loadedFile;
    /** the file which hold the lock of an edit in progress */
    File lockFile;
    /** statistics summarised by column */
    private Stat[] stats;

    /** header column labels */
    public static final String NAME    = "name";
    public static final String EMAIL   = "email";
    public static final String USER    = "user";
    public static final String TA      = "ta";
    public static final String PRIVATE = "private";

    /**
     * an array member in which this string begins indicates it should not be used
     */
    public static final String COMMENT = "//";

    /**
     * Constructor.
     */
    public GModel(String fileName)
    {   clear();
	if ( fileName != null ) loadFile( new File( fileName ) );
    }


    /** 
     * append a column name to the table.
     *
     * @param name of column to append.
     *
     * @return index of new column
     */
    public int addColumn( String name )
    {   names.add( name );
	dirty = true;
	fireTableStructureChanged();
	return names.size() - 1;
    }

    /** 
     * append a row to the table.
     *
     * @return index of new row
     */
    public int addRow()
    {   return addRow( null ); // of no values.
    }


    /** 
     * append a row to the table with given values.
     *
     * @param values The starting values for the row. May be null.
     *
     * @return index of added row, or -1 if column names not yet in place.
     */    
    public int addRow(ArrayList values)
    {   if ( names.size() == 0 ) return -1;
	if (values == null) values = new ArrayList();
	rows.add(values);
	dirty = true;
	fireTableRowsInserted( rows.size() -1,  rows.size() -1 );
	return rows.size() -1;
    }

    /**
     * merge a potentially different file into the current model
     * record by record
     *
     * @param g file to merge in.
     *
     * check for conflicting data and give user a chance to override
     * also ensures we have every column given
     */
    public void assimilate( GModel g )
    {   // map g columns to this model, add them if needed.
	// map[c] is this model's column index for column c of g.
	int[] map = new int[ g.getColumnCount() ];
	for ( int c = 0; c < g.getColumnCount(); c++ )
	{   String name = g.getColumnName( c );
	    int pos = locateColumn( name );
	    if ( pos == -1 )
	    {   if ( JOptionPane.showConfirmDialog( null, "Adding new column:"+ name, "Add column", 
							  JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) return;
		pos = addColumn( name ); 
	    }
	    map[ c ] = pos; 
	}


	int uid = g.locateColumn( USER );

	// copy each line of g intoour model
	for ( int i = 0; i< g.getRowCount(); i++ )
	{   String id = uid == -1 ? "" : g.getStringAt( i, uid );
	    // locate the record in this row by user
	    int r = findRowById( id );
	    // Rows whose id is empty or unmatched are always appended as new rows, because findRowById
	    // never matches an empty id.
	    if ( r == -1 ) r = addRow();
	    // copy fields into corresponding cells
	    for ( int c = 0; c< g.getColumnCount(); c++ )
	    {   // copy each field in appropriate place
		String current  = getStringAt(r, map[c]);
		String newValue = g.getStringAt(i,c);
		String separator = "";

		// An equal incoming value is not doubled. Two differing non-empty values are joined, e.g.
		// "A" and "B" give "A +++ B". Cancel aborts the rest, but cells already merged stay.
		if (current.equals(newValue)) newValue ="";
		if (!current.equals("") && ! newValue.equals(""))
		{   separator =" +++ ";
		    if ( JOptionPane.showConfirmDialog( null, "Collision:"+current + separator + newValue, "Collision", 
							  JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) return;
		}
		
		setValueAt( current + separator + newValue, r, map[c]);
	    }
	}
    }

    /**
     * prepare a newly empty model
     */
    public void clear()
    {   names = new ArrayList();
	rows  = new ArrayList();
	dirty = false;
	loadedFile = null;
	lockFile = null;
    }

    /**
     * delete 'lock' file if one used
     */
    public void clearLock()
    {   if (lockFile != null)
	{   try { if (lockFile.exists()) lockFile.delete(); } catch (Exception e){}
	    lockFile = null;
	}
    }

    /**
     * compute stats for appropriate columns in table
     */
    public void computeStats()
    {   int len = names.size();
	stats = new Stat[ len ];
	// A snapshot: getStats is stale after edits until this is called again.
	for (int c=0; c< len; c++) stats[c] = new Stat(this, c); // generated stats using columns
    }

    /** 
     * remove a column from table
     *
     * @param pos of column to delete.
     */
    public void deleteColumn( int pos )
    {   names.remove( pos );
	int len = rows.size();
	for (int i = 0; i<len; i++)
	{   ArrayList v = (ArrayList)rows.get(i);
	    // Rows too short to reach pos are left alone. In longer rows the later cells shift left
	    // with their headers.
	    if ( pos < v.size() ) v.remove( pos ); // if has that position, delete it
	}
	dirty = true;
	fireTableStructureChanged();
    }

    /** 
     * remove a row from table
     *
     * @param row index to delete.
     */
    public void deleteRow( int row )
    {   if ( row == -1 ) return;
	rows.remove( row );
	dirty = true;
	fireTableRowsDeleted(row, row);
    }

    /**
     * create natural language description of selection.
     *
     * @param selectedRows The line indicies that are selected.
     * @param standards The arraylist of integers which are the column numbers of standard columns.
     * @param dataCols The arraylist of integers which are the column numbers of data only columns.
     * @param sb buffer to hold the result of the expansion.
     */

    public void describeSelection( int[] selectedRows, ArrayList standards, ArrayList dataCols,StringBuffer sb )
    {   int no = selectedRows.length;
	String rowStr = ""; 
	// Assumes at least one row selected, in ascending order. E.g. rows 0 and 4 of 10 give "2 rows
	// 1..5", with 1-based first and last.
	if (no == getRowCount()) rowStr = "All ";
	if (no==1) { rowStr +="1 row"; }
	else rowStr += no + " rows";
	String range =  "" + (selectedRows[0]+1) + ".." + (selectedRows[selectedRows.length-1]+1);

	int cid = locateColumn(NAME);
	// Falls back to the user column when there is no name column.
	if (cid == -1 ) cid = locateColumn (USER);
	String students ="";
	if (cid != -1) students = " (" + getValueAt(selectedRows[0], cid) + ".." + getValueAt(selectedRows[selectedRows.length-1], cid) + ")";
	
	String skipStr = "";
	int cnt = 0;
	for (int i =0; i< selectedRows.length; i++)
	{   if (skippable(selectedRows[i])) cnt++;
	}
	if (cnt !=0)
	{   String rowWord = "rows";
	    if (cnt==1) rowWord = "row";
	    skipStr = "\n" + cnt  + " " + rowWord + " commented out";
	}

	sb.append(rowStr + " " + range + students +skipStr + "\n\n");

	sb.append("Standard header columns...\n");
	for (int i = 0; i< standards.size(); i++)
	{   sb.append(getColumnName( ((Integer) standards.get(i)).intValue() ));
	    sb.append("\n");
	}

	sb.append("\n");
	int l = dataCols.size();
	if (l == 1) sb.append( "1 data column...\n"); else sb.append( l + " data columns...\n");
	for (int i = 0; i< l; i++)
	{   
	    Stat stat = new Stat(this, ((Integer)dataCols.get(i)).intValue() );
	    sb.append( stat.getLabelText(false ));  // use this to get the important bits
	    sb.append("\n");
	}
    }

    /**
     * Extacts a column and returns it as a single column array.
     *
     * @param col index of column to extract.
     *
     * @return extracted column
     */
    public ArrayList extractColumn( int col )
    {   ArrayList rv = new ArrayList();
	int l = rows.size();
	for (int i = 0; i<l; i++)
	{   String v = (String)getValueAt( i, col );
	    // Empty cells and commented-out rows are left out.
	    if (v != null && ! "".equals(v))
	    {   if (! this.skippable(i)) rv.add( v );
	    }
	}
	return rv;
    }

    /**
     * find the record that corresponds to a given user id
     *
     * @param id The user id to look for.
     *
     * @return index of row that has matching id or -1 if not found.
     */
    public int findRowById(String id)
    {   if ( id.equals("") ) return -1;
	int idc = locateColumn( GModel.USER );
	if (idc == -1) return -1;
	for ( int i = 0; i < getRowCount(); i++ )
	{   String id2 = getStringAt( i, idc );
	    // Exact, case-sensitive match, and the first matching row wins.
	    if (id2.equals(id)) return i;
	}
	return -1;
    }

    public int getColumnCount()                        { return names.size();}
    /**
     * Out-of-range indexes give null rather than throwing, because rows may be shorter than the
     * header.
     */
    public String getColumnName( int pos )             { if (pos>= names.size()) return null; return (String)names.get(pos);}
    public int getRowCount()                           { return rows.size(); }
    public Stat[] getStats()                           { return stats; }
    public String getStringAt( int row, int column )   { String rv = (String)getValueAt(row, column); if (rv== null) return ""; return rv;}
    public Object getValueAt (int r, int c)            { if ( r >= rows.size() ) return null; ArrayList rv = (ArrayList)rows.get(r); if ( c >= rv.size()) return null; return rv.get(c); }
    public boolean isCellEditable( int row, int column){ return true;}

    /**
     * Strips surrounding quotes and changes the encoded
     * newlines and tabs back to their original forms
     */
    private static String loadConvert (String theString) {
        int len = theString.length();
	if (len>=2) // strip off quotes
	{   if(theString.charAt(0)=='"'&& theString.charAt(len-1)=='"') theString = theString.substring(1,len-1);
	}

        StringBuffer outBuffer = new StringBuffer(theString);

	if (theString.indexOf("%%%%") == -1) return outBuffer.toString();

	int pos;
	// Each pass rebuilds the buffer, replacing the first 5-character marker. E.g. "a%%%%nb"
	// becomes "a", newline, "b".
	while ( (pos = outBuffer.indexOf("%%%%n")) != -1 ) { outBuffer=new StringBuffer(outBuffer.toString().substring(0,pos)+"\n"+outBuffer.toString().substring(pos+5)); }
	while ( (pos = outBuffer.indexOf("%%%%t")) != -1 ) { outBuffer=new StringBuffer(outBuffer.toString().substring(0,pos)+"\t"+outBuffer.toString().substring(pos+5)); }

        return outBuffer.toString();
    }

    /**
     * read in the file
     */
    public void loadFile( File f )
    {  
	// Must come before clear(), which forgets lockFile without deleting it.
	clearLock(); // ditch any old lockfile
	clear();     // and wipe any old data.

	// create lockfile or ask if open anyway
	if ( !makeLock( f ) )
	{   if ( JOptionPane.showConfirmDialog( null, "Unable to write lock file. Open file anyway?", "", 
					  JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) return;
	}


	try {
            BufferedReader inStream = 
              new BufferedReader (new FileReader (f));

	    // read first line to get column names. An empty file has none.
	    String line = inStream.readLine();
	    if ( line != null ) names = stringToArray( line );

	    while ((line = inStream.readLine()) != null) 
	    {   addRow( stringToArray(line) );
	    }
	    inStream.close();
	    // addRow marked every loaded row dirty. A freshly read file is not.
	    dirty = false;
	    loadedFile = f;
	} catch (IOException e) {
	    
	    JOptionPane.showMessageDialog(null, "Unable to read file. " +e.getMessage());
	    // Rows read before the failure stay, but with no loadedFile a later save prompts for a
	    // name.
	    loadedFile = null;
	}
	// One structure event covers the replaced header and all rows.
	fireTableStructureChanged();
    }

    /** 
     * ignoring case, try to find a column with the given name
     *
     * @param name of column to find.
     *
     * @return index of found column or -1 if not.
     */
    public int locateColumn( String name )
    {   for (int i = 0; i < names.size(); i++)
	{   if (name.equalsIgnoreCase( (String)names.get(i) )) return i;
	}
	return -1;
    }

    /**
     * create a 'lock' sign to prevent multiple users concurrently
     *
     * @return success
     */
    public boolean makeLock( File f )
    {   try {
	    String target = f.getAbsolutePath() + ".lock";
	    lockFile = new File(target);
	    // A lock file named after the data file plus ".lock" means another edit is in progress.
	    // The lock is an empty file.
	    if ( lockFile.exists() ) { lockFile = null; return false; } // lock exists.
	    BufferedWriter w = new BufferedWriter ( new FileWriter(lockFile));
	    w.close();
	    return true;
	} catch ( IOException ioe )
	{   lockFile = null;
	    return false;
	}
    }

    /** 
     * rename a column
     *
     * @param pos of column to rename.
     * @param name The new column name.
     */
    public void renameColumn( int pos, String name )
    {   names.set ( pos, name );
	dirty = true;
	fireTableStructureChanged();
    }

    /**
     * Writes out newlines and tabs as the
     * encoded values %%%%n and %%%%t
     */
    private static String saveConvert(String theString) {
	// quick check
	if (theString.indexOf("\n") == -1 && theString.indexOf("\t") == -1) return theString;
	StringBuffer outBuffer = new StringBuffer();

        int len = theString.length();
        for(int x=0; x<len; x++) 
	{   char aChar = theString.charAt(x);
            if (aChar == '\n' )
	    {   outBuffer.append("%%%%n"); 
		continue;
            }
	    if (aChar == '\t' )
	    {   outBuffer.append("%%%%t"); 
		continue;
            }
	    outBuffer.append(aChar); /* unadorned */
        }
        return outBuffer.toString();
    }

    /**
     * Write the table to disk.
     *
     * @param frame To use as the window reference for the save dialog.
     * @param prompt If a file name should always be prompted for.
     *
     * @return success
     */
    public boolean saveToFile( JFrame frame, boolean prompt )
    {   // what file are we writing to? set by the load or the .saveAs logic
	// A model never loaded, or a save-as, asks for a file. Cancel leaves the model dirty.
	if (loadedFile == null || prompt)
	{   JFileChooser fc = new JFileChooser(".");
	    fc.setSelectedFile(loadedFile);
	    if ( fc.showSaveDialog( frame ) != JFileChooser.APPROVE_OPTION) return false;
	    loadedFile = fc.getSelectedFile();
	}

	// open file, and writeArray each line.
	try {
            BufferedWriter outStream = new BufferedWriter ( new FileWriter(loadedFile));

	    // write the header line
	    writeArray( outStream, names );
	    for (int i = 0; i< rows.size(); i++ )
	    {   writeArray( outStream, (ArrayList)rows.get(i) );
	    }
	    outStream.close();
	} catch (IOException e) {
	    JOptionPane.showMessageDialog(null, "Unable to write file. " + e.getMessage());
	    return false;
	}
	// dirty is cleared only after a complete write.
	dirty = false;
	return true;
    }

    /**
     * Change the value of a cell, expanding row size if necc
     *
     * @param value The new value of the cell.
     * @param row The row of the cell to change.
     * @param column The column of the cell to change.
     */
    public void setValueAt(Object value, int row, int column)
    {   ArrayList rv = (ArrayList)rows.get(row);
	while ( rv.size() - 1 < column ) rv.add(null); 

	if (value != null)
	{   if ( value instanceof String) value = ((String)value).trim();
	}
	Object oldValue = rv.get(column);
	// An equal value is a no-op: no event fires and dirty is not set.
	if (oldValue != null)
	{   if (oldValue.equals( value)) return;
	}

	rv.set(column, value);
	fireTableCellUpdated( row, column);
	dirty = true;
    }

    /**
     * count how many rows are 'commented out'
     *
     * @return count
     */
    public int skipCount()
    {   int l = rows.size(); 
	int cnt = 0;
	for (int i = 0; i < l; i++)
	{   if (skippable(i)) cnt++;
	}
	return cnt;
    }

    /**
     * if row is 'commented out'
     * (begins with '//' in the 'name' column)
     *
     * @return true if it is skippable
     */
    public boolean skippable(int row)
    {   int nc = locateColumn(NAME);
	if (nc==-1) return false;
	String name = (String)getValueAt(row,nc);
	// Only a name that starts with "//" counts as commented out.
	if (name != null && name.indexOf(GModel.COMMENT)==0) return true;
	return false;
    }

    /**
     * sort the model inan appropriate way
     *
     * @param col The column number to sort on.
     * @param desc Sort decreasing order if true.
     */
    public void sort(final int col, final boolean desc)
    {   Stat stat = new Stat(this, col);
        // Numeric order is used when parsable is at least a third of nonBlank. E.g. 4 of 10 gives
        // 4 >= 3.3, so the sort is numeric.
        boolean numeric = (stat.parsable >= (stat.nonBlank * 0.33));

	Comparator comparator = null;
	if (! numeric )
	{   comparator = new Comparator() {
		public int compare(Object o1, Object o2) {
		    // string compare.
		    ArrayList r1 = (ArrayList)o1;
		    ArrayList r2 = (ArrayList)o2;
		    String s1 = null;

		    if ( col < r1.size() ) s1 = (String)r1.get(col);
		    String s2 = null;
		    if ( col < r2.size() ) s2 = (String)r2.get(col);
		    
		    if (s1 == null) s1 = "";
		    if (s2 == null) s2 = "";

		    // Cells containing "//" anywhere are pushed after most text when ascending, and before
		    // it when descending. The comparison ignores case.
		    if (s1.indexOf(COMMENT)!=-1) s1 = "zzz" + s1;  // force to end.
		    if (s2.indexOf(COMMENT)!=-1) s2 = "zzz" + s2;

		    int rv = s1.toLowerCase().compareTo(s2.toLowerCase());
		    if (desc) return (rv *-1); 
		    return rv;
		}
	    };
	} else {
	    comparator = new Comparator() {
		public int compare(Object o1, Object o2) {
		    // numeric compare 
		    ArrayList r1 = (ArrayList)o1;
		    ArrayList r2 = (ArrayList)o2;

		    String s1 = null;
		    if ( col < r1.size() ) s1 = (String)r1.get(col);

		    String s2 = null;
		    if ( col < r2.size() ) s2 = (String)r2.get(col);

		    Double d1 = null, d2 = null;
		    // Missing or non-numeric cells stay null, and the null from a missing cell is caught
		    // here too.
		    try { d1 = Double.valueOf( s1 ); } catch (Exception e){}
		    try { d2 = Double.valueOf( s2 ); } catch (Exception e){}
		    
		    int rv = 0;
		    if (d1 == null && d2 == null) rv = 0;
		    else {
			// Values that are not numbers sort before all numbers when ascending.
			if (d2 == null) rv = 1;
			else {
			    if (d1 == null) rv = -1;
			    else {
				if (d1 < d2) rv = -1;
				else if (d1 > d2) rv = 1;
			    }
			}
		    }
		    if (desc) return (rv *-1); 
		    return rv;
		}
	    };
	}
	
	// Reorders rows in place, so row indexes held from before no longer match. Collections.sort is
	// stable, so equal rows keep their order.
	Collections.sort( rows, comparator );
	fireTableDataChanged();
    }

    /**
     * get the standard columns for a model
     *
     * @return the array of standard column indicies
     */
    public ArrayList standardColumns()
    {   ArrayList rv = new ArrayList();
	int nc = locateColumn(NAME);
	if (nc != -1) rv.add( new Integer(nc));
	nc = locateColumn(USER);
	if (nc != -1) rv.add( new Integer(nc));
	nc = locateColumn(EMAIL);
	if (nc != -1) rv.add( new Integer(nc));
	nc = locateColumn(TA);
	if (nc != -1) rv.add( new Integer(nc));
	
	return rv;
    }

    /**
     * split a String into an arraylist of the split fields. ie splits on tabs.
     *
     * @param str The String to split apart.
     *
     * @return the new ArrayList.
     */
    public static ArrayList stringToArray(String str)
    {   // handles strings with empty fields.
	ArrayList fields = new ArrayList();
	// Tabs come back as tokens. A tab where a field is expected stands for an empty field. E.g.
	// "a\t\tb" gives [a, "", b] and "a\t" gives [a]. Trailing empty fields are never produced,
	// matching writeArray.
	StringTokenizer st = new StringTokenizer(str, "\t",true);
	while ( st.hasMoreTokens() ) 
      	{   String a = st.nextToken();
	    if (a.equals("\t"))
	    {   fields.add( "" );
		continue;
	    }

	    fields.add( loadConvert(a) );

	    // skip the tab that ends this field
	    if ( st.hasMoreTokens() ) st.nextToken(); else break;
	}
	return fields;
    }


    /**
     * modifies given set of string arrays to a 'trimmed' version. 
     *
     * @param columns arraylist of integers column numbers
     */
    public void trimColumns ( ArrayList columns )
    {  
	// this is applied when we want to leave out the standard and private columns, Eg the 'downloadable version'
	trimColumnsLabel( columns, TA );
	trimColumnsLabel( columns, EMAIL );
	trimColumnsLabel( columns, USER );
	trimColumnsLabel( columns, NAME );
	
	// use getColumnName( i ) to fetch and check for private
	for (Iterator it = columns.iterator(); it.hasNext();)
	{   // get the column header
	    // Any header containing "private", case-sensitively, is dropped from the list.
	    if ( getColumnName( ((Integer)it.next()).intValue()).indexOf( PRIVATE ) != -1 ) it.remove();
	}
    }

    /** 
     * remove the column number of the named column from the given
     * list of column numbers.
     *
     * This is used to remove the named columns from the final report
     * and only do the following work on the remainder. If there is no
     * such column found, then do not remove any.
     *<br>
     * @param columns arraylist of integers.
     * @param labelToRemove Name of column to trim up.
     */    
    public void trimColumnsLabel (ArrayList columns, String labelToRemove)
    {
	int p = locateColumn(labelToRemove);
	// Removes by value, not by position, so the list may be in any order.
	if (p != -1) columns.remove ( new Integer(p) );
    }


    /*
     * Write one tab separated line of fields
     */
    private static void writeArray( BufferedWriter bw, ArrayList data ) throws IOException
    {   // leave off the trailing empty fields, if any
	// at is the last non-empty cell. If every cell is empty, at stays -1 and an empty line is
	// written. E.g. ["a", "", null] writes just "a".
	int at = -1;
	for (int i=data.size()-1; i>=0; i--)
	{   String val = (String)data.get(i);
	    if (val != null && !"".equals(val)) { at = i; break; }
	}
	for (int i = 0; i< at+1; i ++)
	{   if (i != 0) bw.write("\t");
	    
	    String val = (String)data.get(i);
	    if (val != null)
	    {   bw.write( saveConvert( val ) ); // expand out all the \n and \t as %%%%n and %%%%t
	    }
	} 
	bw.newLine();
    }
}
