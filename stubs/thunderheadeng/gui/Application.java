// Small replacement of the vendor class thunderheadeng.gui.Application, written from its callers.
package thunderheadeng.gui;


public class Application {
}
