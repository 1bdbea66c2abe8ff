// Stands for Gson's JsonElement (obfuscated name json.ApiJsonValue).
package json

typealias ApiJsonValue = com.google.gson.JsonElement
