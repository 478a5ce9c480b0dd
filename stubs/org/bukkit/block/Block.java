// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block
{
	Material getType();

	World getWorld();

	/** A new Location each call. */
	Location getLocation();
}
