package merlin.gui.value;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import merlin.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagHelper.Anchor;
import thunderheadeng.gui.GridBagHelper.Fill;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;

/**
 * {@link IValEditor} that is capable of toggling between multiple other editors for parts of the value space
 **/
public class MultiValEditor<T> extends AValEditor<T>
{
	private static final long serialVersionUID = -3861213307843638199L;

	/**
	 * Key of the stub card for a mixed selection; it is not in the combo box, which shows no
	 * selection instead.
	 */
	private static final String TYPE_MIXED = Intl.intl("<mixed>");

	/** {@link CardLayout} used to present alternative editors **/
	private final CardLayout d_cards;
	/** Combo box to select which editor to display **/
	private final guiComboBox<Object> d_cbType;
	/** Panel containing all editor cards **/
	private final guiPanel d_editorPanel;
	/** Entries that this value editor can use **/
	private final Map<Object, Entry<T, ? extends T>> d_entries;
	/** Last selected editor option **/
	private Object d_lastOpt;
	/** True is an inline layout is preferred **/
	private boolean d_inlinePref;
	/** Lock while combo box changed programatically **/
	private final Semaphore d_comboSelLock = new Semaphore(1);
	
	/** Listens for changes to the value editors **/
	private final PropertyChangeListener d_valChangedListener;
	
	/** Simple value editor entry for {@link MultiValEditor} **/
	public static class Entry<T, T2 extends T>
	{
		/** User-visible description **/
		public final Object key;
		/** Optional tooltip **/
		public final String tooltip;
		/** Value editor **/
		public final IValEditor<T2> editor;
		/** Filter to determine if the editor should be used for an initial value **/
		public final Predicate<T2> filter;
		/** Converter used when switching to this entry (based on the most recently filtered
		    previous value) **/
		public final Function<T, T2> converter;
		/** Called when switching to this entry; if false, the previous selection is restored **/
		public final BooleanSupplier init;
		/**
		 * @param key User-visible description
		 * @param tooltip Optional tooltip
		 * @param editor Value editor
		 **/
		public Entry(Object key, String tooltip, IValEditor<T2> editor, Predicate<T2> filter,
			BooleanSupplier init, Function<T, T2> converter)
		{
			this.key = key;
			this.tooltip = tooltip;
			this.editor = editor;
			this.filter = filter;
			this.converter = converter;
			this.init = init;
		}
		/**
		 * Creates a new entry with a const value editor for the given constant value
		 * @param value Value for the entry
		 **/
		public Entry(Object key, String tooltip, Class<? super T2> type, T2 value)
		{
			this(key, tooltip, new ConstValEditor<>(type, value), v -> Objects.equals(v, value),
					() -> true, t -> value);
		}
	}

	/** Stub editor capable of doing nothing for mixed values **/
	public static class EmptyEditor<T> extends guiPanel implements IValEditor<T>
	{
		private static final long serialVersionUID = -1836083094581335712L;

		private final Class<T> d_type;
		private T d_val;

		public EmptyEditor(Class<T> type)
		{
			d_type = type;
		}

		@Override
		public void add(GridBagHelper gb) {}

		@Override
		public Class<T> getType()
		{
			return d_type;
		}

		@Override
		public JComponent getComponent()
		{
			return this;
		}

		@Override
		public T getValue()
		{
			return d_val;
        }

        @Override
        public void setValue(T value)
        {
        	d_val = value;
        }
	}
	
	/** Creates a new value editor that allows toggling between all editors in the passed array **/
	@SafeVarargs
	public MultiValEditor(Class<?> type, Entry<T, ? extends T>... editors)
	{
		this(type, Arrays.asList(editors), false);
	}
		
	/** Creates a new value editor that allows toggling between all editors in the passed array **/
	public MultiValEditor(Class<?> type, Collection<? extends Entry<T, ? extends T>> editors,
			boolean inline)
	{
		super(type);
		
		d_entries = new LinkedHashMap<>(editors.size());
		for (Entry<T, ? extends T> editor : editors)
		{
			d_entries.put(editor.key, editor);
		}

		d_inlinePref = inline;

		// The keys are copied before the mixed entry is added, so the combo box never offers the
		// mixed option.
		List<Object> keys = new ArrayList<>(d_entries.keySet());
		
		// With one entry there is no combo box to leave empty, so no mixed card is needed.
		if (editors.size() > 1)
		{
			Entry<T, T> emptyEntry = new Entry<>(TYPE_MIXED, Intl.intl("Selection is mixed."),
					new EmptyEditor<>(getType()), o -> o == null, () -> true, o -> o);
			d_entries.put(emptyEntry.key, emptyEntry);
		}
		
		d_cbType = new guiComboBox<>(keys);
		d_cards = new ResizeableCardLayout();
		d_editorPanel = new guiPanel(d_cards);

		for (Entry<T, ? extends T> p : d_entries.values())
		{
			JComponent comp = p.editor.getComponent();
			// Card names come from key.toString(), so two keys with the same text would share one
			// card name.
			String name = p.key.toString(); 
			d_editorPanel.add(comp, name);
		}

		d_valChangedListener = e ->
		{
			// User edits in the active editor update this value; programmatic loads hold the lock
			// and are ignored.
			if (d_comboSelLock.tryAcquire())
			{
				updateValue();
				d_comboSelLock.release();
			}
		};

		d_cbType.setRenderer(new DefaultListCellRenderer()
        {
            private static final long serialVersionUID = 3269152420596074021L;

            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus)
            {
                java.awt.Component comp = super.getListCellRendererComponent(
                        list, value, index, isSelected, cellHasFocus);
                Entry<?, ?> entry = d_entries.get(value);
                String tooltipText = entry != null ? entry.tooltip : null;
                setToolTipText(tooltipText);
                return comp;
            }
        });
		
		d_cbType.addActionListener(e ->
		{
			Object sel = d_cbType.getSelectedItem();
			if (sel == null)
			{
				sel = TYPE_MIXED;
			}
			showCard(sel);
		});

		ActionListener vetoableActivateListener = e ->
		{
			if (!d_comboSelLock.tryAcquire())
			{
				return;
			}
			// Get selected item
				Object sel = d_cbType.getSelectedItem();
				
				Entry<T, ? extends T> entry = d_entries.get(sel);
				assert entry != null;
				
				
				// The conversion runs later on the event thread, because init may open a modal
				// popup; if init returns false the last option is selected again.
				SwingUtilities.invokeLater(() ->
				{
					if (d_comboSelLock.tryAcquire())
					{
						T newValue = entry.converter.apply(getValue());
						((IValEditor<T>)entry.editor).setValue(newValue);

						if (entry.init.getAsBoolean())
						{
							// Notify editor is becoming active
							updateValue();
							updateListeners(sel);
						}
						else
						{
							selectOption(d_lastOpt);
						}
						d_comboSelLock.release();
					}
				});
				// The lock is freed before the deferred task runs, so that task can take it.
				d_comboSelLock.release();
		};

		// With several entries the editor starts as mixed; with no entries next() throws
		// NoSuchElementException.
		d_lastOpt = editors.size() > 1 ? TYPE_MIXED
				: editors.iterator().next().key;
		d_cbType.addActionListener(vetoableActivateListener);

		GridBagHelper gb = new GridBagHelper(this, false);
		
		add(gb);
		
		gb.finalizeRows();

		
		// Cause the local value to copy changes down to the editor
		
		loadValue((T)getValue());
	}

	@Override
	public void add(GridBagHelper gb)
	{
		if (d_entries.size() > 1)
		{
			addTwoComps(gb, true);
		}
		else
		{
			gb.addRow(d_editorPanel, 1, 1.0);
		}
	}

	public void addTwoComps(GridBagHelper gb, boolean fill)
	{
		if (!d_inlinePref)
		{
			if (fill)
			{
				gb.addRow(d_cbType, Anchor.TOP, Fill.HORIZONTAL, d_editorPanel, Fill.HORIZONTAL);
			}
			else
			{
				gb.addRow(d_cbType, Anchor.TOP, Fill.HORIZONTAL, d_editorPanel);
			}
		}
		else
		{
			// Combine into single frame
			gb.addRow(d_cbType);
			gb.addFilledRow(new JSeparator());
			gb.addRow(d_editorPanel, 1.0, new int[]{2, 1});
		}
	}

	/**
	 * Set the local value
	 **/
	@Override
	public void setValue(T value)
	{
		super.setValue(value);
	}

	@Override
	protected T saveValue()
	{
		Object sel = d_cbType.getSelectedItem();
		Entry<T, ? extends T> entry = d_entries.get(sel);
		
		if (entry == null)
		{
			return null;
		}
		else
		{
			return entry.editor.getValue();
		}
    }

	/**
	 * Copy local data down to the card editors
	 **/
	protected void loadValue(T value)
	{
		if (d_comboSelLock.tryAcquire())
		{
			Object newOpt = d_lastOpt;

			for (Map.Entry<Object, Entry<T, ? extends T>> mentry : d_entries.entrySet())
			{
				Entry<T, ? extends T> entry = mentry.getValue();
				IValEditor<? extends T> editor = mentry.getValue().editor;
				// The first entry, in insertion order, whose type and filter accept the value
				// wins; the mixed entry comes last, so null lands there only if no earlier filter
				// accepts it.
				if ((value == null || editor.getType().isInstance(value))
					&& ((Predicate<T>)entry.filter).test(editor.getType().cast(value)))
				{
					newOpt = mentry.getKey();
					break;
				}
			}
			

			selectOption(newOpt);
			// Index -1 fires no card change for mixed, so the stub card is shown here directly.
			if (newOpt.equals(TYPE_MIXED))
			{
				showCard(TYPE_MIXED);
			}
			updateListeners(newOpt);
			d_comboSelLock.release();
		}
	}

	private void selectOption(Object opt)
	{
		if (opt.equals(TYPE_MIXED))
		{
			d_cbType.setSelectedIndex(-1);
		}
		else
		{
			d_cbType.setSelectedItem(opt);
		}
	}

	/**
	 * Update listeners for changes to the old and new option choices
	 **/
	private void updateListeners(Object newOpt)
	{
		// Remove listeners from old editor
		d_entries.get(d_lastOpt).editor.removeValueListener(d_valChangedListener);
		
		//Install listeners to new editor
		Entry<T, ? extends T> entry = d_entries.get(newOpt);
		((IValEditor<T>)entry.editor).setValue(entry.converter.apply(getValue()));
		entry.editor.addValueListener(d_valChangedListener);
		
		d_lastOpt = newOpt;
	}

	private void showCard(Object sel)
	{
		d_cards.show(d_editorPanel, sel.toString());

        Entry<?, ?> entry = d_entries.get(sel);
        String tooltipText = entry != null ? entry.tooltip : null;
        d_cbType.setToolTipText(tooltipText);
        
        // Only dialogs and other non-Frame windows are repacked when the card changes; frames keep
        // their size.
        Window window = SwingUtilities.windowForComponent(d_cbType);
        if (window != null && !(window instanceof Frame))
        {
            EventQueue.invokeLater(()->window.pack());
        }
    }

	@Override
	public void setEnabled(boolean enable)
	{
		super.setEnabled(enable);
		d_cbType.setEnabled(enable);
		d_editorPanel.setEnabled(enable);
	}

	/** Returns a reference to the combo box that selects the current editor **/
	public guiComboBox<Object> getComboBox()
	{
		return d_cbType;
	}

	/** Returns a reference to the {@link guiPanel} containing the editors **/
	public guiPanel getEditor()
	{
		return d_editorPanel;
	}

	/**
	 * Simple implementation of {@link CardLayout} with the preferred size restored to the size of the currently
	 * showing component
	 **/
	private static class ResizeableCardLayout extends CardLayout
	{
        private static final long serialVersionUID = 229534264878055140L;

        /**
         * Uses the size of the visible card rather than the largest one, so the panel shrinks when
         * a smaller card is shown.
         */
        @Override
        public Dimension preferredLayoutSize(Container parent)
        {
			Component current = findCurrentComponent(parent);
			if (current != null)
			{
				Insets insets = parent.getInsets();
				Dimension pref = current.getPreferredSize();
				pref.width += insets.left + insets.right;
				pref.height += insets.top + insets.bottom;
				return pref;
			}
			return super.preferredLayoutSize(parent);
		}

        @Override
        public Dimension minimumLayoutSize(Container parent)
        {
			// Minimum equals preferred, so the layout never squeezes the current card below its
			// preferred size.
			return preferredLayoutSize(parent);
		}

        public Component findCurrentComponent(Container parent)
        {
			// Assumes CardLayout keeps only the current card visible; before any card is shown
			// this may return null, and the default size is used.
			for (Component comp : parent.getComponents())
			{
				if (comp.isVisible())
				{
					return comp;
				}
			}
			return null;
		}
	}
}
