import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program's windows from a test thread as a user would:
 * menu items and buttons are clicked, dialogs are answered.
 */
class Gui
	{
	static File write(File file, String text) throws Exception
		{
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
		return file;
		}

	/** Starts the program as a user does; the prefs then stay in memory. */
	static GFrame start(String[] args) throws Exception
		{
		Marge.main(args);
		Marge.prefs = new Preferences(null);
		return (GFrame)await(GFrame.class);
		}

	/** Runs r on the event thread and waits for it, so that all queued work is done. */
	static void edt(Runnable r) throws Exception
		{
		SwingUtilities.invokeAndWait(r);
		}

	/** Waits until the event thread has done what is queued, and what that started. */
	static void sync() throws Exception
		{
		edt(new Runnable() { public void run() {} });
		}

	static void closeAll() throws Exception
		{
		edt(new Runnable() { public void run()
			{
			Window[] all = Window.getWindows();
			for (int i=0; i<all.length; i++) {all[i].dispose();}
			}});
		}

	static AbstractButton find(Container c, String text)
		{
		Component[] kids = (c instanceof JMenu) ? ((JMenu)c).getMenuComponents() : c.getComponents();
		for (int i=0; i<kids.length; i++)
			{
			if (kids[i] instanceof AbstractButton && text.equals(((AbstractButton)kids[i]).getText()))
				return (AbstractButton)kids[i];
			if (kids[i] instanceof Container)
				{
				AbstractButton b = find((Container)kids[i], text);
				if (b != null) return b;
				}
			}
		return null;
		}

	/** Clicks a menu item or button; what it opens may then be answered. */
	static void click(Container c, String text) throws Exception
		{
		final AbstractButton b = find(c, text);
		assertNotNull(b, text);
		SwingUtilities.invokeLater(new Runnable() { public void run() {b.doClick(0);} });
		sync();
		}

	/** Waits for a showing window that is, or holds, a component of the given type. */
	static Component await(Class type) throws Exception
		{
		for (int t=0; t<200; t++)
			{
			Window[] all = Window.getWindows();
			for (int i=all.length-1; i>=0; i--)
				{
				if (!all[i].isShowing()) continue;
				if (type.isInstance(all[i])) return all[i];
				Component c = inside(all[i], type);
				if (c != null) return c;
				}
			Thread.sleep(50);
			}
		fail("no window with " + type.getName());
		return null;
		}

	static Component inside(Container c, Class type)
		{
		Component[] kids = c.getComponents();
		for (int i=0; i<kids.length; i++)
			{
			if (type.isInstance(kids[i])) return kids[i];
			if (kids[i] instanceof Container)
				{
				Component found = inside((Container)kids[i], type);
				if (found != null) return found;
				}
			}
		return null;
		}

	/** Answers the showing option pane with the given option and returns its message. */
	static String answer(int option) throws Exception
		{
		final JOptionPane pane = (JOptionPane)await(JOptionPane.class);
		final Integer value = Integer.valueOf(option);
		edt(new Runnable() { public void run() {pane.setValue(value);} });
		sync();
		return String.valueOf(pane.getMessage());
		}

	/** Types the text into the showing input dialog and presses OK. */
	static void input(final String text) throws Exception
		{
		final JOptionPane pane = (JOptionPane)await(JOptionPane.class);
		edt(new Runnable() { public void run()
			{
			pane.setInputValue(text);
			pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
			}});
		sync();
		}

	/** Picks the file in the showing file chooser. */
	static void choose(final File f) throws Exception
		{
		final JFileChooser chooser = (JFileChooser)await(JFileChooser.class);
		edt(new Runnable() { public void run()
			{
			chooser.setSelectedFile(f);
			chooser.approveSelection();
			}});
		sync();
		}

	/** Selects the block of cells from (row0, col0) to (row1, col1) in the window's table. */
	static void select(final GFrame f, final int row0, final int col0, final int row1, final int col1) throws Exception
		{
		edt(new Runnable() { public void run()
			{
			f.table.changeSelection(row0, col0, false, false);
			f.table.changeSelection(row1, col1, false, true);
			}});
		}
	}
