/*
 * Uploads only the JSON description of a sequence, built in the database by sequence_to_json. The
 * audio stream passed in is never read.
 */
package ch.wsl.batscope4.plugins.uploader.wsl.bat;

import ch.wsl.batscope4.api.util.PlatformUtils;

import java.net.HttpURLConnection;
import java.sql.Connection;

import javax.sound.sampled.AudioInputStream;

import org.pf4j.Extension;

@Extension
public class WSLBatUploaderLight extends WSLBatUploaderAbstract {

    public WSLBatUploaderLight()
    {
        // A per-class properties file may replace the shipped URL; failures keep it.
        override(PlatformUtils.getPropertiesFile(this.getClass().getCanonicalName(),this.getClass().getSimpleName()));
    }

    public boolean performUpload(long sequenceID, AudioInputStream ais, String username, String email, int key, Connection connection) throws Exception {
        HttpURLConnection http = constructHttp("sequence", username, email, key);
        writeData(http, getData("SELECT sequence_to_json(?)", connection, sequenceID));
        // The reply is checked only for an error status. Its other contents, including any "wav"
        // flag, are ignored, and success is reported as true.
        getResponse(http);
        return true;
    }

    public String getName() {
        return super.getName() + "Light";
    }
}
