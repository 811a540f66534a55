// Small replacement of the vendor interface thunderheadeng.util.IWarning, written from its callers.
package thunderheadeng.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A warning shown as a row of a warning report. Its pieces of information (the columns) are, by
 * default, its public instance fields in declaration order: info type 0 is the first field.
 */
public interface IWarning {

    /** The piece of information of the type (null if there is none). */
    default Object getInfo(int type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field f : c.getDeclaredFields())
                if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()))
                    own.add(f);
            fields.addAll(0, own);
        }
        if (type < 0 || type >= fields.size())
            return null;
        try {
            return fields.get(type).get(this);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /** The piece of information as text; collections are listed with commas. */
    default String getInfoText(int type) {
        Object v = getInfo(type);
        if (v == null)
            return "";
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) v) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(o);
            }
            return sb.toString();
        }
        return v.toString();
    }
}
