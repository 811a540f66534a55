package merlin.mv.gui.behaviors;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntPredicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.value.MultiValEditor;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/**
 * A versatile panel for editing a {@link IWaitUntilSrc} object.
 */

public class WaitSrcEditorPnl extends MultiValEditor<IWaitUntilSrc>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Option flag: Enable editing of the simple occupant wait timer.
	 */
	public static final int OPT_SINGLE_TIME = 1;

	/**
	 * Option flag: Enable editing of the occupant cyclic wait timer.
	 */
	public static final int OPT_INTERVAL = 2;

	/**
	 * Option flag: Enable editing of the scheduled occupant wait timer.
	 */
	public static final int OPT_LIST = 4;

	/**
	 * Option flag: Enable editing of all types of occupant wait timers.
	 */
	public static final int OPT_ALL = 7;

	/**
	 * Get the editor types that are available for editing times.
	 * @param unit the unit used to describe the time.
	 * @param options flag word for enabling different editor types.
	 */

	public static Collection<Entry<IWaitUntilSrc,? extends IWaitUntilSrc>> getEntries(int unit, int options)
	{
		List<Entry<IWaitUntilSrc,? extends IWaitUntilSrc>> entries=new ArrayList<>();
		// A flag counts as enabled only when every bit it sets is present in options, so OPT_ALL
		// (7) enables all three and 5 enables single time and list only.
		IntPredicate opt=i->(i&options)==i;
			
		if (opt.test(OPT_SINGLE_TIME))
		{
			IValEditor<IWaitUntilSrc.SimpleWaitUntilSrc> simpleEditor=new SimpleWaitSrcEditor(unit);
			entries.add(new Entry<>(Intl.intl("Wait until a specific time"),
				Intl.intl("Enter a single time. Occupants will wait until this time."),
				simpleEditor,
				waitSrc->waitSrc!=null,
				()->true,
				IWaitUntilSrc::convertToSimple));
		}

		// The list entry is added before the interval entry, so the entry order differs from the
		// flag bit order; reordering these blocks changes the order the choices are offered in.
		if (opt.test(OPT_LIST))
		{
			IValEditor<IWaitUntilSrc.ListedWaitUntilSrc> listEditor=new ListWaitSrcEditor(unit);
			entries.add(new Entry<>(Intl.intl("Wait until next scheduled time"),
				Intl.intl("Enter a list of times. Occupants will wait until the next time in the list."),
				listEditor,
				waitSrc->waitSrc!=null,
				()->true,
				IWaitUntilSrc::convertToList));
		}

		if (opt.test(OPT_INTERVAL))
		{
			IValEditor<IWaitUntilSrc.CycledWaitUntilSrc> intervalEditor=new IntervalWaitSrcEditor(unit);
			entries.add(new Entry<>(Intl.intl("Wait until next periodic time"),
				Intl.intl("Enter a periodic function. Occupants will wait until the next time in this function."),
				intervalEditor,
				waitSrc->waitSrc!=null,
				()->true,
				IWaitUntilSrc::convertToIntervals));
		}

		return entries;
	}

	/**
	 * Create a new wait source panel with support for all of the editor types.
	 * @param unit the unit used to describe the time.
	 */

	public WaitSrcEditorPnl(int unit)
	{
		this(unit,OPT_ALL);
	}
	
	/**
	 * Create a new panel for editing time values.
	 * @param unit the unit used to describe the time.
	 * @param options specifies which wait timer options can be edited.
	 */

	public WaitSrcEditorPnl(int unit, int options)
	{
		// The entries are built before the superclass exists, which is why getEntries is static.
		super(IWaitUntilSrc.class,getEntries(unit,options),true);
	}

	// ===============================================================================

	private static UnitDoubleVR getTimeRange()
	{
		// Shared by all three editors so the single time, the interval parts and the list rows
		// obey the same lower bound of zero seconds.
		return UnitDoubleVR.above(0.,SI.SECOND,true);
	}

	// ===============================================================================

	private static class SimpleWaitSrcEditor extends AValEditor<IWaitUntilSrc.SimpleWaitUntilSrc>
	{
		private static final long serialVersionUID = 1L;

		private VerboseCurveEditor d_editor;

		public SimpleWaitSrcEditor(int unit)
		{
			super(IWaitUntilSrc.SimpleWaitUntilSrc.class);

			// The inner editor is registered so the base editor can see its changes and
			// validation.
			d_editor=registerEd(new VerboseCurveEditor(unit,false,getTimeRange()));

			GridBagHelper gbh=new GridBagHelper(this,false); // vertical stacked layout for inner editor comps
			gbh.addRow(Intl.intl("Time:"),d_editor,1.0,0);
			gbh.finalizeRows();
		}

		@Override
		public void add(GridBagHelper gb)
			{ gb.add(this,1.0); }

		@Override
		protected void loadValue(IWaitUntilSrc.SimpleWaitUntilSrc value)
		{
			ICurve distribution=value.d_waitTime;
			d_editor.setValue(distribution);
		}

		@Override
		protected IWaitUntilSrc.SimpleWaitUntilSrc saveValue()
		{
			ICurve times=(ICurve)d_editor.getValue();
			return new IWaitUntilSrc.SimpleWaitUntilSrc(times);
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			// Check superclass conditions
			if (!super.validateData(showWarn,allowModify))
				return false;

			return true;
		}
	}

	// ===============================================================================

	private static class IntervalWaitSrcEditor extends AValEditor<IWaitUntilSrc.CycledWaitUntilSrc>
	{
		private static final long serialVersionUID = 1L;

		private VerboseCurveEditor d_initTimeEditor;
		private VerboseCurveEditor d_intervalEditor;

		public IntervalWaitSrcEditor(int unit)
		{
			super(IWaitUntilSrc.CycledWaitUntilSrc.class);

			UnitDoubleVR range=getTimeRange();
			d_initTimeEditor=registerEd(new VerboseCurveEditor(unit,false,range));
			d_intervalEditor=registerEd(new VerboseCurveEditor(unit,false,range));

			GridBagHelper gbh=new GridBagHelper(this,false); // vertical stacked layout for inner editor comps
			gbh.addRow(new guiLabel(Intl.intl("Time offset:")),d_initTimeEditor,1.0,0);
			gbh.addRow(new guiLabel(Intl.intl("Time interval:")),d_intervalEditor,1.0,0);
			gbh.finalizeRows();
		}

		@Override
		public void add(GridBagHelper gb)
			{ gb.add(this,1.0); }

		@Override
		protected void loadValue(IWaitUntilSrc.CycledWaitUntilSrc value)
		{
			// Listeners are stripped during both setValue calls so loading does not report edits;
			// both strippers must be restored even though only the values changed.
			IListenerStripper initStripper=guiUtil.stripListeners(d_initTimeEditor);
			IListenerStripper ntrvlStripper=guiUtil.stripListeners(d_intervalEditor);
			d_initTimeEditor.setValue(value.d_initialTime);
			d_intervalEditor.setValue(value.d_intervalTime);
			initStripper.restore();
			ntrvlStripper.restore();
		}

		@Override
		protected IWaitUntilSrc.CycledWaitUntilSrc saveValue()
			{ return new IWaitUntilSrc.CycledWaitUntilSrc((ICurve)d_initTimeEditor.getValue(),(ICurve)d_intervalEditor.getValue()); }

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			// Check superclass conditions
			if (!super.validateData(showWarn,allowModify))
				return false;

			// Check if values are present
			ICurve initCurve=(ICurve)d_initTimeEditor.getValue();
			ICurve intervalCurve=(ICurve)d_intervalEditor.getValue();
			// Either curve may be empty in the editor; a cycled source needs both, so saving is
			// refused until both are filled.
			if (initCurve==null || intervalCurve==null)
			{
				if (showWarn)
					guiDialog.showInvalidEntryMessage(this,Intl.intl("A value must be entered for all parameters."));
				return false;
			}

			return true;
		}
	}

	// ===============================================================================

	private static class ListWaitSrcEditor extends AValEditor<IWaitUntilSrc.ListedWaitUntilSrc>
	{
		private static final long serialVersionUID = 1L;

		private final guiTable d_table;

		public ListWaitSrcEditor(int unit)
		{
			super(IWaitUntilSrc.ListedWaitUntilSrc.class);

			// Create the table
			String[] headers={Intl.intl("Time")};
			Class<?>[] clazzes={UnitDouble.class};
			// The table editor is created with 30 as its second argument; the table itself is
			// taken from it and registered.
			guiTableEditor ed=new guiTableEditor(guiTableUtil.fixedColumnTable(headers,clazzes),30);
			d_table=registerEd(ed.getTable());
			// Cell edits are reported as changes to the "value" property.
			d_table.addValueChangedListener("value");

			// Fix the cell editors to have correct units and formatting
			d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getUnit(unit)));

			// Table sizing
			d_table.setNullValuesAllowed(false);
			d_table.autoSizeColumns(500);
			d_table.getColumnModel().getColumn(0).setPreferredWidth(200);
			d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width,
				Math.min(500,d_table.getPreferredSize().height)));

			// Add table to editor panel
			GridBagHelper gbh=new GridBagHelper(this);
			gbh.addRow(ed);
			gbh.finalizeRows();
		}
		@Override
		public void add(GridBagHelper gb)
			{ gb.addRow(this,1.0); }

		@Override
		protected void loadValue(IWaitUntilSrc.ListedWaitUntilSrc value)
		{
			// Set  the table values based on the value argument
			IListenerStripper stripper=guiUtil.stripListeners(d_table);
			guiDefaultTableModel model=(guiDefaultTableModel)d_table.getModel();
			int count=model.getRowCount();
			// Rows are removed from the end so the remaining indices stay valid while deleting.
			for (int i=count-1; i>=0; --i)
				model.removeRow(i);
			if (value!=null)
			{
				List<ICurve> curves=value.d_goTimes;
				for (int i=0; i<curves.size(); ++i)
				{
					// Each listed curve is shown by its average only, so a distributed time saved
					// back becomes a constant curve.
					UnitDouble time=curves.get(i).getAvg();
					model.setValueAt(time,i,0);
				}
			}
			stripper.restore();
		}

		@Override
		protected IWaitUntilSrc.ListedWaitUntilSrc saveValue()
		{
			// Store the values from the table in the edit buffers
			guiDefaultTableModel model=(guiDefaultTableModel)d_table.getModel();
			int rows=model.getRowCount();
			List<ICurve> times=new ArrayList<>(rows);
			for (int r=0; r<rows; ++r)
			{
				UnitDouble time=(UnitDouble)model.getValueAt(r,0);
				// Empty rows are skipped, so a table of three rows with one blank saves two times.
				if (time!=null)
					times.add(new ConstantCurve(time));
			}

			// Store the edit buffers to a new object
			return new IWaitUntilSrc.ListedWaitUntilSrc(times);
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			// Check superclass conditions
			if (!super.validateData(showWarn,allowModify))
				return false;

			// Verify time information.
			guiDefaultTableModel model=(guiDefaultTableModel)d_table.getModel();
			UnitDoubleVR range=getTimeRange();
			int rowCount=model.getRowCount();
			UnitDouble prevVal=null;
			for (int rowIx=0; rowIx<rowCount; ++rowIx)
			{
				UnitDouble val=(UnitDouble)model.getValueAt(rowIx,0);
				// Blank rows are ignored and do not reset the previous value.
				if (val!=null)
				{
					// After the first non-null value only ascending order is checked; a later
					// value above the previous one also satisfies the range, so the range check is
					// needed only for the first.
					if (prevVal!=null)
					{
						// Equal values are rejected too, so 10 s followed by 10 s fails.
						if (val.compareTo(prevVal)<=0)
						{
							d_table.flagInvalidCell(rowIx,0,showWarn,allowModify,
								Intl.intl("Wait times must be listed in ascending order."));
							return false;
						}
						else
							prevVal=val;
					}
					else if (!range.checkValue(val))
					{
						String error=range.describeRange();
						d_table.flagInvalidCell(rowIx,0,showWarn,allowModify,error);
						return false;
					}
					else
						prevVal=val;
				}
			}

			return true;
		}
	}
}
