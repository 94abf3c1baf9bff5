/*
 * A beacon reading for scripts, filled from an AltBeacon Beacon by initialize and identified by
 * uuid, major and minor only.
 */
package com.prirero.android.appscripts.core.model

import com.google.common.base.MoreObjects
import com.google.common.base.Objects
import com.prirero.android.appscripts.core.context.JsObject
import com.prirero.android.appscripts.core.context.JsObjectSelfAdapter
import org.altbeacon.beacon.Beacon

class AsBeacon : JsObject, JsObjectSelfAdapter {
    /**
     * These lateinit fields must be set by initialize before being read; toString reads them too,
     * so calling it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var uuid: String
    var major: Int = 0
    var minor: Int = 0
    lateinit var proximity: String
    var accuracy: Double = 0.toDouble()
    var rssi: Int = 0

    fun initialize(altBeacon: Beacon) {
        this.uuid = altBeacon.id1.toUuidString()
        this.major = altBeacon.id2.toInt()
        this.minor = altBeacon.id3.toInt()
        // Proximity is always set to the fixed string "na" here and is not taken from the beacon.
        this.proximity = "na"
        // Accuracy holds the beacon's distance estimate.
        this.accuracy = altBeacon.distance
        this.rssi = altBeacon.rssi
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj !is AsBeacon) {
            return false
        }
        val other = obj

        // Proximity, accuracy and rssi are ignored, so two readings of the same beacon with
        // different signal strengths are equal; hashCode uses the same three fields to stay
        // consistent.
        return Objects.equal(this.uuid, other.uuid) && this.major == other.major && this.minor == other.minor
    }

    override fun hashCode(): Int {
        return Objects.hashCode(this.uuid, this.major, this.minor)
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("uuid", uuid)
                .add("major", major)
                .add("minor", minor)
                .add("proximity", proximity)
                .add("accuracy", accuracy)
                .add("rssi", rssi)
                .toString()
    }

    companion object {

        /** Generated serial version UID.  */
        private const val serialVersionUID = 3382359378408199078L
    }
}
