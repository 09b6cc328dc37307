/*
 * Implements the deploy subcommand as a chain of prompts: pick an application, then one of its
 * workflows, then a build of the workflow's service, and finally POST a new execution. Each
 * listing call records ids in AccountData under display names, and later steps look them up by
 * those names, so the prompts must run in this order. Choices are 1-based numbers matching the
 * printed lists.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

import picocli.CommandLine;

@CommandLine.Command(name = "deploy")
public class Deploy implements Runnable{

    @Override
    public void run() {
        try {
            ApiCalls.getCredentials();
            deployApplication();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void deployApplication() throws IOException{
        Scanner input = new Scanner(System.in);
        System.out.println("Choose the application for deployment");
        ArrayList<String> appList = Applications.getApplicationsList(true);
        int appNumber = input.nextInt();
        System.out.println("Choose the workflow for deployment");
        // The app id comes from the name recorded by getApplicationsList just above.
        ArrayList<String> workflowList = Applications.getWorkflowsList(AccountData.getId(appList.get(appNumber - 1)), true);
        int workflowNumber = input.nextInt();
        System.out.println("Choose Build/Version");
        ArrayList<String> artifactVersions = setArtifactIds(appList.get(appNumber - 1), workflowList.get(workflowNumber - 1), true);
        int artifactNumber = input.nextInt();

        // The environment id is read under the workflow name plus "_env", which getWorkflowsList
        // stored for the chosen workflow.
        String url = "http://localhost:3457/api/executions?appId=" + AccountData.getId(appList.get(appNumber - 1)) + "&envId=" + AccountData.getId(workflowList.get(workflowNumber - 1) + "_env") + "&routingId=" + AccountData.getAccountId();
        ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("Authorization", AccountData.getToken()));
        String requestPayload = getRequestPayload(workflowList.get(workflowNumber - 1),artifactVersions.get(artifactNumber - 1));
        ApiCalls.sendPostRequest(url,requestPayload,parameters);
        System.out.println("Deployment Started");
    }

    /**
     * Queries artifacts for the app, the workflow's environment and its first service. Each entry
     * is labeled from metadata.buildNo, e.g. buildNo 12 gives "Build# 12", and that label is
     * mapped to the artifact uuid so the payload can find it.
     */
    private ArrayList<String> setArtifactIds(String appName,String workflowName) throws IOException {
        String url = "http://localhost:3457/api/artifacts?appId=" + AccountData.getId(appName) + "&envId=" + AccountData.getId(workflowName + "_env") + "&serviceId=" + AccountData.getId(workflowName + "_serviceId");
        ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("Authorization", AccountData.getToken()));
        String artifactResponse = ApiCalls.getResponse(url, parameters);

        JSONObject appInfo = new JSONObject(artifactResponse);
        JSONObject resource = appInfo.getJSONObject("resource");
        JSONArray response = resource.getJSONArray("response");

        ArrayList<String> artifactVersions = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject artifact = (JSONObject) response.get(i);
            JSONObject artifactData = artifact.getJSONObject("metadata");
            artifactVersions.add("Build# " + artifactData.getString("buildNo"));
            AccountData.addId("Build# " + artifactData.getString("buildNo"), artifact.getString("uuid"));
        }
        return artifactVersions;
    }

    /**
     * Returns the same list and can print it numbered from 1. Unlike the other listings, it prints
     * no message when the list is empty.
     */
    private ArrayList<String> setArtifactIds(String appName,String workflowName,Boolean listVersions) throws IOException {
        ArrayList<String> artifactVersions = setArtifactIds(appName,workflowName);
        if(listVersions) {
            Iterator it = artifactVersions.iterator();
            System.out.println("Versions:");
            int index = 1;
            while (it.hasNext()) {
                System.out.println(index + ". " + it.next());
                index++;
            }
        }
        return artifactVersions;
    }

    /**
     * Both arguments are display labels, resolved to uuids through AccountData. The workflow's
     * uuid is sent as orchestrationId, and the body fixes the workflow type to ORCHESTRATION and
     * the execution credential to SSH.
     */
    private String getRequestPayload(String workflow, String artifact) {
        String requestPayload = "{";
        requestPayload += "\"workflowType\":\"ORCHESTRATION\",";
        requestPayload += "\"artifacts\":[{\"uuid\":\"" + AccountData.getId(artifact) + "\"}],";
        requestPayload += "\"artifactVariables\":null,";
        requestPayload += "\"executionCredential\":{\"executionType\":\"SSH\"},";
        requestPayload += "\"workflowVariables\":{},";
        requestPayload += "\"notes\":null,";
        requestPayload += "\"excludeHostsWithSameArtifact\":false,";
        requestPayload += "\"notifyTriggeredUserOnly\":false,";
        requestPayload += "\"orchestrationId\":\"" + AccountData.getId(workflow) + "\"}";
        return requestPayload;
    }


    public static void main(String [] args){
        CommandLine.run(new Deploy(),args);
    }
}
