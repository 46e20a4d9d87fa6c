// Stand-in of the Paper API: a plug-in's logger, putting "[Name] " before each message.
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(Plugin context) {
        super(context.getClass().getCanonicalName(), null);
        String p = context.getDescription().getPrefix();
        prefix = "[" + (p != null ? p : context.getDescription().getName()) + "] ";
        // Parents to the root logger, whereas Bukkit uses the server's logger.
        setParent(Logger.getLogger(""));
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord logRecord) {
        logRecord.setMessage(prefix + logRecord.getMessage());
        super.log(logRecord);
    }
}
