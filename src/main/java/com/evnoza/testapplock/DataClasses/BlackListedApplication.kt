/*
 * Carries one restricted app's package name, lock flag and mutable temporary-access flag.
 */
package com.evnoza.testapplock.DataClasses

data class BlackListedApplication(
    val packageName: String,
    val launchLockScreen: Boolean,
    var tempAccessApproved: Boolean
)
