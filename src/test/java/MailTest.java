/*
 * Opens Email Publish on rows 0 to 2 of GRADES with the hw1 column and sends through a GreenMail
 * SMTP server on a free port, then checks what it received. A second test points the dialog at a
 * bare socket that refuses at once, to check the error path. All windows are disposed after each
 * test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import jakarta.mail.internet.MimeMessage;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Email publish through the dialog that the main window opens, against a local SMTP server.
 */
public class MailTest
	{
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@TempDir File dir;

	@AfterEach
	void tearDown() throws Exception
		{
		Gui.closeAll();
		}

	/** Opens Email Publish... on rows 0 to 2 with the hw1 column, to the given server. */
	MailDialog publish(String server) throws Exception
		{
		File grades = Gui.write(new File(dir, "grades.txt"), GFrameTest.GRADES);
		GFrame f = Gui.start(new String[] {grades.getPath()});
		Gui.select(f, 0, 4, 2, 4);
		Gui.click(f.getJMenuBar(), "Email Publish...");
		MailDialog d = (MailDialog)Gui.await(MailDialog.class);
		d.smtp.setText(server);
		d.from.setText("teacher@x.org");
		d.subject.setText("Grades");
		d.header.setText("Your scores.");
		Gui.click(d, "Send");
		return d;
		}

	@Test
	void sendsOneReportPerRow() throws Exception
		{
		MailDialog d = publish("localhost:" + greenMail.getSmtp().getPort());
		assertEquals("All done", d.status.getText());
		MimeMessage[] mail = greenMail.getReceivedMessages();
		// the "//" row sends nothing
		assertEquals(2, mail.length);
		// sent to the email, or to the user where the email is empty
		assertEquals(2, greenMail.getUserManager().listUser().size());
		assertNotNull(greenMail.getUserManager().getUserByEmail("ada@x.org"));
		assertNotNull(greenMail.getUserManager().getUserByEmail("turing"));
		assertEquals("Grades", mail[0].getSubject());
		String body = GreenMailUtil.getBody(mail[0]);
		// The body is the header text, a blank line, then one "column --> value" line per column
		// with CRLF line ends, and a dashed line after the name.
		assertTrue(body.startsWith("Your scores.\r\n\r\nname --> Ada\r\n-----\r\n"), body);
		// hw1 carries its whole-column stats, count 3 from 90, 100 and 85, not just the selected
		// rows, which hold only two counted scores.
		assertTrue(body.contains("hw1\t(count=3  mean=91.67  median=90) --> 90\r\n"), body);
		assertTrue(GreenMailUtil.getBody(mail[1]).contains("user --> turing"));
		}

	@Test
	void aRefusingServerReachesTheErrorBox() throws Exception
		{
		// Port 0 lets the system pick a free port; the thread accepts one connection, sends a 554
		// greeting and hangs up.
		final ServerSocket server = new ServerSocket(0);
		Thread refuse = new Thread(new Runnable() { public void run()
			{
			try
				{
				Socket s = server.accept();
				s.getOutputStream().write("554 No service here\r\n".getBytes());
				s.close();
				}
			catch (Exception e) {}
			}});
		refuse.start();
		// Smtp expects 220 on connecting, so the 554 throws, and the reply text reaches the error
		// box.
		MailDialog d = publish("localhost:" + server.getLocalPort());
		assertEquals("Unable to send to 'ada@x.org' because:SMTP server replied: 554 No service here",
			Gui.answer(JOptionPane.CANCEL_OPTION));
		// Cancel in the error box stops the run, and the status says so.
		assertEquals("interrupted", d.status.getText());
		server.close();
		}
	}
