/*
 * Stand-in for the outside label com.symantec.itools.javax.swing.JWrappingLabel, which no package
 * registry serves: a label that paints its text wrapped to its width. Only the members that the
 * program calls.
 */
package com.symantec.itools.javax.swing;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.beans.PropertyVetoException;

import javax.swing.JComponent;

public class JWrappingLabel extends JComponent
{
    public JWrappingLabel()
    {
        setOpaque(false);
    }

    public String getText()
    {
        return _text;
    }

    public void setText(String text) throws PropertyVetoException
    {
        String old = _text;
        fireVetoableChange("text", old, text);
        _text = text;
        firePropertyChange("text", old, text);
        repaint();
    }

    protected void paintComponent(Graphics g)
    {
        if (_text == null)
            return;
        g.setColor(getForeground());
        g.setFont(getFont());
        FontMetrics fm = g.getFontMetrics();
        int y = fm.getAscent();
        String line = "";
        String[] words = _text.split(" ");
        for (int i = 0; i < words.length; i++) {
            String next = line.length() == 0 ? words[i] : line + " " + words[i];
            if (line.length() > 0 && fm.stringWidth(next) > getWidth()) {
                g.drawString(line, 0, y);
                y += fm.getHeight();
                line = words[i];
            }
            else
                line = next;
        }
        g.drawString(line, 0, y);
    }

    private String _text;
}
