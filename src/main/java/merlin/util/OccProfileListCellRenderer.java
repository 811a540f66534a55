package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;

/** Shows a profile by its name in lists and combo boxes. */
public class OccProfileListCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// Anything that is not a profile, including the null entry of a combo box, is shown as the
		// translated "[None]".
		String text = value instanceof OccProfile ? ((OccProfile) value).getName() : Intl.intl("[None]");
		return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
	}
}
