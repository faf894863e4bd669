// Stand-in for Minecraft's CommandSource (intermediary class_2172): the suggestion helpers that offer
// the candidates matching what has been typed.
package net.minecraft;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface class_2172 {
    /** suggestMatching: every candidate starting with the typed text (ignoring case, or after a "namespace:"). */
    static CompletableFuture<Suggestions> method_9264(Stream<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        candidates.filter(c -> matches(typed, c.toLowerCase(Locale.ROOT))).forEach(builder::suggest);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> method_9265(Iterable<String> candidates, SuggestionsBuilder builder) {
        return method_9264(StreamSupport.stream(candidates.spliterator(), false), builder);
    }

    private static boolean matches(String typed, String candidate) {
        int colon = candidate.indexOf(':');
        return candidate.startsWith(typed) || colon >= 0 && candidate.startsWith(typed, colon + 1);
    }
}
