package com.ibm.voice.server.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses "-switch value" command line arguments and hands each switch to the listeners. With no
 * arguments, or an argument that belongs to no switch, it prints the usage text.
 */
public class CommandLineArgs
{
    public interface CommandLineListener
    {
        public void performCommand(CommandLineEvent cle);
    }

    public static class CommandLineEvent
    {
        private final String sw;
        private final String value;

        CommandLineEvent(String sw, String value)
        {
            this.sw = sw;
            this.value = value;
        }

        public String getSwitch()
        {
            return sw;
        }

        /** The value after the switch, or null when none follows. */
        public String getSwitchValue()
        {
            return value;
        }
    }

    private final String[] args;
    private final List listeners = new ArrayList();
    private String usage = "";
    private int size = 0;

    public CommandLineArgs(String[] args)
    {
        this.args = args == null ? new String[0] : args;
    }

    public void setUsageText(String usage)
    {
        this.usage = usage;
    }

    public void addCommandLineListener(CommandLineListener l)
    {
        listeners.add(l);
    }

    /** The number of switches parsed. */
    public int size()
    {
        return size;
    }

    public void parse()
    {
        size = 0;
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("-")) {
                System.out.println(usage);
                size = 0;
                return;
            }
            String value = (i + 1 < args.length && !args[i + 1].startsWith("-")) ? args[++i] : null;
            CommandLineEvent e = new CommandLineEvent(args[i - (value == null ? 0 : 1)], value);
            for (int l = 0; l < listeners.size(); l++)
                ((CommandLineListener) listeners.get(l)).performCommand(e);
            size++;
        }
        if (size == 0)
            System.out.println(usage);
    }
}
