package collect

/** The list of values a composite model carries. */
class ValueList : ArrayList<Any?>()
