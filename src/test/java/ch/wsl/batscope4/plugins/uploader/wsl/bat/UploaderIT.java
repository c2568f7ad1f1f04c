package ch.wsl.batscope4.plugins.uploader.wsl.bat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.wsl.batscope4.api.upload.Uploader;

import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginManager;

/**
 * Loads the built plug-in jar with PF4J, as the host does.
 */
class UploaderIT {
    static PluginManager manager = new DefaultPluginManager();
    static String pluginId;
    static Map<String, Uploader> uploaders = new TreeMap<>();

    @BeforeAll
    static void loadPlugin() {
        pluginId = manager.loadPlugin(Paths.get("target/wsl-bat-uploader.jar"));
        manager.startPlugin(pluginId);
        // Only the jar's own extensions: the same classes are on the test classpath too.
        for (Uploader uploader : manager.getExtensions(Uploader.class, pluginId)) {
            uploaders.put(uploader.getName(), uploader);
        }
    }

    @Test
    void hostFindsFourUploadersWithTheDescriptorsAuthorAndVersion() {
        assertEquals("WSLBatUploaderPlugin{version=1.0.0, provider=WSL, description=Uploads recorded bat sequences to the WSL upload server}",
                manager.getPlugin(pluginId).getPlugin().toString());
        assertEquals(Set.of("WSL Bat - Full", "WSL Bat - Full (anonymous)", "WSL Bat - Light", "WSL Bat - Light (anonymous)"), uploaders.keySet());
        for (Uploader uploader : uploaders.values()) {
            assertEquals("WSL", uploader.getAuthor());
            assertEquals("1.0.0", uploader.getVersion());
        }
    }
}
