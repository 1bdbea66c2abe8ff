// Obfuscated name of Glide's RequestManagerRetriever owner type (R8); the app only passes it along.
package com.bumptech.glide.manager

interface k_2
