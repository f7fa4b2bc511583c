/*
 * The two sort directions, ascending (ASC) and descending (DESC).
 */
package com.brironor.app.model

enum class SortDirection { ASC, DESC }
