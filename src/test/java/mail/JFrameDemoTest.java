package mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JFrameDemoTest {

   @Before
   public void start() throws Exception {
      SwingUtilities.invokeAndWait(() -> JFrameDemo.main(new String[0]));
   }

   @After
   public void close() throws Exception {
      SwingUtilities.invokeAndWait(() -> JFrameDemo.frame.dispose());
   }

   @Test
   public void startShowsTheWindowWithSendDisabled() throws Exception {
      assertTrue(onEdt(() -> JFrameDemo.frame.isShowing()));
      assertEquals("EMAIL SENDER", JFrameDemo.frame.getTitle());
      assertFalse(onEdt(() -> JFrameDemo.button.isEnabled()));
   }

   @Test
   public void chooseReadsTheWorkbookAndEnablesSend() throws Exception {
      choose(workbook(new Object[][] {{"Address", "Name", "Code"},
            {"alice@example.com", "Alice", "A-1"}, {"bob@example.com", "Bob", 42}}));
      assertEquals(2, JFrameDemo.A.nr);
      assertArrayEquals(new String[] {"alice@example.com", "Alice", "A-1"}, JFrameDemo.A.arr[1]);
      assertArrayEquals(new String[] {"bob@example.com", "Bob", "42.0"}, JFrameDemo.A.arr[2]);
      assertFalse(onEdt(() -> JFrameDemo.b2.isEnabled()));
      assertEquals("FILE CH0OSED", onEdt(() -> JFrameDemo.b2.getText()));
   }

   @Test
   public void chooseOfAFileThatIsNoWorkbookStillEnablesSend() throws Exception {
      File file = File.createTempFile("recipients", ".xlsx");
      file.deleteOnExit();
      Files.write(file.toPath(), "no workbook".getBytes());
      choose(file);
   }

   /** Writes rows to sheet 1 of a new .xlsx file; a Number becomes a numeric cell. */
   static File workbook(Object[][] rows) throws Exception {
      File file = File.createTempFile("recipients", ".xlsx");
      file.deleteOnExit();
      try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
         XSSFSheet sheet = wb.createSheet();
         for (int i = 0; i < rows.length; i++) {
            XSSFRow row = sheet.createRow(i);
            for (int j = 0; j < rows[i].length; j++) {
               if (rows[i][j] instanceof Number) {
                  row.createCell(j).setCellValue(((Number) rows[i][j]).doubleValue());
               } else {
                  row.createCell(j).setCellValue((String) rows[i][j]);
               }
            }
         }
         wb.write(out);
      }
      return file;
   }

   /** Presses CHOOSE XLSX FILE, approves the file in the chooser and waits for SEND to enable. */
   static void choose(File file) throws Exception {
      SwingUtilities.invokeLater(() -> JFrameDemo.b2.doClick());
      JDialog dialog = awaitDialog(JFileChooser.class);
      SwingUtilities.invokeAndWait(() -> {
         JFileChooser jfc = (JFileChooser) dialog.getContentPane().getComponent(0);
         jfc.setSelectedFile(file);
         jfc.approveSelection();
      });
      await(() -> JFrameDemo.button.isEnabled());
   }

   /** Waits for a showing dialog that holds a component of the given type. */
   static JDialog awaitDialog(Class<?> type) throws Exception {
      JDialog[] found = new JDialog[1];
      await(() -> {
         for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof JDialog
                  && type.isInstance(((JDialog) w).getContentPane().getComponent(0))) {
               found[0] = (JDialog) w;
            }
         }
         return found[0] != null;
      });
      return found[0];
   }

   static void await(Callable<Boolean> condition) throws Exception {
      long deadline = System.currentTimeMillis() + 20000;
      while (!onEdt(condition)) {
         assertTrue("timed out", System.currentTimeMillis() < deadline);
         Thread.sleep(50);
      }
   }

   static <T> T onEdt(Callable<T> call) throws Exception {
      Object[] result = new Object[1];
      Exception[] error = new Exception[1];
      SwingUtilities.invokeAndWait(() -> {
         try {
            result[0] = call.call();
         } catch (Exception e) {
            error[0] = e;
         }
      });
      if (error[0] != null) {
         throw error[0];
      }
      @SuppressWarnings("unchecked")
      T t = (T) result[0];
      return t;
   }
}
