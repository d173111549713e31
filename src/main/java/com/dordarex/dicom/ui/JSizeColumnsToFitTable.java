package com.dordarex.dicom.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Table that sizes each column to fit its header and cells, again whenever
 * the model changes. It fills the viewport when narrower, and scrolls
 * horizontally when wider.
 */
public class JSizeColumnsToFitTable
    extends JTable
{

    public JSizeColumnsToFitTable(TableModel model)
    {
        super(model);
        // Columns keep their preferred widths. Only the last one absorbs the extra room when the
        // viewport is wider; see getScrollableTracksViewportWidth.
        setAutoResizeMode(AUTO_RESIZE_LAST_COLUMN);
        _sizeColumns();
    }

    public void tableChanged(TableModelEvent e)
    {
        // super runs first so the column model matches the changed model before the columns are
        // measured.
        super.tableChanged(e);
        _sizeColumns();
    }

    /** Asks for the room the columns and rows need. */
    public Dimension getPreferredScrollableViewportSize()
    {
        // The whole table is the preferred viewport size, so a packed scroll pane shows every row
        // and column.
        return getPreferredSize();
    }

    /** The last column takes the rest of a wider viewport. */
    public boolean getScrollableTracksViewportWidth()
    {
        // Outside a viewport, or when the viewport is narrower, the table keeps its own width and
        // scrolls horizontally.
        return getParent() instanceof JViewport
            && getParent().getWidth() > getPreferredSize().width;
    }

    /** Sets the preferred width of each column to its widest cell. */
    private void _sizeColumns()
    {
        // also called by JTable's constructor, before the header exists
        if (getTableHeader() == null)
        {
            return;
        }
        for (int col = 0, n = getColumnCount(); col < n; ++col)
        {
            TableColumn column = getColumnModel().getColumn(col);
            TableCellRenderer r = column.getHeaderRenderer();
            if (r == null)
            {
                r = getTableHeader().getDefaultRenderer();
            }
            // The header cell is measured with row -1, as header renderers expect.
            int width = r.getTableCellRendererComponent(this,
                column.getHeaderValue(), false, false, -1, col)
                .getPreferredSize().width;
            for (int row = 0, m = getRowCount(); row < m; ++row)
            {
                // prepareRenderer returns the component set up with this cell's value, so its
                // width is that of the text shown.
                Component c = prepareRenderer(getCellRenderer(row, col), row, col);
                width = Math.max(width, c.getPreferredSize().width);
            }
            // Padding is the intercell spacing plus 4 pixels. A 60-pixel cell with spacing 1 gets
            // 65.
            column.setPreferredWidth(width + getIntercellSpacing().width + 4);
        }
    }

    /** Writes the header and all cells as HTML table. */
    public void toHTML(PrintWriter out, String title)
    {
        // The title is escaped like the cells, and it must not be null.
        out.println("<HTML><HEAD><TITLE>" + _html(title) + "</TITLE></HEAD><BODY>");
        out.println("<H2>" + _html(title) + "</H2>");
        out.println("<TABLE BORDER=1>");
        out.print("<TR>");
        for (int col = 0, n = getColumnCount(); col < n; ++col)
        {
            out.print("<TH>" + _html(getColumnName(col)) + "</TH>");
        }
        out.println("</TR>");
        for (int row = 0, m = getRowCount(); row < m; ++row)
        {
            out.print("<TR>");
            for (int col = 0, n = getColumnCount(); col < n; ++col)
            {
                Object value = getValueAt(row, col);
                // The trailing &nbsp; keeps an empty cell from collapsing in the HTML table.
                out.print("<TD>" + (value != null ? _html(value.toString()) : "") + "&nbsp;</TD>");
            }
            out.println("</TR>");
        }
        out.println("</TABLE></BODY></HTML>");
    }

    /**
     * Escapes only <, >, & and ". The string must not be null.
     */
    private static String _html(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0, n = s.length(); i < n; ++i)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
