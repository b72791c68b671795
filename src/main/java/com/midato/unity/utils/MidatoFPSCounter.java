package com.midato.unity.utils;

/**
 * TODO FPS Counter
 */

public class MidatoFPSCounter {

}
