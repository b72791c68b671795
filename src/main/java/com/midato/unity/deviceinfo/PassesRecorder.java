package com.midato.unity.deviceinfo;

import java.util.List;

public class PassesRecorder {

    private List<Pass> passes;
    private int previousState;
    private int currentState;

    /**
     * Adds a pass only while previousState differs from currentState, then copies currentState
     * into previousState.
     */
    public void updateState(int newState) {
        if (previousState != currentState) {
            passes.add(new Pass(currentState, newState));
            previousState = currentState;
        }
    }

    private class Pass {
        Pass(int oldState, int newState){} //TODO times
    }
}
