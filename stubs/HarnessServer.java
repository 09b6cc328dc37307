// A stand-in for the Harness manager's REST API at http://localhost:3457/api, the server that the harness
// command-line client talks to. It answers only the calls that the client makes, from an account kept in memory
// and seeded at start: user "admin", password "harness". Start it with: java stubs/HarnessServer.java

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HarnessServer {
    static final String USER = "admin";
    static final String PASSWORD = "harness";
    static final String ACCOUNT = "account1";
    static final long MINUTE = 60000;

    record App(String uuid, String name) {}
    record Workflow(String uuid, String appId, String name, String envId, String envName, String serviceId, String serviceName) {}
    record Artifact(String uuid, String appId, String serviceId, String buildNo) {}
    record Json(String text) {
        public String toString() {
            return text;
        }
    }

    static class Execution {
        String uuid, appId, name, envName, status, releaseNo, workflowId, artifactId, approvalId, comments;
        long createdAt;
    }

    private final Set<String> tokens = new HashSet<>();
    private final List<App> apps = List.of(new App("app1", "Shop"), new App("app2", "Payments"), new App("app3", "Sandbox"));
    private final List<Workflow> workflows = List.of(
            new Workflow("wf1", "app1", "Shop to QA", "env1", "QA", "svc1", "shop-web"),
            new Workflow("wf2", "app1", "Shop to Production", "env2", "Production", "svc1", "shop-web"),
            new Workflow("wf3", "app2", "Payments Rolling", "env3", "Production", "svc2", "payments-api"));
    private final List<Artifact> artifacts = List.of(new Artifact("art1", "app1", "svc1", "11"),
            new Artifact("art2", "app1", "svc1", "12"), new Artifact("art3", "app2", "svc2", "7"));
    private final List<Execution> executions = new ArrayList<>();

    HarnessServer() {
        long now = System.currentTimeMillis();
        addExecution("app1", "Shop to QA", "QA", "SUCCESS", now - 180 * MINUTE, "wf1", "art1", null);
        addExecution("app1", "Shop to Production", "Production", "FAILED", now - 20 * MINUTE, "wf2", "art2", null);
        addExecution("app2", "Payments Rolling", "Production", "SUCCESS", now - 2880 * MINUTE, "wf3", "art3", null);
        addExecution("app2", "Payments Release", "Production", "PAUSED", now - 10 * MINUTE, null, "art3", "approval1");
    }

    public static HttpServer start(int port) throws IOException {
        HarnessServer harness = new HarnessServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/", harness::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(3457);
        System.out.println("Harness API stand-in on http://localhost:3457/api (user " + USER + ", password " + PASSWORD + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        if (route.equals("GET /api/users/login"))
            answer = login(auth);
        else if (!tokens.contains(auth))
            answer = 401;
        else
            answer = switch (route) {
                case "GET /api/apps" -> apps(query);
                case "GET /api/workflows" -> workflows(query);
                case "GET /api/artifacts" -> artifacts(query);
                case "GET /api/executions" -> executions(query);
                case "POST /api/executions" -> deploy(query, body);
                default -> route.matches("PUT /api/executions/[^/]+/approval") ? approve(route.split("/")[3], query, body) : 404;
            };
        int status = answer instanceof Integer code ? code : 200;
        byte[] bytes = (status == 200 ? answer : json("code", status)).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object login(String auth) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(auth))
            return 401;
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return resource(json("token", token, "accounts", List.of(json("uuid", ACCOUNT, "accountName", "Demo"))));
    }

    private Object apps(Map<String, String> query) {
        return resource(json("response", apps.stream().filter(app -> ACCOUNT.equals(query.get("accountId")))
                .map(app -> json("name", app.name(), "appId", app.uuid(), "accountId", ACCOUNT)).collect(Collectors.toList())));
    }

    //the client reads workflows by their first "name" and "uuid", and takes every object after "services" as a service
    private Object workflows(Map<String, String> query) {
        return resource(json("response", workflows.stream()
                .filter(workflow -> ACCOUNT.equals(query.get("accountId")) && workflow.appId().equals(query.get("appId")))
                .map(workflow -> json("name", workflow.name(), "uuid", workflow.uuid(), "appId", workflow.appId(),
                        "envId", workflow.envId(), "workflowType", "ORCHESTRATION",
                        "services", List.of(json("uuid", workflow.serviceId(), "name", workflow.serviceName(), "appId", workflow.appId()))))
                .collect(Collectors.toList())));
    }

    private Object artifacts(Map<String, String> query) {
        boolean envInApp = workflows.stream().anyMatch(workflow -> workflow.appId().equals(query.get("appId")) && workflow.envId().equals(query.get("envId")));
        return resource(json("response", artifacts.stream()
                .filter(artifact -> envInApp && artifact.appId().equals(query.get("appId")) && artifact.serviceId().equals(query.get("serviceId")))
                .map(artifact -> json("uuid", artifact.uuid(), "serviceId", artifact.serviceId(), "metadata", json("buildNo", artifact.buildNo())))
                .collect(Collectors.toList())));
    }

    //newest first; the client reads an execution's own "name" as the second one, after createdBy's
    private Object executions(Map<String, String> query) {
        return resource(json("response", executions.stream().filter(execution -> ACCOUNT.equals(query.get("accountId")))
                .sorted(Comparator.comparingLong((Execution execution) -> execution.createdAt).reversed())
                .map(this::toJson).collect(Collectors.toList())));
    }

    private Object deploy(Map<String, String> query, String body) {
        String workflowId = field(body, "orchestrationId");
        String artifactId = field(body, "uuid");
        for (Workflow workflow : workflows) {
            boolean matches = workflow.uuid().equals(workflowId) && workflow.appId().equals(query.get("appId"))
                    && workflow.envId().equals(query.get("envId")) && ACCOUNT.equals(query.get("routingId"));
            if (matches && artifacts.stream().anyMatch(artifact -> artifact.uuid().equals(artifactId) && artifact.serviceId().equals(workflow.serviceId())))
                return resource(toJson(addExecution(workflow.appId(), workflow.name(), workflow.envName(), "RUNNING",
                        System.currentTimeMillis(), workflowId, artifactId, null)));
        }
        return 400;
    }

    private Object approve(String uuid, Map<String, String> query, String body) {
        String action = field(body, "action");
        String approvalId = field(body, "approvalId");
        for (Execution execution : executions) {
            boolean matches = execution.uuid.equals(uuid) && execution.appId.equals(query.get("appId")) && ACCOUNT.equals(query.get("routingId"))
                    && execution.status.equals("PAUSED") && execution.approvalId.equals(approvalId);
            if (matches && ("APPROVE".equals(action) || "REJECT".equals(action))) {
                execution.status = action.equals("APPROVE") ? "SUCCESS" : "REJECTED";
                execution.comments = field(body, "comments");
                return resource(toJson(execution));
            }
        }
        return 400;
    }

    private Execution addExecution(String appId, String name, String envName, String status, long createdAt, String workflowId, String artifactId, String approvalId) {
        Execution execution = new Execution();
        execution.uuid = UUID.randomUUID().toString();
        execution.appId = appId;
        execution.name = name;
        execution.envName = envName;
        execution.status = status;
        execution.createdAt = createdAt;
        execution.workflowId = workflowId;
        execution.artifactId = artifactId;
        execution.approvalId = approvalId;
        execution.releaseNo = String.valueOf(executions.stream().filter(other -> other.appId.equals(appId)).count() + 1);
        executions.add(execution);
        return execution;
    }

    private Json toJson(Execution execution) {
        String appName = apps.stream().filter(app -> app.uuid().equals(execution.appId)).findFirst().get().name();
        List<Json> stages = execution.approvalId == null ? List.of() : List.of(json("stateExecutionData", json("status", "SUCCESS")),
                json("stateExecutionData", json("approvalId", execution.approvalId, "status", execution.status, "comments", execution.comments)));
        return json("uuid", execution.uuid, "appId", execution.appId,
                "createdBy", json("uuid", "user1", "name", USER, "email", "admin@example.com"),
                "name", execution.name, "appName", appName, "envName", execution.envName,
                "status", execution.status, "releaseNo", execution.releaseNo,
                "executionArgs", json("workflowType", execution.approvalId == null ? "ORCHESTRATION" : "PIPELINE",
                        "orchestrationId", execution.workflowId, "artifacts", List.of(json("uuid", execution.artifactId))),
                "pipelineExecution", json("pipelineStageExecutions", stages), "createdAt", execution.createdAt);
    }

    private static Json resource(Json value) {
        return json("resource", value);
    }

    //keys stay in the order given, as the client reads some bodies as plain text
    private static Json json(Object... pairs) {
        List<String> members = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2)
            members.add(value(pairs[i]) + ":" + value(pairs[i + 1]));
        return new Json(members.stream().collect(Collectors.joining(",", "{", "}")));
    }

    private static String value(Object value) {
        if (value instanceof List<?> list)
            return list.stream().map(HarnessServer::value).collect(Collectors.joining(",", "[", "]"));
        if (value instanceof String text)
            return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        return String.valueOf(value);
    }

    private static String field(String body, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
