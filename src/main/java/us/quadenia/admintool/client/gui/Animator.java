package us.quadenia.admintool.client.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Shows a label's icons in turn until stopped, then gives the label the end icon, or its own icon
 * when the end icon is null.
 */
public class Animator
{
  public Animator(JLabel label, Vector icons, Icon endIcon)
  {
    _label = label;
    _icons = icons;
    // The end icon is taken now, so it is the label's icon at construction that comes back.
    _endIcon = endIcon != null ? endIcon : label.getIcon();
  }

  /**
   * The icons must not be empty. For example, 3 icons at 100 ms show 0, 1, 2, 0 and so on, with
   * the first at once.
   */
  public void startAnimation(int ms)
  {
    _timer = new Timer(ms, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        _label.setIcon((Icon) _icons.get(_frame++ % _icons.size()));
      }
    });
    _timer.setInitialDelay(0);
    _timer.start();
  }

  public void stopAnimation()
  {
    // Must follow startAnimation, because _timer is null before it.
    _timer.stop();
    // Queued after any frame the timer has already queued, so the end icon is the last one set.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        _label.setIcon(_endIcon);
      }
    });
  }

  private JLabel _label;
  private Vector _icons;
  private Icon _endIcon;
  private Timer _timer;
  private int _frame;
}
