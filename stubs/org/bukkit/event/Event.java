// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit.event;

/**
 * The stand-in keeps the cancelled flag here for every event; an action takes effect only if its
 * event is not cancelled once all handlers ran.
 */
public abstract class Event
{
	private boolean cancelled = false;

	public boolean isCancelled()
	{
		return cancelled;
	}

	/**
	 * In Bukkit only Cancellable events have this.
	 */
	public void setCancelled(boolean cancel)
	{
		cancelled = cancel;
	}
}
