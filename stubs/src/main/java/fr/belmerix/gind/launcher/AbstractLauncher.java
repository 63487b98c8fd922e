// Stand-in for the platform's launcher module: starts a runner from a settings file, then a small command prompt.
package fr.belmerix.gind.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public abstract class AbstractLauncher {

    public abstract String getInfo();

    public abstract String getName();

    public abstract String getPromptName();

    public abstract void startRunner(Configuration conf) throws Exception;

    public abstract void stopRunner() throws Exception;

    /** args[0]: the .properties file. Commands: info, quit; the end of input also quits. */
    public void run(String[] args) throws Exception {
        startRunner(new Configuration(args[0]));
        System.out.println(getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            System.out.print(getPromptName() + "> ");
            System.out.flush();
            String line = in.readLine();
            String command = line == null ? "quit" : line.trim();
            if (command.equals("quit")) {
                stopRunner();
                return;
            } else if (command.equals("info")) {
                System.out.println(getInfo());
            } else if (!command.isEmpty()) {
                System.out.println("commands: info, quit");
            }
        }
    }
}
