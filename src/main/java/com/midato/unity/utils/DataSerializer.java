package com.midato.unity.utils;

/**
 * TODO Video Stream serializer
 */

public class DataSerializer {
}
