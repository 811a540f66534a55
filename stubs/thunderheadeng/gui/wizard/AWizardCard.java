// Small replacement of the vendor class thunderheadeng.gui.wizard.AWizardCard, written from its callers.
package thunderheadeng.gui.wizard;

import thunderheadeng.gui.guiPanel;

public abstract class AWizardCard<T> extends guiPanel {
}
