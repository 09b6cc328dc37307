/*
 * Implements the login subcommand. The username and password, which picocli prompts for
 * interactively, are sent as an HTTP Basic Authorization header. The response's token and the
 * first account's uuid are stored in AccountData before the ApiCalls save and load calls. Any
 * IOException or JSONException along the way is reported only as invalid credentials.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;

import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import picocli.CommandLine;

@CommandLine.Command(name = "login" )
public class Login implements Runnable{

    @CommandLine.Option(names = { "--password", "-p" }, interactive = true)
    String password;

    @CommandLine.Option(names = {"--username", "-u"}, interactive = true)
    String username;

    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    @Override
    public void run() {
        // Missing either option is reported through picocli as a usage error, and no login request
        // is sent.
        if (username == null || password == null) {
            throw new CommandLine.ParameterException(spec.commandLine(), "Something went wrong, Re-enter the Credentials");
        }
        try {
            loginLogic(username,password);
        } catch (IOException | JSONException e) {
            System.out.println("Invalid credentials");
        }
    }

    private void loginLogic(String username, String pwd) throws IOException, JSONException {
        // For example, user u and password p give "u:p", encoded as dTpw, so the header is "Basic
        // dTpw". getBytes uses the platform default charset.
        String actualString = username +":"+ pwd;
        String BasicBase64format = Base64.getEncoder().encodeToString(actualString.getBytes());
        BasicBase64format = "Basic " + BasicBase64format;

        getLoginResponse(BasicBase64format);
        // Reached only if the response parsed and both values were stored, since any exception
        // skips this line.
        System.out.println("Login Successfull!");
    }

    private static String getLoginResponse(String BasicBase64encoded) throws IOException, JSONException{
        String url_str = "http://localhost:3457/api/users/login";
        ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("Authorization", BasicBase64encoded));
        String loginResponse = ApiCalls.getResponse(url_str,parameters);

        JSONObject jsonResponse = new JSONObject(loginResponse);
        JSONObject resources = jsonResponse.getJSONObject("resource");
        AccountData.setToken(resources.getString("token"));

        JSONArray accounts = resources.getJSONArray("accounts");
        // Only the first listed account is used. An empty accounts array throws JSONException,
        // which run reports as invalid credentials.
        JSONObject account = (JSONObject) accounts.get(0);
        AccountData.setAccountId(account.getString("uuid"));

        ApiCalls.saveCredentials();
        ApiCalls.getCredentials();
        return loginResponse;
    }

    public static void main(String [] args){
        CommandLine.run(new Login(),args);
    }
}
