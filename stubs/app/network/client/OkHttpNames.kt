// Stands for OkHttp 4: app.network.client is the obfuscated package of OkHttp in the first commit.
// These names hand on to the real okhttp3 classes.
package app.network.client

typealias HttpClient = okhttp3.OkHttpClient
typealias HttpCall = okhttp3.Call
typealias HttpResponse = okhttp3.Response
typealias HttpVersion = okhttp3.Protocol
typealias c0_2 = okhttp3.Protocol
typealias MediaType = okhttp3.MediaType
typealias RequestBody = okhttp3.RequestBody
typealias MultipartBody = okhttp3.MultipartBody
