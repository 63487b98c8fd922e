// Stand-in for the platform's commons-utils: list helpers.
package fr.belmerix.gind.commons.utils.list;

import java.util.*;

public class ListUtil {

    public static <T> List<T> deleteDuplicate(List<T> list) {
        return new ArrayList<>(new LinkedHashSet<>(list));
    }
}
