// Stand-in (stubs/): the server console as a command sender, not Paper's own code.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

final class ConsoleSender implements ConsoleCommandSender {
    private final StandinServer server;

    ConsoleSender(StandinServer server) { this.server = server; }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String node) { return true; }

    @Override
    public boolean isOp() { return true; }

    @Override
    public void sendMessage(Component message) { server.print(StandinServer.plain(message)); }
}
