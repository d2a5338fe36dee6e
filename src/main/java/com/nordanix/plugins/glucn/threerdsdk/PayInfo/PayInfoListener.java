/*
 * Declares an interface that has no methods.
 */
package com.nordanix.plugins.glucn.threerdsdk.PayInfo;

public interface PayInfoListener {
}
