package com.peldavik.common.cli;

/**
 * One option of an {@link ArgumentParser}, configured by chained calls:
 * {@code new CommandLineOption(parser).shortName("w").longName("war").required(false)}.
 */
public class CommandLineOption {

    private String shortName;
    private String longName;
    private String description;
    private boolean required;
    private Object value;

    public CommandLineOption(ArgumentParser parser) {
        parser.register(this);
    }

    public CommandLineOption shortName(String name) {
        this.shortName = name;
        return this;
    }

    public CommandLineOption longName(String name) {
        this.longName = name;
        return this;
    }

    public CommandLineOption description(String text) {
        this.description = text;
        return this;
    }

    public CommandLineOption required(boolean isRequired) {
        this.required = isRequired;
        return this;
    }

    /** The value given on the command line, or null when the option was not given. */
    public Object get() {
        return value;
    }

    void set(Object newValue) {
        this.value = newValue;
    }

    String getShortName() {
        return shortName;
    }

    String getLongName() {
        return longName;
    }

    boolean isRequired() {
        return required;
    }

    @Override
    public String toString() {
        return "-" + shortName + ", --" + longName + ": " + description;
    }
}
