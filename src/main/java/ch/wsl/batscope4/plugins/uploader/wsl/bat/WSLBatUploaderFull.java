/*
 * Uploads a sequence together with its recording. The sequence's JSON, built in the database by
 * sequence_to_json, is posted first, and the server's reply decides whether the audio follows as a
 * second POST to the same endpoint.
 */
package ch.wsl.batscope4.plugins.uploader.wsl.bat;

import ch.wsl.batscope4.api.util.PlatformUtils;

import java.net.HttpURLConnection;
import java.sql.Connection;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.pf4j.Extension;

@Extension
public class WSLBatUploaderFull extends WSLBatUploaderAbstract {

    public WSLBatUploaderFull()
    {
        // A per-class properties file may redirect this uploader. Without one, the shipped URL is
        // kept.
        override(PlatformUtils.getPropertiesFile(this.getClass().getCanonicalName(),this.getClass().getSimpleName()));
    }

    public boolean performUpload(long sequenceID, AudioInputStream ais, String username, String email, int key, Connection connection) throws Exception {
        HttpURLConnection http = constructHttp("sequence", username, email, key);
        writeData(http, getData("SELECT sequence_to_json(?)", connection, sequenceID));
        // A false "wav" flag in the reply triggers the audio upload, while true means only the
        // JSON is sent.
        if (!getResponse(http).getBoolean("wav")) {
            // Reuses the first request's URL so both parts reach the same endpoint. A new
            // connection is needed because each HttpURLConnection carries a single request.
            http = constructHttp(http.getURL(), "wav", username, email, key);
            AudioSystem.write(ais, AudioFileFormat.Type.WAVE,
                    http.getOutputStream());
            getResponse(http);
        }
        return true;
    }

    public String getName() {
        return super.getName() + "Full";
    }
}
