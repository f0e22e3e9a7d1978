/*
 * Orders codecs by descending priority: 990 against 980 gives -10, so 990 comes first.
 */
package com.norvanix.media.codec;

import java.util.Comparator;

public class PriorityComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return ((Codec) o2).getPriority() - ((Codec) o1).getPriority();
    }

}
