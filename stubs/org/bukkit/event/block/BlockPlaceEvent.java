// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** Fired with the new block already in place; a cancel puts the old one back. */
public class BlockPlaceEvent extends BlockEvent
{
	public BlockPlaceEvent(Block block, Player player)
	{
		super(block, player);
	}

	public Block getBlockPlaced()
	{
		return getBlock();
	}
}
