package si.garratia.inuit.android.util;

import si.garratia.inuit.android.log.Logger2;

/**
 * Utils for working with response headers.
 */
public class ContentRangeUtils {

    /**
     * Checks if the length in the range response matches the expected actual data length. It does so
     * by just comparing the first digits in the content range header that are present after "bytes".
     *
     * @param actualLength the actual received data length that should match the expected length in
     *                     the response
     * @param responseContentRange the response content range header to be checked
     * @return true if the length in response header matches the actual length
     */
    public static boolean matchesContentRangeLength(long actualLength, String responseContentRange) {
        Long rangeLength;

        // TODO: is returned length really the received length and can this be easily parsed up to
        // first non digit?
        int bytesIndex = responseContentRange.indexOf("bytes ");

        // Ignore any invalid range
        if (bytesIndex < 0 || bytesIndex + 6 >= responseContentRange.length()) {
            return false;
        }

        StringBuilder sb = new StringBuilder();

        // A null header throws before this point.
        String rangeString = responseContentRange.substring(bytesIndex + 6);

        // Read all digits
        for (int i = 0; i < rangeString.length(); i++) {
            char c = rangeString.charAt(i);

            if (Character.isDigit(c)) {
                sb.append(c);
            } else {
                break;
            }
        }

        if (sb.length() <= 0) {
            return false;
        }

        try {
            rangeLength = Long.parseLong(sb.toString());
        } catch (NumberFormatException ex) {
            Logger2.debug(ex.toString());
            return false;
        }

        return actualLength == rangeLength;
    }
}
