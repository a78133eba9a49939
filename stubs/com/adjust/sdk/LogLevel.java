/* Stand-in for the Adjust SDK's log levels (v4 API; see Adjust.java). */
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
