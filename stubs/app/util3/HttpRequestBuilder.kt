// Stands for the vendor class (obfuscated, decompiled under the name HttpRequestBuilder) that
// AppUtils.init keeps in AppUtils.buffers: the five tables it is given, held as they are. Nothing in
// the app reads them back.
package app.util3

class HttpRequestBuilder(
    @JvmField val metadata: IntArray?,
    @JvmField val queryFields: IntArray?,
    @JvmField val whereClause: DoubleArray?,
    @JvmField val conditionList: IntArray?,
    @JvmField val primaryKeys: IntArray?,
)
