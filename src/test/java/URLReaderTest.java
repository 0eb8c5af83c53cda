/*
 * Each test starts from an emptied emulator home and launches URLReader through Headless. It then
 * drives the MIDlet only through the helpers below. Every helper that acts on the UI runs its work
 * with callSerially and waits for it, so an assertion made afterwards sees the screen and fields
 * after the display thread has handled them. add chains New URL, type and Ok, so each call appends
 * one stored entry at the end of the list.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the real URLReader in MicroEmulator with no window, and fires its commands and keys on the
 * display's thread as a user's keys would. user.home is target/home (pom.xml), so file:///root1/
 * reads target/home/.microemulator/filesystem/root1/.
 */
public class URLReaderTest {
    /**
     * The emulator's data directory; start empties it so files written by an earlier test, and any
     * store data kept under it, do not carry over.
     */
    static final File   HOME    = new File(System.getProperty("user.home"), ".microemulator");
    /**
     * Holds three lines, the middle one longer than the screen so it must wrap, and the last one
     * with no trailing newline so the final drawn line is checked without one.
     */
    static final String WRAPPED = "Hello from a file.\nSecond line here is a bit longer than the "
                                + "screen width so it must wrap onto the next line.\nlast line no newline";
    /**
     * Replaced by startMIDlet, so after a restart it refers to the new instance.
     */
    URLReader           midlet;

    @Before
    public void start() {
        // The delete and mkdirs must come before startMIDlet so the MIDlet opens its store and
        // files on an empty home.
        delete(HOME);
        new File(HOME, "filesystem/root1").mkdirs();
        startMIDlet();
    }

    @After
    public void stop() throws Exception {
        // Only a MIDlet that is still running is destroyed; after Exit the current MIDlet is no
        // longer this one, and destroying it again is skipped.
        if (MIDletBridge.getCurrentMIDlet() == midlet) onDisplay(() -> midlet.destroyApp(true));
    }

    void startMIDlet() {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                                    "--impl", "org.microemu.cldc.file.FileSystem", "URLReader"});
        midlet = (URLReader)MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Works depth first, so a directory is already empty when it is deleted; listFiles returns
     * null for a plain or missing file, which ends the recursion.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File child : children) delete(child);
        f.delete();
    }

    static String file(String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(HOME, "filesystem/root1/" + name));
        out.write(text.getBytes());
        out.close();
        return "file:///root1/" + name;
    }

    DisplayAccess access()  { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

    /** The screen shown once the display's queued events, such as setCurrent, are handled. */
    Displayable current() throws Exception {
        // The empty task acts as a barrier: it runs after everything queued before it, so a
        // pending setCurrent has been applied by the time it finishes.
        onDisplay(() -> {});
        return midlet.display.getCurrent();
    }

    /** Runs r on the display's thread after the events queued there, and waits for it. */
    void onDisplay(Runnable r) throws Exception {
        // get rethrows an exception thrown by r as an ExecutionException, failing the test, and
        // the 10 second timeout turns a stuck display thread into a failure instead of a hang.
        FutureTask<Object> task = new FutureTask<Object>(r, null);
        midlet.display.callSerially(task);
        task.get(10, TimeUnit.SECONDS);
    }

    /** Chooses the current screen's command with this label, as its soft key or menu would. */
    void fire(String label) throws Exception {
        // The screen is read first so the command is sent with the same Displayable whose command
        // list is searched.
        Displayable d = current();
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI)ui).getCommand();
            // The first command with a matching label wins, and commandAction runs on the display
            // thread as a real key press would.
            if (c.getLabel().equals(label)) { onDisplay(() -> access().commandAction(c, d)); return; }
        }
        fail("no command " + label + " on " + current().getTitle());
    }

    void select(int index) throws Exception {
        // Selecting the row and then sending List.SELECT_COMMAND in separate tasks mimics a user
        // moving to a row and pressing select on an implicit list.
        onDisplay(() -> midlet.urlList.setSelectedIndex(index, true));
        onDisplay(() -> access().commandAction(List.SELECT_COMMAND, midlet.urlList));
    }

    void key(int gameAction) throws Exception {
        // The game action is mapped to this canvas's key code, and the empty task afterwards waits
        // for anything the key press queued on the display.
        access().keyPressed(midlet.canvas.getKeyCode(gameAction));
        onDisplay(() -> {});
    }

    void type(String url, String label) throws Exception {
        // Both fields are set in one task, so a later Ok reads the two new values together.
        onDisplay(() -> { midlet.urlTextField.setString(url); midlet.labelTextField.setString(label); });
    }

    void add(String url, String label) throws Exception {
        fire("New URL");
        type(url, label);
        fire("Ok");
    }

    String record(int index) {
        // getId maps a list position to its record ID; each record holds the URL, a space and the
        // label, as the assertions below show.
        return new String(midlet.urlDB.getRecord(midlet.urlDB.getId(index)));
    }

    java.util.List<String> labels() {
        java.util.List<String> labels = new ArrayList<String>();
        for (int i = 0; i < midlet.urlList.size(); i++) labels.add(midlet.urlList.getString(i));
        return labels;
    }

    /** The lines that paint draws on the current screen. */
    java.util.List<String> lines() {
        TextCanvas c = midlet.canvas;
        java.util.List<String> lines = new ArrayList<String>();
        // Line i spans lineStarts[i] to lineStarts[i+1], so lineStarts has one more entry than
        // there are lines; "Hello" gives [0, 5] and one line. At most numLines lines are taken,
        // starting at offset.
        for (int i = c.offset; i < c.offset + c.numLines && i < c.lineStarts.size() - 1; i++)
            lines.add(c.getText().substring((Integer)c.lineStarts.elementAt(i),
                                            (Integer)c.lineStarts.elementAt(i + 1)));
        return lines;
    }

    @Test
    public void startListsStoredLabelsAcrossRestart() throws Exception {
        add("file:///root1/a.txt", "A");
        add("file:///root1/b.txt", "B");
        // A resume after a pause keeps the list as it was, in step with the store.
        onDisplay(() -> { midlet.pauseApp(); midlet.startApp(); });
        assertEquals(asList("A", "B"), labels());
        assertEquals(2, midlet.urls.size());
        // After Exit a new instance is started without clearing HOME, so it must load the two
        // entries from the store.
        fire("Exit");
        startMIDlet();
        assertEquals("URL Reader", current().getTitle());
        // The store's enumeration order is its own, so only the set of labels is fixed.
        assertEquals(new HashSet<String>(asList("A", "B")), new HashSet<String>(labels()));
    }

    @Test
    public void newURLAppendsEntryAndOpensTheForm() throws Exception {
        add("file:///root1/a.txt", "A");
        // The second New URL stores a placeholder entry before the form is confirmed.
        fire("New URL");
        assertEquals("URL Reader-Edit URL", current().getTitle());
        assertEquals("New URL", midlet.labelTextField.getString());
        assertEquals("file://", midlet.urlTextField.getString());
        assertEquals("file:// New URL", record(1));
        assertEquals("file:// New URL", midlet.urls.elementAt(1));
    }

    @Test
    public void editURLShowsTheSelectedEntry() throws Exception {
        add("file:///root1/a.txt", "A");
        add("file:///root1/b.txt", "Label B");
        onDisplay(() -> midlet.urlList.setSelectedIndex(1, true));
        fire("Edit URL");
        assertEquals("Label B", midlet.labelTextField.getString());
        assertEquals("file:///root1/b.txt", midlet.urlTextField.getString());
    }

    @Test
    public void okStoresTrimmedURLAndLabelOfTheEditedEntry() throws Exception {
        add("file:///root1/a.txt", "A");
        add("file:///root1/b.txt", "B");
        fire("Edit URL");
        // The surrounding spaces in the URL are expected to be trimmed in the stored record and in
        // the field on the next edit.
        type("  file:///root1/c.txt ", "My C file");
        fire("Ok");
        assertSame(midlet.urlList, current());
        assertEquals(asList("My C file", "B"), labels());
        assertEquals("file:///root1/c.txt My C file", record(0));
        assertEquals("file:///root1/b.txt B", record(1));
        fire("Edit URL");
        assertEquals("file:///root1/c.txt", midlet.urlTextField.getString());
    }

    @Test
    public void cancelLeavesTheEntryUnchanged() throws Exception {
        add("file:///root1/a.txt", "A");
        fire("Edit URL");
        type("file:///root1/b.txt", "B");
        fire("Cancel");
        assertSame(midlet.urlList, current());
        assertEquals(asList("A"), labels());
        assertEquals("file:///root1/a.txt A", record(0));
    }

    @Test
    public void deleteURLRemovesTheSelectedEntryFromStoreAndList() throws Exception {
        // Edit and Delete need a selected entry, which an empty list lacks.
        fire("Edit URL");
        // Both commands were fired on the empty list, and the list is expected to still be shown,
        // with nothing changed.
        fire("Delete URL");
        assertSame(midlet.urlList, current());
        add("file:///root1/a.txt", "A");
        add("file:///root1/b.txt", "B");
        add("file:///root1/c.txt", "C");
        onDisplay(() -> midlet.urlList.setSelectedIndex(1, true));
        fire("Delete URL");
        assertEquals(asList("A", "C"), labels());
        // The raw store count and the index count of urlDB are both checked, so the record and its
        // index entry must go together.
        assertEquals(2, midlet.urlDB.rs.getNumRecords());
        assertEquals("file:///root1/c.txt C", record(1));
        // An ID the store lacks is refused, and the indexes stay as they are.
        assertFalse(midlet.urlDB.deleteRecord(999));
        assertEquals(2, midlet.urlDB.numRecords());
    }

    @Test
    public void selectShowsTheTextWordWrapped() throws Exception {
        add(file("a.txt", WRAPPED), "A");
        select(0);
        assertSame(midlet.canvas, current());
        java.util.List<String> lines = lines();
        assertEquals(WRAPPED, String.join("", lines));
        assertTrue(lines.size() > 3);
        assertEquals("last line no newline", lines.get(lines.size() - 1));
        // A network text that arrives in pieces is read to its end.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 sends the body without a fixed length, so the reader must read until
            // the server closes the exchange.
            exchange.sendResponseHeaders(200, 0);
            // The lookbehind split keeps each newline at the end of its piece, giving three pieces
            // with 100 ms pauses between them.
            for (String piece : WRAPPED.split("(?<=\n)")) {
                exchange.getResponseBody().write(piece.getBytes());
                exchange.getResponseBody().flush();
                LockSupport.parkNanos(100000000);
            }
            exchange.close();
        });
        server.start();
        // fire finds commands on the current screen, so the list must be shown again before New
        // URL.
        onDisplay(() -> midlet.display.setCurrent(midlet.urlList));
        add("http://localhost:" + server.getAddress().getPort() + "/", "Web");
        select(1);
        server.stop(0);
        assertSame(midlet.canvas, current());
        assertEquals(WRAPPED, String.join("", lines()));
    }

    @Test
    public void unreadableOrEmptyURLShowsTheErrorAlert() throws Exception {
        // Three failing cases in turn: a URL naming no file, a file that does not exist, and a
        // file with no content.
        add("file://", "Bare");
        add("file:///root1/missing.txt", "Missing");
        add(file("empty.txt", ""), "Empty");
        for (int i = 0; i < 3; i++) {
            select(i);
            assertTrue(current() instanceof Alert);
            assertEquals("Error", current().getTitle());
            assertEquals("Unable to read from URL!", ((Alert)current()).getString());
            // The list is shown again so the next select acts on it rather than on the alert.
            onDisplay(() -> midlet.display.setCurrent(midlet.urlList));
        }
    }

    @Test
    public void wrappingEndsEveryLineItDraws() throws Exception {
        add(file("a.txt", "Hello"), "A");
        select(0);
        assertEquals(asList("Hello"), lines());
        // A text that ends in a newline gets no empty line after it.
        onDisplay(() -> midlet.canvas.setText("Hello\n"));
        assertEquals(asList("Hello\n"), lines());
        // A word wider than the screen is broken where it stops fitting.
        onDisplay(() -> midlet.canvas.setFont(0));
        // Font 0 is taken as 4 pixels per character. With a width of 100, perLine is 25, the word
        // is 30 x's, and the lines are 25 x's, then "xxxxx end".
        int perLine = midlet.canvas.width / 4;
        // A new char array is filled with '\0', and each one is replaced with 'x' to build the
        // word.
        String word = new String(new char[perLine + 5]).replace('\0', 'x');
        onDisplay(() -> midlet.canvas.setText(word + " end"));
        assertEquals(asList(word.substring(0, perLine), "xxxxx end"), lines());
    }

    @Test
    public void scrollingMovesByLineAndScreenWithinTheText() throws Exception {
        StringBuffer text = new StringBuffer();
        // Sixty newline-terminated lines, with no empty line after the last one.
        for (int i = 0; i < 60; i++) text.append("line " + i + "\n");
        add(file("long.txt", text.toString()), "Long");
        select(0);
        TextCanvas c = midlet.canvas;
        // UP at the top leaves offset at 0, and DOWN moves it by one line.
        key(Canvas.UP);
        assertEquals(0, c.offset);
        key(Canvas.DOWN);
        assertEquals(1, c.offset);
        // RIGHT pages down by a full screen, numLines lines.
        key(Canvas.RIGHT);
        assertEquals(1 + c.numLines, c.offset);
        key(Canvas.LEFT);
        key(Canvas.UP);
        assertEquals(0, c.offset);
        for (int i = 0; i < 10; i++) key(Canvas.RIGHT);
        assertEquals(60 - c.numLines, c.offset);
        assertEquals("line 59\n", lines().get(c.numLines - 1));
    }

    @Test
    public void changeFontSwitchesToTheBitmapFontAndBack() throws Exception {
        add(file("a.txt", WRAPPED), "A");
        select(0);
        TextCanvas c = midlet.canvas;
        fire("Change font");
        assertEquals(0, c.getFont());
        // Font 0 draws 6 pixel rows per line, so the screen fits height / 6 lines.
        assertEquals(c.height / 6, c.numLines);
        // Each drawn line without its spaces fits the width at 4 pixels per character.
        for (String line : lines()) assertTrue(line, line.trim().length() * 4 <= c.width);
        assertEquals(WRAPPED, String.join("", lines()));
        // The paint draws onto an offscreen image on the display thread before the size of font0
        // is checked.
        onDisplay(() -> c.paint(Image.createImage(c.width, c.height).getGraphics()));
        assertEquals(65, c.font0.length);
        fire("Change font");
        assertEquals(1, c.getFont());
        assertEquals(c.height / c.font1.getHeight(), c.numLines);
    }

    @Test
    public void menuGoesBackToTheList() throws Exception {
        add(file("a.txt", "Hello"), "A");
        select(0);
        // Menu returns to the list, which keeps its entries.
        fire("Menu");
        assertSame(midlet.urlList, current());
        assertEquals(asList("A"), labels());
    }

    @Test
    public void exitClosesTheStoreAndEndsTheMIDlet() throws Exception {
        fire("Exit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        try {
            // Exit is expected to close the store, so any call on it throws
            // RecordStoreNotOpenException.
            midlet.urlDB.rs.getNumRecords();
            fail("the record store is still open");
        }
        catch (RecordStoreNotOpenException e) {}
    }
}
