// Stands for Glide's Resource under its obfuscated name in the first commit; hands on to the real class.
package ea

typealias a0_2<Z> = com.bumptech.glide.load.engine.Resource<Z>
