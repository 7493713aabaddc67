package us.quadenia.admintool.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * What the GUI tests share: settings with servers, running on the Swing thread, and finding the
 * dialogs that the program shows.
 */
public class GuiTestUtil
{
  /** A settings folder listing the given servers, each "type\tpreferred\thost\tport\twebPort\tname". */
  public static File settings(File folder, String... servers) throws Exception
  {
    FileWriter out = new FileWriter(new File(folder, "settings.properties"));
    out.write("servers.count=" + servers.length + "\n");
    for (int i = 0; i < servers.length; i++)
      out.write("servers." + i + "=" + servers[i].replace("\t", "\\t") + "\n");
    out.close();
    return folder;
  }

  /** A port where nothing listens. */
  public static int deadPort() throws Exception
  {
    ServerSocket socket = new ServerSocket(0);
    socket.close();
    // Nothing listens once the socket is closed, though the system may hand the port out again.
    return socket.getLocalPort();
  }

  public static <T> T onEdt(final Callable<T> call) throws Exception
  {
    final AtomicReference<T> result = new AtomicReference<T>();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // Checked exceptions are wrapped, and invokeAndWait then rethrows them as
        // InvocationTargetException.
        try { result.set(call.call()); } catch (Exception e) { throw new RuntimeException(e); }
      }
    });
    return result.get();
  }

  /** Waits up to 10 s for a showing dialog with the given title. */
  public static Dialog waitForDialog(String title) throws Exception
  {
    // 200 tries × 50 ms gives 10 s.
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows())
        if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
          return (Dialog) w;
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog " + title);
  }

  /** The message of the JOptionPane in the dialog. */
  public static Object message(Dialog dlg)
  {
    // Uses the first JOptionPane found, depth first; none found ends in a NullPointerException.
    return ((JOptionPane) find(dlg, JOptionPane.class, null)).getMessage();
  }

  /** Clicks the button later on the Swing thread, as it may open a modal dialog. */
  public static void click(final Container c, final String text)
  {
    // invokeAndWait would block until a modal dialog closed. invokeLater lets the test go on and
    // find that dialog.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() { ((AbstractButton) find(c, AbstractButton.class, text)).doClick(); }
    });
  }

  public static Component find(Container c, Class type, String text)
  {
    for (Component child : c.getComponents()) {
      // When text is given, every component of the type is cast to AbstractButton to read it. The
      // search is depth first, and the first match wins.
      if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
        return child;
      if (child instanceof Container) {
        Component found = find((Container) child, type, text);
        if (found != null)
          return found;
      }
    }
    return null;
  }
}
