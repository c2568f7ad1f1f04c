package ch.wsl.batscope4.host;

import ch.wsl.batscope4.api.upload.Uploader;

import java.io.File;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginManager;

/**
 * Stand-in for the host program: loads the plug-in jar named first on the command line with PF4J
 * and lists its uploaders. Given also JDBC_URL UPLOADER SEQUENCE_ID WAV_FILE NAME EMAIL KEY, it
 * runs that upload.
 */
public class Host {

    public static void main(String[] args) {
        PluginManager manager = new DefaultPluginManager();
        String pluginId = manager.loadPlugin(Paths.get(args[0]));
        manager.startPlugin(pluginId);
        System.out.println(manager.getPlugin(pluginId).getPlugin());
        for (Uploader uploader : manager.getExtensions(Uploader.class, pluginId)) {
            System.out.println(uploader.getName() + ", author " + uploader.getAuthor() + ", version " + uploader.getVersion());
            if (args.length == 8 && uploader.getName().equals(args[2])) {
                try (Connection connection = DriverManager.getConnection(args[1]);
                        AudioInputStream ais = AudioSystem.getAudioInputStream(new File(args[4]))) {
                    System.out.println("Upload returned " + uploader.performUpload(Long.parseLong(args[3]), ais, args[5], args[6], Integer.parseInt(args[7]), connection));
                } catch (Exception e) {
                    System.out.println("Upload failed: " + e.getMessage());
                }
            }
        }
    }
}
