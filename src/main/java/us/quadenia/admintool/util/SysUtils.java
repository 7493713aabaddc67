package us.quadenia.admintool.util;

import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class SysUtils
{
  /**
   * Only the button is checked, not the click count.
   */
  public static boolean isLeftClick(MouseEvent e)
  {
    return SwingUtilities.isLeftMouseButton(e);
  }

  /**
   * Centers a packed dialog over its owner, or on the screen when the owner is not showing.
   */
  public static void centerDialog(Window dialog)
  {
    dialog.setLocationRelativeTo(dialog.getOwner());
  }
}
