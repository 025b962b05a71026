/*
 * Stand-in for the Orkut Java client library (Orkut closed in 2014; the library is on no
 * registry): a request that OrkutService.submit runs, with the fields of the post it makes.
 */
package com.google.orkut.client.api;

import java.util.HashMap;

public class ServiceRequest {
    final HashMap<String, Object> fields = new HashMap<String, Object>();

    public ServiceRequest put(String name, Object value) {
        fields.put(name, value);
        return this;
    }
}
