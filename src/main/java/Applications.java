/*
 * Implements the app subcommand, which lists applications and, with -w, the workflows of one
 * chosen application. Each listing sends a GET with the stored token in the Authorization header
 * and prints a numbered list. It also records each name's ids in AccountData so later lookups by
 * display name work. Application ids must be recorded before a workflow query, because the
 * workflow call takes the app id looked up by name. Deploy reuses the public listing methods for
 * its own prompts.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import picocli.CommandLine;

@CommandLine.Command(name = "app")
public class Applications implements Runnable{
    /**
     * With both -l and -w set, the application list is printed twice, once directly and once
     * inside listWorkflows.
     */
    @CommandLine.Option(names = {"-l", "--list"})
    private boolean showApps = false;

    @CommandLine.Option(names = {"-w", "--workflows"})
    private boolean showWorkflows = false;


    @Override
    public void run() {
        try {
            ApiCalls.getCredentials();
            if(showApps)
                getApplicationsList(true);
            if(showWorkflows)
                listWorkflows();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static void listWorkflows() throws IOException {
        ArrayList<String> appList = getApplicationsList(true);
        Scanner sc = new Scanner(System.in);
        System.out.println("Enter the Number of the Application for which you want to list the Workflows");
        // The number is 1-based as printed. For example, entering 2 picks appList.get(1), whose
        // name is then mapped to its app id through AccountData.
        int appNumber = sc.nextInt();
        getWorkflowsList(AccountData.getId(appList.get(appNumber - 1)), true);
    }

    /**
     * Fetches the raw workflow response for one app and hands it to setWorkflowIds, which both
     * builds the name list and records the ids.
     */
    public static ArrayList<String> getWorkflowsList(String appId) throws JSONException, IOException{
        String url_str = "http://localhost:3457/api/workflows?accountId=" + AccountData.getAccountId() + "&appId=" + appId;
        ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("Authorization", AccountData.getToken()));
        String workflowResponse = ApiCalls.getResponse(url_str,parameters);
        ArrayList<String> workflowList = setWorkflowIds(workflowResponse);
        return workflowList;
    }

    /**
     * Overload that can also print the names numbered from 1. index stays 1 only when the list is
     * empty, which triggers the empty message.
     */
    public static ArrayList<String> getWorkflowsList(String appId,Boolean listWorkflows) throws JSONException, IOException{
        ArrayList<String> workflowList = getWorkflowsList(appId);
        if(listWorkflows) {
            Iterator it = workflowList.iterator();
            System.out.println("WorkFlows:");
            int index = 1;
            while (it.hasNext()) {
                System.out.println(index + ". " + it.next());
                index++;
            }
            if(index == 1)
                System.out.println("No existing workflows");
        }
        return workflowList;
    }

    /**
     * Parses with JsonParser's text scanning rather than org.json. Each object in the "response"
     * array yields its name, which keys its uuid in AccountData, plus its envId under "_env" and
     * its workflowType under "_type".
     */
    private static ArrayList<String> setWorkflowIds(String workflowResponse) {
        ArrayList<String> workflowList = new ArrayList<>();
        ArrayList<String> response = JsonParser.extractJsonArray(workflowResponse, "response");

        for (int i = 0; i < response.size(); i++) {
            String workflowName = JsonParser.extractValue(response.get(i),"name");
            String workflowId = JsonParser.extractValue(response.get(i),"uuid");
            String workflowEnvId = JsonParser.extractValue(response.get(i),"envId");
            String workflowType = JsonParser.extractValue(response.get(i),"workflowType");

            workflowList.add(workflowName);
            AccountData.addId(workflowName,workflowId);
            AccountData.addId(workflowName + "_env",workflowEnvId);
            AccountData.addId(workflowName + "_type",workflowType);

            // Only the first listed service is recorded, under "_serviceName" and "_serviceId"; a
            // workflow with no services gets neither key.
            ArrayList<String> services = JsonParser.extractJsonArray(response.get(i),"services");
            if(services.size() != 0) {
                String service = services.get(0);
                AccountData.addId(workflowName + "_serviceName",JsonParser.extractValue(service,"name"));
                AccountData.addId(workflowName + "_serviceId",JsonParser.extractValue(service,"uuid"));
            }
        }
        return workflowList;
    }

    public static ArrayList<String> getApplicationsList(Boolean listApps) throws JSONException, IOException{
        String url_str = "http://localhost:3457/api/apps?accountId=" + AccountData.getAccountId();
        ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("Authorization", AccountData.getToken()));
        String appResponse = ApiCalls.getResponse(url_str,parameters);
        // Expects the body shaped as resource.response, an array of app objects. org.json throws
        // JSONException if either key is missing.
        JSONObject appInfo = new JSONObject(appResponse);
        JSONObject resource = appInfo.getJSONObject("resource");
        JSONArray response = resource.getJSONArray("response");

        ArrayList<String> appList = setAppIds(response);
        if(listApps) {
            Iterator it = appList.iterator();
            System.out.println("Applications:");
            int index = 1;
            while (it.hasNext()) {
                System.out.println(index + ". " + it.next());
                index++;
            }
            if(index == 1)
                System.out.println("No applications to show");
        }
        return appList;
    }

    /**
     * Each app's name is both the list entry and the AccountData key for its appId, so two apps
     * with the same name keep only the later id.
     */
    private static ArrayList<String> setAppIds(JSONArray response) {
        ArrayList<String> appList = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject app = (JSONObject) response.get(i);
            appList.add(app.getString("name"));
            AccountData.addId(app.getString("name"),app.getString("appId"));
        }
        return appList;
    }

    public static void main(String[] args){
        CommandLine.run(new Applications(),args);
    }
}
