/*
 * Runs the command-line client in Harness.main end to end against the HarnessServer API on port
 * 3457. A fresh server is started before each test and stopped after it, so deploys and approvals
 * made in one test never reach the next. Each test calls run, which feeds typed lines to the
 * client and returns everything it prints. Most tests log in first, since the token and account
 * that later commands use come from that login. The status and executions helpers then check what
 * the server recorded.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import javafx.util.Pair;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class HarnessTest {
    private HttpServer server;

    //gives one line per read, as a terminal does
    static class TypedInput extends ByteArrayInputStream {
        TypedInput(String lines) {
            super(lines.getBytes());
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) {
            // Scans to just past the next newline: with "1\nY\n" at pos 0, end becomes 2, so one
            // read returns "1\n". Without this cap, a buffered reader would pull every queued
            // answer in its first read. At the end of the buffer, end - pos is 0, and the floor of
            // 1 makes the read return -1 instead of 0.
            int end = pos;
            while (end < count && buf[end++] != '\n') {}
            return super.read(b, off, Math.min(len, Math.max(end - pos, 1)));
        }

        @Override
        public synchronized int available() {
            // Returning 0 keeps readers that check available() from fetching the next line early.
            return 0;
        }
    }

    @BeforeEach
    void startServer() throws IOException {
        // Each test gets a new server object, so the seeded executions and the empty token set are
        // restored every time.
        server = HarnessServer.start(3457);
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * Standard error is captured too, so exceptions the client prints appear in the returned text,
     * as the ConnectException check relies on.
     */
    private String run(String input, String... args) {
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(output, true);
        System.setIn(new TypedInput(input));
        System.setOut(capture);
        System.setErr(capture);
        try {
            Harness.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return output.toString();
    }

    private String login() {
        // Answers the username and password prompts with the seeded account, one line each.
        return run("admin\nharness\n", "login", "-u", "-p");
    }

    //the executions as the server holds them
    private String executions() throws IOException {
        ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        // Reuses the token that the preceding login left in AccountData.
        parameters.add(new Pair<String, String>("Authorization", AccountData.getToken()));
        return ApiCalls.getResponse("http://localhost:3457/api/executions?accountId=account1", parameters);
    }

    //"workflow STATUS" for each deployment that status lists
    private List<String> status(String... options) {
        String[] args = new String[options.length + 1];
        args[0] = "status";
        System.arraycopy(options, 0, args, 1, options.length);
        // Each match pairs a workflow line with the status line after it, so "Workflow : Shop to
        // QA\nStatus : SUCCESS" becomes "Shop to QA SUCCESS". Rows keep the order the client
        // printed them in.
        Matcher matcher = Pattern.compile("Workflow : (.*)\nStatus : (\\w+)").matcher(run("", args));
        List<String> rows = new ArrayList<>();
        while (matcher.find())
            rows.add(matcher.group(1) + " " + matcher.group(2));
        return rows;
    }

    @Test
    void bannerAndLoginWithoutCredentials() {
        assertTrue(run("").contains("The popular harness command"));
        assertTrue(run("", "login").contains("Something went wrong, Re-enter the Credentials"));
    }

    @Test
    void loginKeepsTokenAndAccount() throws IOException {
        assertTrue(run("admin\nwrong\n", "login", "-u", "-p").contains("Invalid credentials"));
        assertTrue(login().contains("Login Successfull!"));
        List<String> credentials = Files.readAllLines(Paths.get("tok.txt"));
        assertEquals("account1", credentials.get(1));
        assertTrue(run("", "app", "-l").contains("1. Shop\n2. Payments\n3. Sandbox"));
    }

    @Test
    void listsWorkflowsOfAnApplication() {
        login();
        assertTrue(run("1\n", "app", "-w").contains("WorkFlows:\n1. Shop to QA\n2. Shop to Production"));
        assertTrue(run("3\n", "app", "-w").contains("No existing workflows"));
    }

    @Test
    void deployStartsAnExecution() {
        login();
        // Picks app 1 (Shop), workflow 2 (Shop to Production) and build 2 (Build# 12). The server
        // lists executions newest first, so the new RUNNING one is row 0.
        String deploy = run("1\n2\n2\n", "deploy");
        assertTrue(deploy.contains("1. Build# 11\n2. Build# 12"));
        assertTrue(deploy.contains("Deployment Started"));
        assertEquals("Shop to Production RUNNING", status().get(0));
    }

    @Test
    void approveWithComment() throws IOException {
        login();
        String approve = run("1\nY\nsay \"ok\"\n", "approve", "-c");
        // The 2 is the release number: Payments Release is the second Payments execution the
        // server seeds.
        assertTrue(approve.contains("1 Payments Payments Release 2Release"));
        assertTrue(approve.contains("Enter your Comment"));
        assertTrue(status().contains("Payments Release SUCCESS"));
        // The quotes in the typed comment must come back JSON-escaped, which shows they reached
        // the server intact.
        assertTrue(executions().contains("\"comments\":\"say \\\"ok\\\"\""));
    }

    @Test
    void approveAnswers() throws IOException {
        login();
        // X is neither yes nor no, so the execution stays PAUSED. The later lowercase "n" rejects
        // it, and without -c the stored comment is empty.
        assertTrue(run("1\nX\n", "approve").contains("Enter a Valid Argument"));
        assertTrue(status().contains("Payments Release PAUSED"));
        run("1\nn\n", "approve");
        assertTrue(status().contains("Payments Release REJECTED"));
        assertTrue(executions().contains("\"comments\":\"\""));
        assertTrue(run("", "approve").contains("No Pending Approvals"));
    }

    @Test
    void approveWhenServerFailsOrHoldsManyPaused() throws IOException {
        login();
        // With nothing listening, the client's request fails, and the printed ConnectException is
        // captured through standard error.
        server.stop(0);
        assertTrue(run("1\nY\n", "approve").contains("java.net.ConnectException"));
        String paused = "{\"uuid\":\"e1\",\"appId\":\"app1\",\"appName\":\"Shop\",\"name\":\"Release\",\"status\":\"PAUSED\",\"releaseNo\":\"1\","
                + "\"pipelineExecution\":{\"pipelineStageExecutions\":[]}}";
        byte[] body = ("{\"resource\":{\"response\":[" + String.join(",", Collections.nCopies(11, paused)) + "]}}").getBytes();
        // The replacement server answers every /api/ path with the same eleven PAUSED executions,
        // so the two-digit choice 11 can be checked. Assigning it to server lets stopServer shut
        // it down.
        server = HttpServer.create(new InetSocketAddress("localhost", 3457), 0);
        server.createContext("/api/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        assertTrue(run("11\nY\n", "approve").contains("11 Shop Release 1Release"));
    }

    @Test
    void statusFilters() {
        login();
        // Default order is newest first by age: 10, 20, 180 and 2880 minutes. -lh keeps only the
        // 10- and 20-minute ones, and -a Shop keeps only Shop's executions.
        assertEquals(List.of("Payments Release PAUSED", "Shop to Production FAILED", "Shop to QA SUCCESS", "Payments Rolling SUCCESS"), status());
        assertEquals(List.of("Shop to Production FAILED"), status("-f"));
        assertEquals(List.of("Shop to QA SUCCESS", "Payments Rolling SUCCESS"), status("-s"));
        assertEquals(List.of("Payments Release PAUSED", "Shop to Production FAILED"), status("-lh"));
        assertEquals(List.of("Shop to Production FAILED", "Shop to QA SUCCESS"), status("-a", "Shop"));
        assertTrue(run("", "status", "-a", "Unknown").contains("No Deployments to show!"));
    }
}
