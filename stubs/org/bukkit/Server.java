// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server
{
	PluginManager getPluginManager();

	/** An online player, by name in any case, or null. */
	Player getPlayer(String name);

	/** An online player, or null. */
	Player getPlayer(UUID id);

	/** Everyone who has ever joined. */
	OfflinePlayer[] getOfflinePlayers();

	OfflinePlayer getOfflinePlayer(UUID id);

	World getWorld(UUID uid);
}
