/*
 * Stand-in for a Minecraft server running the Bukkit API, not a real one. It loads the plug-in that
 * plugin.yml on the class path names, then reads one action a line from standard input until "stop"
 * (README.md lists them) and prints what players are told and whether each action went through.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class ConsoleServer implements Server, PluginManager
{
	private final PrintStream out;
	private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
	/** Everyone who has ever joined, by lower-case name. */
	private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
	private final Map<String, Command> commands = new HashMap<>();
	private final List<Handler> handlers = new ArrayList<>();
	private JavaPlugin plugin;

	private record Handler(Listener listener, Method method, EventPriority priority)
	{
	}

	public ConsoleServer(PrintStream out)
	{
		this.out = out;
		worlds.put("world", new StandInWorld("world", World.Environment.NORMAL));
		worlds.put("world_nether", new StandInWorld("world_nether", World.Environment.NETHER));
		worlds.put("world_the_end", new StandInWorld("world_the_end", World.Environment.THE_END));
	}

	public static void main(String[] args) throws Exception
	{
		ConsoleServer server = new ConsoleServer(System.out);
		server.load();
		server.run(new BufferedReader(new InputStreamReader(System.in)));
	}

	/**
	 * Loads and enables the plug-in. As on a real server, its classes come from a class loader of
	 * their own, so every load starts with fresh static fields.
	 */
	public void load() throws Exception
	{
		URL yml = ConsoleServer.class.getClassLoader().getResource("plugin.yml");
		PluginDescriptionFile description;
		try (InputStream in = yml.openStream())
		{
			description = new PluginDescriptionFile(in);
		}
		for (Map.Entry<String, Map<String, Object>> c : description.getCommands().entrySet())
		{
			// Aliases in plugin.yml are not registered, unlike on a Bukkit server.
			commands.put(c.getKey().toLowerCase(), new Command(c.getKey(), String.valueOf(c.getValue().get("usage"))));
		}
		String root = yml.toString();
		URL[] path = { new URL(root.substring(0, root.length() - "plugin.yml".length())) };
		String main = description.getMain();
		String own = main.substring(0, main.lastIndexOf('.') + 1);
		ClassLoader loader = new URLClassLoader(path, ConsoleServer.class.getClassLoader())
		{
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
			{
				synchronized (getClassLoadingLock(name))
				{
					Class<?> c = findLoadedClass(name);
					if (c == null && name.startsWith(own)) c = findClass(name);
					return c != null ? c : super.loadClass(name, resolve);
				}
			}
		};
		plugin = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
		plugin.init(this, description);
		plugin.onEnable();
	}

	public void run(BufferedReader in) throws IOException
	{
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine())
		{
			try
			{
				if (!line.isBlank()) act(line.trim().split("\\s+"));
			}
			catch (Exception oops)
			{
				out.println("Error: " + oops);
			}
		}
	}

	private void act(String[] w)
	{
		if (w.length > 1 && w[1].startsWith("/"))
		{
			command(player(w[0]), w[1].substring(1), Arrays.copyOfRange(w, 2, w.length));
			return;
		}
		if (w[0].equals("join"))
		{
			String name = w[1];
			// The id hashes the lower-cased name, so names that differ only in case are one
			// player; an offline-mode server hashes OfflinePlayer: plus the name as typed.
			StandInPlayer p = players.computeIfAbsent(name.toLowerCase(), k -> new StandInPlayer(name, UUID.nameUUIDFromBytes(k.getBytes())));
			p.online = true;
			out.println(p.name + " joined");
			return;
		}
		if (w[0].equals("look"))
		{
			out.println(world(w[1]).at(w, 2).getType());
			return;
		}
		if (w[0].equals("explode"))
		{
			StandInBlock center = world(w[2]).at(w, 3);
			int r = Integer.parseInt(w[6]);
			List<Block> blocks = new ArrayList<>();
			for (StandInBlock b : center.world().types.keySet())
			{
				// Every non-AIR block in the sphere is listed; a real blast casts rays, and blast
				// resistance spares blocks.
				if (b.distanceSquared(center) <= r * r) blocks.add(b);
			}
			Event e = w[1].equals("entity") ? new EntityExplodeEvent(blocks) : new BlockExplodeEvent(blocks);
			if (report("explode", fire(e))) blocks.forEach(b -> ((StandInBlock) b).setType(Material.AIR));
			return;
		}
		if (w[0].equals("spread"))
		{
			StandInBlock b = world(w[1]).at(w, 2);
			if (report("spread", fire(new BlockIgniteEvent(b, null)))) b.setType(Material.FIRE);
			return;
		}
		StandInPlayer p = player(w[1]);
		switch (w[0])
		{
			case "quit":
				fire(new PlayerQuitEvent(p));
				p.online = false;
				out.println(p.name + " left");
				break;
			case "op":
				p.op = true;
				out.println(p.name + " is OP");
				break;
			case "move":
				if (w.length > 5) p.world = world(w[5]);
				p.x = Double.parseDouble(w[2]);
				p.y = Double.parseDouble(w[3]);
				p.z = Double.parseDouble(w[4]);
				out.println(p.name + " moved");
				break;
			case "hold":
				ItemStack item = new ItemStack(Material.valueOf(w[2].toUpperCase()));
				if (w.length > 3 && w[3].equals("off")) p.offHand = item;
				else p.mainHand = item;
				out.println(p.name + " holds " + item.getType());
				break;
			default:
				playerAct(w[0], p, p.world.at(w, w[0].equals("place") ? 3 : 2), w);
		}
	}

	private void playerAct(String action, StandInPlayer p, StandInBlock b, String[] w)
	{
		switch (action)
		{
			case "place":
				Material before = b.getType();
				b.setType(Material.valueOf(w[2].toUpperCase()));
				if (!report(action, fire(new BlockPlaceEvent(b, p)))) b.setType(before);
				break;
			case "break":
				if (report(action, fire(new BlockBreakEvent(b, p)))) b.setType(Material.AIR);
				break;
			case "damage":
				report(action, fire(new BlockDamageEvent(b, p)));
				break;
			case "ignite":
				if (report(action, fire(new BlockIgniteEvent(b, p)))) b.setType(Material.FIRE);
				break;
			case "click":
				ItemStack item = p.mainHand.getType() == Material.AIR ? null : p.mainHand;
				report(action, fire(new PlayerInteractEvent(p, item, b)));
				break;
			default:
				throw new IllegalArgumentException("unknown action '" + action + "'");
		}
	}

	private void command(StandInPlayer p, String label, String[] args)
	{
		Command c = commands.get(label.toLowerCase());
		// A Bukkit server puts the label in for <command>, sends the usage line by line and sends
		// nothing when the usage is empty; here the usage goes as it stands, and as null when
		// plugin.yml has none.
		if (c == null) p.sendMessage("Unknown command. ");
		else if (!plugin.onCommand(p, c, label, args)) p.sendMessage(c.getUsage());
	}

	private boolean report(String action, boolean done)
	{
		out.println(action + (done ? " went through" : " was cancelled"));
		return done;
	}

	/** Hands the event to each handler that takes its class, in priority order; true if not cancelled. */
	private boolean fire(Event event)
	{
		try
		{
			for (Handler h : handlers)
			{
				if (h.method().getParameterTypes()[0] == event.getClass()) h.method().invoke(h.listener(), event);
			}
		}
		catch (ReflectiveOperationException oops)
		{
			// A handler's exception ends the whole action and run prints it; a Bukkit server logs
			// it and goes on to the next handler.
			throw new RuntimeException(oops.getCause());
		}
		return !event.isCancelled();
	}

	private StandInWorld world(String name)
	{
		StandInWorld w = worlds.get(name);
		if (w == null) throw new IllegalArgumentException("no world '" + name + "'");
		return w;
	}

	private StandInPlayer player(String name)
	{
		StandInPlayer p = (StandInPlayer) getPlayer(name);
		if (p == null) throw new IllegalArgumentException("'" + name + "' is not online");
		return p;
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin)
	{
		// Only public methods are taken, inherited ones included; a Bukkit server also takes
		// private handlers declared in the listener's class.
		for (Method m : listener.getClass().getMethods())
		{
			EventHandler h = m.getAnnotation(EventHandler.class);
			if (h != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0]))
			{
				handlers.add(new Handler(listener, m, h.priority()));
			}
		}
		handlers.sort(Comparator.comparing(Handler::priority));
	}

	@Override
	public PluginManager getPluginManager()
	{
		return this;
	}

	@Override
	public Player getPlayer(String name)
	{
		// Matches the exact name only; a Bukkit server's getPlayer(String) also matches a name
		// prefix.
		StandInPlayer p = players.get(name.toLowerCase());
		return p != null && p.online ? p : null;
	}

	@Override
	public Player getPlayer(UUID id)
	{
		for (StandInPlayer p : players.values())
		{
			if (p.id.equals(id) && p.online) return p;
		}
		return null;
	}

	@Override
	public OfflinePlayer[] getOfflinePlayers()
	{
		return players.values().toArray(new OfflinePlayer[0]);
	}

	/** One who never joined has no name. */
	@Override
	public OfflinePlayer getOfflinePlayer(UUID id)
	{
		for (StandInPlayer p : players.values())
		{
			if (p.id.equals(id)) return p;
		}
		return new StandInPlayer(null, id);
	}

	@Override
	public World getWorld(UUID uid)
	{
		for (StandInWorld w : worlds.values())
		{
			if (w.uid.equals(uid)) return w;
		}
		return null;
	}

	private static class StandInWorld implements World
	{
		/** From the name, so that claims in the database hold across restarts. */
		final UUID uid;
		final Environment environment;
		/** The blocks that are not AIR. */
		final Map<StandInBlock, Material> types = new LinkedHashMap<>();

		StandInWorld(String name, Environment environment)
		{
			this.uid = UUID.nameUUIDFromBytes(name.getBytes());
			this.environment = environment;
		}

		StandInBlock at(String[] w, int from)
		{
			return new StandInBlock(this, Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
		}

		@Override
		public UUID getUID()
		{
			return uid;
		}

		@Override
		public Environment getEnvironment()
		{
			return environment;
		}

		@Override
		public Block getBlockAt(int x, int y, int z)
		{
			return new StandInBlock(this, x, y, z);
		}

		@Override
		public Block getBlockAt(Location l)
		{
			return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ());
		}
	}

	private record StandInBlock(StandInWorld world, int x, int y, int z) implements Block
	{
		@Override
		public Material getType()
		{
			return world.types.getOrDefault(this, Material.AIR);
		}

		void setType(Material type)
		{
			if (type == Material.AIR) world.types.remove(this);
			else world.types.put(this, type);
		}

		@Override
		public World getWorld()
		{
			return world;
		}

		@Override
		public Location getLocation()
		{
			return new Location(world, x, y, z);
		}

		int distanceSquared(StandInBlock b)
		{
			int dx = x - b.x, dy = y - b.y, dz = z - b.z;
			return dx * dx + dy * dy + dz * dz;
		}
	}

	private class StandInPlayer implements Player, PlayerInventory
	{
		final String name;
		final UUID id;
		boolean online = false;
		boolean op = false;
		StandInWorld world = worlds.get("world");
		double x = 0, y = 64, z = 0;
		ItemStack mainHand = new ItemStack(Material.AIR);
		ItemStack offHand = new ItemStack(Material.AIR);

		StandInPlayer(String name, UUID id)
		{
			this.name = name;
			this.id = id;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public UUID getUniqueId()
		{
			return id;
		}

		@Override
		public boolean isOp()
		{
			return op;
		}

		@Override
		public Location getLocation()
		{
			return new Location(world, x, y, z);
		}

		@Override
		public World getWorld()
		{
			return world;
		}

		@Override
		public PlayerInventory getInventory()
		{
			return this;
		}

		@Override
		public ItemStack getItemInMainHand()
		{
			return mainHand;
		}

		@Override
		public ItemStack getItemInOffHand()
		{
			return offHand;
		}

		@Override
		public void sendMessage(String message)
		{
			out.println("[" + name + "] " + message);
		}
	}
}
