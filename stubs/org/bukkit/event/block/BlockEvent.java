// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player's action on one block. */
public abstract class BlockEvent extends Event
{
	private final Block block;
	private final Player player;

	protected BlockEvent(Block block, Player player)
	{
		this.block = block;
		this.player = player;
	}

	public Block getBlock()
	{
		return block;
	}

	/**
	 * Bukkit's BlockEvent has no player; only some subclasses do.
	 */
	public Player getPlayer()
	{
		return player;
	}
}
