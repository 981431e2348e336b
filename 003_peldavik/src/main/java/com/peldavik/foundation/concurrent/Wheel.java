/*
 * A fixed ring of slots, each an ArrayList of Timers, with a pointer to the current slot. insert
 * puts a timer (timeout - 1) / tick slots ahead of the pointer and stores what is left in the
 * timer's remaining field, and advance clears the current slot and moves on. It has no locking of
 * its own; TimerWheel calls it only while holding its monitor.
 */
package com.peldavik.foundation.concurrent;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

class Wheel {
    final int tickMillis;
    final ArrayList<Timer>[] slots;
    int pointer;

    Wheel(int tickMillis, int wheelCount) {
        this.tickMillis = tickMillis;
        this.slots = new ArrayList[wheelCount];
        for (int i = 0; i < wheelCount; i++) {
            slots[i] = Lists.newArrayList();
        }
        pointer = 0;
    }

    boolean insert(int timeoutMillis, Timer timer) {
        Preconditions.checkArgument(timeoutMillis >= 0);
        // A timeout equal to the full span is still accepted and lands in the slot just behind the
        // pointer.
        if (timeoutMillis > tickMillis * slotCount()) {
            return false;
        }
        int position = pointer;
        if (timeoutMillis > 0) {
            // With a 10 ms tick, 8 slots, pointer 6 and timeout 25: (25 - 1) / 10 = 2, so the
            // position is 8 % 8 = 0 and the remaining is 25 - 20 = 5.
            position = (position + (timeoutMillis - 1) / tickMillis)
                % slots.length;
            int advance = (timeoutMillis - 1) / tickMillis;
            assert advance <= slotCount();
            assert advance >= 0;
            timer.setRemaining(timeoutMillis - advance * tickMillis);
            assert timer.getRemaining() >= 0;
        } else {
            // A zero timeout goes into the current slot and is collected on the next tick.
            timer.setRemaining(0);
        }
        slots[position].add(timer);
        return true;
    }

    List<Timer> currentSlot() {
        return slots[pointer];
    }

    void advance() {
        // Clears the list that currentSlot returned, so callers must copy those timers before
        // calling this.
        slots[pointer].clear();
        pointer = (pointer + 1) % slots.length;
    }

    int slotCount() {
        return slots.length;
    }

    public boolean isAtStart() {
        return pointer == 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Wheel { ptr=" + pointer + " ");
        for (int i = 0; i < slots.length; ++i) {
            sb.append("slot[" + i + "]=" + slots[i] + " ");
        }
        sb.append(" }");
        return sb.toString();
    }
}
