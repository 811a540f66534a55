// Small replacement of the vendor class thunderheadeng.gui.CrashCatcher, written from its callers.
package thunderheadeng.gui;


public class CrashCatcher implements ICrashHandler {
}
