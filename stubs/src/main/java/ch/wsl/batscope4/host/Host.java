package ch.wsl.batscope4.host;

import ch.wsl.batscope4.api.upload.Uploader;

import java.nio.file.Paths;

import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginManager;

/**
 * Stand-in for the host program: loads the plug-in jar named first on the command line with PF4J
 * and lists its uploaders.
 */
public class Host {

    public static void main(String[] args) {
        PluginManager manager = new DefaultPluginManager();
        String pluginId = manager.loadPlugin(Paths.get(args[0]));
        manager.startPlugin(pluginId);
        System.out.println(manager.getPlugin(pluginId).getPlugin());
        for (Uploader uploader : manager.getExtensions(Uploader.class, pluginId)) {
            System.out.println(uploader.getName() + ", author " + uploader.getAuthor() + ", version " + uploader.getVersion());
        }
    }
}
