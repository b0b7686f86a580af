package com.telrivex.jarvis

object RelayConfig {
    /** Relay endpoint, or blank to leave the relay transport off. */
    var endpoint = ""
}
