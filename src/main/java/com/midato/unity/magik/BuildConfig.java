package com.midato.unity.magik;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
