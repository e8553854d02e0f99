/* Stand-in for the companion library's bundled list helpers (working replacement: mutable results). */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class Lists {

    private Lists() {
    }

    /** A mutable, empty list. */
    public static <E> ArrayList<E> newArrayListWithExpectedSize(int expectedSize) {
        return new ArrayList<>(Math.max(expectedSize, 0));
    }

    /** A mutable list of the elements, in order. */
    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements) {
        ArrayList<E> list = new ArrayList<>(elements == null ? 0 : elements.length);
        if (elements != null) {
            Collections.addAll(list, elements);
        }
        return list;
    }

    /** A mutable list of the elements, in iteration order; null gives an empty list. */
    public static <E> ArrayList<E> newArrayList(Iterable<? extends E> elements) {
        if (elements instanceof Collection) {
            return new ArrayList<>((Collection<? extends E>) elements);
        }
        ArrayList<E> list = new ArrayList<>();
        if (elements != null) {
            for (E element : elements) {
                list.add(element);
            }
        }
        return list;
    }

    /**
     * Consecutive sublists of the given size (the last may be shorter), as copies; null gives an
     * empty list.
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("size must be positive: " + size);
        }
        List<List<T>> parts = new ArrayList<>();
        if (list == null) {
            return parts;
        }
        for (int from = 0; from < list.size(); from += size) {
            parts.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return parts;
    }
}
