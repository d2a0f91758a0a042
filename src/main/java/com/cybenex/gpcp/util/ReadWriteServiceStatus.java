/*
 * Outcomes that a COMWriteService run reports as its task value.
 */
package com.cybenex.gpcp.util;

public enum ReadWriteServiceStatus {

    ERROR_COULD_NOT_FIND_PORT,
    ERROR_DEVICE_NOT_ATTACHED,
    ERROR_FAILED_CHECKSUM,
    SUCCESS,
    SUCCESS_DIMWARN,
    NOT_CALIBRATED;

}
