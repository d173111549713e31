package com.dordarex.dicom.ui;

import java.applet.AppletContext;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Logo button; a click shows the about box.
 */
public class JDordarexButton
    extends JButton
{

    /**
     * @param context applet context of the applet showing the button, or null
     *        if run standalone; the about box is the same in both cases.
     */
    public JDordarexButton(AppletContext context)
    {
        // The icon is loaded once, when the class loads. The same instance serves the button and
        // the dialog.
        super(_ICON);
        setToolTipText(_ABOUT);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // The dialog's parent is the button, so the dialog is placed relative to it.
                JOptionPane.showMessageDialog(JDordarexButton.this, _ABOUT,
                    "About", JOptionPane.INFORMATION_MESSAGE, _ICON);
            }
        });
    }

    private static final String _ABOUT = "Dordarex DICOM Toolkit";
    private static final ImageIcon _ICON = new ImageIcon(
        JDordarexButton.class.getResource("/com/dordarex/dicom/icons/Dordarex.gif"));
}
