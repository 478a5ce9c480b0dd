// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** The plug-in is the executor of the commands that its plugin.yml declares. */
public abstract class JavaPlugin implements Plugin, CommandExecutor
{
	/**
	 * Any class loader does here; Bukkit's JavaPlugin constructor throws unless a
	 * PluginClassLoader loaded it.
	 */
	private Server server;
	private PluginDescriptionFile description;

	/** Called by the server that loads the plug-in, before onEnable. */
	public final void init(Server server, PluginDescriptionFile description)
	{
		this.server = server;
		this.description = description;
	}

	public final Server getServer()
	{
		return server;
	}

	public final PluginDescriptionFile getDescription()
	{
		return description;
	}

	public void onEnable()
	{
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		return false;
	}
}
