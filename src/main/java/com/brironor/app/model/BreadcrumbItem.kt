/*
 * Pairs an optional id with a display name for breadcrumbs.
 */
package com.brironor.app.model

data class BreadcrumbItem(val id: String?, val name: String)
