/*
 * Bundles the callbacks a tree view uses for objects of type T: errors, name and renaming, icon,
 * font, visibility, enabled state, forced auto-expansion, leaf status, children and parent. Each
 * callback is called with the MerlinData passed in. Most methods forward straight to the stored
 * getter or setter. getErrors, getIcons and getFont add logic on top: placeholder objects report
 * no errors, icons come paired with a cached disabled variant, and disabled objects get a
 * struck-out font.
 */
package merlin.treeview;

import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JLabel;

import merlin.EntryPoint;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.gui.guiUtil;

public class TVEntryPoint<T>
{
	/**
	 * Keyed weakly by the base icon, so an entry can be dropped once nothing else holds its base
	 * icon. It is static, so every entry point shares one cache and a given icon gets one disabled
	 * variant.
	 */
	private static final Map<Icon, Icon> s_disabledIcons = new WeakHashMap<>();
	
	private final EntryPoint.Getter<T, Collection<? extends SimError>> getErrors;
	
	private final EntryPoint.Getter<T, String> getName;
	private final EntryPoint.Setter<T, String> setName;
	private final EntryPoint.Getter<T, Boolean> canRename;
	
	private final EntryPoint.AsyncGetter<T, Icon> getIcon;
	private final EntryPoint.Getter<T, Font> getBaseFont;
	private final EntryPoint.Getter<T, Boolean> isVisible;
	private final EntryPoint.Getter<T, Boolean> isEnabled;
	private final EntryPoint.Getter<T, Boolean> getForcedAutoexpand;
	
	private final EntryPoint.Getter<T, Boolean> isLeaf;
	private final EntryPoint.Getter<T, Collection<?>> getChildren;
	private final EntryPoint.Getter<T, Object> getParent;
	
	public TVEntryPoint(
			EntryPoint.Getter<T, Collection<? extends SimError>> getErrors,
			
			EntryPoint.Getter<T, String> getName,
			EntryPoint.Setter<T, String> setName,
			EntryPoint.Getter<T, Boolean> canRename,
			
			EntryPoint.AsyncGetter<T, Icon> getIcon,
			EntryPoint.Getter<T, Font> getBaseFont,
			EntryPoint.Getter<T, Boolean> isVisible,
			EntryPoint.Getter<T, Boolean> isEnabled,
			EntryPoint.Getter<T, Boolean> getForcedAutoexpand,
			
			EntryPoint.Getter<T, Boolean> isLeaf,
			EntryPoint.Getter<T, Collection<?>> getChildren,
			EntryPoint.Getter<T, Object> getParent)
	{
		this.getErrors = getErrors;
		this.getName = getName;
		this.setName = setName;
		this.canRename = canRename;
		this.getIcon = getIcon;
		this.getBaseFont = getBaseFont;
		this.isVisible = isVisible;
		this.isEnabled = isEnabled;
		this.getForcedAutoexpand = getForcedAutoexpand;
		this.isLeaf = isLeaf;
		this.getChildren = getChildren;
		this.getParent = getParent;
	}
	
	public Collection<? extends SimError> getErrors(MerlinData md, T obj)
	{
		// Placeholder objects skip the error getter entirely and report an empty list.
		if (obj instanceof IMerlinObj && ((IMerlinObj) obj).isPlaceholder())
			return Collections.emptyList();
		return getErrors.get(md, obj);
	}

	public String getName(MerlinData md, T obj) {
		return getName.get(md, obj);
	}

	public void setName(MerlinData md, T obj, String newText) {
		setName.set(md, obj, newText);
	}

	public boolean canRename(MerlinData md, T obj) {
		// Like the other boolean accessors, this unboxes the getter's Boolean, so a null result
		// throws NullPointerException.
		return canRename.get(md, obj);
	}

	protected Icon getIcon(MerlinData md, T obj, Consumer<Icon> whenReady) {
		return getIcon.get(md, obj, whenReady);
	}

	public Icon[] getIcons(MerlinData md, Component comp, T obj, Runnable whenReady) {
		// The icon delivered later to the consumer is discarded; only the whenReady signal reaches
		// the caller.
		Icon baseIcon = getIcon(md, obj, icon -> whenReady.run());
		// Cache lookup: the disabled variant is built from the base icon and the component only on
		// the first request for that icon, then reused.
		Icon disabledIcon = s_disabledIcons.get(baseIcon);
		if (disabledIcon == null){
			disabledIcon = guiUtil.createDisabledIcon(baseIcon, comp);
			s_disabledIcons.put(baseIcon, disabledIcon);
		}
		// Index 0 holds the normal icon and index 1 the disabled one.
		return new Icon[] { baseIcon, disabledIcon };
	}
	
	public Font getBaseFont(MerlinData md, T obj) {
		return getBaseFont.get(md, obj);
	}
	
	public Font getFont(MerlinData md, T obj)
	{
		Font base = null;
		// Any exception from the base-font getter falls back to the default font of a fresh
		// JLabel. The isEnabled call below is not guarded.
		try {
			base = getBaseFont(md, obj);
		}
		catch (Exception e) {
			base = new JLabel().getFont();
		}
		if (!isEnabled(md, obj)) {
			// Disabled objects are struck out:
			Map<TextAttribute, Object> attribs = new HashMap<>(base.getAttributes());
			attribs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
			base = base.deriveFont(attribs);
		}
		return base;
	}

	public boolean isVisible(MerlinData md, T obj) {
		return isVisible.get(md, obj);
	}

	public boolean isEnabled(MerlinData md, T obj) {
		return isEnabled.get(md, obj);
	}
	
	public boolean getForcedAutoexpand(MerlinData md, T obj) {
		return getForcedAutoexpand.get(md, obj);
	}

	public boolean isLeaf(MerlinData md, T obj){
		return isLeaf.get(md, obj);
	}

	public Collection<?> getChildren(MerlinData md, T obj){
		return getChildren.get(md, obj);
	}

	public Object getParent(MerlinData md, T obj){
		return getParent.get(md, obj);
	}
}
