// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager
{
	/** Registers the listener's public methods marked @EventHandler that take one event. */
	void registerEvents(Listener listener, Plugin plugin);
}
