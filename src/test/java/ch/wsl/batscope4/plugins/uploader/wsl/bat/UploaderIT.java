/*
 * Integration test that loads the built plug-in jar through a PF4J manager and runs its uploaders
 * against a local upload server and a PostgreSQL database. start() runs once before all tests and
 * fills the shared static state: the manager, the plug-in id, the uploaders keyed by name, the
 * connection and the received folder. Each test calls performUpload through upload() and then
 * inspects the ID.json and ID.wav files that the server wrote. The tests therefore depend on that
 * file layout and on what the database holds after the schema script runs.
 */
package ch.wsl.batscope4.plugins.uploader.wsl.bat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.wsl.batscope4.api.upload.Uploader;
import ch.wsl.batscope4.host.UploadServer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginManager;

/**
 * Loads the built plug-in jar with PF4J, as the host does, and uploads from the stand-in database
 * to the upload-server stand-in at the shipped url.
 */
class UploaderIT {
    /**
     * One manager for the whole class, so the plug-in is loaded and started only once.
     */
    static PluginManager manager = new DefaultPluginManager();
    static String pluginId;
    /**
     * Keyed by getName(), which the tests use to pick an uploader; a TreeMap keeps the keys
     * sorted.
     */
    static Map<String, Uploader> uploaders = new TreeMap<>();
    static Connection connection;
    /**
     * A static temporary folder shared by all tests: it holds the settings files and, under it,
     * the folders the servers write into.
     */
    @TempDir
    static Path settings;
    static Path received;

    @BeforeAll
    static void start() throws Exception {
        // Set before any upload, so that settings files are looked up in the temporary folder
        // rather than the working directory.
        System.setProperty("batscope.settings", settings.toString());
        received = settings.resolve("received");
        // Port 8765 is where uploads land when no settings file overrides the url, which the
        // missing-file case of the settings test relies on.
        UploadServer.start(8765, received);
        // The JDBC_URL environment variable overrides the default local database.
        connection = DriverManager.getConnection(System.getenv().getOrDefault("JDBC_URL", "jdbc:postgresql://127.0.0.1:5432/test?user=postgres"));
        // The whole schema script runs as a single statement.
        connection.createStatement().execute(Files.readString(Paths.get("stubs/schema.sql")));
        // The jar path is relative to the working directory, so the jar must already have been
        // built.
        pluginId = manager.loadPlugin(Paths.get("target/wsl-bat-uploader.jar"));
        manager.startPlugin(pluginId);
        // Only the jar's own extensions: the same classes are on the test classpath too.
        for (Uploader uploader : manager.getExtensions(Uploader.class, pluginId)) {
            // An uploader with a duplicate name would replace the earlier one; the first test
            // checks that there are four distinct names.
            uploaders.put(uploader.getName(), uploader);
        }
    }

    /**
     * The user name and key 42 are fixed, and only the email varies, because the server rejects an
     * empty email.
     */
    static boolean upload(Uploader uploader, long sequenceID, AudioInputStream ais, String email) throws Exception {
        return uploader.performUpload(sequenceID, ais, "Anna", email, 42, connection);
    }

    /**
     * 800 zero bytes at 16-bit mono are 400 frames, that is 0.05 s at 8000 Hz.
     */
    static AudioInputStream wav() {
        return new AudioInputStream(new ByteArrayInputStream(new byte[800]), new AudioFormat(8000, 16, 1, true, false), 400);
    }

    @Test
    void hostFindsFourUploadersWithTheDescriptorsAuthorAndVersion() {
        // Compares the plug-in object's toString, so this checks the descriptor values as the
        // plug-in formats them.
        assertEquals("WSLBatUploaderPlugin{version=1.0.0, provider=WSL, description=Uploads recorded bat sequences to the WSL upload server}",
                manager.getPlugin(pluginId).getPlugin().toString());
        // Set equality ignores the TreeMap's order.
        assertEquals(Set.of("WSL Bat - Full", "WSL Bat - Full (anonymous)", "WSL Bat - Light", "WSL Bat - Light (anonymous)"), uploaders.keySet());
        for (Uploader uploader : uploaders.values()) {
            assertEquals("WSL", uploader.getAuthor());
            assertEquals("1.0.0", uploader.getVersion());
        }
    }

    @Test
    void fullSendsTheSequenceAndItsWavWhileTheServerLacksIt() throws Exception {
        assertTrue(upload(uploaders.get("WSL Bat - Full"), 1, wav(), "anna@example.org"));
        assertTrue(Files.readString(received.resolve("1.json")).contains("\"recordist\":\"Anna Muster\""));
        // 400 frames, as wav() gives, so the whole stream reached the server.
        assertEquals(400, AudioSystem.getAudioFileFormat(received.resolve("1.wav").toFile()).getFrameLength());
        // The server now has the audio, so no stream is read.
        assertTrue(upload(uploaders.get("WSL Bat - Full"), 1, null, "anna@example.org"));
    }

    @Test
    void fullAnonymousSendsTheSequenceWithoutRecordistOrPlaceAndItsWav() throws Exception {
        // The return value is ignored; only the stored files are checked.
        upload(uploaders.get("WSL Bat - Full (anonymous)"), 2, wav(), "anna@example.org");
        String json = Files.readString(received.resolve("2.json"));
        assertTrue(json.contains("Myotis daubentonii"));
        assertFalse(json.contains("Anna Muster") || json.contains("latitude"));
        assertTrue(Files.exists(received.resolve("2.wav")));
    }

    @Test
    void lightSendsTheSequenceOnly() throws Exception {
        // The Light uploader is given a stream too, yet the server receives no wav.
        upload(uploaders.get("WSL Bat - Light"), 3, wav(), "anna@example.org");
        assertTrue(Files.readString(received.resolve("3.json")).contains("Beat Keller"));
        assertFalse(Files.exists(received.resolve("3.wav")));
    }

    @Test
    void lightAnonymousSendsTheSequenceWithoutRecordistOnly() throws Exception {
        // Reuses ID 3, so 3.json is overwritten; the assertion reads it right after this upload.
        upload(uploaders.get("WSL Bat - Light (anonymous)"), 3, wav(), "anna@example.org");
        assertFalse(Files.readString(received.resolve("3.json")).contains("Beat Keller"));
        assertFalse(Files.exists(received.resolve("3.wav")));
    }

    @Test
    void ownSettingsFileMovesUploadsAndABadOrMissingOneKeepsTheShippedUrl() throws Exception {
        // Port 0 lets the system pick a free port, which the moved url then names.
        HttpServer other = UploadServer.start(0, settings.resolve("other"));
        // Named after the class's simple name in the batscope.settings folder, where PlatformUtils
        // looks for it.
        Path file = settings.resolve("WSLBatUploaderLight.properties");
        String moved = "url=http://localhost:" + other.getAddress().getPort() + "/upload";
        // The cases run in this order: a url to the other server, an unusable url, then no file at
        // all. A null content means the file is deleted, which works because the earlier cases
        // created it.
        for (String content : new String[] {moved, "url=no url", null}) {
            if (content == null) {
                Files.delete(file);
            } else {
                Files.writeString(file, content);
            }
            Files.deleteIfExists(received.resolve("3.json"));
            // Built directly from the test classpath, not taken from the plug-in, for each case.
            upload(new WSLBatUploaderLight(), 3, wav(), "anna@example.org");
            // deleteIfExists gives true only if the file existed, so this both checks where the
            // upload landed and clears it; the content serves as the failure message.
            assertTrue(Files.deleteIfExists((moved.equals(content) ? settings.resolve("other") : received).resolve("3.json")), content);
        }
        other.stop(0);
    }

    @Test
    void errorRepliesThrow() throws Exception {
        // An empty email makes the server reply with an error status, which the uploader turns
        // into a RuntimeException carrying the server's message.
        Exception e = assertThrows(RuntimeException.class, () -> upload(uploaders.get("WSL Bat - Light"), 3, wav(), ""));
        assertEquals("Server returned error status: User name and email are required", e.getMessage());

        HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        plain.createContext("/", exchange -> {
            // The length of 8 matches the 8 bytes of "Not JSON".
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("Not JSON".getBytes());
            exchange.close();
        });
        plain.start();
        Path file = settings.resolve("WSLBatUploaderLight.properties");
        // Redirects the Light uploader to the server that does not answer in JSON.
        Files.writeString(file, "url=http://localhost:" + plain.getAddress().getPort() + "/upload");
        e = assertThrows(RuntimeException.class, () -> upload(new WSLBatUploaderLight(), 3, wav(), "anna@example.org"));
        assertEquals("Could not parse response: Not JSON", e.getMessage());
        plain.stop(0);

        // The upload server has nothing at this path and answers 404.
        Files.writeString(file, "url=http://localhost:8765/elsewhere");
        // Here an IOException is expected rather than a RuntimeException.
        assertThrows(IOException.class, () -> upload(new WSLBatUploaderLight(), 3, wav(), "anna@example.org"));
    }
}
