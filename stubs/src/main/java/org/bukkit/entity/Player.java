// Stand-in for the Paper API (stubs/): an online player, not Paper's own code.
package org.bukkit.entity;

import java.util.Set;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();

    void playSound(Location location, Sound sound, float volume, float pitch);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
