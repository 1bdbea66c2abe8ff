// Obfuscated name of Glide's RequestManagerTreeNode (R8); the app calls none of its members.
package com.bumptech.glide.manager

interface n_2
