/*
 * Runs the built plug-in jar in a separate JVM running the proxy script, sends it player and
 * console lines on stdin, and checks what it prints. Each test calls start to set up plugins/ in a
 * fresh temporary folder and launch the process. It then calls type to send lines, await to block
 * until a given text appears, and end to quit and collect the output. A background thread moves
 * each printed line into the lines queue; await and end drain that queue into output in arrival
 * order. stop kills the process after each test in case end was never reached.
 */
package aqueue.aqueue;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads target/aQueue.jar into the stand-in proxy (stubs/StandInProxy.java), as the proxy loads it
 * from plugins/, with the servers lobby, survival and creative, and types lines into it.
 */
public class QueueIT {

    /**
     * Template for config.yml, filled by String.formatted: the two %d take players-needed and
     * timer-to-amount, and each %% becomes a single %, so the messages carry %POSITION%, %SIZE%
     * and %SERVER%. For example, start(2, 5) writes players-needed: 2 and timer-to-amount: 5. Only
     * survival is listed under hubs, which the timer test relies on when it checks that creative's
     * queue gets no update.
     */
    private static final String CONFIG = """
            aQueue:
              players-needed: %d
              timer-to-amount: %d
              servers: [survival, creative]
              hubs: [survival]
              messages:
                added-to-queue: 'queued %%POSITION%%/%%SIZE%% %%SERVER%%'
                update-queue: 'update %%POSITION%%/%%SIZE%% %%SERVER%%'
                already-queued: 'already queued'
                already-connected: 'already connected'
                connected-to-server: 'connected'
            """;

    /**
     * Each test gets its own root, which also becomes the proxy's working directory, so plugins/
     * and config.yml never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process proxy;
    private Thread reader;
    /**
     * Unbounded, so the reader thread never blocks when adding; await takes lines from it with a
     * timeout.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Holds every line taken from the queue so far, in order; it goes into failure messages and is
     * what end returns, so assertions can search lines that were already awaited.
     */
    private final StringBuilder output = new StringBuilder();
    /**
     * Set by start and read by tests after end to check what the plug-in wrote to disk.
     */
    private Path config;

    /**
     * Call this once per test before type, await or end; a second call would fail, because
     * Files.copy without REPLACE_EXISTING throws when the jar is already in plugins/.
     */
    private void start(String configText) throws IOException {
        Path plugins = folder.getRoot().toPath().resolve("plugins");
        config = plugins.resolve("aQueue/config.yml");
        Files.createDirectories(config.getParent());
        // The target/ paths resolve against the test JVM's working directory, not the temporary
        // folder, so the jar must be built before the tests run.
        Files.copy(Paths.get("target/aQueue.jar"), plugins.resolve("aQueue.jar"));
        // With null, no config.yml exists at launch, which the first test uses to see the plug-in
        // write its bundled one.
        if (configText != null) Files.writeString(config, configText);
        // The script runs in the java launcher's source-file mode with only the API class path
        // from target/classpath.txt, so the plug-in's classes are reached only through plugins/.
        // java.util.logging writes to stderr by default, so redirectErrorStream is what lets await
        // see log lines such as Enabled plugin aQueue.
        proxy = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Files.readString(Paths.get("target/classpath.txt")).trim(),
                Paths.get("stubs/StandInProxy.java").toAbsolutePath().toString(), "lobby", "survival", "creative")
                .directory(folder.getRoot()).redirectErrorStream(true).start();
        // Reads until the process closes its output, which happens when it exits.
        reader = new Thread(() -> new BufferedReader(new InputStreamReader(proxy.getInputStream())).lines().forEach(lines::add));
        reader.start();
    }

    private void start(int playersNeeded, int timerToAmount) throws IOException {
        start(CONFIG.formatted(playersNeeded, timerToAmount));
    }

    private void type(String... typed) throws IOException {
        // All lines are written before a single flush, so the proxy receives them together and
        // handles them in order.
        for (String line : typed) proxy.getOutputStream().write((line + "\n").getBytes());
        proxy.getOutputStream().flush();
    }

    /** Reads what the proxy prints up to the first line holding text, waiting 20 s at most. */
    private void await(String text) throws InterruptedException {
        for (String line; (line = lines.poll(20, SECONDS)) != null; ) {
            // The line is recorded before the match test, so the matching line also appears in
            // what end returns.
            output.append(line).append('\n');
            if (line.contains(text)) return;
        }
        fail("No line with '" + text + "' in:\n" + output);
    }

    /** Types end and returns all that the proxy printed before it exited. */
    private String end() throws Exception {
        // The end line makes the proxy call each plug-in's onDisable and then exit, which is what
        // the config write-back test depends on.
        type("end");
        assertTrue(proxy.waitFor(20, SECONDS));
        // Lets the reader queue the last lines printed before exit; the wait is capped at 5 s.
        reader.join(5000);
        // Lines that no await consumed are added here; forEach leaves them in the queue, which
        // does not matter because end is called last.
        lines.forEach(line -> output.append(line).append('\n'));
        return output.toString();
    }

    @After
    public void stop() {
        // A test that failed inside await leaves the process running, so it is killed here.
        if (proxy != null) proxy.destroyForcibly();
    }

    @Test
    public void loadCopiesTheBundledConfigAndRegistersTheCommands() throws Exception {
        start(null);
        await("Enabled plugin aQueue");
        assertTrue(Files.readString(config).contains("players-needed: 20"));
        type("join blue", "as blue player survival");
        await("blue is now on survival");
        end();
    }

    @Test
    public void existingConfigIsKeptOnLoadAndWrittenBackOnDisable() throws Exception {
        start(1, 5);
        type("join blue", "connect blue survival");
        await("[blue] queued 1/1 survival");
        Files.writeString(config, "aQueue: {}\n");
        end();
        assertTrue(Files.readString(config).contains("players-needed: 1"));
    }

    @Test
    public void playerCommandConnectsBelowTheThresholdAndQueuesAtIt() throws Exception {
        start(3, 5);
        type("join blue", "join red", "as blue player", "as blue player lobby", "as blue player survival",
                "join green", "as blue player survival", "as green player creative", "as red player survival");
        String out = end();
        assertTrue(out.contains("[blue] /player <server> | Adds you the to servers queue"));
        assertTrue(out.contains("[blue] Invalid server name!"));
        assertTrue(out.contains("blue is now on survival"));
        assertTrue(out.contains("[blue] already connected"));
        assertTrue(out.contains("[green] queued 1/1 creative"));
        assertTrue(out.contains("[red] queued 2/2 survival"));
        assertFalse(out.contains("red is now on survival"));
    }

    @Test
    public void connectIsHeldAtTheThresholdUnlessBypassed() throws Exception {
        start(2, 5);
        type("join blue", "connect blue survival", "join red", "join admin queue.bypass",
                "connect red creative", "connect red creative", "connect admin survival", "connect blue survival", "connect blue lobby");
        String out = end();
        assertTrue(out.contains("blue is now on survival"));
        assertTrue(out.contains("[red] queued 1/1 creative"));
        assertTrue(out.contains("[red] already queued"));
        assertFalse(out.contains("red is now on creative"));
        assertTrue(out.contains("admin is now on survival"));
        assertTrue(out.contains("[blue] already connected"));
        assertTrue(out.lastIndexOf("blue is now on lobby") > out.indexOf("blue is now on survival"));
    }

    @Test
    public void waveLetsEveryQueuedPlayerThroughInTheOrderTheyQueued() throws Exception {
        start(2, 5);
        type("join blue", "join red", "join green", "connect blue survival", "connect red survival", "connect green creative");
        await("blue is now on survival");
        String out = end();
        assertTrue(out.indexOf("[blue] connected") < out.indexOf("red is now on survival"));
        assertTrue(out.indexOf("red is now on survival") < out.indexOf("green is now on creative"));
    }

    @Test
    public void waveStopsAtTimerToAmountAndUpdatesOnlyHubQueues() throws Exception {
        start(2, 1);
        type("join blue", "join red", "join green", "connect blue survival", "connect red survival", "connect green creative");
        await("blue is now on survival");
        String out = end();
        assertTrue(out.contains("[red] update 1/2 survival"));
        assertFalse(out.contains("[green] update"));
        assertFalse(out.contains("red is now on survival"));
    }

    @Test
    public void pausedServerHaltsTheWaveUntilUnpaused() throws Exception {
        start(2, 5);
        type("join blue", "join red", "join green", "pause survival",
                "connect red creative", "connect blue survival", "connect green creative");
        await("red is now on creative");
        type("unpause survival");
        await("green is now on creative");
        String out = end();
        assertTrue(out.contains("[console] The queue for survival has been paused!"));
        assertTrue(out.indexOf("[console] The queue for survival has been unpaused!") < out.indexOf("blue is now on survival"));
    }

    @Test
    public void addQueuesAnOnlinePlayer() throws Exception {
        start(2, 5);
        type("join blue", "join red", "add blue survival", "add blue creative", "connect blue survival");
        String out = end();
        assertTrue(out.contains("[console] Added player to the queue"));
        assertTrue(out.contains("[console] Player is already in a queue!"));
        assertTrue(out.contains("[blue] already queued"));
    }

    /**
     * remove for creative fails because blue is queued for survival; after removal from survival,
     * connecting again queues blue afresh.
     */
    @Test
    public void removeTakesAPlayerOutOfTheQueue() throws Exception {
        start(2, 5);
        type("join blue", "join red", "connect blue survival", "remove blue creative", "remove blue survival", "connect blue survival");
        String out = end();
        assertTrue(out.contains("[console] You have removed the player from the queue"));
        assertTrue(out.contains("[console] Player is not in a queue!"));
        // A split with limit -1 keeps trailing empty strings, so the number of pieces minus one is
        // exactly the number of matches: here one queued line before the removal and one after.
        assertEquals(2, out.split("\\[blue] queued 1/1 survival", -1).length - 1);
    }

    @Test
    public void adminCommandsRefuseBadArgumentsAndStaySilentWithoutQueueAdmin() throws Exception {
        start(2, 5);
        type("join blue", "add", "add nobody survival", "add blue lobby", "remove", "remove nobody survival", "remove blue lobby",
                "pause", "pause lobby", "unpause", "unpause lobby", "unpause survival", "unpause survival", "pause survival", "pause survival",
                "as blue add blue survival", "as blue remove blue survival", "as blue pause creative", "as blue unpause creative");
        String out = end();
        for (String usage : new String[] {"/add <player> <serverName>", "/remove <player> <serverName>", "/pause <serverName>", "/unpause <serverName>"}) {
            assertTrue(usage, out.contains("[console] " + usage));
        }
        // Counts "add nobody survival" and "remove nobody survival".
        assertEquals(2, out.split("\\[console] Invalid player", -1).length - 1);
        // Counts add, remove, pause and unpause with lobby.
        assertEquals(4, out.split("\\[console] Invalid server name!", -1).length - 1);
        assertTrue(out.contains("[console] The queue for survival is already unpaused"));
        assertTrue(out.contains("[console] The queue for survival is already paused"));
        assertFalse(out.contains("[blue]"));
    }
}
