// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.Block;

public interface World
{
	UUID getUID();

	Environment getEnvironment();

	Block getBlockAt(int x, int y, int z);

	Block getBlockAt(Location location);

	enum Environment
	{
		/**
		 * Bukkit's Environment also has CUSTOM.
		 */
		NORMAL, NETHER, THE_END
	}
}
