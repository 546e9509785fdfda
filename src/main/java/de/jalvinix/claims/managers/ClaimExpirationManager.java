/*
 * Deletes top-level claims whose owners have been offline too long, optionally refunding part of
 * each claim's area as claim blocks. start schedules a repeating asynchronous scan that filters
 * claims by admin status, subclaim, minimum size and the owner's last-played time. It hands each
 * deletion and refund to the main thread. forceExpirationCheck runs a stricter-to-read but
 * narrower scan synchronously: it applies only the expiration days and deletes at once.
 * getDaysUntilExpiration predicts when the timed scan would remove a claim. stop cancels the task
 * that start created.
 */
package de.jalvinix.claims.managers;

import de.jalvinix.claims.HorizonsClaims;
import de.jalvinix.claims.models.Claim;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.scheduler.BukkitTask;

public class ClaimExpirationManager {
    private final HorizonsClaims plugin;
    private final ConfigManager config;
    /**
     * Null until start schedules the scan and again after stop.
     */
    private BukkitTask checkTask;

    public ClaimExpirationManager(HorizonsClaims plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }

    public void start() {
        if (!config.isExpirationEnabled()) {
            plugin.getLogger().info("Claim expiration is disabled");
            return;
        }

        // Minutes become ticks at 20 ticks per second, e.g. 30 minutes gives 30 * 60 * 20 = 36000
        // ticks.
        long checkIntervalTicks = config.getExpirationCheckInterval() * 60 * 20L;

        // The first scan runs after 1200 ticks, one minute at 20 ticks per second. It runs off the
        // main thread, which is why deletions and refunds are passed back through runTask.
        checkTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
                plugin,
                this::checkExpiredClaims,
                1200L,
                checkIntervalTicks
        );

        plugin.getLogger().info("Claim expiration enabled - checking every " +
                config.getExpirationCheckInterval() + " minutes");
        plugin.getLogger().info("Claims expire after " + config.getExpirationDays() +
                " days of owner inactivity");
    }

    public void stop() {
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
    }

    private void checkExpiredClaims() {
        // Checked again on every run, so the task does nothing while expiration is switched off
        // even though it stays scheduled.
        if (!config.isExpirationEnabled()) {
            return;
        }

        int expirationDays = config.getExpirationDays();
        int protectionDays = config.getExpirationProtectionDays();
        int minClaimSize = config.getExpirationMinClaimSize();
        boolean deleteAdminClaims = config.isExpirationDeleteAdminClaims();
        boolean notifyOnExpire = config.isExpirationNotifyOnExpire();

        // A claim expires only when its owner's last login is before both cutoffs, so the larger
        // day count wins: with 30 expiration days and 60 protection days the owner must be away
        // over 60 days.
        Instant expirationThreshold = Instant.now().minus(expirationDays, ChronoUnit.DAYS);
        Instant protectionThreshold = Instant.now().minus(protectionDays, ChronoUnit.DAYS);

        // A copy is iterated, so the deletions scheduled below cannot alter the list during the
        // loop.
        List<Claim> allClaims = new ArrayList<>(plugin.getClaimManager().getAllClaims());

        int expiredCount = 0;
        int refundedBlocks = 0;

        for (Claim claim : allClaims) {
            if (claim.isAdminClaim() && !deleteAdminClaims) continue;
            if (claim.isSubclaim()) continue;  // Subclaims überspringen
            // A minimum of zero or less turns the size filter off.
            if (minClaimSize > 0 && claim.getArea() < minClaimSize) continue;

            UUID ownerUUID = claim.getOwnerUUID();
            OfflinePlayer owner = Bukkit.getOfflinePlayer(ownerUUID);
            long lastPlayed = owner.getLastPlayed();

            // A last-played value of 0 means the server has no login on record for the owner; such
            // claims are kept.
            if (lastPlayed == 0) continue;

            Instant lastOnline = Instant.ofEpochMilli(lastPlayed);

            // A login exactly on either cutoff keeps the claim, because isAfter and the negated
            // isBefore both let equal instants through.
            if (lastOnline.isAfter(protectionThreshold)) continue;
            if (!lastOnline.isBefore(expirationThreshold)) continue;

            // Copied into locals so the tasks below, which run on a later tick, use the values
            // read now.
            int claimArea = claim.getArea();
            String ownerName = claim.getOwnerName();
            int claimId = claim.getId();

            // Deletion happens later on the main thread, so expiredCount and the log below count
            // scheduled deletions, not finished ones.
            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getClaimManager().deleteClaim(claim);
                plugin.getLogger().info("Expired claim #" + claimId +
                        " (Owner: " + ownerName + ", " +
                        "Size: " + claimArea + " blocks, " +
                        "Last online: " + lastOnline + ")");
            });

            expiredCount++;

            if (config.isExpirationRefundBlocks()) {
                int refundPercent = config.getExpirationRefundPercent();
                // Integer division rounds down, e.g. area 75 at 33 percent gives 2475 / 100 = 24
                // blocks.
                int refund = (claimArea * refundPercent) / 100;
                refundedBlocks += refund;

                Bukkit.getScheduler().runTask(plugin, () -> {
                    plugin.getDatabaseManager().addClaimBlocks(ownerUUID, ownerName, refund);
                });
            }
        }

        if (expiredCount > 0) {
            plugin.getLogger().info("Expired " + expiredCount + " claims due to owner inactivity");
            if (refundedBlocks > 0) {
                plugin.getLogger().info("Refunded a total of " + refundedBlocks + " claim blocks");
            }
        }
    }

    /**
     * Runs on the caller's thread and deletes immediately, applying only the expiration days plus
     * the admin and subclaim filters. Protection days and minimum size are not applied here.
     * Returns the number deleted, or 0 when expiration is off.
     */
    public int forceExpirationCheck() {
        if (!config.isExpirationEnabled()) {
            return 0;
        }

        int expirationDays = config.getExpirationDays();
        boolean deleteAdminClaims = config.isExpirationDeleteAdminClaims();
        Instant expirationThreshold = Instant.now().minus(expirationDays, ChronoUnit.DAYS);

        List<Claim> allClaims = new ArrayList<>(plugin.getClaimManager().getAllClaims());
        int expiredCount = 0;

        for (Claim claim : allClaims) {
            if (claim.isAdminClaim() && !deleteAdminClaims) continue;
            if (claim.isSubclaim()) continue;  // Subclaims überspringen

            UUID ownerUUID = claim.getOwnerUUID();
            OfflinePlayer owner = Bukkit.getOfflinePlayer(ownerUUID);
            long lastPlayed = owner.getLastPlayed();

            if (lastPlayed == 0) continue;

            Instant lastOnline = Instant.ofEpochMilli(lastPlayed);

            if (lastOnline.isBefore(expirationThreshold)) {
                plugin.getClaimManager().deleteClaim(claim);

                if (config.isExpirationRefundBlocks()) {
                    // The same rounded-down percentage as the timed scan.
                    int refund = (claim.getArea() * config.getExpirationRefundPercent()) / 100;
                    plugin.getDatabaseManager().addClaimBlocks(ownerUUID, claim.getOwnerName(), refund);
                }

                expiredCount++;
                plugin.getLogger().info("Force-expired claim #" + claim.getId() +
                        " (Owner: " + claim.getOwnerName() + ")");
            }
        }

        return expiredCount;
    }

    /**
     * Returns -1 when the claim can't expire (expiration off, exempt admin claim, subclaim, below
     * the minimum size, or owner never played), otherwise whole days left, 0 once overdue.
     */
    public int getDaysUntilExpiration(Claim claim) {
        if (!config.isExpirationEnabled()) {
            return -1;
        }

        if (claim.isAdminClaim() && !config.isExpirationDeleteAdminClaims()) {
            return -1;
        }

        // The timed check skips these too
        int minClaimSize = config.getExpirationMinClaimSize();
        if (claim.isSubclaim() || (minClaimSize > 0 && claim.getArea() < minClaimSize)) {
            return -1;
        }

        OfflinePlayer owner = Bukkit.getOfflinePlayer(claim.getOwnerUUID());
        long lastPlayed = owner.getLastPlayed();

        if (lastPlayed == 0) {
            return -1;
        }

        Instant lastOnline = Instant.ofEpochMilli(lastPlayed);
        // The timed check waits for both the expiration and the protection days
        Instant expirationDate = lastOnline.plus(Math.max(config.getExpirationDays(), config.getExpirationProtectionDays()), ChronoUnit.DAYS);
        // DAYS.between counts whole 24-hour periods and truncates, so an expiry 36 hours away
        // gives 1, and an overdue one gives a negative value that the next line clamps to 0.
        long daysUntil = ChronoUnit.DAYS.between(Instant.now(), expirationDate);

        return (int) Math.max(0, daysUntil);
    }
}
