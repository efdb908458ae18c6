/*
 * Orders strings by Unicode code point rather than by UTF-16 char, so supplementary characters
 * sort by their full value; when one string is a prefix of the other, the shorter one sorts first.
 */
package app.bridge;

import java.util.Comparator;

public final class CodePointComparator implements Comparator<String> {
    @Override public int compare(String first, String second) {
        int[] firstPoints = first.codePoints().toArray(), secondPoints = second.codePoints().toArray();
        for (int index = 0; index < Math.min(firstPoints.length, secondPoints.length); index++) {
            if (firstPoints[index] != secondPoints[index]) {
                return Integer.compare(firstPoints[index], secondPoints[index]);
            }
        }
        return Integer.compare(firstPoints.length, secondPoints.length);
    }
}
