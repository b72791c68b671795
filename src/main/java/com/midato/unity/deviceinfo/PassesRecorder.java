package com.midato.unity.deviceinfo;

import java.util.ArrayList;
import java.util.List;

public class PassesRecorder {

    private List<Pass> passes = new ArrayList<>();
    private int previousState;
    private int currentState;

    /**
     * Adds a pass only when newState differs from currentState, then moves currentState into
     * previousState and newState into currentState.
     */
    public void updateState(int newState) {
        if (newState != currentState) {
            passes.add(new Pass(currentState, newState));
            previousState = currentState;
            currentState = newState;
        }
    }

    private class Pass {
        Pass(int oldState, int newState){} //TODO times
    }
}
