// Stand-in for Firebase's Timestamp, written from the app's own calls.
package com.google.firebase

import java.util.Date

class Timestamp(private val date: Date) {
    fun toDate(): Date = date
}
