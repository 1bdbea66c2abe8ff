// Stands for OkHttp 4: app.network.client is the obfuscated package of OkHttp in the first commit.
// MultipartBody hands on to the real okhttp3 class; telsavik/LocationDispatcher.kt builds one with the
// constructor that OkHttp keeps internal, which the compiler accepts only through this name.
package app.network.client

typealias MultipartBody = okhttp3.MultipartBody
