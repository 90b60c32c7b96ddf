// Stand-in for Minecraft's recipe manager: the recipes found at data/<namespace>/recipe/*.json on the classpath, by id.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private static final Pattern RECIPE = Pattern.compile("([a-z0-9_.-]+)/recipe/([a-z0-9_./-]+)\\.json");
    private Map<ResourceLocation, RecipeHolder<?>> byId = new LinkedHashMap<>();

    public Collection<RecipeHolder<?>> getRecipes() { return Collections.unmodifiableCollection(byId.values()); }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> map = new LinkedHashMap<>();
        for (RecipeHolder<?> recipe : recipes) map.put(recipe.id(), recipe);
        byId = map;
    }

    /**
     * Each recipe is just its raw JSON text here; Minecraft parses recipes into typed objects.
     */
    public record JsonRecipe(String json) implements Recipe<Object> {}

    /** The recipes under each "data" folder on the classpath, in directories and jars alike. */
    public static RecipeManager fromClasspath() {
        // Recipes are sorted by id text, and when an id appears under several classpath roots the
        // first one found is kept.
        Map<ResourceLocation, RecipeHolder<?>> found = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        try {
            // Minecraft loads recipes from data packs on reload, not by scanning the class path.
            for (URL url : Collections.list(RecipeManager.class.getClassLoader().getResources("data"))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException ignored) {}
                }
                Path data = Path.of(uri);
                try (Stream<Path> files = Files.walk(data)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Matcher m = RECIPE.matcher(data.relativize(file).toString().replace('\\', '/'));
                        if (!m.matches()) continue;
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2));
                        found.putIfAbsent(id, new RecipeHolder<>(id, new JsonRecipe(Files.readString(file))));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the recipes", e);
        }
        RecipeManager manager = new RecipeManager();
        manager.replaceRecipes(found.values());
        return manager;
    }
}
