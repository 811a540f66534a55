// Small replacement of the vendor class thunderheadeng.io.ObjectSelection, written from its callers.
package thunderheadeng.io;

import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Clipboard contents holding one object under its own flavor, with a text form as plain text.
 */
public class ObjectSelection implements Transferable, ClipboardOwner {
    private final Object d_data;
    private final String d_text;
    private final DataFlavor d_flavor;

    public ObjectSelection(Object data, String text, DataFlavor flavor) {
        d_data = data;
        d_text = text;
        d_flavor = flavor;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { d_flavor, DataFlavor.stringFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return d_flavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (d_flavor.equals(flavor))
            return d_data;
        if (DataFlavor.stringFlavor.equals(flavor))
            return d_text;
        throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public void lostOwnership(java.awt.datatransfer.Clipboard clipboard, Transferable contents) {
    }
}
