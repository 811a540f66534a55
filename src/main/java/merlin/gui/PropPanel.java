/*
 * Scroll pane that shows one property editor at a time inside a BorderLayout holder. A null editor
 * is replaced by an empty placeholder panel. Each editor added is given a unique numeric name in
 * an identity map, so equal but distinct editors are kept apart. Commit and validation are passed
 * to whichever editor is current.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Map;

import javax.swing.SwingUtilities;

import thunderheadeng.gui.PanPane;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.LinkedIdentityHashMap;

public class PropPanel extends PanPane implements Validateable {
	
	private static final long serialVersionUID = 1L;
	
	public static final int BORDER_SIZE = 3; // inside
	
	private final guiPanel d_holder;
	/**
	 * Keyed by identity. Names are "0", "1" and so on, and entries are never removed.
	 */
	private final Map<IPropEditor,String> d_panelNames;
	
	private IPropEditor d_editor;
	
	private Dimension d_maxPreferredSize;
	private final IPropEditor d_nullEditor;

	public PropPanel() {
		setBorder(null);
		d_holder = new guiPanel(new BorderLayout());
		d_panelNames = new LinkedIdentityHashMap<>();
		d_nullEditor = new NullEditor();
		setViewportView(d_holder);
	}
	
	public void addEditor(IPropEditor editor) {

		// A null editor is registered as the shared placeholder, and adding an editor a second
		// time does nothing.
		if (editor == null) editor = d_nullEditor;
		
		if (d_panelNames.containsKey(editor)) return;
		
		// Find a name not yet used by another editor.
		
		int i = 0;
		String name = Integer.toString(i);
		while (findEditor(name) != null) {
			name = Integer.toString(++i);
		}
		
		d_panelNames.put(editor,name);
		
	}
	
	private IPropEditor findEditor(String name) {
		for(Map.Entry<IPropEditor, String> entry:d_panelNames.entrySet()) {
			if (entry.getValue().equals(name)) return entry.getKey();
		}
		return null;
	}
	
	/**
	 * The width is fixed by the first call and the height only grows. For example, 300x200 and
	 * then 250x400 gives 300x400, and a later 300x100 still gives 300x400, so switching editors
	 * does not shrink the panel.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension prefSize = super.getPreferredSize();
		if (d_maxPreferredSize == null) {
			d_maxPreferredSize = prefSize;
		} else if (prefSize.height > d_maxPreferredSize.height) {
			d_maxPreferredSize = new Dimension(d_maxPreferredSize.width,prefSize.height);
		}
		return d_maxPreferredSize;
	}

	private final ComponentListener d_scrollListener = new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
		}
	};
	
	/**
	 * Null maps to the placeholder, so after the first call the current editor is never null.
	 * Setting the current editor again does nothing.
	 */
	public void setEditor(IPropEditor editor) {

		if (editor == null) editor = d_nullEditor;
		
		if (d_editor != editor) {
			
			String name = d_panelNames.get(editor);
			if (name == null) {
				addEditor(editor);
				name = d_panelNames.get(editor);
			}

			if (d_editor != null) {
				d_holder.remove(d_editor.getComponent());
				d_editor.getComponent().removeComponentListener(d_scrollListener);
			}
			
			if (editor != null) {
				d_holder.add(editor.getComponent());
				editor.getComponent().addComponentListener(d_scrollListener);
				scroll(ScrollDir.LEFT);
			}

			d_holder.revalidate();
			d_holder.repaint();
			
			d_editor = editor;
			
			if (d_editor != null) {
				// Applies the current look and feel to an editor component that may have been
				// built while detached.
				SwingUtilities.updateComponentTreeUI(d_editor.getComponent());
			}
		}
	}
	
	public IPropEditor getEditor() {
		return d_editor;
	}

	public void commit() {
		IPropEditor editor = getEditor();
		if (editor == null) return;
		editor.commit();
	}

	/**
	 * Returns true before any editor has been set. Otherwise the current editor decides.
	 */
	@Override
	public boolean validateData(boolean showWarning, boolean allowReread) {
		IPropEditor editor = getEditor();
		if (editor == null) return true;
		return editor.validateData(showWarning,allowReread);
	}

	private static class NullEditor extends guiPanel implements IPropEditor {
		private static final long serialVersionUID = 1L;

		@Override
		public void activate() {}

		@Override
		public void commit() {}

		@Override
		public Component getComponent() {
			return this;
		}
		
	}
}
