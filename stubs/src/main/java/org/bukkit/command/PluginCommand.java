// Part of a stand-in for the Minecraft server (see README.md): only the members the plugin calls.
package org.bukkit.command;

/** A command that plugin.yml declares; the server runs it through the executor the plugin sets. */
public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String usage) {
        super(name, usage);
    }

    public void setExecutor(CommandExecutor executor)        { this.executor = executor; }
    public void setTabCompleter(TabCompleter tabCompleter)   { this.tabCompleter = tabCompleter; }
    public CommandExecutor getExecutor()                     { return executor; }
    public TabCompleter getTabCompleter()                    { return tabCompleter; }
}
