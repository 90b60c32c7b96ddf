// Stand-in for Minecraft's recipe manager: the recipes found at data/<namespace>/recipe/*.json on the classpath, by id.
package net.minecraft.world.item.crafting;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private static final Pattern RECIPE = Pattern.compile("data/([a-z0-9_.-]+)/recipe/([a-z0-9_./-]+)\\.json");
    private Map<ResourceLocation, RecipeHolder<?>> byId = new LinkedHashMap<>();

    public Collection<RecipeHolder<?>> getRecipes() { return Collections.unmodifiableCollection(byId.values()); }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> map = new LinkedHashMap<>();
        for (RecipeHolder<?> recipe : recipes) map.put(recipe.id(), recipe);
        byId = map;
    }

    public record JsonRecipe(String json) implements Recipe<Object> {}

    /** Scans the classpath roots (java.class.path, jar manifests' Class-Path, URL class loaders, "data" resources). */
    public static RecipeManager fromClasspath() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) if (!entry.isEmpty()) roots.add(Path.of(entry));
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        for (ClassLoader cl = context; cl != null; cl = cl.getParent())
            if (cl instanceof URLClassLoader ucl) for (URL url : ucl.getURLs()) addUrl(roots, url.toString());
        try {
            ClassLoader cl = context != null ? context : RecipeManager.class.getClassLoader();
            for (URL url : Collections.list(cl.getResources("data"))) addUrl(roots, url.toString());
        } catch (IOException ignored) {}
        Map<ResourceLocation, RecipeHolder<?>> found = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        Set<Path> seen = new HashSet<>();
        for (Path root : roots) scan(root, found, seen);
        RecipeManager manager = new RecipeManager();
        manager.replaceRecipes(found.values());
        return manager;
    }

    private static void addUrl(Set<Path> roots, String url) {
        try {
            if (url.startsWith("jar:")) url = url.substring(4, url.indexOf("!/"));
            else if (url.endsWith("/data") || url.endsWith("/data/")) url = url.substring(0, url.lastIndexOf("/data"));
            if (url.startsWith("file:")) roots.add(Paths.get(new java.net.URI(url)));
        } catch (Exception ignored) {}
    }

    private static void scan(Path root, Map<ResourceLocation, RecipeHolder<?>> found, Set<Path> seen) {
        Path path = root.toAbsolutePath().normalize();
        if (!seen.add(path) || !Files.exists(path)) return;
        if (Files.isDirectory(path)) {
            Path data = path.resolve("data");
            if (!Files.isDirectory(data)) return;
            try (Stream<Path> files = Files.walk(data)) {
                files.filter(Files::isRegularFile).forEach(f -> {
                    String rel = path.relativize(f).toString().replace(File.separatorChar, '/');
                    try { add(rel, Files.readString(f), found); } catch (IOException ignored) {}
                });
            } catch (IOException ignored) {}
            return;
        }
        try (JarFile jar = new JarFile(path.toFile())) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (!entry.isDirectory() && RECIPE.matcher(entry.getName()).matches())
                    add(entry.getName(), new String(jar.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8), found);
            }
            Manifest manifest = jar.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            if (classPath != null) for (String ref : classPath.trim().split("\\s+")) {
                if (ref.isEmpty()) continue;
                try {
                    URL url = new URL(path.toUri().toURL(), ref);
                    if (url.getProtocol().equals("file")) scan(Paths.get(url.toURI()), found, seen);
                } catch (Exception ignored) {}
            }
        } catch (IOException ignored) {}
    }

    private static void add(String relative, String json, Map<ResourceLocation, RecipeHolder<?>> found) {
        Matcher m = RECIPE.matcher(relative);
        if (!m.matches()) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2));
        found.putIfAbsent(id, new RecipeHolder<>(id, new JsonRecipe(json)));
    }
}
