/*
 * Scroll pane around a text component that follows appended text. Each insertion into the
 * component's document schedules a scroll to the bottom of the view on the event thread. Removals
 * and attribute changes leave the position alone.
 */
package com.dordarex.dicom.ui;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class JAutoScrollPane
    extends JScrollPane
{

    public JAutoScrollPane(JTextComponent c)
    {
        super(c);
        final JViewport vp = getViewport();
        c.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                // The scroll is deferred with invokeLater so it runs after the current event
                // finishes, once the view has grown to hold the new text.
                SwingUtilities.invokeLater(new Runnable () {
                    public void run() {
                        Dimension viewSize = vp.getViewSize();
                        Rectangle viewRect = vp.getViewRect();
                        // y is the top of the last viewport-high slice. For example, a view 2000
                        // high and a viewport 500 high give 1500, and a pane showing y=1200
                        // scrolls down. A pane already at the bottom is not moved, and the pane
                        // never scrolls up.
                        int y = viewSize.height - viewRect.height;
                        if (y > viewRect.y) {
                            vp.scrollRectToVisible(
                                new Rectangle(viewRect.x,
                                               y,
                                               viewRect.width,
                                               viewRect.height));
                        }
                    }
                });
            }
        
            public void removeUpdate(DocumentEvent e) {
            }
        
            public void changedUpdate(DocumentEvent e) {
            }        
        });
    }
}
