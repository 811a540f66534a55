/*
 * Carries pasted objects across the system clipboard as one serialized byte array plus a format
 * version. The constructor serializes the map once. Paste reads the container through
 * DATAFLAVOR_BINARY and checks getVersion against the current file version. Only then does it call
 * getObjs to rebuild the map.
 */
package merlin.actions.copypaste;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import merlin.io.MerlinOIS;
import merlin.io.MerlinOOS;

import thunderheadeng.gui.IDomainObject;

public class PthCopyDataContainer implements Serializable {

    private static final long serialVersionUID = 1l;

    public static final DataFlavor DATAFLAVOR_BINARY = new DataFlavor(PthCopyDataContainer.class, "Copied Pathfinder Data");
    public static final DataFlavor DATAFLAVOR_STRING = DataFlavor.stringFlavor;


    private final int d_version;
    /**
     * Bytes are held rather than live objects, so each getObjs call reads a new copy of the map.
     */
    private final byte[] d_data;

    public PthCopyDataContainer(int version, Map<IDomainObject,String> pasteObjMap) {
        d_version = version;
        // Throws ClassCastException at construction if the map's type isn't Serializable.
        d_data = serialize((Serializable) pasteObjMap);
    }

    public int getVersion() { return d_version; }

    // returns the deserialized objects, or an empty map if they can't be read
    @SuppressWarnings("unchecked")
    public Map<IDomainObject,String> getObjs() { return (Map<IDomainObject,String>) deserialize(d_data); }

    private byte[] serialize(Serializable ser) {
        try( final ByteArrayOutputStream baos = new ByteArrayOutputStream();
             final ObjectOutputStream serializer = new MerlinOOS(baos);
        ) {
            serializer.writeObject(ser);
            final byte[] data = baos.toByteArray();
            return data;

        } catch (IOException e) {
            e.printStackTrace();
        }
        // An empty array has no stream header, so a later getObjs on it fails to read and returns
        // the empty map.
        return new byte[0];
    }

    private Serializable deserialize(byte[] bytes) {
        try (final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             final ObjectInputStream reader = new MerlinOIS(bais, true, (t,p) -> { });) {
            final Object obj = reader.readObject();
            return (Serializable) obj;
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        // This returns the shared immutable empty map, so callers must not add to the result.
        return (Serializable) Collections.EMPTY_MAP;
    }

    @Override
    public String toString() {
        return String.format("PthCopyDataContainer[d_version=%d,d_data=%s]", d_version, d_data);
    }
}
