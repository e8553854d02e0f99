/* Stand-in for the companion library's bundled set helpers (working replacement: mutable results). */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

public final class Sets {

    private Sets() {
    }

    /** A mutable, empty set sized for the expected number of elements. */
    public static <E> HashSet<E> newHashSetWithExpectedSize(int expectedSize) {
        return new HashSet<>(capacity(expectedSize));
    }

    /** A mutable, empty insertion-ordered set sized for the expected number of elements. */
    public static <E> LinkedHashSet<E> newLinkedHashSetWithExpectedSize(int expectedSize) {
        return new LinkedHashSet<>(capacity(expectedSize));
    }

    /** A mutable set of the elements (none gives an empty set). */
    @SafeVarargs
    public static <E> HashSet<E> newHashSet(E... elements) {
        HashSet<E> set = new HashSet<>(capacity(elements == null ? 0 : elements.length));
        if (elements != null) {
            Collections.addAll(set, elements);
        }
        return set;
    }

    /** A mutable set of the elements; null gives an empty set. */
    public static <E> HashSet<E> newHashSet(Iterable<? extends E> elements) {
        if (elements instanceof Collection) {
            return new HashSet<>((Collection<? extends E>) elements);
        }
        HashSet<E> set = new HashSet<>();
        if (elements != null) {
            for (E element : elements) {
                set.add(element);
            }
        }
        return set;
    }

    /** Hash capacity that holds the expected number of entries without rehashing. */
    static int capacity(int expectedSize) {
        if (expectedSize < 3) {
            return Math.max(expectedSize, 0) + 1;
        }
        return expectedSize < (1 << 30) ? (int) (expectedSize / 0.75F + 1.0F) : Integer.MAX_VALUE;
    }
}
