/*
 * Sends one plain-text email per data row of an .xlsx sheet, through an SMTP server over SSL, from
 * a Swing form. main builds the window and wires two listeners. The file chooser copies the first
 * sheet into the shared static table arr, with nr as the last row index, and only then enables
 * SEND. The send action reads the form into static strings and calls send for rows 1 to nr, which
 * fills the column placeholders and sends through a new authenticated session. A file must
 * therefore be chosen before anything can be sent.
 */
package mail;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileSystemView;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Widgets live in static fields so that the static nested listener classes can read and change
 * them without holding a reference to a window object.
 */
public class JFrameDemo {

   static JLabel userNameLabel, pwdLabel, emailLabel, msg, sub, head, info;
   static JButton sendButton, chooseButton;
   static JTextField userNameTxt, emailTxt, subtxt;
   static JPasswordField pwdTxt;
   static TextArea msgTxt;
   static Font font;
   static JFrame frame;

   public static void main(String[] args) {

      font = new Font("SansSerif", Font.PLAIN, 15);
      frame = new JFrame("EMAIL SENDER");
      frame.setBackground(Color.black);
      // Closing the window ends the whole JVM, not just the frame.
      frame.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            System.exit(0);
         }
      });
      head = new JLabel("COMPOSE MAIL......");
      head.setForeground(Color.orange);
      head.setBounds(200, 100, 120, 50);
      userNameLabel = new JLabel("FROM :");
      userNameLabel.setForeground(Color.green);
      userNameLabel.setBounds(100, 180, 80, 40);
      userNameTxt = new JTextField();
      userNameTxt.setBounds(200, 180, 250, 40);
      userNameTxt.setFont(font);
      frame.add(userNameLabel);
      frame.add(userNameTxt);
      frame.add(head);
      pwdLabel = new JLabel("PASSWORD :");
      pwdLabel.setForeground(Color.green);
      pwdLabel.setBounds(100, 230, 80, 40);
      emailLabel = new JLabel("TO :");
      emailLabel.setForeground(Color.green);
      emailLabel.setBounds(100, 300, 80, 40);
      pwdTxt = new JPasswordField();
      pwdTxt.setBounds(200, 230, 250, 40);
      pwdTxt.setFont(font);
      info=new JLabel("choosen file should contain 3 columns c1 should be EmailIDs");
      info.setBounds(500, 300, 1000, 40);
      info.setForeground(Color.red);
      frame.add(info);
      frame.add(pwdLabel);
      frame.add(pwdTxt);
      frame.add(emailLabel);
      msg = new JLabel("MESSAGE :");
      msg.setForeground(Color.green);
      msg.setBounds(100, 400, 80, 40);
      sub = new JLabel("SUBJECT :");
      sub.setForeground(Color.green);
      sub.setBounds(100, 360, 80, 40);
      subtxt = new JTextField();
      subtxt.setBounds(200, 360, 250, 40);
      subtxt.setFont(font);
      msgTxt = new TextArea();
      msgTxt.setBounds(200, 400, 250, 100);
      msgTxt.setFont(font);
      sendButton = new JButton("SEND");
      sendButton.setBounds(500, 500, 110, 40);
      chooseButton = new JButton("CHOOSE XLSX FILE");
      chooseButton.setBounds(200, 300, 250, 40);
      frame.add(chooseButton);
      frame.add(msg);
      frame.add(msgTxt);
      frame.add(sub);
      frame.add(subtxt);
      frame.add(sendButton);
      sendButton.addActionListener(new Action());
      sendButton.setBackground(Color.green);
      // SEND starts disabled and is enabled only by ChooseFileAction after a sheet is read, which
      // guarantees arr and nr are filled before actionPerformed loops over them.
      sendButton.setEnabled(false);
      chooseButton.addActionListener(new ChooseFileAction());
      JLabel jlbempty = new JLabel("");
      // pack() sizes the frame from preferred sizes, so this empty label sets the packed window to
      // about 1980 by 1080.
      jlbempty.setPreferredSize(new Dimension(1980, 1080));
      frame.getContentPane().add(jlbempty, BorderLayout.CENTER);
      frame.getContentPane().setBackground(Color.black);
      frame.pack();
      frame.setVisible(true);

   }

   /**
    * Extends ChooseFileAction only to reach the shared static arr and nr by their simple names.
    */
   public static class Action extends ChooseFileAction implements ActionListener {

      /**
       * Set by actionPerformed before each batch and read by send and by its authenticator, so
       * every row of one batch uses the same sender, password and templates.
       */
      static String senderEmailID, senderPassword,
                      emailsubject, emailbody;

      /**
       * Runs on the Swing event thread, so the window does not respond until every row is
       * processed. For a header plus three data rows, nr is 3 and send is called for i = 1, 2, 3.
       */
      @Override
      public void actionPerformed(ActionEvent e) {
         senderEmailID = userNameTxt.getText();
         senderPassword = pwdTxt.getText();
         emailsubject = subtxt.getText();
         emailbody = msgTxt.getText();
         System.out.println(senderEmailID + ":" + emailsubject);
         // row 0 of the sheet is the header, recipients start at row 1
         for (int i = 1; i <= nr; i++) {
            send(arr[i][0], arr[i][1], arr[i][2]);
         }
      }

      
      /**
       * Takes the recipient from column 1 and placeholder values from columns 2 and 3 of one row.
       * A failure is printed and returns normally, so the loop moves on to the next row.
       */
      public void send(String receiverEmailID, String c2, String c3) {

         // Host and port can be overridden with the JVM system properties smtp.host and smtp.port.
         // Otherwise the Gmail SMTP host on port 465 is used.
         String emailSMTPserver = System.getProperty("smtp.host", "smtp.gmail.com");
         String emailServerPort = System.getProperty("smtp.port", "465");

         // <c2> and <c3> are replaced with the second and third column of the row, a blank cell
         // with empty text
         String emailSubject = emailsubject.replace("<c2>", Objects.toString(c2, ""));
         String emailBody = emailbody.replace("<c2>", Objects.toString(c2, ""));
         emailBody = emailBody.replace("<c3>", Objects.toString(c3, ""));

        System.out.print(receiverEmailID + ":" + emailSubject + ":" + emailBody);

         // The SSL socket factory on the same port makes the connection encrypted from the start.
         // With fallback off, a failed SSL connection is not retried in plain text. The auth
         // setting makes the session ask the authenticator for credentials.
         Properties props = new Properties();
         props.put("mail.smtp.user", senderEmailID);
         props.put("mail.smtp.host", emailSMTPserver);
         props.put("mail.smtp.port", emailServerPort);
         props.put("mail.smtp.starttls.enable", "true");
         props.put("mail.smtp.auth", "true");
         props.put("mail.smtp.socketFactory.port", emailServerPort);
         props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
         props.put("mail.smtp.socketFactory.fallback", "false");

         try {

            Authenticator auth = new Authenticator() {
               @Override
               protected PasswordAuthentication getPasswordAuthentication() {
                  return new PasswordAuthentication(senderEmailID, senderPassword);
               }
            };
            // A new session is built for every recipient, so each message opens its own
            // connection.
            Session session = Session.getInstance(props, auth);
            MimeMessage msg = new MimeMessage(session);
            msg.setText(emailBody);
            msg.setSubject(emailSubject);
            msg.setFrom(new InternetAddress(senderEmailID));
            msg.addRecipient(Message.RecipientType.TO,
                    new InternetAddress(receiverEmailID));
            // Transport.send connects, sends and closes in one call. The success dialog is modal,
            // so it must be dismissed before the next row is sent.
            Transport.send(msg);
            JOptionPane.showMessageDialog(frame, "The e-mail has been sent successfully!");
         } catch (Exception mex) {
            mex.printStackTrace();
         }
      }
   }

   public static class ChooseFileAction implements ActionListener {

      /**
       * Shared with Action through inheritance. nr is the index of the last row read: -1 for an
       * empty sheet, and 0 for a header-only sheet, which sends nothing.
       */
      static String[][] arr;
      static int nr;

      @Override
      public void actionPerformed(ActionEvent e) {
         // The chooser opens in the user's home directory. A null parent centers it on the screen
         // rather than on the frame.
         JFileChooser jfc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
         int returnValue = jfc.showOpenDialog(null);

         if (returnValue == JFileChooser.APPROVE_OPTION) {
            File selectedFile = jfc.getSelectedFile();

            try {
               FileInputStream fis = new FileInputStream(selectedFile);
               XSSFWorkbook wb = new XSSFWorkbook(fis);
               XSSFSheet sheet = wb.getSheetAt(0);
               Iterator<Row> itr = sheet.iterator();
               // i starts at -1 so the first row read is stored at index 0.
               int i = -1, j = -1;
               // The sheet is copied into a fixed table of 1000 rows by 3 cells. Rows land at
               // index i in iteration order and cells at index j by their column, so column 1 of
               // the sheet is arr[i][0] and a blank cell leaves its slot null.
               arr = new String[1000][3];
               while (itr.hasNext()) {
                  i++;
                  Row row = itr.next();
                  Iterator<Cell> cellIterator = row.cellIterator();
                  while (cellIterator.hasNext()) {
                     Cell cell = cellIterator.next();
                     // Cells are placed by their sheet column. A cell past the third column, or
                     // more than 1000 rows, raises an index exception that the catch below
                     // reports. arr has already been replaced and partly filled at that point, but
                     // nr keeps its earlier value.
                     j = cell.getColumnIndex();
                     switch (cell.getCellType()) {
                        // Only text and numeric cells are copied. Formula, boolean and blank cells
                        // leave their slot null, which send turns into empty text for <c2> and
                        // <c3>.
                        case Cell.CELL_TYPE_STRING:
                           arr[i][j] = cell.getStringCellValue();
                           break;
                        case Cell.CELL_TYPE_NUMERIC:
                           // The numeric cell is switched to text type in the loaded workbook and
                           // then read as a string. This yields its value as text, not the number
                           // object.
                           cell.setCellType(Cell.CELL_TYPE_STRING);
                           arr[i][j] = cell.getStringCellValue();
                           break;
                     }
                  }
               }
               nr = i;
            } catch (Exception ee) {
               ee.printStackTrace();
               // Returning here skips the button changes below, so SEND stays in its current state
               // after a failed read.
               return;
            }
            // This runs only when the read succeeded, so after a failed read the chooser stays on
            // for another file. Here the chooser is disabled, so only one file is loaded per run,
            // and SEND becomes usable only from this point.
            chooseButton.setText("FILE CH0OSED");
            chooseButton.setEnabled(false);
            sendButton.setEnabled(true);
         }
      }

   }

}
