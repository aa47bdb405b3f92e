/*
 * Runs JFrameDemo in JUnit tests on the Swing event thread, against a GreenMail SMTPS server that
 * starts once for the class on a free port. Each test opens a new window. Most tests then build an
 * .xlsx file with workbook and pick it through the real file chooser with choose. Some go on to
 * fill the form and press SEND with send, which closes the success dialogs they expect. The
 * helpers awaitDialog and await poll the event thread, and the mailbox is emptied before each
 * test, so each test counts only its own received mail.
 */
package mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

public class JFrameDemoTest {

   /**
    * All tests share this server. smtpServer starts it and it runs for the whole class, while
    * start clears its mail before each test.
    */
   static GreenMail greenMail;

   @BeforeClass
   public static void smtpServer() throws Exception {
      // The trust store property takes a file path, so the keystore is copied from the classpath
      // into a temporary file first.
      File trustStore = File.createTempFile("greenmail", ".p12");
      trustStore.deleteOnExit();
      try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
         Files.copy(in, trustStore.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
      System.setProperty("smtp.host", "127.0.0.1");
      // dynamicPort lets the server take any free port. That port is known only after start, which
      // is why smtp.port is set after the server runs.
      greenMail = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
      greenMail.setUser("sender@example.com", "sender@example.com", "secret");
      greenMail.start();
      System.setProperty("smtp.port", String.valueOf(greenMail.getSmtps().getPort()));
   }

   @Before
   public void start() throws Exception {
      // Clearing all mailboxes keeps mail from earlier tests out of the counts that later tests
      // check.
      greenMail.purgeEmailFromAllMailboxes();
      // main runs on the event thread and invokeAndWait blocks until it returns, so the window is
      // built before the test body reads it.
      SwingUtilities.invokeAndWait(() -> JFrameDemo.main(new String[0]));
   }

   @After
   public void close() throws Exception {
      // Disposing the frame lets the next start open a new window rather than pile up frames.
      SwingUtilities.invokeAndWait(() -> JFrameDemo.frame.dispose());
   }

   @Test
   public void startShowsTheWindowWithSendDisabled() {
      assertTrue(JFrameDemo.frame.isShowing());
      assertEquals("EMAIL SENDER", JFrameDemo.frame.getTitle());
      assertFalse(JFrameDemo.sendButton.isEnabled());
   }

   @Test
   public void chooseReadsTheWorkbookAndEnablesSend() throws Exception {
      // Nine cells make three rows, a header and two data rows, so nr is 2. The null leaves row 2,
      // column 0 blank, which reads back as null, and 42 is stored as a number and reads back as
      // the text 42.0.
      choose(workbook("Address", "Name", "Code", "alice@example.com", "Alice", "A-1",
            null, "Bob", 42));
      assertEquals(2, JFrameDemo.ChooseFileAction.nr);
      assertArrayEquals(new String[] {"alice@example.com", "Alice", "A-1"},
            JFrameDemo.ChooseFileAction.arr[1]);
      assertArrayEquals(new String[] {null, "Bob", "42.0"}, JFrameDemo.ChooseFileAction.arr[2]);
      assertFalse(JFrameDemo.chooseButton.isEnabled());
      assertEquals("FILE CH0OSED", JFrameDemo.chooseButton.getText());
      assertTrue(JFrameDemo.sendButton.isEnabled());
   }

   @Test
   public void chooseOfAFileThatIsNoWorkbookKeepsTheChooserAndSendOff() throws Exception {
      File file = File.createTempFile("recipients", ".xlsx");
      file.deleteOnExit();
      // The file has an .xlsx name but only plain text, so the chooser accepts it but it cannot be
      // read as a workbook.
      Files.write(file.toPath(), "no workbook".getBytes());
      choose(file);
      assertTrue(JFrameDemo.chooseButton.isEnabled());
      assertEquals("CHOOSE XLSX FILE", JFrameDemo.chooseButton.getText());
      assertFalse(JFrameDemo.sendButton.isEnabled());
   }

   @Test
   public void sendMailsEachRowWithItsCellsFilledIn() throws Exception {
      choose(workbook("Address", "Name", "Code", "alice@example.com", "Alice", "A-1",
            "bob@example.com", "Bob", null));
      // Each of the two rows ends in one success dialog.
      send("secret", 2);
      MimeMessage[] mails = greenMail.getReceivedMessages();
      assertEquals(2, mails.length);
      assertEquals("alice@example.com", mails[0].getAllRecipients()[0].toString());
      // In the subject, <c2> becomes the second column's text while <c3> stays as written. In the
      // body, both are replaced, and a blank third cell gives empty text, as the second row's body
      // shows.
      assertEquals("Hi Alice Alice <c3>", mails[0].getSubject());
      assertEquals("Alice/A-1/Alice/A-1", GreenMailUtil.getBody(mails[0]));
      assertEquals("bob@example.com", mails[1].getAllRecipients()[0].toString());
      assertEquals("Hi Bob Bob <c3>", mails[1].getSubject());
      assertEquals("Bob//Bob/", GreenMailUtil.getBody(mails[1]));
   }

   @Test
   public void sendPrintsAFailedRowAndGoesOn() throws Exception {
      choose(workbook("Address", "Name", "Code", "not an address", "X", "Y",
            "carol@example.com", "Carol", "C-3"));
      PrintStream err = System.err;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setErr(new PrintStream(printed, true));
      try {
         // With a wrong password no mail goes out, so no success dialog is expected. The first row
         // fails on its address and the second on login, and both errors reach System.err.
         send("wrong", 0);
      } finally {
         System.setErr(err);
      }
      assertTrue(printed.toString().contains("AddressException"));
      assertTrue(printed.toString().contains("AuthenticationFailedException"));
      assertEquals(0, greenMail.getReceivedMessages().length);
      // With the right password only the row with a valid address arrives, giving one dialog and
      // one mail.
      send("secret", 1);
      MimeMessage[] mails = greenMail.getReceivedMessages();
      assertEquals(1, mails.length);
      assertEquals("carol@example.com", mails[0].getAllRecipients()[0].toString());
   }

   /**
    * Writes a new .xlsx file whose sheet 1 holds the cells, three a row. A Number is numeric, and a
    * null is left out, as a blank cell.
    */
   static File workbook(Object... cells) throws Exception {
      File file = File.createTempFile("recipients", ".xlsx");
      file.deleteOnExit();
      try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
         XSSFSheet sheet = wb.createSheet();
         for (int i = 0; i < cells.length; i++) {
            // Every third cell starts a new row; index 5, for example, goes to row 5/3 = 1, column
            // 5%3 = 2.
            if (i % 3 == 0) {
               sheet.createRow(i / 3);
            }
            // A null creates no cell, but its row was already made above, so a row of three nulls
            // is written as an empty row.
            if (cells[i] == null) {
               continue;
            }
            XSSFCell cell = sheet.getRow(i / 3).createCell(i % 3);
            if (cells[i] instanceof Number) {
               cell.setCellValue(((Number) cells[i]).doubleValue());
            } else {
               cell.setCellValue((String) cells[i]);
            }
         }
         wb.write(out);
      }
      return file;
   }

   /** Presses CHOOSE XLSX FILE, approves the file in the chooser and waits for the read to end. */
   static void choose(File file) throws Exception {
      // The click opens a modal chooser that holds the event-thread call until it closes, so the
      // click is queued with invokeLater instead of waited on.
      SwingUtilities.invokeLater(() -> JFrameDemo.chooseButton.doClick());
      JFileChooser jfc = awaitDialog(JFileChooser.class);
      SwingUtilities.invokeAndWait(() -> {
         jfc.setSelectedFile(file);
         jfc.approveSelection();
      });
      // A condition that is always true gives the event thread one round after approval before the
      // test reads the result.
      await(() -> true);
   }

   /** Fills the form, presses SEND and closes the success dialogs it expects, then waits for SEND. */
   static void send(String password, int dialogs) throws Exception {
      SwingUtilities.invokeAndWait(() -> {
         JFrameDemo.userNameTxt.setText("sender@example.com");
         JFrameDemo.pwdTxt.setText(password);
         JFrameDemo.subtxt.setText("Hi <c2> <c2> <c3>");
         JFrameDemo.msgTxt.setText("<c2>/<c3>/<c2>/<c3>");
      });
      SwingUtilities.invokeLater(() -> JFrameDemo.sendButton.doClick());
      for (int i = 0; i < dialogs; i++) {
         JOptionPane pane = awaitDialog(JOptionPane.class);
         // Setting a value on the option pane closes its dialog, just as pressing OK would.
         SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
      }
      await(() -> true);
   }

   /** Waits for a showing dialog that holds a component of the given type, and returns it. */
   static <T> T awaitDialog(Class<T> type) throws Exception {
      Object[] found = new Object[1];
      await(() -> {
         for (Window w : Window.getWindows()) {
            // Only the content pane's first component is checked. If several dialogs match, the
            // last one in getWindows order wins.
            if (w.isShowing() && w instanceof JDialog
                  && type.isInstance(((JDialog) w).getContentPane().getComponent(0))) {
               found[0] = ((JDialog) w).getContentPane().getComponent(0);
            }
         }
         return found[0] != null;
      });
      return type.cast(found[0]);
   }

   /** Checks the condition on the event thread until it holds. */
   static void await(BooleanSupplier condition) throws Exception {
      boolean[] met = new boolean[1];
      for (int n = 0; !met[0]; n++) {
         // At most 400 tries with 50 ms pauses, roughly 20 seconds, before the test fails.
         assertTrue("timed out", n < 400);
         // The condition runs on the event thread, so it reads Swing state on the thread that
         // changes it.
         SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
         // There is no pause once the condition is met, because the loop ends next.
         Thread.sleep(met[0] ? 0 : 50);
      }
   }
}
