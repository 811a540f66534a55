/*
 * Edits a randomized impulse function as a timing distribution choice plus a table of insertion
 * intervals, each row holding a start, a duration and a number of occupants. The table is the
 * working copy: saveValue reads its complete rows, sorts them by start and pairs them with the
 * chosen distribution, while loadValue rewrites the table from a function. Table and combo changes
 * mark the value dirty and refresh a label showing the total occupant count. getValue rebuilds the
 * stored value lazily when it is dirty. A one-permit semaphore keeps loadValue and that lazy
 * rebuild from running inside each other, and buttons for the property's predefined functions
 * replace the contents after a confirmation.
 */
package merlin.gui.value;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.table.TableCellEditor;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.property.Function1dProp;
import merlin.data.property.Function1dProp.PredefFunction;
import merlin.data.value.IFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d.Distribution;
import merlin.data.value.RandomizedImpulseFunction1d.Interval;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;

public class ScheduledFlowrateEditor extends AValEditor<RandomizedImpulseFunction1d>
{
   private static final long serialVersionUID = 1L;
   
   private final guiTable d_table;
   /**
    * One-permit lock taken by loadValue and by the rebuild in getValue; whichever fails tryAcquire
    * skips its work instead of waiting.
    */
   private final Semaphore d_valLock;
   private final guiComboBox<RandomizedImpulseFunction1d.Distribution> d_dist;
   /**
    * True when the table or distribution has changed since the stored value was last rebuilt or
    * loaded.
    */
   private boolean d_valueDirty = true;
   
   public ScheduledFlowrateEditor(Function1dProp prop)
   {
      super(RandomizedImpulseFunction1d.class);
      d_valLock = new Semaphore(1);
      // The columns are start, duration and occupant count; the code below addresses them as
      // columns 0, 1 and 2.
      String[] headers = { prop.x.desc, prop.x.deltaDesc, Intl.intl("Num. Occupants") };
      guiTableEditor ed = new guiTableEditor(guiTableUtil.fixedColumnTable(headers,
                                                                          new Class<?>[]{UnitDouble.class,
                                                                                         UnitDouble.class,
                                                                                         Integer.class}), 30); 
      
      // A null entry is labelled as mixed with no description, which lets loadValue clear the
      // selection with null.
      d_dist = guiUtil.newCombo(dist->dist==null ? new Pair<>(Intl.intl("<mixed>"), null) : 
                                                   guiUtil.encodeToHtmlLabel(dist.name, dist.occFlowrateDesc), 
                                RandomizedImpulseFunction1d.Distribution.values());
      
      d_table = ed.getTable(); 
      // Empty cells are allowed; getIntervals skips any row with an empty cell.
      d_table.setNullValuesAllowed(true);
      d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(SI.SECOND));
      // Durations must be strictly positive, since the rate is the count divided by the duration.
      d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.UnitDoubleEditor(SI.SECOND,
                                                                              UnitDoubleVR.gt(0, SI.SECOND),
                                                                              true));
      // Occupant counts are whole numbers of zero or more.
      d_table.getColumnModel().getColumn(2).setCellEditor(
         guiTable.newNumberEditor(Integer.class,IntVR.ge(0), true));
      d_table.autoSizeColumns(700);
      // Sets all three columns to the same preferred width after auto-sizing.
      for (int m=0; m<3; m++)
      {
         d_table.getColumnModel().getColumn(m).setPreferredWidth(100);
      }
      // Keeps the preferred width and makes the visible area at least 300 pixels tall.
      d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width,
                                                               Math.max(300, d_table.getPreferredSize().height)));
      
      List<JButton> loadBtns = new ArrayList<>(prop.predef.length);
      
     // Create buttons to load the predefined functions
      for (PredefFunction predefFunc : prop.predef)
      {
         JButton btn = new JButton(predefFunc.longDesc);
         btn.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
               int sel = JOptionPane.showConfirmDialog(ScheduledFlowrateEditor.this,
                                                       Intl.intl("The current values will be overwritten. Do you want to continue?"), 
                                                       Intl.intl("Reset Values?"), 
                                                       JOptionPane.YES_NO_OPTION);
               // OK_OPTION has the same value as YES_OPTION, so this branch runs on a Yes answer.
               if (sel == JOptionPane.OK_OPTION)
               {
                  // Cancels any cell edit in progress so its typed text is discarded rather than
                  // committed over the loaded rows.
                  TableCellEditor ced = d_table.getCellEditor();
                  if (ced != null)
                  {
                     ced.cancelCellEditing();
                  }
                  // The clicked button is passed to the predefined function when the event source
                  // is a component; otherwise the active frame is passed.
                  Component c = evt.getSource() instanceof Component ? (Component) evt.getSource()
                                                                     : Application.getApp().getActiveFrame();
                  IFunction1d func = predefFunc.getFunction.apply(c);
                  // A null result leaves the table unchanged.
                  if (func != null)
                  {
                     setValue(func.toRandomizedImpulse(prop));
                  }
               }
            }
         });
         loadBtns.add(btn);
      }
      
      // Create a label to show information about the total number of occupants.
      final guiLabel numOccsLabel = new guiLabel();
      Runnable updateNumOccs = ()->
      {
         // Checks silently, with no dialogs and no focus changes, so the label can be refreshed on
         // every edit.
         if (!validateData(false,false))
         {
            numOccsLabel.setText("<html>" + Intl.intl("Invalid interval table. Press <b>OK</b> to see the errors."));
            numOccsLabel.setForeground(Color.RED);
         }
         else
         {
            numOccsLabel.setForeground(null);
            RandomizedImpulseFunction1d f = saveValue();
            // Counts occupants over x from zero up to the end of the property's integration range.
            int maxCount = f.getMaxNumOccs(0l, getMaxX(prop));
            // Exact distributions show a plain count; others prefix it with the
            // approximately-equal sign.
            String fmtStr = f.dist.exact ? "%d" : Intl.intl("\u2248%d");
            numOccsLabel.setText(String.format(fmtStr, maxCount));
         }
      };
      // Fills the label once for the starting table.
      updateNumOccs.run();
      
      // Set changeable components to notify us when to update the total.
      d_table.getModel().addTableModelListener(e -> {d_valueDirty = true; updateNumOccs.run();} );
      d_dist.addItemListener(e->
      {
         // Only the selection event counts, so one change of item, which fires a deselect and then
         // a select, refreshes once.
         if (e.getStateChange() == ItemEvent.SELECTED)
         {
            d_valueDirty = true; 
            updateNumOccs.run();
         }
      });
      
      // Layout everything in a panel
      GridBagHelper gb = new GridBagHelper(this);
      gb.addRow(guiUtil.lbl(Intl.intl("Timing Distribution:"), 
                            Intl.intl("Specifies the distribution of insertion timing intervals.")), d_dist, 0);
      gb.addTitle(Intl.intl("Insertion Intervals"));
      gb.addRow(ed, new double[]{1.0,1.0}, new int[]{0,1});
      
      guiPanel btnPnl = new guiPanel();
      GridBagHelper gb2 = new GridBagHelper(btnPnl);
      for (JButton btn : loadBtns)
      {
         gb2.addRow(btn, 1.0, 0);
      }
      gb2.finalizeRows();
      
      gb.addRow(btnPnl);
      guiPanel totOccsPnl = new guiPanel();
      gb2 = new GridBagHelper(totOccsPnl);
      gb2.addRow(prop.integration.desc, numOccsLabel, 0);
      gb2.finalizeRows();
      gb.addFilledRow(totOccsPnl);
   }

   private UnitDouble getMaxX(Function1dProp prop)
   {
      // The range depends on the current application data, so it is looked up on each refresh
      // rather than stored.
      return prop.integration.getRange.apply(MerlinApp.getApp().getData());
   }
   
   @Override
   public void add(GridBagHelper gb)
   {
      gb.addRow(this, 1.0);
   }

   @Override
   public RandomizedImpulseFunction1d getValue()
   {
      // Rebuilds the stored value from the table only when it is dirty and loadValue is not
      // holding the lock; otherwise the last stored value is returned.
      if (d_valueDirty && d_valLock.tryAcquire())
      {
         updateValue();
         d_valueDirty = false;
         d_valLock.release();
      }
      return super.getValue();
   }

   @Override
   public boolean validateData(boolean showWarn, boolean allowModify)
   {
      // The checks run in order and stop at the first failure: a chosen distribution, at least one
      // complete row, at least one non-zero interval, then no overlaps.
      if (!super.validateData(showWarn, allowModify)) {  return false;  }
      if (d_dist.getSelectedItem() == null)
      {
         // allowModify permits moving focus or the selection to the problem; showWarn permits the
         // dialog.
         if (allowModify)  {  d_dist.requestFocusInWindow();  }
         if (showWarn)
         {
            JOptionPane.showMessageDialog(guiUtil.getWindow(this),
                                          Intl.intl("A Timing Distribution must be specified."),
                                          Intl.intl("Choose a Timing Distribution"),
                                          JOptionPane.WARNING_MESSAGE);
         }
         return false;
      }
      
      List<Pair<Integer,Interval>> intervals = getSortedIntervals();
      if (intervals.isEmpty())
      {
         if (allowModify) {  d_table.requestFocusInWindow();  }
         if (showWarn)
         {
            JOptionPane.showMessageDialog(guiUtil.getWindow(this),
                                          Intl.intl("There must be at least one entry."),
                                          Intl.intl("Missing Entries"),
                                          JOptionPane.WARNING_MESSAGE);
         }
         return false;
      }
      RandomizedImpulseFunction1d f = saveValue();
      if (f.getNonZeroIntervals().isEmpty())
      {
         if (allowModify) {  d_table.requestFocusInWindow();  }
         if (showWarn)
         {
            JOptionPane.showMessageDialog(guiUtil.getWindow(this),
                                          Intl.intl("There must be at least one positive flowrate interval."),
                                          Intl.intl("Validation Error"),
                                          JOptionPane.ERROR_MESSAGE);
         }
         return false;
      }
      // Checking adjacent pairs in start order is enough: if no interval ends after the next one
      // starts, no two intervals overlap.
      for (int m=0; m<intervals.size()-1; m++)
      {
         Pair<Integer,Interval> i1 = intervals.get(m);
         Pair<Integer,Interval> i2 = intervals.get(m+1);
         // Overlap means start plus duration exceeds the next start beyond a 1e-12 tolerance: 0 s
         // + 60 s against a next start of 50 s overlaps, while a next start of 60 s does not.
         if (i1.v2.x.add(i1.v2.duration).gt(i2.v2.x, 1e-12))
         {
            if (allowModify)
            {
               d_table.clearSelection();
               // Selects both offending rows; the message shows the row numbers one-based.
               d_table.addRowSelectionInterval(i1.v1, i1.v1);
               d_table.addRowSelectionInterval(i2.v1, i2.v1);
               d_table.requestFocusInWindow();
            }
            if (showWarn)
            {
               JOptionPane.showMessageDialog(guiUtil.getWindow(this),
                                          String.format(Intl.intl("The interval on row %1$d overlaps the interval on row %2$d."), 
                                                        (i1.v1+1), (i2.v1+1)),
                                          Intl.intl("Overlapping Intervals"),
                                          JOptionPane.WARNING_MESSAGE);
            }
            return false;
         }
      }
      return true;
   }
   
   public List<Pair<Integer,Interval>> getSortedIntervals()
   {
      // Each pair keeps its table row index so that validation can still point at the row after
      // sorting.
      List<Pair<Integer,Interval>> result = getIntervals().collect(Collectors.toCollection(ArrayList::new));
      Collections.sort(result, (i1,i2)->i1.v2.x.compareTo(i2.v2.x));
      return result;
   }
   
   public Stream<Pair<Integer,Interval>> getIntervals()
   {
      guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
      int rows = model.getRowCount();
      // Rows with any empty cell are dropped. The rate is the count divided by the duration: 30
      // occupants over 60 s gives 0.5 per second.
      return IntStream.range(0, rows).mapToObj(row -> {
      UnitDouble x = (UnitDouble)model.getValueAt(row, 0);
      UnitDouble duration = (UnitDouble)model.getValueAt(row, 1);
      Integer count = (Integer)model.getValueAt(row, 2);
      return (x!=null && duration!=null && count!=null) ? new Pair<>(row, new Interval(x, duration, 
                                                                                new UnitDouble(count, Unit.ONE)
                                                                                            .divide(duration))) 
                                                        : null;
      }).filter(ud -> ud != null);
   }
   
   @Override
   protected void loadValue(RandomizedImpulseFunction1d func)
   {
      // Skips the load while the lock is held, so a load started during another load or during
      // getValue's rebuild does nothing.
      if (!d_valLock.tryAcquire())  {  return;  }
      guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
      d_table.clearRows();
      // Clearing first means a null function leaves an empty table and no distribution.
      d_dist.setSelectedItem(null);
      if (func != null)
      {
         model.setNumRows(func.intervals.size());
         int row=0; 
         for (Interval entry : func.intervals)
         {
            // An infinite duration is shown as 3600 s, and the occupant count is computed over
            // that span.
            UnitDouble duration = entry.duration.isInfinite() ? new UnitDouble(3600, SI.SECOND) : entry.duration;
            // The occupant count is rate times duration, rounded: 0.5 per second over 60 s gives
            // 30, which reverses the calculation in getIntervals.
            int numOccs = (int)Math.round(duration.multiply(entry.rate).get(Unit.ONE));
            model.setValueAt(entry.x, row, 0);    // start
            model.setValueAt(duration, row, 1);   // duration
            model.setValueAt(numOccs, row, 2);    // number of occupants
            ++row;
         }
         d_dist.setSelectedItem(func.dist);
      }
      // Stores the function itself rather than one rebuilt from the table, then clears the dirty
      // flag that the table listener set while the rows were filled.
      super.setValue(func);
      d_valueDirty = false;
      setModified(false);
      d_valLock.release();
   }

   @Override
   protected RandomizedImpulseFunction1d saveValue()
   {
      // Intervals come from complete rows only, sorted by start; the distribution is null when
      // none is chosen.
      List<Interval> intervals = getSortedIntervals().stream().map(p->p.v2).collect(Collectors.toCollection(ArrayList::new));
      Distribution dist = (Distribution)d_dist.getSelectedItem();
      return new RandomizedImpulseFunction1d(dist, intervals);
   }
}
