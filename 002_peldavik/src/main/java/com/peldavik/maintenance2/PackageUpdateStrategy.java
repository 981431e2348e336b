/*
 * Drives a three-step rollout (INIT, RUN_UPDATE, DONE) that updates the server package with the
 * host's package manager. The OS type is derived once from the host info string. nextStep moves
 * INIT to RUN_UPDATE and both later steps to DONE, and a failure at any step jumps to DONE. Only
 * RUN_UPDATE has a command to run, chosen by OS type, and every step gets the same environment.
 */
package com.peldavik.maintenance2;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.peldavik.common.device.RolloutStrategy;
import com.peldavik.monitoring.OsType;
import com.peldavik.monitoring.Platform;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL$ReleaseRolloutProgress$Step;

import java.io.IOException;
import java.util.Map;

/**
 * Strategy for running a command to perform the update of the peldavik server package.
 */
public class PackageUpdateStrategy implements RolloutStrategy {
    /**
     * Each command runs through sudo with its package manager's assume-yes flag, so it needs no
     * input.
     */
    private static final String YUM_COMMAND = "sudo yum -y update peldavik-server";
    private static final String DNF_COMMAND = "sudo dnf update -y peldavik-server";
    private static final String APT_COMMAND =
        "sudo apt-get -qy install peldavik-server";
    private static final String ZYPPER_COMMAND = "sudo zypper update -y peldavik-server";
    /**
     * Set in the constructor and used only to pick the RUN_UPDATE command.
     */
    private final OsType osType;

    /**
     * @param hostInfo the host info string
     */
    public PackageUpdateStrategy(String hostInfo) {
        this.osType = Platform.fromHostInfo(hostInfo);
    }

    @Override
    public int nextStep(int step) {
        // DONE maps to itself, so calling nextStep after the end stays at DONE.
        switch (MAINTENANCEDATAMODEL$ReleaseRolloutProgress$Step.forNumber(step)) {
            case INIT:
                return MAINTENANCEDATAMODEL$ReleaseRolloutProgress$Step.RUN_UPDATE.getNumber();
            case RUN_UPDATE:
            case DONE:
                return MAINTENANCEDATAMODEL$ReleaseRolloutProgress$Step.DONE.getNumber();
            default:
                // checkArgument(false) always throws IllegalArgumentException, so the return below
                // is never reached.
                Preconditions.checkArgument(false, "Unsupported step: " + step);
                return -1;
        }
    }

    @Override
    public int stepAfterFailure(int step) {
        // No retries: a failure in any step ends the rollout at DONE.
        return MAINTENANCEDATAMODEL$ReleaseRolloutProgress$Step.DONE.getNumber();
    }

    @Override
    public String getUpdateCommand(int step) throws IOException {
        // Null means the step has nothing to run.
        switch (MAINTENANCEDATAMODEL$ReleaseRolloutProgress$Step.forNumber(step)) {
            case INIT:
            case DONE:
                return null;
            case RUN_UPDATE:
                switch (osType) {
                    case DEBIAN:
                        return APT_COMMAND;
                    case REDHAT:
                        return YUM_COMMAND;
                    case ROCKY:
                        return DNF_COMMAND;
                    case SUSE:
                        return ZYPPER_COMMAND;
                    // An OS type without a known command fails the update step with an IOException
                    // rather than running any command.
                    default:
                        throw new IOException("Unsupported operating system type: " + osType);
                }
            default:
                throw new IOException(String.format("Unsupported State: %s", step));
        }
    }

    @Override
    public Map getEnvironment(int i) {
        // Same map for every step and OS; Debian's package tools read this variable to suppress
        // interactive prompts.
        return ImmutableMap.of("DEBIAN_FRONTEND", "noninteractive");
    }

    @Override
    public String describeStep(int step) {
        switch (MAINTENANCEDATAMODEL$ReleaseRolloutProgress$Step.forNumber(step)) {
            case INIT:
                return "initializing the task.";
            case RUN_UPDATE:
                return "updating peldavik-server package.";
            case DONE:
                return "finishing the task.";
        }
        // Reached only for a step outside the three cases handled above.
        return "Unknown step: " + MAINTENANCEDATAMODEL$ReleaseRolloutProgress$Step.forNumber(
            step).name();
    }

    @Override
    public int getFirstStep() {
        return MAINTENANCEDATAMODEL$ReleaseRolloutProgress$Step.INIT.getNumber();
    }

    @Override
    public boolean isFinalStep(int state) {
        // Only DONE is final.
        switch (MAINTENANCEDATAMODEL$ReleaseRolloutProgress$Step.forNumber(state)) {
            case DONE:
                return true;
        }
        return false;
    }
}
