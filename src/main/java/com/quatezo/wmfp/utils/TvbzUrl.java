/*
 * Checks a URL string against each domain in TvbzDomains with a whole-string regex match.
 */
package com.quatezo.wmfp.utils;

public final class TvbzUrl {
    public static final String[] TvbzDomains = {"quatezo.net", "quatezo.com"};

    private TvbzUrl(){}

    public static boolean isUrlOwnedByTvbz(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }

        for (String d : TvbzDomains) {
            if (d != null && !d.isEmpty()) {
                String regex = "(https?://)?([\\d\\w\\-_]+\\.)?"
                        + d.replace(".", "\\.")
                        + "(:\\d{1,5})?(/.*)?";
                if (s.matches(regex)) {
                    return true;
                }
            }
        }

        return false;
    }
}
