// Stand-in for Firebase (not served here); see FirebaseDatabase.kt.
package com.google.firebase.ktx

object Firebase
