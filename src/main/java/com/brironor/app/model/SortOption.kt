/*
 * The four sort keys: name, modified, created and type.
 */
package com.brironor.app.model

enum class SortOption { NAME, MODIFIED, CREATED, TYPE }
