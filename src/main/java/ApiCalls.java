/*
 * Sends GET, POST and PUT requests through sendRequest, which turns each caller-supplied pair into
 * a request header and can send a JSON body. Only GET returns the response text. saveCredentials
 * and getCredentials store and restore the token and account ID in the file named by AccountData,
 * one per line, in that order.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.util.Pair;

public class ApiCalls {

    public static String getResponse(String url_str, ArrayList<Pair<String, String>> parameters) throws IOException {
        return sendRequest("GET", url_str, null, parameters);
    }

    public static void sendPostRequest(String url, String requestPayload, ArrayList<Pair<String, String>> parameters) throws IOException {
        sendRequest("POST", url, requestPayload, parameters);
    }

    /**
     * Unlike the POST variant, any IOException, an error status included, is printed and
     * swallowed, so callers cannot tell a failed PUT from a successful one.
     */
    public static void sendPutRequest(String url, String requestPayload, ArrayList<Pair<String, String>> parameters) {
        try {
            sendRequest("PUT", url, requestPayload, parameters);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //an error status from the server ends in an IOException
    private static String sendRequest(String method, String url, String requestPayload, ArrayList<Pair<String, String>> parameters) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // A null list throws here; an empty list adds no headers.
        for (Pair<String, String> parameter : parameters) {
            connection.setRequestProperty(parameter.getKey(), parameter.getValue());
        }
        if (requestPayload != null) {
            // Set after the caller's headers, so it replaces any Content-Type they passed.
            connection.setRequestProperty("Content-Type", "application/json");
            // getOutputStream throws unless output is enabled first.
            connection.setDoOutput(true);
            OutputStream output = connection.getOutputStream();
            output.write(requestPayload.getBytes(StandardCharsets.UTF_8));
            output.close();
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void saveCredentials() throws IOException {
        Files.write(Paths.get(AccountData.getTokenFile()), Arrays.asList(AccountData.getToken(), AccountData.getAccountId()));
    }

    public static void getCredentials() throws IOException {
        // A file with fewer than two lines makes get(1) throw.
        List<String> credentials = Files.readAllLines(Paths.get(AccountData.getTokenFile()));
        AccountData.setToken(credentials.get(0));
        AccountData.setAccountId(credentials.get(1));
    }
}
