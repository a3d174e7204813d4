/*
 * Creates empty ArrayLists, and treats a null list as empty so callers can skip a separate null
 * check.
 */
package com.calretec.action.util;

import java.util.ArrayList;
import java.util.List;

/** List shorthands of the older screens. */
public class JListKit {

    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList<T>();
    }

    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
