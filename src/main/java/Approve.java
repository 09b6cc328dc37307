/*
 * Implements the approve subcommand: it fetches the account's executions, lists those with status
 * PAUSED, asks the user to pick one and answer Y or N, then sends a PUT that approves or rejects
 * it. getApprovalData must run first, because it fills the data array that approveWorkflow indexes
 * with the user's 1-based choice. The -c flag adds a prompt for a free-text comment that goes into
 * the request body.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import picocli.CommandLine;

@CommandLine.Command(name = "approve")
public class Approve implements Runnable {
    /**
     * Replaced in getApprovalData by an array sized to the full response. Only the first count
     * slots are filled, in response order.
     */
    ApprovalDetails[] data = new ApprovalDetails[10];
    String comment;
    @CommandLine.Option(names = { "-c", "--comment" })
    boolean commentIsTrue = false;

    @Override
    public void run() {
        try {
            ApiCalls.getCredentials();
            approveWorkflow();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void approveWorkflow() {
        Scanner input = new Scanner(System.in);
        System.out.println("Choose the Workflow to approve");
        try {
            getApprovalData();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // A null first slot means no execution was PAUSED, so nothing is prompted or sent.
        if(data.length == 0 || data[0] == null)
            return;
        int approvalNumber = input.nextInt();
        approvalNumber -= 1;
        System.out.println("Enter Y/N to APPROVE/REJECT and press Enter");
        String approveStatus = input.next();
        String action = "";
        if(approveStatus.equals("Y") || approveStatus.equals("y")){
            action = "APPROVE";
        }else if(approveStatus.equals("N") || approveStatus.equals("n")){
            action = "REJECT";
        }
        else
            System.out.println("Enter a Valid Argument");
        // A fresh Scanner reads the comment line, so nextLine does not return what remained of the
        // Y/N line on the old one.
        input = new Scanner(System.in);
        if(commentIsTrue) {
            System.out.println("Enter your Comment");
            comment = input.nextLine();
        }
        // Choice n maps to data[n-1]. The execution uuid goes in the path, and the app id and
        // account id go in the query.
        String url = "http://localhost:3457/api/executions/"+data[approvalNumber].getUUID() +"/approval?appId=" +data[approvalNumber].getAppId() +"&routingId=" + AccountData.getAccountId();
        ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("Authorization", AccountData.getToken()));
        String requestPayload = getRequestPayload(data[approvalNumber].getApprovalId(), action);
        ApiCalls.sendPutRequest(url,requestPayload,parameters);
    }

    public void getApprovalData() throws JSONException, IOException {
        String url = "http://localhost:3457/api/executions?accountId="+AccountData.getAccountId();
        ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("Authorization", AccountData.getToken()));
        String approvalResponse = ApiCalls.getResponse(url,parameters);
        JSONObject approvalInfo = new JSONObject(approvalResponse);
        JSONObject resource = approvalInfo.getJSONObject("resource");
        JSONArray response = resource.getJSONArray("response");
        // Sized for every execution even though only PAUSED ones are stored, so trailing slots
        // stay null.
        data = new ApprovalDetails[response.length()];
        int count = 0;
        for (int i = 0; i < response.length(); i++) {
            JSONObject deploymentInstance = (JSONObject) response.get(i);
            if (deploymentInstance.getString("status").equals("PAUSED")){
                // The display line joins app name, execution name and release number with spaces.
                String approvalData = deploymentInstance.getString("appName")+" "+deploymentInstance.getString("name")+" "+deploymentInstance.getString("releaseNo");
                String appId = deploymentInstance.getString("appId");
                String approvalId = getApprovalId(deploymentInstance);
                String UUID = deploymentInstance.getString("uuid");
                data[count++] = new ApprovalDetails(approvalData,appId,approvalId,UUID);
            }
        }
        for (int j = 0; j < count; ++j) {
            System.out.println(j+1 + " "+ data[j].getApprovalData() + "Release");
        }
        if(count == 0){
            System.out.println("No Pending Approvals");
        }
    }

    /**
     * Scans the pipeline's stage executions in order and returns the approvalId of the first stage
     * that has one, or an empty string if none does.
     */
    public String getApprovalId(JSONObject deploymentInstance) {
        JSONObject pipelineExecution = deploymentInstance.getJSONObject("pipelineExecution");
        JSONArray pipelineStageExecutions = pipelineExecution.getJSONArray("pipelineStageExecutions");
        String approvalId = "";
        for (int i = 0; i < pipelineStageExecutions.length(); i++) {
            JSONObject pipelineStage = (JSONObject) pipelineStageExecutions.get(i);
            JSONObject stateExecutionData =  pipelineStage.getJSONObject("stateExecutionData");
            if(stateExecutionData.has("approvalId")){
                approvalId = stateExecutionData.getString("approvalId");
                return approvalId;
            }
        }
        return approvalId;
    }

    /**
     * Builds the JSON body by concatenation. Only the comment goes through JSONObject.quote, which
     * escapes it and turns a null comment (no -c) into an empty string. The approval id and action
     * are inserted as they are.
     */
    private String getRequestPayload(String approvalId,String action) {
        String requestPayload = "{";
        requestPayload += "\"approvalId\":\"" + approvalId + "\",";
        requestPayload += "\"comments\":" + JSONObject.quote(comment) + ",";
        requestPayload += "\"action\":\"" + action + "\"}";
        return requestPayload;
    }

    public static void main(String[] args){
        CommandLine.run(new Approve(),args);
    }

}
