/*
 * Joins underscore-separated parts into one upper camel case word; a name with no underscores just
 * gets its first letter uppercased, and a null name throws.
 */
package cn.obritor.common.data;

public class StringUtils {
    /**
     * Underscore name to upper camel case: "back_label%d" gives "BackLabel%d". Only the first letter
     * of each part is changed.
     */
    public static String upperHump(String name) {
        StringBuilder sb = new StringBuilder();
        for (String part : name.split("_")) {
            // Leading or doubled underscores give empty parts, which are skipped, so "__a_b_"
            // becomes "AB" (split drops the trailing empty part itself).
            if (!part.isEmpty()) {
                sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return sb.toString();
    }
}
