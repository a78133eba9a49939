/* Stand-in for Amazon GameCircle (com.amazon.ags, not served by any registry): GameCircle service kept on this machine. */
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    CANNOT_INITIALIZE
}
