// Stand-in for the FaceUnity beauty renderer SDK (com.faceunity.core): the SDK can't be had.
// Names one effect bundle (an asset path).
package com.faceunity.core.entity

class FUBundleData(val path: String)
