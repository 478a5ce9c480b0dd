// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit's, it gives no Action and no hand.
 */
public class PlayerInteractEvent extends Event
{
	private final Player player;
	private final ItemStack item;
	private final Block clicked;

	public PlayerInteractEvent(Player player, ItemStack item, Block clicked)
	{
		this.player = player;
		this.item = item;
		this.clicked = clicked;
	}

	public Player getPlayer()
	{
		return player;
	}

	/** The item in the hand that clicked, or null when that hand is empty. */
	public ItemStack getItem()
	{
		return item;
	}

	public Block getClickedBlock()
	{
		return clicked;
	}
}
