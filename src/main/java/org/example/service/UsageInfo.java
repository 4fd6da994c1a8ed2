/*
 * Holds the posted usage amount that usageReceipt multiplies by a regional rate.
 */
package org.example.service;

public class UsageInfo {
    public double usage;

    public double getUsage() {
        return this.usage;
    }
}
