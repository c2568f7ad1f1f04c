/*
 * Acts as the plugin entry point and copies the descriptor's version, provider and description
 * into static fields. The uploader extensions read them from there, since they hold no reference
 * to this object.
 */
package ch.wsl.batscope4.plugins.uploader.wsl.bat;

import ch.wsl.batscope4.api.BatScopePlugin;

import org.pf4j.PluginWrapper;

public class WSLBatUploaderPlugin extends BatScopePlugin {

    private static String description;
    private static String provider;
    private static String version;

    /**
     * The statics are overwritten on each construction, so the last instance created wins. Until
     * one exists, every getter except getImplementationTitle returns null.
     */
    public WSLBatUploaderPlugin(final PluginWrapper wrapper) {
        super(wrapper);
        version = wrapper.getDescriptor().getVersion();
        provider = wrapper.getDescriptor().getProvider();
        description = wrapper.getDescriptor().getPluginDescription();
    }

    public static String getVersion() {
        return version;
    }

    public static String getProvider() {
        return provider;
    }

    public static String getDescription() {
        return description;
    }

    public static String getImplementationTitle() {
        return WSLBatUploaderPlugin.class.getCanonicalName();
    }

    @Override
    public final String toString() {
        return String.format("WSLBatUploaderPlugin{version=%s, provider=%s, description=%s}", version, provider, description);
    }
}
