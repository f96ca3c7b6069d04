/*
 * Gives the category's title, or an empty string when category or its object is null.
 */
@file:JvmName("SpsDesignationKt")

package com.melvonix.sps.domain.model

val SpsDesignation.categoryTitle: String
    get() = category?.actualObject?.title ?: ""
