/*
 * Claims blocks for players on a Bukkit server: each placement is recorded as a row in an SQLite
 * table keyed by world and block coordinates, and later breaks, damage, ignitions and explosions
 * are checked against that record. Event handlers call small query helpers, and each helper opens,
 * uses and closes its own connection; world and player UUIDs are stored hex-encoded. Owners can
 * let named guests act on their blocks through /block allow. These allowances are kept only in
 * memory as two index-aligned lists, which revoke and quitting shrink. A buffer size, read from a
 * properties file at enable time, refuses placements within that many blocks of another player's
 * claim. onEnable must run first, since it sets the description, logger and table that the helpers
 * use.
 */
package EvleVia;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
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
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as both the event listener registered in onEnable and the handler for
 * /block, and all of its state is held in static fields.
 */
public class MyPlugin extends JavaPlugin implements Listener, CommandExecutor
{
	/**
	 * The help texts use it to break lines inside one chat message.
	 */
	final static char LF = 0x0A;
	final static int pageWidth = 114;
	final static int PageLines = 13;
	final static int pageChars = 240;
	
	final static String welcomeMessage = "Please read the book I just gave you!";
	final static String bookTitle = "BLOCK";
	
	/**
	 * SQLite file name with no folder prefix, so it is resolved against the server process's
	 * working directory; sqlOpen opens a fresh connection to it on every call.
	 */
	final static String dbName = "Fredashay.db";
	
	private static Logger logger = null;
	/**
	 * Filled from the properties file by getProperties; only BUFFER is read from it.
	 */
	private static Properties props = new Properties();	
	private static PluginDescriptionFile pdfFile = null;
	
	/**
	 * Distance in blocks, along each axis, that a placement must keep from another player's
	 * claimed block. It defaults to 1, is clamped to 0..100 when read, and 0 turns the check off.
	 */
	private static int bufferSize = 1;
	/**
	 * Index-aligned with allowGuest: the owner at index ix has allowed the guest at index ix. Both
	 * lists must be added to and removed from at the same index together, or the pairings shift.
	 * They live only in memory, so they start empty on each enable.
	 */
	private static List<UUID> allowOwner = new ArrayList<UUID>();
	private static List<UUID> allowGuest = new ArrayList<UUID>();
	
	@Override
	public void onEnable()
	{
		// Every log message includes pdfFile's name, so it must be set before anything that can
		// log.
		pdfFile = this.getDescription();
		
		this.getServer().getPluginManager().registerEvents(this,  this);
		
		logger = Logger.getLogger("Minecraft");
		logger.info("[" + pdfFile.getName() + "] " + "Records every block a player places and prevents griefers from breaking blocks that don't belong to them.  ");
				
		String fileName = pdfFile.getName() + ".properties";
		// Loading happens before the buffer is logged, so the message shows the configured value.
		this.getProperties(fileName);
		
		if (bufferSize > 0) logger.info("[" + pdfFile.getName() + "] " + "A minimum of " + bufferSize + " blocks is required as buffer between adjacent players' blocks.  ");
		else logger.info("[" + pdfFile.getName() + "] " + "No buffer is required between adjacent players' blocks.  ");

		
		// Open/create the SQLite database.
		this.sqlInit(dbName);
	}

	/**
	 * Reads the properties file from the working directory, or writes one holding the current
	 * BUFFER default if it does not exist. BUFFER is then taken from props, so a missing or
	 * non-numeric value leaves bufferSize unchanged. Example: BUFFER=250 becomes 100 and BUFFER=-3
	 * becomes 0. A value like 2.5 passes isNumeric, but toInteger cannot parse it and yields 0,
	 * which turns the buffer off.
	 */
	private void getProperties(String fileName)
	{
		InputStream input = null;

		try
		{
			input = new FileInputStream(fileName);
			props.load(input);
		}			

		catch (FileNotFoundException ok)
		{
			// Writes BUFFER=1, the default at this point, so an editable file exists for the next
			// start.
			this.saveProperties(fileName);
		}

		catch (IOException oops)
		{
			logger.severe("[" + pdfFile.getName() + "] " + "Error reading properties file '" + fileName + "'. ");
			oops.printStackTrace(System.err);
		}

		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException oops)
				{
					oops.printStackTrace(System.err);
				}
			}
		}
		
		if (props.getProperty("BUFFER") != null && isNumeric(props.getProperty("BUFFER").trim()) )
		{
			bufferSize = toInteger(props.getProperty("BUFFER").trim());
			if (bufferSize < 0) bufferSize = 0 ;
			else if (bufferSize > 100) bufferSize = 100 ;
		}
	}
	
	/**
	 * Overwrites the file with all of props after first setting BUFFER from bufferSize, so the
	 * stored value matches what the plugin uses.
	 */
	private void saveProperties(String fileName)
	{
		OutputStream output = null;

		try
		{
			output = new FileOutputStream(fileName);

			props.setProperty("BUFFER", Long.toString(bufferSize));
			props.store(output, null);
		}

		catch (IOException oops)
		{
			logger.severe("[" + pdfFile.getName() + "] " + "Error writing properties file '" + fileName + "'. ");
			oops.printStackTrace(System.err);
		}

		finally
		{
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (IOException oops)
				{
					oops.printStackTrace(System.err);
				}
			}
		}		
	}	

	//// isNumeric, convert String to integer.
	public boolean isNumeric(String s)
	{
		try
		{
			// Accepts anything Double.parseDouble does, so decimals and exponents such as "1e2"
			// pass here even though toInteger only takes whole numbers.
			Double.parseDouble(s);
		}
		
		catch(NumberFormatException oops)
		{
			return false;
		}
		
	    return true;
	}
	
	/**
	 * Parses a trimmed whole number. On failure it logs a warning and returns 0, so callers never
	 * see an exception.
	 */
	private int toInteger(String s)	{
		int i = 0;
			
		try
		{
			i = Integer.parseInt(s.trim());
		}
		
		catch (NumberFormatException oops)
		{
			logger.warning("[" + pdfFile.getName() + "] " + "I tried to convert '" + s + "' to a number; it didn't end well.  ");
			logger.warning("[" + pdfFile.getName() + "] " + oops.getMessage());
			oops.printStackTrace(System.err);
			i = 0;
		}
			
		return i;
	}	
	
	
	/**
	 * Resolves a name to a UUID, first through the online player lookup and then by a
	 * case-insensitive scan of every known offline player, taking the first match. Returns null if
	 * neither finds the name, which the allow and revoke commands report as not found.
	 */
	private UUID getUuidFromName(String playerName)
	{
		UUID u = null;
		
		if (this.getServer().getPlayer(playerName) != null
		&& this.getServer().getPlayer(playerName).getUniqueId() != null)
		{
			u = this.getServer().getPlayer(playerName).getUniqueId();
		}
		
		if (u == null)
		{
			// No one by that name is logged on.
			// Look them up offline.

			OfflinePlayer[] op = this.getServer().getOfflinePlayers();
			
			// The u == null condition stops the scan at the first match.
			for (int ix = 0; ix < op.length && u == null; ix++)
			{
				if (playerName.equalsIgnoreCase(op[ix].getName())) u = op[ix].getUniqueId();
			}
		}
		
		return u;
	}
	
	/**
	 * Returns the online player's non-empty name for the UUID; otherwise returns the name of the
	 * first offline player with an equal UUID. Returns null when no known player has that UUID.
	 */
	private String getNameFromUuid(UUID u)
	{
		String n = null;
		
		if (this.getServer().getPlayer(u) != null
		&& this.getServer().getPlayer(u).getName() != null
		&& this.getServer().getPlayer(u).getName().length() > 0)
		{
			n = this.getServer().getPlayer(u).getName();
		}
		
		OfflinePlayer[] op = this.getServer().getOfflinePlayers();
		
		if (n == null)
		{	
			// No one by that uuid is logged on.
			// Look them up offline.

			for (int ix = 0; ix < op.length && n == null; ix++)
			{
				if (op[ix].getUniqueId().equals(u)) n = op[ix].getName();
			}
		}
		
		else if (n.length() == 0)
		{	
			// No one by that uuid is logged on.
			// Look them up offline.

			for (int ix = 0; ix < op.length && n == null; ix++)
			{
				if (op[ix].getUniqueId().equals(u)) n = op[ix].getName();
			}
		}
		
		return n;
	}
	
	/**
	 * Appends each char's hex code, unpadded, after a leading '#'. In a UUID string every char is
	 * a hex digit or '-', and each of their codes is two hex digits, so "a1-" becomes "#61312d".
	 * That fixed width is what lets hexDecode read the result back two digits at a time.
	 */
	private static String hexEncode(String t)
	{
		char tValue[] = t.toCharArray();
		String hexValue = "#";
		
		try
		{
			for (int ix = 0; ix < tValue.length; ix++)
			{
				hexValue += Integer.toHexString(tValue[ix]);
			}
		}
		
		catch (Exception oops)
		{
			return "#00";
		}
		
		return hexValue;
	}

	/**
	 * Reverses hexEncode by reading pairs of hex digits after the '#'. Input without the '#'
	 * yields an empty string, and a parse failure yields a single space. Both results make
	 * UUID.fromString throw, so callers reach their catch blocks for such rows.
	 */
	private static String hexDecode(String hexValue)
	{
		String t = "";
		
		if (hexValue.startsWith("#"))
		{
			int ix = 1;
			
			try
			{
				while (ix < hexValue.length())
				{
					t += (char)Integer.parseInt(hexValue.substring(ix, ix + 2), 16);
					ix = ix + 2;						
				}
			}
			
			catch (Exception oops)
			{
				return " ";
			}
			
			return t;
		}
		
		else return t;
	}	
	
	/**
	 * Creates the claims table if it is absent. There is no key or unique constraint, so one
	 * position can hold several rows. The world and player columns hold hexEncode output; the
	 * coordinate columns hold the block's integer x, y and z.
	 */
	private void sqlInit(String dbName)
	{	
		Connection connection = this.sqlOpen(dbName);
		PreparedStatement sql = null;
		
		try
		{
			sql = connection.prepareStatement("create table if not exists block (world varchar(255), locx long, locy int, locz long, player varchar(255));  ");
			this.sqlUpdate(connection, sql);	
		}
		
		catch (Exception oops)
		{
			logger.severe("[" + pdfFile.getName() + "] " + "Exception: '" + oops.getMessage() + "'. ");
			oops.printStackTrace(System.err);
			return;
		}
		
		finally
		{
			this.sqlClose(connection);
		}
	}
	
	/**
	 * Loads the SQLite JDBC driver by class name and opens the file. On any failure it logs and
	 * returns null; callers then fail at prepareStatement, and their own catch logs that and falls
	 * back to their default result.
	 */
	private Connection sqlOpen(String dbName)
	{
		Connection connection = null;
		
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + dbName);
		}
		
		catch (ClassNotFoundException oops)
		{
			logger.severe("[" + pdfFile.getName() + "] " + "You need the SQLite JBDC library.  DuckDuckGo it. ");
			oops.printStackTrace(System.err);
		}

		catch (SQLException oops)
		{
			logger.severe("[" + pdfFile.getName() + "] " + "SQL Exception: '" + oops.getErrorCode() + "'. ");
			oops.printStackTrace();
		}

		catch (Exception oops)
		{
			logger.severe("[" + pdfFile.getName() + "] " + "Exception: '" + oops.getMessage() + "'. ");
			oops.printStackTrace(System.err);
		}
		
		return connection;
	}
	
	/**
	 * The ResultSet belongs to the given connection, so callers must read it fully before calling
	 * sqlClose. Returns null on failure.
	 */
	private ResultSet sqlQuery(Connection connection, PreparedStatement sql)
	{
		ResultSet data = null;
		
		try
		{
			data = sql.executeQuery();
		}
		
		catch (SQLException oops)
		{
			logger.severe("[" + pdfFile.getName() + "] " + "SQL Exception: '" + oops.getErrorCode() + "'. ");
			oops.printStackTrace();
		}

		catch (Exception oops)
		{
			logger.severe("[" + pdfFile.getName() + "] " + "Exception: '" + oops.getMessage() + "'. ");
			oops.printStackTrace(System.err);
		}
		
		return data;
	}

	/**
	 * Runs an insert, delete or table-creation statement and logs errors instead of throwing, so
	 * callers cannot tell whether the write took place.
	 */
	private void sqlUpdate(Connection connection, PreparedStatement sql)
	{	
		try
		{
			sql.executeUpdate();
		}
		
		catch (SQLException oops)
		{
			logger.severe("[" + pdfFile.getName() + "] " + "SQL Exception: '" + oops.getErrorCode() + "'. ");
			oops.printStackTrace();
		}
		
		catch (Exception oops)
		{
			logger.severe("[" + pdfFile.getName() + "] " + "Exception: '" + oops.getMessage() + "'. ");
			oops.printStackTrace(System.err);
		}
	}
	
	/**
	 * Null-safe, so finally blocks can call it even when sqlOpen returned null.
	 */
	private void sqlClose(Connection connection)
	{
		if (connection != null)
		{		
			try
			{
				connection.close();
			}
			
			catch (SQLException oops)
			{
				logger.severe("[" + pdfFile.getName() + "] " + "SQL Exception: '" + oops.getErrorCode() + "'. ");
				oops.printStackTrace();
			}
			
			catch (Exception oops)
			{
				logger.severe("[" + pdfFile.getName() + "] " + "Exception: '" + oops.getMessage() + "'. ");
				oops.printStackTrace(System.err);
			}
		}
	}	

	private UUID getOwnerOfBlock(Block b)
	{
		// Given Block b, return the UUID of the owner.
		// Return null if nobody is claiming it.
		
		UUID u = null;
		Connection connection = this.sqlOpen(dbName);
		PreparedStatement sql = null;
		ResultSet data = null;
		
		try
		{				
			// Rows are ordered by player and the loop keeps the last one. When a position holds
			// several rows, the owner with the greatest encoded UUID is therefore returned.
			sql = connection.prepareStatement("select * from block where world=? and locx=? and locy=? and locz=? order by player; ");
			
			// The world is matched by its encoded UID string, the same form insertBlockPlayer
			// writes.
			sql.setString(1, hexEncode(b.getWorld().getUID().toString()));
			sql.setLong(2, b.getLocation().getBlockX());
			sql.setInt(3, b.getLocation().getBlockY());
			sql.setLong(4, b.getLocation().getBlockZ());
			
			data = this.sqlQuery(connection, sql);
			
			// If sqlQuery returned null, next() throws and the catch returns null, which is the
			// same answer as for an unclaimed block.
			while (data.next())
			{
				u = UUID.fromString(hexDecode(data.getString("player")));
			}
			
			return u;
		}
		
		catch (Exception oops)
		{
			logger.severe("[" + pdfFile.getName() + "] " + "Exception: '" + oops.getMessage() + "'. ");
			oops.printStackTrace(System.err);
			return u;
		}
		
		finally
		{
			this.sqlClose(connection);
		}
	}

	
	/**
	 * Same query as getOwnerOfBlock but for raw coordinates, so searchNeighbors can probe
	 * positions without fetching Block objects.
	 */
	private UUID getOwnerOfLocation(World w, int x, int y, int z)
	{
		// Given World w and coordinates, return the UUID of the owner.
		// Return null if nobody is claiming it.
		
		UUID u = null;
		Connection connection = this.sqlOpen(dbName);
		PreparedStatement sql = null;
		ResultSet data = null;
		
		try
		{				
			sql = connection.prepareStatement("select * from block where world=? and locx=? and locy=? and locz=? order by player; ");
			
			sql.setString(1, hexEncode(w.getUID().toString()));
			sql.setLong(2, x);
			sql.setInt(3, y);
			sql.setLong(4, z);
			
			data = this.sqlQuery(connection, sql);
			
			while (data.next())
			{
				u = UUID.fromString(hexDecode(data.getString("player")));
			}
			
			return u;
		}
		
		catch (Exception oops)
		{
			logger.severe("[" + pdfFile.getName() + "] " + "Exception: '" + oops.getMessage() + "'. ");
			oops.printStackTrace(System.err);
			return u;
		}
		
		finally
		{
			this.sqlClose(connection);
		}
	}

	/**
	 * Adds one row per placement without first removing earlier rows for the position;
	 * getOwnerOfBlock then chooses among those rows by their order.
	 */
	private void insertBlockPlayer(Block b, UUID u)
	{
		Connection connection = this.sqlOpen(dbName);
		PreparedStatement sql = null;
		
		try
		{				
			sql = connection.prepareStatement("insert into block values(?, ?, ?, ?, ?); ");
			
			sql.setString(1, hexEncode(b.getWorld().getUID().toString()));
			sql.setLong(2, b.getLocation().getBlockX());
			sql.setInt(3, b.getLocation().getBlockY());
			sql.setLong(4, b.getLocation().getBlockZ());
			sql.setString(5, hexEncode(u.toString()));
			
			this.sqlUpdate(connection, sql);
		}
		
		catch (Exception oops)
		{
			logger.severe("[" + pdfFile.getName() + "] " + "Exception: '" + oops.getMessage() + "'. ");
			oops.printStackTrace(System.err);
		}
		
		finally
		{
			this.sqlClose(connection);
		}
	}

	/**
	 * Removes every row at the position, whatever player each names, so one call fully releases a
	 * claim even if it was recorded more than once.
	 */
	private void deleteBlock(Block b)
	{
		Connection connection = this.sqlOpen(dbName);
		PreparedStatement sql = null;
		
		try
		{				
			sql = connection.prepareStatement("delete from block where world=? and locx=? and locy=? and locz=?; ");
			
			sql.setString(1, hexEncode(b.getWorld().getUID().toString()));
			sql.setLong(2, b.getLocation().getBlockX());
			sql.setInt(3, b.getLocation().getBlockY());
			sql.setLong(4, b.getLocation().getBlockZ());

			this.sqlUpdate(connection, sql);
		}
		
		catch (Exception oops)
		{
			logger.severe("[" + pdfFile.getName() + "] " + "Exception: '" + oops.getMessage() + "'. ");
			oops.printStackTrace(System.err);
		}
		
		finally
		{
			this.sqlClose(connection);
		}
	}

	/**
	 * Calls equals on u, so u must be non-null; an unclaimed block gives a null owner and so
	 * false.
	 */
	private boolean playerOwnsBlock(Block b, UUID u)
	{
		UUID v = this.getOwnerOfBlock(b);
		
		if (u.equals(v)) return true;
		else return false;
	}	

	/**
	 * True if u owns the block, or if any owner who allowed u owns it. Each pair whose guest is u
	 * costs one more database query. The loop ends at the first match by setting ix to the list
	 * size.
	 */
	private boolean allowed(Block b, UUID u)
	{
		boolean allow = false;
		
		if (this.playerOwnsBlock(b, u)) allow = true;
		else
		{
			for (int ix = 0; ix < allowOwner.size(); ix++)
			{
				if (allowGuest.get(ix).equals(u) && this.playerOwnsBlock(b, allowOwner.get(ix)))
				{
					allow = true;
					ix = allowOwner.size();
				}
			}
		}
		
		return allow;
	}

	/**
	 * Drops every allowance the quitting player granted; allowances they received from other
	 * players stay in place.
	 */
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent e) {
		
		for (int ix = 0; ix < allowOwner.size(); ix++)
		{
			if (allowOwner.get(ix).equals(e.getPlayer().getUniqueId()))
			{
				allowOwner.remove(ix);
				allowGuest.remove(ix);
				// Stepping back rechecks index ix, which now holds the entry that followed the
				// removed one.
				ix--;
			}
		}
	}
	
	/**
	 * Handles the label "block" only. For that label it returns true even for a non-player sender,
	 * who gets no reply, so Bukkit shows no usage text. Subcommands are matched case-insensitively
	 * on args[0].
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) 
	{
		if (label.equalsIgnoreCase("block")) 
		{
			if (sender instanceof Player)
			{
				Player player = (Player)sender;
				
				if (args.length > 0)
				{
					if (args[0].equalsIgnoreCase("help"))
					{
						String output = "";
						
						output += "You claim a block by placing it -- simple as that. " + LF;
						output += "When you claim a block, nobody else can break it or build next to it. " + LF;
						output += "Issue /BLOCK ALLOW [player] to allow another player to break your blocks and build next to you. " + LF;
						output += "Issue /BLOCK REVOKE [player] to revoke permission of ALLOW. " + LF;
						output += "The allow permission will also be revoked if and when you quit the game. " + LF;
						
						if (player.isOp()) output += "If you are OP, you can issue /BLOCK OP HELP to see OP commands.  ";
						
						player.sendMessage("<BLOCK> " + output);
					}
					
					else if (args[0].equalsIgnoreCase("allow"))
					{
						if (args.length == 2)
						{
							// The guest may be offline, since getUuidFromName also scans offline
							// players.
							UUID guestId = this.getUuidFromName(args[1]);
							
							if (guestId != null)
							{
								String n = this.getNameFromUuid(guestId);

								if (!player.getUniqueId().equals(guestId))
								{
									boolean allowed = false ;
									
									// Looks for an identical existing pair so the same allowance
									// is not stored twice.
									for (int ix = 0; ix < allowOwner.size(); ix++)
									{
										if (allowOwner.get(ix).equals(player.getUniqueId())
										&& allowGuest.get(ix).equals(guestId))
										{
											allowed = true;
											ix = allowOwner.size();
										}
									}
									
									if (allowed)
									{
										player.sendMessage("<BLOCK> " + "Player '" + n + "' is already allowed to break and build near your blocks. ");
									}
									
									else
									{
										// Both lists grow together, keeping the index alignment.
										allowOwner.add(player.getUniqueId());
										allowGuest.add(guestId);
										
										player.sendMessage("<BLOCK> " + "Player '" + n + "' can now break and build near on your blocks. ");										
									}
								}
								
								else player.sendMessage("<BLOCK> Silly player!  You can't allow yourself, duh! ");
							}
							
							else player.sendMessage("<BLOCK> " + "Player '" + args[1] + "' not found. ");
						}
										
						else
						{
							player.sendMessage("<BLOCK> The correct form of the allow command is: /BLOCK ALLOW [Player] ");
						}							
					}
					
					else if (args[0].equalsIgnoreCase("revoke"))
					{
						if (args.length == 2)
						{
							UUID guestId = this.getUuidFromName(args[1]);
							
							if (guestId != null)
							{
								String n = this.getNameFromUuid(guestId);

								int count = 0;
								// Walks backwards so removing an entry does not shift the ones
								// still to be checked. Every matching pair is removed, not just
								// the first.
								for (int ix = allowOwner.size() - 1; ix >= 0; ix--)
								{
									if (allowOwner.get(ix).equals(player.getUniqueId())
									&& allowGuest.get(ix).equals(guestId))
									{
										allowOwner.remove(ix);
										allowGuest.remove(ix);
										count++;
									}
								}
								
								if (count > 0) player.sendMessage("<BLOCK> " + "Player '" + n + "' can no longer break and build near your blocks. ");
								else player.sendMessage("<BLOCK> " + "Player '" + n + "' was not allowed to break and build near your blocks. ");
							}
							
							else player.sendMessage("<BLOCK> " + "Player '" + args[1] + "' not found. ");
						}
										
						else
						{
							player.sendMessage("<BLOCK> The correct form of the revoke command is: /BLOCK REVOKE [Player] ");
						}							
					}
					
					else if (args[0].equalsIgnoreCase("op"))
					{
						if (player.isOp())
						{
							if (args.length > 1)
							{
								if (args[1].equalsIgnoreCase("help"))
								{
									String output = "Issue /BLOCK OP WHO to reveal who owns the block you are standing on.  Issue /BLOCK OP RELEASE [Player] to release ownership of this block. " + LF;
									output += "Issue /BLOCK OP RELEASE [Player] to release ownership of the block you are standing on. " + LF;
									output += "You can slso right click a block while holding an OP Stick to reveal who owns that block. " + LF;

									player.sendMessage("<BLOCK> " + output);
								}
								
								else if (args[1].equalsIgnoreCase("who"))
								{
									// The block examined is the one directly beneath the sender's
									// feet. Example: standing at y 64.0 gives block y 64, and
									// minus 1 checks y 63.
									Location l = player.getLocation();
									int x = l.getBlockX();
									int y = l.getBlockY() - 1;
									int z = l.getBlockZ();

									Block b = this.getServer().getWorld(player.getWorld().getUID()).getBlockAt(x, y, z);
									UUID u = this.getOwnerOfBlock(b);
									
									if (u == null) player.sendMessage("<BLOCK> " + "Nobody has claimed this block. ");
									else 
									{
										String n = this.getNameFromUuid(u);
										
										player.sendMessage("<BLOCK> " + "This block is owned by " + n + ". ");
									}
								}
								
								else if (args[1].equalsIgnoreCase("list"))
								{
									// Prints one line per stored pair and then the number of
									// pairs, so an owner with two guests is counted twice.
									int ownerCount = 0;
									for (int ix = 0; ix < allowOwner.size(); ix++)
									{
										player.sendMessage("<BLOCK> " + "Player '" + this.getNameFromUuid(allowOwner.get(ix)) + "' has allowed player '" + this.getNameFromUuid(allowGuest.get(ix)) + "'.  ");
										ownerCount++;
									}
									player.sendMessage("<BLOCK> " + "'" + ownerCount + "' players have allowed other players.  ");
								}
								
								else if (args[1].equalsIgnoreCase("release"))
								{
									Location l = player.getLocation();
									int x = l.getBlockX();
									int y = l.getBlockY() - 1;
									int z = l.getBlockZ();

									Block b = this.getServer().getWorld(player.getWorld().getUID()).getBlockAt(x, y, z);
									// The block is chosen only from the sender's position; any
									// player argument after RELEASE is not read.
									UUID u = this.getOwnerOfBlock(b);
									
									if (u == null) player.sendMessage("<BLOCK> " + "Nobody has claimed this block. ");
									else 
									{
										String n = this.getNameFromUuid(u);
										
										player.sendMessage("<BLOCK> " + "This block is owned by " + n + ". ");
										// deleteBlock clears every row at the position, not just
										// the reported owner's row.
										this.deleteBlock(b);
										player.sendMessage("<BLOCK> " + "This block is released. ");
									}
								}
								
								else if (args[1].equalsIgnoreCase("list"))
								{
									int ownerCount = 0;
									for (int ix = 0; ix < allowOwner.size(); ix++)
									{
										player.sendMessage("<BLOCK> " + "Player '" + this.getNameFromUuid(allowOwner.get(ix)) + "' has allowed player '" + this.getNameFromUuid(allowGuest.get(ix)) + "'.  ");
										ownerCount++;
									}
									player.sendMessage("<BLOCK> " + "'" + ownerCount + "' players have allowed other players.  ");
								}
								
								else player.sendMessage("<BLOCK> " + "I don't know the meaning of the word '" + args[1] + "'. ");
							}
										
							else
							{
								player.sendMessage("<BLOCK> " + "'OP' lets you administer claimed blocks.  Issue /BLOCK OP HELP for more information. ");
							}							
						}
						
						else player.sendMessage("<BLOCK> " + "You are not OP. ");
					}
					
					else
					{
						player.sendMessage("<BLOCK> " + "I don't know the meaning of the word '" + args[0] + "'. ");
					}
				}
				
				else
				{
					player.sendMessage("<BLOCK> " + "'Block' lets you claim blocks.  Issue /BLOCK HELP for help. ");
				}
			}

			return true;
		} 

		// Any other label returns false.
		return false;
	}
	
	/**
	 * Used by the break and damage handlers to skip ownership checks entirely for these three
	 * types.
	 */
	private boolean foodBlock(Block b)
	{
		// Blocks commonly eaten by neutral players are available for breaking by any player.
		boolean food = false;
		
		if (b.getType().equals(Material.MELON)) food = true;
		else if (b.getType().equals(Material.PUMPKIN)) food = true;
		else if (b.getType().equals(Material.CAKE)) food = true;
		
		return food;
	}
	
	
	/**
	 * Placements of these blocks are never recorded, and explosions still destroy them even when
	 * the blast touches a claim. Some types are common only in certain world environments, such as
	 * dirt in a NORMAL world or netherrack in the NETHER.
	 */
	private boolean commonBlock(Block b)
	{
		// Blocks commonly owned by neutral players are available for breaking by any player.
		boolean common = false;
		
		if (foodBlock(b)) common = true;
		else if (b.getType().hasGravity()) common = true;
		else if (b.getType().isEdible()) common = true;
		else if (b.getType() == Material.AIR) common = true;
		else if (b.getType() == Material.FIRE) common = true;
		else if (b.getType() == Material.LAVA) common = true;
		else if (b.getType() == Material.WATER) common = true;
		else if (b.getWorld().getEnvironment().equals(World.Environment.NORMAL))
		{
			if (b.getType() == Material.DIRT) common = true;
			else if (b.getType() == Material.GRASS_BLOCK) common = true;
			else if (b.getType() == Material.GRAVEL) common = true;
			else if (b.getType() == Material.SAND) common = true;
		}
		
		else if (b.getWorld().getEnvironment().equals(World.Environment.NETHER))
		{
			if (b.getType() == Material.NETHERRACK) common = true;
			else if (b.getType() == Material.WARPED_NYLIUM) common = true;
			else if (b.getType() == Material.SOUL_SAND) common = true;
			else if (b.getType() == Material.CRIMSON_NYLIUM) common = true;
			else if (b.getType() == Material.CRIMSON_NYLIUM) common = true;
			else if (b.getType() == Material.BLACKSTONE) common = true;
		}				

		else if (b.getWorld().getEnvironment().equals(World.Environment.THE_END))
		{
			if (b.getType() == Material.END_STONE) common = true;
		}				

		return common;
	}

	/**
	 * True when the debug stick is in either hand. Every caller also requires p.isOp() before the
	 * stick grants anything.
	 */
	private boolean opStick(Player p)
	{
		boolean stick = false;
		
		if (p.getInventory().getItemInMainHand().getType().equals(Material.DEBUG_STICK)) stick = true;
		else if (p.getInventory().getItemInOffHand().getType().equals(Material.DEBUG_STICK)) stick = true;

		return stick;
	}
	
	private boolean searchNeighbors(Player p, Block b, int neighbors)
	{
		// Search the three-dimensional grid centered around Block b, reaching neighbors blocks along each axis.
		// Return true if a block owned by a player other than Player p, who has not allowed Player p, is found.
		int x1 = b.getLocation().getBlockX();
		int y1 = b.getLocation().getBlockY();
		int z1 = b.getLocation().getBlockZ();
		
		int x = 0;
		int y = 0;
		int z = 0;
		
		// With neighbors n, this probes (2n + 1)^3 positions, each needing a separate query and
		// connection: 27 for the default of 1, and 125 for 2. The centre position is included.
		for (x = x1 - neighbors; x <= x1 + neighbors; x++)
		{
			for (y = y1 - neighbors; y <= y1 + neighbors; y++)
			{
				for (z = z1 - neighbors; z <= z1 + neighbors; z++)
				{
					UUID u = this.getOwnerOfLocation(b.getWorld(), x, y, z);
					
					// The placing player's own blocks never count.
					if (u != null && !p.getUniqueId().equals(u))
					{
						boolean guest = false;
						
						for (int ix = 0; ix < allowOwner.size(); ix++)
						{
							// Here u is the owner and p the guest; this reads the same allowance
							// lists that allowed uses.
							if (allowOwner.get(ix).equals(u) && allowGuest.get(ix).equals(p.getUniqueId())) guest = true;
						}
						
						// Returns at the first position whose owner has not allowed p.
						if (!guest) return true;
					}
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Runs at LOW priority and skips events already cancelled. It records the placer as owner
	 * unless the placement is exempt or too close to another claim.
	 */
	@EventHandler(priority = EventPriority.LOW)
	public void blockPlaceEventHandler(BlockPlaceEvent e) {
		
		if (!e.isCancelled())
		{
			Player p = e.getPlayer();
			Block block = e.getBlock();

			// An OP holding the debug stick places blocks without a record, so those blocks stay
			// unclaimed.
			if (p.isOp() && this.opStick(p)) return;
			
			// Common blocks are never recorded, so anyone can break them later.
			if (this.commonBlock(e.getBlockPlaced())) return;
			
			if (bufferSize > 0)
			{
				// The new block's own position is part of the searched cube, so an existing
				// foreign row at that exact position also refuses the placement.
				if (this.searchNeighbors(p, block, bufferSize))
				{
					if (p.isOp()) p.sendMessage("<BLOCK> " + "This block is too close to another player's block.  A buffer is required between players' blocks so that people may pass freely through the world.  You must be wielding your OP stick to put that there! ");
					else p.sendMessage("<BLOCK> " + "This block is too close to another player's block.  A buffer is required between players' blocks so that people may pass freely through the world.  For more information, issue /BLOCK HELP . ");
					
					// Cancelling stops the block from being placed, and no row is written.
					e.setCancelled(true);
				}
				
				else this.insertBlockPlayer(block, p.getUniqueId());
			}
			
			else this.insertBlockPlayer(block, p.getUniqueId());
		}
	}

	/**
	 * Decides whether a player may break a block, and deletes the position's rows whenever one of
	 * the checks lets the break go ahead.
	 */
	@EventHandler(priority = EventPriority.LOW)
	public void blockBreakEventHandler(BlockBreakEvent e) {
		
		if (!e.isCancelled())
		{
			Player p = e.getPlayer();
			Block block = e.getBlock();
			
			// Food can be broken by anyone, and any row for it is removed.
			if (this.foodBlock(e.getBlock()))
			{
				this.deleteBlock(block);
				return;
			}
			
			// Covers the owner as well as anyone the owner has allowed.
			if (this.allowed(block, p.getUniqueId()))
			{
				this.deleteBlock(block);
				return;
			}
			
			UUID owner = this.getOwnerOfBlock(block);
			
			// An unclaimed block is left alone: the break proceeds and no row changes.
			if (owner != null)
			{
				if (owner.equals(p.getUniqueId()))
				{
					this.deleteBlock(block);
					return;
				}
				
				else
				{
					if (p.isOp())
					{
						if (this.opStick(p))
						{
							this.deleteBlock(block);
							return;
						}
						
						p.sendMessage("<BLOCK> " + "This block belongs to another player.  You must be wielding your OP stick to destroy it. ");
						e.setCancelled(true);
					}
					
					else
					{
						p.sendMessage("<BLOCK> " + "This block belongs to another player. ");							
						e.setCancelled(true);
					}
				}
			}
		}
	}

	/**
	 * Follows the same checks as blockBreakEventHandler but never touches the database. Cancelling
	 * the damage stops a non-owner from starting to mine a claimed block.
	 */
	@EventHandler(priority = EventPriority.LOW)
	public void blockDamageEventHandler(BlockDamageEvent e) {
		
		if (!e.isCancelled())
		{
			Player p = e.getPlayer();
			Block block = e.getBlock();
			
			if (this.foodBlock(e.getBlock())) return;
			
			if (this.allowed(block, p.getUniqueId())) return;
			
			UUID owner = this.getOwnerOfBlock(block);
			
			if (owner != null)
			{
				if (owner.equals(p.getUniqueId())) return;
				
				else
				{
					if (p.isOp())
					{
						if (this.opStick(p)) return;
						
						p.sendMessage("<BLOCK> " + "This block belongs to another player.  You must be wielding your OP stick to damage it. ");
						e.setCancelled(true);
					}
					
					else
					{
						p.sendMessage("<BLOCK> " + "This block belongs to another player. ");							
						e.setCancelled(true);
					}
				}
			}
		}
	}
	
	/**
	 * If any non-TNT block in the blast is claimed, every block that is neither TNT nor common is
	 * spared, whether claimed or not. Example: in a NORMAL world, a blast over claimed stone,
	 * unclaimed planks and dirt keeps the stone and planks and destroys the dirt. Without any
	 * claim, the list is left whole.
	 */
	@EventHandler(priority = EventPriority.LOW)
	public void blockExplodeEventHandler(BlockExplodeEvent e) {
		
		if (!e.isCancelled())
		{
		 	List<Block> blocks = e.blockList();

		 	Block block = null;
			boolean protect = false;
			
			// Scans the whole list even after a claim is found, and each block costs one query.
			for (int ix = blocks.size() - 1; ix >= 0; ix--)
			{
				block = blocks.get(ix);
				
				if (! (block.getType() == Material.TNT
				|| this.getOwnerOfBlock(block) == null) )
				{
					protect = true;
				}
			}
			
			if (protect)
			{
				// Walks backwards so removals do not shift indexes not yet checked.
				for (int ix = blocks.size() - 1; ix >= 0; ix--)
				{
					block = blocks.get(ix);
					
					if (! (block.getType() == Material.TNT
					|| this.commonBlock(block)) )
					{
						blocks.remove(ix);
					}
				}
			}
			
			// TNT is always destroyed, so its claim goes with it.
			for (int ix = blocks.size() - 1; ix >= 0; ix--)
			{
				if (blocks.get(ix).getType() == Material.TNT) this.deleteBlock(blocks.get(ix));
			}
		}
	}

	/**
	 * Guards a claimed block against fire lit on top of it. The event's block is where the fire
	 * goes, so the owner is looked up one block lower.
	 */
	@EventHandler(priority = EventPriority.LOW)
	public void blockIgniteEventHandler(BlockIgniteEvent e) {
		
		if (!e.isCancelled())
		{
			Player p = e.getPlayer();
			
			Location l = e.getBlock().getLocation();
			// Lowering Y makes the lookup land on the block the fire would sit on.
			l.setY(l.getY() - 1);
			Block block = this.getServer().getWorld(l.getWorld().getUID()).getBlockAt(l);

			UUID owner = this.getOwnerOfBlock(block);
			
			if (owner != null)
			{
				// Ignitions with no player, such as spreading fire or lava, are always cancelled
				// over claimed blocks.
				if (p == null) e.setCancelled(true);
				
				else if (owner.equals(p.getUniqueId())) return;
				
				else
				{
					if (p.isOp())
					{
						if (this.opStick(p)) return;

						p.sendMessage("<BLOCK> " + "This block belongs to another player.  You must be wielding your OP stick to burn it. ");
						e.setCancelled(true);
					}
					
					else
					{
						p.sendMessage("<BLOCK> " + "This block belongs to another player. ");
						e.setCancelled(true);
					}
				}
			}
		}
	}

	/**
	 * Applies the same rule as blockExplodeEventHandler to entity blasts. The difference is that
	 * the first scan stops at the first claimed block it finds, saving queries.
	 */
	@EventHandler(priority = EventPriority.LOW)
	public void entityExplodeEventHandler(EntityExplodeEvent e) {
		
		if (!e.isCancelled())
		{
		 	List<Block> blocks = e.blockList();

		 	Block block = null;
			boolean protect = false;
			
			int ix = blocks.size() - 1;
			while (ix >= 0 && !protect)
			{
				block = blocks.get(ix);
				
				if (! (block.getType() == Material.TNT
				|| this.getOwnerOfBlock(block) == null) )
				{
					protect = true;
				}
				
				ix--;
			}
			
			if (protect)
			{
				for (ix = blocks.size() - 1; ix >= 0; ix--)
				{
					block = blocks.get(ix);
					
					if (! (block.getType() == Material.TNT
					|| this.commonBlock(block)) )
					{
						blocks.remove(ix);
					}
				}
			}
			
			// TNT is always destroyed, so its claim goes with it.
			for (ix = blocks.size() - 1; ix >= 0; ix--)
			{
				if (blocks.get(ix).getType() == Material.TNT) this.deleteBlock(blocks.get(ix));
			}
		}
	}
	
	
	/**
	 * Lets an OP look up a block's owner; it only sends a message and never cancels the event.
	 */
	@EventHandler(priority = EventPriority.LOW)
	public void playerInteractEventHandler(PlayerInteractEvent e) {
		
		Player p = e.getPlayer();
		
		// Only clicks on a block that carry no item are reported. Since opStick is also true, the
		// debug stick is in the hand not used for the click.
		if (p.isOp() && this.opStick(p) && e.getItem() == null && e.getClickedBlock() != null)
		{
			Block block = e.getClickedBlock();

			UUID owner = this.getOwnerOfBlock(block);
			
			if (owner == null)
			{
				p.sendMessage("<BLOCK> " + "This " + niceName(block.getType().name()) + " belongs to nobody. ");
			}
			
			else if (owner.equals(p.getUniqueId()))
			{
				p.sendMessage("<BLOCK> " + "This " + niceName(block.getType().name()) + " belongs to you. ");
			}
			
			else
			{
				// Resolves the owner's name through the server's offline player record, which also
				// covers owners who are online.
				p.sendMessage("<BLOCK> " + "This " + niceName(block.getType().name()) + " belongs to " + this.getServer().getOfflinePlayer(owner).getName() + ". ");
			}
		}
	}

	
	/**
	 * Turns an enum constant name into chat text, so GRASS_BLOCK becomes "grass block".
	 */
	private String niceName(String n)
	{
		n = n.toLowerCase();
		n = n.replace('_', ' ');
		
		return n;
	}
}
