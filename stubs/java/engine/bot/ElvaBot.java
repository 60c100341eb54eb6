package engine.bot;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for the AIML chat engine: answers a question with the template of the first category
 * whose pattern matches it. Patterns without wildcards are tried first, then those with more
 * literal words; "*" and "_" stand for one or more words; case and punctuation are ignored. The
 * answer is a JSON object holding the template text under the "" key, or an empty object when
 * nothing matches.
 */
public class ElvaBot {
    private final List<String[]> categories;

    ElvaBot(List<String[]> categories) {
        this.categories = categories;
    }

    public String query(String question) {
        String input = normalize(question);
        for (String[] category : categories) {
            if (toRegex(category[0]).matcher(input).matches()) {
                return new JSONObject(java.util.Collections.singletonMap("", category[1])).toString();
            }
        }
        return "{}";
    }

    static String normalize(String text) {
        return text.toUpperCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}*_\\s]", " ").trim()
                .replaceAll("\\s+", " ");
    }

    static int literalWords(String pattern) {
        int count = 0;
        for (String word : pattern.split(" ")) {
            if (!word.equals("*") && !word.equals("_")) {
                count++;
            }
        }
        return pattern.contains("*") || pattern.contains("_") ? count : Integer.MAX_VALUE;
    }

    private static Pattern toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String word : pattern.split(" ")) {
            if (regex.length() > 0) {
                regex.append(' ');
            }
            regex.append(word.equals("*") || word.equals("_") ? ".+" : Pattern.quote(word));
        }
        return Pattern.compile(regex.toString());
    }
}
