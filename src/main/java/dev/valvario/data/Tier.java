package dev.valvario.data;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single ranking. Codes come in as e.g. "LT3", "HT1", or retired as "RLT2"; internally we
 * always carry (number 1..9, position H/M/L/S, retired).
 */
public record Tier(int number, char position, boolean retired) {

    private static final Pattern CODE = Pattern.compile("^(R)?([HMLS])T([1-9])$");

    /** Builds a tier from a number and a position index: 0 is high, anything else low. Null outside 1..9. */
    public static Tier ofPos(int tier, int pos, boolean retired) {
        if (tier < 1 || tier > 9) return null;
        return new Tier(tier, pos == 0 ? 'H' : 'L', retired);
    }

    public static Tier parse(String code) {
        if (code == null) return null;
        Matcher m = CODE.matcher(code.trim().toUpperCase(Locale.ROOT));
        if (!m.matches()) return null;
        return new Tier(m.group(3).charAt(0) - '0', m.group(2).charAt(0), m.group(1) != null);
    }

    public String code() {
        return (retired ? "R" : "") + position + "T" + number;
    }

    /**
     * Scale where lower means stronger: T1 beats T2 in any form, HT beats MT beats LT within a
     * number, and a retired tier only loses to the same tier held actively.
     */
    public int rank() {
        int pos = switch (position) {
            case 'H' -> 0;
            case 'M' -> 1;
            case 'L' -> 2;
            default -> 3;
        };
        return ((number * 4 + pos) * 2) + (retired ? 1 : 0);
    }

    public Tier withRetired(boolean r) {
        return r == retired ? this : new Tier(number, position, r);
    }
}
