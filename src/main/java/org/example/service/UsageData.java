/*
 * Carries one usage record whose fields paymentSettlement reads through these getters and echoes
 * back in its JSON reply.
 */
package org.example.service;

public class UsageData {
    public int id;
    public float rate;
    public String currency;
    public double usage;
    public double value;

    public int getId() {
        return this.id;
    }

    public float getRate() {
        return this.rate;
    }

    public String getCurrency() {
        return this.currency;
    }

    public double getUsage() {
        return this.usage;
    }

    public double getValue() {
        return this.value;
    }
}
