/*
 * Puts the sender's left tier tag in front of the sender's name in incoming chat messages. The
 * message text is scanned for online player names of three or more characters that appear as whole
 * words near the start and are followed by a sender separator. The earliest such match wins, and
 * the tag is spliced in at that offset while each text segment keeps its original style.
 */
package dev.valvario.tag;

import dev.valvario.ValvaRio;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class ChatTags {
    /**
     * Names must start within the first 48 characters to count as the sender.
     */
    private static final int MAX_PREFIX = 48;

    private ChatTags() {
    }

    public static Component decorate(Component message) {
        if (message == null || !ValvaRio.config().enabled || !ValvaRio.config().chat) return message;

        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) return message;

        String text = message.getString();
        // Shorter texts cannot hold a name of the minimum length of three.
        if (text.length() < 3) return message;

        UUID best = null;
        // The start of 49 (or the text length, if shorter) accepts a name at index 48 at most;
        // each accepted match lowers the limit, so the earliest position wins.
        int bestAt = Math.min(text.length(), MAX_PREFIX + 1);

        for (PlayerInfo info : connection.getOnlinePlayers()) {
            String name = info.getProfile().name();
            if (name == null || name.length() < 3) continue;

            int at = wordIndex(text, name, bestAt);
            if (at < 0 || at >= bestAt) continue;

            // The name must be followed by a separator; otherwise it is only a mention in the
            // message body.
            if (!sender(text, at + name.length())) continue;

            bestAt = at;
            best = info.getProfile().id();
        }

        // Only players with stored tier data are decorated.
        if (best == null || !ValvaRio.tagged(best)) return message;
        Component tag = Tags.left(best);
        return tag == null ? message : insert(message, bestAt, tag);
    }

    private static boolean sender(String text, int end) {
        int i = end;
        // Skips up to four spaces or closing brackets. In "[Steve] : hi" the end offset points at
        // ']', "] " is skipped, and ':' is found.
        while (i < text.length() && i < end + 4
                && (text.charAt(i) == ' ' || text.charAt(i) == ']' || text.charAt(i) == ')')) {
            i++;
        }
        if (i >= text.length()) return false;
        char c = text.charAt(i);
        return c == ':' || c == '>' || c == '»' || c == '›' || c == '→'
                || c == '|' || c == '⇒' || c == '➤';
    }

    private static Component insert(Component message, int at, Component tag) {
        MutableComponent out = Component.empty();
        // A one-element array lets the visitor lambda keep a running character offset across the
        // styled parts.
        int[] pos = {0};

        message.visit((style, part) -> {
            int start = pos[0];
            int end = start + part.length();
            // Only the part that contains the insert offset is split; the tag goes between its two
            // halves, and both halves keep the part's style.
            if (at >= start && at < end) {
                if (at > start) out.append(Component.literal(part.substring(0, at - start)).setStyle(style));
                out.append(tag);
                out.append(Component.literal(part.substring(at - start)).setStyle(style));
            } else {
                out.append(Component.literal(part).setStyle(style));
            }
            pos[0] = end;
            // Returning empty makes visit continue through all parts.
            return Optional.empty();
        }, Style.EMPTY);

        return out;
    }

    private static int wordIndex(String text, String name, int limit) {
        for (int from = 0; ; ) {
            int at = text.indexOf(name, from);
            if (at < 0 || at >= limit) return -1;

            int end = at + name.length();
            // A match counts only when it is not touching a letter, digit or underscore. In
            // "xSteve:" the name is rejected and the search resumes one character later.
            if ((at == 0 || !nameChar(text.charAt(at - 1))) && (end == text.length() || !nameChar(text.charAt(end)))) {
                return at;
            }
            from = at + 1;
        }
    }

    private static boolean nameChar(char c) {
        return c == '_' || Character.isLetterOrDigit(c);
    }
}
