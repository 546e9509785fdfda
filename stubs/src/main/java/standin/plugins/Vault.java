// Stand-in Vault plugin for the stand-in server: an in-memory economy registered as Vault's Economy service.
package standin.plugins;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin {

    private final MemoryEconomy economy = new MemoryEconomy();

    @Override
    public void onEnable() {
        // Vault itself registers no Economy service and has no /eco or /balance command. Here the
        // plugin registers its own in-memory economy at Normal priority, so balances, keyed by
        // player UUID, last only while the plugin runs.
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
    }

    // /eco give NAME AMOUNT, /balance NAME
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("balance") && args.length == 1) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(args[0]);
            sender.sendMessage("Balance of " + args[0] + ": " + economy.format(economy.getBalance(player)));
            return true;
        }
        if (command.getName().equalsIgnoreCase("eco") && args.length == 3 && args[0].equalsIgnoreCase("give")) {
            double amount;
            try {
                amount = Double.parseDouble(args[2]);
            } catch (NumberFormatException e) {
                sender.sendMessage("Invalid amount: " + args[2]);
                return true;
            }
            EconomyResponse response = economy.depositPlayer(Bukkit.getOfflinePlayer(args[1]), amount);
            sender.sendMessage(response.transactionSuccess()
                    ? economy.format(amount) + " given to " + args[1] + ". New balance: " + economy.format(response.balance)
                    : "Not given: " + response.errorMessage);
            return true;
        }
        return false;
    }

    private static final class MemoryEconomy implements Economy {

        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public String getName() {
            return "MemoryEconomy";
        }

        @Override
        public String format(double amount) {
            return String.format(Locale.ROOT, "$%,.2f", amount);
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        // Refused for negative amounts and beyond the balance
        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
            }
            if (amount > balance) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
            }
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
            }
            balances.put(player.getUniqueId(), balance + amount);
            return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
        }
    }
}
