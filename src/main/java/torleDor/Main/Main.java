/*
 * Rewrites the version shown in proxy ping responses so the server list displays the configured
 * name and, with force on, protocol number 999. The five inner listener classes differ only in
 * event priority. reload reads config.yml and registers just the one matching the configured
 * priority, which decides whether the rewrite runs before or after other ping handlers. The protoc
 * command, gated by protoc.reload, calls reload so config edits apply without a restart.
 */
package torleDor.Main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class Main extends Plugin implements Listener {
	/**
	 * The single ping listener currently registered; reload swaps it.
	 */
	private Listener listener;
	private String name;

	private Configuration config;
	/**
	 * Upper-case priority names mapped to prebuilt listeners, so reload picks one instead of
	 * creating a new object.
	 */
	private HashMap<String, Listener> priorities;
	public Main plugin;
	/**
	 * Stays false during the first reload, so that call skips unregistering, since listener is
	 * still null then.
	 */
	private boolean initialized = false;
	private boolean force;

	public void onEnable() {
		this.getLogger().info("§8>> §aPlugin Caricato Correttamente. §7[§fDev. By §bPluginAuthor§7]");
		// Must be set before reload runs and before the command is registered, because both use
		// this field.
		plugin = this;
		this.priorities = new HashMap<String, Listener>();
		this.priorities.put("LOWEST", new LowestPrio());
		this.priorities.put("LOW", new LowPrio());
		this.priorities.put("NORMAL", new NormalPrio());
		this.priorities.put("HIGH", new HighPrio());
		this.priorities.put("HIGHEST", new HighestPrio());
		this.reload();
		this.getProxy().getPluginManager().registerCommand(this, new ProtocolCommand());
		initialized = true;
	}
	
	public void reload() {
		// Unregistering first keeps only one ping listener active, so a priority change does not
		// leave the old handler running too.
		if(initialized) this.getProxy().getPluginManager().unregisterListener(this.listener);
		this.config = this.loadConfig("config.yml");
		this.name = config.getString("name");
		this.force = config.getBoolean("force");
		// The priority value is matched case-insensitively against the five map keys. A value
		// outside LOWEST..HIGHEST, or none, means NORMAL.
		this.listener = this.priorities.getOrDefault(config.getString("priority").toUpperCase(), this.priorities.get("NORMAL"));
		this.getProxy().getPluginManager().registerListener(this.plugin,this.listener);
	}

	public void onDisable() {
		this.getLogger().info("§8>> §cPlugin Disabilitato Correttamente. §7[§fDev. By §bPluginAuthor§7]");
	}

	public class HighestPrio implements Listener {
		@EventHandler(priority = EventPriority.HIGHEST)
		public void onPing(ProxyPingEvent e) {
			setVersion(e.getResponse());
		}
	}

	public class HighPrio implements Listener {
		@EventHandler(priority = EventPriority.HIGH)
		public void onPing(ProxyPingEvent e) {
			setVersion(e.getResponse());
		}
	}

	public class NormalPrio implements Listener {
		@EventHandler(priority = EventPriority.NORMAL)
		public void onPing(ProxyPingEvent e) {
			setVersion(e.getResponse());
		}
	}

	public class LowPrio implements Listener {
		@EventHandler(priority = EventPriority.LOW)
		public void onPing(ProxyPingEvent e) {
			setVersion(e.getResponse());
		}
	}

	public class LowestPrio implements Listener {
		@EventHandler(priority = EventPriority.LOWEST)
		public void onPing(ProxyPingEvent e) {
			setVersion(e.getResponse());
		}
	}

	/**
	 * Edits the response's Protocol object in place and sets it back. A null response is left
	 * untouched.
	 */
	public void setVersion(ServerPing response) {
		if (response != null) {
			ServerPing.Protocol version = response.getVersion();
			version.setName(name);
			// Without force, the protocol number stays as the response already had it.
			if (force)
				version.setProtocol(999);
			response.setVersion(version);
		}
	}

	/**
	 * On first run, creates the data folder and copies the bundled resource of the same name into
	 * it, so later edits to that file survive restarts. It then parses the file as YAML. An
	 * IOException is printed and yields null.
	 */
	private Configuration loadConfig(String name) {
		if (!this.getDataFolder().exists())
			this.getDataFolder().mkdir(); 
	    File file = new File(this.getDataFolder(), name); 
	    if (!file.exists()) { 
	      try (InputStream in = this.getResourceAsStream(name)) {
	        Files.copy(in, file.toPath()); 
	      } catch (IOException e) { 
	        e.printStackTrace(); 
	      } 
	    } 
	    try { 
	      return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
	    } catch (IOException e) { 
	      e.printStackTrace(); 
	      return null; 
	    } 
	}
	
	public class ProtocolCommand extends Command {
        public ProtocolCommand() {
            // Registers the command name protoc with permission protoc.reload and alias
            // protocolchanger.
            super("protoc", "protoc.reload", "protocolchanger");
        }
 
        @Override
        public void execute(CommandSender sender, String[] args) {
        	if(!sender.hasPermission("protoc.reload")) {
        		sender.sendMessage(new TextComponent("§cNon hai il Permesso."));
        		return;
        }
        	// With no argument, or a first argument other than reload in any letter case, the
        	// sender gets the usage line.
        	if (args.length < 1 || !args[0].equalsIgnoreCase("reload")) {
        		sender.sendMessage(new TextComponent("§7/protoc §f<reload>"));
        		return;
        	} else {
        		plugin.reload();
        		sender.sendMessage(new TextComponent("§aPlugin Reloaddato Correttamente. §7[§fDev. By §bPluginAuthor§7]"));
        		return;
        	}
        }
    }
}
