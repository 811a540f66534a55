// Helper of the small replacement of the vendor identity collections (thunderheadeng.util), written from their callers.
package thunderheadeng.util;

/** Wraps an object so that hashing and equality use its identity. */
final class IdKey {
    final Object obj;

    IdKey(Object obj) {
        this.obj = obj;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(obj);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IdKey && ((IdKey) o).obj == obj;
    }
}
