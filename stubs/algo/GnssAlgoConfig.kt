// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package algo

import org.json.JSONObject

/** Keeps the cloud config sections given to it; the 3D switch stays as set. */
object GnssAlgoConfig {
    @JvmField var s3dmaEnable: Boolean = false
    private val sections = HashMap<String, JSONObject>()

    @JvmStatic fun parseRtk(json: JSONObject) { sections["gnssrtk"] = json }
    @JvmStatic fun parseSoft(json: JSONObject) { sections["gnsssoft"] = json }
    @JvmStatic fun parseDrift(json: JSONObject) { sections["gnssdrift"] = json }
    @JvmStatic fun parse3dma(json: JSONObject) { sections["gnss3dma"] = json }
}
