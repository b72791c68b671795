/*
 * An empty class: it declares no fields, constructors or methods.
 */
package com.midato.unity.video;

public class NV21toNV12BitCode {

}
