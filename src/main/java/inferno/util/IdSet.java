/*
 * Stores a set of identifiable objects as bits indexed by each object's id, so membership is by
 * id, not by object equality. Two distinct objects with the same id count as one member, and the
 * set never keeps the objects themselves. Bulk operations between two IdSets are done with BitSet
 * or, and, and andNot; other collections go through per-element add or remove. size and isEmpty
 * are answered by the bit set alone.
 */
package inferno.util;

import inferno.data2.IIdentifiable;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * Lightweight set of `IIdentifiable` objects, backed by a bit set of their ids.
 * Iteration is not supported.
 */

public class IdSet<T extends IIdentifiable> extends AbstractSet<T> implements Serializable {
  static final long serialVersionUID = 1L;

  /**
   * Bit n is set when an object with id n is present; ids must be non-negative, since BitSet
   * rejects negative indices with IndexOutOfBoundsException.
   */
  private final BitSet d_set;

  public IdSet() {
    d_set = new BitSet();
  }

  public IdSet(int sizeHint) {
    d_set = new BitSet(sizeHint);
  }

  public IdSet(Collection<? extends T> objs) {
    // The size is only a capacity hint for the bit set; larger ids still fit because BitSet grows.
    this(objs.size());
    addAll(objs);
  }

  @Override
  public Iterator<T> iterator() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean contains(Object o) {
    if (o instanceof IIdentifiable) {
      return d_set.get(((IIdentifiable) o).getId());
    } else {
      return false;
    }
  }

  @Override
  public boolean add(T e) {
    final int id = e.getId();
    if (!d_set.get(id)) {
      d_set.set(id);
      return true;
    } else {
      return false;
    }
  }


  @SuppressWarnings("unchecked")
  @Override
  public boolean addAll(Collection<? extends T> c) {
    if (c instanceof IdSet) {
      @SuppressWarnings("rawtypes")
      IdSet as = (IdSet) c;
      d_set.or(as.d_set);
      return true;
    } else {
      return super.addAll(c);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean retainAll(Collection<?> c) {
    if (c instanceof IdSet) {
      @SuppressWarnings("rawtypes")
      IdSet as = (IdSet) c;
      d_set.and(as.d_set);
      return true;
    } else {
      return super.retainAll(c);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean removeAll(Collection<?> c) {
    if (c instanceof IdSet) {
      @SuppressWarnings("rawtypes")
      IdSet as = (IdSet) c;
      d_set.andNot(as.d_set);
      return true;
    } else {
      // Loops over c calling remove rather than delegating to AbstractSet.removeAll, which may
      // iterate this set and so reach the unsupported iterator.
      boolean modified = false;
      for (Object o : c) {
        modified |= remove(o);
      }
      return modified;
    }
  }


@Override
  public boolean remove(Object o) {
    if (!(o instanceof IIdentifiable)) {
      return false;
    }
    IIdentifiable obj = (IIdentifiable) o;
    final int id = obj.getId();
    // The bit is read before clearing so the result tells whether the id was present.
    boolean set = d_set.get(id);
    d_set.clear(id);
    return set;
  }

  @Override
  public boolean isEmpty() {
    return d_set.isEmpty();
  }

  @Override
  public void clear() {
    d_set.clear();
  }

  @Override
  public int size() {
    return d_set.cardinality();
  }


}
