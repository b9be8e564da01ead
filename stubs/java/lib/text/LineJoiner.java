// Stand-in for lib.text.LineJoiner (origin unknown, no registry serves it; written from its caller,
// CaptionFragment.truncateToLines): joins a range of lines with a separator.
package lib.text;

public final class LineJoiner {
    private LineJoiner() {
    }

    /** Joins parts[start] to parts[end - 1] with separator between them; null parts count as "". */
    public static String join(String[] parts, String separator, int start, int end) {
        StringBuilder joined = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (i > start) {
                joined.append(separator);
            }
            if (parts[i] != null) {
                joined.append(parts[i]);
            }
        }
        return joined.toString();
    }
}
