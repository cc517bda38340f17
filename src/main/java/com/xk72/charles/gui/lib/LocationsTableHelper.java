/*
 * Builds a panel with a two-column JTable over a list of Location supplied by the caller, plus Add
 * and Remove buttons. The table model reads and writes that list directly, so edits, additions and
 * removals change the caller's list in place. After each change the model fires the matching table
 * event so the view repaints. setParent sets the window that the Add dialog is placed over.
 */
package com.xk72.charles.gui.lib;

import com.xk72.net.Location;
import com.xk72.util.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * A table of locations, each with its Enabled box, and Add and Remove buttons. Cells are edited in
 * place when the table is editable.
 */
public class LocationsTableHelper {
   private final LocationsTableModel model;
   private final JTable table;
   /**
    * Column one grows with the table and the buttons sit in column two. The table spans all three
    * rows, and only the last row grows, which keeps the buttons at the top.
    */
   private final JPanel panel = new JPanel(new MigLayout("insets 0", "[grow, fill][]", "[][][grow]"));
   private final boolean editable;
   /**
    * Null until setParent is called; JOptionPane then places its dialog without an owner window.
    */
   private Component parent;

   public LocationsTableHelper(List<Location> rows, boolean sortable, boolean editable) {
      this.editable = editable;
      model = new LocationsTableModel(rows);
      table = new JTable(model);
      table.setAutoCreateRowSorter(sortable);
      // Commits a cell that is being edited when focus moves away, for example to a button, so the
      // typed value is not lost.
      table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
      table.getColumnModel().getColumn(0).setMaxWidth(70);

      JButton bAdd = new JButton("Add"), bRemove = new JButton("Remove");
      bAdd.addActionListener(e -> add());
      bRemove.addActionListener(e -> remove());
      panel.add(new JScrollPane(table), "spany 3, grow");
      panel.add(bAdd, "wrap, growx");
      panel.add(bRemove, "wrap, growx");
   }

   public JComponent getComponent() {
      return panel;
   }

   public LocationsTableModel getModel() {
      return model;
   }

   public void setPreferredHeight(int height) {
      table.setPreferredScrollableViewportSize(new Dimension(300, height));
   }

   /**
    * The parent of the helper's dialogs.
    */
   public void setParent(Component parent) {
      this.parent = parent;
   }

   private void add() {
      String location = JOptionPane.showInputDialog(parent, "Location (host, or host:port; * matches any characters)", "Add Location", JOptionPane.QUESTION_MESSAGE);
      // Blank input adds nothing; otherwise the trimmed location is appended, enabled, at the end
      // of the list.
      if (!StringUtil.isBlank(location)) {
         model.rows.add(new Location(location.trim(), true));
         model.fireTableRowsInserted(model.rows.size() - 1, model.rows.size() - 1);
      }
   }

   private void remove() {
      int[] selected = table.getSelectedRows();
      for (int i = selected.length - 1; i >= 0; i--)
         model.rows.remove(table.convertRowIndexToModel(selected[i]));
      // A single full-data event after all removals, rather than one event per row.
      model.fireTableDataChanged();
   }

   public class LocationsTableModel extends AbstractTableModel {
      private List<Location> rows;

      LocationsTableModel(List<Location> rows) {
         this.rows = rows;
      }

      public List<Location> getRows() {
         return rows;
      }

      public void setRows(List<Location> rows) {
         // Replaces the list the table shows and redraws it; later edits go to the new list, not
         // the one given to the constructor.
         this.rows = rows;
         fireTableDataChanged();
      }

      public int getRowCount() {
         return rows.size();
      }

      public int getColumnCount() {
         return 2;
      }

      public String getColumnName(int column) {
         return column == 0 ? "Enabled" : "Location";
      }

      public Class<?> getColumnClass(int column) {
         return column == 0 ? Boolean.class : String.class;
      }

      public boolean isCellEditable(int row, int column) {
         // Every cell, including the location text, is editable exactly when the helper was
         // created editable.
         return editable;
      }

      public Object getValueAt(int row, int column) {
         Location l = rows.get(row);
         return column == 0 ? l.isEnabled() : l.getLocation();
      }

      public void setValueAt(Object value, int row, int column) {
         Location l = rows.get(row);
         // The casts follow getColumnClass: a Boolean for column 0 and a String otherwise.
         if (column == 0)
            l.setEnabled((Boolean) value);
         else
            l.setLocation((String) value);
         fireTableCellUpdated(row, column);
      }
   }
}
