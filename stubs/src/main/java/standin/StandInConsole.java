// Stand-in server (no Minecraft server here): the console, which may do anything; its replies are printed
// as "[Console] ..." lines.
package standin;

import org.bukkit.command.ConsoleCommandSender;

record StandInConsole(StandInServer server) implements ConsoleCommandSender {
    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) {
            server.print("[Console] " + StandInPlayer.strip(line));
        }
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
