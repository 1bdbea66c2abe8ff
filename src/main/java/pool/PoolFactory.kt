package pool

// Obfuscated name of Glide's object pool factory (FactoryPools.Factory): hands on to Glide.
typealias PoolFactory = com.bumptech.glide.util.pool.FactoryPools.Factory<Any>
