/*
 * Shows the tree flattened by NodeComboModel as a drop-down list, indenting each entry by its
 * depth. The selection accessors unwrap and wrap the model's CompositeItem entries so callers deal
 * only with nodes.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiComboBox;

public class NodeComboBox<T extends IMerlinObj> extends guiComboBox<NodeComboModel.CompositeItem<T>> {
   private static final long serialVersionUID = 7895768520555305671L;

   public NodeComboBox(NodeComboModel<T> model) {
      super(model);
      setRenderer(new CompositeListRenderer());
   }

   @Override
   public Dimension getPreferredSize() {
      Dimension prefSize = super.getPreferredSize();
      // Keeps the box at least 150 pixels wide even when entries are short.
      if (prefSize.width < 150) {
         prefSize.width = 150;
      }
      return prefSize;
   }

   public T getSelectedNode() {
      NodeComboModel.CompositeItem<T> selectedItem = (NodeComboModel.CompositeItem<T>) getSelectedItem();
      return (selectedItem != null) ? selectedItem.composite : null;
   }

   /**
    * The model ignores nodes that are not in its list, so the selection then stays as it was.
    */
   public void setSelectedNode(T node) {
      ((NodeComboModel<T>) getModel()).setSelectedNode(node);
   }

   private class CompositeListRenderer extends DefaultListCellRenderer {
      private static final long serialVersionUID = 632357205839199325L;
      /**
       * Indent in pixels added for each tree level.
       */
      private static final int OFFSET = 16;

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
         // components in the list render themselves
         if (value instanceof Component) {
            // Swing components stored in the model draw themselves instead of being put into a
            // label.
            return (Component) value;
         }

         MerlinData md = MerlinApp.getApp().getData();
         JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

         if (value instanceof NodeComboModel.CompositeItem) {
            NodeComboModel.CompositeItem<?> item = (NodeComboModel.CompositeItem<?>) value;
            guiUtil.decorateComboRenderer(md, NodeComboBox.this, list, item.composite, label, isSelected, cellHasFocus);

            // For example, a left inset of 2 and depth 2 give 2 + 2 * 16 = 34 pixels; the new
            // empty border replaces the label's border.
            int indent = label.getInsets().left + item.depth * OFFSET;
            label.setBorder(BorderFactory.createEmptyBorder(0, indent, 0, 0));
         }

         return label;
      }
   }
}
