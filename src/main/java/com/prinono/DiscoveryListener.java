package com.prinono;

/**
 * Receives the progress text of a controller search.
 */
public interface DiscoveryListener {
    public void setMessage(String message);
}
