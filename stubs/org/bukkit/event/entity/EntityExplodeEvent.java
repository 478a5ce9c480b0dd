// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public class EntityExplodeEvent extends Event
{
	private final List<Block> blocks;

	public EntityExplodeEvent(List<Block> blocks)
	{
		this.blocks = blocks;
	}

	/** The blocks the blast destroys: the list itself, which handlers may remove from. */
	public List<Block> blockList()
	{
		return blocks;
	}
}
