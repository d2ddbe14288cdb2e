/*
 * Drives the main window the way a user would, through the Gui helpers: menu items are clicked,
 * dialogs and file choosers are answered, and then the model, the title, the lock file beside the
 * grades file and the files written are checked. Each test writes GRADES afresh into its own
 * temporary directory, and every window is disposed afterwards. The last two tests work on GModel
 * and Stat alone, with no window, and pin the sort and statistics rules with worked numbers.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the main window, each through the window that Marge.main opens,
 * then the rules they rest on.
 */
public class GFrameTest
	{
	/**
	 * Four rows under the header, and Alan's line has no notes cell. The "//Gone" row counts in
	 * getRowCount but not in stats, mail or web pages, so the hw1 scores that count are 90, 100
	 * and 85.
	 */
	static final String GRADES = "name\tuser\temail\tta\thw1\tprivate notes\n"
		+ "Ada\tada\tada@x.org\tBob\t90\tgood\n"
		+ "Alan\tturing\t\tBob\t100\n"
		+ "//Gone\tgone\t\t\t10\n"
		+ "Grace\tgrace\tgrace@x.org\tEve\t85\n";

	@TempDir File dir;
	File grades;

	@BeforeEach
	void setUp() throws Exception
		{
		grades = Gui.write(new File(dir, "grades.txt"), GRADES);
		}

	@AfterEach
	void tearDown() throws Exception
		{
		Gui.closeAll();
		}

	/**
	 * Builds one string for the whole column, each cell followed by a comma, e.g. "100,90,85,10,",
	 * so one assertion checks a whole order.
	 */
	static String column(GModel m, int col)
		{
		String s = "";
		for (int i=0; i<m.getRowCount(); i++) {s += m.getStringAt(i, col) + ",";}
		return s;
		}

	@Test
	void startsOnAFileAndLocksIt() throws Exception
		{
		GFrame f = Gui.start(new String[] {grades.getPath()});
		assertEquals("grades.txt", f.getTitle());
		assertEquals(4, f.model.getRowCount());
		assertEquals("Ada", f.model.getValueAt(0, 0));
		assertTrue(new File(dir, "grades.txt.lock").exists());

		// A second start on the locked file asks; No leaves its window empty.
		Thread second = new Thread(new Runnable() { public void run() {Marge.main(new String[] {grades.getPath()});} });
		// Marge.main runs on its own thread so that this thread stays free to answer the lock
		// question.
		second.start();
		assertTrue(Gui.answer(JOptionPane.NO_OPTION).contains("lock"));
		// The join is bounded to ten seconds, so a start that never returns cannot hang the run.
		second.join(10000);
		Frame[] frames = Frame.getFrames();
		for (int i=0; i<frames.length; i++)
			{
			// Any other showing frame must be an empty GFrame; the cast fails on any other kind of
			// frame.
			if (frames[i] != f && frames[i].isShowing()) {assertEquals(0, ((GFrame)frames[i]).model.getRowCount());}
			}
		}

	@Test
	void startsEmptyAndBuildsATable() throws Exception
		{
		GFrame f = Gui.start(new String[0]);
		assertEquals(Marge.NAME, f.getTitle());
		Gui.click(f.getJMenuBar(), "Add Column...");
		Gui.input("name");
		Gui.click(f.getJMenuBar(), "Add Row");
		assertEquals(1, f.model.getColumnCount());
		assertEquals("name", f.model.getColumnName(0));
		assertEquals(1, f.model.getRowCount());
		}

	@Test
	void opensAnotherFileAfterOfferingToSave() throws Exception
		{
		File other = Gui.write(new File(dir, "other.txt"), "user\thw9\nzed\t7\n");
		GFrame f = Gui.start(new String[] {grades.getPath()});
		// The added row makes the model dirty, so Open must ask before replacing it.
		Gui.click(f.getJMenuBar(), "Add Row");
		Gui.click(f.getJMenuBar(), "Open...");
		assertEquals("Save changes?", Gui.answer(JOptionPane.NO_OPTION));
		Gui.choose(other);
		assertEquals("other.txt", f.getTitle());
		assertEquals("7", f.model.getValueAt(0, 1));
		// Opening moves the lock: the old file's lock is removed and the new file gets one.
		assertFalse(new File(dir, "grades.txt.lock").exists());
		assertTrue(new File(dir, "other.txt.lock").exists());

		// The model was just loaded and is clean, so this Open goes straight to the chooser.
		Gui.click(f.getJMenuBar(), "Open...");
		Gui.choose(Gui.write(new File(dir, "empty.txt"), ""));
		assertEquals("empty.txt", f.getTitle());
		assertEquals(0, f.model.getColumnCount());
		}

	@Test
	void editsACellKeystrokeByKeystroke() throws Exception
		{
		final GFrame f = Gui.start(new String[] {grades.getPath()});
		Gui.edt(new Runnable() { public void run()
			{
			f.table.changeSelection(1, 4, false, false);
			f.table.editCellAt(1, 4);
			((JTextField)f.table.getEditorComponent()).setText(" 95 ");
			}});
		// The model already holds the trimmed text while the editor is still open, so the change
		// reaches it without the edit being stopped.
		assertEquals("95", f.model.getValueAt(1, 4));
		assertTrue(f.model.dirty);

		// typing into a block of cells edits the cell being edited alone
		Gui.select(f, 0, 4, 3, 4);
		// Rows 0 to 3 of hw1 are selected, and only (3, 4), Grace's 85, is being edited.
		Gui.edt(new Runnable() { public void run()
			{
			f.table.editCellAt(3, 4);
			((JTextField)f.table.getEditorComponent()).setText("7");
			}});
		assertEquals("90", f.model.getValueAt(0, 4));
		assertEquals("7", f.model.getValueAt(3, 4));
		}

	@Test
	void savesAsAndReopensEncodedCells() throws Exception
		{
		final GFrame f = Gui.start(new String[] {grades.getPath()});
		Gui.edt(new Runnable() { public void run()
			{
			// A tab and a newline would otherwise split the cell and the row in the tab-separated
			// file; Grace's score is emptied to test trailing cells.
			f.model.setValueAt("a\tb\nc", 0, 5);
			f.model.setValueAt("", 3, 4);
			}});
		File copy = new File(dir, "copy.txt");
		Gui.click(f.getJMenuBar(), "Save As...");
		Gui.choose(copy);
		assertEquals("copy.txt", f.getTitle());
		assertFalse(f.model.dirty);
		String[] lines = new String(Files.readAllBytes(copy.toPath())).split("\n");
		// Both characters are written as escape sequences, so Ada's row stays one line of six
		// cells.
		assertEquals("Ada\tada\tada@x.org\tBob\t90\ta%%%%tb%%%%nc", lines[1]);
		// trailing empty cells are dropped
		assertEquals("Grace\tgrace\tgrace@x.org\tEve", lines[4]);

		Gui.click(f.getJMenuBar(), "Open...");
		Gui.choose(copy);
		// Reading back undoes the escapes, and the dropped empty cell comes back as null rather
		// than an empty string.
		assertEquals("a\tb\nc", f.model.getValueAt(0, 5));
		assertEquals(null, f.model.getValueAt(3, 4));
		}

	@Test
	void editsRowsAndColumns() throws Exception
		{
		GFrame f = Gui.start(new String[] {grades.getPath()});
		// No cell is selected yet, so Delete Column only shows a message.
		Gui.click(f.getJMenuBar(), "Delete Column");
		assertEquals("Select a column first", Gui.answer(JOptionPane.OK_OPTION));
		assertEquals(6, f.model.getColumnCount());

		Gui.select(f, 0, 4, 0, 4);
		Gui.click(f.getJMenuBar(), "Delete Column");
		// The prompt carries the median of the three counted scores, 85, 90 and 100, which is
		// 90.0.
		assertEquals("Delete column 'hw1' (median:90.0)?", Gui.answer(JOptionPane.OK_OPTION));
		assertEquals("private notes", f.model.getColumnName(4));

		Gui.select(f, 0, 0, 0, 0);
		Gui.click(f.getJMenuBar(), "Rename Column...");
		Gui.input("student");
		assertEquals("student", f.model.getColumnName(0));

		Gui.select(f, 0, 0, 0, 0);
		// Delete Row removes the selected cell's row, so Ada goes and Alan moves up to row 0.
		Gui.click(f.getJMenuBar(), "Delete Row");
		assertEquals(3, f.model.getRowCount());
		assertEquals("Alan", f.model.getValueAt(0, 0));
		}

	@Test
	void sortsOnTheSelectedColumn() throws Exception
		{
		GFrame f = Gui.start(new String[] {grades.getPath()});
		Gui.select(f, 0, 4, 0, 4);
		// Descending hw1 gives Alan 100, Ada 90, Grace 85, then the comment row's 10.
		Gui.click(f.getJMenuBar(), "Sort Descending");
		assertEquals("100,90,85,10,", column(f.model, 4));
		Gui.select(f, 0, 0, 0, 0);
		Gui.click(f.getJMenuBar(), "Sort Ascending");
		// The "//" row ends up last, though '/' sorts before letters in plain character order.
		assertEquals("Ada,Alan,Grace,//Gone,", column(f.model, 0));
		}

	@Test
	void mergesAnotherFile() throws Exception
		{
		// The ada row matches an existing row through the user column and brings a new hw2 and a
		// clashing hw1 of 91; newbie matches no row and has no hw1 cell.
		File other = Gui.write(new File(dir, "other.txt"), "user\thw2\thw1\nada\t77\t91\nnewbie\t60\n");
		GFrame f = Gui.start(new String[] {grades.getPath()});
		Gui.click(f.getJMenuBar(), "Merge...");
		Gui.choose(other);
		assertEquals("Adding new column:hw2", Gui.answer(JOptionPane.OK_OPTION));
		assertEquals("Collision:90 +++ 91", Gui.answer(JOptionPane.OK_OPTION));
		// The clashing cell keeps both values, and hw2 is appended as column 6.
		assertEquals("90 +++ 91", f.model.getValueAt(0, 4));
		assertEquals("77", f.model.getValueAt(0, 6));
		assertEquals(5, f.model.getRowCount());
		assertEquals("newbie", f.model.getValueAt(4, 1));
		assertEquals("60", f.model.getValueAt(4, 6));
		assertFalse(new File(dir, "other.txt.lock").exists());

		// with no user column every row is new
		Gui.click(f.getJMenuBar(), "Merge...");
		Gui.choose(Gui.write(new File(dir, "nouser.txt"), "name\thw1\nNew\t50\n"));
		// The New row lands in a new row, and its hw1 goes into the existing column 4, found by
		// name; no column is new, so no dialog needs answering.
		assertEquals(6, f.model.getRowCount());
		assertEquals("50", f.model.getValueAt(5, 4));
		}

	@Test
	void showsColumnStats() throws Exception
		{
		GFrame f = Gui.start(new String[] {grades.getPath()});
		Gui.select(f, 1, 4, 1, 4);
		assertTrue(f.statLabel.getText().contains("<li>Rows:3"));
		// (90 + 100 + 85) / 3 = 91.666..., shown to two decimals; the comment row's 10 is left
		// out.
		assertTrue(f.statLabel.getText().contains("<b>Mean:91.67</b>"));
		Gui.click(f.getJMenuBar(), "Column Stats");
		JDialog d = (JDialog)Gui.await(JDialog.class);
		assertEquals("Stat:hw1", d.getTitle());
		// The dialog prints the median as 90, while the delete prompt shows 90.0.
		assertEquals("hw1\nRows:3\nNon-blank:3\n(count=3  mean=91.67  median=90)",
			((JTextArea)d.getContentPane().getComponent(0)).getText());
		}

	@Test
	void publishesToTheWeb() throws Exception
		{
		final GFrame f = Gui.start(new String[] {grades.getPath()});
		File web = new File(dir, "web");
		web.mkdir();
		Gui.click(f.getJMenuBar(), "Web Publish...");
		assertEquals("Select the rows to publish first", Gui.answer(JOptionPane.OK_OPTION));

		// Alan's user becomes "..", a directory name that would point at the parent of web.
		Gui.edt(new Runnable() { public void run() {f.model.setValueAt("..", 1, 1);} });
		// Rows 0 to 2 with the hw1 and private notes columns are selected; the notes column is
		// dropped before the dialog opens.
		Gui.select(f, 0, 4, 2, 5);
		Gui.click(f.getJMenuBar(), "Web Publish...");
		WebDialog d = (WebDialog)Gui.await(WebDialog.class);
		d.path.setText(web.getPath());
		Gui.click(d, "Publish To Web");
		assertTrue(Gui.answer(JOptionPane.OK_OPTION).startsWith("Unable to write the '..' row"));
		assertEquals("All done", d.status.getText());

		String page = new String(Files.readAllBytes(new File(web, "ada/index.html").toPath()));
		// The name row shows though column 0 was not selected, while Ada's private note "good"
		// does not.
		assertTrue(page.contains("<tr><td>name</td><td>Ada</td></tr>"));
		assertTrue(page.contains("<tr><td>hw1<br>3 scores:<br>mean=91.67<br>median=90</td><td>90</td></tr>"));
		assertFalse(page.contains("good"));
		assertTrue(new String(Files.readAllBytes(new File(web, "ada/.htaccess").toPath())).contains("require user ada"));
		// Nothing landed in the parent of web for the ".." row, and the "//" row got no directory.
		assertFalse(new File(dir, "index.html").exists());
		assertFalse(new File(web, "gone").exists());
		}

	@Test
	void remembersDialogSettings() throws Exception
		{
		// user.home points into the temporary directory, so the saved prefs land there; the
		// finally block restores it.
		String home = System.getProperty("user.home");
		System.setProperty("user.home", dir.getPath());
		try
			{
			// Marge.main is called directly rather than through Gui.start, which would keep the
			// prefs in memory.
			Marge.main(new String[] {grades.getPath()});
			GFrame f = (GFrame)Gui.await(GFrame.class);
			Gui.select(f, 0, 0, 0, 0);
			Gui.click(f.getJMenuBar(), "Web Publish...");
			WebDialog d = (WebDialog)Gui.await(WebDialog.class);
			d.path.setText("/srv/www/grades");
			Gui.click(d, "Close");
			assertTrue(Gui.answer(JOptionPane.YES_OPTION).startsWith("Save prefs to:"));
			// closeAll does not quit, so the lock is cleared by hand; otherwise the second start
			// would meet it.
			f.model.clearLock();
			Gui.closeAll();

			Marge.main(new String[] {grades.getPath()});
			f = (GFrame)Gui.await(GFrame.class);
			Gui.select(f, 0, 0, 0, 0);
			Gui.click(f.getJMenuBar(), "Web Publish...");
			d = (WebDialog)Gui.await(WebDialog.class);
			assertEquals("/srv/www/grades", d.path.getText());
			}
		finally
			{
			System.setProperty("user.home", home);
			}
		}

	@Test
	void quitOffersToSaveAndRemovesTheLock() throws Exception
		{
		GFrame f = Gui.start(new String[] {grades.getPath()});
		Gui.click(f.getJMenuBar(), "Add Row");
		final int[] exit = {-1};
		// Every permission is granted except exit, whose status is recorded and then refused with
		// an exception, so Quit can run without ending the test run.
		System.setSecurityManager(new SecurityManager()
			{
			public void checkPermission(Permission p) {}
			public void checkExit(int status) {exit[0] = status; throw new SecurityException("exit");}
			});
		try
			{
			Gui.click(f.getJMenuBar(), "Quit");
			assertEquals("Save changes?", Gui.answer(JOptionPane.CANCEL_OPTION));
			assertTrue(f.isShowing());
			assertEquals(-1, exit[0]);

			Gui.click(f.getJMenuBar(), "Quit");
			// No skips saving, so Quit clears the lock, disposes the window and exits with 0.
			Gui.answer(JOptionPane.NO_OPTION);
				}
		finally
			{
			System.setSecurityManager(null);
			}
		assertEquals(0, exit[0]);
		assertFalse(f.isShowing());
		assertFalse(new File(dir, "grades.txt.lock").exists());
		// The file still holds GRADES exactly, since the added row was never saved.
		assertEquals(GRADES, new String(Files.readAllBytes(grades.toPath())));
		}

	@Test
	void sortIsNumericWhenAThirdOfTheCellsParse()
		{
		GModel m = new GModel(null);
		m.addColumn("score");
		String[] scores = {"x", "y", "z", "3"};
		for (int i=0; i<scores.length; i++) {m.setValueAt(scores[i], m.addRow(), 0);}
		// one number in four is less than a third: text order
		m.sort(0, false);
		// Only "3" parses, one cell in four, so text order puts the digit before the letters.
		assertEquals("3,x,y,z,", column(m, 0));
		// After that sort, rows 1 and 2 hold x and y; now three cells in four parse.
		m.setValueAt("10", 1, 0);
		m.setValueAt("9", 2, 0);
		// numeric order, text before the numbers
		m.sort(0, false);
		// Numbers ascend by value, so 9 precedes 10, unlike text order, and the one text cell
		// comes first.
		assertEquals("z,3,9,10,", column(m, 0));
		}

	@Test
	void statsLeaveCommentsOutAndNeedMostlyNumbers()
		{
		GModel m = new GModel(null);
		m.addColumn("name");
		m.addColumn("hw");
		String[][] rows = {{"a", "1"}, {"//b", "100"}, {"c", "4"}, {"d", "3"}, {"e", "8"}, {"f", ""}};
		for (int i=0; i<rows.length; i++)
			{
			int r = m.addRow();
			m.setValueAt(rows[i][0], r, 0);
			m.setValueAt(rows[i][1], r, 1);
			}
		Stat s = new Stat(m, 1);
		// Six rows less the comment row give 5; less f's blank score, 4.
		assertEquals(5, s.rows);
		assertEquals(4, s.nonBlank);
		// Mean (1 + 4 + 3 + 8) / 4 = 4.0 and median (3 + 4) / 2 = 3.5; the comment row's 100
		// counts in neither.
		assertEquals(4.0, s.mean);
		assertEquals(3.5, s.median);
		assertTrue(s.numericOk());
		m.setValueAt("x", 3, 1);
		s = new Stat(m, 1);
		// With d's score now "x", the numbers are 1, 4 and 8: the median is 4.0, and three numbers
		// in five rows still show in the summary.
		assertEquals(4.0, s.median);
		assertEquals("'hw' (median:4.0)", s.textSummary());
		m.setValueAt("y", 2, 1);
		s = new Stat(m, 1);
		// two numbers in five rows: not worth showing
		assertFalse(s.numericOk());
		assertEquals("'hw'", s.textSummary());
		}
	}
