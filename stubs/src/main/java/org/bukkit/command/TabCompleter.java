// Stand-in for the Paper API (stubs/): completes a command's arguments, not Paper's own code.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
