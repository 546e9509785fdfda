package de.jalvinix.claims.listeners;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.hooks.CitizensHook;
import de.jalvinix.claims.managers.ConfigManager;
import de.jalvinix.claims.models.Claim;

import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * A right click on a claim NPC opens the claim menu for those who may manage the claim and tells
 * everyone else whose claim it is.
 */
public class NPCClickListener implements Listener {

    private final HorizonsClaims plugin;
    private final ConfigManager config;

    public NPCClickListener(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }

    @EventHandler
    public void onNPCRightClick(NPCRightClickEvent event) {
        CitizensHook citizensHook = plugin.getCitizensHook();
        NPC npc = event.getNPC();
        if (!citizensHook.isClaimNPC(npc)) {
            return;
        }
        Integer claimId = citizensHook.getClaimIdFromNPC(npc);
        Claim claim = claimId != null ? plugin.getClaimManager().getClaimById(claimId) : null;
        if (claim == null) {
            return;
        }

        // The click is handled here, not by the entity or the protection rules
        event.setCancelled(true);
        Player player = event.getClicker();
        // The main menu is for the owner and admins (as /claimsettings)
        if (player.hasPermission("horizonsclaims.admin")
                || claim.getOwnerUUID().equals(player.getUniqueId())) {
            plugin.getClaimGUI().openMainMenu(player, claim);
        } else {
            ConfigManager.sendMessage(player, config.getMessage(player, "npc.claim-info",
                "{claim}", claim.getDisplayName(), "{owner}", claim.getOwnerName()));
        }
    }
}
