// Stand-in for Minecraft's language table: en_us.json files from assets/<namespace>/lang on the classpath.
package net.minecraft.locale;

import java.io.InputStream;
import java.net.URL;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.yaml.snakeyaml.Yaml;

/**
 * Translations here come only from en_us.json files on the classpath, loaded on demand for the
 * namespaces guessed from a key's first two dotted parts. Minecraft instead fills its table from
 * the selected language's resources.
 */
public final class Language {
    private static final Language INSTANCE = new Language();
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private final Map<String, String> table = new HashMap<>();
    private final Set<String> loaded = new HashSet<>();

    private Language() {}

    public static Language getInstance() { return INSTANCE; }

    /** The translation of key with %s / %1$s / %% replaced by the args; an unknown key gives the key. */
    public String format(String key, Object[] args) {
        String pattern = lookup(key);
        if (pattern == null) return key;
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0, last = 0;
        while (m.find()) {
            sb.append(pattern, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) { sb.append('%'); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            sb.append(index >= 0 && index < args.length ? argString(args[index]) : "");
        }
        return sb.append(pattern.substring(last)).toString();
    }

    private static String argString(Object arg) {
        return arg instanceof net.minecraft.network.chat.Component c ? c.getString() : String.valueOf(arg);
    }

    private String lookup(String key) {
        load("minecraft");
        String[] parts = key.split("\\.");
        if (parts.length > 1) load(parts[1]);
        load(parts[0]);
        return table.get(key);
    }

    private void load(String namespace) {
        if (!loaded.add(namespace) || !namespace.matches("[a-z0-9_.-]+")) return;
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = Language.class.getClassLoader();
            Enumeration<URL> urls = cl.getResources("assets/" + namespace + "/lang/en_us.json");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    Object json = new Yaml().load(in);
                    if (json instanceof Map<?, ?> map) map.forEach((k, v) -> { if (v instanceof String s) table.put((String) k, s); });
                }
            }
        } catch (Exception e) {
            System.err.println("[lang] failed to load " + namespace + ": " + e);
        }
    }
}
