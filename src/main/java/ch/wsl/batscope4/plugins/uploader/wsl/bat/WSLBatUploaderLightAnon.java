/*
 * Uploads only the JSON from sequence_to_json_anon, with no audio, while the user identity still
 * travels in the request headers.
 */
package ch.wsl.batscope4.plugins.uploader.wsl.bat;

import ch.wsl.batscope4.api.util.PlatformUtils;

import java.net.HttpURLConnection;
import java.sql.Connection;

import javax.sound.sampled.AudioInputStream;

import org.pf4j.Extension;

@Extension
public class WSLBatUploaderLightAnon extends WSLBatUploaderAbstract {

    public WSLBatUploaderLightAnon()
    {
        // A per-class properties file may replace the shipped URL; failures keep it.
        override(PlatformUtils.getPropertiesFile(this.getClass().getCanonicalName(),this.getClass().getSimpleName()));
    }


    public boolean performUpload(long sequenceID, AudioInputStream ais, String username, String email, int key, Connection connection) throws Exception {
        HttpURLConnection http = constructHttp("sequence", username, email, key);
        writeData(http, getData("SELECT sequence_to_json_anon(?)", connection, sequenceID));
        // The reply is checked only for an error status. Nothing else in it is used, and true is
        // returned whenever no exception was thrown.
        getResponse(http);
        return true;
    }

    public String getName() {
        return super.getName() + "Light (anonymous)";
    }
}
