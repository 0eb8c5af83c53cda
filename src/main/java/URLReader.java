/*
 * Keeps a list of URLs in the record store "URLs", one per record, each stored as the URL, a space
 * and a label. It shows the labels in a List, fetches the selected URL's whole content and shows
 * it as text in a TextCanvas. startApp loads the records into urls, whose positions match urlDB's
 * ID positions. New, OK and Delete change the store and urls at the same index, then rebuild the
 * List from urls. commandAction dispatches every command by its label.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class URLReader extends MIDlet implements CommandListener {

    /**
     * commandAction compares labels with ==, which matches because each Command is built from
     * these same String fields.
     */
    final String  LABEL_COMMAND_EXIT = "Exit",           LABEL_COMMAND_MENU   = "Menu";
    final String  LABEL_COMMAND_FONT = "Change font",    LABEL_COMMAND_NEW    = "New URL";
    final String  LABEL_COMMAND_EDIT = "Edit URL",       LABEL_COMMAND_DELETE = "Delete URL";
    final String  LABEL_COMMAND_OK   = "Ok",             LABEL_COMMAND_CANCEL = "Cancel";
    final String  LABEL_NEWURL       = "file:// New URL";

    protected Display       display;
    protected List          urlList;
    protected Form          editURLForm;
    protected TextCanvas    canvas;
    protected TextField     labelTextField  = new TextField("Label:", null, 32, TextField.ANY),
                            urlTextField    = new TextField("URL:", null, 250, TextField.URL);
    /**
     * Index into urls and urlDB's IDs, set by New or Edit and read by OK when it saves.
     */
    protected int           editURLIndex;

    protected Database      urlDB;
    /**
     * Element i is the text of the record whose ID is urlDB.getId(i).
     */
    protected Vector        urls            = new Vector();  

    protected void showURL(String url) {
        StreamConnection con = null;
        DataInputStream  is  = null;
        try {
            // The true argument asks for timeout exceptions, which end in the error alert below.
            con = (StreamConnection)Connector.open(url, Connector.READ, true);
            is = con.openDataInputStream();
            // Read to the end, as data may arrive in pieces that available() does not count yet.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = is.read(buf)) != -1; )
                content.write(buf, 0, n);
            // Empty content sends control to the error alert.
            if (content.size() == 0) throw new Exception();
            
            // Bytes are decoded with the platform's default character encoding.
            String text = new String(content.toByteArray());

            // The canvas is built once and reused; setText resets its wrapping and scroll offset
            // for the new text.
            if (canvas == null) {
                canvas = new TextCanvas();
                canvas.addCommand(new Command(LABEL_COMMAND_FONT, Command.SCREEN, 0));
                canvas.addCommand(new Command(LABEL_COMMAND_EXIT, Command.EXIT, 1));
                canvas.addCommand(new Command(LABEL_COMMAND_MENU, Command.BACK, 2));
                canvas.setCommandListener(this);
            }
            canvas.setText(text);
            display.setCurrent(canvas);
        }
        catch (Exception e) {
            System.out.println("Error showing URL: " + e.toString());
            display.setCurrent(new Alert("Error", "Unable to read from URL!", null, AlertType.ERROR));
        }
        finally {
            // Closed on the error path too. One that was never opened is null, and its close throws.
            try { is.close();  } catch (Exception e) {}
            try { con.close(); } catch (Exception e) {}
        }
    }

    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        int type = c.getCommandType();

        // Edit and Delete, the ITEM commands, act on the selected entry, which an empty list lacks.
        if (type == Command.ITEM && urlList.getSelectedIndex() < 0) return;

        // Exit is added to both the list and the canvas, so it works from either screen.
        if (label == LABEL_COMMAND_EXIT)            destroyApp(false);
        else if (c == List.SELECT_COMMAND)          showURL(getURL(urlList.getSelectedIndex())[1]);
        else if (label == LABEL_COMMAND_MENU)       showURLList();
        else if (label == LABEL_COMMAND_FONT)       canvas.setFont(canvas.getFont() ^ 1);

        else if (label == LABEL_COMMAND_NEW) {
            // The list entry is appended only once its record is, so both get the last index.
            if (!urlDB.addRecord(LABEL_NEWURL.getBytes())) return;
            urls.addElement(LABEL_NEWURL);
            editURLIndex = urls.size() - 1;
            showEditURLForm();
        }
        else if (label == LABEL_COMMAND_EDIT) {
            editURLIndex = urlList.getSelectedIndex();
            showEditURLForm();
        }
        else if (label == LABEL_COMMAND_OK) {
            String url = urlTextField.getString().trim() + ' ' + labelTextField.getString();
            urlDB.setRecord(urlDB.getId(editURLIndex), url.getBytes());
            urls.setElementAt(url, editURLIndex);
            showURLList();
        }
        else if (label == LABEL_COMMAND_CANCEL)     showURLList();
        else if (label == LABEL_COMMAND_DELETE) {
            // The ID is looked up before urls changes; deleteRecord also drops it from urlDB's
            // IDs, so both lists shift together.
            urlDB.deleteRecord(urlDB.getId(urlList.getSelectedIndex()));
            urls.removeElementAt(urlList.getSelectedIndex());
            showURLList();
        }
    }

    /**
     * Returns the label at index 0 and the URL at index 1, split at the first space. The strings
     * built here always contain one; without it substring(0, -1) would throw.
     */
    String[] getURL(int index) {
        String s = (String)urls.elementAt(index);
        int i = s.indexOf(' ');
        String[] ret = new String[2];
        ret[0] = s.substring(i + 1);
        ret[1] = s.substring(0, i);
        return ret;
    }

    void showEditURLForm() {
        if (editURLForm == null) {
            editURLForm = new Form("URL Reader-Edit URL");
            editURLForm.append(labelTextField);
            editURLForm.append(urlTextField);
            editURLForm.addCommand(new Command(LABEL_COMMAND_OK, Command.OK, 0));
            editURLForm.addCommand(new Command(LABEL_COMMAND_CANCEL, Command.BACK, 1));
            editURLForm.setCommandListener(this);
        }
        
        // The form and its fields are reused, so they are refilled from the current entry each
        // time.
        String[] url = getURL(editURLIndex);
        labelTextField.setString(url[0]); 
        urlTextField.setString(url[1]);

        display.setCurrent(editURLForm);
    }

    void showURLList() {
        // Rebuilt on every call so its entries, in urls order, reflect the latest changes and
        // share their indexes.
        urlList = new List("URL Reader", List.IMPLICIT);
        for (int i = 0; i < urls.size(); ++i)
            urlList.append(getURL(i)[0], null);
        urlList.addCommand(new Command(LABEL_COMMAND_EXIT, Command.BACK, 0));
        urlList.addCommand(new Command(LABEL_COMMAND_NEW, Command.SCREEN, 1));
        // The ITEM commands need a selected entry, which commandAction checks first.
        urlList.addCommand(new Command(LABEL_COMMAND_EDIT, Command.ITEM, 2));
        urlList.addCommand(new Command(LABEL_COMMAND_DELETE, Command.ITEM, 3));
        urlList.setCommandListener(this);

        display.setCurrent(urlList);
    }

    protected void startApp() {
        display = Display.getDisplay(this);

        // Records load in enumeration order, the same order as urlDB's ids. Only the first start
        // loads them; a resume after pauseApp keeps the open store and its list.
        if (urlDB == null) {
            // Opening the store fails silently, leaving an empty list.
            urlDB = new Database("URLs");        
            for (int i = 0; i < urlDB.numRecords(); ++i)
                urls.addElement(new String(urlDB.getRecord(urlDB.getId(i))));
        }

        showURLList();
    }

    /**
     * Nothing is released, so the store stays open for the resume.
     */
    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        // The store is closed before the MIDlet reports itself destroyed.
        urlDB.close();
        display.setCurrent(null);
        notifyDestroyed();
    }
}
