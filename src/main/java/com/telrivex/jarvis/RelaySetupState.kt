/*
 * Lists six setup states as an enum with no data or behavior of its own.
 */
package com.telrivex.jarvis

enum class RelaySetupState { NotDeployed, Checking, NotConnected, Busy, Connected, Failed }
