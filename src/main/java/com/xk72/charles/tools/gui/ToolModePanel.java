package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.LocationsTableHelper;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A tool's mode: the "Enable" box and, when the tool has two modes, the choice of working only for
 * the selected locations. The locations table is enabled in that mode only; the other panels it
 * holds while the tool is enabled.
 */
public class ToolModePanel {
   private final JPanel panel = new JPanel(new MigLayout("wrap 1, insets 0", "[grow, fill]"));
   private final JCheckBox bEnable, bSelected;
   private final List<JComponent> panels = new ArrayList<>();
   private JComponent locations;

   public ToolModePanel(String title, int modes, String what) {
      bEnable = new JCheckBox("Enable " + title);
      bSelected = new JCheckBox("Only for selected " + what);
      bEnable.addItemListener(e -> update());
      bSelected.addItemListener(e -> update());
      panel.add(bEnable);
      // With one mode the box is not shown, yet update still reads it.
      if (modes > 1)
         panel.add(bSelected, "gapleft 20");
   }

   public JComponent getComponent() {
      return panel;
   }

   public void setToolEnabled(boolean enabled) {
      bEnable.setSelected(enabled);
   }

   public boolean isToolEnabled() {
      return bEnable.isSelected();
   }

   public void setSelectedOnly(boolean selected) {
      bSelected.setSelected(selected);
   }

   public boolean isSelectedOnly() {
      return bSelected.isSelected();
   }

   public void setLocations(LocationsTableHelper helper) {
      locations = helper.getComponent();
      panel.add(locations, "gapleft 20");
      update();
   }

   /**
    * Holds a panel that is enabled while the tool is; add puts it into the mode panel as well.
    */
   public void addPanel(JPanel p, boolean add) {
      // With add false the panel sits elsewhere but is still enabled from here.
      panels.add(p);
      if (add)
         panel.add(p);
      update();
   }

   private void update() {
      // The tick in "only for selected" is kept while the tool is disabled; the box is just
      // disabled.
      bSelected.setEnabled(bEnable.isSelected());
      if (locations != null)
         setEnabled(locations, bEnable.isSelected() && bSelected.isSelected());
      for (JComponent p: panels)
         setEnabled(p, bEnable.isSelected());
   }

   private static void setEnabled(Component c, boolean enabled) {
      // Returning early also skips the children, so a child already set apart from its parent
      // stays as it is.
      if (c.isEnabled() == enabled)
         return;
      // Walked by hand because a container's setEnabled does not reach its children.
      if (c instanceof Container k)
         for (Component child: k.getComponents())
            setEnabled(child, enabled);
      c.setEnabled(enabled);
   }
}
