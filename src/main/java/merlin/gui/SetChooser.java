/*
 * Edits a set of data objects of one class, shown as a one-line HTML link that opens a modal
 * checkbox dialog when clicked. The available objects are the root composite's deep members of
 * that class that pass the filter, sorted, and they are rebuilt whenever data events touch that
 * class; rebuilding also drops chosen objects that are no longer available. A null value means a
 * mixed selection and an empty value means none, or "any" when OPT_ALLOW_ANY is set. The dialog
 * keeps the full selection in its table model apart from the rows shown, so searching or "only
 * selected" filtering never loses hidden choices.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class SetChooser<T extends IMerlinObj> extends AValEditor<Set<T>> implements IEventObserver
{
    private static final long serialVersionUID = 1L;

    /**
     * Bit flags combined into the options argument and tested with getOption; the dialog reads its
     * own copy of them when it opens.
     */
    public static final int OPT_SHOW_GROUPS = 0x0001;
    public static final int OPT_SHOW_GROUPS_BY_DEFAULT = 0x0002;
    public static final int OPT_ALLOW_ANY = 0x0004;
    public static final int OPT_REQUIRE_NONEMPTY = 0x0008;
    
    /**
     * When more than this many objects are available and something is already chosen, the dialog
     * opens with "Display only selected rows" checked. For example, 11 available with 2 chosen
     * opens filtered, while 10 available opens showing every row.
     */
    private static final int SHOW_SEL_CROSSOVER = 10;
    
    protected final MerlinData d_data;
    private final JEditorPane d_editor;
    protected final String d_desc;
    private final String d_emptyDesc;
    protected final Composite<? extends ICompElement> d_root;
    protected final Class<T> d_clazz;
    /**
     * Never null after construction, because a null constructor argument is replaced by an
     * accept-all filter for the class.
     */
    protected Predicate<? super T> d_filter;
    /**
     * When null, getAllAvailableObjs falls back to the sorter that MerlinUtil.getSorter picks for
     * the current list.
     */
    private Comparator<T> d_sorter;
    private final Map<Integer, String> d_buttonLabels = new HashMap<>();
    /**
     * The sorted, filtered objects the user can pick from; invert, allSelected and updateDesc all
     * read it.
     */
    protected List<T> d_availObjs;
    private int d_options;
    
    public SetChooser(MerlinData md, String desc, String emptyDesc, int options, Composite<? extends ICompElement> root, Class<T> clazz, Predicate<? super T> availFilter)
    {
        super(Set.class);
        
        d_data = md;
        d_desc = desc;
        d_emptyDesc = emptyDesc;
        d_options = options;
        d_root = root;
        d_clazz = clazz;
        d_sorter = new MerlinUtil.SortByName<>();
        d_filter = availFilter == null ? Filters.acceptAll(clazz) : availFilter;
        
        // The editor must exist before updateAvailable runs below, because updateDesc measures and
        // sets its text.
        d_editor = guiUtil.getHtmlLabel("", e -> edit());

        GridBagHelper gb = new GridBagHelper(this);
        
        gb.addRow(d_editor, 1.0);
        gb.finalizeRows();
        
        // Registering as an observer makes update() refresh the available list whenever events
        // affect the object class.
        d_data.getEvents().addObserver(this);
        
        // Builds d_availObjs before setValue, since loading a value calls updateDesc, which reads
        // that list.
        updateAvailable();
        setValue(Collections.emptySet());
    }

    @Override
    public void add(GridBagHelper gb)
    {
        gb.add(this, 1.0);
    }
    
    public void setSorter(Comparator<T> sorter)
    {
        // Skips the rebuild when the comparator is unchanged; passing null selects the data-driven
        // fallback sorter.
        if (Objects.equals(d_sorter, sorter))
            return;
        
        d_sorter = sorter;
        updateAvailable();
    }
    
    public void setButtonLabel(int button, String label)
    {
        // A null label removes the override, so the dialog keeps its default text for that button.
        if (label != null)
            d_buttonLabels.put(button, label);
        else
            d_buttonLabels.remove(button);
    }
    
    public String getButtonLabel(int button)
    {
        return d_buttonLabels.get(button);
    }
    
    /**
     * Returns true only when the dialog is accepted. A cancel fires "edit" going from true to
     * false and an accept fires it going from false to true, so listeners can tell the two
     * outcomes apart.
     */
    public boolean edit()
    {
        Window parent = guiUtil.getWindow(this);
        
        // Refreshing first means the dialog lists current objects and the value has already been
        // pruned to them.
        updateAvailable();
        boolean showSelDef = d_availObjs.size() > SHOW_SEL_CROSSOVER && getValue() != null && !getValue().isEmpty();
        
        // The dialog gets a snapshot of d_options, so setAnyAllowed only affects dialogs opened
        // afterwards.
        ObjDlg<T> dlg = new ObjDlg<>(parent, d_desc, d_root, d_options, showSelDef);
        applyButtonLabels(dlg);
        dlg.setAvailObjs(d_availObjs);
        // The available list must be set before the selection, because setObjs builds the table
        // from d_availObjs.
        dlg.setObjs((Set)getValue());
        
        // Any result other than 1 is treated as a cancel and leaves the value unchanged.
        if (dlg.doModal() != 1)
        {
            firePropertyChange("edit", true, false);
            return false;
        }

        // The dialog may return null when neither radio button is chosen, which keeps the value
        // "mixed".
        setValue(dlg.<T>getObjs(d_clazz));
        firePropertyChange("edit", false, true);

        return true;
    }
    
    protected void applyButtonLabels(guiDialog dlg)
    {
        // Each key is a dialog button index given to setButtonLabel; the overrides are reapplied
        // to every new dialog.
        d_buttonLabels.forEach((i, lbl) -> dlg.getButton(i).setText(lbl));
    }
    
    @Override
    public void update(Events events)
    {
        if (events.isAffected(d_clazz))
            updateAvailable();
    }
    
    /**
     * A null or empty value is left as is. Otherwise it is copied and reduced to the objects still
     * in the new list, so a deleted or filtered-out object drops out of the selection. The
     * description is then refreshed even if the value did not change.
     */
    protected void updateAvailable()
    {
        d_availObjs = getAllAvailableObjs();
        
        Set<T> objs = getValue();
        
        if (objs != null && !objs.isEmpty())
        {
            // The copy keeps the value set passed in earlier from being modified in place.
            objs = new LinkedIdentityHashSet<>(objs);
            objs.retainAll(d_availObjs);
            setValue(objs);
        }
        
        updateDesc();
    }
    
    protected List<T> getAllAvailableObjs()
    {
        List<T> all = new ArrayList<>();
      
        for (T obj : d_root.getDeepMembers(d_clazz))
            if (d_filter.test(obj))
                all.add(obj);

        // Sorting happens after filtering, so the fallback sorter only sees objects that passed
        // the filter.
        Collections.sort(all, d_sorter != null ? d_sorter : MerlinUtil.getSorter(d_data, all));
        return all;
    }
    
    public void setFilter(Predicate<? super T> filter)
    {
        // Equality is usually identity for lambdas, so passing a new but equivalent predicate
        // still triggers a rebuild.
        if (Objects.equals(d_filter, filter))
            return;

        d_filter = filter;
        updateAvailable();
    }

    public Predicate<? super T> getFilter() { return d_filter; }

    /**
     * Only the flag and the description change here; an empty value then reads "[any]" instead of
     * the empty description.
     */
    public void setAnyAllowed(boolean anyAllowed)
    {
        if (anyAllowed)
            d_options |= OPT_ALLOW_ANY;
        else
            d_options &= ~OPT_ALLOW_ANY;

        updateDesc();
    }
    
    public void setObjs(Set<T> objs)
    {
        setValue(objs);
        // Marks the value as unmodified, so loading it from code is not reported as a user edit.
        setModified(false);
    }

    @Override
    protected void loadValue(Set<T> value)
    {
        updateDesc();
    }

    @Override
    protected Set<T> saveValue()
    {
        return getValue();
    }

    /**
     * Selects every available object except those given. For example, available A, B and C with
     * {B} selects {A, C}.
     */
    public void setUnselectedObjs(Set<T> objs)
    {
        setValue(invert(objs));
    }

    public Set<T> getObjs()
    {
        return getValue();
    }
    
    public Set<T> getUnselectedObjs()
    {
        return invert(getValue());
    }
    
    /**
     * Null stays null so a mixed value remains mixed. The result follows the order of d_availObjs
     * and uses identity membership.
     */
    private Set<T> invert(Set<T> objs)
    {
        if (objs == null)
            return null;

        return d_availObjs.stream().filter(Filters.reject(objs)).collect(Collectors.toCollection(LinkedIdentityHashSet::new));
    }
    
    /**
     * Compares names case-insensitively. It orders only the names in the description and is
     * separate from the list sorter.
     */
    protected static class ObjSorter<T extends IMerlinObj> implements Comparator<T>
    {
        public static final ObjSorter<IMerlinObj> INSTANCE = new ObjSorter<>();
        
        @Override
        public int compare(T o1, T o2)
        {
            return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
        }
    }

    /**
     * True only if every bit of the given mask is set, so a combined mask needs all of its flags.
     */
    protected boolean getOption(int option)
    {
        return (d_options & option) == option;
    }
    
    /**
     * The full text is chosen in this order: null gives "[mixed]"; empty gives "[any]" or the
     * bracketed empty description; more than one object matching the available count gives
     * "[All]"; anything else gives the names sorted and joined with "; ". For example, {beta,
     * Alpha} becomes "Alpha; beta".
     */
    protected void updateDesc()
    {
        String desc = null;
        Set<T> val = getValue();

        if (val == null)
            desc = Intl.intl("[mixed]");
        else if (val.isEmpty())
        {
            String emptyDesc = getOption(OPT_ALLOW_ANY) ? Intl.intl("any") : d_emptyDesc;
            desc = "[" + emptyDesc + "]";
        }
        else if (allSelected(val) && val.size() > 1)
            desc = Intl.intl("[All]");
        else
        {
            List<T> objs = new ArrayList<>(val);
            Collections.sort(objs, ObjSorter.INSTANCE);
            
            desc = "";
            
            for (IMerlinObj obj : objs)
            {
                if (!desc.isEmpty())
                    desc += "; ";

                desc += MerlinUtil.getName(obj);
            }
        }
            
        FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
        // The text is shortened to a limit of 100 measured with the editor's font. When it is cut,
        // the full text goes into the tooltip.
        String displayDesc = guiUtil.shorten(desc, 100, fm);
        boolean isShortened = !displayDesc.equals(desc);
        
        // Wrapping the text as a link only when something is available leaves nothing to click
        // when there are no choices.
        if (!d_availObjs.isEmpty())
            displayDesc = "<html><a href=\"blank\">" + displayDesc + "</a></html>";

        d_editor.setText(displayDesc);
        
        if (isShortened)
            d_editor.setToolTipText(desc);
        else
            d_editor.setToolTipText(null);
    }

    /**
     * Compares only the count of the value with a freshly built available list; a single object
     * never reaches this check because the caller requires more than one.
     */
    private boolean allSelected(Set<T> vals)
    {
        return vals.size() == getAllAvailableObjs().size();
    }
    
    private static class ObjDlg<T extends IMerlinObj> extends guiDialog 
    {
        private static final long serialVersionUID = 1L;
        private final SearchField<T> d_filter;
        private final guiRadioButton d_anyBtn;
        private final guiRadioButton d_chooseBtn;
        private final guiTable d_table;
        private final BooleanRenderer d_enabledRend;
        private final Composite<? extends ICompElement> d_root;
        private final JButton d_clearSelBtn;
        private final guiLabel d_countLbl;
        /**
         * A single permit used as a non-blocking guard between the header checkbox handler and
         * handleTableChanged. Whichever holds it makes the other skip its header work instead of
         * waiting.
         */
        private final Semaphore d_lock;
        private final guiCheckBox d_showOnlySelected;
        private final guiCheckBox d_showPathBox;
        private final HTMLBtn d_showingCountLbl;
        private int d_options;
        /**
         * The full list passed in by the chooser; the table model holds only the subset currently
         * shown.
         */
        private List<T> d_availObjs = Collections.emptyList();

        public ObjDlg(Window parent, String desc, Composite<? extends ICompElement> root, int options, boolean showSelDef)
        {
            super(parent, desc, 9);

            d_options = options;
            d_root = root;
            // The search field gets a stream of all available objects and the same formatter as
            // the name column, so it matches on breadcrumbs when group labels are shown.
            d_filter = new SearchField<>(() -> d_availObjs.stream(), obj -> format(obj));
            
            d_anyBtn = new guiRadioButton(Intl.intl("Any"));
            d_chooseBtn = new guiRadioButton(Intl.intl("Choose"));
            
            d_showOnlySelected = new guiCheckBox(Intl.intl("Display only selected rows"));
            d_showOnlySelected.setToolTipText(Intl.intl("If checked, only selected rows are displayed in the list. Uncheck to display all available rows."));

            d_showingCountLbl = new HTMLBtn("");
            // Clicking the "Displaying n/m rows" label removes both the search and the
            // only-selected restriction, then rebuilds the table so every row shows.
            d_showingCountLbl.addActionListener(e ->
            { 
                d_filter.clear();
                d_showOnlySelected.setSelected(false); 
                updateTable(); 
            });
            
            d_clearSelBtn = new JButton(Intl.intl("Clear"));
            d_clearSelBtn.setToolTipText(Intl.intl("Clears the entire selection, including hidden rows."));
            // Replacing the model's whole selection set also clears rows hidden by the search or
            // the only-selected filter.
            d_clearSelBtn.addActionListener(e -> getModel().setSelObjs(Collections.emptySet()));
            
            // If there are a ton of options, do a crossover filter so that it's
            // more efficient to maintain the selection. Doing a filter on the
            // entire list is not the same though because it doesn't deal
            // with unselecting items.
            if (showSelDef)
                d_showOnlySelected.setSelected(true);
            
            // When the box is checked while search text exists, the search is cleared and no
            // direct rebuild is made here; in every other case the table is rebuilt at once.
            d_showOnlySelected.addActionListener(e -> 
            {
                if (d_showOnlySelected.isSelected() && !d_filter.isEmpty())
                    d_filter.clear();
                else
                    updateTable();
            });
            
            d_filter.addObserver((fld, evt) -> 
            { 
                // Automatically unselect "display only selected" to reduce 
                // confusion when doing filtering. Bypasses listener because
                // we then manually run updateTable.
                if (evt == SearchField.SHOW_ALL_MATCHES)
                    d_showOnlySelected.setSelected(false);
                
                updateTable(); 
            }, false);
            
            // The group labels box starts checked only when OPT_SHOW_GROUPS_BY_DEFAULT is set, and
            // it is added to the layout only with OPT_SHOW_GROUPS.
            d_showPathBox = new guiCheckBox(Intl.intl("Show group labels"), (d_options & OPT_SHOW_GROUPS_BY_DEFAULT) != 0);
            d_showPathBox.setToolTipText(Intl.intl("If checked, group labels are shown with the names of the objects."));
            
            d_lock = new Semaphore(1);
            
            d_countLbl = new guiLabel("test");
            d_countLbl.setFont(d_countLbl.getFont().deriveFont(Font.BOLD));
            
            guiButtonGroup btnGroup = new guiButtonGroup(d_anyBtn, d_chooseBtn);
            
            // Without OPT_ALLOW_ANY both radio buttons are hidden and "Choose" is forced on, so
            // getObjs returns the checked rows rather than null.
            if ((d_options & OPT_ALLOW_ANY) == 0)
            {
                d_anyBtn.setVisible(false);
                d_chooseBtn.setVisible(false);
                d_chooseBtn.setSelected(true);
            }
            else
            {
                d_anyBtn.setVisible(true);  
                d_chooseBtn.setVisible(true);  
                d_chooseBtn.setSelected(false);
            }
            
            ObjTableModel<T> tm = new ObjTableModel<>();
            
            // Column 0 is the checkbox column and column 1 holds the object itself; the model
            // defines both.
            d_table = new guiTable(tm, 0);
            d_table.setRowSelectionAllowed(true);
            d_table.setColumnSelectionAllowed(false);
            d_table.setShowVerticalLines(false);

            d_enabledRend = new BooleanRenderer();

            TableColumn enabledCol = d_table.getColumnModel().getColumn(0);
            // The header of the checkbox column is a select-all checkbox drawn by BooleanRenderer,
            // while its cells use the table's standard Boolean renderer and editor.
            enabledCol.setHeaderValue(Boolean.FALSE);
            enabledCol.setHeaderRenderer(d_enabledRend);
            enabledCol.setCellRenderer(d_table.getDefaultRenderer(Boolean.class));
            enabledCol.setCellEditor(d_table.getDefaultEditor(Boolean.class));    
            
            TableColumn objCol = d_table.getColumnModel().getColumn(1);
            objCol.setHeaderValue(desc);

            // A left click on the name column toggles the row's selection.
            MouseAdapter selColList = 
            new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e) 
                {
                    if(SwingUtilities.isLeftMouseButton(e)) 
                    {
                        int col = d_table.columnAtPoint(e.getPoint());
                        
                        if (col == 1)
                        {
                            int row = d_table.rowAtPoint(e.getPoint());
                            // The row and column here are view positions, and the flip goes
                            // through the table so the model's setValueAt updates the selection
                            // set. A null value counts as unchecked and becomes true.
                            Boolean val = (Boolean) d_table.getValueAt(row, 0);
                            val = val != null ? !val : true;
                            d_table.setValueAt(val, row, 0);
                        }
                    }
                }
            };
            
            d_table.addMouseListener(selColList);
             
            objCol.setCellRenderer(new DefaultTableCellRenderer()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
                {
                    Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    
                    // The object itself is the cell value, so the text is replaced with its
                    // formatted name or breadcrumb path.
                    setText(format((T)value));
                    return comp;
                }
            });

            d_enabledRend.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // If set programmatically, skip.
                    if (!d_lock.tryAcquire())
                        return;

                    // Listeners are removed so that the row-update event from setSelObjs does not
                    // run handleTableChanged halfway through; it is called once by hand at the
                    // end.
                    IListenerStripper listeners = stripModelListeners(d_table);
                    
                    Set<T> allSel = new LinkedIdentityHashSet<>(getModel().getSelObjs());
                    List<T> shownObjs = getModel().getAvailObjs();

                    // Only the shown rows are added or removed, so hidden choices survive. For
                    // example, with selection {A, D} and rows A, B, C shown, checking gives {A, D,
                    // B, C} and unchecking gives {D}.
                    if (d_enabledRend.isSelected())
                        allSel.addAll(shownObjs);
                    else
                        allSel.removeAll(shownObjs);

                    getModel().setSelObjs(allSel);

                    // The permit is released before handleTableChanged so that its own tryAcquire
                    // succeeds and the header is synced to the new state.
                    d_lock.release();
                    listeners.restore();

                    handleTableChanged();
                }
            });

            d_table.getModel().addTableModelListener(new TableModelListener()
            {
                @Override
                public void tableChanged(TableModelEvent e)
                {
                    handleTableChanged();
                }
            });
            
            // Without a search, a repaint is enough because the renderer formats on each paint;
            // with a search active, the matches may change since matching uses the formatted text.
            d_showPathBox.addItemListener(e -> 
            {
                if (d_filter.isEmpty())
                    d_table.repaint();
                else
                    updateTable();
            });
             
            LinkStatus.link(d_chooseBtn, d_table, d_countLbl, d_showPathBox, d_showOnlySelected, d_filter, d_showingCountLbl);

            // Switching between Any and Choose refreshes the count label and whether Clear is
            // enabled.
            ItemListener btnListener = e ->
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                    handleTableChanged();
            };

            btnGroup.stream().forEach(btn -> btn.addItemListener(btnListener));

            // Set dialog settings.
            JScrollPane sp = new JScrollPane(d_table);

            // Breadcrumb paths are longer than names, so the list starts wider and taller when
            // group labels are on.
            if (d_showPathBox.isSelected())
                sp.setPreferredSize(new Dimension(300, 150));
            else
                sp.setPreferredSize(new Dimension(200, 120));

            GridBagHelper gb = new GridBagHelper(getDialogPane());
            
            gb.addRow(d_anyBtn);
            gb.addRow(d_chooseBtn);
            
            gb.indent();
            gb.addFilledRow(d_filter);
            gb.addRow(sp, new double[]{1.0, 1.0});
            
            guiPanel gbpnl = new guiPanel();
            GridBagHelper gbcount = new GridBagHelper(gbpnl);
            gbcount.addRow(d_countLbl, d_clearSelBtn);
            
            gb.addRow(gbpnl, GridBagHelper.Anchor.CENTER, 0); 
            gb.addFilledRow(d_showingCountLbl);
            gb.addRow(d_showOnlySelected);

            if ((d_options & OPT_SHOW_GROUPS) != 0)
                gb.addRow(d_showPathBox);
            
            enabledCol.sizeWidthToFit();
            
            setResizable(true);
        }
        
        private void handleTableChanged()
        {
            // The count covers the whole selection, including rows hidden by a filter.
            int count = getModel().getEnabledCount();
            String text = count == 1 ? Intl.intl("1 row selected") : String.format(Intl.intl("%d rows selected"), count);
            d_countLbl.setText(text);

            // The label appears only when rows are hidden. For example, 3 of 12 shown reads
            // "Displaying 3/12 rows".
            if (getModel().getAvailObjs().size() < d_availObjs.size())
            {
                d_showingCountLbl.setText(String.format(Intl.intl("Displaying %1$d/%2$d rows"), getModel().getAvailObjs().size(), d_availObjs.size()));
                d_showingCountLbl.setVisible(true);
                d_showingCountLbl.setToolTipText(Intl.intl("Click to display all rows"));
            }
            else
                d_showingCountLbl.setVisible(false);

            // Clear is enabled only in Choose mode and only when something is selected.
            d_clearSelBtn.setEnabled(d_chooseBtn.isSelected() && !getModel().getSelObjs().isEmpty());
            
            // Re-entrant check.
            if (!d_lock.tryAcquire())
                return;

            // The header checkbox shows checked only when every shown row is selected, and it is
            // unchecked when no rows are shown.
            boolean allEnabled = getModel().areAllEnabled();
            d_enabledRend.setSelected(allEnabled);
            d_table.getTableHeader().repaint();
            d_table.repaint();

            d_lock.release();
        }
        
        /**
         * Used both by the name column renderer and by the search field, so both stay in step with
         * the group labels box.
         */
        private String format(T mobj)
        {
            if (d_showPathBox.isSelected())
                return MerlinUtil.getNameWithBreadcrumbs(d_root, mobj);
            else
                return MerlinUtil.getName(mobj);
        }

        /**
         * Strips all table model listeners to prevent re-entrancy.
         */
        private IListenerStripper stripModelListeners(JTable table)
        {
            // The returned stripper's restore puts the removed listeners back on the model.
            ObjTableModel<T> model = getModel();
            return guiUtil.stripListeners(model::addTableModelListener, 
                model::getTableModelListeners,
                model::removeTableModelListener);
        }

        /**
         * Replaces the full list and rebuilds the shown rows, keeping the model's current
         * selection.
         */
        public void setAvailObjs(List<T> availObjs)
        {
            d_availObjs = availObjs;
            updateTable();
        }
        
        public void setObjs(Set<T> objs)
        {
            // A null set reaches the model as an empty selection, so no rows are checked for a
            // mixed value.
            updateTable(objs);
            
            boolean anyAllowed = (d_options & OPT_ALLOW_ANY) != 0;
            
            // For a mixed value neither radio button is selected, so accepting without choosing
            // one makes getObjs return null.
            if (objs == null)
            {
                d_anyBtn.setSelected(false);
                d_chooseBtn.setSelected(false);
            }
            else if (objs.isEmpty() && anyAllowed)
                d_anyBtn.setSelected(true);
            else
                d_chooseBtn.setSelected(true);
        }

        private void updateTable()
        {
            Set<T> objs = getModel().getSelObjs();
            updateTable(objs);
        }
        
        private void updateTable(Set<T> objs)
        {
            // The only-selected restriction applies only when a selection exists; it is then
            // combined with the search filter. For example, selection {A} with search "b" shows
            // nothing unless A also matches "b".
            Predicate<T> filter = d_showOnlySelected.isSelected() && objs != null ? Filters.accept(objs) : Predicates.alwaysTrue();
            filter = Predicates.and(filter, d_filter.getFilter());
            
            Collection<T> availObjs = theUtil.filter(d_availObjs, filter);
            ObjTableModel<T> model = getModel();
            
            // The model gets a fresh list of the matching objects and the full selection, shown or
            // not.
            model.setAvailObjs(new ArrayList<>(availObjs), objs != null ? objs : Collections.emptySet());
            handleTableChanged();
        }
        
        /**
         * Any gives an empty set, Choose gives the selected objects of the given class in identity
         * order, and neither gives null, which means mixed.
         */
        public <T2> Set<T2> getObjs(Class<T2> clazz)
        {
            if (d_anyBtn.isSelected())
                return Collections.EMPTY_SET;
            else if (d_chooseBtn.isSelected())
                return new LinkedIdentityHashSet<>(theUtil.filter(getModel().getSelObjs(), clazz));
            else
                return null;
        }
        
        private ObjTableModel<T> getModel()
        {
            return (ObjTableModel)d_table.getModel();
        }
        
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if (!super.validateData(showWarn, allowModify))
                return false;

            // With OPT_REQUIRE_NONEMPTY an empty selection is rejected in every mode, including
            // Any.
            if ((d_options & OPT_REQUIRE_NONEMPTY) != 0 && getModel().getSelObjs().isEmpty())
            {
                if (showWarn)
                    JOptionPane.showMessageDialog(this, Intl.intl("At least one object must be selected."), Intl.intl("Invalid Selection"), JOptionPane.ERROR_MESSAGE);

                return false;
            }
            else if (showWarn && d_chooseBtn.isSelected() && getModel().getAvailObjs().size() != d_availObjs.size())
            {
                Set<T> listedObjs = new IdentityHashSet<>(getModel().getAvailObjs());
                
                if (getModel().getSelObjs().stream().anyMatch(o -> !listedObjs.contains(o)))
                {
                    int option = JOptionPane.showConfirmDialog(this, Intl.intl("Some selected rows are not displayed in the list. Do you want to continue anyway?\nClick No to cancel and see the entire selection for review."), Intl.intl("Hidden Selected Rows"), JOptionPane.YES_NO_CANCEL_OPTION);
                    
                    // Yes accepts the dialog. No rejects it and, when changes are allowed, shows
                    // the whole selection for review. Cancel or closing the prompt also rejects
                    // it.
                    if (option == JOptionPane.NO_OPTION)
                    {
                        if (allowModify)
                        {
                            d_filter.clear();
                            d_showOnlySelected.setSelected(true); 
                            updateTable();
                        }
                        
                        return false;
                    }
                    else if (option != JOptionPane.YES_OPTION)
                        return false;
                }
            }
            
            return true;
        }
        
        /**
         * Keeps the shown rows and the selection as separate collections. Selection uses identity
         * membership and may hold objects that have no visible row.
         */
        private static class ObjTableModel<T> extends AbstractTableModel
        {
            private static final long serialVersionUID = 1L;
            
            private List<T> d_availObjs;
            private Set<T> d_selObjs;
            
            public ObjTableModel()
            {
                this(Collections.emptyList(), Collections.emptySet());
            }

            public ObjTableModel(List<T> availObjs, Collection<T> initSelObjs)
            {
                d_availObjs = availObjs;
                d_selObjs = new LinkedIdentityHashSet<>(initSelObjs);
            }

            @Override
            public Class<?> getColumnClass(int columnIndex)
            {
                switch (columnIndex)
                {
                    case 0: return Boolean.class;
                    case 1: return Object.class;

                    default:
                        return super.getColumnClass(columnIndex);
                }
            }

            public void setAvailObjs(List<T> objs, Collection<T> selObjs)
            {
                d_availObjs = objs;
                
                // Unless the very same set instance is passed back, the selection is copied so the
                // model owns its own set.
                if (selObjs != d_selObjs) // Keep the current set when the same instance is passed back.
                    d_selObjs = new LinkedIdentityHashSet<>(selObjs);

                fireTableDataChanged();
            }

            public List<T> getAvailObjs()
            {
                // Callers get read-only views, so changes have to go through setSelObjs or
                // setValueAt to fire events.
                return Collections.unmodifiableList(d_availObjs);
            }
            
            public Set<T> getSelObjs()
            {
                return Collections.unmodifiableSet(d_selObjs);
            }
            
            public void setSelObjs(Collection<T> selObjs)
            {
                d_selObjs = new LinkedIdentityHashSet<>(selObjs);
                
                // With no rows there is nothing to update, and an update from row 0 to row -1 is
                // not sent.
                if (!d_availObjs.isEmpty())
                    fireTableRowsUpdated(0, d_availObjs.size() - 1);

            }
            
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                // Only the checkbox column is editable; name clicks are routed to it by the mouse
                // listener on the table.
                return columnIndex == 0;
            }
            
            @Override
            public int getRowCount()
            {
                return d_availObjs.size();
            }

            @Override
            public int getColumnCount()
            {
                return 2;
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex)
            {
                switch (columnIndex)
                {
                    // A row is checked when its object is in the selection set, matched by
                    // identity.
                    case 0: return d_selObjs.contains(d_availObjs.get(rowIndex));
                    case 1: return d_availObjs.get(rowIndex);
                }

                return null;
            }

            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex)
            {
                switch (columnIndex)
                {
                    case 0:
                        {
                            Boolean bval = (Boolean) aValue;
                            
                            // Null counts as unchecked, so the object is removed.
                            if (bval != null && bval)
                                d_selObjs.add(d_availObjs.get(rowIndex));
                            else
                                d_selObjs.remove(d_availObjs.get(rowIndex));

                            fireTableCellUpdated(rowIndex, columnIndex);

                            break;
                        }
                    default:
                        assert(false);
                        break;
                }
            }
            
            public boolean areAllEnabled()
            {
                // Requires at least one shown row, so an empty or fully filtered table leaves the
                // header unchecked.
                return !d_availObjs.isEmpty() && d_availObjs.stream().allMatch(o -> d_selObjs.contains(o));
            }
            
            public int getEnabledCount()
            {
                // Counts hidden rows too, matching the "rows selected" label.
                return d_selObjs.size();
            }
        }
    }
        
    /**
     * Used as both the header renderer and the header's mouse listener, so clicks on the header
     * toggle this checkbox.
     */
    private static class BooleanRenderer extends JCheckBox 
        implements TableCellRenderer, MouseListener 
    {
        private static final long serialVersionUID = 1L;
        
        public BooleanRenderer() 
        {
            setHorizontalAlignment(JLabel.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
        {
            if(table != null) 
            {
                JTableHeader header = table.getTableHeader();
            
                if(header != null) 
                {
                    // Removing before adding keeps a single registration, since this method runs
                    // on every header paint.
                    header.removeMouseListener(this);
                    header.addMouseListener(this);
                }
                
                // The header checkbox follows the table's enabled state, which keeps it greyed out
                // while the table is disabled.
                setEnabled(table.isEnabled());
            }
            
            return this;
        }

        @Override
        public void mouseClicked(MouseEvent e) 
        {
            // Toggle the active states on any header click.
            doClick(0);
        }

        @Override
        public void mouseEntered(MouseEvent e) {}
        @Override
        public void mouseExited( MouseEvent e) {}
        @Override
        public void mousePressed(MouseEvent e) {}
        @Override
        public void mouseReleased(MouseEvent e) {}
    }
    
    /**
     * Returns the object class the chooser was built for; it is the same class used to find
     * available objects and to filter the dialog's result.
     */
    public Class getObjClass()
    {
        return d_clazz;
    }
}
