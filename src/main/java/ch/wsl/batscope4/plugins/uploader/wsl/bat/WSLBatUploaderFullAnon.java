/*
 * Runs the same two-step upload as the full variant, but the JSON comes from sequence_to_json_anon
 * instead of sequence_to_json. The user name, email and key are still sent in the request headers
 * of both requests.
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
public class WSLBatUploaderFullAnon extends WSLBatUploaderAbstract {

    public WSLBatUploaderFullAnon()
    {
        // Same override rule as the other uploaders: a missing or bad file leaves the shipped URL
        // unchanged.
        override(PlatformUtils.getPropertiesFile(this.getClass().getCanonicalName(),this.getClass().getSimpleName()));
    }

    public boolean performUpload(long sequenceID, AudioInputStream ais, String username, String email, int key,
            Connection connection) throws Exception {
        HttpURLConnection http = constructHttp("sequence", username, email, key);
        writeData(http, getData("SELECT sequence_to_json_anon(?)", connection, sequenceID));
        // The reply's "wav" flag decides the second request: false sends the recording as WAVE
        // data, and true ends the upload after the JSON.
        if (!getResponse(http).getBoolean("wav")) {
            http = constructHttp(http.getURL(), "wav", username, email, key);
            // The audio stream is encoded as WAVE straight into the request body. getResponse then
            // completes the request and checks its reply.
            AudioSystem.write(ais, AudioFileFormat.Type.WAVE, http.getOutputStream());
            getResponse(http);
        }
        return true;
    }

    public String getName() {
        return super.getName() + "Full (anonymous)";
    }
}
