package ch.wsl.batscope4.api;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * Stand-in for the host's plug-in base class: a PF4J plug-in made with its wrapper.
 */
public abstract class BatScopePlugin extends Plugin {

    protected BatScopePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }
}
