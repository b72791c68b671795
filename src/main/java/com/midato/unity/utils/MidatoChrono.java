package com.midato.unity.utils;

public class MidatoChrono {
    //TODO Count how much time it took to get to a step in the flow.
}
