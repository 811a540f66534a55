// Small replacement of the vendor class thunderheadeng.gui.ICrashHandler, written from its callers.
package thunderheadeng.gui;


public interface ICrashHandler {
}
