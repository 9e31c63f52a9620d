// Stand-in for the Paper API (stubs/): the server console as a sender, not Paper's own code.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
