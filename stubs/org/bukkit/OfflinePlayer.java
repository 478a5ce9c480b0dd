// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer
{
	String getName();

	UUID getUniqueId();
}
