package com.midato.magik.launcher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
