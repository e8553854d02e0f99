/* Stand-in for the companion library's bundled immutable-list helper (working replacement). */
package kd.wtc.wtbs.common.util.third.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ImmutableList {

    private ImmutableList() {
    }

    /** An unmodifiable list of the elements, in order. */
    @SafeVarargs
    public static <E> List<E> of(E... elements) {
        return elements == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(Arrays.asList(elements)));
    }
}
