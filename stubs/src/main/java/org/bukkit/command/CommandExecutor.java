// Stand-in for the Paper API (stubs/): runs a command, not Paper's own code.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
