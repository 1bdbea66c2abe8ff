// Stands for androidx.activity.result.ActivityResult under its R8 name.
package androidx.activity.result

typealias b_2 = ActivityResult
