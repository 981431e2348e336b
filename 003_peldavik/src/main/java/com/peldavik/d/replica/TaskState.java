/*
 * Rebalance task lifecycle states; toString prints the stored label, which matches each constant's
 * name.
 */
package com.peldavik.d.replica;

enum TaskState {

    RUNNING("RUNNING"),
    DONE("DONE"),
    CANCELED("CANCELED");

    private final String label;
        
    private TaskState(String printName) {
        this.label = printName;
    }

    @Override
    public String toString() {
        return label;
    }

}
