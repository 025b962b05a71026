/*
 * Stand-in for the Orkut Java client library (Orkut closed in 2014; the library is on no
 * registry): a request that OrkutService.submit runs. It records whether it ran.
 */
package com.google.orkut.client.api;

public class ServiceRequest {
    boolean submitted = false;
}
