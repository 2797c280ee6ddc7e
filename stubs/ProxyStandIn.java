// A plain stand-in for the BungeeCord proxy, which no registry serves. It opens no port: the API's
// own PluginManager loads the jars in plugins/, "ping" fires a ProxyPingEvent, "end" (or the end of
// input) disables the plug-ins, and any other console line is dispatched as a command.
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.util.*;
import java.util.logging.Logger;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.*;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class ProxyStandIn extends ProxyServer {
	private final Logger logger = Logger.getLogger("Proxy");
	private final PluginManager pluginManager = new PluginManager(this);
	// Like the proxy's console it holds every permission and prints what it is sent.
	private final CommandSender console = (CommandSender) Proxy.newProxyInstance(CommandSender.class.getClassLoader(),
			new Class<?>[] { CommandSender.class }, (self, method, args) -> switch (method.getName()) {
			case "hasPermission" -> true;
			case "sendMessage" -> {
				System.out.println(args[0] instanceof BaseComponent component ? component.toLegacyText() : args[0]);
				yield null;
			}
			default -> null;
			});

	public static void main(String[] args) throws IOException {
		ProxyStandIn proxy = new ProxyStandIn();
		ProxyServer.setInstance(proxy);
		PluginManager plugins = proxy.getPluginManager();
		plugins.detectPlugins(proxy.getPluginsFolder());
		plugins.loadPlugins();
		plugins.enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.equals("end");) {
			if (line.equals("ping")) {
				ServerPing ping = new ServerPing();
				ping.setVersion(new ServerPing.Protocol(proxy.getName() + " " + proxy.getGameVersion(), proxy.getProtocolVersion()));
				// The event gets a null connection and a callback that does nothing, where the
				// real proxy passes the pinging client's connection and sends the response through
				// that callback.
				ServerPing.Protocol version = plugins.callEvent(new ProxyPingEvent(null, ping, (event, error) -> {})).getResponse().getVersion();
				System.out.println("version: " + version.getName() + ", protocol " + version.getProtocol());
			} else if (!line.isBlank() && !plugins.dispatchCommand(proxy.getConsole(), line))
				System.out.println("Unknown command: " + line);
		}
		for (Plugin plugin : plugins.getPlugins())
			plugin.onDisable();
	}

	public String getName() { return "ProxyStandIn"; }
	public String getVersion() { return "1.0"; }
	/**
	 * Returns the key and the arguments as they are, where BungeeCord looks the key up in its
	 * message bundle and formats it.
	 */
	public String getTranslation(String name, Object... args) { return name + " " + Arrays.toString(args); }
	public Logger getLogger() { return logger; }
	public PluginManager getPluginManager() { return pluginManager; }
	public CommandSender getConsole() { return console; }
	public File getPluginsFolder() { return new File("plugins"); }
	public String getGameVersion() { return "1.21"; }
	public int getProtocolVersion() { return 767; }
	public Collection<String> getDisabledCommands() { return List.of(); }
	// Only isLogCommands is asked: the stand-in logs no commands.
	public ProxyConfig getConfig() {
		return (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[] { ProxyConfig.class }, (self, method, args) -> false);
	}

	// Nothing calls the rest.
	public Collection<ProxiedPlayer> getPlayers() { return null; }
	public ProxiedPlayer getPlayer(String name) { return null; }
	public ProxiedPlayer getPlayer(UUID uuid) { return null; }
	public Map<String, ServerInfo> getServers() { return null; }
	public ServerInfo getServerInfo(String name) { return null; }
	public ConfigurationAdapter getConfigurationAdapter() { return null; }
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {}
	public ReconnectHandler getReconnectHandler() { return null; }
	public void setReconnectHandler(ReconnectHandler handler) {}
	public void stop() {}
	public void stop(String reason) {}
	public void registerChannel(String channel) {}
	public void unregisterChannel(String channel) {}
	public Collection<String> getChannels() { return null; }
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
	/**
	 * Gives null, where BungeeCord returns a working scheduler, so a plug-in that schedules a task
	 * would throw a NullPointerException here.
	 */
	public TaskScheduler getScheduler() { return null; }
	public int getOnlineCount() { return 0; }
	public void broadcast(String message) {}
	public void broadcast(BaseComponent... message) {}
	public void broadcast(BaseComponent message) {}
	public Collection<ProxiedPlayer> matchPlayer(String name) { return null; }
	public Title createTitle() { return null; }
	public Unsafe unsafe() { return null; }
}
