package com.peldavik.common.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * Command-line parser of the service mains. Options register themselves through
 * {@link CommandLineOption#CommandLineOption(ArgumentParser)}; parse() fills their values.
 * Accepted forms: -s value, --long value and --long=value.
 */
public class ArgumentParser {

    private final List<CommandLineOption> options = new ArrayList<>();
    private final List<String> arguments = new ArrayList<>();

    void register(CommandLineOption option) {
        options.add(option);
    }

    /**
     * Throws IllegalArgumentException for an unknown option, an option without its value or a
     * required option that is missing.
     */
    public void parse(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (!arg.startsWith("-") || arg.equals("-")) {
                arguments.add(arg);
                continue;
            }
            String name = arg.startsWith("--") ? arg.substring(2) : arg.substring(1);
            String value = null;
            int eq = name.indexOf('=');
            if (eq >= 0) {
                value = name.substring(eq + 1);
                name = name.substring(0, eq);
            }
            CommandLineOption option = find(name, arg.startsWith("--"));
            if (option == null) {
                throw new IllegalArgumentException("Unknown option: " + arg);
            }
            if (value == null) {
                if (i + 1 >= args.length) {
                    throw new IllegalArgumentException("Missing value for option: " + arg);
                }
                value = args[++i];
            }
            option.set(value);
        }
        for (CommandLineOption option : options) {
            if (option.isRequired() && option.get() == null) {
                throw new IllegalArgumentException("Missing required option: --" + option.getLongName());
            }
        }
    }

    /** The arguments that are not options, in their order. */
    public List<String> getArguments() {
        return arguments;
    }

    private CommandLineOption find(String name, boolean longForm) {
        for (CommandLineOption option : options) {
            if (name.equals(longForm ? option.getLongName() : option.getShortName())) {
                return option;
            }
        }
        return null;
    }
}
