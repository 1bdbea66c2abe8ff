package strings

/** String building of the call and blacklist notices. */
object StringConcat {
    @JvmStatic
    fun concat(first: String, second: String, third: String): String = first + second + third

    /** 5 and "金币/分钟" give "5金币/分钟". */
    @JvmStatic
    fun numberWithUnit(number: Int, unit: String): String = number.toString() + unit
}
