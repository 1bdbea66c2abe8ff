/*
 * Carries one page of RemotePerson entries plus total, current and last page numbers.
 */
package com.obdavio.qinghuan.network

data class PeoplePage(
    val people: List<RemotePerson>,
    val total: Int,
    val currentPage: Int,
    val lastPage: Int,
)
