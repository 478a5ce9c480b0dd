// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Bukkit's also gives an IgniteCause.
 */
public class BlockIgniteEvent extends BlockEvent
{
	public BlockIgniteEvent(Block block, Player player)
	{
		super(block, player);
	}
}
