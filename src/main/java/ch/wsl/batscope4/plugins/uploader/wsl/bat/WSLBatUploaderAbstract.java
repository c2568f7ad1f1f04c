/*
 * Holds the HTTP and database plumbing shared by the uploader extensions. Class loading reads the
 * endpoint from a bundled properties resource, and each instance copies it and may replace it
 * through override. An upload pulls one JSON string from the database with getData, opens a POST
 * with constructHttp, sends the text with writeData and checks the reply with getResponse. The
 * calls must run in that order because the body has to be written before the reply is read.
 */
package ch.wsl.batscope4.plugins.uploader.wsl.bat;

import ch.wsl.batscope4.api.upload.Uploader;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.stream.JsonParsingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared base for the four uploaders: a POST endpoint each, JSON-in, JSON-out, with Batscope-*
 * headers carrying the user identity.
 */
public abstract class WSLBatUploaderAbstract implements Uploader {
    private final static Logger logger = LoggerFactory.getLogger(WSLBatUploaderAbstract.class);

    /**
     * The shipped endpoint; each uploader starts from it, and its own override changes its url
     * alone.
     */
    private static URL shippedUrl;

    /**
     * Instance initialisers run after the static block, so this always starts as the shipped
     * endpoint. override may then replace it for this instance only.
     */
    private URL url = shippedUrl;

    private static final String URL = "url";

    static {
        // The resource is looked up next to this class in its package. Any failure, including a
        // missing resource or a missing "url" key, aborts class initialisation, so no uploader can
        // be created.
        try (InputStream is = WSLBatUploaderAbstract.class.getResourceAsStream("bat-uploader.properties")) {
            Properties props = new Properties();
            props.load(is);
            shippedUrl = new URL(props.getProperty(URL));
        } catch (Exception e) {
            throw new RuntimeException("Exception while reading URL from bat-uploader.properties:", e);
        }
        logger.info("Uploader using URL: " + shippedUrl);
    }

    /**
     * Any failure (no file, unreadable file, no "url" key, malformed URL) is swallowed and this
     * uploader's url stays in effect.
     */
    public void override(String OverridingFile)
    {
        try (FileInputStream fin = new FileInputStream(OverridingFile)){
            logger.info("Overriding parameters:"+OverridingFile);
            Properties props = new Properties();
            props.load(fin);
            url = new URL(props.getProperty(URL));
        }catch(Exception ignored){}
    }

    /**
     * Binds id to the single placeholder and returns the first column of the first row, such as
     * the JSON text produced by the function called in the SELECT.
     */
    static String getData(String sql, Connection connection, long id) throws SQLException {
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setLong(1, id);
            // Closing the statement closes the result set too.
            ResultSet resultSet = preparedStatement.executeQuery();
            resultSet.next();
            return resultSet.getString(1);
        }
    }

    /**
     * Uses this instance's url, which override may have changed from the shipped one.
     */
    HttpURLConnection constructHttp(String type, String username, String email, int key) throws Exception {
        return constructHttp(url, type, username, email, key);
    }

    /**
     * Only prepares the request, and nothing is sent until the body is written or the response is
     * read. The key travels as its decimal text, so 42 becomes "42".
     */
    static HttpURLConnection constructHttp(URL url, String type, String username, String email, int key) throws Exception {
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        // This is a JVM-wide system property, set again on every call, so it affects every
        // HttpURLConnection in the process and not just these uploads.
        System.setProperty("http.strictPostRedirect", "true");
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "application/octet-stream");
        http.setRequestProperty("Batscope-Type", type);
        http.setRequestProperty("Batscope-User-Name", username);
        http.setRequestProperty("Batscope-User-Email", email);
        http.setRequestProperty("Batscope-User-Key", "" + key);
        http.setDoOutput(true);
        return http;
    }

    /**
     * Encodes the text as ISO-8859-1, one byte per character. Closing the stream completes the
     * request body.
     */
    static void writeData(HttpURLConnection http, String data) throws IOException {
        try (BufferedOutputStream writer = new BufferedOutputStream(http.getOutputStream())) {
            writer.write(data.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Collects the reply lines without their line breaks and parses them as one JSON object. A
     * status of "error" becomes an exception carrying the server's message, and unparsable text is
     * reported with the raw reply attached.
     */
    static JsonObject getResponse(HttpURLConnection http) throws Exception {
        BufferedReader reader = new BufferedReader
                (new InputStreamReader(http.getInputStream()));
        StringBuffer responseBuffer = new StringBuffer();
        for (String line = ""; line != null; line = reader.readLine()) {
            responseBuffer.append(line);
        }
        reader.close();
        String responseString = responseBuffer.toString();
        try {
            JsonObject response = Json.createReader(new StringReader(responseString)).readObject();
            if (response.getString("status").equals("error")) {
                throw new RuntimeException("Server returned error status: " + response.getString("message"));
            }
            return response;
        } catch (JsonParsingException e) {
            throw new RuntimeException("Could not parse response: " + responseString, e);
        }
    }

    /**
     * This is only the prefix, and each uploader appends its variant, giving for example "WSL Bat
     * - Light".
     */
    public String getName() {
        return "WSL Bat - ";
    }

    /**
     * Author and version both come from the plugin descriptor and stay null until the plugin
     * object has been constructed.
     */
    public String getAuthor() {
        return WSLBatUploaderPlugin.getProvider();
    }

    public String getVersion() {
        return WSLBatUploaderPlugin.getVersion();
    }
}
