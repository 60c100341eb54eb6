package engine.bot;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the AIML chat engine's loader: reads the {@code .aiml} files that the SDK
 * downloaded to {@code <dir>aiml/<language>/} ({@code <category>} with {@code <pattern>} and
 * {@code <template>}) and builds an {@link ElvaBot} over them.
 */
public class ElvaBotFactory {

    /**
     * @param dir the SDK's download folder, ending with a separator
     * @param appId the app whose files these are
     * @param language the language folder the files were saved to
     * @return the bot, or null when the folder holds no category
     */
    public ElvaBot create(String dir, String appId, String language) {
        File[] files = new File(dir + "aiml/" + language).listFiles((d, name) -> name.endsWith(".aiml"));
        List<String[]> categories = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                readCategories(file, categories);
            }
        }
        if (categories.isEmpty()) {
            return null;
        }
        categories.sort(Comparator.comparingInt((String[] c) -> ElvaBot.literalWords(c[0])).reversed());
        return new ElvaBot(categories);
    }

    /** Nothing is cached between two calls of create. */
    public void reset() {
    }

    private static void readCategories(File file, List<String[]> categories) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            NodeList nodes = document.getElementsByTagName("category");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element category = (Element) nodes.item(i);
                String pattern = category.getElementsByTagName("pattern").item(0).getTextContent();
                String template = category.getElementsByTagName("template").item(0).getTextContent();
                categories.add(new String[] {ElvaBot.normalize(pattern), template.trim()});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
