package com.evnoza.testapplock.Models

/** A data class model holding the simserial and deviceid */
data class FirebaseAccountModel(var simSerial :String = "", var deviceImei :String = "")
