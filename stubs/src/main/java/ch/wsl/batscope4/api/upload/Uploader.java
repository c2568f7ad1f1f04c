package ch.wsl.batscope4.api.upload;

import java.sql.Connection;

import javax.sound.sampled.AudioInputStream;

import org.pf4j.ExtensionPoint;

/**
 * Stand-in for the host's extension point of uploaders: sends one recorded sequence somewhere.
 */
public interface Uploader extends ExtensionPoint {

    boolean performUpload(long sequenceID, AudioInputStream ais, String username, String email, int key, Connection connection) throws Exception;

    String getName();

    String getAuthor();

    String getVersion();
}
