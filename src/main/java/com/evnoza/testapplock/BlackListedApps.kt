/*
 * Holds the shared, nullable map of restricted applications, keyed by string.
 */
package com.evnoza.testapplock

import com.evnoza.testapplock.DataClasses.BlackListedApplication

var blackListedApps: java.util.HashMap<String, BlackListedApplication>? = null
