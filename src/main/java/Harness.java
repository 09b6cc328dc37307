/*
 * Entry point that registers the login, app, deploy, approve and status subcommands under a root
 * command and runs the last command parsed. With no subcommand, the root's run prints a banner.
 */
import picocli.CommandLine;

@CommandLine.Command(name = "harness")
public class Harness implements Runnable{
    public static void main(String[] args){
        CommandLine commandLine = new CommandLine(new Harness());
        commandLine.addSubcommand("login",new Login());
        commandLine.addSubcommand("app", new Applications());
        commandLine.addSubcommand("deploy",new Deploy());
        commandLine.addSubcommand("approve",new Approve());
        commandLine.addSubcommand("status",new Status());
        commandLine.parseWithHandler(new CommandLine.RunLast(),args);
    }

    @Override
    public void run() {
        System.out.println("The popular harness command");
    }
}
