/*
 * Implements the status subcommand: it fetches the account's executions, formats one multi-line
 * entry per execution, and prints the list the flags select. Parsing uses JsonParser's string
 * scanning. The flags do not combine: -f wins over -s, -s over -a, and -a over -lh, and with none
 * set every entry is shown.
 */
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javafx.util.Pair;

import picocli.CommandLine;

@CommandLine.Command(name = "status")
public class Status implements Runnable{

    @CommandLine.Option(names = { "-f", "--failed" })
    private boolean showFailed = false;

    @CommandLine.Option(names = { "-s", "--success" })
    private boolean showSuccess = false;

    @CommandLine.Option(names = { "-lh", "--lastHour" })
    private boolean lastHour = false;

    /**
     * An empty string means no application filter. Any non-empty value restricts output to entries
     * whose appName matches exactly.
     */
    @CommandLine.Option(names = { "-a", "--application" })
    private String application = "";


    @Override
    public void run() {
        try {
            ApiCalls.getCredentials();
            showStatus();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showStatus() throws IOException {
        String url = "http://localhost:3457/api/executions?accountId=" + AccountData.getAccountId();
        ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("Authorization", AccountData.getToken()));

        String statusResponse = ApiCalls.getResponse(url, parameters);

        ArrayList<String> status = getStatusDetails(statusResponse);
        Iterator it = status.iterator();

        if(status.size() != 0) {
            System.out.println("Status:\n");
            int index = 1;
            while (it.hasNext()) {
                System.out.println(index + ". " + it.next());
                index++;
            }
        }else{
            System.out.println("No Deployments to show!");
        }
    }

    private ArrayList<String> getStatusDetails(String statusResponse) {
        String resource = JsonParser.extractJson(statusResponse,"resource");
        ArrayList<String> response = JsonParser.extractJsonArray(resource, "response");
        ArrayList<String> status = new ArrayList<>();
        ArrayList<String> failedDeployments = new ArrayList<>();
        ArrayList<String> successfulDeployments = new ArrayList<>();
        ArrayList<String> appDeployments = new ArrayList<>();
        ArrayList<String> lastHourDeployments = new ArrayList<>();
        for(int i=0;i<response.size();i++){

            long currentTime = System.currentTimeMillis();

            // skips=1 takes the second occurrence of the text "name" in the object, not the first.
            String workflowName = JsonParser.extractValue(response.get(i),"name",1);
            String appName = JsonParser.extractValue(response.get(i),"appName");
            String envName = JsonParser.extractValue(response.get(i),"envName");
            String deploymentStatus = JsonParser.extractValue(response.get(i),"status");
            // createdAt is read as epoch milliseconds. A non-numeric value throws
            // NumberFormatException.
            long deploymentTime = Long.parseLong(JsonParser.extractValue(response.get(i),"createdAt"));

            long timeDifference = currentTime - deploymentTime;

            JsonParser.extractJson(response.get(i),"executionArgs");

            // Formats in the JVM's default time zone, whose short name the z pattern appends.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm z");
            Date date = new Date(deploymentTime);

            String entry = "Application : " + appName + "\nEnvironment : " + envName + "\nWorkflow : " + workflowName + "\nStatus : " + deploymentStatus + "\nTime : " + formatter.format(date) + "\n";
            status.add(entry);

            if(deploymentStatus.compareTo("FAILED") == 0){
                failedDeployments.add(entry);
            }

            if(deploymentStatus.compareTo("SUCCESS") == 0){
                successfulDeployments.add(entry);
            }

            if(appName.compareTo(application) == 0){
                appDeployments.add(entry);
            }

            // 3600000 ms is one hour, so an entry counts as recent when it was created less than
            // an hour before the time read for that entry.
            if(timeDifference < 3600000){
                lastHourDeployments.add(entry);
            }
        }

        // Every filtered list is built for each entry, but only one is returned, chosen by this
        // fixed order.
        if(showFailed){
            return failedDeployments;
        }

        if(showSuccess){
            return successfulDeployments;
        }

        if(application.length() != 0){
            return  appDeployments;
        }

        if(lastHour){
            return lastHourDeployments;
        }

        return status;
    }

    public static void main(String [] args){
        CommandLine.run(new Status(),args);
    }
}
