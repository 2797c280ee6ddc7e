/*
 * Integration tests that copy the built jar into a temporary plugins folder, start ProxyStandIn as
 * a separate Java process in that folder and drive it through its console. Each test must call
 * start before type, and stop runs after every test, since both use the process and reader that
 * start sets. type writes console lines, then reads the merged output until a line holds the
 * expected text. The tests check that the config is created or kept, what a ping answers, and when
 * a reload takes effect.
 */
package torleDor.Main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged jar in the stand-in proxy from stubs/, as the README's start command does. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MainIT {
	@TempDir
	Path dir;
	Process proxy;
	BufferedReader output;

	Path config() {
		return dir.resolve("plugins/ProtocolChanger/config.yml");
	}

	void start() throws IOException {
		Files.createDirectories(dir.resolve("plugins"));
		// Without options Files.copy fails if the target exists, which cannot happen here because
		// each test gets a new temporary directory.
		Files.copy(Path.of("target/protocolchanger.jar"), dir.resolve("plugins/protocolchanger.jar"));
		proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				Files.readString(Path.of("target/classpath.txt")), Path.of("stubs/ProxyStandIn.java").toAbsolutePath().toString())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		output = new BufferedReader(new InputStreamReader(proxy.getInputStream()));
		// Waits until the plug-in reports being enabled, so that lines typed later reach a loaded
		// plug-in.
		type("Enabled plugin ProtocolChanger");
	}

	/** Types the console lines and returns what the proxy prints up to the first line holding expected. */
	String type(String expected, String... lines) throws IOException {
		for (String line : lines)
			proxy.getOutputStream().write((line + "\n").getBytes());
		proxy.getOutputStream().flush();
		StringBuilder seen = new StringBuilder();
		// readLine gives null only once the process closes its output, which makes the test fail;
		// a text that never appears while the process runs is ended by the 60-second class
		// timeout.
		for (String line; (line = output.readLine()) != null;) {
			seen.append(line).append('\n');
			if (line.contains(expected))
				return seen.toString();
		}
		// fail always throws, and its generic return type lets the call stand as the return value.
		return fail(expected + " not printed in:\n" + seen);
	}

	@AfterEach
	void stop() throws InterruptedException {
		// waitFor holds the test until the forcibly ended process is gone.
		proxy.destroyForcibly().waitFor();
	}

	@Test
	void enablesAnswersPingsAndDisables() throws Exception {
		start();
		assertTrue(Files.readString(config()).contains("name: 'My Network'"));
		assertTrue(type("protocol", "ping").contains("version: My Network, protocol 767"));
		type("Plugin Disabilitato Correttamente", "end");
		assertEquals(0, proxy.waitFor());
	}

	@Test
	void keepsAnExistingConfig() throws Exception {
		Files.createDirectories(config().getParent());
		Files.writeString(config(), "name: Kept\nforce: true\npriority: none\n");
		start();
		// With force true, the kept file's name appears and the protocol becomes 999, which shows
		// the existing file was not overwritten.
		assertTrue(type("protocol", "ping").contains("version: Kept, protocol 999"));
	}

	@Test
	void reloadsOnlyOnReload() throws Exception {
		start();
		Files.writeString(config(), "name: Edited\nforce: false\npriority: NORMAL\n");
		String usage = type("protocol", "protoc", "protoc x", "ping");
		// Both the bare protoc and protoc with an unknown argument must each print one usage line
		// naming /protoc and <reload>.
		assertEquals(2, usage.lines().filter(line -> line.contains("/protoc") && line.contains("<reload>")).count());
		// The edited file is not read until a reload, so the ping still shows the first name.
		assertTrue(usage.contains("version: My Network,"));
		assertTrue(type("protocol", "protoc reload", "ping").contains("Reloaddato Correttamente"));
		Files.writeString(config(), "name: Alias\nforce: false\npriority: lowest\n");
		// The protocolchanger alias and an upper-case argument must also reload.
		assertTrue(type("protocol", "protocolchanger RELOAD", "ping").contains("version: Alias,"));
	}
}
