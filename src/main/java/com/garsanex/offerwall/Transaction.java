/*
 * Serializable record of one pending currency grant, with amount read from the money field.
 */
package com.garsanex.offerwall;

import java.io.Serializable;

public final class Transaction implements Serializable
{
    public String transactionId = "";
    public int amount;
    public String gameId = "";
}
