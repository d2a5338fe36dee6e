/*
 * Declares an empty PayInfo class with no fields or methods.
 */
package com.nordanix.plugins.glucn.threerdsdk.PayInfo;

public class PayInfo {
}
