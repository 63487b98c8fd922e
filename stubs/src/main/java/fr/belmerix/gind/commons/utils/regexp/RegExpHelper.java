// Stand-in for the platform's commons-utils: names made safe for regular expressions.
package fr.belmerix.gind.commons.utils.regexp;

public class RegExpHelper {

    public static String toRegexFriendlyName(String name) {
        return name == null ? null : name.replaceAll("\\W", "_");
    }
}
