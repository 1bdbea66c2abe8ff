package factory

// Obfuscated name of Gson's object constructor (ObjectConstructor): hands on to Gson.
typealias InstanceConstructor = com.google.gson.internal.ObjectConstructor<Any>
