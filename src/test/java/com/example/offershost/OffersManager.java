package com.example.offershost;

/** the host proxy's OffersManager, where the SDK reads the proxy's version */
public class OffersManager {
    static final String P_VERSION = "9.9";
}
